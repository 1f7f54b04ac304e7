/*
 * Encrypts a whole byte array in one call, with no offset or length parameters.
 */
package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

public interface IPublicKeyEncrypt {
	public byte[] encrypt(byte[] input) throws PkiException;
}
