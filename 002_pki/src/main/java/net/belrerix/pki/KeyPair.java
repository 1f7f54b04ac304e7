/*
 * Wraps a native key-pair handle held in hKeyPair and exposes its type, label, algorithm and bit
 * size, all read once at construction, plus calls that pass the handle to native code for
 * decryption, signing, key agreement, certificate access, export and deletion. Instances come from
 * the static findKeyPair and getKeyPair, or from dup and clone, and each must be released with
 * free. Once setPool has attached a pool, ownership changes: dup and clone return the same object
 * with a raised reference count, free lowers that count and hands the proxy back to the pool at
 * zero, and each decryption stamps a last-use time. When a native call returns a Device or
 * PublicKey handle that cannot be wrapped, the handle is freed before null is returned.
 */
package net.belrerix.pki;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class KeyPair implements Cloneable, Freeable, IPrivateKeyDecrypt, ICertReqSignHash {
    /**
     * Raw native handle, readable within the package. Zero means released: free and forceFree set
     * it to 0, and free then does nothing.
     */
    long hKeyPair;
    private int type;
    private String label;
    private int algo;
    private int bits;
    /**
     * Non-null only after setPool. While it is set, free, dup, clone and delete follow the pooled
     * rules rather than acting on the handle directly.
     */
    private KeyPairPool pool;
    /**
     * Last-use time in milliseconds. It is written only while the key pair is pooled and is read
     * back through getTime.
     */
    private AtomicLong time = new AtomicLong();
    /**
     * Starts at 1 for the first holder. Pooled dup and clone raise it and free lowers it, so each
     * dup or clone needs its own matching free.
     */
    private AtomicInteger refCount = new AtomicInteger(1);
    /**
     * Object handed to pool.put when the last pooled reference is freed. This pooled instance
     * itself is not what goes back.
     */
    private KeyPairProxy proxy;
    public static final int RSA = 1;
    public static final int DSA = 2;
    public static final int DH = 3;
    public static final int ECC = 4;
    public static final int RSA_PKCS1_V1_5_ENC = 16;
    public static final int RSA_RAW_ENC = 48;
    public static final int SM2_ENC = 64;
    public static final int RSA_OAEP_ENC = 32;
    public static final int ENCRYPT = 1;
    public static final int SIGNATURE = 2;
    public static final int KEYAGREEMENT = 3;
    public static final int KEYAGREEMENT_ALGORITHM_DH = 0x10000000;
    public static final int KEYAGREEMENT_ALGORITHM_ECDH = 0x30000000;
    public static final int KEYAGREEMENT_ALGORITHM_ECC_CDH = 0x60000000;
    private final Logger logger = LoggerFactory.getLogger(KeyPair.class);

    static {
        // Must run before any native method below is called, so the JNI library is loaded when the
        // class is initialised.
        Util.loadJNI();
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

    private static native long getCertificate(long hKeyPair, int index);

    private static native void deleteCertificate(long hKeyPair, int index);

    private static native void updateCertificate(long hKeyPair, long hCert);

    private static native void delete(long hKeyPair);

    private static native byte[] decrypt(long hKeyPair, int algo,
                                         byte[] cipher, int offset, int length);

    private static native byte[] export(long hKeyPair);

    private static native long findKeyPair(int deviceType, byte[] sn, int flag,
                                           byte[] pwd, int keypairType, byte[] label);

    private static native long getKeyPair(byte[] str, int flag, byte[] pwd);

    private static native byte[] keyagreement(int algo, long hKeyPair,
                                              long hPublicKey, int keyLength);

    private static native byte[] rsaOaepDecrypt(long hKeyPair,
                                                RSAOAEPParam oaepParam, byte[] cipher, int offset, int length);

    KeyPair(long hKeyPair) throws PkiException {
        init(hKeyPair);
    }

    /**
     * Caches type, label, algo and bits once, so the getters below never call native code again.
     * getECCCurve, by contrast, queries native code on every call.
     */
    private void init(long hKeyPair) throws PkiException {
        logger.debug("init(long hKeyPair),hKeyPair={}", hKeyPair);
        this.hKeyPair = hKeyPair;
        type = getKeyPairType(hKeyPair);
        try {
            // Any failure here, including a null array reaching the String constructor, leaves
            // label as an empty string instead of failing construction.
            byte[] labelBytes = getKeyPairLabel(hKeyPair);
            label = new String(labelBytes, "UTF-8");
        } catch (Exception e) {
            label = "";
        }
        algo = getKeyPairAlgo(hKeyPair);
        bits = getKeyPairBits(hKeyPair);
    }

    /**
     * Called after decrypt and rsaOaepDecrypt. Unpooled key pairs never change time, so getTime
     * stays 0 for them.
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
     * Both values are kept together. free later passes proxy to pool.put, so a pool set without a
     * proxy would put null.
     */
    void setPool(KeyPairPool pool, KeyPairProxy proxy) {
        this.pool = pool;
        this.proxy = proxy;
    }

    public KeyPairPool getPool() {
        return pool;
    }

    public boolean isInPool() {
        return pool != null;
    }

    /**
     * Unpooled, this frees the native handle once and zeroes it, so a second call does nothing.
     * Pooled, it only decrements refCount. Example: after one dup the count is 2, the first free
     * leaves 1, and the second reaches 0.
     */
    @Override
    public void free() {
        logger.debug("Enter free()");
        if (hKeyPair != 0) {
            if (pool == null) {
                logger.debug("hKeyPair={}", hKeyPair);
                freeKeyPair(hKeyPair);
                hKeyPair = 0;
            } else {
                int r = refCount.decrementAndGet();
                logger.debug("refCount={}", r);
                if (r == 0) {
                    // Resets the count to 1 before returning the proxy, so the object re-enters
                    // the pool with the same count a new instance starts with.
                    refCount.set(1);
                    pool.put(proxy);
                }
            }
        }
        logger.debug("Leave free()");
    }

    /**
     * Releases the native handle even while pooled and ignores refCount. Clearing pool afterwards
     * makes any later free, dup or clone take the unpooled paths.
     */
    void forceFree() {
        if (hKeyPair != 0) {
            freeKeyPair(hKeyPair);
            hKeyPair = 0;
            pool = null;
            refCount.set(0);
        }
    }


    /**
     * Same behaviour as dup, except that failures surface as CloneNotSupportedException. Pooled
     * instances return this with refCount raised, and unpooled ones get a new KeyPair over a
     * duplicated native handle.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        logger.debug("Enter clone(),hKeyPair={}", hKeyPair);
        if (pool != null) {
            int r = refCount.incrementAndGet();
            logger.debug("Leave clone(),refCount={}", r);
            return this;
        }

        long hNewKeyPair = dupKeyPair(hKeyPair);
        if (hNewKeyPair != 0) {
            KeyPair key = null;
            try {
                key = new KeyPair(hNewKeyPair);
                logger.debug("Leave clone(),new hKeyPair={}", hNewKeyPair);
                return key;
            } catch (Exception e) {
                logger.error("clone() catch exception", e);
                // The new handle is not yet owned by any KeyPair, so it is released here before
                // the failure is reported.
                freeKeyPair(hNewKeyPair);
                throw new CloneNotSupportedException("new KeyPair fail");
            }
        } else {
            logger.error("Leave clone(),dupKeyPair return null");
            throw new CloneNotSupportedException("dupKeyPair fail");
        }
    }

    /**
     * A pooled key pair is shared, not copied: the caller gets the same object and must call free
     * once for it. An unpooled one gets an independent handle from dupKeyPair, which the caller
     * owns and frees separately.
     */
    public KeyPair dup() throws PkiException {
        logger.debug("Enter dup(),hKeyPair={}", hKeyPair);
        if (pool != null) {
            int r = refCount.incrementAndGet();
            logger.debug("Leave dup(),refCount={}", r);
            return this;
        }

        long hNewKeyPair = dupKeyPair(hKeyPair);
        if (hNewKeyPair != 0) {
            KeyPair key = null;
            try {
                key = new KeyPair(hNewKeyPair);
                logger.debug("Leave dup(),new hKeyPair={}", hNewKeyPair);
                return key;
            } catch (PkiException e) {
                logger.error("dup() catch exception", e);
                // Frees the duplicated handle when the constructor fails, then rethrows the
                // original PkiException unchanged.
                freeKeyPair(hNewKeyPair);
                throw e;
            }
        } else {
            logger.error("Leave dup(),dupKeyPair return null");
            throw new PkiException("dupKeyPair fail");
        }
    }

    public int getType() {
        logger.debug("Enter getType(),hKeyPair={}", hKeyPair);
        logger.debug("Leave getType(),return {}", type);
        return type;
    }

    public String getLabel() {
        logger.debug("Enter getLabel(),hKeyPair={}", hKeyPair);
        logger.debug("Leave getLabel(),return {}", label);
        return label;
    }

    public int getAlgorithm() {
        logger.debug("Enter getAlgorithm(),hKeyPair={}", hKeyPair);
        logger.debug("Leave getAlgorithm(),return {}", algo);
        return algo;
    }

    public int getBits() {
        logger.debug("Enter getBits(),hKeyPair={}", hKeyPair);
        logger.debug("Leave getBits(),return {}", bits);
        return bits;
    }

    public int getECCCurve() {
        logger.debug("Enter getECCCurve(),hKeyPair={}", hKeyPair);
        int curve = getECCKeyPairCurve(hKeyPair);
        logger.debug("Leave getECCCurve(),return {}", curve);
        return curve;
    }

    public boolean isSM2() {
        // Because of short-circuit evaluation, the native curve query runs only when the cached
        // algo equals ECC.
        if (algo == ECC && getECCKeyPairCurve(hKeyPair) == Device.ECC_CURVE_SM2)
            return true;
        return false;
    }

    public byte[] export() throws PkiException {
        logger.debug("Enter export()");
        byte[] enc = export(hKeyPair);

        logger.debug("Leave export()");
        return enc;
    }

    /**
     * Returns a new Device for the caller to free, or null when native code returns no device or
     * wrapping fails. In the wrapping-failure case the device handle is released first.
     */
    public Device getDevice() {
        logger.debug("Enter getDevice(),hKeyPair={}", hKeyPair);
        long hDevice = getDevice(hKeyPair);
        if (hDevice == 0) {
            logger.debug("Leave getDevice(),return null");
            return null;
        } else {
            Device dev = null;
            try {
                dev = new Device(hDevice);
                logger.debug("Leave getDevice(),hDevice={}", hDevice);
                return dev;
            } catch (Exception e) {
                logger.warn("getDevice() catch exception", e);
                logger.debug("Leave getDevice(),return null");
                Device.freeDevice(hDevice);
                return null;
            }
        }
    }

    /**
     * Returns a caller-owned PublicKey, or null. When construction throws, the raw handle is freed
     * here with PublicKey.freePublicKey instead of being leaked.
     */
    public PublicKey getPublicKey() {
        logger.debug("Enter getPublicKey(),hKeyPair={}", hKeyPair);
        long hPublucKey = getPublicKey(hKeyPair);
        if (hPublucKey == 0) {
            logger.debug("Leave getPublicKey(),return null");
            return null;
        } else {
            PublicKey key = null;
            try {
                key = new PublicKey(hPublucKey);
                logger.debug("Leave getPublicKey(),hPublicKey={}", hPublucKey);
                return key;
            } catch (Exception e) {
                logger.warn("getPublicKey() catch exception", e);
                logger.debug("Leave getPublicKey(),return null");
                PublicKey.freePublicKey(hPublucKey);
                return null;
            }
        }
    }

    public int getCertificateCount() {
        logger.debug("Enter getCertificateCount(),hKeyPair={}", hKeyPair);
        int certCount = getCertificateCount(hKeyPair);
        logger.debug("Leave getCertificateCount(),return {}", certCount);
        return certCount;
    }

    /**
     * Returns null both when native code returns handle 0 for this index and when building the
     * Certificate throws. The index is passed through unchecked.
     */
    public Certificate getCertificate(int index) {
        logger.debug("Enter getCertificate(int index),hKeyPair={},index={}",
                hKeyPair, index);
        long hCert = getCertificate(hKeyPair, index);
        if (hCert == 0) {
            logger.debug("Leave getCertificate(int index),return null");
            return null;
        } else {
            Certificate cert;
            try {
                cert = new Certificate(hCert);
                logger.debug("Leave getCertificate(int index),hCert={}", hCert);
                if (cert != null)
                    cert.log(logger);
                return cert;
            } catch (Exception e) {
                logger.warn("getCertificate(int index) catch exception", e);
                logger.debug("Leave getCertificate(int index),return null");
                return null;
            }
        }
    }

    public void deleteCertificate(int index) throws PkiException {
        logger.debug("Enter deleteCertificate(int index),hKeyPair={},index={}",
                hKeyPair, index);
        deleteCertificate(hKeyPair, index);

        logger.debug("Leave deleteCertificate(int index)");
    }

    public void updateCertificate(Certificate cert) throws PkiException {
        logger.debug("Enter updateCertificate(Certificate cert),hKeyPair={}",
                hKeyPair);
        if (cert != null)
            cert.log(logger);
        updateCertificate(hKeyPair, cert.hCert);

        logger.debug("Leave updateCertificate(Certificate cert),hCert={}",
                cert.hCert);
    }

    /**
     * Pooled key pairs may not be deleted. The native delete leaves hKeyPair set, so free still
     * passes the handle to freeKeyPair afterwards.
     */
    public void delete() throws PkiException {
        logger.debug("Enter delete(),hKeyPair={}", hKeyPair);
        if (pool != null) {
            logger.error("Leave delete(),keypair in pool");
            throw new PkiException("delete KeyPair fail,keypair in pool");
        }
        delete(hKeyPair);

        logger.debug("Leave delete()");
    }

    /**
     * Decrypts the whole array, from offset 0 to cipher.length. cipher must therefore be non-null
     * before the length is read.
     */
    public byte[] decrypt(int algo, byte[] cipher) throws PkiException {
        return decrypt(algo, cipher, 0, cipher.length);
    }

    /**
     * algo selects the native padding mode, for example RSA_PKCS1_V1_5_ENC or RSA_RAW_ENC. Only
     * the slice from offset through offset+length is passed on.
     */
    public byte[] decrypt(int algo, byte[] cipher, int offset, int length)
            throws PkiException {
        logger.debug("Enter decrypt(int algo, byte[] cipher,int offset,int length),hKeyPair={},algo={},offset={},length={}",
                new Object[]{hKeyPair, algo, offset, length});
        byte[] enc = decrypt(hKeyPair, algo, cipher, offset, length);
        // Runs only after a successful native decrypt, so a failed call does not refresh a pooled
        // key pair's last-use time.
        updateTime();
        logger.debug("Leave decrypt(int algo, byte[] cipher,int offset,int length)");
        return enc;
    }

    /**
     * The OAEP parameters go to native code as an object. A null oaepParam is rejected below
     * before the handle is used.
     */
    public byte[] rsaOaepDecrypt(RSAOAEPParam oaepParam, byte[] cipher,
                                 int offset, int length) throws PkiException {
        logger.debug("Enter rsaOaepDecrypt(RSAOAEPParam oaepParam, byte[] cipher,int offset,int length),hKeyPair={},algo={},offset={},length={}",
                new Object[]{hKeyPair, offset, length});
        if (oaepParam == null) {
            logger.debug("Leave rsaOaepDecrypt(RSAOAEPParam oaepParam, byte[] cipher,int offset,int length),oaepParam is null");
            throw new PkiException("oaepParam is null");
        }
        byte[] enc = rsaOaepDecrypt(hKeyPair, oaepParam, cipher, offset, length);
        updateTime();
        logger.debug("Leave rsaOaepDecrypt(RSAOAEPParam oaepParam, byte[] cipher,int offset,int length)");
        return enc;
    }

    public byte[] rsaOaepDecrypt(RSAOAEPParam oaepParam, byte[] cipher) throws PkiException {
        return rsaOaepDecrypt(oaepParam, cipher, 0, cipher.length);
    }

    /**
     * Obtains a raw public-key handle straight from native code instead of a PublicKey wrapper,
     * and releases it in the finally block whether or not the Z computation throws.
     */
    public byte[] ComputeSM2Z(int hashAlgo, byte[] userID) throws PkiException {
        logger.debug("Enter ComputeSM2Z(int hashAlgo,byte[] id),hKeyPair={},hashAlgo={}",
                hKeyPair, hashAlgo);
        long hPublicKey = getPublicKey(hKeyPair);
        // Handle 0 means no public key is available, which is reported as a PkiException rather
        // than a null result.
        if (hPublicKey == 0) {
            logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id),getPublicKey=0");
            throw new PkiException("getPublicKey Fail ");
        }
        try {
            byte[] z = PublicKey.ComputeSM2Z(hPublicKey, hashAlgo, userID);
            logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id)");
            return z;
        } finally {
            PublicKey.freePublicKey(hPublicKey);
        }
    }

    /**
     * Fixed sixteen-byte user ID passed to the two-argument overload, so callers that need a
     * different ID must call that overload directly.
     */
    @Override
    public byte[] ComputeSM2Z(int hashAlgo) throws PkiException {
        // default SM2 user ID "1234567812345678"
        byte[] userID = new byte[]{'1', '2', '3', '4', '5', '6', '7', '8',
                '1', '2', '3', '4', '5', '6', '7', '8'};
        return ComputeSM2Z(hashAlgo, userID);
    }

    /**
     * Builds a Cipher whose key is the encrypted key encKey, decrypted through this key pair. Any
     * exception is logged and turned into a null return. encKey must be non-null, because its
     * length is read for the log line.
     */
    public Cipher newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,
                                          int algo) {
        logger.debug("Enter newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo),hKeyPair={},pubKeyEncAlgo={},encKeyLen={},algo={}",
                new Object[]{hKeyPair, pubKeyEncAlgo, encKey.length, algo});
        Cipher cipher = null;
        try {
            cipher = new Cipher(this, pubKeyEncAlgo, encKey, algo);
            logger.debug("Leave newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo)");
            return cipher;
        } catch (Exception e) {
            logger.warn(
                    "newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo) catch exception",
                    e);
        }
        logger.debug("Leave newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo),return null");
        return cipher;
    }

    /**
     * pwd may be null, which passes a null password array to native code. A null sn or label
     * causes a NullPointerException that the catch blocks report as bad sn format or bad label
     * format. A zero handle from the search returns null.
     */
    public static KeyPair findKeyPair(int deviceType, String sn, int flag,
                                      String pwd, int keypairType, String label) throws PkiException {
        Logger logger = LoggerFactory.getLogger(KeyPair.class);
        logger.debug(
                "Enter findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label),deviceType={},sn={},flag={},keypairType={},label={}",
                new Object[]{deviceType, sn, flag, keypairType, label});

        byte[] pwdBytes = null;
        if (pwd == null)
            logger.debug("no pwd");
        else {
            try {
                // The password is sent as ASCII bytes. The serial number is encoded the same way,
                // and the label as UTF-8.
                pwdBytes = pwd.getBytes("ASCII");
            } catch (Exception e) {
                logger.error(
                        "findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label) throw exception",
                        e);
                logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label)");
                throw new PkiException("bad pwd format");
            }
        }

        byte[] snBytes = null;
        try {
            snBytes = sn.getBytes("ASCII");
        } catch (Exception e) {
            logger.error(
                    "findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label) throw exception",
                    e);
            logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label)");
            throw new PkiException("bad sn format");
        }

        byte[] labelBytes = null;
        try {
            labelBytes = label.getBytes("UTF-8");
        } catch (Exception e) {
            throw new PkiException("bad label format");
        }

        long hKeyPair = findKeyPair(deviceType, snBytes, flag, pwdBytes,
                keypairType, labelBytes);
        if (hKeyPair == 0) {
            logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label),return null");
            return null;
        } else {
            KeyPair keypair = null;
            try {
                keypair = new KeyPair(hKeyPair);
                logger.debug(
                        "Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label),hKeyPair={}",
                        hKeyPair);
                if (keypair != null)
                    keypair.log(logger);
                return keypair;
            } catch (PkiException e) {
                logger.error(
                        "findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label) throw exception",
                        e);
                logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label)");
                // When the KeyPair constructor fails, the found handle would otherwise have no
                // owner, so it is freed before the exception is rethrown.
                freeKeyPair(hKeyPair);
                throw e;
            }
        }
    }

    /**
     * Does all its work only when debug logging is enabled, so callers may invoke it
     * unconditionally. A released key pair (handle 0) logs a single line and returns.
     */
    void log(Logger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug("KeyPair Info:");
            if (hKeyPair == 0) {
                logger.debug("Empty KeyPair");
                return;
            }

            // Uses the non-logging lookup so that printing key info does not emit nested enter and
            // leave lines. The temporary Device is freed right after it is logged.
            Device dev = getDeviceNoLog();
            if (dev != null) {
                dev.log(logger, false);
                dev.free();
            } else
                logger.debug("Empty Device");

            logger.debug("KeyPair Type: {}", type);
            logger.debug("KeyPair Label: {}", label);
            logger.debug("KeyPair Algorithm: {}", algo);
            if (algo == KeyPair.ECC)
                ;
            logger.debug("KeyPair Bits: {}", bits);
        }
    }

    /**
     * Same ownership rules as getDevice: it returns a caller-owned Device, or null after freeing a
     * handle that could not be wrapped.
     */
    private Device getDeviceNoLog() {
        long hDevice = getDevice(hKeyPair);
        if (hDevice == 0) {
            return null;
        } else {
            Device dev = null;
            try {
                dev = new Device(hDevice);
                return dev;
            } catch (Exception e) {
                Device.freeDevice(hDevice);
                return null;
            }
        }
    }

    /**
     * Runs free under the object's monitor. For a pooled instance this lowers refCount and may
     * return the proxy to the pool, rather than releasing the handle.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            synchronized (this) {
                free();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Follows the same pattern as findKeyPair, but with a single UTF-8 string identifying the key
     * pair. A null str ends up as bad str format, and a zero native handle returns null.
     */
    public static KeyPair getKeyPair(String str, int flag, String pwd) throws PkiException {
        Logger logger = LoggerFactory.getLogger(KeyPair.class);
        logger.debug("Enter getKeyPair(String str,int flag,String pwd),str={},flag={}",
                str, flag);

        byte[] pwdBytes = null;
        if (pwd == null)
            logger.debug("no pwd");
        else {
            try {
                pwdBytes = pwd.getBytes("ASCII");
            } catch (Exception e) {
                logger.error(
                        "getKeyPair(String str,int flag,String pwd) throw exception",
                        e);
                logger.debug("Leave getKeyPair(String str,int flag,String pwd)");
                throw new PkiException("bad pwd format");
            }
        }

        byte[] strBytes = null;
        try {
            strBytes = str.getBytes("UTF-8");
        } catch (Exception e) {
            logger.error(
                    "getKeyPair(String str,int flag,String pwd) throw exception",
                    e);
            logger.debug("Leave getKeyPair(String str,int flag,String pwd)");
            throw new PkiException("bad str format");
        }

        long hKeyPair = getKeyPair(strBytes, flag, pwdBytes);
        if (hKeyPair == 0) {
            logger.debug("Leave getKeyPair(String str,int flag,String pwd),return null");
            return null;
        } else {
            KeyPair keypair = null;
            try {
                keypair = new KeyPair(hKeyPair);
                logger.debug(
                        "Leave getKeyPair(String str,int flag,String pwd),hKeyPair={}",
                        hKeyPair);
                if (keypair != null)
                    keypair.log(logger);
                return keypair;
            } catch (PkiException e) {
                logger.error(
                        "getKeyPair(String str,int flag,String pwd) throw exception",
                        e);
                logger.debug("Leave getKeyPair(String str,int flag,String pwd)");
                // Prevents a leak of the handle returned by getKeyPair when the wrapper cannot be
                // built.
                freeKeyPair(hKeyPair);
                throw e;
            }
        }
    }

    /**
     * The requested shared-secret length is the key size rounded up to whole bytes, (bits + 7) /
     * 8. For example, 256 bits gives 32 bytes and 521 bits gives 66 bytes. publicKey must be
     * non-null, because its handle is read for logging.
     */
    public byte[] ecDH(PublicKey publicKey) throws PkiException {
        logger.debug("Enter ecDH(PublicKey publicKey),hKeyPair={},publicKey={}",
                hKeyPair, publicKey.hPublicKey);
        try {
            return keyagreement(KEYAGREEMENT_ALGORITHM_ECDH, hKeyPair, publicKey.hPublicKey,
                    (bits + 7) / 8);
        } finally {
            logger.debug("Leave ecDH(PublicKey publicKey)");
        }
    }

    /**
     * Same length rule as ecDH, but with the KEYAGREEMENT_ALGORITHM_ECC_CDH selector, so a 256-bit
     * key asks for 32 bytes.
     */
    public byte[] ecCDH(PublicKey publicKey) throws PkiException {
        logger.debug("Enter ecCDH(PublicKey publicKey),hKeyPair={},publicKey={}",
                hKeyPair, publicKey.hPublicKey);
        try {
            return keyagreement(KEYAGREEMENT_ALGORITHM_ECC_CDH, hKeyPair, publicKey.hPublicKey,
                    (bits + 7) / 8);
        } finally {
            logger.debug("Leave ecCDH(PublicKey publicKey)");
        }
    }

    /**
     * Uses the KEYAGREEMENT_ALGORITHM_DH selector. The output length again comes from bits, so a
     * 2048-bit key asks for 256 bytes.
     */
    public byte[] dh(PublicKey publicKey) throws PkiException {
        logger.debug("Enter dh(PublicKey publicKey),hKeyPair={},publicKey={}",
                hKeyPair, publicKey.hPublicKey);
        try {
            return keyagreement(KEYAGREEMENT_ALGORITHM_DH, hKeyPair, publicKey.hPublicKey,
                    (bits + 7) / 8);
        } finally {
            logger.debug("Leave dh(PublicKey publicKey)");
        }
    }

    /**
     * Appends a suffix chosen by the cached type value: 1 gives #E, 2 gives #S, and 3 gives #K.
     * For example, label k1 with type 1 yields k1#E. Any other type throws.
     */
    public String getName() throws PkiException {
        if (type != RSA && type != DSA && type != DH)
            throw new PkiException("unknown keypair type");
        if (type == RSA)
            return label + "#E";
        else if (type == DSA)
            return label + "#S";
        else
            return label + "#K";
    }

    /**
     * Dispatches on padMode. Only RSA_OAEP_ENC uses padParam, which must then be an RSAOAEPParam
     * or the cast throws. Every other mode ignores padParam and uses the plain decrypt path.
     */
    @Override
    public byte[] decrypt(int padMode, Object padParam, byte[] cipherTextBuf, int offset, int length) throws PkiException {
        if (padMode == KeyPair.RSA_OAEP_ENC) {
            return rsaOaepDecrypt((RSAOAEPParam) padParam, cipherTextBuf, offset, length);
        } else {
            return decrypt(padMode, cipherTextBuf, offset, length);
        }
    }

    /**
     * Creates a short-lived Signature bound to this key pair and signs a precomputed hash.
     * padParam is cast to RSAPSSParam only in the PSS branch.
     */
    @Override
    public byte[] sign(int padMode, Object padParam, byte[] hashBuf) throws PkiException {
        Signature signature = null;
        try {
            // 22 selects RSA-PSS signing with explicit parameters
            if (padMode == 22) {
                signature = new Signature((RSAPSSParam) padParam, this);
            } else {
                signature = new Signature(padMode, this);
            }
            return signature.signHash(hashBuf);
        } finally {
            // The Signature is freed in the finally block whether signHash returns or throws. It
            // stays null, and is skipped, when its constructor itself failed.
            if (signature != null) {
                signature.free();
            }
        }
    }

    /**
     * Signs directly through the static Signature.SignHash with the raw handle, so no Signature
     * object is created or needs freeing.
     */
    public byte[] signHash(int hashAlgo, byte[] hash) throws PkiException {
        logger.debug("Enter signHash(int algo,byte[] hash),algo={},hKeyPair={}",
                hashAlgo, hKeyPair);
        byte[] signature = Signature.SignHash(hashAlgo, hKeyPair, hash);
        logger.debug("Leave signHash(int algo,byte[] hash)");
        return signature;
    }

    /**
     * Static counterpart of the PSS branch in sign: the raw handle and PSS parameters go straight
     * to Signature.RsaPssSignHash.
     */
    public byte[] rsaPssSignHash(RSAPSSParam param, byte[] hash) throws PkiException {
        logger.debug("Enter rsaPssSignHash(RSAPSSParam pss,byte[] hash),hKeyPair={}",
                hKeyPair);
        byte[] signature = Signature.RsaPssSignHash(param, hKeyPair, hash);
        logger.debug("Leave rsaPssSignHash(RSAPSSParam pss,byte[] hash)");
        return signature;
    }
}
