/*
 * Declares checking signature signv over pt for alg against a public key, returning whether it
 * verifies.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

public interface IJWSVerify {
	public boolean verifySignature(SubjectPublicKeyInfo pubKey, String alg,byte[] pt,byte[] signv) throws PkiException;
}
