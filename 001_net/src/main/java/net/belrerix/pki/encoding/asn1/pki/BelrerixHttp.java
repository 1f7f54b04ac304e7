/*
 * Sends POST and GET requests through one HttpUtil instance and returns the response body only
 * when the status is 2xx; any other status becomes a PkiException. After each request the status
 * code, and the content type in getRespContentType, are read back from that same HttpUtil.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.IOException;

import net.belrerix.pki.HttpUtil;
import net.belrerix.pki.PkiException;

public final class BelrerixHttp implements IHttp{
	private HttpUtil http = new HttpUtil();
	@Override
	public byte[] postData(String url, String contentType, byte[] data,
			int offset, int len) throws PkiException, IOException{
		// The header goes in as one "Name:value" string, e.g. contentType "application/json" gives
		// "Content-Type:application/json".
		byte[] resp = http.post(url, new String[]{"Content-Type:" + contentType}, data, offset, len);
		int code = http.getStatusCode();
		// Accepts 200 to 299, so 204 returns its body but 304 throws.
		if (code < 200 || code >= 300)
		{
			throw new PkiException("http post fail,http status:" + code);
		}
		return resp;
	}

	@Override
	public byte[] getData(String url) throws PkiException, IOException
	{
		byte[] resp = http.get(url);
		int code = http.getStatusCode();
		if (code < 200 || code >= 300)
		{
			throw new PkiException("http get fail,http status:" + code);
		}
		return resp;
	}
	
	@Override
	public String getRespContentType() throws PkiException{
		return http.getContentType();
	}

}
