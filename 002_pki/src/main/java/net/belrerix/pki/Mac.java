/*
 * Wraps a native MAC context handle. The constructors create it in one of three ways: by algorithm
 * and key, as a ZUC MAC with its extra parameters, or as a GMAC with tag length, IV and AAD.
 * update feeds data to the handle and doFinal returns the tag. free releases the handle, and
 * finalize calls free as a fallback. computeMac runs the whole create, update, finish and free
 * sequence for one buffer.
 */
package net.belrerix.pki;

public final class Mac implements Freeable {
	static {
		// The native library must be loaded before any native method below is called.
		Util.loadJNI();
	}

	private native static long newMac(int algo, byte[] key);

	native static void freeMac(long hMac);

	private native static void update(long hMac, byte[] data, int offset,
			int length);

	private native static byte[] mac(long hMac);

	private native static int getMacLen(long hMac);

	private native static long newZUCMac(byte[] key,int count,int bearer,int direction,int unusedBits);
	
	private native static long newGmac(int algo, byte[] key, int tLen, byte[] iv, byte[] aad);
	
	/**
	 * Native context handle; 0 means no context, either after a failed create or after free.
	 */
	private long hMac;

	private int algo;

	/**
	 * Read once from the native side at construction, not recomputed.
	 */
	private int macLength;

	/**
	 * Algorithm identifiers passed unchanged to the native layer and returned by getAlgorithm.
	 */
	public static final int HMAC_MD5 = 131072;

	public static final int HMAC_SHA1 = 262144;

	public static final int HMAC_SHA224 = 393216;

	public static final int HMAC_SHA256 = 524288;

	public static final int HMAC_SHA384 = 655360;

	public static final int HMAC_SHA512 = 786432;

	public static final int HMAC_SM3 = 1048576;

	public static final int HMAC_SHA512_224 = 1310720;

	public static final int HMAC_SHA512_256 = 1572864;

	public static final int HMAC_SHA3_224 = 2359296;

	public static final int HMAC_SHA3_256 = 2621440;

	public static final int HMAC_SHA3_384 = 2752512;

	public static final int HMAC_SHA3_512 = 2883584;
	
	public static final int ZUC_MAC = 0x1A0000;
	
	public static final int AES_CMAC = 0x1C0000;
	
	public static final int TDES_CMAC = 0x1E0000;
	
	public static final int SM4_CMAC = 0x200000;
	
	public static final int AES_GMAC = 0x220000;

	private final Logger logger = LoggerFactory.getLogger(Mac.class);

	/**
	 * Adopts an existing native handle without checking it for 0.
	 */
	Mac(long hMac, int algo) {
		this.hMac = hMac;
		this.algo = algo;
		macLength = getMacLen(hMac);
	}

	public Mac(int algo, byte[] key) throws PkiException {
		logger.debug("Enter Mac(int algo,byte[] key),algo={}", new Integer(algo));
		hMac = newMac(algo, key);
		// A zero handle signals that the native create failed.
		if (hMac == 0) {
			logger.debug("Leave Mac(int algo,byte[] key),newMac=0");
			throw new JniException("Create Mac Fail");
		} else {
			this.algo = algo;
			macLength = getMacLen(hMac);
			logger.debug("Leave Mac(int algo,byte[] key),hMac={}", new Long(hMac));
		}
	}
	
	private Mac(byte[] key,int count,int bearer,int direction,int unusedBits) throws PkiException{
		logger.debug("Enter Mac(byte[] key,int count,int bearer,int direction,int unusedBits),count={},bearer={},direction={},unusedbits={}",new Object[]{new Integer(count),new Integer(bearer),new Integer(direction),new Integer(unusedBits)});
		hMac = newZUCMac(key,count,bearer,direction,unusedBits);
		if (hMac == 0) {
			logger.debug("Leave Mac(byte[] key,int count,int bearer,int direction,int unusedbits),newZUCMac=0");
			throw new JniException("Create Mac Fail");
		} else {
			this.algo = ZUC_MAC;
			macLength = getMacLen(hMac);
			logger.debug("Leave Mac(byte[] key,int count,int bearer,int direction,int unusedbits),hMac={}", new Long(hMac));
		}
	}
	public static Mac createZUCMac(byte[] key,int count,int bearer,int direction,int unusedBits) throws PkiException {
		return new Mac(key,count,bearer,direction,unusedBits);
	}
	private Mac(int algo, byte[] key, int tLen, byte[] iv, byte[] aad) throws PkiException {
		logger.debug("Enter Mac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),algo={},tLen={}", new Integer(algo),new Integer(tLen));
		hMac = newGmac(algo,key,tLen,iv,aad);
		if (hMac == 0) {
			logger.debug("Leave Mac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),newGmac=0");
			throw new JniException("Create Mac Fail");
		} else {
			macLength = getMacLen(hMac);
			logger.debug("Leave Mac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),hMac={}", new Long(hMac));
		}
	}
	public static Mac createGmac(int algo, byte[] key, int tLen, byte[] iv, byte[] aad) throws PkiException {
		return new Mac(algo,key,tLen,iv,aad);
	}
	/**
	 * Repeated calls do nothing once hMac is 0; algo becomes -1 but macLength keeps its value.
	 */
	public void free() {
		logger.debug("Enter free()");
		if (hMac != 0) {
			logger.debug("hMac={}", new Long(hMac));
			freeMac(hMac);
			hMac = 0;
			algo = -1;
		}
		logger.debug("Leave free()");
	}

	public int getAlgorithm() {
		logger.debug("Enter getAlgorithm(),hMac={}", new Long(hMac));
		logger.debug("Leave getAlgorithm(),return {}", new Integer(algo));
		return algo;
	}

	public int getMacLength() {
		logger.debug("Enter getMacLength(),hMac={}", new Long(hMac));
		logger.debug("Leave getMacLength(),return {}", new Integer(macLength));
		return macLength;
	}

	public void update(byte[] data, int offset, int length) throws PkiException {
		logger.debug("Enter update(byte[]data,int offset,int length),hMac={},offset={},length={}", new Object[] {
				new Long(hMac), new Integer(offset), new Integer(length) });
		update(hMac, data, offset, length);
		logger.debug("Level update(byte[]data,int offset,int length)");
	}

	public void update(byte[] data) throws PkiException {
		// Passes the whole array; a null data throws NullPointerException here.
		update(data, 0, data.length);
	}

	public byte[] doFinal() throws PkiException {
		logger.debug("Enter doFinal(),hMac={}", new Long(hMac));
		byte[] rtn = mac(hMac);
		logger.debug("Leave doFinal()");
		return rtn;
	}

	public static byte[] computeMac(int algo, byte[] key, byte[] data)
			throws PkiException {
		Mac mac = null;
		// If the constructor throws, mac stays null and there is nothing to free.
		try {
			mac = new Mac(algo, key);
			mac.update(data);
			return mac.doFinal();
		} finally {
			if (mac != null) {
				mac.free();
			}
		}
	}

	/**
	 * Because free zeroes hMac, an earlier explicit free makes this a no-op.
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
}
