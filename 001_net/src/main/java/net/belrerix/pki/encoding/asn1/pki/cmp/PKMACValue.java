package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * PKMACValue ::= SEQUENCE { algId AlgorithmIdentifier, value BIT STRING }
 */
public final class PKMACValue {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PKMACValue");
	private Sequence seq;

	public PKMACValue(Sequence seq) throws PkiException {
		if(!type.match(seq)) {
			throw new PkiException("bad PKMACValue");
		}
		this.seq = seq;
	}

	public PKMACValue(AlgorithmIdentifier algId, byte[] value) throws PkiException {
		if(algId == null) {
			throw new PkiException("algId is NULL");
		}
		if(value == null) {
			throw new PkiException("value is NULL");
		}
		seq = new Sequence(type);
		seq.add(algId.getASN1Object());
		seq.add(new BitString(0, value));
	}

	public static PKMACValue decode(byte[] data) throws PkiException {
		return new PKMACValue((Sequence)ASN1Object.decode(data, type));
	}

	public AlgorithmIdentifier getAlgId() throws PkiException {
		return new AlgorithmIdentifier((Sequence)seq.get(0));
	}

	public byte[] getValue() throws PkiException {
		BitString bs = (BitString)seq.get(1);
		if(bs.getUnusedBits() != 0) {
			throw new PkiException("value has unusedbits");
		}
		return bs.getValue();
	}

	public Sequence getASN1Object() throws PkiException {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
