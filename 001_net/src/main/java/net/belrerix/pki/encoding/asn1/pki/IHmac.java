package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * HMAC with the hash named by its OID.
 */
public interface IHmac {

	byte[] hmac(String hashOid, byte[] key, byte[] data, int offset, int length) throws PkiException;
}
