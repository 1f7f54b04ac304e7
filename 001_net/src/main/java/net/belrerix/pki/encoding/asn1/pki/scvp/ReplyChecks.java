/*
 * Holds a list of reply checks and converts between it and the ASN.1 SEQUENCE OF registered as
 * "SCVPReplyChecks". Decoding, or the SequenceOf constructor, wraps each element as a ReplyCheck
 * and keeps the source as the cached encoding. The empty constructor plus add builds a list that
 * getASN1Object turns into a new SequenceOf on its first call and then caches.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class ReplyChecks {
	private ArrayList<ReplyCheck> list = new ArrayList<ReplyCheck>();
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("SCVPReplyChecks");
	private SequenceOf seqof;

	public ReplyChecks(SequenceOf seqof) throws PkiException {
		if (!type.match(seqof))
			throw new PkiException("not ReplyChecks");

		int size = seqof.size();

		for (int i = 0; i < size; i++) {
			ASN1Object obj = seqof.get(i);
			this.add(new ReplyCheck((Sequence) obj));
		}

		// Storing the source here makes getASN1Object return the decoded value itself instead of
		// rebuilding it from the list.
		this.seqof = seqof;
	}

	public ReplyChecks() {
	}

	public static ReplyChecks decode(byte data[]) throws PkiException {
		SequenceOf seqof = (SequenceOf) ASN1Object.decode(data, type);
		return new ReplyChecks(seqof);
	}

	public void add(ReplyCheck replyCheck) {
		list.add(replyCheck);
	}

	public int size() {
		return list.size();
	}

	public ReplyCheck get(int index) {
		return list.get(index);
	}

	public SequenceOf getASN1Object() throws PkiException {
		// Once cached, this value is returned unchanged, so items added afterwards do not appear
		// in it; call add before the first call here.
		if (this.seqof != null) {
			return this.seqof;
		}

		SequenceOf seqof = new SequenceOf(type);

		int size = this.size();

		for (int i = 0; i < size; i++)
			seqof.add(this.get(i).getASN1Object());

		this.seqof = seqof;
		return seqof;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
