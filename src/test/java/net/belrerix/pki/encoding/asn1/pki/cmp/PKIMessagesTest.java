/*
 * Round-trips CMP messages through DER and checks the fields that come back. Inner structures are
 * built as generic Sequence or SequenceOf values, typed by name from the shared type manager, then
 * wrapped in the message classes, encoded, decoded and read through the typed getters. The first
 * test also verifies a signature proof of possession against the decoded request.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.util.Date;

import org.junit.Test;

import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.tsp.PKIStatusInfo;
import net.belrerix.pki.stubs.StubCerts;

public class PKIMessagesTest {

	private static final ASN1TypeManager types = ASN1TypeManager.getInstance();

	/**
	 * An ir message {header, body} as ProtectedPart: encoded, decoded back, the body reports its
	 * type and the proof-of-possession signature, made over the DER of the CertRequest, verifies.
	 */
	@Test
	public void irMessageRoundTrips() throws Exception {
		KeyPair keys = StubCerts.newKeyPair();
		Sequence template = new Sequence((SequenceType) types.get("CertTemplate"));
		// Context tag 5 carries the subject name and tag 6 the subject public key, which is taken
		// from the JDK key's X.509 encoding.
		template.add(new TaggedValue(128, 5, false, StubCerts.name("CN=Requester").getASN1Object()));
		template.add(new TaggedValue(128, 6, true, SubjectPublicKeyInfo.decode(keys.getPublic().getEncoded()).getASN1Object()));
		Sequence req = new Sequence((SequenceType) types.get("CertRequest"));
		req.add(new net.belrerix.pki.encoding.asn1.Integer(1));
		req.add(template);
		// The POP signature covers exactly these DER bytes, so the decoded request must re-encode
		// to the same bytes for the final verify to pass.
		byte[] tbs = req.encode();
		byte[] signature = new JCESigner(keys.getPrivate()).sign(StubCerts.signAlgorithm(), tbs, 0, tbs.length);
		Sequence certReqMsg = new Sequence((SequenceType) types.get("CertReqMsg"));
		certReqMsg.add(req);
		// With no poposkInput (null), the signature stands over the CertRequest itself.
		certReqMsg.add(ProofOfPossession.NewSignature(new POPOSigningKey(null, StubCerts.signAlgorithm(), signature)).getASN1Object());
		SequenceOf reqs = new SequenceOf((SequenceOfType) types.get("CertReqMessages"));
		reqs.add(certReqMsg);
		// The one-byte array is the transaction ID that is read back below; the optional fields
		// left null are omitted from the header.
		PKIHeader header = new PKIHeader(2, GeneralName.NewDirectoryName(StubCerts.name("CN=Requester")),
				GeneralName.NewDirectoryName(StubCerts.name("CN=CA")), new Date(), null, null, null,
				new byte[] { 7 }, null, null, null, null);

		ProtectedPart back = ProtectedPart.decode(new ProtectedPart(header, PKIBody.NewIr(new CertReqMessages(reqs))).getASN1Object().encode());
		assertArrayEquals(new byte[] { 7 }, back.getHeader().getTransactionID());
		assertEquals(PKIBody.IR_TYPE, back.getBody().getType());
		// First CertReqMsg of the decoded body: element 0 is the CertRequest and element 1 the
		// ProofOfPossession.
		Sequence msg = (Sequence) back.getBody().getIr().getASN1Object().get(0);
		assertTrue(ProofOfPossession.decode(msg.get(1).encode()).getSignature().verify((Sequence) msg.get(0), new JCEVerifier()));
	}

	/** pollRep is body [26]; a POPOPrivKey thisMessage keeps its value in its CHOICE. */
	@Test
	public void pollRepAndThisMessageRoundTrip() throws Exception {
		PollRepContent pollRep = new PollRepContent();
		// One item with a one-byte request ID and a checkAfter of 60, which the assertion reads
		// back.
		pollRep.add(new PollRepContentItem(new byte[] { 1 }, 60, null));
		PKIHeader header = new PKIHeader(2, GeneralName.NewDirectoryName(StubCerts.name("CN=A")),
				GeneralName.NewDirectoryName(StubCerts.name("CN=B")), null, null, null, null, null, null, null, null, null);
		PKIBody body = ProtectedPart.decode(new ProtectedPart(header, PKIBody.NewPollRep(pollRep)).getASN1Object().encode()).getBody();
		assertEquals(PKIBody.POLLREP_TYPE, body.getType());
		assertEquals(60, body.getPollRep().get(0).getCheckAfter());
		// 0 unused bits over the single byte 5, which is read back after the round trip.
		ProofOfPossession popo = ProofOfPossession.NewKeyEncipherment(POPOPrivKey.NewThisMessage(new BitString(0, new byte[] { 5 })));
		assertArrayEquals(new byte[] { 5 }, ProofOfPossession.decode(popo.getASN1Object().encode()).getKeyEncipherment().getThisMessage().getValue());
	}

	/** caPubs is [1] in CertRepMessage, a CertResponse may omit certifiedKeyPair and rspInfo; EncryptedValue tags. */
	@Test
	public void certRepMessageWithCaPubsRoundTrips() throws Exception {
		X509Certificate cert = StubCerts.newCa("CN=CMP Test CA", StubCerts.newKeyPair());
		Sequence response = new Sequence((SequenceType) types.get("CertResponse"));
		response.add(new net.belrerix.pki.encoding.asn1.Integer(1));
		// Only certReqId 1 and a granted status; both optional fields are left out.
		response.add(new PKIStatusInfo(PKIStatusInfo.GRANTED, null, null).getASN1Object());
		SequenceOf responses = new SequenceOf((SequenceOfType) types.get("CertRepMessage.response"));
		responses.add(response);
		CertRepMessage back = CertRepMessage.decode(new CertRepMessage(new CAPubs(cert), new CertResponses(responses)).getASN1Object().encode());
		assertEquals(cert, back.getCAPubs().get(0));
		// The assertions check that the decoded value returns the second argument as symmAlg, the
		// fourth as keyAlg and the last as encValue, so each tagged field lands in its own slot.
		EncryptedValue key = EncryptedValue.decode(new EncryptedValue(null, AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.2"),
				new byte[] { 1, 2 }, StubCerts.signAlgorithm(), null, new byte[] { 3, 4, 5 }).getASN1Object().encode());
		assertEquals("2.16.840.1.101.3.4.1.2", key.getSymmAlg().getOid());
		assertEquals(StubCerts.SHA256_WITH_RSA_OID, key.getKeyAlg().getOid());
		assertArrayEquals(new byte[] { 3, 4, 5 }, key.getEncValue());
	}
}
