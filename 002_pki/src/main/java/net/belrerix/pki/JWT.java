/*
 * Wraps a native JWT handle so Java callers can build a token from claims and headers, then sign,
 * MAC or encrypt it into a compact string, or parse a compact string and then verify, decrypt and
 * read its claims. Each public method turns Java values into UTF-8 bytes or encoded JSON, passes
 * them with the long handle hJWT to a static native method, and turns the returned bytes back into
 * strings, JSON or Date values. The handle is the only shared state: constructors set it, free
 * releases and zeroes it, and finalize calls free as a fallback. AUDIENCE is stored as an encoded
 * JSON array, the other six standard claim names as raw text, and any other name as encoded JSON;
 * getClaimValue reverses that split.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * JWT对象，表示把待签名的数据生成JWS对象或待加密的数据生成JWE对象
 * */
public class JWT implements Freeable {
	private final Logger logger = LoggerFactory.getLogger(JWT.class);
	
	static{
		// Util.loadJNI runs once, when the class initialises, so it comes before any native call
		// made by this class.
		Util.loadJNI();
	}
	
	/**
	 * Returns a fresh native handle of the given type, or 0 on failure, which the public int
	 * constructor turns into an exception.
	 */
	private static native long newJWT(int type);
	private static native void freeJWT(long hJWE);
	private static native void setClaim(long hJwt,byte[] name,byte[] value);
	private static native void setNestedJWT(long hJwt,long hSubJwt);
	private static native void setAdditionalProtectedHeader(long hJwt,byte[] header);
	private static native byte[] sign(long hJwt,int signaturealgo,long hCert,int certidtype);
	private static native byte[] mac(long hJwt,int macalgo,byte[] key);
	private static native byte[] encryptByCert(
			long hJwt,
			int encalgo,
			long hCert,
			int keyalgo,
			int certidtype
			);
	private static native byte[] encryptByKey(
			long hJwt,
			int encalgo,
			byte[] key,
			int keyalgo
			);
	/**
	 * Parses compact token bytes into a handle; 0 means parsing failed and is checked by the
	 * String constructor.
	 */
	private static native long decode(byte[] jwt);
	private static native int getType(long hJWE);
	private static native boolean hasNestedJWT(long hJwt);
	private static native long getNestedJWT(long hJwt);
	private static native byte[] getHeader(long hJwt);
	private static native byte[] getClaimsEncode(long hJwt);
	private static native boolean verifySignature(long hJwt,long hCert);
	private static native boolean verifyMac(long hJwt,byte[] key);
	private static native void decryptByCert(long hJwt,long hCert);
	private static native void decryptByKey(long hJwt,byte[] key);
	private static native long getJWS(long hJwt);
	private static native long getJWE(long hJwt);
	/**
	 * Returns null when the named claim is absent, which getClaimValue maps to a null result.
	 */
	private static native byte[] getClaimValue(long hJwt,byte[] name);
	private static native byte[] encode(long hJwt);
	private static native byte[] encryptByPwd(long hJWT,int encalgo,byte[] pwd,
			int keyalgo,int saltlen,int iterationcount);
	
	
	/**
	 * Adopts a handle that native code has already produced, for example the nested token from
	 * getNestedJWT; callers check it against 0 before calling this.
	 */
	private JWT(long hJWT) {
		this.hJWT = hJWT;
	}
	
	
	/**
	 * 创建JWT对象
	 * @param type 生成JWT的类型，可选：JWE_TYPE 、JWS_TYPE
	 * @throws PkiException pki异常，当创建JWT失败时，抛出该异常
	 * */
	public JWT(int type) throws PkiException{
		logger.debug("Enter JWT(int type),type={}",new Integer(type));
		// A zero handle means the native side failed; throwing here keeps a constructed object
		// from ever starting with handle 0.
		this.hJWT = newJWT(type);
		if (0 == this.hJWT) {
			logger.error("JWT(int type) newJWT fail");
			throw new PkiException("newJWT fail");
		}
		logger.debug("Leave JWT(int type),return {}", this.hJWT);
	}
	/**
	 * 解析JWT
	 * @param jwt 包含JWT结构数据的字符串
	 * @throws PkiException pki异常，当解析jwt失败时，抛出该异常
	 * */
	public JWT(String jwt) throws PkiException{
		logger.debug("Enter JWT(String jwt),jwt={}",jwt);
		
		try {
			// The token text is encoded as UTF-8 before parsing, and a zero handle from decode is
			// turned into a PkiException below.
			this.hJWT = decode(jwt.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not reached in practice;
			// it exists because getBytes(String) declares the checked exception.
			logger.debug("utf-8 encode fail", e);
			throw new PkiException("utf-8 encode fail", e);
		}
		
		if (0 == this.hJWT) {
			logger.error("JWT(String jwt) decode fail");
			throw new PkiException("decode fail");
		}
		logger.debug("Leave JWT(String jwt),return {}", this.hJWT);
	}
	
	/**
	 * 释放JWT对象
	 * */
	public void free(){
		logger.debug("Enter free()");
		// The zero check makes free idempotent: a second call, or the finalizer after an explicit
		// free, does nothing. Zeroing the field afterwards prevents a second release of the same
		// native handle.
		if (0 != this.hJWT) {
			logger.debug("hJWT={}",new Long(this.hJWT));
			freeJWT(this.hJWT);
			this.hJWT = 0;
		}
		logger.debug("Leave free()");
	}
	
	/**
	 * Releases the native handle if the object is collected without an explicit free;
	 * super.finalize is still called even if free throws.
	 */
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}
	/**
	 * 设置JWT的声明项，name可选值：ISSUER、SUBJECT、 AUDIENCE
	 * EXPIRATION_TIME、NOT_BEFORE、ISSUED_AT、JWT_ID
	 * 或其他自定义字符串
	 *  如果name值为AUDIENCE，则值被包装为只含一个元素的json数组
	 *  设置ISSUER、SUBJECT、EXPIRATION_TIME 、NOT_BEFORE、ISSUED_AT、JWT_ID表示为普通string
	 *  建议使用setExpirationTime、 setNotBefore、setIssuedAt
	 *  设置自定义string为json string
	 * @param name 声明项的唯一标识
	 * @param value 标识对应的值
	 * @throws PkiException pki异常
	 * */
	public void setClaim(String name, String value) throws PkiException{
		logger.debug("Enter setClaim(String name,String value),name={},value={}",name,value);
		// The audience claim is always stored as a JSON array, so a single value such as api
		// becomes a one-element array holding the JSON string api.
		if (name.equals(AUDIENCE)) {
			JSONString aud = new JSONString(value);
			JSONArray array = new JSONArray();
			array.add(aud);
			try {
				setClaim(this.hJWT, name.getBytes("UTF-8"), array.encode().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				logger.debug("utf-8 encode fail", e);
				throw new PkiException("utf-8 encode fail", e);
			}
		} else if (name.equals(ISSUER)
				|| name.equals(SUBJECT)
				|| name.equals(EXPIRATION_TIME)
				|| name.equals(NOT_BEFORE)
				|| name.equals(ISSUED_AT)
				|| name.equals(JWT_ID)) {
			// These standard claims are passed as raw UTF-8 text with no JSON quoting;
			// getClaimValue later wraps that text in a JSONString instead of parsing it.
			try {
				setClaim(this.hJWT, name.getBytes("UTF-8"), value.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				logger.debug("utf-8 encode fail", e);
				throw new PkiException("utf-8 encode fail", e);
			}
		} else {
			// Any other claim name is stored as an encoded JSON string, so getClaimValue can parse
			// it back with JSON.decode.
			JSONString data = new JSONString(value);
			try {
				setClaim(this.hJWT, name.getBytes("UTF-8"), data.encode().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				logger.debug("utf-8 encode fail", e);
				throw new PkiException("utf-8 encode fail", e);
			}
		}
		logger.debug("Leave setClaim(String name,String value)");
	}
	
	/**
	 * Date claims skip JSON and store whatever Util.EncodeUTCTime produces. The getters read it
	 * back through Util.UTCTimeDecode, so the two must agree on the format.
	 */
	private void setClaim(String name,Date date) throws PkiException {
		try {
			setClaim(this.hJWT, name.getBytes("UTF-8"), Util.EncodeUTCTime(date));
		} catch (UnsupportedEncodingException e) {
			logger.debug("utf-8 encode fail", e);
			throw new PkiException("utf-8 encode fail", e);
		}
	}
	/**
	 * 设置exp声明项
	 * @param date 对应的值
	 * @throws PkiException pki异常
	 * */
	public void setExpirationTime(Date date) throws PkiException {
		logger.debug("Enter setExpirationTime(Date t),t={}",date);
		// The exp, nbf and iat setters differ only in the claim name they hand to the private Date
		// helper.
		setClaim(EXPIRATION_TIME, date);
		logger.debug("Leave setExpirationTime(Date t)");
	}
	/**
	 * 设置nbf声明项
	 * @param date 对应的值
	 * @throws PkiException pki异常
	 * */
	public void setNotBefore(Date date) throws PkiException {
		logger.debug("Enter setNotBefore(Date t),t={}",date);
		setClaim(NOT_BEFORE, date);
		logger.debug("Leave setNotBefore(Date t)");
	}
	/**
	 * 设置iat声明项
	 * @param date 对应的值
	 * @throws PkiException pki异常
	 * */
	public void setIssuedAt(Date date) throws PkiException {
		logger.debug("Enter setIssuedAt(Date t),t={}",date);
		setClaim(ISSUED_AT, date);
		logger.debug("Leave setIssuedAt(Date t)");
	}
	/**
	 * 设置name对应的标识值
	 * @param name 标识对应的名称，可选值ISSUER、SUBJECT、 AUDIENCE(可传JSONArray设置多个值)、
	 * EXPIRATION_TIME、NOT_BEFORE、ISSUED_AT(建议使用专用方法)、JWT_ID
	 * 或另外定义的string
	 * @param data 标识对应的值, ISSUER、SUBJECT等标准声明项须传json string，
	 * AUDIENCE可传json string或json array，
	 * 自定义string则传合法的json数据
	 * @throws PkiException pki异常
	 * */
	public void setClaim(String name, JSON data) throws PkiException{
		logger.debug("Enter setClaim(String name,JSON value),name={}",name);
		// An array is stored as given, which allows several audiences. A lone JSONString is
		// wrapped into a one-element array, as in the String overload, and any other JSON type
		// raises bad json type.
		if (name.equals(AUDIENCE)) {
			try {
				if (data instanceof JSONArray) {
					setClaim(this.hJWT, name.getBytes("UTF-8"), data.encode()
							.getBytes("UTF-8"));	
				} else if (data instanceof JSONString){
					JSONArray array = new JSONArray();
					array.add(data);
					setClaim(this.hJWT, name.getBytes("UTF-8"), array.encode()
							.getBytes("UTF-8"));
				} else {
					throw new PkiException("bad json type");
				}
			} catch (UnsupportedEncodingException e) {
				logger.debug("utf-8 encode fail", e);
				throw new PkiException("utf-8 encode fail", e);
			}
		} else if (name.equals(ISSUER)
				|| name.equals(SUBJECT)
				|| name.equals(EXPIRATION_TIME)
				|| name.equals(NOT_BEFORE)
				|| name.equals(ISSUED_AT)
				|| name.equals(JWT_ID)) {
			// Standard claims accept only a JSONString, and its unquoted text is stored, matching
			// the String overload; numbers, objects and arrays are rejected.
			if (data instanceof JSONString) {
				try {
					setClaim(this.hJWT, name.getBytes("UTF-8"),
							((JSONString)data).getString().getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					logger.debug("utf-8 encode fail", e);
					throw new PkiException("utf-8 encode fail", e);
				}
			} else {
				throw new PkiException("bad json type");
			}
		} else {
			// Custom claims take any JSON value in encoded form, so objects, arrays and numbers
			// survive a round trip through getClaimValue.
			try {
				setClaim(this.hJWT, name.getBytes("UTF-8"),
						data.encode().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				logger.debug("utf-8 encode fail", e);
				throw new PkiException("utf-8 encode fail", e);
			}
		}
		logger.debug("Leave setClaim(String name,JSON value)");
	}
	/**
	 * 设置嵌套的JWT
	 * @param subJwt 被嵌套的JWT对象
	 * @throws PkiException pki异常
	 * */
	public void setNestedJWT(JWT subJwt) throws PkiException{
		logger.debug("Enter setNestedJWT(JWT subJwt),subJwt={}", subJwt.hJWT);
		// Only the sub-token's handle is passed on. subJwt must not be null, because its field is
		// read for logging first.
		setNestedJWT(this.hJWT,subJwt.hJWT);
		logger.debug("Leave setNestedJWT(JWT subJwt)");
	}
	/**
	 * 设置私有受保护的头
	 * @param header jwt头
	 * 头必须以{}最外层包围的json，如"{}"是空头
	 * @throws PkiException pki异常
	 * */
	public void setAdditionalProtectedHeader(JSONObject header) throws PkiException{
		logger.debug("Enter setAdditionalProtectedHeader(JSONObject header)");
		byte[] jwtHead;
		try {
			// The header object is encoded to JSON text and then to UTF-8. These bytes go to
			// native code as extra protected header members.
			String headStr=header.encode();
			logger.debug("header={}", headStr);
			jwtHead = headStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail", e);
			logger.debug("Leave setAdditionalProtectedHeader(JSONObject header) fail");
			throw new PkiException("json encode fail", e);
		}
		setAdditionalProtectedHeader(this.hJWT,jwtHead);
		logger.debug("Leave setAdditionalProtectedHeader(JSONObject header)");
	}
	/**
	 * 签名
	 * @param signaturealgo 签名算法
	 * @param cert 签名证书
	 * @param certidtype 证书标识类型，可选值CERTID_TYPE_NONE，CERTID_TYPE_X5C，
	 * CERTID_TYPE_ONLY_CERT，CERTID_TYPE_X5T，CERTID_TYPE_X5T_S256
	 * @return jws紧凑序列json
	 * @throws PkiException pki异常
	 * */
	public String sign(int signaturealgo,Certificate cert,int certidtype) throws PkiException{
		logger.debug("Enter sign(int algo,Certificate cert,int certIdType),algo={},certIdType={}",new Integer(signaturealgo),new Integer(certidtype));
		if (cert != null) {
			cert.log(logger);
		}
		// cert must be non-null here because its handle is read directly. certidtype picks which
		// header field, if any, identifies the certificate, using the CERTID_TYPE constants.
		byte[] abuffer = sign(this.hJWT, signaturealgo, cert.hCert, certidtype);
		String result;
		try {
			// The native result is the compact JWS as UTF-8 bytes; the same decode step follows
			// every producing call in this class.
			result = new String(abuffer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 decode fail",e);
			logger.debug("Leave sign(int algo,Certificate cert,int certIdType) fail");
			throw new PkiException("utf-8 decode fail",e);
		}
		logger.debug("Leave sign(int algo,Certificate cert,int certIdType),return {}",result);
		return result;
	}
	/**
	 * MAC
	 * @param macalgo MAC算法
	 * @param key 计算MAC的对称密钥
	 * @return jws紧凑序列json
	 * @throws PkiException pki异常，当MAC失败时抛出该异常
	 * */
	public String mac(int macalgo,byte[] key) throws PkiException{
		logger.debug("Enter mac(int algo,byte[] key),algo={}",new Integer(macalgo));
		// The symmetric key bytes go to native code unchanged, and the result is again compact JWS
		// text.
		byte[] abuffer = mac(this.hJWT, macalgo, key);
		String result;
		try {
			result = new String(abuffer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 decode fail",e);
			logger.debug("Leave mac(int algo,byte[] key) fail");
			throw new PkiException("utf-8 decode fail",e);
		}
		logger.debug("Leave mac(int algo,byte[] key),return {}",result);
		return result;
	}
	/**
	 * 非对称加密，传公钥加密
	 * @param encalgo 数据加密算法
	 * @param cert 接收者证书
	 * @param keyalgo 密钥加密算法
	 * @param certidtype 证书标识类型，可选值CERTID_TYPE_NONE，CERTID_TYPE_X5C，
	 * CERTID_TYPE_ONLY_CERT，CERTID_TYPE_X5T，CERTID_TYPE_X5T_S256
	 * @return jwe紧凑序列json
	 * @throws PkiException 当非对称加密失败时，抛出该异常
	 * */
	public String encryptByCert(int encalgo,Certificate cert,int keyalgo,int certidtype) throws PkiException{
		logger.debug("Enter encryptByCert(int cekAlgo,Certificate cert,int kekAlgo,int certIdType),cekAlgo={},kekAlgo={},certIdType={}",
				new Object[]{new Integer (encalgo),new Integer(keyalgo),new Integer(certidtype)});
		if (cert != null) {
			cert.log(logger);
		}
		// encalgo is forwarded as the content encryption algorithm and keyalgo as the key
		// encryption algorithm. The certificate's handle is read directly, so cert must be
		// non-null.
		byte[] abuffer = encryptByCert(this.hJWT, encalgo,
				cert.hCert, keyalgo,certidtype);
		String result;
		try {
			result = new String(abuffer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 decode fail",e);
			logger.debug("Leave encryptByCert(int cekAlgo,Certificate cert,int kekAlgo,int certIdType) fail");
			throw new PkiException("utf-8 decode fail",e);
		}
		logger.debug("Leave encryptByCert(int cekAlgo,Certificate cert,int kekAlgo,int certIdType),return {}",result);
		return result;
	}
	/**
	 * 对称加密
	 * @param encalgo 数据加密算法
	 * @param key 加密数据的对称密钥
	 * @param keyalgo 密钥加密算法
	 * @return jwe紧凑序列json
	 * @throws PkiException 当对称加密失败时，抛出该异常
	 * */
	public String encryptByKey(
			int encalgo, 
			byte[] key, 
			int keyalgo
			) throws PkiException{
		logger.debug("Enter encryptByKey(int cekAlgo,byte[] key,int kekAlgo),cekAlgo={},kekAlgo={}",
				new Integer(encalgo),new Integer(keyalgo));
		// Same flow as encryptByCert, but key supplies the symmetric key bytes for keyalgo instead
		// of a certificate handle.
		byte[] abuffer = encryptByKey(this.hJWT, encalgo,
				key, keyalgo);
		String result;
		try {
			result = new String(abuffer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 decode fail",e);
			logger.debug("Leave encryptByKey(int cekAlgo,byte[] key,int kekAlgo) fail");
			throw new PkiException("utf-8 decode fail",e);
		}
		logger.debug("Leave encryptByKey(int cekAlgo,byte[] key,int kekAlgo),return {}",result);
		return result;
	}
	/**
	 * 通过用户口令加密
	 * @param encalgo 数据加密算法
	 * @param pwd 口令
	 * @param keyalgo 口令加密算法
	 * @param saltlen 盐长度，单位字节
	 * @param iterationcount 迭代次数
	 * @return jwe紧凑序列json
	 * @throws PkiException 当口令加密失败时，抛出该异常
	 * */
	public String encryptByPwd(int encalgo,byte[] pwd,int keyalgo,int saltlen,
			int iterationcount) throws PkiException{
		logger.debug("Enter encryptByPwd(int cekAlgo,byte[] pwd,int kekAlgo,int saltLen,int iterCount),cekAlgo={},kekAlgo={},saltLen={},iterCount={}",
				new Object[]{new Integer(encalgo),new Integer(keyalgo),new Integer(saltlen),new Integer(iterationcount)});
		// saltlen is in bytes and iterationcount is the iteration count for the password. Neither
		// is checked in Java; both are forwarded to native code as given.
		byte[] abuffer = encryptByPwd(this.hJWT, encalgo, pwd, keyalgo, saltlen, iterationcount);
		String result;
		try {
			result = new String(abuffer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 decode fail",e);
			logger.debug("Leave encryptByPwd(int cekAlgo,byte[] pwd,int kekAlgo,int saltLen,int iterCount) fail");
			throw new PkiException("utf-8 decode fail",e);
		}
		logger.debug("Leave encryptByPwd(int cekAlgo,byte[] pwd,int kekAlgo,int saltLen,int iterCount),return {}",result);
		return result;
	}

	/**
	 * 获取JWT的类型
	 * @return JWT的类型，可能为 JWS_TYPE或JWE_TYPE
	 * @throws PkiException pki异常，当判断失败时，将抛出该异常
	 * */
	public int getType() throws PkiException{
		logger.debug("Enter getType()");
		// For a parsed token the type comes from the decoded data; for a built token it is the
		// type given to the constructor.
		int type = getType(this.hJWT);
		logger.debug("Leave getType(),return {}",Integer.valueOf(type));
		return type;
	}
	/**
	 * 判断JWT是否包含了嵌套的JWT
	 * @return 如果包含嵌套的JWT则返回true，否则返回false
	 * @throws PkiException pki异常，当判断失败时，将抛出该异常
	 * */
	public boolean hasNestedJWT() throws PkiException{
		logger.debug("Enter hasNestedJWT()");
		boolean result = hasNestedJWT(this.hJWT);
		logger.debug("Leave hasNestedJWT(),return {}",result);
		return result;
	}
	/**
	 * 获取嵌套的JWT
	 * @return 嵌套的JWT对象
	 * @throws PkiException pki异常，当获取失败时，将抛出该异常
	 * */
	public JWT getNestedJWT() throws PkiException{
		logger.debug("Enter getNestedJWT()");
		// A zero handle means there is no nested token. The returned JWT frees that handle when
		// its own free or finalizer runs.
		long hNestedJWT = getNestedJWT(this.hJWT);
		if (0 == hNestedJWT) {
			logger.error("getNestedJWT fail");
			logger.debug("Leave hasNestedJWT() fail");
			throw new PkiException("no NestedJWT");
		}
		JWT result = new JWT(hNestedJWT);
		logger.debug("Leave hasNestedJWT(),return {}",hNestedJWT);
		return result;
	}
	
	/**
	 * 获取标准头字段和protectedAdditionalHeader头字段
	 * @return 被签名或加密的头字段
	 * @throws PkiException pki异常，当获取失败时，将抛出该异常
	 * */
	public JSONObject getHeader() throws PkiException{
		logger.debug("Enter getHeader()");
		byte[] buffer = getHeader(this.hJWT);
		// Header bytes become a JSONObject through the same helper that JWS uses, so both classes
		// parse headers alike.
		JSONObject header = JWS.toJSONObject(buffer);
		logger.debug("Leave getHeader()");
		return header;
	}
	/**
	 * 获取声明中的内容
	 * @return 被签名或加密的声明
	 * @throws PkiException pki异常，当获取失败时，将抛出该异常
	 * */
	public JSONObject getClaims() throws PkiException{
		logger.debug("Enter getClaims()");
		byte[] buffer = getClaimsEncode(this.hJWT);
		JSON json;
		try {
			// Claims are decoded from UTF-8 JSON text; a well-formed array or scalar is still
			// rejected below, because the claims set must be an object.
			json = JSON.decode(new String(buffer,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 decode fail",e);
			logger.debug("Leave getClaims() fail");
			throw new PkiException("utf-8 decode fail",e);
		}
		if (!(json instanceof JSONObject)) {
			logger.error("claim not json object");
			logger.debug("Leave getClaims() fail");
			throw new PkiException("claim not json object");
		}
		logger.debug("Leave getClaims()");
		return (JSONObject)json;
	}
	/**
	 * 验证JWS的签名
	 * @param cert 签名证书
	 * @return 签名值成功验证时返回true，否则返回false
	 * @throws PkiException pki异常，当验证签名失败时，将抛出该异常
	 * */
	public boolean verifySignature(Certificate cert) throws PkiException{
		logger.debug("Enter verifySignature(Certificate cert)");
		if (cert != null) {
			cert.log(logger);
		}
		// A null certificate is passed to native code as handle 0 instead of failing in Java; a
		// false result means the check ran and did not match.
		boolean result = verifySignature(this.hJWT, cert == null ? 0 : cert.hCert);
		logger.debug("Leave verifySignature(Certificate cert),return {}",result);
		return result;
	}
	/**
	 * 验证JWS的MAC
	 * @param key 计算JWS MAC的对称密钥
	 * @return MAC成功验证返回true，否则返回false
	 * @throws PkiException pki异常，当验证MAC失败时，将抛出该异常
	 * */
	public boolean verifyMac(byte[] key) throws PkiException{
		logger.debug("Enter verifyMac(byte[] key)");
		boolean result = verifyMac(this.hJWT,key);
		logger.debug("Leave verifyMac(byte[] key),return {}",result);
		return result;
	}
	/**
	 * 解密数据，接收者为公钥加密的数据可调用该方法
	 * @param cert 解密的证书和密钥
	 * @throws PkiException pki异常，当解密失败时，将抛出该异常
	 * */
	public void decryptByCert(Certificate cert) throws PkiException{
		logger.debug("Enter decryptByCert(Certificate cert)");
		if (cert != null) {
			cert.log(logger);
		}
		// As in verifySignature, a null certificate becomes handle 0. Once decryption succeeds,
		// the claims can be read through getClaims or getClaimValue.
		decryptByCert(this.hJWT, (cert == null) ? 0 : cert.hCert);
		logger.debug("Leave decryptByCert(Certificate cert)");
	}
	/**
	 * 解密加密数据，接收者为对称密钥加密的数据可调用该方法
	 * @param key 加密对称密钥
	 * @throws PkiException pki异常，当解密失败时，将抛出该异常
	 * */
	public void decryptByKey(byte[] key) throws PkiException{
		logger.debug("Enter decryptByKey(byte[] key)");
		decryptByKey(this.hJWT, key);
		logger.debug("Leave decryptByKey(byte[] key)");
	}
	/**
	 * 解密加密数据，密码加密的数据可调用该方法
	 * @param pwd 加密口令
	 * @throws PkiException pki异常，当解密失败时，将抛出该异常
	 * */
	public void decryptByPwd(byte[] pwd) throws PkiException{
		logger.debug("Enter decryptByPwd(byte[] pwd)");
		decryptByKey(this.hJWT, pwd);
		logger.debug("Leave decryptByPwd(byte[] pwd)");
	}
	/**
	 * 获取JWS结构
	 * @return JWS结构数据
	 * @throws PkiException pki异常，当获取失败时，将抛出该异常
	 * */
	public JWS getJWS() throws PkiException{
		logger.debug("Enter getJWS()");
		// Handle 0 means the token is not a JWS. The new JWS wrapper takes the returned handle.
		long hJWS = getJWS(this.hJWT);
		if (0 == hJWS) {
			logger.error("getJWS fail");
			logger.debug("Leave getJWS() fail");
			throw new PkiException("not JWS");
		}
		JWS jws = new JWS(hJWS);
		logger.debug("Leave getJWS(),return {}",hJWS);
		return jws;
	}
	/**
	 * 获取JWE结构
	 * @return JWE结构数据
	 * @throws PkiException pki异常，当获取失败时，将抛出该异常
	 * */
	public JWE getJWE() throws PkiException{
		logger.debug("Enter getJWE()");
		// Handle 0 means the token is not a JWE. The new JWE wrapper takes the returned handle.
		long hJWE = getJWE(this.hJWT);
		if (0 == hJWE) {
			logger.error("getJWE fail");
			logger.debug("Leave getJWE() fail");
			throw new PkiException("not JWE");
		}
		JWE jwe = new JWE(hJWE);
		logger.debug("Leave getJWE(),return {}",hJWE);
		return jwe;
	}
	
	/**
	 * 获取JWT的紧凑序列
	 * @return jwt紧凑序列
	 * @throws PkiException pki异常，当获取失败时，将抛出该异常 
	 * */
	public String encode() throws PkiException{
		logger.debug("Enter encode()");
		String result;
		try {
			// Returns the current compact serialisation held by the handle, decoded from UTF-8.
			result = new String(encode(this.hJWT),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("not utf-8 encode",e);
			logger.debug("Leave encode() fail");
			throw new PkiException("not utf-8 encode",e);
		}
		logger.debug("Leave encode(),return {}",result);
		return result;
	}
	/**
	 * 获取name对应的声明值
	 * @param name 声明名称，可选值ISSUER、SUBJECT 、AUDIENCE 、
	 * EXPIRATION_TIME 、NOT_BEFORE 、ISSUED_AT、JWT_ID，时间类建议使用专用方法
	 * 或自定义字符串
	 * @return 声明名称name对应的值，不存在时返回null
	 * ISSUER、SUBJECT等标准声明项取出json string，AUDIENCE取出json array
	 * 自定义string为合法json，需使用对应的json方法获取json
	 * @throws PkiException pki异常，当获取失败时，将抛出该异常
	 * */
	public JSON getClaimValue(String name) throws PkiException{
		logger.debug("Enter getClaimValue(String name),name={}",name);
		String v;
		try {
			// A null buffer from native code marks a missing claim and gives a null return, not an
			// exception.
			byte[] vbuffer = getClaimValue(this.hJWT, name.getBytes("UTF-8"));
			if (vbuffer == null) {
				logger.debug("Leave getClaimValue(String name),no value");
				return null;
			}
			v = new String(vbuffer,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("not utf-8 encode",e);
			logger.debug("Leave getClaimValue(String name) fail");
			throw new PkiException("not utf-8 encode",e);
		}
		
		JSON json;
		// Decoding mirrors setClaim: aud must parse to a JSONArray, the other standard names are
		// wrapped raw in a JSONString without parsing, and custom names are parsed as JSON. For
		// example, iss stored as the text abc comes back as a JSONString holding abc, and a custom
		// claim set from the string abc decodes to the same value.
		if (name.equals(AUDIENCE)) {
			json = JSON.decode(v);
			if ((json instanceof JSONArray)) {
			} else {
				logger.error("not josn array");
				logger.debug("Leave getClaimValue(String name) fail");
				throw new PkiException("not josn array");
			}
		} else if (name.equals(ISSUER)
				|| name.equals(SUBJECT)
				|| name.equals(EXPIRATION_TIME)
				|| name.equals(NOT_BEFORE)
				|| name.equals(ISSUED_AT)
				|| name.equals(JWT_ID)) {
			json = new JSONString(v);
		} else {
			json = JSON.decode(v);
		}
		logger.debug("Leave getClaimValue(String name)");
		return json;
	}
	/**
	 * 获取name对应的声明值
	 * @param name 声明名称，可选值ISSUER、SUBJECT 、AUDIENCE 、
	 * EXPIRATION_TIME 、NOT_BEFORE 、ISSUED_AT、JWT_ID，时间类建议使用专用方法
	 * 或自定义字符串
	 * @return 声明名称name对应的值，值是string，不存在时返回null
	 * AUDIENCE只有在仅含一个string元素时才能取出
	 * @throws PkiException pki异常，当值不是json string时，将抛出该异常
	 * */
	public String getClaimStringValue(String name) throws PkiException {
		logger.debug("Enter getClaimStringValue(String name),name={}",name);
		JSON json = getClaimValue(name);
		if (json == null) {
			logger.debug("Leave getClaimStringValue(String name),no value");
			return null;
		}
		String v;
		// Standard names other than aud always come back as JSONString; a custom claim does only
		// if it was stored as a JSON string.
		if (json instanceof JSONString) {
			v = ((JSONString)json).getString();
		} else if (name.equals(AUDIENCE)) {
			// The cast holds because getClaimValue has already rejected an aud value that is not
			// an array.
			JSONArray array = (JSONArray) json;
			if (array.size() != 1) {
				logger.error("not josn string");
				logger.debug("Leave getClaimStringValue(String name) fail");
				throw new PkiException("not json string");
			}
			json = array.get(0);
			if (!(json instanceof JSONString)) {
				logger.error("not josn string");
				logger.debug("Leave getClaimStringValue(String name) fail");
				throw new PkiException("not json string");
			} else {
				v = ((JSONString)json).getString();
			}
		} else {
			// A custom claim holding an object, array, number or other non-string JSON cannot be
			// returned as a string.
			logger.error("not josn string");
			logger.debug("Leave getClaimStringValue(String name) fail");
			throw new PkiException("not json string");
		}
		logger.debug("Leave getClaimStringValue(String name),return {}",v);
		return v;
	}
	/**
	 * 获取exp对应的时间值
	 * @return 如果存在返回声明的时间值，否则返回null
	 * @throws PkiException pki异常，当exp值不符合规范时，将抛出该异常
	 * */
	public Date getExpirationTime() throws PkiException {
		logger.debug("Enter getExpirationTime()");
		// exp is read as its stored text and decoded by Util.UTCTimeDecode, the inverse of the
		// encoding that setExpirationTime uses; a missing claim gives null.
		String v = getClaimStringValue(EXPIRATION_TIME);
		if (v == null) {
			logger.debug("Leave getExpirationTime(),no value");
			return null;
		}
		Date date;
		try {
			date = Util.UTCTimeDecode(v.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail");
			logger.debug("Leave getExpirationTime() fail");
			throw new PkiException("utf-8 encode fail");
		}
		logger.debug("Leave getExpirationTime(),return {}",date);
		return date;
	}
	/**
	 * 获取nbf对应的时间值
	 * @return 如果存在返回声明的时间值，否则返回null
	 * @throws PkiException pki异常，当nbf值不符合规范时，将抛出该异常
	 * */
	public Date getNotBefore() throws PkiException {
		logger.debug("Enter getNotBefore()");
		// Same decode path as getExpirationTime, applied to the nbf claim.
		String v = getClaimStringValue(NOT_BEFORE);
		if (v == null) {
			logger.debug("Leave getNotBefore(),no value");
			return null;
		}
		Date date;
		try {
			date = Util.UTCTimeDecode(v.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail");
			logger.debug("Leave getNotBefore() fail");
			throw new PkiException("utf-8 encode fail");
		}
		logger.debug("Leave getNotBefore(),return {}",date);
		return date;
	}
	/**
	 * 获取iat对应的时间值
	 * @return 如果存在返回声明的时间值，否则返回null
	 * @throws PkiException pki异常，当iat值不符合规范时，将抛出该异常
	 * */
	public Date getIssuedAt() throws PkiException {
		logger.debug("Enter getIssuedAt()");
		// Same decode path as getExpirationTime, applied to the iat claim.
		String v = getClaimStringValue(ISSUED_AT);
		if (v == null) {
			logger.debug("Leave getIssuedAt(),no value");
			return null;
		}
		Date date;
		try {
			date = Util.UTCTimeDecode(v.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail");
			logger.debug("Leave getIssuedAt() fail");
			throw new PkiException("utf-8 encode fail");
		}
		logger.debug("Leave getIssuedAt(),return {}",date);
		return date;
	}
	
	/**
	 * Native handle owned by this object; 0 means it has been freed, and any native call after
	 * free receives 0.
	 */
	private long hJWT;
	/**
	 * Values accepted by the int constructor and returned by getType.
	 */
	public static final int JWS_TYPE = 1;
	public static final int JWE_TYPE = 2;
	
	/**
	 * Registered claim names; the setClaim overloads and getClaimValue compare names against these
	 * to choose between raw text, array and JSON encoding.
	 */
	public static final String ISSUER = "iss";
	public static final String SUBJECT = "sub";
	public static final String AUDIENCE = "aud";
	public static final String EXPIRATION_TIME = "exp";
	public static final String NOT_BEFORE = "nbf";
	public static final String ISSUED_AT = "iat";
	public static final String JWT_ID = "jti";
	
	/**
	 * Values for certidtype in sign and encryptByCert; they choose how, or whether, the
	 * certificate appears in the header.
	 */
	public static final int CERTID_TYPE_NONE       				= 0;	/*不附带头字段*/
	public static final int CERTID_TYPE_X5C       				= 1;	/*头字段为x5c*/
	public static final int CERTID_TYPE_ONLY_CERT   			= 2;	/*头字段为x5c，只放自身证书*/
	public static final int CERTID_TYPE_X5T         			= 3;	/*头字段为x5t*/
	public static final int CERTID_TYPE_X5T_S256   			= 4;	/*头字段为x5t#s256*/
}
