/*
 * Exercises CAdES features of the CMS signer with JCE implementations: signing-certificate-v2,
 * content and signature time stamps from a local TsaServer, archive time stamps v2, certificate
 * and revocation values checked against their references, an Adobe revocation archival attribute,
 * signing time and the ATSHashIndexV3 default. Signers and signing come from SignedDataTest
 * helpers, keys from CmsTestKeys.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.X509CRLBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.ATSHashIndexV3;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.CRLListID;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.CertificateValues;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.CompleteCertificateRefs;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.CompleteRevocationRefs;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.CrlOcspRef;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.CrlValidatedID;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.OcspListID;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.OcspResponsesID;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.OtherCertID;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.OtherHash;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.RevocationValues;
import net.belrerix.pki.encoding.asn1.pki.ocsp.BasicOCSPResponse;
import net.belrerix.pki.encoding.asn1.pki.ocsp.BasicOCSPResponseBuilder;
import net.belrerix.pki.encoding.asn1.pki.ocsp.ResponderID;
import net.belrerix.pki.encoding.asn1.pki.ocsp.Responses;
import net.belrerix.pki.stubs.TsaServer;

public class CadesTest {
	private static final byte[] CONTENT = SignedDataTest.CONTENT;
	/**
	 * A SHA-256 identifier with a NULL parameter, set by sha256() before the tests run.
	 */
	private static AlgorithmIdentifier SHA256;

	@BeforeClass
	public static void sha256() throws Exception {
		SHA256 = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.1");
	}

	/**
	 * Gives a SignerInfo the verifier, hasher and random generator the time-stamp checks use; the
	 * test calls it again for each SignerInfo taken from newly decoded data.
	 */
	static void setImplements(SignerInfo si) {
		si.setVerifyImplement(new JCEVerifier());
		si.setHashImplement(new JCEHasher());
		si.setSecureRandomGenerator(JCESecureRandomGenerator.getInstance());
	}

	/**
	 * Issues a CRL signed by ca, valid from now until one day later (86400000 ms is 24 hours),
	 * under ca's signature algorithm with a NULL parameter.
	 */
	static X509CRL crl(CmsTestKeys ca) throws Exception {
		X509CRLBuilder b = new X509CRLBuilder(ca.cert);
		b.setThisUpdate(new Date());
		b.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		return b.sign(ca.signer, AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(ca.signAlgo));
	}

	@Test
	public void signingCertificateAndContentSignatureAndArchiveTimestampsVerify() throws Exception {
		// The TSA runs for this test only, and the finally block stops it even when an assertion
		// fails.
		TsaServer tsa = new TsaServer(0);
		tsa.start();
		try {
			CmsTestKeys k = CmsTestKeys.rsa("cades", CmsTestKeys.SIGN);
			Signer s = SignedDataTest.signer(k);
			s.setSigningCertificateV2Attribute(SHA256, k.cert, new JCEHasher(), false);
			s.setVerifyImplement(new JCEVerifier());
			s.setSecureRandomGenerator(JCESecureRandomGenerator.getInstance());
			// Both time stamps are requested from the same TSA, so the certificate returned for
			// each must equal the TSA's own.
			s.setContentTimeStampInfo(tsa.getUrl(), SHA256);
			s.setSignatureTimeStampInfo(tsa.getUrl(), SHA256);
			SignedData sd = new SignedData(SignedDataTest.sign(s, false));
			assertEquals(tsa.getCert(), s.getContentTimeStampCert());
			assertEquals(tsa.getCert(), s.getSignatureTimeStampCert());
			assertTrue(sd.hasSigningCertificateV2Attribute(0));
			assertTrue(sd.verify(0, new JCEVerifier(), new JCEHasher()));

			SignerInfo si = sd.getSignerInfos().get(0);
			setImplements(si);
			assertTrue(si.verifyContentTimeStamp(CONTENT));
			assertTrue(si.verifySignatureTimeStamp());
			// The archive time stamp is attached to the SignedData in memory; encoding and
			// decoding it next makes the check run on the attribute as read back from DER.
			si.attachArchiveTimeStampTokenV2(sd, CONTENT, tsa.getUrl(), SHA256);

			sd = new SignedData(sd.encode(true));
			si = sd.getSignerInfos().get(0);
			setImplements(si);
			// The first archive-time-stamp-v2 attribute is checked against the decoded SignedData
			// with the content supplied again.
			assertTrue(si.verifyArchiveTimeStampTokenV2(si.getArchiveTimeStampV2Attributes().get(0), sd, CONTENT));
		} finally {
			tsa.stop();
		}
	}

	@Test
	public void certificateAndRevocationValuesMatchTheirReferences() throws Exception {
		CmsTestKeys ca = CmsTestKeys.rsa("ca", CmsTestKeys.SIGN);
		CmsTestKeys other = CmsTestKeys.rsa("other", CmsTestKeys.SIGN);
		JCEHasher h = new JCEHasher();
		CertificateValues values = new CertificateValues();
		// The values hold two certificates, while the references name only ca.cert, hashed with
		// SHA256 over its DER encoding.
		values.add(ca.cert);
		values.add(other.cert);
		CompleteCertificateRefs certRefs = new CompleteCertificateRefs();
		certRefs.add(new OtherCertID(new OtherHash(SHA256, h, ca.cert.derEncode()), ca.cert, true));
		// With the same values and references, match holds when other.cert is passed in and fails
		// when ca.cert is.
		assertTrue(values.match(certRefs, other.cert, h));
		assertFalse(values.match(certRefs, ca.cert, h));

		X509CRL crl = crl(ca);
		BasicOCSPResponseBuilder ob = new BasicOCSPResponseBuilder();
		ob.setResponderID(new ResponderID(ResponderID.BYKEY_TYPE, ca.cert, h));
		ob.setProducedAt(new Date());
		ob.setResponses(new Responses());
		// An OCSP response with the responder identified by ca's key and an empty Responses list,
		// signed like the CRL, is enough for the reference check.
		BasicOCSPResponse ocsp = ob.sign(ca.signer, AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(ca.signAlgo));
		ArrayList<X509CRL> crls = new ArrayList<X509CRL>();
		crls.add(crl);
		ArrayList<BasicOCSPResponse> ocsps = new ArrayList<BasicOCSPResponse>();
		ocsps.add(ocsp);
		// Encoding then decoding the values, and the references below, makes match run on decoded
		// objects rather than on those just built.
		RevocationValues revValues = RevocationValues.decode(
				new RevocationValues(crls, ocsps, null).getASN1Object().encode());
		OcspListID ocspIds = new OcspListID();
		ocspIds.add(new OcspResponsesID(ocsp, new OtherHash(SHA256, h, ocsp.getASN1Object().encode())));
		CompleteRevocationRefs revRefs = new CompleteRevocationRefs();
		revRefs.add(new CrlOcspRef(new CRLListID(new CrlValidatedID(new OtherHash(SHA256, h, crl.derEncode()), crl,
				true)), ocspIds, null));
		revRefs = CompleteRevocationRefs.decode(revRefs.getASN1Object().encode());
		assertTrue(revValues.match(revRefs, h));

		CompleteRevocationRefs wrongRefs = new CompleteRevocationRefs();
		// The hash still covers crl, but the reference names a fresh CRL from other, so references
		// and values disagree and match must return false.
		wrongRefs.add(new CrlOcspRef(new CRLListID(new CrlValidatedID(new OtherHash(SHA256, h, crl.derEncode()),
				crl(other), true)), ocspIds, null));
		assertFalse(revValues.match(wrongRefs, h));
	}

	@Test
	public void adbeRevocationInfoArchivalHoldingOnlyCrlsIsSignedAndReadBack() throws Exception {
		CmsTestKeys k = CmsTestKeys.rsa("adbe", CmsTestKeys.SIGN);
		X509CRL crl = crl(k);
		ASN1TypeManager m = ASN1TypeManager.getInstance();
		SequenceOf crls = new SequenceOf(new SequenceOfType(m.get("CRL")));
		crls.add(crl.getASN1Object());
		Sequence archival = new Sequence((SequenceType) m.get("AdbeRevocationInfoArchival"));
		archival.add(new TaggedValue(128, 0, false, crls));

		Signer s = SignedDataTest.signer(k);
		// The archival attribute is set before signing; after decoding, its encoding must equal
		// the built sequence byte for byte.
		s.setAdbeRevocationInfoArchival(new AdbeRevocationInfoArchival(archival));
		SignedData sd = new SignedData(SignedDataTest.sign(s, false));
		assertTrue(sd.verify(0, new JCEVerifier(), new JCEHasher()));
		SignerInfo si = sd.getSignerInfos().get(0);
		assertTrue(si.hasAdbeRevocationInfoArchival());
		assertArrayEquals(archival.encode(), si.getAdbeRevocationInfoArchival().getASN1Object().encode());
	}

	@Test
	public void signingTimeIsReadFromADecodedSignature() throws Exception {
		// Milliseconds are dropped so that the time read back from the signed attribute, kept to
		// whole seconds, can equal this Date.
		Date time = new Date(System.currentTimeMillis() / 1000 * 1000);
		Signer s = SignedDataTest.signer(CmsTestKeys.rsa("time", CmsTestKeys.SIGN));
		s.setSigningTime(time);
		assertEquals(time, new SignedData(SignedDataTest.sign(s, false)).getSignerInfos().get(0).getSigningTime());
	}

	// With no hash algorithm given, ATSHashIndexV3 writes its sha-256 default.
	@Test
	public void atsHashIndexV3WithoutAlgorithmWritesSha256() throws Exception {
		// Only the hasher is given; the hash algorithm and the other arguments are null.
		ATSHashIndexV3 ats = new ATSHashIndexV3(null, new JCEHasher(), null, null, null);
		assertEquals("2.16.840.1.101.3.4.2.1",
				ATSHashIndexV3.decode(ats.getASN1Object().encode()).getHashIndAlgorithm().getOid());
	}
}
