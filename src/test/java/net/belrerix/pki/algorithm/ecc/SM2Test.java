/*
 * Exercises SM2 on two fresh key pairs: signing over the SM3 digest of Z and the message,
 * encryption with an encode and parse round trip, and two-party key agreement run in the order its
 * steps need.
 */
package net.belrerix.pki.algorithm.ecc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.belrerix.pki.algorithm.SM3;

public class SM2Test {
	/**
	 * Digest signed under SM2: SM3 over the key's Z value followed by the message.
	 */
	private static byte[] e(ECCPublicKey pub, byte[] msg) {
		SM3 sm3 = new SM3();
		sm3.update(pub.computeZ());
		sm3.update(msg);
		return sm3.doFinal();
	}

	@Test
	public void signVerifyWithZEncryptDecryptAndKeyAgreement() throws Exception {
		ECCKeyPair a = ECCKeyPair.generateKeyPair(Curve.getSM2Curve());
		ECCKeyPair b = ECCKeyPair.generateKeyPair(Curve.getSM2Curve());
		assertTrue(a.isSM2());
		byte[] msg = "message digest".getBytes("ASCII");

		ECCSignature sig = a.SM2SignHash(e(a.getPublicKey(), msg));
		// Verification runs on the parsed copy, so encoding is checked too.
		ECCSignature parsed = ECCSignature.parse(sig.encode());
		assertTrue(a.getPublicKey().SM2VerifyHash(e(a.getPublicKey(), msg), parsed));
		// Z binds the signer's key: the same digest checked under another key fails
		assertFalse(b.getPublicKey().SM2VerifyHash(e(b.getPublicKey(), msg), parsed));
		assertFalse(a.getPublicKey().SM2VerifyHash(e(a.getPublicKey(), "other".getBytes("ASCII")), parsed));

		SM2Cipher c = b.getPublicKey().SM2Encrypt(msg);
		SM2Cipher c2 = SM2Cipher.parse(Curve.getSM2Curve(), c.encode());
		assertArrayEquals(msg, b.SM2Decrypt(c2));
		// Decryption under the wrong key returns null rather than throwing.
		assertEquals(null, a.SM2Decrypt(c2));

		SM2KeyAgreement sender = new SM2KeyAgreement(true);
		sender.setKeyPair(a);
		sender.setPeerPublickey(b.getPublicKey());
		SM2KeyAgreement receiver = new SM2KeyAgreement(false);
		receiver.setKeyPair(b);
		receiver.setPeerPublickey(a.getPublicKey());
		// The sender's temporary key goes to the receiver, whose temporary key and Sb go back to
		// the sender; receiverConfirm then checks Sa, and both sides ask for 16 bytes.
		byte[] aTempEncode = sender.senderStep1();
		byte[] kb = receiver.receiverKeyagreement(true, aTempEncode, 16);
		byte[] ka = sender.senderKeyagreement(receiver.getReceiverTempPublicKeyEncode(), receiver.getSb(), 16);
		assertEquals(16, ka.length);
		assertArrayEquals(ka, kb);
		receiver.receiverConfirm(sender.getSa());
	}
}
