/*
 * Holds the options for producing a SignedData signature, starting from built-in defaults and
 * overriding each one found under the signedData.sign object of a JSON configuration. The
 * constructor first picks a default hash for the signing-certificate attribute from publicKeyAlgo,
 * then reads the keys one by one; a missing key or a value of the wrong JSON type leaves the
 * default in place. The constructor can replace that hash by looking up signAlgo in a list of
 * [signAlgo, hashAlgo] pairs. All fields are package-private and are set only while constructing.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;

class SignedDataSignInfo {
	
	boolean isContentInfo=true;                            //是否封装为ContentInfo
	boolean useSubjectKeyId=false;                         //使用证书DN还是证书SubjectKeyId
	boolean isQ7=false;                                    //使用PKCS#7还是CMS
	
	boolean hasSigningCertAttribute=true;                  //是否包括签名者证书属性
	AlgorithmIdentifier signingCertHashAlgo=null;          //签名者证书属性里的杂凑算法
	boolean useSigningTime=false;                          //同时包含签名时间signing-time属性
	
	int includeCertOption=2;                               //包含证书

	SignedDataSignInfo(JSONObject jconf,int signAlgo,int publicKeyAlgo)throws PkiException {
	    // Set before any early return, so a null or partial configuration still leaves a hash for
	    // the signing-certificate attribute.
	    signingCertHashAlgo=getDefaultSigningCertHashAlgo(publicKeyAlgo);
		
		// A null config, a missing signedData key or a non-object value all keep every default.
		if(jconf==null)return;
		JSON jsonItem=jconf.getValue("signedData");
		if(jsonItem==null)return;
		if(!(jsonItem instanceof JSONObject))return;
		
		JSONObject jcfg=(JSONObject)jsonItem;
		jsonItem=jcfg.getValue("sign");
		if(jsonItem==null)return;
		if(!(jsonItem instanceof JSONObject))return;
		
		jcfg=(JSONObject)jsonItem;
		// Each key below is optional, and a value of another JSON type is ignored rather than
		// reported; for example, the string "true" leaves the default.
		jsonItem=jcfg.getValue("useQ7");
		if(jsonItem instanceof JSONBoolean) {
			JSONBoolean jsonBoolean=(JSONBoolean)jsonItem;
			isQ7=jsonBoolean.isTrue();
		}
		jsonItem=jcfg.getValue("useSubjectKeyId");
		if(jsonItem instanceof JSONBoolean) {
			JSONBoolean jsonBoolean=(JSONBoolean)jsonItem;
			useSubjectKeyId=jsonBoolean.isTrue();
		}
		jsonItem=jcfg.getValue("useSigningTime");
		if(jsonItem instanceof JSONBoolean) {
			JSONBoolean jsonBoolean=(JSONBoolean)jsonItem;
			useSigningTime=jsonBoolean.isTrue();
		}
		jsonItem=jcfg.getValue("includeCertOption");
		if(jsonItem instanceof JSONNumber) {
			JSONNumber jsonNumber=(JSONNumber)jsonItem;
			// intValue truncates a fractional number, so 2.9 gives 2.
			includeCertOption=jsonNumber.getNumber().intValue();
		}
		jsonItem=jcfg.getValue("isContentInfo");
		if(jsonItem instanceof JSONBoolean) {
			JSONBoolean jsonBoolean=(JSONBoolean)jsonItem;
			isContentInfo=jsonBoolean.isTrue();
		}
		jsonItem=jcfg.getValue("hasSigningCertAttribute");
		if(jsonItem instanceof JSONBoolean) {
			JSONBoolean jsonBoolean=(JSONBoolean)jsonItem;
			hasSigningCertAttribute=jsonBoolean.isTrue();
			// The pair list is consulted only when hasSigningCertAttribute is given explicitly as
			// true. If the key is absent, the attribute stays enabled but its hash stays the
			// publicKeyAlgo default.
			if(hasSigningCertAttribute) {
				jsonItem=jcfg.getValue("signingCertHashAlgo");
				if(jsonItem instanceof JSONArray) {
					JSONArray jsonArray=(JSONArray)jsonItem;
					getSigningCertHashAlgo(jsonArray, signAlgo);
				}
			}
		}
	}
	
	/**
	 * A publicKeyAlgo of 2 selects SM3, encoded with a NULL parameter. Every other value,
	 * including unknown ones, selects SHA-256 with no parameter.
	 */
	private AlgorithmIdentifier getDefaultSigningCertHashAlgo(int publicKeyAlgo)throws PkiException {
	    if(publicKeyAlgo==2)
            return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.401"); //SM3
	    else
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1"); //SHA256
	}
	
	//在[签名算法,杂凑算法]列表中查找与签名算法匹配的项
	private void getSigningCertHashAlgo(JSONArray jsonArray,int signAlgo)throws PkiException {
		// Stops at the first pair whose signature algorithm matches and whose hash code is
		// recognised. Non-array entries are skipped, and with no match the earlier hash is kept.
		// Example: for signAlgo 5 and [[5,99],[5,16384]], the first pair fails on the unknown 99
		// and the second sets SHA-256.
		int count=jsonArray.size();
		for(int i=0;i<count;i++) {
			JSON jsonItem=jsonArray.get(i);
			if(!(jsonItem instanceof JSONArray))continue;
			JSONArray jsonElem=(JSONArray)jsonItem;
			if(hasSigningCertHashAlgo(jsonElem, signAlgo))return;
		}
	}
	
	/**
	 * Returns false for anything other than a two-element array of numbers whose first number
	 * equals signAlgo. Otherwise it returns the result of mapping the second number.
	 */
	private boolean hasSigningCertHashAlgo(JSONArray jsonArray,int signAlgo)throws PkiException {
		int count=jsonArray.size();
		if(count!=2)return false; //需要一个签名算法和一个杂凑算法
		
		JSON jsonItem=jsonArray.get(0);
		if(!(jsonItem instanceof JSONNumber))return false;
		JSONNumber jsonNumber=(JSONNumber)jsonItem;
		if(jsonNumber.getNumber().intValue()!=signAlgo)return false; //算法跟签名算法不匹配
		
		jsonItem=jsonArray.get(1);
		if(!(jsonItem instanceof JSONNumber))return false;
		jsonNumber=(JSONNumber)jsonItem;
		return getSigningCertHashAlgo(jsonNumber.getNumber().intValue());
	}
	
	/**
	 * Replaces signingCertHashAlgo only for one of the listed codes and reports whether it did.
	 * For example, 16384 sets SHA-256, while 1000 returns false and leaves the field alone. The
	 * SHA-1 and SM3 identifiers carry a NULL parameter; the SHA-2 and SHA-3 ones carry none.
	 */
	private boolean getSigningCertHashAlgo(int hashAlgo)throws PkiException {
		if(hashAlgo==8192) {
			signingCertHashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.3.14.3.2.26"); //SHA1
			return true;
		}
		else if(hashAlgo==28672) {
			signingCertHashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.401"); //SM3
			return true;
		}
		else if(hashAlgo==12288) {
			signingCertHashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.4"); //SHA224
			return true;
		}
		else if(hashAlgo==16384) {
			signingCertHashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1"); //SHA256
			return true;
		}
		else if(hashAlgo==20480) {
			signingCertHashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.2"); //SHA384
			return true;
		}
		else if(hashAlgo==24576) {
			signingCertHashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.3"); //SHA512
			return true;
		}
		else if(hashAlgo==32768) {
			signingCertHashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.5"); //SHA512-224
			return true;
		}
		else if(hashAlgo==36864) {
			signingCertHashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.6"); //SHA512-256
			return true;
		}
		else if(hashAlgo==40960) {
			signingCertHashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.7"); //SHA3-224
			return true;
		}
		else if(hashAlgo==45056) {
			signingCertHashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.8"); //SHA3-256
			return true;
		}
		else if(hashAlgo==49152) {
			signingCertHashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.9"); //SHA3-384
			return true;
		}
		else if(hashAlgo==53248) {
			signingCertHashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.10"); //SHA3-512
			return true;
		}
		
		return false;
	}

}
