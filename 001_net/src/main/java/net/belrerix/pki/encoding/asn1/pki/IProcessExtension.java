package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Handles a certificate extension during path validation.
 */
public interface IProcessExtension {

	boolean canProcess(String oid);

	void process(Extension ext, X509Certificate[] certs, int certIndex) throws PkiException;
}
