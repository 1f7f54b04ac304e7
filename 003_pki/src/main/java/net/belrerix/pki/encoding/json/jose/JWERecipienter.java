/*
 * Builds one recipient entry of a JWE by encrypting a content encryption key (CEK) for that
 * recipient. Setters gather the recipient's material: a certificate with a public-key or ECDH
 * algorithm, or a symmetric key or password with its algorithm, plus PBKDF2 and ECDH parameters
 * and extra header entries. encryptKek then branches on cekAlgoName to produce the base64url
 * encrypted key. Helpers write algorithm outputs such as epk, p2s/p2c and iv/tag into the shared
 * unprotectedHeader, and the result is returned as a JWERecipientInfo. setCert or setKey must run
 * before encryptKek, and whichever ran last decides the algorithm.
 */
package net.belrerix.pki.encoding.json.jose;

import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.Unknown;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.ECCPublicKey;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

public class JWERecipienter {
	
	/**
	 * Per-recipient header that holds both caller-added entries and entries written during
	 * encryptKek; the same instance is handed to the returned JWERecipientInfo.
	 */
	private Header unprotectedHeader;
	private X509Certificate encCert;
	/**
	 * Only 0 to 4 pass setCert; the default 0 stays when only setKey is used, and the value is
	 * passed on to Utils.addCertInfo.
	 */
	private int certIdType;
	/**
	 * Written by both setCert and setKey, so the later call overrides the earlier one; encryptKek
	 * picks its branch from this value.
	 */
	private String cekAlgoName;
	private byte[] enckey; //直接加密和密码保护时的密钥
	/**
	 * Set only by the public addUnProtectedHeader overloads, not by entries the encryption helpers
	 * add, so only caller entries block compact serialization.
	 */
	private boolean  hasSetUnprotectedHeader;
	
	private byte[] pkcs5PBKDF2Params_salt;
	private int pkcs5PBKDF2Params_iterCount;
	/**
	 * Checked by pkcs5PBES2KeyWrap, which fails until setPBKDF2Params has succeeded.
	 */
	private boolean hasSetPkcs5PBKDF2Params;
	
	/**
	 * Both are optional; a null value leaves apu or apv out of the header but is still passed to
	 * Utils.encodeOtherInfo for key derivation.
	 */
	private byte[] ecdhParams_partyUInfo;
	private byte[] ecdhParams_partyVInfo;
	
	/**
	 * Passed to Utils.addCertInfo along with the encryption certificate when the general
	 * serialization header is built.
	 */
	private ArrayList<X509Certificate> certsChain;
	
	public static JWERecipienter getInstance(){
		return new JWERecipienter();
	}
	
	public JWERecipienter(){
		unprotectedHeader = new Header();
		certIdType = 0;
		hasSetUnprotectedHeader = false;
	}
	
	/**
	 * 增加非保护区参数
	 * @param key
	 * @param value 固定不会有json类 需要通过base64 进行编码
	 * @throws PkiException 
	 */
	
	public JWERecipienter addUnProtectedHeader(String key,String value) throws PkiException {
		// alg is reserved because updateRecipientUnprotectedHeader writes it itself for
		// multi-recipient output, and the duplicate check stops a caller entry from colliding with
		// an earlier one.
		checkPublicHeaderParam(key);
		checkDupHeader(key);
		unprotectedHeader.addHeaderValue(key, value);
		hasSetUnprotectedHeader = true;
		return this;
	}
	
	/**
	 * 增加非保护区参数
	 * @param key
	 * @param value
	 * @throws PkiException 
	 */
	
	public JWERecipienter addUnProtectedHeader(String key,JSON value) throws PkiException {
		checkPublicHeaderParam(key);
		checkDupHeader(key);
		unprotectedHeader.addHeaderValue(key, value);
		hasSetUnprotectedHeader = true;
		return this;
	}
	
	/**
	 *  设置证书信息   只能设置一个证书
	 * @param certIdType : 为@define CERTIDTYPE_NONE  证书信息在头部protected 或unprotected 均没有
	 *                                  @define CERTIDTYPE_PUBKEY  证书信息在头部protected或unprotected 只包含PublicKey 参数
	 *                                  @define CERTIDTYPE_CERT    证书信息在头部protected或unprotected 作为作者信息直接包含加密证书参数
	 *                                  @define CERTIDTYPE_THUMBPRINT  证书信息在头部protected或unprotected 作为指纹信息包含在 kid 参数 
	 *                                  @define CERTIDTYPE_ISSUERANDSN 证书信息在头部protected或unprotected 包含证书信息参数
	 * @param algo: 密钥加密算法
	 * @param cert ：证书，
	 * @return
	 * @throws PkiException
	 */
	public JWERecipienter setCert(int certIdType,String algo,X509Certificate cert) throws PkiException {
		// The five accepted values match the CERTIDTYPE constants listed in the Javadoc above, in
		// order from NONE as 0 to ISSUERANDSN as 4.
		if( (certIdType != 0) &&
			(certIdType != 1) &&
			(certIdType != 2) &&
			(certIdType != 3) &&
			(certIdType != 4)
			) {
			throw new PkiException("bad certIdType");
		}
		if(cert == null) throw new PkiException("cert is null");
		if(	!algo.equals("RSA1_5") &&
			!algo.equals("RSA-OAEP") &&
			!algo.equals("RSA-OAEP-256") &&
			!algo.equals("ECDH-ES")&&
			!algo.equals("ECDH-ES+A128KW")&&
            !algo.equals("ECDH-ES+A192KW")&&
            !algo.equals("ECDH-ES+A256KW")&&
			!algo.equals("SM2_3")) {
			throw new PkiException("bad algoName " + algo);
		}
		// The certificate is checked before any field is assigned, so a rejected certificate
		// leaves the earlier cert, type and algorithm unchanged.
		checkCertMatchEncAlgo(cert,algo);
		this.certIdType = certIdType;
		this.encCert = cert;
		this.cekAlgoName = algo;
		return this;
	}
	
	public JWERecipienter setECDHParams(byte[] partyUInfo,byte[] partyVInfo){
		this.ecdhParams_partyUInfo = partyUInfo;
		this.ecdhParams_partyVInfo = partyVInfo;
		return this;
	}
	
	public X509Certificate getCert(){
		return this.encCert;
	}
	
	public String getCekAlgo(){
		return this.cekAlgoName;
	}
	
	/**
	 * Requires a salt of at least 8 bytes and at least 1000 iterations; for example a 4-byte salt
	 * or 999 iterations throws, and the fields stay unset.
	 */
	public JWERecipienter setPBKDF2Params(byte[] salt,int iterCount) throws PkiException{
		if(salt==null) throw new PkiException("salt param is null");
		if(salt.length < 8) throw new PkiException("salt length less than 8");
		if(iterCount < 1000 ) throw new PkiException("iterCount count less than 1000");
		this.pkcs5PBKDF2Params_salt = salt;
		this.pkcs5PBKDF2Params_iterCount = iterCount;
		this.hasSetPkcs5PBKDF2Params = true;
		return this;
	}

	
	/**
	 * 设置 密钥加密密钥或直接加密 （密码保护）的密钥 
	 * @param key
	 * @param algo: 此时算法参数必须是与 contentEncryptedAlgo 一致的密钥加密算法或 直接加密（密码保护）
	 * @throws PkiException 
	 */
	public JWERecipienter setKey(byte[] key,String algo) throws PkiException {
		// Only AES key wrap, AES-GCM key wrap, direct and PBES2 algorithms are accepted here;
		// certificate-based algorithms go through setCert.
		if( !algo.equals("A128KW")&&
			!algo.equals("A192KW")&&
			!algo.equals("A256KW")&&
			!algo.equals("dir")&&
			!algo.equals("A128GCMKW")&&
			!algo.equals("A192GCMKW")&&
			!algo.equals("A256GCMKW")&&
			!algo.equals("PBES2-HS256+A128KW")&&
			!algo.equals("PBES2-HS384+A192KW")&&
			!algo.equals("PBES2-HS512+A256KW")
			) {
			throw new PkiException("bad algo " + algo);
		}
		if(key ==null) throw new PkiException("key value is null");
		// The key length must suit the chosen algorithm as judged by
		// Utils.IsKEKAlgoMatchKeyLength, and the check runs before anything is stored.
		if(!Utils.IsKEKAlgoMatchKeyLength(algo, key.length)) throw new PkiException("key length " + key.length +"no match algo " + algo);
		this.enckey = key;
		this.cekAlgoName = algo;
		return this;
	}
	
	/**
	 * Replaces any earlier chain instead of appending to it.
	 */
	public JWERecipienter addCertChain(ArrayList<X509Certificate> certsChain){
		this.certsChain = certsChain;
		return this;
	}
	
	public ArrayList<X509Certificate> getCertChain(){
		return this.certsChain;
	}
	
	/**
	 * @param JWEType :  JWE 序列化类型（1 为 compact，2 为 general）
	 * @param contentEncryptedAlgo ： 数据加密密钥用的算法参数；密钥包装， 密钥协商 kdf 算法 都需要此来确定密钥长度
	 * @param publicKeyEncryper : 公钥加密实现
	 * @param encryptCipher : 对称加密 Cipher实现
	 * @param randGenerator :产生随机数接口对象
	 * @param keyWrap : 密钥包装实现
	 * @param kdfObj :  密钥协商， 密码保护算法导出密钥用的KDF 算法
	 * @param keyAgreementObj :  密钥协商的实现
	 * @param hashImp :hash算法实现
	 * @param bMulitRecipientInfo : 是否有多个接收者，为真时在非保护区写入 alg
	 * @throws PkiException
	 */
	public JWERecipientInfo encryptKek(int JWEType,
			String contentEncryptedAlgo,
			byte[] key,
			IJWEPublicKeyEncrypter publicKeyEncryper,
			IJWECipher encryptCipher,
			IRandomGenerator randGenerator,
			IJWEKeyWrap keyWrap,
			IJWEKDF kdfObj,
			IJWEKeyAgreement keyAgreementObj,
			IHash hashImp,
			boolean bMulitRecipientInfo
			) throws PkiException{
		// Type 1 (compact) has no place for per-recipient unprotected entries, so caller entries
		// are refused there, while entries the helpers add internally do not trip this check.
		if(JWEType == 1 
				&& hasSetUnprotectedHeader){
			throw new PkiException("COMPACT_SERIALIZATION JWE Cannt set UnprotectedHeader !");
		}
		// The key-encryption algorithm must fit the content algorithm, since the wrap and KDF
		// branches size their keys from contentEncryptedAlgo.
		if(Utils.isKEKAlgoMatchCEKAlgo(cekAlgoName, contentEncryptedAlgo)==false){
			throw new PkiException("contentEncryptedAlgo" + contentEncryptedAlgo+"no match cek algo!"+cekAlgoName);
		}
		
		String encryptedKey = null;
		// Each branch returns the base64url text of the encrypted CEK. The dir and ECDH-ES
		// branches instead overwrite the caller's key array, so the content is encrypted with the
		// shared or derived key.
		if(cekAlgoName.equals("RSA1_5") ||
		   cekAlgoName.equals("SM2_3") ||
		  (cekAlgoName.equals("RSA-OAEP")) ||
		  (cekAlgoName.equals("RSA-OAEP-256"))
		   ){
			encryptedKey = certEncrypt(key,publicKeyEncryper);
		}else if(cekAlgoName.equals("A128KW")||
				cekAlgoName.equals("A192KW")||
				cekAlgoName.equals("A256KW")){
			encryptedKey = aesKeyWrap(key, keyWrap);
		}else if(cekAlgoName.equals("A128GCMKW")||
				cekAlgoName.equals("A192GCMKW")||
				cekAlgoName.equals("A256GCMKW")){
			encryptedKey = aesGcmKeyWrap(key, encryptCipher, randGenerator);
		}else if(cekAlgoName.equals("dir")){
			encryptedKey = dirEncrypt(key);
		}else if(cekAlgoName.equals("PBES2-HS256+A128KW") ||
				 cekAlgoName.equals("PBES2-HS384+A192KW") ||
				 cekAlgoName.equals("PBES2-HS512+A256KW")){
			encryptedKey = pkcs5PBES2KeyWrap(key, encryptCipher,kdfObj,keyWrap);
		}else if(cekAlgoName.equals("ECDH-ES") ||
				 cekAlgoName.equals("ECDH-ES+A128KW") ||
				 cekAlgoName.equals("ECDH-ES+A192KW") ||
				 cekAlgoName.equals("ECDH-ES+A256KW")){
			encryptedKey = ecdhEncrypt(key,keyAgreementObj,kdfObj,keyWrap,contentEncryptedAlgo);
		}else{
			throw new PkiException("no supprort encryptKek algo !");
		}
		// A null result from any branch aborts before any header update for general serialization.
		if(encryptedKey == null){
			throw new PkiException("encryptKek fail, encryptedKey is null!");
		}
		
		// Only general serialization (type 2) gets alg and certificate identification written into
		// this recipient's unprotected header.
		if(JWEType == 2)
		{
			updateRecipientUnprotectedHeader(hashImp, bMulitRecipientInfo);
		}
		
    	return new JWERecipientInfo(unprotectedHeader,
    								encryptedKey,
    								cekAlgoName,
    								certIdType,
    								encCert);
	}
	
	private boolean isKeyAgreementCert(X509Certificate cert){
		try{
			Extensions exts = cert.getExtensions();
			if(exts == null) return true;
			// keyUsage
			Extension ext = exts.get("2.5.29.15");
			if(ext == null) return true;
			NamedBitStringExtension keyUsage = (NamedBitStringExtension )ext.getExtensionObject();
			// keyAgreement bit
			if(keyUsage.isSet(4)) return true;
			return false;
		}catch(PkiException e){
			return false;
		}
	}
	
    /**
     * Same rule as isKeyAgreementCert but tests bit 2, keyEncipherment, so a certificate without
     * keyUsage is accepted.
     */
    private boolean isEncCert(X509Certificate cert){
		try{
			Extensions exts = cert.getExtensions();
			if(exts == null) return true;
			// keyUsage
			Extension ext = exts.get("2.5.29.15");
			if(ext == null) return true;
			NamedBitStringExtension keyUsage = (NamedBitStringExtension )ext.getExtensionObject();
			// keyEncipherment bit
			if(keyUsage.isSet(2)) return true;
			return false;
		}catch(PkiException e){
			return false;
		}
	}
    
    /**
     * True only when the key algorithm OID is id-ecPublicKey; any exception, such as a missing
     * public key info, yields false.
     */
    private boolean isECCCert(X509Certificate cert){
    	try{
    	AlgorithmIdentifier algo = cert.getSubjectPublicKeyInfo().getAlgorithm();
    	String algoOid = algo.getOid();
    	if(!algoOid.equals("1.2.840.10045.2.1")) return false;
    	}catch(Exception e){
    		return false;
    	}
    	return true;
    }
    
    /**
     * The curve comes from the algorithm parameters, either already parsed as an OID or held as
     * Unknown and converted. Any other parameter form, or any failure inside, becomes one
     * PkiException.
     */
    private String getECCCurveOid(SubjectPublicKeyInfo publicKeyInfo) throws PkiException{
    	try{
    	AlgorithmIdentifier algo = publicKeyInfo.getAlgorithm();
    	ASN1Object param = algo.getParam();
    	if(param instanceof ObjectIdentifier){
    		ObjectIdentifier oi = (ObjectIdentifier)param;
    		return oi.getString();
    	}else if(param instanceof Unknown){
    		Unknown unk = (Unknown)param;
    		ObjectIdentifier oi = (ObjectIdentifier)unk.to(ObjectIdentifierType.getInstance());
    		return oi.getString();
    	}
    	throw new PkiException("getECCCurveOid fail");
    	}catch(Exception e){
    		throw new PkiException("getECCCurveOid fail");
    	}
    }
	
    /**
     * Validity is checked first, then the key type. A non-RSA, non-SM2 certificate must be EC with
     * keyAgreement usage and an ECDH algorithm, while RSA or SM2 needs keyEncipherment and a
     * transport algorithm, so an RSA certificate with ECDH-ES throws.
     */
    private void checkCertMatchEncAlgo(X509Certificate cert,String algo) throws PkiException{
    	if(!cert.isInValidity()) throw new PkiException("cert is not in validity");
    	
    	if(!cert.isRSA() && !cert.isSM2()){
    		if(isECCCert(cert)){
    			if(!isKeyAgreementCert(cert)) throw new PkiException("cert is not KeyAgreementCert");
    			if(	!algo.equals("ECDH-ES") &&
        			!algo.equals("ECDH-ES+A128KW") &&
        			!algo.equals("ECDH-ES+A192KW") &&
        			!algo.equals("ECDH-ES+A256KW")) throw new PkiException("ECDH_ES  KeyAgreementCert no match algo"+algo);
    			return;
    		}
    		throw new PkiException("Cert no MatchEncAlgo " + algo);
    	}
    	//rsa or sm2 cert
    	if(!isEncCert(cert)) throw new PkiException("cert is not EncCert");
    	//算法匹配
    	if(!algo.equals("RSA1_5") &&
    	   !algo.equals("SM2_3") &&
    	   !algo.equals("RSA-OAEP") &&
    	   !algo.equals("RSA-OAEP-256")) throw new PkiException("RSA Cert no match algo"+algo);
    }
    
	
	private void checkPublicHeaderParam(String key) throws PkiException{
		if(key.equals("alg")){
			throw new PkiException("Cannt set PublicHeaderParam alg");
		}
	}
	
	private void checkDupHeader(String key) throws PkiException{
		if(unprotectedHeader.haveHeaderParam(key)){
			throw new PkiException("has Dup Header in unprotectedheader !");
		}
	}
	
	/**
	 * Encrypts the CEK directly with the certificate's public key through the supplied
	 * implementation, covering the whole key array from offset 0.
	 */
	private String certEncrypt(byte[] key, IJWEPublicKeyEncrypter publicKeyEncryper) throws PkiException{
		if(publicKeyEncryper == null) throw new PkiException("no set publicKeyEncrypter implement!");
		byte[] cipher = null;
		if(cekAlgoName.equals("RSA1_5") ||
		   cekAlgoName.equals("SM2_3") ||
		   cekAlgoName.equals("RSA-OAEP") ||
		   cekAlgoName.equals("RSA-OAEP-256")
		){	
		cipher = publicKeyEncryper.encrypt(encCert.getSubjectPublicKeyInfo(),
				cekAlgoName,key,
				0,
				key.length);
		}
		return Utils.getBase64URLEncode(cipher);
	}
	
	/**
	 * Wraps the CEK under the symmetric key from setKey; keyWrap is checked before enckey, so a
	 * missing implementation is reported first.
	 */
	private String aesKeyWrap(byte[] key,IJWEKeyWrap keyWrap) throws PkiException{
		if(keyWrap == null) throw new PkiException("no set IJWEKeyWrap implement!");
		if(enckey == null) throw new PkiException("no set enc key");
		byte[] cipher = keyWrap.keywrap(cekAlgoName, enckey, key);
		return Utils.getBase64URLEncode(cipher);
	}
	
	// iv and tag go into this recipient's unprotected header, like p2s and p2c below.
	private String aesGcmKeyWrap(byte[] key,IJWECipher encryptCipher,IRandomGenerator randGenerator) throws PkiException{
		if(encryptCipher == null) throw new PkiException("no set IJWECipher implement!");
		if(enckey == null) throw new PkiException("no set enc key");
		// A fresh 12-byte IV is drawn on every call.
		byte[] iv = randGenerator.generate(12);
		byte[] cipher = encryptCipher.encrypt(cekAlgoName, enckey, iv, null, key, 0, key.length);
		unprotectedHeader.addHeaderValue("iv", Utils.getBase64URLEncode(iv));
		unprotectedHeader.addHeaderValue("tag", Utils.getBase64URLEncode(encryptCipher.getTag()));
		return Utils.getBase64URLEncode(cipher);
	}
	
    /**
     * Direct encryption has no encrypted key. The caller's CEK buffer must match enckey's length
     * and is then zeroed and replaced by enckey, so content encryption uses the shared key.
     */
    private String dirEncrypt(byte[] key) throws PkiException{
    	if(key.length != enckey.length ) throw new PkiException("enckey length" + enckey.length +" no match!");
    	Arrays.fill(key, (byte)0);
    	System.arraycopy(enckey, 0, key, 0, enckey.length);
		return "" ; //空编码
	}
    
   private String pkcs5PBES2KeyWrap(byte[] key,IJWECipher encryptCipher
    		,IJWEKDF kdfObj,IJWEKeyWrap keyWrapObj) throws PkiException{
    		if(encryptCipher == null ) throw new PkiException("no set IJWECipher implement!");
    		if(kdfObj == null) throw new PkiException("no set IJWEKDF implement!");
    		if(keyWrapObj == null) throw new PkiException("no set IJWEKeyWrap implement!");
    		if(!hasSetPkcs5PBKDF2Params) throw new PkiException("no set  PBKDF2Params!");
    		// Derived key length and hash both follow from the algorithm name, and the KDF salt
    		// combines the algorithm with the caller's salt through genPBES2Salt.
    		int deriveKeyLength = Utils.getPBES2KeyWrapDeriveKeyLength(cekAlgoName);
    		String hashAlgo = Utils.getPBES2KeyWrapDeriveHashAlgo(cekAlgoName);
    		byte[] salt = Utils.genPBES2Salt(cekAlgoName, pkcs5PBKDF2Params_salt);
    		
    		byte[] deriverKey = kdfObj.pkcs5PBKDF2(hashAlgo, enckey, salt, pkcs5PBKDF2Params_iterCount, deriveKeyLength);
    		byte[] cipher = keyWrapObj.keywrap(cekAlgoName, deriverKey, key);
    		// p2s carries only the caller's salt, not the combined value fed to the KDF, so a
    		// receiver can rebuild the same KDF salt from the algorithm.
    		String saltEncode = Utils.getBase64URLEncode(pkcs5PBKDF2Params_salt);
    		unprotectedHeader.addHeaderValue("p2s", saltEncode);
    		unprotectedHeader.addHeaderValue("p2c", new JSONNumber(pkcs5PBKDF2Params_iterCount));
    		return Utils.getBase64URLEncode(cipher);
    }
    
  /**
   * Maps the curve OID to its JWK crv name: secp521r1, secp384r1, prime256v1 and the SM2 curve
   * OID; any other curve throws.
   */
  private String getECPulicKeyCrv(SubjectPublicKeyInfo ecPublicKey) throws PkiException{
	  String curveOid = getECCCurveOid(ecPublicKey);
	  if(curveOid.equals("1.3.132.0.35")) return "P-521";
	  if(curveOid.equals("1.3.132.0.34")) return "P-384";
	  if(curveOid.equals("1.2.840.10045.3.1.7")) return "P-256";
	  if(curveOid.equals("1.2.156.10197.1.301")) return "SM2";
	  throw new PkiException("no support PulicKeyCrv!");
  }
  
  protected Header getUnProtectHeader(){
	  return this.unprotectedHeader;
  }
  
  /**
   * Puts the ephemeral public key into epk as an EC JWK and adds apu and apv only when they were
   * set.
   */
  private void setECHeaderParams(SubjectPublicKeyInfo ecPublicKey) throws PkiException{
	ECCPublicKey eccPubKey = new ECCPublicKey(ecPublicKey);
	// x and y are taken from the uncompressed point (0x04 || X || Y), each at the curve's fixed length.
	if(eccPubKey.getX()==null || eccPubKey.getX().toByteArray() == null) throw new PkiException("get ecc X fail!");
	if(eccPubKey.getY()==null || eccPubKey.getY().toByteArray() == null) throw new PkiException("get ecc Y fail!");
	byte[] point = ecPublicKey.getSubjectPublicKey().getValue();
	// For P-256 the point is 65 bytes, so coordLen is (65 - 1) / 2 = 32, x is bytes 1 to 32 and y
	// is bytes 33 to 64.
	int coordLen = (point.length - 1) / 2;
	String xEncode = Utils.getBase64URLEncode(Arrays.copyOfRange(point, 1, 1 + coordLen));
	String yEncode = Utils.getBase64URLEncode(Arrays.copyOfRange(point, 1 + coordLen, point.length));
	JSONObject obj = new JSONObject();
	obj.add("kty", new JSONString("EC"));
	obj.add("crv", new JSONString(getECPulicKeyCrv(ecPublicKey)));
	obj.add("x", new JSONString(xEncode));
	obj.add("y", new JSONString(yEncode));
	unprotectedHeader.addHeaderValue("epk", obj);
	
	if(ecdhParams_partyUInfo != null) {
		String apuEncode = Utils.getBase64URLEncode(ecdhParams_partyUInfo);
		unprotectedHeader.addHeaderValue("apu",apuEncode);
	}
	
	if(ecdhParams_partyVInfo != null) {
		String apvEncode = Utils.getBase64URLEncode(ecdhParams_partyVInfo);
		unprotectedHeader.addHeaderValue("apv",apvEncode);
	}
}
    
  /**
   * Creates an ephemeral key pair on the recipient certificate's curve, agrees a shared secret Z
   * with the certificate key, then runs the SHA256 KDF over Z and the encoded OtherInfo.
   */
  private String ecdhEncrypt(byte[] key,IJWEKeyAgreement keyAgreementObj,IJWEKDF kdfObj,IJWEKeyWrap keyWrapObj
   ,String  contentEncryptedAlgo)  throws PkiException{
	   if(keyAgreementObj == null) throw new PkiException("no set IJWEKeyAgreement implement!");
	   if(kdfObj == null) throw new PkiException("no set IJWEKDF implement!");
	   SubjectPublicKeyInfo keyAgreementPublickey =  keyAgreementObj.generateTempEccKeyPair(getECCCurveOid(encCert.getSubjectPublicKeyInfo()));
	   byte[] Z = keyAgreementObj.ecdhkeyAgreement(encCert.getSubjectPublicKeyInfo());
	   byte[] sharedInfo = Utils.encodeOtherInfo(contentEncryptedAlgo,cekAlgoName,ecdhParams_partyUInfo,ecdhParams_partyVInfo);
	   int bits = Utils.getKekBit(cekAlgoName, contentEncryptedAlgo);
	   // Bits are rounded up to whole bytes, for example 128 bits gives 16 bytes and 256 gives 32.
	   int deriveKeyLen = (bits + 7)/8;
	   byte[] deriveKey = kdfObj.eccKDF("SHA256", Z, sharedInfo, deriveKeyLen);
	   byte[] cipher = null;
	   // With plain ECDH-ES the derived key becomes the CEK in the caller's buffer, and its length
	   // must match; the other variants wrap the CEK under the derived key.
	   if(cekAlgoName.equals("ECDH-ES")){
		   if(key.length != deriveKey.length) throw new PkiException("deriveKeyLen length" + deriveKey.length + " no match key length " + key.length);
			Arrays.fill(key, (byte)0);
		   System.arraycopy(deriveKey, 0, key, 0, deriveKey.length);
	   }else{
		   cipher = keyWrapObj.keywrap(cekAlgoName, deriveKey, key);
	   }
	   // The epk and apu/apv entries go in only after derivation succeeds, so a failure earlier
	   // adds nothing to the header.
	   this.setECHeaderParams(keyAgreementPublickey);
	   return Utils.getBase64URLEncode( cipher);
   }
    
    /**
     * alg is added only when several recipients share the JWE; certificate identification follows
     * certIdType and may use hashImp and the chain.
     */
    private void updateRecipientUnprotectedHeader(IHash hashImp,boolean bMulitRecipientInfo ) throws PkiException{
		if(bMulitRecipientInfo) {
			unprotectedHeader.addHeaderValue("alg", cekAlgoName);
		}
		
		Utils.addCertInfo(unprotectedHeader,certIdType,encCert,hashImp,certsChain);
	}
}
