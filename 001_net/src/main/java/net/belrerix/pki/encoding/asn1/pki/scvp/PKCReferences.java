/*
 * Keeps the references of an ASN.1 sequence-of as a list of PKCReference objects, together with
 * the sequence itself. Parsed input keeps its sequence; the single-reference constructor leaves it
 * null, so getASN1Object builds and caches one on first use.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class PKCReferences {
	private ArrayList<PKCReference> list;

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager
			.getInstance().get("SCVPPKCReferences");

	private SequenceOf seqOf;

	public PKCReferences(SequenceOf seqOf) throws PkiException {
		this.list = new ArrayList<PKCReference>();
		if (false == type.match(seqOf)) {
			throw new PkiException("not PKCReferences");
		}

		int size = seqOf.size();
		for (int i = 0; i < size; i++) {
			ASN1Object ref = seqOf.get(i);
			// Each element must be a TaggedValue that PKCReference accepts, otherwise construction
			// fails.
			add(new PKCReference((TaggedValue) ref));
		}

		this.seqOf = seqOf;
	}

	public PKCReferences(PKCReference ref) {
		this.list = new ArrayList<PKCReference>();
		this.list.add(ref);
	}

	public static PKCReferences decode(byte[] data) throws PkiException {
		SequenceOf seqOf = (SequenceOf) ASN1Object.decode(data, type);
		return new PKCReferences(seqOf);
	}

	/**
	 * Only the list changes; an already cached seqOf is not rebuilt, so getASN1Object keeps
	 * returning it.
	 */
	public void add(PKCReference ref) {
		list.add(ref);
	}

	public int size() {
		return list.size();
	}

	public PKCReference get(int index) {
		return list.get(index);
	}

	public SequenceOf getASN1Object() throws PkiException {
		if (null != seqOf) {
			return seqOf;
		}
		
		// Encodes the list elements in order; once cached, this branch is not reached again.
		SequenceOf seqOf = new SequenceOf(type);
		int size = size();
		for (int i = 0; i < size; i++) {
			seqOf.add(get(i).getASN1Object());
		}

		this.seqOf = seqOf;
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
