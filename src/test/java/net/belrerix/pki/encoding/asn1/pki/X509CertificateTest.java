/*
 * Issues certificates and reads them back. An RSA CA signs an end entity that has an EC key,
 * subject alternative names and CRL, OCSP and caIssuers URLs; the copy parsed from DER and PEM
 * must keep its issuer, subject, version, names and URLs. Signatures are checked with the right
 * and a wrong key, and ECDSA and SM2 self-signed certificates are verified as well. Other tests
 * check that equal encodings hash alike and that one SoftwareVerifier can verify SM2 and then RSA.
 */
package net.belrerix.pki.encoding.asn1.pki;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.stubs.StubCerts;

/** Certificates issued with RSA, ECDSA and SM2 keys, parsed from DER and PEM, read and verified. */
public class X509CertificateTest {

	@Test
	public void issueParseAndVerify() throws Exception {
		KeyPair caKey = StubCerts.newKeyPair();
		X509Certificate ca = PkiTestSupport.issue(null, new JCESigner(PkiTestSupport.keyInfo(caKey)),
				PkiTestSupport.SHA256_RSA, "CN=Test CA,O=Test", PkiTestSupport.spki(caKey), PkiTestSupport.caExtensions());

		KeyPair eeKey = PkiTestSupport.ec();
		Extensions exts = new Extensions();
		GeneralNames san = new GeneralNames();
		san.add(GeneralName.NewDNSName("www.example.test"));
		san.add(GeneralName.NewRFC822Name("user@example.test"));
		exts.add(new Extension("2.5.29.17", false, new GeneralNamesExtension(san)));
		PkiTestSupport.addUrls(exts, "http://127.0.0.1/ca.crl", "http://127.0.0.1/ocsp", "http://127.0.0.1/ca.cer");
		// A new JCESigner over the same CA key signs the end entity, so its signature must verify
		// under the CA's public key.
		X509Certificate ee = PkiTestSupport.issue(ca, new JCESigner(PkiTestSupport.keyInfo(caKey)),
				PkiTestSupport.SHA256_RSA, "CN=User,O=Test", PkiTestSupport.spki(eeKey), exts);

		X509Certificate fromDer = new X509Certificate(ee.derEncode());
		X509Certificate fromPem = new X509Certificate(ee.pemEncode());
		// The PEM parse must give back the exact DER of the issued certificate.
		assertArrayEquals(ee.derEncode(), fromPem.derEncode());
		assertEquals(ca.getSubject(), fromDer.getIssuer());
		// The JDK's X500Principal reads the subject encoding and prints it in the same order as
		// the input string.
		assertEquals("CN=User,O=Test", new javax.security.auth.x500.X500Principal(
				fromDer.getSubject().getASN1Object().encode()).getName());
		assertEquals(X509Certificate.V3, fromDer.getVersion());

		// Extensions are looked up by OID, and the parsed extension object is cast to its concrete
		// class.
		GeneralNames names = ((GeneralNamesExtension) fromDer.getExtensions().get("2.5.29.17").getExtensionObject())
				.getGeneralNames();
		assertEquals(2, names.size());
		assertEquals("www.example.test", names.get(0).getDNSName());
		assertEquals("user@example.test", names.get(1).getRFC822Name());
		// The CRL and caIssuers URLs come back as arrays, while the OCSP URL comes back as a
		// single string.
		assertArrayEquals(new String[] { "http://127.0.0.1/ca.crl" }, fromDer.getCRLUrl());
		assertEquals("http://127.0.0.1/ocsp", fromDer.getOcspUrl());
		assertArrayEquals(new String[] { "http://127.0.0.1/ca.cer" }, fromDer.getCACertUrl());

		PublicKey caPub = ca.getSubjectPublicKeyInfo().getPublicKey();
		assertTrue(fromDer.verifySignature(new JCEVerifier(), caPub));
		assertTrue(ca.verifySignature(new JCEVerifier(), caPub));
		// A key from another pair makes verifySignature return false instead of throwing.
		assertFalse(fromDer.verifySignature(new JCEVerifier(), PkiTestSupport.spki(StubCerts.newKeyPair()).getPublicKey()));

		// The ECDSA key of the end entity signs a certificate of its own.
		X509Certificate ecSelf = PkiTestSupport.issue(null, new JCESigner(PkiTestSupport.keyInfo(eeKey)),
				PkiTestSupport.SHA256_ECDSA, "CN=EC", PkiTestSupport.spki(eeKey), null);
		// The ECDSA certificate is checked after a DER round trip under its own key.
		assertTrue(new X509Certificate(ecSelf.derEncode()).verifySignature(new JCEVerifier(),
				ecSelf.getSubjectPublicKeyInfo().getPublicKey()));

		// SM2 with SM3.
		ECCKeyPair sm2 = ECCKeyPair.generateKeyPair(Curve.getSM2Curve());
		// The JCESigner is built straight from the ECCKeyPair, and the public key comes from the
		// SM2 key's own SubjectPublicKeyInfo encoding.
		X509Certificate sm2Cert = PkiTestSupport.issue(null, new JCESigner(sm2), PkiTestSupport.SM3_SM2, "CN=SM2",
				new SubjectPublicKeyInfo(sm2.getPublicKey().getSubjectPublicKeyInfoEncode()), null);
		X509Certificate sm2Parsed = new X509Certificate(sm2Cert.derEncode());
		assertTrue(sm2Parsed.isSM2());
		assertTrue(sm2Parsed.verifySignature(new JCEVerifier(), sm2Parsed.getSubjectPublicKeyInfo().getPublicKey()));
		// The SM2 signature has to verify under both the JCE verifier and the software verifier.
		assertTrue(sm2Parsed.verifySignature(new SoftwareVerifier(), sm2Parsed.getSubjectPublicKeyInfo().getPublicKey()));
	}

	@Test
	public void equalCertificatesAndNamesHashAlike() throws Exception {
		KeyPair key = StubCerts.newKeyPair();
		byte[] der = PkiTestSupport.issue(null, new JCESigner(PkiTestSupport.keyInfo(key)), PkiTestSupport.SHA256_RSA,
				"CN=Hash,O=Test", PkiTestSupport.spki(key), null).derEncode();
		X509Certificate a = new X509Certificate(der), b = new X509Certificate(der);
		// Two certificates parsed from the same DER must be equal and hash alike, so the set keeps
		// one; their subject names must do the same.
		assertEquals(1, new HashSet<X509Certificate>(Arrays.asList(a, b)).size());
		assertEquals(1, new HashSet<X500Name>(Arrays.asList(a.getSubject(), b.getSubject())).size());
	}

	@Test
	public void softwareVerifierReusedAfterSM2() throws Exception {
		ECCKeyPair sm2 = ECCKeyPair.generateKeyPair(Curve.getSM2Curve());
		X509Certificate sm2Cert = PkiTestSupport.issue(null, new JCESigner(sm2), PkiTestSupport.SM3_SM2, "CN=SM2",
				new SubjectPublicKeyInfo(sm2.getPublicKey().getSubjectPublicKeyInfoEncode()), null);
		KeyPair key = StubCerts.newKeyPair();
		X509Certificate rsaCert = PkiTestSupport.issue(null, new JCESigner(PkiTestSupport.keyInfo(key)),
				PkiTestSupport.SHA256_RSA, "CN=RSA", PkiTestSupport.spki(key), null);
		// One verifier instance checks SM2 first and then RSA; state left by the SM2 check must
		// not affect the RSA check.
		SoftwareVerifier verifier = new SoftwareVerifier();
		assertTrue(sm2Cert.verifySignature(verifier, sm2Cert.getSubjectPublicKeyInfo().getPublicKey()));
		assertTrue(rsaCert.verifySignature(verifier, rsaCert.getSubjectPublicKeyInfo().getPublicKey()));
	}
}
