/*
 * Wraps a native certificate store handle and forwards each store operation to a native function.
 * An instance owns the handle in hStore and can come from four places: the public constructor,
 * which opens a store by location and UTF-8 name; createMemoryStore; or the static loadPfx and
 * loadP7c factories, which wrap a handle produced by native parsing. The instance methods pass
 * hStore to native calls. close releases the handle, and free and finalize both reach close.
 * Releasing resets the handle to 0 so that it is freed at most once.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CertStore implements Freeable {

	static {
		// Runs once when the class is initialised, so the native library is loaded before any
		// native method below can be called, including those used by the static factories.
		Util.loadJNI();
	}


	// 证书存储对象的句柄
	long hStore = 0;
	
	/**
	 * Freeing and closing are the same operation, so a store released through the Freeable
	 * interface goes through the zero check in close.
	 */
	@Override
	public void free() {
		close();
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// Holds this object's monitor while releasing. Because close zeroes hStore, a store
			// that was already closed by hand is not closed a second time here.
			synchronized (this) {
				free();
			}
		}
		finally {
			super.finalize();
		}
	}



	private final Logger logger = LoggerFactory.getLogger(CertStore.class);


	// 证书存储类的存储位置以及存储名称所用到的常量
	/**
	 * 操作当前进程或线程（根据Pki所在的语言或平台的不同有所区别）所属用户的证书存储
	 */
	final public static int CURRENT_USER = 0;
	/**
	 * 操作当前计算机整个系统的证书存储
	 */
	final public static int LOCAL_MACHINE = 1;

	
	/**
	 * 个人证书存储（用于存储具有对应私钥的证书及其证书链）
	 */
	final public static String MY = "my";
	/**
	 * 用户信任的其他证书存储（用于存储不带私钥的证书，且证书链不作为其信任根）
	 */
	final public static String OTHERS = "others";
	/**
	 * 中间证书存储（用于存储包含公钥的证书，且其不作为信任根）
	 */
	final public static String CA = "ca";
	/**
	 * 用于存储信任根证书存储
	 */
	final public static String ROOT = "root";
	/**
	 * 用于存储签名服务器信任的设备证书和私钥
	 */
	final public static String DEVICE = "device";


	/**
	 * These natives take the raw handle. The callers treat a returned handle of 0 as failure for
	 * openStore, getStoreCert, loadPfx and loadP7cStroe.
	 */
	private static native long openStore(int storeLocation, byte[] storeName);
	private static native int getStoreCertCount(long hStore);
	private static native void closeStore(long hStore);

	private static native long getStoreCert(long hStore, int index);
	private static native void addStoreCert(long hStore, long hCert);
	private static native void deleteStoreCert(long hStore, long hCert);

	private static native long loadPfx(byte[] pfxData, byte[] pwd);
	private static native long loadP7cStroe(byte[] p7c);
	private static native byte[] exportP7c(long hStore);


	/**
	 * 用已打开的存储句柄构造对象，仅供内部其他静态方法调用，不对外提供
	 * @param hStore 内部其他静态方法需要传入打开对应存储的句柄
	 */
	private CertStore(long hStore) {
		// Takes ownership of a handle that is already open, without checking it. Both callers test
		// the handle for 0 before constructing.
		init(hStore);
	}
	

	/**
	 * 打开或新建一个证书存储
	 * @param storeLocation 存储位置，见CertStore.CURRENT_USER和CertStore.LOCAL_MACHINE
	 * @param storeName 存储名字，如CertStore.MY、CertStore.OTHERS等常量
	 * @throws PkiException 
	 */
	public CertStore(int storeLocation, String storeName) throws PkiException {
		this.logger.debug("Enter CertStore(int type,String name),type={},name={}", storeLocation, storeName);
		byte[] bStoreName = null;
		try {
			// A null name throws NullPointerException here. The catch turns it into the same
			// PkiException as a failed encoding.
			bStoreName = storeName.getBytes("UTF-8");
		} catch (Exception e) {
			this.logger.error("CertStore(int type,String name) throw exception", e);
			this.logger.debug("Leave CertStore(int type,String name)");
			throw new PkiException("Bad name Encode");
		}

		// If this returns 0 the store could not be opened. No field has been set yet, so nothing
		// needs releasing before the throw.
		long hStore = openStore(storeLocation, bStoreName);
		if (hStore == 0) {
			this.logger.debug("Leave CertStore(int type,String name),openStore return null");
			throw new JniException("Open Store Fail");
		}
		init(hStore);
		this.logger.debug("Leave CertStore(int type,String name),hStore={}", hStore);
	}

	private void init(long hStore) {
		this.hStore = hStore;
	}


	/**
	 * 在内存中创建一个虚拟的证书存储对象
	 * @return 返回内存中新建的一个证书存储对象
	 * @throws PkiException 
	 */
	public static CertStore createMemoryStore() throws PkiException {
		// Goes through the public constructor with location 2 and an empty name, so a failed open
		// surfaces as the same JniException as any other open.
		return new CertStore(2, "");
	}
	

	/**
	 * 关闭存储，本类的finalize()也会调用该方法
	 */
	public void close() {
		logger.debug("Enter close()");
		// A value of 0 marks a store that is closed or was never opened. Resetting it after
		// closeStore makes repeat calls, including the one from finalize, do nothing.
		if (hStore != 0) {
			logger.debug("hStore={}", hStore);
			closeStore(hStore);
			hStore = 0;
		}
		logger.debug("Leave close()");
	}


	/**
	 * 返回证书存储中的证书个数
	 * @return 返回存储中证书的个数，0表示存储为空
	 */
	public int getCertificateCount() {
		int ret = getStoreCertCount(hStore);
		logger.debug("Enter getCertificateCount(),hStore={}", hStore);
		logger.debug("Leave getCertificateCount(),return {}", ret);
		return ret;
	}

	/**
	 * 返回证书存储对象中的第i个证书
	 * @param index 需要获取的证书索引值，有效值为0-（getCertificateCount()-1）
	 * @return 返回指定的证书，出错返回null
	 */
	public Certificate getCertificate(int index) {
		logger.debug("Enter getCertificate(int index),hStore={},index={}", hStore, index);
		// The index is not range-checked in Java. A 0 handle from native code and any exception
		// while wrapping the handle both end in a null return.
		long hCert = getStoreCert(hStore, index);
		if (hCert == 0) {
			logger.debug("Leave getCertificate(int index),return null");
			return null;
		}
		try {
			Certificate cert = new Certificate(hCert);
			logger.debug("Leave getCertificate(int index),hCert={}", hCert);
			return cert;
		}
		catch (Exception e) {
			logger.debug("getCertificate(int index) catch exception", e);
			logger.debug("Leave getCertificate(int index),return null");
			return null;
		}
	}

	/**
	 * 添加证书到存储对象
	 * @param cert 证书，不能为null
	 * @throws PkiException 
	 */
	public void addCertificate(Certificate cert) throws PkiException {
		// cert must not be null, because its hCert is read for this log line before the native
		// call.
		logger.debug("Enter addCertificate(Certificate cert),hStore={},hCert={}", hStore, cert.hCert);
		addStoreCert(hStore, cert.hCert);
		logger.debug("Leave addCertificate(Certificate cert)");
	}

	/**
	 * 从证书存储中删除指定证书
	 * @param cert 需要删除的证书，不能为null
	 * @throws PkiException 
	 */
	public void deleteCertificate(Certificate cert) throws PkiException {
		logger.debug("Enter deleteCertificate(Certificate cert),hStore={},hCert={}", hStore, cert.hCert);
		deleteStoreCert(hStore, cert.hCert);
		logger.debug("Leave deleteCertificate(Certificate cert)");
	}

	/**
	 * 导出证书存储的所有证书为P7C格式
	 * @return 指定存储中的所有证书
	 * @throws PkiException 
	 */
	public byte[] exportP7c() throws PkiException {
		logger.debug("Enter exportP7c(),hStore={}", hStore);
		// Resolves to the private native overload, which takes a long instead of no argument.
		byte[] result = exportP7c(hStore);
		logger.debug("Leave exportP7c()");
		return result;
	}


	/**
	 * 导入PFX到内存存储中
	 * @param pfxData PFX证书链数据
	 * @param pwd PFX文件的密码，可为null
	 * @return 证书存储对象的引用，异常返回null
	 */
	public static CertStore loadPfx(byte[] pfxData, String pwd) {
		Logger logger = LoggerFactory.getLogger(CertStore.class);
		if (logger.isDebugEnabled()) {
			if (pwd == null) {
				logger.debug("Enter loadPfx(byte[]data,String pwd),no pwd");
			}
			else if (pwd.length() == 0 ) {
				logger.debug("Enter loadPfx(byte[]data,String pwd),pwd is empty");
			}
			else {
				logger.debug("Enter loadPfx(byte[]data,String pwd),has pwd");
			}
		}

		byte[] bPwd = null;

		// A null password is passed on as a null array, while an empty password becomes a
		// zero-length array. The two cases therefore reach native code as different values.
		if (pwd != null) {
			try {
				bPwd = pwd.getBytes("UTF-8");
			} catch (Exception e) {
				logger.error("loadPfx(byte[]data,String pwd) throw exception", e);
				logger.debug("Leave loadPfx(byte[]data,String pwd),return null");
				return null;
			}
		}

		long hStore = loadPfx(pfxData, bPwd);
		if (hStore == 0) {
			logger.debug("Leave loadPfx(byte[]data,String pwd),return null");
			return null;
		}
		try {
			CertStore store = new CertStore(hStore);
			logger.debug("Leave loadPfx(byte[]data,String pwd),hStore={}", hStore);
			return store;
		}
		catch (Exception e) {
			logger.error("loadPfx(byte[]data,String pwd) throw exception", e);
			logger.debug("Leave loadPfx(byte[]data,String pwd),return null");
			// No CertStore owns the handle returned by native code at this point, so it is closed
			// here before returning null.
			closeStore(hStore);
			return null;
		}
	}


	/**
	 * 导入P7C到内存存储中
	 * @param p7c P7C证书链数据
	 * @return 证书存储对象的引用，异常返回null
	 */
	public static CertStore loadP7c(byte[] p7c) {
		Logger logger = LoggerFactory.getLogger(CertStore.class);
		// p7c must not be null, because its length is read for this log line before the native
		// parse.
		logger.debug("Enter loadP7c(byte[]data),data length={}", p7c.length);

		long hStore = loadP7cStroe(p7c);
		if (hStore == 0) {
			logger.debug("Leave loadP7c(byte[]data),return null");
			return null;
		}
		try {
			CertStore store = new CertStore(hStore);
			logger.debug("Leave loadP7c(byte[]data),hStore={}", hStore);
			return store;
		}
		catch (Exception e) {
			logger.error("loadP7c(byte[]data) throw exception", e);
			logger.debug("Leave loadP7c(byte[]data),return null");
			// The freshly parsed handle has no owning object yet, so it is closed before returning
			// null.
			closeStore(hStore);
			return null;
		}
	}


}
