/*
 * Declares a single boolean check of a signature against a public key, an algorithm identifier and
 * a slice of message bytes.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public interface Verifible {
	public boolean verify(
		  PublicKey pk,
		  AlgorithmIdentifier algo,
		  byte[]message,
		  int off,
		  int len,
		  byte[]sig) throws PkiException;
}
