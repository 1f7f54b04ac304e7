/*
 * Builds one JWS signature. Callers first configure either an asymmetric signer with a certificate
 * (setSignCert) or a MAC key and implementation (setMacKey, setMacImplement), then add header
 * parameters and call sign. sign writes "alg", certificate parameters and any b64/crit entries
 * into the protected header, base64url-encodes its normalized JSON, and asks the JWS object for
 * the signing input built from that encoding. That input is then signed or MACed. The MAC path is
 * selected once setMacKey succeeds, and setSignCert does not clear it. The header objects held
 * here are handed as-is to the returned JWSSignerInfo.
 */
package net.belrerix.pki.encoding.json.jose;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64Url;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * JWS签章操作
 */
public class JWSSigner {
	
	private Header protectedHeader = new Header();
	private Header unprotectedHeader = new Header();
	private IJWSSign signImpl = null;
	private IMac macImpl = null;
	/**
	 * Parameter ID for the signing certificate. setSignCert replaces it with the caller's type,
	 * and updateProtectedHeader passes it to Utils.addCertInfo.
	 */
	private int certId = 2;
	private X509Certificate signCert = null;
	private String signAlgoName = null;
	private byte[] macKey = null;
	private boolean bUseMac = false;
	/**
	 * Optional chain passed to Utils.addCertInfo together with the signing certificate. It stays
	 * null unless addCertChain is called.
	 */
	private ArrayList<X509Certificate> certsChain; 

	/**
	 * 获取一个JWSSigner 
	 * @return JWSSigner对象 
	 */
	public static JWSSigner getInstance() {
		return new JWSSigner();
	}

	/**
	 * 设置签名信息
	 * @param type 签名证书写入的参数ID,只支持 x5c,x5t,x5t#S256,x5u,OTHER
	 * @param algoName 签名算法名称，只支持 SM2_1 RS256 RS384 RS512 ES256 ES384 ES512 PS256 PS384 PS512 
	 * @param cert 签名证书，只能是{@link JWSSigner#addCertChain(ArrayList)} 指定证书的子证书
	 * @param signable 签名器，只能是所给支持的算法
	 * @return this 
	 * @throws PkiException
	 * @see JWSSigner#addCertChain
	 */
	public JWSSigner setSignCert(int type, String algoName, X509Certificate cert, IJWSSign signable) throws PkiException {
		// Checks run in order: key usage, then validity period, then algorithm name. Nothing is
		// stored unless all three pass.
		if (!isSignCert(cert)) {
			throw new PkiException("not sign cert");
		}
		if (!cert.isInValidity()) {
			throw new PkiException("cert is not in validity");
		}
		// Only the algorithm name is checked here, not whether it fits the certificate's key.
		// algoName must be non-null because equals is called on it.
		if (!isMatchCertAlgo(algoName)) {
			throw new PkiException("unsupport cert algo" + algoName);
		}
		this.certId = type;
		this.signCert = cert;
		this.signImpl = signable;
		this.signAlgoName = algoName;
		return this;
	}
	/**
	 * 设置mac运算器
	 * @param macImpl IMac
	 * @return this
	 */
	public JWSSigner setMacImplement(IMac macImpl) {
		this.macImpl = macImpl;
		return this;
	}


	/**
	 * 设置mac运算参数
	 * @param key mac运算的key
	 * @param algo mac 算法.只支持HS256 HS384 HS512 HSM3
	 * @return this
	 * @throws PkiException
	 */
	public JWSSigner setMacKey(byte[] key, String algo) throws PkiException {
		// algo must be non-null. Example: HS384 with a 40-byte key passes this check but fails the
		// length check below, since 40 < 48.
		if (!IsMatchMacAlgo(algo)) {
			throw new PkiException("no suppot mac algo "+algo);
		}

		if (key == null) {
			throw new PkiException("key is null");
		}
		if (!isAcceptableMacKeyLength(algo, key.length)) {
			throw new PkiException("algo "+algo+"no match keylength " + key.length);
		}
		// A successful call switches sign to the MAC path. The key array is kept by reference.
		this.signAlgoName = algo;
		this.macKey = key;
		this.bUseMac = true;
		return this;
	}

	/**
	 * 增加一个保护HeaderParam
	 * @param key 需要添加的参数key
	 * @param value 需要添加的参数值
	 * @return this
	 * @throws PkiException
	 */
	public JWSSigner addProtectedHeader(String key, String value) throws PkiException {
		// Only "alg" is refused, because sign always writes it from the configured algorithm.
		checkPublicHeaderParam(key);
		protectedHeader.addHeaderValue(key, value);
		return this;
	}

	/**
	 * 增加一个保护HeaderParam
	 * @param key 需要添加的参数key
	 * @param value 需要添加的参数值
	 * @return this
	 * @throws PkiException
	 */
	public JWSSigner addProtectedHeader(String key, JSON value) throws PkiException {
		checkPublicHeaderParam(key);
		protectedHeader.addHeaderValue(key, value);
		return this;
	}

	/**
	 * 增加一个非保护HeaderParam
	 * @param key 需要添加的参数key
	 * @param value 需要添加的参数值
	 * @return this
	 * @throws PkiException
	 */
	public JWSSigner addUnProtectedHeader(String key, String value) throws PkiException {
		checkPublicHeaderParam(key);
		unprotectedHeader.addHeaderValue(key, value);
		return this;
	}

	/**
	 * 增加一个非保护HeaderParam
	 * @param key 需要添加的参数key
	 * @param value 需要添加的参数值
	 * @return this
	 * @throws PkiException
	 */
	public JWSSigner addUnProtectedHeader(String key, JSON value) throws PkiException {
		checkPublicHeaderParam(key);
		unprotectedHeader.addHeaderValue(key, value);
		return this;
	}

	/**
	 * 获取Protect Header的编码
	 * @return 返回编码后的字符串
	 * @throws PkiException
	 */
	public String getProtectHeaderEncode() throws PkiException {
		// The encoding reflects the header at call time. sign calls this only after adding alg and
		// certificate parameters, so the signed bytes and the returned header agree.
		byte[] headerByte = protectedHeader.getJSONObject().normalize();
		return Base64Url.encode(false,false,0,null,headerByte,0,headerByte.length);
	}

	
	/**
	 * 添加证书链
	 * @param certsChain
	 * @return this
	 */
	public JWSSigner addCertChain(ArrayList<X509Certificate> certsChain) {
		this.certsChain = certsChain;
		return this;
	}

	/**
	 * 添加Crit Header中的值
	 * @param value Crit Header中的值
	 * @return this
	 * @throws PkiException
	 */
	public JWSSigner addProtectCritHeaderValue(String value) throws PkiException {
		JSON critHeaderJson = protectedHeader.getHeaderJsonValue("crit");
		boolean bCreate = false;
		// A missing crit gets a fresh array. An existing crit must already be a JSON array, or the
		// call fails.
		if (critHeaderJson == null) {
			bCreate = true;
			critHeaderJson = new JSONArray();
		} else if (!(critHeaderJson instanceof JSONArray)) {
			throw new PkiException("crit no  JSONArray Object!");
		}

		JSONArray critHeaderArray = (JSONArray) critHeaderJson;
		// Duplicate names are skipped, so adding "b64" twice leaves one entry.
		if (!hasSameStringInJSONArray(critHeaderArray, value)) {
			critHeaderArray.add(new JSONString(value));
		}
		// Only a newly created array is inserted into the header. An existing one is appended to
		// in the object that was fetched.
		if (bCreate) {
			protectedHeader.addHeaderValue("crit", critHeaderArray);
		}
		return this;
	}

	/**
	 * 签名
	 * @param jwsObject 签名的JWS对象
	 * @param hashOp hash 运算器
	 * @return JWSSignerInfo
	 * @throws PkiException
	 */
	public JWSSignerInfo sign(JWS jwsObject,IHash hashOp) throws PkiException {
		
		// Either setSignCert or setMacKey must have run first, since both set the algorithm name.
		if ( signAlgoName == null) {
			throw new PkiException("no set algo param !");
		}

		int setCertId = 0;
		X509Certificate setSignCert = null;
		// In MAC mode the returned certificate ID stays 0 and the returned certificate stays null.
		if (!bUseMac) {
			if (signImpl == null) {
				throw new PkiException("no set Sign Implement !");
			}
			setCertId = certId;
			setSignCert = signCert;
		} else {
			if (macImpl == null) {
				throw new PkiException("no set mac Implement !");
			}
		}
		// These header updates must precede getProtectHeaderEncode, because the encoded protected
		// header is part of the bytes that get signed.
		updateProtectedHeader(signAlgoName,signCert,hashOp);
		updateCritHeader(jwsObject.getFlag());
		byte[] tbs = jwsObject.getSigningInput(getProtectHeaderEncode());
		byte[] signValue = null;
		if (!bUseMac) {
			signValue = signImpl.sign(signAlgoName, tbs, 0, tbs.length);
		} else {
			signValue = macImpl.mac(signAlgoName, tbs, macKey);	
		}

		return new JWSSignerInfo(protectedHeader,unprotectedHeader,setCertId, signValue, setSignCert);
	}
	
	private boolean isMatchCertAlgo(String algoName) { 
		if (!algoName.equals("RS256") &&
			!algoName.equals("RS384") &&
			!algoName.equals("RS512") &&
			!algoName.equals("ES256") &&
			!algoName.equals("ES384") &&
			!algoName.equals("ES512") &&
			!algoName.equals("PS256") &&
			!algoName.equals("PS384") &&
			!algoName.equals("PS512") &&
			!algoName.equals("SM2_1")) {
				return false;
			}
		return true;

	}

	/**
	 * Minimum key length in bytes: 32 for HS256 and HSM3, 48 for HS384, 64 for HS512. Longer keys
	 * pass; unknown names fail.
	 */
	private boolean isAcceptableMacKeyLength(String algoName, int keyLen) {
		if (algoName.equals("HS256")) {
			if (keyLen>=32) {
				return true;
			} else{
				return false;
			}
		}  else if (algoName.equals("HS384")) {
			if (keyLen>=48) {
				return true;
			} else{
				return false;
			}
		} else if (algoName.equals("HS512")) {
			if (keyLen>=64) {
				return true;
			} else{
				return false;
			}
		} else if (algoName.equals("HSM3")){
			if (keyLen>=32) {
				return true;
			} else{
				return false;
			}
		}
		return false;
	}

	private boolean IsMatchMacAlgo(String algoName) {
		if (algoName.equals("HS256") ||
			algoName.equals("HS384") ||
			algoName.equals("HS512") ||
			algoName.equals("HSM3")) {
				return true;
			} else{
				return false;
			}
	}

	private void checkPublicHeaderParam(String key) throws PkiException {
		if ( key.equals("alg")) {
			throw new PkiException("Cannt set PublicHeaderParam alg");		
		}

		
	}

	/**
	 * Certificates without extensions, or without the keyUsage extension, are accepted. A
	 * PkiException while reading them rejects the certificate.
	 */
	private boolean isSignCert(X509Certificate cert) {
		try {
			Extensions exts = cert.getExtensions();
			if (exts == null) {
				return true;
			}
			// keyUsage 扩展
			Extension ext = exts.get("2.5.29.15");
			if (ext == null) {
				return true;
			}

			NamedBitStringExtension keyUsage = (NamedBitStringExtension)ext.getExtensionObject();
			// digitalSignature 或 nonRepudiation
			if (keyUsage.isSet(0) ||
				keyUsage.isSet(1)) {
				return true;
			}
			return false;
		} catch (PkiException e) {
			return false;
		}
		
	}
	private void updateProtectedHeader(String algoName,X509Certificate signcert,IHash hashOp) throws PkiException{

		// Certificate parameters are only written when a signing certificate is set, but alg is
		// written in every case.
		if (signcert != null) {
			Utils.addCertInfo(protectedHeader, certId, signcert, hashOp, certsChain);
		}

		protectedHeader.addHeaderValue("alg",algoName);
	}

	/**
	 * Only string elements are compared; non-string elements in crit are ignored.
	 */
	private boolean hasSameStringInJSONArray(JSONArray headerArray,String value) {
		for (int i = 0;i<headerArray.size();i++) {
			JSON itemValue = headerArray.get(i);
			if (itemValue instanceof JSONString) {
				if (((JSONString) itemValue).getString().equals(value)) {
					return true;
				} 
			}
		}

		return false; 
	}

	private void updateCritHeader(int flag) throws PkiException{
		// payload 不做Base64Url编码时，需写入 b64=false 并列入 crit
		if ((flag & 2) != 0) {
			addProtectedHeader("b64", JSONBoolean.False);
			addProtectCritHeaderValue("b64");
		}
	}
}
