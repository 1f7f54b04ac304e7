package net.belrerix.pki.encoding.json.jose;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;

/**
 * Builds a signed (type 1) or encrypted (type 2) JWT around either a claims set or a nested JWT.
 * Only the helper objects for the chosen type are created, so calling a method of the other type
 * through an unchecked branch fails on a null field.
 */
public class JWTBuilder {

	private JWEBuilder innerJWE;
	private JWERecipienter innerJWERecipienter;
	private JWSBuilder innerJWS;
	private JWSSigner innerJWSigner;
	// 1: JWS, 2: JWE
	private int type;
	private JWTClaimsSet claimsSet;
	private JWT innerJWT;
	private boolean isInnerJWT = false;
	/**
	 * Any type other than 1 or 2 is rejected here, which is why the methods below can treat "not
	 * 1" as JWE.
	 */
	public JWTBuilder(int type) throws PkiException {
		if(type != 2 && type != 1){
			throw new PkiException("no support JWT type "+type);
		}
	
		if(type == 2){
			innerJWE = new JWEBuilder(1);
			innerJWERecipienter = new JWERecipienter();
		}
		if(type == 1){
			innerJWS = new JWSBuilder(1);
			innerJWSigner = new JWSSigner();
		}
		this.type = type;
	}
	public static JWTBuilder getInstance(int type) throws PkiException{
		return new JWTBuilder(type);
	}
	/**
	 * 必须在签名或加密前调用
	 * @param claimsSet 待签名或加密的claimset
	 */
	public JWTBuilder  setClaimsSet(JWTClaimsSet claimsSet) {
		this.claimsSet = claimsSet;
		return this;
	}
	/**
	 * 设置要加密 or 签名的JWT对象
	 * @param jwtObj 嵌套的JWT对象，不能为null
	 * @throws PkiException 
	 */
	public JWTBuilder setNestedJWTObject(JWT jwtObj) throws PkiException{
		if(jwtObj == null){
			throw new PkiException("set JWT is null ");
		}
		this.innerJWT = jwtObj;
		this.isInnerJWT = true;
		return this;
	}
	
	/**
	 * There is no type check: type 2 goes to the JWE builder and any other value goes to the
	 * signer. This is sound only because the constructor admits just 1 and 2.
	 */
	public JWTBuilder addProtectedHeader(String key, String value) throws PkiException {	
		if(type == 1){
			innerJWSigner.addProtectedHeader(key, value);
		}else{
			innerJWE.addProtectedHeader(key, value);
		}
		return this;
	}
	public JWTBuilder addProtectedHeader(String key, JSON value) throws PkiException {
		if(type == 1){
			innerJWSigner.addProtectedHeader(key, value);
		}else{
			innerJWE.addProtectedHeader(key, value);
		}
		return this;
	}
	public JWTBuilder addCertChain(ArrayList<X509Certificate> certsChain){
		if(type == 1){
			innerJWSigner.addCertChain(certsChain);
		}else{
			innerJWERecipienter.addCertChain(certsChain);
		}
		return this;
	}
	
	//----------------JWS 所有方法---------------------
	
	/**
	 * 设置签名证书及签名器
	 * @param certIdType cert ID Type
	 * @param algo key alg
	 * @param cert Signature cert
	 * @param signable 签名器
	 * @throws PkiException
	 */
	public JWTBuilder setSignCert(int certIdType, String algo, X509Certificate cert, IJWSSign signable) throws PkiException{
		if(type != 1){
			throw new PkiException("No JWS type");
		}
		this.innerJWSigner.setSignCert(certIdType, algo, cert,signable);
		return this;
	}

	
	/**
	 * @return JWT，其中 jws为JWS对象
	 * @throws PkiException
	 */
	public JWT sign() throws PkiException{
		if(type != 1){
			throw new PkiException("No JWS type");
		}
		// This must run before addSigner and sign, so that the "cty":"JWT" header is in place
		// before the protected header is fixed.
		updateNestedHeaderIfNeed();
		// Each call adds the same signer again. Calling sign() twice on one builder can therefore
		// register it twice.
		innerJWS.addSigner(innerJWSigner);
	   byte[] payload = getJWTData();
    	if(payload == null){
    		throw new PkiException("getJWTData fail");
    	}
		innerJWS.setPayload(payload);
		JWS signJWS = innerJWS.sign();
		// A nested result keeps the inner JWT, while a plain one keeps the claims bytes that were
		// signed.
		if(isInnerJWT){
			return new JWT(signJWS, innerJWT);
		}
		return new JWT(payload,signJWS);
	}	
	
	/**
	 * MAC tokens go through the JWS path. The MAC key and implementation are set on the same
	 * signer through setKey and setMacImplement.
	 */
	public JWT mac() throws PkiException{
		return sign();
	}
	
	
	//-----------              用户可设置的方法--------------------
	/**
	 * 哈希算法实现设置
	 * @param hashImpl 哈希算法实现
	 * @throws PkiException 
	 */
	public JWTBuilder setHashImplement(IHash hashImpl) throws PkiException {
		// Unlike most setters, this one is valid for both types.
		if(type == 1){
			innerJWS.setHashImplement(hashImpl);
		}else{
			innerJWE.setHashImplement(hashImpl);
		}				
		return this;
	}
	/**
	 * 密钥协商算法实现
	 *  @param keyAgreementImpl 密钥协商算法实现
	 * @throws PkiException 
	 */
	public JWTBuilder setKeyAgreementImplement(IJWEKeyAgreement keyAgreementImpl) throws PkiException{
		if(type != 2){
			throw new PkiException("Not JWE type");
		}
		innerJWE.setKeyAgreementImplement(keyAgreementImpl);
		return this;
	}
	/**
	* KDF 设置
	* @param kdfImpl  用户自定义的 KDF算法的实现
	* @throws PkiException 
	*/
	public JWTBuilder setKDFImplement(IJWEKDF kdfImpl) throws PkiException{
		if(type != 2){
			throw new PkiException("Not JWE type");
		}
		innerJWE.setKDFImplement(kdfImpl);
		return this;
	}
	/**
	* MAC算法实现设置
	* @param macImpl MAC算法实现
	* @throws PkiException 
	*/
	public JWTBuilder setMacImplement(IMac macImpl) throws PkiException{
		if(type == 1){
			innerJWSigner.setMacImplement(macImpl);
		}else{
			throw new PkiException("Not JWS type");
		}
		return this;
	}
	/**
	* Key  wrap 算法实现
	* @param keywrapImpl 对称密钥加密算法实现
	* @throws PkiException 
	*/
	public JWTBuilder setKeyWrapImplement(IJWEKeyWrap keywrapImpl) throws PkiException{
		if(type != 2){
			throw new PkiException("No JWE type");
		}
		innerJWE.setKeyWrapImplement(keywrapImpl);
		return this;
	}
	/**
	* JWE 内容加密 算法实现设置
	* @param symEncrypter  内容加密算法实现
	* @throws PkiException 
	*/
	public JWTBuilder setSymEncrypter(IJWECipher symEncrypter) throws PkiException{	
		if(type != 2){
			throw new PkiException("No JWE type");
		}
		innerJWE.setSymEncrypter(symEncrypter);
		return this;
	}
	/**
	* CEK 公钥加密算法实现
	* @param keyEncrypterImpl 公钥加密算法
	* @throws PkiException 
	*/
	public JWTBuilder setPublicKeyEncrypter(IJWEPublicKeyEncrypter keyEncrypterImpl) throws PkiException {
		if(type != 2){
			throw new PkiException("Not JWE type");
		}
		innerJWE.setPublicKeyEncrypter(keyEncrypterImpl);
		return this;
	}	
	public JWTBuilder setSecureRandomGenerator(IRandomGenerator randomGenerator) throws PkiException{
		if(type != 2){
			throw new PkiException("Not JWE type");
		}
		innerJWE.setSecureRandomGenerator(randomGenerator);
		return this;
	}
	
	
	
	
	//-------------JWS AND JWE 共有方法----------------------
	
	/**添加JWE 加密证书配置
	 * @param type 证书ID（证书指纹等）
	 * @param algo 可选
	 * @param cert 加密证书
	 * @throws PkiException 
	 */
	public JWTBuilder setEncryptCert(int type, String algo, X509Certificate cert) throws PkiException {

		if(this.type != 2){
			throw new PkiException("Not JWE type");
		}
		innerJWERecipienter.setCert(type, algo, cert);
		return this;
	}

	/**
	 * JWS 和  JWE 共有方法
	 * JWS 时设置MAC密钥，JWE 时设置接收方密钥
	 * 
	 * @param  key key bytes
	 * @param  algo 算法
	 * @throws PkiException 
	 */
	public JWTBuilder setKey(byte[] key, String algo) throws PkiException {
	
		// For type 1 the key is a MAC key on the signer. For type 2 it is the recipient's key.
		if(type == 1){
			innerJWSigner.setMacKey(key, algo);
		}else{
			innerJWERecipienter.setKey(key, algo);
		}		
		return this;
	}	
	/**设置ECDH密钥协商参数
	* @param partyUInfo 协商密钥的发送方信息
	* @param partyVInfo 协商密钥的接收方信息
	* @throws PkiException
	*/
	public JWTBuilder setECDHParams(byte[] partyUInfo, byte[] partyVInfo) throws PkiException {
		if(type != 2){
			throw new PkiException("Not JWE type");
		}
		innerJWERecipienter.setECDHParams(partyUInfo, partyVInfo);
		return this;
	}
    
    /**设置PBKDF2参数
	 * @param salt	salt byte array
	 * @param iterCount 迭代次数
	 * @throws PkiException 
	 */
	public JWTBuilder setPBKDF2Params(byte[] salt, int iterCount) throws PkiException{
		if(type != 2){
			throw new PkiException("Not JWE type");
		}
		innerJWERecipienter.setPBKDF2Params(salt, iterCount);
		return this;
	}
	

	//	--------------------JWE 所有使用方法---------------------------
	
		/**设置内容加密算法
		 * @param algo 内容加密算法
		 * @throws PkiException 
		 */	
	public JWTBuilder setContentEncAlgo(String algo) throws PkiException{
		if(type != 2){
			throw new PkiException("Not JWE type");
		}
		innerJWE.setContentEncAlgo(algo);
		return this;
	}
		
	/**
	 * 最后一步加密
	 * 
	 * @return JWT，其中 jwe为JWE对象
	 * @throws PkiException 
	 */
	public JWT encrypt() throws PkiException {
		if(type != 2){
			throw new PkiException("Not JWE type");
		}
		// The nested header is added before the recipient is attached and encryption runs, so that
		// it is covered by the JWE.
		updateNestedHeaderIfNeed();
		innerJWE.addRecipienter(innerJWERecipienter);
		byte[] clear = null;
		// The nested case encodes the inner JWT here as UTF-8. This gives the same bytes as
		// getJWTData, but a failure here is reported rather than returned as null.
		if(isInnerJWT){
			String innerJWTEncode = innerJWT.encode();
			try {
				clear = innerJWTEncode.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("get innerJWT fail");
			}
		}else{
			//使用claimsSet
			clear = getJWTData();
			if(clear == null){
				throw new PkiException("getJWTData fail");
			}
		}
		JWE jweObj = innerJWE.encrypt(clear);
		if(isInnerJWT){
			return new JWT(jweObj, innerJWT);
		}
		// The result keeps the plaintext claims alongside the JWE, so the caller does not need to
		// decrypt it.
		return new JWT(clear, jweObj);
	}

	 /**
	  * A nested JWT takes precedence over any claims set, and a claims set is required only when
	  * there is no nested JWT. Null is returned only if UTF-8 is unsupported, which every Java
	  * platform rules out.
	  */
	 private byte[] getJWTData() throws PkiException {
			if(isInnerJWT){
				String encode = innerJWT.encode();
				try {
					return encode.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				//如果encode失败，这里应该不会执行的
				return null;
			}
			if(claimsSet == null){
				throw new PkiException("no set claimsSet");
			}
			return claimsSet.encode();
	    }

	    /**
	     * A nested token is marked with the content type "JWT" on whichever header will be
	     * protected.
	     */
	    private void updateNestedHeaderIfNeed() throws PkiException {
	    	if(isInnerJWT){
	    		if(type == 1){
	    			innerJWSigner.addProtectedHeader("cty","JWT");
	    		}else if(type == 2){
	    			innerJWE.addProtectedHeader("cty","JWT");
	    		}
	    	}
		}
}
