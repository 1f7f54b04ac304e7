/*
 * Verifies signatures in one shot or in init/update/verify steps. When the signature OID is the
 * one this class treats as SM2, it hashes with an in-house SM3 digest and checks the result with
 * an ECC public key; any other algorithm goes to a JCEVerifier. init chooses the path and sets the
 * fields, update feeds data to whichever path is active, and verify finishes it. The fields hold
 * one verification at a time, so calls for two messages must not be interleaved on one instance.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;

public class SoftwareVerifier implements Verifible, MultiStepVerifible{
	/**
	 * Non-null exactly when the last init chose the SM2 path; update and verify test it before
	 * verifier, so it decides the branch.
	 */
	private net.belrerix.pki.algorithm.ecc.ECCPublicKey sm2PublicKey;
	private SM3 sm3 = null;
	/**
	 * Set only on the non-SM2 path and not cleared by a later SM2 init, where it is ignored
	 * because sm2PublicKey is tested first.
	 */
	private JCEVerifier verifier = null;

	@Override
	public boolean verify(PublicKey pubkey, AlgorithmIdentifier signAlgo, byte[] tbs, int offset, int length, byte[] signature) throws PkiException {
		init(pubkey, signAlgo);
		update(tbs, offset, length);
		return verify(signature);
	}
	
	/**
	 * Requires the key algorithm OID and its named-curve parameter to equal the two expected OIDs,
	 * then parses the key bits as a point on the SM2 curve; each failed check throws, so the
	 * result is never null.
	 */
	static net.belrerix.pki.algorithm.ecc.ECCPublicKey ToSM2PublicKey(PublicKey pubkey) throws PkiException
	{
		// pubkey格式检查
		SubjectPublicKeyInfo spki = pubkey.toSubjectPublicKeyInfo();
		AlgorithmIdentifier algo = spki.getAlgorithm();
		if (!algo.getOid().equals("1.2.840.10045.2.1")) {
			throw new PkiException("bad sm2 publickey");
		}
		if (!algo.hasParam()) {
			throw new PkiException("unknown sm2 publickey");
		}
		ASN1Object obj = algo.getParam().to(ObjectIdentifierType.getInstance());
		if (obj == null) {
			throw new PkiException("unknown sm2 publickey");
		}
		ObjectIdentifier oid = (ObjectIdentifier)obj;
		if (!oid.getString().equals("1.2.156.10197.1.301")) {
			throw new PkiException("not sm2 publickey");
		}

		net.belrerix.pki.algorithm.ecc.ECCPublicKey sm2PublicKey = net.belrerix.pki.algorithm.ecc.ECCPublicKey.Parse(
				Curve.getSM2Curve(),
				spki.getSubjectPublicKey().getValue());
		if (sm2PublicKey == null) {
			throw new PkiException("bad sm2 publickey");
		}

		return sm2PublicKey;
	}

	@Override
	public void init(PublicKey pubkey, AlgorithmIdentifier signAlgo) throws PkiException {
		// 签名算法检查
		// sm2
		if (signAlgo.getOid().equals("1.2.156.10197.1.501")) {
			this.sm2PublicKey = ToSM2PublicKey(pubkey);
			sm3 = new SM3();
			// The digest is seeded with Z from the public key before any message bytes, so the
			// final hash covers Z followed by everything passed to update.
			byte[] Z = this.sm2PublicKey.computeZ();
			sm3.update(Z);
		}
		// 其它算法交给JCE处理
		else {
			this.sm2PublicKey = null;
			sm3 = null;
			verifier = new JCEVerifier();
			verifier.init(pubkey, signAlgo);
		}
	}

	@Override
	public void update(byte[] tbs, int offset, int length) throws PkiException {
		if (sm2PublicKey != null) {
			sm3.update(tbs, offset, length);
		}
		else if (verifier != null) {
			verifier.update(tbs, offset, length);
		}
		else {
			// Neither path has been set up, so init was not called first.
			throw new PkiException("init first");
		}
	}

	@Override
	public boolean verify(byte[] signature) throws PkiException {
		// sm2
		if (sm2PublicKey != null) {
			// sm2验证签名
			byte[] hashValue = sm3.doFinal();
			ECCSignature sm2Signature = ECCSignature.parse(signature);
			// A malformed signature throws; a well-formed signature that fails the check returns
			// false.
			if (sm2Signature == null) {
				throw new PkiException("bad sm2 signature format");
			}
			return sm2PublicKey.SM2VerifyHash(hashValue, sm2Signature);
		}
		// 其它
		else if (verifier != null) {
			return verifier.verify(signature);
		}
		else {
			throw new PkiException("init first");
		}
	}
}
