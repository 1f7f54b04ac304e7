/*
 * PkiException subtype for a certificate whose status cannot be settled; its four constructors
 * just forward the message and the cause to PkiException.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**证书状态无法确定，或证书已经废除或证书还未生效*/
public class CertStatusUndeterminedException extends PkiException{

	private static final long serialVersionUID = -3977951717383248623L;

	public CertStatusUndeterminedException(String msg) {
		super(msg);
	}

	public CertStatusUndeterminedException() {
	}

	public CertStatusUndeterminedException(Throwable cause) {
		super(cause);
	}

	public CertStatusUndeterminedException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
