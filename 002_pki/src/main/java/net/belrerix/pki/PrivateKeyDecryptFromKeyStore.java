/*
 * Decrypts with a JCA PrivateKey. It maps the library's algorithm code to a Cipher transformation,
 * initialises that Cipher in decrypt mode and decrypts the given slice. SM2 ciphertext is first
 * re-encoded through Util.encodeSM2Cipher. All checked JCA exceptions are wrapped in PkiException.
 */
package net.belrerix.pki;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class PrivateKeyDecryptFromKeyStore implements IPrivateKeyDecrypt {

	private PrivateKey privateKey;
	
	PrivateKeyDecryptFromKeyStore(PrivateKey privateKey){
		this.privateKey=privateKey;
	}
	
	/**
	 * param is not used by this key store implementation.
	 */
	public byte[] decrypt(int alg,Object param,byte[] cipher,int offset,int length) throws PkiException {
		String algName=getDecryptAlgorithmName(alg);
		if(algName==null){
			throw new PkiException("unsupport decrypt algorithm "+alg);
		}
		
		try{
			// "SM2" resolves only if an installed provider supports it; otherwise the
			// NoSuchAlgorithmException is wrapped below.
			javax.crypto.Cipher cobj=javax.crypto.Cipher.getInstance(algName);
			cobj.init(javax.crypto.Cipher.DECRYPT_MODE, privateKey);
			if(alg==KeyPair.SM2_ENC){
				// Copies out just the offset/length slice because encodeSM2Cipher takes a whole
				// array.
				byte[] cipherPart=new byte[length];
				System.arraycopy(cipher, offset, cipherPart, 0, length);
				byte[] cipher2=Util.encodeSM2Cipher(cipherPart);
				return cobj.doFinal(cipher2);
			}
			return cobj.doFinal(cipher,offset,length);
		}catch (NoSuchAlgorithmException e) {
			throw new PkiException(e);
		} catch (NoSuchPaddingException e) {
			throw new PkiException(e);
		} catch (InvalidKeyException e) {
			throw new PkiException(e);
		} catch (IllegalBlockSizeException e) {
			throw new PkiException(e);
		} catch (BadPaddingException e) {
			throw new PkiException(e);
		}
	}

	/**
	 * Only these three codes are supported; any other code returns null, which decrypt turns into
	 * an "unsupport decrypt algorithm" error.
	 */
	private String getDecryptAlgorithmName(int alg){
		if(alg==KeyPair.RSA_PKCS1_V1_5_ENC){
			return "RSA/ECB/PKCS1PADDING";
		}
		
		if(alg==KeyPair.RSA_RAW_ENC){
			return "RSA/ECB/NOPADDING";
		}
		
		if(alg==KeyPair.SM2_ENC){
			return "SM2";
		}
		
		return null;
	}
}
