/*
 * Wraps a native hash context held as a long handle. The public constructor asks the native layer
 * for a context by algorithm id, update feeds byte ranges into it, doFinal reads the digest, and
 * free or finalize releases it. Every instance method works on the shared handle hHash, and free
 * sets it to 0 after releasing it, so free may be called more than once. clone copies the native
 * state into a new object through the package-private constructor. computeHash and the
 * command-line main both use the same sequence: create, update, finalize, free.
 */
package net.belrerix.pki;

import java.io.FileInputStream;

/**
 * Hash算法，用于对原文哈希
 * 
 */
public final class Hash implements Cloneable, Freeable {

    static {
        // Runs once when the class is initialized, before any native method of this class can be
        // called.
        Util.loadJNI();
    }

    /**
     * Returns 0 when the native layer cannot create a context; the public constructor turns that 0
     * into a JniException.
     */
    private static native long newHash(int algo);

    /**
     * Package-private so other code in this package can release a handle it owns; clone uses it
     * when wrapping a duplicated handle fails.
     */
    static native void freeHash(long hHash);

    private static native void update(long hHash, byte[] in, int inOffset, int inLen);

    private static native byte[] digest(long hHash);

    private static native int getHashLen(long hHash);

    /**
     * Copies the native state into a new handle; a result of 0 means failure, which clone reports
     * as CloneNotSupportedException.
     */
    private static native long dupHash(long hHash);

    private int algo;

    /**
     * Read once by init from the native context, so getHashLength needs no native call.
     */
    private int hashLen;

    /**
     * Native context handle; 0 means no context is held, and free then skips the release.
     */
    long hHash;

    private void init() throws PkiException {
        hashLen = getHashLen(hHash);
    }

    /**
     * Adopts an existing handle, as clone does. If init throws, the field is reset to 0, so free
     * and finalize on this half-built object do not release the handle. The caller keeps ownership
     * and must free it, which clone's catch block does.
     */
    Hash(long hHash, int algo) throws PkiException {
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

    // 构造函数
    /**
     * 构造哈希对象
     * 
     * @param algo 哈希算法，可以是:
     * <pre>
     * MD5
     * SHA1
     * SHA224
     * SHA256 
     * SHA384 
     * SHA512
     * SM3
     * 
     * SHA512_224
     * SHA512_256
     * 
     * SHA3_224
     * SHA3_256
     * SHA3_384
     * SHA3_512
     * </pre>
     * @throws PkiException
     */
    public Hash(int algo) throws PkiException {
        logger.debug("Enter Hash(int algo),algo={}", new Integer(algo));

        hHash = newHash(algo);
        if (hHash == 0) {
            logger.debug("Leave Hash(int algo),newHash=0");
            throw new JniException("Create Hash Fail");
        }
        // init runs only after the 0 check, so getHashLen is never given an empty handle.
        init();
        this.algo = algo;
        logger.debug("Leave Hash(int algo),hHash={}", new Long(hHash));
    }

    /**
     * 释放内存（dispose）
     */
    public void free() {
        logger.debug("Enter free()");
        // The guard, together with the reset below, means repeated free calls and a later finalize
        // release the context only once.
        if (hHash != 0) {
            logger.debug("hHash={}", new Long(hHash));
            freeHash(hHash);
            hHash = 0;
        }
        logger.debug("Leave free()");
    }

    /**
     * 获取当前哈希算法
     * 
     * @return 哈希算法，可以是:
     * <pre>
     * MD5
     * SHA1
     * SHA224
     * SHA256 
     * SHA384 
     * SHA512
     * SM3
     * 
     * SHA512_224
     * SHA512_256
     * 
     * SHA3_224
     * SHA3_256
     * SHA3_384
     * SHA3_512
     * </pre>
     */
    public int getAlgorithm() {
        logger.debug("Enter getAlgorithm(),hHash={}", new Long(hHash));
        logger.debug("Leave getAlgorithm(),return {}", new Integer(algo));
        // Returns the id stored at construction; clone passes the same id on, so a copy reports
        // the same algorithm.
        return algo;
    }

    /**
     * 获取哈希长度
     */
    public int getHashLength() {
        logger.debug("Enter getHashLength(),hHash={}", new Long(hHash));
        logger.debug("Leave getHashLength(),return {}", new Integer(hashLen));
        return hashLen;
    }

    /**
     * 累加原文
     */
    public void update(byte[] in, int inOffset, int inLen) throws PkiException {
        logger.debug("Enter update(byte[]data,int offset,int length),hHash={},offset={},length={}", new Object[] {
                new Long(hHash), new Integer(inOffset), new Integer(inLen) });
        // Delegates to the static native overload with this object's handle; the public method
        // adds only logging.
        update(hHash, in, inOffset, inLen);
        logger.debug("Leave update(byte[]data,int offset,int length)");
    }

    /**
     * 累加原文
     */
    public void update(byte[] in) throws PkiException {
        // Hashes the whole array; a null array fails here on in.length with NullPointerException.
        update(in, 0, in.length);
    }

    /**
     * 计算哈希
     */
    public byte[] doFinal() throws PkiException {
        logger.debug("Enter doFinal(),hHash={}", new Long(hHash));
        byte[] result = digest(hHash);
        logger.debug("Leave doFinal()");
        return result;
    }

    /**
     * 复制当前哈希对象及其状态
     */
    public Object clone() throws CloneNotSupportedException {
        logger.debug("Enter clone(),hHash={}", new Long(hHash));
        // Copies the current state, so the copy and this object can each take different further
        // input after a common prefix.
        long dupHash = dupHash(hHash);
        if (dupHash == 0) {
            logger.error("Leave clone(),dupHash fail");
            throw new CloneNotSupportedException("dupHash fail");
        }
        // From here this method owns the duplicated handle until a Hash wraps it. On any failure
        // the handle is freed before rethrowing, and the package constructor has already reset its
        // own field, so the handle is released once.
        try {
            Hash hash = new Hash(dupHash, algo);
            logger.debug("Leave clone(),new hHash={}", new Long(dupHash));
            return hash;
        } catch (Exception e) {
            logger.error("Leave clone(),new Hash fail", e);
            freeHash(dupHash);
            throw new CloneNotSupportedException("new Hash fail");
        }
    }

    /**
     * 快捷计算哈希
     * 
     * @param algo 哈希算法，可以是:
     * <pre>
     * MD5
     * SHA1
     * SHA224
     * SHA256 
     * SHA384 
     * SHA512
     * SM3
     * 
     * SHA512_224
     * SHA512_256
     * 
     * SHA3_224
     * SHA3_256
     * SHA3_384
     * SHA3_512
     * </pre>
     */
    public static byte[] computeHash(int algo, byte[] in) throws PkiException {
        // The finally block frees the native context whether update and doFinal succeed or throw;
        // md is still null only if the constructor threw.
        Hash md = null;
        try {
            md = new Hash(algo);
            md.update(in);
            return md.doFinal();
        } finally {
            if (md != null) {
                md.free();
            }
        }
    }

    // 析构函数
    protected void finalize() throws Throwable {
        try {
            // Calls free under this object's monitor; super.finalize still runs in the finally
            // block if free throws.
            synchronized (this) {
                free();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * 命令行计算文件或字符串的哈希值，以十六进制输出
     */
    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments: the mode, the algorithm name, and a file name or literal
        // string. For example, -string SM3 abc hashes the UTF-8 bytes of abc with SM3 and prints
        // the digest in hex.
        if (args.length != 3) {
            System.out.println("Usage: java net.belrerix.pki.Hash -file|-string SM3|SHA-1 fileName|string");
            return;
        }
        String flag = args[0];
        String algoName = args[1];
        String param = args[2];

        int algo;
        // Names are matched ignoring case. SHA-1 and the SHA-2 names are accepted with or without
        // the hyphen, SHA3 names only with it, so SHA3256 falls through to the unsupported branch.
        if (algoName.equalsIgnoreCase("SM3")) {
            algo = Hash.SM3;
        } else if (algoName.equalsIgnoreCase("SHA-1") || algoName.equalsIgnoreCase("SHA1")) {
            algo = Hash.SHA1;
        } else if (algoName.equalsIgnoreCase("SHA-224") || algoName.equalsIgnoreCase("SHA224")) {
            algo = Hash.SHA224;
        } else if (algoName.equalsIgnoreCase("SHA-256") || algoName.equalsIgnoreCase("SHA256")) {
            algo = Hash.SHA256;
        } else if (algoName.equalsIgnoreCase("SHA-384") || algoName.equalsIgnoreCase("SHA384")) {
            algo = Hash.SHA384;
        } else if (algoName.equalsIgnoreCase("SHA-512") || algoName.equalsIgnoreCase("SHA512")) {
            algo = Hash.SHA512;
        } else if (algoName.equalsIgnoreCase("SHA-512/224") || algoName.equalsIgnoreCase("SHA512/224")) {
            algo = Hash.SHA512_224;
        } else if (algoName.equalsIgnoreCase("SHA-512/256") || algoName.equalsIgnoreCase("SHA512/256")) {
            algo = Hash.SHA512_256;
        } else if (algoName.equalsIgnoreCase("SHA3-224")) {
            algo = Hash.SHA3_224;
        } else if (algoName.equalsIgnoreCase("SHA3-256")) {
            algo = Hash.SHA3_256;
        } else if (algoName.equalsIgnoreCase("SHA3-384")) {
            algo = Hash.SHA3_384;
        } else if (algoName.equalsIgnoreCase("SHA3-512")) {
            algo = Hash.SHA3_512;
        } else if (algoName.equalsIgnoreCase("MD5")) {
            algo = Hash.MD5;
        } else {
            System.out.println("unsupport hash algo:" + algoName);
            return;
        }

        if (flag.equals("-file")) {
            Hash md = null;
            FileInputStream fis = null;
            try {
                md = new Hash(algo);
                // Reads the file in 8192-byte chunks so the file is never held in memory whole.
                // readLen goes to update because a read may fill the buffer only partly.
                byte[] buffer = new byte[8192];
                fis = new FileInputStream(param);
                while (true) {
                    int readLen = fis.read(buffer);
                    // -1 marks end of file, and the digest is taken then; an empty file reaches
                    // this on the first read and prints the digest of no input.
                    if (readLen == -1) {
                        byte[] result = md.doFinal();
                        System.out.print(Util.HexEncode(true, result));
                        break;
                    }
                    md.update(buffer, 0, readLen);
                }
            } finally {
                if (md != null) {
                    md.free();
                }
                if (fis != null) {
                    fis.close();
                }
            }
        } else if (flag.equals("-string")) {
            // Encodes the argument as UTF-8 so the digest does not depend on the platform default
            // charset.
            byte[] result = computeHash(algo, param.getBytes("UTF-8"));
            System.out.print(Util.HexEncode(true, result));
        } else {
            System.out.println("Usage: java net.belrerix.pki.Hash -file|-string SM3|SHA-1 fileName|string");
        }
    }

    /**
     * MD5哈希算法
     */
    public static final int MD5 = 1 << 12;

    /**
     * SHA-1哈希算法
     */
    public static final int SHA1 = 2 << 12;

    /**
     * SHA-224哈希算法
     */
    public static final int SHA224 = 3 << 12;

    /**
     * SHA-256哈希算法
     */
    public static final int SHA256 = 4 << 12;

    /**
     * SHA-384哈希算法
     */
    public static final int SHA384 = 5 << 12;

    /**
     * SHA-512哈希算法
     */
    public static final int SHA512 = 6 << 12;

    /**
     * SM3哈希算法
     */
    public static final int SM3 = 7 << 12;

    /**
     * SHA-512/224哈希算法
     */
    public static final int SHA512_224 = 8 << 12;

    /**
     * SHA-512/256哈希算法
     */
    public static final int SHA512_256 = 9 << 12;

    /**
     * SHA-3-224哈希算法
     */
    public static final int SHA3_224 = 10 << 12;

    /**
     * SHA-3-256哈希算法
     */
    public static final int SHA3_256 = 11 << 12;

    /**
     * SHA-3-384哈希算法
     */
    public static final int SHA3_384 = 12 << 12;

    /**
     * SHA-3-512哈希算法
     */
    public static final int SHA3_512 = 13 << 12;

    /**
     * Instance field initializers run before any constructor body, so both constructors can
     * already log through this logger.
     */
    private final Logger logger = LoggerFactory.getLogger(Hash.class);
}
