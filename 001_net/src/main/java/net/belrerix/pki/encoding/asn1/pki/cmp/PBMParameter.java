/*
 * Holds the four-field password-based MAC parameter sequence shown below directly as a Sequence.
 * It is either checked against the registered type or built from validated arguments. Getters read
 * each field by its position, so they rely on the fields staying in salt, owf, iterationCount, mac
 * order.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

//PBMParameter ::= SEQUENCE {
//	salt        OCTET STRING,
//	owf         AlgorithmIdentifier,
//	iterationCount  INTEGER,
//	mac         AlgorithmIdentifier
//}
public final class PBMParameter {

	public static final String OID = "1.2.840.113533.7.66.13";

	private final static SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("PBMParameter");

	private Sequence seq;

	public PBMParameter(Sequence seq) throws PkiException {
		if (type.match(seq)) {
			this.seq = seq;
		} else {
			throw new PkiException("bad PBMParameter");
		}
	}

	/**
	 * Rejects null arguments and an iteration count of zero or below, so 1 is the smallest
	 * accepted count; an empty salt array passes the null check. Fields are added in the
	 * positional order the getters index.
	 */
	public PBMParameter(byte[] salt, AlgorithmIdentifier owf,
			int iterationCount, AlgorithmIdentifier mac) throws PkiException {
		if (salt == null) {
			throw new PkiException("salt is NULL");
		}
		if (owf == null) {
			throw new PkiException("owf is NULL");
		}
		if (iterationCount <= 0) {
			throw new PkiException("iterationCount<=0");
		}
		if (mac == null) {
			throw new PkiException("mac is NULL");
		}
		this.seq = new Sequence(type);
		this.seq.add(new OctetString(salt));
		this.seq.add(owf.getASN1Object());
		this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(iterationCount));
		this.seq.add(mac.getASN1Object());
	}

	/**
	 * Decodes against the registered type; used only by decode.
	 */
	private PBMParameter(byte[] data) throws PkiException {
		this.seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static PBMParameter decode(byte[] data) throws PkiException {
		return new PBMParameter(data);
	}

	/**
	 * Returns the octets of the OCTET STRING at position 0.
	 */
	public byte[] getSalt() throws PkiException {
		ASN1Object obj = this.seq.get(0);
		return ((OctetString) obj).getValue();
	}

	public AlgorithmIdentifier getOwf() throws PkiException {
		ASN1Object obj = this.seq.get(1);
		return new AlgorithmIdentifier((Sequence) obj);
	}

	/**
	 * Position 2 holds the INTEGER, returned as a Java int through getIntegerValue.
	 */
	public int getIterationCount() throws PkiException {
		ASN1Object obj = this.seq.get(2);
		return ((net.belrerix.pki.encoding.asn1.Integer) obj).getIntegerValue();
	}

	public AlgorithmIdentifier getMac() throws PkiException {
		ASN1Object obj = this.seq.get(3);
		return new AlgorithmIdentifier((Sequence) obj);
	}

	public Sequence getASN1Object() throws PkiException {
		return this.seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
