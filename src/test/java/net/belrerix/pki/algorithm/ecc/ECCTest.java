/*
 * Tests elliptic-curve key generation and point checks on a list of curve OIDs, and checks ECDSA
 * and ECDH against the JDK on the two curves it names, in both directions. Further tests cover
 * ECMQV agreement, adding points held in different coordinate forms, and SM2 encryption driven by
 * a scripted random source.
 */
package net.belrerix.pki.algorithm.ecc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import javax.crypto.KeyAgreement;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import org.junit.Test;

import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public class ECCTest {
	private static final String[] NAMED = { "1.2.156.10197.1.301", "1.2.840.10045.3.1.1", "1.3.132.0.33",
			"1.2.840.10045.3.1.7", "1.3.132.0.10", "1.3.132.0.34", "1.3.132.0.35", "1.2.156.11235.1.1.2.1" };

	@Test
	public void keysOnTheNamedCurves() throws Exception {
		for (String oid : NAMED) {
			Curve curve = Curve.getCurve(oid);
			ECCKeyPair pair = ECCKeyPair.generateKeyPair(curve);
			// For each curve the pair's check, the public point lying on the curve, and the public
			// key's own check must all pass.
			assertTrue(oid, pair.check());
			assertTrue(oid, curve.match(pair.getPublicKey().getX(), pair.getPublicKey().getY()));
			assertTrue(oid, pair.getPublicKey().check());
		}
		assertTrue(Curve.getCurve("SM2").isSM2());
		assertFalse(Curve.getCurve("1.2.840.10045.3.1.7").isSM2());
	}

	@Test
	public void ecdsaAndEcdhAgreeWithTheJdkOnP256AndP384() throws Exception {
		byte[] msg = "ecdsa message".getBytes("UTF-8");
		// Each row: OID here, JDK curve name, digest, and JDK signature algorithm.
		for (String[] c : new String[][] { { "1.2.840.10045.3.1.7", "secp256r1", "SHA-256", "SHA256withECDSA" },
				{ "1.3.132.0.34", "secp384r1", "SHA-384", "SHA384withECDSA" } }) {
			ECCKeyPair pair = ECCKeyPair.generateKeyPair(Curve.getCurve(c[0]));
			AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
			ap.init(new ECGenParameterSpec(c[1]));
			ECParameterSpec spec = ap.getParameterSpec(ECParameterSpec.class);
			PublicKey jdkPub = KeyFactory.getInstance("EC").generatePublic(
					new ECPublicKeySpec(new ECPoint(pair.getPublicKey().getX(), pair.getPublicKey().getY()), spec));

			byte[] hash = MessageDigest.getInstance(c[2]).digest(msg);
			Signature v = Signature.getInstance(c[3]);
			v.initVerify(jdkPub);
			v.update(msg);
			// Ours signs the precomputed digest while the JDK hashes msg itself; encode must give
			// a DER form the JDK reads.
			assertTrue(c[1], v.verify(pair.ECDSASignHash(hash).encode()));

			KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
			g.initialize(new ECGenParameterSpec(c[1]));
			KeyPair jdkPair = g.generateKeyPair();
			Signature s = Signature.getInstance(c[3]);
			s.initSign(jdkPair.getPrivate());
			s.update(msg);
			ECPoint w = ((ECPublicKey) jdkPair.getPublic()).getW();
			// The JDK's public point converted into our types, for verification and ECDH.
			ECCPublicKey peer = new ECCPublicKey(new Point(Curve.getCurve(c[0]), w.getAffineX(), w.getAffineY()));
			assertTrue(c[1], peer.ECDSAVerifyHash(hash, ECCSignature.parse(s.sign())));
			hash[0] ^= 1;
			assertFalse(c[1], peer.ECDSAVerifyHash(hash, ECCSignature.parse(s.sign())));

			KeyAgreement ka = KeyAgreement.getInstance("ECDH");
			ka.init(jdkPair.getPrivate());
			ka.doPhase(jdkPub, true);
			// Each side pairs its private key with the other's public key, so our ECDH must return
			// the same bytes as the JDK's secret.
			assertArrayEquals(c[1], ka.generateSecret(), pair.ECDH(peer));
		}
	}

	@Test
	public void ecmqvGivesBothSidesTheSameKey() throws Exception {
		Curve curve = Curve.getCurve("1.2.840.10045.3.1.7");
		ECCKeyPair a = ECCKeyPair.generateKeyPair(curve);
		ECCKeyPair aTemp = ECCKeyPair.generateKeyPair(curve);
		ECCKeyPair b = ECCKeyPair.generateKeyPair(curve);
		ECCKeyPair bTemp = ECCKeyPair.generateKeyPair(curve);
		// Each side passes its own ephemeral pair and the peer's static and ephemeral public keys.
		byte[] ka = a.ECMQV(aTemp, b.getPublicKey(), bTemp.getPublicKey());
		byte[] kb = b.ECMQV(bTemp, a.getPublicKey(), aTemp.getPublicKey());
		// Guards the equality below, which would also pass if both results were null.
		assertNotNull(ka);
		assertArrayEquals(ka, kb);
	}

	@Test
	public void addingANormalizedAndAJacobianCopyOfAPointDoublesIt() throws Exception {
		Point g = Curve.getCurve("1.2.840.10045.3.1.7").getG();
		Point a = g.multiple2();
		Point b = g.multiple2();
		// getX normalizes a to Z = 1, while b keeps its Jacobian Z
		a.getX();
		// a.add(b) adds two equal points, so it must come out as the doubling 2a even though a has
		// Z = 1 and b does not.
		assertEquals(a.multiple2().getX(), a.add(b).getX());
	}

	@Test(timeout = 10000)
	public void sm2EncryptionDrawsANewKWhenTheKeyStreamIsZero() throws Exception {
		// A fixed private key of 7 makes the run repeatable.
		ECCKeyPair pair = ECCKeyPair.getKeyPair(Curve.getSM2Curve(), BigInteger.valueOf(7));
		// For this key, k = 909 gives a one-byte key stream of zero; later draws return 910, 911, ...
		final BigInteger[] k = { BigInteger.valueOf(909) };
		// Each draw encodes the current k in length bytes, unsigned big-endian, then steps it by
		// one.
		SecureRandomGenerator random = length -> {
			byte[] r = Point.unsignedBigIntegerEncode(length * 8, k[0]);
			k[0] = k[0].add(BigInteger.ONE);
			return r;
		};
		byte[] msg = { 0x5a };
		// The 10-second timeout fails the test if encryption keeps retrying instead of moving past
		// k = 909.
		assertArrayEquals(msg, pair.SM2Decrypt(pair.getPublicKey().SM2Encrypt(msg, random)));
	}
}
