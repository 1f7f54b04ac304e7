/*
 * Wraps an ASN.1 Accuracy sequence of seconds, milliseconds and microseconds, taken from an
 * existing sequence, decoded from bytes, or built from three ints. Zero parts are left out of the
 * built sequence, and each getter looks its part up by name and returns 0 when it is absent, so
 * reading back gives the values that were passed in.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class Accuracy {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("Accuracy");
	private Sequence seq;

	public Accuracy(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not Accuracy");
		this.seq = seq;
	}

	/**
	 * Decoding is done against the Accuracy type, so no separate match check follows.
	 */
	private Accuracy(byte[] data) throws PkiException {
		seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static Accuracy decode(byte[] data) throws PkiException {
		return new Accuracy(data);
	}

	public Accuracy(int seconds, int millis, int micros) throws PkiException {
		if (seconds < 0)
			throw new PkiException("seconds<0");
		if (millis < 0 || millis > 999)
			throw new PkiException("millis is not in [0-999]");
		if (micros < 0 || micros > 999)
			throw new PkiException("micros is not in [0-999]");

		seq = new Sequence(type);
		// Example: Accuracy(1, 0, 500) stores a plain Integer 1 and micros 500 under tag 1; millis
		// is omitted, so getMillis later returns 0.
		if (seconds > 0)
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(seconds));
		// 128 = context-specific tag class
		if (millis > 0)
			seq.add(new TaggedValue(128, 0, true, new net.belrerix.pki.encoding.asn1.Integer(millis)));
		if (micros > 0)
			seq.add(new TaggedValue(128, 1, true, new net.belrerix.pki.encoding.asn1.Integer(micros)));
	}

	public int getSeconds() throws PkiException {
		ASN1Object obj = seq.get("seconds");
		if (obj == null)
			return 0;
		return ((net.belrerix.pki.encoding.asn1.Integer) obj).getIntegerValue();
	}

	public int getMillis() throws PkiException {
		ASN1Object obj = seq.get("millis");
		if (obj == null)
			return 0;
		// Millis and micros are tagged, so the Integer is unwrapped from its TaggedValue before
		// its value is read.
		return ((net.belrerix.pki.encoding.asn1.Integer) ((TaggedValue) obj).getInnerValue()).getIntegerValue();
	}

	public int getMicros() throws PkiException {
		ASN1Object obj = seq.get("micros");
		if (obj == null)
			return 0;
		return ((net.belrerix.pki.encoding.asn1.Integer) ((TaggedValue) obj).getInnerValue()).getIntegerValue();
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}

}
