/*
 * Collects the parts of an OCSP request and assembles them into the OCSPRequest ASN.1 structure,
 * either unsigned through build or signed through sign. The setters only store values, and a
 * request list is required. Each build or sign call assembles a fresh tbsRequest from the current
 * fields, so the builder can be changed and used again. When signing, the encoded tbsRequest goes
 * to the Signable. The result, the algorithm and any added certificates form a signature block
 * tagged 0. The three-argument sign also replaces the requestor name with the certificate's
 * subject.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * 构建OCSP请求
 * 
 *
 */
public final class OCSPRequestBuilder {

	private static final SequenceType type = (SequenceType)ASN1TypeManager.
														getInstance().
														get("OCSPRequest");
	private static final SequenceType tbsType = (SequenceType)ASN1TypeManager.
																getInstance().get
																("OCSPTBSRequest");
	private static final SequenceType signatureType = (SequenceType)ASN1TypeManager.
																getInstance().get
																("OCSPSignature");
	/**
	 * No setter changes this field, so it stays at 0 (V1) and the version field is left out of
	 * every request built.
	 */
	private int version=0;
	private GeneralName requestor;
	private RequestList reqList;
	private Extensions exts;
	/**
	 * Certificates to embed in the signature block; build ignores them and only sign uses them.
	 */
	private ArrayList<X509Certificate> certs=new ArrayList<X509Certificate>();
	
	/**
	 * 设置发送者
	 * @param requestor
	 * @throws PkiException
	 */
	public void setRequestorName(GeneralName requestor) throws PkiException
	{
		// Null is allowed and leaves the requestor name out of the request.
		this.requestor=requestor;
	}
	
	/**
	 * 设置请求列表
	 * @param reqList
	 * @throws PkiException
	 */
	public void setRequestList(RequestList reqList) throws PkiException
	{
		if (reqList==null) throw new PkiException("requestList is null");
		this.reqList=reqList;
	}
	
	/**
	 * 扩展
	 * @param exts
	 * @throws PkiException
	 */
	public void setExtensions(Extensions exts) throws PkiException
	{
		this.exts=exts;
	}
	
	public void addCert(X509Certificate cert)
	{
		certs.add(cert);
	}
	
	/**
	 * 构建未签名的OCSP请求
	 * @return
	 * @throws PkiException
	 */
	public OCSPRequest build() throws PkiException
	{
		// Checked again because setRequestList may never have been called.
		if (reqList==null) throw new PkiException("requestList is null");

		Sequence tbs = buildTbs();
		Sequence req = new Sequence(type);
		req.add(tbs);
		return new OCSPRequest(req);
	}

	private Sequence buildTbs() throws PkiException {
		Sequence tbs = new Sequence(tbsType);
		// A version equal to V1 is the default and is omitted; any other value would go under tag
		// 0.
		if (version!=OCSPRequest.V1)
			tbs.add(new TaggedValue(128, 0, false,
					new net.belrerix.pki.encoding.asn1.Integer(version)));
		if (requestor!=null)
			tbs.add(new TaggedValue(128, 1, false,
					requestor.getASN1Object()));
		// Fields are added in schema order: version [0], requestor [1], request list, extensions
		// [2].
		tbs.add(reqList.getASN1Object());
		if (exts!=null)
			tbs.add(new TaggedValue(128, 2, false,
					exts.getASN1Object()));
		return tbs;
	}
	
	/**
	 * 构建已签名的OCSP请求
	 * @param signer
	 * @return
	 * @throws PkiException
	 */
	public OCSPRequest sign(Signable signer, AlgorithmIdentifier signAlgo) 
																	throws PkiException
	{
		if (reqList==null) throw new PkiException("requestList is null");

		Sequence tbs = buildTbs();
		// The tbs Sequence that is signed here is the same object placed into the request below,
		// so verification sees the tbsRequest that was signed.
		byte[] tbsOcts = tbs.encode();
		byte[] signature = signer.sign(signAlgo, tbsOcts,0,tbsOcts.length);
		Sequence signSeq = buildSiganture(signAlgo, signature);
		Sequence req = new Sequence(type);
		req.add(tbs);
		// The signature block goes under tag 0, after the tbsRequest.
		req.add(new TaggedValue(128, 0, false,signSeq));
		return new OCSPRequest(req);
	}
	
	private Sequence buildSiganture(AlgorithmIdentifier signAlgo,byte[] signature) 
																	throws PkiException
	{
		Sequence sign = new Sequence(signatureType);
		sign.add(signAlgo.getASN1Object());
		// 0 unused bits marks the signature as whole bytes, which OCSPRequest.getSignature
		// requires when reading it back.
		sign.add(new BitString(0, signature));
		
		int count = certs.size();
		// With no added certs the certs field is omitted, and a reader's getOptionalSignCertCount
		// then throws.
		if (count>0) {
			SequenceType seqType=(SequenceType)ASN1TypeManager.getInstance().
													get("Certificate");
			SequenceOf certsSeq = new SequenceOf(new SequenceOfType(seqType));
			for (int i=0;i<count;i++)
				certsSeq.add(certs.get(i).getCertObject());
			sign.add(new TaggedValue(128, 0, false,
									certsSeq));
		}
		return sign;
	}
	
	public OCSPRequest sign(Signable signer, AlgorithmIdentifier signAlgo,X509Certificate cert) 
																throws PkiException
	{
		// The subject becomes a directoryName requestor, the only form OCSPRequest.verifySignature
		// can match to a certificate; it overwrites any requestor set earlier.
		GeneralName gn = GeneralName.NewDirectoryName(cert.getSubject());
		setRequestorName(gn);
		return sign(signer, signAlgo);
	}
	
}
