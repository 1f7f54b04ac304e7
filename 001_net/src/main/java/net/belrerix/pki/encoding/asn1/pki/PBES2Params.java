package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 本类表示PKCS#8加密后的私钥，即EncryptedPrivateKeyInfo中，加密算法为PBES2-ID的参数。
 * <p>ASN.1: SEQUENCE{keyDerivationFunc AlgorithmIdentifier,encryptionScheme AlgorithmIdentifier}</p>
 * 
 *
 */
public final class PBES2Params {
	private Sequence seq;
	/**
	 * Fields are keyDerivationFunc at index 0 and encryptionScheme at index 1; the getters depend
	 * on this order.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("PBES2-params");

	/**
	 * 以给定的密码派生函数的信息、加密方案的信息生成本类对象。
	 * @param keyDerivationFunc 密码派生函数的信息。
	 * @param encryptionScheme 加密方案的信息。
	 * @throws PkiException 不能转换成本类对象。
	 */
	public PBES2Params(AlgorithmIdentifier keyDerivationFunc,AlgorithmIdentifier encryptionScheme) throws PkiException {
		// The derivation function must be added before the encryption scheme to keep that index
		// order.
		this.seq=new Sequence(type);
		this.seq.add(keyDerivationFunc.getASN1Object());
		this.seq.add(encryptionScheme.getASN1Object());
	}
	
	/**
	 * 通过给定的Sequence值初始化本类对象。
	 * @param seq 表示本类值的Sequence对象。
	 * @throws PkiException 不能转换成本类对象。
	 */
	public PBES2Params(Sequence seq) throws PkiException {
		// Checks the structure before storing, so the getters can cast both elements to Sequence.
		if(!type.match(seq))throw new PkiException("not PBES2-params");
		this.seq=seq;
	}
	
	private PBES2Params(byte[] encoded) throws PkiException {
		this.seq=(Sequence)ASN1Object.decode(encoded, type);
	}
	
	/**
	 * 将指定的ASN.1数据转换为本类对象。
	 * @param encoded 包含本类ASN.1数据的字节流。
	 * @return 返回本类对象。
	 * @throws PkiException 不能转换成本类对象。
	 */
	public static PBES2Params decode(byte[] encoded) throws PkiException {
		return new PBES2Params(encoded);
	}

	/**
	 * 获取密码派生函数的信息。
	 * @return 返回此类的密码派生函数信息。
	 * @throws PkiException ASN.1错误。
	 */
	public AlgorithmIdentifier getKeyDerivationFunc() throws PkiException {
		// Each call wraps the stored element in a new AlgorithmIdentifier.
		ASN1Object ai=seq.get(0);
		return new AlgorithmIdentifier((Sequence)ai);
	}
	
	/**
	 * 获取加密方案的信息。
	 * @return 返回此类的加密方案信息。
	 * @throws PkiException ASN.1错误。
	 */
	public AlgorithmIdentifier getEncryptionScheme() throws PkiException {
		ASN1Object ai=seq.get(1);
		return new AlgorithmIdentifier((Sequence)ai);
	}
	
	/**
	 * 获取本类表示的ASN.1数据
	 * @return 获取本类表示的ASN.1数据
	 * @throws PkiException ASN.1错误。
	 */
	public Sequence getASN1Object() throws PkiException {
		return seq;
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
}
