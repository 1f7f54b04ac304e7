/*
 * Declares one cipher call; isEnc picks encryption or decryption of pt's range under key and iv.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

public interface ICbcCipher {
	byte[] cipher(boolean isEnc,String algo,byte[] key,byte[] iv,byte[] pt,int offset,int len)throws PkiException;
}
