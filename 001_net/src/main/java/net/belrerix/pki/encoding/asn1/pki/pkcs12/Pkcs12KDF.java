/*
 * The three public methods share one path: each picks a KDF variant by purpose (key, IV or MAC
 * key) for the hash named by its OID, and derive then encodes the password, runs the KDF for the
 * requested length and wipes the encoded password.
 */
package net.belrerix.pki.encoding.asn1.pki.pkcs12;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SHA1;
import net.belrerix.pki.algorithm.SHA224;
import net.belrerix.pki.algorithm.SHA256;
import net.belrerix.pki.algorithm.SHA384;
import net.belrerix.pki.algorithm.SHA512;
import net.belrerix.pki.algorithm.SM3;

/**
 * Derives PKCS#12 keys, IVs and MAC keys in software (RFC 7292 appendix B): the password is
 * taken as a BMPString with a two-byte zero terminator, the hash is chosen by its OID.
 * BelrerixPkcs12KDF does the same through the native library.
 */
public class Pkcs12KDF {
	public Pkcs12KDF() {
	}

	public byte[] getKey(String hashAlgo, String password, byte[] salt, int iteration, int keyLen) throws PkiException {
		net.belrerix.pki.algorithm.kdf.Pkcs12KDF kdf = net.belrerix.pki.algorithm.kdf.Pkcs12KDF
				.NewEncKeyKDF(getHash(hashAlgo), salt, iteration);
		return derive(kdf, password, keyLen);
	}

	public byte[] getIV(String hashAlgo, String password, byte[] salt, int iteration, int ivLen) throws PkiException {
		net.belrerix.pki.algorithm.kdf.Pkcs12KDF kdf = net.belrerix.pki.algorithm.kdf.Pkcs12KDF
				.NewIVKeyKDF(getHash(hashAlgo), salt, iteration);
		return derive(kdf, password, ivLen);
	}

	/**
	 * The MAC key is as long as the hash output.
	 */
	public byte[] getMacKey(String hashAlgo, String password, byte[] salt, int iteration) throws PkiException {
		net.belrerix.pki.algorithm.kdf.Pkcs12KDF kdf = net.belrerix.pki.algorithm.kdf.Pkcs12KDF
				.NewMacKeyKDF(getHash(hashAlgo), salt, iteration);
		// Example: the SHA-256 OID gives a 32-byte MAC key and SHA-1 gives 20. getHash runs first
		// as an argument above, so an OID it does not know throws there even if getHashLength
		// would accept it.
		return derive(kdf, password, getHashLength(hashAlgo));
	}

	private byte[] derive(net.belrerix.pki.algorithm.kdf.Pkcs12KDF kdf, String password, int len) throws PkiException {
		byte[] pwd = net.belrerix.pki.algorithm.kdf.Pkcs12KDF.encodePasswordString(password);
		byte[] out = kdf.kdf(pwd, len);
		// The encoded password is wiped before the null check, so it is cleared both on success
		// and on the null-result path.
		java.util.Arrays.fill(pwd, (byte) 0);
		// A null result from the KDF is reported as a bad iteration count.
		if (out == null)
			throw new PkiException("bad iteration count");
		return out;
	}

	private Hash getHash(String hashOid) throws PkiException {
		if (hashOid.equals("1.3.14.3.2.26"))
			return new SHA1();
		if (hashOid.equals("2.16.840.1.101.3.4.2.4"))
			return new SHA224();
		if (hashOid.equals("2.16.840.1.101.3.4.2.1"))
			return new SHA256();
		if (hashOid.equals("2.16.840.1.101.3.4.2.2"))
			return new SHA384();
		if (hashOid.equals("2.16.840.1.101.3.4.2.3"))
			return new SHA512();
		if (hashOid.equals("1.2.156.10197.1.401"))
			return new SM3();
		// Only these six hashes can drive derivation; any other OID throws.
		throw new PkiException("unsupport hash algo:" + hashOid);
	}

	/**
	 * Output length in bytes of the hash named by its OID.
	 */
	protected int getHashLength(String hashOid) throws PkiException {
		// This table accepts more OIDs than getHash does, grouped by output length into 20, 28,
		// 32, 48 or 64 bytes; SM3 falls in the 32-byte group.
		if (hashOid.equals("1.3.14.3.2.26"))
			return 20;
		if (hashOid.equals("2.16.840.1.101.3.4.2.4") || hashOid.equals("2.16.840.1.101.3.4.2.5")
				|| hashOid.equals("2.16.840.1.101.3.4.2.7"))
			return 28;
		if (hashOid.equals("2.16.840.1.101.3.4.2.1") || hashOid.equals("2.16.840.1.101.3.4.2.6")
				|| hashOid.equals("2.16.840.1.101.3.4.2.8") || hashOid.equals("1.2.156.10197.1.401"))
			return 32;
		if (hashOid.equals("2.16.840.1.101.3.4.2.2") || hashOid.equals("2.16.840.1.101.3.4.2.9"))
			return 48;
		if (hashOid.equals("2.16.840.1.101.3.4.2.3") || hashOid.equals("2.16.840.1.101.3.4.2.10"))
			return 64;
		throw new PkiException("unknown hash algo:" + hashOid);
	}
}
