/*
 * Signature engine for input that is already a digest: update bytes are only buffered, and the
 * whole buffer goes as-is to ECCKeyPair.ECDSASignHash or ECCPublicKey.ECDSAVerifyHash. The init
 * methods set the key and empty the buffer; sign and verify read the buffer and empty it, so each
 * call starts with a new input.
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

public class ECDSASignHash extends SignatureSpi{
	/**
	 * Holds everything fed by update since the last init, sign or verify; its content is used as
	 * the hash value.
	 */
	private ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	private ECCPublicKey publicKey=null;
	private ECCKeyPair privateKey=null;
	private JCESecureRandomGenerator randomObj=null;

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		try {
			this.publicKey=ECPublicKey.GetECCPublicKey(key);
		} catch (PkiException e) {
			throw new InvalidKeyException("bad public key", e);
		}
		this.outStream.reset();
	}

	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		engineInitSign(key, null);
	}

	@Override
	protected void engineInitSign(PrivateKey key, SecureRandom random)
			throws InvalidKeyException {
		// A given SecureRandom replaces the stored one; without it an existing generator is kept
		// or a default one is created once.
		if(random!=null) this.randomObj=new JCESecureRandomGenerator(random);
		else
	        if((this.randomObj)==null) this.randomObj=JCESecureRandomGenerator.getInstance();
		
		this.privateKey=ECPrivateKey.GetECPrivateKey(key);
		this.outStream.reset();
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		this.outStream.write(b);

	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
		this.outStream.write(b, off, len);

	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		// No hashing is done here: the buffered bytes are passed as the digest, so the caller must
		// supply a digest.
		byte[] data=this.outStream.toByteArray();
		this.outStream.reset();
		ECCSignature sig=this.privateKey.ECDSASignHash(data,this.randomObj);
		if(sig==null)
			throw new SignatureException("sign fail");
		
		byte[] sigvalue=sig.encode();
		if(sigvalue==null)
			throw new SignatureException("encode signature fail");
		
		return sigvalue;
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		ECCSignature sig=ECCSignature.parse(sigBytes);
		// The buffer is cleared on this early exit too, so leftover input does not leak into the
		// next verification.
		if(sig==null) {
			this.outStream.reset();
			return false;
		}
		
		byte[] data=this.outStream.toByteArray();
		this.outStream.reset();
		return this.publicKey.ECDSAVerifyHash(data, sig);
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
