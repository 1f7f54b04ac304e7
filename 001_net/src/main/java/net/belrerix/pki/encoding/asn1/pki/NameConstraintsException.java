/*
 * Signals a name-constraint failure; each constructor passes its message and cause straight to
 * PkiException.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public class NameConstraintsException extends PkiException{
	/**
	 * A fixed id keeps serialized instances readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 4985869069132546653L;

	public NameConstraintsException(String msg){
		super(msg);
	}
	public NameConstraintsException(){
		super();
	}
	public NameConstraintsException(Throwable cause){
		super(cause);
	}
	public NameConstraintsException(String msg,Throwable cause){
		super(msg,cause);
	}
}
