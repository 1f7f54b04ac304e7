/*
 * Name-constraint exception for a constraint form the checker cannot evaluate, such as a non-URI
 * subtree among URI constraints. Each constructor only forwards to the parent.
 */
package net.belrerix.pki.encoding.asn1.pki;

public class UnsupportedNameConstraintsException extends NameConstraintsException {

	private static final long serialVersionUID = -981255447213790773L;

	public UnsupportedNameConstraintsException(String message) {
		super(message);
	}

	public UnsupportedNameConstraintsException() {
		super();
	}

	public UnsupportedNameConstraintsException(Throwable cause) {
		super(cause);
	}

	public UnsupportedNameConstraintsException(String message, Throwable cause) {
		super(message, cause);
	}

}
