/*
 * Implements hash-then-sign RSA engines with PKCS #1 v1.5. Each nested subclass pairs a hash
 * object with an integer identifier, and the base class streams updates into that hash. Sign and
 * verify finish the digest and pass it, together with the identifier, to the library key's sign or
 * verify call. The init methods convert the JCE key and reset the hash, which discards any partly
 * hashed data.
 */
package net.belrerix.pki.jce.software;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SHA1;
import net.belrerix.pki.algorithm.SHA224;
import net.belrerix.pki.algorithm.SHA256;
import net.belrerix.pki.algorithm.SHA384;
import net.belrerix.pki.algorithm.SHA512;
import net.belrerix.pki.algorithm.SM3;

public class RSASignature extends SignatureSpi{
	private net.belrerix.pki.algorithm.rsa.RSAPublicKey publicKey = null;
	private net.belrerix.pki.algorithm.rsa.RSAPrivateKey privateKey = null;
	/**
	 * Passed unchanged to the library sign and verify calls; the nested subclasses set it to
	 * values from 1 to 6 alongside the matching hash object.
	 */
	private int hashAlgo = -1;
	
	private Hash hashObj;
	protected RSASignature(int hash,Hash hashObj) {
		this.hashObj = hashObj;
		this.hashAlgo = hash;
	}
	
	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		RSAPublicKey rsaKey = RSAPublicKey.GetRSAPublicKey(key);
		publicKey = rsaKey.getPublicKey();
		
		hashObj.reset();
	}

	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		privateKey = RSAPrivateKey.GetRSAPrivateKey(key);
		hashObj.reset();
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		byte[] data = new byte[1];
		data[0] = b;
		// The single byte goes through the same array-based hash update as the bulk path.
		hashObj.update(data, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
		hashObj.update(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		byte[] hbuf = hashObj.doFinal();
		// Reset right after doFinal so the next message starts from an empty digest, even if
		// signing fails below.
		hashObj.reset();
		byte[] encoded =  privateKey.rsassa_pkcs_v1_5_sign(hashAlgo, hbuf);
		if(encoded == null) {
			throw new SignatureException("sign fail");
		}

		return encoded;
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		byte[] hbuf = hashObj.doFinal();
		// As with signing, the hash is reset before the result is known, so each verify uses
		// exactly the data fed since the previous sign, verify or init.
		hashObj.reset();
		return publicKey.rsassa_pkcs1_v1_5_verify(hashAlgo, hbuf, sigBytes);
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
	
	public static final class SHA1WithRSA extends RSASignature {
		public SHA1WithRSA() {
			super(1, new SHA1());
		}
	}
	public static final class SHA224WithRSA extends RSASignature {
		public SHA224WithRSA() {
			super(2, new SHA224());
		}
	}
	public static final class SHA256WithRSA extends RSASignature {
		public SHA256WithRSA() {
			super(3, new SHA256());
		}
	}
	public static final class SHA384WithRSA extends RSASignature {
		public SHA384WithRSA() {
			super(4, new SHA384());
		}
	}
	public static final class SHA512WithRSA extends RSASignature {
		public SHA512WithRSA() {
			super(5, new SHA512());
		}
	}
	public static final class SM3WithRSA extends RSASignature {
		public SM3WithRSA() {
			super(6, new SM3());
		}
	}
}
