package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 本类表示PBKDF2算法（PKCS#5）的参数。
 * <pre>
 * PBKDF2-params ::= SEQUENCE {
 *     salt CHOICE {
 *         specified OCTET STRING,
 *         otherSource AlgorithmIdentifier {{PBKDF2-SaltSources}}
 *     },
 *     iterationCount INTEGER (1..MAX),
 *     keyLength INTEGER (1..MAX) OPTIONAL,
 *     prf AlgorithmIdentifier {{PBKDF2-PRFs}} DEFAULT algid-hmacWithSHA1 }
 * </pre>
 */
public final class PBKDF2Params {
	private Sequence seq;
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PBKDF2-params");

	/**
	 * 通过给定的Sequence值初始化本类对象。
	 * @param seq 表示本类值的Sequence对象。
	 * @throws PkiException 不能转换成本类对象。
	 */
	public PBKDF2Params(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not PBKDF2-params");
		this.seq = seq;
	}

	/**
	 * 以给定的盐值、迭代次数和伪随机函数生成本类对象，不带keyLength。
	 * @param salt 盐值
	 * @param iterations 迭代次数
	 * @param prf 伪随机函数，为null时使用缺省的hmacWithSHA1
	 * @throws PkiException 不能转换成本类对象。
	 */
	public PBKDF2Params(byte[] salt, int iterations, AlgorithmIdentifier prf) throws PkiException {
		this.seq = new Sequence(type);
		this.seq.add(new OctetString(salt));
		this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(iterations));
		if (prf != null)
			this.seq.add(prf.getASN1Object());
	}

	/**
	 * @return 盐值；salt为otherSource时返回null
	 */
	public byte[] getSalt() {
		ASN1Object salt = seq.get("salt");
		if (salt instanceof OctetString)
			return ((OctetString) salt).getValue();
		return null;
	}

	public int getIterationCount() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer) seq.get("iterationCount")).getIntegerValue();
	}

	public boolean hasKeyLength() {
		return seq.get("keyLength") != null;
	}

	public int getKeyLength() throws PkiException {
		ASN1Object keyLength = seq.get("keyLength");
		if (keyLength == null)
			throw new PkiException("no keyLength");
		return ((net.belrerix.pki.encoding.asn1.Integer) keyLength).getIntegerValue();
	}

	/**
	 * @return 伪随机函数，没有时为缺省的hmacWithSHA1
	 */
	public AlgorithmIdentifier getPrf() throws PkiException {
		return new AlgorithmIdentifier((Sequence) seq.get("prf"));
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
