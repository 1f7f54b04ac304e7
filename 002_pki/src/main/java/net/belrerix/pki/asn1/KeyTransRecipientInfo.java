package net.belrerix.pki.asn1;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * <h3>ktri</h3>
 * 
 * KeyTransRecipientInfo ::= SEQUENCE {<br>
 * version CMSVersion, -- always set to 0<br>
 * <b>rid</b> RecipientIdentifier,<br>
 * <b>keyEncryptionAlgorithm</b> KeyEncryptionAlgorithmIdentifier,<br>
 * <b>encryptedKey</b> EncryptedKey }<br>
 * <br>
 * <pre>
 * CMSVersion ::= INTEGER { v0(0), v1(1), v2(2), v3(3), v4(4), v5(5) }
 * 
 * RecipientIdentifier ::= CHOICE {
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     subjectKeyIdentifier [0] SubjectKeyIdentifier }
 * 
 * EncryptedKey ::= OCTET STRING
 * 
 * KeyEncryptionAlgorithmIdentifier ::= AlgorithmIdentifier
 * 
 * </pre>
 * 
 * @deprecated 该类已不推荐使用
 */
@Deprecated
public class KeyTransRecipientInfo {

	/** <src>(0)</src> 版本号 */
	private int version;

	/** <src>(1)</src> 接收者定位信息 */
	private RecipientIdentifier rid;

	/** <src>(2)</src> 密钥加密算法标识 */
	private AlgorithmIdentifier keyEncryptionAlgorithm;

	/** <src>(3)</src> 加密后的对称密钥 */
	private byte[] encryptedKey;

	/**
	 * Temporary handles set by the native init. They are read and then zeroed in the handle
	 * constructor, so no instance keeps them.
	 */
	private long ridHandle = 0;

	private long keyEncryptionAlgorithmHandle = 0;

	static {
		Util.loadJNI();
	}

	private native void init(long hKeyTransRecipientInfoHandle);

	private static native byte[] encode(int version, byte[] ridEncoded, byte[] algorithm, byte[] encryptedKey);

	private static native long toHandle(int version, byte[] ridEncoded, byte[] algorithm, byte[] encryptedKey);

	/**
	 * Package-private so EnvelopedData and RecipientInfos can release handles made by toHandle or
	 * returned from native lookups.
	 */
	static native void freeHandle(long hKeyTransRecipientInfoHandle);

	/**
	 * 构造函数
	 * 
	 * @param version
	 *            cms版本
	 * @param rid
	 *            接收者定位信息
	 * @param keyEncryptionAlgorithm
	 *            密钥加密算法标识
	 * @param encryptedKey
	 *            密钥数据
	 */
	public KeyTransRecipientInfo(int version, RecipientIdentifier rid, AlgorithmIdentifier keyEncryptionAlgorithm, byte[] encryptedKey) {
		// References are stored as given, without copying or checks. The version is not forced to
		// 0.
		this.version = version;
		this.rid = rid;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.encryptedKey = encryptedKey;
	}

	KeyTransRecipientInfo(long hKeyTransRecipientInfoHandle) throws PkiException {
		// init must run first: the two handle fields read below are set only by it.
		this.init(hKeyTransRecipientInfoHandle);
		this.keyEncryptionAlgorithm = new AlgorithmIdentifier(keyEncryptionAlgorithmHandle);
		this.rid = new RecipientIdentifier(ridHandle);

		// The handles are cleared once wrapped, and they are not freed here.
		this.keyEncryptionAlgorithmHandle = 0;
		this.ridHandle = 0;
	}

	/**
	 * 获得版本号
	 * 
	 * @return 版本号
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * 获得接收者定位信息
	 * 
	 * @return 接收者定位信息
	 * @deprecated 此函数已不推荐使用
	 */
	@Deprecated
	public RecipientIdentifier getRecipientIdentifier() {
		return rid;
	}

	/**
	 * 获得密钥加密算法
	 * 
	 * @return 密钥加密算法
	 * @deprecated 此函数已不推荐使用
	 */
	@Deprecated
	public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}

	/**
	 * 获得密钥数据
	 * 
	 * @return 密钥数据
	 */
	public byte[] getEncryptedKey() {
		return encryptedKey;
	}

	/**
	 * 编码生成DER数据
	 * 
	 * @return 编码生成的DER数据
	 * @throws PkiException
	 */
	public byte[] encode() throws PkiException {
		// rid and keyEncryptionAlgorithm must be non-null. Both are re-encoded on every call.
		return KeyTransRecipientInfo.encode(version, rid.encode(), keyEncryptionAlgorithm.encode(), encryptedKey);
	}

	/**
	 * The caller owns the returned handle and must release it with freeHandle, as
	 * addKeyTransRecipientInfo does.
	 */
	long toHandle() throws PkiException {
		return KeyTransRecipientInfo.toHandle(version, rid.encode(), keyEncryptionAlgorithm.encode(), encryptedKey);
	}
}
