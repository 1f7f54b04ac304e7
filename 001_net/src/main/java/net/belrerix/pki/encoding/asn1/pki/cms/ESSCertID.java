/*
 * Identifies a certificate by the hash of its DER encoding, optionally with its issuer and serial
 * number, as a one- or two-element Sequence. The hash algorithm is fixed: both the building
 * constructor and match create the same algorithm identifier and pass it to the caller's Hashable,
 * so match recomputes the hash the same way it was stored. The issuer-serial part is present only
 * when parseFlag was true or the decoded input carried it.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/** 对证书的部分引用 */
public final class ESSCertID {
	private static final SequenceType type;

	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get("ESSCertID");
	}

	private Sequence seq;

	/**
	 * 通过内部结构构造对象
	 * 
	 * @param seq
	 *            内部结构
	 * @throws PkiException
	 */
	public ESSCertID(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not ESSCertID");
		}
		this.seq = seq;
	}

	private ESSCertID(byte[] der) throws PkiException {
		this.seq = (Sequence)ASN1Object.decode(der, type);
	}

	public static ESSCertID decode(byte[] der) throws PkiException {
		return new ESSCertID(der);
	}

	/**
	 * 基于证书及散列计算接口构造ESSCertID对象
	 * 
	 * @param cert
	 *            证书
	 * @param hasher
	 *            散列计算接口
	 * @param parseFlag
	 *            是否需要发证者和序列号
	 * @throws PkiException
	 */
	public ESSCertID(X509Certificate cert, Hashable hasher, boolean parseFlag)
			throws PkiException {
		// The algorithm is not stored in the structure, so the same fixed OID must be used here
		// and in match.
		AlgorithmIdentifier alg = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		seq = new Sequence(type);
		byte[] certDer = cert.derEncode();
		seq.add(new OctetString(hasher.hash(alg, certDer, 0, certDer.length)));
		if (parseFlag) {
			// Appended as element 1 only when parseFlag is true; getIssuerSerial returns null when
			// it is missing.
			seq.add((new IssuerSerial(cert)).getASN1Object());
		}
	}

	/**
	 * 获取证书Hash值
	 * 
	 * @return 证书Hash值
	 * @throws PkiException
	 */
	public byte[] getCertHash() throws PkiException {
		return ((OctetString) seq.get(0)).getValue();
	}

	/**
	 * 获取发证者和序列号
	 * 
	 * @return 发证者和序列号
	 * @throws PkiException
	 */
	public IssuerSerial getIssuerSerial() throws PkiException {
		if (seq.size() == 1)
			return null;
		return new IssuerSerial((Sequence) seq.get(1));
	}

	/**
	 * 获取ASN.1对象
	 * 
	 * @return ASN.1对象
	 */
	public Sequence getASN1Object() {
		return seq;
	}

	/**
	 * 判断某证书是否与对象相符
	 * 
	 * @param cert
	 *            目标证书
	 * @param hasher
	 *            散列计算接口
	 * @return 某证书是否与对象相符
	 */
	public boolean match(X509Certificate cert, Hashable hasher) {
		try {
			AlgorithmIdentifier alg = AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.3.14.3.2.26");
			byte[] certDer = cert.derEncode();
			byte[] hash1 = hasher.hash(alg, certDer, 0, certDer.length);
			byte[] hash2 = getCertHash();
			// The hash must match first. The issuer-serial check runs only when the Sequence has
			// exactly two elements, so a hash-only ID matches any certificate with that hash.
			if (!Arrays.equals(hash1, hash2)) {
				return false;
			}
			if (seq.size() != 2)
				return true;
			return getIssuerSerial().match(cert);
		} catch (PkiException e) {
			return false;
		}
	}

	/**
	 * 获取ESSCertID的Sequence类型
	 * 
	 * @return ESSCertID的Sequence类型
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
}
