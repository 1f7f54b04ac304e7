/*
 * Builds a PKCS#7 SignedAndEnvelopedData by hand from its parts, encodes it, decodes it and checks
 * that decryptAndVerify returns the content. The content and the signature are both encrypted
 * under one random AES key and IV, and that key reaches the recipient encrypted to its RSA
 * certificate.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import static org.junit.Assert.assertArrayEquals;

import java.security.SecureRandom;

import org.junit.Test;

import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEPublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;

public class SignedAndEnvelopedDataTest {
	private static final byte[] CONTENT = "signed and enveloped".getBytes();

	@Test
	public void decodedSignedAndEnvelopedDataDecryptsAndVerifies() throws Exception {
		CmsTestKeys recipient = CmsTestKeys.rsa("recipient", CmsTestKeys.ENCRYPT);
		CmsTestKeys signer = CmsTestKeys.rsa("signer", CmsTestKeys.SIGN);
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(key);
		new SecureRandom().nextBytes(iv);
		// The IV is the algorithm parameter, so the decrypting side finds it in the identifier.
		AlgorithmIdentifier aes = new AlgorithmIdentifier("2.16.840.1.101.3.4.1.2", new OctetString(iv));
		AlgorithmIdentifier sha256 = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.1");
		JCESymEncrypter sym = new JCESymEncrypter();

		// PKCS#7: the signature over the content is stored encrypted under the content key.
		byte[] signature = signer.signer.sign(AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(signer.signAlgo),
				CONTENT, 0, CONTENT.length);
		// Same key and IV as the content, so the decoder must decrypt the signature before it can
		// verify it.
		byte[] encSignature = sym.cipher(true, key, aes, signature, 0, signature.length);
		SignerInfos sis = new SignerInfos();
		// The signer is named by the issuer and serial of its certificate, which is also placed in
		// certs where the verifier can find it.
		sis.add(new SignerInfo(new SignerIdentifier(SignerIdentifier.ISSUER_SN_TYPE, signer.cert), sha256, null,
				AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.1"), encSignature, null));
		RecipientInfos ris = new RecipientInfos();
		ris.add(new RecipientInfo(
				new KeyTransRecipientInfo(1, recipient.cert, key, new JCEPublicKeyEncrypter()).getASN1Object()));
		AlgorithmIdentifiers digestAlgorithms = new AlgorithmIdentifiers();
		digestAlgorithms.add(sha256);
		CertificateSet certs = new CertificateSet();
		certs.add(signer.cert);
		EncryptedContentInfo eci = new EncryptedContentInfo("1.2.840.113549.1.7.1", aes,
				sym.cipher(true, key, aes, CONTENT, 0, CONTENT.length));
		byte[] der = new SignedAndEnvelopedData(1, ris, digestAlgorithms, eci, certs, null, sis).encode(true);

		SignedAndEnvelopedData sed = new SignedAndEnvelopedData(der);
		sed.setSymEncrypter(sym);
		sed.setVerifyImplement(new JCEVerifier());
		// The recipient key unlocks the content key, and JCEVerifier then checks the decrypted
		// signature.
		sed.setCertAndPrivKey(recipient.certAndKey());
		assertArrayEquals(CONTENT, sed.decryptAndVerify());
	}
}
