/*
 * A distinct PkiException subtype that callers can catch apart from other PkiException failures;
 * its constructors pass message and cause straight to PkiException.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public class NoRevokeInfoException extends PkiException {

	private static final long serialVersionUID = -1283735066909307629L;

	public NoRevokeInfoException(String msg) {
		super(msg);
	}

	public NoRevokeInfoException() {
		super();
	}

	public NoRevokeInfoException(Throwable cause) {
		super(cause);
	}

	public NoRevokeInfoException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
