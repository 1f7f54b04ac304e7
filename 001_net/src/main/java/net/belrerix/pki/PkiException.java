/*
 * Root checked exception of this package; catching it also catches each subclass, and every
 * constructor defers to Exception.
 */
package net.belrerix.pki;

public class PkiException extends Exception {

	private static final long serialVersionUID = 3460619774434514748L;
	
	public PkiException(String message){
		super(message);
	}
	
	public PkiException()
	{
		super();
	}
	
	public PkiException(String message, Throwable cause) {
        super(message, cause);
    }

    public PkiException(Throwable cause) {
    	super(cause);
    }

}
