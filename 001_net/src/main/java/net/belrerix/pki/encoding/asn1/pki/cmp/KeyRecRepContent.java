/*
 * Wraps the ASN.1 key recovery response shown below. It either checks a decoded Sequence against
 * the registered KeyRecRepContent type or builds one from typed arguments, and keeps the result in
 * an ASN1Data that is read by field path. Getters rebuild wrapper objects on each call and return
 * null for optional fields that are absent. The type is looked up once from ASN1TypeManager when
 * the class loads and is shared by every instance.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.tsp.PKIStatusInfo;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

//KeyRecRepContent ::= SEQUENCE {
//  status                  PKIStatusInfo,
//  newSigCert          [0] Certificate OPTIONAL,
//  caCerts             [1] SEQUENCE SIZE (1..MAX) OF Certificate OPTIONAL,
//  keyPairHist         [2] SEQUENCE SIZE (1..MAX) OF CertifiedKeyPair OPTIONAL
//}
public final class KeyRecRepContent {

	private final static SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("KeyRecRepContent");

	private ASN1Data data;

	/**
	 * Accepts only a Sequence that matches the registered type; anything else raises a
	 * PkiException instead of being stored.
	 */
	public KeyRecRepContent(Sequence seq) throws PkiException {
		if (type.match(seq)) {
			this.data = new ASN1Data("KeyRecRepContent", seq);
		} else {
			throw new PkiException("bad KeyRecRepContent");
		}
	}

	/**
	 * Rejects a null status, and rejects an empty but non-null caCerts or keyPairHist, since those
	 * SEQUENCE OF fields hold one element at least. A null list just omits its field. Elements go
	 * in schema order: status, then tags 0, 1 and 2 for whichever optional values are given, so
	 * passing only status and keyPairHist yields status followed by a [2] element.
	 */
	public KeyRecRepContent(PKIStatusInfo status, X509Certificate newSigCert,
			List<X509Certificate> caCerts, List<CertifiedKeyPair> keyPairHist)
			throws PkiException {
		if (status == null) {
			throw new PkiException("status is NULL");
		}
		if (caCerts != null) {
			if (caCerts.size() == 0) {
				throw new PkiException("caCerts is empty");
			}
		}
		if (keyPairHist != null && keyPairHist.size() == 0) {
			throw new PkiException("keyPairHist is empty");
		}
		Sequence seq = new Sequence(type);
		seq.add(status.getASN1Object());
		// 128 = context-specific tag class
		if (newSigCert != null) {
			seq.add(new TaggedValue(128, 0, false,
					newSigCert.getASN1Object()));
		}
		if (caCerts != null) {
			seq.add(new TaggedValue(128, 1, false,
					buildCACerts(caCerts)));
		}
		if (keyPairHist != null) {
			seq.add(new TaggedValue(128, 2, false,
					buildKeyPairHist(keyPairHist)));
		}
		this.data = new ASN1Data("KeyRecRepContent", seq);
	}

	/**
	 * Builds the SEQUENCE OF Certificate carried under tag 1 by appending each certificate's ASN.1
	 * object in list order.
	 */
	private SequenceOf buildCACerts(List<X509Certificate> caCerts)
			throws PkiException {
		SequenceOf seqOf = new SequenceOf(new SequenceOfType(
				ASN1TypeManager.getInstance().get("Certificate"), 1));
		for (X509Certificate cert : caCerts) {
			seqOf.add(cert.getASN1Object());
		}
		return seqOf;
	}

	/**
	 * Works like buildCACerts, but over CertifiedKeyPair elements for tag 2.
	 */
	private SequenceOf buildKeyPairHist(List<CertifiedKeyPair> keyPairHist)
			throws PkiException {
		SequenceOf seqOf = new SequenceOf(new SequenceOfType(
				ASN1TypeManager.getInstance().get("CertifiedKeyPair"), 1));
		for (CertifiedKeyPair cert : keyPairHist) {
			seqOf.add(cert.getASN1Object());
		}
		return seqOf;
	}

	/**
	 * Decodes the bytes against the registered type; reached only through decode.
	 */
	private KeyRecRepContent(byte[] data) throws PkiException {
		Sequence seq = (Sequence) ASN1Object.decode(data, type);
		this.data = new ASN1Data("KeyRecRepContent", seq);
	}

	public static KeyRecRepContent decode(byte[] data) throws PkiException {
		return new KeyRecRepContent(data);
	}

	public PKIStatusInfo getStatus() throws PkiException {
		ASN1Object obj = this.data.getValue("status");
		return new PKIStatusInfo((Sequence) obj);
	}

	/**
	 * The ".value" path reaches the certificate inside the [0] tag; null means the optional field
	 * was absent.
	 */
	public X509Certificate getNewSigCert() throws PkiException {
		ASN1Object obj = this.data.getValue("newSigCert.value");
		if (obj == null) {
			return null;
		}
		return new X509Certificate((Sequence) obj);
	}

	/**
	 * Returns a new list on each call, in the encoded order of the [1] SEQUENCE OF, or null when
	 * the field is absent.
	 */
	public ArrayList<X509Certificate> getCACerts() throws PkiException {
		ASN1Object obj = this.data.getValue("caCerts.value");
		if (obj == null) {
			return null;
		}
		ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
		SequenceOf seqOf = (SequenceOf) obj;
		int size = seqOf.size();
		for (int i = 0; i < size; i++) {
			obj = seqOf.get(i);
			list.add(new X509Certificate((Sequence) obj));
		}
		return list;
	}

	/**
	 * Same pattern as getCACerts, reading the [2] field and wrapping each element as a
	 * CertifiedKeyPair.
	 */
	public ArrayList<CertifiedKeyPair> getKeyPairHist() throws PkiException {
		ASN1Object obj = this.data.getValue("keyPairHist.value");
		if (obj == null) {
			return null;
		}
		ArrayList<CertifiedKeyPair> list = new ArrayList<CertifiedKeyPair>();
		SequenceOf seqOf = (SequenceOf) obj;
		int size = seqOf.size();
		for (int i = 0; i < size; i++) {
			obj = seqOf.get(i);
			list.add(new CertifiedKeyPair((Sequence) obj));
		}
		return list;
	}

	/**
	 * Returns the whole Sequence held in data, ready to be placed inside an enclosing structure.
	 */
	public ASN1Object getASN1Object() throws PkiException {
		return this.data.getValue();
	}

	public static SequenceType getASN1Type() {
		return type;
	}

}
