package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * Decrypts with a duplicate of the given key pair, so the caller may free its own; free() releases
 * only the duplicate.
 */
public final class BelrerixPrivateKeyDecrypter implements PrivateKeyDecrypter, Freeable {

	private KeyPair keypair;
	
	public BelrerixPrivateKeyDecrypter(KeyPair keypair) throws PkiException {
		this.keypair = keypair.dup();
		if(this.keypair == null) {
			throw new PkiException("keypair dup fail");
		}
	}

	public byte[] decrypt(
		AlgorithmIdentifier algo,
		byte[] data, 
		int offset, 
		int length
		) throws PkiException {
		String encAlgoOid = algo.getOid();
		int algoId = BelrerixPublicKeyEncrypter.getBelrerixPublicKeyAlgorithm(encAlgoOid);
		if(algoId < 0) {
			throw new PkiException("unknown public key encrypt algorithm " + encAlgoOid);
		}
		// SM2 ciphertext arrives in its encoded form and is decoded before the key pair sees it,
		// the reverse of BelrerixPublicKeyEncrypter.
		if(algoId == 64) { //sm2
			byte[] cipher;
			// A range covering the whole array is decoded without a copy.
			if(offset==0 && length==data.length) {
				cipher = Util.decodeSM2Cipher(data);
			}
			else {
				// copy out the given range before decoding
				byte[] c = new byte[length];
				System.arraycopy(data, offset, c, 0, length);
				cipher = Util.decodeSM2Cipher(c);
			}
			return this.keypair.decrypt(algoId, cipher);
		}
		else {
			return this.keypair.decrypt(algoId, data, offset, length);
		}
	}

	public void free() {
		this.keypair.free();
	}

}
