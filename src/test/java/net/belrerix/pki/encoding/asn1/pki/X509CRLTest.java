/*
 * Signs a base CRL and a delta CRL for one RSA CA, parses both back and asks for four
 * certificates' status. A status query stores the revocation details that getRevokeInfo returns
 * afterwards, so each revocation check reads getRevokeInfo straight after its own getCertStatus
 * call.
 */
package net.belrerix.pki.encoding.asn1.pki;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.util.Date;

import org.junit.Test;

import net.belrerix.pki.RevokeInfo;
import net.belrerix.pki.stubs.StubCerts;

/** CRLs signed by X509CRLBuilder, parsed, and asked for a certificate's status with a delta CRL. */
public class X509CRLTest {

	@Test
	public void statusFromBaseAndDeltaCRL() throws Exception {
		// The CA's key signs its own certificate, all four end-entity certificates and both CRLs.
		KeyPair caKey = StubCerts.newKeyPair();
		JCESigner caSigner = new JCESigner(PkiTestSupport.keyInfo(caKey));
		X509Certificate ca = PkiTestSupport.issue(null, caSigner, PkiTestSupport.SHA256_RSA, "CN=CRL CA",
				PkiTestSupport.spki(caKey), PkiTestSupport.caExtensions());
		KeyPair eeKey = PkiTestSupport.ec();
		X509Certificate revoked = PkiTestSupport.issue(ca, caSigner, PkiTestSupport.SHA256_RSA, "CN=Revoked", PkiTestSupport.spki(eeKey), null);
		X509Certificate held = PkiTestSupport.issue(ca, caSigner, PkiTestSupport.SHA256_RSA, "CN=Held", PkiTestSupport.spki(eeKey), null);
		X509Certificate good = PkiTestSupport.issue(ca, caSigner, PkiTestSupport.SHA256_RSA, "CN=Good", PkiTestSupport.spki(eeKey), null);
		X509Certificate late = PkiTestSupport.issue(ca, caSigner, PkiTestSupport.SHA256_RSA, "CN=Late", PkiTestSupport.spki(eeKey), null);

		// The time is cut to whole seconds an hour in the past because the CRL keeps revocation
		// times to the second. For example, 1234567 ms becomes 1234000 ms, so the parsed date can
		// equal the original.
		Date when = new Date((System.currentTimeMillis() - 3600 * 1000) / 1000 * 1000);
		Date later = new Date(when.getTime() + 60 * 1000);
		// CRL number 1 with base -1 adds no delta indicator, which makes this a base CRL. It
		// revokes one certificate for key compromise and puts another on hold.
		X509CRL base = PkiTestSupport.crl(ca, caSigner, 1, -1, PkiTestSupport.entry(revoked, when, X509CRL.KEY_COMPROMISE),
				PkiTestSupport.entry(held, when, X509CRL.CERTIFICATE_HOLD));
		// CRL number 2 names base 1, so it is a delta CRL. It lifts the hold with removeFromCRL
		// and revokes a certificate the base never listed.
		X509CRL delta = PkiTestSupport.crl(ca, caSigner, 2, 1, PkiTestSupport.entry(held, later, X509CRL.REMOVE_FROM_CRL),
				PkiTestSupport.entry(late, later, X509CRL.SUPPERSEDED));

		// The base goes through PEM and the delta through DER, so both parse paths are covered.
		base = new X509CRL(base.pemEncode());
		delta = new X509CRL(delta.derEncode());
		PublicKey caPub = ca.getSubjectPublicKeyInfo().getPublicKey();
		assertTrue(base.verifySignature(new JCEVerifier(), caPub));
		assertTrue(delta.verifySignature(new JCEVerifier(), caPub));
		assertTrue(base.isBaseCRL());
		assertTrue(delta.isDeltaCRL());
		// The delta's base number 1 points to the base's CRL number 1.
		assertTrue(delta.matchBaseCRL(base));
		assertEquals(2, base.getCRLEntries().size());

		assertEquals(X509CRL.REVOKED, base.getCertStatus(revoked));
		RevokeInfo info = base.getRevokeInfo();
		assertEquals(when, info.getTime());
		assertEquals(X509CRL.KEY_COMPROMISE, info.getReason());

		assertEquals(X509CRL.REVOKED, base.getCertStatus(held));
		// With the delta, the hold is removed, so the held certificate becomes unrevoked.
		assertEquals(X509CRL.UNREVOKED, base.getCertStatus(held, delta));
		// A certificate on neither list counts as unrevoked.
		assertEquals(X509CRL.UNREVOKED, base.getCertStatus(good, delta));
		// The late certificate appears only on the delta, yet the base answers for it once the
		// delta is supplied.
		assertEquals(X509CRL.REVOKED, base.getCertStatus(late, delta));
		// The revoke info now belongs to the late certificate, with the delta's time and reason.
		assertEquals(later, base.getRevokeInfo().getTime());
		assertEquals(X509CRL.SUPPERSEDED, base.getRevokeInfo().getReason());
	}
}
