/*
 * Holds the salt and iteration count of PKCS#12 password-based encryption, either checked from
 * decoded data or built from raw values, and reads both back by position.
 */
package net.belrerix.pki.encoding.asn1.pki.pkcs12;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * <pre>
 * pkcs-12PbeParams ::= SEQUENCE {
 *     salt        OCTET STRING,
 *     iterations  INTEGER }
 * </pre>
 */
public final class Pkcs12PbeParams {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance()
			.get("Pkcs-12PbeParams");
	private Sequence seq;

	public Pkcs12PbeParams(Sequence asn1object) throws PkiException {
		if (!type.match(asn1object))
			throw new PkiException("not Pkcs-12PbeParams");
		seq = asn1object;
	}

	public Pkcs12PbeParams(byte[] salt, int iterations) throws PkiException {
		seq = new Sequence(type);
		// The salt must come before the iteration count, because the getters read positions 0 and
		// 1.
		seq.add(new OctetString(salt));
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(iterations));
	}

	public byte[] getSalt() {
		return ((OctetString) seq.get(0)).getValue();
	}

	public int getIterations() throws PkiException {
		// Read by position rather than by name, and returned as an int.
		return ((net.belrerix.pki.encoding.asn1.Integer) seq.get(1)).getIntegerValue();
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
