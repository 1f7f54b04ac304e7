/*
 * Wraps a JCA MessageDigest as an IHash: the constructor turns an OID string into a JCA algorithm
 * name, then update feeds bytes and doFinal returns the digest.
 */
package net.belrerix.pki.impl.jce;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.belrerix.pki.global.IHash;

public final class JCEHash implements IHash {
	private MessageDigest md;

	JCEHash(String algo) throws NoSuchAlgorithmException {
		// Unlisted strings pass through unchanged, so a plain JCA name also works; an unknown one
		// throws NoSuchAlgorithmException here.
		md = MessageDigest.getInstance(getHashAlgorithmName(algo));
	}

	@Override
	public void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	@Override
	public byte[] doFinal() {
		// digest() also resets the MessageDigest, ready for a new message.
		return md.digest();
	}
	
	/**
	 * Exact string match, so an OID with spaces or leading zeros misses and falls through to the
	 * raw value; a null oid throws NullPointerException.
	 */
	private String getHashAlgorithmName(String oid) {
		if (oid.equals("1.3.14.3.2.26")) {
			return "SHA-1";
		}
		else if (oid.equals("1.2.156.10197.1.401")) {
			return "SM3";
		}
		else if (oid.equals("1.2.840.113549.2.5")) {
			return "MD5";
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.4")) {
			return "SHA-224";
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.1")) {
			return "SHA-256";
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.2")) {
			return "SHA-384";
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.3")) {
			return "SHA-512";
		}
		else if (oid.equals("1.2.840.113549.2.2")) {
			return "MD2";
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.5")) {
			return "SHA-512/224";
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.6")) {
			return "SHA-512/256";
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.7")) {
			return "SHA3-224";
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.8")) {
			return "SHA3-256";
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.9")) {
			return "SHA3-384";
		}
		else if (oid.equals("2.16.840.1.101.3.4.2.10")) {
			return "SHA3-512";
		}
		else
			return oid;
	}
}
