/*
 * Wraps native signing and verification handles behind one object that works either in sign mode
 * or in verify mode, fixed by the constructor and recorded in isSign. For streaming use, callers
 * construct the object, call update any number of times, then call sign or verify. signHash and
 * verifyHash instead take a digest the caller has already computed. The key-pair and public-key
 * constructors open a native handle over JNI, except for the raw algorithms RSASSA_PKCS1_V1_5,
 * ECDSA and DSA, which get no handle. The callback constructors hash data in Java Hash objects and
 * pass the digest to an external ISignHash or ICertReqSignHash. free releases the handles and the
 * owned copies of keys, certificates and digests, and finalize calls it as well.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 通用消息验证签名和签名算法类
 * 
 * </br>
 * 此类实现了通用消息的签名和验证签名操作
 * 
 * </br>
 */
public final class Signature implements Freeable{
	/**
	 * Holds one of the algorithm constants below; free resets it to -1, which getAlgorithm then
	 * returns.
	 */
	private int algo = -1;
	/**
	 * Decides which group of fields update, sign, verify and free use. It is true for the
	 * key-pair, RSA-PSS key-pair and callback constructors, and false for the public-key
	 * constructors.
	 */
	private boolean isSign = true;

	/**
	 * A native signing handle, where 0 means none: raw algorithms, callback mode, the wrapping
	 * constructor given 0, or after free. update and sign then either take the digest path or
	 * throw.
	 */
	private long hSign = 0;
	/**
	 * A native verification handle, where 0 means none. update and verify throw in that case, but
	 * verifyHash still works through pubKey.
	 */
	private long hVerify = 0;

	/**
	 * A duplicate owned by this object and freed by free. signHash uses its handle directly, so
	 * hash signing works even when hSign is 0.
	 */
	private KeyPair keyPair = null;

	/**
	 * A clone owned by this object, so the caller may free its own PublicKey independently;
	 * verifyHash reads its handle.
	 */
	private PublicKey pubKey = null;

	/**
	 * Kept by reference and never freed here; signHash and verifyHash read it only when algo is
	 * RSA_PSS.
	 */
	private RSAPSSParam pssParam = null;
	
	/**
	 * An external callback that signs a finished digest; its presence, or that of
	 * certreqSignHashObj, switches sign and signHash to the callback path.
	 */
	private ISignHash signHashObj = null;
	/**
	 * A duplicate of the constructor's certificate, passed to signHashObj on every sign call and
	 * freed by free.
	 */
	private Certificate certObj = null;
	/**
	 * Passed to the callback unchanged, for example an RSAPSSParam when algo is RSA_PSS.
	 */
	private Object signHashParam = null;

	/**
	 * The digest that accumulates update data in callback mode; null for raw algorithms, which
	 * makes sign throw.
	 */
	private Hash hashObj = null;
	/**
	 * A second digest used only for SSL_RSA; it receives the same bytes as hashObj, and its output
	 * is appended after hashObj's output.
	 */
	private Hash hashObj2 = null;

	/**
	 * The certificate-request callback; unlike signHashObj it signs without a certificate.
	 */
	private ICertReqSignHash certreqSignHashObj = null;

	static {
		// Runs once when the class is initialised, before any native method below can be called.
		Util.loadJNI();
	}
	
	/**
	 * Releases a handle from NewSign or NewRsaPssSign; free calls it only for a non-zero hSign.
	 */
	static native void freeSign(long hSign);
	static native void freeVerify(long hVerify);

	// algo int,只支持Constants中相应的证书签名算法
	private static native long NewSign(int algo, long hKeyPair);

	/**
	 * Returns 0 on failure, which every caller turns into a JniException.
	 */
	private static native long NewVerify(int algo, long hPublicKey);

	private static native void SignUpdate(long hSign, byte[] data,
			int offset, int len);

	private static native void VerifyUpdate(long hVerify, byte[] data,
			int offset, int len);

	/**
	 * Completes the streaming signature over all the data given to SignUpdate.
	 */
	private static native byte[] SignFinal(long hSign);

	
	/**
	 * A one-shot signature over a ready digest that needs no streaming handle, only the key pair.
	 */
	static native byte[] SignHash(int algo, long hKeyPair, byte[] data);

	/**
	 * Returns whether sign matches the data streamed through VerifyUpdate.
	 */
	private static native boolean VerifyFinal(long hVerify, byte[] sign);
	
	/**
	 * The one-shot counterpart of VerifyFinal over a ready digest.
	 */
	static native boolean VerifyHash(int algo, long hPublicKey, byte[] data, byte[] sign);
	
	private static native long NewRsaPssSign(RSAPSSParam param, long hKeyPair);
	
	private static native long  NewRsaPssVerify(RSAPSSParam param, long hPublicKey);
	
	static native byte[] RsaPssSignHash(RSAPSSParam param, long hKeyPair, byte[] data);
	
	static native boolean RsaPssVerifyHash(RSAPSSParam param, long hPublicKey, byte[] data, byte[] sign);
	
	private final Logger logger = LoggerFactory.getLogger(Signature.class);

	
	/** MD5WithRSA算法 **/
	public static final int MD5WITHRSA = 1;
	/** SHA1WithRSA算法 **/
	public static final int SHA1WITHRSA = 2;
	/** SHA224WithRSA算法 **/
	public static final int SHA224WITHRSA = 3;
	/** SHA256WithRSA算法 **/
	public static final int SHA256WITHRSA = 4;
	/** SHA384WithRSA算法 **/
	public static final int SHA384WITHRSA = 5;
	/** SHA512WithRSA算法 **/
	public static final int SHA512WITHRSA = 6;
	/** 无HASH ID的MD5WithRSA算法 **/
	public static final int MD5WITHRSA_NOHASHID = 7;
	/** 无HASH ID的SHA1WithRSA算法 **/
	public static final int SHA1WITHRSA_NOHASHID = 8;
	/** 无HASH ID的SHA224WithRSA算法 **/
	public static final int SHA224WITHRSA_NOHASHID = 9;
	/** 无HASH ID的SHA256WithRSA算法 **/
	public static final int SHA256WITHRSA_NOHASHID = 10;
	/** 无HASH ID的SHA384WithRSA算法 **/
	public static final int SHA384WITHRSA_NOHASHID = 11;
	/** 无HASH ID的SHA512WithRSA算法 **/
	public static final int SHA512WITHRSA_NOHASHID = 12;
	/** SHA1WithDSA算法 **/
	public static final int DSAWITHSHA1 = 13;
	/** SHA224WithDSA算法 **/
	public static final int DSAWITHSHA224 = 14;
	/** SHA256WithDSA算法 **/
	public static final int DSAWITHSHA256 = 15;
	/** SHA1WithECDSA算法 **/
	public static final int ECDSAWITHSHA1 = 16;
	/** SHA224WithECDSA算法 **/
	public static final int ECDSAWITHSHA224 = 17;
	/** SHA256WithECDSA算法 **/
	public static final int ECDSAWITHSHA256 = 18;
	/** SHA384WithECDSA算法 **/
	public static final int ECDSAWITHSHA384 = 19;
	/** SHA512WithECDSA算法 **/
	public static final int ECDSAWITHSHA512 = 20;
	/** SSLv3 RSA算法**/
	public static final int SSL_RSA = 21;
	/**RSA签名算法，算法参数通过RSAPSSParam对象指定，包括有：哈希、掩码生成算法、SALT长度**/
	public static final int RSA_PSS = 22;
	/** SM3WithECDSA算法 **/
	public static final int ECDSAWITHSM3 = 23;
	/** 无HASH ID的SM3WithRSA算法 **/
	public static final int SM3WITHRSA_NOHASHID = 24;
	/** SM3WithSM2算法 **/
	public static final int SM3WITHSM2 = 25;
	/** SHA1WithSM2算法 **/
	public static final int SHA1WITHSM2 = 26;
	/** SHA224WithSM2算法 **/
	public static final int SHA224WITHSM2 = 27;
	/** SHA256WithSM2算法 **/
	public static final int SHA256WITHSM2 = 28;
	/** SHA384WithSM2算法 **/
	public static final int SHA384WITHSM2 = 29;
	/** SHA512WithSM2算法 **/
	public static final int SHA512WITHSM2 = 30;
	/** SM3WithRSA算法 **/
	public static final int SM3WITHRSA = 31;
	/**PKCS1V1.5格式的RSA算法**/
	public static final int RSASSA_PKCS1_V1_5 = 32;
	/** SHA512_224WithRSA算法 **/
	public static final int SHA512_224WITHRSA = 34;
	/** SHA512_256WithRSA算法 **/
	public static final int SHA512_256WITHRSA = 35;
	/** SHA3_224WithRSA算法 **/
	public static final int SHA3_224WITHRSA = 36;
	/** SHA3_256WithRSA算法 **/
	public static final int SHA3_256WITHRSA = 37;
	/** SHA3_384WithRSA算法 **/
	public static final int SHA3_384WITHRSA = 38;
	/** SHA3_512WithRSA算法 **/
	public static final int SHA3_512WITHRSA = 39;
	/** SHA3_224WithECDSA算法 **/
	public static final int ECDSAWITHSHA3_224 = 40;
	/** SHA3_256WithECDSA算法 **/
	public static final int ECDSAWITHSHA3_256 = 41;
	/** SHA3_384WithECDSA算法 **/
	public static final int ECDSAWITHSHA3_384 = 42;
	/** SHA3_512WithECDSA算法 **/
	public static final int ECDSAWITHSHA3_512 = 43;
	/** ECDSA算法（裸算法） **/
	public static final int ECDSA = 44;
	/** DSA算法（裸算法） **/
	public static final int DSA = 45;
	/** SHA384WithDSA算法 **/
	public static final int DSAWITHSHA384 = 46;
	/** SHA512WithDSA算法 **/
	public static final int DSAWITHSHA512 = 47;
	/** SHA3_224WithDSA算法 **/
	public static final int DSAWITHSHA3_224 = 48;
	/** SHA3_256WithDSA算法 **/
	public static final int DSAWITHSHA3_256 = 49;
	/** SHA3_384WithDSA算法 **/
	public static final int DSAWITHSHA3_384 = 50;
	/** SHA3_512WithDSA算法 **/
	public static final int DSAWITHSHA3_512 = 51;
	
	
	/**
	 * 构造函数（验证签名），使用公钥对象初始化
	 * </br>
	 * 
	 * @param algo
	 *            int,证书签名算法标识，如ECDSAWITHSHA1
	 * @param pubKey
	 *            PublicKey,经过初始化的公钥对象
	 * @throws PkiException
	 *             异常
	 */
	public Signature(int algo, PublicKey pubKey) throws PkiException {
		// Builds a verifier. Raw algorithms get no native handle, so only verifyHash works for
		// them; update and verify throw.
		logger.debug("Enter Signature(int algo,PublicKey pubKey),algo={}",new Integer(algo));

		isSign = false;

		this.algo = algo;

		try{
			// Cloned before anything else, so the failure path below has exactly one owned object
			// to release.
			this.pubKey = (PublicKey)pubKey.clone();
		}catch(CloneNotSupportedException ex){
			logger.debug("Leave Signature(int algo,PublicKey pubKey),pubKey.clone Fail", ex);
			throw new PkiException("PublicKey clone fail");
		}
		
		try{
			// For the three raw algorithms hVerify stays 0, and verifyHash later uses the cloned
			// key and algo directly.
			if (algo != RSASSA_PKCS1_V1_5 && algo != ECDSA && algo != DSA){
				
				hVerify = NewVerify(algo, this.pubKey.hPublicKey);
	
				if (hVerify == 0) {
					logger.error("NewVerify Fail");
	
					throw new JniException("NewVerify fail");
				}	
				
			}else{
				
				hVerify = 0;
			}
	
			logger.debug("Leave Signature(int algo,PublicKey pubKey),hVerify={}",
					new Long(hVerify));
		}catch(PkiException ex){
			logger.error("Signature(int algo,PublicKey pubKey) throw exception", ex);
			logger.debug("Leave Signature(int algo,PublicKey pubKey)");
			
			// The object never reaches the caller when construction fails, so the clone must be
			// freed here or nobody frees it.
			if (this.pubKey != null) {
				this.pubKey.free();
				this.pubKey = null;
			}
			
			throw ex;
		}
		
	}
	
	/**
	 * Builds an RSA-PSS verifier whose hash, mask generation and salt come from param rather than
	 * from algo.
	 */
	public Signature(RSAPSSParam param,PublicKey pubKey) throws PkiException {
		logger.debug("Enter Signature(RSAPSSParam param,PublicKey pubKey)");

		isSign = false;

		algo = RSA_PSS;

		// param is checked before the key is cloned, so this failure leaves nothing to free.
		if(param == null){
			logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey),rsa pss param is null");
			throw new PkiException("rsa pss param is null");
		}
		
		this.pssParam = param;
		
		try{
			this.pubKey = (PublicKey)pubKey.clone();
		}catch(CloneNotSupportedException ex){
			logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey),pubKey.clone Fail", ex);
			throw new PkiException("PublicKey clone fail");
		}
		
		try{			
			hVerify = NewRsaPssVerify(pssParam, this.pubKey.hPublicKey);

			if (hVerify == 0) {
				logger.error("NewVerify Fail");

				throw new JniException("NewVerify fail");
			}	

			logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey),hVerify={}",new Long(hVerify));
		}catch(PkiException ex){
			logger.error("Signature(RSAPSSParam param,PublicKey pubKey) throw exception", ex);
			logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey)");
			
			if (this.pubKey != null) {
				this.pubKey.free();
				this.pubKey = null;
			}
			
			throw ex;
		}
		
	}
	
	/**
	 * Builds an RSA-PSS signer; param is kept by reference for signHash, and the key pair is
	 * duplicated.
	 */
	public Signature(RSAPSSParam param,KeyPair keyPair) throws PkiException {
		logger.debug("Enter Signature(RSAPSSParam param,KeyPair keyPair)");
		
		if(keyPair != null){
			keyPair.log(logger);
		}
		
		isSign = true;

		algo = RSA_PSS;

		if(param == null){
			logger.debug("Leave Signature(RSAPSSParam param,KeyPair keyPair),rsa pss param is null");
			throw new PkiException("rsa pss param is null");
		}
		
		this.pssParam = param;
		
		// The duplicate is made before the try block, so only a failure after it triggers the
		// release below.
		this.keyPair = keyPair.dup();
		
		try{	
			hSign = NewRsaPssSign(pssParam, this.keyPair.hKeyPair);

			if (hSign == 0) {
				logger.error("NewSign Fail");

				throw new JniException("NewSign fail");
			}
	
			logger.debug("Leave Signature(RSAPSSParam param,KeyPair keyPair),hSign={}", new Long(hSign));
			
		}catch(PkiException ex){
			logger.error("Signature(RSAPSSParam param,KeyPair keyPair) throw exception", ex);
			logger.debug("Leave Signature(RSAPSSParam param,KeyPair keyPair)");
			
			if (this.keyPair != null) {
				this.keyPair.free();
				this.keyPair = null;
			}
			
			throw ex;
		}		
	}

	
	/**
	 * 构造函数（外部签名），使用证书和签名回调接口初始化
	 * </br>
	 * 
	 * @param signHashObj
	 *            ISignHash,经过初始化的签名回调接口对象
	 * @param cert
	 *            Certificate,签名证书对象
	 * @param algo
	 *            int,证书签名算法标识，如ECDSAWITHSHA1
	 * @param param
	 *            Object,算法参数，对于RSA_PSS算法，参数类型为RSAPSSParam对象
	 * @throws PkiException
	 *             异常
	 */
	public Signature(ISignHash signHashObj, Certificate cert, int algo,Object param) throws PkiException {
		// Builds a signer that hashes in Java and hands the digest to signHashObj. The algorithm
		// decides the hashing: raw algorithms create no digest, so only signHash works; SSL_RSA
		// uses two digests over the same data; every other algorithm uses one digest chosen by
		// getHashAlgoFromSignAlgo.
		logger.debug("Enter Signature(ISignHash signHashObj,Certificate cert,int algo,Object param),algo={}",new Integer(algo));

		if(signHashObj == null){
			logger.error("signHashObj is null");
			logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
			throw new PkiException("signHashObj is null");
		}
		
		if(cert == null){
			logger.error("cert is null");
			logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
			throw new PkiException("cert is null");
		}
		try{
			isSign = true;
	
			this.algo = algo;
			
			this.signHashObj = signHashObj;
			// Duplicated so the object owns its own certificate across later sign calls; the catch
			// and free release it.
			this.certObj = cert.dup();
			this.signHashParam = param;
						
			// With no digest object, both update and sign throw in this mode, leaving signHash as
			// the only usable call.
			if(algo == RSASSA_PKCS1_V1_5 || algo == ECDSA || algo == DSA){

				hashObj = null;
				hashObj2 = null;
				
			}else if(algo == SSL_RSA){
				
				// MD5 + SHA1
				hashObj = new Hash(4096);
				// These are the same ids the mapping below returns for MD5WITHRSA and SHA1WITHRSA;
				// sign concatenates the two results in this order.
				hashObj2 = new Hash(8192);
			}else{	
				
				// The result is -1 for unlisted algorithms and for RSA_PSS without an RSAPSSParam,
				// including a null param.
				int hashAlgoId = getHashAlgoFromSignAlgo(algo,param);
				
				if(hashAlgoId == -1){
					logger.error("不支持的签名算法，不知道对应的Hash算法");
					logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
					throw new PkiException("signHashObj is null");
				}
				
				hashObj = new Hash(hashAlgoId);
				
				// For the SM2 family, the Z value from the certificate's public key is fed into
				// the digest before any update data. The digest therefore covers Z followed by the
				// message, so this must happen before the first update.
				if(algo == SHA1WITHSM2 ||
				   algo == SHA224WITHSM2 ||
				   algo == SHA256WITHSM2 ||
				   algo == SHA384WITHSM2 ||
				   algo == SHA512WITHSM2 ||
				   algo == SM3WITHSM2){
					
					PublicKey publicKey = null;
					try{						
						// The key obtained here is freed in the finally block whether or not
						// computing Z succeeds.
						publicKey = cert.getPublicKey(2);
						
						if(publicKey == null){
							logger.error("获取证书公钥失败");
							logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
							throw new PkiException("signHashObj is null");
						}
							
						byte[] z = publicKey.ComputeSM2Z(hashAlgoId);
						hashObj.update(z);
					} finally {
						if (publicKey != null) {
							publicKey.free();
						}
					}
				}
				
				hashObj2 = null;
			}
			
			logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param),success");
		}catch(PkiException ex){
			
			// Releases everything created so far in reverse dependency, because the caller gets no
			// object to call free on.
			if (certObj != null) {
				certObj.free();
				certObj = null;
			}
			
			if (hashObj != null) {
				hashObj.free();
				hashObj = null;
			}
			
			if (hashObj2 != null) {
				hashObj2.free();
				hashObj2 = null;
			}
			
			logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param),fail",ex);
			
			throw ex;
		}
	}

	/**
	 * The certificate-request variant has no certificate, so the SM2 Z value is asked of the
	 * callback itself instead of a certificate key.
	 */
	public Signature(ICertReqSignHash signHashObj,int algo,Object param) throws PkiException{
		logger.debug("Enter Signature(ICertReqSignHash signHashObj,int algo,Object param),algo={}",new Integer(algo));
		if(signHashObj == null){
			logger.error("signHashObj is null");
			logger.debug("Leave Signature(ICertReqSignHash signHashObj,int algo,Object param)");
			throw new PkiException("signHashObj is null");
		}
		
		try{
			isSign = true;
	
			this.algo = algo;
			
			this.certreqSignHashObj = signHashObj;
			this.signHashParam = param;
						
			if(algo == RSASSA_PKCS1_V1_5 || algo == ECDSA || algo == DSA){

				hashObj = null;
				hashObj2 = null;

			}else if(algo == SSL_RSA){
				
				// MD5 + SHA1
				hashObj = new Hash(4096);
				hashObj2 = new Hash(8192);
			}else{				
				
				int hashAlgoId =  getHashAlgoFromSignAlgo(algo,param);
				
				if(hashAlgoId == -1){
					logger.error("不支持的签名算法，不知道对应的Hash算法");
					logger.debug("Leave Signature(ICertReqSignHash signHashObj,int algo,Object param)");
					throw new PkiException("signHashObj is null");
				}
				
				hashObj = new Hash(hashAlgoId);
				
				if(algo == SHA1WITHSM2 ||
				   algo == SHA224WITHSM2 ||
				   algo == SHA256WITHSM2 ||
				   algo == SHA384WITHSM2 ||
				   algo == SHA512WITHSM2 ||
				   algo == SM3WITHSM2){
					
					// Fed before any caller data, as in the certificate constructor, so the digest
					// covers Z followed by the message.
					byte[] z = signHashObj.ComputeSM2Z(hashAlgoId);
					hashObj.update(z);
				}
				
				hashObj2 = null;
			}
			
			logger.debug("Leave Signature(ICertReqSignHash signHashObj,int algo,Object param),success");
		}catch(PkiException ex){
			
			if (hashObj != null) {
				hashObj.free();
				hashObj = null;
			}
			
			if (hashObj2 != null) {
				hashObj2.free();
				hashObj2 = null;
			}
			
			logger.debug("Leave Signature(ICertReqSignHash signHashObj,Certificate cert,int algo,Object param),fail",ex);
			
			throw ex;
		}
	}
	
	/**
	 * 构造函数（创建签名），使用私钥对象初始化
	 * </br>
	 * 
	 * @param algo
	 *            int,证书签名算法标识，如ECDSAWITHSHA1
	 * @param keyPair
	 *            KeyPair,经过初始化的私钥对象
	 * @throws PkiException
	 *             异常
	 */
	public Signature(int algo, KeyPair keyPair) throws PkiException {
		// Builds a native signer. Raw algorithms get no handle, so update and sign throw, and
		// signHash is used with the duplicated key pair instead.
		logger.debug("Enter Signature(int algo,KeyPair keyPair),algo={}", new Integer(algo));
		
		if(keyPair != null){
			keyPair.log(logger);
		}

		isSign = true;

		this.algo = algo;

		// Duplicated outside the try block; after this point, any PkiException frees the duplicate
		// before rethrowing.
		this.keyPair = keyPair.dup();
		
		try{
			if(algo == RSASSA_PKCS1_V1_5 || algo == ECDSA || algo == DSA){
				hSign = 0;
			}else{
				hSign = NewSign(algo, this.keyPair.hKeyPair);
	
				if (hSign == 0) {
					logger.error("NewSign Fail");
	
					throw new JniException("NewSign fail");
				}
			}
			logger.debug("Leave Signature(int algo,KeyPair keyPair),hSign={}", new Long(hSign));
		
		}catch(PkiException ex){
			logger.error("Signature(int algo,KeyPair keyPair) throw exception", ex);
			logger.debug("Leave Signature(int algo,KeyPair keyPair)");
			
			if (this.keyPair != null) {
				this.keyPair.free();
				this.keyPair = null;
			}
			
			throw ex;
		}
	}
	
	/**
	 * Wraps a handle created elsewhere and takes ownership, since free releases it. With no key
	 * pair, public key or callback, only update with sign or verify works; signHash and verifyHash
	 * throw.
	 */
	Signature(boolean isSign,int algo,long handle){
		this.isSign = isSign;
		this.algo = algo;
		
		if(isSign){
			this.hSign = handle;
		}else{
			this.hVerify = handle;
		}
	}

	/**
	 * 释放签名和验证签名对象占用的内存空间
	 * </br>
	 */
	public void free() {
		// Releases only the fields of the current mode. Each field is reset to 0 or null after
		// release, so a second call, or finalize after an explicit free, releases nothing twice.
		// Callbacks and pssParam are not owned and are left alone.
		logger.debug("Enter free()");

		if (isSign) {
			if (hSign != 0) {
				logger.debug("hSign={}",new Long(hSign));
				freeSign(hSign);
				hSign = 0;
			}

			if (keyPair != null) {
				keyPair.free();
				keyPair = null;
			}
			
			if (certObj != null) {
				certObj.free();
				certObj = null;
			}
			
			if (hashObj != null) {
				hashObj.free();
				hashObj = null;
			}
			
			if (hashObj2 != null) {
				hashObj2.free();
				hashObj2 = null;
			}
		} else {
			if (hVerify != 0) {
				logger.debug("hVerify={}",new Long(hVerify));
				freeVerify(hVerify);
				hVerify = 0;
			}

			if (pubKey != null) {
				pubKey.free();
				pubKey = null;
			}
		}

		// Marks the object as released; later calls see zero handles and null objects and throw.
		algo = -1;

		logger.debug("Leave free()");
	}

	/**
	 * 取证书签名算法
	 * </br>
	 * 
	 * @return int，返回与Constants中相应的证书签名算法
	 * @see #free()
	 */
	public int getAlgorithm() {
		logger.debug("Enter getAlgorithm()");

		logger.debug("Leave getAlgorithm(),return {}", new Integer(algo));

		return algo;
	}

	/**
	 * 将提供的数据追加到当前的签名数据实例中
	 * </br>
	 * 注：当创建了签名或验证签名实例后，首先调用update提供初始部分的签名或验证签名数据，随后调用sign或verify完成签名操作
	 * 
	 * @param data
	 *            byte[],需要参与签名的数据
	 * @param offset
	 *            int,参与签名的数据中的起始位置
	 * @param length
	 *            int,参与签名的数据的长度
	 * @throws PkiException
	 *             异常
	 */
	public void update(byte[] data, int offset, int length)
			throws PkiException {
		// Routes data by mode. In callback mode every byte goes to hashObj, and also to hashObj2
		// for SSL_RSA, so both digests see identical input. Otherwise it goes to the native
		// handle, which must exist. Raw algorithms reach one of the throws.
		logger.debug(
						"Enter update(byte[]data,int offset,int length),offset={},length={}",
						new Integer(offset), new Integer(length));

		if (isSign) {
			if(this.hashObj != null){
				hashObj.update(data, offset, length);					
				if(hashObj2 != null){
					hashObj2.update(data, offset, length);
				}
			}else{
				if (hSign == 0) {
					throw new PkiException("没有初始化签名");
				}

				SignUpdate(hSign, data, offset, length);
			}
		} else {
			if (hVerify == 0) {
				throw new PkiException("没有初始化验证签名");
			}

			VerifyUpdate(hVerify, data, offset, length);
		}

		logger.debug("Leave update(byte[]data,int offset,int length)");
	}

	/**
	 * 将提供的数据追加到当前的签名数据实例中
	 * </br>
	 * 注：当创建了签名或验证签名实例后，首先调用update提供初始部分的签名或验证签名数据，随后调用sign或verify完成签名操作
	 * 
	 * @param data
	 *            byte[],需要参与签名的数据
	 * @throws PkiException
	 *             异常
	 */
	public void update(byte[] data) throws PkiException {
		// Covers the whole array; a null array fails on data.length before reaching the main
		// overload.
		update(data, 0, data.length);
	}

	/**
	 * 对通过update方法提供的签名数据进行签名
	 * </br>
	 * 注：当创建了签名或验证签名实例后，首先调用update提供初始部分的签名或验证签名数据，随后调用sign或verify完成签名操作
	 * 
	 * @return byte[],被签名的数据
	 * @throws PkiException
	 *             异常
	 * @see #Signature(int,KeyPair)
	 */
	public byte[] sign() throws PkiException {
		// Finishes the streamed data. In callback mode the Java digest is completed and passed,
		// with the certificate, algo and parameter, to the callback. In native mode SignFinal
		// completes the handle.
		logger.debug("Enter sign(),hSign={}",new Long(hSign));

		if (!isSign) {
			throw new PkiException("不是进行签名");
		}

		byte[] result = null;

		// A signHashObj or a certificate-request callback means the external callback path.
		// Otherwise the native streaming handle is used.
		if(this.signHashObj != null || this.certreqSignHashObj != null){
			if(this.hashObj == null){
				throw new PkiException("没有初始化签名");
			}
			byte[] hash1,hash;
			// For SSL_RSA the two digests are joined: if the first yields a bytes and the second b
			// bytes, hash has a+b bytes, with the first at offset 0 and the second at offset a.
			if(hashObj2 == null){
				hash= hashObj.doFinal();
			}else{
				hash1 = hashObj.doFinal();
				byte[] hash2 = hashObj2.doFinal();
				hash = new byte[hash1.length + hash2.length];
				System.arraycopy(hash1, 0, hash, 0, hash1.length);
				System.arraycopy(hash2, 0, hash, hash1.length, hash2.length);
			}
			
			if(this.signHashObj != null){
				result = this.signHashObj.sign(this.certObj,this.algo,this.signHashParam,hash);
			}else{
				result = this.certreqSignHashObj.sign(this.algo,this.signHashParam,hash);
			}
			
			logger.debug("Leave sign()");
			
			return result;			
		}else{
			if(hSign == 0){
				throw new PkiException("没有初始化签名");
			}
			// Needs a non-zero handle, which rules out raw algorithms and released objects.
			result = SignFinal(hSign);
	
			// keyPair is null only for the handle-wrapping constructor, which has no key whose
			// time could be updated.
			if(keyPair != null){
				keyPair.updateTime();	
			}
			logger.debug("Leave sign()");
	
			return result;
		}
	}
	
	/**
	 * 对提供的哈希值进行签名
	 * </br>
	 * 注：当创建了签名 式后，调用本方法进行签名操作
	 * 
	 * @param hash
	 *            byte[] 哈希值
	 * @return byte[],被签名的数据
	 * @throws PkiException
	 *             异常
	 */
	public byte[] signHash(byte[] hash)
			throws PkiException {
		// Signs a digest computed by the caller. In callback mode the digest goes to the callback
		// untouched, with no Z prefix or hashing added. In native mode the one-shot functions use
		// the key pair without hSign, which is why this works for raw algorithms.
		logger.debug("Enter signHash(byte[] hash),hashLen={}",new Integer(hash.length));

		if (!isSign) {
			throw new PkiException("不是进行签名");
		}

		byte[] result = null;
		if(this.signHashObj != null || this.certreqSignHashObj != null){
						
			if(this.signHashObj != null){
				result = this.signHashObj.sign(this.certObj,this.algo,this.signHashParam,hash);
			}else{
				result = this.certreqSignHashObj.sign(this.algo,this.signHashParam,hash);
			}
			
			logger.debug("Leave signHash(byte[] hash)");
			
			return result;
		}else{
			if (keyPair == null) {
				throw new PkiException("没有初始化签名");
			}
			// RSA_PSS needs pssParam, because its hash and salt settings are not carried by algo
			// alone.
			if(this.algo == RSA_PSS){
				result = RsaPssSignHash(this.pssParam, keyPair.hKeyPair, hash);
			}else{				
				result = SignHash(this.algo, keyPair.hKeyPair, hash);
			}
			keyPair.updateTime();
			
			logger.debug("Leave signHash(byte[] hash)");
			
			return result;
		}
	}

	/**
	 * 对通过update方法提供的签名数据进行签名验证
	 * </br>
	 * 注：当创建了验证签名实例后，首先调用update提供初始部分的签名或验证签名数据，随后调用sign或verify完成签名操作
	 * 
	 * @param sign
	 *            byte[],需要验证的签名数据
	 * @return boolean,true 表示此签名有效，false 表示无效
	 * @throws PkiException
	 *             异常
	 * @see #Signature(int,PublicKey)
	 */
	public boolean verify(byte[] sign) throws PkiException {
		// Completes verification over the data given to update; raw algorithms and released
		// objects fail the handle check.
		logger.debug("Enter verify(byte[] signature),hVerify={},signatureLen={}", new Long(hVerify),new Integer(sign.length));

		if (isSign) {
			throw new PkiException("不是进行验证签名");
		}

		if (hVerify == 0) {
			throw new PkiException("没有初始化验证签名");
		}

		boolean bretrun = VerifyFinal(hVerify, sign);
		logger.debug("Leave verify(byte[] signature),return {}", new Boolean(bretrun));

		return bretrun;
	}
	
	/**
	 * 验证哈希值的签名
	 * </br>
	 * 注：当创建了验证签名 式后，调用本方法进行签名操作
	 * 
	 * @param hash
	 *            byte[] 哈希值
	 * @param signature
	 *            byte[],需要验证的签名数据
	 * @return boolean,true 表示此签名有效，false 表示无效
	 * @throws PkiException
	 *             异常
	 */
	public boolean verifyHash(byte[] hash,byte[] signature) throws PkiException {
		// Uses the cloned public key rather than hVerify, so it works for raw algorithms that
		// never opened a verify handle.
		logger.debug("Enter verifyHash(byte[] hash,byte[] signature),hashLen={},signatureLen={}", new Integer(hash.length),new Integer(signature.length));

		if (isSign) {
			throw new PkiException("不是进行验证签名");
		}

		if (pubKey == null) {
			throw new PkiException("没有初始化验证签名");
		}

		// Both branches below overwrite this initial value.
		boolean bretrun = true;
		
		if(this.algo == RSA_PSS){
			bretrun = RsaPssVerifyHash(this.pssParam, pubKey.hPublicKey,hash,signature);
		}else{
			bretrun = VerifyHash(this.algo, pubKey.hPublicKey,hash,signature);
		}
		
		logger.debug("Leave verifyHash(byte[] hash,byte[] signature),retrun {}", new Boolean(bretrun));

		return bretrun;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			synchronized(this)
			{
				free();
			}
		} finally {
			super.finalize();
		}
	}
	
	/**
	 * For RSA_PSS the hash comes from the parameter object; any other type, including null, gives
	 * -1 because instanceof is false for null.
	 */
	private static int getHashAlgoFromSignAlgo(int algo,Object param){
		if(algo == RSA_PSS){
			if(param instanceof RSAPSSParam){
				return ((RSAPSSParam)param).getHashAlgo();
			}else{
				return -1;
			}
		}
		return getHashAlgoFromSignAlgo(algo);
	}
	/**
	 * Maps an algorithm to the Hash id for its digest, so families sharing a digest share an id.
	 * For example, ECDSAWITHSHA256 (18) and SHA256WITHRSA (4) both give 16384. Raw algorithms,
	 * SSL_RSA and RSA_PSS are not listed and give -1.
	 */
	private static int getHashAlgoFromSignAlgo(int algo){
		switch(algo){
		case MD5WITHRSA:
		case MD5WITHRSA_NOHASHID:
			return 4096;
			
		case SHA1WITHRSA:
		case SHA1WITHRSA_NOHASHID:
		case SHA1WITHSM2:
		case ECDSAWITHSHA1:
		case DSAWITHSHA1:
			return 8192;
			
		case SHA224WITHRSA:
		case SHA224WITHRSA_NOHASHID:
		case SHA224WITHSM2:
		case ECDSAWITHSHA224:
		case DSAWITHSHA224:
			return 12288;
			
		case SHA256WITHRSA:
		case SHA256WITHRSA_NOHASHID:
		case SHA256WITHSM2:
		case ECDSAWITHSHA256:
		case DSAWITHSHA256:
		case 52:
			return 16384;
			
		case SHA384WITHRSA:
		case SHA384WITHRSA_NOHASHID:
		case SHA384WITHSM2:
		case ECDSAWITHSHA384:
		case DSAWITHSHA384:
			return 20480;
			
		case SHA512WITHRSA:
		case SHA512WITHRSA_NOHASHID:
		case SHA512WITHSM2:
		case ECDSAWITHSHA512:
		case DSAWITHSHA512:
			return 24576;
			
		case SM3WITHRSA_NOHASHID:
		case SM3WITHSM2:
		case ECDSAWITHSM3:
		case SM3WITHRSA:
		case 33:
			return 28672;
			
		case SHA512_224WITHRSA:
			return 32768;
			
		case SHA512_256WITHRSA:
			return 36864;
			
		case SHA3_224WITHRSA:
		case ECDSAWITHSHA3_224:
		case DSAWITHSHA3_224:
			return 40960;
			
		case SHA3_256WITHRSA:
		case ECDSAWITHSHA3_256:
		case DSAWITHSHA3_256:
			return 45056;
			
		case SHA3_384WITHRSA:
		case ECDSAWITHSHA3_384:
		case DSAWITHSHA3_384:
			return 49152;
			
		case SHA3_512WITHRSA:
		case ECDSAWITHSHA3_512:
		case DSAWITHSHA3_512:
			return 53248;
		}
		
		return -1;
	}
	
	/**
	 * Adapts a digest-signing callback into an ISign that signs whole messages; a null callback
	 * gives null. The returned object also implements IGetErrorMessage exactly when the callback
	 * does.
	 */
	public static ISign createISignFromISignHash(final ISignHash signHashObj){
		if(signHashObj == null)
		{
			return null;
		}

		if(!(signHashObj instanceof IGetErrorMessage))
		{
			class SignAdaptor implements ISign
			{
				private final ISignHash signHashObj;
				SignAdaptor(ISignHash signHashObj)
				{
					this.signHashObj = signHashObj;
				}

				public byte[] sign(Certificate cert,int algo,Object param,byte[] data) throws PkiException
				{
					// Created outside the try block; if construction fails, the constructor has
					// already cleaned up and there is nothing to free.
					Signature signatureObj = new Signature(this.signHashObj,cert,algo,param);
					try
					{
						// Each call uses a fresh Signature, so the digests never carry data
						// between calls, and free runs even when sign throws.
						signatureObj.update(data);
						return signatureObj.sign();
					}
					finally
					{
						signatureObj.free();
					}
				}
			};

			return new SignAdaptor(signHashObj);
		}
		else
		{
			class SignAdaptorWithErrMsg implements ISign,IGetErrorMessage
			{
				final ISignHash signHashObj;
				/**
				 * Holds the message from the latest failed call and stays empty until a failure; a
				 * successful call leaves it unchanged.
				 */
				private String errMsg = "";
				
				SignAdaptorWithErrMsg(ISignHash signHashObj)
				{
					this.signHashObj = signHashObj;
				}

				public byte[] sign(Certificate cert,int algo,Object param,byte[] data) throws PkiException
				{
					Signature signatureObj = null;
					try
					{
						signatureObj = new Signature(this.signHashObj,cert,algo,param);
						signatureObj.update(data);
						return signatureObj.sign();
					}
					catch(PkiException ex)
					{
						// Prefers the callback's own message and falls back to the exception's
						// message when that is null or empty, then rethrows.
						IGetErrorMessage getMessageObj = (IGetErrorMessage)this.signHashObj;
						errMsg = getMessageObj.getErrorMessage();
						if(errMsg == null || errMsg.length() == 0)
						{
							errMsg = ex.getMessage();
						}
						throw ex;
					}
					finally
					{
						if(signatureObj != null)
						{
							signatureObj.free();
						}
					}
				}

				public String getErrorMessage()
				{
					return errMsg;
				}
			};

			return new SignAdaptorWithErrMsg(signHashObj);
		}
	}
	
}
