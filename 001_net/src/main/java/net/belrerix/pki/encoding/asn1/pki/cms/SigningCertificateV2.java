/*
 * Holds a SigningCertificateV2 attribute as a Sequence whose first element is a SequenceOf
 * ESSCertIDv2 entries and whose optional second element is a SequenceOf PolicyInformation. An
 * instance is either a checked existing Sequence, decoded bytes, or assembled from lists. The
 * getters rebuild wrapper objects from those elements by position on every call. match uses
 * getCerts and tests only the first certificate id against a certificate with the supplied hasher.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.PolicyInformation;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * SigningCertificateV2 attribute, identifying signing certificates by
 * ESSCertIDv2 values.
 */
public final class SigningCertificateV2 {
	/**
	 * Fetched once from the shared type registry at class load and shared by every instance.
	 */
	static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("SigningCertificateV2");
	private Sequence seq;

	/**
	 * Rejects any Sequence the registered SigningCertificateV2 type does not accept.
	 */
	public SigningCertificateV2(Sequence obj) throws PkiException {
		if (!type.match(obj))
			throw new PkiException("not SigningCertificateV2");
		seq = obj;
	}

	private SigningCertificateV2(byte[] p7Obj) throws PkiException {
		seq = (Sequence) ASN1Object.decode(p7Obj, type);
	}

	public static SigningCertificateV2 decode(byte[] content) throws PkiException {
		return new SigningCertificateV2(content);
	}

	/**
	 * certIDVal must not be null; an empty list gives an empty certs SequenceOf. Null policies
	 * leaves out the second element, but an empty list still adds an empty SequenceOf, so
	 * getPolicies then returns an empty list, not null.
	 */
	public SigningCertificateV2(ArrayList<ESSCertIDv2> certIDVal,
			ArrayList<PolicyInformation> policies) throws PkiException {
		SequenceOf certs = new SequenceOf(new SequenceOfType(
				ASN1TypeManager.getInstance().get("ESSCertIDv2")));
		for (int i = 0; i < certIDVal.size(); i++) {
			certs.add(certIDVal.get(i).getASN1Object());
		}
		// Certs are added first so position 0 always holds them, as getCerts expects.
		seq = new Sequence(type);
		seq.add(certs);
		if (policies != null) {
			SequenceOf infos = new SequenceOf(new SequenceOfType(
					ASN1TypeManager.getInstance().get(
							"PolicyInformation")));
			for (int i = 0; i < policies.size(); i++) {
				infos.add(policies.get(i).getASN1Object());
			}
			seq.add(infos);
		}
	}

	/**
	 * Get ESSCertIDv2 values inside the SigningCertificateV2
	 * 
	 * @return ESSCertIDv2 value
	 * @throws PkiException
	 */
	public ArrayList<ESSCertIDv2> getCerts() throws PkiException {
		// A new list each call; adding or removing its entries does not change seq.
		ArrayList<ESSCertIDv2> seqTmp = new ArrayList<ESSCertIDv2>();
		ESSCertIDv2 essCertId = null;
		SequenceOf certs = (SequenceOf) seq.get(0);
		int certsSize = certs.size();
		for (int i = 0; i < certsSize; i++) {
			essCertId = new ESSCertIDv2((Sequence) certs.get(i));
			seqTmp.add(essCertId);
		}
		return seqTmp;
	}

	/**
	 * Gets policies which are included in the SigningCertificateV2
	 * 
	 * @return SigningCertificateV2 policy values.Null if SigningCertificateV2 has
	 *         not policies
	 * @throws PkiException
	 */
	public ArrayList<PolicyInformation> getPolicies() throws PkiException {
		// Size 1 means the policies element is absent, e.g. after building with null policies.
		if (seq.size() == 1)
			return null;
		ArrayList<PolicyInformation> polInfo = new ArrayList<PolicyInformation>();
		PolicyInformation policy = null;
		// Casts assume element 1 is a SequenceOf whose items are Sequences.
		SequenceOf policies = (SequenceOf) seq.get(1);
		int policySize = policies.size();
		for (int i = 0; i < policySize; i++) {
			policy = new PolicyInformation((Sequence) policies.get(i));
			polInfo.add(policy);
		}
		return polInfo;
	}

	/**
	 * 
	 * @return SigningCertificateV2 value
	 */
	public ASN1Object getASN1Object() {
		return seq;
	}

	/**
	 * 
	 * @param cert
	 * @param hasher
	 * @return true if first ESSCertIDv2 matches with the X509 certificate
	 */
	public boolean match(X509Certificate cert, Hashable hasher) {
		// getCerts wraps every entry, though only the first is used.
		try {
			ArrayList<ESSCertIDv2> v = getCerts();
			if (v.size() == 0)
				return false;
			// Only index 0 is compared; a certificate matching just the second entry gives false.
			return v.get(0).match(cert, hasher);
		} catch (PkiException e) {
		}
		// A PkiException from getCerts or the comparison is dropped and reported as no match.
		return false;

	}

	/**
	 * 
	 * @return ASN1Type
	 */
	public static SequenceType getASN1Type() {
		// Returns the shared type instance used for validation and decoding.
		return type;
	}
}
