package net.belrerix.pki.algorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

/**
 * SHA-512 Hash; the JDK's MessageDigest does the work.
 */
public class SHA512 implements Hash {
	private MessageDigest md;

	public SHA512() {
		this(getJdkDigest("SHA-512"));
	}

	/**
	 * The digest of the first installed provider that is not this library's, so that the
	 * library's own providers, which call back into this class, are never chosen.
	 */
	static MessageDigest getJdkDigest(String name) {
		try {
			for (Provider provider : Security.getProviders("MessageDigest." + name)) {
				if (!provider.getClass().getName().startsWith("net.belrerix.")) {
					return MessageDigest.getInstance(name, provider);
				}
			}
			throw new NoSuchAlgorithmException(name);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	SHA512(MessageDigest md) {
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
		return new SHA512(cloneDigest());
	}

	MessageDigest cloneDigest() {
		try {
			return (MessageDigest) md.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
