package net.belrerix.pki;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.belrerix.pki.encoding.Hex;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the Hash program with the stand-in native library of stubs/jcrypto (over OpenSSL), built
 * here with the README's command.
 */
public class HashTest {

	private static final File LIB_DIR = new File("target/native");

	@BeforeClass
	public static void buildLibrary() throws Exception {
		String jdk = System.getProperty("java.home");
		LIB_DIR.mkdirs();
		assertEquals("gcc", 0, run("gcc", "-shared", "-fPIC", "-I" + jdk + "/include", "-I" + jdk + "/include/linux",
				"-o", LIB_DIR + "/libBelrerixJCrypto.so", "stubs/jcrypto/BelrerixJCrypto.c", "-lcrypto").exitCode);
	}

	@Test
	public void hashesStringAndFile() throws Exception {
		assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", hash("-string", "SHA-256", "abc"));

		File file = File.createTempFile("hash", ".txt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		// More than the program's 8 KiB read buffer, so the digest spans several updates.
		for (int i = 0; i < 1000; i++) {
			out.write("abcdefghijklmnopqrstuvwxyz".getBytes("UTF-8"));
		}
		out.close();
		assertEquals("0E1346065FEA7606D11BBBCFB9ADFFCC03C8CDCABAA7D610C1981182", hash("-file", "SHA-512/224", file.getPath()));
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", hash("-string", "SM3", "abc"));
	}

	@Test
	public void signsThroughCertReqSignHash() throws Exception {
		assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", sign("sign"));
	}

	@Test
	public void signsHashThroughCertReqSignHash() throws Exception {
		assertEquals("0102", sign("signHash"));
	}

	/**
	 * Signs "abc" with SHA256WITHRSA (or with signHash the hash 01 02) through a request signer
	 * that hands back the digest it is given. Run by sign() in a JVM of its own, so the stand-in
	 * stays out of the tests' JVM.
	 */
	public static void main(String[] args) throws Exception {
		Signature sig = new Signature(new ICertReqSignHash() {
			public byte[] sign(int padding, Object hashAlgorithm, byte[] hash) {
				return hash;
			}

			public byte[] ComputeSM2Z(int hashAlgo) {
				return null;
			}
		}, Signature.SHA256WITHRSA, null);
		sig.update("abc".getBytes("UTF-8"));
		System.out.print(Hex.encode(true, args[0].equals("signHash") ? sig.signHash(new byte[] { 1, 2 }) : sig.sign()));
	}

	private static String sign(String method) throws Exception {
		Result r = run(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=" + LIB_DIR,
				"-cp", System.getProperty("java.class.path"), HashTest.class.getName(), method);
		assertEquals(r.output, 0, r.exitCode);
		return r.output;
	}

	private static String hash(String flag, String algo, String arg) throws Exception {
		Result r = run(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=" + LIB_DIR,
				"-cp", System.getProperty("java.class.path"), "net.belrerix.pki.Hash", flag, algo, arg);
		assertEquals(r.output, 0, r.exitCode);
		return r.output;
	}

	private static class Result {
		int exitCode;
		String output;
	}

	private static Result run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			buf.write(b, 0, n);
		}
		Result r = new Result();
		r.exitCode = p.waitFor();
		r.output = buf.toString("UTF-8");
		return r;
	}
}
