/*
 * Hashes "abc" with JCEHash built from each of the two truncated SHA-512 OIDs and compares the hex
 * digest with the known result.
 */
package net.belrerix.pki.impl.jce;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

public class JCEHashTest {

	private static String hash(String oid) throws Exception {
		JCEHash hash = new JCEHash(oid);
		hash.update("abc".getBytes("UTF-8"), 0, 3);
		// Signum 1 reads the digest as unsigned, and toString(16) drops leading zero digits, so an
		// expected value must be written without them.
		return new BigInteger(1, hash.doFinal()).toString(16);
	}

	@Test
	public void sha512TruncatedOidsFindTheirDigests() throws Exception {
		assertEquals("4634270f707b6a54daae7530460842e20e37ed265ceee9a43e8924aa", hash("2.16.840.1.101.3.4.2.5"));
		assertEquals("53048e2681941ef99b2e29b76b4c7dabe4c2d0c634fc6d46e0e2f13107e7af23", hash("2.16.840.1.101.3.4.2.6"));
	}
}
