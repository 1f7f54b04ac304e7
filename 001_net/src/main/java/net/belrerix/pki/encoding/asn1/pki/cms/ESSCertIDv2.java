/*
 * Identifies a certificate by a hash of its DER encoding and an optional issuer-serial, like
 * ESSCertID, but the hash algorithm is chosen by the caller and stored as the first element. match
 * reads that stored algorithm back, recomputes the hash through the supplied Hashable and compares
 * the two. An instance decoded from elsewhere is therefore checked with whatever algorithm it
 * names. Fields are read by name from the Sequence schema rather than by position.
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
public final class ESSCertIDv2 {
	private static final SequenceType type;

	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get("ESSCertIDv2");
	}

	private Sequence seq;

	/**
	 * 通过内部结构构造对象
	 * 
	 * @param seq
	 *            内部结构
	 * @throws PkiException
	 */
	public ESSCertIDv2(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not ESSCertIDv2");
		}
		this.seq = seq;
	}

	private ESSCertIDv2(byte[] der) throws PkiException {
		this.seq = (Sequence)ASN1Object.decode(der, type);
	}

	public static ESSCertIDv2 decode(byte[] der) throws PkiException {
		return new ESSCertIDv2(der);
	}

	/**
	 * 基于证书及散列计算接口构造ESSCertIDv2对象
	 * 
	 * @param alg
	 *            证书哈希算法标识
	 * @param cert
	 *            证书
	 * @param hasher
	 *            散列计算接口
	 * @param parseFlag
	 *            是否需要发证者和序列号
	 * @throws PkiException
	 */
	public ESSCertIDv2(AlgorithmIdentifier alg, X509Certificate cert,
			Hashable hasher,
			boolean parseFlag) throws PkiException {
		// The element order is hashAlgorithm, certHash, then the optional issuerSerial. The same
		// alg both labels and computes the hash, so it must be non-null.
		seq = new Sequence(type);
		seq.add(alg.getASN1Object());
		byte[] certDer = cert.derEncode();
		seq.add(new OctetString(hasher.hash(alg, certDer, 0, certDer.length)));
		if (parseFlag) {
			seq.add((new IssuerSerial(cert)).getASN1Object());
		}
	}

	/**
	 * 获取证书Hash算法
	 * 
	 * @return 证书散列算法
	 * @throws PkiException
	 */
	public AlgorithmIdentifier getHashAlgorithm() throws PkiException {
		return new AlgorithmIdentifier((Sequence) seq.get("hashAlgorithm"));
	}

	/**
	 * 获取证书Hash值
	 * 
	 * @return 证书Hash值
	 * @throws PkiException
	 */
	public byte[] getCertHash() throws PkiException {
		return ((OctetString) seq.get("certHash")).getValue();
	}

	/**
	 * 获取发证者和序列号
	 * 
	 * @return 发证者和序列号
	 * @throws PkiException
	 */
	public IssuerSerial getIssuerSerial() throws PkiException {
		// A null result means the optional issuerSerial field is absent.
		ASN1Object obj = seq.get("issuerSerial");	
		if (obj == null)
			return null;
		return new IssuerSerial((Sequence) obj);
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
			// Uses the stored algorithm, not one from the caller, so the recomputed hash is
			// comparable with certHash.
			AlgorithmIdentifier alg = getHashAlgorithm();
			byte[] certDer = cert.derEncode();
			byte[] hash1 = hasher.hash(alg, certDer, 0, certDer.length);
			byte[] hash2 = getCertHash();
			if (!Arrays.equals(hash1, hash2)) {
				return false;
			}
			IssuerSerial is = getIssuerSerial();
			// Without issuerSerial a matching hash is enough; otherwise issuer and serial must
			// also match. Any PkiException along the way gives false.
			if (is == null)
				return true;
			return is.match(cert);
		} catch (PkiException e) {
			return false;
		}
	}

	/**
	 * 获取ESSCertIDv2的Sequence类型
	 * 
	 * @return ESSCertIDv2的Sequence类型
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
}
