/*
 * Supplies random bytes by passing each generate call to the JCESecureRandomGenerator instance
 * fetched once, when the object is created.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.json.jose.IRandomGenerator;

public class JCEGenerateRandom implements IRandomGenerator {
	private JCESecureRandomGenerator rand=JCESecureRandomGenerator.getInstance();
	
	public byte[] generate(int len) throws PkiException {
		return rand.generate(len);
	}
	
}
