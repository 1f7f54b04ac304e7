package net.belrerix.pki.algorithm.rsa;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

/**
 * <p>RSA public key class - used for public key information management, encryption and signature verification</p>
 * <p>&nbsp;</p>
 * <p>Asymmetric Ciphers:</p>
 * <blockquote>
 * <p>The following algorithms can be used for asymmetric ciphers and are contained in the implementation of this class:</p>
 * <pre>RSAES-PKCS1-v1_5, RSAES-OAEP and MGF1</pre>
 * </blockquote>
 * <p>Verifications:</p>
 * <blockquote>
 * <p>The following algorithms can be used for verification and are contained in the implementation of this class:</p>
 * <pre>RSASSA-PKCS1-v1_5, RSASSA-PSS and MGF1</pre>
 * </blockquote>
 */
public class RSAPublicKey {

	private BigInteger modulus, publicExponent;

	/**
	 * Constructor - creates a RSA public key object containing the Modulus and the Public Exponent
	 *
	 * @param modulus the value of the Modulus
	 * @param publicExponent the value of the Public Exponent 
	 */
	public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}

	/**
	 * Parses a DER encoded RSA public key structure
	 * @param data the input data
	 * @return the RSA public key object or null on error
	 */
	public static RSAPublicKey Parse(byte[] data) {
		try {
			ASN1Object asn1 = ASN1Object.decode(data, (SequenceType)ASN1TypeManager.getInstance().get("RSAPublicKey"));

			if (asn1 == null)
				return null;

			// The RSAPublicKey type is a sequence of two integers, the modulus followed by the
			// public exponent.
			Sequence seq = (Sequence)asn1;
			BigInteger modulus = ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getValue();
			BigInteger publicExponent = ((net.belrerix.pki.encoding.asn1.Integer)seq.get(1)).getValue();

			// A zero or negative modulus or exponent makes the key unusable for modPow, so the
			// parse result is null instead.
			if (modulus.signum() <= 0)
				return null;
			if (publicExponent.signum() <= 0)
				return null;

			return new RSAPublicKey(modulus, publicExponent);
		}
		catch (ASN1Exception e) {
			return null;
		}
	}

	/**
	 * Gets the value Modulus of the RSA public key
	 *
	 * @return an BIG value
	 */
	public BigInteger getModulus() {
		return modulus;
	}

	/**
	 * Gets the value of the RSA public key Public Exponent
	 *
	 * @return an BIG value
	 */
	public BigInteger getPublicExponent() {
		return publicExponent;
	}

	/**
	 * Gets the bit length of the key
	 *
	 * @return Bit length of the key
	 */
	public int getBits() {
		return modulus.bitLength();
	}

	/**
	 * Encodes a BigInteger into a big-endian octet string of (length + 7) / 8 octets.
	 * <p>If the value is longer, only its lowest octets are kept; if shorter, it is left-padded with zeros.</p>
	 *
	 * @param length Length of the output in bits
	 * @param value The value to encode to octet string
	 * @param output The buffer where the encoded values will be stored
	 * @param offset The offset of the output buffer indicating where encoding of data needs to start 
	 * @throws ArrayIndexOutOfBoundsException if the given output or offset parameters would lead to an access outside the array
	 */
	public static void unsignedBigIntegerEncode(int length, BigInteger value, byte[] output, int offset) {
		int i;
		int j = (length + 7) / 8;
		byte[] a = value.toByteArray();

		// toByteArray may add a leading sign octet, for example 0x00 0xFF for 255, which makes the
		// array longer than j; only the lowest j octets are kept.
		if (a.length > j)
			System.arraycopy(a, a.length - j, output, offset, j);
		else {
			// A shorter value is right-aligned, with leading zeros filling the rest; 1 encoded at
			// 16 bits becomes 0x00 0x01.
			for (i = 0; i < j - a.length; i++)
				output[i + offset] = 0;
			System.arraycopy(a, 0, output, i + offset, a.length);
		}
	}

	/**
	 * Encodes a BigInteger into a big-endian octet string of (length + 7) / 8 octets.
	 * <p>If the value is longer, only its lowest octets are kept; if shorter, it is left-padded with zeros.</p>
	 *
	 * @param length Length of the output in bits
	 * @param value The value to encode to octet string
	 * @return The buffer where the encoded values will be stored
	 */
	public static byte[] unsignedBigIntegerEncode(int length, BigInteger value) {
		int i;
		int j = (length + 7) / 8;
		byte[] output = new byte[j];
		byte[] a = value.toByteArray();

		if (a.length > j)
			System.arraycopy(a, a.length - j, output, 0, j);
		else {
			for (i = 0; i < j - a.length; i++)
				output[i] = 0;
			System.arraycopy(a, 0, output, i, a.length);
		}

		return output;
	}

	/**
	 * <p>Perform RSA encryption with public key</p>
	 *
	 * @param message message to be encrypted
	 * @return the result of encryption, or null if the message is not smaller than the modulus
	 */
	public byte[] rsaep(byte[] message) {
		BigInteger c;
		BigInteger m = new BigInteger(1, message);

		// An input that is not below the modulus is rejected because it could not be recovered
		// unchanged after reduction.
		if (m.compareTo(this.modulus) >= 0)
			return null;

		c = m.modPow(this.publicExponent, this.modulus);

		// The output is always k octets, so a ciphertext with a numerically small value keeps its
		// leading zeros.
		return unsignedBigIntegerEncode(this.getBits(), c);
	}

	/**
	 * <p>Applies the RSA verification primitive to a signature with the public key</p>
	 *
	 * <p>Note: This function does not compare the result with any expected value; the caller needs to do that.</p>
	 *
	 * @param signature The signature to be processed
	 * @return the recovered message representative, or null if the signature is not smaller than the modulus
	 */
	public BigInteger rsavp1(byte[] signature) {
		BigInteger s = new BigInteger(1, signature);

		if (s.compareTo(this.modulus) >= 0)
			return null;

		return s.modPow(this.publicExponent, this.modulus);
	}

	/**
	 * Encrypt data with the public key using RSAES-PKCS1-v1_5-ENCRYPT padding
	 *
	 * @param message The message to be encoded
	 * @param secureRandom Secure random generator which can be replaced, if null, Java secure random generator will be used by default
	 * @return The encrypted data - if there is an error during the process, will return null
	 */
	public byte[] rsaes_pkcs1_v1_5_encrypt(byte[] message, SecureRandomGenerator secureRandom) {
		byte[] pspb, ems;
		int k = (this.getBits() + 7) / 8;

		// At least eleven octets go to framing: 0x00, 0x02, eight or more random octets, and the
		// 0x00 separator. A 2048-bit key (k = 256) takes messages of up to 245 octets.
		if (message.length > k - 11)
			return null;

		ems = new byte[k];
		ems[0] = 0;
		ems[1] = 2;

		pspb = null;
		if (secureRandom == null)
			secureRandom = JCESecureRandomGenerator.getInstance();

		try {
			pspb = secureRandom.generate(k - message.length - 3);
		}
		catch (PkiException e) {
			return null;
		}

		// padding bytes must be non-zero
		for (int i = 0; i < pspb.length; i++)
			if (pspb[i] != 0)
				ems[i + 2] = pspb[i];
			else
				ems[i + 2] = 'w';

		int dwOffset = 2 + pspb.length;
		ems[dwOffset++] = 0;
		for (int i = 0; i < message.length; i++)
			ems[i + dwOffset] = message[i];

		return this.rsaep(ems);

	}

	/**
	 * Encrypt data with the public key using RSAES-PKCS1-v1_5-ENCRYPT padding
	 *
	 * @param message The message to be encoded
	 * @return The encrypted data - if there is an error during the process, will return null
	 */
	public byte[] rsaes_pkcs1_v1_5_encrypt(byte[] message) {
		return rsaes_pkcs1_v1_5_encrypt(message, null);
	}

	/**
	 * Encrypt data with the public key using RSAES-OAEP algorithm
	 *
	 * @param message Message to be encrypted
	 * @param encodeData Encoding data, can be set as null, null is considered to be empty string ""
	 * @param algorithm The hash algorithm
	 * @param mgf Mask Generation Function
	 * @param secureRandom Secure random generator
	 * @return The encrypted data
	 */
	public byte[] rsaes_oaep_encrypt(byte[] message, byte[] encodeData, Hash algorithm, IMGF mgf, SecureRandomGenerator secureRandom) {
		byte[] dbMask, em, db, seedMask, seed, maskedDB;
		int hashLen = algorithm.getHashLength();
		int k = (this.getBits() + 7) / 8, i;

		// The encoded message needs the leading zero, the seed, the label hash and the 0x01
		// separator; with k = 256 and SHA-256 (32 octets) the message may be up to 190 octets.
		if (message.length > k - 2 * hashLen - 2)
			return null;

		if (encodeData == null)
			encodeData = new byte[] { };

		algorithm.reset();
		algorithm.update(encodeData, 0, encodeData.length);
		byte[] label = algorithm.doFinal();

		// db holds the label hash, zero padding, 0x01 and the message, which totals exactly k -
		// hashLen - 1 octets.
		db = new byte[k - hashLen - 1];
		for (i = 0; i < label.length; i++)
			db[i] = label[i];
		for (i = 0; i < k - message.length - 2 * hashLen - 2; i++)
			db[i + hashLen] = 0x00;

		int offset = k - message.length - hashLen - 2;
		db[offset++] = 0x01;

		for (i = 0; i < message.length; i++)
			db[i + offset] = message[i];

		seed = null;
		if (secureRandom == null)
			secureRandom = JCESecureRandomGenerator.getInstance();
		try {
			seed = secureRandom.generate(hashLen);
		}
		catch (PkiException e) {
			return null;
		}

		// The db mask is derived from the seed, and the seed mask is then derived from the masked
		// db, so these two steps must run in this order.
		dbMask = mgf.mgf(seed, k - hashLen - 1);
		if (dbMask == null)
			return null;
		maskedDB = new byte[k - hashLen - 1];
		for (i = 0; i < maskedDB.length; i++)
			maskedDB[i] = (byte)(db[i] ^ dbMask[i]);

		seedMask = mgf.mgf(maskedDB, hashLen);
		if (seedMask == null)
			return null;

		em = new byte[k];
		// The leading zero octet keeps the encoded value below the modulus, so rsaep never returns
		// null for it.
		em[0] = 0x00;

		offset = 1;
		for (i = 0; i < seedMask.length; i++)
			em[i + offset] = (byte)(seed[i] ^ seedMask[i]);

		for (i = 0; i < maskedDB.length; i++)
			em[i + 1 + hashLen] = maskedDB[i];

		return rsaep(em);
	}

	/**
	 * Encrypt data with the public key using RSAES-OAEP algorithm
	 *
	 * @param message Message to be encrypted
	 * @param encodeData Encoding data, can be set as null, null is considered to be empty string ""
	 * @param algorithm The hash algorithm
	 * @param secureRandom Secure random generator
	 * @return The encrypted data
	 */
	public byte[] rsaes_oaep_encrypt(byte[] message, byte[] encodeData, Hash algorithm, SecureRandomGenerator secureRandom) {
		return rsaes_oaep_encrypt(message, encodeData, algorithm, new MGF1(algorithm), secureRandom);
	}

	/**
	 * Encrypt data with the public key using RSAES-OAEP algorithm
	 *
	 * @param message Message to be encrypted
	 * @param encodeData Encoding data, can be set as null, null is considered to be empty string ""
	 * @param algorithm The hash algorithm
	 * @return The encrypted data
	 */
	public byte[] rsaes_oaep_encrypt(byte[] message, byte[] encodeData, Hash algorithm) {
		return rsaes_oaep_encrypt(message, encodeData, algorithm, new MGF1(algorithm), null);
	}

	/**
	 * Encrypt data with the public key using RSAES-OAEP algorithm
	 *
	 * @param message Message to be encrypted
	 * @param algorithm The hash algorithm
	 * @param secureRandom Secure random generator
	 * @return The encrypted data
	 */
	public byte[] rsaes_oaep_encrypt(byte[] message, Hash algorithm, SecureRandomGenerator secureRandom) {
		return rsaes_oaep_encrypt(message, new byte[] { }, algorithm, new MGF1(algorithm), secureRandom);
	}

	/**
	 * Encrypt data with the public key using RSAES-OAEP algorithm
	 *
	 * @param message Message to be encrypted
	 * @param algorithm The hash algorithm
	 * @return The encrypted data
	 */
	public byte[] rsaes_oaep_encrypt(byte[] message, Hash algorithm) {
		return rsaes_oaep_encrypt(message, new byte[] { }, algorithm, new MGF1(algorithm), null);
	}

	/**
	 * Verify the signature of RSASSA-PSS with public key
	 *
	 * @param mHash the hash value to be verified
	 * @param sig the signed data
	 * @param sLen salt length
	 * @param algorithm the hash algorithm
	 * @param mgf Mask Generation Function
	 * @return true if verification succeeds, false if fails
	 */
	public boolean rsassa_pss_verify(byte[] mHash, byte[] sig, int sLen, Hash algorithm, IMGF mgf) {
		BigInteger s;
		int emLen, i, flag = 0, unusedBits;
		int k = (this.getBits() + 7) / 8;
		byte[] m, maskedDB, h, dbMask, db, salt, hzero, hash;

		// The signature must be exactly k octets long; a shorter encoding of the same value is not
		// accepted.
		if (sig.length != k)
			return false;

		s = rsavp1(sig);
		if (s == null)
			return false;

		// The encoded message has one bit fewer than the modulus, so that its value is always
		// below the modulus; for a 2048-bit key that gives 2047 bits and emLen 256, with one
		// unused leading bit.
		i = this.getBits() - 1;
		m = unsignedBigIntegerEncode(i, s);

		emLen = (i + 7) / 8;

		// the unused leading bits of the encoded message must be zero
		unusedBits = 8 * emLen - i;
		if (unusedBits == 0x01) {
			if ((m[0] & 0x80) != 0)
				flag = 1;
		}
		else if (unusedBits == 0x02) {
			if ((m[0] & 0xC0) != 0)
				flag = 1;
		}
		else if (unusedBits == 0x03) {
			if ((m[0] & 0xE0) != 0)
				flag = 1;
		}
		else if (unusedBits == 0x04) {
			if ((m[0] & 0xF0) != 0)
				flag = 1;
		}
		else if (unusedBits == 0x05) {
			if ((m[0] & 0xF8) != 0)
				flag = 1;
		}
		else if (unusedBits == 0x06) {
			if ((m[0] & 0xFC) != 0)
				flag = 1;
		}
		else if (unusedBits == 0x07) {
			if ((m[0] & 0xFE) != 0)
				flag = 1;
		}
		else if (unusedBits == 0x08) {
			if ((m[0] & 0xFF) != 0)
				flag = 1;
		}

		int hashLen = algorithm.getHashLength();
		if (hashLen != mHash.length) {
			// A wrong-length hash marks the check as failed but processing continues with a zero
			// hash of the expected size, so the rest of the checks still run on equal-sized data.
			flag = 1;
			mHash = new byte[hashLen];
		}

		// This length check returns at once because the offsets below would be negative or out of
		// range without it; for a 2048-bit key with a 32-byte hash and 32-byte salt, emLen is 256
		// and needs at least 66.
		if (emLen < hashLen + sLen + 2)
			return false;

		if (m[m.length - 1] != (byte)0xBC)
			flag = 1;

		maskedDB = new byte[emLen - hashLen - 1];
		for (i = 0; i < maskedDB.length; i++)
			maskedDB[i] = m[i];

		h = new byte[hashLen];
		for (i = 0; i < h.length; i++)
			h[i] = m[i + maskedDB.length];

		dbMask = mgf.mgf(h, emLen - hashLen - 1);
		// A failed mask generation also only sets the flag and uses a zero mask, keeping the same
		// sequence of steps as a successful one.
		if (dbMask == null) {
			flag = 1;
			dbMask = new byte[emLen - hashLen - 1];
		}

		db = new byte[emLen - hashLen - 1];
		for (i = 0; i < db.length; i++)
			db[i] = (byte)(dbMask[i] ^ maskedDB[i]);

		// Clears the bits above the top modulus bit so they cannot affect the padding checks; with
		// 7 unused bits the mask is (1 << 1) - 1 = 0x01.
		db[0] = (byte)(db[0] & ((1 << 8 - unusedBits) - 1));

		// Every octet before the 0x01 separator must be zero; the separator sits at emLen -
		// hashLen - sLen - 2, and the last sLen octets of db are the salt.
		for (i = 0; i < emLen - hashLen - sLen - 2; i++)
			if (db[i] != 0)
				flag = 1;
		if (db[emLen - hashLen - sLen - 2] != 0x01)
			flag = 1;

		// The hash is taken over eight zero octets, then mHash, then the salt; it must equal the h
		// field taken from the encoded message.
		salt = new byte[8];
		for (i = 0; i < 8; i++)
			salt[i] = 0;

		algorithm.reset();
		algorithm.update(salt, 0, salt.length);
		algorithm.update(mHash, 0, mHash.length);
		algorithm.update(db, db.length - sLen, sLen);
		hash = algorithm.doFinal();

		hzero = hash;
		for (i = 0; i < h.length; i++)
			if (h[i] != hzero[i])
				flag = 1;

		// Failures set the flag instead of returning early, so all the comparisons run whatever
		// the input.
		return flag == 0;
	}

	/**
	 * Verify the signature of RSASSA-PSS with public key
	 *
	 * @param mHash the hash value to be verified
	 * @param sig the signed data
	 * @param sLen salt length
	 * @param algorithm the hash algorithm
	 * @return true if verification succeeds, false if fails
	 */
	public boolean rsassa_pss_verify(byte[] mHash, byte[] sig, int sLen, Hash algorithm)
	{
		return rsassa_pss_verify(mHash, sig, sLen, algorithm, new MGF1(algorithm));
	}

	/**
	 * Verify the signature of RSASSA-PKCS1-v1_5 with public key
	 *
	 * @param m The messages to be verified
	 * @param sig The signed data
	 * @return true if verification succeeds, false if fails
	 */
	public boolean rsassa_pkcs1_v1_5_verify(byte[] m, byte[] sig) {
		BigInteger s;
		int i;
		int k = (this.getBits() + 7) / 8;

		if (sig.length != k)
			return false;

		int mLen = m.length;

		// The expected encoding must allow room for 0x00 0x01, at least eight 0xFF octets and the
		// 0x00 separator before m.
		if (k < mLen + 11)
			return false;

		s = rsavp1(sig);
		if (s == null)
			return false;

		byte[] em = unsignedBigIntegerEncode(this.getBits(), s);

		int flag = 0;

		// Rather than parsing the signature, the full expected encoding is built and compared
		// octet by octet with the recovered one.
		byte[] m1 = new byte[k];
		m1[0] = 0;
		m1[1] = 1;
		for (i = 0; i < k - mLen - 3; i++)
			m1[2 + i] = -1;
		m1[k - mLen - 1] = 0;
		for (i = 0; i < mLen; i++)
			m1[m1.length - mLen + i] = m[i];

		for (i = 0; i < k; i++)
			if (em[i] != m1[i])
				flag = 1;

		return flag == 0;
	}

	/**
	 * Verify the signature of RSASSA-PKCS1-v1_5 with public key
	 *
	 * @param hashId The hash algorithm identifier
	 * @param hashValue Hash value to be verified
	 * @param sig The signed data
	 * @return true if verification succeeds, false if fails
	 */
	public boolean rsassa_pkcs1_v1_5_verify(int hashId, byte[] hashValue, byte[] sig) {
		byte[] t = RSAPrivateKey.encodeDigestInfo(hashId, hashValue);
		if (t == null)
			return false;

		return rsassa_pkcs1_v1_5_verify(t, sig);
	}

	/**
	 * Encodes an RSA public key object content to a DER data format
	 * @return the output data or null if error
	 */
	public byte[] encode() {
		try {
			Sequence rsaPublicKey = new Sequence((SequenceType)ASN1TypeManager.getInstance().get("RSAPublicKey"));
			rsaPublicKey.add(new net.belrerix.pki.encoding.asn1.Integer(this.modulus));
			rsaPublicKey.add(new net.belrerix.pki.encoding.asn1.Integer(this.publicExponent));
			return rsaPublicKey.encode();
		}
		catch (ASN1Exception e) {
			return null;
		}
	}

	/**
	 * <p> Gets the X.509 subjectPublicKeyInfo encoding of the RSA public key</p>
	 *
	 * @return X.509 subjectPublicKeyInfo encoding, or null on error
	 */
	public byte[] getSubjectPublicKeyInfoEncode() {
		try {
			byte[] rsa = this.encode();
			if (rsa == null)
				return null;
			Sequence spki = new Sequence((SequenceType)ASN1TypeManager.getInstance().get("SubjectPublicKeyInfo"));
			spki.add(AlgorithmIdentifier.CreateRSAPublicKeyAlgorithmIdentifier().getASN1Object());
			// The public key DER is placed in the bit string with zero unused bits.
			spki.add(new BitString(0, rsa));
			return spki.encode();
		}
		catch (PkiException e) {
			return null;
		}
	}

}
