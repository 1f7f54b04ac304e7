/*
 * Checked PkiException subtype with no state of its own; its four constructors forward their
 * arguments straight to PkiException.
 */
package net.belrerix.pki;

public class CertificateMismatchException extends PkiException {

	private static final long serialVersionUID = -1798544291733626584L;
    public CertificateMismatchException(String message)
    {
    	super(message);
    }
    public CertificateMismatchException()
    {
    	super();
    }
    public CertificateMismatchException(Throwable cause) {
    	super(cause);
    }
    /**
     * Keeps the given message instead of one derived from the cause.
     */
    public CertificateMismatchException(String message, Throwable cause) 
    {
    	super(message, cause);
    }
}
