/*
 * Wraps a library RSA public key as a JCE RSAPublicKey that reports X.509 encoding and delegates
 * modulus, exponent and encoding to the wrapped object. GetRSAPublicKey turns any JCE RSA public
 * key into this type, so the signature engines can call getPublicKey to reach the library key.
 */
package net.belrerix.pki.jce.software;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;

public class RSAPublicKey implements java.security.interfaces.RSAPublicKey{
	private static final long serialVersionUID = -4539502496272325305L;
	private net.belrerix.pki.algorithm.rsa.RSAPublicKey rsa;

	RSAPublicKey(net.belrerix.pki.algorithm.rsa.RSAPublicKey pubKey) {
		this.rsa = pubKey;
	}
	
	RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		this(new net.belrerix.pki.algorithm.rsa.RSAPublicKey(modulus, publicExponent));
	}
	
	/**
	 * An instance of this class is returned unchanged. Any other RSAPublicKey is rebuilt from its
	 * modulus and public exponent, and other key types raise InvalidKeyException.
	 */
	static RSAPublicKey GetRSAPublicKey(PublicKey publicKey) throws InvalidKeyException {
		if(publicKey instanceof RSAPublicKey) {
			return (RSAPublicKey)publicKey;
		}else if(publicKey instanceof java.security.interfaces.RSAPublicKey) {
			java.security.interfaces.RSAPublicKey pubKey = (java.security.interfaces.RSAPublicKey)publicKey;
			return new RSAPublicKey(new net.belrerix.pki.algorithm.rsa.RSAPublicKey(pubKey.getModulus(),
				pubKey.getPublicExponent()));
		}
		throw new InvalidKeyException("unsupport public key");
	}
	
	@Override
	public java.lang.String getAlgorithm() {
		return "RSA";
	}

	@Override
	public java.lang.String getFormat() {
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		return this.rsa.getSubjectPublicKeyInfoEncode();
	}

	@Override
	public BigInteger getModulus() {
		return this.rsa.getModulus();
	}

	@Override
	public BigInteger getPublicExponent() {
		return this.rsa.getPublicExponent();
	}
	
	net.belrerix.pki.algorithm.rsa.RSAPublicKey getPublicKey() {
		return this.rsa;
	}
}
