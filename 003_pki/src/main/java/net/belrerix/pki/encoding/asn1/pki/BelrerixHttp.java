/*
 * Sends HTTP GET and POST requests through one HttpUtil and returns the body only for status
 * 200–299. Any other status becomes a PkiException. The response content type is read from the
 * same HttpUtil, so it reflects the latest request.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.IOException;

import net.belrerix.pki.HttpUtil;
import net.belrerix.pki.PkiException;

/**
 * 基于netca接口实现的http操作
 *
 */
public final class BelrerixHttp implements IHttp{
	private HttpUtil http = new HttpUtil();
	
	@Override
	public byte[] postData(final String httpUrl,final String reqContentType,final byte[] req,int off,int len) throws PkiException,IOException {
		// The request content type is sent as one raw header line.
		String contentType = "Content-Type:" + reqContentType;
		byte[] data = http.post(httpUrl, new String[]{contentType}, req, off,len);
		int statusCode = http.getStatusCode();
		if(statusCode >= 200 && statusCode < 300)
			return data;
		
		throw new PkiException("http post fail,http status:" + statusCode);
	}
	
	@Override
	public byte[] getData(final String httpUrl) throws PkiException,IOException {
		byte[] data = http.get(httpUrl);
		int statusCode = http.getStatusCode();
		if(statusCode >= 200 && statusCode < 300)
			return data;
		
		throw new PkiException("http get fail,http status:" + statusCode);
	}
	
	@Override
	public String getRespContentType() throws PkiException{
		return http.getContentType();
	}
}
