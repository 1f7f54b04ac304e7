/*
 * Checks that KeyStoreDevice.changePwd re-protects a PKCS12 store holding a secret-key entry under
 * the new password and saves it to the file. A second device then opens that file and accepts the
 * new password.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class KeyStoreDeviceTest {

	@Test
	public void changePwdRewritesSecretKeyEntries() throws Exception {
		File file = File.createTempFile("keystore", ".p12");
		file.deleteOnExit();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The entry is a secret key, not a private key, so the certificate chain may be null.
		ks.setKeyEntry("secret", new SecretKeySpec(new byte[16], "AES"), "old".toCharArray(), null);

		assertTrue(new KeyStoreDevice("ks", ks, file.getPath()).changePwd(1, "old", "new"));
		// The stored file opens with the new password, the secret key entry included.
		assertTrue(new KeyStoreDevice("ks", file.getPath(), "PKCS12").verifyPwd(1, "new"));
	}
}
