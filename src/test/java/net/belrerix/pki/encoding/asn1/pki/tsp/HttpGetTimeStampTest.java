/*
 * Runs the HTTP time stamp client against a local TSA server that is started once for the whole
 * class. One case sends a request, reads the reply's time, certificate and policy, and verifies
 * the token again on its own. A wrapped IHttp rewrites the outgoing request to show that a reply
 * for other data is refused. A separate check round-trips Accuracy through DER.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.stubs.StubCerts;
import net.belrerix.pki.stubs.TsaServer;

public class HttpGetTimeStampTest {

	private static TsaServer tsa;

	@BeforeClass
	public static void startTsa() throws Exception {
		tsa = new TsaServer(0);
		tsa.start();
	}

	@AfterClass
	public static void stopTsa() {
		tsa.stop();
	}

	/**
	 * Hash algorithm and data are set before getTimeStamp, which hashes the data into the
	 * request's message imprint.
	 */
	private static HttpGetTimeStamp client(byte[] data) throws PkiException {
		HttpGetTimeStamp ts = new HttpGetTimeStamp();
		ts.setHashAlgorithm(StubCerts.hashAlgorithm());
		ts.setData(data);
		return ts;
	}

	/** A time stamp from the TSA stand-in, checked by the client, then verified again from its token. */
	@Test
	public void getsAndVerifiesTimeStamp() throws Exception {
		HttpGetTimeStamp ts = client("hello".getBytes("UTF-8"));
		Date time = ts.getTimeStamp(tsa.getUrl());
		// The TSA uses its own clock, so the returned time is only required to be within 60000 ms
		// of local time.
		assertTrue(Math.abs(time.getTime() - System.currentTimeMillis()) < 60000);
		assertEquals(tsa.getCert(), ts.getTimeStampCert());
		assertEquals(TsaServer.DEFAULT_POLICY, ts.getTSTInfo().getPolicy());

		SignedData token = new SignedData(ts.getTimeStampToken());
		// Verifying the raw token with the TSA certificate checks it apart from the checks
		// getTimeStamp already made.
		assertTrue(TimeStampResp.verifyTimeStamp(token, new JCEVerifier(), new JCEHasher(), tsa.getCert()));
	}

	/** millis and micros are implicit [0] and [1]: read back from a built and from a decoded Accuracy. */
	@Test
	public void accuracyReadsTaggedMillisAndMicros() throws Exception {
		Accuracy built = new Accuracy(1, 500, 7);
		// The freshly built Accuracy and the one decoded from its own DER must give the same
		// millis and micros, so encoding and decoding agree on the tags.
		for (Accuracy a : new Accuracy[] { built, Accuracy.decode(built.getASN1Object().encode()) }) {
			assertEquals(500, a.getMillis());
			assertEquals(7, a.getMicros());
		}
	}

	/** The TSA is asked about other data (same nonce): the reply's imprint differs. */
	@Test(expected = MessageImprintMisMatchException.class)
	public void otherMessageImprintThrows() throws Exception {
		HttpGetTimeStamp ts = client("hello".getBytes("UTF-8"));
		ts.setHttpImplement(new IHttp() {
			private final SimpleHttp http = new SimpleHttp();

			public byte[] postData(String url, String contentType, byte[] data, int offset, int length)
					throws PkiException, IOException {
				// The real request's nonce and certReq are kept, so the nonce check passes and
				// only the imprint differs: it is the hash of the single byte 1, not of "hello".
				TimeStampReq req = TimeStampReq.decode(data);
				TimeStampReqBuilder other = new TimeStampReqBuilder();
				other.setMessageImprint(new MessageImprint(StubCerts.hashAlgorithm(),
						new JCEHasher().hash(StubCerts.hashAlgorithm(), new byte[] { 1 }, 0, 1)));
				other.setNonce(req.getNonce().toByteArray());
				other.setCertReq(req.isCertReq());
				byte[] changed = other.build().derEncode();
				return http.postData(url, contentType, changed, 0, changed.length);
			}

			// Only postData is altered; getData and getRespContentType go straight to SimpleHttp.
			public byte[] getData(String url) throws PkiException, IOException {
				return http.getData(url);
			}

			public String getRespContentType() throws PkiException {
				return http.getRespContentType();
			}
		});
		ts.getTimeStamp(tsa.getUrl());
	}
}
