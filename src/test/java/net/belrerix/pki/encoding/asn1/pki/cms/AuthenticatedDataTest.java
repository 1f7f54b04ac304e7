/*
 * Tests CMS AuthenticatedData and DigestedData by building each one, encoding it to DER and
 * decoding it again. The MAC test sends one message to an RSA key-transport recipient and an EC
 * key-agreement recipient, then has each recipient recover the MAC key and verify. The digest test
 * recomputes the stored digest over the decoded content.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.IMac;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.SoftwareHmac;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;

public class AuthenticatedDataTest {
	private static final byte[] CONTENT = "authenticated content".getBytes();

	/** HMAC-SHA256 with the library's SoftwareHmac. */
	static final class Sha256Hmac implements IMac {
		@Override
		public byte[] mac(AlgorithmIdentifier algo, byte[] key, byte[] data, int off, int len) throws PkiException {
			// Ignores the algorithm argument and always computes HMAC with SHA-256, which matches
			// the MAC algorithm the builder is given.
			return new SoftwareHmac().hmac("2.16.840.1.101.3.4.2.1", key, data, off, len);
		}
	}

	@Test
	public void macWithAuthAttributesVerifiesForKeyTransportAndKeyAgreementRecipients() throws Exception {
		CmsTestKeys rsa = CmsTestKeys.rsa("rsa", CmsTestKeys.ENCRYPT);
		CmsTestKeys ec = CmsTestKeys.ec("ec", CmsTestKeys.AGREE);
		EnvelopedDataTest.X963KdfAndAesWrap kdf = new EnvelopedDataTest.X963KdfAndAesWrap();
		AuthenticatedDataBuilder b = AuthenticatedDataBuilder.getInstance();
		b.addCert(rsa.cert);
		b.addCert(ec.cert);
		b.setMacAlgorithm(AuthenticatedDataBuilder.HMAC_SHA256);
		b.setMacImplement(new Sha256Hmac());
		// The sender-side agreement starts with no private key; generateTempKeyPair supplies an
		// ephemeral one before the shared secret is computed.
		b.setKeyAgreementImplement(new EnvelopedDataTest.JdkEcdh(null));
		// One object serves as both KDF and key wrap, so both sides derive the same key-encryption
		// keys.
		b.setKDFImplement(kdf);
		b.setKeyWrapImplement(kdf);
		// A digest algorithm is set because the MAC is computed over authenticated attributes,
		// which carry a digest of the content.
		b.setDigestAlgorithm(AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.1"));
		b.setUseCMSAlgorithmProtection(true);
		b.setContent(CONTENT);
		byte[] der = b.mac().encode(true);

		AuthenticatedData ad = new AuthenticatedData(der);
		ad.setMacImplement(new Sha256Hmac());
		ad.setCertAndPrivKey(rsa.certAndKey());
		assertTrue(ad.verify());

		ad = new AuthenticatedData(der);
		ad.setMacImplement(new Sha256Hmac());
		ad.setKDFImplement(kdf);
		ad.setKeyUnwrapImplement(kdf);
		// The EC recipient has no decrypter, so it goes through the iterator form, with its static
		// JDK private key held in a JdkEcdh.
		ad.setCertAndPrivKeys(Collections.singletonList(new X509CertificateAndPrivateKey(ec.cert, null, null,
				new EnvelopedDataTest.JdkEcdh(ec.jceKeys.getPrivate()))).iterator());
		assertTrue(ad.verify());
	}

	@Test
	public void digestedDataCarriesTheContentDigest() throws Exception {
		AlgorithmIdentifier sha256 = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.1");
		byte[] digest = new JCEHasher().hash(sha256, CONTENT, 0, CONTENT.length);
		byte[] der = new DigestedData(0, sha256, new EncapsulatedContentInfo("1.2.840.113549.1.7.1", CONTENT), digest)
				.encode(true);

		DigestedData dd = new DigestedData(der);
		byte[] content = dd.getEncapContentInfo().getTbs();
		assertArrayEquals(CONTENT, content);
		// Recomputing with the decoded algorithm identifier checks that both the identifier and
		// the digest survived decoding.
		assertArrayEquals(dd.getDigest(), new JCEHasher().hash(dd.getDigestAlgorithm(), content, 0, content.length));
	}
}
