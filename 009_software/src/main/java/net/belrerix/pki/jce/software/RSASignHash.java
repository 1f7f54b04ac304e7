/*
 * Provides an RSA signature engine that does no hashing of its own. Bytes fed through update are
 * buffered whole and passed unchanged to the library key's PKCS #1 v1.5 sign or verify call.
 * Either init method converts the key through the key classes' helpers and starts a fresh buffer,
 * so an init must come before any update.
 */
package net.belrerix.pki.jce.software;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class RSASignHash extends SignatureSpi{
	private net.belrerix.pki.algorithm.rsa.RSAPublicKey publicKey = null;
	private net.belrerix.pki.algorithm.rsa.RSAPrivateKey privateKey = null;
	/**
	 * Each init creates this buffer, and every sign or verify clears it, so one instance can be
	 * reused for several messages.
	 */
	private ByteArrayOutputStream outStream;
	
	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		RSAPublicKey rsaKey = RSAPublicKey.GetRSAPublicKey(key);
		publicKey = rsaKey.getPublicKey();
		
		outStream = new ByteArrayOutputStream();
	}

	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		privateKey = RSAPrivateKey.GetRSAPrivateKey(key);
		
		outStream = new ByteArrayOutputStream();
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		outStream.write(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
		outStream.write(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		// The buffer is reset before the null check, so a failed sign still discards the data that
		// was fed in.
		byte[] encoded =  privateKey.rsassa_pkcs_v1_5_sign(outStream.toByteArray());
		outStream.reset();
		if(encoded == null) {
			throw new SignatureException("sign fail");
		}
		return encoded;
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		// Verification reads the buffer and then clears it; further updates start new data.
		byte[] data = outStream.toByteArray();
		outStream.reset();
		return publicKey.rsassa_pkcs1_v1_5_verify(data, sigBytes);
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		// not support parameter
		throw new InvalidParameterException("Parameter not supported");
	}

	@Override
	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		// not support parameter
		throw new InvalidParameterException("Parameter not supported");
	}

}
