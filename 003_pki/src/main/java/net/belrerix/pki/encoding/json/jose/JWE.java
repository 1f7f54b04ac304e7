/*
 * Models a JSON Web Encryption object in two directions. For output, the public constructor takes
 * headers, recipients and already-encrypted content, and encode writes them in compact, flattened
 * JSON or general JSON form. For input, decode runs the private constructor, which parses compact
 * or JSON text into local values, assigns the fields only after validation, and then rejects
 * header names repeated across the three header levels. Decryption needs its implementations set
 * first (symmetric decrypter, certificates with private keys, key unwrap, KDF). Then decrypt binds
 * a key to the first usable recipient, unwraps the CEK by alg, and decrypts the content with an
 * AAD built from the protected-header text and aad.
 */
package net.belrerix.pki.encoding.json.jose;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64Url;
import net.belrerix.pki.encoding.asn1.pki.ECCPublicKey;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEHash;

/** JWE（JSON Web Encryption）是用计算得到的共享密钥（CEK）加密明文的加密语法，个每个参与方（每个收件人）都使用该共享密钥
 *  Recipient 表示明文接收方，一次加密可以有多个Recipient。EncryptedContent表示加密内容信息。
 *   JWE支持紧凑的和JSON的序列化语法。
 */
       
public class JWE{
	/**
	 * Serialization codes accepted by the public constructor and by decode. Both constructors
	 * throw on any other value, and encode uses the code to pick its output form.
	 */
	public static final int COMPACT_SERIALIZATION = 1;
	public static final int JSON_SERIALIZATION = 2;
	
	//证书信息类型
	public static final int CERTID_TYPE_NONE = 0;
	public static final int CERTID_TYPE_X5C = 1;
	public static final int CERTID_TYPE_X5C_ONLY_CERT = 2;
	public static final int CERTID_TYPE_X5T = 3;
	public static final int CERTID_TYPE_X5T_S256 = 4;
	
	/** JWE content encryption and CEK encryption algorithms
	 * @{
	 */
	public static final String CONTENT_ENC_ALGO_AES_128_CBC_HMAC_SHA_256 = "A128CBC-HS256";
	/**
	 * These enc values end up in contentEncryptedAlgo. Before content decryption,
	 * Utils.matchCEKLen checks the unwrapped CEK length against the value, and
	 * Utils.isKEKAlgoMatchCEKAlgo checks it against the recipient's alg.
	 */
	public static final String CONTENT_ENC_ALGO_AES_192_CBC_HMAC_SHA_384 = "A192CBC-HS384";
	public static final String CONTENT_ENC_ALGO_AES_256_CBC_HMAC_SHA_512 = "A256CBC-HS512";
	public static final String CONTENT_ENC_ALGO_AES_128_GCM = "A128GCM";
	public static final String CONTENT_ENC_ALGO_AES_192_GCM = "A192GCM";
	public static final String CONTENT_ENC_ALGO_AES_256_GCM = "A256GCM";
	
	
	/** RSAES-PKCS1-v1_5
	 */
	public static final String ENCRYPT_CEK_ALGO_RSA1_5 = "RSA1_5";
	/** RSAES OAEP
	 */
	public static final String ENCRYPT_CEK_ALGO_RSA_OAEP = "RSA-OAEP";
	/** RSAES OAEP using SHA-256 and MGF1 with SHA-256 
	 */
	public static final String ENCRYPT_CEK_ALGO_RSA_OAEP_256 = "RSA-OAEP-256";
	/** Key Wrapping with AES Key Wrap with default initial value using 128-bit key
	 */
	public static final String ENCRYPT_CEK_ALGO_AES_128_KEYWRAP = "A128KW";
	/** Key Wrapping with AES Key Wrap with default initial value using 192-bit key 
	 */
	public static final String ENCRYPT_CEK_ALGO_AES_192_KEYWRAP = "A192KW";
	/** Key Wrapping with AES Key Wrap with default initial value using 256-bit key
	 */
	public static final String ENCRYPT_CEK_ALGO_AES_256_KEYWRAP = "A256KW";
	/**Direct use of a shared symmetric key
	 */
	public static final String ENCRYPT_CEK_ALGO_DIR = "dir";   
	/**Elliptic Curve Diffie-Hellman Ephemeral Static key agreement using Concat KDF
	  */
	public static final String ENCRYPT_CEK_ALGO_ECDH_ES = "ECDH-ES";
	/** ECDH-ES using Concat KDF and CEK wrapped with A128KW
	 */
	public static final String ENCRYPT_CEK_ALGO_ECDH_ES_AES_128_KEYWRAP = "ECDH-ES+A128KW";
	/** ECDH-ES using Concat KDF and CEK wrapped with A192KW
	 */
	public static final String ENCRYPT_CEK_ALGO_ECDH_ES_AES_192_KEYWRAP = "ECDH-ES+A192KW";
	/** ECDH-ES using Concat KDF and CEK wrapped with A256KW
	 */
	public static final String ENCRYPT_CEK_ALGO_ECDH_ES_AES_256_KEYWRAP = "ECDH-ES+A256KW";
	/** Key wrapping with AES GCM using 128-bit key
	 */
	public static final String ENCRYPT_CEK_ALGO_AES_128_GCM_KEYWRAP = "A128GCMKW";
	/** Key wrapping with AES GCM using 192-bit key
	 */
	public static final String ENCRYPT_CEK_ALGO_AES_192_GCM_KEYWRAP = "A192GCMKW";
	/** Key wrapping with AES GCM using 256-bit key
	 */
	public static final String ENCRYPT_CEK_ALGO_AES_256_GCM_KEYWRAP = "A256GCMKW";
	/**
	 * PBES2 with HMAC SHA-256 and “A128KW” wrapping 
	 */
	public static final String ENCRYPT_CEK_ALGO_PBES2_HMAC_SHA256_AES_128_KEYWRAP = "PBES2-HS256+A128KW";
	/**
	 * PBES2 with HMAC SHA-384 and “A192KW” wrapping  
	 */
	public static final String ENCRYPT_CEK_ALGO_PBES2_HMAC_SHA384_AES_192_KEYWRAP = "PBES2-HS384+A192KW";
	/**
	 * PBES2 with HMAC SHA-512 and “A256KW” wrapping   
	 */
	
	public static final String ENCRYPT_CEK_ALGO_PBES2_HMAC_SHA512_AES_256_KEYWRAP = "PBES2-HS512+A256KW";	

	/**
	 * SM2_3 is in the certificate-based group: checkMatchDecryptEncryptedKeyRecipent requires a
	 * certificate match for it, and decryptEncryptedKey sends it to certDecryptKey together with
	 * the RSA algorithms.
	 */
	public static final String CONTENT_ENC_ALGO_SM4_CBC_HMAC_SM3 = "SM4CBC-HSM3"; //本标准增加的加密算法
	public static final String ENCRYPT_CEK_ALGO_SM2_ENCRYPT = "SM2_3";				 //本标准增加的CEK算法
	
	/** @}
	 * */
	
	private ArrayList<JWEX509CertificateAndPrivateKey> certAndPrivateKeyList = new ArrayList<JWEX509CertificateAndPrivateKey>();
	/**
	 * Selects the encode path. For decoded objects it is set by whichever init method parsed the
	 * input, not taken from the caller.
	 */
	private int type;
	/**
	 * Used only for the x5t and x5t#S256 thumbprint checks in checkMatchCert. When it is null,
	 * each check creates a new JCEHash.
	 */
	private IHash hashInterface;							/**<  IHash实现 */
	private Header protectedHeader;							 /**<  protectedHeader参数 */
	private Header sharedUnprotectedHeader;				             /**<  sharedUnprotectedHeader参数 */
	/**
	 * Holds at least one entry once a constructor returns: the public constructor rejects an empty
	 * list, and each parser adds one or more recipients.
	 */
	private ArrayList<JWERecipientInfo> recipientInfolist;	/**<  RecipientInfo列表 */
	private JWEEncryptedContentInfo encryptedContent;		/**<  加密内容信息 */
	/**
	 * Cached base64url text of the protected header. For decoded input it is the received text
	 * itself, so the AAD bytes and re-encoded output use exactly what arrived rather than a fresh
	 * serialization.
	 */
	private String protectHeaderEncode;						/**<  protectHeader的base64url编码 */
	private String contentEncryptedAlgo;					/**<  内容加密算法 */
	/**
	 * Base64url text of the optional aad member, kept encoded. getEncryptedContentInfoAad turns it
	 * into ASCII bytes and the JSON encoders write it back out.
	 */
	private String aadEncode;								/**< aad的编码 */
	/**
	 * The single key set by the caller, which checkMatchCert tries before certAndPrivateKeyList.
	 * certDecryptKey and ecdhDecryptKey overwrite it with the key bound to the recipient being
	 * decrypted.
	 */
	private JWEX509CertificateAndPrivateKey certAndPrivateKey;  /**< 解密私钥证书 */
	private IJWECipher symDecrypter;						 /**<  对称解密的算法实现接口 */
	private IJWEKeyUnwarp keyunwrapObj;		            /**<  AES KEY WRAP算法接口支持 */
	private IJWEKDF kdfObj;				                	/**<  KDF算法接口支持（PBES2、ECDH-ES） */
	/**
	 * -1 means no successful decryption. decrypt resets it on entry and sets it only after content
	 * decryption returns.
	 */
	private int decryptIndex = -1;							/**< 成功解密内容的接收者编号 */
	/**
	 * Assigned only by certDecryptKey and ecdhDecryptKey, so it stays null when the CEK comes from
	 * a symmetric algorithm.
	 */
	private X509Certificate decryptCert = null;			 /**< 成功解密内容使用的证书 */
	
	//用户做加密时生成JWE
	public JWE(int type,
			   Header inProtectedHeader,
			   String inProtectedHeaderEncode,
			   Header insharedUnprotectedHeader,
			   ArrayList<JWERecipientInfo> inRecipientInfolist,
			   String inContentEncryptedAlgo,
			   String aadEncode,
			   JWEEncryptedContentInfo inEncryptedContentInfo)throws PkiException {
		
		// Only the type and a non-empty recipient list are checked here. The other arguments are
		// stored as given, and encode later checks the content info itself.
		if(type !=COMPACT_SERIALIZATION&&type!= JSON_SERIALIZATION)
			throw new PkiException("type invalid "+type);
		if(inRecipientInfolist.size()==0)
			throw new PkiException("no RecipientInfo");
		// Expected already base64url-encoded. Only the JSON forms write it; the compact form has
		// no slot for it.
		this.aadEncode = aadEncode;
		this.type = type;
		this.recipientInfolist = inRecipientInfolist;
		this.protectedHeader = inProtectedHeader;
		this.sharedUnprotectedHeader = insharedUnprotectedHeader;
		this.encryptedContent = inEncryptedContentInfo;
		this.contentEncryptedAlgo  = inContentEncryptedAlgo;
		// With a precomputed encoding, getProtectHeaderEncode returns this exact text instead of
		// normalizing protectedHeader again. The encoded output then carries the caller's string
		// unchanged.
		this.protectHeaderEncode = inProtectedHeaderEncode;
	}
	
	//用户做解密时生成JWE
	private JWE(int type,String encode)throws PkiException{
		// Each init method validates into locals and assigns fields only at its end. If parsing
		// throws, the constructor fails and the caller never receives a partly filled object.
		if(type== COMPACT_SERIALIZATION)
		   initWithCompactSerialization(encode);
		else if(type == JSON_SERIALIZATION)
			initJsonSerialization(encode);
		else
		   throw new PkiException("invalid type "+type);
		// Runs after the fields are set because the duplicate check reads protectedHeader,
		// sharedUnprotectedHeader and every recipient header from the object.
		decodeFinal(type);
		
	}
	/**
	 * 得到JWE的类型
	 * @return 返回JWE类型  {@link #COMPACT_SERIALIZATION}
	 */
	public int getType (){
		return type;
	}
	/**
	 * 得到内容加密算法
	 * @return 返回内容加密算法
	 */
	public String getContentEncAlgo(){
		// For decoded objects this is enc from the protected header, or from the shared
		// unprotected header when the protected one lacks it. Per-recipient headers are not
		// consulted.
		return contentEncryptedAlgo;
	}
	/**
	 * 设置密钥unwrap的实现
	 * @param keyunwrapImpl 密钥unwarp接口
	 * @return 当前JWE
	 */
	public JWE setKeyUnWrapImplement(IJWEKeyUnwarp keyunwrapImpl){
		// Required before decrypt for A128KW/A192KW/A256KW, the PBES2 algorithms and the
		// ECDH-ES+AxxxKW variants, which all call keyunwrap.
		this.keyunwrapObj = keyunwrapImpl;
		return this;
	}
	/**
	 * 设置KDF实现
	 * @param kdfImpl KDF接口实现
	 * @return  当前JWE
	 */
	public JWE setKDFImplement(IJWEKDF kdfImpl){
		// Required for PBES2, which calls pkcs5PBKDF2, and for every ECDH-ES variant, which calls
		// eccKDF.
		this.kdfObj = kdfImpl;
		return this;
	}
	/**
	 * 获取protectedHeader指定的参数项
	 * @param keyString 参数名
	 * @return 返回JSON类型的参数项（JSON对象类型，JSONString或JSONArray等），如果无当前key参数项，返回null
	 */
	public JSON getProtectedHeader(String keyString){
		// Looks only at the protected header. Use getCritHeaderValue-style merged lookups when a
		// value may sit in the shared or recipient header.
		if(protectedHeader == null)
			return null;
		return protectedHeader.getHeaderJsonValue(keyString);
	}
	/**
	 * 获取sharedUnprotectedHeader指定的参数项
	 * @param keyString 参数名
	 * @return 返回JSON类型的参数项，如果无当前key参数项，返回null
	 */
	public JSON getSharedUnProtectedHeader(String keyString){
		if(sharedUnprotectedHeader == null)
			return null;
		return sharedUnprotectedHeader.getHeaderJsonValue(keyString);
	}
	/**
	 * 获取protectedHeader中字符串参数对应的内容
	 * @param keyString 字符串参数名
	 * @return  返回字符串类型的参数项,如果无当前key参数项，返回null
	 */
	public String getProtectedHeaderString(String keyString){
		if(protectedHeader == null)
			return null;
		// A value that exists but is an object, array or other non-string JSON returns null, the
		// same as a missing key.
		if(protectedHeader.getHeaderJsonValue(keyString)  instanceof JSONString){
			JSONString value =    (JSONString)protectedHeader.getHeaderJsonValue(keyString);
			return value.getString();
		}
		return null;
	}
	
	 /**
	  * 	得到protectedHeader的base64url编码（编码后的BASE64URL字符串）   
	  * @return 返回protectedHeaderbase64url编码，无protectedHeader时返回null
	  * @throws PkiException base64url编码失败
	  */
	public String getProtectHeaderEncode() throws PkiException{ 
		
		// Builds and caches the encoding on first use. normalize gives the header bytes, and the
		// encoding is stored so that later calls and the encoders all return the same string.
		if(protectedHeader == null)
			return null;
		if(protectHeaderEncode == null){ 
			// A header with no entries encodes to an empty string, not to the encoding of an empty
			// object, so the compact form starts with a bare dot.
			if(protectedHeader.getCount()==0)
				protectHeaderEncode ="";
			else{
				byte[] headerByte = protectedHeader.getJSONObject().normalize();
				protectHeaderEncode = Base64Url.encode(false, false,0,null,headerByte, 0, headerByte.length);
			}
		}
		return protectHeaderEncode;
	
	}
	
	 /**
	  * 得到sharedUnProtectedHeader指定的字符串参数对应的字符串信息 
	  * @param keyString  参数名
	  * @return 返回字符串参数内容或Null（json对象类型为其他类型等） 
	  */
	public String getSharedUnProtectedHeaderString(String keyString){
		if(sharedUnprotectedHeader == null)
			return null;
		if(sharedUnprotectedHeader.getHeaderJsonValue(keyString)  instanceof JSONString){
			JSONString value =    (JSONString)sharedUnprotectedHeader.getHeaderJsonValue(keyString);
			return value.getString();
		}
		return null;
	}
	
	/**
	 * 得到crit header对应recipientIndex的crit数组项个数 
	 * @param recipientIndex RecipientInfo列表索引
	 * @return 返回当前recipientIndex对象的crit数组项个数
	 * @throws PkiException recipientIndex越界
	 */
	public int getCritHeaderCount(int recipientIndex) throws PkiException{
		// crit is resolved with getHeaderJsonItem, so the protected header wins over the shared
		// header, which wins over the recipient header. A crit that is not an array counts as
		// zero.
		JWERecipientInfo recInfo = this.getRecipientInfo(recipientIndex);
		JSON critJSON  = getHeaderJsonItem(recInfo,"crit");
		if(critJSON == null)
			return 0;
		if(critJSON instanceof JSONArray){
			return ((JSONArray)critJSON).size();
		}
		else return 0; 
	}
	/**
	 * 返回crit header对应recipientIndex的index数组项内容
	 * @param recipientIndex RecipientInfo列表索引
	 * @param index crit数组项索引
	 * @return 返回对应的JSON对象，如果无crit或类型无效，返回null。
	 * @throws PkiException recipientIndex越界或index越界
	 */
	public JSON getCritHeaderValue(int recipientIndex, int index) throws PkiException{
		JWERecipientInfo recInfo = this.getRecipientInfo(recipientIndex);
		JSON critJSON  = getHeaderJsonItem(recInfo,"crit");
		if(critJSON == null)
			return null;
		if(critJSON instanceof JSONArray){
			JSONArray critArray = (JSONArray)critJSON;
			// An index outside 0..size-1 throws, while null is reserved for a crit that is absent
			// or not an array.
			if(critArray.size() > index && index >=0 )
				return ((JSONArray)critJSON).get(index);
			else
				throw new PkiException("crit index out of range!");
		}
		else  return null;
	}
	/**
	 * 返回明文接收方个数
	 * @return 明文接收方个数
	 */
	public int getRecipientCount(){
		if(recipientInfolist == null)
			return 0;
		return recipientInfolist.size();
	}
	/**
	 * 得到每个明文接收者
	 * @param index 明文接收方对应的列表索引
	 * @return 对应索引的明文接收者信息 JWERecipientInfo 
	 * @throws PkiException 数组越界
	 */
	public JWERecipientInfo getRecipientInfo(int index) throws PkiException { 
		// Both negative and too-large indexes throw PkiException rather than the list's own
		// exception.
		if((index >= 0 )&&(index < recipientInfolist.size()))
			return recipientInfolist.get(index);
		else
			throw new PkiException("index out of range!");
	}
	/**
	 * 	得到解密的具体的明文接收对象信息  
	 * @return 返回解密的具体的明文接收对象信息JWERecipientInfo对象
	 * @throws PkiException 未解密
	 */
	public JWERecipientInfo getDecryptRecipientInfo() throws PkiException {
		// Throws before any decrypt call, and also after a failed one, because decrypt resets
		// decryptIndex to -1 on entry.
		if(decryptIndex == -1)
			throw new PkiException("not decrypt");
		return recipientInfolist.get(decryptIndex);   
	}
	/**
	 *	得到JWE成功解密的证书 
	 * @return 成功解密的证书 (如果JWE中有X.509公钥证书信息)
	 */
	public X509Certificate getDecryptCert(){
		// Null until a certificate-based or ECDH recipient has been decrypted.
		return decryptCert;
	} 
	 
	/**
	 * 	返回成功解密的recipient的CEK算法  
	 * @return 返回成功解密的recipient的CEK算法
	 * @throws PkiException 未解密
	 */
	public String getDecryptCekAlgo()throws PkiException{
		// Throws through getDecryptRecipientInfo when no decryption has succeeded yet.
		return this.getDecryptRecipientInfo().getCekAlgo();
	}
	/**
	 * 设置定制的HASH的实现
	 * @param hashImpl hash接口实现
	 * @return JWE对象
	 */
	public JWE setHashImplement(IHash hashImpl){
		// When left unset, each thumbprint check builds its own JCEHash.
		hashInterface = hashImpl;
		return this;
	}
	/**
	 * 设置JWE对称密钥解密的实现接口
	 * @param symDecrypter 对称密钥解密的实现接口
	 * @return JWE对象
	 */
	public JWE setSymEncrypter(IJWECipher symDecrypter)
	{
		// Stored as symDecrypter. decrypt refuses to run without it, and aesGcmKeyUnwrap also uses
		// it to decrypt AES-GCM-wrapped keys.
		this.symDecrypter = symDecrypter;
		return this;
	}
	
	/**
	 * 设置JWE解密的输入证书和执行对应私钥的接口 
	 * @param certAndPrivateKey 解密输入参数的证书（ 公钥）及解密接口（私钥）
	 * @return JWE对象
	 */
	public JWE setX509CertificateAndPrivateKey(JWEX509CertificateAndPrivateKey certAndPrivateKey){
		// Tried first by checkMatchCert, ahead of any keys in certAndPrivateKeyList.
		this.certAndPrivateKey = certAndPrivateKey;
		return this;
	}
	/**
	 * 设置JWE解密的输入证书和执行对应私钥的接口List
	 * @param certAndPrivateKeys 用于解密的输入参数的证书（ 公钥）及解密接口（私钥）List
	 * @return JWE对象
	 */
	public JWE setX509CertificateAndPrivateKeys(List<JWEX509CertificateAndPrivateKey> certAndPrivateKeys){
		// Replaces rather than appends. The list is cleared and the references are copied, so
		// later additions to the caller's list are not seen.
		certAndPrivateKeyList.clear();
		for(JWEX509CertificateAndPrivateKey  certAndPrivateKey:certAndPrivateKeys)
			certAndPrivateKeyList.add(certAndPrivateKey);
		return this;
	}
	/**
	 * 设置JWE解密的输入证书和执行对应私钥的接口
	 * @param certAndPrivateKeys 解密输入参数的证书（ 公钥）及解密接口（私钥） 迭代器
	 * @return JWE对象
	 */
	public JWE setX509CertificateAndPrivateKeys(Iterator< JWEX509CertificateAndPrivateKey> certAndPrivateKeys){
		certAndPrivateKeyList.clear();
		// Reads the iterator to its end. The elements replace any earlier list contents.
		while(certAndPrivateKeys.hasNext())
			certAndPrivateKeyList.add(certAndPrivateKeys.next());
		return this;
	}
	/**
	 * 得到导出(编码后)的JWE对象 ，紧凑序列化（compact serialization）或 
	 * JSON 序列化（JSON serialization）表示如下： 
	 * COMPACT_SERIALIZATION语法为：
	 * BASE64URL(UTF8(JWE 协议头)) || ‘.’ || 
     * BASE64URL(JWE加密密钥) || ‘.’ || 
     * BASE64URL(JWE初始化向量) || ‘.’ || 
     * BASE64URL(JWE加密内容) || ‘.’ || 
     * BASE64URL(JWE认证标记) 
	 * JSON_SERIALIZATION语法为：
	 * {"protected":"<integrity-protected header contents>", 
     * "recipients":[ 
     *   //第一个接收方 
     *   { 
     *    "header":"<per-recipient unprotected header 1 contents>", 
     *    "encrypted_key":"<encrypted key 1 contents>" 
     *   }, 
     *   …… 
     *   //第n个接收方 
     *   { 
     *    "header":"<per-recipient unprotected header N contents>", 
     *    "encrypted_key":"<encrypted key N contents>" 
     *   } 
     *  ], 
     *  "unprotected":"<shared unprotected header contents>", 
     *  "iv":"<initialization vector contents>", 
     *  "ciphertext":"<ciphertext contents>", 
     *  "tag":"<authentication tag contents>" 
     *  }
  		JSON_SERIALIZATION语法为：可以认为是逻辑上对多个接口使用相同的协议头、其它字段，每个接收方对应recipients列表的一项。
  		JSON_SERIALIZATION语法中Per-Recipient Header Members必须能与Shared Header Parameters、Integrity-Protected Header Fields（protect Header）合并后
     *  进行解析。如果在三者间有重复的项，应认为是一个错误。
     *  
     *  JSON_SERIALIZATION语法如果只有一个接收方，可以简化为：
     *  {"protected":"<integrity-protected header contents>", 
     *   "unprotected":"<shared unprotected header contents>",
     *   "header":"<per-recipient unprotected header 1 contents>",
     *   "encrypted_key":"<encrypted key 1 contents>"
     *   "iv":"<initialization vector contents>", 
     *   "ciphertext":"<ciphertext contents>",
     *   "tag":"<authentication tag contents>" 
     *  }
     *  所有项可选，除了 "encrypted_key", "iv", "ciphertext" and "tag"。对应的,如果只有单个接收方，并且其他选项不存在，可以使用紧凑序列化。 
     *  注意JSON_SERIALIZATION语法规范相同的头内容，在sharedUnprotectedHeader 或 RecipientHeader只能存在一次。
     *  在COMPACT_SERIALIZATION也限制了header参数不包括protectHeader之外的任何项 
     *  
	 * @return 紧凑序列化（COMPACT_SERIALIZATION）或 
			   JSON 序列化（JSON_SERIALIZATION）表示的编码字符串 
	 * @see "RFC7516 JSON Web Encryption JWE" 
	 */
	public String encode()throws PkiException{
		// Encoding needs at least one recipient and the encrypted content. Headers are not checked
		// here.
		if(recipientInfolist == null || recipientInfolist.size() <=0)
			throw new PkiException("no set recipientInfo  !");
		if(encryptedContent ==null)
			throw new PkiException("no set EncryptedContentInfo  !");
		// The JSON type with exactly one recipient produces the flattened form, with header and
		// encrypted_key at the top level, and two or more produce a recipients array. The compact
		// form writes only recipient 0.
		if(type == COMPACT_SERIALIZATION)
			return getCompactSerialization();
		else{
		    if(recipientInfolist.size() ==1)
		    	return getFlattenedJSONSerialization();
		    else 
		    	return getJSONSerialization();
		}
	}
	
	/**	
	 * 指定类型，解码JWE对象
	 * @param type JWE的类型 {@link #COMPACT_SERIALIZATION} {@link #JSON_SERIALIZATION}
	 * @param encode JWE编码字节数组（UTF-8）
	 * @return 解码后的JWE对象
	 * @throws PkiException JWE编码信息无效
	 */
	public static JWE decode(int type,byte[] encode)throws PkiException{
		String UTF8String ;
		try {
			// The bytes are read as UTF-8 and handed to the String overload, which does all the
			// parsing.
			UTF8String = new String(encode,"UTF-8");
		} catch (Exception e) {
			throw new PkiException("UTF-8 encode Fail");
		} 
		JWE  obj = JWE.decode(type, UTF8String);
		return obj;
	}
	/**
	 * 解码JWE对象
	 * @param type JWE的类型 {@link #COMPACT_SERIALIZATION} {@link #JSON_SERIALIZATION}
	 * @param encode JWE的编码字符串
	 * @return 解码后的JWE对象
	 * @throws PkiException JWE编码信息无效
	 */
	
	public static JWE decode(int type,String encode)throws PkiException{   
		// Parsing and the duplicate-header check all happen in the private constructor. The
		// returned object still needs its decrypt implementations and keys set before decrypt.
		JWE jweobj = new JWE(type,encode);
		return jweobj;
	}  
	
	/**
	 * JWE解密，解密后用decryptIndex记录成功解密的recipientinfolist列表index值
	 * 并记录相关证书cert信息。
	 * @return 返回解密结果
	 * @throws PkiException 没有找到可以解密CEK密钥的收件人信息，解密失败（解密实现无效，密钥无效等）
	 */
	public byte[] decrypt()throws PkiException{
		// Cleared first so a failing call never leaves an earlier success visible through
		// getDecryptRecipientInfo.
		decryptIndex = -1;
		if(this.symDecrypter ==null)   
			throw new PkiException("symDecrypter is null");
		if(this.recipientInfolist.size() == 0)
			throw new PkiException("no recipientInfo");
		
		// Scans recipients in list order and takes the first one whose key material is available.
		// For certificate-based algorithms this step also binds the matching certificate and
		// private key onto that JWERecipientInfo, and later steps rely on that binding.
		int index = getCanDecryptCekKeyRecipientInfoIndex();
		if(index == -1)
			throw new PkiException("getCanDecryptCekKeyRecipientInfo fail,no set certAndPrivateKey or cert no match or decrypt key");
		JWERecipientInfo RecipientInfo  = recipientInfolist.get(index);
		// The recipient's alg must suit the enc value, as decided by Utils.isKEKAlgoMatchCEKAlgo.
		// Otherwise decryption stops before any key is touched.
		if(!Utils.isKEKAlgoMatchCEKAlgo(RecipientInfo.getCekAlgo(), contentEncryptedAlgo))
			throw new PkiException("contentEncryptedAlgo"+contentEncryptedAlgo+"no match cek algo!"+RecipientInfo.getCekAlgo());

		// Dispatches on alg and returns the raw CEK bytes. It returns null only for an alg outside
		// every known group.
		byte[] cekkey 	= decryptEncryptedKey(RecipientInfo);
		if(cekkey ==null )
			throw new PkiException("decryptCekKey fail,no set certAndPrivateKey or decrypt key");
		try{
			// Checks the CEK length against enc. Under JWE, A128GCM needs a 16-byte key and
			// A128CBC-HS256 a 32-byte key (MAC half plus AES half), so a 16-byte key for the
			// latter is rejected here.
			if(Utils.matchCEKLen(this.contentEncryptedAlgo,cekkey.length) == false)
				throw new PkiException("cekkey length "+cekkey.length+" no match contentEncryptedAlgo "+contentEncryptedAlgo);
			// The AAD comes from the received protected-header text plus aad. The content info
			// runs the symmetric decryption and tag check through symDecrypter.
			byte[] clear = this.encryptedContent.decryptEncryptedContentInfo(contentEncryptedAlgo,cekkey, getEncryptedContentInfoAad(),symDecrypter);
			// Set only after decryptEncryptedContentInfo has returned, so an exception from a bad
			// tag or key leaves -1.
			decryptIndex = index;
			return clear;
		}
		finally{
			// The CEK is zeroed on both success and failure. dirDecryptKey returns a copy, so this
			// does not erase the caller's stored key.
			Arrays.fill(cekkey, (byte) 0);
		}	  
	}
	
	
	/******************************************私有函数*************************************************/
	
	//protectedHeader用于初始化JWE 
	private Header initProtectedHeader(String headerEncode) throws PkiException { 
		byte[] protectedHeaderByte = null;
		try {
			// Base64url decoding, then UTF-8, then JSON parsing. Each failure gets its own
			// message, and any JSON value other than an object is rejected.
			protectedHeaderByte = Base64Url.decode(false, true, headerEncode);
		} catch (PkiException e) {
			throw new PkiException("protectedHeader not base64url encode!");
		}
		 
		String protectedHeaderStr;
		try {
			protectedHeaderStr = new String(protectedHeaderByte, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("protectedHeader not UTF-8 encode!");
		}
		JSON protectedJSON = JSON.decode(protectedHeaderStr); 
		if(protectedJSON != null &&  protectedJSON instanceof JSONObject)
			return new Header((JSONObject)protectedJSON);
		else
			throw new PkiException("protectedHeader not a JSON Object!");
	}
	
	//紧凑序列化语法的JWE表示 
	private String  getCompactSerialization() throws PkiException{
		// Only the first recipient is written. Unprotected headers and aad cannot appear in this
		// form, so everything must live in the protected header.
		JWERecipientInfo recipient = recipientInfolist.get(0);
		StringBuilder sb = new StringBuilder();
		
		// Reuses the cached protected-header text so the first segment matches the bytes used as
		// AAD during encryption.
		sb.append(getProtectHeaderEncode());
		sb.append(".");
		// With no encrypted key, as for dir or ECDH-ES, the second segment is empty and the output
		// looks like H..IV.CT.TAG with two adjacent dots.
		if(recipient.getEncryptedKey()!=null)
		   sb.append(recipient.getEncryptedKey());
		sb.append(".");
		sb.append(encryptedContent.getIvEncode());
		sb.append(".");
		sb.append(encryptedContent.getChiperEncode());
		sb.append(".");
		sb.append(encryptedContent.getTagEncode());
		
		return sb.toString();
	}
	
	//只有一个接收方时的JSON序列化语法的JWE表示（Flattened JSON Serialization语法）
	private String  getFlattenedJSONSerialization()throws PkiException  {
		// The single recipient's header and encrypted_key go at the top level. protected is
		// written only when the header has entries, and aad only when it is non-empty.
		JWERecipientInfo recipientInfo = recipientInfolist.get(0);
		JSONObject jObj = new JSONObject();
		if(protectedHeader.getCount() >0)
			jObj.add("protected", new JSONString(getProtectHeaderEncode()));
		if(sharedUnprotectedHeader!=null &&  sharedUnprotectedHeader.getJSONObject() != null)
			jObj.add("unprotected", sharedUnprotectedHeader.getJSONObject());
		if(recipientInfo.getUnProtectHeader()!=null&&recipientInfo.getUnProtectHeader().getJSONObject()!=null)
			jObj.add("header", recipientInfo.getUnProtectHeader().getJSONObject());
			
	    // Written unconditionally, so the member is present even for algorithms that carry no
	    // wrapped key.
	    jObj.add("encrypted_key",new JSONString(recipientInfo.getEncryptedKey()));
		if(aadEncode!=null&&aadEncode.length()>0)
			jObj.add("aad", new JSONString(aadEncode));
		jObj.add("iv",new JSONString(encryptedContent.getIvEncode()));
		jObj.add("ciphertext",new JSONString(encryptedContent.getChiperEncode()));
		jObj.add("tag",new JSONString(encryptedContent.getTagEncode())); 
		
		return Utils.getNormalJSONString(jObj);
		
	}
	
	//多个接收方时的JSON序列化语法的JWE表示（general JSON Serialization语法 ） 
	private String  getJSONSerialization()throws PkiException{
		// General form. The shared members are written once and each recipient gets its own object
		// in the recipients array.
		JSONObject jObj = new JSONObject();
		if(protectedHeader.getCount() >0)
			jObj.add("protected", new JSONString(getProtectHeaderEncode()));
		if(sharedUnprotectedHeader!=null&&sharedUnprotectedHeader.getJSONObject() !=null)
			jObj.add("unprotected", sharedUnprotectedHeader.getJSONObject());
		
		JSONArray JWERecArray = new JSONArray();
		int count  = recipientInfolist.size();
		// Recipients are written in list order, so array positions in the output match
		// getRecipientInfo indexes.
		for(int it = 0;it < count;it ++){
			JWERecipientInfo		recipientInfo = recipientInfolist.get(it);
			JSONObject 				recItemObject = new JSONObject();
			if(recipientInfo.getUnProtectHeader()!=null&&recipientInfo.getUnProtectHeader().getJSONObject()!=null)
				recItemObject.add("header", recipientInfo.getUnProtectHeader().getJSONObject());
			recItemObject.add("encrypted_key",new JSONString(recipientInfo.getEncryptedKey()));
			JWERecArray.add(recItemObject);
		}
		jObj.add("recipients", JWERecArray);
		// In this form aad is written whenever it is non-null, including an empty string.
		if(aadEncode!=null)
		    jObj.add("aad",new JSONString(aadEncode));
		jObj.add("iv",new JSONString(encryptedContent.getIvEncode()));
		jObj.add("ciphertext",new JSONString(encryptedContent.getChiperEncode()));
		jObj.add("tag",new JSONString(encryptedContent.getTagEncode())); 
		
		return Utils.getNormalJSONString(jObj);	
	}
	
	//检查输入的protectedHeader的正确性 
	private void checkAlgoParams(Header protectedHeader)throws PkiException{
		// In the compact form the protected header is the only header, so both alg and enc must be
		// present and non-empty there.
		String algo = protectedHeader.getHeaderStringValue("alg");
		if(algo == null || algo.length() == 0)
			throw new PkiException("no  algo header params!");
		
		String enc = protectedHeader.getHeaderStringValue("enc");
		if(enc == null || enc.length() == 0)
			throw new PkiException("no  enc  header params!");	
	}
	
	// 以COMPACT_SERIALIZATION形式的JWE初始化JWE
	private void initWithCompactSerialization(String encode)throws PkiException{  
		
		// String.split drops trailing empty strings. A token ending in an empty tag, such as
		// H.K.IV.CT., yields four parts and is rejected, while an empty middle segment like the
		// encrypted key stays as an empty string.
		String[] encodeStrArray = encode.split("\\.");
		if(encodeStrArray.length !=5)
			throw new PkiException("JWE CompactEncode Invalid!");
		
		Header protectedHeader  = initProtectedHeader(encodeStrArray[0]);
		checkAlgoParams(protectedHeader);
		
		byte[] iv=null;
		byte[] ciphertext = null;
		byte[] tag=null;
		
		String encryptedKey = encodeStrArray[1];
		// An empty encrypted key is accepted for algorithms that carry none. A non-empty one is
		// only checked for base64url form here and kept as text, because the unwrap methods decode
		// it later.
		if(encryptedKey.length()>0&&Utils.checkBase64Url(encodeStrArray[1]) == false)
			throw new PkiException("Encrypted Key  not base64url encode!");
			
		try {
			// The IV, ciphertext and tag are decoded now, so malformed content fails at decode
			// time rather than at decrypt.
			iv = Base64Url.decode(false, true,encodeStrArray[2]);
		} catch (PkiException e) {
			throw new PkiException("Initialization Vector  no base64url encode!");
		}
		
		try {
			ciphertext = Base64Url.decode(false, true,encodeStrArray[3]);
		} catch (PkiException e) {
			throw new PkiException("Ciphertext not base64url encode!");
		}
		
		try {
			tag = Base64Url.decode(false, true,encodeStrArray[4]);
		} catch (PkiException e) {
			throw new PkiException("Authentication Tag  no base64url encode!");
		}
		
		//根据协议头生成reciientinfo 
		ArrayList<JWERecipientInfo> localRecipientInfolist = new ArrayList<JWERecipientInfo>();
		// The single recipient is built from the protected header: certificate id, an embedded
		// certificate if present, and alg. Its own unprotected header is null because the compact
		// form has none.
		int certId = Utils.getCertIdByRegisterParam(protectedHeader);
		X509Certificate encCert = Utils.getRegisterParamCert(protectedHeader);
		String algo = protectedHeader.getHeaderStringValue("alg");
		JWERecipientInfo recInfo = new JWERecipientInfo(null, encryptedKey, algo,certId,encCert);
		localRecipientInfolist.add(recInfo);
		//校验通过后赋值
		this.type = JWE.COMPACT_SERIALIZATION;
		this.recipientInfolist = localRecipientInfolist;
		this.protectedHeader = protectedHeader; 
		// Keeps the received first segment verbatim. getEncryptedContentInfoAad needs these exact
		// bytes, not a re-serialized header.
		this.protectHeaderEncode = encodeStrArray[0];
		this.sharedUnprotectedHeader = null;
		this.aadEncode = null;
		this.encryptedContent = new JWEEncryptedContentInfo(iv,ciphertext,tag);	
		this.contentEncryptedAlgo = getEncrytedContentAlgoFromHeader();
	}
	
	//以JSON序列化语法的JWE对象的Recipient子项初始化JWE对象
	private JWERecipientInfo getRecipientsInfoFromJsonSerialization(JSON json,Header inProtectedHeader,Header inSharedUnprotected)throws PkiException{
		JSONObject recipientObj;
		if(json instanceof JSONObject)
			recipientObj = (JSONObject)json;
		else
			throw new PkiException("Recipient node  no JSONObject!");
		
		// A missing encrypted_key becomes an empty string. dir later requires it to be empty,
		// while key-wrap algorithms fail when decoding it.
		String encryptedKey = "";
		JSON encryptedKeyJson = recipientObj.getValue("encrypted_key");
		if(encryptedKeyJson != null){
			if(encryptedKeyJson instanceof JSONString){
				encryptedKey = ((JSONString)encryptedKeyJson).getString();
			}
			else throw new PkiException("one recipient encrypted_key no JSONString object!");
		}
	    	
		JSON headerJson = recipientObj.getValue("header");
		// An absent header gives an empty Header rather than null, so the Utils calls and the alg
		// lookup below always have an object to read.
		Header unprotectedHeader = new Header();
		if(headerJson!= null){
			if(headerJson instanceof JSONObject){
			   unprotectedHeader = new Header((JSONObject)headerJson);
			}
			else throw new PkiException("one recipient header no JSON object!");
		}
		
		// The certificate id and embedded certificate come only from this recipient's own header,
		// never from the protected or shared headers.
		int certId = Utils.getCertIdByRegisterParam(unprotectedHeader);
		X509Certificate encCert = Utils.getRegisterParamCert(unprotectedHeader);
		// alg is resolved from the recipient header, then the protected header, then the shared
		// header. For example, a recipient header without alg plus a protected header with alg
		// RSA-OAEP yields RSA-OAEP.
		String algo = unprotectedHeader.getHeaderStringValue("alg");
		if(algo == null||algo.isEmpty())
			algo = inProtectedHeader.getHeaderStringValue("alg");
		if(algo == null||algo.isEmpty()){
			if(inSharedUnprotected == null)
				throw new PkiException("one recipient no  algo param!");
			algo = inSharedUnprotected.getHeaderStringValue("alg");
			if(algo == null||algo.isEmpty())
				throw new PkiException("one recipient no  algo param!");
		}
		return new JWERecipientInfo(unprotectedHeader,encryptedKey,algo, certId,encCert);
	}
	
	// 以JSON序列化语法的JWE对象的子项初始化JWE对象
	private JWEEncryptedContentInfo getEncryptedContentInfoFromJsonSerialization(JSONObject json,String protectedEncode)throws PkiException{
		byte[] iv = null;
		byte[] ciphertext = null;
		byte[] tag = null;
		// iv, ciphertext and tag are all required and decoded from base64url. Any one missing or
		// undecodable aborts parsing.
		iv = Utils.getArrayFromBase64urlJSONString(json, "iv");
		if(iv == null)
			throw new PkiException("get Initialization Vector  fail!");
		ciphertext = Utils.getArrayFromBase64urlJSONString(json, "ciphertext");
		if(ciphertext == null){
			throw new PkiException("get ciphertext  fail!");
		}
		
	    tag = Utils.getArrayFromBase64urlJSONString(json, "tag");
		if(tag == null){
			throw new PkiException("get authentication tag   fail!");
		}
		
		JSON aadJson = json.getValue("aad");
		if(aadJson != null){
			if(aadJson instanceof JSONString){
				// Side effect: this method sets aadEncode directly on the object, and clears it to
				// null when aad is absent.
				aadEncode = ((JSONString)aadJson).getString();
			}
			else throw new PkiException("add  no  JSONString");
		}
		else
			this.aadEncode = null;
		return new JWEEncryptedContentInfo(iv,ciphertext,tag);
	}
	//根据协议头协议信息，获取加密数据段的加密算法 
	private String getEncrytedContentAlgoFromHeader(){
		// Protected header first, then the shared header. A missing enc leaves
		// contentEncryptedAlgo null, which decrypt then carries into its algorithm checks.
		String algo = protectedHeader.getHeaderStringValue("enc");
		if(algo == null && this.sharedUnprotectedHeader!=null)
			algo =  sharedUnprotectedHeader.getHeaderStringValue("enc");
		
		return algo; 
	}
	//以JSON序列化语法的JWE对象的子项初始化JWE对象
	private void initJsonSerialization(String encode)throws PkiException{
		// Anything other than a JSON object at the top level is rejected.
		JSON json  = JSON.decode(encode);
		if(json instanceof JSONObject == false)
			throw new PkiException("bad json object string!");
		// Defaults when protected is absent or an empty string: an empty Header and an empty
		// encoding. The AAD then contributes no header bytes.
		Header protectedHeader = new Header();
		String  protectedEncode = "";
		Header unprotectedHeader = null;
		JSONObject jsonObj = (JSONObject)json;
		JSON protectedEncodeJson = jsonObj.getValue("protected");
		if(protectedEncodeJson != null){
			if(protectedEncodeJson instanceof JSONString){
				protectedEncode =   ((JSONString)protectedEncodeJson).getString();
				if(protectedEncode.length() >0 ){
					try {
						// The decoded bytes become the Header directly. Any decoding failure is
						// reported with a single message.
						byte[] protetedHeaderArray =  Utils.getArrayFromBase64URLString(protectedEncodeJson);
						protectedHeader = new Header(protetedHeaderArray);
					} catch (PkiException e) {
						throw new PkiException("get protected Base64URL deocde fail!");
					}
				}
			}
			else throw new PkiException(" protectedheader no JSONString object!");
		}
		
		JSON unprotectedJson = jsonObj.getValue("unprotected");
		if(unprotectedJson != null){
			if(unprotectedJson instanceof JSONObject)
				unprotectedHeader = new Header((JSONObject)unprotectedJson);
			else throw new PkiException(" unShareProtectedheader no JSONObject object!");
		}
		// A recipients member means the general form. Without it, the object is treated as
		// flattened, with header and encrypted_key read from the top level.
		JSON recipientsJson =  jsonObj.getValue("recipients");
		ArrayList<JWERecipientInfo> localRecipientInfolist = new ArrayList<JWERecipientInfo>();
		if(recipientsJson != null){
			if(recipientsJson instanceof JSONArray){
				JSONArray recipientsArray = (JSONArray)recipientsJson;
				int recCount = recipientsArray.size();
				// An empty recipients array is an error rather than a JWE with no recipients.
				if(recCount <= 0)
					throw new PkiException("recipients size is zero!");
				for(int it = 0; it < recCount; it ++)
					localRecipientInfolist.add(getRecipientsInfoFromJsonSerialization( recipientsArray.get(it),protectedHeader,unprotectedHeader));
			}else
				throw new PkiException("recipients object is not arrayobject!");
		}
		else //只有一个接收者
		{  
			JSON encrypted_keyJson = jsonObj.getValue("encrypted_key");
			String encrypted_key  = "";
			if(encrypted_keyJson != null){
				if(encrypted_keyJson instanceof JSONString){
					encrypted_key = ((JSONString)encrypted_keyJson).getString();	
				}
				else throw new PkiException("one recipient encrypted_key no JSONString object!");
			}
			JSON recipientheaderJson = jsonObj.getValue("header");
			Header recipientUnprotectedHeader = new Header();
			if(recipientheaderJson != null){
				if(recipientheaderJson instanceof JSONObject)
					recipientUnprotectedHeader = new Header((JSONObject)recipientheaderJson);
				else throw new PkiException("one recipient header no JSON object!");
			}
			
			int certId = Utils.getCertIdByRegisterParam(recipientUnprotectedHeader);
			X509Certificate encCert = Utils.getRegisterParamCert(recipientUnprotectedHeader);
			String algo = recipientUnprotectedHeader.getHeaderStringValue("alg");
			// Same fallback order as the general form: recipient header, protected header, then
			// shared header. Finding none is an error.
			if(algo == null||algo.isEmpty()){
				algo = protectedHeader.getHeaderStringValue("alg");
				if((algo == null||algo.isEmpty()) &&unprotectedHeader != null)
					algo = unprotectedHeader.getHeaderStringValue("alg");
				if(algo == null||algo.isEmpty())
					throw new PkiException("no algo");  
			}
			
			localRecipientInfolist.add(new JWERecipientInfo(recipientUnprotectedHeader,encrypted_key,algo,certId,encCert));		
		}
		//校验通过后才进行 赋值操作
		this.type = JWE.JSON_SERIALIZATION;
		this.recipientInfolist = localRecipientInfolist;
		this.protectedHeader = protectedHeader;
		this.protectHeaderEncode = protectedEncode;
		this.sharedUnprotectedHeader = unprotectedHeader;
		// Parsed last among the assignments because it also sets aadEncode as a side effect.
		this.encryptedContent = getEncryptedContentInfoFromJsonSerialization(jsonObj,protectedEncode);
		this.contentEncryptedAlgo = getEncrytedContentAlgoFromHeader();
	}
	
	
	//JWE解析完成后的统一检查函数
	private void decodeFinal(int type)throws PkiException{
		// Rejects input in which any recipient shares a header name with the protected or shared
		// header.
		checkHasDupHeaderParams();
	}
	
		//得到协议头参数
	private JSON getHeaderJsonItem(JWERecipientInfo recInfo,String keyString){  
		// Search order is protected, shared, recipient, and the first hit wins. Decoded objects
		// cannot have a name at two levels because decodeFinal rejects duplicates.
		JSON keyvalue ;
		if(protectedHeader != null){
			keyvalue = protectedHeader.getHeaderJsonValue(keyString);
			if(keyvalue != null)
				return keyvalue;
		}
		if(sharedUnprotectedHeader != null){
			keyvalue =  sharedUnprotectedHeader.getHeaderJsonValue(keyString);
			if(keyvalue != null)		
				return keyvalue;
		}
		if(recInfo.getUnProtectHeader() != null){
			keyvalue = recInfo.getUnProtectHeader().getHeaderJsonValue(keyString);
			if(keyvalue != null)		
				return keyvalue;
		}
		return null;
	}
	
	// 是否有可以解密的recinfo
	private boolean checkMatchCert(JWERecipientInfo recInfo)throws PkiException{
		// The single configured key is tried first, then the list in order. The first candidate
		// that matches has already been bound to recInfo by the two-argument overload.
		if(checkMatchCert(this.certAndPrivateKey,recInfo)){
			return true;
		}
		Iterator<JWEX509CertificateAndPrivateKey> iterator = certAndPrivateKeyList.iterator();
		while(iterator.hasNext()){
			JWEX509CertificateAndPrivateKey cert =iterator.next();
			if(checkMatchCert(cert,recInfo))
				return true;
		}
		return false;
	}
	
	private boolean checkMatchCert(JWEX509CertificateAndPrivateKey certAndPrivateKey, JWERecipientInfo recInfo)throws PkiException {
		// A recipient that already has a bound key, for example from an earlier decrypt call, is
		// accepted without examining this candidate.
		if(recInfo.getX509CertificateAndPrivateKey() != null)
			return true;
		X509Certificate decryptCert  = null;
		// A missing candidate or one without a certificate can never match.
		if(certAndPrivateKey == null||certAndPrivateKey.getCert() == null)
			return false;
		//增加证书匹配检测(直接修改recinfo的解密证书和离线密钥信息)
		JSON x5cObject = getHeaderJsonItem(recInfo,"x5c");
		boolean bfoundCert = false;
		boolean noCertId = true;
		// A certificate stored on the recipient or carried in x5c must equal the candidate's
		// certificate, or the candidate is refused at once. Thumbprint mismatches only leave
		// bfoundCert unchanged, and each identifier present clears noCertId.
		if(recInfo.getCert() != null){
			if(certAndPrivateKey.getCert().equals(recInfo.getCert())){
				recInfo.setX509CertificateAndPrivateKey(certAndPrivateKey);
				bfoundCert = true;
			}
			else
				return false;
			noCertId = false;
		}
		if(x5cObject != null){
			// If x5c is present but yields no certificate, nothing is bound, yet noCertId is still
			// cleared, so a thumbprint must then decide the match.
			decryptCert = Utils.getX5CJsonCert(x5cObject);	
			if(decryptCert != null  ){
				if(certAndPrivateKey.getCert().equals(decryptCert)){
					recInfo.setX509CertificateAndPrivateKey(certAndPrivateKey);
					bfoundCert = true;
				}
				else
					return false;
			}
			noCertId = false;
		}
		if(getHeaderJsonItem(recInfo,"x5t") != null){
			// The x5t value is checked against the candidate certificate with the configured hash,
			// or a new JCEHash when none is set.
			boolean bCheckOk =  Utils.verifyCertx5t(getHeaderJsonItem(recInfo,"x5t"),"x5t",
					certAndPrivateKey.getCert(),hashInterface != null?hashInterface:new JCEHash());
			if(bCheckOk){
				recInfo.setX509CertificateAndPrivateKey(certAndPrivateKey);
				bfoundCert = true;
			}
			noCertId = false;
		}
		if(getHeaderJsonItem(recInfo,"x5t#S256") != null){
			boolean bCheckOk =  Utils.verifyCertx5t(getHeaderJsonItem(recInfo,"x5t#S256"),"x5t#S256",
					certAndPrivateKey.getCert(),hashInterface != null?hashInterface:new JCEHash());
			if(bCheckOk){
				recInfo.setX509CertificateAndPrivateKey(certAndPrivateKey);
				bfoundCert = true;
			}
			noCertId = false;
		}
		// With no certificate identifier at any header level, the first candidate offered is bound
		// and accepted. That is the single key if it has a certificate, otherwise the first list
		// entry.
		if(noCertId){
			recInfo.setX509CertificateAndPrivateKey(certAndPrivateKey);
			return true;
		}
		return bfoundCert;

	}
	
	//检查当前解密算法DecryptEncryptedKey是否匹配当前输入信息
	private boolean checkMatchDecryptEncryptedKeyRecipent(JWERecipientInfo recInfo) throws PkiException{
		// Asymmetric and ECDH algorithms need a matching certificate with a private key. The
		// symmetric group instead needs a decryption key preset on the recipient. An unknown alg
		// throws, which ends the recipient scan in decrypt.
		String algo = recInfo.getCekAlgo();
		if(algo.equals(ENCRYPT_CEK_ALGO_RSA1_5)|| algo.equals(ENCRYPT_CEK_ALGO_RSA_OAEP)
		 ||algo.equals(ENCRYPT_CEK_ALGO_RSA_OAEP_256)
		 ||algo.equals(ENCRYPT_CEK_ALGO_ECDH_ES) 
		 ||algo.equals(ENCRYPT_CEK_ALGO_ECDH_ES_AES_128_KEYWRAP)
		 ||algo.equals(ENCRYPT_CEK_ALGO_ECDH_ES_AES_192_KEYWRAP)
		 ||algo.equals(ENCRYPT_CEK_ALGO_ECDH_ES_AES_256_KEYWRAP)
		 ||algo.equals(ENCRYPT_CEK_ALGO_SM2_ENCRYPT)){
			return checkMatchCert(recInfo);
		}
		else if(algo.equals(ENCRYPT_CEK_ALGO_AES_128_KEYWRAP)|| algo.equals(ENCRYPT_CEK_ALGO_AES_192_KEYWRAP)
		||algo.equals(ENCRYPT_CEK_ALGO_AES_256_KEYWRAP) 
		||algo.equals(ENCRYPT_CEK_ALGO_DIR)
		||algo.equals(ENCRYPT_CEK_ALGO_AES_128_GCM_KEYWRAP)
		||algo.equals(ENCRYPT_CEK_ALGO_AES_192_GCM_KEYWRAP)
		||algo.equals(ENCRYPT_CEK_ALGO_AES_256_GCM_KEYWRAP)
		||algo.equals(ENCRYPT_CEK_ALGO_PBES2_HMAC_SHA256_AES_128_KEYWRAP)
		||algo.equals(ENCRYPT_CEK_ALGO_PBES2_HMAC_SHA384_AES_192_KEYWRAP)
		||algo.equals(ENCRYPT_CEK_ALGO_PBES2_HMAC_SHA512_AES_256_KEYWRAP)){
			// The caller must preset getDecryptKey on the JWERecipientInfo. PBES2 passes it to the
			// KDF as the password, and dir uses it directly as the CEK.
			if(recInfo.getDecryptKey() != null)
				return true;
			else
				return false;
		}
		else
			throw new  PkiException("bad cekalgo "+algo);
	}
	
	//CEK ALGO为AES-GCM UnWarp 算法实现
	private byte[] aesGcmKeyUnwrap(JWERecipientInfo recInfo)throws PkiException{
		// AES-GCM key unwrap reuses the content decrypter. The encrypted key must be non-empty,
		// and the iv and tag header parameters must be present.
		if(symDecrypter == null)
			throw new PkiException("no set IJWECipher!");
		
		String encryptedKeyEncode = recInfo.getEncryptedKey();
		if(encryptedKeyEncode == null ||encryptedKeyEncode.length() == 0 )
			throw new PkiException("encryptedKeyEncode is empty!");
		
		byte[] encKey = recInfo.getDecryptKey();
		String cekAlgo = recInfo.getCekAlgo();
		if(encKey == null)
			throw new PkiException("recInfo no set DecryptKey!");
		// The preset key's length must fit alg, as decided by Utils.IsKEKAlgoMatchKeyLength. Under
		// JWE, A128GCMKW takes a 16-byte key.
		if(!Utils.IsKEKAlgoMatchKeyLength(cekAlgo, encKey.length))
			throw new PkiException("key length "+encKey.length+"no match algo "+cekAlgo);
	 	// iv and tag are looked up across all three header levels, not only the recipient header.
	 	String ivEncode = Utils.getJSONString(getHeaderJsonItem(recInfo,"iv"));
		if(ivEncode ==null||ivEncode.length()==0)
			throw new PkiException("no ivEncode in UnProtectedHeader");
    	
	 	String tagEncode = Utils.getJSONString(getHeaderJsonItem(recInfo,"tag"));
		if(tagEncode ==null||tagEncode.length()==0)
			throw new PkiException("no tagEncode in UnProtectedHeader");
		
		byte[] iv = Base64Url.decode(false, true, ivEncode);
		byte[] tag = Base64Url.decode(false, true, tagEncode);
		byte[] encrypted_key = Base64Url.decode(false, true, encryptedKeyEncode);
		// The decrypter gets the alg name, the preset key, the header IV, no AAD (null), the whole
		// wrapped key and the header tag, and returns the unwrapped CEK.
		return symDecrypter.decrypt(cekAlgo,encKey,iv,null,encrypted_key,0,encrypted_key.length,tag);
 	}
	
	//CEK ALGO为AES KEY WRAP的UnWarp实现
	private byte[] aesKeyUnwrap(JWERecipientInfo recInfo)throws PkiException{
		// Plain AES key unwrap through keyunwrapObj using the recipient's preset key.
		if(keyunwrapObj == null)
			throw new PkiException("no set IJWEKeyWrap!");
		byte[] encKey = recInfo.getDecryptKey();
		String cekAlgo = recInfo.getCekAlgo ();
		if(encKey == null)
			throw new PkiException("recInfo no set DecryptKey!");
		if(!Utils.IsKEKAlgoMatchKeyLength(cekAlgo, encKey.length))
			throw new PkiException("key length "+encKey.length+"no match algo "+cekAlgo);
		// The wrapped key is decoded from the recipient's base64url text and handed to keyunwrap
		// with the preset key.
		byte[] encrypted_key = Base64Url.decode(false, true, recInfo.getEncryptedKey());
		if(encrypted_key == null)
			throw new PkiException("no encrypted_key or encrypted_key is no base64URL");
		return keyunwrapObj.keyunwrap(cekAlgo, encKey, encrypted_key);
	}
	
	//CEK ALGO为RSA PKCS 1.5、RSA-OAEP、SM2ENCRYPT模式（使用证书中对应私钥对encrypted_key进行解密）
	private byte[] certDecryptKey(JWERecipientInfo recInfo)throws PkiException{  
		// RSA and SM2 path: the decoded wrapped key is decrypted with the private-key object bound
		// during the match step.
		byte[] encrypted_key = Base64Url.decode(false, true, recInfo.getEncryptedKey());
		if(encrypted_key == null)
			throw new PkiException("no encrypted_key or encrypted_key is no base64URL");
		 
		// Replaces the configured single key with the one bound to this recipient, so the
		// certificate recorded below belongs to the key actually used.
		this.certAndPrivateKey = recInfo.getX509CertificateAndPrivateKey();
		byte[] key = certAndPrivateKey.getPrivateKeyDecrypter().decrypt(recInfo.getCekAlgo(), encrypted_key, 0, encrypted_key.length);
		this.decryptCert = certAndPrivateKey.getCert();
		return key;	
	}
	
	//CEK ALGO为DIR模式（使用共享密钥直接做内容加解密）
	private byte[] dirDecryptKey(JWERecipientInfo recInfo)throws PkiException{
		// dir: the preset key is the CEK itself, after its length has been checked against alg.
		byte[] encKey = recInfo.getDecryptKey();
		String cekAlgo = recInfo.getCekAlgo();
		if(encKey == null)
			throw new PkiException("recInfo no set DecryptKey!");
		if(!Utils.IsKEKAlgoMatchKeyLength(cekAlgo, encKey.length))
			throw new PkiException("key length "+encKey.length+"no match algo "+cekAlgo);
		
		String encrypted_key   = recInfo.getEncryptedKey();
		// dir must carry no wrapped key. A non-empty encrypted_key is rejected instead of ignored.
		if(encrypted_key != null&& encrypted_key.length()>0)
			throw new PkiException(cekAlgo+" algo "+" has encrypted_key");
		
		// Returns a copy because decrypt zeroes the CEK afterwards, and that must not erase the
		// key stored on the recipient.
		byte[] key =new byte[encKey.length];
		System.arraycopy(encKey,0,key, 0, encKey.length);	
		return key;
	}
	
	//CEK ALGO为PKCS5PBES2模式（用KDF指定实现进行产生密钥，再用指定keyunwrap实现进行解密）
	private byte[] pkcs5PBES2DecryptKey(JWERecipientInfo recInfo)throws PkiException{
		
		// PBES2: PBKDF2 over the preset password produces a wrapping key, which then unwraps
		// encrypted_key. Both keyunwrapObj and kdfObj must be set.
		byte[] encKey = recInfo.getDecryptKey();
		String cekAlgo = recInfo.getCekAlgo();
		if(encKey == null)
			throw new PkiException("recInfo no set DecryptKey!");
		if(!Utils.IsKEKAlgoMatchKeyLength(cekAlgo, encKey.length))
			throw new PkiException("key length "+encKey.length+"no match algo "+cekAlgo);
		if(this.keyunwrapObj ==null)
			throw new PkiException("no set IJWEKeyUnWrap implement!");
		if(this.kdfObj ==null)
			throw new PkiException("no set IJWEKDF implement!");
		
		 // The p2s salt and p2c iteration count may sit at any header level. A missing p2s aborts
		 // before any key derivation.
		 byte[] inputSalt = Utils.getArrayFromBase64URLString(getHeaderJsonItem(recInfo,"p2s"));
		 if(inputSalt == null)
			 throw new PkiException("get inputSalt fail");
		 int iterCount = Utils.getInterger(getHeaderJsonItem(recInfo,"p2c"));
		 // Builds the salt actually passed to PBKDF2 from alg and the received p2s value.
		 byte[] salt = Utils.genPBES2Salt(cekAlgo,inputSalt);
		 // Derived length and hash follow alg. Under JWE, PBES2-HS256+A128KW pairs SHA-256 with a
		 // 16-byte wrapping key, and HS512+A256KW pairs SHA-512 with a 32-byte one.
		 int deriveKeyLength = Utils.getPBES2KeyWrapDeriveKeyLength(cekAlgo);
		 String hashAlgo = Utils.getPBES2KeyWrapDeriveHashAlgo(cekAlgo);
		 byte[] deriverKey = kdfObj.pkcs5PBKDF2(hashAlgo,encKey, salt, iterCount, deriveKeyLength);
		 byte[] encrypted_key = Base64Url.decode(false, true, recInfo.getEncryptedKey());
		 if(encrypted_key == null)
				throw new PkiException("no encrypted_key or encrypted_key is no base64URL");
		 return keyunwrapObj.keyunwrap(cekAlgo, deriverKey, encrypted_key);
	}
	
	//从epk协议头获取ECDH-ES的临时公钥
	private SubjectPublicKeyInfo getEccPublicKeyFromHeaderParams(JWERecipientInfo recInfo)throws PkiException{
		// The ephemeral public key must be a JSON object with kty EC, a crv this method knows, and
		// base64url x and y.
		JSON epkJson = getHeaderJsonItem(recInfo,"epk");
		if(epkJson == null || epkJson instanceof JSONObject == false)
			throw new PkiException("get EccPublicKey info fail,no epk header");
		JSONObject epkObj = (JSONObject)epkJson;
		String ec = Utils.getJSONString(epkObj.getValue("kty"));
		if(ec == null || ec.equals("EC") == false)
			throw new  PkiException("kty header error");
		String crv = Utils.getJSONString(epkObj.getValue("crv"));
		if(crv == null ) 
			throw new  PkiException("crv header error");
		String curveOid = null;
		// Only these four crv names are accepted, each mapped to the curve OID string the
		// ECCPublicKey constructor takes. Any other name throws.
		if(crv.equals("P-521"))
			curveOid = "1.3.132.0.35";
		else if(crv.equals("P-384"))
			curveOid = "1.3.132.0.34";
		else if(crv.equals("P-256"))
			curveOid = "1.2.840.10045.3.1.7";
		else if(crv.equals("SM2"))
			curveOid = "1.2.156.10197.1.301";
		else throw new  PkiException("no support PulicKey Crv!");
		
		byte[] xArray = Utils.getArrayFromBase64urlJSONString(epkObj, "x");
		if(xArray == null)
			throw new PkiException("get EccPublicKey  x fail");
		byte[] yArray = Utils.getArrayFromBase64urlJSONString(epkObj, "y");
		if(yArray == null)
			throw new PkiException("get EccPublicKey  y fail");
		// Signum 1 reads x and y as unsigned big-endian values, so a coordinate whose first byte
		// has its high bit set does not become negative.
		ECCPublicKey ecKey = new ECCPublicKey(curveOid,new BigInteger(1,xArray),new BigInteger(1,yArray));
		return ecKey.toSubjectPublicKeyInfo();
	}
	
	//获取Party信息
	private byte[]  getPartyInfoFromHeaderParams(JWERecipientInfo recInfo,String name)throws PkiException{
		// A missing or empty apu/apv yields null. A present value must be a base64url string, or
		// decryption fails.
		JSON json  = getHeaderJsonItem(recInfo,name);
		if(json == null)
			return null;
		if(json instanceof JSONString){
			String strEncode  = Utils.getJSONString(json);
			if(strEncode.length() == 0)
				return null;
	    	try{
	    		return Base64Url.decode(false, true, strEncode);
	    	}catch(PkiException e){
	    		throw new PkiException(name+"base64URL decode fail");
	    	}
	 	}
		else throw new PkiException(name+"header param no JSONString object");
	}
	
	//CEK ALGO为ECDH-ES模式（用ECDH ES方式进行对称密钥产生）
	private byte[] ecdhDecryptKey(JWERecipientInfo recInfo)throws PkiException{
		
		// Uses the certificate and key bound to this recipient by checkMatchCert and makes it the
		// current certAndPrivateKey.
		this.certAndPrivateKey = recInfo.getX509CertificateAndPrivateKey();
		IJWEKeyAgreement keyAgreementObj = certAndPrivateKey.getKeyAgreementObject();
		if(keyAgreementObj == null)
			throw new PkiException("no set IJWEKeyAgreement implement");
		if(kdfObj ==null)
			throw new PkiException("no set IJWEKDF implement");
		SubjectPublicKeyInfo ecPublicKeyInfo = getEccPublicKeyFromHeaderParams(recInfo);
		// Z is the shared secret from the bound private key and the sender's ephemeral key.
		byte[] Z = keyAgreementObj.ecdhkeyAgreement(ecPublicKeyInfo);
		byte[]  partyUInfo  = getPartyInfoFromHeaderParams(recInfo,"apu");
		byte[]  partyVInfo  = getPartyInfoFromHeaderParams(recInfo,"apv");
		// The KDF context is built from enc, alg and the optional apu/apv bytes.
		byte []  sharedInfo = Utils.encodeOtherInfo(contentEncryptedAlgo, recInfo.getCekAlgo(), partyUInfo, partyVInfo);
		int bits    = Utils.getKekBit(recInfo.getCekAlgo(),contentEncryptedAlgo);
		// Rounds the bit length up to whole bytes. For example 128 bits gives (128+7)/8 = 16
		// bytes, and 256 gives 32.
		int deriveKeyLen =  (bits+7)/8;
		// The KDF hash is fixed to SHA256 whatever the curve.
		byte[] deriveKey = kdfObj.eccKDF("SHA256", Z, sharedInfo, deriveKeyLen);
		
		// Plain ECDH-ES uses the derived key directly as the CEK. The +AxxxKW variants use it as
		// the wrapping key for encrypted_key.
		if(recInfo.getCekAlgo().equals(ENCRYPT_CEK_ALGO_ECDH_ES)){
			this.decryptCert = certAndPrivateKey.getCert();
			return deriveKey;
		}
		else{
			// The key-wrap variants require a non-empty encrypted_key.
			if(recInfo.getEncryptedKey() == null|| recInfo.getEncryptedKey().length() == 0)
    			throw new PkiException("no encrypted_key info ");
			byte[] encrypted_key = Base64Url.decode(false, true, recInfo.getEncryptedKey());
			if(encrypted_key == null)
    			throw new PkiException("no encrypted_key or encrypted_key is no base64URL");
			byte[] key = keyunwrapObj.keyunwrap(recInfo.getCekAlgo(), deriveKey, encrypted_key);
			this.decryptCert = certAndPrivateKey.getCert();
			return key;
		}
	}
	
	//底层密钥解封装对应的接口，把解密结果做为返回内容加密内容的对称密钥直接返回。
	private byte[] decryptEncryptedKey(JWERecipientInfo recInfo)throws PkiException{  
		// Selects the unwrap path by alg. The groups mirror the match step, so the key binding
		// done there is available here.
		String algo = recInfo.getCekAlgo();
		if(algo.equals(ENCRYPT_CEK_ALGO_RSA1_5)|| algo.equals(ENCRYPT_CEK_ALGO_RSA_OAEP)||
		   algo.equals(ENCRYPT_CEK_ALGO_RSA_OAEP_256)||algo.equals(ENCRYPT_CEK_ALGO_SM2_ENCRYPT))
			return certDecryptKey(recInfo);
		else if(algo.equals(ENCRYPT_CEK_ALGO_AES_128_KEYWRAP)|| algo.equals(ENCRYPT_CEK_ALGO_AES_192_KEYWRAP)		
		      ||algo.equals(ENCRYPT_CEK_ALGO_AES_256_KEYWRAP)   ) 
			return aesKeyUnwrap(recInfo);
		else if(algo.equals(ENCRYPT_CEK_ALGO_AES_128_GCM_KEYWRAP)|| algo.equals(ENCRYPT_CEK_ALGO_AES_192_GCM_KEYWRAP)		
	    	  ||algo.equals(ENCRYPT_CEK_ALGO_AES_256_GCM_KEYWRAP)	)
			return aesGcmKeyUnwrap(recInfo)	;
		else if(algo.equals(ENCRYPT_CEK_ALGO_DIR))
			return dirDecryptKey(recInfo);
		else if(algo.equals(ENCRYPT_CEK_ALGO_PBES2_HMAC_SHA256_AES_128_KEYWRAP)|| 
				algo.equals(ENCRYPT_CEK_ALGO_PBES2_HMAC_SHA384_AES_192_KEYWRAP)		
			  ||algo.equals(ENCRYPT_CEK_ALGO_PBES2_HMAC_SHA512_AES_256_KEYWRAP)){
			return  pkcs5PBES2DecryptKey(recInfo);
		}
		else if(algo.equals(ENCRYPT_CEK_ALGO_ECDH_ES )
	    	||algo.equals(ENCRYPT_CEK_ALGO_ECDH_ES_AES_128_KEYWRAP) 
			||algo.equals(ENCRYPT_CEK_ALGO_ECDH_ES_AES_192_KEYWRAP)   
			||algo.equals(ENCRYPT_CEK_ALGO_ECDH_ES_AES_256_KEYWRAP)  ){
			return ecdhDecryptKey(recInfo);   
		}
		
		// Reached only for an alg outside every group. decrypt turns this null into a
		// PkiException.
		return null;	
	}
	//获取可解密的recipientinfo索引
	private int getCanDecryptCekKeyRecipientInfoIndex() throws PkiException{
		// Returns the first recipient in list order that passes the match, or -1 when none does.
		// An unknown alg throws from the match instead.
		int count  = recipientInfolist.size();
		for(int i=0; i< count;i ++){
			if(checkMatchDecryptEncryptedKeyRecipent(recipientInfolist.get(i)))//先检查证书相关信息是否匹配
				return i;
		}
		return -1;
	}
	
	//获得加密内容的additional data参数，等于BASE64URL(UTF8(JOSE协议头)) || ‘.’ || aad编码'
	private byte[] getEncryptedContentInfoAad()throws  PkiException{
		// Builds the content AAD. The protected-header text is taken as ASCII bytes, or no bytes
		// when absent. Without aad the result is just those header bytes, an empty array when both
		// are missing, and otherwise Utils combines the two.
		byte[] headerByte = new byte[0];
		byte[] addEncodeByte;
		if(protectHeaderEncode != null  && protectHeaderEncode.length() > 0){
			try {
				headerByte = this.protectHeaderEncode.getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("getProtectHeaderEncodeBytes fail");
			}
		}
		if(aadEncode == null || aadEncode.length() ==0)
			return headerByte;
		
		try {
			addEncodeByte = aadEncode.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("getAadEncodeBytes fail");
		}
		return Utils.genJWEEncryptedContentInfoAad(headerByte, addEncodeByte);
	}
	//检查重复的协议头参数
	private void checkHasDupHeaderParams()throws PkiException{
		// Each recipient header is compared with the protected and shared headers. A name
		// appearing at more than one level rejects the whole JWE.
		int count  = recipientInfolist.size();
		for(int it = 0;it < count;it ++){
			if(Utils.hasDupItemInThreeHeaders(protectedHeader, sharedUnprotectedHeader, recipientInfolist.get(it).getUnProtectHeader()))
				throw new PkiException("hasDupItem In  headerparams");
		}
	}
}
