/*
 * Wraps one native cryptographic device handle, hDevice, and exposes passwords, data areas, key
 * pairs, certificates, hashing, MACs and random numbers by passing that handle to static JNI
 * methods. The constructor caches type, serial number, label and connection class from the handle.
 * Every native object handle that comes back is wrapped in a KeyPair, PublicKey, Hash or Mac, and
 * is freed at once if the wrapper constructor throws. A standalone Device closes its handle in
 * free(), while one attached to a DevicePool shares a reference count that dup/clone raise and
 * free lowers, handing the proxy back to the pool at zero. Lookups by name or certificate scan key
 * pairs by index between lock() and unlock(), and certificates attached with addCert live in
 * otherCerts until deleted or forceFree runs.
 */
package net.belrerix.pki;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 证书或密钥所存储在的设备对象
 * @see DevicePool
 * @see DeviceProxy
 * 
 */
public final class Device extends GeneralDevice implements
		java.lang.Cloneable, Freeable, ICertReq, IFormatDevice, IPersistentData {
	/**
	 * Device type codes, compared with getType() and passed as the type argument of findDevice;
	 * the javadoc of findDevice names ANY_DEVICE as the choice that matches any type.
	 */
	public static final int ANY_DEVICE = -1;
	public static final int BUILDIN_SOFTWARE_DEVICE = 0;
	public static final int EKEY_EKPK_DEVICE = 1;
	public static final int EKEY_EKPKXC_V2_DEVICE = 2;
	public static final int EPASS3000_DEVICE = 3;
	public static final int HAIKEY_DEVICE = 4;
	public static final int EPASS3003_DEVICE = 5;
	public static final int EKEY_EKPKXC_V3_DEVICE = 6;
	public static final int MWESKEYE_DEVICE = 7;
	public static final int FEITIAN_SM2_DEVICE = 10;
	public static final int ETAX_DEVICE = 30;
	public static final int HWETAX_DEVICE = 31;
	public static final int ECCEKEY_CISIP_DEVICE = 32;
	public static final int HAIKEY_SM2_DEVICE = 32;
	public static final int VAST_DEVICE = 99;
	public static final int SJY05B_DEVICE = 100;
	public static final int SJY03B_DEVICE = 101;
	public static final int SJJ0929_DEVICE = 102;
	public static final int SJJ1011_DEVICE = 103;
	public static final int SJK0810_DEVICE = 104;
	public static final int EKEY_GDCAEKPKXC_V2_DEVICE = 401;
	public static final int EKEY_GDCAEKPKXC_V3_DEVICE = 402;
	public static final int GDCAWATCHKEY_DEVICE = 403;
	public static final int SZCAEPASS3003_DEVICE = 421;
	/**
	 * Flag values for the flag argument of findDevice; each nonzero one is a separate bit, and
	 * CACHE_PIN_IN_PROCESS is zero, so on its own it sets no bit.
	 */
	public static final int DEVICE_FLAG_SILENT = 1;
	public static final int DEVICE_FLAG_CACHE_PIN_IN_PROCESS = 0;
	public static final int DEVICE_FLAG_CACHE_PIN_IN_HANDLE = 2;
	public static final int DEVICE_FLAG_NOT_CACHE_PIN = 4;
	public static final int DEVICE_FLAG_CAN_INSTALL_CERT = 256;
	/**
	 * Connection class codes, one of which init stores from getDeviceClass and getDeviceClass()
	 * returns.
	 */
	public static final int DEVICE_CLASS_UNKNOWN = 0;
	public static final int DEVICE_CLASS_USB = 1;
	public static final int DEVICE_CLASS_PCI = 2;
	public static final int DEVICE_CLASS_NETWORK = 3;
	public static final int DEVICE_CLASS_COM = 4;
	public static final int DEVICE_CLASS_BUILDIN = 5;
	public static final int DEVICE_CLASS_PCSC = 6;
	public static final int DEVICE_CLASS_ICCARD = 7;
	public static final int DEVICE_CLASS_SOFTWARE = 8;
	/**
	 * Password selectors for verifyPwd, changePwd, unlockPwd and getPwdRetryNumber;
	 * forceVerifyUserPwd always passes USER_PWD.
	 */
	public static final int USER_PWD = 1;
	public static final int SO_PWD = 2;
	/**
	 * Curve codes passed to generateECCKeyPair; getKeyPairType maps back only P192, P224, P256,
	 * P384, P521, SM2 and WAPI, and every other curve yields KEYPAIR_TYPE_UNKNOWN.
	 */
	public static final int ECC_CURVE_P192 = 1;
	public static final int ECC_CURVE_P224 = 2;
	public static final int ECC_CURVE_P256 = 3;
	public static final int ECC_CURVE_P384 = 4;
	public static final int ECC_CURVE_P521 = 5;
	public static final int ECC_CURVE_WAPI = 6;
	public static final int ECC_CURVE_SM2 = 7;
	public static final int ECC_CURVE_BRAINPOOL_P192 = 8;
	public static final int ECC_CURVE_BRAINPOOL_P224 = 9;
	public static final int ECC_CURVE_BRAINPOOL_P256 = 10;
	public static final int ECC_CURVE_BRAINPOOL_P320 = 11;
	public static final int ECC_CURVE_BRAINPOOL_P384 = 12;
	public static final int ECC_CURVE_BRAINPOOL_P512 = 13;
	public static final int ECC_CURVE_FRP256V1 = 14;
	public static final int ECC_CURVE_SECP256K1 = 16;
	private static final int ENCKEYPAIR_TYPE_NONE = 0;
	private static final int ENCKEYPAIR_TYPE_3 = 1;
	private static final int ENCKEYPAIR_TYPE_06 = 2;
	private static final int ENCKEYPAIR_TYPE_PUHUA = 3;
	private static final int ENCKEYPAIR_TYPE_GDKM = 4;

	static {
		// Runs Util.loadJNI once at class initialization, ahead of any call to the native methods
		// declared below.
		Util.loadJNI();
	}

	/**
	 * The static natives take the raw handle as their first argument, so a Device whose hDevice is
	 * 0 passes 0 straight through to native code.
	 */
	private static native int getDeviceType(long hDevice);

	private static native int getDeviceClass(long hDevice);

	private static native byte[] getDeviceSN(long hDevice);

	private static native byte[] getDeviceLabel(long hDevice);

	/**
	 * Package-private so free, forceFree and each failure path in this class can release a handle
	 * that never got wrapped.
	 */
	static native void freeDevice(long hDevice);

	/**
	 * Returns 0 when no device matches; the public findDevice overload turns 0 into null.
	 */
	private static native long findDevice(int type, byte[] sn, int flag);

	private static native boolean isDeviceMustLogin(long hDevice);

	/**
	 * The three password natives take no handle argument, so the native side works from the
	 * receiving Device object itself.
	 */
	private native boolean verifyPwd(int flag, byte[] pwd);

	private native boolean changePwd(int flag, byte[] oldPwd, byte[] newPwd);

	private native boolean unlockPwd(int flag, byte[] soPwd, byte[] newPwd);

	private static native int getPwdRetryNumber(long hDevice, int flag);

	/**
	 * Returns 0 on failure; clone and dup turn that into an exception.
	 */
	private static native long dupDeviceHandle(long hDevice);

	private native static void lockDevice(long hDevice);

	private native static void unlockDevice(long hDevice);

	private static native long getPseudoDeviceHandle();

	private static native void createData(long hDevice, int dataID, byte[] label,
			int maxLength);

	/**
	 * Copies into data starting at offset; the six-argument overload below adds a separate offset
	 * inside the device data area.
	 */
	private static native int readData(long hDevice, int dataID, byte[] data,
			int offset, int length);

	private static native void deleteData(long hDevice, int dataID);

	private static native void writeData(long hDevice, int dataID, byte[] data);

	private native static int getKeyPairCount(long hDevice);

	private native static long getKeyPair(long hDevice, int index);

	private static native long findKeyPair(long hDevice, int type, byte[] label);

	private static native long importKeyPair(long hDevice, int alg, byte[] label,
			byte[] pvkinfo);

	private static native long importPublicKey(long hDevice, byte[] spkieinfo);

	private static native long importSubjectPublicKeyInfo(long hDevice,
			byte[] spkinfo);

	private static native byte[] generateRandom(long hDevice, int len);

	private static native long newHash(long hDevice, int alg);

	private static native long newMac(long hDevice, int alg, byte[] key);

	private static native long generateRSAKeyPair(long hDevice, int keyBits, int type,
			byte[] label);

	private static native long generateECCKeyPair(long hDevice, int curve,
			boolean isTMP, int type, byte[] label);

	private static native long generateTempRSAKeyPair(long hDevice, int keyBits,
			int type);

	/**
	 * The two overloads differ only in the last argument: a native private-key handle or
	 * PFX-encoded key pair bytes.
	 */
	private static native byte[] encodeEncryptKeyPair(long hDevice, int alg,
			long hPublicKey, long hPrivateKey);

	private static native byte[] encodeEncryptKeyPair(long hDevice, int alg,
			long hPublicKey, byte[] pfxKeyPair);

	private static native int getDataLength(long hDevice, int dataID);

	private static native int readData(long hDevice, int dataID, int offset,
			byte[] data, int pos, int length);

	private static native void writeData(long hDevice, int dataID, int offset,
			byte[] data);

	private static native boolean isMultiDevice(int type);

	private static native void installCert(long hDevice, int deviceType,
			byte[] pfxKeyPair, long hEncryptCert, long hSignCert);

	private static native boolean isSupportGenerateRSAKeyPair(long hDevice,
			int keyBits);

	private static native void setVerifyPwdUIObject(long hDevice,
			IVerifyPwd verifyPwdObj);

	private static native int getState(long hDevice);

	private static native void format(long hDevice, byte[] pwd, int pwdFlag,
			byte[] soPwd, int soPwdFlag);

	private static native void delete(long hDevice);

	private static native long newDevice(long hDevice, int type, byte[] label,
			byte[] pwd, int pwdFlag, byte[] soPwd, int soPwdFlag);

	private static native void setInitString(int type, byte[] initString);

	private static native long newZUCMac(long hDevice, byte[] key, int count, int bearer,
			int direction, int len);

	private static native long newGmac(long hDevice, int alg, byte[] key, int tLen,
			byte[] iv, byte[] aad);

	private static native byte[] encodeGBEncryptKeyPair(long hDevice, int alg,
			long hPublicKey, long hPrivateKey);

	private static native byte[] encodeGBEncryptKeyPair(long hDevice, int alg,
			long hPublicKey, byte[] pfxKeyPair);

	/**
	 * 指定一个有效的底层设备句柄构造Device对象
	 * 
	 * @param h
	 *            底层设备句柄
	 * @exception PkiException
	 *                底层设备句柄无效
	 */
	public Device(long h) throws PkiException {
		// All setup lives in init; on failure the handle h is not freed here, so every caller in
		// this class frees it itself.
		init(h);
	}

	/**
	 * Sets hDevice first so the handle stays recorded even when the serial number check throws;
	 * the attributes read here are cached and never re-read.
	 */
	private void init(long h) throws PkiException {
		logger.debug("init(long hDevice),hDevice={}", h);
		hDevice = h;

		type = getDeviceType(hDevice);
		sn = getDeviceSNString(hDevice);

		// An empty serial number, whether the device returned none or its bytes could not be
		// decoded, makes the handle unusable for this class.
		if (sn.length() == 0)
			throw new JniException("Bad Device's SerialNumber");
		label = getDeviceLabelString(hDevice);
		deviceClass = getDeviceClass(hDevice);
	}

	/**
	 * Decodes the serial number bytes as ASCII; a null array or a decoding failure both give "",
	 * which init then rejects.
	 */
	private String getDeviceSNString(long h) {
		byte[] u = getDeviceSN(h);
		if (u == null)
			return "";
		try {
			return new String(u, "ASCII");
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Same as the serial number helper but decodes UTF-8, and an empty label is accepted by init.
	 */
	private String getDeviceLabelString(long h) {
		byte[] u = getDeviceLabel(h);
		if (u == null)
			return "";
		try {
			return new String(u, "UTF-8");
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Records the last-use time in milliseconds only while pooled; a standalone Device keeps the
	 * initial value 0.
	 */
	void updateTime() {
		if (isInPool()) {
			time.set(System.currentTimeMillis());
		}
	}

	long getTime() {
		return time.get();
	}

	/**
	 * Stores the pool together with the proxy, because free() hands the proxy, not this object,
	 * back to the pool.
	 */
	void setPool(DevicePool p, DeviceProxy dp) {
		pool = p;
		proxy = dp;
	}

	public DevicePool getPool() {
		return pool;
	}

	/**
	 * Pool membership is simply a non-null pool; forceFree clears it, after which free() takes the
	 * standalone path.
	 */
	public boolean isInPool() {
		return pool != null;
	}

	/**
	 * Releases the handle regardless of the reference count, detaches from the pool and frees all
	 * certificates in otherCerts; unlike free() it leaves type, sn, label and deviceClass as they
	 * were.
	 */
	void forceFree() {
		// Makes repeated calls harmless, since a freed Device always has hDevice 0.
		if (hDevice == 0L)
			return;
		freeDevice(hDevice);
		hDevice = 0;
		pool = null;
		refCount.set(0);
		for (Certificate a : otherCerts) {
			a.free();
		}
		otherCerts.clear();
	}

	public void free() {
		logger.debug("Enter free()");

		// 已经free过不需free
		if (hDevice == 0) {
			logger.debug("Leave free()");
			return;
		}
		logger.debug("hDevice={}", hDevice);

		// A standalone Device owns its handle outright, so the handle is closed and the cached
		// attributes reset to -1 or "" to show the freed state.
		if (pool == null) {
			freeDevice(hDevice);
			hDevice = 0;
			type = -1;
			sn = "";
			label = "";
			deviceClass = -1;
		} else {
			// A pooled Device keeps its handle open: the count drops, and at 0 it is put back to 1
			// and the proxy returned to the pool; after two dup() calls the count is 3, and three
			// free() calls step it to 2, 1, then 0, which triggers pool.put.
			int n = refCount.decrementAndGet();
			logger.debug("refCount={}", n);
			if (n == 0) {
				refCount.set(1);
				pool.put(proxy);
			}
		}
		logger.debug("Leave free()");
	}

	/**
	 * 查找指定类型和序列号的设备,返回对应的Device对象
	 * 
	 * @param type
	 *            参见常数定义,或ANY_DEVICE
	 * @param sn
	 *            设备序列号
	 * @param flag
	 *            设置查找时的一些行为
	 * @return 指定类型和序列号的设备,返回对应的Device对象
	 */
	static public Device findDevice(int type, String sn, int flag) {
		Logger logger = LoggerFactory.getLogger(Device.class);
		logger.debug(
				"Enter findDevice(int type,String sn,int flag),type={},sn={},flag={}",
				new Object[] { type, sn, flag });
		try {
			// The serial number is encoded as ASCII; a null sn throws NullPointerException here,
			// which the outer catch turns into a null result, so this method never throws.
			long h = findDevice(type, sn.getBytes("ASCII"), flag);
			if (h == 0) {
				logger.debug("Leave findDevice(int type,String sn,int flag),return null");
				return null;
			}
			// If the constructor rejects the handle, for example for an empty serial number, the
			// handle is freed so it is not left open.
			try {
				Device d = new Device(h);
				logger.debug(
						"Leave findDevice(int type,String sn,int flag),hDevice={}",
						h);
				return d;
			} catch (Exception e) {
				logger.warn(
						"findDevice(int type,String sn,int flag) catch exception",
						e);
				freeDevice(h);
			}
		} catch (Exception e) {
			logger.warn(
					"findDevice(int type,String sn,int flag) catch exception", e);
		}
		logger.debug("Leave findDevice(int type,String sn,int flag),return null");
		return null;
	}

	/**
	 * 取得加密设备类型
	 * 
	 * @return 加密设备类型
	 */
	public int getType() {
		// Returns the value cached by init without a native call; after a standalone free() it
		// reads -1.
		logger.debug("Enter getType(),hDevice={}", hDevice);
		logger.debug("Leave getType(),return {}", type);
		return type;
	}

	/**
	 * 取得加密设备序列号
	 * 
	 * @return 加密设备序列号
	 */
	public String getSerialNumber() {
		logger.debug("Enter getSerialNumber(),hDevice={}", hDevice);
		logger.debug("Leave getSerialNumber(),return {}", sn);
		return sn;
	}

	/**
	 * 取得密码设备标签
	 * 
	 * @return 加密设备标签
	 */
	public String getLabel() {
		logger.debug("Enter getLabel(),hDevice={}", hDevice);
		logger.debug("Leave getLabel(),return {}", label);
		return label;
	}

	/**
	 * 取得设备的连接方式
	 * 
	 * @return 连接方式
	 */
	public int getDeviceClass() {
		logger.debug("Enter getDeviceClass(),hDevice={}", hDevice);
		logger.debug("Leave getDeviceClass(),return {}", deviceClass);
		return deviceClass;
	}

	/**
	 * 查询使用私钥和证书前是否需要先登录
	 * 
	 * @return 是否需要先登录
	 */
	public boolean mustLogin() {
		logger.debug("Enter mustLogin(),hDevice={}", hDevice);
		// Unlike the getters above, this asks the native layer on every call.
		boolean isMustLogin = isDeviceMustLogin(hDevice);
		logger.debug("Leave mustLogin(),return {}", isMustLogin);
		return isMustLogin;
	}

	/**
	 * 验证密码
	 * 
	 * @param flag
	 *            USER_PWD/SO_PWD
	 * @param pwd
	 *            USER_PWD密码或SO_PWD密码,不能为nullString
	 * @return 是否验证成功
	 * @exception PkiException
	 */
	public boolean verifyPwd(int flag, String pwd) throws PkiException {
		logger.debug("Enter verifyPwd(int type,String pwd),hDevice={},type={}",
				hDevice, flag);
		// A null pwd makes getBytes throw NullPointerException, which is reported as
		// PkiException("bad pwd format") before the device is touched.
		byte[] bPwd = null;
		try {
			bPwd = pwd.getBytes("ASCII");
		} catch (Exception e) {
			logger.error("verifyPwd(int type,String pwd) throw exception", e);
			logger.debug("Leave verifyPwd(int type,String pwd)");
			throw new PkiException("bad pwd format");
		}
		// Delegates to the native instance method with the same name; a wrong password shows up as
		// false rather than as an exception.
		boolean b = verifyPwd(flag, bPwd);
		logger.debug("Leave verifyPwd(int type,String pwd),return {}", b);
		return b;
	}

	/**
	 * 修改密码
	 * 
	 * @param flag
	 *            USER_PWD/SO_PWD
	 * @param oldPwd
	 *            旧密码,不能为nullString
	 * @param newPwd
	 *            新密码,不能为nullString
	 * @return 是否修改成功
	 * @exception PkiException
	 */
	public boolean changePwd(int flag, String oldPwd, String newPwd)
			throws PkiException {
		logger.debug(
				"Enter changePwd(int type,String oldPwd,String newPwd),hDevice={},type={}",
				hDevice, flag);
		// Both passwords are encoded before the native call, so a null newPwd fails without
		// changing anything on the device.
		byte[] bOldPwd = null, bNewPwd = null;
		try {
			bOldPwd = oldPwd.getBytes("ASCII");
			bNewPwd = newPwd.getBytes("ASCII");
		} catch (Exception e) {
			logger.error(
					"changePwd(int type,String oldPwd,String newPwd) throw exception",
					e);
			logger.debug("Leave changePwd(int type,String oldPwd,String newPwd)");
			throw new PkiException("bad pwd format");
		}
		boolean b = changePwd(flag, bOldPwd, bNewPwd);
		logger.debug(
				"Leave changePwd(int type,String oldPwd,String newPwd),return {}",
				b);
		return b;
	}

	/**
	 * 解锁密码
	 * 
	 * @param flag
	 *            只能为USER_PWD
	 * @param soPwd
	 *            SO_PWD密码,不能为null或nullString
	 * @param newPwd
	 *            新密码,不能为nullString
	 * @return 是否解锁成功
	 * @exception PkiException
	 */
	public boolean unlockPwd(int flag, String soPwd, String newPwd)
			throws PkiException {
		logger.debug(
				"Enter unlockPwd(int type,String soPwd,String newPwd),hDevice={},type={}",
				hDevice, flag);
		// As in changePwd, encoding both strings first means the native unlock runs only when both
		// are usable.
		byte[] bSOPwd = null, bNewPwd = null;
		try {
			bSOPwd = soPwd.getBytes("ASCII");
			bNewPwd = newPwd.getBytes("ASCII");
		} catch (Exception e) {
			logger.error(
					"unlockPwd(int type,String soPwd,String newPwd) throw exception",
					e);
			logger.debug("Leave unlockPwd(int type,String soPwd,String newPwd)");
			throw new PkiException("bad pwd format");
		}
		boolean b = unlockPwd(flag, bSOPwd, bNewPwd);
		logger.debug("Leave unlockPwd(int type,String soPwd,String newPwd),return {}",
				b);
		return b;
	}

	/**
	 * 返回密码还可尝试的次数
	 * 
	 * @param flag
	 *            USER_PWD/SO_PWD
	 * @param immediate
	 *            为false时重新查询底层设备,为true时返回上次查询的结果
	 * @return 返回密码还可尝试的次数
	 */
	public int getPwdRetryNumber(int flag, boolean immediate) {
		logger.debug(
				"Enter getPwdRetryNumber(int type,boolean immediate),hDevice={},type={},immediate={}",
				new Object[] { hDevice, flag, immediate });
		// The cache is one field shared by both flags: after refreshing USER_PWD, an immediate
		// call for SO_PWD returns the user count; before any refresh an immediate call returns the
		// initial -1.
		int r = retryNumber;
		if (!immediate) {
			// Refreshes the cache, so a later call with immediate set to true sees this value.
			retryNumber = r = getPwdRetryNumber(hDevice, flag);
		}
		logger.debug("Leave getPwdRetryNumber(int type,boolean immediate),return {}",
				r);
		return r;
	}

	public java.lang.Object clone() throws java.lang.CloneNotSupportedException {
		logger.debug("Enter clone(),hDevice={}", hDevice);
		long h = 0L;
		// For a pooled Device clone returns the same object with the count raised by one, so each
		// caller must call free() once.
		if (pool != null) {
			/*
			 * 从池中取得的Device对象只增加引用计数并返回自身, 无需复制一个新的Device对象
			 */
			int n = refCount.incrementAndGet();
			logger.debug("Leave clone(),refCount={}", n);
			return this;
		}
		// A standalone Device gets a new native handle of its own, and the copy can be freed
		// independently of this one.
		h = dupDeviceHandle(hDevice);
		if (h == 0L) {
			logger.error("Leave clone(),dupDeviceHandle return null");
			throw new CloneNotSupportedException("dupDeviceHandle fail");
		}
		try {
			Device dup = new Device(h);
			logger.debug("Leave clone(),new hDevice={}", h);
			// Only typeName is copied here; dup() also copies alwaysVerifyPwd and verifyPwdObj.
			dup.typeName = typeName;
			return dup;
		} catch (Exception e) {
			logger.error("Leave clone(),new Device fail", e);
			// The duplicated handle is closed when wrapping it fails, so a failed clone leaves no
			// open handle.
			freeDevice(h);
			throw new CloneNotSupportedException("new Device fail");
		}
	}

	/**
	 * 获取指定设备的副本
	 * 
	 * @return 指定设备的副本
	 * @exception PkiException
	 */
	public Device dup() throws PkiException {
		logger.debug("Enter dup(),hDevice={}", hDevice);
		long h = 0L;
		// Same pooled shortcut as clone: the object is shared and its count raised, not copied.
		if (pool != null) {
			/*
			 * 从池中取得的Device对象只增加引用计数并返回自身, 无需复制一个新的Device对象
			 */
			int n = refCount.incrementAndGet();
			logger.debug("Leave dup(),refCount={}", n);
			return this;
		}
		h = dupDeviceHandle(hDevice);
		if (h == 0L) {
			logger.error("Leave dup(),dupDeviceHandle return null");
			throw new PkiException("dupDeviceHandle fail");
		}
		try {
			Device dup = new Device(h);
			logger.debug("Leave dup(),new hDevice={}", h);
			dup.typeName = typeName;
			// The password-verification settings travel with the copy so forceVerifyUserPwd acts
			// the same on it.
			dup.alwaysVerifyPwd = alwaysVerifyPwd;
			dup.verifyPwdObj = verifyPwdObj;
			return dup;
		} catch (PkiException e) {
			logger.error("Leave dup(),new Device fail", e);
			freeDevice(h);
			throw e;
		}
	}

	/**
	 * 锁定设备,取得设备的独占权
	 * 
	 * @exception PkiException
	 */
	public void lock() throws PkiException {
		logger.debug("Enter lock(),hDevice={}", hDevice);
		// The lookups below pair this call with unlock() in a finally block and ignore an
		// exception from unlock, so the original result or exception is the one that reaches the
		// caller.
		lockDevice(hDevice);
		logger.debug("Leave lock()");
	}

	/**
	 * 解锁设备,释放独占权
	 * 
	 * @exception PkiException
	 */
	public void unlock() throws PkiException {
		logger.debug("Enter unlock(),hDevice={}", hDevice);
		unlockDevice(hDevice);
		logger.debug("Leave unlock()");
	}

	/**
	 * 取得伪设备对象
	 * 
	 * @return 伪设备对象
	 */
	static public Device getPseudoDevice() {
		Logger logger = LoggerFactory.getLogger(Device.class);
		logger.debug("Enter getPseudoDevice()");
		// A 0 handle means no pseudo device and gives null; a handle the constructor rejects is
		// freed before returning null.
		long h = getPseudoDeviceHandle();
		if (h == 0) {
			logger.debug("Leave getPseudoDevice(),return null");
			return null;
		}
		try {
			Device d = new Device(h);
			logger.debug("Leave getPseudoDevice(),hDevice={}", h);
			return d;
		} catch (Exception e) {
			logger.warn("catch getPseudoDevice() exception", e);
		}
		logger.debug("Leave getPseudoDevice(),return null");
		freeDevice(h);
		return null;
	}

	/**
	 * 在设备中创建一个数据区
	 * 
	 * @param id
	 *            数据区序号
	 * @param label
	 *            十六进制编码的创建模式
	 * @param len
	 *            要创建的数据区的长度
	 * @exception PkiException
	 * @see readData()
	 */
	public void createData(int id, String label, int len) throws PkiException {
		logger.debug(
				"Enter createData(int id,String mode,int length),hDevice={},id={},mode={},length={}",
				new Object[] { hDevice, id, label, len });
		// The label string is hex-decoded with Util.HexDecode before it reaches the native
		// createData call.
		byte[] b = Util.HexDecode(label);
		createData(hDevice, id, b, len);
		logger.debug("Leave createData(int id,String mode,int length)");
	}

	/**
	 * 从设备中的数据区读取最多length个字节,存到buffer的offset位置开始处
	 * 
	 * @param id
	 *            数据区序号
	 * @param buffer
	 *            保存从设备中的数据区读到的数据
	 * @param offset
	 *            偏移
	 * @param length
	 *            读取长度
	 * @return 实际读取到的数据长度
	 * @exception PkiException
	 */
	public int readData(int id, byte[] buffer, int offset, int length)
			throws PkiException {
		logger.debug(
				"Enter readData(int id,byte[] buf,int offset,int length),hDevice={},id={},offset={},length={}",
				new Object[] { hDevice, id, offset, length });
		// Returns the count the native read reports, which the javadoc describes as the number of
		// bytes actually read, at most length.
		int r = readData(hDevice, id, buffer, offset, length);
		logger.debug(
				"Leave readData(int id,byte[] buf,int offset,int length),return {}",
				r);
		return r;
	}

	/**
	 * offset is the position inside the device data area and pos the position in buf where bytes
	 * are stored.
	 */
	public int readData(int id, int offset, byte[] buf, int pos, int length)
			throws PkiException {
		return readData(hDevice, id, offset, buf, pos, length);
	}

	/**
	 * Lets callers size a buffer before reading a data area whole.
	 */
	public int getDataLength(int id) throws PkiException {
		return getDataLength(hDevice, id);
	}

	/**
	 * 删除指定序号的设备数据
	 * 
	 * @param id
	 *            数据区序号
	 * @exception PkiException
	 */
	public void deleteData(int id) throws PkiException {
		logger.debug("Enter deleteData(int id),hDevice={},id={}", hDevice, id);
		deleteData(hDevice, id);
		logger.debug("Leave deleteData(int id)");
	}

	public void writeData(int id, byte[] data) throws PkiException {
		logger.debug("Enter writeData(int id),hDevice={},id={}", hDevice, id);
		writeData(hDevice, id, data);
		logger.debug("Leave writeData(int id)");
	}

	public void writeData(int id, int offset, byte[] buf) throws PkiException {
		// offset is the position inside the data area where buf is written.
		writeData(hDevice, id, offset, buf);
	}

	/**
	 * 返回设备中密钥对的数量
	 * 
	 * @return 密钥对数量
	 */
	public int getKeyPairCount() {
		logger.debug("Enter getKeyPairCount(),hDevice={}", hDevice);
		// The count bounds the index range 0 to n-1 that getKeyPair(int) and every scan in this
		// class walk.
		int n = getKeyPairCount(hDevice);
		logger.debug("Leave getKeyPairCount(),return {}", n);
		return n;
	}

	/**
	 * 返回设备中指定位置的密钥对
	 * 
	 * @return 密钥对
	 * @param index
	 *            密钥对的位置
	 * @see getKeyPairCount()
	 * @see getKeyPair()
	 */
	public KeyPair getKeyPair(int index) {
		logger.debug("Enter getKeyPair(int index),hDevice={},index={}", hDevice, index);
		// A 0 handle means no key pair at that index; the KeyPair returned is owned by the caller,
		// and every caller in this class frees it.
		long h = getKeyPair(hDevice, index);
		if (h == 0) {
			logger.debug("Leave getKeyPair(int index),retrun null");
			return null;
		}
		try {
			KeyPair kp = new KeyPair(h);
			logger.debug("Leave getKeyPair(int index),hKeyPair={}", h);
			if (kp != null) {
				kp.log(logger);
			}
			return kp;
		} catch (Exception e) {
			logger.warn("getKeyPair(int index) catch exception", e);
		}
		logger.debug("Leave getKeyPair(int index),retrun null");
		// Reached only when the KeyPair constructor throws, so the bare native handle is freed
		// here instead of leaking.
		KeyPair.freeKeyPair(h);
		return null;
	}

	/**
	 * 查询名称为label的密钥对
	 * 
	 * @param type
	 *            密钥对的类型
	 * @param label
	 *            密钥对名
	 * @return 密钥对
	 */
	public KeyPair findKeyPair(int type, String label) {
		logger.debug(
				"Enter findKeyPair(int type,String label),hDevice={},type={},label={}",
				new Object[] { hDevice, type, label });
		byte[] bLabel = null;
		try {
			// A null label makes getBytes throw, which is treated as not found and yields null.
			bLabel = label.getBytes("UTF-8");
		} catch (Exception e) {
			logger.warn("findKeyPair(int type,String label) catch exception", e);
			logger.debug("Leave findKeyPair(int type,String label),retrun null");
			return null;
		}
		long h = findKeyPair(hDevice, type, bLabel);
		if (h == 0) {
			logger.debug("Leave findKeyPair(int type,String label),retrun null");
			return null;
		}
		try {
			KeyPair kp = new KeyPair(h);
			logger.debug("Leave findKeyPair(int type,String label),hKeyPair={}", h);
			if (kp != null) {
				kp.log(logger);
			}
			return kp;
		} catch (Exception e) {
			logger.warn("findKeyPair(int type,String label) catch exception", e);
			logger.debug("Leave findKeyPair(int type,String label),retrun null");
			KeyPair.freeKeyPair(h);
			return null;
		}
	}

	/**
	 * 生成RSA密钥对
	 * 
	 * @param keyBits
	 *            密钥长度
	 * @param type
	 *            密钥对的类型
	 * @param label
	 *            密钥对名
	 * @return 密钥对
	 * @exception PkiException
	 */
	public KeyPair generateRSAKeyPair(int keyBits, int type, String label)
			throws PkiException {
		logger.debug(
				"Enter generateRSAKeyPair(int keyBits,int type,String label),hDevice={},keyBits={},type={},label={}",
				new Object[] { hDevice, keyBits, type, label });
		byte[] bLabel = null;
		try {
			bLabel = label.getBytes("UTF-8");
		} catch (Exception e) {
			logger.warn(
					"generateRSAKeyPair(int keyBits,int type,String label) catch exception",
					e);
			logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),retrun null");
			return null;
		}
		// Failures, including a null label or a 0 handle, come back as null rather than as an
		// exception despite the throws clause.
		long h = generateRSAKeyPair(hDevice, keyBits, type, bLabel);

		if (h == 0) {
			logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),retrun null");
			return null;
		}
		try {
			KeyPair kp = new KeyPair(h);
			logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),hKeyPair={}",
					h);
			if (kp != null) {
				kp.log(logger);
			}
			return kp;
		} catch (Exception e) {
			logger.warn(
					"generateRSAKeyPair(int keyBits,int type,String label) catch exception",
					e);
		}
		logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),retrun null");
		KeyPair.freeKeyPair(h);
		return null;
	}

	/**
	 * 生成临时密钥对
	 * 
	 * @param keyBits
	 *            密钥长度
	 * @return 密钥对
	 * @exception PkiException
	 */
	public KeyPair generateTempRSAKeyPair(int keyBits) throws PkiException {
		logger.debug("Enter generateTempRSAKeyPair(int keyBits),hDevice={},keyBits={}",
				hDevice, keyBits);
		// Temporary pairs always use type 1 and take no label.
		long h = generateTempRSAKeyPair(hDevice, keyBits, 1);

		if (h == 0) {
			logger.debug("Leave generateTempRSAKeyPair(int keyBits),return null");
			return null;
		}
		try {
			KeyPair kp = new KeyPair(h);
			logger.debug("Leave generateTempRSAKeyPair(int keyBits),hKeyPair={}", h);
			return kp;
		} catch (Exception e) {
			logger.warn("generateTempRSAKeyPair(int keyBits) catch exception", e);
		}
		logger.debug("Leave generateTempRSAKeyPair(int keyBits),return null");
		KeyPair.freeKeyPair(h);
		return null;
	}

	/**
	 * generate ECC KeyPair
	 */
	public KeyPair generateECCKeyPair(int curve, int type, String label)
			throws PkiException {
		// A non-temporary pair is stored under the given label.
		return generateECCKeyPair(curve, false, type, label);
	}

	/**
	 * generate temp ECC KeyPair
	 */
	public KeyPair generateTempECCKeyPair(int curve) throws PkiException {
		// The empty label is never used, because the temporary path skips label encoding and
		// passes a null label to native code.
		return generateECCKeyPair(curve, true, 1, "");
	}

	public KeyPair generateECCKeyPair(int curve, boolean isTemp, int type, String label)
			throws PkiException {
		logger.debug(
				"Enter generateECCKeyPair(int curve,boolean temp,int type,String label),hDevice={},curve={},temp={},type={},label={}",
				new Object[] { hDevice, curve, isTemp, type, label });
		byte[] bLabel = null;
		// bLabel stays null for temporary pairs, which is how the native call receives no label.
		if (!isTemp) {
			try {
				bLabel = label.getBytes("UTF-8");
			} catch (Exception e) {
				logger.warn(
						"generateECCKeyPair(int curve,boolean temp,int type,String label) catch exception",
						e);
				logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),return null");
				return null;
			}
		}
		long h = generateECCKeyPair(hDevice, curve, isTemp, type, bLabel);
		if (h == 0) {
			logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),return null");
			return null;
		}
		try {
			KeyPair kp = new KeyPair(h);
			logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),hKeyPair={}",
					h);
			// Temporary pairs are not logged; persistent ones are.
			if (!isTemp && kp != null) {
				kp.log(logger);
			}
			return kp;
		} catch (Exception e) {
			logger.warn(
					"generateECCKeyPair(int curve,boolean temp,int type,String label) catch exception",
					e);
		}
		logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),return null");
		KeyPair.freeKeyPair(h);
		return null;
	}

	/**
	 * 将密钥对导入设备
	 * 
	 * @param type
	 *            密钥对的类型
	 * @param label
	 *            密钥对名
	 * @param keyBolb
	 *            密钥对数据
	 * @return 密钥对,失败返回null
	 */
	public KeyPair importKeyPair(int type, String label, byte[] keyBolb) {
		logger.debug(
				"Enter importKeyPair(int type,String label,byte[] keyBolb),hDevice={},type={},label={}",
				new Object[] { hDevice, type, label });
		byte[] bLabel = null;
		try {
			bLabel = label.getBytes("UTF-8");
		} catch (Exception e) {
			logger.warn(
					"importKeyPair(int type,String label,byte[] keyBolb) catch exception",
					e);
			logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),return null");
			return null;
		}

		// The label is UTF-8 encoded; keyBolb is passed to native code unchanged.
		long h = importKeyPair(hDevice, type, bLabel, keyBolb);

		if (h == 0) {
			logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),return null");
			return null;
		}
		try {
			KeyPair kp = new KeyPair(h);
			logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),hKeyPair={}",
					h);
			if (kp != null) {
				kp.log(logger);
			}
			return kp;
		} catch (Exception e) {
			logger.warn(
					"importKeyPair(int type,String label,byte[] keyBolb) catch exception",
					e);
		}
		logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),return null");
		KeyPair.freeKeyPair(h);
		return null;
	}

	/**
	 * 将公钥导入
	 * 
	 * @param keyBolb
	 *            公钥blob
	 * @return 公钥,失败返回null
	 */
	public PublicKey importPublicKey(byte[] keyBolb) {
		logger.debug("Enter importPublicKey (byte[] keyBolb),hDevice={}", hDevice);
		// keyBolb goes to native code unchanged; a 0 handle or a failed wrapper gives null.
		long h = importPublicKey(hDevice, keyBolb);
		if (h == 0) {
			logger.debug("Leave importPublicKey (byte[] keyBolb),return null");
			return null;
		}
		try {
			PublicKey pk = new PublicKey(h);
			logger.debug("Leave importPublicKey (byte[] keyBolb),hPublicKey={}", h);
			return pk;
		} catch (Exception e) {
			logger.warn("importPublicKey (byte[] keyBolb) catch exception", e);
		}
		logger.debug("Leave importPublicKey (byte[] keyBolb),return null");
		PublicKey.freePublicKey(h);
		return null;
	}

	/**
	 * 将公钥导入
	 * 
	 * @param keyBolb
	 *            公钥blob (SubjectPublicKeyInfo)
	 * @return 公钥,失败返回null
	 */
	public PublicKey importSubjectPublicKeyInfo(byte[] keyBolb) {
		logger.debug("Enter importSubjectPublicKeyInfo (byte[] keyBolb),hDevice={}",
				hDevice);
		// Same flow as importPublicKey, but the native call takes the SubjectPublicKeyInfo
		// encoding named in the javadoc.
		long h = importSubjectPublicKeyInfo(hDevice, keyBolb);
		if (h == 0) {
			logger.debug("Leave importSubjectPublicKeyInfo (byte[] keyBolb),return null");
			return null;
		}
		try {
			PublicKey pk = new PublicKey(h);
			logger.debug("Leave importSubjectPublicKeyInfo (byte[] keyBolb),hPublicKey={}",
					h);
			return pk;
		} catch (Exception e) {
			logger.warn("importSubjectPublicKeyInfo (byte[] keyBolb) catch exception",
					e);
		}
		logger.debug("Leave importSubjectPublicKeyInfo (byte[] keyBolb),return null");
		PublicKey.freePublicKey(h);
		return null;
	}

	/**
	 * 生成随机数
	 * 
	 * @param len
	 *            随机数长度
	 * @return 随机数
	 * @exception PkiException
	 *                长度为负数
	 */
	public byte[] generateRandom(int len) throws PkiException {
		logger.debug("Enter generateRandom(int length),hDevice={},length={}", hDevice,
				len);
		// Negative lengths are rejected before any native call.
		if (len < 0) {
			logger.debug("Leave generateRandom(int length),length<0");
			throw new PkiException("length为负数");
		}
		byte[] b;
		// A zero length returns an empty array without asking the device.
		if (len == 0) {
			b = new byte[0];
			logger.debug("Leave generateRandom(int length)");
			return b;
		}
		b = generateRandom(hDevice, len);
		logger.debug("Leave generateRandom(int length)");
		return b;
	}

	/**
	 * 使用指定的公钥加密密钥对
	 * 
	 * @param alg
	 *            算法
	 * @param pubKey
	 *            加密密钥
	 * @param keyPair
	 *            被加密的密钥对
	 * @return 加密数据
	 * @exception PkiException
	 * @see PkiException
	 */
	public byte[] encodeEncryptKeyPair(int alg, PublicKey pubKey, KeyPair keyPair)
			throws PkiException {
		logger.debug(
				"Enter encodeEncryptKeyPair(int algo,PublicKey pubKey,KeyPair keypair),hDevice={},algo={}",
				hDevice, alg);

		// Passes the raw handles of both objects, so neither may be freed yet; a null pubKey or
		// keyPair throws NullPointerException here.
		byte[] b = encodeEncryptKeyPair(hDevice, alg, pubKey.hPublicKey,
				keyPair.hKeyPair);
		logger.debug("Leave encodeEncryptKeyPair(int algo,PublicKey pubKey,KeyPair keypair)");
		return b;
	}

	/**
	 * 加密pfxKeyPair
	 * 
	 * @param alg
	 *            算法
	 * @param pubKey
	 *            指定的公钥
	 * @param pfxKeyPair
	 *            一个密钥对的pfx
	 * @return 加密数据
	 * @exception PkiException
	 * @see PkiException
	 */
	public byte[] encodeEncryptKeyPair(int alg, PublicKey pubKey, byte[] pfxKeyPair)
			throws PkiException {
		logger.debug(
				"Enter encodeEncryptKeyPair(int algo,PublicKey pubKey,byte[] keypair),hDevice={},algo={}",
				hDevice, alg);
		// Same as the KeyPair overload, but the key pair arrives as PFX bytes instead of a native
		// handle.
		byte[] b = encodeEncryptKeyPair(hDevice, alg, pubKey.hPublicKey, pfxKeyPair);
		logger.debug("Leave encodeEncryptKeyPair(int algo,PublicKey pubKey,byte[] keypair)");
		return b;
	}

	public byte[] encodeGBEncryptKeyPair(int alg, PublicKey pubKey, KeyPair keyPair)
			throws PkiException {
		logger.debug(
				"Enter encodeGBEncryptKeyPair(int algo,PublicKey pubKey,KeyPair keypair),hDevice={},algo={}",
				hDevice, alg);

		// Mirrors encodeEncryptKeyPair but calls the separate native GB encoder.
		byte[] b = encodeGBEncryptKeyPair(hDevice, alg, pubKey.hPublicKey,
				keyPair.hKeyPair);
		logger.debug("Leave encodeGBEncryptKeyPair(int algo,PublicKey pubKey,KeyPair keypair)");
		return b;
	}

	public byte[] encodeGBEncryptKeyPair(int alg, PublicKey pubKey, byte[] pfxKeyPair)
			throws PkiException {
		logger.debug(
				"Enter encodeGBEncryptKeyPair(int algo,PublicKey pubKey,byte[] keypair),hDevice={},algo={}",
				hDevice, alg);
		// PFX-bytes counterpart of the GB encoder above.
		byte[] b = encodeGBEncryptKeyPair(hDevice, alg, pubKey.hPublicKey, pfxKeyPair);
		logger.debug("Leave encodeGBEncryptKeyPair(int algo,PublicKey pubKey,byte[] keypair)");
		return b;
	}

	/**
	 * 获取一个Hash对象
	 * 
	 * @param alg
	 *            算法
	 * @return Hash对象,失败返回null
	 */
	public Hash newHash(int alg) {
		logger.debug("Enter newHash(int algo),hDevice={},algo={}", hDevice, alg);
		long h = newHash(hDevice, alg);
		if (h == 0) {
			logger.debug("Leave newHash(int algo),return null");
			return null;
		}
		try {
			// alg is passed to the Hash wrapper as well, so the object keeps the algorithm it was
			// created with.
			Hash hs = new Hash(h, alg);
			logger.debug("Leave newHash(int algo),hHash={}", h);
			return hs;
		} catch (Exception e) {
			logger.warn("newHash(int algo) catch exception", e);
		}
		logger.debug("Leave newHash(int algo),return null");
		Hash.freeHash(h);
		return null;
	}

	/**
	 * 获取一个Mac对象
	 * 
	 * @param alg
	 *            算法
	 * @param key
	 *            密匙
	 * @return Mac对象,失败返回null
	 */
	public Mac newMac(int alg, byte[] key) {
		logger.debug("Enter newMac(int algo,byte[] key),hDevice={},algo={},keyLen={}",
				new Object[] { hDevice, alg, key.length });
		long h = newMac(hDevice, alg, key);
		if (h == 0) {
			logger.debug("Leave newMac(int algo,byte[] key),return null");
			return null;
		}
		try {
			Mac a = new Mac(h, alg);
			logger.debug("Leave newMac(int algo,byte[] key),hMac={}", h);
			return a;
		} catch (Exception e) {
			logger.warn("newMac(int algo,byte[] key) catch exception", e);
		}
		logger.debug("Leave newMac(int algo,byte[] key),return null");
		Mac.freeMac(h);
		return null;
	}

	/**
	 * 获取一个ZUCMac对象
	 * 
	 * @param key
	 *            密匙
	 * @param count
	 * @param bearer
	 * @param direction
	 * @param len
	 * @return ZUCMac对象,失败返回null
	 */
	public Mac newZUCMac(byte[] key, int count, int bearer, int direction, int len) {
		logger.debug(
				"Enter newZUCMac(byte[] key,int count,int bearer,int direction,int unusedBits),hDevice={},count={},bearer={},direction={},unusedbits={}",
				new Object[] { hDevice, count, bearer, direction, len });
		long h = newZUCMac(hDevice, key, count, bearer, direction, len);
		if (h == 0) {
			logger.debug("Leave newZUCMac(byte[] key,int count,int bearer,int direction,int unusedBits),return null");
			return null;
		}
		try {
			// This call takes no algorithm argument, so the Mac is tagged with the fixed code
			// 1703936 instead.
			Mac a = new Mac(h, 1703936);
			logger.debug("Leave newZUCMac(byte[] key,int count,int bearer,int direction,int unusedBits),hMac={}",
					h);
			return a;
		} catch (Exception e) {
			logger.warn(
					"newZUCMac(byte[] key,int count,int bearer,int direction,int unusedBits) catch exception",
					e);
		}
		logger.debug("Leave newZUCMac(byte[] key,int count,int bearer,int direction,int unusedBits),return null");
		Mac.freeMac(h);
		return null;
	}

	/**
	 * 获取一个Gmac对象
	 * 
	 * @param alg
	 *            算法
	 * @param key
	 *            密匙
	 * @param tLen
	 * @param iv
	 * @param aad
	 * @return Gmac对象,失败返回null
	 */
	public Mac newGmac(int alg, byte[] key, int tLen, byte[] iv, byte[] aad) {
		logger.debug(
				"Enter newGmac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),hDevice={},algo={},tLen={}",
				new Object[] { hDevice, alg, tLen });
		long h = newGmac(hDevice, alg, key, tLen, iv, aad);
		if (h == 0) {
			logger.debug("Leave newGmac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),return null");
			return null;
		}
		try {
			// The Mac keeps the caller's alg; iv and aad go to native code unchanged.
			Mac a = new Mac(h, alg);
			logger.debug("Leave newGmac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),hMac={}",
					h);
			return a;
		} catch (Exception e) {
			logger.warn(
					"newGmac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad) catch exception",
					e);
		}
		logger.debug("Leave newGmac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),return null");
		Mac.freeMac(h);
		return null;
	}

	/**
	 * 获取一个Cipher对象
	 * 
	 * @param alg
	 *            算法
	 * @return Cipher对象,失败返回null
	 * @see Cipher
	 */
	public Cipher newCipher(int alg) {
		logger.debug("Enter newCipher(int algo),hDevice={},algo={}", hDevice, alg);
		try {
			// The Cipher receives this Device object rather than a raw handle; any exception from
			// its constructor gives null.
			Cipher c = new Cipher(this, alg);
			logger.debug("Leave newCipher(int algo)");
			return c;
		} catch (Exception e) {
			logger.warn("newCipher(int algo) catch exception", e);
		}
		logger.debug("Leave newCipher(int algo),return null");
		return null;
	}

	/**
	 * 输出Device基本信息
	 * 
	 * @param logger
	 *            日志对象
	 * @param isHead
	 *            是否输出头
	 */
	void log(Logger logger, boolean isHead) {
		// Writes nothing unless debug logging is on; a freed Device prints "Empty Device" instead
		// of type and serial number.
		if (logger.isDebugEnabled()) {
			if (isHead) {
				logger.debug("Device Info:");
			}
			if (hDevice == 0L) {
				logger.debug("Empty Device");
			} else {
				logger.debug("Device Type:{}", type);
				logger.debug("Device SerialNumber:{}", sn);
			}
		}
	}

	/**
	 * 判断是否为多设备类型的设备
	 * 
	 * @param type
	 *            设备类型
	 */
	static public boolean isMultiDeviceType(int type) throws PkiException {
		// Static, so it answers for a type code without needing a Device instance or handle.
		return isMultiDevice(type);
	}

	/**
	 * 是否插入一个多设备类型的设备
	 */
	static public native boolean isKeyInserted();

	/**
	 * 向设备安装证书
	 * 
	 * @param cert
	 *            要安装的证书
	 * @throws PkiException
	 */
	public void installCert(Certificate cert) throws PkiException {
		logger.debug("Enter installCert(Certificate cert),hDevice={},cert={}", hDevice,
				cert);
		// Rejects null up front; the native call then gets type 0, no PFX data, 0 for the
		// encryption certificate and this certificate as the signing one.
		if (cert == null) {
			throw new PkiException("cert is null");
		}
		cert.log(logger);
		installCert(hDevice, 0, null, 0, cert.hCert);
		logger.debug("Leave installCert(Certificate cert)");
	}

	/**
	 * 向设备安装证书
	 * 
	 * @param cert
	 *            要安装的证书的编码
	 * @throws PkiException
	 */
	public void installCert(byte[] cert) throws PkiException {
		Certificate c = null;
		try {
			// The temporary Certificate is freed in finally whether or not installation succeeds;
			// if decoding fails c stays null and nothing is freed.
			c = new Certificate(cert);
			installCert(c);
		} finally {
			if (c != null) {
				c.free();
			}
		}
	}

	/**
	 * 向设备安装加密证书和签名证书
	 * 
	 * @param encCert
	 *            加密证书
	 * @param signCert
	 *            签名证书
	 * @param type
	 *            加密密钥对的类型
	 * @param pfxKeyPair
	 *            加密密钥对
	 * @throws PkiException
	 */
	public void installCert(byte[] encCert, byte[] signCert, int type, byte[] pfxKeyPair)
			throws PkiException {
		Certificate ec = null;
		Certificate sc = null;
		try {
			// A null encoding leaves its Certificate null, which the overload below turns into
			// handle 0.
			if (encCert != null) {
				ec = new Certificate(encCert);
			}
			if (signCert != null) {
				sc = new Certificate(signCert);
			}
			installCert(ec, sc, type, pfxKeyPair);
		} finally {
			if (ec != null) {
				ec.free();
			}
			if (sc != null) {
				sc.free();
			}
		}
	}

	/**
	 * 向设备安装加密证书和签名证书
	 * 
	 * @param encCert
	 *            加密证书
	 * @param signCert
	 *            签名证书
	 * @param type
	 *            加密密钥对的类型
	 * @param pfxKeyPair
	 *            加密密钥对
	 * @throws PkiException
	 */
	public void installCert(Certificate encCert, Certificate signCert, int type,
			byte[] pfxKeyPair) throws PkiException {
		logger.debug(
				"Enter installCert(Certificate encCert,Certificate signCert,int type,byte[] encKeypair),hDevice={},encCert={},signCert={},type={}",
				new Object[] { hDevice, encCert, signCert, type });
		if (encCert != null) {
			encCert.log(logger);
		}
		if (signCert != null) {
			signCert.log(logger);
		}
		// A missing certificate is passed as handle 0, so either certificate may be absent.
		installCert(hDevice, type, pfxKeyPair, (encCert == null) ? 0 : encCert.hCert,
				(signCert == null) ? 0 : signCert.hCert);
		logger.debug("Leave installCert(Certificate encCert,Certificate signCert,int type,byte[] encKeypair)");
	}

	/**
	 * 向设备安装加密证书
	 * 
	 * @param encCert
	 *            加密证书
	 * @param type
	 *            加密密钥对的类型
	 * @param pfxKeyPair
	 *            加密密钥对
	 * @throws PkiException
	 */
	public void installEncCert(byte[] encCert, int type, byte[] pfxKeyPair)
			throws PkiException {
		Certificate ec = null;
		try {
			// A null encCert skips decoding and reaches the overload below as null, which throws.
			if (encCert != null) {
				ec = new Certificate(encCert);
			}
			installEncCert(ec, type, pfxKeyPair);
		} finally {
			if (ec != null) {
				ec.free();
			}
		}
	}

	/**
	 * 向设备安装加密证书
	 * 
	 * @param encCert
	 *            加密证书
	 * @param type
	 *            加密密钥对的类型
	 * @param pfxKeyPair
	 *            加密密钥对
	 * @throws PkiException
	 */
	public void installEncCert(Certificate encCert, int type, byte[] pfxKeyPair)
			throws PkiException {
		logger.debug(
				"Enter installEncCert(Certificate encCert,int type,byte[] encKeypair),hDevice={},encCert={},type={}",
				new Object[] { hDevice, encCert, type });
		// Both the encryption certificate and its key pair are required; the signing certificate
		// handle is always 0 on this path.
		if (encCert == null) {
			throw new PkiException("encCert is null");
		}
		encCert.log(logger);

		if (pfxKeyPair == null) {
			throw new PkiException("encKeypair is null");
		}
		installCert(hDevice, type, pfxKeyPair, encCert.hCert, 0);
		logger.debug("Leave installEncCert(Certificate encCert,int type,byte[] encKeypair)");
	}

	/**
	 * Although declared after the methods, this instance field is set before any constructor body
	 * runs, so init can already log.
	 */
	private final Logger logger = LoggerFactory.getLogger(Device.class);

	protected void finalize() throws Throwable {
		try {
			// Calls free() while holding this object's monitor; for a pooled Device that only
			// lowers the reference count and leaves the handle open.
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * type, sn, label and deviceClass are cached by init and reset only by a standalone free().
	 */
	private int type;

	private String sn;

	private String label;

	private int deviceClass;

	/**
	 * Cache used by getPwdRetryNumber; -1 until the first refresh.
	 */
	private int retryNumber = -1;

	private DevicePool pool;

	/**
	 * Last-use time in milliseconds, written only by updateTime while pooled.
	 */
	private AtomicLong time = new AtomicLong();

	/**
	 * Starts at 1 for the holder that created the Device; dup/clone add one and free removes one
	 * while pooled.
	 */
	private AtomicInteger refCount = new AtomicInteger(1);

	private DeviceProxy proxy;

	/**
	 * Zero marks a freed or empty Device; free and forceFree return early on it, and log prints
	 * "Empty Device".
	 */
	long hDevice = 0L;

	@Override
	public String getId() throws PkiException {
		// Joins type and serial number, so type 3 with serial number "ABC123" gives "3#ABC123".
		return "" + type + "#" + sn;
	}

	/**
	 * null means getTypeName falls back to its built-in default.
	 */
	private String typeName = null;

	/**
	 * Both must be set for forceVerifyUserPwd to prompt; dup copies them, clone does not.
	 */
	private boolean alwaysVerifyPwd = false;
	private IVerifyPwd verifyPwdObj = null;
	/**
	 * Certificates added with addCert; this list owns them, so deleteCert, deleteKeyPair and
	 * forceFree free what they remove, and getCerts hands out duplicates.
	 */
	ArrayList<Certificate> otherCerts = new ArrayList<Certificate>();

	@Override
	public int getPwdRetryNumber(int whatPwd) throws PkiException {
		// Queries the device for whatPwd on every call, so the count is never stale.
		return getPwdRetryNumber(whatPwd, false);
	}

	@Override
	public List<String> getKeyPairNames() throws PkiException {
		// The whole scan runs under one lock so key pair indices stay consistent while counting
		// and reading.
		lock();
		try {
			List<String> list = new ArrayList<String>();
			int count = getKeyPairCount();
			for (int i = 0; i < count; i++) {
				KeyPair kp = getKeyPair(i);
				if (kp == null) {
					continue;
				}
				// A key pair whose name cannot be read is left out silently, and each key pair is
				// freed right after use.
				try {
					list.add(kp.getName());
				} catch (Exception e) {
				} finally {
					kp.free();
				}
			}
			return list;
		} finally {
			try {
				unlock();
			} catch (PkiException e) {
			}
		}
	}

	@Override
	public List<Certificate> getCerts(String kpName) throws PkiException {
		lock();
		try {
			// The certificates returned belong to the caller, while the key pair is freed in
			// finally once they are collected.
			KeyPair kp = getKeyPair(kpName);
			if (kp == null) {
				throw new NonExistentException("no such keypair");
			}
			try {
				int count = kp.getCertificateCount();
				List<Certificate> list = new ArrayList<Certificate>();
				for (int i = 0; i < count; i++) {
					Certificate cert = kp.getCertificate(i);
					if (cert == null) {
						continue;
					}
					try {
						list.add(cert);
					} catch (Exception e) {
						cert.free();
					}
				}
				return list;
			} finally {
				kp.free();
			}
		} finally {
			try {
				unlock();
			} catch (PkiException e) {
			}
		}
	}

	public KeyPair getKeyPair(String kpName) {
		// A lock failure is reported as null, the same as not found.
		try {
			lock();
		} catch (PkiException e) {
			return null;
		}
		try {
			int n = getKeyPairCount();
			for (int i = 0; i < n; i++) {
				KeyPair kp = getKeyPair(i);
				if (kp == null) {
					continue;
				}
				try {
					// The first key pair whose name matches is returned unfreed, so the caller
					// owns it; a name that cannot be read counts as a mismatch.
					if (kp.getName().equals(kpName)) {
						return kp;
					}
				} catch (Exception e) {
				}
				// Non-matching key pairs are freed before moving on, so only the returned one
				// stays open.
				kp.free();
			}
		} finally {
			try {
				unlock();
			} catch (PkiException e) {
			}
		}
		return null;
	}

	@Override
	public ISignHash getSignHashObject() throws PkiException {
		// The returned object gets this Device itself and does its own key lookups.
		return new SignFromDevice(this);
	}

	@Override
	public IEnvelopedDataDecryptKey getEnvelopedDataDecryptKeyObject()
			throws PkiException {
		return new DecryptKeyFromDevice(this);
	}

	@Override
	public IPrivateKeyDecrypt getPrivateKeyDecryptObject(String kpName)
			throws PkiException {
		// The KeyPair itself is the decryptor, so the caller owns it and must free it.
		KeyPair kp = getKeyPair(kpName);
		if (kp == null) {
			throw new NonExistentException("no such keypair");
		}
		return kp;
	}

	public List<Certificate> getCerts() throws PkiException {
		lock();
		try {
			// Certificates of every key pair come first in index order, then duplicates of
			// otherCerts; all belong to the caller.
			List<Certificate> list = new ArrayList<Certificate>();
			int n = getKeyPairCount();
			for (int i = 0; i < n; i++) {
				KeyPair kp = getKeyPair(i);
				if (kp == null) {
					continue;
				}
				try {
					int count = kp.getCertificateCount();
					Certificate cert = null;
					for (int j = 0; j < count; j++) {
						cert = kp.getCertificate(j);
						if (cert == null) {
							continue;
						}
						try {
							list.add(cert);
						} catch (Exception e) {
							cert.free();
						}
						cert = null;
					}
				} catch (Exception e) {
				} finally {
					kp.free();
				}
			}
			for (int i = 0; i < otherCerts.size(); i++) {
				Certificate cert = null;
				try {
					// A duplicate is added so the caller can free it without affecting the copy
					// kept in otherCerts.
					cert = otherCerts.get(i).dup();
					if (cert != null) {
						list.add(cert);
					}
					cert = null;
				} catch (Exception e) {
					if (cert != null) {
						list.add(cert);
					}
					cert = null;
				}
			}
			return list;
		} finally {
			try {
				unlock();
			} catch (PkiException e) {
			}
		}
	}

	public Signature getSignatureObjectForSign(Certificate cert, int algo, Object params)
			throws PkiException {
		lock();
		try {
			// The certificate must be within its validity period before any key pair lookup
			// starts.
			if (!cert.isInValidity()) {
				throw new PkiException("cert not in validity");
			}
			Signature sign;
			KeyPair kp = null;
			kp = getKeyPair(cert);
			if (kp == null) {
				throw new NonExistentException("no match keypair");
			}
			try {
				// When algo is 22, params must be an RSAPSSParam, otherwise the cast throws
				// ClassCastException; for every other algo params is ignored.
				if (algo == 22) {
					RSAPSSParam p = (RSAPSSParam) params;
					sign = new Signature(p, kp);
				} else {
					sign = new Signature(algo, kp);
				}
			} finally {
				// The key pair found here is freed right after the Signature is constructed from
				// it.
				kp.free();
			}
			return sign;
		} finally {
			try {
				unlock();
			} catch (PkiException e) {
			}
		}
	}

	// 按证书公钥的哈希值查找匹配的密钥对
	KeyPair getKeyPair(Certificate cert) {
		int n = getKeyPairCount();
		// The same algorithm code hashes both sides, so the certificate's hash attribute 63 and
		// each key pair's encoded public key are comparable.
		int hashAlg = 16384;
		byte[] hash = null;
		try {
			hash = cert.getHashAttribute(63, hashAlg);
		} catch (PkiException e) {
			// If the certificate cannot produce the hash, no key pair can match and the result is
			// null.
			return null;
		}
		for (int i = 0; i < n; i++) {
			KeyPair kp = getKeyPair(i);
			if (kp == null) {
				continue;
			}
			PublicKey pub = kp.getPublicKey();
			if (pub == null) {
				kp.free();
				continue;
			}
			try {
				// On a match the public key is freed and the key pair returned for the caller to
				// free; an error while hashing counts as a mismatch.
				if (Arrays.equals(Hash.computeHash(hashAlg, pub.encode()), hash)) {
					pub.free();
					return kp;
				}
			} catch (PkiException e) {
			}
			pub.free();
			kp.free();
		}
		return null;
	}

	@Override
	public String getKeyPairName(Certificate cert) throws PkiException {
		lock();
		try {
			KeyPair kp = getKeyPair(cert);
			if (kp == null) {
				throw new NonExistentException("no match keypair");
			}
			try {
				// Only the name is returned; the key pair is freed in finally.
				return kp.getName();
			} finally {
				kp.free();
			}
		} finally {
			try {
				unlock();
			} catch (PkiException e) {
			}
		}
	}

	public void addCert(Certificate cert) throws PkiException {
		// A certificate is accepted only when a key pair on the device matches its public key;
		// that key pair is used just for the check.
		KeyPair kp = getKeyPair(cert);
		if (kp == null) {
			throw new NonExistentException("no match keypair");
		}
		try {
			// A duplicate is stored, so the caller keeps and must still free its own certificate.
			Certificate dup = cert.dup();
			if (dup == null) {
				throw new PkiException("dup cert fail");
			}
			otherCerts.add(dup);
		} finally {
			kp.free();
		}
	}

	@Override
	public String generateKeyPair(int keyPairType) throws PkiException {
		// Each call builds a fresh random label from 16 device-generated bytes, so the device must
		// be able to produce random numbers.
		String label = createKeyPairLabel();

		KeyPair kp = null;
		try {
			// RSA sizes are tried in the order 2048, 1024, 4096, and the first size the device
			// reports as supported is used; a failure at that size throws without trying the rest.
			if (keyPairType == KEYPAIR_TYPE_RSA) {
				if (isSupportGenerateRSAKeyPair(hDevice, 2048)) {
					kp = generateRSAKeyPair(2048, 2, label);
					if (kp == null) {
						throw new PkiException("generate RSA2048 KeyPair fail");
					}
					// The returned name is the label with "#S" appended, and the finally block
					// frees only the Java wrapper.
					return label + "#S";
				}
				if (isSupportGenerateRSAKeyPair(hDevice, 1024)) {
					kp = generateRSAKeyPair(1024, 2, label);
					if (kp == null) {
						throw new PkiException("generate RSA1024 KeyPair fail");
					}
					return label + "#S";
				}
				if (isSupportGenerateRSAKeyPair(hDevice, 4096)) {
					kp = generateRSAKeyPair(4096, 2, label);
					if (kp == null) {
						throw new PkiException("generate RSA4096 KeyPair fail");
					}
					return label + "#S";
				}
				throw new UnsupportedException("unsupport generate RSA KeyPair");
			} else if (keyPairType == KEYPAIR_TYPE_SM2) {
				kp = generateECCKeyPair(ECC_CURVE_SM2, 2, label);
				if (kp != null) {
					return label + "#S";
				}
				// For the ECC types a null result is reported as UnsupportedException when the
				// last error is -9, and as PkiException otherwise.
				if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate SM2 KeyPair");
				}
				throw new PkiException("generate SM2 KeyPair fail");
			} else if (keyPairType == KEYPAIR_TYPE_P192) {
				kp = generateECCKeyPair(ECC_CURVE_P192, 2, label);
				if (kp != null) {
					return label + "#S";
				}
				if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate P-192 KeyPair");
				}
				throw new PkiException("generate P-192 KeyPair fail");
			} else if (keyPairType == KEYPAIR_TYPE_P224) {
				kp = generateECCKeyPair(ECC_CURVE_P224, 2, label);
				if (kp != null) {
					return label + "#S";
				}
				if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate P-224 KeyPair");
				}
				throw new PkiException("generate P-224 KeyPair fail");
			} else if (keyPairType == KEYPAIR_TYPE_P256) {
				kp = generateECCKeyPair(ECC_CURVE_P256, 2, label);
				if (kp != null) {
					return label + "#S";
				}
				if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate P-256 KeyPair");
				}
				throw new PkiException("generate P-256 KeyPair fail");
			} else if (keyPairType == KEYPAIR_TYPE_P384) {
				kp = generateECCKeyPair(ECC_CURVE_P384, 2, label);
				if (kp != null) {
					return label + "#S";
				}
				if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate P-384 KeyPair");
				}
				throw new PkiException("generate P-384 KeyPair fail");
			} else if (keyPairType == KEYPAIR_TYPE_P521) {
				kp = generateECCKeyPair(ECC_CURVE_P521, 2, label);
				if (kp != null) {
					return label + "#S";
				}
				if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate P-521 KeyPair");
				}
				throw new PkiException("generate P-521 KeyPair fail");
			} else if (keyPairType == KEYPAIR_TYPE_WAPI) {
				kp = generateECCKeyPair(ECC_CURVE_WAPI, 2, label);
				if (kp != null) {
					return label + "#S";
				}
				if (Util.getLastError() == -9) {
					throw new UnsupportedException("unsupport generate WAPI KeyPair");
				}
				throw new PkiException("generate WAPI KeyPair fail");
			}
			throw new UnsupportedException("unsupport KeyPair type");
		} finally {
			if (kp != null) {
				kp.free();
			}
		}
	}

	private String createKeyPairLabel() throws PkiException {
		byte[] b = generateRandom(16);
		// The random bytes are encoded with Util.HexEncode into the label string.
		return Util.HexEncode(true, b);
	}

	@Override
	public void deleteKeyPair(String kpName) throws PkiException {
		lock();
		try {
			// The key pair must exist before anything is removed.
			KeyPair kp = getKeyPair(kpName);
			if (kp == null) {
				throw new NonExistentException("no such keypair");
			}
			// 首先删除属于该密钥对的外部证书
			for (int i = otherCerts.size() - 1; i >= 0; i--) {
				Certificate cert = otherCerts.get(i);
				KeyPair thisKp = getKeyPair(cert);
				if (thisKp == null) {
					continue;
				}
				try {
					// Only certificates whose matching key pair has the given name are dropped and
					// freed.
					if (kpName.equals(thisKp.getName())) {
						otherCerts.remove(i);
						cert.free();
					}
				} catch (Exception e) {
				} finally {
					thisKp.free();
				}
			}
			try {
				// The key pair is deleted only after its external certificates are gone, and its
				// wrapper is freed even if delete throws.
				kp.delete();
			} finally {
				kp.free();
			}
		} finally {
			try {
				unlock();
			} catch (PkiException e) {
			}
		}
	}

	public void deleteCert(Certificate delCert) throws PkiException {
		lock();
		try {
			// Certificates are matched by exact DER encoding; a null delCert throws
			// NullPointerException here.
			byte[] delcertder = delCert.derEncode();
			// 首先在外部证书中查找并删除
			for (int i = otherCerts.size() - 1; i >= 0; i--) {
				Certificate cert = otherCerts.get(i);
				if (Arrays.equals(cert.derEncode(), delcertder)) {
					otherCerts.remove(i);
					cert.free();
					return;
				}
			}

			int n = getKeyPairCount();
			for (int i = 0; i < n; i++) {
				KeyPair kp = getKeyPair(i);
				if (kp == null) {
					continue;
				}
				try {
					int count = kp.getCertificateCount();
					for (int j = 0; j < count; j++) {
						Certificate cert = kp.getCertificate(j);
						if (cert == null) {
							continue;
						}
						try {
							if (Arrays.equals(cert.derEncode(), delcertder)) {
								// Only the first matching certificate on the device is deleted; a
								// later identical one is kept.
								kp.deleteCertificate(j);
								return;
							}
						} finally {
							cert.free();
						}
					}
				} finally {
					kp.free();
				}
			}
			// Reached only when neither otherCerts nor any key pair held the certificate.
			throw new NonExistentException("no such cert");
		} finally {
			try {
				unlock();
			} catch (PkiException e) {
			}
		}
	}

	@Override
	public byte[] generatePKCS10CertReq(String dn, String kpName, int signAlgo,
			Object extAttrs) throws PkiException {
		KeyPair kp = getKeyPair(kpName);
		if (kp == null) {
			throw new NonExistentException("no such keypair");
		}
		CertReq req = null;
		try {
			req = new CertReq();
			// The subject is set from dn and the request signed with the named key pair; both the
			// request and the key pair are freed whether signing succeeds or fails.
			req.setSubject(true, dn);
			return req.sign(kp, signAlgo);
		} finally {
			kp.free();
			if (req != null) {
				req.free();
			}
		}
	}

	@Override
	public int getKeyPairType(String kpName) throws PkiException {
		KeyPair kp = getKeyPair(kpName);
		if (kp == null) {
			throw new NonExistentException("no such keypair");
		}
		try {
			// Non-ECC algorithms map directly; ECC pairs are refined by their curve, and anything
			// unlisted gives KEYPAIR_TYPE_UNKNOWN.
			int algo = kp.getAlgorithm();
			if (algo == KeyPair.RSA) {
				return KEYPAIR_TYPE_RSA;
			} else if (algo == KeyPair.DSA) {
				return KEYPAIR_TYPE_DSA;
			} else if (algo == KeyPair.DH) {
				return KEYPAIR_TYPE_DH;
			} else if (algo != KeyPair.ECC) {
				return KEYPAIR_TYPE_UNKNOWN;
			}
			int curve = kp.getECCCurve();
			if (curve == ECC_CURVE_P192) {
				return KEYPAIR_TYPE_P192;
			} else if (curve == ECC_CURVE_P224) {
				return KEYPAIR_TYPE_P224;
			} else if (curve == ECC_CURVE_P256) {
				return KEYPAIR_TYPE_P256;
			} else if (curve == ECC_CURVE_P384) {
				return KEYPAIR_TYPE_P384;
			} else if (curve == ECC_CURVE_P521) {
				return KEYPAIR_TYPE_P521;
			} else if (curve == ECC_CURVE_SM2) {
				return KEYPAIR_TYPE_SM2;
			} else if (curve == ECC_CURVE_WAPI) {
				return KEYPAIR_TYPE_WAPI;
			}
			return KEYPAIR_TYPE_UNKNOWN;
		} finally {
			kp.free();
		}
	}

	@Override
	public int getKeyPairBits(String kpName) throws PkiException {
		KeyPair kp = getKeyPair(kpName);
		if (kp == null) {
			throw new NonExistentException("no such keypair");
		}
		try {
			// The bit size is read from the named key pair, which is freed afterwards.
			return kp.getBits();
		} finally {
			kp.free();
		}
	}

	@Override
	public String getTypeName() throws PkiException {
		// A name set through setTypeName or copied by dup/clone overrides the built-in default.
		if (typeName != null) {
			return typeName;
		}
		return "BelrerixCryptoDevice";
	}

	@Override
	public void setTypeName(String typeName) throws PkiException {
		this.typeName = typeName;
	}

	public void setVerifyPwdUIObject(IVerifyPwd obj) throws PkiException {
		// A freed Device cannot register a callback.
		if (hDevice == 0L) {
			throw new PkiException("device is freeed");
		}
		// The field is updated only after the native registration returns, so dup can copy it to
		// the new Device.
		setVerifyPwdUIObject(hDevice, obj);
		verifyPwdObj = obj;
	}

	public void setAlwaysVerifyPassword(boolean alwaysVerifyPwd) {
		this.alwaysVerifyPwd = alwaysVerifyPwd;
	}

	void forceVerifyUserPwd(String pin) throws Exception {
		// A no-op unless always-verify is on and a callback is registered.
		if (!alwaysVerifyPwd) {
			return;
		}
		if (verifyPwdObj == null) {
			return;
		}
		try {
			// Anything other than exactly 1 from the callback counts as a failed verification, and
			// a PkiException from it is rethrown as a plain Exception with the same message.
			if (verifyPwdObj.verifyPwd(this, USER_PWD, pin) != 1) {
				throw new Exception("verify pwd fail");
			}
		} catch (PkiException e) {
			throw new Exception(e.getMessage());
		}
	}

	@Override
	public int getState() throws PkiException {
		// Asks the native layer on every call; nothing is cached.
		return getState(hDevice);
	}

	@Override
	public void format(String pin, int pwdFlag, String pukPin, int pukPinFlag)
			throws PkiException {
		byte[] pwd = null;
		byte[] pukPwd = null;
		try {
			// Both PINs are ASCII-encoded first, so a null PIN throws PkiException before the
			// device is formatted.
			pwd = pin.getBytes("ASCII");
			pukPwd = pukPin.getBytes("ASCII");
		} catch (Exception e) {
			throw new PkiException("bad pwd format");
		}

		format(hDevice, pwd, pwdFlag, pukPwd, pukPinFlag);
	}

	public void delete() throws PkiException {
		// hDevice is left unchanged here, so the object still needs free() afterwards.
		delete(hDevice);
	}

	public Device newDevice(int type, String label, String pin, int pinFlags,
			String pukPin, int pukFlags) throws PkiException {
		byte[] pwd = null;
		byte[] soPwd = null;
		byte[] labelBuffer = null;
		try {
			// The PINs are ASCII and the label UTF-8; a null in any of them gives
			// PkiException("bad pwd format").
			pwd = pin.getBytes("ASCII");
			soPwd = pukPin.getBytes("ASCII");
			labelBuffer = label.getBytes("UTF-8");
		} catch (Exception e) {
			throw new PkiException("bad pwd format");
		}

		// The new device is created through this device's handle; a 0 result throws, and a handle
		// the constructor rejects is freed.
		long h = newDevice(hDevice, type, labelBuffer, pwd, pinFlags, soPwd, pukFlags);
		if (h == 0) {
			throw new PkiException("newDevice fail");
		}

		try {
			return new Device(h);
		} catch (PkiException e) {
			freeDevice(h);
			throw e;
		}
	}

	@Override
	public ICertReqSignHash getCertReqSignHashObject(String kpName)
			throws PkiException {
		// The KeyPair itself is the signing object, so the caller owns it and must free it.
		KeyPair kp = getKeyPair(kpName);
		if (kp == null) {
			throw new NonExistentException("no such keypair");
		}
		return kp;
	}

	public static void setInitString(int flag, String initStr) throws PkiException {
		byte[] b = null;
		try {
			// A null initStr sends a null array to native code; any exception, including one from
			// the native call, becomes PkiException("bad pwd format").
			if (initStr != null) {
				b = initStr.getBytes("UTF-8");
			}
			setInitString(flag, b);
		} catch (Exception e) {
			throw new PkiException("bad pwd format");
		}
	}

	public static native void resetInitString(int flag) throws PkiException;

	public static native String getInitString(int flag) throws PkiException;

	public byte[] pkcs5EncryptedDataEncrypt(int kdf, int prf, int count, int salt,
			int keyLen, byte[] secret, byte[] encData, int offset, int length)
			throws PkiException {
		// Delegates to Util with this device's handle; offset and length select the part of
		// encData to encrypt.
		return Util.pkcs5EncryptedDataEncrypt(hDevice, kdf, prf, count, salt, keyLen,
				secret, encData, offset, length);
	}

	public byte[] pkcs5EncryptedDataEncrypt(int kdf, int prf, int count, int salt,
			int keyLen, byte[] secret, byte[] data) throws PkiException {
		// Encrypts the whole array; a null data throws NullPointerException while reading its
		// length.
		return Util.pkcs5EncryptedDataEncrypt(hDevice, kdf, prf, count, salt, keyLen,
				secret, data, 0, data.length);
	}

	public byte[] encryptedDataDecryptByPwd(byte[] secret, byte[] encData, int offset,
			int length) throws PkiException {
		// Decrypts length bytes of encData starting at offset, using this device's handle.
		return Util.encryptedDataDecryptByPwd(hDevice, secret, encData, offset, length);
	}

	public byte[] encryptedDataDecryptByPwd(byte[] secret, byte[] encData)
			throws PkiException {
		// Whole-array form; a null encData throws NullPointerException before Util is called.
		return Util.encryptedDataDecryptByPwd(hDevice, secret, encData, 0, encData.length);
	}
}
