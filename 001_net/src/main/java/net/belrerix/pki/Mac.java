/*
 * Computes a keyed message authentication code through a native handle. A constructor creates or
 * adopts the handle, update feeds data in any number of chunks, doFinal returns the code, and free
 * releases the handle. The algorithm and MAC length are read once at construction and cached, so
 * the getters never touch native code. computeMac runs the whole sequence and frees the handle on
 * every path. A finalizer frees any handle still held when the object is collected.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于计算Mac(消息验证码)
 */
public final class Mac implements Freeable {
	/**
	 * Native handle, where 0 means none or already freed; free and the finalizer test for this.
	 */
	private long hMac;
	private int algo, macLength;

	/** HMac-MD5 算法，计算MAC长度为128位 */
	public static final int HMAC_MD5 = (16 << 13);
	/** HMac-SHA1 算法，计算MAC长度为160位 */
	public static final int HMAC_SHA1 = (32 << 13);
	/** HMac-SHA224算法，计算MAC长度为224位 */
	public static final int HMAC_SHA224 = (48 << 13);
	/** HMac-SHA256算法，计算MAC长度为256位 */
	public static final int HMAC_SHA256 = (64 << 13);
	/** HMac-SHA384算法，计算MAC长度为384位 */
	public static final int HMAC_SHA384 = (80 << 13);
	/** HMac-SHA512算法，计算MAC长度为512位 */
	public static final int HMAC_SHA512 = (96 << 13);
	/** HMac-SM3 算法，计算MAC长度为256位。SM3算法计算的Mac值也为256位。 */
	public static final int HMAC_SM3 = (128 << 13);

    private final Logger logger;
	private static native long newMac(int algo, byte[] key);

	static native void freeMac(long hMac);

	private static native void update(long hMac, byte[] data, int offset,
			int length);

	private static native byte[] mac(long hMac);

	private static native int getMacLen(long hMac);

	/**
	 * Adopts a handle created elsewhere without checking it for 0. This object then owns it and
	 * frees it in free or on collection.
	 */
	Mac(long hMac, int algo) {
        logger = LoggerFactory.getLogger(this.getClass());

		this.hMac = hMac;
		this.algo = algo;
		this.macLength = getMacLen(hMac);
	}

	/**
	 * 构造函数
	 * 
	 * @param algorithm
	 *            Mac算法
	 * @param key
	 *            密钥
	 * @throws PkiException
	 *             调用失败抛此异常
	 */
	public Mac(final int algorithm, final byte[] key) throws PkiException {
        logger = LoggerFactory.getLogger(this.getClass());
        logger.debug("Enter Mac(int algo,byte[] key),algo={}", algorithm);
        this.hMac = newMac(algorithm, key);
		// newMac signals failure by returning 0, and throwing here stops an object with no handle
		// from being built.
		if (hMac == 0) {
            logger.debug("Leave Mac(int algo,byte[] key),newMac=0");
			throw new JniException("Create Mac Fail");
		}
		this.algo = algorithm;
		this.macLength = getMacLen(hMac);
        logger.debug("Leave Mac(int algo,byte[] key),hMac={}", hMac);
	}

	/** 释放Mac对象 */
	public void free() {
        logger.debug("Enter free()");
		// Zeroing the handle makes free idempotent, so an explicit free followed by the finalizer
		// releases the native object once. getAlgorithm reports -1 after that.
		if (hMac != 0) {
            logger.debug("hMac={}", hMac);
			freeMac(hMac);
			hMac = 0;
			algo = -1;
		}
        logger.debug("Leave free()");
	}

	/**
	 * 取Mac算法
	 * 
	 * @return Mac算法
	 */
	public int getAlgorithm() {
        logger.debug("Enter getAlgorithm(),hMac={}", hMac);
        logger.debug("Leave getAlgorithm(),return {}", algo);
		return algo;
	}

	/**
	 * 取Mac长度
	 * 
	 * @return Mac长度(位)
	 */
	public int getMacLength() {
        logger.debug("Enter getMacLength(),hMac={}", hMac);
        logger.debug("Leave getMacLength(),return {}", macLength);
		return macLength;
	}

	/**
	 * 更新要计算MAC的数据
	 * 
	 * @param data
	 *            数据
	 * @param offset
	 *            偏移量
	 * @param length
	 *            长度
	 * @throws PkiException
	 *             调用失败抛此异常
	 */
	public void update(byte[] data, int offset, int length) throws PkiException {
        logger.debug("Enter update(byte[]data,int offset,int length),hMac={},offset={},length={}", hMac, offset, length);
		update(hMac, data, offset, length);
        logger.debug("Level update(byte[]data,int offset,int length)");
	}

	/**
	 * 更新要计算MAC的数据
	 * 
	 * @param data
	 *            数据
	 * @throws PkiException
	 *             调用失败抛此异常
	 */
	public void update(byte[] data) throws PkiException {
		// A null data array fails with NullPointerException here, before native code is reached.
		update(data, 0, data.length);
	}

	/**
	 * 结束计算并取得Mac值
	 * 
	 * @return Mac值
	 * @throws PkiException
	 *             调用失败抛此异常
	 */
	public byte[] doFinal() throws PkiException {
        logger.debug("Enter doFinal(),hMac={}", hMac);
        byte[] d = mac(hMac);
        logger.debug("Leave doFinal()");
		return d;
	}

	/**
	 * 计算Mac值的快捷函数
	 * 
	 * @param algorithm
	 *            Mac算法
	 * @param key
	 *            密钥
	 * @param data
	 *            用于计算Mac的数据
	 * @return Mac值
	 * @throws PkiException
	 *             调用失败抛此异常
	 */
	public static byte[] computeMac(int algorithm, byte[] key, byte[] data)
			throws PkiException {
		Mac mac = null;
		// mac stays null when the constructor throws, hence the null check. Otherwise the handle
		// is freed even if update or doFinal throws.
		try {
			mac = new Mac(algorithm, key);
			mac.update(data);
			return mac.doFinal();
		} finally {
			if (mac != null)
				mac.free();
		}
	}

	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}

	static {
		// Loads the native library once, when the class is initialised, before any native method
		// above can be called.
		System.loadLibrary("BelrerixJCrypto");// 加载NetcaJCrypto库
	}
}
