package net.belrerix.pki.encoding.asn1.pki;

import java.io.IOException;

import net.belrerix.pki.PkiException;

/**
 * HTTP transport for OCSP, timestamp, SCVP and CRL or certificate downloads.
 */
public interface IHttp {

	byte[] postData(String url, String contentType, byte[] data, int offset, int length)
			throws PkiException, IOException;

	byte[] getData(String url) throws PkiException, IOException;

	String getRespContentType() throws PkiException;
}
