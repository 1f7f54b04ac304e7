/*
 * Checks PKCS#12 files in both directions between the library and the openssl command line. A key
 * and certificate are packed with PFXBuilder, read back with PFX, refused under a wrong password
 * and read by openssl, and openssl's own re-export is then read by PFX. run drives openssl and
 * readAll collects its output.
 */
package net.belrerix.pki.encoding.asn1.pki.pkcs12;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.Test;

import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKeyInfo;
import net.belrerix.pki.stubs.StubCerts;

/** PFXBuilder builds a PKCS#12 file that PFX and openssl read back, and PFX reads one from openssl. */
public class PFXTest {

	private static String run(File dir, String... cmd) throws Exception {
		// stderr is merged into stdout so the assertion message carries openssl's errors, and the
		// output is read before waitFor so a full pipe can't stall the process.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private static byte[] readAll(java.io.InputStream in) throws Exception {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Stops when read returns -1 at the end of the stream.
		for (int n; (n = in.read(buf)) > 0;)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	@Test
	public void buildReadAndExchangeWithOpenssl() throws Exception {
		KeyPair kp = StubCerts.newKeyPair();
		PrivateKeyInfo key = PrivateKeyInfo.decode(kp.getPrivate().getEncoded());
		// The certificate is signed with the same private key it certifies.
		X509Certificate cert = StubCerts.issue(null, kp.getPrivate(), "CN=PFX Test", kp, null);

		PFXBuilder b = PFXBuilder.getInstance().setPwd("p12 pass");
		b.addPrivateKey(key, null, cert, new byte[] { 1, 2, 3 }, null);
		byte[] der = b.build().getASN1Object().encode();

		PFX pfx = PFX.decode(der);
		pfx.decrypt("p12 pass");
		assertEquals(1, pfx.getCertList().size());
		ArrayList<X509CertificateAndPrivateKeyInfo> pairs = pfx.getCertAndPrivateKeyInfoList();
		assertEquals(1, pairs.size());
		assertArrayEquals(cert.derEncode(), pairs.get(0).getCert().derEncode());
		assertArrayEquals(key.getASN1Object().encode(), pairs.get(0).getPrivateKey().getASN1Object().encode());
		Iterator<X509CertificateAndPrivateKey> it = pfx.getCertAndPrivateKeyIterator();
		assertNotNull(it.next().getSigner());
		assertFalse(it.hasNext());
		try {
			// A wrong password is caught by the integrity MAC and reported with the message
			// asserted below.
			PFX.decode(der).decrypt("wrong");
			fail();
		} catch (net.belrerix.pki.PkiException e) {
			assertEquals("check mac fail", e.getMessage());
		}

		// openssl reads it (the certificates are under 40-bit RC2, a legacy cipher).
		File dir = Files.createTempDirectory("pfx").toFile();
		Files.write(new File(dir, "built.p12").toPath(), der);
		// -legacy loads openssl's legacy algorithms, which are needed for RC2; -nodes writes the
		// private key unencrypted, so the output shows BEGIN PRIVATE KEY.
		String out = run(dir, "openssl", "pkcs12", "-legacy", "-in", "built.p12", "-passin", "pass:p12 pass", "-nodes");
		assertTrue(out, out.contains("BEGIN CERTIFICATE") && out.contains("BEGIN PRIVATE KEY"));

		// and PFX reads what openssl writes (PBES2, AES-256-CBC, HMAC-SHA256).
		Files.write(new File(dir, "in.pem").toPath(), out.getBytes(StandardCharsets.UTF_8));
		// The PEM text holds both the certificate and the key, so one input file is enough for
		// -export.
		run(dir, "openssl", "pkcs12", "-export", "-in", "in.pem", "-out", "openssl.p12", "-passout", "pass:other");
		PFX fromOpenssl = PFX.decode(Files.readAllBytes(new File(dir, "openssl.p12").toPath()));
		fromOpenssl.decrypt("other");
		assertEquals(1, fromOpenssl.getCertAndPrivateKeyInfoList().size());
		assertArrayEquals(cert.derEncode(), fromOpenssl.getCertAndPrivateKeyInfoList().get(0).getCert().derEncode());
		// Deletes the temporary files first, then the directory, which must be empty to be
		// removed.
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}
}
