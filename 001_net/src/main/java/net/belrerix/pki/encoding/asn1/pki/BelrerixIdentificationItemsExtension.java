/*
 * Wraps an ASN.1 SEQUENCE OF identification items whose schema is looked up by the name
 * "BelrerixIdentificationItems". An instance is built by decoding extension bytes, by adopting a
 * matching SequenceOf, or from a first item. More items can then be appended, and elements are
 * read back as BelrerixIdentificationItem objects.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class BelrerixIdentificationItemsExtension extends ExtensionObject {
	/**
	 * Resolved once when the class loads, and shared by every instance and by getASN1Type.
	 */
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager
			.getInstance().get("BelrerixIdentificationItems");
	private SequenceOf seqOf;

	@Override
	public ASN1Object getASN1Object() throws PkiException {
		return seqOf;
	}

	private BelrerixIdentificationItemsExtension(byte[] extValue) throws PkiException {
		// A null decode result becomes a PkiException, so seqOf is never null after construction.
		seqOf = (SequenceOf) ASN1Object.decode(extValue, type);
		if (seqOf == null) {
			throw new PkiException("not BelrerixIdentificationItemsExtension");
		}
	}

	public static BelrerixIdentificationItemsExtension decode(byte[] extValue)
			throws PkiException {
		return new BelrerixIdentificationItemsExtension(extValue);
	}
	
	public BelrerixIdentificationItemsExtension(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf)) {
			throw new PkiException("not BelrerixIdentificationItemsExtension");
		}
		// The caller's object is kept by reference, so a later add also changes it.
		this.seqOf = seqOf;
	}
	
	public BelrerixIdentificationItemsExtension(BelrerixIdentificationItem item) throws PkiException {
		seqOf = new SequenceOf(type);
		seqOf.add(item.getASN1Object());
	}
	
	public void add(BelrerixIdentificationItem item) throws PkiException {
		seqOf.add(item.getASN1Object());
	}
	
	public int size() {
		return seqOf.size();
	}
	
	public BelrerixIdentificationItem get(int index) throws PkiException {
		ASN1Object obj = seqOf.get(index);
		if (obj == null) {
			return null;
		}
		// The cast assumes each stored element is a Sequence.
		return new BelrerixIdentificationItem((Sequence) obj);
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
