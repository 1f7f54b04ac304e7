/*
 * Subclass of PkiException that adds only the four usual constructors, each passing its message
 * and cause straight to PkiException.
 */
package net.belrerix.pki;

public class JniException extends PkiException{
	private static final long serialVersionUID = 2056421837398134367L;

	public JniException(){}
	
	public JniException(String msg){
		super(msg);
	}
	
	public JniException(String msg,Throwable cause){
		super(msg,cause);
	}
	
	public JniException(Throwable cause){
		super(cause);
	}
}
