/*
 * Decodes the testca.der resource as a Certificate and checks a byte-exact re-encoding, dotted
 * paths to the subject and to list elements against the JDK's view, and that match accepts the
 * whole encoding but not a truncated copy.
 */
package net.belrerix.pki.encoding.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;

public class ASN1CertificateTest {

	/**
	 * Reads a resource beside this class in 4 KB chunks until read returns -1; a missing resource
	 * makes getResourceAsStream return null, so the first read throws NullPointerException.
	 */
	static byte[] resource(String name) throws Exception {
		try (InputStream in = ASN1CertificateTest.class.getResourceAsStream(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	@Test
	public void certificateDecodesAndEncodesBackToTheSameBytes() throws Exception {
		byte[] der = resource("testca.der");
		ASN1Type type = ASN1TypeManager.getInstance().get("Certificate");
		ASN1Object cert = ASN1Object.decode(der, type);
		assertArrayEquals(der, cert.encode());
	}

	@Test
	public void pathReachesTheSubjectName() throws Exception {
		byte[] der = resource("testca.der");
		// Dotted paths walk fields by name, through the decoded value here and through the type in
		// the type manager below.
		ASN1Object subject = ASN1Data.decode(der, "Certificate").getValue("tbsCertificate.subject");
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		// The JDK's encoding of the same subject is the reference.
		assertArrayEquals(jdk.getSubjectX500Principal().getEncoded(), subject.encode());
		assertTrue(ASN1Object.match(subject.encode(),
				ASN1TypeManager.getInstance().get("Certificate.tbsCertificate.subject")));
	}

	// Element 0 of a SIZE(1..MAX) list is in range.
	@Test
	public void pathReachesElementZeroOfANonEmptyList() throws Exception {
		ASN1Data cert = ASN1Data.decode(resource("testca.der"), "Certificate");
		// Numeric steps index list elements: 2 picks the third entry of rdnSequence and 0 the
		// first item within it.
		assertArrayEquals(new UTF8String("Test CA").encode(),
				cert.getValue("tbsCertificate.subject.rdnSequence.2.0.value").encode());
		assertTrue(cert.getValue("tbsCertificate.extensions.0.0.extnID") instanceof ObjectIdentifier);
	}

	@Test
	public void matchAcceptsACertificateAndRejectsATruncatedOne() throws Exception {
		byte[] der = resource("testca.der");
		ASN1Type type = ASN1TypeManager.getInstance().get("Certificate");
		assertTrue(ASN1Object.match(der, type));
		assertTrue(ASN1Object.match(true, der, type));
		byte[] cut = Arrays.copyOf(der, der.length - 1);
		cut[2] = der[2];
		// Bytes 2 and 3 are taken as the outer two-byte length; lowering the low byte by one makes
		// it agree with the shorter data, so the truncation falls inside the content.
		cut[3] = (byte) (der[3] - 1);
		assertFalse(ASN1Object.match(cut, type));
	}
}
