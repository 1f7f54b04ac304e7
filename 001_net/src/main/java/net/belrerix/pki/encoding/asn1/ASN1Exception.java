/*
 * Error that the ASN.1 classes throw for unknown types, value mismatches and failed encoding or
 * decoding.
 */
package net.belrerix.pki.encoding.asn1;

import net.belrerix.pki.PkiException;

public class ASN1Exception extends PkiException {
	private static final long serialVersionUID = -6300102035266462178L;

	public ASN1Exception(String msg){
		super(msg);
	}
	
	public ASN1Exception(){
		
	}

}
