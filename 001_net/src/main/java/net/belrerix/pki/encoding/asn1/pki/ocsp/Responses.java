/*
 * Wraps a SEQUENCE OF value of the registered "OCSPResponseData.responses" type, so callers can
 * build, read and encode a list of single-certificate responses. add stores each entry's ASN.1
 * object, and get builds a new SingleResponse over the element at that index.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class Responses {
	/**
	 * The type is looked up once in the shared type registry, and every wrap and decode checks
	 * against it.
	 */
	private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.getInstance().get("OCSPResponseData.responses");
	private SequenceOf list;
	/**
	 * A list that does not match the registered type is refused with a PkiException.
	 */
	public Responses(SequenceOf list) throws PkiException {
		if(!type.match(list))
			throw new PkiException("not Responses");
		this.list = list;
	}
	public static Responses decode(byte[] der) throws PkiException {
		return new Responses(der);
	}
	private Responses(byte[] der) throws PkiException {
		list = (SequenceOf)ASN1Object.decode(der, type);
	}
	public Responses() {
		list = new SequenceOf(type);
	}
	public void add(SingleResponse response) throws PkiException {
		list.add(response.getASN1Object());
	}
	public int size() {
		return list.size();
	}
	public SingleResponse get(int index) throws PkiException {
		return new SingleResponse((Sequence)list.get(index));
	}
	public ASN1Object getASN1Object() {
		return list;
	}
	public static SequenceOfType getASN1Type() {
		return type;
	}
}
