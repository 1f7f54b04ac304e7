/*
 * Decrypts a whole byte array; unlike most interfaces here, it takes no offset or length.
 */
package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

public interface IPrivateKeyDecrypt {
	public byte[] decrypt(byte[] input) throws PkiException;
}
