package net.belrerix.pki.encoding.json.jose;

import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;

/**
 * JWT对象
 */
public class JWT {
	public static final int TYPE_JWS = 0x001; 
	public static final int TYPE_JWE = 0x002; 
 
	/**
	 * For a nested JWT, or a JWE before decrypt(), this stays an empty claims set. Nested claims
	 * live in innerJWT.
	 */
	private JWTClaimsSet claimsSet =  new JWTClaimsSet();
	private JWS innerJWS;
	private JWE innerJWE;  
	private JWT innerJWT;
	private int type = -1;


	/**
	 * 用JWTClaimsSet和签名对象JWS构造一个JWT对象
	 * @param claimsSetEncode 需要签名的claimsSet 编码
	 * @param innerJWS 签名对象
	 * @throws PkiException
	 */
	public JWT(byte[] claimsSetEncode,JWS innerJWS) throws PkiException {
		claimsSet = new JWTClaimsSet(claimsSetEncode);
		this.innerJWS = innerJWS;
		type = TYPE_JWS;
	}
	/**
	 * 用内部签名JWT 和 外部签名对象构造一个JWT对象
	 * @param innerJWS 外部签名对象
	 * @param innerJWT 内部JWT签名对象
	 */
	public JWT(JWS innerJWS,JWT innerJWT) {
		this.innerJWT = innerJWT;
		this.innerJWS = innerJWS;
		type = TYPE_JWS;
	}

	/**
	 * 用JWTClaimsSet和加密对象JWE构造一个JWT对象
	 * @param claimsSetEncode
	 * @param innerJWE
	 * @throws PkiException
	 */
	public JWT(byte[] claimsSetEncode,JWE innerJWE) throws PkiException {
		claimsSet = new JWTClaimsSet(claimsSetEncode);
		this.innerJWE = innerJWE;
		type = TYPE_JWE;
	}
	/**
	 * 用内部JWT 和加密对象JWE构造一个JWT对象
	 * @param innerJWE
	 * @param innerJWT
	 */
	public JWT(JWE innerJWE,JWT innerJWT) {
		// decode passes null here. decrypt() fills innerJWT or claimsSet afterwards.
		this.innerJWT = innerJWT;
		this.innerJWE = innerJWE;
		type = TYPE_JWE;
	}

	/**
	 * 获取JWT对象Type
	 * @return TYPE值
	 */
	public int getType() {
		return type;
	}

	/**
	 * 判断是否是内嵌JWT
	 * @return
	 */
	public boolean isNested() {
		// Nesting is decided only by cty equal to "JWT" in the protected header, using the first
		// signer for JWS.
		if (type == TYPE_JWS && innerJWS != null) {
			return isNestedJWT(innerJWS);
		} else if (type == TYPE_JWE && innerJWE != null) {
			return isNestedJWT(innerJWE);
		} else {
			return false;
		}
	}

	/**
	 * 获取ClaimsSet
	 * @return  ClaimsSet
	 */
	public JWTClaimsSet getClaimsSet() {
		return claimsSet;
	}

	/**
	 * 获取内嵌的JWT对象
	 * @return
	 */
	public JWT getNestedJWTObject() {
		// Returns null whenever cty is not "JWT", even if innerJWT is set.
		if (isNested()) {
			return innerJWT;
		} else {
			return null;
		}
	}

	/**
	 * 获取保护属性
	 * @param key
	 * @return
	 * @throws PkiException
	 */
	public JSON getProtectedHeader(String key) throws PkiException{
		if (type == TYPE_JWS && innerJWS != null) {
			// Only the first signer, index 0, is consulted.
			JWSSignerInfo signerInfo = innerJWS.getSignerInfo(0);
			if (signerInfo == null) {
				return null;
			}
			return signerInfo.getProtectedHeader(key);
		} else if (type == TYPE_JWE && innerJWE != null) {
			return innerJWE.getProtectedHeader(key);
		} else {
			return null;
		}
	}

	public String getProtectedHeaderString(String key) throws PkiException{
		if (type == TYPE_JWS && innerJWS != null) {
			JWSSignerInfo signerInfo = innerJWS.getSignerInfo(0);
			if (signerInfo == null) {
				return null;
			}
			return signerInfo.getProtectedHeaderString(key);
		} else if (type == TYPE_JWE && innerJWE != null) {
			return innerJWE.getProtectedHeaderString(key);
		} else {
			return null;
		}
	}	

	/**
	 * 编码成JWT字符串
	 * @return String JWT字符串
	 * @throws PkiException
	 */
	public String encode() throws PkiException {
		if (type == TYPE_JWS) {
			return innerJWS.encode();
		} else if (type == TYPE_JWE) {
			return innerJWE.encode();
		} else {
			return null;
		}
	}

	/**
	 * 获取JWT对象的签名对象JWS
	 * @return 内部JWS对象
	 */
	public JWS getJWSObject() {
		if (type == TYPE_JWS) {
			return innerJWS;
		} else {
			return null;
		}
	}

	/**
	 * 获取JWT对象的加密对象JWE
	 * @return 内部JWE对象
	 */
	public JWE getJWEObject() {
		if (type == TYPE_JWE) {
			return innerJWE;
		} else {
			return null;
		}
	}

	/**
	 * 解码JWT Compact Serialization字节(用UTF8标准编码)
	 * @param encode JWT Compact Serialization 字节
	 * @return JWT对象
	 * @throws PkiException
	 */
	public static JWT decode(byte[] encode) throws PkiException {
		String UTF8String ;
		try {
			// Null input raises an exception here, which is reported as PkiException. Malformed
			// UTF-8 bytes are replaced rather than rejected.
			UTF8String = new String(encode, "UTF-8");
		}
		catch (Exception e) {
			throw new PkiException("UTF-8 encode Fail");
		}
		return decode(UTF8String);	
	}

	/**
	 * 解码JWT Compact Serialization字符串
	 * @param encode JWT Compact Serialization 字符串
	 * @return JWT对象
	 * @throws PkiException
	 */
	public static JWT decode(String encode) throws PkiException {
		// split drops trailing empty parts. "a.b." yields 2 parts and is rejected, while "a..c"
		// yields 3 parts with an empty middle.
		String[] encodeStrArray = encode.split("\\.");
		int dotCount = encodeStrArray.length;
		// The count is of parts, not dots: 3 parts means 2 dots.
		if (dotCount != 3 && dotCount != 5) {
			throw new PkiException("Invalid JWT encode");
		}

		// 3段为JWS，5段为JWE
		if (dotCount == 3)  {
			return decodeJWSType(encode);
		} else if (dotCount == 5){
			return decodeJWEType(encode);
		}
		return null;
	} 

	/**
	 * 设置mac运算器
	 * @param macImpl
	 * @return this
	 * @throws PkiException
	 */
	public JWT setMacImplement(IMac macImpl) throws PkiException {
		if (type == TYPE_JWS) {
			innerJWS.setMacImplement(macImpl);
		} else {
			throw new PkiException("No JWS type");
		}
		return this;
	}

	/**
	 * 设置HASH运算器
	 * @param hashImpl
	 * @return this
	 */
	public JWT setHashImplement(IHash hashImpl) {
		if (type == TYPE_JWS) {
			innerJWS.setHashImplement(hashImpl);
		} else {
			// Any type other than JWS is treated as JWE here, with no type check.
			innerJWE.setHashImplement(hashImpl);
		}
		return this;
	}

	/**
	 * 设置验签运算器
	 * @param verifyImpl 
	 * @return this
	 * @throws PkiException
	 */
	public JWT setVerifyImplement(IJWSVerify verifyImpl) throws PkiException {
		if (type != TYPE_JWS) {
			throw new PkiException("No JWS type");
		}
		innerJWS.setVerifyImplement(verifyImpl);
		return this;
	}

	/**
	 * 设置对称解密运算器
	 * @param symDecrypter
	 * @return this
	 * @throws PkiException
	 */
	public JWT setSymEncrypter(IJWECipher symDecrypter) throws PkiException {
		if (type != TYPE_JWE) {
			throw new PkiException("No JWE type");
		}
		innerJWE.setSymEncrypter(symDecrypter);
		return this;
	}

	/**
	 * 验证签名
	 * @param signCert 验签证书 在jwt中没有证书时，优先使用该证书作为验签证书，若不匹配或没有，抛异常
	 * @return true 验证通过，false 验证失败 
	 * @throws PkiException
	 */
	public boolean verifySignature(X509Certificate signCert) throws PkiException {
		if (this.type != TYPE_JWS) {
			throw new PkiException("No JWS type");
		}

		if (this.innerJWS == null) {
			throw new PkiException("JWS object is null");
		}

		return this.innerJWS.verifySignature(0,signCert);
	}

	/**
	 * 验证MAC
	 * @param key mac key
	 * @return true 验证通过，false 验证失败
	 * @throws PkiException
	 */
	public boolean verifyMac(byte[] key) throws PkiException {
		if (this.type != TYPE_JWS) {
			throw new PkiException("No JWS type");
		}

		if (this.innerJWS == null) {
			throw new PkiException("JWS object is null");
		}

		return this.innerJWS.verifyMac(0, key);
	}

	/**
	 * 设置密钥解包运算器
	 * @param keyunwrapImpl
	 * @return this
	 * @throws PkiException
	 */
	public JWT setKeyUnWrapImplement(IJWEKeyUnwarp keyunwrapImpl) throws PkiException {
		if (type != TYPE_JWE) {
			throw new PkiException("No JWE type");
		}
		innerJWE.setKeyUnWrapImplement(keyunwrapImpl);
		return this;
	}

	/**
	 * 设置KDF运算器
	 * @param kdfImpl
	 * @return this
	 * @throws PkiException
	 */
	public JWT setKDFImplement(IJWEKDF kdfImpl) throws PkiException {
		if (type != TYPE_JWE) {
			throw new PkiException("No JWE type");
		}
		innerJWE.setKDFImplement(kdfImpl);
		return this;
	}

	/**
	 * 设置对称解密的key，适用于key来源是从JSON数据获取的
	 * @param key
	 * @return this
	 * @throws PkiException
	 */
	public JWT setDecryptKey(byte[] key) throws PkiException {
		if (type != TYPE_JWE) {
			throw new PkiException("No JWE type");
		}
		// Only the first recipient receives the key.
		innerJWE.getRecipientInfo(0).setDecryptKey(key);
		return this;	
	}

 

	/**
	 * 设置解密的证书和私钥
	 * @param certAndPrivateKey 解密证书和私钥
	 * @return  this
	 * @throws PkiException
	 * @see JWEX509CertificateAndPrivateKey
	 */
	public JWT setX509CertificateAndPrivateKey(JWEX509CertificateAndPrivateKey certAndPrivateKey) throws PkiException {
		if (type != JWT.TYPE_JWE) {
			throw new PkiException("No JWE type");
		}
		innerJWE.setX509CertificateAndPrivateKey(certAndPrivateKey);
		return this;
	}

	/**
	 * 设置解密的证书和私钥
	 * @param certAndPrivateKeys 解密证书和私钥列表
	 * @return  this
	 * @throws PkiException
	 * @see JWEX509CertificateAndPrivateKey
	 */
	public JWT setX509CertificateAndPrivateKeys(List<JWEX509CertificateAndPrivateKey> certAndPrivateKeys) throws PkiException {
		if (type != JWT.TYPE_JWE) {
			throw new PkiException("No JWE type");
		}
		innerJWE.setX509CertificateAndPrivateKeys(certAndPrivateKeys);
		return this;
	}

	/**
	 * 设置解密的证书和私钥
	 * @param certAndPrivateKeys 解密证书和私钥列表 
	 * @return  this
	 * @throws PkiException
	 * @see JWEX509CertificateAndPrivateKey
	 */
	public JWT setX509CertificateAndPrivateKeys(Iterator<JWEX509CertificateAndPrivateKey> certAndPrivateKeys) throws PkiException {
		if (type != JWT.TYPE_JWE) {
			throw new PkiException("No JWE type");
		}
		innerJWE.setX509CertificateAndPrivateKeys(certAndPrivateKeys);
		return this;
	}

	/**
	 * 解密
	 * @throws PkiException 
	 */
	public void decrypt() throws PkiException {
		if (type != JWT.TYPE_JWE) {
			throw new PkiException("No JWE type");
		}

		// A JWE decoded from a string has no claims until this call succeeds.
		byte[] clear = innerJWE.decrypt();
		if (clear == null) {
			throw new PkiException("decrypt fail");
		}
		if (isNestedJWT(innerJWE)) {
			// The plaintext is decoded as a full JWT, so it must itself be 3 or 5 parts.
			innerJWT = JWT.decode(clear);
		} else {
			claimsSet = new JWTClaimsSet(clear);
		}       
	}
	private static boolean isNestedJWT(JWS jwsObj) {
		// Any failure while reading the header counts as not nested rather than propagating.
		try {
			JWSSignerInfo signerInfo = jwsObj.getSignerInfo(0);
			if (signerInfo == null) {
				return false;
			}
			String	strCty = signerInfo.getProtectedHeaderString("cty");
			if (strCty  == null) {
				return false;
			}
			
			// The comparison is exact and case-sensitive, so "jwt" is not treated as nested.
			if (!strCty.equals("JWT")) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean isNestedJWT(JWE jweObj) {
		try {
			String strCty = jweObj.getProtectedHeaderString("cty");
			if (strCty  == null) {
				return false;
			}
			
			if (!strCty.equals("JWT")) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private static JWT decodeJWSType(String encode) throws PkiException {
		
		// 1 表示 Compact Serialization 格式
		JWS innerJWS = JWS.decode(1,encode);
		byte[] payload = innerJWS.getPayload();
		if (payload == null) {
			throw new PkiException("get JWS  Payload Fail");
		}

		// A nested payload is decoded recursively. The outer JWT then keeps an empty claims set.
		if(isNestedJWT(innerJWS)) {
			JWT innerJWT = decode(payload);	 
			return new JWT(innerJWS,innerJWT);	
		} else {
			return new JWT(payload,innerJWS);	
		}

	}

	private static JWT decodeJWEType(String encode) throws PkiException {

		// 1 表示 Compact Serialization 格式
		JWE innerJWE = JWE.decode(1, encode);
		// The payload is still encrypted at this point, so both claims and the inner JWT wait for
		// decrypt().
		return new JWT(innerJWE, null);
	}
}
