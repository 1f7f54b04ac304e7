/*
 * Wraps a native enveloped-data handle used either to build envelopes for recipient certificates
 * or to open them, in one call or as an init, update, final sequence. Before decrypting, the
 * caller supplies key material through decrypt certificates, stores, a password, a raw key, a
 * device or a callback object. The callback object is consulted first when the decrypt certificate
 * is asked for. Owned resources are released only when the reference count reaches zero: the
 * handle, cloned certificates, a duplicated device and any callback object created internally.
 * After successful operations, the associated device's time, and on decryption the matching pooled
 * key pairs' time, are refreshed.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数字信封类
 */
public final class EnvelopedData implements Freeable {
	/**
	 * Native对象句柄
	 */
	long hEnvelopedData = 0;
	/**
	 * Clones of decrypt certificates whose key pair is in a pool; owned here, freed in free(), and
	 * matched in updateKeyPairTime.
	 */
	private ArrayList<Certificate> certList = new ArrayList<Certificate>();
	/**
	 * Duplicate of a pooled Device set through setDevice(Device); owned here, so it is freed when
	 * replaced and in free().
	 */
	private Device device = null;
	/**
	 * Starts at 1 for the creator; each addRef needs one matching free before native resources are
	 * released.
	 */
	private AtomicInteger refCount = new AtomicInteger(1);
	/**
	 * Callback registered with the native handle; getDecryptCertificate asks it first, and its
	 * error message can replace a decrypt exception.
	 */
	private IEnvelopedDataDecryptKey decryptKeyObj = null;
	/**
	 * True only when this object created decryptKeyObj through setDevice(GeneralDevice) or
	 * setDevice(List); a caller-supplied object is never freed here.
	 */
	private boolean canFreeDecryptKeyObj = false;

	/**
	 * DES-CBC算法
	 */
	public static final int DESCBC = 1;
	/**
	 * RC2-CBC算法
	 */
	public static final int RC2CBC = 2;
	/**
	 * 3DES-CBC算法
	 */
	public static final int TDESCBC = 3;
	/**
	 * AES128-CBC算法
	 */
	public static final int AES128CBC = 4;
	/**
	 * AES192-CBC算法
	 */
	public static final int AES192CBC = 5;
	/**
	 * AES256-CBC算法
	 */
	public static final int AES256CBC = 6;
	/**
	 * SSF33-CBC算法
	 */
	public static final int SSF33CBC = 7;
	/**
	 * SM1-CBC算法
	 */
	public static final int SM1CBC = 8;
	/**
	 * SMS4-CBC算法
	 */
	public static final int SMS4CBC = 9;
	/**
	 * SM4-CBC算法等同于SMS4-CBC
	 */
	public static final int SM4CBC = 9;
	/**
	 * RC4算法
	 */
	public static final int RC4 = 10;

	/**
	 * 加密算法;整型;取值参见加密算法选项定义
	 */
	public static final int ATTRIBUTE_ENC_ALGORITHM = 1;
	/**
	 * 是否有ContentInfo头 ;整型；值0表示没有ContentInfo头；值1表示有ContentInfo头
	 */
	public static final int ATTRIBUTE_HAS_CONTENT_INFO = 2;
	/**
	 * 是否使用SM2 的Q7算法
	 * <p>
	 * 整型；值1表示使用Q7算法；值0表示不用Q7算法
	 */
	public static final int ATTRIBUTE_USE_SM2_Q7 = 3;
	/**
	 * 是否使用RFC3278
	 * <p>
	 * 整型；值1表示使用RFC3278加密算法；值0表示不用RFC3278加密算法
	 */
	public static final int ATTRIBUTE_USE_RFC3278 = 5;
	/**
	 * RFC3278的UKM
	 */
	public static final int ATTRIBUTE_USE_UKM = 6;
	/**
	 * 是否解密，值为1，则不解密
	 */
	public static final int ATTRIBUTE_DONT_DECRYPT = 7;
	/**
	 * 创建EnvelopedData时是否带有AES Param
	 * <p>
	 * 值为0,表示不设置；
	 * <p>
	 * 值为1，表示设置；
	 */
	public static final int ATTRIBUTE_AESWRAP_HAS_PARAM = 8;
	/**
	 * 创建EnvelopedData时是否带有RSA-OAEP Param
	 * <p>
	 * 值为0,表示不设置；
	 * <p>
	 * 值为1，表示设置；
	 */
	public static final int ATTRIBUTE_RSA_OAEP_PARAM = 9;
	/**
	 * 是否使用SM4国密算法oid，取值0或1
	 */
	public static final int ATTRIBUTE_USE_GMSM4_OID = 10;

	private final Logger logger = LoggerFactory.getLogger(EnvelopedData.class);

	static {
		// The native library must be loaded before any native method below is invoked, so it is
		// done once at class initialization.
		Util.loadJNI();
	}

	private static native long newEnvelopedData(boolean enc);

	static native void freeEnvelopedData(long hEnvelopedData);

	private static native void setEncryptAlgorithm(long hEnvelopedData, int encryptAlgorithm);

	private static native int getEncryptAlgorithm(long hEnvelopedData);

	private static native void addCertificate(long hEnvelopedData, long hCert, boolean useSubsetKeyIdentifier);

	private static native void setNoContentInfo(long hEnvelopedData);

	private static native byte[] encrypt(long hEnvelopedData, byte[] data, int offset, int length);

	private static native byte[] encryptInit(long hEnvelopedData);

	private static native byte[] encryptUpdate(long hEnvelopedData, byte[] data, int offset, int length);

	private static native byte[] encryptFinal(long hEnvelopedData);

	private static native void addDecryptCertificate(long hEnvelopedData, long hCert);

	private static native void addStore(long hEnvelopedData, long hStore);

	/**
	 * The decrypt natives report failure by throwing PkiException, which the public wrappers pass
	 * to throwDecryptKeyFailException.
	 */
	private static native byte[] decrypt(long hEnvelopedData, byte[] env, int offset, int length) throws PkiException;

	private static native void decryptInit(long hEnvelopedData);

	private static native byte[] decryptUpdate(long hEnvelopedData, byte[] env, int offset, int length)
			throws PkiException;

	private static native void decryptFinal(long hEnvelopedData);

	private static native boolean setPwd(long hEnvelopedData, byte[] pwd);

	private static native long getDecryptCertificate(long hEnvelopedData);

	private static native boolean isContentInfo(long hEnvelopedData);

	private static native void setDevice(long hEnvelopedData, long hDevice);

	private static native void setKey(long hEnvelopedData, byte[] key);

	private static native long encryptToStream(long hEnvelopedData, long hMem);

	/**
	 * atrrId takes one of the ATTRIBUTE_ constants above, with the value range given in its
	 * description.
	 */
	private static native void setIntegerAttribute(long hEnvelopedData, int atrrId, int value);

	private static native byte[] getRecipientInfosEncode(long hEnvelopedData);

	private static native long newEnvelopedDataDecryptHandle();

	private static native void decryptPostCheck(long hEnvelopedData);

	private static native long newEnvelopedDataEncryptHandle();

	private static native void setDecryptCert(long hCert);

	/**
	 * The native side keeps the callback and calls it during decryption to obtain the key.
	 */
	private static native void setDecryptKeyCallback(long hEnvelopedData, IEnvelopedDataDecryptKey callback);

	/**
	 * 构造函数
	 * 
	 * @param enc
	 *            是否生成解密对象。生成加密数据信封时，enc参数为false；生成解密数据信封时，enc参数为true
	 * @exception PkiException
	 */
	public EnvelopedData(boolean enc) throws PkiException {
		logger.debug("Enter EnvelopedData (boolean enc),enc={}", new Boolean(enc));
		// The native call returns 0 on failure, so the public constructor throws rather than
		// leaving an object with no handle.
		this.hEnvelopedData = newEnvelopedData(enc);
		if (this.hEnvelopedData == 0) {
			logger.debug("Leave EnvelopedData (boolean enc),newEnvelopedData return 0");
			throw new JniException("New EnvelopedData Fail");
		}
		logger.debug("Leave EnvelopedData (boolean enc),hEnvelopedData={}", new Long(hEnvelopedData));
	}

	/**
	 * Adopts an existing handle without checking it; the static factories below check for 0 before
	 * calling this.
	 */
	EnvelopedData(long hEnvelopedData) {
		this.hEnvelopedData = hEnvelopedData;
	}

	public void free() {
		logger.debug("Enter free()");
		// Only the last holder releases anything: after one addRef the count is 2, the first free
		// leaves 1 and returns, and the second reaches 0 and runs the release below.
		int i = refCount.decrementAndGet();
		logger.debug("refCount={}", new Integer(i));
		if (i != 0) {
			logger.debug("Leave free()");
			return;
		}

		if (hEnvelopedData != 0) {
			logger.debug("hEnvelopedData={}", new Long(hEnvelopedData));
			freeEnvelopedData(hEnvelopedData);
			this.hEnvelopedData = 0;
		}
		// These certificates were cloned in addDecryptCertificate, so this object owns and frees
		// them.
		for (i = 0; i < certList.size(); i++) {
			certList.get(i).free();
		}
		certList.clear();
		if (device != null) {
			device.free();
			device = null;
		}

		// A callback passed in by the caller is only dropped, not freed, because the flag is false
		// for it.
		if (canFreeDecryptKeyObj) {
			if (decryptKeyObj instanceof Freeable) {
				((Freeable) decryptKeyObj).free();
			}
			decryptKeyObj = null;
		}
		logger.debug("Leave free()");
	}

	/**
	 * Lets other code in the package share this instance; each call must be balanced by one
	 * free().
	 */
	void addRef() {
		refCount.addAndGet(1);
	}

	/**
	 * 设置加密算法
	 * 
	 * @param algo
	 *            算法
	 * @exception PkiException
	 */
	public void setEncryptAlgorithm(int algo) throws PkiException {
		logger.debug("Enter setEncryptAlgorithm(int algo),hEnvelopedData={},algo={}", new Long(hEnvelopedData), new Integer(algo));
		setEncryptAlgorithm(hEnvelopedData, algo);
		logger.debug("Leave setEncryptAlgorithm(int algo)");
	}

	/**
	 * 获取加密算法
	 * 
	 * @return 算法
	 */
	public int getEncryptAlgorithm() {
		logger.debug("Enter getEncryptAlgorithm(),hEnvelopedData={}", new Long(hEnvelopedData));
		int i = getEncryptAlgorithm(hEnvelopedData);
		logger.debug("Leave getEncryptAlgorithm(),return {}", new Integer(i));
		return i;
	}

	/**
	 * 添加接收方证书
	 * 
	 * @param cert
	 *            接收方证书
	 * @param useSubjectKeyIdentifier
	 *            使用证书中的扩展域subject key identifier，也就是证书里的公钥ID作为接收者公钥ID
	 * @exception PkiException
	 */
	public void addCertificate(Certificate cert, boolean useSubjectKeyIdentifier) throws PkiException {
		logger.debug("Enter addCertificate(Certificate cert,boolean useKeyId),hEnvelopedData={},useKeyId={}", new Long(hEnvelopedData), new Boolean(useSubjectKeyIdentifier));
		if (cert != null) {
			cert.log(logger);
		}
		// cert must be non-null: the check above only guards logging, and reading cert.hCert here
		// dereferences it.
		addCertificate(hEnvelopedData, cert.hCert, useSubjectKeyIdentifier);
		logger.debug("Leave addCertificate(Certificate cert,boolean useKeyId),hCert={}", new Long(cert.hCert));
	}

	/**
	 * 指定数字信封ContentInfo头
	 * 
	 * @exception PkiException
	 */
	public void setNoContentInfo() throws PkiException {
		logger.debug("Enter setNoContentInfo(),hEnvelopedData={}", new Long(hEnvelopedData));
		setNoContentInfo(hEnvelopedData);
		logger.debug("Leave setNoContentInfo()");
	}

	/**
	 * 生成数字信封
	 * 
	 * @param plain
	 *            待加密的原文
	 * @return 生成的数字信封
	 * @exception PkiException
	 */
	public byte[] encrypt(byte[] plain) throws PkiException {
		// Encrypts the whole array; a null plain fails on plain.length before any native call.
		return this.encrypt(plain, 0, plain.length);
	}

	/**
	 * 生成数字信封
	 * 
	 * @param plain
	 *            待加密的原文
	 * @param offset
	 *            起始位置
	 * @param length
	 *            长度
	 * @return 生成的数字信封
	 * @exception PkiException
	 */
	public byte[] encrypt(byte[] plain, int offset, int length) throws PkiException {
		logger.debug("Enter encrypt(byte[] data,int offset,int length),hEnvelopedData={},offset={},length={}", new Object[] { new Long(hEnvelopedData), new Integer(offset), new Integer(length) });
		byte[] tmp = encrypt(hEnvelopedData, plain, offset, length);
		// The device time is touched only after the native call returns; if it throws, the time is
		// left unchanged.
		if (this.device != null) {
			this.device.updateTime();
		}
		logger.debug("Leave encrypt(byte[] data,int offset,int length)");
		return tmp;
	}

	/**
	 * 生成数字信封,此方法不推荐使用，请改用encrypt(byte[] plain);
	 * 
	 * @param is
	 *            待加密的原文流
	 * @return 生成的数字信封
	 * @exception IOException
	 *                和PkiException
	 */
	@Deprecated
	public InputStream encryptToStream(InputStream is) throws PkiException, IOException {
		logger.debug("Enter encryptToStream(InputStream stream),hEnvelopedData={}", new Long(hEnvelopedData));
		long hMem = 0;
		// The source stream is read into native memory first; the finally releases the result
		// buffer and closes that input whether or not encryption succeeds, and the returned stream
		// is built from hMem before that release.
		MemoryInputStream in = new MemoryInputStream(is);
		try {
			hMem = encryptToStream(hEnvelopedData, in.buffer());
			MemoryInputStream tmp = new MemoryInputStream(hMem);
			logger.debug("Leave encryptToStream(InputStream stream)");
			return tmp;
		} finally {
			if (hMem != 0) {
				Util.freeBuffer(hMem);
			}
			in.close();
		}
	}

	/**
	 * 分块加密初始化函数
	 * 
	 * @return 分组加密为多组时，返回其中的第一组加密数据；其他情况下，返回null
	 * @exception PkiException
	 */
	public byte[] encryptInit() throws PkiException {
		logger.debug("Enter encryptInit(),hEnvelopedData={}", new Long(hEnvelopedData));
		// Streaming encryption runs encryptInit once, then encryptUpdate for each chunk, then
		// encryptFinal; each returned piece, when not null, is part of the envelope in that order.
		byte[] b = encryptInit(hEnvelopedData);
		logger.debug("Leave encryptInit()");
		return b;
	}

	/**
	 * 分块加密数据处理函数
	 * 
	 * @param plain
	 *            待加密的原文
	 * @return 加密结果
	 * @exception PkiException
	 */
	public byte[] encryptUpdate(byte[] plain) throws PkiException {
		return this.encryptUpdate(plain, 0, plain.length);
	}

	/**
	 * 分块加密数据处理函数
	 * 
	 * @param plain
	 *            待加密的原文
	 * @param offset
	 *            起始位置
	 * @param length
	 *            长度
	 * @return 加密结果
	 * @exception PkiException
	 */
	public byte[] encryptUpdate(byte[] plain, int offset, int length) throws PkiException {
		logger.debug("Enter encryptUpdate(byte[] data,int offset,int length),hEnvelopedData={},offset={},length={}", new Object[] { new Long(hEnvelopedData), new Integer(offset), new Integer(length) });
		byte[] b = encryptUpdate(hEnvelopedData, plain, offset, length);
		logger.debug("Leave encryptUpdate(byte[] data,int offset,int length)");
		return b;
	}

	/**
	 * 分块加密数据处理函数
	 * 
	 * @return 分组加密为多组时，返回其中的最后一组加密数据；其他情况下，返回null
	 * @exception PkiException
	 */
	public byte[] encryptFinal() throws PkiException {
		logger.debug("Enter encryptFinal(),hEnvelopedData={}", new Long(hEnvelopedData));
		byte[] b = encryptFinal(hEnvelopedData);
		// In streaming mode the device time is refreshed here only, not on each update.
		if (this.device != null) {
			this.device.updateTime();
		}
		logger.debug("Leave encryptFinal()");
		return b;
	}

	/**
	 * 添加解密接收方证书
	 * 
	 * @param cert
	 *            证书
	 * @exception PkiException
	 */
	public void addDecryptCertificate(Certificate cert) throws PkiException {
		logger.debug("Enter addDecryptCertificate(Certificate cert),hEnvelopedData={}", new Long(hEnvelopedData));
		if (cert != null) {
			cert.log(logger);
		}
		// Registered natively first; a Java-side clone is kept only when the key pair belongs to a
		// pool, so updateKeyPairTime can refresh that key pair after decryption.
		addDecryptCertificate(hEnvelopedData, cert.hCert);
		if (cert.keypair != null && cert.keypair.isInPool()) {
			try {
				// If cloning fails the certificate still works for decryption but its key pair
				// time is never refreshed.
				this.certList.add((Certificate) cert.clone());
			} catch (CloneNotSupportedException e1) {
				// 克隆失败时不记录该证书
			}
		}
		logger.debug("Leave addDecryptCertificate(Certificate cert),hCert={}", new Long(cert.hCert));
	}

	/** 添加证书库，从中查找接收者证书对应的私钥信息 */
	public void addStore(CertStore store) throws PkiException {
		logger.debug("Enter addStore(CertStore store),hEnvelopedData={},hStore={}", new Long(hEnvelopedData), new Long(store.hStore));
		// The native side searches this store for the private key matching a recipient.
		addStore(hEnvelopedData, store.hStore);
		logger.debug("Leave addStore(CertStore store)");
	}

	/**
	 * 解密数字信封
	 * 
	 * @param env
	 *            数字信封
	 * @return 解密结果
	 * @exception PkiException
	 */
	public byte[] decrypt(byte[] env) throws PkiException {
		return this.decrypt(env, 0, env.length);
	}

	/**
	 * Always throws: when the last native error is -38 and the callback object can report
	 * messages, its message replaces the exception; otherwise the original exception is rethrown.
	 */
	private void throwDecryptKeyFailException(PkiException e) throws PkiException {
		if (Util.getLastError() == -38 && (decryptKeyObj instanceof IGetErrorMessage)) {
			String errMsg = ((IGetErrorMessage) decryptKeyObj).getErrorMessage();
			logger.error("errMsg:" + errMsg);
			throw new PkiException(errMsg);
		}
		throw e;
	}

	/**
	 * 解密数字信封
	 * 
	 * @param env
	 *            数字信封
	 * @param offset
	 *            起始位置
	 * @param length
	 *            长度
	 * @return 解密结果
	 * @exception PkiException
	 */
	public byte[] decrypt(byte[] env, int offset, int length) throws PkiException {
		logger.debug("Enter decrypt(byte[] env,int offset,int length),hEnvelopedData={},offset={},length={}", new Object[] { new Long(hEnvelopedData), new Integer(offset), new Integer(length) });
		byte[] tmp = null;
		try {
			tmp = decrypt(hEnvelopedData, env, offset, length);
		} catch (PkiException e) {
			logger.error("decrypt(byte[] env,int offset,int length) throw exception", e);
			logger.debug("Leave decrypt(byte[] env,int offset,int length)");
			// Because the helper always throws, the steps below run only after a successful
			// decrypt.
			this.throwDecryptKeyFailException(e);
		}
		// Key pair times are refreshed before the device time, and only on success.
		updateKeyPairTime();
		if (this.device != null) {
			device.updateTime();
		}
		logger.debug("Leave decrypt(byte[] env,int offset,int length)");
		return tmp;
	}

	/**
	 * 分块解密初始化函数
	 * 
	 * @exception PkiException
	 */
	public void decryptInit() throws PkiException {
		logger.debug("Enter decryptInit(),hEnvelopedData={}", new Long(hEnvelopedData));
		// Streaming decryption runs decryptInit, then decryptUpdate per chunk, then decryptFinal;
		// decryptPostCheck is the extra check after block decryption.
		decryptInit(hEnvelopedData);
		logger.debug("Leave decryptInit()");
	}

	/**
	 * 分块解密数据处理函数
	 * 
	 * @param env
	 *            数字信封
	 * @return 解密结果
	 * @exception PkiException
	 */
	public byte[] decryptUpdate(byte[] env) throws PkiException {
		return this.decryptUpdate(env, 0, env.length);
	}

	/**
	 * 分块解密数据处理函数
	 * 
	 * @param env
	 *            数字信封
	 * @param offset
	 *            起始位置
	 * @param length
	 *            长度
	 * @return 解密结果
	 * @exception PkiException
	 */
	public byte[] decryptUpdate(byte[] env, int offset, int length) throws PkiException {
		logger.debug("Enter decryptUpdate(byte[] env,int offset,int length),hEnvelopedData={},offset={},length={}", new Object[] { new Long(hEnvelopedData), new Integer(offset), new Integer(length) });
		byte[] tmp = null;
		try {
			tmp = decryptUpdate(hEnvelopedData, env, offset, length);
		} catch (PkiException e) {
			logger.error("decryptUpdate(byte[] env,int offset,int length) throw exception", e);
			logger.debug("Leave decryptUpdate(byte[] env,int offset,int length)");
			// A failed chunk leaves the streaming state as the native side left it; the exception
			// is rethrown with the same message rewrite as decrypt.
			this.throwDecryptKeyFailException(e);
		}

		logger.debug("Leave decryptUpdate(byte[] env,int offset,int length)");
		return tmp;
	}

	/**
	 * 分块解密数据处理完结函数
	 * 
	 * @exception PkiException
	 */
	public void decryptFinal() throws PkiException {
		logger.debug("Enter decryptFinal(),hEnvelopedData={}", new Long(hEnvelopedData));
		decryptFinal(hEnvelopedData);
		// As with encryption, times are refreshed only at the end of a streaming decryption, not
		// per chunk.
		updateKeyPairTime();
		if (this.device != null) {
			device.updateTime();
		}
		logger.debug("Leave decryptFinal()");
	}

	/**
	 * 设置口令
	 * 
	 * @param pwd
	 *            口令
	 * @return 设置成功返回true
	 */
	public boolean setPwd(String pwd) {
		logger.debug("Enter setPwd(String pwd),hEnvelopedData={}", new Long(hEnvelopedData));
		byte[] pwdByte;
		try {
			// Encoded as UTF-8 bytes; a null pwd throws NullPointerException here, which the catch
			// turns into a false return.
			pwdByte = pwd.getBytes("UTF-8");
		} catch (Exception e) {
			logger.warn("setPwd(String pwd) catch exception", e);
			logger.debug("Leave setPwd(String pwd),return false");
			return false;
		}
		boolean ret = setPwd(hEnvelopedData, pwdByte);
		logger.debug("Leave setPwd(String pwd),return {}", new Boolean(ret));
		return ret;
	}

	/**
	 * 直接设置解密密钥
	 * 
	 * @param key
	 *            解密密钥
	 * @exception PkiException
	 */
	public void setKey(byte[] key) throws PkiException {
		logger.debug("Enter void setKey(byte[] key),hEnvelopedData={}", new Long(hEnvelopedData));
		setKey(hEnvelopedData, key);
		logger.debug("Leave void setKey(byte[] key)");
	}

	/**
	 * 将Device与EnvelopedData对象关联起来，当使用EnvelopedData对象进行需要Device对象的操作时会引起该Device对象发生相应的改变
	 * 
	 * @param device
	 *            Device对象
	 * @exception PkiException
	 */
	public void setDevice(Device device) throws PkiException {
		logger.debug("Enter setDevice(Device device),hEnvelopedData={}", new Long(hEnvelopedData));
		if (device != null) {
			device.log(logger, true);
		}
		// device must be non-null: the check above only guards logging, and device.hDevice is read
		// here.
		setDevice(hEnvelopedData, device.hDevice);
		// Only a pooled device is kept: the previous one is freed and a duplicate is stored so
		// free() can release it; for a device outside a pool only the native side is told, and any
		// previously kept device stays.
		if (device.isInPool()) {
			if (this.device != null) {
				this.device.free();
			}
			this.device = device.dup();
		}
		logger.debug("Leave setDevice(Device device),hDevice={}", new Long(device.hDevice));
	}

	/**
	 * 设置解密设备
	 * 
	 * @param gd
	 *            设备
	 * @exception PkiException
	 */
	public void setDevice(GeneralDevice gd) throws PkiException {
		// The device supplies a new decrypt-key object; if registering it fails, it is freed
		// before rethrowing because nothing else holds it.
		IEnvelopedDataDecryptKey tmp = gd.getEnvelopedDataDecryptKeyObject();
		try {
			setDecryptKeyObject(tmp);
		} catch (PkiException e) {
			if (tmp instanceof Freeable) {
				((Freeable) tmp).free();
			}
			throw e;
		}
		// Must come after setDecryptKeyObject, which resets the flag to false; this marks the
		// created object as owned here.
		canFreeDecryptKeyObj = true;
	}

	/**
	 * 设置解密设备列表
	 * 
	 * @param deviceList
	 *            设备列表
	 * @exception PkiException
	 */
	public void setDevice(List<GeneralDevice> deviceList) throws PkiException {
		// An empty list is rejected before any wrapper is built; a null list throws
		// NullPointerException here.
		if (deviceList.size() == 0) {
			throw new PkiException("no device");
		}

		DecryptKeyFromDeviceList tmp = new DecryptKeyFromDeviceList(deviceList);
		try {
			setDecryptKeyObject(tmp);
		} catch (PkiException e) {
			if (tmp instanceof Freeable) {
				((Freeable) tmp).free();
			}
			throw e;
		}
		canFreeDecryptKeyObj = true;
	}

	/**
	 * 获取用于解数字信封的证书
	 * 
	 * @return 用于解数字信封的证书
	 */
	public Certificate getDecryptCertificate() {
		logger.debug("Enter getDecryptCertificate(),hEnvelopedData={}", new Long(hEnvelopedData));
		// The callback object is asked first; a null result or an exception falls through to the
		// native lookup below.
		if (decryptKeyObj != null) {
			try {
				Certificate cert = decryptKeyObj.getDecryptCertificate();
				if (cert != null) {
					logger.debug("Leave getDecryptCertificate(),hCert={}", new Long(cert.hCert));
					cert.log(logger);
					return cert;
				}
			} catch (Exception e) {
				logger.warn("decryptKeyObj.getDecryptCertificate catch exception", e);
			}
		}

		// 0 means no decrypt certificate is known, giving null; otherwise the handle is wrapped,
		// and callers free the result, as updateKeyPairTime does.
		long hCert = getDecryptCertificate(hEnvelopedData);
		if (hCert == 0) {
			logger.debug("Leave getDecryptCertificate(),return null");
			return null;
		}
		try {
			Certificate tmp = new Certificate(hCert);
			logger.debug("Leave getDecryptCertificate(),hCert={}", new Long(hCert));
			if (tmp != null) {
				tmp.log(logger);
			}
			return tmp;
		} catch (Exception e) {
			logger.warn("getDecryptCertificate() catch exception", e);
			logger.debug("Leave getDecryptCertificate(),return null");
			return null;
		}
	}

	/**
	 * 是否有ContentInfo头
	 * 
	 * @return 有ContentInfo头返回true
	 */
	public boolean isContentInfo() {
		logger.debug("Enter isContentInfo(),hEnvelopedData={}", new Long(hEnvelopedData));
		boolean ret = isContentInfo(hEnvelopedData);
		logger.debug("Leave isContentInfo(),return {}", new Boolean(ret));
		return ret;
	}

	private void updateKeyPairTime() {
		// With no tracked certificates there is nothing to refresh, so the native lookup is
		// skipped.
		if (this.certList.size() == 0) {
			return;
		}
		Certificate cert = null;
		cert = getDecryptCertificate();
		if (cert == null) {
			return;
		}
		// keyID holds the DER encoding of the whole decrypt certificate, cloned before that
		// certificate is freed; a tracked certificate matches only when its encoding is
		// byte-for-byte equal.
		byte[] keyID = cert.derEncode().clone();
		cert.free();
		cert = null;
		Certificate tmp = null;
		for (int i = 0; i < certList.size(); i++) {
			tmp = certList.get(i);
			// Every equal entry is refreshed, so a certificate added twice updates its key pair
			// twice.
			if (Arrays.equals(keyID, tmp.derEncode())) {
				tmp.keypair.updateTime();
			}
		}
	}

	/**
	 * 设置数字信报属性值
	 * 
	 * @throws PkiException
	 */
	public void setIntegerAttribute(int atrrId, int value) throws PkiException {
		logger.debug("Enter setIntegerAttribute(int atrrId,int value),atrrId={},value={}", new Integer(atrrId), new Integer(value));
		setIntegerAttribute(hEnvelopedData, atrrId, value);
		logger.debug("Leave setIntegerAttribute(int atrrId,int value)");
	}

	/**
	 * 不需要解密
	 * 
	 * @throws PkiException
	 */
	public void dontDecrypt() throws PkiException {
		logger.debug("Enter dontDecrypt()");
		// Sets ATTRIBUTE_DONT_DECRYPT to 1.
		setIntegerAttribute(hEnvelopedData, ATTRIBUTE_DONT_DECRYPT, 1);
		logger.debug("Leave dontDecrypt()");
	}

	/**
	 * 获取BR(BlockIDRecipientInfos)Block信息
	 * 
	 * @return BlockIDRecipientInfos Block信息，或null
	 * @throws PkiException
	 */
	public byte[] getRecipientInfosEncode() throws PkiException {
		logger.debug("Enter getRecipientInfosEncode()");
		byte[] tmp = getRecipientInfosEncode(hEnvelopedData);
		// Null is passed through unchanged; only the log line differs.
		if (tmp == null) {
			logger.debug("Leave dontDecrypt(),return null");
		} else {
			logger.debug("Leave dontDecrypt(),success");
		}
		return tmp;
	}

	/**
	 * 创建用于解数字信封的Native对象
	 * 
	 * @see EnvelopedData#newEnvelopedDataEncryptObject
	 * @return 用于解数字信封的Native对象
	 */
	public static EnvelopedData newEnvelopedDataDecryptObject() {
		Logger logger = LoggerFactory.getLogger(EnvelopedData.class);

		logger.debug("Enter newEnvelopedDataDecryptObject()");

		// Returns null rather than throwing when no handle is created; if wrapping fails, the
		// fresh handle is released so it is not leaked.
		long hEnvelopedData = newEnvelopedDataDecryptHandle();
		if (hEnvelopedData == 0) {
			logger.debug("Leave newEnvelopedDataDecryptObject() fail,newEnvelopedDataDecryptHandle return NULL");
			return null;
		}

		try {
			EnvelopedData envelopedData = new EnvelopedData(hEnvelopedData);
			logger.debug("Leave newEnvelopedDataDecryptObject() success,handle={}", new Long(hEnvelopedData));
			return envelopedData;
		} catch (Exception e) {
			freeEnvelopedData(hEnvelopedData);
			logger.debug("Leave newEnvelopedDataDecryptObject() fail,new EnvelopedData throw exception", e);
			return null;
		}
	}

	/**
	 * 解密分组数字信封后的补充检查
	 * 
	 * @throws PkiException
	 */
	public void decryptPostCheck() throws PkiException {
		logger.debug("Enter decryptPostCheck()");
		decryptPostCheck(hEnvelopedData);
		logger.debug("Leave decryptPostCheck()");
	}

	/**
	 * 创建用于生成数字信封的Native对象
	 * 
	 * @see EnvelopedData#newEnvelopedDataDecryptObject
	 * @return 用于生成数字信封的Native对象
	 */
	public static EnvelopedData newEnvelopedDataEncryptObject() {
		Logger logger = LoggerFactory.getLogger(EnvelopedData.class);

		logger.debug("Enter newEnvelopedDataEncryptObject()");

		// Same pattern as the decrypt factory: null on a 0 handle, and the handle released if
		// wrapping throws.
		long hEnvelopedData = newEnvelopedDataEncryptHandle();
		if (hEnvelopedData == 0) {
			logger.debug("Leave newEnvelopedDataEncryptObject() fail,newEnvelopedDataEncryptHandle return NULL");
			return null;
		}

		try {
			EnvelopedData envelopedData = new EnvelopedData(hEnvelopedData);
			logger.debug("Leave newEnvelopedDataEncryptObject() success,handle={}", new Long(hEnvelopedData));
			return envelopedData;
		} catch (Exception e) {
			freeEnvelopedData(hEnvelopedData);
			logger.debug("Leave newEnvelopedDataEncryptObject() fail,new EnvelopedData throw exception", e);
			return null;
		}
	}

	/**
	 * 当修改相关设置后，查询修改后的结果，则可以直接调用
	 */
	public native static boolean isUseSubjectKeyIdentifier();

	/**
	 * 向解密设备设置解密证书
	 * 
	 * @throws PkiException
	 */
	public static void setDecryptCert(Certificate cert) throws PkiException {
		Logger logger = LoggerFactory.getLogger(EnvelopedData.class);
		logger.debug("Enter setDecryptCert(Certificate cert)");
		// The certificate is logged only when debug output is on; the handle read below still
		// needs cert to be non-null.
		if (logger.isDebugEnabled()) {
			if (cert != null) {
				cert.log(logger);
			}
		}
		setDecryptCert(cert.hCert);
		logger.debug("Leave setDecryptCert(Certificate cert)");
	}

	/**
	 * 设置一个回调对象
	 * <p>
	 * 当数字信封消息解密时，回调对象会被调用，以获取解密数字信封密钥信息。之前使用setDevice函数设置了解密设备时，调用该函数会将之前解密密钥对象释放
	 * 
	 * @throws PkiException
	 */
	public void setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj) throws PkiException {
		logger.debug("Enter setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj),hEnvelopedData={}", new Long(hEnvelopedData));
		// Native registration comes first, so if it throws, the old object and the ownership flag
		// are left untouched.
		setDecryptKeyCallback(hEnvelopedData, decryptKeyObj);
		// The previous object is freed only when this instance created it; then the new one is
		// stored as caller-owned.
		if (canFreeDecryptKeyObj && this.decryptKeyObj instanceof Freeable) {
			((Freeable) this.decryptKeyObj).free();
		}
		this.decryptKeyObj = decryptKeyObj;
		canFreeDecryptKeyObj = false;
		logger.debug("Leave setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj)");
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// free() only decrements the count, so a finalized object whose count is still above
			// zero releases nothing.
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}

	}
}
