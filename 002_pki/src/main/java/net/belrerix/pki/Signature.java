/*
 * Runs digital signing and verification either through native contexts or by hashing in Java and
 * passing the digest to an external signer. Each object is fixed at construction as a signer or a
 * verifier. A signer holds a duplicated KeyPair with a native sign handle, or a Hash accumulator
 * plus an ISignHash or ICertReqSignHash. A verifier holds a cloned PublicKey and a native verify
 * handle. Callers construct, call update any number of times, then call sign or verify; signHash
 * and verifyHash skip the streaming context and work from a ready digest. free releases the native
 * handles and the owned key, certificate and hash copies, and createISignFromISignHash wraps an
 * ISignHash as an ISign built on this class.
 */
package net.belrerix.pki;


/**
 * <p>
 * Signature类，提供了各种签名算法的功能。包括 <font color="red">
 * MD5 SHA-1 SHA-224 SHA-256 SHA-384 SHA-512 Hash算法的RSA算法签名 <br>
 * 基于SHA-1哈希算法的DSA算法签名<br>
 * 基于SHA-1哈希算法的ECDSA算法签名 <br>
 * MD5+SHA-1哈希算法的 SSL RSA签名</font><br>
 * 用法：
 * <ol type="1">
 * <li>初始化签名（创建签名上下文），需指定签名算法名称和私钥
 * <li>调用update方法更新数据（可多次调用）
 * <li>调用sign方法得到签名结果
 * </ol>
 * 示例：
 * 
 * <pre>
 * byte signData[] = ....;       // 待签名数据
 * Signature signObj = new Signature(Signature.SHA1WITHRSA, keyPairObj);      //SHA1withRSA签名上下文初始化,指定签名算法及私钥
 * signObj.update(signData);               // 将待签名数据传给签名上下文
 * byte[] signature = signObj.sign();       // 计算签名值
 * </pre>
 * 
 * @see KeyPair
 * @see PublicKey
 * @see Message
 * @see MessageDigest
 * @see PkiException
 */
public final class Signature implements Freeable {
	/**
	 * Algorithm constant chosen at construction; free resets it to -1, so getAlgorithm returns -1
	 * on a freed object.
	 */
	private int algo = -1;

	/**
	 * Selects which half of the state is live. When true, update, sign and signHash apply and
	 * verify and verifyHash throw; when false, the reverse holds. free also reads it to decide
	 * which handles to release.
	 */
	private boolean isSign = true;

	/**
	 * Native sign context, with 0 meaning none. It stays 0 for RSASSA_PKCS1_V1_5, ECDSA and DSA
	 * key-pair signers and for both external-signer constructors, and it returns to 0 after free.
	 */
	private long hSign = 0;

	/**
	 * Native verify context. It stays 0 for RSASSA_PKCS1_V1_5, ECDSA and DSA verifiers, where only
	 * verifyHash works, and returns to 0 after free.
	 */
	private long hVerify = 0;

	/**
	 * Duplicate owned by this object and released in free. signHash treats null as an
	 * uninitialised signer.
	 */
	private KeyPair keyPair = null;

	/**
	 * Clone owned by this object and released in free. verifyHash needs it even when hVerify is 0.
	 */
	private PublicKey pubKey = null;

	/**
	 * Stored as passed, without copying, and read only when algo is RSA_PSS.
	 */
	private RSAPSSParam pssParam = null;

	/**
	 * External signer that receives the finished digest. When set, sign and signHash never use a
	 * native context.
	 */
	private ISignHash signHashObj = null;

	/**
	 * Duplicated certificate handed to signHashObj on every sign call and released in free.
	 */
	private Certificate certObj = null;

	/**
	 * Opaque value forwarded to the external signer. For RSA_PSS it must be an RSAPSSParam,
	 * because that is where the hash identifier is read.
	 */
	private Object signHashParam = null;

	/**
	 * Java-side message accumulator for the external-signer paths. It is null for
	 * RSASSA_PKCS1_V1_5, ECDSA and DSA, so update falls through to hSign, which is 0 there, and
	 * throws.
	 */
	private Hash hashObj = null;

	/**
	 * Second accumulator, present only for SSL_RSA. It receives the same bytes as hashObj, and
	 * sign appends its digest after hashObj's.
	 */
	private Hash hashObj2 = null;

	/**
	 * Certificate-request signer used instead of signHashObj. free does not touch it.
	 */
	private ICertReqSignHash certreqSignHashObj = null;

	static {
		// Loads the native library when the class initialises, before any native method below can
		// run.
		Util.loadJNI();
	}

	/**
	 * Release handles made by the New*Sign and New*Verify calls. free zeroes the field after each
	 * call, so a handle is never released twice through free.
	 */
	static native void freeSign(long hSign);

	static native void freeVerify(long hVerify);

	/**
	 * Creates a streaming context bound to the key handle; the constructors treat a returned 0 as
	 * failure.
	 */
	private final static native long NewSign(int algo, long hKeyPair);

	private final static native long NewVerify(int algo, long hPublicKey);

	/**
	 * Feeds data[offset, offset+length) into the streaming context.
	 */
	private final static native void SignUpdate(long hSign, byte data[],
			int offset, int length);

	private final static native void VerifyUpdate(long hVerify, byte data[],
			int offset, int length);

	/**
	 * Completes the streaming context and returns the signature bytes.
	 */
	private final static native byte[] SignFinal(long hSign);

	/**
	 * One-shot operation over a supplied digest. It needs no context and backs signHash and
	 * verifyHash.
	 */
	final static native byte[] SignHash(int algo, long hKeyPair, byte hash[]);

	private final static native boolean VerifyFinal(long hVerify, byte signData[]);

	final static native boolean VerifyHash(int algo, long hPublicKey,
			byte hash[], byte signData[]);

	/**
	 * PSS variants take the parameter object in place of an algorithm constant.
	 */
	private final static native long NewRsaPssSign(RSAPSSParam param,
			long hKeyPair);

	private final static native long NewRsaPssVerify(RSAPSSParam param,
			long hPublicKey);

	final static native byte[] RsaPssSignHash(RSAPSSParam param, long hKeyPair,
			byte hash[]);

	final static native boolean RsaPssVerifyHash(RSAPSSParam param,
			long hPublicKey, byte hash[], byte signData[]);

	private final Logger logger = LoggerFactory.getLogger(Signature.class);

	/**
	 * 创建验证签名对象，指定签名算法，使用公钥
	 * 
	 * @param algo
	 *            签名算法
	 * @param pubKey
	 *            公钥
	 * @throws PkiException
	 */
	public Signature(int algo, PublicKey pubKey) throws PkiException {
		// Builds a verifier from an algorithm constant and a public key.
		logger.debug("Enter Signature(int algo,PublicKey pubKey),algo={}",
				new Integer(algo));
		// Marks the object as a verifier before anything can fail, so a later free releases pubKey
		// and hVerify rather than signing state.
		this.isSign = false;

		this.algo = algo;
		try {
			// Later code uses and frees the clone, not the caller's key. If the clone fails,
			// nothing has been allocated yet, so the PkiException is thrown without cleanup.
			this.pubKey = (PublicKey) pubKey.clone();
		} catch (CloneNotSupportedException e) {
			logger.debug("Leave Signature(int algo,PublicKey pubKey),pubKey.clone Fail", e);
			throw new PkiException("PublicKey clone fail");
		}

		try {
			// These three algorithms work from a supplied digest, so no streaming context is made.
			// Such a verifier supports verifyHash, but update and verify throw because hVerify
			// stays 0.
			if( algo == RSASSA_PKCS1_V1_5 || algo == ECDSA || algo == DSA ) {
				this.hVerify = 0;
			} else {
				this.hVerify = NewVerify(algo, this.pubKey.hPublicKey);
				if (this.hVerify == 0) {
					logger.error("NewVerify Fail");
					throw new JniException("NewVerify fail");
				}
			}

			logger.debug(
					"Leave Signature(int algo,PublicKey pubKey),hVerify={}",
					new Long(this.hVerify));
		} catch (PkiException e) {
			logger.error("Signature(int algo,PublicKey pubKey) throw exception", e);
			logger.debug("Leave Signature(int algo,PublicKey pubKey)");
			// On failure the clone is freed and the field nulled before rethrowing, because the
			// half-built object never reaches the caller.
			if (this.pubKey != null) {
				this.pubKey.free();
				this.pubKey = null;
			}
			throw e;
		}
	}

	/**
	 * 创建验证签名对象，使用RSA PSS签名算法，使用公钥
	 * 
	 * @param pssParam
	 *            RSA PSS参数
	 * @param pubKey
	 *            公钥
	 * @throws PkiException
	 */
	public Signature(RSAPSSParam pssParam, PublicKey pubKey)
			throws PkiException {
		logger.debug("Enter Signature(RSAPSSParam param,PublicKey pubKey)");
		this.isSign = false;

		this.algo = RSA_PSS;
		// Checked before the key is cloned, so this early exit has nothing to release.
		if (pssParam == null) {
			logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey),rsa pss param is null");
			throw new PkiException("rsa pss param is null");
		}

		this.pssParam = pssParam;
		try {
			this.pubKey = (PublicKey) pubKey.clone();
		} catch (CloneNotSupportedException e) {
			logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey),pubKey.clone Fail", e);
			throw new PkiException("PublicKey clone fail");
		}

		try {
			// PSS verifiers always get a native context, so update and verify work for them.
			this.hVerify = NewRsaPssVerify(this.pssParam, this.pubKey.hPublicKey);
			if (this.hVerify == 0) {
				logger.error("NewVerify Fail");
				throw new JniException("NewVerify fail");
			}
			logger.debug(
					"Leave Signature(RSAPSSParam param,PublicKey pubKey),hVerify={}",
					new Long(this.hVerify));
		} catch (PkiException e) {
			logger.error("Signature(RSAPSSParam param,PublicKey pubKey) throw exception", e);
			logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey)");
			if (this.pubKey != null) {
				this.pubKey.free();
				this.pubKey = null;
			}
			throw e;
		}
	}

	/**
	 * 创建签名对象，使用RSA PSS签名算法，使用私钥。
	 * 
	 * @param pssParam
	 *            RSA PSS参数
	 * @param keyPair
	 *            私钥
	 * @throws PkiException
	 */
	public Signature(RSAPSSParam pssParam, KeyPair keyPair) throws PkiException {
		logger.debug("Enter Signature(RSAPSSParam param,KeyPair keyPair)");
		if (keyPair != null)
			keyPair.log(logger);
		this.isSign = true;

		this.algo = RSA_PSS;
		// Checked before the key pair is duplicated, so this early exit leaves nothing to free.
		if (pssParam == null) {
			logger.debug("Leave Signature(RSAPSSParam param,KeyPair keyPair),rsa pss param is null");
			throw new PkiException("rsa pss param is null");
		}

		this.pssParam = pssParam;
		this.keyPair = keyPair.dup(); // 防被外界修改或free掉

		try {
			// PSS signers always get a native context, so update and sign go through hSign.
			this.hSign = NewRsaPssSign(this.pssParam, this.keyPair.hKeyPair);
			if (this.hSign == 0) {
				logger.error("NewSign Fail");
				throw new JniException("NewSign fail");
			}
			logger.debug("Leave Signature(RSAPSSParam param,KeyPair keyPair),hSign={}",new Long(this.hSign));
		} catch (PkiException e) {
			logger.error("Signature(RSAPSSParam param,KeyPair keyPair) throw exception", e);
			logger.debug("Leave Signature(RSAPSSParam param,KeyPair keyPair)");
			// Frees the duplicate so a failed construction does not keep it.
			if (this.keyPair != null) {
				this.keyPair.free();
				this.keyPair = null;
			}
			throw e;
		}

	}    

	/**
	 * 创建签名对象，指定签名算法，ISignHash，签名证书，签名参数。 如果签名算法为RSASSA_PKCS1_V1_5、ECDSA或DSA则
	 * hashObj为null；如果签名算法为SSL RSA则使用MD5和SHA-1两个Hash对象；其余签名算法
	 * hashObj
	 * 类型为Hash,根据签名算法确定Hash类型(如签名为SHA1WITHRSA 则hashObj的Hash类型为 SHA1)
	 * 
	 * @param signHashObj
	 *            对哈希值签名的对象
	 * @param certObj
	 *            签名证书
	 * @param algo
	 *            签名算法
	 * @param signHashParam
	 *            签名参数
	 * @throws PkiException
	 */
	public Signature(ISignHash signHashObj, Certificate certObj, int algo,
			Object signHashParam) throws PkiException {
		// Builds a signer that hashes the message in Java and hands the digest to signHashObj
		// together with a duplicate of certObj.
		logger.debug(
						"Enter Signature(ISignHash signHashObj,Certificate cert,int algo,Object param),algo={}",
						new Integer(algo));
		// Both null checks come before any allocation, so they throw without cleanup.
		if (signHashObj == null) {
			logger.error("signHashObj is null");
			logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
			throw new PkiException("signHashObj is null");

		}

		if (certObj == null) {
			logger.error("cert is null");
			logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
			throw new PkiException("cert is null");
		}

		try {
			this.isSign = true;
			this.algo = algo;
			this.signHashObj = signHashObj;
			this.certObj = certObj.dup();
			this.signHashParam = signHashParam;
			// These algorithms keep no accumulator. sign then throws because hashObj is null, and
			// only signHash can be used with them.
			if (algo == RSASSA_PKCS1_V1_5) {
				this.hashObj = null;
				this.hashObj2 = null;
			}  else if( algo == ECDSA || algo == DSA ) {
				this.hashObj = null;
				this.hashObj2 = null;
			} else if (algo == SSL_RSA) {
				this.hashObj = new Hash(4096);
				this.hashObj2 = new Hash(8192);
			} else {
				// For RSA_PSS the hash identifier comes from signHashParam, otherwise from the
				// switch table. For example, SHA256WITHRSA yields 16384, so Hash(16384) is
				// created.
				int hashAlgo = getHashAlgoFromSignAlgo(algo, signHashParam);
				if (hashAlgo == -1) {
					logger.error("\u4e0d\u652f\u6301\u7684\u7b7e\u540d\u7b97\u6cd5\uff0c\u4e0d\u77e5\u9053\u5bf9\u5e94\u7684Hash\u7b97\u6cd5");
					logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
					throw new PkiException("signHashObj is null");
				}
				this.hashObj = new Hash(hashAlgo);
				// For the SM2 algorithms, the bytes from ComputeSM2Z on the certificate's public
				// key are hashed first, with the same hash identifier. This must happen here,
				// before any update adds message data.
				if (algo == SHA1WITHSM2 || algo == SHA224WITHSM2
						|| algo == SHA256WITHSM2 || algo == SHA384WITHSM2
						|| algo == SHA512WITHSM2 || algo == SM3WITHSM2) {
					PublicKey pubKey = null;
					try {
						pubKey = certObj.getPublicKey(2);
						if (pubKey == null) {
							logger.error("\u83b7\u53d6\u8bc1\u4e66\u516c\u94a5\u5931\u8d25");
							logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
							throw new PkiException("signHashObj is null");
						}

						byte sm2_z[] = pubKey.ComputeSM2Z(hashAlgo);
						hashObj.update(sm2_z);
					} finally {
						if (pubKey != null)
							pubKey.free();
						pubKey = null;
					}
				}
				this.hashObj2 = null;
			}
			logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param),success");
		} catch (PkiException e) {
			// Releases whatever was allocated so far; hashObj2 can only be non-null for SSL_RSA.
			if (this.certObj != null)
				this.certObj.free();
			this.certObj = null;

			if (this.hashObj != null)
				this.hashObj.free();
			this.hashObj = null;

			if (this.hashObj2 != null)
				this.hashObj2.free();
			this.hashObj2 = null;
			logger.debug(
					"Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param),fail",
					e);
			throw e;
		}
	}

	/**
	 * Same as the ISignHash constructor, but with no certificate. The digest goes to
	 * certreqSignHashObj, and the SM2 prefix bytes come from its own ComputeSM2Z.
	 */
	public Signature(ICertReqSignHash certreqSignHashObj, int algo,
			Object signHashParam) throws PkiException {
		logger.debug(
				"Enter Signature(ICertReqSignHash signHashObj,int algo,Object param),algo={}", //$NON-NLS-1$
				new Integer(algo));
		if (certreqSignHashObj == null) {
			logger.error("signHashObj is null"); //$NON-NLS-1$
			logger.debug("Leave Signature(ICertReqSignHash signHashObj,int algo,Object param)"); //$NON-NLS-1$
			throw new PkiException("signHashObj is null"); //$NON-NLS-1$

		}

		try {
			this.isSign = true;
			this.algo = algo;
			this.certreqSignHashObj = certreqSignHashObj;
			this.signHashParam = signHashParam;
			if (algo == RSASSA_PKCS1_V1_5) {
				this.hashObj = null;
				this.hashObj2 = null;
			}  else if( algo == ECDSA || algo == DSA ) {
				this.hashObj = null;
				this.hashObj2 = null;
			} else if (algo == SSL_RSA) {
				this.hashObj = new Hash(4096);
				this.hashObj2 = new Hash(8192);
			} else {
				int hashAlgo = getHashAlgoFromSignAlgo(algo, signHashParam);
				if (hashAlgo == -1) {
					logger.error("\u4e0d\u652f\u6301\u7684\u7b7e\u540d\u7b97\u6cd5\uff0c\u4e0d\u77e5\u9053\u5bf9\u5e94\u7684Hash\u7b97\u6cd5"); //$NON-NLS-1$
					logger.debug("Leave Signature(ICertReqSignHash signHashObj,int algo,Object param)"); //$NON-NLS-1$
					throw new PkiException("signHashObj is null"); //$NON-NLS-1$
				}
				this.hashObj = new Hash(hashAlgo);
				if (algo == SHA1WITHSM2 || algo == SHA224WITHSM2
						|| algo == SHA256WITHSM2 || algo == SHA384WITHSM2
						|| algo == SHA512WITHSM2 || algo == SM3WITHSM2) {
					// Prefix bytes are hashed before any message data, just as in the
					// certificate-based constructor.
					byte sm2_z[] = certreqSignHashObj.ComputeSM2Z(hashAlgo);
					hashObj.update(sm2_z);
				}
				this.hashObj2 = null;
			}
			logger.debug("Leave Signature(ICertReqSignHash signHashObj,int algo,Object param),success"); //$NON-NLS-1$
		} catch (PkiException e) {
			// No certificate is duplicated on this path, so only the accumulators need releasing.
			if (this.hashObj != null)
				this.hashObj.free();
			this.hashObj = null;

			if (this.hashObj2 != null)
				this.hashObj2.free();
			this.hashObj2 = null;
			logger.debug(
							"Leave Signature(ICertReqSignHash signHashObj,Certificate cert,int algo,Object param),fail", //$NON-NLS-1$
							e);
			throw e;
		}
	}

	/**
	 * 创建签名对象，指定签名算法，使用私钥。
	 * 
	 * @param algo
	 *            签名算法
	 * @param keyPair
	 *            私钥
	 * @throws PkiException
	 */
	public Signature(int algo, KeyPair keyPair) throws PkiException {
		logger.debug("Enter Signature(int algo,KeyPair keyPair),algo={}",
				new Integer(algo));
		if (keyPair != null)
			keyPair.log(logger);
		this.isSign = true;

		this.algo = algo;
		this.keyPair = keyPair.dup(); // 防被外界修改或free掉

		try {
			// These algorithms get no native context. The signer works only through signHash,
			// which uses keyPair directly.
			if( algo == RSASSA_PKCS1_V1_5 || algo == ECDSA  || algo == DSA ) {
				this.hSign = 0;
			} else {
				this.hSign = NewSign(algo, this.keyPair.hKeyPair);
				if (this.hSign == 0) {
					logger.error("NewSign Fail");
					throw new JniException("NewSign fail");
				}
			}
			logger.debug(
					"Leave Signature(int algo,KeyPair keyPair),hSign={}",
					new Long(this.hSign));
		} catch (PkiException e) {
			logger.error(
					"Signature(int algo,KeyPair keyPair) throw exception", e);
			logger.debug("Leave Signature(int algo,KeyPair keyPair)");
			// Frees the duplicate before rethrowing, since the caller never receives this object.
			if (this.keyPair != null) {
				this.keyPair.free();
				this.keyPair = null;
			}
			throw e;
		}

	}

	/**
	 * Adopts an existing native context: hCtx becomes hSign or hVerify, and free later releases
	 * it. With no key held, signHash and verifyHash throw, while update, sign and verify work
	 * through the handle.
	 */
	Signature(boolean isSign, int algo, long hCtx) {
		this.isSign = isSign;
		this.algo = algo;
		if (isSign)
			this.hSign = hCtx;
		else
			this.hVerify = hCtx;
	}

	/**
	 * 销毁签名对象
	 */
	@Override
	public void free() {
		logger.debug("Enter free()");
		// isSign decides which group of resources is released. Each field is zeroed or nulled
		// afterwards, so a second call finds nothing to release.
		if (this.isSign) {
			if (this.hSign != 0) {
				logger.debug("hSign={}", new Long(this.hSign));
				freeSign(this.hSign);
				this.hSign = 0;
			}
			if (this.keyPair != null) {
				this.keyPair.free();
				this.keyPair = null;
			}

			if (this.certObj != null) {
				this.certObj.free();
				this.certObj = null;
			}

			if (this.hashObj != null) {
				this.hashObj.free();
				this.hashObj = null;
			}
			if (this.hashObj2 != null) {
				this.hashObj2.free();
				this.hashObj2 = null;
			}
		} else {
			if (this.hVerify != 0) {
				logger.debug("hVerify={}", new Long(this.hVerify));
				freeVerify(this.hVerify);
				this.hVerify = 0;
			}
			if (this.pubKey != null) {
				this.pubKey.free();
				this.pubKey = null;
			}
		}
		// Marks the object as freed for getAlgorithm.
		this.algo = -1;
		logger.debug("Leave free()");
	}

	/**
	 * 返回签名算法
	 */
	public int getAlgorithm() {
		logger.debug("Enter getAlgorithm()");
		logger.debug("Leave getAlgorithm(),return {}", new Integer(this.algo));
		return this.algo;
	}

	/**
	 * 通过本方法将要签名或要验证的消息传递给签名或验证上下文，分段的消息全部签名实际上相当于直接对完整的消息进行签名，此方法可被多次调用。
	 * 
	 * @param data
	 *            待签名的消息数据源
	 * @param offset
	 *            data中的偏移量
	 * @param length
	 *            希望签名的数据长度
	 * @throws PkiException
	 */
	public void update(byte data[], int offset, int length)
			throws PkiException {
		logger.debug(
				"Enter update(byte[]data,int offset,int length),offset={},length={}",
				new Integer(offset), new Integer(length));
		if (this.isSign) {
			// A non-null hashObj means an external signer. Bytes go to the Java accumulators (both
			// of them for SSL_RSA) and never to a native context.
			if (hashObj != null) {
				this.hashObj.update(data, offset, length);
				if (this.hashObj2 != null)
					this.hashObj2.update(data, offset, length);
			} else {
				// Otherwise a native context must exist. For the three digest-only algorithms it
				// is 0, so this throws.
				if (this.hSign == 0)
					throw new PkiException("\u6ca1\u6709\u521d\u59cb\u5316\u7b7e\u540d");
				SignUpdate(this.hSign, data, offset, length);
			}
		} else {
			// Verifiers always stream into the native context, so update throws for digest-only
			// verifiers and after free.
			if (this.hVerify == 0)
				throw new PkiException("\u6ca1\u6709\u521d\u59cb\u5316\u9a8c\u8bc1\u7b7e\u540d");
			VerifyUpdate(this.hVerify, data, offset, length);
		}
		logger.debug("Leave update(byte[]data,int offset,int length)");
	}

	/**
	 * 通过本方法将要签名或要验证的消息传递给签名或验证上下文，分段的消息全部签名实际上相当于直接对完整的消息进行签名，此方法可被多次调用。
	 * <p>
	 * 该方法在签名或验证前不需要过滤<b>数字证书的摘要签名信息结构 Ansi X9.20，PKCS#1 v1.5</b>,其过程在签名
	 * 或验证中自动实现。
	 * 
	 * @param data
	 *            待签名的消息数据源
	 */
	public void update(byte data[]) throws PkiException {
		// Passes the whole array; a null array raises NullPointerException at data.length.
		update(data, 0, data.length);
	}

	/**
	 * 得到签名结果 *
	 * 
	 * @return 数字签名值（数字签名数据）
	 * @throws PkiException
	 */
	public byte[] sign() throws PkiException {
		logger.debug("Enter sign(),hSign={}", new Long(this.hSign));
		if (!this.isSign)
			throw new PkiException("\u4e0d\u662f\u8fdb\u884c\u7b7e\u540d");

		// When signing goes through an ISignHash or an ICertReqSignHash, the message is hashed here
		// in Java and only the finished digest is handed to that object, so there is no native
		// sign handle on this path.
		if( this.signHashObj != null || this.certreqSignHashObj != null ) {
			// A null hashObj here means a digest-only algorithm, for which only signHash applies.
			if( this.hashObj == null )
				throw new PkiException("\u6ca1\u6709\u521d\u59cb\u5316\u7b7e\u540d");

			byte data[];
			if (this.hashObj2 == null) {
				data = this.hashObj.doFinal();
			} else {
				byte data1[] = this.hashObj.doFinal();
				byte data2[] = this.hashObj2.doFinal();

				// For SSL_RSA the digests are joined: with lengths 16 and 20 the result is 36
				// bytes, and the second digest starts at offset 16.
				data = new byte[data1.length + data2.length];
				System.arraycopy(data1, 0, data, 0, data1.length);
				System.arraycopy(data2, 0, data, data1.length, data2.length);
			}
			byte signature[];
			// The ICertReqSignHash variant is called without a certificate; the algorithm and
			// parameter are forwarded unchanged to either signer.
			if (this.signHashObj != null)
				signature = this.signHashObj.sign(this.certObj, this.algo, this.signHashParam, data);
			else
				signature = this.certreqSignHashObj.sign(this.algo, this.signHashParam, data);
			logger.debug("Leave sign()");
			return signature;
		}

		// Key-pair path: hSign is 0 for digest-only algorithms, for external-signer objects and
		// after free.
		if (this.hSign == 0)
			throw new PkiException("\u6ca1\u6709\u521d\u59cb\u5316\u7b7e\u540d");
		byte signature[] = SignFinal(this.hSign);
		// updateTime is called only on the key-pair path, never for external signers.
		if (keyPair != null)
			keyPair.updateTime();
		logger.debug("Leave sign()");
		return signature;
	}

	/**
	 * 验证签名,如果签名和消息相符返回true，否则返回false。
	 * 
	 * @param signData
	 *            需要验证的签名数据
	 * @see Signature#update
	 * @return 签名是否有效。有效返回true，否则返回false
	 */
	public boolean verify(byte signData[]) throws PkiException {
		// The log reads signData.length, so a null signature throws NullPointerException before
		// the mode check.
		logger.debug(
						"Enter verify(byte[] signature),hVerify={},signatureLen={}",
						new Long(this.hVerify), new Integer(signData.length));
		if (this.isSign)
			throw new PkiException("\u4e0d\u662f\u8fdb\u884c\u9a8c\u8bc1\u7b7e\u540d");

		// hVerify is 0 for digest-only verifiers and after free; use verifyHash for those
		// algorithms.
		if (this.hVerify == 0)
			throw new PkiException("\u6ca1\u6709\u521d\u59cb\u5316\u9a8c\u8bc1\u7b7e\u540d");
		boolean ok = VerifyFinal(this.hVerify, signData);

		logger.debug("Leave verify(byte[] signature),return {}",
				new Boolean(ok));
		return ok;
	}

	/**
	 * 由哈希值计算签名值，实际上是通过调用jni直接实现
	 * 
	 * @param hash
	 *            哈希值
	 * @return 签名值（数字签名数据）
	 * @throws PkiException
	 */
	public byte[] signHash(byte[] hash) throws PkiException {
		logger.debug("Enter signHash(byte[] hash),hashLen={}",
				new Integer(hash.length));
		if (!this.isSign)
			throw new PkiException("\u4e0d\u662f\u8fdb\u884c\u7b7e\u540d");
		// External signers receive the caller's digest directly and hashObj is bypassed. This
		// works for RSASSA_PKCS1_V1_5, ECDSA and DSA too, and any data given to update is ignored.
		if( this.signHashObj != null || this.certreqSignHashObj != null ) {
			byte signature[];
			if (this.signHashObj != null)
				signature = this.signHashObj.sign(this.certObj, this.algo, this.signHashParam, hash);
			else
				signature = this.certreqSignHashObj.sign(this.algo, this.signHashParam, hash);
			logger.debug("Leave signHash(byte[] hash)");
			return signature;
		}

		// keyPair is null after free and for objects built around an adopted handle.
		if (keyPair == null)
			throw new PkiException("\u6ca1\u6709\u521d\u59cb\u5316\u7b7e\u540d");

		byte[] signature;
		// PSS needs its parameter object; every other algorithm is passed as its constant.
		if (algo == RSA_PSS)
			signature = RsaPssSignHash(this.pssParam, this.keyPair.hKeyPair,
					hash);
		else
			signature = SignHash(this.algo, this.keyPair.hKeyPair, hash);

		keyPair.updateTime();
		logger.debug("Leave signHash(byte[] hash)");
		return signature;
	}

	/**
	 * 验证签名，由哈希值直接验证，实际上通过调用jni直接实现
	 * 
	 * @param hash
	 *            哈希值
	 * @param signData
	 *            签名值
	 * @return 是否验证成功
	 * @throws PkiException
	 */
	public boolean verifyHash(byte hash[], byte signData[]) throws PkiException {
		logger.debug(
						"Enter verifyHash(byte[] hash,byte[] signature),hashLen={},signatureLen={}",
						new Integer(hash.length), new Integer(signData.length));
		if (this.isSign)
			throw new PkiException("\u4e0d\u662f\u8fdb\u884c\u9a8c\u8bc1\u7b7e\u540d");

		// pubKey is null after free and for objects built around an adopted handle, even though
		// hVerify may be set.
		if (this.pubKey == null)
			throw new PkiException("\u6ca1\u6709\u521d\u59cb\u5316\u9a8c\u8bc1\u7b7e\u540d");
		boolean ok;

		// Works without a streaming context, so this is the only check path for RSASSA_PKCS1_V1_5,
		// ECDSA and DSA verifiers.
		if (algo == RSA_PSS)
			ok = RsaPssVerifyHash(this.pssParam, this.pubKey.hPublicKey, hash,
					signData);
		else
			ok = VerifyHash(this.algo, this.pubKey.hPublicKey, hash, signData);

		logger.debug(
				"Leave verifyHash(byte[] hash,byte[] signature),retrun {}",
				new Boolean(ok));
		return ok;
	}

	@Override
	protected void finalize() throws Throwable {
		// Frees the object while holding its monitor, and runs super.finalize even if free throws.
		try { // just in case
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * 签名算法：基于MD5的RSA签名(PKCS#1 V1.5)
	 */
	public static final int MD5WITHRSA = 1;

	/**
	 * 签名算法：基于SHA1的RSA签名(PKCS#1 V1.5)
	 */
	public static final int SHA1WITHRSA = 2;

	/**
	 * 签名算法：基于SHA224的RSA签名(PKCS#1 V1.5)
	 */
	public static final int SHA224WITHRSA = 3;

	/**
	 * 签名算法：基于SHA256的RSA签名(PKCS#1 V1.5)
	 */
	public static final int SHA256WITHRSA = 4;

	/**
	 * 签名算法：基于SHA384的RSA签名(PKCS#1 V1.5)
	 */
	public static final int SHA384WITHRSA = 5;

	/**
	 * 签名算法：基于SHA512的RSA签名(PKCS#1 V1.5)
	 */
	public static final int SHA512WITHRSA = 6;

	/**
	 * 签名算法：基于MD5的RSA签名(PKCS#1 V1.5)，随机数据不作OID封装，直接用于签名
	 */
	public static final int MD5WITHRSA_NOHASHID = 7;

	/**
	 * 签名算法：基于SHA1的RSA签名(PKCS#1 V1.5)，随机数据不作OID封装，直接用于签名
	 */
	public static final int SHA1WITHRSA_NOHASHID = 8;

	/**
	 * 签名算法：基于SHA224的RSA签名(PKCS#1 V1.5)，随机数据不作OID封装，直接用于签名
	 */
	public static final int SHA224WITHRSA_NOHASHID = 9;

	/**
	 * 签名算法：基于SHA256的RSA签名(PKCS#1 V1.5)，随机数据不作OID封装，直接用于签名
	 */
	public static final int SHA256WITHRSA_NOHASHID = 10;

	/**
	 * 签名算法：基于SHA384的RSA签名(PKCS#1 V1.5)，随机数据不作OID封装，直接用于签名
	 */
	public static final int SHA384WITHRSA_NOHASHID = 11;

	/**
	 * 签名算法：基于SHA512的RSA签名(PKCS#1 V1.5)，随机数据不作OID封装，直接用于签名
	 */
	public static final int SHA512WITHRSA_NOHASHID = 12;

	/**
	 * 签名算法：基于SHA1的DSA签名
	 */
	public static final int DSAWITHSHA1 = 13;
	/**
	 * 签名算法：基于SHA224的DSA签名
	 */
	public static final int DSAWITHSHA224 = 14;
	/**
	 * 签名算法：基于SHA256的DSA签名
	 */
	public static final int DSAWITHSHA256 = 15;

	/**
	 * 签名算法：基于SHA1的椭圆曲线签名
	 */
	public static final int ECDSAWITHSHA1 = 16;
	/**
	 * 签名算法：基于SHA224的椭圆曲线签名
	 */
	public static final int ECDSAWITHSHA224 = 17;
	/**
	 * 签名算法：基于SHA256的椭圆曲线签名
	 */
	public static final int ECDSAWITHSHA256 = 18;
	/**
	 * 签名算法：基于SHA384的椭圆曲线签名
	 */
	public static final int ECDSAWITHSHA384 = 19;
	/**
	 * 签名算法：基于SHA512的椭圆曲线签名
	 */
	public static final int ECDSAWITHSHA512 = 20;

	/**
	 * 签名算法：SSL协议基于RSA的签名
	 */
	public static final int SSL_RSA = 21;

	/**
	 * 签名算法：基于RSA的PSS签名填充模式，用于签名和验证,参数由RSAPSSParam提供
	 */
	public final static int RSA_PSS = 22;

	/**
	 * 签名算法：基于国密推荐曲线ECC 256的SM3 签名.只用于SM2证书
	 */
	public final static int ECDSAWITHSM3 = 23;

	/**
	 * 签名算法：SM3WITHRSA,随机数不进行OID封装
	 */
	public static final int SM3WITHRSA_NOHASHID = 24;

	/**
	 * 签名算法：国密SM2签名,对于国密证书，也可以采用下面的SHA1...等签名算法
	 */
	public static final int SM3WITHSM2 = 25;

	/**
	 * 签名算法：SHA1WITHSM2
	 */
	public static final int SHA1WITHSM2 = 26;

	/**
	 * 签名算法：SHA224WITHSM2
	 */
	public static final int SHA224WITHSM2 = 27;

	/**
	 * 签名算法：SHA256WITHSM2
	 */
	public static final int SHA256WITHSM2 = 28;

	/**
	 * 签名算法：SHA384WITHSM2
	 */
	public static final int SHA384WITHSM2 = 29;

	/**
	 * 签名算法：SHA512WITHSM2
	 */
	public static final int SHA512WITHSM2 = 30;

	/**
	 * 签名算法：SM3WITHRSA
	 */
	public static final int SM3WITHRSA = 31;

	/**
	 * 使用RSASSA-PKCS1-V1_5签名，RSASSA-PKCS1-V1_5不对待签数据进行摘要、DigestInfo的封装
	 * 对待签数据做了简单检查后，直接进行RSA的PKCS#1 v1.5的填充和RSA计算
	 */
	public final static int RSASSA_PKCS1_V1_5 = 32;

	/**
	 * 签名算法：基于SHA512/224的RSA签名(PKCS#1 V1.5)
	 */
	public static final int SHA512_224WITHRSA = 34;

	/**
	 * 签名算法：基于SHA512/256的RSA签名(PKCS#1 V1.5)
	 */
	public static final int SHA512_256WITHRSA = 35;

	/**
	 * 签名算法：基于SHA3_224的RSA签名(PKCS#1 V1.5)
	 */
	public static final int SHA3_224WITHRSA = 36;

	/**
	 * 签名算法：基于SHA3_256的RSA签名(PKCS#1 V1.5)
	 */
	public static final int SHA3_256WITHRSA = 37;

	/**
	 * 签名算法：基于SHA3_384的RSA签名(PKCS#1 V1.5)
	 */
	public static final int SHA3_384WITHRSA = 38;

	/**
	 * 签名算法：基于SHA3_512的RSA签名(PKCS#1 V1.5)
	 */
	public static final int SHA3_512WITHRSA = 39;

	/**
	 * 签名算法：基于SHA3_224的ECDSA签名
	 */
	public static final int ECDSAWITHSHA3_224 = 40;

	/**
	 * 签名算法：基于SHA3_256的ECDSA签名
	 */
	public static final int ECDSAWITHSHA3_256 = 41;

	/**
	 * 签名算法：基于SHA3_384的ECDSA签名
	 */
	public static final int ECDSAWITHSHA3_384 = 42;

	/**
	 * 签名算法：基于SHA3_512的ECDSA签名
	 */
	public static final int ECDSAWITHSHA3_512 = 43;
    
    
    /**
	 * 使用ECDSA签名，不对待签数据进行摘要
	 */
    public final static int ECDSA = 44;

	/**
	 * 使用DSA签名，不对待签数据进行摘要
	 */
    public final static int DSA = 45;
    

	/**
	 * 签名算法：基于SHA384的DSA签名
	 */
	public static final int DSAWITHSHA384 = 46;

	/**
	 * 签名算法：基于SHA512的DSA签名
	 */
	public static final int DSAWITHSHA512 = 47;

	/**
	 * 签名算法：基于SHA3_224的DSA签名
	 */
	public static final int DSAWITHSHA3_224 = 48;

	/**
	 * 签名算法：基于SHA3_256的DSA签名
	 */
	public static final int DSAWITHSHA3_256 = 49;

	/**
	 * 签名算法：基于SHA3_384的DSA签名
	 */
	public static final int DSAWITHSHA3_384 = 50;

	/**
	 * 签名算法：基于SHA3_512的DSA签名
	 */
	public static final int DSAWITHSHA3_512 = 51;

	/**
	 * For RSA_PSS the hash identifier is read from the parameter object. Any other parameter type,
	 * null included, yields -1, which the constructors turn into a PkiException.
	 */
	private static int getHashAlgoFromSignAlgo(int signAlgo, Object signHashParam) {
		if (signAlgo == Signature.RSA_PSS) {
			if (signHashParam instanceof RSAPSSParam)
				return ((RSAPSSParam) signHashParam).getHashAlgo();
			return -1;
		} else {
			return getHashAlgoFromSignAlgo(signAlgo);
		}
	}

	/**
	 * 由这个函数可以获取签名算法的摘要算法，返回Hash算法标识，不支持的签名算法返回-1
	 */
	private static int getHashAlgoFromSignAlgo(int signAlgo) {
		int hashAlgo;
		// Groups signature algorithms that share one hash identifier; for example, SHA1WITHRSA,
		// DSAWITHSHA1, ECDSAWITHSHA1 and SHA1WITHSM2 all give 8192. The literal values 52 and 33
		// are accepted alongside the named constants.
		switch (signAlgo) {
		case Signature.MD5WITHRSA:
		case Signature.MD5WITHRSA_NOHASHID:
			hashAlgo = 4096;
			break;
		case Signature.SHA1WITHRSA:
		case Signature.SHA1WITHRSA_NOHASHID:
		case Signature.DSAWITHSHA1:
		case Signature.ECDSAWITHSHA1:
		case Signature.SHA1WITHSM2:
			hashAlgo = 8192;
			break;
		case Signature.SHA224WITHRSA:
		case Signature.SHA224WITHRSA_NOHASHID:
		case Signature.DSAWITHSHA224:
		case Signature.ECDSAWITHSHA224:
		case Signature.SHA224WITHSM2:
			hashAlgo = 12288;
			break;
		case Signature.SHA256WITHRSA:
		case Signature.SHA256WITHRSA_NOHASHID:
		case Signature.ECDSAWITHSHA256:
		case Signature.DSAWITHSHA256:
		case Signature.SHA256WITHSM2:
		case 52:
			hashAlgo = 16384;
			break;
		case Signature.SHA384WITHRSA:
		case Signature.SHA384WITHRSA_NOHASHID:
		case Signature.ECDSAWITHSHA384:
		case Signature.DSAWITHSHA384:
		case Signature.SHA384WITHSM2:
			hashAlgo = 20480;
			break;
		case Signature.SHA512WITHRSA:
		case Signature.SHA512WITHRSA_NOHASHID:
		case Signature.ECDSAWITHSHA512:
		case Signature.DSAWITHSHA512:
		case Signature.SHA512WITHSM2:
			hashAlgo = 24576;
			break;
		case Signature.SM3WITHRSA_NOHASHID:
		case Signature.SM3WITHSM2:
		case Signature.ECDSAWITHSM3:
		case Signature.SM3WITHRSA:
		case 33:
			hashAlgo = 28672;
			break;
		case Signature.SHA512_224WITHRSA:
			hashAlgo = 32768;
			break;
		case Signature.SHA512_256WITHRSA:
			hashAlgo = 36864;
			break;
		case Signature.SHA3_224WITHRSA:
		case Signature.ECDSAWITHSHA3_224:
		case Signature.DSAWITHSHA3_224:		
			hashAlgo = 40960;
			break;
		case Signature.SHA3_256WITHRSA:
		case Signature.ECDSAWITHSHA3_256:
		case Signature.DSAWITHSHA3_256:
			hashAlgo = 45056;
			break;
		case Signature.SHA3_384WITHRSA:
		case Signature.ECDSAWITHSHA3_384:
		case Signature.DSAWITHSHA3_384:
			hashAlgo = 49152;
			break;
		case Signature.SHA3_512WITHRSA:
		case Signature.ECDSAWITHSHA3_512:
		case Signature.DSAWITHSHA3_512:
			hashAlgo = 53248;
			break;
		// Unlisted values give -1. SSL_RSA, RSASSA_PKCS1_V1_5, ECDSA and DSA are among them, but
		// the constructors handle those before calling this method.
		default:
			hashAlgo = -1;
			break;
		}		
		return hashAlgo;
	}

	/**
	 * Returns null for a null input. Otherwise it returns an ISign that, on each call, builds a
	 * Signature from the ISignHash, hashes all of the data at once, signs it and frees the
	 * Signature.
	 */
	public static ISign createISignFromISignHash(final ISignHash signHash) {
		if (signHash == null)
			return null;

		// The returned adaptor also implements IGetErrorMessage only when the wrapped signer does.
		if (signHash instanceof IGetErrorMessage) {
			final class SignAdaptorWithErrMsg implements ISign,IGetErrorMessage
			{
				final ISignHash signHashObj;
				SignAdaptorWithErrMsg(ISignHash signHashObj)
				{
					this.signHashObj = signHashObj;
				}
				/**
				 * Starts empty and changes only on failure; a later successful call does not clear
				 * it.
				 */
				private String errMsg = "";
				public byte[] sign(Certificate cert, int algo, Object param,
						byte[] data) throws PkiException {
					Signature signObj = null;
					try {
						// A fresh Signature per call, so calls share no hash state.
						signObj = new Signature(this.signHashObj, cert, algo, param);
						signObj.update(data);
						return signObj.sign();
					} catch (PkiException e) {
						// Prefers the wrapped signer's own message and falls back to the exception
						// text when that is null or empty. The exception is rethrown either way.
						errMsg = ((IGetErrorMessage)signHashObj).getErrorMessage();
						if(errMsg == null || errMsg.length() == 0)
							errMsg = e.getMessage();
						throw e;						
					} finally {
						// Runs on success and on failure, so the duplicated certificate and
						// accumulators are always released.
						if (signObj != null)
							signObj.free();
						signObj = null;
					}
				}

				public String getErrorMessage() {
					return errMsg;
				}
				
			}
			return new SignAdaptorWithErrMsg(signHash);
		} else {
			// Same per-call build, hash, sign and free sequence as above, without capturing error
			// messages.
			final class SignAdaptor implements ISign {
				SignAdaptor(ISignHash signHashObj) {
					this.signHashObj = signHashObj;
				}

				public byte[] sign(Certificate cert, int algo, Object param,
						byte[] data) throws PkiException {
					Signature signObj = null;
					try {
						signObj = new Signature(this.signHashObj, cert, algo,
								param);
						signObj.update(data);
						return signObj.sign();
					} finally {
						if (signObj != null)
							signObj.free();
						signObj = null;
					}
				}

				final ISignHash signHashObj;
			}
			return new SignAdaptor(signHash);
		}
	}
}
