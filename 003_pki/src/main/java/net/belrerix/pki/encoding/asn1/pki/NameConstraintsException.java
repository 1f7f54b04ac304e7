/*
 * Checked exception for name-constraint failures; it adds nothing to PkiException but its own
 * type, so callers can catch it apart from other PKI errors.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * PKI域名约束检测时发生异常
 *
 */
public class NameConstraintsException extends PkiException {
	private static final long serialVersionUID = 4985869069132546653L;
	
	public NameConstraintsException(String error) {
		super(error);
    }
	
	public NameConstraintsException() {
		
	}
	
	public NameConstraintsException(Throwable t) {
		super(t);
    }

    public NameConstraintsException(String error, Throwable t) {
    	 super(error, t);
    }          
}
