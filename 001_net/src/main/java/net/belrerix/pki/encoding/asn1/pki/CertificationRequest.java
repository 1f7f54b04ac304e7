/*
 * Parses a certificate request from raw DER, bare Base64 or PEM text into an ASN1Data view of the
 * "CertificationRequest" type, and keeps its DER bytes for re-encoding. Every byte and String
 * input path ends in initDer, which decodes against the type and stores both the structure and the
 * bytes. The getters fetch fields by dotted path such as certificationRequestInfo.subject and wrap
 * them in typed objects. verify ties them together by checking the signature over the encoded
 * certificationRequestInfo with the request's own public key.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.UnsupportedEncodingException;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;

/**提供DER和PEM格式的证书请求解码和编码能力*/
public final class CertificationRequest {
	/**
	 * Path-addressable view of the decoded request; getValue with no argument gives the root
	 * Sequence.
	 */
	private ASN1Data req;
	/**
	 * For byte and String input this is a copy of exactly the decoded DER slice; for the Sequence
	 * constructor it is a fresh encoding of that Sequence.
	 */
	private byte []encode;//结构化后的DER编码

	private static final SequenceType type;
	static{
		type = (SequenceType) ASN1TypeManager.getInstance().get("CertificationRequest");
	}
	
	public CertificationRequest(Sequence certReq) throws PkiException{
		if (type.match(certReq) == false){
			throw new PkiException("bad cert");
		}
		req = new ASN1Data("CertificationRequest",certReq);
		encode = certReq.encode();
	}

	/**使用证书请求的DER或者PEM编码格式生成证书请求对象，以下为说明<br>
	 * DER和PEM的区分：DER编码格式的首字节为0x30，用十六进制显示开始是"30"，如"30821664301B990B...";<br>
	 * 而PEM格式开始是BASE64编码的字符串，没有被BASE64编码前的首字节为"0x30"，
	 * 所以被BASE64编码后开始是"MII"+新的字符串，如"MIIC0jCCAS0CBD+P...";因此可以通过判断首字符是否为作为区分DER和PEM。<br>
	 * PEM格式：<br>
	 *   -----BEGIN CERTIFICATE REQUEST-----<br>
	 *   这里是证书或者证书请求base64编码结果<br>
	 *   -----END CERTIFICATE REQUEST-----<br>
	 *   其中-----BEGIN CERTIFICATE REQUEST-----为证书请求起始标记<br>
	 *        -----BEGIN NEW CERTIFICATE REQUEST-----,为netcad证书申请起始标记<br>
	 *        -----END CERTIFICATE REQUEST-----为证书请求结束标记<br>
	 *        -----END NEW CERTIFICATE REQUEST-----为netcad证书申请结束标记<br>
	 *   允许结束标记丢失，但必须保证开始标记正确<br>
	 * 为保证最大的兼容性规定以下几条：<br>
	 * 1、开始标记区分大小写，---BEGIN CERTIFICATE REQUEST---和---END CERTIFICATE REQUEST---都行；<br>
	 * 2、结束标记区分大小写，---BEGIN CERTIFICATE REQUEST---和---END CERTIFICATE REQUEST---都行；<br>
	 * 3、在BEGIN和END之间不能有"-"字符；<br>
	 * @param encode 证书请求的DER或者PEM编码
	 * @throws PkiException
	 */
	public CertificationRequest(byte []encode) throws PkiException{
		init(encode,0,encode.length);
	}
	
	/**从指定的缓冲区中使用证书请求的DER或者PEM编码格式生成证书请求对象*/
	public CertificationRequest(byte []encode, int offset, int len) throws PkiException{
		init(encode,offset,len);
	}

	/**使用DER或者PEM编码格式的字符串生成证书请求对象*/
	public CertificationRequest(String encode) throws PkiException{
		init(encode);
	}
	
	/**同构造函数CertificationRequest(byte[])*/
	public static CertificationRequest decode(byte []encode) throws PkiException{
		return new CertificationRequest(encode);
	}
	
	private void init(byte[] encode, int offset, int len) throws PkiException {
		// With offset at least 0 and len at least 1, passing the next check also guarantees that
		// encode[offset] below is in bounds.
		if (encode == null || offset < 0 || len <= 0){
			throw new PkiException("bad input param");
		}
		// Example: a 25-byte array with offset 10 and len 20 would need bytes up to index 29, and
		// 10 + 20 = 30 > 25, so it is rejected.
		if (offset + len > encode.length){
			throw new PkiException("bad input param");
		}
		// The first byte alone picks the format, and anything other than these three starting
		// bytes is refused without trying to decode.
		if (encode[offset] == 0x30) {//DER编码
			initDer(encode,offset,len);
		} else if (encode[offset] == 'M') {//不带标记的Base64编码
			String enc;
			try {
				// Only the given slice is turned into text; UTF-8 is a charset every Java runtime
				// must support, so the catch just satisfies the checked exception.
				enc = new String(encode,offset,len,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("bad cert encode");
			}
			byte[] der = Base64.decode(true,enc);
			initDer(der,0,der.length);
		} else if (encode[offset] == '-') {//PEM编码
			
			//先用Base64解PEM编码
			String enc;
			try {
				enc = new String(encode,offset,len,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("bad cert encode");
			}
			byte[] der;
			try {
				//首先试BEGIN NEW CERTIFICATE REQUEST
				der = Base64.pemDecode("NEW CERTIFICATE REQUEST",enc);
			} catch (PkiException e) {
				//然后试BEGIN CERTIFICATE REQUEST
				der = Base64.pemDecode("CERTIFICATE REQUEST",enc);
			}
			initDer(der,0,der.length);
			
		} else {
			throw new PkiException("bad cert encode");
		}
	}
	
	private void init(String encode) throws PkiException {
		if (encode == null || encode.length() == 0){
			throw new PkiException("bad input param");
		}
		// There is no DER branch here, so a String must start with 'M' for bare Base64 or '-' for
		// PEM.
		char first = encode.charAt(0);
		if (first == 'M') {//不带标记的Base64编码
			byte[] der = Base64.decode(true,encode);
			initDer(der,0,der.length);
		} else if (first == '-') {//PEM编码
			//先用Base64解PEM编码
			byte[] der;
			try {
				//首先试BEGIN NEW CERTIFICATE REQUEST
				der = Base64.pemDecode("NEW CERTIFICATE REQUEST",encode);
			} catch (PkiException e) {
				//然后试BEGIN CERTIFICATE REQUEST
				der = Base64.pemDecode("CERTIFICATE REQUEST",encode);
			}
			initDer(der,0,der.length);
			
		} else {
			throw new PkiException("bad cert encode");
		}
	}
	
    private void initDer(byte[] encode, int offset, int len) throws PkiException {
    	//DER编码
		ASN1Object certReq = ASN1Object.decode(encode, offset, len, type);
		if (certReq == null){
			throw new PkiException("bad cert der encode");
		}
		req = new ASN1Data("CertificationRequest",certReq);
		// Copying the slice means later changes to the caller's buffer do not affect derEncode.
		// Arrays from Base64 decoding start at 0 and are copied whole.
		this.encode = new byte[len];
		System.arraycopy(encode, offset, this.encode, 0, len);
	}

	/**获取证书请求的DER编码
	 * @return 返回DER编码内容
	 */
	public byte []derEncode(){
		// Returns the internal array itself, so a caller that writes into it changes what later
		// derEncode and pemEncode calls produce.
		return encode;
	}
	
	/**获取证书请求的PEM编码
	 * @return 返回PEM编码内容
	 */
    public String pemEncode() {
    	// Always writes the NEW CERTIFICATE REQUEST label, whichever label the input carried.
    	return Base64.pemEncode("NEW CERTIFICATE REQUEST", encode);
    }
	
    public Sequence getCertReqObject() {
		return (Sequence)req.getValue();
	}
    
    /**获取版本
     * @return 证书请求版本
     * @throws PkiException
     */
    public int getVersion() throws PkiException
    {
    	ASN1Object version = req.getValue("certificationRequestInfo.version");
    	if (version == null){
    		throw new PkiException("get version fail");
    	}
    	return ((net.belrerix.pki.encoding.asn1.Integer)version).getIntegerValue();
    }
    
    /**获取签名算法标识
     * @return 签名算法标识
     * @throws PkiException
     */
    public AlgorithmIdentifier getSignatureAlgorithmIdentifier() throws PkiException
    {
    	ASN1Object signatureAlgorithm = req.getValue("signatureAlgorithm");
    	if (signatureAlgorithm == null){
    		throw new PkiException("get signature algorithm fail");
    	}
    	return new AlgorithmIdentifier((Sequence)signatureAlgorithm);
    }
    
    /**获取主体的可识别名称
     * @return 主体的可识别名称
     * @throws PkiException
     */
    public X500Name getSubject() throws PkiException
    {
    	ASN1Object subject = req.getValue("certificationRequestInfo.subject");
    	if (subject == null){
    		throw new PkiException("get subject fail");
    	}
    	return new X500Name((SequenceOf)subject);
    }
    
    /**获取主体公钥信息
     * @return 主体公钥信息
     * @throws PkiException
     */
    public SubjectPublicKeyInfo getSubjectPublicKeyInfo() throws PkiException
    {
    	ASN1Object subjectPublicKeyInfo = req.getValue("certificationRequestInfo.subjectPKInfo");
    	if (subjectPublicKeyInfo == null){
    		throw new PkiException("get subjectPublicKeyInfo fail");
    	}
    	return new SubjectPublicKeyInfo((Sequence)subjectPublicKeyInfo);
    }
    
    /**获取属性列表，如果属性列表不存在则返回null
	 * @return 属性列表
	 * @throws PkiException
	 */
	public Attributes getAttributes() throws PkiException{
    	// Unlike the other getters, a missing path here gives null instead of an exception.
    	ASN1Object obj = req.getValue("certificationRequestInfo.attributes.value");
    	if (obj == null){
    		return null;
    	}
    	return new Attributes((SetOf)obj);
    }
    
    /**获取要签名的原始数据
	 * @return 要签名的原始数据
	 * @throws PkiException
	 */
	public byte[] getTbs() throws PkiException{
		ASN1Object obj = req.getValue("certificationRequestInfo");
		if (obj == null){
    		throw new PkiException("get certificationRequestInfo fail");
    	}
		// Re-encodes the certificationRequestInfo subtree; these are the bytes verify checks the
		// signature against.
		return obj.encode();
	}
	
	/**获取签名值
	 * @return 签名值
	 * @throws PkiException
	 */
	public byte[] getSignature() throws PkiException{
		ASN1Object obj = req.getValue("signature");
		if (obj == null){
    		throw new PkiException("get signature fail");
    	}
		BitString signature = (BitString)obj;
		// Only a whole number of bytes is accepted, so a BIT STRING with, say, 3 unused bits is
		// rejected rather than returned with padding.
		if (signature.getUnusedBits() != 0){
			throw new PkiException("signature's unusedBits is not zeor "+signature.getUnusedBits());
		}
    	return signature.getValue();
	}
	
	/**验证提交的证书请求的拥有者<p>
	 * 证书申请数据包里面包括证书请求者公钥和私钥的签名值。<br>
	 * 证书请求者公钥的DER编码和私钥的签名值都是由一方独立产生的，将这两个数据一起放在包里面，<br>
	 * 就可以起到在证书申请者和CA之间传递公钥的作用。<br>
	 * 签名验证首先将证书请求者公钥和一些特殊数据作为需要签名的原始数据输入私钥签名函数，<br>
	 * 然后将签名的到的签名值和证书请求者公钥的DER编码一起生成证书申请数据包。<br>
	 * 提取证书申请数据包时在提取证书请求者公钥和私钥的签名值的同时将特殊数据重新生成，<br>
	 * 重新生成的特殊数据和提取的签名值以及提取的证书请求者公钥一起输入签名验证函数进行验证，<br>
	 * 如果签名验证成功则证明，提交证书请求的人拥有相应的私钥。
	 * @param verifyEngine 验证引擎，可以是自实现的，可以是Verifier类
	 * @return 返回验证结果，true:成功，false:失败
	 * @throws PkiException
	 * @see Verifier
	 */
	public boolean verify(Verifible verifyEngine) throws PkiException{
		// Each getter throws PkiException when its field is missing, so verify either fails before
		// calling the engine or returns the engine's own result for the full data from offset 0.
		byte []data = getTbs();
		byte []signature = getSignature();
		return verifyEngine.verify(getSubjectPublicKeyInfo().getPublicKey(),
				getSignatureAlgorithmIdentifier(),
				data,0,data.length,signature);
	}
    
	/**获取CertificationRequest的类型*/
	public static SequenceType getASN1Type(){
		return type;
	}

	/**获取该证书请求的结构化表示，也就是一个Sequence类型
	 * @return 该证书请求的结构化表示<br>
	 * (CertificationRequestInfo,SignatureAlgorithmIdentifier,Signature)
	 */
	public Sequence getASN1Object()
	{
		return (Sequence)req.getValue();
	}

}
