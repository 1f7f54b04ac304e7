/*
 * Provides an SM2 signature engine that buffers all input and passes the bytes unchanged to the
 * library's SM2 hash-sign or hash-verify calls, so it does no digesting itself. Init checks that
 * the key is an SM2 key and starts a new buffer. Sign encodes the resulting signature, and verify
 * parses the encoded signature before checking it. The buffer is cleared after every sign and
 * verify, so one instance can handle several messages.
 */
package net.belrerix.pki.jce.software;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;

public class SM2SignHash extends SignatureSpi {
	private ECCPublicKey sm2PublicKey;
	private ECCKeyPair sm2PrivateKey;

	/**
	 * Kept across sign inits: a later init without a random source reuses the earlier generator
	 * instead of replacing it.
	 */
	private JCESecureRandomGenerator randomObj = null;
	private ByteArrayOutputStream outStream;
	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		try {
			this.sm2PublicKey = ECPublicKey.GetECCPublicKey(key);
		} catch (PkiException e) {
			throw new InvalidKeyException(e);
		}
		if(!this.sm2PublicKey.isSM2()) {
			throw new InvalidKeyException("not sm2 public key");
		}
		this.outStream = new ByteArrayOutputStream();
	}
	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		engineInitSign(key, null);
	}
	/**
	 * The random source is set up before the key check, so even a rejected key leaves randomObj
	 * set.
	 */
	@Override
	protected void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
		if(random != null) {
			randomObj = new JCESecureRandomGenerator(random);
		}else if(randomObj  == null){
			randomObj = JCESecureRandomGenerator.getInstance();
		}
		
		this.sm2PrivateKey = ECPrivateKey.GetECPrivateKey(key);
		if(!this.sm2PrivateKey.isSM2()) {
			throw new InvalidKeyException("not sm2 private key");
		}
		this.outStream = new ByteArrayOutputStream();
	}
	@Override
	protected void engineUpdate(byte input) throws SignatureException {
		outStream.write(input);
	}
	@Override
	protected void engineUpdate(byte[] input, int inputOffset, int inputLen)
			throws SignatureException {
		outStream.write(input, inputOffset, inputLen);
	}
	@Override
	protected byte[] engineSign() throws SignatureException {
		byte[] input = this.outStream.toByteArray();
		// Reset before signing, so a failed sign still discards the buffered data.
		this.outStream.reset();
		ECCSignature signature = this.sm2PrivateKey.SM2SignHash(input, this.randomObj);
		if(signature == null) {
			throw new SignatureException("sign fail");
		}
		byte[] encoded = signature.encode();
		if(encoded == null) {
			throw new SignatureException("encode signature fail");
		}
		
		return encoded;
	}
	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		// A signature that fails to parse counts as a failed verification: the method returns
		// false instead of throwing, and the buffer is still cleared for the next message.
		ECCSignature signature = ECCSignature.parse(sigBytes);
		if(signature == null) {
			this.outStream.reset();
			return false;
		}
		
		byte[] input = this.outStream.toByteArray();
		this.outStream.reset();
		return this.sm2PublicKey.SM2VerifyHash(input, signature);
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
