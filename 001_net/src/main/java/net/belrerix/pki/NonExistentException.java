/*
 * Checked PkiException subtype holding only a message and cause, which each constructor hands
 * unchanged to PkiException.
 */
package net.belrerix.pki;

public class NonExistentException extends PkiException {

	private static final long serialVersionUID = -3448795234771970157L;


	public NonExistentException(String message){
		super(message);
	}
	
	public NonExistentException()
	{
		super();
	}
	
	public NonExistentException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With a non-null cause, the message becomes cause.toString().
     */
    public NonExistentException(Throwable cause) {
        super(cause);
    }


}
