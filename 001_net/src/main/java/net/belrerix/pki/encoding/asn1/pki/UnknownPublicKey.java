/*
 * Wraps a public key of unrecognized algorithm as its SubjectPublicKeyInfo and returns that same
 * object when asked.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**未知算法类型的公钥
 *
 */
public final class UnknownPublicKey extends PublicKey {
	private SubjectPublicKeyInfo pubkey;

	public UnknownPublicKey(SubjectPublicKeyInfo pubkey) {
		this.pubkey = pubkey;
	}

	@Override
	public SubjectPublicKeyInfo toSubjectPublicKeyInfo() throws PkiException {
		return this.pubkey;
	}
}
