package net.belrerix.pki.algorithm;

import java.security.MessageDigest;

/**
 * SHA-384 Hash: SHA512 over the JDK's SHA-384 MessageDigest, with a 48-byte output.
 */
public class SHA384 extends SHA512 {

	public SHA384() {
		super(getJdkDigest("SHA-384"));
	}

	private SHA384(MessageDigest md) {
		super(md);
	}

	@Override
	public int getHashLength() {
		return 48;
	}

	@Override
	public SHA384 dup() {
		return new SHA384(cloneDigest());
	}
}
