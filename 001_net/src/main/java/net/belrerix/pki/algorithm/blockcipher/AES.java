package net.belrerix.pki.algorithm.blockcipher;

import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.PkiException;

/**
 * AES block transform (16-byte blocks, 16/24/32-byte keys); the JDK's AES does the work.
 */
public class AES implements ICipher {
	private Cipher encCipher;
	private Cipher decCipher;

	public AES(byte[] key) throws PkiException {
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
			throw new PkiException("bad aes key length");
		}
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			// The first provider that is not this library's, whose providers call back into this class.
			Provider jdk = null;
			for (Provider provider : Security.getProviders("Cipher.AES")) {
				if (jdk == null && !provider.getClass().getName().startsWith("net.belrerix.")) {
					jdk = provider;
				}
			}
			encCipher = Cipher.getInstance("AES/ECB/NoPadding", jdk);
			encCipher.init(Cipher.ENCRYPT_MODE, keySpec);
			decCipher = Cipher.getInstance("AES/ECB/NoPadding", jdk);
			decCipher.init(Cipher.DECRYPT_MODE, keySpec);
		} catch (Exception e) {
			throw new PkiException("aes init fail", e);
		}
	}

	@Override
	public void encrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
		process(encCipher, in, inOffset, out, outOffset);
	}

	@Override
	public void decrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
		process(decCipher, in, inOffset, out, outOffset);
	}

	private static void process(Cipher cipher, byte[] in, int inOffset, byte[] out, int outOffset) {
		try {
			cipher.doFinal(in, inOffset, 16, out, outOffset);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int getBlockSize() {
		return 16;
	}
}
