/*
 * Runs a local OCSP responder for a CA made in the test and checks the status HttpGetOCSP reports
 * for certificates that CA issued. ask configures the client with the issuer, the certificate and
 * a SHA-1 CertID hash; getCertStatus then sends the request to the responder and parses the
 * answer. The responder is stopped in finally, even when an assertion fails.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.util.Date;

import org.junit.Test;

import net.belrerix.pki.RevokeInfo;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.stubs.OcspResponder;
import net.belrerix.pki.stubs.StubCerts;

public class HttpGetOCSPTest {

	/** Asks the OCSP responder stand-in about two certificates of its CA, one of them revoked. */
	@Test
	public void reportsGoodAndRevokedWithDateAndReason() throws Exception {
		KeyPair caKeys = StubCerts.newKeyPair();
		X509Certificate ca = StubCerts.newCa("CN=OCSP Test CA", caKeys);
		KeyPair keys = StubCerts.newKeyPair();
		X509Certificate good = StubCerts.newEndEntity(ca, caKeys.getPrivate(), "CN=good", keys);
		// Both certificates share one key pair, so the responder tells them apart by serial
		// number.
		X509Certificate revoked = StubCerts.newEndEntity(ca, caKeys.getPrivate(), "CN=revoked", keys);
		// Truncated to whole seconds, since the revocation time travels with second precision. For
		// example, 1,000,500 ms becomes 1000 s; minus 600 that is 400 s, or 400,000 ms, which
		// equals the decoded Date exactly.
		Date when = new Date((System.currentTimeMillis() / 1000 - 600) * 1000);
		OcspResponder responder = new OcspResponder(0, ca, caKeys.getPrivate());
		responder.revoke(new BigInteger(revoked.getSerialNumber()), when, RevokeInfo.KEYCOMPROMISE);
		responder.start();
		try {
			assertEquals(CertStatus.GOOD, ask(ca, good).getCertStatus(responder.getUrl()));

			HttpGetOCSP ocsp = ask(ca, revoked);
			assertEquals(CertStatus.REVOKED, ocsp.getCertStatus(responder.getUrl()));
			assertEquals(when, ocsp.getRevokeInfo().getTime());
			assertEquals(RevokeInfo.KEYCOMPROMISE, ocsp.getRevokeInfo().getReason());
		} finally {
			responder.stop();
		}
	}

	/** A request given in the URL (RFC 6960 GET, no nonce) is sent as a GET and answered. */
	@Test
	public void sendsRequestInUrlAsGet() throws Exception {
		KeyPair caKeys = StubCerts.newKeyPair();
		X509Certificate ca = StubCerts.newCa("CN=OCSP GET Test CA", caKeys);
		X509Certificate cert = StubCerts.newEndEntity(ca, caKeys.getPrivate(), "CN=user", StubCerts.newKeyPair());
		OcspResponder responder = new OcspResponder(0, ca, caKeys.getPrivate());
		responder.start();
		try {
			HttpGetOCSP ocsp = ask(ca, cert);
			RequestList list = new RequestList();
			list.add(new SingleRequest(CertID.CreateCertID(new JCEHasher(),
					AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.3.14.3.2.26"), ca, cert), null));
			OCSPRequestBuilder builder = new OCSPRequestBuilder();
			builder.setRequestList(list);
			// Base64 can contain +, / and =, so the DER request is URL-encoded before it is
			// appended to the responder URL as the GET path.
			String url = responder.getUrl() + URLEncoder.encode(Base64.encode(builder.build().derEncode()), "UTF-8");
			assertEquals(CertStatus.GOOD, ocsp.getCertStatus(url));
		} finally {
			responder.stop();
		}
	}

	/**
	 * Only configures the client; nothing is sent until getCertStatus is called.
	 */
	private static HttpGetOCSP ask(X509Certificate ca, X509Certificate cert) throws Exception {
		HttpGetOCSP ocsp = new HttpGetOCSP();
		ocsp.setIssuerCert(ca);
		ocsp.setCert(cert);
		ocsp.setHashAlgorithm(AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.3.14.3.2.26"));
		return ocsp;
	}
}
