/*
 * Adapts a device private-key decryption object to PrivateKeyDecrypter. The algorithm OID is
 * mapped to the device's numeric algorithm, and ciphertext passes through unchanged, except SM2
 * ciphertext, which is first converted by Util.decodeSM2Cipher. free releases the underlying
 * object when it is Freeable.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.IPrivateKeyDecrypt;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

public class GeneralDevicePrivateKeyDecrypter implements PrivateKeyDecrypter,Freeable{
	final private IPrivateKeyDecrypt privateKeyDecryptObj;
	public GeneralDevicePrivateKeyDecrypter(GeneralDevice device,String containerName) throws PkiException{
		// A lookup failure by container name propagates, and GeneralDeviceList turns it into a
		// null decrypter.
		privateKeyDecryptObj = device.getPrivateKeyDecryptObject(containerName);
	}
	
	public void free(){
		if(privateKeyDecryptObj instanceof Freeable)
			((Freeable )privateKeyDecryptObj).free();
	}
	
	public byte[] decrypt(AlgorithmIdentifier algorithm, byte[] cipherData, int coff, int clen) throws PkiException{
		String algOid = algorithm.getOid();
		int belrerixAlgorithm = BelrerixPublicKeyEncrypter.getBelrerixPublicKeyAlgorithm(algOid);
		// A negative mapping means the OID is unknown, so nothing reaches the device.
		if(belrerixAlgorithm<0)
			throw new PkiException("unknown public key encrypt algorithm "+algOid);
		if(belrerixAlgorithm==64){
			//SM2密文需先解码再交给设备解密
			byte[] cipher;
			// A slice is copied out first because decodeSM2Cipher takes a whole array. For
			// example, coff 4 and clen 100 copies bytes 4 to 103.
			if(coff==0 && clen==cipherData.length)
				cipher = Util.decodeSM2Cipher(cipherData);
			else{
				byte[] tmp = new byte[clen];
				System.arraycopy(cipherData, coff, tmp, 0, clen);
				cipher = Util.decodeSM2Cipher(tmp);
			}
			// The decoded cipher is passed as a whole array starting at offset 0.
			return privateKeyDecryptObj.decrypt(belrerixAlgorithm,null, cipher,0,cipher.length);
		}else
			return privateKeyDecryptObj.decrypt(belrerixAlgorithm,null, cipherData,coff,clen);
	}

}
