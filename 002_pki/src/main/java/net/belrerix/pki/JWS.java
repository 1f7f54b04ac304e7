package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONObject;

/**
 * Json Web Signaure、Mac类。
 */
public class JWS implements Freeable {
	private final Logger logger = LoggerFactory.getLogger(JWS.class);
	static {
		Util.loadJNI();
	}

	private static native long newJWS(int type);

	private static native void freeJWS(long hJWS);

	private static native void setCertIdType(long hJWS, int type);

	private static native void setFlag(long hJWS, int flag);

	private static native int getFlag(long hJWS);

	private static native void setAdditionalProtectedHeader(long hJWS, byte[] header);

	private static native void setUnprotectedHeader(long hJWS, byte[] header);

	private static native void setPayload(long hJWS, byte[] buf, int offset, int len);

	private static native byte[] sign(long hJWS, long cert, int alg);

	private static native byte[] mac(long hJWS, int alg, byte[] key);

	private static native long decode(int type, byte[] jwsdata, int offset, int len);

	private static native int getType(long hJWS);

	private static native int getSignCount(long hJWS);

	private static native boolean isSignature(long hJWS, int i);

	private static native int getSignAlgo(long hJWS, int i);

	private static native boolean verifySignature(long hJWS, int i, long cert);

	private static native boolean verifySignatureByPublicKey(long hJWS, int i, long key);

	private static native boolean verifyMac(long hJWS, int i, byte[] key);

	private static native byte[] getProtectedHeader(long hJWS, int i);

	private static native byte[] getUnprotectedHeader(long hJWS, int i);

	private static native byte[] getPayload(long hJWS);

	private static native long getSignCert(long hJWS, int i);

	private static native byte[][] getCriticalHeader(long hJWS, int i);

	private long hJWS;

	/**
	 * Json Web Signaure 编码类型。
	 */
	public final static int COMPACT_SERIALIZATION = 1;
	public final static int JSON_SERIALIZATION = 2;

	/**
	 * Package-private wrapper for a handle created elsewhere; this object takes it over and
	 * releases it in free().
	 */
	JWS(long hJWS) {
		this.hJWS = hJWS;
	}

	/**
	 * 创建Json Web Signaure实例。
	 * 
	 * @param type       Json Web Signaure 编号类型，
	 *                   须要{@link #COMPACT_SERIALIZATION}，
	 *                   {@link #JSON_SERIALIZATION}之一。
	 * @exception PkiException 创建结束失败时，抛出此异常。
	 */
	public JWS(int type) throws PkiException {
		logger.debug("Enter JWS(int type),type={}", type);
		// The native constructor reports failure by returning 0, so the handle is checked before
		// the object is allowed to exist.
		this.hJWS = newJWS(type);
		if (hJWS == 0) {
			logger.error("JWS(int type) newJWS fail");
			throw new PkiException("newJWS fail");
		}
		logger.debug("Leave JWS(int type),return {}", hJWS);
	}

	/**
	 * 分析Json Web Signaure数据。
	 * 
	 * @param type       Json Web Signaure 编号类型，
	 *                   须要{@link #COMPACT_SERIALIZATION}，
	 *                   {@link #JSON_SERIALIZATION}之一。
	 * @param buf        Json Web Signaure编号数据缓存区。
	 * @param offset     Json Web Signaure编号数据在缓存区内的偏移位置。
	 * @param len        Json Web Signaure编号数据长度。
	 * @exception PkiException 分析Json Web Signaure内容结束失败时，抛出此异常。
	 */
	public JWS(int type, byte[] buf, int offset, int len) throws PkiException {
		logger.debug("Enter JWS(int type,byte[] data,int offset,int length),type={},offset={},length={}", type, offset, len);
		// Decoding and construction share the handle: a zero result means the bytes did not parse
		// as the given serialization type.
		this.hJWS = decode(type, buf, offset, len);
		if (hJWS == 0) {
			logger.error("JWS(int type,byte[] data,int offset,int length) decode fail");
			throw new PkiException("bad jws data fail");
		}
		logger.debug("Leave JWS(int type,byte[] data,int offset,int length),return {}", hJWS);
	}

	/**
	 * 分析Json Web Signaure数据。
	 * 
	 * @param type       Json Web Signaure 编号类型，
	 *                   须要{@link #COMPACT_SERIALIZATION}，
	 *                   {@link #JSON_SERIALIZATION}之一。
	 * @param buf        Json Web Signaure编号数据缓存区。
	 * @exception PkiException 分析Json Web Signaure内容结束失败时，抛出此异常。
	 */
	public JWS(int type, byte[] buf) throws PkiException {
		// Throws NullPointerException for a null buffer before any native call is made.
		this(type, buf, 0, buf.length);
	}

	/**
	 * 分析Json Web Signaure数据。
	 * 
	 * @param type       Json Web Signaure 编号类型，
	 *                   须要{@link #COMPACT_SERIALIZATION}，
	 *                   {@link #JSON_SERIALIZATION}之一。
	 * @param str        Json Web Signaure编号字符串串。
	 * @exception PkiException 分析Json Web Signaure内容结束失败时，抛出此异常。
	 */
	public JWS(int type, String str) throws PkiException {
		logger.debug("JWS(int type,String str),type={},str={}", type, str);
		byte[] buf;
		try {
			// The string is converted to UTF-8 before decoding, so a JWS passed as text and the
			// same JWS passed as UTF-8 bytes decode identically.
			buf = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("JWS(int type,String str) utf-8 encode fail");
			throw new PkiException("utf-8 encode fail", e);
		}
		this.hJWS = decode(type, buf, 0, buf.length);
		if (hJWS == 0) {
			logger.error("JWS(int type,String str) decode fail");
			throw new PkiException("bad jws data fail");
		}
		logger.debug("Leave JWS(int type,String str),return {}", hJWS);
	}

	/**
	 * 释放Json Web Signaure实例。
	 */
	public void free() {
		logger.debug("Enter free()");
		// Zero marks a released or never-created handle, so free() may be called any number of
		// times and only the first call reaches freeJWS.
		if (hJWS != 0) {
			logger.debug("hJWS={}", hJWS);
			freeJWS(hJWS);
			// Resetting to zero keeps finalize() from freeing the same native handle a second time
			// after an explicit free().
			hJWS = 0;
		}
		logger.debug("Leave free()");
	}

	/**
	 * Fallback release for instances that were never freed explicitly; callers should still call
	 * free() because finalization timing is not guaranteed.
	 */
	protected void finalize() throws Throwable {
		try {
			// Synchronizing on this makes the finalizer's free() wait for any other code holding
			// this object's monitor, so the handle is not released in the middle of that code's
			// use.
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * Json Web Signaure 证书标识类型。
	 */
	public final static int CERTID_TYPE_NONE = 0;
	public final static int CERTID_TYPE_X5C = 1;
	public final static int CERTID_TYPE_ONLY_CERT = 2;
	public final static int CERTID_TYPE_X5T = 3;
	public final static int CERTID_TYPE_X5T_S256 = 4;

	/**
	 *  设置Json Web Signaure 关联签名证书标识类型。
	 * 
	 * @param type    签名证书标识类型，{@link #CERTID_TYPE_NONE},{@link #CERTID_TYPE_X5C},
	 *                {@link #CERTID_TYPE_ONLY_CERT},{@link #CERTID_TYPE_X5T},
	 *                {@link #CERTID_TYPE_X5T_S256}。
	 * @exception PkiException 设置签名证书标识类型内容结束失败时，抛出此异常。
	 */
	public void setCertIdType(int type) throws PkiException {
		logger.debug("Enter setCertIdType(int type),type={}", type);
		// Affects signatures produced later by sign(), so it should be called before signing.
		setCertIdType(hJWS, type);
		logger.debug("Leave setCertIdType(int type)");
	}

	/**
	 * Json Web Signaure 特征标记。
	 */
	public final static int DETACHED_FLAG = 0x01;
	public final static int UNENCODED_PAYLOAD_FLAG = 0x02;

	/**
	 * 设置Json Web Signaure 属性。
	 * 
	 * @param flag    特征标记，{@link #DETACHED_FLAG},{@link #UNENCODED_PAYLOAD_FLAG}。
	 * @exception PkiException 设置使用特征内容结束失败时，抛出此异常。
	 */
	public void setFlag(int flag) throws PkiException {
		logger.debug("Enter setFlag(int flag),flag={}", flag);
		// Replaces the whole flag value rather than adding bits, so combined flags must be passed
		// together.
		setFlag(hJWS, flag);
		logger.debug("Leave setFlag(int flag)");
	}

	/**
	 * 取得Json Web Signaure 属性标记。
	 * 
	 * @return 返回Json Web Signaure 属性标记内容，{@link #DETACHED_FLAG},{@link #UNENCODED_PAYLOAD_FLAG}。
	 * @exception PkiException 取得Json Web Signaure 属性标记内容结束失败时，抛出此异常。
	 */
	public int getFlag() throws PkiException {
		logger.debug("getFlag()");
		int ret = getFlag(hJWS);
		logger.debug("Leave getFlag(),return {}", ret);
		return ret;
	}

	/**
	 * 设置Json Web Signaure 扩展保护头部内容。
	 * 
	 * @param header    扩展保护头部内容。
	 * @exception PkiException 设置扩展保护头部内容结束失败时，抛出此异常。
	 */
	public void setAdditionalProtectedHeader(JSONObject header) throws PkiException {
		logger.debug("Enter setAdditionalProtectedHeader(JSONObject header)");
		byte[] buf;
		try {
			// The header is serialized to JSON text first, so only the UTF-8 conversion can raise
			// the caught exception.
			String str = header.encode();
			logger.debug("header={}", str);
			buf = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail", e);
			logger.debug("Leave setAdditionalProtectedHeader(JSONObject header) fail");
			throw new PkiException("json encode fail", e);
		}
		// The encoded bytes are handed to native code once; changing the JSONObject afterwards
		// does not affect this JWS unless this setter is called again.
		setAdditionalProtectedHeader(hJWS, buf);
		logger.debug("Leave setAdditionalProtectedHeader(JSONObject header)");
	}

	/**
	 * 设置Json Web Signaure 不受保护头部内容。
	 * 
	 * @param header    不受保护头部内容。
	 * @exception PkiException 设置不受保护头部内容结束失败时，抛出此异常。
	 */
	public void setUnprotectedHeader(JSONObject header) throws PkiException {
		logger.debug("Enter setUnprotectedHeader(JSONObject header)");
		byte[] buf;
		try {
			String str = header.encode();
			logger.debug("header={}", str);
			buf = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail", e);
			logger.debug("Leave setUnprotectedHeader(JSONObject header) fail");
			throw new PkiException("json encode fail", e);
		}
		setUnprotectedHeader(hJWS, buf);
		logger.debug("Leave setUnprotectedHeader(JSONObject header)");
	}

	/**
	 * 设置Json Web Signaure 有效载荷数据。
	 * 
	 * @param buf        有效载荷数据缓存区。
	 * @param offset     有效载荷数据在缓存区内的偏移位置。
	 * @param len        有效载荷数据长度。
	 * @exception PkiException 设置有效载荷数据内容结束失败时，抛出此异常。
	 */
	public void setPayload(byte[] buf, int offset, int len) throws PkiException {
		logger.debug("Enter setPayload(byte[] data,int offset,int length),offset={},length={}", offset, len);
		// offset and len are passed through unchecked, so bounds are left to the native side.
		setPayload(hJWS, buf, offset, len);
		logger.debug("Leave setPayload(byte[] data,int offset,int length)");
	}

	/**
	 * 设置Json Web Signaure 有效载荷数据。
	 * 
	 * @param buf        有效载荷数据缓存区。
	 * @exception PkiException 设置有效载荷数据内容结束失败时，抛出此异常。
	 */
	public void setPayload(byte[] buf) throws PkiException {
		// Throws NullPointerException for a null buffer.
		setPayload(buf, 0, buf.length);
	}

	/**
	 * Each short JWS name and its long alias share one code, so either constant selects the same
	 * algorithm in native calls.
	 */
	public final static int HS256 = 0x01;
	public final static int HMAC_SHA256 = HS256;
	public final static int HS384 = 0x02;
	public final static int HMAC_SHA384 = HS384;
	public final static int HS512 = 0x03;
	public final static int HMAC_SHA512 = HS512;
	public final static int RS256 = 0x04;
	public final static int SHA256WITHRSA = RS256;
	public final static int RS384 = 0x05;
	public final static int SHA384WITHRSA = RS384;
	public final static int RS512 = 0x06;
	public final static int SHA512WITHRSA = RS512;
	public final static int ES256 = 0x07;
	public final static int ECDSAWITHSHA256 = ES256;
	public final static int ES384 = 0x08;
	public final static int ECDSAWITHSHA384 = ES384;
	public final static int ES512 = 0x09;
	public final static int ECDSAWITHSHA512 = ES512;
	public final static int PS256 = 0x0a;
	public final static int RSA_PSS_SHA256 = PS256;
	public final static int PS384 = 0x0b;
	public final static int RSA_PSS_SHA384 = PS384;
	public final static int PS512 = 0x0c;
	public final static int RSA_PSS_SHA512 = PS512;
	/**
	 * NONE produces an unsigned entry; verifying such an entry is left to the native layer.
	 */
	public final static int NONE = 0x0d;
	public final static int SM2 = 0x0e;
	public final static int SM3WITHSM2 = SM2;
	public final static int HMAC_SM3 = 0x0f;

	/**
	 * 签名数据操作。
	 * 
	 * @param alg      数字签名算法，支持{@link #HS256}，{@link #HS384}，{@link #HS512}，
	 *                 {@link #RS256}，{@link #RS384}，{@link #RS512}，
	 *                 {@link #ES256}，{@link #ES384}，{@link #ES512}，
	 *                 {@link #PS256}，{@link #PS384}，{@link #PS512}，{@link #NONE}。
	 * @param cert   签名证书，须为Certificate类对象，其中包含签名使用的私钥。
	 * @return         签名数据。
	 * @exception PkiException 签名操作结束失败时，抛出此异常。
	 */
	public byte[] sign(int alg, Certificate cert) throws PkiException {
		logger.debug("Enter sign(int algo,Certificate cert),algo={}", alg);
		if (cert != null) {
			cert.log(logger);
		}
		// Unlike verifySignature, cert is dereferenced here without a null check, so a null cert
		// reaches cert.hCert and throws NullPointerException after the guarded log call.
		byte[] ret = sign(hJWS, cert.hCert, alg);
		logger.debug("Leave sign(int algo,Certificate cert)");
		return ret;
	}

	/**
	 * MAC操作。
	 * 
	 * @param alg      数字签名算法，支持{@link #HS256}，{@link #HS384}，{@link #HS512}。
	 * @param key       签名密钥数据。
	 * @return         MAC数据。
	 * @exception PkiException MAC操作结束失败时，抛出此异常。
	 */
	public byte[] mac(int alg, byte[] key) throws PkiException {
		logger.debug("Enter mac(int algo,byte[] key),algo={}", alg);
		// The key bytes go to native code as given; no length or null check happens on the Java
		// side.
		byte[] ret = mac(hJWS, alg, key);
		logger.debug("Leave mac(int algo,byte[] key)");
		return ret;
	}

	/**
	 * 取得Json Web Signaure 类型。
	 * 
	 * @return         Json Web Signaure 类型，须{@link #COMPACT_SERIALIZATION},{@link #JSON_SERIALIZATION}。
	 * @exception PkiException 取得Json Web Signaure 类型结束失败时，抛出此异常。
	 */
	public int getType() throws PkiException {
		logger.debug("Enter getType()");
		int ret = getType(hJWS);
		logger.debug("Leave getType(),return {}", ret);
		return ret;
	}

	/**
	 * 取得取得Json Web Signaure 签名信息个数。
	 * 
	 * @return         签名信息个数。
	 * @exception PkiException 签名信息个数内容结束失败时，抛出此异常。
	 */
	public int getSignCount() throws PkiException {
		logger.debug("Enter getSignCount()");
		int ret = getSignCount(hJWS);
		logger.debug("Leave getSignCount(),return {}", ret);
		return ret;
	}

	/**
	 * 判断是否签名信息索引号。
	 * 
	 * @param index         签名信息索引号。
	 * @return         返回签名信息是否有效。
	 * @exception PkiException 判断签名信息索引号内容结束失败时，抛出此异常。
	 */
	public boolean isSignature(int index) throws PkiException {
		logger.debug("Enter isSignature(int index),index={}", index);
		// The index is expected to lie within the range given by getSignCount(); the Java side
		// does not check it.
		boolean ret = isSignature(hJWS, index);
		logger.debug("Leave isSignature(int index),return {}", ret);
		return ret;
	}

	/**
	 * 取得签名信息的签名算法。
	 * 
	 * @param index  签名信息索引号。
	 * @return         返回签名算法，{@link #HS256}，{@link #HS384}，
	 *                 {@link #HS512}，{@link #RS256}，{@link #RS384}，
	 *                 {@link #RS512}，{@link #ES256}，{@link #ES384}，
	 *                 {@link #ES512}，{@link #PS256}，{@link #PS384}，
	 *                 {@link #PS512}，{@link #NONE}。
	 * @exception PkiException 取得签名信息的签名算法内容结束失败时，抛出此异常。
	 */
	public int getSignAlgo(int index) throws PkiException {
		logger.debug("Enter getSignAlgo(int index),index={}", index);
		int ret = getSignAlgo(hJWS, index);
		logger.debug("Leave getSignAlgo(int index),return {}", ret);
		return ret;
	}

	/**
	 * 使用证书验证签名信息。
	 * 
	 * @param index      签名信息索引号。
	 * @param cert       验证使用的签名证书。
	 * @return           返回签名信息是否有效。
	 * @exception PkiException 使用证书验证签名信息内容结束失败时，抛出此异常。
	 */
	public boolean verifySignature(int index, Certificate cert) throws PkiException {
		logger.debug("Enter verifySignature(int index,Certificate cert),index={}", index);
		if (cert != null) {
			cert.log(logger);
		}
		// A null certificate is passed to native code as handle 0 rather than rejected, so the
		// native verifier decides what a missing certificate means.
		boolean ret = verifySignature(hJWS, index, (cert == null ? 0 : cert.hCert));
		logger.debug("Leave verifySignature(int index,Certificate cert),return {}", ret);
		return ret;
	}

	/**
	 * 使用公钥验证签名信息。
	 * 
	 * @param index     签名信息索引号。
	 * @param publicKey 验证使用的公钥。
	 * @return          返回签名信息是否有效。
	 * @exception PkiException 使用公钥验证签名信息内容结束失败时，抛出此异常。
	 */
	public boolean verifySignature(int index, PublicKey publicKey) throws PkiException {
		logger.debug("Enter verifySignature(int index,PublicKey publicKey),index={}", index);
		// Unlike the certificate overload, a null publicKey is not mapped to 0 and throws
		// NullPointerException.
		boolean ret = verifySignatureByPublicKey(hJWS, index, publicKey.hPublicKey);
		logger.debug("Leave verifySignature(int index,PublicKey publicKey),return {}", ret);
		return ret;
	}

	/**
	 * 使用密钥验证MAC信息。
	 * 
	 * @param index     签名信息索引号。
	 * @param key       验证使用的密钥数据。
	 * @return          返回MAC信息是否有效。
	 * @exception PkiException 使用密钥验证MAC信息内容结束失败时，抛出此异常。
	 */
	public boolean verifyMac(int index, byte[] key) throws PkiException {
		logger.debug("Enter verifyMac(int index,byte[] key),index={}", index);
		// As with mac, the key and index are passed through without Java-side checks.
		boolean ret = verifyMac(hJWS, index, key);
		logger.debug("Leave verifyMac(int index,byte[] key),return {}", ret);
		return ret;
	}

	/**
	 * Maps absent or empty native header bytes to an empty JSONObject, so callers of the header
	 * getters never receive null.
	 */
	static JSONObject toJSONObject(byte[] data) throws PkiException {
		if (data == null || data.length == 0) {
			return new JSONObject();
		}
		String str;
		try {
			str = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("not utf-8 data", e);
		}
		JSON json = JSON.decode(str);
		// A header that parses as valid JSON but is not an object, such as an array, is rejected
		// rather than returned.
		if (!(json instanceof JSONObject)) {
			throw new PkiException("data not JSONObject");
		}
		return (JSONObject) json;
	}

	/**
	 * 取得保护头部内容。
	 * 
	 * @param index  签名信息索引号。
	 * @return         返回保护头部内容。
	 * @exception PkiException 取得保护头部内容结束失败时，抛出此异常。
	 */
	public JSONObject getProtectedHeader(int index) throws PkiException {
		logger.debug("Enter getProtectedHeader(int index),index={}", index);
		JSONObject ret = toJSONObject(getProtectedHeader(hJWS, index));
		logger.debug("Leave getProtectedHeader(int index)");
		return ret;
	}

	/**
	 * 取得不受保护头部内容。
	 * 
	 * @param index  签名信息保护头部索引号。
	 * @return         返回不受保护头部内容。
	 * @exception PkiException 取得不受保护头部内容结束失败时，抛出此异常。
	 */
	public JSONObject getUnprotectedHeader(int index) throws PkiException {
		logger.debug("Enter getUnprotectedHeader(int index),index={}", index);
		JSONObject ret = toJSONObject(getUnprotectedHeader(hJWS, index));
		logger.debug("Leave getUnprotectedHeader(int index)");
		return ret;
	}

	/**
	 * 取得保护信息不受保护头部的保密标记。
	 * 
	 * @param index  签名信息保护头部索引号。
	 * @return         返回保护信息不受保护头部的保密标记。
	 * @exception PkiException 取得保护信息不受保护头部的保密标记结束失败时，抛出此异常。
	 */
	public ArrayList<String> getAllCriticalHeader(int index) throws PkiException {
		logger.debug("Enter getAllCriticalHeader(int index),index={}", index);
		byte[][] bufs = getCriticalHeader(hJWS, index);
		ArrayList<String> ret = new ArrayList<String>();
		// A null result from native code means there are no critical header names and yields an
		// empty list, not null.
		if (bufs != null) {
			for (int i = 0; i < bufs.length; i++) {
				try {
					// Each entry is one critical header name, decoded separately as UTF-8.
					ret.add(new String(bufs[i], "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					logger.error("utf-8 decode fail", e);
					logger.debug("Leave getUnprotectedHeader(int index) fail");
					throw new PkiException("not utf-8 encode", e);
				}
			}
		}
		logger.debug("Leave getUnprotectedHeader(int index)");
		return ret;
	}

	/**
	 * 取得有效载荷数据。
	 * 
	 * @return         返回有效载荷数据。
	 * @exception PkiException 取得有效载荷数据内容结束失败时，抛出此异常。
	 */
	public byte[] getPayload() throws PkiException {
		logger.debug("Enter getPayload()");
		byte[] ret = getPayload(hJWS);
		logger.debug("Leave getPayload()");
		return ret;
	}

	/**
	 * 取得签名证书。根据签名信息索引号取得签名信息的签名证书。
	 * 没有签名证书时，抛出异常。
	 * 
	 * @param index  签名信息索引号。
	 * @return         返回签名数据使用的签名证书对象。
	 * @exception PkiException 根据签名信息索引号取得签名信息的签名证书内容结束失败时，抛出此异常。
	 */
	public Certificate getSignCert(int index) throws PkiException {
		logger.debug("Enter getSignCert(int index),index={}", index);
		long hCert = getSignCert(hJWS, index);
		// A zero handle means the signature entry carries no usable certificate; this is reported
		// as an exception, never as a null return.
		if (hCert == 0) {
			logger.debug("Leave getSignCert(int index) fail,no sign cert");
			throw new PkiException("no sign cert");
		}
		Certificate cert;
		try {
			cert = new Certificate(hCert);
			logger.debug("Leave getSignCert(int index)");
			cert.log(logger);
		} catch (PkiException e) {
			// If construction throws, init has already freed the native handle.
			logger.debug("Leave getSignCert(int index) fail", e);
			throw e;
		}
		return cert;
	}

}
