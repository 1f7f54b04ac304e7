/*
 * Checks signatures. One SM2 signature OID is verified locally with SM3 on the SM2 curve, and any
 * other OID goes to a new JCEVerifier. ToSM2PublicKey is shared with SoftwarePublicKeyEncrypter
 * and turns a PublicKey into the SM2 key both classes use.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;

/**
 * 通用签名验证,支持sm2和其他JCE所支持的算法
 * 
 */
public class SoftwareVerifier implements Verifible {

	/**
	 * 验证签名
	 * @param pubkey 公钥
	 * @param signAlgo 签名算法
	 * @param tbs 签名数据
	 * @param offset 起始位置
	 * @param length 长度
	 * @param signature 签名结果
	 * @return true 所给出的签名结构正确
	 * @throws PkiException 错误
	 */
	@Override
	public boolean verify(PublicKey pubkey, AlgorithmIdentifier signAlgo,
			byte[] tbs, int offset, int length, byte[] signature)
			throws PkiException {
		if (signAlgo.getOid().equals("1.2.156.10197.1.501"))
			return sm2Verify(pubkey, tbs, offset, length, signature);
		else
			return new JCEVerifier().verify(pubkey, signAlgo, tbs,offset,length, signature);
	}

	private boolean sm2Verify(PublicKey pubkey, byte[] tbs, int offset,
			int length, byte[] signature) throws PkiException {
		net.belrerix.pki.algorithm.ecc.ECCPublicKey sm2PublicKey = ToSM2PublicKey(pubkey);
		SM3 sm3 = new SM3();
		// The digest covers Z, computed from the public key, followed by the signed bytes. Hashing
		// them in another order gives a different digest, and verification fails.
		byte[] Z = sm2PublicKey.computeZ();
		sm3.update(Z);
	    sm3.update(tbs,offset,length);
	    byte[] hashValue = sm3.doFinal();
	    // A signature that cannot be parsed throws instead of returning false; only a well-formed
	    // signature that does not match yields false.
	    ECCSignature sm2Signature = ECCSignature.parse(signature);
	    if (sm2Signature == null)
	    	throw new PkiException("bad sm2 signature format");
	    return sm2PublicKey.SM2VerifyHash(hashValue, sm2Signature);
	}
	
	/**
	 * The key's algorithm OID must be 1.2.840.10045.2.1, with a parameter that converts to the OID
	 * 1.2.156.10197.1.301. Each failed check throws, and then the subject public key value is
	 * parsed on the SM2 curve.
	 */
	static net.belrerix.pki.algorithm.ecc.ECCPublicKey ToSM2PublicKey(PublicKey pubkey)throws PkiException
	{
		SubjectPublicKeyInfo spki = pubkey.toSubjectPublicKeyInfo();
		AlgorithmIdentifier algo = spki.getAlgorithm();
		if (!algo.getOid().equals("1.2.840.10045.2.1"))
			throw new PkiException("bad sm2 publickey");
		if (!algo.hasParam())
			throw new PkiException("unknown sm2 publickey");
		
		ASN1Object obj = algo.getParam().to(ObjectIdentifierType.getInstance());
		if (obj==null)
			throw new PkiException("unknown sm2 publickey");
		ObjectIdentifier oid = (ObjectIdentifier)obj;
		if (!oid.getString().equals("1.2.156.10197.1.301"))
			throw new PkiException("not sm2 publickey");
		net.belrerix.pki.algorithm.ecc.ECCPublicKey  sm2PublicKey = net.belrerix.pki.algorithm.ecc.ECCPublicKey.Parse(Curve.getSM2Curve(), spki.getSubjectPublicKey().getValue());
		if (sm2PublicKey==null)
			throw new PkiException("bad sm2 publickey");
		return sm2PublicKey;
	}

}
