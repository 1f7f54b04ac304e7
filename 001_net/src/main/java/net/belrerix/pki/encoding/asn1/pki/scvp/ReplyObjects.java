/*
 * Holds a list of certificate replies and converts between it and the ASN.1 SEQUENCE OF registered
 * as "SCVPReplyObjects". The SequenceOf constructor and decode wrap each element as a CertReply
 * and keep the source as the cached encoding. The single-reply constructor starts the list with
 * one element, more can be added, and getASN1Object builds and caches a SequenceOf on its first
 * call.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class ReplyObjects {
	private ArrayList<CertReply> list = new ArrayList<CertReply>();
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("SCVPReplyObjects");
	private SequenceOf seqof;

	public ReplyObjects(SequenceOf seqof) throws PkiException {
		if (!type.match(seqof))
			throw new PkiException("not ReplyObjects");

		int size = seqof.size();

		for (int i = 0; i < size; i++) {
			ASN1Object obj = seqof.get(i);
			this.add(new CertReply((Sequence) obj));
		}

		this.seqof = seqof;
	}

	/**
	 * Leaves seqof null so that getASN1Object builds the encoding from the list later.
	 */
	public ReplyObjects(CertReply replyObject) {
		this.add(replyObject);
	}

	public static ReplyObjects decode(byte data[]) throws PkiException {
		SequenceOf seqof = (SequenceOf) ASN1Object.decode(data, type);
		return new ReplyObjects(seqof);
	}

	public void add(CertReply replyObject) {
		list.add(replyObject);
	}

	public int size() {
		return list.size();
	}

	public CertReply get(int index) {
		return list.get(index);
	}

	public SequenceOf getASN1Object() throws PkiException {
		// The cached encoding takes precedence over the list, so add calls made after this has
		// run, or after decoding, are not reflected.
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
