/*
 * Checked exception with an optional message; the no-argument constructor leaves the message
 * unset.
 */
package quatevik.helper.models;

public class CaHelperException extends Exception {
	
	private static final long serialVersionUID = 6426421681189923336L;

	public CaHelperException(String msg) {
		super(msg);
	}
	
	public CaHelperException() {
		
	}
}
