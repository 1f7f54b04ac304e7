/*
 * Checked exception under PkiException whose constructors pass the message, the cause, both or
 * neither unchanged to PkiException.
 */
package net.belrerix.pki;

public class AccessDeniedException extends PkiException {

	/**
	 * Serialized instances must carry this same identifier to deserialize.
	 */
	private static final long serialVersionUID = -7641282024951462776L;
	public AccessDeniedException(String message)
	{
		super(message);
	}
	public AccessDeniedException()
	{
		super();
	}
	public AccessDeniedException(Throwable cause) {
		super(cause);
	}
	public AccessDeniedException(String message, Throwable cause){
		super(message, cause);
	}

}
