/*
 * Sends HTTP GET and POST requests through native methods. Each Java entry point encodes the URL
 * and every request-property string as UTF-8 byte arrays and hands them, with any body range, to
 * httpGet or httpPost, then returns the response body bytes. The static setters choose the native
 * HTTP implementation by class name, whether HTTPS server certificates are checked, and the
 * timeout, and they act process-wide rather than per instance. Each instance keeps statusCode and
 * contentType, which getStatusCode and getContentType read back, the latter decoding UTF-8.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;

/**
 * 发送Http请求\n
 * 得到交易结果后可以调用getStatusCode得到状态码，如果状态码是200，表示请求处理成功。\n
 * 调用getContentType得到MIME类型(比如application/x-www-form-urlencoded)\n
 * 可以调用静态方法setHttpImplement设置Http实现\n
 */
public final class HttpUtil {
static{Util.loadJNI();}
private final Logger logger=LoggerFactory.getLogger(HttpUtil.class);
private static native void setHttpImplement(byte[] className);
private native byte[] httpGet(byte[] url,byte[][] reqProp);
private native byte[] httpPost(byte[] url,byte[][] reqProp,byte[] requestMsg,int offset,int len);
/**
 * Java's default of 0 applies until something assigns it.
 */
private int statusCode;
/**
 * Raw bytes of the response content type; when it is null, getContentType returns null.
 */
private byte[] contentType;
/**
 * 设置Http实现\n
 * 此方法一旦设置，则对整个应用程序生效\n
 * @param className 要设置的Http实现类名
 */
public static void setHttpImplement(String className)throws PkiException{
	// A local logger is needed because a static method cannot reach the instance logger field.
	Logger logger=LoggerFactory.getLogger(HttpUtil.class);
	logger.debug("Enter setHttpImplement(String name),name={}",className);
	byte[] clsName;
	try{
		// A null className throws NullPointerException here; every JVM supports UTF-8, so the
		// catch is not expected to run.
		clsName=className.getBytes("UTF-8");
	}catch(UnsupportedEncodingException e){
		logger.error("utf-8 encode fail",e);
		logger.debug("Leave setHttpImplement(String name) fail");
		throw new PkiException("utf-8 encode fail",e);
	}
	setHttpImplement(clsName);
	logger.debug("Leave setHttpImplement(String name)");
}
/**
 * 针对https，设置是否验证服务器证书
 * @param flag 0--不验证 非0--验证
 * @throws PkiException 如果调用失败则抛出PkiException异常
 */
public static native void setHttpsVerifyFlag(int flag) throws PkiException;

/**
 * 设置HTTP连接和数据传输的超时时长<hr/>
 * @param t time(s)
 * @throws PkiException 如果调用失败则抛出PkiException异常
 */
public static native void setTimeout(int t) throws PkiException;

/**
 * 向url发送GET请求\n
 * @param url 请求的url
 * @param reqProperty 请求的附加属性
 * @return HTTP响应体
 */
public byte[] get(String url,String[] reqProperty)throws PkiException{
	logger.debug("Enter get(String url,String[] headers),url={}",url);
	byte[] urlData=null;
	byte[][] byteHeaders=null;
	try{
		urlData=url.getBytes("UTF-8");
		// A null reqProperty sends null rather than an empty array to native code; each element is
		// encoded on its own, and a null element throws NullPointerException.
		if(reqProperty!=null){
			int len=reqProperty.length;
			byteHeaders=new byte[len][];
			for(int i=0;i<len;i++){byteHeaders[i]=reqProperty[i].getBytes("UTF-8");}
		}
	}catch(UnsupportedEncodingException e){
		logger.error("utf-8 encode fail",e);
		logger.debug("Leave get(String url,String[] headers) fail");
		throw new PkiException("utf-8 encode fail",e);
	}
	// All encoding finishes before this call, so an encoding failure never starts a request.
	byte[] res=httpGet(urlData,byteHeaders);
	logger.debug("Leave get(String url,String[] headers)");
	return res;
}
/**
 * 向url发送GET请求\n
 * @param url 请求的url
 * @return HTTP响应体
 */
public byte[] get(String url)throws PkiException{
	return get(url,null);
}

/**
 * 向url发送POST请求\n
 * @param url 请求的url
 * @param reqProperty 请求的附加属性
 * @param requestMsg 请求的消息体
 * @param offset 表示requestMsg中消息体起始位置的偏移量
 * @param len 表示消息的长度
 * @return 响应包体
 */
public byte[] post(String url,String[] reqProperty,byte[] requestMsg,int offset,int len)throws PkiException{
	logger.debug("Enter post(String url,String[] headers,byte[]data,int offset,int length),url={},offset={},length={}",new Object[]{url,new Integer(offset),new Integer(len)});
	byte[] urlData=null;
	byte[][] byteHeaders=null;
	try{
		urlData=url.getBytes("UTF-8");
		if(reqProperty!=null){
			int count=reqProperty.length;
			byteHeaders=new byte[count][];
			for(int i=0;i<count;i++){byteHeaders[i]=reqProperty[i].getBytes("UTF-8");}
		}
	}catch(UnsupportedEncodingException e){
		logger.error("utf-8 encode fail",e);
		logger.debug("Leave post(String url,String[] headers,byte[]data,int offset,int length) fail");
		throw new PkiException("utf-8 encode fail",e);
	}
	// requestMsg, offset and len pass through without any bounds check in Java.
	byte[] res=httpPost(urlData,byteHeaders,requestMsg,offset,len);
	logger.debug("Leave post(String url,String[] headers,byte[]data,int offset,int length) fail");
	return res;
}
/**
 * 发送POST请求\n
 * @param url 请求的url
 * @param reqProperty 请求的附加属性
 * @param requestMsg 请求的消息体
 * @return 响应包体
 */
public byte[] post(String url,String[] reqProperty,byte[] requestMsg)throws PkiException{
	// Posts the whole array; for example a 10-byte body is sent as offset 0 and len 10.
	return post(url,reqProperty,requestMsg,0,requestMsg.length);
}
/**
 * 得到响应状态码(比如200表示成功)
 */
public int getStatusCode()throws PkiException{return statusCode;}
/**
 * 得到响应类型(比如application/x-www-form-urlencoded)
 */
public String getContentType()throws PkiException{
	try{
		// A null contentType gives null, not an empty string.
		if(contentType==null)return null;
		else return new String(contentType,"UTF-8");
	}catch(UnsupportedEncodingException e){
		throw new PkiException("utf-8 encode fail",e);
	}
}
}
