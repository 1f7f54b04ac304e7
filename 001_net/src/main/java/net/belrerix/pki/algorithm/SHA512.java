package net.belrerix.pki.algorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-512 Hash; the JDK's MessageDigest does the work.
 */
public class SHA512 implements Hash {
	private MessageDigest md;

	public SHA512() {
		try {
			md = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private SHA512(MessageDigest md) {
		this.md = md;
	}

	@Override
	public void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	@Override
	public byte[] doFinal() {
		return md.digest();
	}

	@Override
	public void reset() {
		md.reset();
	}

	@Override
	public int getHashLength() {
		return 64;
	}

	@Override
	public int getBlockLength() {
		return 128;
	}

	@Override
	public SHA512 dup() {
		try {
			return new SHA512((MessageDigest) md.clone());
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
