/*
 * Builds seal stamps and seals in both builder formats (type 1 and type 2), signs them with an SM2
 * test key, and round-trips each through DER to check that the decoded object verifies. The stamp
 * helper feeds the seal tests, so each seal sits over a stamp of the same type and key. Seals are
 * checked when signed over the document, when signed over a precomputed hash, and when signed
 * again after the time changes. For type 2, a time stamp is also fetched from a local TSA server
 * and attached afterwards.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.cms.CmsTestKeys;
import net.belrerix.pki.stubs.TsaServer;

public class SealTest {
	private static final byte[] DOCUMENT = "document to seal".getBytes();

	/**
	 * Builds a stamp valid from one hour before now (3600000 ms) to one day after (86400000 ms),
	 * so verification at the current time falls inside its window. The signed stamp is encoded and
	 * decoded again, so callers test the parsed form and not the builder's object.
	 */
	static Stamp stamp(int type, CmsTestKeys k) throws Exception {
		long now = System.currentTimeMillis();
		StampBuilder b = StampBuilder.getInstance(type);
		b.setVersion(4).setVid("vid").setId("seal-1").setType(1).setName("测试印章").addCert(k.cert)
				.setCreateDate(new Date(now)).setValidStart(new Date(now - 3600000L))
				.setValidEnd(new Date(now + 86400000L)).setPicture("png", new byte[] { 1, 2, 3 }, 40, 40);
		Stamp stamp = b.sign(k.cert, k.signer, k.signAlgo);
		return Stamp.decode(stamp.getASN1Object().encode());
	}

	@Test
	public void stampsSignAndVerifyInBothFormats() throws Exception {
		CmsTestKeys k = CmsTestKeys.sm2("maker", CmsTestKeys.SIGN);
		for (int type = 1; type <= 2; type++) {
			Stamp stamp = stamp(type, k);
			assertEquals(type, stamp.getStampType());
			assertTrue(stamp.verify(new Date(), new JCEVerifier()));
		}
	}

	@Test
	public void sealsSignAndVerifyInBothFormats() throws Exception {
		CmsTestKeys k = CmsTestKeys.sm2("sealer", CmsTestKeys.SIGN);
		JCEHasher h = new JCEHasher();
		for (int type = 1; type <= 2; type++) {
			SealBuilder b = SealBuilder.getInstance(type).setStamp(stamp(type, k)).setVersion(4)
					.setTime(new Date()).setPropertyInfo("p");
			Seal seal = Seal.decode(b.sign(DOCUMENT, k.cert, k.signer, h, k.signAlgo).getASN1Object().encode());
			assertEquals(type, seal.getSealType());
			assertTrue(seal.verify(DOCUMENT, h, new JCEVerifier()));

			// The hash must use the algorithm the seal itself names, or signHash would sign a
			// digest that verify, recomputing over DOCUMENT, does not reproduce.
			byte[] hash = h.hash(seal.getHashAlgorithm(), DOCUMENT, 0, DOCUMENT.length);
			seal = Seal.decode(b.signHash(hash, k.cert, k.signer, k.signAlgo, h).getASN1Object().encode());
			assertTrue(seal.verify(DOCUMENT, h, new JCEVerifier()));
		}
	}

	@Test
	public void gmSealSignedAgainWithANewTimeVerifies() throws Exception {
		CmsTestKeys k = CmsTestKeys.sm2("sealer", CmsTestKeys.SIGN);
		JCEHasher h = new JCEHasher();
		SealBuilder b = SealBuilder.getInstance(1).setStamp(stamp(1, k)).setVersion(4)
				.setTime(new Date(System.currentTimeMillis() - 60000L)).setPropertyInfo("p");
		// The first signature is thrown away. Only the second, made after setTime moves the time
		// to now, is decoded and must verify, which shows a builder still works after a sign call
		// once its fields change.
		b.sign(DOCUMENT, k.cert, k.signer, h, k.signAlgo);
		Seal seal = Seal.decode(b.setTime(new Date()).sign(DOCUMENT, k.cert, k.signer, h, k.signAlgo)
				.getASN1Object().encode());
		assertTrue(seal.verify(DOCUMENT, h, new JCEVerifier()));
	}

	@Test
	public void timestampAttachedToAGBSealVerifies() throws Exception {
		CmsTestKeys k = CmsTestKeys.sm2("sealer", CmsTestKeys.SIGN);
		JCEHasher h = new JCEHasher();
		Seal seal = SealBuilder.getInstance(2).setStamp(stamp(2, k)).setTime(new Date()).setPropertyInfo("p")
				.sign(DOCUMENT, k.cert, k.signer, h, k.signAlgo);
		// A freshly signed type 2 seal carries no time stamp until attachTimeStamp adds one.
		assertFalse(seal.hasTimeStamp());
		TsaServer tsa = new TsaServer(0);
		tsa.start();
		byte[] der;
		try {
			// Hash, verifier and random generator are set on the seal before attachTimeStamp,
			// which needs them to build the request and check the reply.
			seal.setHashImplement(h);
			seal.setVerifyImplement(new JCEVerifier());
			seal.setSecureRandomGenerator(JCESecureRandomGenerator.getInstance());
			der = seal.attachTimeStamp(tsa.getUrl(),
					AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.1"));
		} finally {
			// Stopping in finally shuts the server down even when the request throws.
			tsa.stop();
		}

		Seal stamped = Seal.decode(der);
		assertTrue(stamped.hasTimeStamp());
		assertTrue(stamped.verifyTimeStamp());
		// The decoded seal names the TSA's certificate, and the document signature must still
		// verify, so attaching the stamp leaves the signed content intact.
		assertEquals(tsa.getCert(), stamped.getTimeStampCert());
		assertTrue(stamped.verify(DOCUMENT, h, new JCEVerifier()));
	}
}
