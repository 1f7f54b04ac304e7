/*
 * Sends HTTP or HTTPS requests through HttpURLConnection and returns the response body as bytes.
 * postData and getData each check the URL scheme, open and send the request, then pass the
 * connection to getDataFromResponse. That method checks the status, reads the body and records the
 * response Content-Type in the field that getRespContentType reports.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.belrerix.pki.PkiException;

/**
 * 简单的HTTP实现,多数情况下够用
 * 
 */
public final class SimpleHttp implements IHttp {

	/**
	 * Set only when a body is returned. After a failed call it still holds the Content-Type of the
	 * last successful call, or null if there has been none.
	 */
	private String respContentType = null;
	
	static boolean isHttp(String url)
	{
		if (url.regionMatches(true, 0, "http://", 0, 7))
			return true;
		if (url.regionMatches(true, 0, "https://", 0, 8))
			return true;
		return false;
	}
	
	@Override
	public byte[] postData(String httpUrl,String reqContentType,byte[] req,int offset,int length) throws PkiException, IOException {
		if (!isHttp(httpUrl))
			throw new PkiException("not http url:" + httpUrl);
		URL	url = new URL(httpUrl);
	    HttpURLConnection h = (HttpURLConnection)url.openConnection();
	    h.setRequestMethod("POST");
	    if (reqContentType!=null)
	    	h.setRequestProperty( "Content-Type",reqContentType);
	    // The declared length is the length argument, which matches exactly the bytes later
	    // written from req starting at offset.
	    h.setRequestProperty( "Content-Length",new Integer(length).toString());
	    h.setDoOutput(true);
	    h.connect();
	    OutputStream osw = h.getOutputStream();
	    BufferedOutputStream bouts = new BufferedOutputStream(osw);
	    bouts.write(req,offset,length);
	    bouts.flush();
	    // The request body is written and its stream closed before getDataFromResponse reads the
	    // response code.
	    osw.close();
	    return getDataFromResponse(h);
	}
	
	@Override
	public String getRespContentType()throws PkiException
	{
		return respContentType;
	}

	@Override
	public byte[] getData(String httpUrl) throws PkiException, IOException {
		if (!isHttp(httpUrl))
			throw new PkiException("not http url:" + httpUrl);
		URL	url = new URL(httpUrl);
	    HttpURLConnection h = (HttpURLConnection)url.openConnection();
	    h.setRequestMethod("GET");
	    h.setDoOutput(true);
	    h.connect();
	    return getDataFromResponse(h);
	}
	
	private byte[] getDataFromResponse(HttpURLConnection h) throws PkiException, IOException {
	    int status = h.getResponseCode();// waiting for 200
	    int returnCode = h.getResponseCode();
		if ((returnCode<200)||(returnCode>299)) {
	      h.disconnect();
	      throw new PkiException("bad resp status "+status);
	    }
	    String contentType=h.getHeaderField( "Content-Type");
	    String nLenStr=h.getHeaderField( "Content-Length");
	    int nLen;
	    if (nLenStr==null){
	    	// no Content-Length: read until end of stream
	    	ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	        BufferedInputStream bis = new BufferedInputStream(h.getInputStream());
	        int ic = 0;
	        while(-1!=(ic=bis.read())) { //if has data
	          outStream.write(ic);
	        }
	        h.disconnect();
	        respContentType=contentType;
	        return outStream.toByteArray();
	    }

	    // With a Content-Length, at most nLen bytes are read, and a stream that ends early gives a
	    // shorter array: a header of 5 with 3 bytes sent yields 3 bytes. A non-numeric value
	    // throws NumberFormatException.
	    nLen = Integer.parseInt(nLenStr.trim());
	    if (nLen<0){
	    	h.disconnect();
	    	throw new PkiException("bad Content-Length "+nLenStr);
	    }
	    if (nLen==0){
	    	h.disconnect();
	    	respContentType=contentType;
	    	return new byte[0];
	    }
	    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    int i = 0;
	    BufferedInputStream bis = new BufferedInputStream(h.getInputStream());
	    int ic = 0;
	    while(i<nLen && -1!=(ic=bis.read())) { //if has data
	      outStream.write(ic);
	      i++;
	    }
	    bis.close();
	    h.disconnect();
	    respContentType=contentType;
	    return outStream.toByteArray();
	}

}
