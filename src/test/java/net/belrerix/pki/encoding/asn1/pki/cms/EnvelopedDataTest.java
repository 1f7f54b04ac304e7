/*
 * Tests CMS EnvelopedData. Content the builder encrypts to RSA and SM2 recipients decrypts for
 * each of them under every supported content cipher, and envelopes written by the openssl command
 * line, with ECDH key agreement or RSA-OAEP, decrypt with the library. The helper classes adapt
 * JDK ECDH and the library's X9.63 KDF and AES key wrap to the interfaces the CMS classes call,
 * and decrypt wires one recipient into a decoded envelope. The openssl tests need the openssl
 * program on the path.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.KeyAgreement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.KeyWrap;
import net.belrerix.pki.algorithm.SHA256;
import net.belrerix.pki.algorithm.blockcipher.AES;
import net.belrerix.pki.algorithm.kdf.ANSI_X9_63_KDF;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.IKeyAgreement;
import net.belrerix.pki.encoding.asn1.pki.IKeyUnwrap;
import net.belrerix.pki.encoding.asn1.pki.IKeyWrap;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.jce.software.SoftwareProvider;

public class EnvelopedDataTest {
	private static final byte[] CONTENT = "enveloped content".getBytes();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** ECDH with the JDK: a static key for the recipient, or a fresh ephemeral key for the sender. */
	static final class JdkEcdh implements IKeyAgreement {
		/**
		 * State shared by the two calls: the recipient's static key from the constructor or, after
		 * generateTempKeyPair, the ephemeral key that replaces it. keyAgreement always uses
		 * whatever is held here.
		 */
		private PrivateKey priv;

		JdkEcdh(PrivateKey priv) {
			this.priv = priv;
		}

		@Override
		public PublicKey generateTempKeyPair(AlgorithmIdentifier algo) throws PkiException {
			try {
				KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
				g.initialize(new ECGenParameterSpec("secp256r1"));
				KeyPair kp = g.generateKeyPair();
				// Kept so that the next keyAgreement on this object uses the ephemeral key.
				priv = kp.getPrivate();
				return new SubjectPublicKeyInfo(kp.getPublic().getEncoded()).getPublicKey();
			} catch (Exception e) {
				throw new PkiException(e.toString());
			}
		}

		@Override
		public byte[] keyAgreement(AlgorithmIdentifier algo, PublicKey pub) throws PkiException {
			try {
				KeyAgreement ka = KeyAgreement.getInstance("ECDH");
				ka.init(priv);
				// The library's public key is turned into SubjectPublicKeyInfo DER so the JDK
				// KeyFactory can rebuild it; true marks this as the last phase of the two-party
				// agreement.
				ka.doPhase(KeyFactory.getInstance("EC").generatePublic(
						new X509EncodedKeySpec(pub.toSubjectPublicKeyInfo().getASN1Object().encode())), true);
				return ka.generateSecret();
			} catch (Exception e) {
				throw new PkiException(e.toString());
			}
		}
	}

	/** ANSI X9.63 KDF with SHA-256 (dhSinglePass-stdDH-sha256kdf-scheme), and AES key wrap, from the library's algorithm package. */
	static final class X963KdfAndAesWrap implements IKDF, IKeyWrap, IKeyUnwrap {
		@Override
		public byte[] kdf(AlgorithmIdentifier algo, byte[] z, byte[] sharedInfo, int len) throws PkiException {
			// The algorithm identifier is ignored: the hash is always SHA-256, and sharedInfo is
			// passed through as given.
			return new ANSI_X9_63_KDF(new SHA256(), sharedInfo).kdf(z, len);
		}

		@Override
		public byte[] keywrap(AlgorithmIdentifier algo, byte[] kek, byte[] key) throws PkiException {
			// Wrap and unwrap also ignore the identifier and always use AES key wrap under kek.
			return new KeyWrap(new AES(kek)).wrap(key);
		}

		@Override
		public byte[] keyunwrap(AlgorithmIdentifier algo, byte[] kek, byte[] wrapped) throws PkiException {
			return new KeyWrap(new AES(kek)).unwrap(wrapped);
		}
	}

	static JCESymEncrypter sym(int algo) {
		// The JDK has no SM4; the software provider has.
		if (algo != EnvelopedDataBuilder.SM4_CBC)
			return new JCESymEncrypter();
		// Security.addProvider makes no change when a provider with the same name is already
		// installed, so repeated calls register it only once.
		Security.addProvider(new SoftwareProvider());
		return new JCESymEncrypter(SoftwareProvider.NAME);
	}

	/**
	 * algo only picks the cipher provider through sym; the cipher actually used comes from the
	 * decoded envelope, so any non-SM4 value gives the same JDK encrypter.
	 */
	static byte[] decrypt(byte[] der, X509CertificateAndPrivateKey key, int algo) throws Exception {
		EnvelopedData env = new EnvelopedData(der);
		env.setSymEncrypter(sym(algo));
		X963KdfAndAesWrap kdf = new X963KdfAndAesWrap();
		env.setKDFImplement(kdf);
		env.setKeyUnwrapImplement(kdf);
		// A key-agreement key has no PrivateKeyDecrypter, which setCertAndPrivKey requires.
		env.setCertAndPrivKeys(Collections.singletonList(key).iterator());
		return env.decrypt();
	}

	/** Encrypts CONTENT to the certificate with openssl cms and the given options. */
	private byte[] openssl(X509Certificate cert, String... opts) throws Exception {
		// Files are written into the test's temporary folder, which openssl uses as its working
		// directory, so the relative names cert.der, in and env.der resolve there.
		File dir = tmp.getRoot();
		Files.write(new File(dir, "cert.der").toPath(), cert.derEncode());
		Files.write(new File(dir, "in").toPath(), CONTENT);
		List<String> cmd = new ArrayList<String>(Arrays.asList("openssl", "cms", "-encrypt", "-binary", "-in", "in",
				"-outform", "DER", "-out", "env.der", "-recip", "cert.der"));
		cmd.addAll(Arrays.asList(opts));
		// inheritIO sends openssl's messages to the test output, and a non-zero exit fails the
		// test here.
		assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
		return Files.readAllBytes(new File(dir, "env.der").toPath());
	}

	@Test
	public void rsaAndSm2RecipientsDecryptWithEachAlgorithm() throws Exception {
		CmsTestKeys rsa = CmsTestKeys.rsa("rsa", CmsTestKeys.ENCRYPT);
		CmsTestKeys sm2 = CmsTestKeys.sm2("sm2", CmsTestKeys.ENCRYPT);
		int[] algos = { EnvelopedDataBuilder.DES3_CBC, EnvelopedDataBuilder.AES128_CBC,
				EnvelopedDataBuilder.AES192_CBC, EnvelopedDataBuilder.AES256_CBC, EnvelopedDataBuilder.SM4_CBC };
		for (int algo : algos) {
			EnvelopedDataBuilder b = new EnvelopedDataBuilder();
			b.setEncryptAlgorithm(algo);
			b.setSymEncrypter(sym(algo));
			b.addCert(rsa.cert, EnvelopedDataBuilder.ISSUER_SN_TYPE);
			// The two recipients are named differently: RSA by issuer and serial, and SM2 by its
			// subject key identifier, which CmsTestKeys fills with the UTF-8 bytes of "sm2".
			b.addCert(sm2.cert, EnvelopedDataBuilder.SUBJECT_KEYID_TYPE);
			byte[] der = b.encypt(CONTENT).encode(true);

			// Each recipient decrypts the same DER on its own, and the message names the failing
			// cipher.
			assertArrayEquals("algo " + algo, CONTENT, decrypt(der, rsa.certAndKey(), algo));
			assertArrayEquals("algo " + algo, CONTENT, decrypt(der, sm2.certAndKey(), algo));
		}
	}

	@Test
	public void eccRecipientDecryptsOpensslKeyAgreementEnvelope() throws Exception {
		CmsTestKeys ec = CmsTestKeys.ec("ec", CmsTestKeys.AGREE);
		// ecdh_kdf_md:sha256 makes openssl derive the key-encryption key with SHA-256, matching
		// the X9.63 KDF used on this side.
		byte[] der = openssl(ec.cert, "-aes128", "-keyopt", "ecdh_kdf_md:sha256");
		assertArrayEquals(CONTENT, decrypt(der, new X509CertificateAndPrivateKey(ec.cert, null, null,
				new JdkEcdh(ec.jceKeys.getPrivate())), EnvelopedDataBuilder.AES128_CBC));
	}

	@Test
	public void eccRecipientNamedByKeyIdDecryptsOpensslKeyAgreementEnvelope() throws Exception {
		CmsTestKeys ec = CmsTestKeys.ec("ec", CmsTestKeys.AGREE);
		// -keyid makes openssl name the recipient by subject key identifier instead of issuer and
		// serial.
		byte[] der = openssl(ec.cert, "-aes128", "-keyid", "-keyopt", "ecdh_kdf_md:sha256");
		assertArrayEquals(CONTENT, decrypt(der, new X509CertificateAndPrivateKey(ec.cert, null, null,
				new JdkEcdh(ec.jceKeys.getPrivate())), EnvelopedDataBuilder.AES128_CBC));
	}

	@Test
	public void recipientInfosGiveNullForAnotherCertificate() throws Exception {
		CmsTestKeys rsa = CmsTestKeys.rsa("rsa", CmsTestKeys.ENCRYPT);
		EnvelopedDataBuilder b = new EnvelopedDataBuilder();
		b.setSymEncrypter(new JCESymEncrypter());
		b.addCert(rsa.cert, EnvelopedDataBuilder.ISSUER_SN_TYPE);
		EnvelopedData env = new EnvelopedData(b.encypt(CONTENT).encode(false));
		// Version 0 is expected when the only recipient is an issuer-and-serial key transport
		// recipient.
		assertEquals(0, env.getVersion());
		CmsTestKeys other = CmsTestKeys.rsa("other", CmsTestKeys.ENCRYPT);
		// A certificate that matches no recipient gives null rather than an exception.
		assertNull(env.getRecipientInfos().decrypt(other.certAndKey(), null, null));
	}

	@Test
	public void decryptsOpensslOaepEnvelopeWithDefaultParams() throws Exception {
		CmsTestKeys rsa = CmsTestKeys.rsa("rsa", CmsTestKeys.ENCRYPT);
		// DER leaves out every RSAES-OAEP-params field that holds its default.
		byte[] der = openssl(rsa.cert, "-keyopt", "rsa_padding_mode:oaep");
		assertArrayEquals(CONTENT, decrypt(der, rsa.certAndKey(), EnvelopedDataBuilder.DES3_CBC));
	}
}
