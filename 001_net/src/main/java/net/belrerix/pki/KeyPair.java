/*
 * Wraps a native key-pair handle held in hKeyPair, caching its type, label, algorithm and bit
 * length when constructed, and passes device, public-key, certificate, decryption and export
 * requests through to the native library. Ownership depends on whether the object belongs to a
 * KeyPairPool. If it does not, free releases the native handle, and dup or clone duplicate it into
 * an independent object. If it does, free counts down a shared reference count and hands the
 * object back to the pool at zero, and dup or clone return the same object with the count raised.
 * Native handles obtained for devices and public keys are wrapped in objects, and are released
 * here if wrapping fails.
 */
package net.belrerix.pki;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密钥对类
 */
public final class KeyPair implements Cloneable,Freeable{
	/**
	 * type, label, algo and bits are read from the native handle once in init and cached; their
	 * getters return these cached values without consulting the handle again.
	 */
	private int type;
	private String label;
	private int algo;
	private int bits;
	/**
	 * Non-null means the pool owns this object: free then returns it to the pool instead of
	 * releasing the handle, dup and clone share it, and delete refuses it.
	 */
	private KeyPairPool pool;
	/**
	 * Last-use time in milliseconds, set on creation by the pool and after each decrypt; the pool
	 * uses it to pick the free pair with the oldest time and to expire idle pairs.
	 */
	private AtomicLong time = new AtomicLong();
	/**
	 * Outstanding holders of a pooled pair: starts at 1 for the borrower, rises with each dup or
	 * clone, and falls with each free. It is ignored when pool is null.
	 */
	private AtomicInteger refCount = new AtomicInteger(1);
	/**
	 * 密钥类型：RSA密钥对
	 */
	public static final int RSA	         = 1;
	/**
	 * 密钥类型：DSA密钥对
	 */	
	public static final int DSA          = 2;
	/**
	 * 密钥类型：DH密钥对
	 */	
	public static final int DH           = 3;
	/**
	 * 密钥类型：ECC密钥对
	 */	
	public static final int ECC	         = 4;

	/**
	 * RSA解密算法：PKCS#1 v1.5填充
	 */
	public static final int RSA_PKCS1_V1_5_ENC              = 0x10;
	/**
	 * RSA解密算法：原始解密
	 */
	public static final int RSA_RAW_ENC                     = 0x30;
	/**
	 * SM2解密算法：标准
	 */
	public static final int SM2_ENC                         = 0x40;
	/**
	 * KeyPair用于加解密密钥
	 */
	public static final int ENCRYPT = 1;

	/**
	 * KeyPair用于签名密钥
	 */
	public static final int SIGNATURE = 2;

	/**
	 * KeyPair用于密钥交换
	 */
	public static final int KEYAGREEMENT = 3;
	
	private final Logger logger;
	
	/**
	 * Native handle where 0 means already released; package-visible so the pool can detect slots
	 * whose handle was released.
	 */
	long hKeyPair;
	
	static{
		// Must succeed before any native method below runs; if loading fails, class initialisation
		// fails.
		System.loadLibrary("BelrerixJCrypto");
	}

	static native void freeKeyPair(long hKeyPair);

	private static native long dupKeyPair(long hKeyPair);

	private static native int getKeyPairType(long hKeyPair);
	
	private static native byte[] getKeyPairLabel(long hKeyPair);

	private static native int getKeyPairAlgo(long hKeyPair);

	private static native int getKeyPairBits(long hKeyPair);

	private static native int getECCKeyPairCurve(long hKeyPair);
	
	private static native long getDevice(long hKeyPair);
	
	private static native long getPublicKey(long hKeyPair);
	
	private static native int getCertificateCount(long hKeyPair);
	
	private static native long getCertificate(long hKeyPair,int index);
	
	private static native void deleteCertificate(long hKeyPair,int index);
	
	private static native void updateCertificate(long hKeyPair,long hCert);

	private static native void delete(long hKeyPair);

	private static native byte[] decrypt(long hKeyPair,int algo,byte[] cipher,int offset,int length);

	private static native byte[] export(long hKeyPair);

	private static native long findKeyPair(int deviceType,byte[] sn,int flag,byte[] pwd,int keypairType,byte[] label);

	/**
	 * On success the object takes over hKeyPair; if init throws, callers such as dup and
	 * findKeyPair release the handle themselves.
	 */
	KeyPair(long hKeyPair) throws PkiException{
		logger = LoggerFactory.getLogger(getClass());
		init(hKeyPair);
	}	
	
	private void init(long hKeyPair) throws PkiException {
		this.hKeyPair = hKeyPair;
		type     = getKeyPairType(hKeyPair);
		byte[] labelOcts;
		try{
			// A failed label lookup or decoding falls back to an empty label instead of failing
			// construction; a null array also ends up here because the String constructor throws
			// on it.
			labelOcts = getKeyPairLabel(hKeyPair);
			label = new String(labelOcts,"UTF-8");
		}catch(Exception e){
			label = "";
		}
		algo     = getKeyPairAlgo(hKeyPair);
		bits     = getKeyPairBits(hKeyPair);
	}
	
	void updateTime(){
		time.set(System.currentTimeMillis());
	}
	
	long getTime(){
		return time.get();
	}
	
	void setPool(KeyPairPool pool){
		this.pool = pool;
	}
	
	/**
	 * 取密钥对所属的密钥对池
	 */
	public KeyPairPool getPool(){
		return pool;
	}
	
	/**
	 * 检查密钥对是否属于密钥对池
	 */
	public boolean isInPool(){
		if(pool != null){
			return true;
		}
		return false;
	}
	
	/**
	 * 释放密钥对
	 */
	@Override
	public void free(){
		logger.debug("Enter free()");
		// A handle of 0 means already released, so repeated free calls do nothing. Example for a
		// pooled pair: borrowed (count 1) and dup'd once (count 2), the first free leaves 1 and
		// the second reaches 0, resets the count to 1 for the next borrower and marks the slot
		// free; the native handle stays open.
		if(hKeyPair != 0){
			if(pool == null){
				logger.debug("hKeyPair={}",new Long(hKeyPair));
				freeKeyPair(hKeyPair);
				hKeyPair = 0;
			}
			else{
				int value = refCount.decrementAndGet();
				logger.debug("refCount={}",new Integer(value));
				if(value == 0){
					refCount.set(1);
					pool.freeKeyPair(this);
				}
			}
		}
		logger.debug("Leave free()");
	}

	/**
	 * Releases the handle regardless of pool or count, then clears pool and zeroes the count;
	 * because hKeyPair becomes 0, a later free does nothing.
	 */
	void forceFree(){
		if(hKeyPair != 0){
			freeKeyPair(hKeyPair);
			hKeyPair = 0;
			pool = null;
			refCount.set(0);
		}
	}
	
	/**
	 * 复制对象,注意和dup的区别
	 */
	@Override
	public Object clone() throws CloneNotSupportedException{
		logger.debug("Enter clone(),hKeyPair={}",new Long(hKeyPair));
		// A pooled pair is shared rather than copied, so every reference returned this way needs
		// its own free before the pool slot is released.
		if(pool != null){
			int value = refCount.incrementAndGet();
			logger.debug("Leave clone(),refCount={}",new Integer(value));
			return this;
		}
		// Unpooled: the native handle is duplicated into an independent KeyPair that must be freed
		// separately, and the duplicate is released if wrapping it fails.
		long newKeyPair = dupKeyPair(hKeyPair);
		if(newKeyPair == 0){
			logger.error("Leave clone(),dupKeyPair return null");
			throw new CloneNotSupportedException("dupKeyPair fail");
		}
		try{
			KeyPair keypair = new KeyPair(newKeyPair);
			logger.debug("Leave clone(),new hKeyPair={}",new Long(newKeyPair));
			return keypair;
		}catch(Exception e){
			logger.error("clone() catch exception",e);
			freeKeyPair(newKeyPair);
			throw new CloneNotSupportedException("new KeyPair fail");
		}
	}

	/**
	 * 复制对象,注意和clone的区别
	 */
	public KeyPair dup() throws PkiException{
		// Same sharing and duplication rules as clone, but failures surface as PkiException, and a
		// constructor PkiException is rethrown after the duplicate handle is released.
		logger.debug("Enter dup(),hKeyPair={}",new Long(hKeyPair));
		if(pool != null){
			int value = refCount.incrementAndGet();
			logger.debug("Leave dup(),refCount={}",new Integer(value));
			return this;
		}
		long newKeyPair = dupKeyPair(hKeyPair);
		if(newKeyPair == 0){
			logger.error("Leave dup(),dupKeyPair return null");
			throw new PkiException("dupKeyPair fail");
		}
		try{
			KeyPair keypair = new KeyPair(newKeyPair);
			logger.debug("Leave dup(),new hKeyPair={}",new Long(newKeyPair));
			return keypair;
		}catch(PkiException e){
			logger.error("dup() catch exception",e);
			freeKeyPair(newKeyPair);
			throw e;
		}
	}

	/**
	 * 取密钥类型
	 */
	public int getType(){
		logger.debug("Enter getType(),hKeyPair={}",new Long(hKeyPair));
		logger.debug("Leave getType(),return {}",new Integer(type));
		return type;
	}

	/**
	 * 取Label
	 */
	public String getLabel(){
		logger.debug("Enter getLabel(),hKeyPair={}",new Long(hKeyPair));
		logger.debug("Leave getLabel(),return {}",label);
		return label;
	}
	
	/**
	 * 取密钥算法类型
	 */
	public int getAlgorithm(){
		logger.debug("Enter getAlgorithm(),hKeyPair={}",new Long(hKeyPair));
		logger.debug("Leave getAlgorithm(),return {}",new Integer(algo));
		return algo;
	}

	/**
	 * 取密钥长度
	 */
	public int getBits(){
		logger.debug("Enter getBits(),hKeyPair={}",new Long(hKeyPair));
		logger.debug("Leave getBits(),return {}",new Integer(bits));
		return bits;
	}

	/**
	 * 获取椭圆曲线密钥曲线类型
	 */
	public int getECCCurve(){
		logger.debug("Enter getECCCurve(),hKeyPair={}",new Long(hKeyPair));
		// Unlike the cached fields, the curve is fetched from the native layer on every call.
		int curve = getECCKeyPairCurve(hKeyPair);
		logger.debug("Leave getECCCurve(),return {}",new Integer(curve));
		return curve;
	}

	/**
	 * Compares the cached algo with the ECC constant before asking the native layer for the curve,
	 * so non-ECC keys return false without a native call.
	 */
	public boolean isSM2(){
		if(algo == ECC){
			int curve = getECCKeyPairCurve(hKeyPair);
			// 7为SM2曲线
			if(curve == 7){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 导出密钥对
	 */	
	public byte[] export() throws PkiException{
		logger.debug("Enter export()");
		byte[] data = export(hKeyPair);
		logger.debug("Leave export()");
		return data;
	}

	/**
	 * 获取密钥所属设备,返回null表示获取设备失败
	 */
	public Device getDevice(){
		logger.debug("Enter getDevice(),hKeyPair={}",new Long(hKeyPair));
		// A 0 handle means no device. If wrapping fails, the native device handle is freed here
		// and null is returned. The caller frees the returned Device, as log does.
		long hDevice = getDevice(hKeyPair);
		if(hDevice == 0){
			logger.debug("Leave getDevice(),return null");
			return null;
		}
		try{
			Device device = new Device(hDevice);
			logger.debug("Leave getDevice(),hDevice={}",new Long(hDevice));
			return device;
		}catch(Exception e){
			logger.warn("getDevice() catch exception",e);
			logger.debug("Leave getDevice(),return null");
			Device.freeDevice(hDevice);
			return null;
		}
	}

	/**
	 * 获取密钥含有的公钥对象,返回null表示获取公钥失败
	 */
	public PublicKey getPublicKey(){
		logger.debug("Enter getPublicKey(),hKeyPair={}",new Long(hKeyPair));
		// Same pattern as getDevice: a 0 handle or a wrapping failure gives null, and the native
		// public-key handle is freed on the failure path.
		long hPublicKey = getPublicKey(hKeyPair);
		if(hPublicKey == 0){
			logger.debug("Leave getPublicKey(),return null");
			return null;
		}
		try{
			PublicKey pubkey = new PublicKey(hPublicKey);
			logger.debug("Leave getPublicKey(),hPublicKey={}",new Long(hPublicKey));
			return pubkey;
		}catch(Exception e){
			logger.warn("getPublicKey() catch exception",e);
			logger.debug("Leave getPublicKey(),return null");
			PublicKey.freePublicKey(hPublicKey);
			return null;
		}
	}
	
	/**
	 * 获取密钥含有的证书数目
	 */
	public int getCertificateCount(){
		logger.debug("Enter getCertificateCount(),hKeyPair={}",new Long(hKeyPair));
		int count = getCertificateCount(hKeyPair);
		logger.debug("Leave getCertificateCount(),return {}",new Integer(count));
		return count;
	}

	/**
	 * 获取指定索引位置的证书
	 */
	public Certificate getCertificate(int index){
		logger.debug("Enter getCertificate(int index),hKeyPair={},index={}",
		new Long(hKeyPair),new Integer(index));
		// Returns null for a 0 handle or when wrapping throws; exceptions are logged, not
		// propagated.
		long hCert = getCertificate(hKeyPair,index);
		if(hCert == 0){
			logger.debug("Leave getCertificate(int index),return null");
			return null;
		}
		try{
			Certificate cert = new Certificate(hCert);
			logger.debug("Leave getCertificate(int index),hCert={}",new Long(hCert));
			if(cert != null){
				cert.log(logger);
			}
			return cert;
		}catch(Exception e){
			logger.warn("getCertificate(int index) catch exception",e);
			logger.debug("Leave getCertificate(int index),return null");
			return null;
		}
	}

	/**
	 * 删除指定索引的证书
	 */
	public void deleteCertificate(int index) throws PkiException{
		logger.debug("Enter deleteCertificate(int index),hKeyPair={},index={}",
		new Long(hKeyPair),new Integer(index));
		deleteCertificate(hKeyPair,index);
		logger.debug("Leave deleteCertificate(int index)");
	}

	/**
	 * 更新或保存一个证书
	 */
	public void updateCertificate(Certificate cert) throws PkiException{
		logger.debug("Enter updateCertificate(Certificate cert),hKeyPair={}",new Long(hKeyPair));
		if(cert != null){
			cert.log(logger);
		}
		updateCertificate(hKeyPair,cert.hCert);
		logger.debug("Leave updateCertificate(Certificate cert),hCert={}",new Long(cert.hCert));
	}

	/**
	 * 删除密钥
	 */
	public void delete() throws PkiException{
		logger.debug("Enter delete(),hKeyPair={}",new Long(hKeyPair));
		// Pooled pairs are refused with PkiException. For unpooled pairs the native delete runs,
		// but hKeyPair is left unchanged, so free is still needed afterwards.
		if(pool != null){
			logger.error("Leave delete(),keypair in pool");
			throw new PkiException("delete KeyPair fail,keypair in pool");
		}
		delete(hKeyPair);
		logger.debug("Leave delete()");
	}

	/**
	 * 解密数据
	 */		
	public byte[] decrypt(int algo,byte[] cipher) throws PkiException{
		// Decrypts the whole array; a null cipher throws NullPointerException from cipher.length.
		return decrypt(algo,cipher,0,cipher.length);
	}

	/**
	 * 解密数据
	 */		
	public byte[] decrypt(int algo,byte[] cipher,int offset,int length) throws PkiException{
		logger.debug("Enter decrypt(int algo, byte[] cipher,int offset,int length),hKeyPair={},algo={},offset={},length={}",
			new Object[]{new Long(hKeyPair),new Integer(algo),new Integer(offset),new Integer(length)});
		byte[] clear = decrypt(hKeyPair,algo,cipher,offset,length);
		// Refreshing the time after use keeps a pooled pair from counting as idle and moves it
		// behind other free pairs in the pool's oldest-first choice.
		if(isInPool()){
			updateTime();
		}
		logger.debug("Leave decrypt(int algo, byte[] cipher,int offset,int length)");
		return clear;
	}
	
	/**
	 * 根据公钥算法参数计算SM2 Z值
	 */
	public byte[] ComputeSM2Z(int hashAlgo, byte[] id) throws PkiException{
		logger.debug("Enter ComputeSM2Z(int hashAlgo,byte[] id),hKeyPair={},hashAlgo={}",new Long(hKeyPair),new Integer(hashAlgo));
		// A temporary public-key handle is fetched and always released in finally, whether the
		// computation returns or throws.
		long hPublicKey = getPublicKey(hKeyPair);
		if(hPublicKey == 0){
			logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id),getPublicKey=0");
			throw new PkiException("getPublicKey Fail ");
		}
		try{
			byte[] z = PublicKey.ComputeSM2Z(hPublicKey,hashAlgo,id);
			logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id)");
			return z;
		}
		finally{
			PublicKey.freePublicKey(hPublicKey);
		}

	}
	/**
	 * 根据公钥算法参数计算SM2 Z值。使用默认ID码
	 */
	public byte[] ComputeSM2Z(int hashAlgo) throws PkiException{
		// Builds a fixed 16-byte default identifier and delegates to the two-argument form.
		byte[] id = new byte[16];
		id[0] = 0x31;
		id[1] = 0x32;
		id[2] = 0x33;
		id[3] = 0x34;
		id[4] = 0x35;
		id[5] = 0x36;
		id[6] = 0x37;
		id[7] = 0x38;
		id[8] = 0x31;
		id[9] = 0x32;
		id[10] = 0x33;
		id[11] = 0x34;
		id[12] = 0x35;
		id[13] = 0x36;
		id[14] = 0x37;
		id[15] = 0x38;
		return ComputeSM2Z(hashAlgo,id);
	}
	/**
	 * 使用该密钥对解密会话密钥，并以此创建分组密码对象，失败返回null<br>
	 * 输入参数：<br>
	 * <br>pubKeyEncAlgo    公钥加密算法参数，密钥对必须支持该算法
	 * <br>encKey            密文会话密钥
	 * <br>algo            分组密码算法
	 */
	public Cipher newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo){
		// A null encKey throws NullPointerException here, before the try; any exception thrown
		// while constructing the Cipher is logged and becomes null, so callers must check the
		// result.
		logger.debug("Enter newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo),hKeyPair={},pubKeyEncAlgo={},encKeyLen={},algo={}",
		new Object[]{new Long(hKeyPair),new Integer(pubKeyEncAlgo),new Integer(encKey.length),new Integer(algo)});
		try{
			Cipher cipher =  new Cipher(this, pubKeyEncAlgo, encKey,algo);		
			logger.debug("Leave newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo)");
			return cipher;
		}catch(Exception e){
			logger.warn("newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo) catch exception",e);
			logger.debug("Leave newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo),return null");
			return null;
		}		
	}


	/**
	 * Converts the serial number and password to ASCII bytes and the label to UTF-8 bytes, then
	 * asks the native layer to locate the key pair. A 0 handle returns null rather than throwing.
	 * A null pwd is passed as null, while a null sn or label throws inside its try and is reported
	 * as a bad-format PkiException.
	 */
	public static KeyPair findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label) throws PkiException{
		Logger logger = LoggerFactory.getLogger(KeyPair.class);
		logger.debug("Enter findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label),deviceType={},sn={},flag={},keypairType={},label={}",
		new Object[]{new Integer(deviceType),sn,new Integer(flag),new Integer(keypairType),label});
		byte[] pwdOcts;
		if(pwd == null){
			logger.debug("no pwd");
			pwdOcts = null;
		}
		else{
			try{
				pwdOcts = pwd.getBytes("ASCII");
			}catch(Exception e){
				logger.error("findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label) throw exception",e);
				logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label)");		
				throw new PkiException("bad pwd format");
			}
		}
		byte[] snOcts;
		try{
			snOcts = sn.getBytes("ASCII");
		}catch(Exception e){
			logger.error("findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label) throw exception",e);
			logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label)");		
			throw new PkiException("bad sn format");
		}		
		byte[] labelOcts;
		try{
			labelOcts = label.getBytes("UTF-8");
		}catch(Exception e){
			throw new PkiException("bad label format");
		}		
		long hKeyPair = findKeyPair(deviceType,snOcts,flag,pwdOcts,keypairType,labelOcts);
		if(hKeyPair == 0){
			logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label),return null");
			return null;
		}
		try{
			// If construction fails, the found handle is released before the exception is
			// rethrown.
			KeyPair keypair = new KeyPair(hKeyPair);
			logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label),hKeyPair={}",new Long(hKeyPair));
			if(keypair != null){
				keypair.log(logger);
			}
			return keypair;
		}catch(PkiException e){
			logger.error("findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label) throw exception",e);
			logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label)");
			freeKeyPair(hKeyPair);
			throw e;
		}
	}

	/**
	 * Does nothing unless debug logging is on; it fetches the device without tracing and frees it
	 * after logging.
	 */
	void log(Logger logger){
		if(logger.isDebugEnabled()){
			logger.debug("KeyPair Info:");
			if(hKeyPair == 0){
				logger.debug("Empty KeyPair");
				return;
			}
			Device device = getDeviceNoLog();
			if(device != null){
				device.log(logger,false);
				device.free();
			}else{
				logger.debug("Empty Device");
			}
			logger.debug("KeyPair Type: {}",new Integer(type));
			logger.debug("KeyPair Label: {}",label);
			logger.debug("KeyPair Algorithm: {}",new Integer(algo));
			logger.debug("KeyPair Bits: {}",new Integer(bits));
		}
	}
	
	/**
	 * Same as getDevice without the Enter/Leave tracing, so the trace from log is not interleaved
	 * with getDevice's own trace lines.
	 */
	private Device getDeviceNoLog(){
		long hDevice = getDevice(hKeyPair);
		if(hDevice == 0){
			return null;
		}
		try{
			return new Device(hDevice);
		}catch(Exception e){
			Device.freeDevice(hDevice);
			return null;
		}
	}

	/**
	 * Calls free once: for an unpooled pair this releases the handle, and for a pooled pair it
	 * only performs a single count decrement.
	 */
	@Override
	protected void finalize() throws Throwable{
		try{
			synchronized(this){
				free();
			}
		}finally{
			super.finalize();
		}

	}	

	
}
