package net.belrerix.pki.encoding.json.jose;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;

import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.jce.software.SoftwareProvider;
import net.belrerix.pki.stubs.StubCerts;

/**
 * Test helper: key pairs (RSA, P-256, SM2 from the software provider) and certificates for them,
 * issued by one RSA key with the library's own builder.
 */
final class JoseKeys {
	/**
	 * Curve OID that ec() sends to the software provider; every other curve goes to the first
	 * installed provider that has EC.
	 */
	static final String SM2 = "1.2.156.10197.1.301";
	/**
	 * Created on first use by cert() and then shared, so every certificate made here has the same
	 * issuer.
	 */
	private static KeyPair issuer;

	private JoseKeys() {
	}

	/**
	 * The check keeps repeated calls from adding a second instance; synchronized covers tests that
	 * run at the same time.
	 */
	static synchronized void installProvider() {
		if (Security.getProvider(SoftwareProvider.NAME) == null) {
			Security.addProvider(new SoftwareProvider());
		}
	}

	static KeyPair rsa() {
		return StubCerts.newKeyPair();
	}

	/** An EC key pair on the named curve (OID); SM2 comes from the software provider. */
	static KeyPair ec(String curve) throws Exception {
		installProvider();
		KeyPairGenerator kpg = SM2.equals(curve) ? KeyPairGenerator.getInstance("EC", SoftwareProvider.NAME)
				: KeyPairGenerator.getInstance("EC");
		kpg.initialize(new ECGenParameterSpec(curve));
		return kpg.generateKeyPair();
	}

	/** A certificate for keys with the given keyUsage bits, or without keyUsage when none are given. */
	static synchronized X509Certificate cert(String cn, KeyPair keys, int... keyUsageBits) throws Exception {
		if (issuer == null) {
			issuer = rsa();
		}
		Extensions exts = new Extensions();
		if (keyUsageBits.length > 0) {
			exts.add(new Extension("2.5.29.15", true, StubCerts.keyUsage(keyUsageBits)));
		} else {
			exts.add(new Extension("2.5.29.19", false, new net.belrerix.pki.encoding.asn1.pki.BasicConstraintsExtension(false, -1)));
		}
		return StubCerts.issue(null, issuer.getPrivate(), "CN=" + cn, keys, exts);
	}
}
