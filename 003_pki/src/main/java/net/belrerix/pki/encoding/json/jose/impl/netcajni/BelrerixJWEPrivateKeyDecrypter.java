/*
 * Decrypts with the private half of a held key pair, either by AlgorithmIdentifier or by JOSE
 * key-management name. The name form handles the two RSA-OAEP variants directly with OAEP
 * parameters. It turns RSA1_5 and SM2_3 into OIDs and routes them through the identifier form,
 * which resolves each OID to a native algorithm id through the public key encrypter class. The key
 * pair is duplicated at construction and released by free.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RSAOAEPParam;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyDecrypter;
import net.belrerix.pki.encoding.json.jose.IJWEPrivateKeyDecrypter;

public class BelrerixJWEPrivateKeyDecrypter implements PrivateKeyDecrypter,Freeable,IJWEPrivateKeyDecrypter{

	private KeyPair keypair;
	
	public BelrerixJWEPrivateKeyDecrypter(KeyPair keypair) throws PkiException {
		// The instance keeps the result of dup, which free later releases, instead of holding the
		// caller's key pair.
		this.keypair = keypair.dup();
		if(this.keypair == null)
		{
			throw new PkiException("keypair dup fail");
		}
	}
	@Override
	public byte[] decrypt(AlgorithmIdentifier algo,byte[] data, int offset, int length) throws PkiException {
		String encAlgoOid = algo.getOid();
		int algoId = BelrerixJWEPublicKeyEncrypter.getBelrerixPublicKeyAlgorithm(encAlgoOid);
		// A negative id means the OID has no native mapping.
		if (algoId < 0)
			throw new PkiException("unknown public key encrypt algorithm " + encAlgoOid);
		// SM2 ciphertext must be decoded before the native decryption
		if (algoId == 64)
		{
			byte[] sm2Cipher;
			// When the range covers the whole array, the array is decoded directly. Otherwise the
			// range is copied out first, since decodeSM2Cipher takes a whole array.
			if(offset == 0 && length == data.length)
			{
				sm2Cipher = Util.decodeSM2Cipher(data);
			}
			else{
				byte[] cipher = new byte[length];
				System.arraycopy(data, offset, cipher, 0, length);
				sm2Cipher = Util.decodeSM2Cipher(cipher);
			}
			return keypair.decrypt(algoId, sm2Cipher);
		}
		return keypair.decrypt(algoId, data, offset, length);
	}
	public void free(){
		keypair.free();
	}
	@Override
	public byte[] decrypt(String algoName, byte[] data, int offset, int length) throws PkiException {
		// RSA-OAEP passes hash id 8192 (SHA1) and RSA-OAEP-256 16384 (SHA256), as the encrypter does.
		int BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA1 = 1;
		int BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA256 = 3;
		if(algoName.equals("RSA-OAEP")){
			// Both OAEP variants use an empty label.
			byte[] emptyLabel = new byte[0];
			RSAOAEPParam param = new RSAOAEPParam(8192, BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA1, emptyLabel);
			return keypair.rsaOaepDecrypt(param,data, offset, length);
		}
		else if(algoName.equals("RSA-OAEP-256")){
			byte[] emptyLabel = new byte[0];
			RSAOAEPParam param = new RSAOAEPParam(16384, BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA256, emptyLabel);
			return keypair.rsaOaepDecrypt(param,data, offset, length);
		}
		else{
			AlgorithmIdentifier algo;
			
			if(algoName.equals("RSA1_5")) algo = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.1.1");
			else if(algoName.equals("SM2_3")) algo = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.156.10197.1.301.3");
			else throw new PkiException("no support PublicKeyEncrypt algo"+algoName);
			
			// RSA1_5 and SM2_3 reuse the identifier path, so SM2 data gets the same decoding step
			// there.
			return decrypt(algo, data, offset, length);
		}
	}

}
