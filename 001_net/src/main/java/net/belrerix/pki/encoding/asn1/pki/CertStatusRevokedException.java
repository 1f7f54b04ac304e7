/*
 * PkiException subtype that marks a certificate as revoked; its four constructors only forward the
 * message and the cause to PkiException.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**证书已经被废除*/
public class CertStatusRevokedException extends PkiException{

	private static final long serialVersionUID = 3041330592860205477L;

	public CertStatusRevokedException(String msg) {
		super(msg);
	}

	public CertStatusRevokedException() {
	}

	public CertStatusRevokedException(Throwable cause) {
		super(cause);
	}

	public CertStatusRevokedException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
