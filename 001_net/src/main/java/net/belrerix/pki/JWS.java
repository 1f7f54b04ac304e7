/*
 * Wraps a native JSON Web Signature or JSON Web MAC object that is reached through the long handle
 * hJWS. A new object is made empty, set up with a cert ID type, flags, headers and a payload, and
 * then sign or mac returns the serialized bytes. An object decoded from serialized bytes is
 * instead read by signature index (0 to getSignCount()-1) and checked with the verify methods.
 * Each instance method passes hJWS to a matching static native method, and JSON headers cross that
 * boundary as UTF-8 text. free() releases the native object, after which the handle is 0.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONObject;

/*
 * JSON Web Signature 或者 JSON Web Message Authentication Code
 */
public class JWS implements Freeable
{
	// logger
	private final Logger logger = LoggerFactory.getLogger(JWS.class);
	
	/**
	 * Native handle owned by this instance: nonzero from successful construction until free() sets
	 * it back to 0.
	 */
	private long hJWS;
	
	/**
	 * newJWS and decode return a fresh handle, which the constructors treat as failed when it is
	 * 0; every other native method takes an existing handle as its first argument.
	 */
	private native static long newJWS(int type);		
	private native static void    freeJWS(long hJWS);
	private native static void    setCertIdType(long hJWS, int type);	
	private native static void    setFlag(long hJWS, int flag);
	private native static int     getFlag(long hJWS);
	private native static void    setAdditionalProtectedHeader(long hJWS, byte[] header);
	private native static void    setUnprotectedHeader(long hJWS, byte[] header);	
	private native static void    setPayload(long hJWS, byte[] payload, int offset, int length);
	private native static byte[]  sign(long hJWS, long hCert, int algo);
	private native static byte[]  mac(long hJWS, int algo, byte[] key);
	private native static long    decode(int type, byte[] data, int offset, int length);
	private native static int     getType(long hJWS);
	private native static int     getSignCount(long hJWS);
	private native static boolean isSignature(long hJWS, int index);
	private native static int     getSignAlgo(long hJWS, int index);
	private native static boolean verifySignature(long hJWS, int index, long hCert);
	private native static boolean verifySignatureByPublicKey(long hJWS, int index, long hPublicKey);
	private native static boolean verifyMac(long hJWS, int index, byte[] key);
	private native static byte[]  getProtectedHeader(long hJWS, int index);
	private native static byte[]  getUnprotectedHeader(long hJWS, int index);
	private native static byte[]  getPayload(long hJWS);
	private native static long    getSignCert(long hJWS, int index);
	private native static byte[][] getCriticalHeader(long hJWS, int index);
	
	static {
		// Runs when the class is initialized, so Util.loadJNI() comes before any native call made
		// through this class.
		Util.loadJNI();
	}
	
	
	/**
	 * 紧凑序列化
	 */
	public static final int COMPACT_SERIALIZATION = 1;
	
	/**
	 * JSON序列化
	 */
	public static final int JSON_SERIALIZATION = 2;	
	
	/**
	 * 由本地句柄创建
	 */
	JWS(long hJWS)
	{
		// Adopts an existing handle without checking it for 0; this instance then owns it and
		// free() will release it.
		this.hJWS = hJWS;
	}
	
		
	/**
	 * 创建
	 * @param serializationType JWS.COMPACT_SERIALIZATION or JWS.JSON_SERIALIZATION
	 * @throws PkiException 失败时抛出异常
	 */
	public JWS(int serializationType)
	throws PkiException
	{
		logger.debug("Enter JWS(int type),type={}",serializationType);
		// The serialization type is passed on unchecked and is expected to be
		// COMPACT_SERIALIZATION (1) or JSON_SERIALIZATION (2).
		this.hJWS = newJWS(serializationType);
		// A 0 handle means the native object was not created; throwing here means no constructed
		// instance starts with a 0 handle.
		if(this.hJWS==0){
			logger.error("JWS(int type) newJWS fail");
			throw new PkiException("newJWS fail");
		}
		logger.debug("Leave JWS(int type),return {}",this.hJWS);
	}
	

	/** 
	 * 从encode的data中读取
	 * @param serializationType JWS.COMPACT_SERIALIZATION or JWS.JSON_SERIALIZATION
	 * @param data encode数据
	 * @param offset 起始位置
	 * @param length 数据长度
	 * @throws PkiException 失败时抛出异常
	 */	
	public JWS(int serializationType, byte[] data, int offset, int length)
	throws PkiException
	{
		logger.debug("Enter JWS(int type,byte[] data,int offset,int length),type={},offset={},length={}",
				new Object[] {serializationType,offset,length});
		// Only data[offset] through data[offset+length-1] is parsed, and the serialization type
		// must match the form of the input.
		this.hJWS = decode(serializationType,data,offset,length);
		// A 0 handle from decode is reported as malformed input.
		if(this.hJWS==0){
			logger.error("JWS(int type,byte[] data,int offset,int length) decode fail");
			throw new PkiException("bad jws data fail");
		}
		logger.debug("Leave JWS(int type,byte[] data,int offset,int length),return {}",this.hJWS);
	}
	

	/**
	 * 从encode的data中读取
	 * @param serializationType JWS.COMPACT_SERIALIZATION or JWS.JSON_SERIALIZATION
	 * @param data encode数据
	 * @throws PkiException 失败时抛出异常
	 */
	public JWS(int serializationType, byte[] data)
	throws PkiException
	{
		// Parses the whole array; a null array throws NullPointerException at data.length before
		// decode is reached.
		this(serializationType,data,0,data.length);
	}

	/**
	 * 从encode的字符串中读取
	 * @param serializationType JWS.COMPACT_SERIALIZATION or JWS.JSON_SERIALIZATION
	 * @param str encode数据
	 * @throws PkiException 失败时抛出异常
	 */
	public JWS(int serializationType, String str)
	throws PkiException
	{
		// The full input string is written to the debug log.
		logger.debug("JWS(int type,String str),type={},str={}",serializationType,str);
		byte[] data = null;
		try {
			// The text is turned into UTF-8 bytes before decoding; every Java platform supports
			// UTF-8, so the catch branch is not reached in practice.
			data = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			logger.error("JWS(int type,String str) utf-8 encode fail");
			throw new PkiException("utf-8 encode fail",ex);
		}
		// Repeats the decode-and-check steps of the array constructor over the whole converted
		// byte array.
		this.hJWS = decode(serializationType,data,0,data.length);
		if(this.hJWS==0){
			logger.error("JWS(int type,String str) decode fail");
			throw new PkiException("bad jws data fail");
		}		
		logger.debug("Leave JWS(int type,String str),return {}",this.hJWS);
	}
	

	/**
	 * 释放 
	 */	
	@Override
	public void free()
	{
		logger.debug("Enter free()");
		// Zeroing the handle after release makes a second free() a no-op, so the native object is
		// released at most once.
		if(this.hJWS!=0){
			freeJWS(this.hJWS);
			this.hJWS = 0;
		}
		logger.debug("Leave free()");
	}	
	

	/**
	 *  可在进行签名之前,设置证书的ID类型 
	 * @param certIdType  0   -不使用证书ID
		            1   -使用  x5c 添加证书的整个数据
		            2   -不设置头,直接将证书添加到压缩JWS中
		            3   -使用  x5t 设置证书的指纹 ,SHA1,十六进制字符串
		            4   -使用  x5t#S256 设置证书的指纹 SHA256,BASE64URL(data)
	 * @throws PkiException 失败时抛出异常
	 */
	public void setCertIdType(int certIdType)
	throws PkiException{
		logger.debug("Enter setCertIdType(int type),type={}",certIdType);
		// Expects one of the CERTID_TYPE_* constants, and is set before sign so that it can shape
		// how the certificate appears in the output.
		setCertIdType(this.hJWS,certIdType);
		logger.debug("Leave setCertIdType(int type)");
	}
	
	
	 
	
	/** 设置标志
	 @param flag  JWS.DETACHED_FLAG、JWS.UNENCODED_PAYLOAD_FLAG 的组合
	 */
	public void setFlag(int flag)
	throws PkiException{
		logger.debug("Enter setFlag(int flag),flag={}",flag);
		// The flag is a bit mask, for example DETACHED_FLAG | UNENCODED_PAYLOAD_FLAG = 0x01 | 0x02
		// = 0x03.
		setFlag(this.hJWS,flag);
		logger.debug("Leave setFlag(int flag)");
	}

	
	/** 获取标志
	 @return  JWS.DETACHED_FLAG、JWS.UNENCODED_PAYLOAD_FLAG 的组合
	 */		
	public int getFlag()
	throws PkiException{
		logger.debug("getFlag()");
		// Returns the bit mask held by the native object; test single bits with &, for example
		// (flag & DETACHED_FLAG) != 0.
		int flag = getFlag(this.hJWS);
		logger.debug("Leave getFlag(),return {}",flag);
		return flag;
	} 
	
	
	/**
	 * 设置附加的受保护头数据
	 * @param header  JSONObject类型 
	 * @throws PkiException 失败时抛出异常
	 */ 	
	public void setAdditionalProtectedHeader(JSONObject header)
	throws PkiException
	{
		logger.debug("Enter setAdditionalProtectedHeader(JSONObject header)");
			byte[] buf = null;
			try {
				// The whole JSONObject is serialized to JSON text on each call, and that text is
				// sent as UTF-8 bytes.
				String str =  header.encode();
				logger.debug("header={}",str);
				buf = str.getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				logger.error("utf-8 encode fail",ex);
				logger.debug("Leave setAdditionalProtectedHeader(JSONObject header) fail");			
				throw new PkiException("json encode fail",ex);
			}
			
		// Extra protected members go to the native side, which decides how they are merged with
		// the protected header it builds.
		setAdditionalProtectedHeader(this.hJWS,buf);	
		logger.debug("Leave setAdditionalProtectedHeader(JSONObject header)");		
	}
	
	
	
	/**
	 * 设置不受保护的头数据
	 * @param header  JSONObject类型 
	 * @throws PkiException 失败时抛出异常
	 */ 	
	public void setUnprotectedHeader(JSONObject header)
	throws PkiException
	{
		logger.debug("Enter setUnprotectedHeader(JSONObject header)");	
			byte[] buf = null;
			try {
				// Same conversion as for the protected header: JSON text, then UTF-8 bytes.
				String str =  header.encode();
				logger.debug("header={}",str);
				buf = str.getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				logger.error("utf-8 encode fail",ex);
				logger.debug("Leave setUnprotectedHeader(JSONObject header) fail");						
				throw new PkiException("json encode fail",ex);
			}
			
		setUnprotectedHeader(this.hJWS,buf);
		logger.debug("Leave setUnprotectedHeader(JSONObject header)");
	}
	
	
	/**
	 * 设置数据
	 * @throws PkiException 失败时抛出异常
	 */		
	public void setPayload(byte[] obj,int offset,int length)
	throws PkiException
	{	
		logger.debug("Enter setPayload(byte[] data,int offset,int length),offset={},length={}",offset,length);
		// Offset and length are passed to native code unchecked, so the caller must keep them
		// inside the array.
		setPayload(this.hJWS, obj, offset, length);
		logger.debug("Leave setPayload(byte[] data,int offset,int length)");
	}
	
	
	/**
	 * 设置数据
	 * @throws PkiException 失败时抛出异常
	 */		
	public void setPayload(byte[] obj)
	throws PkiException
	{	
		// Uses the whole array; a null array throws NullPointerException here.
		setPayload(obj,0,obj.length);
	}
	
	
	
	/**
	 * 签名
	 * @param algo    签名算法,见JWS.RS256等常量
	 * @param signCert  签名的证书
	 * @return  签名后的JWS数据
	 * @throws PkiException 失败时抛出异常
	 */				
	public byte[] sign(int algo,Certificate signCert) 
	throws PkiException		
	{
		logger.debug("Enter sign(int algo,Certificate cert),algo={}",algo);
		// The certificate is logged only when present.
		if(signCert!=null){
			signCert.log(logger);
		}
		// Returns the serialized JWS in the form chosen at construction, built from the flags,
		// headers and payload set so far.
		byte[] data = sign(this.hJWS,signCert.hCert,algo);
		logger.debug("Leave sign(int algo,Certificate cert)");
		return data;
	}	
	
	
	/**
	 * 计算MAC
	 * @param algo    MAC算法,见JWS.HS256等常量
	 * @param key     MAC使用的密钥数据
	 * @return  MAC后的JWS数据
	 * @throws PkiException 失败时抛出异常
	 */				
	public byte[] mac(int algo,byte[] key) 
	throws PkiException		
	{
		logger.debug("Enter mac(int algo,byte[] key),algo={}",algo);
		// The key is passed as raw bytes and is not logged; only the algorithm number is.
		byte[] data = mac(this.hJWS,algo,key);
		logger.debug("Leave mac(int algo,byte[] key)");
		return data;
	}	
	
		
	 /** 获取类型:与构造函数中的参数一致
	 */		
	public int getType()
	throws PkiException
	{
		logger.debug("Enter getType()");
		// Gives back the serialization type the object was created or decoded with.
		int type =  getType(this.hJWS);
		logger.debug("Leave getType(),return {}",type);
		return type;
	}	
	
		
	 /** 签名或者MAC的个数
	 */		
	public int getSignCount()
	throws PkiException
	{
		logger.debug("Enter getSignCount()");
		// Upper bound for the index argument of the per-signature methods below; for a count of 2,
		// valid indexes are 0 and 1.
		int cnt =  getSignCount(this.hJWS);
		logger.debug("Leave getSignCount(),return {}",cnt);
		return cnt;
	}	
	
	
	 /** 判断index对应的对象是否为签名
	 @param index  0到getSignCount()-1
	 @return  true为签名，否则为MAC
	 */		
	public boolean isSignature(int index)
	throws PkiException
	{
		logger.debug("Enter isSignature(int index),index={}",index);
		// Tells whether the entry at this index is a signature, to be checked with
		// verifySignature, or a MAC, to be checked with verifyMac.
		boolean ret = isSignature(this.hJWS,index);
		logger.debug("Leave isSignature(int index),return {}",ret);
		return ret;
	}	
	
	
 
	 /** 获取签名算法或者MAC算法
	 @param index  0到getSignCount()-1 获取对应的签名数据或者MAC数据的算法
	 @return  见JWS.HS256、JWS.RS256等常量
	 */	
	public int getSignAlgo(int index)
	throws PkiException
	{
		logger.debug("Enter getSignAlgo(int index),index={}",index);
		// The returned number is one of the algorithm constants at the end of this class; for
		// example, 7 means ES256 / ECDSAWITHSHA256.
		int algo = getSignAlgo(this.hJWS,index);
		logger.debug("Leave getSignAlgo(int index),return {}",algo);
		return algo;
	}	
	

	 /** 验证签名
	 @param index  验证签名对象
	 @param signCert  验证签名的证书,可为null
	 @return  true-验证成功
	 */	
	public boolean verifySignature(int index,Certificate signCert)
	throws PkiException
	{
		logger.debug("Enter verifySignature(int index,Certificate cert),index={}",index);
		if(signCert!=null){
			signCert.log(logger);
		}
		// A null certificate is passed on as handle 0, so the native layer decides what to verify
		// against in that case.
		boolean ret = verifySignature(this.hJWS,index,signCert==null?0:signCert.hCert);
		logger.debug("Leave verifySignature(int index,Certificate cert),return {}",ret);
		return ret;
	}	


	 /** 验证签名
	 @param index  验证签名对象
	 @param publicKey  验证签名的公钥 
	 @return  true-验证成功
	 */	
	public boolean verifySignature(int index,PublicKey publicKey)
	throws PkiException
	{
		logger.debug("Enter verifySignature(int index,PublicKey publicKey),index={}",index);
		// publicKey is dereferenced directly, so a null key throws NullPointerException.
		boolean ret = verifySignatureByPublicKey(this.hJWS,index,publicKey.hPublicKey);
		logger.debug("Leave verifySignature(int index,PublicKey publicKey),return {}",ret);
		return ret;
	}	
		
 
	 /** 验证MAC
	 @param index  验证MAC对象
	 @param key    MAC使用的KEY
	 @return  true-验证成功
	 */	
	public boolean verifyMac(int index,byte[] key)
	throws PkiException
	{
		logger.debug("Enter verifyMac(int index,byte[] key),index={}",index);
		// Checks the MAC at this index against the given raw key bytes and returns true on a
		// match.
		boolean ret = verifyMac(this.hJWS,index,key);
		logger.debug("Leave verifyMac(int index,byte[] key),return {}",ret);		
		return ret;
	}	

    /**
     * Turns a UTF-8 JSON byte array from native code into a JSONObject. A null or empty array
     * gives an empty JSONObject, so a missing header shows up as {} rather than null.
     */
    static JSONObject toJSONObject(byte[] encode)
    throws PkiException
    {
		if(encode==null || encode.length==0){
			return new JSONObject();
		}
		String text = null;
		try {
			text = new String(encode,"UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new PkiException("not utf-8 data",ex);
		}		
		// The decoded value must be a JSON object; any other JSON value, such as an array, is
		// rejected below.
		JSON obj = JSON.decode(text);
		if(obj instanceof JSONObject){
			return (JSONObject)obj;
		}else{
			throw new PkiException("data not JSONObject");
		}
    }
	
	
	 /** 获取受保护头数据
	 @param index  获取的签名对象
	 @return  没有则返回空JSONObject
	 */				
	public JSONObject getProtectedHeader(int index)
	throws PkiException
	{
		logger.debug("Enter getProtectedHeader(int index),index={}",index);
		// Raw header bytes for one signature are decoded through toJSONObject, so an absent header
		// comes back as an empty object.
		byte[] encode = getProtectedHeader(this.hJWS,index);
		JSONObject obj = toJSONObject(encode);
		logger.debug("Leave getProtectedHeader(int index)");		
		return obj;
	}	
	
	
	 /** 获取不受保护头数据
	 @param index  获取的签名对象
	 @return  没有则返回空JSONObject
	 */	
	public JSONObject getUnprotectedHeader(int index)
	throws PkiException
	{
		logger.debug("Enter getUnprotectedHeader(int index),index={}",index);		
		// Same path as getProtectedHeader, but reads the unprotected header of the entry.
		byte[] encode = getUnprotectedHeader(this.hJWS,index);	
		JSONObject obj = toJSONObject(encode);
		logger.debug("Leave getUnprotectedHeader(int index)");		
		return obj;
	}	
	
	/**
	 *  获取所有关键头(crit)的名称
	 *  @param index  获取的签名对象
	 */	
	public ArrayList<String> getAllCriticalHeader(int index)
	throws PkiException
	{
		logger.debug("Enter getAllCriticalHeader(int index),index={}",index);	
		// Each element holds one crit member name as UTF-8 bytes; a null result from native code
		// gives an empty list.
		byte[][] encode = getCriticalHeader(this.hJWS,index);
		ArrayList<String> cri = new ArrayList<String>();
		if(encode!=null){
			for(int i = 0;i<encode.length;i++){
				try {
					cri.add(new String(encode[i],"UTF-8"));
				} catch (UnsupportedEncodingException ex) {
					logger.error("utf-8 decode fail",ex);
					logger.debug("Leave getUnprotectedHeader(int index) fail");				
					throw new PkiException("not utf-8 encode",ex);
				}
			}
		}
		logger.debug("Leave getUnprotectedHeader(int index)");		
		return cri;
	}
		
	
	 /** 获取设置数据
	 @return  byte[]
	 */	
	public byte[] getPayload()
	throws PkiException
	{
		logger.debug("Enter getPayload()");			
		// Gives the payload bytes as the native object holds them, whether they were set with
		// setPayload or decoded.
		byte[] data = getPayload(this.hJWS);
		logger.debug("Leave getPayload()");			
		return data;
	}
			

	
	 /** 获取签名证书
	 @param index  获取的签名对象
	 @return  Certificate
	 */	
	public Certificate getSignCert(int index)
	throws PkiException
	{
		logger.debug("Enter getSignCert(int index),index={}",index);			
		// A 0 handle means there is no certificate for this index; that is thrown as an exception
		// rather than returned as null.
		long h = getSignCert(this.hJWS,index);	
		if(h==0){
			logger.debug("Leave getSignCert(int index) fail,no sign cert");			
			throw new PkiException("no sign cert");
		}
		try {
			// The new Certificate takes over the native handle h.
			Certificate cert = new Certificate(h);
			logger.debug("Leave getSignCert(int index)");
			cert.log(logger);			
			return cert;
		} catch (PkiException ex) {
			// If construction throws, init has already freed the native handle.
			logger.debug("Leave getSignCert(int index) fail",ex);
			throw ex;
		}
	}
		
	
	// JWS.HMAC_SHA256 与 JWA中的MAC相同的算法
	public static final int HS256  = 1;
	/**
	 * Each algorithm has a JWA short name and a long alias with the same value, so HS256 and
	 * HMAC_SHA256 are both 1 and getSignAlgo cannot tell which name was used.
	 */
	public static final int HMAC_SHA256  = 1;
	public static final int HS384  = 2;
	public static final int HMAC_SHA384  = 2;
	public static final int HS512  = 3;
	public static final int HMAC_SHA512  = 3;
	
	/**
	 * RSA PKCS#1 v1.5 signatures, where for example RS256 and SHA256WITHRSA are both 4.
	 */
	public static final int RS256  = 4;
	public static final int SHA256WITHRSA = 4;
	public static final int RS384  = 5;
	public static final int SHA384WITHRSA = 5;
	public static final int RS512  = 6;
	public static final int SHA512WITHRSA = 6;
	
	/**
	 * ECDSA signatures use the values 7 to 9.
	 */
	public static final int ES256  = 7;
	public static final int ECDSAWITHSHA256 = 7;
	public static final int ES384  = 8;
	public static final int ECDSAWITHSHA384 = 8;
	public static final int ES512  = 9;
	public static final int ECDSAWITHSHA512 = 9;
	
	/**
	 * RSA-PSS signatures use the values 10 to 12.
	 */
	public static final int PS256  = 10;
	public static final int RSA_PSS_SHA256 = 10;
	public static final int PS384  = 11;
	public static final int RSA_PSS_SHA384 = 11;
	public static final int PS512  = 12;
	public static final int RSA_PSS_SHA512 = 12;
	
	/**
	 * Value 13 stands for the JWA "none" algorithm, which has no signature or MAC.
	 */
	public static final int NONE   = 13;
	
	// SM2:国密专用
	public static final int SM2 = 14;
	/**
	 * Alias of SM2 with the same value, 14.
	 */
	public static final int SM3WITHSM2 = 14;

	// 国密专用
	public static final int HMAC_SM3 = 15;

	    // ------------------------------------------------Certificate ID Type
	    /**
	     * 不使用证书ID
	     */	
	    public static final int CERTID_TYPE_NONE = 0;
	    /**
	     * 使用  x5c 添加证书的整个数据
	     */		
	    public static final int CERTID_TYPE_X5C = 1;
	    /**
	     * 不设置头,直接将证书添加到压缩JWS中
	     */		
	    public static final int CERTID_TYPE_ONLY_CERT = 2;
	    /**
	     * 使用  x5t 设置证书的指纹 ,SHA1,十六进制字符串
	     */		
	    public static final int CERTID_TYPE_X5T = 3;
	    /**
	     * 使用  x5t#S256 设置证书的指纹 SHA256,BASE64URL(data)
	     */		
	    public static final int CERTID_TYPE_X5T_S256 = 4;
	    /**
	     * 与Data以分离方式编码
	     */
	    public static final int DETACHED_FLAG = 0x01;
	    /**
	     * data不进行base64编码
	     */	    
	    public static final int UNENCODED_PAYLOAD_FLAG = 0x02;		
}
