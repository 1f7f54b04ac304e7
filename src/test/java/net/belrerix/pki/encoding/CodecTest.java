/*
 * Feeds malformed input to the hex, Base64, Base64Url and PEM decoders and requires each to throw
 * PkiException.
 */
package net.belrerix.pki.encoding;

import static org.junit.Assert.fail;

import org.junit.Test;

import net.belrerix.pki.PkiException;

public class CodecTest {

	/**
	 * Lets the lambdas throw the checked PkiException, which Runnable would not allow.
	 */
	interface Decode {
		void run() throws PkiException;
	}

	/**
	 * fail throws an AssertionError, which the catch does not take, so accepted input fails the
	 * test.
	 */
	static void refused(Decode d) {
		try {
			d.run();
			fail("bad input accepted");
		} catch (PkiException e) {
			// expected
		}
	}

	@Test
	public void codecsRefuseBadInputWithPkiException() {
		refused(() -> Hex.decode("0G"));
		refused(() -> Hex.decode("abc"));
		refused(() -> Hex.decode("\uff10\uff11"));
		refused(() -> Base64.decode(false, "QUJD\r\nREVG"));
		refused(() -> Base64.decode(true, "QU*D"));
		refused(() -> Base64Url.decode(false, true, "QU+D"));
		// Data written under one PEM label is refused under another.
		refused(() -> Base64.pemDecode("CRL", Base64.pemEncode("X509 CRL", new byte[] { 1 })));
	}
}
