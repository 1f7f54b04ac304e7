package net.belrerix.pki.encoding.asn1.pki.cmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.CertificationRequestBuilder;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509CRLBuilder;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.tsp.PKIStatusInfo;
import net.belrerix.pki.stubs.StubCerts;

public class PKIMessagesTest {

	private static KeyPair keys;
	private static X509Certificate cert;
	private static SubjectPublicKeyInfo spki;

	@BeforeClass
	public static void makeCert() throws Exception {
		keys = StubCerts.newKeyPair();
		cert = StubCerts.newCa("CN=CMP Test CA", keys);
		spki = SubjectPublicKeyInfo.decode(keys.getPublic().getEncoded());
	}

	/** A CertRequest {certReqId 1, certTemplate {subject, publicKey}}. */
	private static Sequence certRequest() throws Exception {
		Sequence req = new Sequence((SequenceType) ASN1TypeManager.getInstance().get("CertRequest"));
		req.add(new net.belrerix.pki.encoding.asn1.Integer(1));
		req.add(new CertTemplate(StubCerts.name("CN=Requester"), spki).getASN1Object());
		return req;
	}

	private static CertRepMessage certRepMessage(CAPubs caPubs) throws Exception {
		CertResponses responses = new CertResponses();
		responses.add(BigInteger.ONE, new PKIStatusInfo(PKIStatusInfo.GRANTED, null, null),
				new CertifiedKeyPair(CertOrEncCert.NewCertificate(cert), null), null);
		return new CertRepMessage(caPubs, responses);
	}

	/**
	 * One message of every body type PKIBody offers, with a header, in PKIMessages: encoded,
	 * decoded back, each body reports its type and parses through its getter; ProtectedPart too.
	 */
	@Test
	public void everyBodyTypeRoundTrips() throws Exception {
		Sequence certReqMsg = new Sequence((SequenceType) ASN1TypeManager.getInstance().get("CertReqMsg"));
		certReqMsg.add(certRequest());
		certReqMsg.add(ProofOfPossession.NewKeyEncipherment(POPOPrivKey.NewThisMessage(new BitString(0, new byte[] { 5 })))
				.getASN1Object());
		CertReqMessages reqs = new CertReqMessages(certReqMsg);
		CertRepMessage rep = certRepMessage(null);
		CertificationRequestBuilder p10 = new CertificationRequestBuilder();
		p10.setSubject(StubCerts.name("CN=P10"));
		p10.setSubjectPublicKeyInfo(spki);
		POPODecKeyChallContent chall = new POPODecKeyChallContent();
		chall.add(null, new byte[] { 1 }, new byte[] { 2 });
		POPODecKeyRespContent resp = new POPODecKeyRespContent();
		resp.add(BigInteger.TEN);
		PKIStatusInfo granted = new PKIStatusInfo(PKIStatusInfo.GRANTED, null, null);
		RevReqContent rr = new RevReqContent();
		rr.add(new CertTemplate(cert.getSubject(), null), null);
		CertId certId = new CertId(GeneralName.NewDirectoryName(cert.getSubject()), cert.getSerialNumber());
		X509CRLBuilder crl = new X509CRLBuilder(cert);
		crl.setThisUpdate(new Date());
		crl.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		CRLAnnContent crls = new CRLAnnContent();
		crls.add(crl.sign(new JCESigner(keys.getPrivate()), StubCerts.signAlgorithm()));
		InfoTypeAndValues info = new InfoTypeAndValues();
		info.add(new InfoTypeAndValue("1.3.6.1.5.5.7.4.1", null));
		CertConfirmContent conf = new CertConfirmContent();
		conf.add(new CertStatus(new byte[20], BigInteger.ONE, granted));
		PollReqContent pollReq = new PollReqContent();
		pollReq.add(new byte[] { 1 });
		PollRepContent pollRep = new PollRepContent();
		pollRep.add(new PollRepContentItem(new byte[] { 1 }, 60, null));
		PKIHeader header = new PKIHeader(2, GeneralName.NewDirectoryName(cert.getSubject()),
				GeneralName.NewDirectoryName(StubCerts.name("CN=CA")), new Date(), null, null, null,
				new byte[] { 7 }, null, null, null, null);
		PKIMessages inner = new PKIMessages(header, PKIBody.NewPkiconf(), null);

		PKIBody[] bodies = { PKIBody.NewIr(reqs), PKIBody.NewIp(rep), PKIBody.NewCr(reqs), PKIBody.NewCp(rep),
				PKIBody.NewP10cr(p10.sign(new JCESigner(keys.getPrivate()), StubCerts.signAlgorithm())),
				PKIBody.NewPopdecc(chall), PKIBody.NewPopdecr(resp), PKIBody.NewKur(reqs), PKIBody.NewKup(rep),
				PKIBody.NewKrr(reqs), PKIBody.NewKrp(new KeyRecRepContent(granted, cert, null, null)),
				PKIBody.NewRr(rr), PKIBody.NewRp(new RevRepContent(Arrays.asList(granted), Arrays.asList(certId), null)),
				PKIBody.NewCcr(reqs), PKIBody.NewCcp(rep), PKIBody.NewCkuann(new CAKeyUpdAnnContent(cert, cert, cert)),
				PKIBody.NewCann(cert), PKIBody.NewRann(new RevAnnContent(0, certId, new Date(), new Date(), null)),
				PKIBody.NewCrlann(crls), PKIBody.NewPkiconf(), PKIBody.NewNested(inner), PKIBody.NewGenm(info),
				PKIBody.NewGenp(info), PKIBody.NewError(new ErrorMsgContent(granted, 1, null)),
				PKIBody.NewCertConf(conf), PKIBody.NewPollReq(pollReq), PKIBody.NewPollRep(pollRep) };
		String[] getters = { "Ir", "Ip", "Cr", "Cp", "P10cr", "Popdecc", "Popdecr", "Kur", "Kup", "Krr", "Krp", "Rr",
				"Rp", "Ccr", "Ccp", "Ckuann", "Cann", "Rann", "Crlann", null, "Nested", "Genm", "Genp", "Error",
				"CertConf", "PollReq", "PollRep" };

		PKIMessages msgs = new PKIMessages(header, bodies[0], new byte[] { 9 });
		for (int i = 1; i < bodies.length; i++) {
			msgs.add(header, bodies[i], null);
		}
		PKIMessages back = PKIMessages.decode(msgs.getASN1Object().encode());
		assertEquals(bodies.length, back.size());
		for (int i = 0; i < bodies.length; i++) {
			PKIBody body = back.getBody(i);
			assertEquals(i, body.getType());
			assertArrayEquals(bodies[i].getASN1Object().encode(), body.getASN1Object().encode());
			if (getters[i] != null) {
				assertNotNull(getters[i], PKIBody.class.getMethod("get" + getters[i]).invoke(body));
			}
			assertArrayEquals(new byte[] { 7 }, back.getHeader(i).getTransactionID());
		}
		Sequence msg = back.getBody(0).getIr().get(0);
		POPOPrivKey popo = ProofOfPossession.decode(msg.get(1).encode()).getKeyEncipherment();
		assertArrayEquals(new byte[] { 5 }, popo.getThisMessage().getValue());
		ProtectedPart part = ProtectedPart.decode(new ProtectedPart(header, bodies[26]).getASN1Object().encode());
		assertEquals(PKIBody.POLLREP_TYPE, part.getBody().getType());
		assertEquals(60, part.getBody().getPollRep().get(0).getCheckAfter());
	}

	/** caPubs is [1] in CertRepMessage; the certified key pair carries an encrypted private key. */
	@Test
	public void certRepMessageWithCaPubsRoundTrips() throws Exception {
		AlgorithmIdentifier aes = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.2");
		EncryptedValue key = new EncryptedValue(null, aes, new byte[] { 1, 2 }, StubCerts.signAlgorithm(), null,
				new byte[] { 3, 4, 5 });
		CertResponses responses = new CertResponses();
		responses.add(BigInteger.ONE, new PKIStatusInfo(PKIStatusInfo.GRANTED, null, null),
				new CertifiedKeyPair(CertOrEncCert.NewCertificate(cert), key), null);
		CertRepMessage back = CertRepMessage.decode(new CertRepMessage(new CAPubs(cert), responses).getASN1Object().encode());
		assertEquals(cert, back.getCAPubs().get(0));
		assertEquals(BigInteger.ONE, back.getResponse().getCertReqId(0));
		CertifiedKeyPair pair = back.getResponse().getCertifiedKeyPair(0);
		assertEquals(cert, pair.getCertOrEncCert().getCertificate());
		assertEquals("2.16.840.1.101.3.4.1.2", pair.getPrivateKey().getSymmAlg().getOid());
		assertEquals(StubCerts.SHA256_WITH_RSA_OID, pair.getPrivateKey().getKeyAlg().getOid());
		assertArrayEquals(new byte[] { 3, 4, 5 }, pair.getPrivateKey().getEncValue());
	}

	/** Without poposkInput the proof-of-possession signature covers the DER of the CertRequest. */
	@Test
	public void popoSignatureOverCertRequestVerifies() throws Exception {
		Sequence req = certRequest();
		byte[] tbs = req.encode();
		byte[] signature = new JCESigner(keys.getPrivate()).sign(StubCerts.signAlgorithm(), tbs, 0, tbs.length);
		ProofOfPossession popo = ProofOfPossession.decode(ProofOfPossession
				.NewSignature(new POPOSigningKey(null, StubCerts.signAlgorithm(), signature)).getASN1Object().encode());
		assertTrue(popo.getSignature().verify(req, new JCEVerifier()));
	}
}
