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
 * 使用ESSCertID标识签名证书的SigningCertificate属性；每个ESSCertID中存有对应数字证书的哈希值，
 * 用以标识该数字证书
 * 
 * 
 */
public final class SigningCertificate {
	static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("SigningCertificate");
	private Sequence seq;

	/**
	 * 
	 * @param obj
	 *            SigningCertificate的ASN.1对象
	 * @throws PkiException
	 *             不是SigningCertificate时抛异常
	 */
	public SigningCertificate(Sequence obj) throws PkiException {
		if (!type.match(obj))
			throw new PkiException("not SigningCertificate");
		seq = obj;
	}

	private SigningCertificate(byte[] p7Obj) throws PkiException {
		seq = (Sequence) ASN1Object.decode(p7Obj, type);
	}

	/**
	 * 
	 * @param p7Obj
	 *            value which caller want to decode
	 * @return SigningCertificate object
	 * @throws PkiException
	 */
	public static SigningCertificate decode(byte[] p7Obj) throws PkiException {
		return new SigningCertificate(p7Obj);
	}

	/**
	 * 
	 * @param certIDVal
	 *            证书列表
	 * @param policies
	 *            安全策略列表
	 * @throws PkiException
	 */
	public SigningCertificate(ArrayList<ESSCertID> certIDVal,
			ArrayList<PolicyInformation> policies) throws PkiException {
		// ESSCertID entries keep the order of certIDVal, and match only looks at the first. A null
		// certIDVal throws NullPointerException.
		SequenceOf certs = new SequenceOf(new SequenceOfType(
				ASN1TypeManager.getInstance().get("ESSCertID")));
		for (int i = 0; i < certIDVal.size(); i++) {
			certs.add(certIDVal.get(i).getASN1Object());
		}
		seq = new Sequence(type);
		seq.add(certs);
		// A null policies list leaves a one-element sequence, for which getPolicies returns null.
		// An empty list writes an empty sequence, and getPolicies then returns an empty list.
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
	 * Get ESSCertID values inside the SigningCertificate
	 * 
	 * @return ESSCertID value
	 * @throws PkiException
	 */
	public ArrayList<ESSCertID> getCerts() throws PkiException {
		ArrayList<ESSCertID> seqTmp = new ArrayList<ESSCertID>();
		ESSCertID essCertId = null;
		// Element 0 is always the certificate list. Entries are wrapped again on each call, so
		// every call returns a new list.
		SequenceOf certs = (SequenceOf) seq.get(0);
		int certsSize = certs.size();
		for (int i = 0; i < certsSize; i++) {
			essCertId = new ESSCertID((Sequence) certs.get(i));
			seqTmp.add(essCertId);
		}
		return seqTmp;
	}

	/**
	 * Gets policies which are included in the SigningCertificate
	 * 
	 * @return SigningCertificate policy values.Null if SigningCertificate has
	 *         not policies
	 * @throws PkiException
	 */
	public ArrayList<PolicyInformation> getPolicies() throws PkiException {
		// Only two layouts exist: the certificates alone, or the certificates followed by
		// policies.
		if (seq.size() == 1)
			return null;
		ArrayList<PolicyInformation> polInfo = new ArrayList<PolicyInformation>();
		PolicyInformation policy = null;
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
	 * @return SigningCertificate value
	 */
	public ASN1Object getASN1Object() {
		return seq;
	}

	/**
	 * 
	 * @param cert
	 * @param hasher
	 * @return true if first ESSCertID matches with the X509 certificate
	 */
	public boolean match(X509Certificate cert, Hashable hasher) {
		// Only the first ESSCertID is compared. An empty list or a decode error gives false
		// instead of an exception.
		try {
			ArrayList<ESSCertID> v = getCerts();
			if (v.size() == 0)
				return false;
			return v.get(0).match(cert, hasher);
		} catch (PkiException e) {
		}
		return false;

	}

	/**
	 * Get SigningCertificate ASN1Type
	 * 
	 * @return ASN1Type
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
}
