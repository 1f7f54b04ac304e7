/*
 * Wraps a native MIME entity, held as the long handle hSmime, for building, parsing, signing,
 * encrypting, verifying and decrypting S/MIME messages, and offers static Quoted-Printable and
 * header-extension helpers. Most public methods follow one path: encode the Java strings as UTF-8,
 * pass them with the handle to a native method, and decode the UTF-8 bytes that come back into
 * strings. A Smime comes either from a public constructor, which creates a new MIME_TYPE_* entity
 * or parses bytes, a string or a stream, or from newAttachment, sign, encrypt or getSubEntity,
 * which wrap handles returned by native code. free() releases the entity, a retained EnvelopedData
 * and any signed-data or enveloped-data handle, then zeroes each, so later calls and finalize
 * release nothing twice. getSignedData and getEnvelopedData move ownership of their handle to the
 * object they return.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Smime类完成SMIME格式文件的相关操作，包括：签名、加密、解密、验签、Quoted-Printable编解码等。
 */
public final class Smime implements Freeable {
	/**
	 * Handle of the native entity. A value of 0 means there is no entity; free() sets it back to
	 * 0, and every public constructor treats 0 from native code as failure and throws.
	 */
	private long hSmime=0;
	/**
	 * Set only through the private constructor. Only sign passes the caller's detached flag;
	 * newAttachment, encrypt and getSubEntity pass false, and the public constructors leave it
	 * false, so isDetachedSign reports true only for an object returned by sign(..., true).
	 */
	private boolean isDetached=false;
	/**
	 * Native enveloped-data handle owned by this object. getEnvelopedData hands it to a new
	 * EnvelopedData and zeroes it, and free() releases it if it is still nonzero; the Java code
	 * here only reads and clears it.
	 */
	private long hEnvelopedData=0;
	/**
	 * Native signed-data handle, with the same ownership rule as hEnvelopedData: getSignedData
	 * moves it to a new SignedData and zeroes it, otherwise free() releases it.
	 */
	private long hSignedData=0;
	/**
	 * EnvelopedData kept by the last decrypt(EnvelopedData) call, with one reference taken through
	 * addRef; free() or the next such decrypt drops that reference.
	 */
	private EnvelopedData envObj=null;
	
	/**
	 * The type argument of Smime(int type), which passes it to newMime unchanged.
	 */
	public static final int MIME_TYPE_BASIC=0;	/* 基本的MIME内容，没有多部分也没有电子邮件头，一般作为subMime或body使用 */
	public static final int MIME_TYPE_MULTIPART=1;	/* 至少有一个subMime，没有电子邮件头 */
	public static final int MIME_TYPE_MESSAGE=2;	/* 有一个body或者多个subMime，另外有一组定义文档主体的电子邮件头部 */

	/**
	 * Q and B are the two encoded-word encodings of RFC 2047 MIME header extensions, the subject
	 * of encodeMimeHeaderExts and the decodeMimeHeaderExts* helpers.
	 */
	public static final int MIME_HEADER_EXTS_ENCODE_Q=1; /* Q encoding. */
	public static final int MIME_HEADER_EXTS_ENCODE_B=2; /* B encoding. */

	static {Util.loadJNI();}
	/**
	 * Native entry points. Handles are opaque longs, and the callers in this class treat a
	 * returned handle of 0 as failure; byte arrays carrying text are UTF-8 in both directions.
	 */
	private static native long newMime(int type);
	private static native void freeMime(long phEntity);
	// data为UTF8编码格式
	private static native long decodeMime(byte[] data, int offset, int length);
	private static native long decodeMimeFromBuffer(long buffer);
	private static native void addHeader(long hSmime, int pos, byte[] header);
	private static native void addHeader(long hSmime, int pos, byte[] name, byte[] value,byte[][] param);
	private static native void setBody(long hSmime,byte[] body);
	private static native void SetBoundary(long hSmime,byte[] boundary);
	private static native void addSubEntity(long hSmime,long hSubSmime);
	private static native byte[] encode(long hSmime);	// 输出UTF8编码格式
	/**
	 * sign and encrypt return a new entity handle, which the Java wrappers place in a new Smime
	 * instead of replacing this object's handle.
	 */
	private static native long sign(long hSmime, long hSignedData, boolean detached);
	private static native long encrypt(long hSmime, long hEnvelopedData);
	private static native int getType(long hSmime);
	private static native byte[][] getHeaderString(long hSmime);	// 输出UTF8编码格式
	private static native int getHeaderCount(long hSmime);
	private static native void deleteHeader(long hSmime, int pos);
	private static native byte[] getBody(long hSmime);	// 输出UTF8编码格式
	private static native byte[] getBoundary(long hSmime);	// 输出UTF8编码格式
	private static native long[] getSubEntity(long hSmime);
	/**
	 * isSign, verify, decrypt and verifyBySignedDataHandle are instance natives, so unlike the
	 * static ones they receive this object along with the handle.
	 */
	private native boolean isSign(long hSmime);
	private native byte[] verify(long hSmime,long hCert);	// 返回UTF8编码格式
	private static native boolean isEncrypt(long hSmime);
	private native byte[] decrypt(long hSmime,long hDevice,long hCert);	// 返回UTF8编码格式
	private static native byte[] getHeaderName(long hSmime, int pos);	// 返回UTF8编码格式
	private static native byte[] getHeaderValue(long hSmime, int pos);	// 返回UTF8编码格式
	private static native byte[][] getHeaderParam(long hSmime, int pos);	// 返回UTF8编码格式
	private static native byte[] decodeQuotedPrintable(byte[] str);	// 返回UTF8编码格式
	private static native byte[] encodeMimeHeaderExts(byte[] charset,int encode,byte[] buf,int offset,int len); // 返回UTF8编码格式
	private static native byte[] decodeMimeHeaderExts(byte[] str); // 返回UTF8编码格式
	private static native byte[] decodeMimeHeaderExtsCharset(byte[] str); // 返回UTF8编码格式
	private static native int decodeMimeHeaderExtsEncode(byte[] str);
	private static native byte[] encodeQuotedPrintableToByteArray(byte[] buf,int offset,int len); // 返回UTF8编码格式
	private static native long newAttachment(int isBinary,byte[] contentType,byte[] charset,byte[] fileName,byte[] fileContent,int offset,int fileLen);
	private static native long newAttachmentFromBuffer(int isBinary,byte[] contentType,byte[] charset,byte[] fileName,long buffer);
	private static native void setBodyFromBuffer(long hSmime,long buffer);
	private static native long encodeToBuffer(long hSmime);
	private static native long getBodyToBuffer(long hSmime);	// 输出UTF8编码格式
	private native byte[] decrypt(long hSmime, long hEnvelopedData);
	private native byte [] verifyBySignedDataHandle(long hSmime, long hSignedData);

	/**
	 * Per-instance logger. The static methods cannot reach it and obtain their own.
	 */
	private final Logger logger=LoggerFactory.getLogger(Smime.class);
	
	/**
	 * Creates an empty native entity of the given type. A 0 result throws PkiException, so a
	 * constructed object always starts with a nonzero handle.
	 */
	public Smime(int type) throws PkiException 
	{
		logger.debug("Enter Smime(int type),type={}", new Integer(type));
		hSmime=newMime(type);
		if(hSmime==0) {
			logger.debug("Leave Smime(int type),newMime=0");			
			throw new PkiException("New Mime Fail");
		}
		logger.debug("Leave Smime(int type),hSmime={}", new Long(hSmime));
	}

	public Smime(byte[] data) throws PkiException 
	{
		// A null array throws NullPointerException at data.length, before any native call.
		this(data,0,data.length);
	}

	public Smime(byte[] data, int offset, int length) throws PkiException 
	{
		logger.debug("Enter Smime(byte[] data,int offset,int length),offset={},length={}", 
				new Integer(offset),new Integer(length));
		// The slice goes to native code as UTF-8 MIME text; offset and length are not
		// range-checked here. A 0 handle means the text could not be parsed and raises
		// PkiException.
		hSmime=decodeMime(data,offset,length);
		if(hSmime==0) {
			logger.debug("Leave Smime(byte[] data,int offset,int length),decodeMime fail");			
			throw new PkiException("Decode Mime Fail");
		}
		logger.debug("Leave Smime(byte[] data,int offset,int length),hSmime={}", new Long(hSmime));
	}

	public Smime(String str) throws PkiException 
	{
		logger.debug("Enter Smime(String str),str={}", str);
		byte[] data=null;
		try {
			// The whole string is encoded as UTF-8 and then parsed exactly as the byte-array
			// constructor parses a full array.
			data=str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("Leave Smime(String str),Bad str,not utf-8 encode",e);			
			throw new PkiException("Bad str,not utf-8 encode");			
		}
		hSmime=decodeMime(data,0,data.length);
		if(hSmime==0) {
			logger.debug("Leave Smime(String str),decodeMime fail");			
			throw new PkiException("Decode Mime Fail");
		}
		logger.debug("Leave Smime(String str),hSmime={}", new Long(hSmime));
	}

	public Smime(InputStream is) throws PkiException,IOException
	{
		// Buffers the stream through MemoryInputStream and parses from its native buffer handle.
		// The finally closes the buffer whether decoding succeeded, returned 0 or threw. An
		// IOException thrown while the buffer is being built propagates to the caller.
		MemoryInputStream mis=new MemoryInputStream(is);
		try {
			hSmime=decodeMimeFromBuffer(mis.buffer());
			if(hSmime==0) {
				logger.debug("Leave Smime(InputStream stream),decodeMimeFromBuffer fail");			
				throw new PkiException("Decode Mime Fail");
			}			
		}
		finally {
			mis.close();
		}
		logger.debug("Leave Smime(InputStream stream),hSmime={}", new Long(hSmime));
	}

	/**
	 * Wraps a handle already produced by native code and does not check it for 0. The new object
	 * takes ownership, so its free() releases that handle.
	 */
	private Smime(long hSmime,boolean isDetached)
	{
		this.hSmime=hSmime;
		this.isDetached=isDetached;
	}

	public static Smime newAttachment(boolean isBinary,String contentType,String charset,String fileName,
			byte[] fileContent,int offset,int fileLen)
	{
		Logger logger=LoggerFactory.getLogger(Smime.class);
		try {			
			logger.debug("Enter newAttachment(boolean isBinary,String contentType,String charset,String fileName," +
					"byte[] fileContent,int offset,int fileLen),isBinary={},contentType={},charset={},fileName={}," +
					"offset={},fileLen={}",	new Object[]{new Boolean(isBinary),contentType,charset,fileName,
					new Integer(offset),new Integer(fileLen)});
			// contentType and charset may be null and then reach native code as null arrays.
			// fileName is required: a null fileName throws NullPointerException, which the catch
			// below turns into a null return like any other failure. Callers must therefore test
			// for null rather than catch PkiException.
			byte[] contentTypeBytes=null;
			if(contentType!=null) {
				contentTypeBytes=contentType.getBytes("UTF-8");
			}
			byte[] charsetBytes=null;
			if(charset!=null) {
				charsetBytes=charset.getBytes("UTF-8");
			}
			byte[] fileNameBytes=fileName.getBytes("UTF-8");
			// isBinary is passed to native code as 1 for true and 0 for false, over the
			// fileContent slice [offset, offset+fileLen).
			long hSmime=newAttachment(isBinary?1:0,contentTypeBytes,charsetBytes,fileNameBytes,
					fileContent,offset,fileLen);
			// A 0 handle from native code also ends in null, so null covers both bad arguments and
			// native failure.
			if(hSmime==0) {
				logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName," +
						"byte[] fileContent,int offset,int fileLen),return null");
				return null;
			}
			Smime mime=new Smime(hSmime,false);
			logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName," +
					"byte[] fileContent,int offset,int fileLen),return {}",	new Long(hSmime));			       	
			return mime;
		} catch (Exception e) {
			logger.debug("newAttachment catch exception",e);
			logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName," +
				"byte[] fileContent,int offset,int fileLen),return null");
			return null;
		}
	}
	
	/**
	 * Same as the full form with isBinary set to false.
	 */
	public static Smime newAttachment(String contentType,String charset,String fileName,
			byte[] fileContent,int offset,int fileLen)
	{
		return newAttachment(false,contentType,charset,fileName,fileContent,offset,fileLen);
	}

	public static Smime newAttachment(boolean isBinary,String contentType,String charset,String fileName,
			byte[] fileContent)
	{
		// Whole-array form. A null fileContent throws NullPointerException at fileContent.length,
		// which happens here and outside the catch of the called method, so it reaches the caller
		// instead of becoming null.
		return newAttachment(isBinary,contentType,charset,fileName,fileContent,0,fileContent.length);
	}

	public static Smime newAttachment(String contentType,String charset,String fileName,
			byte[] fileContent)
	{
		// Whole-array form with isBinary false; a null fileContent throws here for the same reason
		// as above.
		return newAttachment(false,contentType,charset,fileName,fileContent,0,fileContent.length);
	}

	public static Smime newAttachment(boolean isBinary,String contentType,String charset,String fileName)
	{
		Logger logger=LoggerFactory.getLogger(Smime.class);
		try {			
			logger.debug("Enter newAttachment(boolean isBinary,String contentType,String charset,String fileName)," +
					"isBinary={},contentType={},charset={},fileName={}",	new Object[]{new Boolean(isBinary),
					contentType,charset,fileName});
			byte[] contentTypeBytes=null;
			if(contentType!=null) {
				contentTypeBytes=contentType.getBytes("UTF-8");
			}
			byte[] charsetBytes=null;
			if(charset!=null) {
				charsetBytes=charset.getBytes("UTF-8");
			}
			byte[] fileNameBytes=fileName.getBytes("UTF-8");
			// An attachment without content: native code receives null content, offset 0 and
			// length 0. Failures still return null.
			long hSmime=newAttachment(isBinary?1:0,contentTypeBytes,charsetBytes,fileNameBytes,null,0,0);
			if(hSmime==0) {
				return null;
			}
			Smime mime=new Smime(hSmime,false);
			logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName)," +
					"return {}",	new Long(hSmime));			       	
			return mime;
		} catch (Exception e) {
			logger.debug("newAttachment catch exception",e);
			logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName)," +
				"return null");
			return null;
		}
	}

	public static Smime newAttachment(String contentType,String charset,String fileName)
	{
		// Content-less form with isBinary set to false.
		return newAttachment(false,contentType,charset,fileName);
	}

	public static Smime newAttachment(boolean isBinary,String contentType,String charset,String fileName,
			InputStream is)
	{
		Logger logger=LoggerFactory.getLogger(Smime.class);
		MemoryInputStream mis=null;
		try {			
			logger.debug("Enter newAttachment(boolean isBinary,String contentType,String charset,String fileName," +
					"Inpustream stream),isBinary={},contentType={},charset={},fileName={}",	new Object[]{new Boolean(isBinary),
					contentType,charset,fileName});
			byte[] contentTypeBytes=null;
			if(contentType!=null) {
				contentTypeBytes=contentType.getBytes("UTF-8");
			}
			byte[] charsetBytes=null;
			if(charset!=null) {
				charsetBytes=charset.getBytes("UTF-8");
			}
			byte[] fileNameBytes=fileName.getBytes("UTF-8");
			// The stream is buffered before the native call and its buffer handle is passed
			// instead of a byte array. An IOException while buffering is caught below and also
			// ends in a null return.
			mis=new MemoryInputStream(is);
			long hSmime=newAttachmentFromBuffer(isBinary?1:0,contentTypeBytes,charsetBytes,fileNameBytes,mis.buffer());
			if(hSmime==0) {
				logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName," +
						"Inpustream stream),return null");			       	
				return null;
			}
			Smime mime=new Smime(hSmime,false);
			logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName," +
					"Inpustream stream),return {}",	new Long(hSmime));			       	
			return mime;
		} catch (Exception e) {
			logger.debug("newAttachment catch exception",e);
			logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName," +
				"Inpustream stream),return null");
			return null;
		}
		finally {
			// mis stays null if the failure happened before buffering, hence the check. Otherwise
			// the buffer is closed whether or not an attachment was made, and an error from close
			// is ignored so it cannot replace the return value.
			if(mis!=null) {try {mis.close();} catch (Exception e) {}}
		}
	}

	public static Smime newAttachment(String contentType,String charset,String fileName,
			InputStream is)
	{
		// Stream form with isBinary set to false.
		return newAttachment(false,contentType,charset,fileName,is);
	}

	/**
	 * 释放Smime对象占用的资源
	 */
	@Override
	public void free() {
		logger.debug("Enter free()");
		// Each resource is released once, and its field is zeroed or cleared, so a second free()
		// or a later finalize does nothing further.
		if(hSmime!=0) {
			logger.debug("hSmime={}",new Long(hSmime));			
			freeMime(hSmime);
			hSmime=0;
		}
		// The kept EnvelopedData is released through its own free(), which drops the reference
		// that decrypt(EnvelopedData) took; the caller's references are unaffected.
		if(envObj!=null) {
			envObj.free();
			envObj=null;
		}
		// These handles are released here only if getEnvelopedData or getSignedData has not
		// already handed them to a returned object, since those calls zero the fields.
		if(hEnvelopedData!=0) {
			EnvelopedData.freeEnvelopedData(hEnvelopedData);
			hEnvelopedData=0;
		}
		if(hSignedData!=0) {
			SignedData.freeSignedData(hSignedData);
			hSignedData=0;
		}
		logger.debug("Leave free()");
	}

	/**
	 * 在指定位置添加一行电子邮件头部
	 * @param pos 指定添加位置。0表示当前类型的MIME电子邮件头首部（即紧接着MIME类型之后）；
	 * 大于0，表示添加在已有的MIME电子邮件头的指定序号之前，最大取值可以为当前MIME电子邮件头总数减一，
	 * 新添加的的MIME电子邮件头序号为指定的位置；大于等于当前MIME电子邮件头总数，表示添加在最后，
	 * 新添加的MIME电子邮件头序号为当前MIME电子邮件头总数。注意不能为负数
	 * @param header 电子邮件头部。注意前后不要自带\r\n
	 * @throws PkiException
	 */
	public void addHeader(int pos, String header) throws PkiException 
	{
		logger.debug("Enter addHeader(int pos, String header),hSmime={},pos={},header={}", 
				new Object[]{new Long(hSmime),new Integer(pos),header});
		byte[] data=null;
		try {
			data=header.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad header,not utf-8 encode");
		}
		// The whole header line goes to native code as one UTF-8 array, and pos is passed
		// unchanged. Integer.MAX_VALUE, used by the one-argument form, is past any real header
		// count and so appends.
		addHeader(hSmime,pos,data);
		logger.debug("Leave addHeader(int pos, String header)");
	}

	/**
	 * 添加一行电子邮件头部，添加在最后。等价于addHeader(Integer.MAX_VALUE, header)
	 * @param header 电子邮件头部。注意前后不要自带\r\n
	 * @throws PkiException
	 */
	public void addHeader(String header) throws PkiException 
	{
		addHeader(Integer.MAX_VALUE, header);
	}

	/**
	 * 在指定位置添加电子邮件头部，首部参数设为null
	 * @param pos 指定添加位置。0表示当前类型的MIME电子邮件头首部（即紧接着MIME类型之后）；
	 * 大于0，表示添加在已有的MIME电子邮件头的指定序号之前，最大取值可以为当前MIME电子邮件头总数减一，
	 * 新添加的的MIME电子邮件头序号为指定的位置；大于等于当前MIME电子邮件头总数，表示添加在最后，
	 * 新添加的MIME电子邮件头序号为当前MIME电子邮件头总数。注意不能为负数
	 * @param name 电子邮件头部名称。如Content-Type。注意后面不要自带":"和空格
	 * @param value 电子邮件头部值。注意前后不要自带\r\n
	 * @throws PkiException
	 */
	public void addHeader(int pos, String name, String value) throws PkiException
	{
		// A null param array makes the four-argument form call the native method with null
		// parameters.
		addHeader(pos, name, value, null);
	}

	/**
	 * 添加电子邮件头部，首部参数设为null，添加在最后。等价于addHeader(Integer.MAX_VALUE, name,value)
	 * @param name 电子邮件头部名称。如Content-Type。注意后面不要自带":"和空格
	 * @param value 电子邮件头部值。注意前后不要自带\r\n
	 * @throws PkiException
	 */
	public void addHeader(String name, String value) throws PkiException
	{
		addHeader(Integer.MAX_VALUE, name, value);
	}

	/**
	 * 在指定位置添加一行电子邮件头部，需要指定电子邮件头部首部
	 * @param pos 指定添加位置。0表示当前类型的MIME电子邮件头首部（即紧接着MIME类型之后）；
	 * 大于0，表示添加在已有的MIME电子邮件头的指定序号之前，最大取值可以为当前MIME电子邮件头总数减一，
	 * 新添加的的MIME电子邮件头序号为指定的位置；大于等于当前MIME电子邮件头总数，表示添加在最后，
	 * 新添加的MIME电子邮件头序号为当前MIME电子邮件头总数。注意不能为负数
	 * @param name 电子邮件头部名称。如Content-Type。注意后面不要自带":"和空格
	 * @param value 电子邮件头部值。注意前后不要自带\r\n
	 * @param param 电子邮件头首部，如boundary="1"
	 * @throws PkiException
	 */
	public void addHeader(int pos, String name, String value, String[] param) throws PkiException
	{
		// The two branches differ only in logging: when parameters are given, each one is logged
		// by its index.
		if(param!=null) {
			logger.debug("Enter addHeader(int pos,String name,String value,String[] param)," +
					"hSmime={},pos={},name={},value={},paramCount={}", 
					new Object[]{new Long(hSmime),new Integer(pos),name,value,new Integer(param.length)});
			for(int i=0;i<param.length;++i) {
				logger.debug("param {}:{}",new Integer(i),param[i]);
			}
		}
		else {
			logger.debug("Enter addHeader(int pos,String name,String value,String[] param)," +
					"hSmime={},pos={},name={},value={},param=null", 
					new Object[]{new Long(hSmime),new Integer(pos),name,value});
		}
		byte[] nameBytes=null;
		byte[] valueBytes=null;
		try {
			nameBytes=name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad name,not utf-8 encode");			
		}
		try {
			valueBytes=value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad value,not utf-8 encode");			
		}
		// Without parameters, the native call receives a null array and the method returns early.
		if(param==null) {
			addHeader(hSmime,pos,nameBytes,valueBytes,null);
			logger.debug("Leave addHeader(int pos,String name,String value,String[] param)");
			return;
		}
		int len=param.length;
		byte[][] paramBytes=new byte[len][];
		// Every parameter is converted before the native call, so a failure adds no header at all.
		// A null element throws NullPointerException, which is not mapped to PkiException.
		for(int i=0;i<len;++i) {
			try {
				paramBytes[i]=param[i].getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("Bad param,not utf-8 encode");			
			}			
		}
		addHeader(hSmime,pos,nameBytes,valueBytes,paramBytes);
		logger.debug("Leave addHeader(int pos,String name,String value,String[] param)");
	}

	/**
	 * 添加一行电子邮件头部，需要指定电子邮件头部首部。添加在最后。等价于addHeader(Integer.MAX_VALUE,name,value,param)
	 * @param name 电子邮件头部名称。如Content-Type。注意后面不要自带":"和空格
	 * @param value 电子邮件头部值。注意前后不要自带\r\n
	 * @param param 电子邮件头首部，如boundary="1"
	 * @throws PkiException
	 */
	public void addHeader(String name, String value, String[] param) throws PkiException
	{
		addHeader(Integer.MAX_VALUE, name, value, param);
	}

	/**
	 * 设置内容
	 * @param body 内容
	 * @throws PkiException
	 */
	public void setBody(String body) throws PkiException 
	{
		logger.debug("Enter setBody(String body),hSmime={},body={}", new Long(hSmime) ,body);
		byte[] data = null;
		try {
			// The body goes to native code as UTF-8; a null body throws NullPointerException
			// before the native call.
			data=body.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad body,not utf-8 encode");
		}
		setBody(hSmime, data);
		logger.debug("Leave setBody(String body)");
	}

	/**
	 * 设置内容
	 * @param is 输入流对象
	 * @throws PkiException
	 * @throws IOException
	 */
	public void setBody(InputStream is) throws PkiException,IOException
	{
		logger.debug("Enter setBody(InputStream stream),hSmime={}", new Long(hSmime));
		// Buffered like the stream constructor: setBodyFromBuffer reads the native buffer, and the
		// finally closes it even if that call throws.
		MemoryInputStream mis=new MemoryInputStream(is);
		try {
			setBodyFromBuffer(hSmime,mis.buffer());
			logger.debug("Leave setBody(InputStream stream)");
		}
		finally {
			mis.close();
		}		
	}

	/**
	 * 设置分隔符
	 * @param boundary 分隔符
	 * @throws PkiException
	 */
	public void setBoundary(String boundary) throws PkiException 
	{
		logger.debug("Enter setBoundary(String boundary),hSmime={},boundary={}", new Long(hSmime) ,boundary);
		byte[] data = null;
		try {
			// A null boundary throws NullPointerException before the native SetBoundary call.
			data=boundary.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad boundary,not utf-8 encode");
		}
		SetBoundary(hSmime, data);
		logger.debug("Leave setBoundary(String boundary)");
	}

	/**
	 * 添加目标（主）Smime对象的子Smime对象
	 * <p>
	 * 注意：
	 * <ul>
	 * <li>子Smime对象会自动被复制。因此调用者应该在把子Smime对象作为参数调用本方法之后，将其主动释放
	 * <li>如果本Smime对象不支持子Smime，或者子Smime类型不合法，将导致失败
	 * </ul>
	 * 
	 * @param subSmime 子Smime对象
	 * @throws PkiException
	 */
	public void addSubEntity(Smime subSmime) throws PkiException 
	{
		logger.debug("Enter addSubEntity(Smime subMime),hSmime={},subMime={}", new Long(hSmime) ,new Long(subSmime.hSmime));
		// Only the child's handle is passed. This object keeps no reference to subSmime, so its
		// free() never touches the child object, and the child's owner still frees it.
		addSubEntity(hSmime, subSmime.hSmime);
		logger.debug("Leave addSubEntity(Smime subMime)");
	}
	
	/**
	 * 获得UTF8编码格式的编码内容
	 * @return 编码内容。该数组不应该修改其内容
	 * @throws PkiException
	 */
	public byte[] encode() throws PkiException 
	{
		logger.debug("Enter encode(),hSmime={}", new Long(hSmime));
		// Serialises the whole entity into a Java array. encodeString decodes these same bytes as
		// UTF-8, while encodeToStream serialises through a native buffer instead.
		byte[] data=encode(hSmime);
		logger.debug("Leave encode()");
		return data;
	}
	
	/**
	 * 获得字符串编码内容
	 * @return 字符串编码内容
	 * @throws PkiException
	 */
	public String encodeString() throws PkiException
	{
		logger.debug("Enter encodeString(),hSmime={}", new Long(hSmime));
		byte[] data=encode();
		try {
			String str=new String(data,"UTF-8");
			logger.debug("Leave encodeString(),return {}", str);
			return str;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad encode,not utf-8 encode");
		}
	}
	
	/**
	 * 以输入流形式获得编码内容
	 * @return 输入流
	 * @throws PkiException
	 */
	public InputStream encodeToStream() throws PkiException
	{
		logger.debug("Enter encodeToStream(),hSmime={}", new Long(hSmime));
		// A 0 buffer handle means serialisation failed.
		long hBuffer=encodeToBuffer(hSmime);
		if(hBuffer==0) {
			throw new PkiException("encodeToBuffer fail");
		}
		try {
			MemoryInputStream mis=new MemoryInputStream(hBuffer);
			return mis;
		}
		catch(Exception e){
			throw new PkiException("encodeToStream fail");
		}
		finally {
			// The buffer handle is freed after the stream is built from it, and also when building
			// fails, so the native buffer never outlives this call. Any failure while building the
			// stream becomes PkiException.
			Util.freeBuffer(hBuffer);
		}
	}
	
	/**
	 * 进行签名
	 * @param signedData 签名参数
	 * @param detached 是否分离签名
	 * @return 签名后的Smime对象
	 * @throws PkiException
	 */
	public Smime sign(SignedData signedData, boolean detached) throws PkiException 
	{
		logger.debug("Enter sign(SignedData signedData, boolean detached),hSmime={},signedData={},detached={}", 
				new Object[]{new Long(hSmime) ,new Long(signedData.hSignedData),new Boolean(detached)});
		// The returned handle becomes a new Smime that records detached, which is what
		// isDetachedSign later reports. The new object owns its handle apart from this one, so
		// both are freed separately.
		long handle=sign(hSmime,signedData.hSignedData,detached);
		Smime mime=new Smime(handle,detached);
		logger.debug("Leave sign(SignedData signedData, boolean detached),return {}", new Long(handle));
		return mime;
	}
	
	/**
	 * 进行加密
	 * @param data 加密参数
	 * @return 加密后的Smime对象
	 * @throws PkiException
	 */
	public Smime encrypt(EnvelopedData data) throws PkiException 
	{
		logger.debug("Enter encrypt(EnvelopedData envelopedData),hSmime={},envelopedData={}", 
				new Long(hSmime) ,new Long(data.hEnvelopedData));
		// Wraps the returned handle with detached set to false. As with sign, the result and this
		// object are freed separately.
		long handle=encrypt(hSmime,data.hEnvelopedData);
		Smime mime= new Smime(handle,false);
		logger.debug("Leave encrypt(EnvelopedData envelopedData),return {}", new Long(handle));
		return mime;
	}

	/**
	 * 获得内容的MIME类型
	 * @return 内容的MIME类型
	 */
	public int getType()
	{
		logger.debug("Enter getType(),hSmime={}", new Long(hSmime));
		int type=getType(hSmime);
		logger.debug("Leave getType(),return {}", new Integer(type));
		return type;
	}
	
	/**
	 * 获得所有头部字段的字符串形式
	 * @return 所有头部字段的字符串形式
	 * @throws PkiException
	 */
	public String[] getHeaderString() throws PkiException
	{
		logger.debug("Enter getHeaderString(),hSmime={}", new Long(hSmime));
		// A null array from native code is returned as null. Otherwise element i is decoded from
		// UTF-8 into headerStrings[i], keeping the native order.
		byte[][] result=getHeaderString(hSmime);
		if(result==null) {
			logger.debug("Leave getHeaderString(),return null");			
			return null;
		}
		int len=result.length;
		String[] headerStrings=new String[len];
		for(int i=0; i<len; ++i) {
			try {
				headerStrings[i]=new String(result[i],"UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("Bad header,not utf-8 encode");
			}
		}
		// The per-header logging loop runs only when debug logging is on, so it costs nothing
		// otherwise.
		if(logger.isDebugEnabled()) {
			logger.debug("Leave getHeaderString()");
			for(int i=0;i<len;++i) {
				logger.debug("header {}:{}",new Integer(i),headerStrings[i]);
			}
		}
		return headerStrings;
	}
	
	/**
	 * 获得头部字段的数目
	 * @return 头部字段的数目
	 * @throws PkiException
	 */
	public int getHeaderCount() throws PkiException 
	{
		logger.debug("Enter getHeaderCount(),hSmime={}", new Long(hSmime));
		int count=getHeaderCount(hSmime);
		logger.debug("Leave getHeaderCount(),return {}", new Integer(count));
		return count;
	}
	
	/**
	 * 获得指定索引的头部字段的名字
	 * @param index 索引
	 * @return 指定索引的头部字段的名字
	 * @throws PkiException
	 */
	public String getHeaderName(int index) throws PkiException 
	{
		logger.debug("Enter getHeaderName(int index),hSmime={},index={}", new Long(hSmime) ,new Integer(index));
		// index is passed to native code unchanged. A null result is returned as null instead of
		// being decoded.
		byte[] data=getHeaderName(hSmime,index);
		if(data==null) {
			logger.debug("Leave getHeaderName(int index),return null");
			return null;
		}
		try {
			String name=new String(data,"UTF-8");
			logger.debug("Leave getHeaderName(int index),return {}", name);
			return name;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad name,not utf-8 encode");
		}
	}

	/**
	 * 获得指定索引的头部字段的值，即除去头部字段的名字以及":"和空格之后的内容
	 * @param index 索引
	 * @return 指定索引的头部字段的值
	 * @throws PkiException
	 */
	public String getHeaderValue(int index) throws PkiException 
	{
		logger.debug("Enter getHeaderValue(int index),hSmime={},index={}", new Long(hSmime) ,new Integer(index));
		byte[] data=getHeaderValue(hSmime,index);
		if(data==null) {
			logger.debug("Leave getHeaderValue(int index),return null");
			return null;
		}
		try {
			String name=new String(data,"UTF-8");
			logger.debug("Leave getHeaderValue(int index),return {}", name);
			return name;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad value,not utf-8 encode");
		}
	}

	/**
	 * 获得指定索引的头部字段的首部
	 * @param index 索引
	 * @return 指定索引的头部字段的首部
	 * @throws PkiException
	 */
	public String[] getHeaderParam(int index) throws PkiException 
	{
		logger.debug("Enter getHeaderParam(int index),hSmime={},index={}", new Long(hSmime) ,new Integer(index));
		// A null result is returned as null; otherwise each parameter is decoded in order, as
		// getHeaderString does for whole lines.
		byte[][] result=getHeaderParam(hSmime,index);
		if(result==null) {
			logger.debug("Leave getHeaderParam(int index),return null");
			return null;
		}
		int len=result.length;
		String[] paramStrings=new String[len];
		for(int i=0; i<len; ++i) {
			try {
				paramStrings[i]=new String(result[i],"UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("Bad header param,not utf-8 encode");
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Leave getHeaderParam(int index)");
			for(int i=0;i<len;++i) {
				logger.debug("param {}:{}",new Integer(i),paramStrings[i]);
			}
		}
		return paramStrings;
	}
	
	/**
	 * 删除指定索引的头部字段
	 * @param index 索引
	 * @throws PkiException
	 */
	public void deleteHeader(int index) throws PkiException 
	{
		logger.debug("Enter deleteHeader(int index),hSmime={},index={}", new Long(hSmime) ,new Integer(index));
		// index is passed to native code unchanged, with no check against getHeaderCount.
		deleteHeader(hSmime,index);
		logger.debug("Leave deleteHeader(int index)");
	}
	
	/**
	 * 获取内容
	 * @return 内容
	 * @throws PkiException
	 */
	public String getBody() throws PkiException
	{
		logger.debug("Enter getBody(),hSmime={}", new Long(hSmime));
		// Decodes the whole body into one String. getBodyToStream delivers the same body through a
		// native buffer instead of a Java array.
		byte[] data=getBody(hSmime);
		if(data==null) {
			logger.debug("Leave getBody(),return null");
			return null;
		}
		try {
			String str=new String(data,"UTF-8");
			logger.debug("Leave getBody(),return {}", str);
			return str;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad body,not utf-8 encode");
		}
	}

	/**
	 * 以输入流形式获取内容
	 * @return 输入流
	 * @throws PkiException
	 */
	public InputStream getBodyToStream() throws PkiException
	{
		logger.debug("Enter getBodyToStream(),hSmime={}", new Long(hSmime));
		// Same buffer handling as encodeToStream: a 0 handle means failure, and the finally frees
		// the native buffer on every path once the stream is built.
		long hBuffer=getBodyToBuffer(hSmime);
		if(hBuffer==0) {
			throw new PkiException("getBodyToBuffer fail");
		}
		try {
			MemoryInputStream mis=new MemoryInputStream(hBuffer);
			return mis;
		}
		catch(Exception e){
			throw new PkiException("getBodyToStream fail");
		}
		finally {
			Util.freeBuffer(hBuffer);
		}
	}
	
	/**
	 * 获得分隔符
	 * @return 分隔符
	 * @throws PkiException
	 */
	public String getBoundary() throws PkiException
	{
		logger.debug("Enter getBoundary(),hSmime={}", new Long(hSmime));
		byte[] data=getBoundary(hSmime);
		if(data==null) {
			logger.debug("Leave getBoundary(),return null");
			return null;
		}
		try {
			String str=new String(data,"UTF-8");
			logger.debug("Leave getBoundary(),return {}", str);
			return str;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad boundary,not utf-8 encode");
		}
	}
	
	/**
	 * 获得子Smime对象
	 * @return 子Smime对象
	 * @throws PkiException
	 */
	public Smime[] getSubEntity() throws PkiException 
	{
		logger.debug("Enter getSubEntity(),hSmime={}", new Long(hSmime));
		// Each returned handle is wrapped in its own Smime with detached set to false, so the
		// caller owns every element and must free each one.
		long[] handles=getSubEntity(hSmime);
		if(handles==null) {
			logger.debug("Leave getSubEntity(),return null");
			return null;
		}
		int len=handles.length;
		Smime[] result=new Smime[len];
		for(int i=0;i<len;++i) {
			try {
				result[i]=new Smime(handles[i],false);
			}
			catch(Exception e) {
				// When wrapping fails, every handle in the array, wrapped or not, is released with
				// freeMime before the exception is thrown, and the partly filled result is
				// discarded.
				for(int j=0;j<len;++j) {
					freeMime(handles[j]);
				}
				throw new PkiException("new Smime fail");
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Leave getSubEntity()");
			for(int i=0;i<len;++i) {
				logger.debug("subMime {}:{}",new Integer(i),new Long(handles[i]));
			}
		}
		return result;
	}
	
	/**
	 * 判断该对象是否已签名
	 * @return true表示已签名，false表示未签名
	 */
	public boolean isSign()
	{
		logger.debug("Enter isSign(),hSmime={}", new Long(hSmime));
		// Asks native code on every call, so the answer depends on the entity's content and not on
		// how this object was created, unlike isDetachedSign.
		boolean ret=isSign(hSmime);
		logger.debug("Leave isSign(),return {}", new Boolean(ret));
		return ret;
	}
	
	/**
	 * 判断签名类型
	 * @return true表示是分离签名，false表示不是分离签名
	 */
	public boolean isDetachedSign()
	{
		logger.debug("Enter isDetachedSign(),hSmime={}", new Long(hSmime));
		// Reads only the flag set at construction; no native call is made.
		logger.debug("Leave isDetachedSign(),return {}", new Boolean(this.isDetached));
		return this.isDetached;
	}

	/**
	 * 验证签名
	 * @param cert 公钥证书。为null表示不检测验证此证书，可为任意绑定证书
	 * @return 验证返回的数据
	 * @throws PkiException
	 */
	public byte[] verify(Certificate cert) throws PkiException 
	{
		logger.debug("Enter verify(Certificate cert),hSmime={}", new Long(hSmime));
		if(cert!=null) {
			cert.log(logger);
		}
		// A null certificate is sent to native code as handle 0.
		byte[] result=verify(hSmime,cert!=null?cert.hCert:0);
		logger.debug("Leave verify(Certificate cert)");
		return result;
	}

	/**
	 * 验证签名
	 * @return 验证返回的数据
	 * @throws PkiException
	 */
	public byte[] verify() throws PkiException 
	{
		// The cast selects the Certificate overload; a bare null would be ambiguous between
		// verify(Certificate) and verify(SignedData).
		return verify((Certificate)null);
	}
	
	/**
	 * 使用签名数据对象进行验签
	 * @param signedData 签名数据
	 * @return 验证返回的数据
	 * @throws PkiException
	 */
	public byte[] verify(SignedData signedData)	throws PkiException {
		logger.debug("Enter verify(SignedData signedData),hSmime={}", new Long(hSmime));
		// Uses signedData's handle, which remains owned by signedData. A null signedData throws
		// NullPointerException before the native call.
		byte[] result=verifyBySignedDataHandle(hSmime,signedData.hSignedData);
		logger.debug("Leave verify(SignedData signedData)");
		return result;
	}
	
	/**
	 * 获得签名数据
	 * @return 签名数据
	 * @throws PkiException
	 */
	public SignedData getSignedData() throws PkiException
	{
		logger.debug("Enter getSignedData(),hSmime={}", new Long(hSmime));
		// Moves ownership of hSignedData to the returned SignedData. The field is zeroed only
		// after wrapping succeeds, so free() will not release the handle again and a second call
		// returns null. If wrapping throws, the field keeps its value and free() still releases
		// it.
		if(hSignedData==0) {
			logger.debug("Leave getSignedData(),return null");
			return null;
		}
		try {
			SignedData signedData=new SignedData(hSignedData);
			logger.debug("Leave getSignedData(),return {}", new Long(hSignedData));
			hSignedData=0;
			return signedData;
		}
		catch(Exception e) {
			logger.error("catch getSignedData() exception", e);
			logger.debug("Leave getSignedData(),return null");
			return null;
		}
	}

	/**
	 * 判断该对象是否已加密
	 * @return true表示已加密，false表示未加密
	 */
	public boolean isEncrypt()
	{
		logger.debug("Enter isEncrypt(),hSmime={}", new Long(hSmime));
		// Unlike isSign, this native is static and receives only the handle.
		boolean ret=isEncrypt(hSmime);
		logger.debug("Leave isEncrypt(),return {}", new Boolean(ret));
		return ret;
	}
	
	/**
	 * 进行解密
	 * @param device 解密设备
	 * @param cert 解密证书，可以为null表示自动检测
	 * @return 解密数据
	 * @throws PkiException
	 */
	public byte[] decrypt(Device device,Certificate cert) throws PkiException 
	{
		logger.debug("Enter decrypt(Device device, Certificate cert),hSmime={}", new Long(hSmime));
		if(device!=null) {
			device.log(logger,true);
		}
		if(cert!=null) {
			cert.log(logger);
		}		
		// A null device or certificate is sent as handle 0. decrypt(Device) passes a null
		// certificate and decrypt(Certificate) passes a null device.
		byte[] data=decrypt(hSmime,device!=null?device.hDevice:0,cert!=null?cert.hCert:0);
		logger.debug("Leave decrypt(Device device, Certificate cert)");
		return data;
	}
	
	/**
	 * 进行解密
	 * @param device 解密设备
	 * @return 解密数据
	 * @throws PkiException
	 */
	public byte[] decrypt(Device device) throws PkiException
	{
		return decrypt(device,null);
	}
	
	/**
	 * 进行解密
	 * @param cert 解密证书
	 * @return 解密数据
	 * @throws PkiException
	 */
	public byte[] decrypt(Certificate cert) throws PkiException
	{
		return decrypt(null,cert);
	}
	
	/**
	 * 解密
	 * @param env 数字信封对象，提供解密所需的参数
	 * @return 解密数据
	 * @throws PkiException
	 */
	public byte[] decrypt(EnvelopedData env) throws PkiException
	{
		logger.debug("Enter decrypt(EnvelopedData envelopedData),hSmime={}", new Long(hSmime));
		// The native decrypt runs first, so if it throws, the previously kept envObj is left
		// unchanged.
		byte[] data=decrypt(hSmime,env.hEnvelopedData);
		// The old reference is dropped before env is stored. env gains its own reference, so it
		// stays valid here after the caller frees the reference it holds.
		if(envObj!=null) {
			envObj.free();
		}
		env.addRef();
		envObj=env;
		logger.debug("Leave decrypt(EnvelopedData envelopedData)");
		return data;
	}
	
	/**
	 * 获得数字信封
	 * @return 数字信封对象
	 * @throws PkiException
	 */
	public EnvelopedData getEnvelopedData() throws PkiException
	{
		logger.debug("Enter getEnvelopedData(),hSmime={}", new Long(hSmime));
		// When decrypt(EnvelopedData) kept an object, that same object is returned with one more
		// reference. The caller must free() that reference, and this object keeps its own.
		if(envObj!=null) {
			envObj.addRef();
			logger.debug("Leave getEnvelopedData(),return {}", new Long(envObj.hEnvelopedData));
			return envObj;
		}
		if(hEnvelopedData==0) {
			logger.debug("Leave getEnvelopedData(),return null");
			return null;
		}
		// Otherwise ownership of hEnvelopedData moves to a new EnvelopedData, as in getSignedData,
		// so a repeat call returns null while envObj is still null.
		try {
			EnvelopedData envelopedData=new EnvelopedData(hEnvelopedData);
			logger.debug("Leave getEnvelopedData(),return {}", new Long(hEnvelopedData));
			hEnvelopedData=0;
			return envelopedData;
		}
		catch(Exception e) {
			logger.error("catch getEnvelopedData() exception", e);
			logger.debug("Leave getEnvelopedData(),return null");
			return null;
		}
	}

	/**
	 * 进行Quoted-Printable编码
	 * @param buf 待编码的字节缓冲区
	 * @param offset 编码字符串的起始位置
	 * @param len 编码字符串的长度
	 * @return 编码后的字符串，不包括软回车部分和多余双引号
	 * @throws PkiException
	 */
	public static String encodeQuotedPrintable(byte[] buf,int offset,int len) throws PkiException
	{
		Logger logger=LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter encodeQuotedPrintable(byte[] buf, int offset, int len),offset={},len={}", 
				new Integer(offset),new Integer(len));
		// Native code encodes the slice buf[offset, offset+len). Quoted-Printable output is ASCII,
		// so decoding it as UTF-8 gives the same characters; for example the single byte '=' comes
		// out as =3D.
		byte[] data=encodeQuotedPrintableToByteArray(buf,offset,len);
		try {
			String str=new String(data,"UTF-8");
			logger.debug("Leave encodeQuotedPrintable(byte[] buf, int offset, int len),return {}", str);
			return str;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad encodeData,not utf-8 encode");
		}	
	}
	
	/**
	 * 进行Quoted-Printable编码
	 * @param buf 待编码的字节缓冲区
	 * @return 编码后的字符串，不包括软回车部分和多余双引号
	 * @throws PkiException
	 */
	public static String encodeQuotedPrintable(byte[] buf) throws PkiException
	{
		return encodeQuotedPrintable(buf,0,buf.length);
	}
	
	/**
	 * 解码Quoted-Printable
	 * @param str Quoted-Printable字符串，不包括软回车部分和多余双引号
	 * @return 解码后的字节数组
	 * @throws PkiException
	 */
	public static byte[] decodeQuotedPrintable(String str) throws PkiException
	{
		Logger logger=LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter decodeQuotedPrintable(String str),str={}", str);
		byte[] data=null;
		try {
			// Quoted-Printable text is ASCII, so UTF-8 encoding turns each character into one
			// byte; native code then turns the =XX escapes back into raw bytes.
			data=str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad str,not utf-8 encode");
		}
		data=decodeQuotedPrintable(data);
		logger.debug("Leave decodeQuotedPrintable(String str)");
		return data;
	}

	/**
	 * 对数据进行MIME数据头扩展编码
	 * @param charset 字符集名称
	 * @param encode 编码方式
	 * @param buf 编码数据
	 * @param offset buf编码数据的起始位置
	 * @param len buf编码数据的长度
	 * @return 编码后的串
	 * @throws PkiException
	 */
	public static String encodeMimeHeaderExts(String charset,int encode,byte[] buf,int offset,int len) throws PkiException
	{
		Logger logger=LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter encodeMimeHeaderExts(String charset, int encode, byte[] buf, int offset, int len)," +
				"charset={},encode={},offset={},len={}", 
				new Object[]{charset,new Integer(encode),new Integer(offset),new Integer(len)});
		byte[] charsetEncode=null;
		try {
			// A null charset throws NullPointerException here, before the native call. charset is
			// passed as UTF-8 bytes together with encode and the slice buf[offset, offset+len).
			charsetEncode=charset.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad charset,not utf-8 encode");
		}
		byte[] encodeData=encodeMimeHeaderExts(charsetEncode,encode,buf,offset,len);
		try {
			// The encoded word from native code is decoded from UTF-8 into the returned String.
			String str=new String(encodeData,"UTF-8");
			logger.debug("Leave encodeMimeHeaderExts(String charset, int encode, byte[] buf, int offset, int len)," +
					"return {}", str);
			return str;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad encodeData,not utf-8 encode");
		}
	}
	
	/**
	 * 对数据进行MIME数据头扩展编码
	 * @param charset 字符集名称
	 * @param encode 编码方式
	 * @param buf 编码数据
	 * @return 编码后的串
	 * @throws PkiException
	 */
	public static String encodeMimeHeaderExts(String charset,int encode,byte[] buf) throws PkiException
	{
		return encodeMimeHeaderExts(charset,encode,buf,0,buf.length);
	}
	
	/**
	 * 解码MIME数据头扩展编码的串
	 * @param str 编码字符串
	 * @return 解码后的数据
	 * @throws PkiException
	 */
	public static byte[] decodeMimeHeaderExts(String str) throws PkiException
	{
		Logger logger=LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter decodeMimeHeaderExts(String str),str={}", str);
		byte[] encode=null;
		try {
			encode=str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad str,not utf-8 encode");
		}
		// The decoded data comes back as raw bytes, not a String. decodeMimeHeaderExtsCharset and
		// decodeMimeHeaderExtsEncode take the same input string and return its charset name and
		// its encoding code.
		byte[] data=decodeMimeHeaderExts(encode);
		logger.debug("Leave decodeMimeHeaderExts(String str)");
		return data;
	}

	/**
	 * 获取解码后字符集
	 * @param str 编码字符串
	 * @return 字符集名称
	 * @throws PkiException
	 */
	public static String decodeMimeHeaderExtsCharset(String str) throws PkiException
	{
		Logger logger=LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter decodeMimeHeaderExtsCharset(String str),str={}", str);
		byte[] encode=null;
		try {
			encode=str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad str,not utf-8 encode");
		}
		byte[] charsetEncode=decodeMimeHeaderExtsCharset(encode);
		try {
			// The charset name returned by native code is decoded from UTF-8.
			String charset=new String(charsetEncode,"UTF-8");
			logger.debug("Leave decodeMimeHeaderExtsCharset(String str),return {}", charset);
			return charset;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad charset,not utf-8 encode");
		}
	}
	
	/**
	 * 获取解码方式
	 * @param str 编码字符串
	 * @return 编码方式
	 * @throws PkiException
	 */
	public static int decodeMimeHeaderExtsEncode(String str) throws PkiException
	{
		Logger logger=LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter decodeMimeHeaderExtsEncode(String str),str={}", str);
		byte[] encode=null;
		try {
			encode=str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad str,not utf-8 encode");
		}
		// The native int is returned unchanged.
		int encodeType=decodeMimeHeaderExtsEncode(encode);
		logger.debug("Leave decodeMimeHeaderExtsEncode(String str),return {}", new Integer(encodeType));
		return encodeType;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// free() zeroes every handle, so finalizing an object that was already freed releases
			// nothing twice. super.finalize() runs even if free() throws.
			synchronized(this){
				free();
			}
		} finally {
			super.finalize();
		}
	}
}
