/*
 * Wraps a library RSA private key as a JCE RSAPrivateCrtKey and turns JCE private keys back into
 * the library type. The package-private constructor accepts only keys whose CRT values are all
 * present, and every getter then delegates to the wrapped object. The signature engines call
 * GetRSAPrivateKey to get the library key from any supported JCE key.
 */
package net.belrerix.pki.jce.software;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;

import net.belrerix.pki.PkiException;

public class RSAPrivateKey implements RSAPrivateCrtKey{
	private static final long serialVersionUID = -8053900857245986597L;
	
	private net.belrerix.pki.algorithm.rsa.RSAPrivateKey rsa;
	public RSAPrivateKey() {
	}
	@Override
	public java.lang.String getAlgorithm() {
		return "RSA";
	}
	
	/**
	 * Rejects a key that lacks any of the five CRT components (both primes, both prime exponents
	 * and the coefficient), so the CRT getters below always have a value to return.
	 */
	RSAPrivateKey(net.belrerix.pki.algorithm.rsa.RSAPrivateKey privKey) throws PkiException {
		if(privKey.getPrime1() == null
			|| privKey.getPrime2() == null
			|| privKey.getExponent1() == null
			|| privKey.getExponent2() == null
			|| privKey.getCoefficient() == null
			) {
			throw new PkiException("not RSAPrivateCrtKey");
		}
		this.rsa = privKey;
	}
	
	/**
	 * Checks go from most to least specific. An instance of this class is unwrapped directly, a
	 * CRT key is rebuilt with all eight values, and a plain RSA key is rebuilt from its modulus
	 * and private exponent only. Any other key type, including non-RSA keys, raises
	 * InvalidKeyException.
	 */
	static net.belrerix.pki.algorithm.rsa.RSAPrivateKey GetRSAPrivateKey(PrivateKey privateKey) throws InvalidKeyException {
		if(privateKey instanceof RSAPrivateKey) {
			RSAPrivateKey sofkey = (RSAPrivateKey)privateKey;
			return sofkey.getPrivateKey();
		}else if(privateKey instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey privKey = (RSAPrivateCrtKey)privateKey;
			return new net.belrerix.pki.algorithm.rsa.RSAPrivateKey(
					privKey.getModulus(),
					privKey.getPublicExponent(),
					privKey.getPrivateExponent(),
					privKey.getPrimeP(),
					privKey.getPrimeQ(),
					privKey.getPrimeExponentP(),
					privKey.getPrimeExponentQ(),
					privKey.getCrtCoefficient());
		}else if(privateKey instanceof java.security.interfaces.RSAPrivateKey) {
			java.security.interfaces.RSAPrivateKey privKey = (java.security.interfaces.RSAPrivateKey)privateKey;
			return new net.belrerix.pki.algorithm.rsa.RSAPrivateKey(
					privKey.getModulus(),
					privKey.getPrivateExponent());
		}
		
		throw new InvalidKeyException("unsupport public key");
	}
	net.belrerix.pki.algorithm.rsa.RSAPrivateKey getPrivateKey() {
		return rsa;
	}
	
	@Override
	public java.lang.String getFormat() {
		return "PKCS#8";
	}

	@Override
	public byte[] getEncoded() {
		// The wrapped key produces this encoding, matching the PKCS#8 format reported above.
		return this.rsa.getPrivateKeyInfoEncode();
	}

	@Override
	public BigInteger getPrivateExponent() {
		return this.rsa.getPrivateExponent();
	}

	@Override
	public BigInteger getModulus() {
		return this.rsa.getModulus();
	}

	@Override
	public BigInteger getPublicExponent() {
		return this.rsa.getPublicExponent();
	}
	@Override
	public BigInteger getPrimeP() {
		return this.rsa.getPrime1();
	}
	@Override
	public BigInteger getPrimeQ() {
		return this.rsa.getPrime2();
	}
	@Override
	public BigInteger getPrimeExponentP() {
		return this.rsa.getExponent1();
	}
	@Override
	public BigInteger getPrimeExponentQ() {
		return this.rsa.getExponent2();
	}
	@Override
	public BigInteger getCrtCoefficient() {
		return this.rsa.getCoefficient();
	}

}
