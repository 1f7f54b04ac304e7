package net.belrerix.pki.algorithm;

import java.security.MessageDigest;

/**
 * SHA-384 Hash; the JDK's MessageDigest does the work.
 */
public class SHA384 implements Hash {
	private MessageDigest md;

	public SHA384() {
		md = SHA512.getJdkDigest("SHA-384");
	}

	private SHA384(MessageDigest md) {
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
		return 48;
	}

	@Override
	public int getBlockLength() {
		return 128;
	}

	@Override
	public SHA384 dup() {
		try {
			return new SHA384((MessageDigest) md.clone());
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
