/*
 * Wraps the PKCS#12 AuthenticatedSafe, a SEQUENCE OF ContentInfo. An empty instance is filled with
 * add and then serialized through getASN1Object. A decoded or wrapped instance is read with size
 * and get, where get builds a new ContentInfo over the element at that index.
 */
package net.belrerix.pki.encoding.asn1.pki.pkcs12;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.pki.cms.ContentInfo;

public final class AuthenticatedSafe {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance()
			.get("AuthenticatedSafe");
	private SequenceOf seqOf;

	public AuthenticatedSafe() {
		seqOf = new SequenceOf(type);
	}

	private AuthenticatedSafe(byte[] der) throws PkiException {
		seqOf = (SequenceOf) ASN1Object.decode(der, type);
	}
	public static AuthenticatedSafe decode(byte[] der) throws PkiException {
		return new AuthenticatedSafe(der);
	}
	
	/**
	 * An object that does not match the registered AuthenticatedSafe type is refused up front.
	 */
	public AuthenticatedSafe(SequenceOf asn1object) throws PkiException {
		if (!type.match(asn1object))
			throw new PkiException("not AuthenticatedSafe");
		seqOf = asn1object;
	}

	public void add(ContentInfo ci) throws PkiException {
		seqOf.add(ci.getASN1Object());
	}
	public int size() {
		return seqOf.size();
	}
	/**
	 * Each element is cast to Sequence before it is wrapped in a ContentInfo.
	 */
	public ContentInfo get(int index) throws PkiException {
		return new ContentInfo((Sequence) seqOf.get(index));
	}

	/**
	 * Returns the stored list itself, so later add calls are visible through it.
	 */
	public SequenceOf getASN1Object() throws PkiException {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
