package net.belrerix.pki.encoding.asn1.pki.cms;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.tsp.TSTInfoBuilder;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampReq;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampResp;

/**
 * Answers time-stamp requests in process: the token is built with TSTInfoBuilder and signed with
 * SignedDataBuilder by a test TSA certificate.
 */
public final class TestTsa implements IHttp {
	public final CmsTestKeys tsa;
	private int serial = 1;

	public TestTsa() throws Exception {
		tsa = CmsTestKeys.tsa();
	}

	@Override
	public byte[] postData(String url, String contentType, byte[] data, int offset, int length) throws PkiException {
		TimeStampReq req = TimeStampReq.decode(Arrays.copyOfRange(data, offset, offset + length));
		TSTInfoBuilder b = new TSTInfoBuilder();
		b.setPolicy("1.2.3.4");
		b.setTimeStampReq(req, null);
		b.setSerialNumber(BigInteger.valueOf(serial++));
		b.setTime(new Date());
		Signer signer = new Signer(tsa.cert, tsa.signer);
		signer.setSignatureAlgorithm(AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(tsa.signAlgo));
		signer.setSigningCertificateV2Attribute(
				AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1"), tsa.cert, new JCEHasher(),
				false);
		SignedDataBuilder sdb = new SignedDataBuilder();
		sdb.setHasher(new JCEHasher());
		sdb.setContentType(TimeStampResp.TSTINFO_OID);
		sdb.setContent(b.build().derEncode());
		sdb.addSigner(signer);
		return new TimeStampResp(sdb.sign()).derEncode();
	}

	@Override
	public byte[] getData(String url) throws PkiException {
		throw new PkiException("not supported");
	}

	@Override
	public String getRespContentType() {
		return "application/timestamp-reply";
	}
}
