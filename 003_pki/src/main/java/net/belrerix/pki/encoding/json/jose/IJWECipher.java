/*
 * Declares content encryption and decryption with additional authenticated data; getTag takes no
 * input, so it reports the tag left by a prior encrypt, which decrypt later takes back.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

public interface IJWECipher {
	public byte[] encrypt(String enc,byte[] cek,byte[] iv,byte[] aad,byte[] pt,int offset,int len) throws PkiException;
	public byte[] getTag() throws PkiException ;
	public byte[] decrypt(String enc,byte[] cek,byte[] iv,byte[] aad,byte[] ct,int offset,int len,byte[] tag)throws PkiException ;
}
