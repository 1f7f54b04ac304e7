package net.belrerix.pki.stubs;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.PrivateKey;
import java.util.Date;
import java.util.HashMap;

import com.sun.net.httpserver.HttpExchange;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.ocsp.BasicOCSPResponseBuilder;
import net.belrerix.pki.encoding.asn1.pki.ocsp.CertID;
import net.belrerix.pki.encoding.asn1.pki.ocsp.CertStatus;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPRequest;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;
import net.belrerix.pki.encoding.asn1.pki.ocsp.RequestList;
import net.belrerix.pki.encoding.asn1.pki.ocsp.ResponderID;
import net.belrerix.pki.encoding.asn1.pki.ocsp.Responses;
import net.belrerix.pki.encoding.asn1.pki.ocsp.RevokedInfo;
import net.belrerix.pki.encoding.asn1.pki.ocsp.SingleResponse;

/**
 * Stand-in for an RFC 6960 OCSP responder of one CA, for tests and local runs only; not part of
 * the library. Listens on 127.0.0.1; takes a POST of application/ocsp-request or a GET of
 * /{url-encoded base64 request} and answers application/ocsp-response. Each reply is built by the
 * library's server-side classes (OCSPRequest.decode, SingleResponse, CertStatus.NewGood/NewRevoked,
 * BasicOCSPResponseBuilder, OCSPResponse.NewBasicOCSPResponse): for every certificate asked about,
 * revoked (with the time and reason given to revoke()) or good when the CA issued it, unknown
 * when it names another issuer; the request's nonce is echoed. The CA itself signs the replies,
 * SHA256withRSA, with the key it is given.
 */
public final class OcspResponder extends LoopbackServer {

	private static final String NONCE_OID = "1.3.6.1.5.5.7.48.1.2";

	private final X509Certificate caCert;
	private final PrivateKey caKey;
	private final HashMap<BigInteger, RevokedInfo> revoked = new HashMap<BigInteger, RevokedInfo>();

	/** A responder for caCert, signing with caKey. */
	public OcspResponder(int port, X509Certificate caCert, PrivateKey caKey) throws PkiException {
		super(port);
		this.caCert = caCert;
		this.caKey = caKey;
	}

	/** From now on the certificate with this serial number reads as revoked (reason -1: none). */
	public synchronized void revoke(BigInteger serialNumber, Date time, int reason) throws PkiException {
		revoked.put(serialNumber, new RevokedInfo(time, reason));
	}

	@Override
	protected void handle(HttpExchange exchange) throws Exception {
		byte[] req;
		if ("POST".equals(exchange.getRequestMethod())) {
			if (!"application/ocsp-request".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
				reply(exchange, 400, "text/plain", "application/ocsp-request expected".getBytes("UTF-8"));
				return;
			}
			req = readBody(exchange);
		} else {
			String path = exchange.getRequestURI().getRawPath();
			// only %XX escapes are decoded: a '+' of the base64 stays a '+'
			String encoded = path.substring(path.lastIndexOf('/') + 1).replace("+", "%2B");
			req = Base64.decode(false, URLDecoder.decode(encoded, "UTF-8"));
		}
		OCSPResponse resp;
		try {
			resp = answer(OCSPRequest.decode(req));
		} catch (PkiException e) {
			resp = OCSPResponse.NewErrorResponse(OCSPResponse.MALFORMEDREQUEST);
		}
		reply(exchange, 200, "application/ocsp-response", resp.derEncode());
	}

	private OCSPResponse answer(OCSPRequest req) throws PkiException {
		JCEHasher hasher = new JCEHasher();
		Date now = new Date();
		Responses responses = new Responses();
		RequestList list = req.getRequestList();
		for (int i = 0; i < list.size(); i++) {
			CertID id = list.get(i).getReqCert();
			CertID ours = CertID.CreateCertID(hasher, id.getHashAlgorithm(), caCert, id.getSerialNumber());
			CertStatus status;
			if (!ours.match(id)) {
				status = CertStatus.NewUnknown();
			} else {
				RevokedInfo info = revokedInfo(new BigInteger(id.getSerialNumber()));
				status = info == null ? CertStatus.NewGood() : CertStatus.NewRevoked(info);
			}
			responses.add(new SingleResponse(id, status, now, new Date(now.getTime() + 3600000L), null));
		}
		BasicOCSPResponseBuilder builder = new BasicOCSPResponseBuilder();
		builder.setResponderID(ResponderID.NewName(caCert.getSubject()));
		builder.setProducedAt(now);
		builder.setResponses(responses);
		Extensions reqExts = req.getExtensions();
		Extension nonce = reqExts == null ? null : reqExts.get(NONCE_OID);
		if (nonce != null) {
			Extensions exts = new Extensions();
			exts.add(nonce);
			builder.setExtensions(exts);
		}
		builder.addCert(caCert);
		return OCSPResponse.NewBasicOCSPResponse(builder.sign(new JCESigner(caKey), StubCerts.signAlgorithm()));
	}

	private synchronized RevokedInfo revokedInfo(BigInteger serialNumber) {
		return revoked.get(serialNumber);
	}
}
