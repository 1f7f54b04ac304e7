/*
 * Wraps a native JSON Web Encryption object held through a long handle, used either to build an
 * encrypted message or to parse and decrypt one. The int constructor creates an empty native
 * object. The caller sets the content algorithm, optional headers and AAD, adds recipients by
 * certificate, symmetric key or password, then calls encrypt for the serialized text. The String
 * constructor decodes serialized text instead. The caller can then read the type, recipient count,
 * algorithms and headers, supply a store, certificate, key or password per recipient index, and
 * call decrypt. JSON headers go to the native side as the UTF-8 bytes of JSONObject.encode(), and
 * header bytes coming back are rebuilt by JWS.toJSONObject.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.belrerix.pki.encoding.json.JSONObject;

public class JWE implements Freeable {
	private final Logger logger = LoggerFactory.getLogger(JWE.class);

	static {
		// Runs once when the class is initialized, so Util.loadJNI is called before any native
		// method below can be reached through a handle.
		Util.loadJNI();
	}

	/**
	 * Returns the new native handle, or 0 on failure; the public constructor turns 0 into a
	 * PkiException.
	 */
	private native static long newJWE(int type);

	private native static void freeJWE(long hJWE);

	private native static void setContentEncAlgo(long hJWE, int algo);

	private native static void setAdditionalProtectedHeader(long hJWE, byte[] header);

	private native static void setSharedUnprotectedHeader(long hJWE, byte[] header);

	private native static void setAAD(long hJWE, byte[] data, int offset, int length);

	private native static void addCert(long hJWE, int algo, long hCert, int certIdType,
			byte[] header);

	private native static void addKey(long hJWE, int algo, byte[] key, byte[] header);

	private native static byte[] encrypt(long hJWE, byte[] clear, int offset, int length);

	/**
	 * Parses length bytes starting at offset and returns a handle, or 0 when the data cannot be
	 * decoded.
	 */
	private native static long decode(int type, byte[] jwe, int offset, int length);

	private native static void setStore(long hJWE, long hStore);

	private native static byte[] decrypt(long hJWE);

	private native static int getType(long hJWE);

	private native static int getRecipientCount(long hJWE);

	private native static int getContentEncAlgo(long hJWE);

	private native static int getCEKEncryptAlgo(long hJWE, int recipientIndex);

	private native static void setDecryptCert(long hJWE, int recipientIndex, long hCert);

	private native static void setKey(long hJWE, int recipientIndex, byte[] key);

	/**
	 * Returns a certificate handle, or 0 when none is available; getDecryptCert treats 0 as an
	 * error.
	 */
	private native static long getDecryptCert(long hJWE);

	private native static byte[] getProtectedHeader(long hJWE);

	private native static byte[] getSharedUnprotectedHeader(long hJWE);

	private native static byte[] getRecipientUnprotectedHeader(long hJWE, int recipientIndex);

	/**
	 * May return null; getAllCriticalHeader then yields an empty list, and otherwise treats each
	 * element as UTF-8 bytes of one name.
	 */
	private native static byte[][] getCriticalHeader(long hJWE, int recipientIndex);

	private native static void addPwd(long hJWE, int keyEncAlgo, byte[] pwd, int saltLen,
			int iterCount, byte[] uenc_header);

	/**
	 * Native handle owned by this object; 0 means none or already freed. Only free checks it, and
	 * every other method passes it to native code as it is.
	 */
	private long hJWE;

	/**
	 * Adopts a handle created elsewhere without checking it for 0; from here on this object owns
	 * it and releases it in free.
	 */
	JWE(long hJWE) {
		this.hJWE = hJWE;
	}

	/**
	 * Starts an empty object for encryption; type is passed unchanged to the native side.
	 */
	public JWE(int type) throws PkiException {
		logger.debug("Enter JWE(int type),type={}", type);

		this.hJWE = newJWE(type);
		if (this.hJWE == 0) {
			logger.error("JWE(int type) newJWE fail");
			throw new PkiException("newJWE fail");
		}

		logger.debug("Leave JWE(int type),return {}", this.hJWE);
	}

	/**
	 * The whole string is converted to UTF-8 and passed with offset 0 and the full array length,
	 * so decode sees all of it.
	 */
	public JWE(int type, String jwe) throws PkiException {
		logger.debug("Enter JWE(int type,String jwe),type={},jwe={}", type, jwe);

		byte[] data;
		try {
			data = jwe.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e1) {
			logger.error("utf-8 encode fail", e1);
			logger.debug("Leave JWE(int type,String jwe),fail");
			throw new PkiException("utf-8 encode fail", e1);
		}

		this.hJWE = decode(type, data, 0, data.length);
		if (this.hJWE == 0) {
			logger.error("JWE(int type,String jwe) decode fail");
			throw new PkiException("bad jws data fail");
		}

		logger.debug("Leave JWE(int type,String jwe),return {}", this.hJWE);
	}

	/**
	 * Can be called more than once: the handle is zeroed after release, so a second call or the
	 * finalizer skips freeJWE.
	 */
	public void free() {
		logger.debug("Enter free()");

		if (this.hJWE != 0) {
			logger.debug("hJWE={}", this.hJWE);
			freeJWE(this.hJWE);
			this.hJWE = 0;
		}

		logger.debug("Leave free()");
	}

	/**
	 * Frees under this object's lock so it cannot interleave with a synchronized free elsewhere;
	 * the finally block still runs super.finalize if free throws.
	 */
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				free();
			}
		}
		finally {
			super.finalize();
		}
	}

	/**
	 * Values for the type argument of the constructors, also the kind of value getType returns.
	 */
	public static final int COMPACT_SERIALIZATION = 1;
	public static final int JSON_SERIALIZATION = 2;

	/**
	 * Values for the certIdType argument of addCert, passed unchanged to the native side.
	 */
	public static final int CERTID_TYPE_NONE = 0;
	public static final int CERTID_TYPE_X5C = 1;
	public static final int CERTID_TYPE_ONLY_CERT = 2;
	public static final int CERTID_TYPE_X5T = 3;
	public static final int CERTID_TYPE_X5T_S256 = 4;

/*************************************************
	*  @description	设置内容加密算法
	*  @param algo		必须参数,加密算法
*************************************************/
	public void setContentEncAlgo(int algo) throws PkiException {
		logger.debug("Enter setContentEncAlgo(int algo),algo={}", algo);
		// The handle is passed without a check, so calling this after free hands 0 to native code.
		setContentEncAlgo(this.hJWE, algo);
		logger.debug("Leave setContentEncAlgo(int algo)");
	}

/*************************************************
	*  @description	设置附加保护header
	*  @param header	必选参数,json对象
*************************************************/
	public void setAdditionalProtectedHeader(JSONObject header) throws PkiException {
		logger.debug("Enter setAdditionalProtectedHeader(JSONObject header)");

		byte[] data;
		try {
			// A null header throws NullPointerException here, before any native call.
			String json = header.encode();
			logger.debug("header={}", json);
			data = json.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail", e);
			logger.debug("Leave setAdditionalProtectedHeader(JSONObject header) fail");
			throw new PkiException("json encode fail", e);
		}

		// The bytes are the UTF-8 encoding of the JSON text, with no terminator added.
		setAdditionalProtectedHeader(this.hJWE, data);
		logger.debug("Leave setAdditionalProtectedHeader(JSONObject header)");
	}

/*************************************************
	*  @description	设置共享非保护header
	*  @param header	必选参数,json对象
	*/
	public void setSharedUnprotectedHeader(JSONObject header) throws PkiException {
		logger.debug("Enter setSharedUnprotectedHeader(JSONObject header)");

		byte[] data;
		try {
			// As in setAdditionalProtectedHeader, a null header fails here with
			// NullPointerException.
			String json = header.encode();
			logger.debug("header={}", json);
			data = json.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail", e);
			logger.debug("Leave setSharedUnprotectedHeader(JSONObject header) fail");
			throw new PkiException("json encode fail", e);
		}

		setSharedUnprotectedHeader(this.hJWE, data);
		logger.debug("Leave setSharedUnprotectedHeader(JSONObject header)");
	}

/*************************************************
	*  @description	设置aad
	*  @param data		必选参数, 原文
	*  @offset			可选参数
	*  @length			可选参数
*************************************************/
	public void setAAD(byte[] data, int offset, int length) throws PkiException {
		logger.debug("Enter setAAD(byte[]data,int offset,int length),offset={},length={}", offset, length);
		// offset and length are not checked against data on the Java side; the native code
		// receives them as given.
		setAAD(this.hJWE, data, offset, length);
		logger.debug("Leave setAAD(byte[]data,int offset,int length)");
	}

	public void setAAD(byte[] data) throws PkiException {
		// Covers the whole array; a null data throws NullPointerException at data.length.
		setAAD(data, 0, data.length);
	}

/*************************************************
	*  @description	添加公钥加密
	*  @param algo		必选参数,加密算法
*************************************************/
	public void addCert(int algo, Certificate cert, int certIdType, JSONObject header) throws PkiException {
		logger.debug("Enter addCert(int algo,Certificate cert,int certIdType,JSONObject header),algo={},certIdType={}", algo, certIdType);
		// A null cert only skips this log call; reading cert.hCert in either branch below still
		// throws NullPointerException.
		if(cert != null) cert.log(logger);

		// Without a header, null goes to native code in place of header bytes, so no JSON encoding
		// is done.
		if (header == null){
			addCert(this.hJWE, algo, cert.hCert, certIdType, null);
		}
		else{
			byte[] data;
			try {
				String json = header.encode();
				logger.debug("header={}", json);
				data = json.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				logger.error("utf-8 encode fail", e);
				logger.debug("Leave addCert(int algo,Certificate cert,int certIdType,JSONObject header) fail");
				throw new PkiException("json encode fail", e);
			}

			// The recipient is identified by the certificate's native handle, so cert must not
			// have been freed.
			addCert(this.hJWE, algo, cert.hCert, certIdType, data);
		}
		logger.debug("Leave addCert(int algo,Certificate cert,int certIdType,JSONObject header)");
	}
	public void addCert(int algo, Certificate cert, int certIdType) throws PkiException {
		// Same as the four-argument form with a null header.
		addCert(algo, cert, certIdType, null);
	}

/*************************************************
	*  @description	添加对称加密key
	*  @param algo		必选参数,加密算法
*************************************************/
	public void addKey(int algo, byte[] key, JSONObject header) throws PkiException {
		logger.debug("Enter addKey(int algo,byte[] key,JSONObject header),algo={}", algo);
		// The key bytes are passed unchanged; only the optional header is converted to JSON text
		// and then UTF-8.
		if (header == null){
			addKey(this.hJWE, algo, key, null);
		}
		else{
			byte[] data;
			try {
				String json = header.encode();
				logger.debug("header={}", json);
				data = json.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				logger.error("utf-8 encode fail", e);
				logger.debug("Leave addKey(int algo,byte[] key,JSONObject header) fail");
				throw new PkiException("json encode fail", e);
			}

			addKey(this.hJWE, algo, key, data);
		}
		logger.debug("Leave addKey(int algo,byte[] key,JSONObject header)");
	}

/*************************************************
	*  @description	添加口令加密
	*  @param keyEncAlgo	必选参数,加密算法
*************************************************/
	public void addPwd(int keyEncAlgo, byte[] pwd, int saltLen, int iterCount, JSONObject header) throws PkiException {
		logger.debug("Enter addPwd(int algo,byte[] pwd,int saltLen,int iterCount,JSONObject header),algo={},saltLen={},iterCount={}", keyEncAlgo, saltLen, iterCount);

		// saltLen and iterCount are passed through unchanged in both branches; only the header
		// handling differs.
		if (header == null){
			addPwd(this.hJWE, keyEncAlgo, pwd, saltLen, iterCount, null);
		}
		else{
			byte[] data;
			try {
				String json = header.encode();
				logger.debug("header={}", json);
				data = json.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				logger.error("utf-8 encode fail", e);
				logger.debug("Leave addPwd(int algo,byte[] pwd,int saltLen,int iterCount,JSONObject header) fail");
				throw new PkiException("json encode fail", e);
			}

			addPwd(this.hJWE, keyEncAlgo, pwd, saltLen, iterCount, data);
		}
		logger.debug("Leave addPwd(int algo,byte[] pwd,int saltLen,int iterCount,JSONObject header)");
	}
	public void addPwd(int algo, byte[] pwd, int saltLen, int iterCount) throws PkiException {
		// Same as the five-argument form with a null header.
		addPwd(algo, pwd, saltLen, iterCount, null);
	}


	public void addKey(int algo, byte[] key) throws PkiException {
		// Same as the three-argument form with a null header.
		addKey(algo, key, null);
	}

/*************************************************
	*  @description	加密
	*  @param clear		原文
	*  @offset			可选参数
	*  @length			可选参数
*************************************************/
	public String encrypt(byte[] clear, int offset, int length) throws PkiException {
		logger.debug("Enter encrypt(byte[] clear,int offset,int length),offset={},length={}", offset, length);

		// Takes length bytes of clear from offset. The native result is read as UTF-8 text, the
		// serialized message. If that result is null, new String throws NullPointerException
		// rather than PkiException.
		byte[] data = encrypt(this.hJWE, clear, offset, length);

		try {
			String json = new String(data, "UTF-8");
			logger.debug("Leave encrypt(byte[] clear,int offset,int length),return {}", json);
			return json;
		}
		catch (UnsupportedEncodingException e) {
			logger.error("utf-8 decode fail", e);
			logger.debug("Leave encrypt(byte[] clear,int offset,int length) fail");
			throw new PkiException("bad jwe encode fail", e);
		}
	}
	public String encrypt(byte[] clear) throws PkiException {
		// Encrypts the entire array; for a 10-byte array this calls encrypt(clear, 0, 10).
		return encrypt(clear, 0, clear.length);
	}

/*************************************************
	*  @description	设置store
	*  @param store		必选参数,CertStore对象
*************************************************/
	public void setStore(CertStore store) throws PkiException {
		logger.debug("Enter setStore(CertStore store)");
		// Only the store's native handle is passed, so a null store throws NullPointerException
		// here.
		setStore(this.hJWE, store.hStore);
		logger.debug("Leave setStore(CertStore store)");
	}

/*************************************************
	*  @description	解密
	*  @return 			返回解密后明文data[]
*************************************************/
	public byte[] decrypt() throws PkiException {
		logger.debug("Enter decrypt()");
		// The plaintext array comes straight from native code; no exception is raised here on a
		// null result.
		byte[] clear = decrypt(this.hJWE);
		logger.debug("Leave decrypt()");
		return clear;
	}

/*************************************************
	*  @description	获取解析到的jwe类型
	*  @return 			返回jwe类型
*************************************************/
	public int getType() throws PkiException {
		logger.debug("Enter getType()");
		// The returned int is not mapped or checked here.
		int type = getType(this.hJWE);
		logger.debug("Leave getType(),return {}", type);
		return type;
	}

/*************************************************
	*  @description	获取接收方数量
	*/
	public int getRecipientCount() throws PkiException {
		logger.debug("Enter getRecipientCount()");
		// The returned count is not checked on the Java side.
		int count = getRecipientCount(this.hJWE);
		logger.debug("Leave getRecipientCount(),return {}", count);
		return count;
	}

/*************************************************
	*  @description	获取加密算法
	*/
	public int getContentEncAlgo() throws PkiException {
		logger.debug("Enter getContentEncAlgo()");
		int algo = getContentEncAlgo(this.hJWE);
		logger.debug("Leave getContentEncAlgo(),return {}", algo);
		return algo;
	}

/*************************************************
	*  @description	获取key加密算法
	*  @param recipientIndex	必选参数
	*/
	public int getCEKEncryptAlgo(int recipientIndex) throws PkiException {
		logger.debug("Enter getCEKEncryptAlgo(int index),index={}", recipientIndex);
		// recipientIndex is passed unchanged; no range check against getRecipientCount is done
		// here.
		int algo = getCEKEncryptAlgo(this.hJWE, recipientIndex);
		logger.debug("Leave getCEKEncryptAlgo(int index),return {}", algo);
		return algo;
	}

/*************************************************
	*  @description		设置解密cert
	*  @param recipientIndex	必选参数
	*  @param cert				必选参数,Certificate对象
*************************************************/
	public void setDecryptCert(int recipientIndex, Certificate cert) throws PkiException {
		logger.debug("Enter setDecryptCert(int index,Certificate cert),index={}", recipientIndex);
		// As in addCert, a null cert only skips logging; cert.hCert on the next line then throws
		// NullPointerException.
		if(cert != null) cert.log(logger);
		setDecryptCert(this.hJWE, recipientIndex, cert.hCert);
		logger.debug("Leave setDecryptCert(int index,Certificate cert)");
	}

/*************************************************
	*  @description		设置解密key
	*  @param recipientIndex	必选参数
	*  @param key		必选参数,key
*************************************************/
	public void setKey(int recipientIndex, byte[] key) throws PkiException {
		logger.debug("Enter setKey(int index,byte[] key),index={}", recipientIndex);
		// The key bytes are passed unchanged to the native side for the given recipient index.
		setKey(this.hJWE, recipientIndex, key);
		logger.debug("Leave setKey(int index,byte[] key)");
	}

/*************************************************
	*  @description		设置解密pwd
	*  @param recipientIndex	必选参数
	*  @param pwd		必选参数,pwd
*************************************************/
	public void setPwd(int recipientIndex, byte[] pwd) throws PkiException {
		logger.debug("Enter setPwd(int index,byte[] pwd),index={}", recipientIndex);
		// Uses the same native setKey as the key method, so a password travels to native code
		// exactly like key bytes for that recipient.
		setKey(this.hJWE, recipientIndex, pwd);
		logger.debug("Leave setPwd(int index,byte[] pwd)");
	}


/*************************************************
	*  @description		获取解密使用的证书
*************************************************/
	public Certificate getDecryptCert() throws PkiException {
		logger.debug("Enter getDecryptCert()");

		long hCert = getDecryptCert(this.hJWE);
		// A 0 handle means no certificate was used or found, which becomes a PkiException instead
		// of a Certificate around an empty handle.
		if (hCert == 0) {
			logger.debug("Leave getDecryptCert() fail,no decrypt cert");
			throw new PkiException("no decrypt cert");
		}

		Certificate cert;
		try {
			// The new Certificate takes ownership of the handle; if construction fails, init has
			// already freed it.
			cert = new Certificate(hCert);
		}
		catch (PkiException e) {
			logger.debug("Leave getDecryptCert() fail", e);
			throw e;
		}

		logger.debug("Leave getDecryptCert()");
		// Logging happens only after construction succeeds, so a failed Certificate is never
		// logged.
		cert.log(logger);
		return cert;
	}

	public JSONObject getProtectedHeader() throws PkiException {
		logger.debug("Enter getProtectedHeader()");
		// The raw header bytes from native code are turned into a JSONObject by JWS.toJSONObject.
		JSONObject json = JWS.toJSONObject(getProtectedHeader(this.hJWE));
		logger.debug("Leave getProtectedHeader()");
		return json;
	}


	public JSONObject getSharedUnprotectedHeader() throws PkiException {
		logger.debug("Enter getSharedUnprotectedHeader()");
		// Same conversion as getProtectedHeader, applied to the header shared by all recipients.
		JSONObject json = JWS.toJSONObject(getSharedUnprotectedHeader(this.hJWE));
		logger.debug("Leave getSharedUnprotectedHeader()");
		return json;
	}

	public JSONObject getRecipientUnprotectedHeader(int recipientIndex) throws PkiException {
		logger.debug("Enter getRecipientUnprotectedHeader(int index),index={}", recipientIndex);
		// Reads the header belonging to one recipient, chosen by recipientIndex and not range
		// checked here.
		JSONObject json = JWS.toJSONObject(getRecipientUnprotectedHeader(this.hJWE, recipientIndex));
		logger.debug("Leave getRecipientUnprotectedHeader(int index)");
		return json;
	}

	public ArrayList<String> getAllCriticalHeader(int recipientIndex) throws PkiException {
		logger.debug("Enter getAllCriticalHeader(int index),index={}", recipientIndex);


		byte[][] names = getCriticalHeader(this.hJWE, recipientIndex);
		ArrayList<String> nameAllList = new ArrayList<String>();
		// A null array gives an empty list instead of an exception; for example two names yield a
		// list of two strings in native order.
		if(names != null)
		{
			for(int i=0;i<names.length;i++)
			{
				try
				{
					// Any single failing element aborts the whole call, so a partial list is never
					// returned.
					nameAllList.add(new String(names[i],"UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					logger.error("utf-8 decode fail",e);
					logger.debug("Leave getUnprotectedHeader(int index) fail");
					throw new PkiException("not utf-8 encode",e);
				}			
			}
		}
		
		logger.debug("Leave getUnprotectedHeader(int index)");
		return nameAllList;
	}

	/**
	 * Content encryption values for setContentEncAlgo and getContentEncAlgo. Each long name and
	 * its short alias share a value, for example AES_128_GCM and A128GCM are both 4.
	 */
	public static final int AES_128_CBC_HMAC_SHA_256 = 1;
	public static final int A128CBC_HS256 = 1;
	public static final int AES_192_CBC_HMAC_SHA_384 = 2;
	public static final int A192CBC_HS384 = 2;
	public static final int AES_256_CBC_HMAC_SHA_512 = 3;
	public static final int A256CBC_HS512 = 3;
	public static final int AES_128_GCM = 4;
	public static final int A128GCM = 4;
	public static final int AES_192_GCM = 5;
	public static final int A192GCM = 5;
	public static final int AES_256_GCM = 6;
	public static final int A256GCM = 6;
	public static final int SM4_CBC_HMAC_SM3 = 7;

	/**
	 * Key management values for addCert, addKey, addPwd and getCEKEncryptAlgo. They reuse the
	 * numbers of the content set, so 4 means A128GCM as a content algorithm but A128KW as a key
	 * algorithm, and the method parameter decides which.
	 */
	public static final int RSA1_5 = 1;
	public static final int RSA_OAEP = 2;
	public static final int RSA_OAEP_256 = 3;
	public static final int AES_128_KEYWRAP = 4;
	public static final int A128KW = 4;
	public static final int AES_192_KEYWRAP = 5;
	public static final int A192KW = 5;
	public static final int AES_256_KEYWRAP = 6;
	public static final int A256KW = 6;
	/**
	 * DIR and the values after it continue numbering past the RSA and AES key wrap entries, up to
	 * 18.
	 */
	public static final int DIR = 7;
	public static final int ECDH_ES = 8;
	public static final int ECDH_ES_AES_128_KEYWRAP = 9;
	public static final int ECDH_ES_AES_192_KEYWRAP = 10;
	public static final int ECDH_ES_AES_256_KEYWRAP = 11;
	public static final int AES_128_GCM_KEYWRAP = 12;
	public static final int A128GCMKW = 12;
	public static final int AES_192_GCM_KEYWRAP = 13;
	public static final int A192GCMKW = 13;
	public static final int AES_256_GCM_KEYWRAP = 14;
	public static final int A256GCMKW = 14;
	/**
	 * These three values are named for password-based key wrap and take the numbers 15 to 17.
	 */
	public static final int PBES2_HMAC_SHA256_AES_128_KEYWRAP = 15;
	public static final int PBES2_HMAC_SHA384_AES_192_KEYWRAP = 16;
	public static final int PBES2_HMAC_SHA512_AES_256_KEYWRAP = 17;
	/**
	 * SM2 takes the last key management number, 18.
	 */
	public static final int SM2 = 18;
}
