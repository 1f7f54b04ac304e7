/*
 * Checked PkiException subtype with no fields; its constructors only forward a message and cause
 * to PkiException.
 */
package net.belrerix.pki;

public class UnsupportedException extends PkiException {

	private static final long serialVersionUID = 8926501493456669523L;
	public UnsupportedException(String message){
		super(message);
	}
	
	public UnsupportedException()
	{
		super();
	}
	
	public UnsupportedException(Throwable cause) {
        super(cause);
	}
	
	public UnsupportedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
