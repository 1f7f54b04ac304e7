/*
 * Wraps a decoded OCSP request in an ASN1Data and reads its parts through dotted paths, such as
 * "tbsRequest.requestList", against the registered "OCSPRequest" type. Required parts throw a
 * PkiException when they are missing. The optional requestor name and extensions come back as null
 * instead. Signature checking gathers the algorithm, the re-encoded tbsRequest bytes and the
 * signature bits. It then tries the caller's certificate first and the embedded certificates next,
 * using only those whose subject equals the requestor's directory name. The certificate that
 * verified is kept so that getSignatureCert can return it afterwards.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * <p>
 * OCSP请求，基于asn1定义进行解析。
 *
 */
public final class OCSPRequest {
	/**
	 * Schema looked up once and shared; the constructors check input against it and getASN1Type
	 * exposes it.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager
											.getInstance().get("OCSPRequest");

	/**
	 * Path-addressable view of the whole request; every getter reads through it.
	 */
	private ASN1Data req;
	/**
	 * Set only by a successful verifySignature; it stays null until then and is left unchanged by
	 * a failed check.
	 */
	private X509Certificate cert = null;
	
	/**
	 * <p>
	 * ocsp请求版本1
	 */
	public static final int V1 = 0;
	
	/**
	 * <p>
	 * 通过asn1编码对象来构造。
	 * @param seq asn1编码
	 * @throws PkiException
	 */
	public OCSPRequest(Sequence seq) throws PkiException
	{
		// Rejects a sequence that does not fit the schema, so later path lookups can cast their
		// results.
		if (!type.match(seq)) throw new PkiException("not OCSPRequest");
		this.req = new ASN1Data("OCSPRequest", seq);
	}
	
	/**
	 * <p>
	 * 通过der编码来构造
	 * @param encode der编码
	 * @throws PkiException
	 */
	public OCSPRequest(byte[] encode) throws PkiException
	{
		this(encode, 0, encode.length);
	}
	
	/**
	 * <p>
	 * 同上
	 * @param encode
	 * @param offset
	 * @param length
	 * @throws PkiException
	 */
	public OCSPRequest(byte[] encode, int offset, int length) throws PkiException
	{
		// Decodes only the bytes in [offset, offset+length) against the schema; a null result
		// means they did not parse as this type.
		ASN1Object obj = ASN1Object.decode(encode, offset, length, type);
		if (obj==null) throw new PkiException("not OCSPRequest");
		this.req = new ASN1Data("OCSPRequest", obj);
	}

	/**
	 * <p>
	 * 传入的der解析完之后得到的就是ocsp请求
	 * @param data der编码
	 * @return ocsp请求
	 * @throws PkiException
	 */
	public static OCSPRequest decode(byte[] data) throws PkiException
	{
		return new OCSPRequest(data);
	}
	
	/**
	 * <p>
	 * 获得版本号。
	 * @return ocsp请求版本号
	 * @throws PkiException 编码中不包含version的话，抛出异常
	 */
	public int getVersion() throws PkiException {
		// The trailing ".value" reaches inside the version tag to the INTEGER; when the version is
		// absent this throws rather than returning 0.
		ASN1Object obj = req.getValue("tbsRequest.version.value");
		if (obj==null) throw new PkiException("get version fail");
		return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
	}

	/**
	 * <p>
	 * 获得请求者名称
	 * @return 请求者通用名字；编码中无“tbsRequest.requestorName.value”时为null
	 * @throws PkiException 编码异常
	 */
	public GeneralName getRequestorName() throws PkiException {
		ASN1Object obj = req.getValue("tbsRequest.requestorName.value");
		if (obj==null) return null;
		// The cast expects the stored requestor name to be a tagged value, which is what the
		// GeneralName constructor takes.
		return new GeneralName((TaggedValue)obj);
	}
	
	/**
	 * <p>
	 * 获取请求列表。不难想象，也就是ocsp可能有多个请求。
	 * @return
	 * @throws PkiException
	 */
	public RequestList getRequestList() throws PkiException {
		ASN1Object obj = req.getValue("tbsRequest.requestList");
		if (obj==null) throw new PkiException("get requestList fail");
		return new RequestList((SequenceOf)obj);
	}
	
	/**
	 * <p>
	 * 获取请求扩展。
	 * @return 扩展内容，或null
	 * @throws PkiException 编码异常
	 */
	public Extensions getExtensions() throws PkiException {
		ASN1Object obj = req.getValue("tbsRequest.requestExtensions.value");
		if (obj==null) return null;
		return new Extensions((SequenceOf)obj);
	}

	/**
	 * <p>
	 * 是否有签名
	 * @return 有签名时，true；其他，均为false
	 */
	public boolean hasSignature() {
		// Tests only whether the field is present; nothing inside it is checked here.
		ASN1Object obj = req.getValue("optionalSignature");
		if (obj!=null) return true;
		return false;
	}

	/**
	 * <p>
	 * 获取签名算法标识。
	 * @return 签名算法标识
	 * @throws PkiException 编码中无算法
	 */
	public AlgorithmIdentifier getSignatureAlgorithmIdentifier() throws PkiException {
		ASN1Object obj = req.getValue("optionalSignature.value.signatureAlgorithm");
		if (obj==null) throw new PkiException("get signature algorithm fail");
		return new AlgorithmIdentifier((Sequence)obj);
	}

	/**
	 * <p>
	 * 获取编码中的tbs信息。
	 * @return tbs编码
	 * @throws PkiException 未获取到tbs信息
	 */
	public byte[] getTbs() throws PkiException {
		//找到对应tbs的tag
		ASN1Object tbs = req.getValue("tbsRequest");
		if (tbs==null) throw new PkiException("get tbsRequest fail");
		// Re-encodes the tbsRequest, so these are the bytes the signature is checked against.
		return tbs.encode();
	}

	/**
	 * <p>
	 * 获取签名。
	 * @return 签名
	 * @throws PkiException 未获取到signature时；签名的unusedBits不为0时
	 */
	public byte[] getSignature() throws PkiException {
		//先找到签名段的tag
		ASN1Object signature = req.getValue("optionalSignature.value.signature");
		if (signature==null) throw new PkiException("get signature fail");
		BitString bits = (BitString)signature;
		// The signature must fill whole bytes: a BIT STRING with, say, 3 unused bits would leave
		// padding in its last byte, so it is refused.
		if (bits.getUnusedBits()!=0) 
			throw new PkiException("signature's unusedBits is not zeor "+bits.getUnusedBits());
		return bits.getValue();
	}

	/**
	 * <p>
	 * 获取可选证书总数，最终调用的就是sequOf的size方法。
	 * @return 可选证书总数
	 * @throws PkiException 未能获取到所有可选证书的总数时。包含缺省时，抛出异常
	 */
	public int getOptionalSignCertCount() throws PkiException {
		ASN1Object obj = req.getValue("optionalSignature.value.certs.value");
		if (obj==null) throw new PkiException("get Optional Sign Cert Count fail");
		// When the certs field is absent this throws instead of returning 0, and verifySignature
		// inherits that behaviour when it reaches the embedded-cert loop.
		return ((SequenceOf)obj).size();
	}
	
	/**
	 * <p>
	 * 先获取所有可选的证书，然后通过所给下标返回对应的证书。
	 * @param index 所获取值在的索引
	 * @return 位置n的证书内容
	 * @throws PkiException 无可选证书或x509有编码异常
	 */
	public X509Certificate getOptionalSignCert(int index) throws PkiException {
		ASN1Object obj = req.getValue("optionalSignature.value.certs.value");
		if (obj==null) throw new PkiException("get Optional Sign Cert fail");
		// Each call re-reads the certs list and builds a new X509Certificate from the element at
		// index.
		return new X509Certificate((Sequence)((SequenceOf)obj).get(index));
	}
	
	/**
	 * The caller's cert is tried first, then embedded certs in order, and the first whose subject
	 * matches decides alone, so a failed verify returns false without trying later ones. It throws
	 * when the request is unsigned, or when the given cert is null or does not match and the
	 * request carries no certs.
	 */
	public boolean verifySignature(Verifible verifier,X509Certificate cert) throws PkiException
	{
		if (!hasSignature()) throw new PkiException("no signature");
		// The requestor name picks the certificate; matchGeneralName accepts only its
		// directory-name form.
		GeneralName gn = getRequestorName();
		//找到tbs、signature
		AlgorithmIdentifier algo = getSignatureAlgorithmIdentifier();
		byte[] tbs = getTbs();
		byte[] signature = getSignature();
		if (cert!=null) {
			if (matchGeneralName(cert,gn)) {
				if (verifier.verify(cert.getSubjectPublicKeyInfo().getPublicKey(),
										algo,tbs, 0, tbs.length, signature)) {
					this.cert = cert;
					return true;
				} else
					return false;
			}
		}
		// Reached when no cert was passed or its subject did not match the requestor name.
		int count = getOptionalSignCertCount();
		for (int i=0;i<count;i++) {
			X509Certificate signCert = getOptionalSignCert(i);
			if (matchGeneralName(signCert,gn)) {
				if (verifier.verify(signCert.getSubjectPublicKeyInfo().getPublicKey(),
											algo,tbs, 0, tbs.length, signature)) {
					this.cert = signCert;
					return true;
				} else
					return false;
			}
		}
		
		// No certificate subject equalled the requestor name.
		return false;
	}
	
	/**
	 * Same check, using only the certificates carried inside the request.
	 */
	public boolean verifySignature(Verifible verifier) throws PkiException
	{
		return verifySignature(verifier, null);
	}
	
	/**
	 * Compares DER encodings byte by byte, so two names that hold the same text with different
	 * string types count as different.
	 */
	private boolean matchGeneralName(X509Certificate cert, GeneralName gn) 
														throws PkiException {
		// Type 4 is the directoryName choice of GeneralName; any other form, such as a DNS name,
		// never matches.
		if (gn.getType()!=4) return false;
		byte[] encode1 = gn.getDirectoryName().getASN1Object().encode();
		byte[] encode2 = cert.getSubject().getASN1Object().encode();
		if (encode1.length!=encode2.length) return false;
		for (int i=0;i<encode1.length;i++) {
			if (encode1[i]!=encode2[i]) return false;
		}
		return true;
	}

	/**
	 * Returns the certificate kept by the last successful verifySignature, or null if none
	 * succeeded.
	 */
	public X509Certificate getSignatureCert() throws PkiException {
		return cert;
	}

	public ASN1Object getASN1Object() {
		return req.getValue();
	}

	public byte[] derEncode() throws PkiException {
		// DER encoding of the whole request, including any signature block.
		return req.encode();
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
}
