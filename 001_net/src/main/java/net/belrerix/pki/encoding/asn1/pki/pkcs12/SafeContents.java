/*
 * Keeps a SEQUENCE OF SafeBag, built empty or taken from decoded data, and exposes its bags as
 * SafeBag wrappers over the same elements.
 */
package net.belrerix.pki.encoding.asn1.pki.pkcs12;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * SafeContents ::= SEQUENCE OF SafeBag
 */
public final class SafeContents {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance()
			.get("SafeContents");
	private SequenceOf seqOf;

	public SafeContents() {
		seqOf = new SequenceOf(type);
	}

	public SafeContents(SequenceOf asn1object) throws PkiException {
		if (!type.match(asn1object))
			throw new PkiException("not SafeContents");
		seqOf = asn1object;
	}

	public static SafeContents decode(byte[] der) throws PkiException {
		// The bytes are decoded against the SafeContents type and then passed through the
		// constructor, which matches the type again.
		return new SafeContents((SequenceOf) ASN1Object.decode(der, type));
	}

	public void add(SafeBag bag) throws PkiException {
		seqOf.add(bag.getASN1Object());
	}

	public int size() {
		return seqOf.size();
	}

	public SafeBag get(int index) throws PkiException {
		// Every read builds a new SafeBag, whose constructor throws if the element does not match
		// the SafeBag type.
		return new SafeBag((Sequence) seqOf.get(index));
	}

	public SequenceOf getASN1Object() {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
