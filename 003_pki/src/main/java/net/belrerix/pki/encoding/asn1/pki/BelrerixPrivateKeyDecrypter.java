package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RSAOAEPParam;
import net.belrerix.pki.Util;

/**
 * Decrypts with a private copy of the key pair; the caller keeps ownership of the one passed in,
 * and this object must be freed.
 */
public final class BelrerixPrivateKeyDecrypter 
implements PrivateKeyDecrypter,Freeable{
	private KeyPair keypair;
	
	public BelrerixPrivateKeyDecrypter(KeyPair keypair) throws PkiException{
		// dup may return null, which is reported as failure instead of surfacing later as a
		// NullPointerException.
		this.keypair = keypair.dup();
		if(this.keypair == null){
			throw new PkiException("keypair dup fail");
		}
	}
	
	@Override
	public byte[] decrypt(AlgorithmIdentifier encAlgo, byte[] cipher, int offset,
			int len) throws PkiException {
		String encAlgoOid = encAlgo.getOid();
		
		int algo = BelrerixPublicKeyEncrypter.getBelrerixPublicKeyAlgorithm(encAlgoOid);
		if(algo < 0){
			throw new PkiException("unknown public key encrypt algorithm "+encAlgoOid);
		}
		
		// Only the SM2 path changes the input: the encoded ciphertext is decoded to the form the
		// key pair expects, mirroring the encode step in BelrerixPublicKeyEncrypter.
		if(algo == 64){
			// SM2: decode the cipher before handing it to the key pair
			byte[] newcipher;
			// When the slice covers the whole array, no copy is made; otherwise exactly len bytes
			// from offset are copied first.
			if(offset == 0 && len == cipher.length){
				newcipher = Util.decodeSM2Cipher(cipher);
			}
			else{
				newcipher = new byte[len];
				System.arraycopy(cipher, offset, newcipher, 0, len);
				newcipher = Util.decodeSM2Cipher(newcipher);
			}
			return keypair.decrypt(algo,newcipher);
		}
		else if(algo == 32){
			RSAOAEPParam param;
			
			param = BelrerixPublicKeyEncrypter.toRSAOAEPParam(encAlgo);
			
			return keypair.rsaOaepDecrypt(param, cipher, offset, len);
		}
		
		return keypair.decrypt(algo,cipher,offset,len);
	}

	@Override
	public void free() {
		keypair.free();
	}
	
}
