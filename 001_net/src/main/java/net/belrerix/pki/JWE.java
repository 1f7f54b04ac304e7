package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.belrerix.pki.encoding.json.JSONObject;

/**
 * JSON Web Encrypt（JWE）
 * <p>
 * <h3>使用说明</h3>
 * JWE的用法要比JWS的用法要复杂一些，下面重点说明JWE的使用方法<br>
 * JWE支持两种格式：JSON格式和紧凑格式（即字符串）<br>
 * 加密一般使用JSON格式（类型选择JWE.JSON_SERIALIZATION），解密一般使用紧凑格式（类型选择JWE.COMPACT_SERIALIZATION）<br>
 * 当然也可以同时都用同一种格式，也可以加密时使用紧凑格式，解密时使用JSON格式<br>
 * <p>
 * 加密流程如下：
 * <ol>
 * <li>
 * <pre>
 * 	创建JWE对象
 * 	JWE jwe = new JWE(JWE.JSON_SERIALIZATION);//选择JSON格式
 * </pre>
 * </li>
 * <li>
 * <pre>
 * 	根据需要设置Content Enc 和 Plain Text 的加密算法
 * 	可使用常量JWE.AES_128_CBC_HMAC_SHA_256等
 * 	jwe.setContentEncAlgo(JWE.AES_128_CBC_HMAC_SHA_256);
 * </pre>
 * </li>
 * <li>
 * <pre>
 * 	根据需要可设置Additional Protected Header Param
 * 	JSONObject header = new JSONObject();
 * 	header.set("name", "value");
 * 	jwe.setAdditionalProtectedHeader(header);
 * </pre>
 * </li>
 * <li>
 * <pre>
 * 	根据JSON格式或紧凑格式的要求，决定是否设置Shared Unprotected Header
 * 	仅在JSON格式下使用，紧凑格式下跳过此步骤
 * 	JSONObject header = new JSONObject();
 * 	header.set("name", "value");
 * 	jwe.setSharedUnprotectedHeader(header);
 * </pre>
 * </li>
 * <li>
 * <pre>
 * 	根据需要可设置AAD
 * 	jwe.setAAD("name: value".getBytes());
 * </pre>
 * </li>
 * <li>
 * <pre>
 * 	为每个收件人设置CEK加密算法
 * 	可用算法参见下面的常量表
 * 	jwe.addCert(JWE.RSA_OAEP, cert,JWE.CERTID_TYPE_NONE);
 * 	jwe.addPwd(JWE.PBES2_HMAC_SHA512_AES_256_KEYWRAP, pwd, saltlen, iter, null);
 * 	其中Header为Per-Recipient Unprotected Header
 * 	不设置时传递null
 * </pre>
 * </li>
 * <li>
 * <pre>
 * 	加密
 * 	String json = jwe.encrypt("this is the content".getBytes());
 * </pre>
 * </li>
 * </ol>
 * <p>
 * 解密流程如下：
 * <ol>
 * <li>
 * <pre>
 * 	创建JWE对象
 * 	JWE jwe = new JWE(JWE.JSON_SERIALIZATION, jwe);//选择JSON格式
 * </pre>
 * </li>
 * <li>
 * <pre>
 * 	获取数字证书时，调用jwe.setStore方法，否则调用jwe.setDecryptCert方法
 * </pre>
 * </li>
 * <li>
 * <pre>
 * 	解密
 * 	byte[] content = jwe.decrypt();
 * </pre>
 * </li>
 * </ol>
 * <p>
 * 并不是每个函数都要按照加密解密的流程顺序调用，比如获取加密包中的收件人数量，明文的内容加密算法等等操作，都可以在创建JWE对象后直接调用
 * </p>
 */

public class JWE implements Freeable
{
	private final Logger logger = LoggerFactory.getLogger(JWE.class);
	/**
	 * Serialization type passed to the constructors and returned by getType().
	 */
	public static final int COMPACT_SERIALIZATION = (1);//紧凑格式
	public static final int JSON_SERIALIZATION = (2);//JSON格式
	/**
	 * 不包含证书标识头参数
	 */
	public static final int CERTID_TYPE_NONE = (0);

	/**
	 * Recipient Protected Header等于Certificate，
	 * 需要包含x5c头参数
	 */
	public static final int CERTID_TYPE_X5C = (1);
	
	/**
	 * Recipient Protected Header等于Certificate，不需要包含x5c头参数
	 */
	public static final int CERTID_TYPE_ONLY_CERT = (2);


	/**
	 * Recipient Protected Header等于Certificate，
	 * 需要包含x5t头参数
	 */
	public static final int CERTID_TYPE_X5T = (3);

	/**
	 * Recipient Protected Header等于Certificate，
	 * 需要包含x5t#S256头参数
	 */
	public static final int CERTID_TYPE_X5T_S256 = (4);

	/**
	 * Encryption Method（CEK对内容加密，Content Encryption Key的加密算法）
	 * 
	 */
	public static final int AES_128_CBC_HMAC_SHA_256 = (1);
	/**
	 * Short alias with the same value; either name can be passed to setContentEncAlgo.
	 */
	public static final int A128CBC_HS256 = (1);//同上

	/**
	 * Encryption Method（CEK对内容加密，Content Encryption Key的加密算法）
	 * 
	 */
	public static final int AES_192_CBC_HMAC_SHA_384 = (2);
	public static final int A192CBC_HS384 = (2);//同上

	/**
	 * Encryption Method（CEK对内容加密，Content Encryption Key的加密算法）
	 * 
	 */
	public static final int AES_256_CBC_HMAC_SHA_512 = (3);
	public static final int A256CBC_HS512 = (3);//同上

	/**
	 * Encryption Method（CEK对内容加密，Content Encryption Key的加密算法）
	 * 
	 */
	public static final int AES_128_GCM = (4);
	public static final int A128GCM = (4);//同上

	/**
	 * Encryption Method（CEK对内容加密，Content Encryption Key的加密算法）
	 * 
	 */
	public static final int AES_192_GCM = (5);
	public static final int A192GCM = (5);//同上

	/**
	 * Encryption Method（CEK对内容加密，Content Encryption Key的加密算法）
	 * 
	 */
	public static final int AES_256_GCM = (6);
	public static final int A256GCM = (6);//同上

	/**
	 * Encryption Method（CEK对内容加密，Content Encryption Key的加密算法）
	 * 
	 */
	public static final int SM4_CBC_HMAC_SM3 = (7);

	/**
	 * Key Encrypt Algorithm (CEK加密算法，Content Encryption Key的加密算法)
	 * 
	 */
	public static final int RSA1_5 = (1);
	
	/**
	 * Key Encrypt Algorithm (CEK加密算法，Content Encryption Key的加密算法)
	 * 
	 */
	public static final int RSA_OAEP = (2);

	/**
	 * Key Encrypt Algorithm  (CEK加密算法，Content Encryption Key的加密算法)
	 * 
	 */
	public static final int RSA_OAEP_256 = (3);

	/**
	 * Key Encrypt Method (CEK加密算法)
	 * 
	 */
	public static final int AES_128_KEYWRAP = (4);
	/**
	 * Short alias with the same value as AES_128_KEYWRAP.
	 */
	public static final int A128KW = (4);//同上


	/**
	 * Key Encrypt Method (CEK加密算法)
	 * 
	 */
	public static final int AES_192_KEYWRAP = (5);
	public static final int A192KW = (5);//同上

	/**
	 * Key Encrypt Method (CEK加密算法)
	 * 
	 */
	public static final int AES_256_KEYWRAP = (6);
	public static final int A256KW = (6);//同上

	/**
	 * Key Encrypt Method(CEK加密算法，Per-Recipient Unprotected Header中需要包含
	 * 如果用于多个收件人的场景，则只能添加一个Key或证书，且需要使用Shared Unprotected
	 * Header来描述）
	 */
	public static final int DIR = (7);//Direct Key Agreement
	
	/**
	 * 下面的算法用于ECDH密钥协商（Key Agreement）
	 * 使用时Per-Recipient Unprotected Header中需提供发送方的公钥，且该公钥的Key ID需要与发送方证书上
	 * 公钥的Key ID相同，可使用JWK格式，也可使用x5c
	 * 密钥协商完毕后，secret key用于解密/加密CEK。其中ECDH-ES直接使用secret key对CEK加/解密
	 * ECDH-ES_{AES_xxx}_KEYWRAP先使用secret key对CEK进行AES key wrap后，CEK再进行加解密操作
	 */
	public static final int ECDH_ES = (8);
	
	/**
	 * Key Encrypt Method(CEK加密算法，协商算法，使用发送方私钥和接收方公钥生成共享密钥)
	 */
	public static final int ECDH_ES_AES_128_KEYWRAP = (9);
	
	/**
	 * Key Encrypt Method(CEK加密算法，协商算法，使用发送方私钥和接收方公钥生成共享密钥)
	 */
	public static final int ECDH_ES_AES_192_KEYWRAP = (10);
	
	/**
	 * Key Encrypt Method(CEK加密算法，协商算法，使用发送方私钥和接收方公钥生成共享密钥)
	 */
	public static final int ECDH_ES_AES_256_KEYWRAP = (11);
	
	/**
	 * Key Encrypt Method (CEK加密算法)
	 * 
	 */
	public static final int AES_128_GCM_KEYWRAP = (12);
	/**
	 * Short alias with the same value as AES_128_GCM_KEYWRAP.
	 */
	public static final int A128GCMKW = (12);//同上


	/**
	 * Key Encrypt Method (CEK加密算法)
	 * 
	 */
	public static final int AES_192_GCM_KEYWRAP = (13);
	public static final int A192GCMKW = (13);//同上

	/**
	 * Key Encrypt Method (CEK加密算法)
	 * 
	 */
	public static final int AES_256_GCM_KEYWRAP = (14);
	public static final int A256GCMKW = (14);//同上

	/**
	 * Key Encrypt Method (Per-Recipient Unprotected Header中需要添加p2s与p2c 两个头参数)
	 * 
	 */
	public static final int PBES2_HMAC_SHA256_AES_128_KEYWRAP = (15);
	
	/**
	 * Key Encrypt Method (Per-Recipient Unprotected Header中需要添加p2s与p2c 两个头参数)
	 * 
	 */
	public static final int PBES2_HMAC_SHA384_AES_192_KEYWRAP = (16);
	
	/**
	 * Key Encrypt Method (Per-Recipient Unprotected Header中需要添加p2s与p2c 两个头参数)
	 * 
	 */
	public static final int PBES2_HMAC_SHA512_AES_256_KEYWRAP = (17);

	
	/**
	 * Key Encrypt Algorithm (CEK加密算法，Content Encryption Key的加密算法)
	 * 
	 */
	public static final int SM2 = (18);

	/**
	 * Native handle owned by this object. Zero means "no object": the constructors throw rather
	 * than leave it zero, and free() resets it to zero after releasing it.
	 */
	private long hJWE;
	static { Util.loadJNI(); }
	/**
	 * All native calls take the handle first; none of them checks it on the Java side.
	 */
	private static native long newJWE(int type);
	private static native void freeJWE(long hJWE);
	private static native void setContentEncAlgo(long hJWE,int algo);
	private static native void setAdditionalProtectedHeader(long hJWE,byte[] header);
	private static native void setSharedUnprotectedHeader(long hJWE,byte[] header);
	private static native void setAAD(long hJWE,byte[] data,int offset,int length);
	private static native void addCert(long hJWE,int algo,long hCert,int certIdType,byte[] header);
	private static native void addKey(long hJWE,int algo,byte[] key,byte[] header);
	private static native byte[] encrypt(long hJWE,byte[] clear,int offset,int length);
	private static native long decode(int type,byte[] jwe,int offset,int length);
	private static native void setStore(long hJWE,long hCertStore);
	private static native byte[] decrypt(long hJWE);
	private static native int getType(long hJWE);
	private static native int getRecipientCount(long hJWE);
	private static native int getContentEncAlgo(long hJWE);
	private static native int getCEKEncryptAlgo(long hJWE,int index);
	private static native void setDecryptCert(long hJWE,int index,long hCert);
	private static native void setKey(long hJWE,int index,byte[] key);
	private static native long getDecryptCert(long hJWE);
	private static native byte[] getProtectedHeader(long hJWE);
	private static native byte[] getSharedUnprotectedHeader(long hJWE);
	private static native byte[] getRecipientUnprotectedHeader(long hJWE,int index);
	private static native byte[][] getCriticalHeader(long hJWE,int index);
	private static native void addPwd(long hJWE,int algo,byte[] pwd,
			int saltLen,int iterCount,byte[] header);
	
	/**
	 * Wraps a handle the caller already holds; no zero check is made here, and this JWE takes over
	 * freeing the handle through free().
	 */
	JWE(long hJWE)
	{
		this.hJWE = hJWE;
	}
	/**
	 * 构造函数
	 * @param type 需要创建的JWE类型,取值包括：
	 * 						COMPACT_SERIALIZATION：紧凑格式
	 * 						JSON_SERIALIZATION：JSON格式
	 * @throws PkiException 创建时发生错误
	 */
	public JWE(int type) throws PkiException
	{
		logger.debug("Enter JWE(int type),type={}",new Integer(type));
		this.hJWE = newJWE(type);
		// A zero handle means native creation failed; throwing here means no instance ever holds a
		// zero handle straight after construction.
		if (this.hJWE == 0)
		{
			logger.error("JWE(int type) newJWE fail");
			throw new PkiException("newJWE fail");
		}
		logger.debug("Leave JWE(int type),return {}",Long.valueOf(this.hJWE));
	}
	/**
	 * 构造函数，解码已有的JWE包
	 * 
	 * @param type 需要创建的JWE类型,取值包括：
	 * 						COMPACT_SERIALIZATION：紧凑格式
	 * 						JSON_SERIALIZATION：JSON格式
	 * @param jwe 已经创建好的JWE包的内容（JSON格式或紧凑格式）
	 * @throws PkiException 创建时发生错误
	 * 
	 */
	public JWE(int type,String jwe) throws PkiException
	{
		logger.debug("Enter JWE(int type,String jwe),type={},jwe={}",new Integer(type),jwe);
		byte[] encode;
		try
		{
			// Java guarantees UTF-8 support, so this catch cannot fire in practice; it exists only
			// because getBytes(String) declares the checked exception. A null jwe string throws
			// NullPointerException here, before any native call.
			encode = jwe.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			logger.error("utf-8 encode fail",e);
			logger.debug("Leave JWE(int type,String jwe),fail");
			throw new PkiException("utf-8 encode fail",e);
		}
		// The whole UTF-8 byte array is passed, offset 0 and full length, so the native decoder
		// sees the string exactly as given, in the format named by type.
		this.hJWE = decode(type,encode,0,encode.length);
		if (this.hJWE == 0)
		{
			logger.error("JWE(int type,String jwe) decode fail");
			throw new PkiException("bad jws data fail");
		}
		logger.debug("Leave JWE(int type,String jwe),return {}",Long.valueOf(this.hJWE));
	}
	/**
	 * 释放JWE对象
	 */
	@Override
	public void free()
	{
		logger.debug("Enter free()");
		// free() can be called more than once: the handle is zeroed after release, so a second
		// call skips freeJWE instead of freeing the same native object twice. Every method after
		// free() passes a zero handle to native code.
		if (this.hJWE != 0)
		{
			freeJWE(this.hJWE);
			this.hJWE = 0;
		}
		logger.debug("Leave free()");
	}
	/**
	 * 设置内容加密算法
	 * （CEK对内容加密，Content Encryption Key和Plain Text）
	 * 
	 * @param algo  AES_128_CBC_HMAC_SHA_256,A128CBC_HS256,AES_192_CBC_HMAC_SHA_384,A192CBC_HS384,
	 * 					AES_256_CBC_HMAC_SHA_512,A256CBC_HS512,AES_128_GCM,A128GCM,AES_192_GCM,A192GCM,
	 * 					AES_256_GCM,A256GCM,SM4_CBC_HMAC_SM3
	 * @throws PkiException
	 */
	public void setContentEncAlgo(int algo) throws PkiException
	{
		logger.debug("Enter setContentEncAlgo(int algo),algo={}",new Integer(algo));
		setContentEncAlgo(this.hJWE,algo);
		logger.debug("Leave setContentEncAlgo(int algo)");
	}
	/**
	 * 设置Additional Protected Header参数
	 * @param header 需要设置的Header
	 * @throws PkiException 发生错误
	 */
	public void setAdditionalProtectedHeader(JSONObject header) throws PkiException
	{
		logger.debug("Enter setAdditionalProtectedHeader(JSONObject header)");
		byte[] headerEncode ; 
		try
		{
			// The header is serialised to JSON text once and passed as UTF-8 bytes; later changes
			// to the JSONObject have no effect on what was already set.
			String str = header.encode();
			logger.debug("header={}",str);
			headerEncode = str.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("utf-8 encode fail",e);
			logger.debug("Leave setAdditionalProtectedHeader(JSONObject header) fail");
			throw new PkiException("json encode fail",e);
		}
		setAdditionalProtectedHeader(this.hJWE,headerEncode);
		logger.debug("Leave setAdditionalProtectedHeader(JSONObject header)");
	}
	/**
	 * 设置Shared Unprotected Header参数
	 * @param header 需要设置的Header
	 * @throws PkiException 发生错误
	 * 
	 */
	public void setSharedUnprotectedHeader(JSONObject header) throws PkiException
	{
		logger.debug("Enter setSharedUnprotectedHeader(JSONObject header)");
		byte[] headerEncode ; 
		try
		{
			String str = header.encode();
			logger.debug("header={}",str);
			headerEncode = str.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("utf-8 encode fail",e);
			logger.debug("Leave setSharedUnprotectedHeader(JSONObject header) fail");
			throw new PkiException("json encode fail",e);
		}
		setSharedUnprotectedHeader(this.hJWE,headerEncode);
		logger.debug("Leave setSharedUnprotectedHeader(JSONObject header)");
	}
	/**
	 * 设置AAD(Additional Authenticated Data)
	 * 	AAD仅在JSON格式下使用
	 * 
	 * @param data 额外的数据
	 * @param offset 偏移量
	 * @param length 长度
	 * @throws PkiException 发生错误
	 */
	public void setAAD(byte[] data, int offset, int length) throws PkiException
	{
		logger.debug("Enter setAAD(byte[]data,int offset,int length),offset={},length={}",
				new Integer(offset),new Integer(length));
		setAAD(this.hJWE,data,offset,length);
		logger.debug("Leave setAAD(byte[]data,int offset,int length)");
	}
	/**
	 * 设置AAD(Additional Authenticated Data)
	 * AAD仅在JSON格式下使用
	 * 
	 * @param data 额外的数据
	 * @throws PkiException 发生错误
	 */
	public void setAAD(byte[] data) throws PkiException
	{
		// Uses the whole array; a null data throws NullPointerException here.
		setAAD(data,0,data.length);
	}
	/**
	 * 添加收件人证书，并设置CEK的加密算法
	 * @param algo 加密算法
	 * @param cert 收件人证书
	 * @param certIdType 证书的标识方式
	 * @param header Per-Recipient Unprotected Header参数
	 * @throws PkiException
	 * 
	 */
	public void addCert(int algo,Certificate cert,int certIdType,JSONObject header) throws PkiException
	{
		logger.debug("Enter addCert(int algo,Certificate cert,int certIdType,JSONObject header),"
				+"algo={},certIdType={}",new Integer(algo),new Integer(certIdType));
		if (cert != null)
		{
			cert.log(this.logger);
		}
		// A null header is passed to native code as null, meaning no Per-Recipient Unprotected
		// Header for this recipient; otherwise the JSON is encoded and sent as UTF-8 bytes.
		if (header == null)
		{
			// cert is dereferenced even though the null check above only guards logging, so a null
			// cert throws NullPointerException here.
			addCert(this.hJWE,algo,cert.hCert,certIdType,null);
		}
		else
		{
			byte[] headerEncode ; 
			try
			{
				String str = header.encode();
				logger.debug("header={}",str);
				headerEncode = str.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				logger.error("utf-8 encode fail",e);
				logger.debug("Leave addCert(int algo,Certificate cert,int certIdType,JSONObject header) fail");
				throw new PkiException("json encode fail",e);
			}
			addCert(this.hJWE,algo,cert.hCert,certIdType,headerEncode);
		}
		logger.debug("Leave addCert(int algo,Certificate cert,int certIdType,JSONObject header)");
	}
	/**
	 * 添加收件人证书，并设置CEK的加密算法
	 * 
	 * @param algo 加密算法
	 * @param cert 收件人证书
	 * @param certIdType 证书的标识方式
	 * @throws PkiException
	 */
	public void addCert(int algo,Certificate cert,int certIdType) throws PkiException
	{
		addCert(algo,cert,certIdType,null);
	}
	/**
	 * 使用加密密钥来加密内容加密密钥（可以为每个收件人单独设置）
	 * 
	 * @param algo 密钥加密密钥的加密算法
	 * @param key  密钥加密密钥
	 * @param header Per-Recipient Unprotected Header参数
	 * @throws PkiException
	 */
	public void addKey(int algo,byte[] key,JSONObject header) throws PkiException
	{
		logger.debug("Enter addKey(int algo,byte[] key,JSONObject header),algo={}",new Integer(algo));
		if (header == null)
		{
			// Null header means no Per-Recipient Unprotected Header for this key recipient.
			addKey(this.hJWE,algo,key,null);
		}
		else
		{
			byte[] headerEncode ; 
			try
			{
				String str = header.encode();
				logger.debug("header={}",str);
				headerEncode = str.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				logger.error("utf-8 encode fail",e);
				logger.debug("Leave addKey(int algo,byte[] key,JSONObject header) fail");
				throw new PkiException("json encode fail",e);
			}
			addKey(this.hJWE,algo,key,headerEncode);
		}
		logger.debug("Leave addKey(int algo,byte[] key,JSONObject header)");
		
	}
	/**
	 * 使用口令来加密（可以为每个收件人单独设置口令）
	 * 
	 * @param algo 口令加密算法，取值包括：
	 * 									PBES2_HMAC_SHA256_AES_128_KEYWRAP,
	 * 									PBES2_HMAC_SHA384_AES_192_KEYWRAP,
	 * 									PBES2_HMAC_SHA512_AES_256_KEYWRAP
	 * @param pwd	口令（按UTF-8格式编码）
	 * @param saltLen salt占用的字节数
	 * @param iterCount 口令派生密钥算法的迭代次数
	 * @param header Per-Recipient Unprotected Header参数
	 * @throws PkiException
	 */
	public void addPwd(int algo,byte[] pwd,int saltLen,int iterCount,JSONObject header) throws PkiException
	{
		logger.debug("Enter addPwd(int algo,byte[] pwd,int saltLen,int iterCount,JSONObject header),"
				+"algo={},saltLen={},iterCount={}",
				new Object[]{new Integer(algo),new Integer(saltLen),new Integer(iterCount)});
		if (header == null)
		{
			// Null header means no Per-Recipient Unprotected Header; the salt length and iteration
			// count still go to native code, which uses them for the PBES2 key derivation.
			addPwd(this.hJWE,algo,pwd,saltLen,iterCount,null);
		}
		else
		{
			byte[] headerEncode ; 
			try
			{
				String str = header.encode();
				logger.debug("header={}",str);
				headerEncode = str.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				logger.error("utf-8 encode fail",e);
				logger.debug("Leave addPwd(int algo,byte[] pwd,int saltLen,int iterCount,JSONObject header) fail");
				throw new PkiException("json encode fail",e);
			}
			addPwd(this.hJWE,algo,pwd,saltLen,iterCount,headerEncode);
		}
		logger.debug("Leave addPwd(int algo,byte[] pwd,int saltLen,int iterCount,JSONObject header)");
	}
	/**
	 * 使用口令来加密
	 * 同addPwd(int algo,byte[] pwd,int saltLen,int iterCount,JSONObject header);
	 * 唯一不同的是该函数不提供单独为每个收件人设置header的功能
	 *  
	 * @param algo 口令加密算法，取值包括：
	 * 									PBES2_HMAC_SHA256_AES_128_KEYWRAP,
	 * 									PBES2_HMAC_SHA384_AES_192_KEYWRAP,
	 * 									PBES2_HMAC_SHA512_AES_256_KEYWRAP
	 * @param pwd  口令（按UTF-8格式编码）
	 * @param saltLen salt占用的字节数
	 * @param iterCount 口令派生密钥算法的迭代次数
	 * @throws PkiException
	 */
	public void addPwd(int algo,byte[] pwd,int saltLen,int iterCount) throws PkiException
	{
		addPwd(algo,pwd,saltLen,iterCount,null);
	}
	/**
	 * 使用加密密钥来加密内容加密密钥（不可以为每个收件人单独设置）
	 * 同带header参数的addKey(int algo,byte[] key,JSONObject header)函数
	 * 
	 * @param algo 密钥加密密钥的加密算法
	 * @param key  密钥加密密钥
	 * @throws PkiException
	 */
	public void addKey(int algo,byte[] key) throws PkiException
	{
		addKey(algo,key,null);
	}
	/**
	 * 加密
	 * @param clear 需要加密的数据
	 * @param offset 偏移量
	 * @param length 长度
	 * @return 经过加密的JWE数据，为UTF-8格式编码
	 * @throws PkiException 加密时发生错误
	 */
	public String encrypt(byte[] clear,int offset,int length) throws PkiException
	{
		logger.debug("Enter encrypt(byte[] clear,int offset,int length),offset={},length={}",
				new Integer(offset),new Integer(length));
		// The native layer returns the serialised JWE as bytes, in whichever format was chosen
		// when the object was created; it is decoded as UTF-8 to match the encoding used on
		// decode.
		byte[] data = encrypt(this.hJWE,clear,offset,length);
		try
		{
			String str = new String(data,"UTF-8");
			logger.debug("Leave encrypt(byte[] clear,int offset,int length),return {}",str);
			return str;
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("utf-8 decode fail",e);
			logger.debug("Leave encrypt(byte[] clear,int offset,int length) fail");
			throw new PkiException("bad jwe encode fail",e);
		}
	}
	/**
	 * 加密
	 * @param clear 需要加密的数据
	 * @return 经过加密的JWE字符串
	 * @throws PkiException 加密时发生错误
	 */
	public String encrypt(byte[] clear) throws PkiException
	{
		// Encrypts the whole array; a null clear throws NullPointerException here.
		return encrypt(clear,0,clear.length);
	}
	/**
	 * 设置收件人证书库对象
	 * @param store 需要设置的证书库对象
	 * @throws PkiException 发生错误
	 */
	public void setStore(CertStore store) throws PkiException
	{
		logger.debug("Enter setStore(CertStore store)");
		// store is dereferenced without a check, so a null store throws NullPointerException.
		setStore(this.hJWE,store.hStore);
		logger.debug("Leave setStore(CertStore store)");
	}
	/**
	 * 解密
	 * @return 解密后的内容
	 * @throws PkiException 解密失败
	 */
	public byte[] decrypt() throws PkiException
	{
		logger.debug("Enter decrypt()");
		byte[] clear = decrypt(this.hJWE);
		logger.debug("Leave decrypt()");
		return clear;
	}
	/**
	 * 获取JWE包在创建时指定的类型
	 * @return JWE包的类型
	 * @throws PkiException 获取失败
	 */
	public int getType() throws PkiException
	{
		logger.debug("Enter getType()");
		int type = getType(this.hJWE);
		logger.debug("Leave getType(),return {}",new Integer(type));
		return type;
	}
	/**
	 * 获取JWE包中的收件人数量
	 * @return 收件人数量
	 * @throws PkiException
	 */
	public int getRecipientCount() throws PkiException
	{
		logger.debug("Enter getRecipientCount()");
		int count = getRecipientCount(this.hJWE);
		logger.debug("Leave getRecipientCount(),return {}",new Integer(count));
		return count;
	}
	/**
	 * 获取JWE包中的内容加密算法
	 * @return 取值范围：
	 * 				JWE.AES_128_CBC_HMAC_SHA_256，
	 * 				JWE.AES_192_CBC_HMAC_SHA_384，
	 * 				JWE.AES_256_CBC_HMAC_SHA_512，
	 * 				JWE.AES_128_GCM，
	 * 				JWE.AES_192_GCM，
	 * 				JWE.AES_256_GCM，
	 * 				JWE.SM4_CBC_HMAC_SM3
	 * @throws PkiException
	 */
	public int getContentEncAlgo() throws PkiException
	{
		logger.debug("Enter getContentEncAlgo()");
		int algo = getContentEncAlgo(this.hJWE);
		logger.debug("Leave getContentEncAlgo(),return {}",new Integer(algo));
		return algo;
	}
	/**
	 * 获取JWE包中为CEK设定的加密算法（每个算法由常量定义）
	 * @param index 收件人的索引号
	 * @return 加密密钥使用的加密算法（每个算法由常量定义）
	 * @throws PkiException
	 */
	public int getCEKEncryptAlgo(int index) throws PkiException
	{
		logger.debug("Enter getCEKEncryptAlgo(int index),index={}",new Integer(index));
		int algo = getCEKEncryptAlgo(this.hJWE,index);
		logger.debug("Leave getCEKEncryptAlgo(int index),return {}",new Integer(algo));
		return algo;
	}
	/**
	 * 	为指定的收件人设置解密证书
	 * 
	 * @param index 收件人的索引号
	 * @param cert 添加的数字证书
	 * @throws PkiException 出错
	 */
	public void setDecryptCert(int index,Certificate cert) throws PkiException
	{
		logger.debug("Enter setDecryptCert(int index,Certificate cert),index={}",new Integer(index));
		if (cert != null)
		{
			cert.log(this.logger);
		}
		// As in addCert, a null cert passes the logging guard but throws NullPointerException
		// here.
		setDecryptCert(this.hJWE,index,cert.hCert);
		logger.debug("Leave setDecryptCert(int index,Certificate cert)");
	}
	/**
	 * 	为指定的收件人设置解密CEK所用的密钥
	 * @param index 收件人的索引号
	 * @param key 密钥（Shared Key）
	 * @throws PkiException 出错
	 * 
	 */
	public void setKey(int index,byte[] key) throws PkiException
	{
		logger.debug("Enter setKey(int index,byte[] key),index={}",new Integer(index));
		setKey(this.hJWE,index,key);
		logger.debug("Leave setKey(int index,byte[] key)");
	}
	/**
	 * 	为指定的收件人设置解密CEK所用的口令
	 * @param index 收件人的索引号
	 * @param pwd 口令（按UTF-8格式编码）
	 * @throws PkiException 出错
	 */
	public void setPwd(int index,byte[] pwd) throws PkiException
	{
		logger.debug("Enter setPwd(int index,byte[] pwd),index={}",new Integer(index));
		// A password is handed to the native layer through the same setKey call as a shared key,
		// so setPwd and setKey differ only in what the caller means by the bytes; the native side
		// decides how to use them from the recipient's CEK algorithm.
		setKey(this.hJWE,index,pwd);
		logger.debug("Leave setPwd(int index,byte[] pwd)");
	}
	/**
	 * 获取用于解密的收件人证书
	 * 
	 * @return 用于解密的收件人证书
	 * @throws PkiException 出错，或找不到用于解密的证书
	 */
	public Certificate getDecryptCert() throws PkiException
	{
		logger.debug("Enter getDecryptCert()");
		long hCert = getDecryptCert(this.hJWE);
		// Zero means no recipient certificate was matched for decryption, which is reported as an
		// exception rather than a null return.
		if (hCert == 0)
		{
			logger.debug("Leave getDecryptCert() fail,no decrypt cert");
			throw new PkiException("no decrypt cert");
		}
		try
		{
			// The new Certificate takes over hCert; from here on freeing it is the Certificate's
			// job, not this method's.
			Certificate cert = new Certificate(hCert);
			logger.debug("Leave getDecryptCert()");
			cert.log(this.logger);
			return cert;
		}
		catch (PkiException e)
		{
			// If construction fails, init has already freed the native handle.
			logger.debug("Leave getDecryptCert() fail",e);
			throw e;
		}
	}
	/**
	 * 获取Protected Header参数
	 * @return json格式的header参数
	 * @throws PkiException 出错
	 */
	public JSONObject getProtectedHeader() throws PkiException
	{
		logger.debug("Enter getProtectedHeader()");
		byte[] data = getProtectedHeader(this.hJWE);
		// The three header getters share JWS's converter from raw UTF-8 JSON bytes to a
		// JSONObject.
		JSONObject json = JWS.toJSONObject(data);
		logger.debug("Leave getProtectedHeader()");
		return json;
	}
	/**
	 * 获取Shared Unprotected Header参数
	 * @return json格式的header参数
	 * @throws PkiException 出错
	 */
	public JSONObject getSharedUnprotectedHeader() throws PkiException
	{
		logger.debug("Enter getSharedUnprotectedHeader()");
		byte[] data = getSharedUnprotectedHeader(this.hJWE);
		JSONObject json = JWS.toJSONObject(data);
		logger.debug("Leave getSharedUnprotectedHeader()");
		return json;
	}
	/**
	 * 获取Per-Recipient Unprotected Header参数
	 * @param index 收件人的索引号
	 * @return json格式的header参数
	 * @throws PkiException 出错
	 */
	public JSONObject getRecipientUnprotectedHeader(int index) throws PkiException
	{
		logger.debug("Enter getRecipientUnprotectedHeader(int index),index={}",new Integer(index));
		byte[] data = getRecipientUnprotectedHeader(this.hJWE,index);
		JSONObject json = JWS.toJSONObject(data);
		logger.debug("Leave getRecipientUnprotectedHeader(int index)");
		return json;
	}
	/**
	 * 获取所有的Critical Header Parameter的名字
	 * @param index 收件人的索引号
	 * @return Critical Header Parameter列表
	 * @throws PkiException 出错
	 */
	public ArrayList<String> getAllCriticalHeader(int index) throws PkiException
	{
		logger.debug("Enter getAllCriticalHeader(int index),index={}",new Integer(index));
		byte[][] header = getCriticalHeader(this.hJWE,index);
		ArrayList<String> list = new ArrayList<String>();
		// A null result from native code means there are no critical header names, and an empty
		// list is returned rather than null.
		if (header != null)
		{
			for(int j=0; j<header.length; j++)
			{
				try
				{
					// Each critical header name comes back as separate UTF-8 bytes and keeps the
					// order the native layer gives.
					list.add(new String(header[j],"UTF-8"));
				}
				catch(UnsupportedEncodingException e)
				{
					logger.error("utf-8 decode fail",e);
					logger.debug("Leave getUnprotectedHeader(int index) fail");
					throw new PkiException("not utf-8 encode",e);
				}
			}
		}
		logger.debug("Leave getUnprotectedHeader(int index)");
		return list;
		
	}
}
