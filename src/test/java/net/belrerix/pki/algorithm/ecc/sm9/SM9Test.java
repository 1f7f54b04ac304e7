/*
 * Exercises SM9 identity-based signatures, encryption, key encapsulation and key exchange, with
 * user keys derived from a master key for the identities Alice and Bob. Signatures must fail under
 * the wrong identity or message, and each two-party step must give both sides the same value.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SM9Test {
	private static final byte[] ALICE = "Alice".getBytes();
	private static final byte[] BOB = "Bob".getBytes();

	@Test
	public void signVerify() throws Exception {
		SignMasterKey master = SignMasterKey.generateMasterKeyPair(0x01);
		SignUserKey alice = master.generateUserKeyPair(ALICE);
		byte[] msg = "Chinese IBS standard".getBytes();
		SignatureValue sig = Signature.sign(alice, msg);
		assertTrue(Signature.verify(master, ALICE, msg, sig));
		assertFalse(Signature.verify(master, BOB, msg, sig));
		assertFalse(Signature.verify(master, ALICE, "other".getBytes(), sig));
	}

	@Test
	public void encryptDecryptKeyEncapsulationAndKeyExchange() throws Exception {
		EncryptMasterKey master = EncryptMasterKey.generateMasterKeyPair(0x03);
		EncryptUserKey bob = master.generateUserKeyPair(BOB);
		EncryptUserKey alice = master.generateUserKeyPair(ALICE);
		byte[] msg = "Chinese IBE standard".getBytes();

		// Encryption needs only the master key and Bob's identity; the same value 32 goes to
		// encrypt and decrypt.
		Cipher c = master.encrypt(BOB, msg, 32);
		assertArrayEquals(msg, bob.decrypt(32, c));

		// Encapsulation returns a 32-byte key K and data C, from which Bob's key recovers K.
		WrapSessionKey wrapped = master.generateKey(BOB, 32);
		assertEquals(32, wrapped.getK().length);
		assertArrayEquals(wrapped.getK(), bob.decryptKey(wrapped.getC(), 32));

		Keyexchange sender = new Keyexchange();
		Keyexchange receiver = new Keyexchange();
		// Step 1 uses only the master key and Bob's identity; the receiver answers with Rb and Sb,
		// and both sides must end with the same 16-byte key and the same Sa.
		byte[] ra = sender.senderStep1(master, BOB);
		byte[] kb = receiver.receiverKeyexchange(true, bob, ALICE, ra, 16);
		byte[] ka = sender.senderKeyexchange(alice, BOB, receiver.getRb(), receiver.getSb(), 16);
		assertArrayEquals(kb, ka);
		assertArrayEquals(receiver.getSa(), sender.getSa());
	}
}
