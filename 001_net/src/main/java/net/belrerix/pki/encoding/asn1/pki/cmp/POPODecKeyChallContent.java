package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * 解密密钥拥有证明挑战载荷域
 * <pre>
 * POPODecKeyChallContent ::= SEQUENCE OF Challenge
 * Challenge ::= SEQUENCE {
 *     owf                 AlgorithmIdentifier  OPTIONAL,
 *     witness             OCTET STRING,
 *     challenge           OCTET STRING
 * }
 * </pre>
 */
public final class POPODecKeyChallContent {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("POPODecKeyChallContent");
	private static final SequenceType challengeType = (SequenceType) ASN1TypeManager.getInstance().get("Challenge");
	private SequenceOf seqOf;

	public POPODecKeyChallContent(SequenceOf seqOf) throws PkiException {
		if(!type.match(seqOf)) {
			throw new PkiException("not POPODecKeyChallContent");
		}
		this.seqOf = seqOf;
	}

	/**
	 * Starts with no Challenge.
	 */
	public POPODecKeyChallContent() {
		seqOf = new SequenceOf(type);
	}

	public static POPODecKeyChallContent decode(byte[] data) throws PkiException {
		return new POPODecKeyChallContent((SequenceOf)ASN1Object.decode(data, type));
	}

	/**
	 * 添加一个Challenge
	 * @param owf 单向函数算法,可为null
	 * @param witness 随机数的哈希值
	 * @param challenge 加密的挑战
	 */
	public void add(AlgorithmIdentifier owf, byte[] witness, byte[] challenge) throws PkiException {
		if(witness == null || challenge == null) {
			throw new PkiException("witness or challenge is NULL");
		}
		Sequence seq = new Sequence(challengeType);
		if(owf != null) {
			seq.add(owf.getASN1Object());
		}
		seq.add(new OctetString(witness));
		seq.add(new OctetString(challenge));
		seqOf.add(seq);
	}

	public int size() {
		return seqOf.size();
	}

	/**
	 * Returns null when the Challenge has no owf.
	 */
	public AlgorithmIdentifier getOwf(int index) throws PkiException {
		Sequence seq = (Sequence)seqOf.get(index);
		if(seq.size() < 3) {
			return null;
		}
		return new AlgorithmIdentifier((Sequence)seq.get(0));
	}

	public byte[] getWitness(int index) throws PkiException {
		Sequence seq = (Sequence)seqOf.get(index);
		return ((OctetString)seq.get(seq.size() - 2)).getValue();
	}

	public byte[] getChallenge(int index) throws PkiException {
		Sequence seq = (Sequence)seqOf.get(index);
		return ((OctetString)seq.get(seq.size() - 1)).getValue();
	}

	public SequenceOf getASN1Object() throws PkiException {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
