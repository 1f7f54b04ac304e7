/*
 * Holds a list of reply want-backs and converts between it and the ASN.1 SEQUENCE OF registered as
 * "SCVPReplyWantBacks". The SequenceOf constructor and decode wrap each element and keep the
 * source as the cached encoding. The empty constructor plus add builds a list that getASN1Object
 * turns into a SequenceOf on its first call and caches.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class ReplyWantBacks {
	private ArrayList<ReplyWantBack> list = new ArrayList<ReplyWantBack>();
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("SCVPReplyWantBacks");
	private SequenceOf seqof;

	public ReplyWantBacks(SequenceOf seqof) throws PkiException {
		if (!type.match(seqof))
			throw new PkiException("not ReplyWantBacks");

		int size = seqof.size();

		for (int i = 0; i < size; i++) {
			ASN1Object obj = seqof.get(i);
			this.add(new ReplyWantBack((Sequence) obj));
		}

		// Storing the source here makes getASN1Object return the decoded value itself instead of
		// rebuilding it from the list.
		this.seqof = seqof;
	}

	public ReplyWantBacks() {
	}

	public static ReplyWantBacks decode(byte data[]) throws PkiException {
		SequenceOf seqof = (SequenceOf) ASN1Object.decode(data, type);
		return new ReplyWantBacks(seqof);
	}

	public void add(ReplyWantBack replyWantBack) {
		list.add(replyWantBack);
	}

	public int size() {
		return list.size();
	}

	public ReplyWantBack get(int index) {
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
