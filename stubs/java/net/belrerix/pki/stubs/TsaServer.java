package net.belrerix.pki.stubs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;

import com.sun.net.httpserver.HttpExchange;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.pki.PKIFreeText;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.tsp.PKIStatusInfo;
import net.belrerix.pki.encoding.asn1.pki.tsp.TSTInfoBuilder;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampReq;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampResp;

/**
 * Stand-in for an RFC 3161 time-stamping authority (TSA), for tests and local runs only; not part
 * of the library. Listens on 127.0.0.1; takes a POST of application/timestamp-query and answers
 * application/timestamp-reply. Each reply is built by the library's server-side classes
 * (TimeStampReq.decode, TSTInfoBuilder, SignedDataBuilder, TimeStampResp) from the request it
 * answers: its message imprint, nonce and policy, the current time and a new serial number, signed
 * SHA256withRSA with a key it makes (or is given) under a certificate with the critical
 * timeStamping extended key usage. A request it cannot read or a policy it does not offer gets the
 * status rejection.
 *
 * Run: java -cp target/classes:target/test-classes net.belrerix.pki.stubs.TsaServer [port]
 * (port also from -Dtsa.port, default 8318).
 */
public final class TsaServer extends LoopbackServer {

	/** The policy given to requests that ask for none. */
	public static final String DEFAULT_POLICY = "2.999.1";

	private final X509Certificate cert;
	private final PrivateKey key;
	private final ArrayList<String> policies = new ArrayList<String>();
	private long serial = 1;

	/** A TSA with a new key and a self-signed TSA certificate. */
	public TsaServer(int port) throws PkiException {
		this(port, null, null);
	}

	/** A TSA that signs with key under cert (both null: makes its own). */
	public TsaServer(int port, X509Certificate cert, PrivateKey key) throws PkiException {
		super(port);
		if (cert == null) {
			KeyPair keys = StubCerts.newKeyPair();
			cert = StubCerts.newEndEntity(null, null, "CN=Stub TSA,O=Stubs", keys, "1.3.6.1.5.5.7.3.8");
			key = keys.getPrivate();
		}
		this.cert = cert;
		this.key = key;
		policies.add(DEFAULT_POLICY);
	}

	/** Also accept requests for this policy. */
	public void addPolicy(String policy) {
		policies.add(policy);
	}

	public X509Certificate getCert() {
		return cert;
	}

	@Override
	protected void handle(HttpExchange exchange) throws Exception {
		if (!"POST".equals(exchange.getRequestMethod())
				|| !"application/timestamp-query".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
			reply(exchange, 400, "text/plain", "POST application/timestamp-query expected".getBytes("UTF-8"));
			return;
		}
		byte[] body = readBody(exchange);
		TimeStampResp resp;
		try {
			resp = new TimeStampResp(sign(TimeStampReq.decode(body)));
		} catch (PkiException e) {
			// rejection, failInfo badRequest (bit 2)
			PKIFreeText text = new PKIFreeText();
			text.addText(String.valueOf(e.getMessage()));
			resp = new TimeStampResp(new PKIStatusInfo(PKIStatusInfo.REJECTION, text,
					new BitString(new boolean[] { false, false, true })));
		}
		reply(exchange, 200, "application/timestamp-reply", resp.derEncode());
	}

	private SignedData sign(TimeStampReq req) throws PkiException {
		TSTInfoBuilder tst = new TSTInfoBuilder();
		tst.setPolicy(DEFAULT_POLICY);
		tst.setTimeStampReq(req, policies);
		tst.setSerialNumber(BigInteger.valueOf(nextSerial()));
		tst.setTime(new Date());
		tst.setTsaCert(cert);

		return StubCerts.signedData(cert, key, TimeStampResp.TSTINFO_OID, tst.build().derEncode(), req.isCertReq());
	}

	/**
	 * Serials restart at 1 in every instance, and each instance built without a certificate is
	 * named CN=Stub TSA,O=Stubs, so serials repeat under one TSA name. RFC 3161 requires TSA name
	 * and serial to identify a unique token.
	 */
	private synchronized long nextSerial() {
		return serial++;
	}

	public static void main(String[] args) throws Exception {
		runForever(new TsaServer(port(args, "tsa.port", 8318)), "Stub TSA");
	}
}
