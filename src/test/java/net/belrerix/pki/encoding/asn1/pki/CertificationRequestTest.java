package net.belrerix.pki.encoding.asn1.pki;

import static org.junit.Assert.*;

import java.security.KeyPair;

import org.junit.Test;
import net.belrerix.pki.stubs.StubCerts;

/** A certificate request signed by CertificationRequestBuilder and verified after PEM transport. */
public class CertificationRequestTest {

	@Test
	public void signAndVerify() throws Exception {
		KeyPair key = PkiTestSupport.ec();
		CertificationRequestBuilder b = new CertificationRequestBuilder();
		b.setSubject(StubCerts.name("CN=Requester,O=Test"));
		b.setSubjectPublicKeyInfo(PkiTestSupport.spki(key));
		CertificationRequest req = b.sign(new JCESigner(PkiTestSupport.keyInfo(key)),
				AlgorithmIdentifier.CreateAlgorithmIdentifier(PkiTestSupport.SHA256_ECDSA));

		// Round trip through PEM, so the signature is checked over the re-parsed bytes.
		CertificationRequest parsed = new CertificationRequest(req.pemEncode());
		assertEquals(StubCerts.name("CN=Requester,O=Test"), parsed.getSubject());
		assertTrue(parsed.verify(new JCEVerifier()));

		// A request whose signature does not belong to its key fails.
		byte[] der = parsed.derEncode();
		// The signature BIT STRING ends the DER, so the byte at length - 5 lies within it.
		der[der.length - 5] ^= 1;
		assertFalse(new CertificationRequest(der).verify(new JCEVerifier()));
	}
}
