/*
 * Sends HTTP GET and POST requests through native calls, converting the URL and each header string
 * to UTF-8 bytes first. Timeout, HTTPS verification flag and implementation class name are set by
 * static methods and so apply to every instance. Status code and content type are instance fields,
 * read through getters on the same object that made the request. A caller sets the static options
 * first, then creates an instance, calls get or post, and reads getStatusCode and getContentType
 * from that instance.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;

/**
 * HTTP访问工具类
 */
public final class HttpUtil {

    static {
        // Loads the native library before any native method in this class can run.
        Util.loadJNI();
    }

    // 设置HTTP操作的实现类名，全局有效
    private static native void setHttpImplement(byte[] className);

    /**
     * 设置HTTP实现类
     * 
     * @param implement HTTP实现类名
     */
    public static void setHttpImplement(String implement) throws PkiException {
        // Uses a local logger because this static method cannot reach the instance logger field.
        Logger logger = LoggerFactory.getLogger(HttpUtil.class);
        logger.debug("Enter setHttpImplement(String name),name={}", implement);
        byte[] clName;

        try {
            // A null implement throws NullPointerException here, before the native call is
            // reached.
            clName = implement.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("utf-8 encode fail", e);
            logger.debug("Leave setHttpImplement(String name) fail");
            throw new PkiException("utf-8 encode fail", e);
        }
        setHttpImplement(clName);
        logger.debug("Leave setHttpImplement(String name)");
    }

    /**
     * These are instance natives, unlike the static setters, so each request runs against a
     * particular HttpUtil object.
     */
    private native byte[] httpGet(byte[] url, byte[][] idxFields);

    private native byte[] httpPost(byte[] url, byte[][] idxFields, byte[] in, int offset, int inLen);

    /**
     * Raw bytes; getContentType decodes them as UTF-8 and returns null while this field is null.
     */
    private byte[] contentType;

    /**
     * Instance field read by getStatusCode; each HttpUtil object holds its own value.
     */
    private int statusCode;

    private final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * 设置HTTP超时
     * 
     * @param ms 毫秒
     */
    public static native void setTimeout(int ms) throws PkiException;

    /**
     * 设置HTTPS验证标志
     * 
     * @param verifyFlag HTTPS验证标志
     */
    public native static void setHttpsVerifyFlag(int verifyFlag) throws PkiException;

    /**
     * Get请求，状态码和Content-Type可通过{@link #getStatusCode()}和{@link #getContentType()}获取
     * 
     * @param url URL
     * @param idxFields 头部字段，可以为null
     * @return Get网页的HTTP返回
     */
    public byte[] get(String url, String[] idxFields) throws PkiException {
        logger.debug("Enter get(String url,String[] headers),url={}", url);

        byte[] clUrl;
        byte[][] clHeaders;
        try {
            clUrl = url.getBytes("UTF-8");
            // A null header array is passed on as null rather than as an empty array; a null
            // element inside a non-null array throws NullPointerException.
            if (idxFields == null) {
                clHeaders = null;
            } else {
                int len = idxFields.length;
                clHeaders = new byte[len][];
                for (int i = 0; i < len; i++) {
                    clHeaders[i] = idxFields[i].getBytes("UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {
            logger.error("utf-8 encode fail", e);
            logger.debug("Leave get(String url,String[] headers) fail");
            throw new PkiException("utf-8 encode fail", e);
        }
        // Called outside the try block, so failures of the request itself are not wrapped as
        // encoding errors.
        byte[] result = httpGet(clUrl, clHeaders);
        logger.debug("Leave get(String url,String[] headers)");
        return result;
    }

    /**
     * GET with no header fields.
     */
    public byte[] get(String url) throws PkiException {
        return get(url, null);
    }

    /**
     * Post请求，状态码和Content-Type可通过{@link #getStatusCode()}和{@link #getContentType()}获取
     * 
     * @param url URL
     * @param idxFields 头部字段，可以为null
     * @param in 待提交数据缓冲区
     * @param offset 待提交数据缓冲区起始位置
     * @param inlen 待提交的数据长度
     * @return Post网页的HTTP返回
     */
    public byte[] post(String url, String[] idxFields, byte[] in, int offset, int inlen) throws PkiException {
        logger.debug("Enter post(String url,String[] headers,byte[]data,int offset,int length),url={},offset={},length={}",
                new Object[] { url, new Integer(offset), new Integer(inlen) });

        byte[] clUrl;
        byte[][] clHeaders;
        try {
            // Same UTF-8 conversion as in get; the body buffer, offset and inlen go to the native
            // call unchanged.
            clUrl = url.getBytes("UTF-8");
            if (idxFields == null) {
                clHeaders = null;
            } else {
                int len = idxFields.length;
                clHeaders = new byte[len][];
                for (int i = 0; i < len; i++) {
                    clHeaders[i] = idxFields[i].getBytes("UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {
            logger.error("utf-8 encode fail", e);
            logger.debug("Leave post(String url,String[] headers,byte[]data,int offset,int length) fail");
            throw new PkiException("utf-8 encode fail", e);
        }
        byte[] result = httpPost(clUrl, clHeaders, in, offset, inlen);
        logger.debug("Leave post(String url,String[] headers,byte[]data,int offset,int length) fail");
        return result;
    }

    /**
     * Post请求，状态码和Content-Type可通过{@link #getStatusCode()}和{@link #getContentType()}获取
     * 
     * @param url URL
     * @param idxFields 头部字段，可以为null
     * @param in 待提交数据
     * @return Post网页的HTTP返回
     */
    public byte[] post(String url, String[] idxFields, byte[] in) throws PkiException {
        // Sends the whole array; a null body throws NullPointerException on in.length.
        return post(url, idxFields, in, 0, in.length);
    }

    /**
     * 获取状态码
     * 
     * @return 状态码
     */
    public int getStatusCode() throws PkiException {
        return statusCode;
    }

    /**
     * 获取Content-Type(utf-8编码)
     * 
     * @return Content-Type(utf-8编码)
     */
    public String getContentType() throws PkiException {
        try {
            if (contentType == null) {
                return null;
            } else {
                // Decodes with UTF-8, the same charset used for the request strings; for example,
                // the bytes of text/html come back as text/html.
                return new String(contentType, "UTF-8");
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new PkiException("utf-8 encode fail", e);
        }
    }
}
