/*
 * Runs one round trip with the software provider installed. It generates an RSA key pair and
 * self-signs an X.509 certificate with it. It then signs a message into CMS SignedData and
 * verifies it. Finally it envelopes the same message for that certificate with SM4-CBC and
 * decrypts it with the private key. Each step prints a size and its result, so a working setup
 * prints verified: true and the original text.
 */
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X500Name;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedData;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedDataBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedDataBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.Signer;
import net.belrerix.pki.jce.software.SoftwareProvider;

/**
 * Example: a self-signed RSA certificate, a CMS SignedData signed and verified, and a CMS
 * EnvelopedData (SM4 content, from the software JCE provider) encrypted for it and decrypted.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// SoftwareProvider registers no RSA KeyPairGenerator, so the RSA keys come from another
		// installed provider. The SM4 encrypter names this provider explicitly.
		Security.addProvider(new SoftwareProvider());
		byte[] message = "Hello, Security".getBytes("UTF-8");

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		JCESigner signer = new JCESigner(keys.getPrivate());
		// This is the sha256WithRSAEncryption OID with NULL parameters, used for both the
		// certificate and the CMS signature.
		AlgorithmIdentifier sha256WithRSA = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.11");

		X509CertificateBuilder builder = new X509CertificateBuilder();
		// The current millisecond count is positive, so its minimal two's-complement bytes form a
		// positive serial.
		builder.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()).toByteArray());
		builder.setNotBefore(new Date());
		// 365 days of 86,400,000 ms each. The L suffix keeps the product in long arithmetic,
		// because 365 * 86400000 = 31,536,000,000 would overflow int.
		builder.setNotAfter(new Date(System.currentTimeMillis() + 365L * 86400000L));
		// The JDK produces the DER encoding of CN=Example, which X500Name.decode then parses.
		builder.setSubject(X500Name.decode(new X500Principal("CN=Example").getEncoded()));
		builder.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.decode(keys.getPublic().getEncoded()));
		Extensions extensions = new Extensions();
		// keyUsage: digitalSignature, nonRepudiation, keyEncipherment
		extensions.add(new Extension("2.5.29.15", true, new NamedBitStringExtension(new boolean[] { true, true, true })));
		builder.setExtensions(extensions);
		// The certificate is self-signed: it is signed with the private half of the key it
		// carries.
		X509Certificate cert = builder.sign(signer, sha256WithRSA);
		System.out.println("certificate:    " + cert.getSubject().getLdapName() + ", " + cert.derEncode().length + " bytes");

		// The CMS signer reuses the certificate and the JCESigner, so one private key signs both
		// the certificate and the message.
		Signer cmsSigner = new Signer(cert, signer);
		cmsSigner.setSignatureAlgorithm(sha256WithRSA);
		SignedDataBuilder signedDataBuilder = new SignedDataBuilder();
		signedDataBuilder.setHasher(new JCEHasher());
		signedDataBuilder.addSigner(cmsSigner);
		signedDataBuilder.setContent(message);
		byte[] signed = signedDataBuilder.sign().encode(true);
		boolean verified = new SignedData(signed).verify(0, new JCEVerifier(), new JCEHasher());
		System.out.println("signed data:    " + signed.length + " bytes, verified: " + verified);

		// One encrypter serves both directions: it goes to the builder here and later to the
		// parsed EnvelopedData.
		JCESymEncrypter sm4 = new JCESymEncrypter(SoftwareProvider.NAME);
		EnvelopedDataBuilder envelopedDataBuilder = new EnvelopedDataBuilder();
		envelopedDataBuilder.setEncryptAlgorithm(EnvelopedDataBuilder.SM4_CBC);
		envelopedDataBuilder.setSymEncrypter(sm4);
		envelopedDataBuilder.addCert(cert, EnvelopedDataBuilder.ISSUER_SN_TYPE);
		byte[] enveloped = envelopedDataBuilder.encypt(message).encode(true);
		EnvelopedData envelopedData = new EnvelopedData(enveloped);
		envelopedData.setSymEncrypter(sm4);
		// Decryption gets the certificate, the signer and a decrypter over the same private key.
		// decrypt then returns the message bytes.
		envelopedData.setCertAndPrivKey(new X509CertificateAndPrivateKey(cert, signer,
				new JCEPrivateKeyDecrypter(keys.getPrivate())));
		System.out.println("enveloped data: " + enveloped.length + " bytes, decrypted: "
				+ new String(envelopedData.decrypt(), "UTF-8"));
	}
}
