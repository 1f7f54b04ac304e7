/*
 * Declares ephemeral ECC key agreement: generate a temporary pair and publish its public key, then
 * derive the shared secret from the peer's key.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

public interface IJWEKeyAgreement {
	public SubjectPublicKeyInfo generateTempEccKeyPair(String alg) throws PkiException;
	public byte[] ecdhkeyAgreement(SubjectPublicKeyInfo otherPubSpki) throws PkiException;
}
