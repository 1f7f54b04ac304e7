/*
 * Wraps a native MAC context that is held as a long handle, for HMAC, CMAC, ZUC and GMAC
 * algorithms. Every constructor stores the handle, the algorithm id and the MAC length read once
 * from the context, and throws JniException when native code returns a zero handle. Callers feed
 * data with update, read the result with doFinal and release the context with free. computeMac
 * runs that whole cycle and frees the context in a finally block, and finalize frees it again as a
 * fallback. A handle of zero marks a context that was freed.
 */
package net.belrerix.pki;

public final class Mac implements Freeable
{
	static
	{
		Util.loadJNI();
	}
	
	//算法标识
	public static final int
		//HMAC算法
		HMAC_MD5 = (1 << 17),
		HMAC_SHA1 = (2 << 17),
		HMAC_SHA224 = (3 << 17),
		HMAC_SHA256 = (4 << 17),
		HMAC_SHA384 = (5 << 17),
		HMAC_SHA512 = (6 << 17),
		HMAC_SM3 = (8 << 17),
		HMAC_SHA512_224 = (10<<17),
		HMAC_SHA512_256 = (12<<17),
		HMAC_SHA3_224 = (18<<17),
		HMAC_SHA3_256 = (20<<17),
		HMAC_SHA3_384 = (21<<17),
		HMAC_SHA3_512 = (22<<17),
		//ZUC算法
		ZUC_MAC = (26 << 16),
		//CMAC算法
		AES_CMAC = (28 << 16),
		TDES_CMAC = (30 << 16),
		SM4_CMAC = (32 << 16),
		//GMAC算法
		AES_GMAC = (34 << 16);
			
	
	//MAC句柄
	private long hMac;
	//算法标识 
	private int algo;
	//MAC长度
	private int macLength;
	
	/**
	 * Each instance gets its own logger, fixed by the LoggerFactory setting in force when the Mac
	 * is built.
	 */
	private final Logger logger = LoggerFactory.getLogger(Mac.class);
	
	/**
	 * Returns 0 on failure, and the public constructor turns that into a JniException.
	 */
	private native static long newMac(int algo,byte[] key);
	
	/**
	 * Package-visible so that other classes can release a raw handle. free() is the path that also
	 * zeroes the field, so calling free twice does nothing.
	 */
	native static void freeMac(long hMac);
	
	private native static void update(long hMac,byte[] data,int offset,int length);
	
	private native static byte[] mac(long hMac);
	
	private native static int getMacLen(long hMac);
	
	private native static long newZUCMac(byte[] key,int count,int bearer,int direction,int unusedbits);
	
	private native static long newGmac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad);
	
	/**
	 * Adopts a handle created elsewhere in the package, and this object then owns it and releases
	 * it in free(). The caller must pass a live, non-zero handle, because its MAC length is read
	 * from it at once.
	 */
	Mac(long hMac,int algo)
	{
		this.hMac = hMac;
		this.algo = algo;
		this.macLength = getMacLen(hMac);
	}
	
	/**
	 * 构造一个MAC
	 * @param algo 算法标识 
	 * @param key 密钥
	 * @throws PkiException
	 */
	public Mac(int algo, byte[] key) throws PkiException
	{
		// algo is one of the constants above. For example, HMAC_SHA256 is 4 << 17 = 524288 and
		// SM4_CMAC is 32 << 16 = 2097152. HMAC ids step by 1 << 17 and the others by 1 << 16, and
		// none of the listed values overlap.
		logger.debug("Enter Mac(int algo,byte[] key),algo={}",new Integer(algo));
		
    	this.hMac = newMac(algo,key);
		
		if (this.hMac == 0)
		{
			logger.debug("Leave Mac(int algo,byte[] key),newMac=0");
			throw new JniException("Create Mac Fail");
		}
        this.algo = algo;
		this.macLength = getMacLen(hMac);
		
		logger.debug("Leave Mac(int algo,byte[] key),hMac={}",new Long(this.hMac));
	}

	/**
	 * 构造一个ZUCMAC
	 * @param key 密钥
	 * @param count 
	 * @param bearer
	 * @param direction
	 * @param unusedbits
	 * @throws PkiException
	 */
	private Mac(byte[] key,int count,int bearer,int direction,int unusedbits) throws PkiException
	{
		logger.debug("Enter Mac(byte[] key,int count,int bearer,int direction,int unusedBits),count={},bearer={},direction={},unusedbits={}",
					 new Object[]{new Integer(count),new Integer(bearer),new Integer(direction),new Integer(unusedbits)});
			
    	// The ZUC parameters go straight to the native context, and the algorithm id is then fixed
    	// to ZUC_MAC.
    	this.hMac = newZUCMac(key,count,bearer,direction,unusedbits);

		if (this.hMac == 0)
		{
			logger.debug("Leave Mac(byte[] key,int count,int bearer,int direction,int unusedbits),newZUCMac=0");
			throw new JniException("Create Mac Fail");
		}
		this.algo = ZUC_MAC;
		this.macLength = getMacLen(hMac);
		
		logger.debug("Leave Mac(byte[] key,int count,int bearer,int direction,int unusedbits),hMac={}",new Long(this.hMac));
    }

	/**
	 * 构造一个ZUCMAC
	 * @param key 密钥
	 * @param count 
	 * @param bearer
	 * @param direction
	 * @param unusedbits
	 * @throws PkiException
	 */
	public static Mac createZUCMac(byte[] key,int count,int bearer,int direction,int unusedbits) throws PkiException
    {
    	// Public entry point to the private ZUC constructor.
    	return new Mac(key,count,bearer,direction,unusedbits);
    }

	
	/**
	 * 构造一个Gmac
	 * @param algo AES_GMAC
	 * @param key 密钥
	 * @param tLen 
	 * @param iv
	 * @param aad
	 * @throws PkiException
	 */
	private Mac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad) throws PkiException
	{
		logger.debug("Enter Mac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),algo={},tLen={}",
					 new Integer(algo),new Integer(tLen));
	
    	// tLen, iv and aad are used only by the native context. macLength is read back from that
    	// context, not taken from tLen.
    	this.hMac = newGmac(algo,key,tLen,iv,aad);
		
		if (this.hMac == 0)
		{
			logger.debug("Leave Mac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),newGmac=0");
			throw new JniException("Create Mac Fail");
		}
		this.algo = algo;
		this.macLength = getMacLen(hMac);
		
		logger.debug("Leave Mac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),hMac={}",new Long(this.hMac));
	}

	/**
	 * 构造一个Gmac
	 * @param algo AES_GMAC
	 * @param key 密钥
	 * @param tLen 
	 * @param iv
	 * @param aad
	 * @throws PkiException
	 */
	public static Mac createGmac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad) throws PkiException
    {
    	return new Mac(algo,key,tLen,iv,aad);
    }

	public void free()
	{
		logger.debug("Enter free()");
		// Zeroing the handle lets free be called again safely, from close paths, from computeMac's
		// finally block or from finalize. Setting algo to -1 makes getAlgorithm show that the
		// context was released.
		if (this.hMac != 0)
		{
			logger.debug("hMac={}",new Long(this.hMac));
			freeMac(this.hMac);
			this.hMac = 0;
			this.algo = -1;
		}
		logger.debug("Leave free()");
	}
	
	/**
	 * 获取算法
	 * @return 算法标识
	 */
	public int getAlgorithm()
	{
		logger.debug("Enter getAlgorithm(),hMac={}",new Long(this.hMac));
		logger.debug("Leave getAlgorithm(),return {}",new Integer(this.algo));
		return this.algo;
	}
	
	/**
	 * 获取MAC长度
	 * @return MAC长度（字节为单位）
	 */
	public int getMacLength()
	{
		logger.debug("Enter getMacLength(),hMac={}",new Long(this.hMac));
		logger.debug("Leave getMacLength(),return {}",new Integer(this.macLength));
		return this.macLength;
	}
	
	/**
	 * MAC摘要输入
	 * @throws PkiException
	 */
	public void update(byte[] data,int offset,int length) throws PkiException
	{
		logger.debug("Enter update(byte[]data,int offset,int length),hMac={},offset={},length={}",
					 new Object[]{new Long(this.hMac),new Integer(offset),new Integer(length)});
				
		// The range goes to native code unchanged; offset and length are not checked against the
		// array on the Java side.
		update(this.hMac,data,offset,length);
		
		logger.debug("Level update(byte[]data,int offset,int length)");
	}
	
	/**
	 * MAC摘要输入
	 * @param data 输入数据 
	 * @throws PkiException
	 */
	public void update(byte[] data) throws PkiException
	{
		// A null array throws NullPointerException here, before native code is reached.
		update(data,0,data.length);
	}

	/**
	 * 计算MAC的结果
	 * @return MAC的结果
	 * @throws PkiException
	 */
	public byte[] doFinal() throws PkiException
	{
		logger.debug("Enter doFinal(),hMac={}",new Long(this.hMac));
		
		// Native code decides whether more updates may follow this call; computeMac frees the
		// context right after one result.
		byte[] data = mac(this.hMac);
		
		logger.debug("Leave doFinal()");
		
		return data;
	}
	
	/**
	 * 计算MAC
	 * @param algo MAC算法标识
	 * @param key 密钥
	 * @param inData 要计算MAC的数据
	 * @return MAC值
	 * @throws PkiException
	 */
	public static byte[] computeMac(int algo,byte[] key,byte[] inData) throws PkiException
	{
		// Declared outside the try so the finally block can tell whether construction succeeded.
		// If the constructor throws, mac stays null and nothing is freed.
		Mac mac = null;
		try
		{
			mac = new Mac(algo,key);
			mac.update(inData);
			return mac.doFinal();	
		}
		finally
		{
			if (mac != null)
			{
				mac.free();
			}
		}
	}
	
    protected void finalize() throws Throwable 
    {
    	try
		{
			// At garbage collection this releases a handle that the caller never freed. Because
			// free checks for zero, it does nothing after an explicit free.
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
	
}
