/*
 * Exercises the "jce" Pki facade, which Pki.getInstance builds from a JSON string naming a PKCS12
 * keystore written to a temporary folder during the test. Each test makes fresh RSA keys and
 * certificates through StubCerts and stores them with password 123456. The JSON then passes the
 * file path, the aliases, and optional TSA, root-certificate and signed-data settings. Timestamp
 * tests start a local TsaServer before building the facade, since its URL goes into the config,
 * and stop it in a finally block. Results are checked by round trips through the same facade: sign
 * then verify, encrypt then decrypt, stamp then verify the stamp.
 */
package net.belrerix.pki.impl.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampReq;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampReqBuilder;
import net.belrerix.pki.global.ISignedDataDetachedSign;
import net.belrerix.pki.global.ISignedDataDetachedVerify;
import net.belrerix.pki.global.ISignedDataSign;
import net.belrerix.pki.global.ISignedDataVerify;
import net.belrerix.pki.global.IGetTimeStamp;
import net.belrerix.pki.global.Pki;
import net.belrerix.pki.global.X509Certificate;
import net.belrerix.pki.stubs.LoopbackServer;
import net.belrerix.pki.stubs.StubCerts;
import net.belrerix.pki.stubs.TsaServer;

public class JCEPkiTest {
	private static final byte[] DATA = "jce pki".getBytes();

	/**
	 * TemporaryFolder deletes the keystore files after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void jcePkiSignsEnvelopesHashesAndTimestamps() throws Exception {
		// a self-signed RSA certificate for signing and key encipherment, in a PKCS12 file
		KeyPair keys = StubCerts.newKeyPair();
		Extensions exts = new Extensions();
		exts.add(new Extension("2.5.29.15", true, new NamedBitStringExtension(new boolean[] { true, true, true })));
		// The certificate is signed with its own private key, so it is self-signed.
		net.belrerix.pki.encoding.asn1.pki.X509Certificate cert = StubCerts.issue(null, keys.getPrivate(), "CN=me", keys, exts);
		// KeyStore takes only JDK Certificate objects, so the library's DER is re-parsed by the
		// JDK factory.
		Certificate jceCert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.derEncode()));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The entry and the store share the password 123456, the only password the JSON passes.
		ks.setKeyEntry("me", keys.getPrivate(), "123456".toCharArray(), new Certificate[] { jceCert });
		File file = tmp.newFile("me.p12");
		FileOutputStream out = new FileOutputStream(file);
		ks.store(out, "123456".toCharArray());
		out.close();

		TsaServer tsa = new TsaServer(0);
		tsa.start();
		try {
			// Backslashes are doubled so that a Windows path stays a valid JSON string. The same
			// alias serves as both the encryption key and the signing key.
			String json = "{\"keystoreName\":\"" + file.getAbsolutePath().replace("\\", "\\\\")
					+ "\",\"keystoreType\":\"PKCS12\",\"keystorePwd\":\"123456\",\"keystoreEncAlias\":\"me\","
					+ "\"keystoreSignAlias\":\"me\",\"timestamp\":{\"tsa\":[{\"name\":\"stub\",\"url\":\"" + tsa.getUrl()
					+ "\",\"hashAlgo\":16384}]},\"envelopedData\":{\"encrypt\":{\"useSubjectKeyId\":false}}}";
			Pki pki = Pki.getInstance("jce", json);
			assertTrue(pki instanceof JCEPki);

			X509Certificate signCert = pki.getUserCert(Pki.USERCERT_TYPE_SIGN, null, null);
			X509Certificate decoded = pki.decodeCert(cert.derEncode());
			// A certificate taken from the keystore and one decoded from raw DER must agree on key
			// type.
			assertEquals(signCert.getPublicKeyType(), decoded.getPublicKeyType());
			// The digest OID given is SHA-256's, so the facade's hash must equal the JDK's.
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), pki.hash("2.16.840.1.101.3.4.2.1", DATA));
			assertEquals(16, pki.generateRandom(16).length);

			// false asks for attached content, which the next two checks confirm.
			byte[] attached = pki.signedDataSign(false, signCert, DATA);
			assertTrue(pki.isSignedData(attached));
			assertFalse(pki.isDetachedSignedData(attached));
			assertNotNull(pki.signedDataVerify(DATA, attached));

			// detached, in several steps
			ISignedDataDetachedSign sign = pki.getSignedDataDetachedSignObject(signCert);
			// Signing and verifying split DATA at different points (3 and 4), so the update
			// boundaries do not line up between the two sides.
			sign.detachedSignUpdate(DATA, 0, 3);
			sign.detachedSignUpdate(DATA, 3, DATA.length - 3);
			byte[] detached = sign.detachedSignFinal();
			assertTrue(pki.isDetachedSignedData(detached));
			ISignedDataDetachedVerify verify = pki.getSignedDataDetachedVerifyObject();
			// The signed data must be given to init before any content arrives.
			verify.detachedVerifyInit(detached, 0, detached.length);
			verify.detachedVerifyUpdate(DATA, 0, 4);
			verify.detachedVerifyUpdate(DATA, 4, DATA.length - 4);
			verify.detachedVerifyFinal();
			assertNotNull(verify.getSignCert());
			// The one-shot verify also accepts the detached form when the content is passed
			// alongside it.
			assertNotNull(pki.signedDataVerify(DATA, detached));

			// The encryption certificate comes from keystoreEncAlias, which here is the same key
			// pair as signing.
			byte[] enveloped = pki.envelopedDataEncrypt(pki.getUserCert(Pki.USERCERT_TYPE_ENCRYPT, null, null), DATA);
			assertArrayEquals(DATA, pki.envelopedDataDecrypt(enveloped));

			IGetTimeStamp ts = pki.getGetTimeStampObject();
			byte[] token = ts.getToken(DATA, 0, DATA.length);
			Date time = pki.verifyTimeStamp(DATA, token);
			// verifyTimeStamp returns the time inside the token, which must equal the time the
			// stamper object reports.
			assertEquals(ts.getTime(), time);
		} finally {
			tsa.stop();
		}
	}

	/** The JCE facade over a PKCS12 file holding a signing key certified by a new CA ("CN=ca"). */
	private Pki caIssuedPki(boolean rootInConfig, String extraJson) throws Exception {
		KeyPair caKeys = StubCerts.newKeyPair();
		KeyPair keys = StubCerts.newKeyPair();
		net.belrerix.pki.encoding.asn1.pki.X509Certificate ca = StubCerts.newCa("CN=ca", caKeys);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The stored chain lists the end-entity certificate first, then the CA.
		ks.setKeyEntry("me", keys.getPrivate(), "123456".toCharArray(), new Certificate[] {
				cf.generateCertificate(new ByteArrayInputStream(
						StubCerts.newEndEntity(ca, caKeys.getPrivate(), "CN=me", keys).derEncode())),
				cf.generateCertificate(new ByteArrayInputStream(ca.derEncode())) });
		File file = tmp.newFile();
		FileOutputStream out = new FileOutputStream(file);
		ks.store(out, "123456".toCharArray());
		out.close();
		// rootInConfig adds the CA certificate as a Base64 rootCert entry. extraJson is spliced in
		// before the closing brace, so it must be empty or start with a comma.
		return Pki.getInstance("jce", "{\"keystoreName\":\"" + file.getAbsolutePath().replace("\\", "\\\\")
				+ "\",\"keystoreType\":\"PKCS12\",\"keystorePwd\":\"123456\",\"keystoreSignAlias\":\"me\""
				+ (rootInConfig ? ",\"rootCert\":[\"" + Base64.getEncoder().encodeToString(ca.derEncode()) + "\"]" : "")
				+ extraJson + "}");
	}

	@Test
	public void signatureTimeStampIsWrittenIntoTheSignedData() throws Exception {
		TsaServer tsa = new TsaServer(0);
		tsa.start();
		try {
			Pki pki = caIssuedPki(false, ",\"timestamp\":{\"tsa\":[{\"name\":\"stub\",\"url\":\"" + tsa.getUrl()
					+ "\",\"hashAlgo\":16384}]}");
			ISignedDataSign sign = pki.getSignedDataSignObject(pki.getUserCert(Pki.USERCERT_TYPE_SIGN, null, null));
			sign.sign(DATA, 0, DATA.length);
			// attachSignatureTimeStamp fetches a token for the signature just made and returns the
			// signed data with that token embedded; sign() must be called first.
			byte[] stamped = sign.attachSignatureTimeStamp();
			ISignedDataVerify verify = pki.getSignedDataVerifyObject();
			verify.verify(stamped, 0, stamped.length);
			// The verifier must read the same time from the embedded token that the signer got.
			assertEquals(sign.getSignatureTimeStampTime(), verify.getSignatureTimeStampTime());
		} finally {
			tsa.stop();
		}
	}

	/** The TSA stand-in's reply to another request for the same data (another nonce) is not taken. */
	@Test(expected = PkiException.class)
	public void timeStampReplyForAnotherNonceIsRefused() throws Exception {
		final TsaServer tsa = new TsaServer(0);
		// This server sits between the facade and the real TSA. It decodes the facade's request,
		// rebuilds it with the same imprint and certReq flag but nonce {1}, forwards that to tsa,
		// and relays the reply, so the token answers a request the facade never made.
		LoopbackServer other = new LoopbackServer(0) {
			protected void handle(HttpExchange exchange) throws Exception {
				TimeStampReq req = TimeStampReq.decode(readBody(exchange));
				TimeStampReqBuilder builder = new TimeStampReqBuilder();
				builder.setMessageImprint(req.getMessageImprint());
				builder.setNonce(new byte[] { 1 });
				builder.setCertReq(req.isCertReq());
				byte[] body = builder.build().derEncode();
				reply(exchange, 200, "application/timestamp-reply",
						new SimpleHttp().postData(tsa.getUrl(), "application/timestamp-query", body, 0, body.length));
			}
		};
		// Both servers start before the facade is built; finally stops the proxy first, then the
		// TSA.
		tsa.start();
		other.start();
		try {
			// getToken must throw PkiException, which the test's expected clause catches.
			caIssuedPki(false, ",\"timestamp\":{\"tsa\":[{\"name\":\"stub\",\"url\":\"" + other.getUrl()
					+ "\",\"hashAlgo\":16384}]}").getGetTimeStampObject().getToken(DATA, 0, DATA.length);
		} finally {
			other.stop();
			tsa.stop();
		}
	}

	@Test
	public void signaturesMadeWithARootCertVerify() throws Exception {
		Pki pki = caIssuedPki(true, "");
		X509Certificate signCert = pki.getUserCert(Pki.USERCERT_TYPE_SIGN, null, null);
		// Both attached (false) and detached (true) signatures must verify when the CA is
		// configured as a root.
		for (boolean detached : new boolean[] { false, true }) {
			assertNotNull(pki.signedDataVerify(DATA, pki.signedDataSign(detached, signCert, DATA)));
		}
	}

	@Test
	public void sha224SigningCertificateIsAcceptedAsSha224() throws Exception {
		// Code 12288 is both the hash sign writes into the signing-certificate attribute and the
		// only one verify accepts, so verification must recognise what signing wrote.
		Pki pki = caIssuedPki(false, ",\"signedData\":{\"sign\":{\"hasSigningCertAttribute\":true,"
				+ "\"signingCertHashAlgo\":[[4,12288]]},\"verify\":{\"hasSigningCertAttribute\":true,"
				+ "\"acceptableSigningCertHashAlgo\":[12288]}}");
		assertNotNull(pki.signedDataVerify(DATA,
				pki.signedDataSign(false, pki.getUserCert(Pki.USERCERT_TYPE_SIGN, null, null), DATA)));
	}
}
