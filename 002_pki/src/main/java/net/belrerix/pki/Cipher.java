/*
 * Wraps one native symmetric cipher handle behind a Java object that gathers settings through
 * setters and only builds the handle in init. A caller picks an algorithm id, gives a plain key
 * with setKey (or uses a device or key pair handed to the package-private constructors), sets the
 * mode parameters, then calls init. Data then goes through update and doFinal, or through the
 * one-shot cipher. The setters only fill fields; init reads them, frees any earlier handle, and
 * creates a new one whose owner is this object until free or finalize releases it.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>对称加密对象封装类。</p>
 * <p>Cipher类支持对称加解密算法和模式见下表：</p>
 * <table border="1" cellpadding="1" cellspacing="0">
 *    <tr>
 *    <td rowspan="2">模式</td>
 *    <td colspan="5">算法</td>
 * 	  </tr>
 *    <tr>
 *    <td>AES</td>
 *    <td>3DES</td>
 *    <td>SSF33</td>
 *    <td>SM1</td>
 *    <td>SM4</td>
 * 	  </tr>
 *    <tr>
 *    <td>ECB模式</td>
 *    <td>AES_ECB</td>
 *    <td>TDES_ECB</td>
 *    <td>SSF33_ECB</td>
 *    <td>SM1_ECB</td>
 *    <td>SM4_ECB</td>
 * 	  </tr>
 *    <tr>
 *    <td>CBC模式</td>
 * 	  <td>AES_CBC</td>
 *    <td>TDES_CBC</td>
 *    <td>SSF33_CBC</td>
 *    <td>SM1_CBC</td>
 *    <td>SM4_CBC</td>
 * 	  </tr>
 * 	  <tr>
 *    <td>CTR模式</td>
 *    <td>AES_CTR</td>
 *    <td>TDES_CTR</td>
 *    <td>SSF33_CTR</td>
 *    <td>SM1_CTR</td>
 *    <td>SM4_CTR</td>
 * 	  </tr>
 *    <tr>
 * 	  <td>CFB模式</td>
 *    <td>AES_CFB</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>SM1_CFB</td>
 *    <td>SM4_CFB</td>
 * 	  </tr>
 * 	  <tr>
 * 	  <td>OFB模式</td>
 *    <td>AES_OFB</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>SM1_OFB</td>
 *    <td>SM4_OFB</td>
 * 	  </tr>
 *    <tr>
 * 	  <td>BC模式</td>
 *    <td>AES_BC</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 * 	  </tr>
 * 	  <tr>
 * 	  <td>OFB NLF模式</td>
 *    <td>AES_OFBNLF</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 * 	  </tr>
 *     <tr>
 * 	  <td>CCM模式</td>
 *    <td>AES_CCM</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>SM4_CCM</td>
 * 	  </tr>
 * 	  <tr>
 * 	  <td>GCM模式</td>
 *    <td>AES_GCM</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>SM4_GCM</td>
 * 	  </tr>
 *    <tr>
 * 	  <td>XTS模式</td>
 *    <td>AES_XTS</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 * 	  </tr>
 *    <tr>
 * 	  <td>FF1模式</td>
 *    <td>AES_FF1</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>SM4_FF1</td>
 * 	  </tr>
 *    <tr>
 * 	  <td>FF3模式</td>
 *    <td>AES_FF3</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>SM4_FF3</td>
 * 	  </tr>
 * 	  <tr>
 * 	  <td>EAX模式</td>
 *    <td>AES_EAX</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>&nbsp;</td>
 *    <td>SM4_EAX</td>
 * 	  </tr>
 * </table>
 * <p>另外还支持DES_ECB、DES_CBC、RC4、RC2_ECB、RC2_CBC、ZUC、ZUC_BASE。</p>
 * <p>填充方式通过setPadding设置，可取PADDING_NONE或PADDING_PKCS5。</p>
 */
public final class Cipher implements Freeable
{
    /**
     * When not null, init passes device.hDevice as the parent handle so the cipher is created on
     * that device; it holds a dup taken in the constructor, which free releases.
     */
    Device device=null;
    /**
     * One of the algorithm constants below. It picks the length checks in setKey and setIV and the
     * native constructor in init. free sets it to -1, which matches no branch, so a later init
     * throws the unsupported-algorithm error.
     */
    private int algo;
    /**
     * Plain key checked by setKey; init uses it only when no key pair is set, with either the
     * device parent or parent 0.
     */
    private byte[] key;
    private byte[] iv;

    /**
     * Set only by setCtrParam; init refuses the CTR algorithms until this is true. countBits stays
     * -1 until then.
     */
    private boolean useCTR=false;
    private int countBits=-1;

    /**
     * -1 means unset; init rejects RC2_ECB and RC2_CBC while the value is negative, so any value
     * of zero or more passes that check.
     */
    private int efffbits=-1;

    /**
     * Stored so init can push it to each new handle; RC4, ZUC and ZUC_BASE handles never receive
     * it.
     */
    private int padding=PADDING_NONE;

    /**
     * Native handle, 0 meaning none. init frees the old handle before building a new one, so
     * re-initialising for the other direction does not leak; free and finalize also release it.
     */
    private long hCipher=0;

    /**
     * CCM settings filled by setCcmParam and passed to newCCM as they are; tLen is shared with GCM
     * and EAX.
     */
    private boolean useCCM=false;
    private byte[] nonce;
    private int tLen;
    private byte[] aData;
    private long pLen;

    /**
     * aad serves both GCM and EAX, and those modes also keep their IV in the shared iv field.
     */
    private boolean useGCM=false;
    private byte[] aad;

    /**
     * setTweak demands 16 bytes and setFf3Param 8 bytes, while setFf1Param takes any length; since
     * all three write here, the last call wins.
     */
    private byte[] tweak;//used by XTS, FF1 and FF3

    /**
     * Key pair mode: init passes keypair.hKeyPair with pubKeyEncAlgo and encKey in place of a
     * plain key. This branch is tried before the device and plain-key branches, and setKey refuses
     * to run while it is set.
     */
    private KeyPair keypair=null;
    private int pubKeyEncAlgo;
    private byte[] encKey;

    /**
     * CFB segment parameter s, set with the IV by setCfbParam and forwarded to newCFB without a
     * range check here.
     */
    private boolean useCFB=false;
    private int s;

    /**
     * radix serves both FF1 and FF3, each setter overwriting it along with tweak.
     */
    private boolean useFF1=false;
    private int radix;

    private boolean useFF3=false;

    /**
     * ZUC settings from setZucParam; newZUC takes no algorithm id, so only ZUC (not ZUC_BASE)
     * reaches that path.
     */
    private boolean useZUC=false;
    private int zuc_count;
    private int zuc_bearer;
    private int zuc_direction;

    private boolean useEAX=false;

    /*!组合加密的定义 primitive encryption mechinism*/
    /*!单DES ECB */
    public static final int DES_ECB=4<<20;
    /*!单DES CBC */
    public static final int DES_CBC=8<<20;
    /*!三DES ECB */
    public static final int TDES_ECB=12<<20;
    /*!三DES CBC */
    public static final int TDES_CBC=16<<20;
    /*!三DES CTR */
    public static final int TDES_CTR=20<<20;
    /*!RC4 */
    public static final int RC4=24<<20;
    /*!RC2 ECB */
    public static final int RC2_ECB=28<<20;
    /*!RC2 CBC */
    public static final int RC2_CBC=32<<20;
    /*!AES ECB */
    public static final int AES_ECB=36<<20;
    /*!AES CBC */
    public static final int AES_CBC=40<<20;
    /*!AES CTR */
    public static final int AES_CTR=44<<20;
    /*!SSF33算法在加解密中的ECB加密方式*/
    public static final int SSF33_ECB=48<<20;
    /*!SSF33算法在加解密中的CBC加密方式*/
    public static final int SSF33_CBC=52<<20;
    /*!SSF33算法在加解密中的CTR加密方式*/
    public static final int SSF33_CTR=56<<20;

    /*!SM1算法在加解密中的ECB加密方式*/
    public static final int SM1_ECB=60<<20;
    /*!SM1算法在加解密中的CBC加密方式*/
    public static final int SM1_CBC=64<<20;
    /*!SM1算法在加解密中的CTR加密方式*/
    public static final int SM1_CTR=68<<20;
    /*!SMS4算法在加解密中的ECB加密方式*/
    public static final int SMS4_ECB=72<<20;
    /*!SMS4算法在加解密中的CBC加密方式*/
    public static final int SMS4_CBC=76<<20;
    /*!SMS4算法在加解密中的CTR加密方式*/
    public static final int SMS4_CTR=80<<20;
    /*!SM4算法在加解密中的ECB加密方式*/
    public static final int SM4_ECB=72<<20;
    /*!SM4算法在加解密中的CBC加密方式*/
    public static final int SM4_CBC=76<<20;
    /*!SM4算法在加解密中的CTR加密方式*/
    public static final int SM4_CTR=80<<20;
    /*!AES算法在加解密中的CCM加密方式*/
    public static final int AES_CCM=96<<20;
    /*!SM4算法在加解密中的CCM加密方式*/
    public static final int SM4_CCM=100<<20;
    /*!AES算法在加解密中的GCM加密方式*/
    public static final int AES_GCM=104<<20;
    /*!AES_XTS模式*/
    public static final int AES_XTS=108<<20;
    /*!AES_CFB模式*/
    public static final int AES_CFB=112<<20;
    /*!SM1_CFB模式*/
    public static final int SM1_CFB=116<<20;
    /*!SM4_CFB模式*/
    public static final int SM4_CFB=120<<20;
    /*!AES_OFB模式*/
    public static final int AES_OFB=124<<20;
    /*!SM1_OFB模式*/
    public static final int SM1_OFB=128<<20;
    /*!SM4_OFB模式*/
    public static final int SM4_OFB=132<<20;
    /*!AES_BC模式*/
    public static final int AES_BC=136<<20;
    /*!AES_OFBNLF模式*/
    public static final int AES_OFBNLF=140<<20;
    /*!AES_FF1模式*/
    public static final int AES_FF1=144<<20;
    /*!SM4_FF1模式*/
    public static final int SM4_FF1=148<<20;
    /*!AES_FF3模式*/
    public static final int AES_FF3=152<<20;
    /*!SM4_FF3模式*/
    public static final int SM4_FF3=156<<20;
    /*!SM4_GCM模式*/
    public static final int SM4_GCM=160<<20;
    /*!AES_EAX模式*/
    public static final int AES_EAX=164<<20;
    /*!SM4_EAX模式*/
    public static final int SM4_EAX=168<<20;
    /*!祖冲之算法*/
    public static final int ZUC=88<<20;
    /*!祖冲之基础算法*/
    public static final int ZUC_BASE=92<<20;
    /*!不填充方式*/
    public static final int PADDING_NONE=1;
    /*!进行块填充*/
    public static final int PADDING_PKCS5=2;

    static {
	// Loads the native library once, when the class initialises, before any native method below
	// can be called.
	Util.loadJNI();
    }

    /**
     * Every native method is static and works on a handle passed as a long. In the constructors,
     * hParent 0 means a software cipher, while a device or key pair handle makes the cipher depend
     * on that parent.
     */
    private static native void freeCipher(long hCipher) ;

    private static native void setPadding(long hCipher,int padding) ;

    private static native byte[] update(long hCipher,byte data[],int offset,int length) ;

    private static native byte[] cipher(long hCipher) ;

    /**
     * Plain-key constructors: without IV (ECB group and RC4), with IV (CBC, OFB, BC, OFBNLF,
     * ZUC_BASE), and with counter width plus IV (CTR group).
     */
    private static native long newCipher(long hParent,boolean enc,int algo,byte key[]);
    private static native long newCipher(long hParent,boolean enc,int algo,byte key[],byte iv[]);
    private static native long newCipher(long hParent,boolean enc,int algo,byte key[],int countBits,byte iv[]);
    private static native long newRC2ECB(long hParent,boolean enc,int algo,byte key[],int efffbits);
    private static native long newRC2CBC(long hParent,boolean enc,int algo,byte key[],int efffbits,byte iv[]);

    /**
     * Same shapes as above, but with pubKeyEncAlgo and encKey in place of a plain key, taken with
     * a key pair handle as the parent.
     */
    private static native long newCipher(long hParent,int pubKeyEncAlgo,byte encKey[],boolean enc,int algo);
    private static native long newCipher(long hParent,int pubKeyEncAlgo,byte encKey[],boolean enc,int algo,byte iv[]);
    private static native long newCipher(long hParent,int pubKeyEncAlgo,byte encKey[],boolean enc,int algo,int countBits,byte iv[]);
    private static native long newRC2ECB(long hParent,int pubKeyEncAlgo,byte encKey[],boolean enc,int algo,int efffbits);
    private static native long newRC2CBC(long hParent,int pubKeyEncAlgo,byte encKey[],boolean enc,int algo,int efffbits,byte iv[]);

    private static native long newCCM(long hParent,boolean enc,int algo,byte key[],int tLen, byte nonce[] , byte aData[] , long pLen);
    private static native long newCCM(long hParent,int pubKeyEncAlgo,byte encKey[],boolean enc,int algo,int tLen, byte nonce[] , byte aData[] , long pLen);

    private static native long newGCM(long hParent,boolean enc,int algo,byte key[],int tLen, byte iv[] , byte aad[]);
    private static native long newGCM(long hParent,int pubKeyEncAlgo,byte encKey[],boolean enc,int algo,int tLen, byte iv[] , byte aad[]);

    private static native long newXTS(long hParent,boolean enc,int algo,byte key[], byte tweak[]);
    private static native long newXTS(long hParent,int pubKeyEncAlgo,byte encKey[],boolean enc,int algo, byte tweak[]);
    /**
     * One-shot processing of a slice of data with an initialised handle; the public cipher methods
     * forward here.
     */
    private static native byte[] cipher(long hCipher,byte data[],int offset,int length) ;
    /**
     * Takes a native input buffer and returns a native output buffer handle, which the caller must
     * free with Util.freeBuffer.
     */
    private static native long cipherToStream(long hCipher,long buffer ) ;

    private static native long newCFB(long hParent,boolean enc,int algo,byte key[],int s,byte iv[]);
    private static native long newCFB(long hParent,int pubKeyEncAlgo,byte encKey[],boolean enc,int algo,int s,byte iv[]);
    private static native long newFF1(long hParent,boolean enc,int algo,byte key[],int radix,byte tweak[]);
    private static native long newFF1(long hParent,int pubKeyEncAlgo,byte encKey[],boolean enc,int algo,int radix,byte tweak[]);
    private static native long newFF3(long hParent,boolean enc,int algo,byte key[],int radix,byte tweak[]);
    private static native long newFF3(long hParent,int pubKeyEncAlgo,byte encKey[],boolean enc,int algo,int radix,byte tweak[]);
    private static native long newZUC(long hParent,boolean enc,byte key[],int zuc_count,int zuc_bearer,int zuc_direction);
    private static native long newZUC(long hParent,int pubKeyEncAlgo,byte encKey[],boolean enc,int zuc_count,int zuc_bearer,int zuc_direction);
    private static native long newEAX(long hParent,boolean enc,int algo,byte key[],int tLen, byte iv[] , byte aad[]);
    private static native long newEAX(long hParent,int pubKeyEncAlgo,byte encKey[],boolean enc,int algo,int tLen, byte iv[] , byte aad[]);

    /**
     * Key pair mode: takes a dup of the pair so this object owns its own reference, and keeps
     * encKey and pubKeyEncAlgo for init. setKey will refuse afterwards.
     */
    Cipher(KeyPair pair,int pubKeyEncAlgo,byte encKey[],int algo)throws PkiException{
	keypair=pair.dup();
	this.pubKeyEncAlgo=pubKeyEncAlgo;
	this.encKey=encKey;
	this.algo=algo;
    }

    /**
     @param algo 算法标识
    */
    public Cipher(int algo) {
	// Software mode: no device and no key pair, so init passes parent 0 and needs a key from
	// setKey. logger is usable here because instance field initialisers run before the constructor
	// body.
	logger.debug("Enter Cipher(int algo),algo={}",new Integer(algo));
	device=null;
	this.algo=algo;
	logger.debug("Leave Cipher(int algo)");
    }

    /**
     * Device mode: dups the device so free can release this object's own reference without
     * touching the caller's.
     */
    Cipher(Device device,int algo) throws PkiException{
	this.device=device.dup();
	this.algo=algo;
    }

    /**
     * 释放内存
     */
    @Override
    public void free(){
	// Releases owned references in turn (device dup, key pair dup, native handle), nulling each so
	// a second call does nothing. It then resets algo to -1 and clears key, iv, CTR, RC2 and
	// padding state.
	logger.debug("Enter free()");

	if ( device != null ) {
	    device.free();
	    device=null;
	}

	if ( keypair != null ) {
	    keypair.free();
	    keypair=null;
	}

	if ( hCipher != 0 ) {
	    logger.debug("hCipher={}",new Long(hCipher));
	    freeCipher(hCipher);
	    hCipher=0;
	}

	algo=-1;
	key=null;
	iv=null;

	useCTR=false;
	countBits=-1;

	efffbits=-1;

	padding=PADDING_NONE;

	logger.debug("Leave free()");
    }

    /** 返回分组密码算法
     * @return 返回分组密码算法*/
     public int getAlgorithm(){
	// Returns the current algorithm id, or -1 after free.
	logger.debug("Enter getAlgorithm()");
	 logger.debug("Leave getAlgorithm(),return {}",new Integer(algo));
	return algo;
    }

    /** 设置对称密钥算法相关属性
     * <p>不同的算法对key有不同的要求，如下列表：</p>
     * <table border="1" cellpadding="1" cellspacing="0">
	<tr><td>AES_ECB ,AES_CBC ,AES_CTR</td>
	     <td>AES key 16/24/32字节</td>
	</tr>

	<tr><td>AES_XTS</td>
	     <td>AES XTS key 32/64字节</td>
	</tr>

	<tr><td>TDES_ECB ,TDES_CBC ,TDES_CTR</td>
	     <td>3DES key 24字节</td>
	</tr>

	<tr><td>SSF33_ECB ,SSF33_CBC ,SSF33_CTR</td>
	     <td>SSF33 key 16字节</td>
	</tr>

	<tr><td>SM1_ECB ,SM1_CBC , SM1_CTR</td>
	     <td>SM1 key 16字节</td>
	</tr>

	<tr><td>SMS4_ECB ,SMS4_CBC ,SMS4_CTR</td>
	     <td>SMS4 key 16字节</td>
	</tr>

	<tr><td>ZUC</td>
	     <td>ZUC key 16字节</td>
	</tr>

	<tr><td>DES_ECB,DES_CBC</td>
	     <td>DES key 8字节</td>
	</tr>

	<tr>
	    <td>AES_FF1</td>
	    <td>FF1加密要求密钥长度为16/24/32字节</td>
	</tr>

	<tr>
	    <td>SM4_FF1</td>
	    <td>FF1加密要求密钥长度为16字节</td>
	</tr>

	<tr>
	    <td>AES_FF3</td>
	    <td>FF3加密要求密钥长度为16/24/32字节</td>
	</tr>

	<tr>
	    <td>SM4_FF3</td>
	    <td>FF3加密要求密钥长度为16字节</td>
	</tr>
     * </table>
     * @param key 密钥
     * @exception net.belrerix.pki.PkiException 本过程中会出现的异常如下：<br>
     *
     * 1).在使用导入密钥的方式，不能设置明文的密钥
     *
     * 2).密钥长度不是标准长度
     *
     * 3).ZUC密钥长度如果不是16个字节
     *
     * @see #getKey
     */
    public void setKey(byte key[]) throws PkiException{
	// key.length is read in the log call first, so a null key fails with NullPointerException
	// before any check. SMS4_ECB, SMS4_CBC and SMS4_CTR have the same values as SM4_ECB, SM4_CBC
	// and SM4_CTR, so the SM4 branch covers both names.
	logger.debug("Enter setKey(byte[] key), keyLength={}",new Integer(key.length));

	// With a key pair the key comes from encKey, so a plain key is rejected outright.
	if (keypair!=null) {
	    logger.debug("Leave setKey(byte[] key)");
	    throw new PkiException("在使用导入密钥的方式，不能设置明文的密钥");
	}

	// Each branch checks only the length. For example, AES_CBC with a 24-byte key passes, while 20
	// bytes throws. RC4, RC2_ECB and RC2_CBC match no branch, so any length is accepted for them.
	if( algo==DES_ECB || algo==DES_CBC ) {
	    if( key.length!=8 ) {
		logger.debug("Leave setKey(byte[] key)");
		throw new PkiException("DES算法的密钥长度必须为8个字节");
	    }
	} else if( algo==TDES_ECB || algo==TDES_CBC || algo==TDES_CTR ) {
	    if( key.length!=24 ) {
		logger.debug("Leave setKey(byte[] key)");
		throw new PkiException("3DES算法的密钥长度必须为24个字节");
	    }
	} else if( algo==AES_ECB || algo==AES_CBC|| algo==AES_CTR || algo==AES_CCM || algo==AES_GCM || algo==AES_BC || algo==AES_CFB || algo==AES_OFB ||algo==AES_FF1||algo==AES_FF3||algo==AES_OFBNLF||algo==AES_EAX) {
	    if( key.length!=16 && key.length!=24 && key.length!=32 ) {
		logger.debug("Leave setKey(byte[] key)");
		throw new PkiException("AES算法的密钥长度必须为16、24、32个字节");
	    }
	}else if(algo==AES_XTS) {
	    if( key.length!=32 && key.length!=64  ) {
		logger.debug("Leave setKey(byte[] key)");
		throw new PkiException("AES XTS算法的密钥长度必须为32或者64个字节");
	    }
	} else if( algo==SSF33_ECB || algo==SSF33_CBC|| algo==SSF33_CTR  ) {
	    if( key.length!=16 ) {
		logger.debug("Leave setKey(byte[] key)");
		throw new PkiException("SSF33算法的密钥长度必须为16个字节");
	    }
	} else if( algo==SM1_ECB || algo==SM1_CBC|| algo==SM1_CTR || algo==SM1_CFB || algo==SM1_OFB) {
	    if( key.length!=16 ) {
		logger.debug("Leave setKey(byte[] key)");
		throw new PkiException("SM1算法的密钥长度只支持16个字节");
	    }
	} else if( algo==SMS4_ECB || algo==SMS4_CBC|| algo==SMS4_CTR || algo==SM4_CCM || algo==SM4_CFB || algo==SM4_FF1 || algo==SM4_FF3 || algo==SM4_OFB || algo==SM4_GCM || algo==SM4_EAX ) {
	    if( key.length!=16 ) {
		logger.debug("Leave setKey(byte[] key)");
		throw new PkiException("SM4算法的密钥长度必须为16个字节");
	    }
	} else if(algo==ZUC||algo==ZUC_BASE) {
	    if(key.length!=16) {
		logger.debug("Leave setKey(byte[] key)");
		throw new PkiException("ZUC算法的密钥长度必须为16个字节");
	    }
	}
	// Keeps the caller's array, not a copy, so changes made to it before init change the key that
	// init uses.
	this.key=key;
	logger.debug("Leave setKey(byte[] key)");
    }

    /** 返回密钥
     * @return 返回密钥
     * @see #setKey
     */
     public byte[] getKey(){
	logger.debug("Enter getKey()");
	logger.debug("Leave getKey()");
	return key;
    }

    /** 设置加解密的IV
     * @param iv 设置加解密的IV
     * <p>
     * 只有CBC、OFB、BC、OFBNLF模式及ZUC_BASE算法可以通过本方法设置iv，iv 长度需跟分组长度相同
     * </p>
     * @exception net.belrerix.pki.PkiException IV的长度不对或算法不支持IV
     * @see #getIV
     */
     public void setIV(byte iv[]) throws PkiException {
	// Only the algorithms listed accept an IV here. DES, 3DES and RC2 need 8 bytes, the rest 16
	// bytes. CTR, CFB, GCM and EAX take their IV through their own parameter setters, and every
	// other id lands in the final else. A null iv fails at the length read in the log call.
	logger.debug("Enter setIV(byte[] iv), ivLength={}",new Integer(iv.length));

	if( algo==DES_CBC ) {
	    if( iv.length!=8 ) {
		logger.debug("Leave setIV(byte[] iv)");
		throw new PkiException("DES算法的IV长度必须为8个字节");
	    }
	}else if( algo==TDES_CBC ) {
	    if( iv.length!=8 ) {
		logger.debug("Leave setIV(byte[] iv)");
		throw new PkiException("3DES算法的IV长度必须为8个字节");
	    }
	}else if( algo==RC2_CBC ) {
	    if( iv.length!=8 ) {
		logger.debug("Leave setIV(byte[] iv)");
		throw new PkiException("RC2算法的IV长度必须为8个字节");
	    }
	}else if( algo==AES_CBC || algo==AES_BC || algo==AES_OFB || algo==AES_OFBNLF ) {
	    if( iv.length!=16 ) {
		logger.debug("Leave setIV(byte[] iv)");
		throw new PkiException("AES算法的IV长度必须为16个字节");
	    }
	}else if( algo==SSF33_CBC ) {
	    if( iv.length!=16 ) {
		logger.debug("Leave setIV(byte[] iv)");
		throw new PkiException("SSF33算法的IV长度必须为16个字节");
	    }
	}else if( algo==SM1_CBC || algo==SM1_OFB) {
	    if( iv.length!=16 ) {
		logger.debug("Leave setIV(byte[] iv)");
		throw new PkiException("SM1算法的IV长度必须为16个字节");
	    }
	}else if( algo==SMS4_CBC || algo==SM4_OFB ) {
	    if( iv.length!=16 ) {
		logger.debug("Leave setIV(byte[] iv)");
		throw new PkiException("SMS4算法的IV长度必须为16个字节");
	    }
	} else if(algo==ZUC_BASE) {
	    if( iv.length!=16 ) {
		logger.debug("Leave setIV(byte[] iv)");
		throw new PkiException("ZUC_BASE算法的IV长度必须为16个字节");
	    }
	} else {
	    logger.debug("Leave setIV(byte[] iv)");
	    throw new PkiException("不是CBC模式不支持IV");
	}
	// Shared with setCtrParam, setCfbParam, setGcmParam and setEaxParam, which also write iv; the
	// last call before init is the one used.
	this.iv=iv;
	logger.debug("Leave setIV(byte[] iv)");
    }

    /** 返回IV
     * @return 返回IV
     * @see #setIV
     */
    public byte[] getIV(){
	logger.debug("Enter getIV()");
	logger.debug("Leave getIV()");
	return iv;
    }

    /** 设置CCM算法参数
     * @param tLen 认证数据长度
     * @param nonce nonce
     * @param aData aad
     * @param pLen 明文长度
     * @exception net.belrerix.pki.PkiException 只支持CCM模式
     */
    public void setCcmParam(int tLen,byte[] nonce,byte[] aData,long pLen) throws PkiException{
	// Only the nonce is checked for null; aData, tLen and pLen go to the native side unchecked.
	// useCCM stays true once set, so init will not complain afterwards.
	if( this.algo!=AES_CCM && this.algo != SM4_CCM) {
	    throw new PkiException("不是CCM模式");
	}
	if( nonce==null ) throw new PkiException("no Nonce");

	this.useCCM=true;
	this.tLen=tLen;
	this.nonce=nonce;
	this.aData=aData;
	this.pLen=pLen;
    }

    /**
     * 设置GCM算法参数
     * @param tLen 认证数据长度
     * @param iv IV
     * @param aad AAD
     * @exception net.belrerix.pki.PkiException 只支持GCM模式
     */
    public void setGcmParam(int tLen,byte[] iv,byte[] aad) throws PkiException{
	// Rejects a null iv but not a null aad; the IV length and tLen are left for the native
	// constructor to judge.
	if( this.algo!=AES_GCM && this.algo != SM4_GCM) {
	    throw new PkiException("不是GCM模式");
	}
	if( iv==null ) throw new PkiException("no iv");
	this.useGCM=true;
	this.tLen=tLen;
	this.iv=iv;
	this.aad=aad;
    }

    /**
     * 设置EAX算法参数
     * @param tLen MAC长度
     * @param iv IV
     * @param aad AAD
     * @exception net.belrerix.pki.PkiException 只支持EAX模式
     */
    public void setEaxParam(int tLen,byte[] iv,byte[] aad) throws PkiException{
	// Same shape as setGcmParam and writes the same tLen, iv and aad fields, guarded by the EAX
	// ids instead.
	if( this.algo!=AES_EAX && this.algo != SM4_EAX) {
	    throw new PkiException("不是EAX模式");
	}
	if( iv==null ) throw new PkiException("no iv");
	this.useEAX=true;
	this.tLen=tLen;
	this.iv=iv;
	this.aad=aad;
    }

    /** 设置XTS的tweak
     * @param tweak tweak
     * @exception net.belrerix.pki.PkiException 只支持XTS模式
     */
    public void setTweak(byte tweak[]) throws PkiException {
	// A tweak of other than 16 bytes is refused, so init's null check on tweak is the only sign
	// that XTS is ready.
	if ( this.algo!=AES_XTS) {
	    throw new PkiException("不是XTS模式");
	}

	if(tweak==null) throw new PkiException("no tweak");

	if (tweak.length!=16) {
	    throw new PkiException("aes xts tweak的长度不是16个字节");
	}

	this.tweak=tweak;
    }

    /** 设置CTR算法参数
     * @param countBits 设置计数器所使用的位数
     * @param iv IV
     * @exception net.belrerix.pki.PkiException 本过程中会出现的异常如下：<br>
     *
     * 1).IV的长度不对
     *
     * 2).不是CTR模式
     */
    public void setCtrParam(int countBits,byte iv[]) throws PkiException {
	// iv.length is read while logging, so a null iv throws NullPointerException first. 3DES
	// requires an 8-byte IV and the other CTR ciphers 16 bytes. SMS4_CTR also matches SM4_CTR
	// because the two constants are equal.
	logger.debug("Enter setCtrParam(int countBits,byte[] iv),countBits={}, ivLength={}",new Integer(countBits),new Integer(iv.length));
	if( this.algo==TDES_CTR ) {
	    if( iv.length!=8 ) {
		logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
		throw new PkiException("3DES算法的IV长度必须为8个字节");
	    }
	}else if( this.algo==AES_CTR ) {
	    if( iv.length!=16 ) {
		logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
		throw new PkiException("AES算法的IV长度必须为16个字节");
	    }
	}else if( this.algo==SSF33_CTR ) {
	    if( iv.length!=16 ) {
		logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
		throw new PkiException("SSF33算法的IV长度必须为16个字节");
	    }
	}else if( this.algo==SM1_CTR ) {
	    if( iv.length!=16 ) {
		logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
		throw new PkiException("SM1算法的IV长度必须为16个字节");
	    }
	}else if( this.algo==SMS4_CTR ) {
	    if( iv.length!=16 ) {
		logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
		throw new PkiException("SMS4算法的IV长度必须为16个字节");
	    }
	} else {
	    logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
	    throw new PkiException("不是CTR模式");
	}
	this.useCTR=true;
	this.countBits=countBits;
	this.iv=iv;
	logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
    }

    /** 设置RC2算法时的有效密钥长度
     * @exception net.belrerix.pki.PkiException 本过程中会出现的异常如下：<br>
     *
     * 1).不是RC2
     * @param efffbits 有效密钥长度
     * @see #setKey
     */
    public void setEffectiveKeyBits(int efffbits) throws PkiException{
	// The -1 default marks this as unset; init only checks that the stored value is not negative.
	logger.debug("Enter setEffectiveKeyBits(int bits),bits={}",new Integer(efffbits));
	if( this.algo!=RC2_ECB && this.algo!=RC2_CBC ) {
	    logger.debug("Leave setEffectiveKeyBits(int bits),algo={},not rc2",new Integer(this.algo));
	    throw new PkiException("不是RC2算法");
	}
	this.efffbits=efffbits;
	logger.debug("Leave setEffectiveKeyBits(int bits)");
    }

    /**
     * Calls the private static native overload of the same name. Before init it only records the
     * value; after init it also pushes it to the live handle, except for RC4.
     */
    public void setPadding(int padding) throws PkiException {
	logger.debug("Enter setPadding(int padding),padding={}",new Integer(padding));
	if( this.hCipher!=0 && this.algo!=RC4 ) {
	    setPadding(this.hCipher,padding);
	}
	this.padding=padding;
	logger.debug("Leave setPadding(int padding)");
    }

    /** 设置CFB算法参数
     * @param s CFB模式长度
     * @param iv IV
     * @exception net.belrerix.pki.PkiException 本过程中会出现的异常如下：<br>
     *
     * 1).IV长度不对
     *
     * 2).不是CFB模式
     */
    public void setCfbParam(int s,byte iv[]) throws PkiException {
	// The IV must be 16 bytes for all three CFB ciphers. s is stored without any range check.
	logger.debug("Enter setCfbParam(int s,byte[] iv),s={}, ivLength={}",new Integer(s),new Integer(iv.length));
	if( this.algo==AES_CFB ) {
	    if( iv.length!=16 ) {
		logger.debug("Leave setCfbParam(int s,byte[] iv)");
		throw new PkiException("AES算法的IV长度必须为16个字节");
	    }
	}else if( this.algo==SM4_CFB ) {
	    if( iv.length!=16 ) {
		logger.debug("Leave setCfbParam(int s,byte[] iv)");
		throw new PkiException("SM4算法的IV长度必须为16个字节");
	    }
	}else if( this.algo==SM1_CFB ) {
	    if( iv.length!=16 ) {
		logger.debug("Leave setCfbParam(int s,byte[] iv)");
		throw new PkiException("SM1算法的IV长度必须为16个字节");
	    }
	} else {
	    logger.debug("Leave setCfbParam(int s,byte[] iv)");
	    throw new PkiException("不是CFB模式");
	}
	this.useCFB=true;
	this.s=s;
	this.iv=iv;
	logger.debug("Leave setCfbParam(int s,byte[] iv)");
    }

    /** 设置FF1算法参数
     * @param radix radix
     * @param tweak tweak
     * @exception net.belrerix.pki.PkiException 只支持FF1模式
     */
    public void setFf1Param(int radix,byte[] tweak) throws PkiException{
	// tweak.length is read in the log call, so a null tweak throws before the mode check. No
	// length limit applies to an FF1 tweak here.
	logger.debug("Enter setFf1Param(int radix,byte[] tweak),radix={}, tweakLength={}",
					  new Integer(radix),new Integer(tweak.length));
	if( this.algo!=AES_FF1 && this.algo != SM4_FF1) {
	    logger.debug("Leave setFf1Param(int radix,byte[] tweak)");
	    throw new PkiException("不是FF1模式");
	}
	this.useFF1=true;
	this.radix=radix;
	this.tweak=tweak;
	logger.debug("Leave setFf1Param(int radix,byte[] tweak)");
    }

    /** 设置FF3算法参数
     * @param radix radix
     * @param tweak tweak
     * @exception net.belrerix.pki.PkiException 只支持FF3模式
     */
    public void setFf3Param(int radix,byte[] tweak) throws PkiException{
	logger.debug("Enter setFf3Param(int radix,byte[] tweak),radix={}, tweakLength={}",
					  new Integer(radix),new Integer(tweak.length));
	// FF3 requires an 8-byte tweak; radix is not checked here.
	if( this.algo!=AES_FF3 && this.algo != SM4_FF3) {
	    logger.debug("Leave setFf3Param(int radix,byte[] tweak)");
	    throw new PkiException("不是FF3模式");
	}

	if( tweak.length!=8 ) {
	    logger.debug("Leave setFf3Param(int radix,byte[] tweak)");
	    throw new PkiException("FF3模式的tweak长度必须为8个字节");
	}
	this.useFF3=true;
	this.radix=radix;
	this.tweak=tweak;
	logger.debug("Leave setFf3Param(int radix,byte[] tweak)");
    }

    /** 设置ZUC算法参数
     * @param zuc_count zuc_count
     * @param zuc_bearer zuc_bearer
     * @param zuc_direction zuc_direction
     * @exception net.belrerix.pki.PkiException 只支持ZUC算法
     */
    public void setZucParam(int zuc_count,int zuc_bearer,int zuc_direction) throws PkiException {
	// ZUC_BASE is rejected here because it takes its 16-byte IV through setIV instead.
	if(this.algo!=ZUC)
	    throw new PkiException("不是ZUC算法");

	this.useZUC=true;
	this.zuc_count=zuc_count;
	this.zuc_bearer=zuc_bearer;
	this.zuc_direction=zuc_direction;
    }

    /** 初始化加解密
     * @param enc true表示加密，false表示解密
     * @exception net.belrerix.pki.PkiException 本过程中会出现的异常如下：<br>
     *
     * 1).构造句柄失败
     *
     * 2).所需参数没有设置
     *
     * 3).不支持的加密算法
     */
    public void init(boolean enc) throws PkiException {
	// Builds the native handle from the stored fields. Each mode group checks that its parameters
	// were set, then tries the key pair first, then the device, then parent 0 with the plain key.
	// This order means a key pair wins even when a device is also set.
	logger.debug("Enter init(boolean enc),enc={}",new Boolean(enc));

	// Drops any earlier handle so init can be called again, for example to switch from encryption
	// to decryption with the same settings.
	if( hCipher!=0 ) {
	    freeCipher(hCipher);
	    hCipher=0;
	}

	// ECB ciphers and RC4 need no IV; only the key source and direction go to the native side.
	if( algo==DES_ECB || algo==TDES_ECB
		|| algo==AES_ECB || algo==SSF33_ECB
		|| algo==SM1_ECB || algo==SMS4_ECB
		|| algo==RC4 ) {

	    if (keypair!=null) {
		hCipher=newCipher(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc,algo);
	    }else if( device!=null ){
		hCipher=newCipher(device.hDevice,enc,algo,key);
	    }else{
		hCipher=newCipher(0,enc,algo,key);
	    }
        }else if( algo==DES_CBC || algo==TDES_CBC
	        || algo==AES_CBC || algo==SSF33_CBC
		|| algo==SM1_CBC || algo==SMS4_CBC
		|| algo==AES_BC|| algo==AES_OFB|| algo==SM1_OFB|| algo==SM4_OFB || algo==AES_OFBNLF
		|| algo==ZUC_BASE ) {

	    // iv stays null until setIV, so this check stops these modes from starting without one.
	    // Each id in this group has its own throw, so a null iv always ends init here with a
	    // message for that mode.
	    if( iv==null ) {
		logger.debug("Leave init(boolean enc)");
		if( algo==DES_CBC ) throw new PkiException("CBC模式没有设置IV");
		else if( algo==TDES_CBC )	throw new PkiException("CBC模式没有设置IV");
		else if( algo==AES_CBC )	throw new PkiException("CBC模式没有设置IV");
		else if( algo==SSF33_CBC )	throw new PkiException("CBC模式没有设置IV");
		else if( algo==SM1_CBC )	throw new PkiException("CBC模式没有设置IV");
		else if( algo==SMS4_CBC )	throw new PkiException("CBC模式没有设置IV");
		else if( algo==AES_BC ) throw new PkiException("BC模式没有设置IV");
		else if( algo==AES_OFB ) throw new PkiException("OFB模式没有设置IV");
		else if( algo==SM1_OFB || algo==SM4_OFB) throw new PkiException("OFB模式没有设置IV");
		else if( algo==AES_OFBNLF) throw new PkiException("OFBNLF模式没有设置IV");
		else if( algo==ZUC_BASE) throw new PkiException("ZUC_BASE没有设置IV");
	    }

	    if (keypair!=null) {
		hCipher=newCipher(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc,algo,iv);
	    }else if( device!=null ){
		hCipher=newCipher(device.hDevice,enc,algo,key,iv);
	    }else{
		hCipher=newCipher(0,enc,algo,key,iv);
	    }
        }else if( algo==RC2_ECB ) {
	    // RC2 requires setEffectiveKeyBits first; RC2_CBC also needs an 8-byte IV from setIV.
	    if( efffbits<0 ) {
		logger.debug("Leave init(boolean enc)");
		throw new PkiException("RC2算法没有设置有效密钥长度");
	    }

	    if (keypair!=null) {
		hCipher=newRC2ECB(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc,algo,efffbits);
	    }else if( device!=null ){
		hCipher=newRC2ECB(device.hDevice,enc,algo,key,efffbits);
	    }else{
		hCipher=newRC2ECB(0,enc,algo,key,efffbits);
	    }
        }else if( algo==RC2_CBC ){
	    if( efffbits<0 ) {
		logger.debug("Leave init(boolean enc)");
		throw new PkiException("RC2算法没有设置有效密钥长度");
	    }
	    if( iv==null ) {
		logger.debug("Leave init(boolean enc)");
		throw new PkiException("CBC模式没有设置IV");
	    }

	    if (keypair!=null) {
		hCipher=newRC2CBC(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc,algo,efffbits,iv);
	    }else if( device!=null ){
		hCipher=newRC2CBC(device.hDevice,enc,algo,key,efffbits,iv);
	    }else{
		hCipher=newRC2CBC(0,enc,algo,key,efffbits,iv);
	    }
        }else if( algo==TDES_CTR ||  algo==AES_CTR || algo==SSF33_CTR
		||  algo==SM1_CTR || algo==SMS4_CTR ) {
	    // CTR needs setCtrParam, which supplies both countBits and iv.
	    if( !useCTR ) {
		logger.debug("Leave init(boolean enc)");
		throw new PkiException("CTR模式没有设置参数");
	    }

	    if (keypair!=null) {
		hCipher=newCipher(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc,algo,countBits,iv);
	    }else if( device!=null ){
		hCipher=newCipher(device.hDevice,enc,algo,key,countBits,iv);
	    }else{
		hCipher=newCipher(0,enc,algo,key,countBits,iv);
	    }
        }else if( algo==AES_CCM || algo==SM4_CCM) {
	    if( !useCCM ) {
		logger.debug("Leave init(boolean enc)");
		throw new PkiException("CCM模式没有设置参数");
	    }

	    if (keypair!=null) {
		hCipher=newCCM(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc,algo,tLen,nonce,aData,pLen);
	    }else if( device!=null ){
		hCipher=newCCM(device.hDevice,enc,algo,key,tLen,nonce,aData,pLen);
	    }else{
		hCipher=newCCM(0,enc,algo,key,tLen,nonce,aData,pLen);
	    }
        }else if( algo==AES_GCM || algo==SM4_GCM) {
	    if( !useGCM ) {
		logger.debug("Leave init(boolean enc)");
		throw new PkiException("GCM模式没有设置参数");
	    }

	    if (keypair!=null) {
		hCipher=newGCM(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc,algo,tLen,iv,aad);
	    }else if( device!=null ){
		hCipher=newGCM(device.hDevice,enc,algo,key,tLen,iv,aad);
	    }else{
		hCipher=newGCM(0,enc,algo,key,tLen,iv,aad);
	    }
        }else if( algo==AES_XTS ) {
	    // Only setTweak, setFf1Param or setFf3Param fill tweak; XTS needs it set, and a tweak left
	    // from an FF setter would also pass this check.
	    if(Cipher.this.tweak==null) {
		logger.debug("Leave init(boolean enc)");
		throw new PkiException("XTS模式没有设置参数");
	    }

	    if (keypair!=null) {
		hCipher=newXTS(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc,algo,Cipher.this.tweak);
	    }else if( device!=null ){
		hCipher=newXTS(device.hDevice,enc,algo,key,tweak);
	    }else{
		hCipher=newXTS(0,enc,algo,key,tweak);
	    }
        }else if( algo==AES_CFB||algo==SM1_CFB||algo==SM4_CFB ) {
	    if( !useCFB ) {
		logger.debug("Leave init(boolean enc)");
		throw new PkiException("CFB模式没有设置参数");
	    }

	    if (keypair!=null) {
		hCipher=newCFB(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc,algo,s,iv);
	    }else if( device!=null ){
		hCipher=newCFB(device.hDevice,enc,algo,key,s,iv);
	    }else{
		hCipher=newCFB(0,enc,algo,key,s,iv);
	    }
        }else if( algo==AES_FF1||algo==SM4_FF1 ) {
	    if( !useFF1 ) {
		logger.debug("Leave init(boolean enc)");
		throw new PkiException("FF1模式没有设置参数");
	    }

	    if (keypair!=null) {
		hCipher=newFF1(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc,algo,radix,tweak);
	    }else if( device!=null ){
		hCipher=newFF1(device.hDevice,enc,algo,key,radix,tweak);
	    }else{
		hCipher=newFF1(0,enc,algo,key,radix,tweak);
	    }
        }else if( algo==AES_FF3||algo==SM4_FF3 ) {
	    if( !useFF3 ) {
		logger.debug("Leave init(boolean enc)");
		throw new PkiException("FF3模式没有设置参数");
	    }

	    if (keypair!=null) {
		hCipher=newFF3(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc,algo,radix,tweak);
	    }else if( device!=null ){
		hCipher=newFF3(device.hDevice,enc,algo,key,radix,tweak);
	    }else{
		hCipher=newFF3(0,enc,algo,key,radix,tweak);
	    }
        }else if( algo==ZUC) {
	    if( !useZUC ) {
		logger.debug("Leave init(boolean enc)");
		throw new PkiException("ZUC算法没有设置参数");
	    }

	    if (keypair!=null) {
		hCipher=newZUC(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc,zuc_count,zuc_bearer,zuc_direction);
	    }else if( device!=null ){
		hCipher=newZUC(device.hDevice,enc,key,zuc_count,zuc_bearer,zuc_direction);
	    }else{
		hCipher=newZUC(0,enc,key,zuc_count,zuc_bearer,zuc_direction);
	    }
        }else if( algo==AES_EAX||algo==SM4_EAX ) {
	    if( !useEAX ) {
		logger.debug("Leave init(boolean enc)");
		throw new PkiException("EAX模式没有设置参数");
	    }

	    if (keypair!=null) {
		hCipher=newEAX(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc,algo,tLen,iv,aad);
	    }else if( device!=null ){
		hCipher=newEAX(device.hDevice,enc,algo,key,tLen,iv,aad);
	    }else{
		hCipher=newEAX(0,enc,algo,key,tLen,iv,aad);
	    }
        }else {
	    logger.debug("Leave init(boolean enc)");
	    throw new PkiException("不支持的加密算法");
	}

	// A zero handle from the native constructor means creation failed, reported as JniException
	// rather than a plain PkiException.
	if( hCipher==0 ) {
	    logger.debug("Leave init(boolean enc),Fail");
	    throw new JniException("构造加解密句柄失败");
	}

	// Stream ciphers get no padding; every block mode receives the stored padding, PADDING_NONE
	// unless setPadding changed it.
	if( algo!=RC4 && algo!=ZUC && algo!=ZUC_BASE) {
	    setPadding(hCipher,padding);
	}

	logger.debug("Leave init(boolean enc),hCipher={}",new Long(hCipher));
    }

    /**
     * Requires a prior init. It returns whatever output the native side produced for this slice,
     * which may be shorter or longer than length when data is buffered across calls.
     */
    public byte[] update(byte data[],int offset,int length) throws PkiException {
	logger.debug("Enter update(byte[]data,int offset,int length),hCipher={},offset={},length={}",
						    new Object[]{new Long(hCipher),new Integer(offset),new Integer(length)});
	if( hCipher==0 ) {
	    logger.debug("Leave update(byte[]data,int offset,int length),hCipher=null");
	    throw new PkiException("没有进行初始化");
	}
	byte output[]=update(hCipher,data,offset,length);
	logger.debug("Leave update(byte[]data,int offset,int length)");
	return output;
    }

    /** 更新加解密
     * @param data 加解密的数据
     * @return 返回计算结果
     * @see #init
     */
    public byte[] update(byte data[]) throws PkiException {
	// Processes the whole array; a null array throws NullPointerException at data.length.
	return update(data,0,data.length);
    }

    /** 完成加解密
     * @return 返回加解密的结果
     */
    public byte[] doFinal() throws PkiException {
	// Finishes the native operation and returns the last output. Unlike update, it does not check
	// hCipher first. Afterwards it refreshes the last-use time of a pooled device or key pair.
	logger.debug("Enter doFinal(),hCipher={}",new Long(hCipher));
	byte output[]=cipher(hCipher);
	if ( device!=null && device.isInPool()) {
	    device.updateTime();
	}
	if ( device!=null && device.isInPool()) {
	    device.updateTime();
	}
	if ( keypair!=null && keypair.isInPool()) {
	    keypair.updateTime();
	}
	logger.debug("Leave doFinal()");
	return output;
    }

    /** 加密/解密数据
     * @param data 加解密的数据
     * @param offset 在数据中加解密的开始位置
     * @param length 加解密的长度
     * @return 返回加解密的结果
     * @see #init
     */
     public byte[] cipher(byte data[],int offset,int length) throws PkiException {
	// One-shot call on the current handle with no check for hCipher being 0, so init must have run
	// first.
	return cipher(hCipher,data,offset,length);
    }

    /** 加密/解密数据
     * @param data 加密/解密的数据
     * @return 返回加解密的结果
     * @see #init
     */
     public byte[] cipher(byte data[]) throws PkiException{
	// Whole-array form; data.length makes a null array throw NullPointerException.
	return cipher(data,0,data.length);
    }

    /** 加密/解密数据
     * 提供输入流的加解密接口
     *
     * @param stream 输入流
     * @return 返回包含加解密结果的输入流
     * @see #init
     */
    @Deprecated
     public InputStream cipherToStream(InputStream stream) throws PkiException , IOException {
	// Reads the input into a native memory buffer, runs the handle over it, and wraps the native
	// result in a new MemoryInputStream.
	logger.debug("Enter cipherToStream(InputStream stream),hCipher={}",new Long(hCipher));
	MemoryInputStream memoryStream=new MemoryInputStream(stream);
	long hOutput=0;
	try{
	    // In the finally block the native output handle is freed and the input wrapper closed,
	    // whether the call returns or throws; hOutput stays 0 if the native call throws.
	    hOutput=cipherToStream(hCipher,memoryStream.buffer());
	    MemoryInputStream output=new MemoryInputStream(hOutput);
	    logger.debug("Leave cipherToStream(InputStream stream)");
	    return output;
	}finally{
	    if( hOutput!=0 ) Util.freeBuffer(hOutput);
	    memoryStream.close();
	}
    }

    /**
     * Runs free under this object's lock as a last resort, so native handles and dup'd references
     * are released even if free was never called; super.finalize runs in any case.
     */
    @Override
    protected void finalize() throws Throwable {
	try {
	    synchronized(this) {
		free();
	    }
	}finally{
	    super.finalize();
	}
    }

    /**
     * Per-instance logger. It is declared last, but it is still initialised before any constructor
     * body runs.
     */
    private final Logger logger=LoggerFactory.getLogger(Cipher.class);
}
