/*
 * Serves one request at a time, since handle is synchronized, and does less than a full RFC 5055
 * server. It accepts only certificates given by value and follows at most ten certificates. Its
 * path check covers only names, signatures, validity periods and the status in CRLs handed to
 * addCRL.
 */
package net.belrerix.pki.stubs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import com.sun.net.httpserver.HttpExchange;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.CRLEntries;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.ContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.scvp.CVRequest;
import net.belrerix.pki.encoding.asn1.pki.scvp.CVResponse;
import net.belrerix.pki.encoding.asn1.pki.scvp.CVResponseBuilder;
import net.belrerix.pki.encoding.asn1.pki.scvp.CertBundle;
import net.belrerix.pki.encoding.asn1.pki.scvp.CertChecks;
import net.belrerix.pki.encoding.asn1.pki.scvp.CertReply;
import net.belrerix.pki.encoding.asn1.pki.scvp.CertReplyBuilder;
import net.belrerix.pki.encoding.asn1.pki.scvp.PKCReference;
import net.belrerix.pki.encoding.asn1.pki.scvp.PKCReferences;
import net.belrerix.pki.encoding.asn1.pki.scvp.Query;
import net.belrerix.pki.encoding.asn1.pki.scvp.ResponseFlags;
import net.belrerix.pki.encoding.asn1.pki.scvp.ResponseStatus;
import net.belrerix.pki.encoding.asn1.pki.scvp.RevInfoWantBack;
import net.belrerix.pki.encoding.asn1.pki.scvp.RevocationInfo;
import net.belrerix.pki.encoding.asn1.pki.scvp.RevocationInfos;
import net.belrerix.pki.encoding.asn1.pki.scvp.ValPolRequest;
import net.belrerix.pki.encoding.asn1.pki.scvp.ValPolResponseBuilder;
import net.belrerix.pki.encoding.asn1.pki.scvp.ValidationAlg;
import net.belrerix.pki.encoding.asn1.pki.scvp.ValidationPolRef;
import net.belrerix.pki.encoding.asn1.pki.scvp.ValidationPolicy;
import net.belrerix.pki.encoding.asn1.pki.scvp.ValidationPolicyBuilder;
import net.belrerix.pki.encoding.asn1.pki.scvp.WantBack;

/**
 * Stand-in for an RFC 5055 SCVP server, for tests and local runs only; not part of the library.
 * Listens on 127.0.0.1. A POST of application/scvp-cv-request (a CVRequest in a ContentInfo, or
 * in a SignedData whose signature it checks) is answered application/scvp-cv-response; a POST of
 * application/scvp-vp-request (ValPolRequest) is answered application/scvp-vp-response. Replies
 * are built with the library's CertReplyBuilder, CVResponseBuilder and ValPolResponseBuilder and,
 * unless the request turns protectResponse off, signed in a SignedData, SHA256withRSA, with a key
 * it makes (or is given) under a certificate with the critical scvpServer extended key usage.
 *
 * For each queried certificate it builds the path to one of its trust anchors through the CA
 * certificates it knows and those the query brings, checks every signature and validity period
 * at the validation time (checks 1.3.6.1.5.5.7.17.2/.3), and, for status-checked paths
 * (17.3), the serial numbers against the CRLs it is given (a certificate with no CRL of its
 * issuer fails). It sends back the path (want-back 18.1, from the certificate to the anchor) and
 * the CRLs of the path's issuers (18.2).
 */
public final class ScvpServer extends LoopbackServer {

	private static final String CV_RESPONSE_OID = "1.2.840.113549.1.9.16.1.11";

	private final X509Certificate cert;
	private final PrivateKey key;
	private final ArrayList<X509Certificate> anchors = new ArrayList<X509Certificate>();
	private final ArrayList<X509Certificate> caCerts = new ArrayList<X509Certificate>();
	private final ArrayList<X509CRL> crls = new ArrayList<X509CRL>();

	/** A server with a new key and self-signed certificate, trusting the given anchors. */
	public ScvpServer(int port, X509Certificate... trustAnchors) throws PkiException {
		this(port, null, null, trustAnchors);
	}

	/** A server signing with key under cert (both null: makes its own), trusting the anchors. */
	public ScvpServer(int port, X509Certificate cert, PrivateKey key, X509Certificate... trustAnchors)
			throws PkiException {
		super(port);
		if (cert == null) {
			KeyPair keys = StubCerts.newKeyPair();
			cert = StubCerts.newEndEntity(null, null, "CN=Stub SCVP server,O=Stubs", keys, "1.3.6.1.5.5.7.3.15");
			key = keys.getPrivate();
		}
		this.cert = cert;
		this.key = key;
		anchors.addAll(Arrays.asList(trustAnchors));
	}

	public X509Certificate getCert() {
		return cert;
	}

	/** An intermediate CA certificate for building paths. */
	public synchronized void addCACert(X509Certificate caCert) {
		caCerts.add(caCert);
	}

	/** A CRL for status checks. */
	public synchronized void addCRL(X509CRL crl) {
		crls.add(crl);
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws Exception {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, "text/plain", new byte[0]);
		} else if ("application/scvp-cv-request".equals(type)) {
			reply(exchange, 200, "application/scvp-cv-response", answerCV(readBody(exchange)));
		} else if ("application/scvp-vp-request".equals(type)) {
			reply(exchange, 200, "application/scvp-vp-response", answerVP(readBody(exchange)));
		} else {
			reply(exchange, 400, "text/plain", "SCVP request expected".getBytes("UTF-8"));
		}
	}

	private byte[] answerCV(byte[] body) throws PkiException {
		CVResponseBuilder resp = CVResponseBuilder.getInstance().setCvResponseVersion(1).setServerConfigurationID(1)
				.setProducedAt(new Date());
		CVRequest req;
		try {
			req = readRequest(body);
		} catch (PkiException e) {
			return sign(CV_RESPONSE_OID,
					resp.setResponseStatus(ResponseStatus.UNABLE_TO_DECODE, e.getMessage()).build().getASN1Object().encode());
		}
		if (req == null) {
			return sign(CV_RESPONSE_OID,
					resp.setResponseStatus(ResponseStatus.BAD_SIGNATURE_OR_MAC, null).build().getASN1Object().encode());
		}
		Query query = req.getQuery();
		ValidationPolicy policy = query.getValidationPolicy();
		resp.setResponseStatus(ResponseStatus.OKAY, null).setRespValidationPolicy(policy).setRespNonce(req.getRequestNonce());
		Date time = query.getValidationTime() == null ? new Date() : query.getValidationTime();
		CertChecks checks = query.getChecks();
		WantBack wantBack = query.getWantBack();
		PKCReferences refs = query.getQueriedCerts().getPkcRefs();
		for (int i = 0; i < refs.size(); i++) {
			resp.addCertReply(reply(refs.get(i), query, checks, wantBack, time));
		}
		CVResponse built = resp.build();
		ResponseFlags flags = query.getResponseFlags();
		if (flags != null && !flags.getProtectResponse()) {
			return new ContentInfo(CV_RESPONSE_OID, built.getASN1Object()).getASN1Object().encode();
		}
		return sign(CV_RESPONSE_OID, built.getASN1Object().encode());
	}

	/** The CVRequest, or null when its signature does not verify. */
	private CVRequest readRequest(byte[] body) throws PkiException {
		ContentInfo contentInfo = ContentInfo.decode(body);
		if (ContentInfo.SIGNED_DATA_OID.equals(contentInfo.getContentType())) {
			SignedData signed = new SignedData(body);
			if (!signed.verify(0, new JCEVerifier(), new JCEHasher())) {
				return null;
			}
			return CVRequest.decode(signed.getEncapContentInfo().getTbs());
		}
		if (!CVRequest.OID.equals(contentInfo.getContentType())) {
			throw new PkiException("not a CVRequest");
		}
		return new CVRequest((Sequence) contentInfo.getContent().to(CVRequest.getASN1Type()));
	}

	private CertReply reply(PKCReference ref, Query query, CertChecks checks, WantBack wantBack, Date time)
			throws PkiException {
		CertReplyBuilder reply = CertReplyBuilder.getInstance().setReplyValTime(time);
		// RFC 5055 also lets a PKCReference be a pkcRef, an SCVPCertID that identifies the
		// certificate without carrying it. Here any reference that is not a whole certificate gets
		// MALFORMED_PKC.
		if (ref.getType() != PKCReference.CERT_TYPE) {
			return reply.setCert(ref).setReplyStatus(CertReply.MALFORMED_PKC).build();
		}
		X509Certificate target = ref.getCert();
		reply.setCert(target);
		ArrayList<X509Certificate> known = new ArrayList<X509Certificate>(caCerts);
		CertBundle extra = query.getIntermediateCerts();
		for (int i = 0; extra != null && i < extra.size(); i++) {
			known.add(extra.get(i));
		}
		ArrayList<X509Certificate> path = buildPath(target, known);
		int status = CertReply.SUCCESS;
		String error = null;
		ArrayList<X509CRL> used = new ArrayList<X509CRL>();
		boolean statusChecked = has(checks, CertChecks.BUILD_STATUS_CHECKED_PKC_PATH);
		boolean validate = statusChecked || has(checks, CertChecks.BUILD_VALID_PKC_PATH);
		boolean revInfo = statusChecked || has(wantBack, WantBack.PKC_REVOCATION_INFO);
		if (path == null) {
			status = CertReply.CERT_PATH_CONSTRUCT_FAIL;
			error = CertReply.BVAE_NO_VALID_CERT_PATH;
		} else {
			for (int i = 0; i < path.size(); i++) {
				X509Certificate c = path.get(i);
				boolean revoked = i + 1 < path.size() && revInfo && isRevoked(c, path.get(i + 1), time, used);
				if (!validate || error != null) {
					continue;
				}
				if (time.before(c.getNotBefore())) {
					error = CertReply.BVAE_NOT_YET_VALID;
				} else if (time.after(c.getNotAfter())) {
					error = CertReply.BVAE_EXPIRED;
				} else if (statusChecked && revoked) {
					error = CertReply.BVAE_REVOKED;
				}
			}
			if (error != null) {
				status = CertReply.CERT_PATH_NOT_VALID;
			}
		}
		if (error != null) {
			reply.addvalidationError(error);
		}
		for (int i = 0; checks != null && i < checks.size(); i++) {
			// Each requested check gets the same status, 0 when the whole reply is SUCCESS and 1
			// otherwise. This includes a check this server does not carry out, which is not given
			// a result of its own.
			reply.addReplyCheck(checks.get(i), status == CertReply.SUCCESS ? 0 : 1);
		}
		if (path != null && has(wantBack, WantBack.PKC_BEST_CERT_PATH)) {
			CertBundle bundle = new CertBundle(path.get(0));
			for (int i = 1; i < path.size(); i++) {
				bundle.add(path.get(i));
			}
			reply.addReplyWantBack(WantBack.PKC_BEST_CERT_PATH, bundle.getASN1Object().encode());
		}
		if (!used.isEmpty() && has(wantBack, WantBack.PKC_REVOCATION_INFO)) {
			RevocationInfos infos = new RevocationInfos(RevocationInfo.NewCRL(used.get(0)));
			for (int i = 1; i < used.size(); i++) {
				infos.add(RevocationInfo.NewCRL(used.get(i)));
			}
			reply.addReplyWantBack(WantBack.PKC_REVOCATION_INFO, new RevInfoWantBack(infos, null).getASN1Object().encode());
		}
		return reply.setReplyStatus(status).build();
	}

	/** The path from target to a trust anchor, or null when there is none. */
	private ArrayList<X509Certificate> buildPath(X509Certificate target, ArrayList<X509Certificate> known)
			throws PkiException {
		ArrayList<X509Certificate> path = new ArrayList<X509Certificate>();
		path.add(target);
		X509Certificate current = target;
		// The loop ends once path holds ten certificates, so the longest path returned is nine
		// certificates plus the anchor. A longer chain is reported as no valid path, although RFC
		// 5055 sets no such limit.
		while (path.size() < 10) {
			for (X509Certificate anchor : anchors) {
				if (anchor.equals(current) || issued(anchor, current)) {
					if (!anchor.equals(current)) {
						path.add(anchor);
					}
					return path;
				}
			}
			X509Certificate next = null;
			for (X509Certificate ca : known) {
				if (!path.contains(ca) && issued(ca, current)) {
					next = ca;
					break;
				}
			}
			if (next == null) {
				return null;
			}
			path.add(next);
			current = next;
		}
		return null;
	}

	private static boolean issued(X509Certificate issuer, X509Certificate cert) throws PkiException {
		// Only the issuer name and the signature link two certificates here. The basic
		// constraints, key usage, name constraints and policy checks of RFC 5280 path validation
		// are not made.
		return Arrays.equals(issuer.getSubject().getASN1Object().encode(), cert.getIssuer().getASN1Object().encode())
				&& cert.verifySignature(new JCEVerifier(), issuer.getSubjectPublicKeyInfo().getPublicKey());
	}

	/** Looks cert up in a CRL of issuer current at time; no such CRL counts as revoked. */
	private boolean isRevoked(X509Certificate cert, X509Certificate issuer, Date time, ArrayList<X509CRL> used)
			throws PkiException {
		byte[] issuerName = issuer.getSubject().getASN1Object().encode();
		for (X509CRL crl : crls) {
			if (!Arrays.equals(issuerName, crl.getIssuer().getASN1Object().encode())
					|| !crl.verifySignature(new JCEVerifier(), issuer.getSubjectPublicKeyInfo().getPublicKey())
					|| crl.getThisUpdate().after(time)) {
				continue;
			}
			used.add(crl);
			BigInteger serial = new BigInteger(cert.getSerialNumber());
			CRLEntries entries = crl.getCRLEntries();
			for (int i = 0; entries != null && i < entries.size(); i++) {
				if (serial.equals(new BigInteger(entries.get(i).getSerialNumber()))
						&& !entries.get(i).getRevocationDate().after(time)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	private static boolean has(CertChecks checks, String oid) {
		for (int i = 0; checks != null && i < checks.size(); i++) {
			if (checks.get(i).equals(oid)) {
				return true;
			}
		}
		return false;
	}

	private static boolean has(WantBack wantBack, String oid) {
		for (int i = 0; wantBack != null && i < wantBack.size(); i++) {
			if (wantBack.get(i).equals(oid)) {
				return true;
			}
		}
		return false;
	}

	private byte[] answerVP(byte[] body) throws PkiException {
		ContentInfo contentInfo = ContentInfo.decode(body);
		if (!ValPolRequest.OID.equals(contentInfo.getContentType())) {
			throw new PkiException("not a ValPolRequest");
		}
		ValPolRequest req = new ValPolRequest((Sequence) contentInfo.getContent().to(ValPolRequest.getASN1Type()));
		ValidationPolicy policy = ValidationPolicyBuilder.getInstance()
				.setValidationPolRef(ValidationPolRef.newDefaultValPolicy()).build();
		ValPolResponseBuilder resp = ValPolResponseBuilder.getInstance().setVpResponseVersion(1)
				.setMaxCVRequestVersion(1).setMaxVPRequestVersion(1).setServerConfigurationID(1)
				.setThisUpdate(new Date()).setNextUpdate(new Date(System.currentTimeMillis() + 86400000L))
				.addSupportedCheck(CertChecks.BUILD_PKC_PATH).addSupportedCheck(CertChecks.BUILD_VALID_PKC_PATH)
				.addSupportedCheck(CertChecks.BUILD_STATUS_CHECKED_PKC_PATH)
				.addSupportedWantBack(WantBack.PKC_BEST_CERT_PATH).addSupportedWantBack(WantBack.PKC_REVOCATION_INFO)
				.addValidationPolicy(ValidationPolRef.DEFAULT_VAL_POLICY).addValidationAlg(ValidationAlg.BASIC_VAL_ALG)
				.addAuthPolicy("2.999.2").setResponseTypes(2).setDefaultPolicyValues(policy)
				// revocationInfoTypes: fullCRLs (bit 0)
				.setRevocationInfoTypes(new BitString(new boolean[] { true }))
				.addSignatureGenerationAlgo(StubCerts.signAlgorithm())
				.addSignatureVerificationAlgo(StubCerts.signAlgorithm())
				.addHashAlgorithm(StubCerts.SHA256_OID);
		if (req.getRequestNonce() != null) {
			resp.setRequestNonce(req.getRequestNonce());
		}
		return sign("1.2.840.113549.1.9.16.1.13", resp.build().getASN1Object().encode());
	}

	/** The content in a SignedData signed by this server, with a SigningCertificateV2 attribute. */
	private byte[] sign(String contentType, byte[] content) throws PkiException {
		return StubCerts.signedData(cert, key, contentType, content, true).encode(true);
	}
}
