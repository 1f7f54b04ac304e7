/*
 * Wraps one SCVP reply check, an ASN.1 sequence of an object identifier followed by an integer
 * status, which must fit the type registered as "SCVPReplyCheck". An instance comes from an
 * existing sequence (type-checked), from encoded bytes, or from a check OID string and a status,
 * and every getter reads that one held sequence.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class ReplyCheck {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPReplyCheck");
	private Sequence seq;

	public ReplyCheck(Sequence seq) throws PkiException {
		// Rejects a sequence whose shape does not fit the registered type, so the later casts to
		// ObjectIdentifier and Integer see the expected layout.
		if (!type.match(seq)) {
			throw new PkiException("not ReplyCheck");
		}

		this.seq = seq;
	}

	private ReplyCheck(byte[] data) throws PkiException {
		// Parses the bytes against the registered type; unlike the public constructor, there is no
		// separate match call here.
		this.seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static ReplyCheck decode(byte[] data) throws PkiException {
		return new ReplyCheck(data);
	}

	public ReplyCheck(String check, int status) throws PkiException {
		this.seq = new Sequence(type);
		seq.add(new ObjectIdentifier(check));
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(status));
	}

	/**
	 * Reads the identifier by position 0, while getStatus looks up its field by the name "status".
	 */
	public String getCheck() {
		return ((ObjectIdentifier) seq.get(0)).getString();
	}

	public int getStatus() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer) seq.get("status")).getIntegerValue();
	}

	public ASN1Object getASN1Object() throws PkiException {
		return this.seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
