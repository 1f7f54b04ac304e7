package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;

/**
 * SinglePubInfo ::= SEQUENCE { pubMethod INTEGER, pubLocation GeneralName OPTIONAL }
 */
public final class SinglePubInfo {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SinglePubInfo");
	private Sequence seq;

	public SinglePubInfo(Sequence seq) throws PkiException {
		if(!type.match(seq)) {
			throw new PkiException("bad SinglePubInfo");
		}
		this.seq = seq;
	}

	/**
	 * @param pubMethod 发布方式
	 * @param pubLocation 发布位置,可为null
	 */
	public SinglePubInfo(int pubMethod, GeneralName pubLocation) throws PkiException {
		seq = new Sequence(type);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(pubMethod));
		if(pubLocation != null) {
			seq.add(pubLocation.getASN1Object());
		}
	}

	public static SinglePubInfo decode(byte[] data) throws PkiException {
		return new SinglePubInfo((Sequence)ASN1Object.decode(data, type));
	}

	public int getPubMethod() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getIntegerValue();
	}

	public GeneralName getPubLocation() throws PkiException {
		if(seq.size() < 2) {
			return null;
		}
		return new GeneralName((TaggedValue)seq.get(1));
	}

	public Sequence getASN1Object() throws PkiException {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
