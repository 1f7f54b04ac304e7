/*
 * Shared helpers and tests for CMS SignedData: signer() and sign() produce a signature over
 * CONTENT for any CmsTestKeys, and CadesTest reuses them. The tests cover attached and detached
 * signatures for RSA, EC and SM2 keys, values signed outside the builder and checked by hash, CMS
 * algorithm protection, reuse of one Signer, and failure on changed content.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;

public class SignedDataTest {
	/**
	 * Encoded with the platform default charset; these bytes are what every helper signs and what
	 * each detached check passes back.
	 */
	static final byte[] CONTENT = "signed content".getBytes();

	static Signer signer(CmsTestKeys k) throws Exception {
		Signer s = new Signer(k.cert, k.signer);
		// Only SHA256_RSA gets an identifier with a NULL parameter; EC and SM2 algorithms use the
		// factory without one.
		s.setSignatureAlgorithm(k.signAlgo.equals(CmsTestKeys.SHA256_RSA)
				? AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(k.signAlgo)
				: AlgorithmIdentifier.CreateAlgorithmIdentifier(k.signAlgo));
		return s;
	}

	/**
	 * Builds a one-signer SignedData with a JCEHasher over CONTENT; with detached true the content
	 * is left out, so verification has to be given it.
	 */
	static byte[] sign(Signer s, boolean detached) throws Exception {
		SignedDataBuilder b = new SignedDataBuilder();
		b.setDetached(detached);
		b.setHasher(new JCEHasher());
		b.addSigner(s);
		b.setContent(CONTENT);
		return b.sign().encode(true);
	}

	@Test
	public void attachedAndDetachedSignaturesVerifyForRsaEcdsaAndSm2() throws Exception {
		CmsTestKeys[] keys = { CmsTestKeys.rsa("rsa", CmsTestKeys.SIGN), CmsTestKeys.ec("ec", CmsTestKeys.SIGN),
				CmsTestKeys.sm2("sm2", CmsTestKeys.SIGN) };
		for (CmsTestKeys k : keys) {
			Signer s = signer(k);
			s.setUseSignedAttributes(true);
			SignedData attached = new SignedData(sign(s, false));
			assertTrue(k.signAlgo, attached.verify(0, new JCEVerifier(), new JCEHasher()));

			// The detached case uses a fresh signer on which setUseSignedAttributes is not called,
			// so each key is tried both ways.
			SignedData detached = new SignedData(sign(signer(k), true));
			assertTrue(detached.isDetached());
			assertTrue(k.signAlgo, detached.verify(0, CONTENT, new JCEVerifier(), new JCEHasher()));
		}
	}

	@Test
	public void externallySignedValueVerifiesByHash() throws Exception {
		CmsTestKeys k = CmsTestKeys.rsa("ext", CmsTestKeys.SIGN);
		AlgorithmIdentifier sha256 = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.1");
		byte[] digest = new JCEHasher().hash(sha256, CONTENT, 0, CONTENT.length);
		Signer s = signer(k);
		// The digest of CONTENT goes into encoded signed attributes for the data content type, and
		// those bytes, not the content, are what k.signer signs.
		byte[] tbs = s.getSignedAttributesEncode("1.2.840.113549.1.7.1", digest);
		byte[] value = k.signer.sign(AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(k.signAlgo), tbs, 0,
				tbs.length);

		SignedDataBuilder b = new SignedDataBuilder();
		b.setDetached(true);
		b.setHasher(new JCEHasher());
		b.addSigner(s);
		// setSignatureValue assembles the SignedData from the given digest and external value
		// without signing anything, and verifyHash then needs only the digest.
		SignedData sd = new SignedData(b.setSignatureValue(digest, value).encode(true));
		assertTrue(sd.verifyHash(0, digest, new JCEVerifier(), new JCEHasher()));
	}

	// With returnCAdES and the data type, setSignatureValue writes the type that was signed.
	@Test
	public void externallySignedNationalValueVerifiesByHash() throws Exception {
		CmsTestKeys k = CmsTestKeys.sm2("extq7", CmsTestKeys.SIGN);
		byte[] digest = new JCEHasher().hash(AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.156.10197.1.401"),
				CONTENT, 0, CONTENT.length);
		Signer s = signer(k);
		byte[] tbs = s.getSignedAttributesEncode("1.2.840.113549.1.7.1", digest);
		byte[] value = k.signer.sign(AlgorithmIdentifier.CreateAlgorithmIdentifier(k.signAlgo), tbs, 0, tbs.length);
		SignerInfo si = s.setSignatureValue(true, "1.2.840.113549.1.7.1", digest, value);
		// With no SignedData around it, the SignerInfo is checked against the digest with the
		// signer's certificate passed in directly.
		assertTrue(si.verifyHash(null, digest, new JCEVerifier(), new JCEHasher(), k.cert));
	}

	@Test
	public void signatureCarryingCMSAlgorithmProtectionVerifies() throws Exception {
		Signer s = signer(CmsTestKeys.ec("protect", CmsTestKeys.SIGN));
		s.setUseCMSAlgorithmProtection(true);
		SignedData sd = new SignedData(sign(s, false));
		assertTrue(sd.getSignerInfos().get(0).hasCMSAlgorithmProtection());
		assertTrue(sd.verify(0, new JCEVerifier(), new JCEHasher()));
	}

	@Test
	public void signerUsedAgainSignsTheNewContent() throws Exception {
		Signer s = signer(CmsTestKeys.rsa("again", CmsTestKeys.SIGN));
		s.setUseSignedAttributes(true);
		// The first result is thrown away; signing again with the same Signer over other content
		// must still verify, so nothing from the first run may carry over.
		sign(s, false);
		SignedDataBuilder b = new SignedDataBuilder();
		b.setHasher(new JCEHasher());
		b.addSigner(s);
		b.setContent("other content".getBytes());
		SignedData sd = new SignedData(b.sign().encode(true));
		assertTrue(sd.verify(0, new JCEVerifier(), new JCEHasher()));
	}

	@Test
	public void tamperedContentFailsVerification() throws Exception {
		SignedData sd = new SignedData(sign(signer(CmsTestKeys.rsa("tamper", CmsTestKeys.SIGN)), true));
		byte[] other = "signed c0ntent".getBytes();
		boolean verified;
		try {
			// A changed byte may make verify return false or throw PkiException, and both count as
			// failure.
			verified = sd.verify(0, other, new JCEVerifier(), new JCEHasher());
		} catch (PkiException e) {
			verified = false;
		}
		assertFalse(verified);
	}
}
