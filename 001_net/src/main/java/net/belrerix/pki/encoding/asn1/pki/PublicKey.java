/*
 * Abstract base for public keys; each subclass must produce its SubjectPublicKeyInfo form, or
 * throw PkiException.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public abstract class PublicKey
{
	/**
	 * 当前的PublicKey转换为SubjectPublicKeyInfo
	 * @return SubjectPublicKeyInfo
	 * @throws PkiException
	 */
	public abstract SubjectPublicKeyInfo toSubjectPublicKeyInfo() throws PkiException;
}
