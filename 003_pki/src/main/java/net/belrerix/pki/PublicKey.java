/*
 * Wraps a native public key handle and keeps Java-side copies of metadata that are read once at
 * construction. These are the bit length, the algorithm code, the exported bytes and, by
 * algorithm, the RSA or ECC fields. Encryption, SM2 Z computation, signature checks, equals and
 * encode() go through the live handle. export and the BigInteger getters use the cached fields
 * instead. The static factories encode RSA or ECC numbers natively and import the result through a
 * pseudo device. free releases the handle and zeroes it, and clone duplicates the handle so that
 * each copy owns and frees its own.
 */
package net.belrerix.pki;

import java.math.BigInteger;

public final class PublicKey implements Cloneable,Freeable
{
	static
	{
		Util.loadJNI();
	}

	//公开密钥句柄地址
	long hPublicKey;
	
	//密钥长度 以比特为单位
	private int bits;
	
	//公钥算法 
	private int algo;
	
	/**
	 * Not assigned anywhere in Java code. The only call that can fill it is the instance native
	 * RSA decode in the constructor, and getModulus returns null while it is unset.
	 */
	private byte[] modulus;
	
	private byte[] publicExponent;
	
	//公开密钥数据
	private byte[] encode;
	
	/**
	 * x and y are also never assigned in Java. The instance native ECC decode in the constructor
	 * is the only call that can fill them, and getX and getY return null while they are unset.
	 */
	private byte[] x;
	private byte[] y;
	//ECC曲线类型
	private int curve;
	
	private final Logger logger = LoggerFactory.getLogger(PublicKey.class);
	
	/**
	 * Package-visible so a raw handle can be released outside free(), as clone does when it fails.
	 */
	static native void freePublicKey(long hPublicKey);

	private native static byte[] export(long hPublicKey);
	
	private native static int getPublicKeyBits(long hPublicKey);
	
	private native static int getPublicKeyAlgo(long hPublicKey);
	
	private native static int getECCPublicKeyCurve(long hPublicKey);
	
	private native static long dupPublicKey(long hPublicKey);
	
	private native static byte[] encrypt(long hPublicKey,int algo,byte[] clear,int offset,int length);
	
	private native static byte[] encode(long hPublicKey);
	
	private native static byte[] encodeRSAPublicKey(byte[] modulus,byte[] publicExponent);
	
	private native static byte[] encodeECCPublicKey(int curve,byte[] x,byte[] y);
	
	/**
	 * Static form of the SM2 Z computation; the instance ComputeSM2Z methods call it with this
	 * key's handle.
	 */
	native static byte[] ComputeSM2Z(long hPublicKey,int hashAlgo,byte[] id);

	private native void decodeRSAPublicKey(byte[] encode);
	
	private native int decodeECCPublicKey(byte[] encode);
	
	private native static byte[] rsaOaepEncrypt(long hPublicKey,RSAOAEPParam oaepParam,byte[] clear,int offset,int length);
	
	private native static boolean equals(long hPublicKey1,long hPublicKey2);
	
    /**
     * Takes ownership of the handle, which every later native call, free and finalize rely on.
     * Bits, algorithm and exported bytes are read here, so they stay available after the handle is
     * freed.
     */
    PublicKey(long hPublicKey) throws PkiException
	{
		this.hPublicKey = hPublicKey;
		this.bits = getPublicKeyBits(hPublicKey);
		this.algo = getPublicKeyAlgo(hPublicKey);
		
		this.encode = export(hPublicKey);
		// curve stays -1 unless the algorithm code falls in the ECC group below, so getECCCurve
		// returns -1 for RSA keys and for any other code.
		this.curve = -1;
		//RSA公钥
		if ((this.algo == 1) 
			|| (this.algo == 17) 
			|| (this.algo == 33))
		{
			decodeRSAPublicKey(this.encode);
		}
		//ECC公钥
		else if ((this.algo == 4) 
			|| (this.algo == 20) 
			|| (this.algo == 36))
		{
			this.curve = decodeECCPublicKey(this.encode);			
		}

	}
    
    public void free()
    {
    	logger.debug("Enter free()");
		// Zeroing the handle makes repeated calls, including the one from finalize, do nothing.
		if (this.hPublicKey != 0)
		{
			logger.debug("hPublicKey={}",new Long(this.hPublicKey));
			freePublicKey(this.hPublicKey);
			this.hPublicKey = 0;
		}
		logger.debug("Leave free()");
    }
    
    /**
     * 导出公开密钥
     * @return 公开密钥
     */
    public byte[] export()
    {
    	logger.debug("Enter export(),hPublicKey={}",new Long(this.hPublicKey));
    	// Returns a new copy of the bytes cached at construction. Callers cannot alter the stored
    	// encoding, and the copy still works after free.
    	byte[] data = new byte[this.encode.length];
    	System.arraycopy(this.encode, 0, data, 0, this.encode.length);
    	logger.debug("Leave export()");
        return data;
    }

    /**
     * 导出公开密钥的编码
     * @return 公开密钥
     */
    public byte[] encode()
    {
    	logger.debug("Enter encode(),hPublicKey={}",new Long(this.hPublicKey));
    	// Unlike export, this asks native code on every call, so the handle must still be live.
    	byte[] data = encode(this.hPublicKey);
    	logger.debug("Leave encode()");
        return data;
    }

    /**
     * 获取公钥长度
     * @return 公钥长度 以比特为单位
     */
    public int getBits()
    {
    	logger.debug("Enter getBits(),hPublicKey={}",new Long(this.hPublicKey));
		logger.debug("Leave getBits(),return {}",new Integer(this.bits));
		return this.bits;
    }

    /**
     * 获取公钥算法
     * @return 密钥算法
     */
    public int getAlgorithm()
    {
    	logger.debug("Enter getAlgorithm(),hPublicKey={}",new Long(this.hPublicKey));
		logger.debug("Leave getAlgorithm(),return {}",new Integer(this.algo));
		return this.algo;
    }
    
    /**
     * 获取椭圆曲线类型
     * @return 曲线类型 
     */
    public int getECCCurve()
    {
    	logger.debug("Enter getECCCurve(),hPublicKey={}",new Long(this.hPublicKey));
		logger.debug("Leave getECCCurve(),return {}",new Integer(this.curve));
		return this.curve;
    }
    
    /**
     * 是否为SM2公钥
     * @return true - SM2公钥,false - 其它类型公钥
     */
    public boolean isSM2()
    {
    	// Only algorithm code 4 is checked, and the curve is read live from the handle, not from
    	// the cached curve field. The key counts as SM2 when that curve code is 7, the same code
    	// getSM2PublicKey passes.
    	if (this.algo == 4)
		{
    		int curve = getECCPublicKeyCurve(this.hPublicKey);
    		if (curve == 7)
    		{
    			return true;
    		}
		}    			
    	return false;
    }
    
    public Object clone() throws CloneNotSupportedException
    {
    	logger.debug("Enter clone(),hPublicKey={}",new Long(this.hPublicKey));
		// The duplicate handle belongs to the new PublicKey, so this key and its clone are freed
		// separately.
		long newPublicKey = dupPublicKey(this.hPublicKey);
		if (newPublicKey == 0)
		{
			logger.debug("Leave clone(),dupPublicKey Fail");
			throw new CloneNotSupportedException("dupPublicKey fail");
		}
		try
		{
			PublicKey pubkey = new PublicKey(newPublicKey);
			logger.debug("Leave clone(),new hPublicKey={}",new Long(newPublicKey));
			return pubkey;
		}
		catch (Exception e)
		{
			logger.error("clone() catch exception", e);
			// If building the wrapper throws, the duplicate handle has no owner yet, so it is
			// released here before the CloneNotSupportedException is thrown.
			freePublicKey(newPublicKey);
			throw new CloneNotSupportedException("new PublicKey fail");
		}
    }
    
    /**
     * 用公钥加密数据
     * @param algo 加密方式
     * @param plain 待加密数据
     * @return 密文
     * @throws PkiException
     */
    public byte[] encrypt(int algo,byte[] plain) throws PkiException
    {
    	// A null plain throws NullPointerException here, before native code is called.
    	return encrypt(algo,plain,0,plain.length);
    }
    
    /**
     * 用公钥加密数据
     * @param algo 加密方式
     * @param clear 待加密数据
     * @param offset 待加密数据开始偏移
     * @param length 待加密数据长度
     * @return 密文
     * @throws PkiException
     */
    public byte[] encrypt(int algo,byte[] clear,int offset,int length) throws PkiException
    {
    	logger.debug("Enter encrypt(int algo, byte[] clear,int offset,int length),hPublicKey={},algo={},offset={},length={}",
    				 new Object[]{new Long(this.hPublicKey),new Integer(algo),new Integer(offset),new Integer(length)});
				
		// The algo argument goes to native code along with the handle; it is separate from this
		// key's stored algorithm code.
		byte[] ciphertext = encrypt(this.hPublicKey,algo,clear,offset,length);
		
		logger.debug("Leave encrypt(int algo, byte[] clear,int offset,int length)");
		
		return ciphertext;
    }
    
    /**
     * 用公钥加密数据(用RSAOAEP方式加密)
     * @param oaepParam 算法参数
     * @param clear 待加密数据
     * @param offset 待加密数据开始偏移
     * @param length 待加密数据长度
     * @return 密文
     * @throws PkiException
     */
    public byte[] rsaOaepEncrypt(RSAOAEPParam oaepParam,byte[] clear,int offset,int length) throws PkiException
    {
    	logger.debug("Enter rsaOaepEncrypt(RSAOAEPParam oaepParam, byte[] clear,int offset,int length),hPublicKey={},algo={},offset={},length={}",
    				 new Long(this.hPublicKey),new Object[]{new Integer(offset),new Integer(length)});
		
    	// A null parameter object is rejected in Java before any native call.
    	if (oaepParam == null)
    	{
    		logger.debug("Leave rsaOaepEncrypt(RSAOAEPParam oaepParam, byte[] clear,int offset,int length),oaepParam is null");
			throw new PkiException("oaepParam is null");
    	}
    	
		byte[] ciphertext = rsaOaepEncrypt(this.hPublicKey,oaepParam,clear,offset,length);
		
		logger.debug("Leave rsaOaepEncrypt(RSAOAEPParam oaepParam, byte[] clear,int offset,int length)");
		
		return ciphertext;
    }
    
    /**
     * 用公钥加密数据(用RSAOAEP方式加密)
     * @param oaepParam 算法参数
     * @param plain 待加密数据
     * @return 密文
     * @throws PkiException
     */
    public byte[] rsaOaepEncrypt(RSAOAEPParam oaepParam,byte[] plain) throws PkiException
    {
    	return rsaOaepEncrypt(oaepParam,plain,0,plain.length);
    }
    
    /**
     * 计算用这个SM2公钥签名的Z值
     * @param hashAlgo 哈希算法
     * @param id 用户id
     * @return Z值
     * @throws PkiException
     */
    public byte[] ComputeSM2Z(int hashAlgo,byte[] id) throws PkiException
    {
    	logger.debug("Enter ComputeSM2Z(int hashAlgo,byte[] id),hPublicKey={},hashAlgo={}",
    				 new Long(this.hPublicKey),new Integer(hashAlgo));
    	
    	// id is passed as given. The one-argument overload below is the one that supplies a fixed
    	// default id.
    	byte[] real_id = ComputeSM2Z(this.hPublicKey,hashAlgo,id);
    	
    	logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id)");
    	
    	return real_id;
    }
    
    /**
     * 计算用这个SM2公钥签名的Z值
     * @param hashAlgo 哈希算法
     * @return Z值
     * @throws PkiException
     */
    public byte[] ComputeSM2Z(int hashAlgo) throws PkiException
    {
    	//默认用户id "1234567812345678"
    	byte[] real_id = new byte[16];
    	real_id[0] = 0x31;
    	real_id[1] = 0x32;
    	real_id[2] = 0x33;
    	real_id[3] = 0x34;
    	real_id[4] = 0x35;
    	real_id[5] = 0x36;
    	real_id[6] = 0x37;
    	real_id[7] = 0x38;
    	real_id[8] = 0x31;
    	real_id[9] = 0x32;
    	real_id[10] = 0x33;
    	real_id[11] = 0x34;
    	real_id[12] = 0x35;
    	real_id[13] = 0x36;
    	real_id[14] = 0x37;
    	real_id[15] = 0x38;
    	// Delegates to the two-argument form with the fixed 16-byte id built above.
    	return ComputeSM2Z(hashAlgo,real_id);
    }
    
    protected void finalize() throws Throwable 
    {
    	try
		{
			// At garbage collection this returns an unreleased handle to native code. After an
			// explicit free it does nothing.
			synchronized (this) 
			{
				free();
			}			
		} 
    	finally 
    	{
            super.finalize();
        }
	}
    
    /**
     * Returns null when native encoding throws or when no pseudo device is available, so callers
     * must check for null.
     */
    public static PublicKey getRSAPublicKey(BigInteger modulus,BigInteger publicExponent)
    {
    	byte[] encodePubKey = null;
    	try 
    	{
    		// toByteArray gives big-endian two's-complement bytes, so a value whose top bit is set
    		// gains a leading zero byte; for example, 255 becomes 00 FF.
    		encodePubKey = encodeRSAPublicKey(modulus.toByteArray(),publicExponent.toByteArray());
		} 
    	catch (Exception e) 
    	{
			return null;
		}
    	Device device = Device.getPseudoDevice();
    	if (device == null)
    	{
    		return null;
    	}
    	try 
    	{
			return device.importPublicKey(encodePubKey);
		} 
    	finally 
    	{
			// The pseudo device is freed whether the import returns normally or throws.
			device.free();
		}
    }
    
    public static PublicKey getECCPublicKey(int curve,BigInteger x,BigInteger y)
    {
    	byte[] encodePubKey = null;
    	try 
    	{
    		// Same encode-then-import path as the RSA factory, with the curve code passed through
    		// unchanged.
    		encodePubKey = encodeECCPublicKey(curve,x.toByteArray(),y.toByteArray());
		} 
    	catch (Exception e) 
    	{
			return null;
		}
    	Device device = Device.getPseudoDevice();
    	if (device == null)
    	{
    		return null;
    	}
    	try 
    	{
			return device.importPublicKey(encodePubKey);
		} 
    	finally 
    	{
			device.free();
		}
    }
    
    public static PublicKey getSM2PublicKey(BigInteger x,BigInteger y)
    {
    	// Curve code 7 is the one isSM2 tests for.
    	return getECCPublicKey(7,x,y);
    }
    
    public BigInteger getModulus()
    {
    	if (this.modulus == null)
    	{
    		return null;
    	}
    	// Signum 1 reads the stored bytes as unsigned big-endian, so a leading 0x80 byte still
    	// gives a positive value. A new BigInteger is built on each call.
    	return new BigInteger(1,this.modulus);
    }
    
    public BigInteger getPublicExponent()
    {
    	if (this.publicExponent == null)
    	{
    		return null;
    	}
    	return new BigInteger(1,this.publicExponent);
    }

    public BigInteger getX()
    {
    	if (this.x == null)
    	{
    		return null;
    	}
    	return new BigInteger(1,this.x);
    }
    
    public BigInteger getY()
    {
    	if (this.y == null)
    	{
    		return null;
    	}
    	return new BigInteger(1,this.y);
    }
    
    /**
     * This overload takes a PublicKey, and Object.equals is not overridden. A call through an
     * Object reference, such as from a collection, therefore compares identity. Here the two
     * handles are compared in native code.
     */
    public boolean equals(PublicKey publicKey)
    {
    	if (publicKey == null)
    	{
    		return false;
    	}
    	return equals(this.hPublicKey,publicKey.hPublicKey);
    }
    
    /**
     * 验证数字签名
     * <p>参数hash必须是原始数据计算出来的Hash值</p>
     * @param algo 签名算法标识
     * @param hash 数据hash
     * @param signature 数字签名
     * @return true－验证通过,false－验证没通过
     * @throws PkiException 
     */
    public boolean verifyHash(int algo,byte[] hash,byte[] signature) throws PkiException
    {
    	logger.debug("Enter verifyHash(int algo,byte[] hash,byte[] signature),algo={},hPublicKey={}",
    				 new Integer(algo),new Long(this.hPublicKey));
				
    	// Checked by Signature's static routine against this key's raw handle, so the key must not
    	// be freed before this call.
    	boolean b = Signature.VerifyHash(algo,this.hPublicKey,hash,signature);
    	
    	logger.debug("Leave verifyHash(int algo,byte[] hash,byte[] signature),retrun {}",new Boolean(b));
		
    	return b;
    }
    
    /**
     * 用RSAPSS方式验证数字签名
     * <p>参数hash必须是原始数据计算出来的Hash值</p>
     * @param pss PSS算法参数
     * @param hash 数据hash
     * @param signature 数字签名
     * @return true－验证通过,false－验证没通过
     * @throws PkiException 
     */
    public boolean rsaPssVerifyHash(RSAPSSParam pss,byte[] hash,byte[] signature) throws PkiException
    {
    	logger.debug("Enter rsaPssVerifyHash(RSAPSSParam pss,byte[] hash,byte[] signature),hPublicKey={}",
    				 new Long(this.hPublicKey));
				
    	// Same delegation for PSS, with the parameter object passed on as given.
    	boolean b = Signature.RsaPssVerifyHash(pss,this.hPublicKey,hash,signature);
    	
    	logger.debug("Leave rsaPssVerifyHash(RSAPSSParam pss,byte[] hash,byte[] signature),retrun {}",new Boolean(b));
		
    	return b;
    }

}
