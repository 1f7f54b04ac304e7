/*
 * Runs SCVP clients over HTTP against a local ScvpServer that knows one root CA and its CRL.
 * startServer builds the root, a user certificate it issues and the CRL, then starts the server
 * once for all tests, and stopServer ends it. The tests ask for status, certification paths and
 * revocation info, with and without signed requests and protected replies, and fetch the server's
 * validation policy directly.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.X509CRLBuilder;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.ContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.stubs.ScvpServer;
import net.belrerix.pki.stubs.StubCerts;

public class HttpSCVPTest {

	private static X509Certificate root;
	private static X509Certificate user;
	private static X509CRL crl;
	private static ScvpServer scvp;

	@BeforeClass
	public static void startServer() throws Exception {
		KeyPair rootKeys = StubCerts.newKeyPair();
		root = StubCerts.newCa("CN=SCVP Test Root", rootKeys);
		user = StubCerts.newEndEntity(root, rootKeys.getPrivate(), "CN=SCVP user", StubCerts.newKeyPair());
		X509CRLBuilder builder = new X509CRLBuilder(root);
		// thisUpdate is one minute back (60000 ms) and nextUpdate one day ahead, so the CRL is
		// current while the tests run.
		builder.setThisUpdate(new Date(System.currentTimeMillis() - 60000));
		builder.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		crl = builder.sign(new JCESigner(rootKeys.getPrivate()), StubCerts.signAlgorithm());
		scvp = new ScvpServer(0, root);
		scvp.addCRL(crl);
		scvp.start();
	}

	@AfterClass
	public static void stopServer() {
		scvp.stop();
	}

	/** Status-checked validation with the path and revocation info wanted back, signed reply. */
	@Test
	public void verifyCertGetsStatusPathAndRevInfo() throws Exception {
		HttpSCVPVerifyCert verify = new HttpSCVPVerifyCert().setSCVPServerCert(scvp.getCert()).setCert(user)
				.setOnlyGetStatus(false).setNonceLength(16);
		// setOnlyGetStatus(false) asks for more than the status, and the path and revocation info
		// are read from the same verifier only after getStatus.
		assertEquals(CertReply.SUCCESS, verify.getStatus(scvp.getUrl()));
		ArrayList<X509Certificate[]> paths = verify.getCertPath();
		// The path runs from the end entity to the root: user first, root last.
		assertArrayEquals(new X509Certificate[] { user, root }, paths.get(0));
		ArrayList<RevocationInfo> revInfo = verify.getRevInfo();
		assertArrayEquals(crl.derEncode(), revInfo.get(0).getCRL().derEncode());
	}

	/** The same validation with the request signed by the client. */
	@Test
	public void verifyCertWithSignedRequest() throws Exception {
		KeyPair keys = StubCerts.newKeyPair();
		X509Certificate client = StubCerts.newEndEntity(null, null, "CN=SCVP client", keys);
		HttpSCVPVerifyCert verify = new HttpSCVPVerifyCert().setSCVPServerCert(scvp.getCert()).setCert(user);
		// The overload taking an algorithm, a certificate and a signer signs the request with the
		// client's private key; the reply must still be SUCCESS.
		assertEquals(CertReply.SUCCESS, verify.getStatus(scvp.getUrl(), StubCerts.signAlgorithm(), client,
				new JCESigner(keys.getPrivate())));
	}

	/** Path discovery with revocation info, unprotected reply. */
	@Test
	public void getCertPathReturnsPath() throws Exception {
		HttpSCVPGetCertPath get = new HttpSCVPGetCertPath().setCert(user).setGetRevInfo(true).setNonceLength(8);
		ArrayList<X509Certificate[]> paths = get.getCertPath(scvp.getUrl());
		assertArrayEquals(new X509Certificate[] { user, root }, paths.get(0));
		assertEquals(RevocationInfo.CRL_TYPE, get.getRevInfo().get(0).getType());
	}

	/** A protected reply is taken from the SCVP server set as trusted, not from another one. */
	@Test
	public void getCertPathTakesProtectedReplyOnlyFromTrustedServer() throws Exception {
		HttpSCVPGetCertPath get = new HttpSCVPGetCertPath().setCert(user).setProtectResponse(true)
				.setSCVPServerCert(scvp.getCert());
		assertArrayEquals(new X509Certificate[] { user, root }, get.getCertPath(scvp.getUrl()).get(0));
		// A second server on the same root is not the one set as trusted, so its reply must raise
		// PkiException; reaching fail means it was taken, and the finally block stops the server
		// either way.
		ScvpServer other = new ScvpServer(0, root);
		other.start();
		try {
			get.getCertPath(other.getUrl());
			fail("reply signed by another server taken");
		} catch (PkiException expected) {
		} finally {
			other.stop();
		}
	}

	/** The server's validation policy, built by ValPolResponseBuilder with a nextUpdate after thisUpdate. */
	@Test
	public void validationPolicyResponseCarriesNextUpdate() throws Exception {
		// The policy request is wrapped in a ContentInfo under ValPolRequest.OID and posted raw
		// with the SCVP validation-policy request media type.
		byte[] req = new ContentInfo(ValPolRequest.OID, new ValPolRequest(1, new byte[8]).getASN1Object())
				.getASN1Object().encode();
		byte[] resp = new SimpleHttp().postData(scvp.getUrl(), "application/scvp-vp-request", req, 0, req.length);
		// The reply is a SignedData whose encapsulated content is an OCTET STRING holding the DER
		// of the ValPolResponse.
		OctetString content = (OctetString) new SignedData(resp).getEncapContentInfo().getContent();
		ValPolResponse policy = ValPolResponse.decode(content.getValue());
		assertTrue(policy.getNextUpdate().after(policy.getThisUpdate()));
	}
}
