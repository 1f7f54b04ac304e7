/*
 * Derives PKCS#12 keys, IVs and MAC keys from a password by passing a purpose id and a numeric
 * hash id to Util.pkcs12KDF. Each method first maps the hash algorithm OID string to that numeric
 * id, and any OID outside the twelve listed throws a PkiException. Keys and IVs are requested at
 * the caller's length, and MAC keys at the hash length.
 */
package net.belrerix.pki.encoding.asn1.pki.pkcs12;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

public final class BelrerixPkcs12KDF extends Pkcs12KDF {
	public BelrerixPkcs12KDF() {
	}
	// the first argument of Util.pkcs12KDF is the PKCS#12 purpose id: 1 key, 2 IV, 3 MAC key
	public byte[] getKey(String hashAlgo,String password, byte[] salt, int iteration,int keyLen) throws PkiException {
		// hashAlgo must be a dotted OID string, such as the sha2_256 constant below. An algorithm
		// name like "SHA-256" is rejected by getHashAlgo.
		int algo = getHashAlgo(hashAlgo);
		return Util.pkcs12KDF(1,algo,password,salt,iteration,keyLen);
	}

	public byte[] getIV(String hashAlgo,String password, byte[] salt, int iteration, int ivLen) throws PkiException {
		int algo = getHashAlgo(hashAlgo);
		return Util.pkcs12KDF(2,algo,password,salt,iteration,ivLen);
	}

	@Override
	public byte[] getMacKey(String hashAlgo,String password, byte[] salt, int iteration) throws PkiException {
		int algo = getHashAlgo(hashAlgo);
		// The MAC key length is not a parameter: it comes from getHashLength for the same OID.
		return Util.pkcs12KDF(3,algo,password,salt,iteration,getHashLength(hashAlgo));
	}

	// maps a hash OID to the native library's hash algorithm id
	private int getHashAlgo(String hashOid) throws PkiException {
		// Matching uses exact string equality, so an OID with extra whitespace or different
		// formatting falls through to the exception.
		final String sha1 = "1.3.14.3.2.26";
		final String sha2_256 = "2.16.840.1.101.3.4.2.1";
		final String sha2_384 = "2.16.840.1.101.3.4.2.2";
		final String sha2_512 = "2.16.840.1.101.3.4.2.3";
		final String sha2_224 = "2.16.840.1.101.3.4.2.4";
		final String sha2_512_224 = "2.16.840.1.101.3.4.2.5";
		final String sha2_512_256 = "2.16.840.1.101.3.4.2.6";
		final String sha3_224 = "2.16.840.1.101.3.4.2.7";
		final String sha3_256 = "2.16.840.1.101.3.4.2.8";
		final String sha3_384 = "2.16.840.1.101.3.4.2.9";
		final String sha3_512 = "2.16.840.1.101.3.4.2.10";
		final String sm3 = "1.2.156.10197.1.401";
		int hashAlgo;
		if (hashOid.equals(sha1)) {
			hashAlgo = 8192;
		} else if (hashOid.equals(sha2_224)) {
			hashAlgo = 12288;
		} else if (hashOid.equals(sha2_256)) {
			hashAlgo = 16384;
		} else if (hashOid.equals(sha2_384)) {
			hashAlgo = 20480;
		} else if (hashOid.equals(sha2_512)) {
			hashAlgo = 24576;
		} else if (hashOid.equals(sha2_512_224)) {
			hashAlgo = 32768;
		} else if (hashOid.equals(sha2_512_256)) {
			hashAlgo = 36864;
		} else if (hashOid.equals(sha3_224)) {
			hashAlgo = 40960;
		} else if (hashOid.equals(sha3_256)) {
			hashAlgo = 45056;
		} else if (hashOid.equals(sha3_384)) {
			hashAlgo = 49152;
		} else if (hashOid.equals(sha3_512)) {
			hashAlgo = 53248;
		} else if (hashOid.equals(sm3)) {
			hashAlgo = 28672;
		} else {
			// An unknown OID fails the whole derivation instead of falling back to a default hash.
			throw new PkiException("unknown hash algo:"+hashOid);
		}
		return hashAlgo;
	}


}
