/*
 * Builds an attribute certificate for a holder named by directory name, signs it with a
 * self-issued RSA issuer, then parses it back from PEM. The parsed certificate's signature,
 * issuer, validity, holder and group attribute are checked. The same builder then feeds an
 * EncryptAttributeBuilder, which encrypts the group attribute in CMS EnvelopedData for a second
 * key's certificate. Decrypting it gives clear attributes that must match the parsed certificate.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.JCEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedData;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedDataBuilder;
import net.belrerix.pki.stubs.StubCerts;

/** An attribute certificate built, signed, parsed and verified; its attributes encrypted for a recipient. */
public class AttributeCertificateTest {
	private static final String GROUP = "1.3.6.1.5.5.7.10.4";
	private static final AlgorithmIdentifier SHA256_RSA;
	static {
		// The factory throws a checked exception, so the static final field is set in a static
		// block that rethrows it unchecked; a failure there stops the class from loading.
		try {
			SHA256_RSA = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.1.11");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void buildSignParseVerifyAndEncryptAttributes() throws Exception {
		KeyPair issuerKey = StubCerts.newKeyPair();
		// The issuer certificate is issued with its own private key and no parent certificate, so
		// its public key is the one that verifies the attribute certificate.
		X509Certificate issuer = StubCerts.issue(null, issuerKey.getPrivate(), "CN=AA,O=Test", issuerKey, null);

		GeneralNames holderName = new GeneralNames();
		holderName.add(GeneralName.NewDirectoryName(StubCerts.name("CN=Holder,O=Test")));
		ArrayList<IetfAttrSyntaxValue> values = new ArrayList<IetfAttrSyntaxValue>();
		values.add(new IetfAttrSyntaxValue(new UTF8String("admins")));
		// Validity runs from one minute ago to one day ahead, which isInValidity must accept at
		// test time.
		AttributeCertificateBuilder b = AttributeCertificateBuilder.create(issuer)
				.setHolder(new Holder(null, holderName, null))
				.setSerialNumber(new byte[] { 0x11, 0x22 })
				.setNotBefore(new Date(System.currentTimeMillis() - 60000L))
				.setNotAfter(new Date(System.currentTimeMillis() + 86400000L))
				.addAttribute(GROUP, new IetfAttrSyntax(null, values).getASN1Object());
		// The signer takes the PKCS#8 encoding of the JCE private key, decoded into the library's
		// PrivateKeyInfo.
		AttributeCertificate ac = b.sign(new JCESigner(PrivateKeyInfo.decode(issuerKey.getPrivate().getEncoded())), SHA256_RSA);

		AttributeCertificate parsed = new AttributeCertificate(ac.pemEncode());
		// PEM parsing must give back byte-identical DER, so the signature checked next covers
		// exactly the bytes that were signed.
		assertArrayEquals(ac.derEncode(), parsed.derEncode());
		assertTrue(parsed.verify(new JCEVerifier(), issuer.getSubjectPublicKeyInfo().getPublicKey()));
		assertTrue(parsed.matchIssuerName(issuer));
		assertTrue(parsed.isInValidity());
		assertEquals(StubCerts.name("CN=Holder,O=Test"), parsed.getHolder().getEntityName().get(0).getDirectoryName());
		Attribute group = parsed.getAttributes().get(0);
		assertEquals(GROUP, group.getType());
		// The attribute value comes back as a generic ASN.1 object. It is converted to
		// IetfAttrSyntax's type and cast to Sequence, the form the IetfAttrSyntax constructor
		// takes.
		IetfAttrSyntax syntax = new IetfAttrSyntax((net.belrerix.pki.encoding.asn1.Sequence) group.getValue().get(0)
				.to(IetfAttrSyntax.getASN1Type()));
		assertEquals("admins", ((UTF8String) syntax.getValues().get(0).getASN1Object()).getString());

		// The same attribute, encrypted for a recipient and tied to this attribute certificate.
		KeyPair recipientKey = StubCerts.newKeyPair();
		X509Certificate recipient = StubCerts.issue(null, recipientKey.getPrivate(), "CN=Recipient", recipientKey, null);
		// Wrapping the same builder b ties the encrypted attributes to this attribute certificate,
		// which clear.match(parsed) checks after decryption.
		EncryptAttributeBuilder enc = new EncryptAttributeBuilder(b);
		enc.addAttribute(group);
		// The recipient is identified by issuer and serial number. The symmetric encrypter is set
		// both here on the builder and later on the decoded EnvelopedData.
		enc.getEnvelopedDataBuilder().setSymEncrypter(new JCESymEncrypter()).addCert(recipient, EnvelopedDataBuilder.ISSUER_SN_TYPE);
		EnvelopedData env = new EnvelopedData(enc.encrypt());
		env.setSymEncrypter(new JCESymEncrypter());
		// Only a private-key decrypter is given for the recipient; the middle argument is left
		// null.
		env.setCertAndPrivKey(new X509CertificateAndPrivateKey(recipient, null,
				new JCEPrivateKeyDecrypter(PrivateKeyInfo.decode(recipientKey.getPrivate().getEncoded()))));
		ACClearAttrs clear = ACClearAttrs.decode(env.decrypt());
		assertTrue(clear.match(parsed));
		assertEquals(GROUP, clear.getAttrs().get(0).getType());
	}
}
