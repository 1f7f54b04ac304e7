/*
 * Holds a list of OID strings naming what a caller wants returned, and converts between that list
 * and its ASN.1 SequenceOf form. It can be created from a decoded sequence, from bytes, or from a
 * single OID, with more added through add. The encoded sequence is cached in seqOf: the sequence
 * constructor keeps its input, and otherwise getASN1Object builds the sequence on first use and
 * returns that same object afterwards.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class WantBack {
	private ArrayList<String> list = new ArrayList<String>();
	/**
	 * Shared ASN.1 type looked up by name; it checks incoming sequences and is the type of every
	 * sequence built here.
	 */
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("SCVPWantBack");
	private SequenceOf seqOf;

	public static final String PKC_BEST_CERT_PATH = "1.3.6.1.5.5.7.18.1";
	public static final String PKC_REVOCATION_INFO = "1.3.6.1.5.5.7.18.2";
	public static final String PKC_PUBLIC_KEY_INFO = "1.3.6.1.5.5.7.18.4";
	public static final String AA_CERT_PATH = "1.3.6.1.5.5.7.18.5";
	public static final String AA_REVOCATION_INFO = "1.3.6.1.5.5.7.18.6";
	public static final String AC_REVOCATION_INFO = "1.3.6.1.5.5.7.18.7";
	public static final String RELAYED_RESPONSES = "1.3.6.1.5.5.7.18.9";
	public static final String PKC_CERT = "1.3.6.1.5.5.7.18.10";
	public static final String AC_CERT = "1.3.6.1.5.5.7.18.11";
	public static final String PKC_ALL_CERT_PATHS = "1.3.6.1.5.5.7.18.12";
	public static final String PKC_EE_REVOCATION_INFO = "1.3.6.1.5.5.7.18.13";
	public static final String PKC_CAS_REVOCATION_INFO = "1.3.6.1.5.5.7.18.14";

	public WantBack(SequenceOf seqOf) throws PkiException {
		// Input that does not match the registered type is rejected before any element is read or
		// cast.
		if (!type.match(seqOf))
			throw new PkiException("not WantBack");

		int size = seqOf.size();
		for (int i = 0; i < size; i++) {
			ASN1Object oid = seqOf.get(i);
			add(((ObjectIdentifier) oid).getString());
		}
		this.seqOf = seqOf;
	}

	public WantBack(String oid) throws PkiException {
		add(oid);
	}

	public static WantBack decode(byte[] data) throws PkiException {
		SequenceOf seqOf = (SequenceOf) ASN1Object.decode(data, type);
		return new WantBack(seqOf);
	}

	public void add(String oid) throws PkiException {
		// The OID object is created only so a malformed string fails here, before it is stored in
		// the list.
		new ObjectIdentifier(oid);
		list.add(oid);
	}

	public int size() {
		return list.size();
	}

	public String get(int index) {
		return list.get(index);
	}

	public SequenceOf getASN1Object() throws PkiException {
		// Once a sequence is cached, it is returned as is.
		if (seqOf != null)
			return seqOf;

		SequenceOf seqOf = new SequenceOf(type);
		int size = size();
		for (int i = 0; i < size; i++)
			seqOf.add(new ObjectIdentifier(get(i)));
		this.seqOf = seqOf;
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
