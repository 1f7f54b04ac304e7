/*
 * Holds a certification path as both a list of X509Certificate wrappers and the SequenceOf they
 * encode to. It is built from a matching SequenceOf, from a list of certificates, or from DER
 * bytes through decode. Each constructor fills both views together in the same order, and get,
 * getCerts and getASN1Object later read them.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class PkiPath {
	private ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
	private SequenceOf certs;

	/**
	 * Shared schema from ASN1TypeManager, used to match, build and decode paths.
	 */
	private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.getInstance().get("PkiPath");

	public PkiPath(SequenceOf certs) throws PkiException {
		// Rejects a sequence that does not fit the PkiPath schema before any element is cast to
		// Sequence.
		if (!type.match(certs))
			throw new PkiException("not PkiPath");
		this.certs = certs;
		for (int i = 0, size = certs.size(); i < size; i++) {
			ASN1Object cert = certs.get(i);
			list.add(new X509Certificate((Sequence) cert));
		}
	}

	public PkiPath(List<X509Certificate> certs) throws PkiException {
		this.certs = new SequenceOf(type);
		for (int i = 0, size = certs.size(); i < size; i++) {
			X509Certificate cert = certs.get(i);
			list.add(cert);
			this.certs.add(cert.getASN1Object());
		}
	}

	private PkiPath(byte[] data) throws PkiException {
		// Parsing and the schema check happen in one call; each element is then wrapped as a
		// certificate.
		certs = (SequenceOf) ASN1Object.decode(data, type);
		for (int i = 0, size = certs.size(); i < size; i++) {
			ASN1Object cert = certs.get(i);
			list.add(new X509Certificate((Sequence) cert));
		}
	}

	public static PkiPath decode(byte[] data) throws PkiException {
		return new PkiPath(data);
	}

	/**
	 * Counted from the encoded sequence, while get and getCerts read the wrapper list.
	 */
	public int size() {
		return certs.size();
	}

	public X509Certificate get(int index) {
		return list.get(index);
	}

	public ArrayList<X509Certificate> getCerts() {
		return list;
	}

	public SequenceOf getASN1Object() throws PkiException {
		return certs;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
