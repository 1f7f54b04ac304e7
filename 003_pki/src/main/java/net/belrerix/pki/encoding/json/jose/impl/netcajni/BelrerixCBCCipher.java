/*
 * Performs the CBC encryption or decryption step for the CBC-plus-HMAC content algorithms. It
 * turns the JOSE name and IV into an AlgorithmIdentifier and hands the work to a native symmetric
 * encrypter. Each call builds and frees its own encrypter, so instances keep no state between
 * calls.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.BelrerixSymEncrypter;
import net.belrerix.pki.encoding.json.jose.ICbcCipher;

public class BelrerixCBCCipher implements ICbcCipher {

	@Override
	public byte[] cipher(boolean enc,String algo, byte[] key, byte[] iv,byte[] data, int offset, int length)
			throws PkiException {
		AlgorithmIdentifier algoId = createAlgo(algo,iv);
		BelrerixSymEncrypter encrypter = new BelrerixSymEncrypter();
		try{
			return encrypter.cipher(enc, key, algoId, data, offset, length);
		}finally {
			// Frees the native encrypter even when cipher throws.
			encrypter.free();
		}
	}
	private AlgorithmIdentifier createAlgo(String algo,byte[] iv) throws PkiException {
		// The IV becomes the OctetString parameter of the identifier, so the same IV must be given
		// for encrypt and decrypt.
		if (algo.equals("A128CBC-HS256")) 
		{
			return new AlgorithmIdentifier("2.16.840.1.101.3.4.1.2",new OctetString(iv));
		}else if (algo.equals("A192CBC-HS384")) 
		{
			return new AlgorithmIdentifier("2.16.840.1.101.3.4.1.22",new OctetString(iv));
		}else if(algo.equals("A256CBC-HS512"))
		{
			return new AlgorithmIdentifier("2.16.840.1.101.3.4.1.42",new OctetString(iv));
		}else if(algo.equals("SM4CBC-HSM3"))
		{
			return new AlgorithmIdentifier("1.3.6.1.4.1.18760.8.3",new OctetString(iv));
		}
		// Any other name, GCM ones included, is rejected before an encrypter is created.
		throw new PkiException("unsupport algo");
	}

}
