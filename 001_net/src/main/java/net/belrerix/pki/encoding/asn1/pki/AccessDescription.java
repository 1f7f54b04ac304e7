/*
 * Wraps an AccessDescription SEQUENCE made of an access method OID and a GeneralName location. A
 * static block fetches the sequence type once by name from ASN1TypeManager, and that type is then
 * used to build, check and decode instances. Each instance keeps just one Sequence, and the
 * getters read its elements by position, so index 0 must hold the OID and index 1 the tagged
 * GeneralName.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * Access Description对象，目前主要用于扩展中
 * 
 * <pre>
 * AccessDescription ::= SEQUENCE {
 *          accessMethod          OBJECT IDENTIFIER,
 *          accessLocation        GeneralName           }
 * </pre>
 */
public final class AccessDescription {
	private static final SequenceType type;
	private Sequence seq;

	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get("AccessDescription");
	}

	public AccessDescription(String accessMethod, GeneralName accessLocation) throws PkiException {
		// Elements are added in the order the getters expect: method at index 0, location at index
		// 1.
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(accessMethod));
		seq.add(accessLocation.getASN1Object());
	}

	public AccessDescription(Sequence seq) throws PkiException {
		// An existing Sequence is kept only if the shared type matches it; otherwise a
		// PkiException is raised.
		if (!AccessDescription.type.match(seq)) {
			throw new PkiException("not AccessDescription");
		}
		this.seq = seq;
	}

	private AccessDescription(byte[] encoded) throws PkiException {
		// Decoding against the shared type yields the element, and the cast requires that this
		// type decodes to a Sequence.
		this.seq = (Sequence) ASN1Object.decode(encoded, AccessDescription.type);
	}

	public static AccessDescription decode(byte[] encoded) throws PkiException {
		return new AccessDescription(encoded);
	}

	/**
	 * accessMethod字段
	 */
	public String getAccessMethod() {
		return ((ObjectIdentifier) seq.get(0)).getString();
	}

	/**
	 * accessLocation字段
	 */
	public GeneralName getAccessLocation() throws PkiException {
		// A new GeneralName is built on each call from the tagged element at index 1.
		return new GeneralName((TaggedValue) seq.get(1));
	}

	public Sequence getASN1Object() throws PkiException {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return AccessDescription.type;
	}

	/**
	 * OID常量，表示OCSPAccessDescription Oid
	 */
	public static final String OCSP_OID = "1.3.6.1.5.5.7.48.1";/* OCSP extension */

	/**
	 * OID常量,用于证书链下载
	 */
	public static final String CAISSUERS_OID = "1.3.6.1.5.5.7.48.2";/*
																	 * CAIssuers
																	 * extension
																	 */

	/**
	 * OID常量，表示CA仓库
	 */
	public static final String CAREPOSITORY_OID = "1.3.6.1.5.5.7.48.5";/*
																		 * CARepository
																		 * extension
																		 */

	/**
	 * OID常量，表示时间戳服务
	 */
	public static final String TIMESTAPING_OID = "1.3.6.1.5.5.7.48.3";/*
																		 * ts
																		 * extension
																		 */
}
