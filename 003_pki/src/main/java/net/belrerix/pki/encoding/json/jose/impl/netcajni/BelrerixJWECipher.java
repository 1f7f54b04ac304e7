/*
 * Performs JWE content encryption and decryption. CBC-HMAC names go to a CbcHmac built from this
 * package's CBC cipher and MAC, and GCM names go to the native cipher. GCM output is split so that
 * the ciphertext and the 16-byte tag are handed back separately, and on decrypt the two are joined
 * again. The tag from encrypt is kept in a field and read through getTag, so getTag must follow
 * the encrypt it belongs to, and one instance should not serve overlapping encryptions.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Cipher;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.jose.CbcHmac;
import net.belrerix.pki.encoding.json.jose.IJWECipher;

public class BelrerixJWECipher implements IJWECipher {
	/**
	 * Tag of the most recent successful encrypt, null before the first one; decrypt never changes
	 * it.
	 */
	private byte[] tag;
	/**
	 * A new CbcHmac is made on every call, so no CBC or MAC object is shared between calls.
	 */
	private CbcHmac newCBCHMAC(){
		return new CbcHmac(new BelrerixCBCCipher(),new BelrerixMac());
	}
	@Override
	public byte[] encrypt(String algo, byte[] key, byte[] iv, byte[] aad, byte[] clear, int offset,
			int length) throws PkiException {
		if (algo.equals("A128CBC-HS256") || algo.equals("A192CBC-HS384") || algo.equals("A256CBC-HS512")
				|| algo.equals("SM4CBC-HSM3")) {
			CbcHmac cbcHmac = newCBCHMAC();
			byte[] cipher = cbcHmac.encrypt(algo, key, iv, aad, clear, offset, length);
			tag = cbcHmac.getTag();
			return cipher;
		} else if ((algo.equals("A128GCM") || algo.equals("A192GCM") || algo.equals("A256GCM")
				|| algo.equals("A128GCMKW") || algo.equals("A192GCMKW") || algo.equals("A256GCMKW"))) {
			checkGcmKeyLength(algo, key);
			int BITS_128 = 128;
			if (iv == null)
				throw new PkiException("no iv");
			// Only a 12-byte IV is accepted, and it is checked before the native cipher is
			// created.
			if (iv.length != 12)
				throw new PkiException("bad iv length");

			if (algo.equals("A128GCMKW") || algo.equals("A192GCMKW") || algo.equals("A256GCMKW")) {
				// The key-wrap GCM variants drop any additional authenticated data the caller
				// passed.
				aad = null;
			}
			// (128 + 7) / 8 rounds the 128-bit tag up to whole bytes: 135 / 8 = 16.
			int tagLen = (BITS_128 + 7) / 8;
			byte[] cipher = aesGcm(true, key, iv, aad, tagLen, clear, offset, length);
			if (cipher.length < tagLen)
				throw new PkiException("encrypt fail,tag too short");
			// the native output is ciphertext followed by the tag
			byte[] newCipher = new byte[cipher.length - tagLen];
			// For a 100-byte native result this keeps bytes 0 to 83 as ciphertext, and the lines
			// below take bytes 84 to 99 as the tag.
			System.arraycopy(cipher, 0, newCipher, 0, newCipher.length);
			tag = new byte[tagLen];
			System.arraycopy(cipher, newCipher.length, tag, 0, tag.length);
			return newCipher;
		} else {
			// An unknown name throws here, and the tag field keeps its previous value.
			throw new PkiException("unsupport algo");
		}
	}

	@Override
	public byte[] getTag() throws PkiException {
		return tag;
	}

	@Override
	public byte[] decrypt(String algo, byte[] key, byte[] iv, byte[] aad, byte[] cipher, int offset, int length,
			byte[] tag) throws PkiException {
		if (algo.equals("A128CBC-HS256") || algo.equals("A192CBC-HS384") || algo.equals("A256CBC-HS512")
				|| algo.equals("SM4CBC-HSM3")) {
			CbcHmac cbcHmac = newCBCHMAC();
			return cbcHmac.decrypt(algo, key, iv, aad, cipher, offset, length, tag);
		} else if ((algo.equals("A128GCM") || algo.equals("A192GCM") || algo.equals("A256GCM")
				|| algo.equals("A128GCMKW") || algo.equals("A192GCMKW") || algo.equals("A256GCMKW"))) {

			checkGcmKeyLength(algo, key);
			int BITS_128 = 128;
			if (iv == null)
				throw new PkiException("no iv");
			if (iv.length != 12)
				throw new PkiException("bad iv length");
			if (tag == null)
				throw new PkiException("no tag");
			// The tag must be exactly 16 bytes, matching what encrypt produces.
			if (tag.length != (BITS_128 + 7) / 8)
				throw new PkiException("bad tag length");
			if (algo.equals("A128GCMKW") || algo.equals("A192GCMKW") || algo.equals("A256GCMKW")) {
				aad = null;
			}
			// the native input is ciphertext followed by the tag
			byte[] newCipher = new byte[length + tag.length];
			// With a length of 84 and a 16-byte tag this builds a 100-byte buffer, with the tag
			// starting at index 84.
			System.arraycopy(cipher, offset, newCipher, 0, length);
			System.arraycopy(tag, 0, newCipher, length, tag.length);

			return aesGcm(false, key, iv, aad, (BITS_128 + 7) / 8, newCipher, 0, newCipher.length);
		} else {
			throw new PkiException("unsupport algo");
		}
	}

	/**
	 * Checks the key size each GCM name requires: 16, 24 or 32 bytes for the 128, 192 and 256
	 * variants. A null key or a non-GCM name throws.
	 */
	private void checkGcmKeyLength(String algo, byte[] key) throws PkiException {
		if (key == null)
			throw new PkiException("no key");
		if (algo.equals("A128GCM") || algo.equals("A128GCMKW")) {
			if (key.length != 16)
				throw new PkiException("bad key length");
		} else if (algo.equals("A192GCM") || algo.equals("A192GCMKW")) {
			if (key.length != 24)
				throw new PkiException("bad key length");
		} else if (algo.equals("A256GCM") || algo.equals("A256GCMKW")) {
			if (key.length != 32)
				throw new PkiException("bad key length");
		} else
			throw new PkiException("bad algo");
	}

	private byte[] aesGcm(boolean enc, byte[] key, byte[] iv, byte[] aad, int tLen, byte[] data, int offset, int length)
			throws PkiException {
		Cipher cipher = null;
		try {
			// native AES-GCM algorithm id
			cipher = new Cipher(109051904);
			cipher.setKey(key);
			// Both callers pass a tLen of 16, the tag size in bytes.
			cipher.setGcmParam(tLen, iv, aad);
			cipher.init(enc);

			return cipher.cipher(data, offset, length);
		} finally {
			// Frees the native cipher even when setKey, setGcmParam, init or cipher throws.
			if (cipher != null)
				cipher.free();
		}
	}

}
