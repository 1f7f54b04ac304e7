/*
 * Signs the length bytes of data starting at offset, using the algorithm named by sigAlg.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public interface Signable
{
	public byte[] sign( AlgorithmIdentifier sigAlg, byte[] data, int offset, int length ) throws PkiException;

}
