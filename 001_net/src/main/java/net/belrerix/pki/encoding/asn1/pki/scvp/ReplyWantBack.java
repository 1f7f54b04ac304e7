/*
 * Wraps one SCVP reply want-back: an object identifier paired with an octet-string value, which
 * must fit the registered "SCVPReplyWantBack" type. An instance comes from a checked sequence,
 * from encoded bytes, or from an OID string and a raw value. The getters read elements 0 and 1 by
 * position.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class ReplyWantBack {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPReplyWantBack");
	private Sequence seq;

	public ReplyWantBack(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not ReplyWantBack");
		}

		this.seq = seq;
	}

	private ReplyWantBack(byte[] data) throws PkiException {
		// Parses the bytes against the registered type; unlike the public constructor, there is no
		// separate match call here.
		this.seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static ReplyWantBack decode(byte[] data) throws PkiException {
		return new ReplyWantBack(data);
	}

	public ReplyWantBack(String wb, byte[] value) throws PkiException {
		// Always adds both elements in order, so the positional reads in getWb and getValue find
		// them.
		this.seq = new Sequence(type);
		seq.add(new ObjectIdentifier(wb));
		seq.add(new OctetString(value));
	}

	public String getWb() {
		return ((ObjectIdentifier) seq.get(0)).getString();
	}

	public byte[] getValue() throws PkiException {
		return ((OctetString) seq.get(1)).getValue();
	}

	public ASN1Object getASN1Object() throws PkiException {
		return this.seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
