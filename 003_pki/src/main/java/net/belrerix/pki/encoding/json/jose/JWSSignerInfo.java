/*
 * Holds one signature of a JWS: its protected and unprotected headers, the raw signature or MAC
 * value, and optionally the signing certificate. It is built either by JWSSigner after signing or
 * from decoded data, which keeps the original protected-header encoding. Both public constructors
 * reject a parameter name that appears in both headers. Certificate lookups consult the protected
 * header before the unprotected one. checkSignCert resolves the signing certificate from x5c or a
 * caller-supplied certificate, checks it against the x5t and x5t#S256 parameters, and caches it so
 * getSignCert returns it afterwards.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64Url;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * 签名的内容
 */
public class JWSSignerInfo { 
	private Header protectedHeader = null;
	private Header unprotectedHeader = null; 
	private String protectedHeaderEncode = null;
	/**
	 * Certificate parameter ID. The signer passes it in, while the decoding constructor derives it
	 * from the protected header through Utils.getCertIdByRegisterParam.
	 */
	private int certId = 2;
	private X509Certificate signerCert = null; 
	/**
	 * Set by setSignature in both public constructors, even when the value passed is null. It
	 * stays false only with the package-private constructor.
	 */
	private boolean isSign = false;
	private byte[] signvalue = null;
	/**
	 * 构造一个签名信息
	 * @param protectedHeader 保护属性
	 * @param unprotectedHeader 非保护属性
	 * @param certId 证书写入的ID
	 * @param signValue 签名值
	 * @param signcert 签名证书
	 * @throws PkiException
	 */
	public JWSSignerInfo(Header protectedHeader,Header unprotectedHeader,int certId,byte[] signValue,X509Certificate signcert) throws PkiException {
		this.protectedHeader = protectedHeader;
		// A null unprotected header is replaced by an empty one, so lookups and the duplicate
		// check always have an object to query.
		if (unprotectedHeader == null) {
			this.unprotectedHeader = new Header();
		} else {
			this.unprotectedHeader = unprotectedHeader;
		}
		this.certId = certId;
		this.signerCert = signcert;
		// The duplicate check runs before the signature is stored, so a header clash ends
		// construction with an exception.
		this.checkDupHeader();
		this.setSignature(signValue);
	}

	/**
	 * 
	 * @param protectedHeader 保护属性，已解码
	 * @param protectedHeaderEncode 保护属性编码
	 * @param unprotectedHeader 非保护属性
	 * @param signature 签名值
	 * @throws PkiException
	 */
	public JWSSignerInfo(Header protectedHeader,String protectedHeaderEncode,Header unprotectedHeader,byte[] signature) throws PkiException {
		// Keeping the received encoding lets getProtectHeaderEncode return the exact text that was
		// signed instead of re-serializing the decoded header.
		this.protectedHeaderEncode = protectedHeaderEncode;
		this.protectedHeader = protectedHeader;
		if (unprotectedHeader == null) {
			this.unprotectedHeader = new Header();
		} else {
			this.unprotectedHeader = unprotectedHeader;
		}
		this.checkDupHeader();
		this.setSignature(signature);
		this.certId = Utils.getCertIdByRegisterParam(this.protectedHeader);
	}

	/**
	 * Leaves the signature null, isSign false and certId at 2.
	 */
	JWSSignerInfo() {
		this.protectedHeader = new Header();
		this.unprotectedHeader = new Header();		
	}

	/**
	 * 获取签名算法
	 * @return 签名算法
	 */
	public String getAlgo() {
		// The protected header wins. The unprotected header is consulted only when alg is absent
		// from it.
		String algo = this.protectedHeader.getHeaderStringValue("alg");
		if (algo == null) {
			return this.unprotectedHeader.getHeaderStringValue("alg");
		}
		return algo;
	}

	private void checkDupHeader() throws PkiException {
		// Any shared parameter name fails; for example, "kid" in both headers throws.
		if (this.protectedHeader.haveSameHeaderParams(unprotectedHeader)) {
			throw new PkiException("has Dup Header in protectedheader and  unprotectedHeader!");

		} 
	}

	/**
	 * 获取保护属性值
	 * @param key
	 * @return key 对应的参数值
	 */
	public JSON getProtectedHeader(String key) {
		return protectedHeader.getHeaderJsonValue(key);
	}

	/**
	 * 获取非保护属性值
	 * @param key
	 * @return key 对应的参数值
	 */
	public JSON getUnProtectedHeader(String key) {
		return unprotectedHeader.getHeaderJsonValue(key);
	}

	/**
	 * 获取保护属性Header 中String参数的值
	 * @param key
	 * @return string类型Header 参数值
	 */
	public String getProtectedHeaderString(String key) {
		if (protectedHeader.getHeaderJsonValue(key) instanceof JSONString) {
			JSONString value = (JSONString)protectedHeader.getHeaderJsonValue(key);
			return value.getString();
		} else {
			return null;
		}		
	}
	
	/**
	 * 获取非保护属性Header 中String参数的值
	 * @param key
	 * @return string类型Header 参数值
	 */
	public String getUnProtectedHeaderString(String key) {
		if (unprotectedHeader.getHeaderJsonValue(key) instanceof JSONString) {
			JSONString value = (JSONString)unprotectedHeader.getHeaderJsonValue(key);
			return value.getString();
		} else {
			return null;
		}
	}

	/**
	 * 获取保护属性编码
	 * @return 保护属性编码的字符串
	 * @throws PkiException
	 */
	public String getProtectHeaderEncode() throws PkiException {
		// Computed lazily from the normalized protected header and then cached, so later changes
		// to that header no longer affect the result.
		if (protectedHeaderEncode == null) {
			byte[] headerByte = protectedHeader.getJSONObject().normalize();
			protectedHeaderEncode = Utils.getBase64URLEncode(headerByte);
		}
		return protectedHeaderEncode;
	}

	/**
	 * 获取保护属性
	 * @return 保护属性
	 * @throws PkiException
	 */
	public Header getProtectHeader() throws PkiException {
		return this.protectedHeader;
	}

	/**
	 * 获取非保护属性
	 * @return 非保护属性
	 * @throws PkiException
	 */
	public Header getUnProtectHeader() throws PkiException {
		return this.unprotectedHeader;
	}

	/**
	 * 获取签名值
	 * @return  签名值
	 */
	public byte[] getSignature() {
		return signvalue;
	}

	/**
	 * 获取签名值Base64Url编码的字符串
	 * @return string 签名值编码
	 * @throws PkiException
	 */
	public String getSignatureEncode() throws PkiException{
		if (signvalue == null) {
			return null;
		}
		// Returns null, not an empty string, when there is no signature value.
		return Base64Url.encode(false, false, 0, null, signvalue, 0, signvalue.length);
	}
	
	boolean isSign() {
		return isSign;
	}

	/**
	 * 依据字段alg的值判断是否是签名值 .true,签名值；false,mac值
	 * @return true false
	 */
	public boolean isSignature() {
        // MAC algorithms such as HS256, unknown names and a missing alg all give false.
        String algo = this.getAlgo();
        if (algo == null) {
        	return false;
        }

        if (algo.equals("RS256") ||
            algo.equals("RS384") ||
            algo.equals("RS512") ||
            algo.equals("PS256") ||
            algo.equals("PS384") ||
            algo.equals("PS512") ||
            algo.equals("ES256") ||
            algo.equals("ES384") ||
            algo.equals("ES512") ||
            algo.equals("SM2_1")) {
        	return true;
        } else {
        	return false;
        }
	}

	/**
	 * 获取签名证书包含的参数ID
	 * @return 签名证书参数ID
	 */
	public int getCertIdType() {
		return certId;
	}

	/**
	 * 获取签名证书
	 * @return X509Certificate
	 * @throws PkiException
	 */
	public X509Certificate getSignCert() throws PkiException {
		// A certificate from the constructor or from an earlier checkSignCert takes precedence
		// over header data.
		if (signerCert != null) {
			return signerCert;
		}
		// Only the first x5c entry is used. It must be in a non-empty array and be a string, or
		// PkiException is thrown. Without x5c the method returns null.
		JSON x5cObject = getHeaderParams("x5c");
		if (x5cObject != null) {
			if (!(x5cObject instanceof JSONArray)) {
				throw new PkiException("bad json cert!");
			}
			
			if (((JSONArray)x5cObject).size() <= 0) {
				throw new PkiException("bad json cert!");
			}
			if (!(((JSONArray)x5cObject).get(0) instanceof JSONString)) {
						throw new PkiException("bad json cert!");
			}

			JSONString certObject = (JSONString)(((JSONArray)x5cObject).get(0));
			return new X509Certificate(certObject.getString());
		} else {
			return null;
		}
	}

	/**
	 * 校验证书，只有
	 * 1.x5c参数与x5t x5t#S256匹配
	 * 2.@param inCert 与x5t x5t#S256匹配
	 * @param inCert 外部带入的证书
	 * @param hashOp 摘要计算对象
	 * @return 返回验证通过的结果
	 * @throws PkiException
	 * 
	 */
	public X509Certificate checkSignCert(X509Certificate inCert,IHash hashOp) throws PkiException {

		X509Certificate candidateCert = null;
		JSON x5cObject = getHeaderParams("x5c");
		if (x5cObject != null) {
			if (!(x5cObject instanceof JSONArray)) {
				throw new PkiException("bad json cert!");
			}
			
			if (((JSONArray)x5cObject).size() <= 0) {
				throw new PkiException("bad json cert!");
			}
			if (!(((JSONArray)x5cObject).get(0) instanceof JSONString)) {
						throw new PkiException("bad json cert!");
			}

			JSONString certObject = (JSONString)(((JSONArray)x5cObject).get(0));
			candidateCert = new X509Certificate(certObject.getString());
		}


		// The x5c certificate is accepted only if both thumbprint checks pass; x5t#S256 is checked
		// only after x5t passes.
		boolean bCheckOk = false;
		if(candidateCert != null) {
			bCheckOk =  Utils.verifyCertx5t(getHeaderParams("x5t"), "x5t", candidateCert,hashOp);
			if (bCheckOk) {
				 bCheckOk =  Utils.verifyCertx5t(getHeaderParams("x5t#S256"), "x5t#S256", candidateCert,hashOp);
			}
		}

		if (bCheckOk) {
			// When the x5c certificate is accepted, a supplied certificate must equal it, or the
			// call fails.
			if (inCert != null && !inCert.equals(candidateCert)) {
				throw new PkiException("signCert is not the same as x5c cert!");
			}
			signerCert = candidateCert;
			return signerCert;
		}

		// Fallback path: the caller's certificate must pass the same two thumbprint checks on its
		// own.
		candidateCert = inCert;
		if(candidateCert == null) {
			throw new PkiException("no sign cert!");
		}
		bCheckOk =  Utils.verifyCertx5t(getHeaderParams("x5t"), "x5t", candidateCert,hashOp);
		if (!bCheckOk) {
			throw new PkiException("no match signCert by x5t#S256!");
		}

		bCheckOk =  Utils.verifyCertx5t(getHeaderParams("x5t#S256"), "x5t#S256", candidateCert,hashOp);
		if (!bCheckOk) {
			throw new PkiException("no match signCert by x5t#S256!");
		}

		// Caching here makes later getSignCert calls return this certificate without re-reading
		// x5c.
		signerCert = candidateCert;
		return signerCert;
	}

	private JSON getHeaderParams(String keyString) {
		//protect 优先
		if (protectedHeader != null) {
			JSON keyvalue = protectedHeader.getHeaderJsonValue(keyString);
			if (keyvalue != null) {
				return keyvalue;
			}
		} 
		if (unprotectedHeader != null) {
			JSON keyvalue = unprotectedHeader.getHeaderJsonValue(keyString);
			if (keyvalue != null) {
				return keyvalue;
			}
		}

		return null;
	}

	private void setSignature(byte[] signature) {
		this.isSign = true;
		this.signvalue = signature;
	}
 
}
