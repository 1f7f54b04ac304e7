/*
 * Checked exception raised when a time-stamp reply's message imprint differs from the request, so
 * callers can catch that case apart from other PkiException failures.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import net.belrerix.pki.PkiException;

public class MessageImprintMisMatchException extends PkiException {

	private static final long serialVersionUID = 627222104797894564L;

	public MessageImprintMisMatchException(String msg) {
		super(msg);
	}

	public MessageImprintMisMatchException() {
		super();
	}

	public MessageImprintMisMatchException(Throwable cause) {
		super(cause);
	}

	public MessageImprintMisMatchException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
