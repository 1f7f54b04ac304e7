/*
 * Declares encrypting a plaintext range for alg under the recipient public key passed as
 * SubjectPublicKeyInfo.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

public interface IJWEPublicKeyEncrypter {
	public byte[] encrypt(SubjectPublicKeyInfo pub,String alg,byte[] pt,int offset,int len) throws PkiException;
}
