/*
 * Wraps a native digest context held as the long handle hHash, which the JNI layer creates, feeds,
 * reads and frees. A caller builds a Hash for an algorithm constant, calls update any number of
 * times, reads the digest with doFinal, and then must call free to release the native context.
 * clone asks the native side for a second handle and adopts it through the package-private
 * constructor. computeHash bundles the whole sequence and frees the handle in a finally block.
 */
package net.belrerix.pki;

import net.belrerix.pki.global.IHash;

/**--------------------------------------------------
 * Hash运算
 *  
**--------------------------------------------------*/
public final class Hash implements Cloneable, Freeable,IHash{

	static {
		// The native library has to be loaded before any of the native methods below can be
		// called.
		Util.loadJNI();
	}

	private static native long newHash(int algo);

	static native void freeHash(long hHash);
	private static native void update(long hHash, byte []data, int offset, int length);

	@Override
	public void update(byte[] data, int offset, int length)
			throws PkiException {
		logger.debug("Enter update(byte[]data,int offset,int length),hHash={},offset={},length={}",new Object[]{this.hHash,offset,length});
		update(hHash, data, offset, length);
		logger.debug("Leave update(byte[]data,int offset,int length)");
	}
	
	private static native byte[] digest(long hHash);

	private static native int getHashLen(long hHash);

	private static native long dupHash(long hHash);
	
	/**
	 * Takes over a handle that already exists. If init throws, hHash is reset to 0, so this object
	 * will not free the handle; the caller keeps ownership and frees it instead, as clone does.
	 */
	Hash(long hHash, int algo)throws PkiException {
		this.hHash = hHash;
		this.algo = algo;
		boolean ok = false;
		try {
			init();
			ok = true;
		} finally {
			if (!ok) this.hHash = 0;
		}
	}
	/**
	 * Zero means no native context is held; free and finalize both rely on this.
	 */
	long hHash;
	private int algo;	
	
	/**
	 * Cached once by init, so getHashLength makes no native call.
	 */
	private int hashLen;

	private void init()throws PkiException{
		hashLen = getHashLen(hHash);
	}

	private final Logger logger = LoggerFactory.getLogger(Hash.class);
	
	public static final int MD5 = 0x00001000;
	public static final int SHA1 = 0x00002000;
	public static final int SHA224 = 0x00003000;
	public static final int SHA256 = 0x00004000;
	public static final int SHA384 = 0x00005000;
	public static final int SHA512 = 0x00006000;
	public static final int SM3 = 0x00007000;
	public static final int SHA512_224 = 0x00008000;
	public static final int SHA512_256 = 0x00009000;
	public static final int SHA3_224 = 0x0000A000;
	public static final int SHA3_256 = 0x0000B000;
	public static final int SHA3_384 = 0x0000C000;
	public static final int SHA3_512 = 0x0000D000;
	
	/**
	 * 选择Hash算法
	 * @param algo
	 *            int:Hash.MD5 这些定义 MD5,SHA1...
	 * @throws PkiException  
	 * 
	 * 
	 */
	public Hash(int algo) throws PkiException {
		logger.debug("Enter Hash(int algo),algo={}", algo);
		// A return of 0 means the native side could not create the context, so an exception is
		// thrown before init runs.
		hHash = newHash(algo);
		if (hHash == 0) {
			logger.debug("Leave Hash(int algo),newHash=0");
			throw new JniException("Create Hash Fail");
		}
		init();

		this.algo = algo;
		logger.debug("Leave Hash(int algo),hHash={}", hHash);
	}

	/* *******************************************************
	 * 
	 * 释放hash
	 * @fn void free()
	 * @see net.belrerix.pki.Freeable#free()
	 ********************************************************* */

	@Override
	public void free() {
		logger.debug("Enter free()");
		// The zero check makes free idempotent: a second call, or finalize after an explicit free,
		// does nothing.
		if (hHash !=0) {
			logger.debug("hHash={}", hHash);
			freeHash(hHash);
			hHash = 0;
		}
		logger.debug("Leave free()");
	}

	/* *******************************************************
	 * 
	 * 获取摘要算法类型 取值有: MD5,SHA1之类
	 * @fn int getAlgorithm()
	 ********************************************************* */
	
	public int getAlgorithm() {
		logger.debug("Enter getAlgorithm(),hHash={}", hHash);
		logger.debug("Leave getAlgorithm(),return {}", algo);
		return algo;
	}

	/* *******************************************************
	 * 
	 * 获取摘要长度
	 * @fn int getHashLength()
	 ********************************************************* */

	public int getHashLength() {
		logger.debug("Enter getHashLength(),hHash={}", hHash);
		logger.debug("Leave getHashLength(),return {}", hashLen);
		return hashLen;
	}

	public void update(byte[] data)
			throws PkiException {
		// Hashes the whole array. A null array throws a NullPointerException at data.length.
		update(data,0,data.length);
	}
	/* *******************************************************
	 * 
	 * 最终摘要操作，获取摘要数据
	 * @fn byte[] doFinal()
	 * 
	 ********************************************************* */

	@Override
	public byte[] doFinal()  throws PkiException{
		logger.debug("Enter doFinal(),hHash={}", hHash);
		byte[] hash = digest(hHash);
		logger.debug("Leave doFinal()");
		return hash;
	}


	/* *******************************************************
	 * 
	 * 复制当前摘要状态，生成新的Hash对象
	 * @fn Object clone()
	 * @see java.lang.Object#clone()
	 ********************************************************* */

	public Object clone() throws CloneNotSupportedException {
		logger.debug("Enter clone(),hHash={}", this.hHash);
		// The new handle belongs to the clone, which is independent of this object's handle.
		long hHash = dupHash(this.hHash);
		if (hHash == 0) {
			logger.error("Leave clone(),dupHash fail");
			throw new CloneNotSupportedException("dupHash fail");
		}
		try {
			Hash h = new Hash(hHash, this.algo);
			logger.debug("Leave clone(),new hHash={}", hHash);
			return h;
		} catch (Exception e) {
			logger.error("Leave clone(),new Hash fail", e);
			// The constructor zeroed its own field when it failed, so this is the only place the
			// new handle is freed.
			freeHash(hHash);
			throw new CloneNotSupportedException("new Hash fail");
		}
	}
	
	/**
	 * For example, computeHash(Hash.SHA256, data) creates a context, hashes every byte of data,
	 * and returns the digest. The handle is freed even when update or doFinal throws.
	 */
	public static byte[] computeHash(int algo, byte[] src) throws PkiException {
		Hash h = null;
		try {
			h = new Hash(algo);
			h.update(src);
			return h.doFinal();
		} finally {
			if (h != null) h.free();
		}
	}

	protected void finalize() throws Throwable {
		try{
			// Synchronized on this, so the release during finalization runs while holding the
			// object's monitor.
			synchronized(this){
				free();
			}
		}finally{
			super.finalize();
		}
	}
}
