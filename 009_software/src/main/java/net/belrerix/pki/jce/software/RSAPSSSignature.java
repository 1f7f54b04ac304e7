/*
 * Signs and verifies with RSASSA-PSS in software. An init call picks the key and resets hashObj,
 * and update calls stream the data into it. sign or verify then finishes that digest and passes it
 * to the key's PSS routine, along with a dup of hashObj, an MGF1 over mgf1Hash and the salt
 * length. A PSSParameterSpec replaces the hash, the MGF1 hash and the salt length together. Each
 * nested subclass only names the default hash.
 */
package net.belrerix.pki.jce.software;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SHA1;
import net.belrerix.pki.algorithm.SHA224;
import net.belrerix.pki.algorithm.SHA256;
import net.belrerix.pki.algorithm.SHA384;
import net.belrerix.pki.algorithm.SHA512;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.rsa.MGF1;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;

/**
 * RSASSA-PSS signature that hashes input as it arrives; each nested subclass fixes the hash, with
 * MGF1 over the same hash and a salt as long as the hash until a PSSParameterSpec says otherwise.
 */
public class RSAPSSSignature extends SignatureSpi{
	/**
	 * Set by engineInitVerify and engineInitSign respectively; each stays null until its own init
	 * runs.
	 */
	private net.belrerix.pki.algorithm.rsa.RSAPublicKey publicKey = null;
	private net.belrerix.pki.algorithm.rsa.RSAPrivateKey privateKey = null;
	private JCESecureRandomGenerator jceRandGenerator = null;

	private Hash hashObj;
	private Hash mgf1Hash;
	/**
	 * Salt length in bytes. It defaults to the digest length, so SHA-256 gives 32, until a
	 * parameter spec sets another value.
	 */
	private int saltLen;

	protected RSAPSSSignature(String hashName) {
		// Two separate instances, so the mask generator shares no state with the running message
		// digest.
		this.hashObj = GetHashObject(hashName);
		this.mgf1Hash = GetHashObject(hashName);
		this.saltLen = hashObj.getHashLength();
	}

	/**
	 * Hash object for a JCA digest name ("SHA-1" ... "SHA-512", "SM3"); null when unknown.
	 */
	static Hash GetHashObject(String name) {
		// The names must match up to case, with the hyphen, so "SHA256" yields null. Each call
		// returns a new object, so callers never share hash state.
		if ("SHA-1".equalsIgnoreCase(name)) {
			return new SHA1();
		} else if ("SHA-224".equalsIgnoreCase(name)) {
			return new SHA224();
		} else if ("SHA-256".equalsIgnoreCase(name)) {
			return new SHA256();
		} else if ("SHA-384".equalsIgnoreCase(name)) {
			return new SHA384();
		} else if ("SHA-512".equalsIgnoreCase(name)) {
			return new SHA512();
		} else if ("SM3".equalsIgnoreCase(name)) {
			return new SM3();
		}
		return null;
	}

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		publicKey = RSAPublicKey.GetRSAPublicKey(key).getPublicKey();
		// Resetting drops any data hashed before this init, so a reused instance starts from an
		// empty digest.
		hashObj.reset();
	}

	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		engineInitSign(key, null);
	}

	@Override
	protected void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
		privateKey = RSAPrivateKey.GetRSAPrivateKey(key);
		// A caller-supplied SecureRandom is wrapped. Without one, the shared default generator is
		// used.
		jceRandGenerator = (random == null) ? JCESecureRandomGenerator.getInstance() : new JCESecureRandomGenerator(random);
		hashObj.reset();
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		hashObj.update(new byte[] { b }, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		hashObj.update(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		byte[] hbuf = hashObj.doFinal();
		// rsassa_pss_sign hashes M' with the object it is given, so it gets a fresh one.
		byte[] encoded = privateKey.rsassa_pss_sign(hbuf, saltLen, hashObj.dup(), new MGF1(mgf1Hash), jceRandGenerator);
		// The reset happens before the null check, so the instance is ready for new data even when
		// signing fails.
		hashObj.reset();
		if (encoded == null) {
			throw new SignatureException("sign fail");
		}
		return encoded;
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		byte[] hbuf = hashObj.doFinal();
		// A mismatch returns false rather than throwing. The hash is reset either way, so the
		// instance can verify again after new updates.
		boolean ok = publicKey.rsassa_pss_verify(hbuf, sigBytes, saltLen, hashObj.dup(), new MGF1(mgf1Hash));
		hashObj.reset();
		return ok;
	}

	/**
	 * Takes a PSSParameterSpec with MGF1 and trailer field 1, as JCESigner and JCEVerifier hand it
	 * after init.
	 */
	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		// The checks run in order: spec type, digest, MGF name and MGF1 spec, MGF1 digest, then
		// trailer field. The fields change only after all of them pass, so a rejected spec leaves
		// the old settings in place.
		if (!(params instanceof PSSParameterSpec)) {
			throw new InvalidAlgorithmParameterException("not PSSParameterSpec");
		}
		PSSParameterSpec pss = (PSSParameterSpec) params;
		Hash hash = GetHashObject(pss.getDigestAlgorithm());
		if (hash == null) {
			throw new InvalidAlgorithmParameterException("unsupport hash algo:" + pss.getDigestAlgorithm());
		}
		if (!"MGF1".equalsIgnoreCase(pss.getMGFAlgorithm()) || !(pss.getMGFParameters() instanceof MGF1ParameterSpec)) {
			throw new InvalidAlgorithmParameterException("not mgf1");
		}
		Hash mgfHash = GetHashObject(((MGF1ParameterSpec) pss.getMGFParameters()).getDigestAlgorithm());
		if (mgfHash == null) {
			throw new InvalidAlgorithmParameterException("unsupport mgf1 hash algo");
		}
		if (pss.getTrailerField() != 1) {
			throw new InvalidAlgorithmParameterException("bad trailerField");
		}
		// The new hashObj replaces the old one, so any data updated before this call is lost.
		// Parameters must therefore be set before the data is streamed.
		this.hashObj = hash;
		this.mgf1Hash = mgfHash;
		this.saltLen = pss.getSaltLength();
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		throw new InvalidParameterException("Parameter not supported");
	}

	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new InvalidParameterException("Parameter not supported");
	}

	/**
	 * For example, SHA256WithRSAandMGF1 starts with SHA-256, MGF1 over SHA-256 and a 32-byte salt.
	 */
	public static final class SHA1WithRSAandMGF1 extends RSAPSSSignature {
		public SHA1WithRSAandMGF1() {
			super("SHA-1");
		}
	}
	public static final class SHA224WithRSAandMGF1 extends RSAPSSSignature {
		public SHA224WithRSAandMGF1() {
			super("SHA-224");
		}
	}
	public static final class SHA256WithRSAandMGF1 extends RSAPSSSignature {
		public SHA256WithRSAandMGF1() {
			super("SHA-256");
		}
	}
	public static final class SHA384WithRSAandMGF1 extends RSAPSSSignature {
		public SHA384WithRSAandMGF1() {
			super("SHA-384");
		}
	}
	public static final class SHA512WithRSAandMGF1 extends RSAPSSSignature {
		public SHA512WithRSAandMGF1() {
			super("SHA-512");
		}
	}
	public static final class SM3WithRSAandMGF1 extends RSAPSSSignature {
		public SM3WithRSAandMGF1() {
			super("SM3");
		}
	}
}
