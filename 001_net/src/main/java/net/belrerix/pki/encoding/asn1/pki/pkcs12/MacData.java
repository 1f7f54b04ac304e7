/*
 * Holds PKCS#12 MAC data: the DigestInfo carrying the MAC value, the salt used to derive the MAC
 * key, and an iteration count. Built instances always store all three elements. Decoded instances
 * may omit the count, and getIterations then reports 1.
 */
package net.belrerix.pki.encoding.asn1.pki.pkcs12;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.DigestInfo;

public final class MacData {
	private Sequence macData;
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance()
			.get("MacData");

	public MacData(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not MacData");
		macData = seq;
	}
	private MacData(byte[] der) throws PkiException {
		macData = (Sequence)ASN1Object.decode(der, type);
	}
	public static MacData decode(byte[] der) throws PkiException {
		return new MacData(der);
	}

	public MacData(DigestInfo mac, byte[] macSalt, int iterations) throws PkiException {
		// Zero or negative counts are refused before anything is built, so a built object always
		// carries a positive count.
		if (iterations <= 0)
			throw new PkiException("iterations is not positive");
		macData = new Sequence(type);
		macData.add(mac.getASN1Object());
		macData.add(new OctetString(macSalt));
		// The count is stored even when it is 1, so built objects always have three elements.
		macData.add(new Integer(iterations));
	}

	public Sequence getASN1Object() throws PkiException {
		return macData;
	}

	public DigestInfo getMac() throws PkiException {
		return new DigestInfo((Sequence) macData.get(0));
	}

	public byte[] getMacSalt() throws PkiException {
		return ((OctetString) macData.get(1)).getValue();
	}

	public int getIterations() throws PkiException {
		return getIterationsObject().getIntegerValue();
	}
	public Integer getIterationsObject() throws PkiException {
		// Two elements means the count was left out. The default of 1 is returned as a new Integer
		// that is not added to the sequence.
		if (macData.size() == 2)
			return new Integer(1L);
		return (Integer) macData.get(2);
	}


	public static SequenceType getASN1Type() {
		return type;
	}
}
