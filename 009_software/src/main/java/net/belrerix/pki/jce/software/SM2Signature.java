/*
 * Adapts SM2 signing and verification to the JCE SignatureSpi interface. An init call picks the
 * key, checks that it is an SM2 key, and seeds a fresh SM3 hash with the Z value computed from the
 * public key. Update calls stream message bytes into that hash. engineSign or engineVerify
 * finishes the digest, then resets the hash and feeds Z again, so the same object can handle
 * another message without a new init.
 */
package net.belrerix.pki.jce.software;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;

/**
 * SM2签名算法
 * 
 */
public final class SM2Signature extends SignatureSpi {
	private ECCKeyPair sm2PrivateKey;
	private ECCPublicKey sm2PublicKey;
	// 摘要算法
	private SM3 sm3;
	/**
	 * Random source for signing. It is kept across inits, so a later init without a SecureRandom
	 * reuses the one already set rather than replacing it.
	 */
	private JCESecureRandomGenerator randomObj = null;

	@Override
	protected void engineInitVerify(PublicKey publicKey)
			throws InvalidKeyException {
		try {
			sm2PublicKey = ECPublicKey.GetECCPublicKey(publicKey);
		} catch (PkiException e) {
			throw new InvalidKeyException(e);
		}
		if (!sm2PublicKey.isSM2()) {
			throw new InvalidKeyException("not sm2 public key");
		}
		// The hash always begins with Z for this public key and update data is appended after it;
		// engineUpdate before any init throws NullPointerException because sm3 is still null.
		sm3 = new SM3();
		sm3.update(sm2PublicKey.computeZ());
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey)
			throws InvalidKeyException {
		engineInitSign(privateKey, null);
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
			throws InvalidKeyException {
		if (random != null) {
			randomObj = new JCESecureRandomGenerator(random);
		} else if (randomObj == null) {
			randomObj = JCESecureRandomGenerator.getInstance();
		}
		sm2PrivateKey = ECPrivateKey.GetECPrivateKey(privateKey);
		if (!sm2PrivateKey.isSM2()) {
			throw new InvalidKeyException("not sm2 private key");
		}
		sm3 = new SM3();
		sm3.update(sm2PrivateKey.getPublicKey().computeZ());
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		byte buf[] = new byte[1];
		buf[0] = b;
		sm3.update(buf, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
		sm3.update(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		// The digest covers Z followed by every byte given to update since the last init, sign or
		// verify.
		byte[] digest = sm3.doFinal();
		// Resetting and reapplying Z before signing means the next message starts from the same
		// state as after init, even if signing then fails.
		sm3.reset();
		sm3.update(sm2PrivateKey.getPublicKey().computeZ());
		ECCSignature signature = sm2PrivateKey.SM2SignHash(digest, randomObj);
		if (signature == null) {
			throw new SignatureException("sign fail");
		}
		byte[] ret = signature.encode();
		if (ret == null) {
			throw new SignatureException("encode signature fail");
		}
		return ret;
	}

	/**
	 * A signature that fails to parse gives false and not an exception. Either way the hash starts
	 * again from Z, as after init.
	 */
	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		byte[] digest = sm3.doFinal();
		sm3.reset();
		sm3.update(sm2PublicKey.computeZ());

		ECCSignature signature = ECCSignature.parse(sigBytes);
		if (signature == null) {
			return false;
		}
		return sm2PublicKey.SM2VerifyHash(digest, signature);
	}

	@Override
	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		throw new InvalidParameterException("Parameter not supported");
	}

	@Override
	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		throw new InvalidParameterException("Parameter not supported");
	}

}
