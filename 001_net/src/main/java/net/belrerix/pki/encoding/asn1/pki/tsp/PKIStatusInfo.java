/*
 * Wraps an ASN.1 PKIStatusInfo sequence, built from a Sequence that matches the type, decoded from
 * bytes, or assembled from a status code with optional text and failure bits. The sequence is held
 * in an ASN1Data keyed by the type name, so the getters look fields up by name and return null for
 * absent optional ones.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.PKIFreeText;

public final class PKIStatusInfo {
	/**
	 * Looked up once by name from the shared type registry; the match check, the decoder and the
	 * assembling constructor all depend on it.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PKIStatusInfo");

	private ASN1Data data;
	
	public static final int GRANTED=0;
	public static final int GRANTEDWITHMODS=1;
	public static final int REJECTION=2;
	public static final int WAITING=3;
	public static final int REVOCATION_WARNING=4;
	public static final int REVOCATION_NOTIFICATION=5;

	public PKIStatusInfo(Sequence seq) throws PkiException
	{
		// Any sequence that does not fit the registered PKIStatusInfo layout is rejected before it
		// is wrapped.
		if (!type.match(seq))
		{
			throw new PkiException("not PKIStatusInfo");
		}

		this.data = new ASN1Data("PKIStatusInfo", seq);
	}

	private PKIStatusInfo(byte[] data) throws PkiException {
		Sequence seq = (Sequence) ASN1Object.decode(data, type);
		this.data = new ASN1Data("PKIStatusInfo", seq);

	}

	public static PKIStatusInfo decode(byte[] data) throws PkiException {
		return new PKIStatusInfo(data);
	}

	/**
	 * Fields are appended in schema order: status first, then statusString and failInfo only when
	 * non-null, so a null argument leaves that optional field out of the encoding.
	 */
	public PKIStatusInfo(int status, PKIFreeText statusString, BitString failInfo)
			throws PkiException {
		Sequence seq = new Sequence(type);
		seq.add(new Integer(status));

		if (statusString != null) {
			seq.add(statusString.getASN1Object());
		}

		if (failInfo != null) {
			seq.add(failInfo);
		}

		this.data = new ASN1Data("PKIStatusInfo", seq);
	}

	public int getStatus() throws PkiException {
		return ((Integer) this.data.getValue("status")).getIntegerValue();
	}

	public PKIFreeText getStatusString() throws PkiException {
		ASN1Object obj = this.data.getValue("statusString");
		// An omitted statusString comes back as null; otherwise the SEQUENCE OF is rewrapped as
		// free text.
		if (obj == null) {
			return null;
		}

		return new PKIFreeText((SequenceOf) obj);
	}

	public BitString getFailInfo() throws PkiException {
		ASN1Object obj = this.data.getValue("failInfo");
		if (obj == null) {
			return null;
		}

		return (BitString) obj;
	}

	public Sequence getASN1Object() {
		return (Sequence)this.data.getValue();
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
