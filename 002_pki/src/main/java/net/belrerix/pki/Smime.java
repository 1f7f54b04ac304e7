/*
 * Wraps one native MIME entity, held as the handle hSmime, and turns each Java call into a call on
 * the JNI library that the static block loads. A handle comes from building an empty entity,
 * parsing bytes, a string or a stream, creating an attachment, or from sign, encrypt and
 * getSubEntity, which wrap new handles through the private constructor. Most methods convert
 * String arguments to UTF-8 bytes, pass them with the handle to a native method, and turn returned
 * byte arrays back into Strings as UTF-8. free releases the handle together with any EnvelopedData
 * and SignedData this object holds, and finalize calls free. Once freed, the handle is 0 and later
 * calls pass 0 to native code.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * S/MIME操作类
 *
 */
public final class Smime implements Freeable
{
	/**
	 * Native entity handle; 0 means nothing is held. The constructors treat a 0 from native
	 * creation as failure, and free sets it back to 0 after release.
	 */
	private long hSmime = 0;
	/**
	 * Set only through the private constructor: sign passes its detached argument, and every other
	 * path passes false. isDetachedSign returns this field without asking native code.
	 */
	private boolean isDetached = false;
	/**
	 * Raw enveloped-data handle owned by this object until getEnvelopedData hands it to a new
	 * EnvelopedData and zeroes it. Otherwise free releases it.
	 */
	private long hEnvelopedData = 0;
	/**
	 * Raw signed-data handle, owned the same way: getSignedData moves it into a SignedData and
	 * zeroes it, and otherwise free releases it.
	 */
	private long hSignedData = 0;
	/**
	 * EnvelopedData last passed to decrypt(EnvelopedData), held with one added reference. A later
	 * decrypt(EnvelopedData) or free drops that reference.
	 */
	private EnvelopedData envObj = null;//注意envObj要维护引用关系
	/** MIME类型 基本（单个实体） */
	public static final int MIME_TYPE_BASIC = 0;
	/** MIME类型 复合 */
	public static final int MIME_TYPE_MULTIPART = 1;
	/** MIME类型 消息（单个实体） */
	public static final int MIME_TYPE_MESSAGE = 2;
	/** MimeHeader扩展Q编码 */
	public static final int MIME_HEADER_EXTS_ENCODE_Q = 1;
	/** MimeHeader扩展B编码 */
	public static final int MIME_HEADER_EXTS_ENCODE_B = 2;

	/**
	 * Logger per instance; the static methods below each look up their own logger because they
	 * have no instance.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Runs once when the class is initialised, so the native library is loaded before any of the
	 * native methods below can be invoked.
	 */
	static
	{
		Util.loadJNI();
	}

	/**
	 * The native methods that create handles return 0 on failure, and each caller checks for that.
	 * The ones marked static receive only handles and byte arrays.
	 */
	private static native long newMime(int type);
	private static native void freeMime(long hSmime);
	private static native long decodeMime(byte[] buf, int offset, int len);
	private static native long decodeMimeFromBuffer(long hBuffer);
	private static native void addHeader(long hSmime, int pos, byte[] buf);
	private static native void	addHeader(long hSmime, int pos, byte[] name, byte[] value, byte[][] param);
	private static native void	setBody(long hSmime, byte[] buf);
	private static native void 	SetBoundary(long hSmime, byte[] buf);
	private static native void	addSubEntity(long hSmime, long hSubSmime);
	private static native byte[] encode(long hSmime);
	private static native long	sign(long hSmime, long hSignedData, boolean detached);
	private static native long	encrypt(long hSmime, long hEnvelopedData);
	private static native int getType(long hSmime);
	private static native byte[][]	getHeaderString(long hSmime);
	private static native int		getHeaderCount(long hSmime);
	private static native void		deleteHeader(long hSmime, int pos);
	private static native byte[] getBody(long hSmime);
	private static native byte[] getBoundary(long hSmime);
	private static native long[] getSubEntity(long hSmime);
	/**
	 * Declared without static, so the native side also receives this Smime instance, unlike most
	 * of the other bindings.
	 */
	private native boolean		isSign(long hSmime);
	private native byte[]		verify(long hSmime, long hCert);
	private static native boolean		isEncrypt(long hSmime);
	private native byte[] decrypt(long hSmime, long hDevice, long hCert);
	private static native byte[] getHeaderName(long hSmime, int pos);
	private static native byte[] getHeaderValue(long hSmime, int pos);
	private static native byte[][] getHeaderParam(long hSmime, int pos);
	private static native byte[] decodeQuotedPrintable(byte[] inData);
	private static native byte[] encodeMimeHeaderExts(byte[] charset, int encode, byte[] inData, int offset, int len);
	private static native byte[] decodeMimeHeaderExts(byte[] inData);
	private static native byte[] decodeMimeHeaderExtsCharset(byte[] inData);
	private static native int decodeMimeHeaderExtsEncode(byte[] inData);
	private static native byte[] encodeQuotedPrintableToByteArray(byte[] buf, int offset, int len);
	private static native long newAttachment(int isBinary, byte[] contentType, byte[] charset, byte[] fileName, byte[] fileContent, int offset, int fileLen);
	private static native long newAttachmentFromBuffer(int isBinary, byte[] contentType, byte[] charset, byte[] fileName, long hFileBuffer);
	private static native void setBodyFromBuffer(long hSmime, long hBuffer);
	private static native long encodeToBuffer(long hSmime);
	private static native long getBodyToBuffer(long hSmime);
	private native byte[]		decrypt(long hSmime, long hEnvelopedData);
	private native byte[]		verifyBySignedDataHandle(long hSmime, long hSignedData);

	/**
	 * 构造函数
	 * @param type MIME类型
	 * @exception PkiException
	 * @see Smime#MIME_TYPE_BASIC
	 * @see Smime#MIME_TYPE_MULTIPART
	 * @see Smime#MIME_TYPE_MESSAGE
	 */
	public Smime(int type) throws PkiException
	{
		logger.debug("Enter Smime(int type),type={}", Integer.valueOf(type));
		// Asks native code for an empty entity of the requested type, one of the MIME_TYPE_
		// constants.
		hSmime = newMime(type);
		// A zero handle means the native side could not create the entity. The constructor throws
		// so that no object exists with hSmime == 0.
		if (hSmime == 0)
		{
			logger.debug("Leave Smime(int type),newMime=0");
			throw new PkiException("New Mime Fail");
		}
		logger.debug("Leave Smime(int type),hSmime={}",
			Long.valueOf(hSmime));
	}

	/**
	 * 构造函数
	 * <br/>
	 * 直接从S/MIME串中生成Smime对象
	 * @param buf 内容
	 * @throws PkiException
	 */
	public Smime(byte[] buf) throws PkiException
	{
		// buf.length is read before delegating, so a null buf raises NullPointerException here
		// rather than reaching native code.
		this(buf, 0, buf.length);
	}

	/**
	 * 构造函数
	 * <br/>
	 * 直接从S/MIME串中生成Smime对象
	 * @param buf 内容
	 * @param offset 起始位置
	 * @param len 长度
	 * @throws PkiException
	 */
	public Smime(byte[] buf, int offset, int len) throws PkiException
	{
		logger.debug(
			"Enter Smime(byte[] data,int offset,int length),offset={},length={}",
			Integer.valueOf(offset),
			Integer.valueOf(len));
		// Parses len bytes of buf starting at offset. A zero result means the input did not decode
		// as MIME.
		hSmime = decodeMime(buf, offset, len);
		if (hSmime == 0)
		{
			logger.debug(
				"Leave Smime(byte[] data,int offset,int length),decodeMime fail");
			throw new PkiException("Decode Mime Fail");
		}
		logger.debug("Leave Smime(byte[] data,int offset,int length),hSmime={}",
			Long.valueOf(hSmime));
	}

	/**
	 * 构造函数
	 * <br/>
	 * 根据S/MIME串生成Smime对象
	 * @param str S/MIME编码串
	 * @throws PkiException
	 */
	public Smime(String str) throws PkiException
	{
		logger.debug("Enter Smime(String str),str={}", str);
		byte[] encodeMime = null;
		try
		{
			// UTF-8 support is required on every Java platform, so the
			// UnsupportedEncodingException branches in this class are not expected to run.
			encodeMime = str.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.debug(
				"Leave Smime(String str),Bad str,not utf-8 encode", e);
			throw new PkiException("Bad str,not utf-8 encode");
		}
		// Decodes the whole UTF-8 byte form of the string. For example, a 3-character ASCII string
		// gives offset 0 and length 3.
		hSmime = decodeMime(encodeMime, 0, encodeMime.length);
		if (hSmime == 0)
		{
			logger.debug("Leave Smime(String str),decodeMime fail");
			throw new PkiException("Decode Mime Fail");
		}
		logger.debug("Leave Smime(String str),hSmime={}",
			Long.valueOf(hSmime));
	}

	/**
	 * 函数功能:直接从S/MIME流中生成Smime对象
	 * @param istream 包含S/MIME编码
	 * @throws PkiException
	 * @throws IOException
	 * @deprecated
	 */
	@Deprecated
	public Smime(InputStream istream) throws PkiException, IOException
	{
		// Wraps the caller's stream so that its buffer handle can be passed to native decoding.
		// The finally block closes the wrapper on both success and failure.
		MemoryInputStream stream = new MemoryInputStream(istream);
		try
		{
			hSmime = decodeMimeFromBuffer(stream.buffer());
			if (hSmime == 0)
			{
				logger.debug("Leave Smime(InputStream stream),decodeMimeFromBuffer fail");
				throw new PkiException("Decode Mime Fail");
			}
		}
		finally
		{
			stream.close();
		}
		logger.debug("Leave Smime(InputStream stream),hSmime={}",
				Long.valueOf(hSmime));
	}

	/**
	 * Adopts an existing native handle without checking it. newAttachment checks for 0 before
	 * calling this, while sign, encrypt and getSubEntity pass the native result straight through.
	 */
	private Smime(long hSmime, boolean isDetached)
	{
		this.hSmime = hSmime;
		this.isDetached = isDetached;
	}

	/**
	 * 创建附件
	 * @param isBinary 是否进行任意二进制编码(base64)
	 * @param contentType 数据类型
	 * @param charset 字符集,如果为null则不进行字符转换
	 * @param fileName 文件名
	 * @param fileContent 文件内容
	 * @param offset 起始位置
	 * @param fileLen 文件长度
	 * @return 成功返回Smime对象,失败返回null
	 */
	public static Smime newAttachment(boolean isBinary, String contentType, String charset,
			String fileName, byte[] fileContent, int offset, int fileLen)
	{
		// Static factory, so it uses its own class logger instead of the instance field.
		Logger logger = LoggerFactory.getLogger(Smime.class);
		try
		{
			logger.debug("Enter newAttachment(boolean isBinary,String contentType," +
					"String charset,String fileName,byte[] fileContent,int offset," +
					"int fileLen),isBinary={},contentType={},charset={},fileName={}," +
					"offset={},fileLen={}",
					new Object[]{
						Boolean.valueOf(isBinary),
						contentType,
						charset,
						fileName,
						Integer.valueOf(offset),
						Integer.valueOf(fileLen)
					});
			// contentType and charset are optional and are passed to native code as null when
			// absent. fileName has no such check.
			byte[] bContentType = null;
			if (contentType != null)
				bContentType = contentType.getBytes("UTF-8");
			
			byte[] bCharset = null;
			if (charset != null)
				bCharset = charset.getBytes("UTF-8");
			
			// A null fileName throws NullPointerException here; the catch below turns it into a
			// null return, like any other failure in this method.
			byte[] bFileName = fileName.getBytes("UTF-8");
			
			// The boolean is passed as 1 or 0 because the native signature takes an int. Only the
			// fileLen bytes from offset are given as content.
			long hSmime = newAttachment(isBinary?1:0, bContentType, bCharset, bFileName, fileContent, offset, fileLen);
			if (0 == hSmime)
			{
				logger.debug("Leave newAttachment(boolean isBinary,String contentType," +
						"String charset,String fileName,byte[] fileContent,int offset," +
						"int fileLen),return null");
				// Native creation failed; callers of this factory get null instead of an
				// exception.
				return null;
			}
			Smime smime = new Smime(hSmime, false);
			logger.debug("Leave newAttachment(boolean isBinary,String contentType," +
					"String charset,String fileName,byte[] fileContent,int offset," +
					"int fileLen),return {}",
					Long.valueOf(hSmime));
			return smime;
		}
		catch (Exception e)
		{
			logger.debug("newAttachment catch exception", e);
			logger.debug("Leave newAttachment(boolean isBinary,String contentType," +
					"String charset,String fileName,byte[] fileContent,int offset," +
					"int fileLen),return null");
			return null;
		}
	}
	
	/**
	 * 创建附件(使用base64进行二进制编码)
	 * @param contentType 数据类型
	 * @param charset 字符集
	 * @param fileName 文件名
	 * @param fileContent 文件内容
	 * @param offset 起始位置
	 * @param fileLen 文件长度
	 * @return 成功返回Smime对象,失败返回null
	 */
	public static Smime newAttachment(String contentType, String charset,
			String fileName, byte[] fileContent, int offset, int fileLen)
	{
		// Passes false for isBinary; the overload's behaviour for that flag applies unchanged.
		return newAttachment(false, contentType, charset, fileName, fileContent, offset, fileLen);
	}
	
	/**
	 * 创建附件
	 * @param isBinary 是否进行任意二进制编码(base64)
	 * @param contentType 数据类型
	 * @param charset 字符集
	 * @param fileName 文件名
	 * @param fileContent 文件内容
	 * @return 成功返回Smime对象,失败返回null
	 */
	public static Smime newAttachment(boolean isBinary, String contentType, String charset,
			String fileName, byte[] fileContent)
	{
		// fileContent.length is read outside the delegate's try block, so a null fileContent
		// throws NullPointerException here instead of returning null.
		return newAttachment(isBinary, contentType, charset, fileName, fileContent, 0, fileContent.length);
	}
	
	/**
	 * 创建附件(使用base64进行二进制编码)
	 * @param contentType 数据类型
	 * @param charset 字符集
	 * @param fileName 文件名
	 * @param fileContent 文件内容
	 * @return 成功返回Smime对象,失败返回null
	 */
	public static Smime newAttachment(String contentType, String charset,
			String fileName, byte[] fileContent)
	{
		// Delegates with isBinary false and the whole fileContent array as the content.
		return newAttachment(false, contentType, charset, fileName, fileContent);
	}
	
	/**
	 * 创建附件(不传入文件内容)
	 * @param isBinary 是否进行任意二进制编码(base64)
	 * @param contentType 数据类型
	 * @param charset 字符集,如果为null则不进行字符转换
	 * @param fileName 文件名
	 * @return 成功返回Smime对象,失败返回null
	 */
	public static Smime newAttachment(boolean isBinary, String contentType, String charset,
			String fileName)
	{
		// Same conversion steps as the content-taking overload, but the entity is created with no
		// file bytes.
		Logger logger = LoggerFactory.getLogger(Smime.class);
		try
		{
			logger.debug("Enter newAttachment(boolean isBinary,String contentType," +
					"String charset,String fileName),isBinary={},contentType={},charset={},fileName={}",
					new Object[]{
						Boolean.valueOf(isBinary),
						contentType,
						charset,
						fileName,
					});
			byte[] bContentType = null;
			if (contentType != null)
				bContentType = contentType.getBytes("UTF-8");
			
			byte[] bCharset = null;
			if (charset != null)
				bCharset = charset.getBytes("UTF-8");
			
			byte[] bFileName = fileName.getBytes("UTF-8");
			
			// Passes a null content array with offset 0 and length 0, so the attachment is created
			// from headers and file name alone.
			long hSmime = newAttachment(isBinary?1:0, bContentType, bCharset, bFileName, null, 0, 0);
			// A zero handle returns null here without the Leave log line that the other failure
			// paths write.
			if (0 == hSmime)
				return null;
			
			Smime smime = new Smime(hSmime, false);
			logger.debug("Leave newAttachment(boolean isBinary,String contentType," +
					"String charset,String fileName),return {}",
					Long.valueOf(hSmime));
			return smime;
		}
		catch (Exception e)
		{
			logger.debug("newAttachment catch exception", e);
			logger.debug("Leave newAttachment(boolean isBinary,String contentType," +
					"String charset,String fileName),return null");
			return null;
		}
	}
	
	/**
	 * 创建附件(使用base64进行二进制编码,不传入文件内容)
	 * @param contentType 数据类型
	 * @param charset 字符集,如果为null则不进行字符转换
	 * @param fileName 文件名
	 * @return 成功返回Smime对象,失败返回null
	 */
	public static Smime newAttachment(String contentType, String charset,
			String fileName)
	{
		// Delegates with isBinary false and no file content.
		return newAttachment(false, contentType, charset, fileName);
	}
	
	/**
	 * 创建附件
	 * @param isBinary 是否进行任意二进制编码(base64)
	 * @param contentType 数据类型
	 * @param charset 字符集,如果为null则不进行字符转换
	 * @param fileName 文件名
	 * @param istream 文件内容流
	 * @return 成功返回Smime对象,失败返回null
	 * @deprecated
	 */
	@Deprecated
	public static Smime newAttachment(boolean isBinary, String contentType, String charset,
			String fileName, InputStream istream)
	{
		Logger logger = LoggerFactory.getLogger(Smime.class);
		// Declared outside the try so that the finally block can close the stream if it was
		// created.
		MemoryInputStream stream = null;
		try
		{
			logger.debug("Enter newAttachment(boolean isBinary,String contentType," +
					"String charset,String fileName,Inpustream stream),isBinary={}," +
					"contentType={},charset={},fileName={}",
					new Object[]{
						Boolean.valueOf(isBinary),
						contentType,
						charset,
						fileName,
					});
			byte[] bContentType = null;
			if (contentType != null)
				bContentType = contentType.getBytes("UTF-8");
			
			byte[] bCharset = null;
			if (charset != null)
				bCharset = charset.getBytes("UTF-8");
			
			// Names and charset are converted before the stream is wrapped, so a conversion
			// failure leaves stream null and the finally block skips closing.
			byte[] bFileName = fileName.getBytes("UTF-8");
			
			stream = new MemoryInputStream(istream);
			
			// Uses the buffer-handle variant of native attachment creation instead of a byte array
			// with offset and length.
			long hSmime = newAttachmentFromBuffer(isBinary?1:0, bContentType, bCharset, bFileName, stream.buffer());
			if (0 == hSmime)
			{
				logger.debug("Leave newAttachment(boolean isBinary,String contentType," +
						"String charset,String fileName,Inpustream stream),return null");
				return null;
			}
			Smime smime = new Smime(hSmime, false);
			logger.debug("Leave newAttachment(boolean isBinary,String contentType," +
					"String charset,String fileName,Inpustream stream),return {}",
					Long.valueOf(hSmime));
			return smime;
		}
		catch (Exception e)
		{
			logger.debug("newAttachment catch exception", e);
			logger.debug("Leave newAttachment(boolean isBinary,String contentType," +
					"String charset,String fileName,Inpustream stream),return null");
			return null;
		}
		finally
		{
			// A failure while closing is ignored, so it cannot replace the Smime or null already
			// being returned.
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * 创建附件(使用base64进行二进制编码)
	 * @param contentType 数据类型
	 * @param charset 字符集,如果为null则不进行字符转换
	 * @param fileName 文件名
	 * @param istream 文件内容流
	 * @return 成功返回Smime对象,失败返回null
	 */
	public static Smime newAttachment(String contentType, String charset,
			String fileName, InputStream istream)
	{
		// Delegates with isBinary false to the stream-based overload.
		return newAttachment(false, contentType, charset, fileName, istream);
	}
	
	/**
	 * 释放该对象所占用的系统资源
	 */
	@Override
	public void free()
	{
		logger.debug("Enter free()");
		// Each resource is checked, released and zeroed on its own, so calling free again, or from
		// finalize after an explicit free, does nothing further.
		if (hSmime != 0)
		{
			logger.debug("hSmime={}", Long.valueOf(hSmime));
			freeMime(hSmime);
			hSmime = 0;
		}
		// envObj is an object with its own reference count, so it is released through its free
		// method rather than through a raw handle call.
		if (envObj != null)
		{
			envObj.free();
			envObj = null;
		}
		if (hEnvelopedData != 0)
		{
			// Raw handles still held, meaning not yet given away by the getters, are released
			// through the static helpers of their own classes.
			EnvelopedData.freeEnvelopedData(hEnvelopedData);
			hEnvelopedData = 0;
		}
		if (hSignedData != 0)
		{
			SignedData.freeSignedData(hSignedData);
			hSignedData = 0;
		}
		logger.debug("Leave free()");
	}

	/**
	 * 添加MIME头
	 * @param pos 位置,如果为0则在开头添加,大于内部MIME头个数则在尾部添加
	 * @param header MIME头
	 * @throws PkiException
	 */
	public void addHeader(int pos, String header) throws PkiException
	{
		logger.debug("Enter addHeader(int pos, String header),hSmime={},pos={},header={}",
				new Object[]{
					Long.valueOf(hSmime),
					Integer.valueOf(pos),
					header
				});
		// The whole header line is passed as one byte string, and native code places it at pos.
		byte[] bHeader = null;
		try
		{
			bHeader = header.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad header,not utf-8 encode");
		}
		// Calls the three-argument native overload, which takes the header as a single line.
		addHeader(hSmime, pos, bHeader);
		logger.debug("Leave addHeader(int pos, String header)");
	}

	/**
	 * 添加MIME头
	 * @param header MIME头,新添加的MIME头插入到MIME头的尾部,
	 * 如用来插入签名值的Content-Type，Content-Transfer-Encoding，Boundary,保证插入的MIME头没有重复
	 * @throws PkiException
	 */
	public void addHeader(String header) throws PkiException
	{
		// Integer.MAX_VALUE is larger than any header count, so by the pos rule the header goes at
		// the end.
		addHeader(Integer.MAX_VALUE, header);
	}

	/**
	 * 添加MIME头
	 * @param pos 位置,如果为0则在开头添加,大于内部MIME头个数则在尾部添加
	 * @param name 名
	 * @param value 值
	 * @throws PkiException
	 */
	public void addHeader(int pos, String name, String value) throws PkiException
	{
		// Passes a null parameter list, which the four-argument overload forwards to native code
		// as null.
		addHeader(pos, name, value, null);
	}

	/**
	 * 添加MIME头，MIME头的名、值均应为可打印字符
	 * @param name 名
	 * @param value 值
	 * @throws PkiException
	 */
	public void addHeader(String name, String value) throws PkiException
	{
		// Appends at the end through the Integer.MAX_VALUE position.
		addHeader(Integer.MAX_VALUE, name, value);
	}

	/**
	 * 添加MIME头
	 * @param pos 位置,如果为0则在开头添加,大于内部MIME头个数则在尾部添加
	 * @param name 名
	 * @param value 值
	 * @param param 参数
	 * @throws PkiException
	 */
	public void addHeader(int pos, String name, String value, String[] param) throws PkiException
	{
		// The two log branches differ only in whether the parameters are listed one by one, which
		// needs a non-null array.
		if (param == null)
			logger.debug("Enter addHeader(int pos,String name,String value,String[] param),hSmime={},pos={},name={},value={},param=null",
				new Object[]{
					Long.valueOf(hSmime),
					Integer.valueOf(pos),
					name,
					value
				});
		else
		{
			logger.debug("Enter addHeader(int pos,String name,String value,String[] param),hSmime={},pos={},name={},value={},paramCount={}",
				new Object[]{
					Long.valueOf(hSmime),
					Integer.valueOf(pos),
					name,
					Integer.valueOf(param.length)
				});
			for (int i = 0; i < param.length; ++i)
			{
				logger.debug("param {}:{}", Integer.valueOf(i), param[i]);
			}
		}
		
		byte[] bName = null;
		try
		{
			// A null name or value throws NullPointerException here, before anything reaches
			// native code.
			bName = name.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad name,not utf-8 encode");
		}
		
		byte[] bValue = null;
		try
		{
			bValue = value.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad value,not utf-8 encode");
		}
		
		// With no parameters the native call receives null instead of an empty array, and the
		// method returns early.
		if (param == null)
		{
			addHeader(hSmime, pos, bName, bValue, null);
			logger.debug("Leave addHeader(int pos,String name,String value,String[] param)");
			return;
		}
		
		// Each parameter string is converted separately. A null element throws
		// NullPointerException, and no header is added.
		byte[][] bParam = new byte[param.length][];
		for (int i = 0; i < param.length; ++i)
		{
			try
			{
				bParam[i] = param[i].getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new PkiException("Bad param,not utf-8 encode");
			}
		}
		
		// Name, value and every converted parameter go to native code together as one header at
		// pos.
		addHeader(hSmime, pos, bName, bValue, bParam);
		logger.debug("Leave addHeader(int pos,String name,String value,String[] param)");
	}
	
	/**
	 * 添加MIME头
	 * @param name 名
	 * @param value 值
	 * @param param 参数
	 * @throws PkiException
	 */
	public void addHeader(String name, String value, String[] param)
		throws PkiException
	{
		// Appends at the end of the header list, with parameters.
		addHeader(Integer.MAX_VALUE, name, value, param);
	}

	/**
	 * 设置内容
	 * @param body 内容
	 * @throws PkiException
	 */
	public void setBody(String body) throws PkiException
	{
		logger.debug("Enter setBody(String body),hSmime={},body={}",
				Long.valueOf(hSmime), body);
		byte[] bBody = null;
		try
		{
			// The body text is stored as its UTF-8 bytes; non-ASCII characters become multi-byte
			// sequences.
			bBody = body.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad body,not utf-8 encode");
		}
		setBody(hSmime, bBody);
		logger.debug("Leave setBody(String body)");
	}
	
	/**
	 * 设置body
	 * @param istream 内容流
	 * @throws PkiException
	 * @throws IOException 
	 * @deprecated
	 */
	@Deprecated
	public void setBody(InputStream istream) throws PkiException, IOException
	{
		logger.debug("Enter setBody(InputStream stream),hSmime={}",
				Long.valueOf(hSmime));
		MemoryInputStream stream = new MemoryInputStream(istream);
		try
		{
			// Passes the wrapper's native buffer handle, and the finally block closes the wrapper
			// whether or not the call succeeds.
			setBodyFromBuffer(hSmime, stream.buffer());
			logger.debug("Leave setBody(InputStream stream)");
		}
		finally
		{
			stream.close();
		}
	}
	
	/**
	 * 设置边界
	 * @param boundary 边界
	 * @throws PkiException
	 */
	public void setBoundary(String boundary) throws PkiException
	{
		logger.debug("Enter setBoundary(String boundary),hSmime={},boundary={}",
				Long.valueOf(hSmime), boundary);
		byte[] bBoundary = null;
		try
		{
			bBoundary = boundary.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad boundary,not utf-8 encode");
		}
		// The native binding is named SetBoundary, with a capital letter, unlike the other
		// bindings.
		SetBoundary(hSmime, bBoundary);
		logger.debug("Leave setBoundary(String boundary)");
	}

	/**
	 * 添加子实体
	 * @param subMime 子实体
	 * @throws PkiException
	 */
	public void addSubEntity(Smime subMime) throws PkiException
	{
		logger.debug("Enter addSubEntity(Smime subMime),hSmime={},subMime={}",
			Long.valueOf(hSmime), Long.valueOf(subMime.hSmime));
		// Reads the sub-entity's handle directly from its field. The child remains a separate Java
		// object with its own free.
		addSubEntity(hSmime, subMime.hSmime);
		logger.debug("Leave addSubEntity(Smime subMime)");
	}
	
	/**
	 * 编码生成S/MIME编码
	 * <br/>
	 * 它只能够被调用一次,当使用过后，再次调用就会返回错误
	 * @return S/MIME编码数据
	 * @throws PkiException
	 */
	public byte[] encode() throws PkiException
	{
		logger.debug("Enter encode(),hSmime={}", Long.valueOf(hSmime));
		// Per the javadoc, the native encode works only once per entity. A second call, including
		// through encodeString, reports an error.
		byte[] rv = encode(hSmime);
		logger.debug("Leave encode()");
		return rv;
	}
	
	/**
	 * 编码生成S/MIME编码串
	 * @return S/MIME编码串
	 * @throws PkiException
	 */
	public String encodeString() throws PkiException
	{
		logger.debug("Enter encodeString(),hSmime={}", Long.valueOf(hSmime));
		// Delegates to encode, so the same one-call rule applies to encodeString.
		byte[] bData = encode();
		try
		{
			String rv = new String(bData, "UTF-8");
			logger.debug("Leave encodeString(),return {}", rv);
			return rv;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad encode,not utf-8 encode");
		}
	}
	
	/**
	 * 编码生成S/MIME流
	 * @return 编码流
	 * @throws PkiException
	 * @deprecated
	 */
	@Deprecated
	public InputStream encodeToStream() throws PkiException
	{
		logger.debug("Enter encodeToStream(),hSmime={}", Long.valueOf(hSmime));
		// Native code encodes into a separate buffer handle; 0 means encoding failed.
		long hBuffer = encodeToBuffer(hSmime);
		if (0 == hBuffer)
			throw new PkiException("encodeToBuffer fail");
		try
		{
			// The stream is built from hBuffer before the finally block runs.
			return new MemoryInputStream(hBuffer);
		}
		catch (Exception e)
		{
			throw new PkiException("encodeToStream fail");
		}
		finally
		{
			// Runs on both success and failure, so the buffer handle from encodeToBuffer is always
			// released here.
			Util.freeBuffer(hBuffer);
		}
	}

	/**
	 * 数字签名
	 * @param signedData SignedData对象
	 * @param detached 是否执行分离签名
	 * @return 签名后的Smime对象
	 * @throws PkiException
	 */
	public Smime sign(SignedData signedData, boolean detached)
		throws PkiException
	{
		logger.debug(
			"Enter sign(SignedData signedData, boolean detached),hSmime={},signedData={},detached={}",
			new Object[]{
				Long.valueOf(hSmime),
				Long.valueOf(signedData.hSignedData),
				Boolean.valueOf(detached)
			});
		// The local hSmime shadows the field; this.hSmime is the entity being signed, and the
		// local holds the native result.
		long hSmime = sign(this.hSmime, signedData.hSignedData, detached);
		// The detached flag is recorded on the new object, so isDetachedSign on the returned Smime
		// reports how it was signed. This object keeps its own handle.
		Smime smime = new Smime(hSmime, detached);
		logger.debug("Leave sign(SignedData signedData, boolean detached),return {}",
			Long.valueOf(hSmime));
		return smime;
	}

	/**
	 * 用EnvelopedData加密包裹该S/MIME消息
	 * @param env EnvelopedData对象
	 * @return 加密后的S/MIME消息
	 * @throws PkiException
	 */
	public Smime encrypt(EnvelopedData env)
		throws PkiException
	{
		logger.debug(
			"Enter encrypt(EnvelopedData envelopedData),hSmime={},envelopedData={}",
			Long.valueOf(hSmime),
			Long.valueOf(env.hEnvelopedData));
		// Returns a new handle for the encrypted entity. This object and env keep their own
		// handles, and the result is wrapped with isDetached false.
		long hSmime = encrypt(this.hSmime, env.hEnvelopedData);
		Smime smime = new Smime(hSmime, false);
		logger.debug(
			"Leave encrypt(EnvelopedData envelopedData),return {}",
			Long.valueOf(hSmime));
		return smime;
	}
	
	/**
	 * 获得Smime类型
	 * @return MIME类型
	 */
	public int getType()
	{
		logger.debug("Enter getType(),hSmime={}", Long.valueOf(hSmime));
		// The result is expected to be one of the MIME_TYPE_ constants.
		int type = getType(hSmime);
		logger.debug("Leave getType(),return {}", Integer.valueOf(type));
		return type;
	}

	/**
	 * 取得MIME头的拷贝
	 * @return MIME头信息,每个元素为一个MIME头,单行结束不带回车空格符
	 * @throws PkiException
	 */
	public String[] getHeaderString() throws PkiException
	{
		logger.debug("Enter getHeaderString(),hSmime={}",
			Long.valueOf(hSmime));
		// A null from native code is passed on as null. Otherwise the lines are converted to
		// Strings one by one, in the same order.
		byte[][] bString = getHeaderString(hSmime);
		if (bString == null)
		{
			logger.debug("Leave getHeaderString(),return null");
			return null;
		}
		String[] result = new String[bString.length];
		for (int i = 0; i < bString.length; ++i)
		{
			try
			{
				result[i] = new String(bString[i], "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new PkiException("Bad header,not utf-8 encode");
			}
		}
		// The check keeps the per-header loop from running when debug logging is off.
		if (logger.isDebugEnabled())
		{
			logger.debug("Leave getHeaderString()");
			for (int i = 0; i < result.length; ++i)
			{
				logger.debug("header {}:{}", Integer.valueOf(i), result[i]);
			}
		}
		return result;
	}

	/**
	 * 取得MIME头个数
	 * @return MIME头个数
	 * @throws PkiException
	 */
	public int getHeaderCount() throws PkiException
	{
		logger.debug("Enter getHeaderCount(),hSmime={}", Long.valueOf(hSmime));
		// Indexes for getHeaderName, getHeaderValue, getHeaderParam and deleteHeader refer to
		// these headers.
		int rv = getHeaderCount(hSmime);
		logger.debug("Leave getHeaderCount(),return {}", Integer.valueOf(rv));
		return rv;
	}

	/**
	 * 取得MIME头的名
	 * @param pos 位置
	 * @return MIME头的名
	 * @throws PkiException
	 */
	public String getHeaderName(int pos) throws PkiException
	{
		logger.debug("Enter getHeaderName(int index),hSmime={},index={}",
				Long.valueOf(hSmime), Integer.valueOf(pos));
		// A null from native code, for example for a position with no header, becomes a null
		// return rather than an exception.
		byte[] bData = getHeaderName(hSmime, pos);
		if (bData == null)
		{
			logger.debug("Leave getHeaderName(int index),return null");
			return null;
		}
		try
		{
			String rv = new String(bData, "UTF-8");
			logger.debug("Leave getHeaderName(int index),return {}", rv);
			return rv;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad name,not utf-8 encode");
		}
	}

	/**
	 * 取得MIME头的值
	 * @param pos 位置
	 * @return MIME头的值
	 * @throws PkiException
	 */
	public String getHeaderValue(int pos) throws PkiException
	{
		logger.debug("Enter getHeaderValue(int index),hSmime={},index={}",
				Long.valueOf(hSmime), Integer.valueOf(pos));
		// Handled the same way as getHeaderName: null bytes give null, and otherwise the bytes are
		// decoded as UTF-8.
		byte[] bData = getHeaderValue(hSmime, pos);
		if (bData == null)
		{
			logger.debug("Leave getHeaderValue(int index),return null");
			return null;
		}
		try
		{
			String rv = new String(bData, "UTF-8");
			logger.debug("Leave getHeaderValue(int index),return {}", rv);
			return rv;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad value,not utf-8 encode");
		}
	}

	/**
	 * 取得MIME头的参数
	 * @param pos 位置
	 * @return MIME头的参数
	 * @throws PkiException
	 */
	public String[] getHeaderParam(int pos) throws PkiException
	{
		logger.debug("Enter getHeaderParam(int index),hSmime={},index={}",
				Long.valueOf(hSmime), Integer.valueOf(pos));
		// null means no parameters were returned. Otherwise each parameter is converted in the
		// order the native side gives them.
		byte[][] bData = getHeaderParam(hSmime, pos);
		if (bData == null)
		{
			logger.debug("Leave getHeaderParam(int index),return null");
			return null;
		}
		String[] result = new String[bData.length];
		for (int i = 0; i < result.length; ++i)
		{
			try
			{
				result[i] = new String(bData[i], "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new PkiException("Bad header param,not utf-8 encode");
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("Leave getHeaderParam(int index)");
			for (int i = 0; i < result.length; ++i)
				logger.debug("param {}:{}", Integer.valueOf(i), result[i]);
		}
		return result;
	}

	/**
	 * 删除指定位置的MIME头
	 * @param pos 位置
	 * @throws PkiException
	 */
	public void deleteHeader(int pos) throws PkiException
	{
		logger.debug("Enter deleteHeader(int index),hSmime={},index={}",
				Long.valueOf(hSmime), Integer.valueOf(pos));
		// Passes pos unchanged, so it uses the same positions that the getters report.
		deleteHeader(hSmime, pos);
		logger.debug("Leave deleteHeader(int index)");
	}

	/**
	 * 取得Body
	 * <br/>
	 * 仅当type=MIME_TYPE_BASIC时取单实体body，否则返回null
	 * @return Body内容
	 * @throws PkiException
	 */
	public String getBody() throws PkiException
	{
		logger.debug("Enter getBody(),hSmime={}", Long.valueOf(hSmime));
		// Per the javadoc, only MIME_TYPE_BASIC entities have a body; the native call returns null
		// for other types and that null is passed on.
		byte[] bBody = getBody(hSmime);
		if (bBody == null)
		{
			logger.debug("Leave getBody(),return null");
			return null;
		}
		try
		{
			String rv = new String(bBody, "UTF-8");
			logger.debug("Leave getBody(),return {}", rv);
			return rv;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad body,not utf-8 encode");
		}
	}
	
	/**
	 * 取得Body(流)
	 * <br/>
	 * 仅当type=MIME_TYPE_BASIC时取单实体body，否则返回null
	 * @return Body内容(流)
	 * @throws PkiException
	 * @deprecated
	 */
	@Deprecated
	public InputStream getBodyToStream() throws PkiException
	{
		logger.debug("Enter getBodyToStream(),hSmime={}", Long.valueOf(hSmime));
		// Like encodeToStream: a buffer handle, then a stream built from it, then the handle freed
		// in finally on every path.
		long hBuffer = getBodyToBuffer(hSmime);
		if (0 == hBuffer)
			throw new PkiException("getBodyToBuffer fail");
		try
		{
			return new MemoryInputStream(hBuffer);
		}
		catch (Exception e)
		{
			throw new PkiException("getBodyToStream fail");
		}
		finally
		{
			Util.freeBuffer(hBuffer);
		}
	}
	
	/**
	 * 取得边界<br/>
	 * 仅当type=MIME_TYPE_MULTIPART时取边界，否则返回null
	 * @return 边界
	 * @throws PkiException
	 */
	public String getBoundary() throws PkiException
	{
		logger.debug("Enter getBoundary(),hSmime={}", Long.valueOf(hSmime));
		// Only multipart entities have a boundary; a null from native code is returned as null.
		byte[] bBoundary = getBoundary(hSmime);
		if (bBoundary == null)
		{
			logger.debug("Leave getBoundary(),return null");
			return null;
		}
		
		try
		{
			String rv = new String(bBoundary, "UTF-8");
			logger.debug("Leave getBoundary(),return {}", rv);
			return rv;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad boundary,not utf-8 encode");
		}
	}

	/**
	 * 取得子实体<br/>
	 * 仅当type=Smime.MIME_TYPE_MULTIPART时取子实体，否则返回null
	 * @return 子实体列表
	 * @throws PkiException
	 */
	public Smime[] getSubEntity() throws PkiException
	{
		logger.debug("Enter getSubEntity(),hSmime={}", Long.valueOf(hSmime));
		// One native handle per sub-entity; null is returned unchanged for entity types that have
		// none.
		long[] subMime = getSubEntity(hSmime);
		if (subMime == null)
		{
			logger.debug("Leave getSubEntity(),return null");
			return null;
		}
		Smime[] smime = new Smime[subMime.length];
		for (int i = 0; i < smime.length; ++i)
		{
			try
			{
				// Each child handle is wrapped with isDetached false, whatever the child's actual
				// signature form.
				smime[i] = new Smime(subMime[i], false);
			}
			catch (Exception e)
			{
				// 释放所有子实体句柄
				for (int j = 0; j < smime.length; ++j)
				{
					// On failure every handle in subMime is passed to freeMime, including those
					// already wrapped in earlier iterations, before the exception is thrown.
					freeMime(subMime[j]);
				}
				throw new PkiException("new Smime fail");
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("Leave getSubEntity()");
			for (int i = 0; i < smime.length; ++i)
			{
				logger.debug("subMime {}:{}", Integer.valueOf(i),
					Long.valueOf(subMime[i]));
			}
		}
		return smime;
	}

	/**
	 * 判断Smime消息是否经过签名
	 * @return 经过数字签名时返回true,否则返回false
	 */
	public boolean isSign()
	{
		logger.debug("Enter isSign(),hSmime={}", Long.valueOf(hSmime));
		// Asks native code, unlike isDetachedSign, which reads a Java field.
		boolean rv = isSign(hSmime);
		logger.debug("Leave getSubEntity(),return {}", Boolean.valueOf(rv));
		return rv;
	}

	/**
	 * 判断是否是分离签名
	 * @return 是分离签名时返回true,其它返回false
	 */
	public boolean isDetachedSign()
	{
		// Only the field is reported, so an entity parsed from bytes returns false even when its
		// content is a detached signature.
		logger.debug("Enter isDetachedSign(),hSmime={}", Long.valueOf(hSmime));
		logger.debug("Leave isDetachedSign(),return {}",
			Boolean.valueOf(isDetached));
		return isDetached;
	}

	/**
	 * 对Smime消息进行签名验证<br/>
	 * 若外部传入签名证书，用外部签名证书验证；若不传入签名证书，则用内部的证书列表
	 * 验证，此时要求签名证书在内部的证书列表中，若多层嵌套则从内到外依此使用证书列表中的证书验证
	 * @param cert 签名证书,可以为null
	 * @return 原文
	 * @throws PkiException
	 */
	public byte[] verify(Certificate cert) throws PkiException
	{
		logger.debug("Enter verify(Certificate cert),hSmime={}",
			Long.valueOf(hSmime));
		// Logs the certificate only when one is given; null means native code uses its internal
		// certificate list.
		if (cert != null)
			cert.log(logger);
		// A null certificate is sent as handle 0, which selects the internal-list verification
		// that the javadoc describes.
		byte[] rv = verify(hSmime, cert != null ? cert.hCert : 0);
		logger.debug("Leave verify(Certificate cert)");
		return rv;
	}
	
	/**
	 * 对Smime消息进行签名验证<br/>
	 * 要求签名证书在内部的证书列表中，若多层嵌套则从内到外依此使用证书列表中的证书验证
	 * @return 原文
	 * @throws PkiException
	 */
	public byte[] verify() throws PkiException
	{
		// The cast picks the Certificate overload. Without it, verify(null) would also match
		// verify(SignedData) and not compile.
		return verify((Certificate)null); 
	}
	
	/**
	 * 对Smime消息进行签名验证<br/>
	 * 如果内层是明文消息、本层是外部传入的SignedData对象验证、外层是EnvelopedData情形<br/>
	 * 返回内层原文
	 * @param signedData SignedData对象
	 * @return 原文
	 * @throws PkiException
	 */
	public byte[] verify(SignedData signedData) throws PkiException
	{
		logger.debug("Enter verify(SignedData signedData),hSmime={}",
			Long.valueOf(hSmime));
		// Uses the caller's SignedData handle; a null signedData throws NullPointerException here.
		byte[] rv = verifyBySignedDataHandle(hSmime, signedData.hSignedData);
		logger.debug("Leave verify(SignedData signedData)");
		return rv;
	}

	/**
	 * 取得SignedData对象<br/>
	 * 如果内层是明文消息、本层是SignedData对象、外层是EnvelopedData情形<br/>
	 * 返回SignedData对象
	 * @return SignedData对象
	 * @throws PkiException
	 */
	public SignedData getSignedData() throws PkiException
	{
		logger.debug("Enter getSignedData(),hSmime={}",
		Long.valueOf(hSmime));
		// Nothing held, either because no signed data was produced or because an earlier call
		// already took it.
		if (hSignedData == 0)
		{
			logger.debug("Leave getSignedData(),return null");
			return null;
		}
		
		try
		{
			// Ownership of the raw handle moves to the new SignedData.
			SignedData rv = new SignedData(hSignedData);
			logger.debug("Leave getSignedData(),return {}", Long.valueOf(hSignedData));
			// Zeroed only after construction succeeds, so a second call returns null and free does
			// not release a handle now owned elsewhere. If the constructor throws, the handle
			// stays for free.
			hSignedData = 0;
			return rv;
		}
		catch (Exception e)
		{
			logger.error("catch getSignedData() exception", e);
			logger.debug("Leave getSignedData(),return null");
			return null;
		}
	}
	
	/**
	 * 判断Smime消息是否经过加密<br/>
	 * 仅查看本层是否加密
	 * @return 经过加密时返回true,否则返回false
	 */
	public boolean isEncrypt()
	{
		logger.debug("Enter isEncrypt(),hSmime={}", Long.valueOf(hSmime));
		boolean rv = isEncrypt(hSmime);
		logger.debug("Leave isEncrypt(),return {}", Boolean.valueOf(rv));
		return rv;
	}

	/**
	 * 对Smime消息进行解密<br/>
	 * 若外部传入加密证书及设备，用外部加密证书及设备解密；若不传入，则用内部的证书及保护密钥<br/> 
	 * 解密，此时要求加密证书及保护密钥在内部，若多层嵌套则从内到外依此使用它们解密
	 * @param device 解密设备
	 * @param cert 加密证书
	 * @return 原文
	 * @throws PkiException
	 */
	public byte[] decrypt(Device device, Certificate cert)
		throws PkiException
	{
		logger.debug(
			"Enter decrypt(Device device, Certificate cert),hSmime={}",
			Long.valueOf(hSmime));
		// Device and certificate are each optional. Any that is null is sent as handle 0, so
		// native code falls back to its internal keys.
		if (device != null)
			device.log(logger, true);
		if (cert != null)
			cert.log(logger);
		// Example: decrypt(null, cert) sends device 0 and cert.hCert.
		byte[] rv = decrypt(hSmime, device != null ? device.hDevice : 0,
			cert != null ? cert.hCert : 0);
		logger.debug("Leave decrypt(Device device, Certificate cert)");
		return rv;
	}
	
	/**
	 * 使用解密设备对Smime消息进行解密<br/>
	 * 加密证书及保护密钥即为证书私钥，若外层经过签名，要求签名证书也在内部，从内到外依此
	 * 使用它们来解密，若多层嵌套则从最内层到最外层依此使用它们来解密
	 * @param device 解密设备
	 * @return 原文
	 * @throws PkiException
	 */
	public byte[] decrypt(Device device) throws PkiException
	{
		// null cannot be a long, so this call resolves to decrypt(Device, Certificate) and not to
		// the two-long native overload.
		return decrypt(device, null);
	}
	
	/**
	 * 使用解密证书对Smime消息进行解密<br/>
	 * 从本地证书列表中获取保护密钥进行解密,若无，则从本地Session中取缺省解密设备
	 * @param cert 加密证书
	 * @return 原文
	 * @throws PkiException
	 */
	public byte[] decrypt(Certificate cert) throws PkiException
	{
		// Resolves to decrypt(Device, Certificate) for the same reason: a null literal cannot
		// match the long parameters.
		return decrypt(null, cert);
	}
	
	/**
	 * 使用EnvelopedData对Smime消息进行解密<br/>
	 * 对最外层本Smime对象进行解密，如果解密后还是加密数据但是与本层EnvelopedData不相关<br/>
	 * 会抛异常出来，如果是直接嵌套则继续解密
	 * @param env EnvelopedData对象
	 * @return 原文
	 * @throws PkiException
	 */
	public byte[] decrypt(EnvelopedData env) throws PkiException
	{
		logger.debug("Enter decrypt(EnvelopedData envelopedData),hSmime={}",
			Long.valueOf(hSmime));
		// If native decryption throws, the code below does not run and envObj keeps its earlier
		// value.
		byte[] rv = decrypt(hSmime, env.hEnvelopedData);
		// 此处需要维护EnvelopedData的引用关系
		if (envObj != null)
			envObj.free();
		// Releases this object's reference to the previous EnvelopedData, then adds one to env and
		// stores it, so free releases exactly one reference.
		env.addRef();
		envObj = env;
		logger.debug("Leave decrypt(EnvelopedData envelopedData)");
		return rv;
	}

	/**
	 * 取得EnvelopedData对象<br/>
	 * 如果本层解密后是EnvelopedData对象,则返回EnvelopedData对象<br/>
	 * 注意:该对象只能取一次，再次取就会为null值
	 * @return EnvelopedData对象
	 * @throws PkiException
	 */
	public EnvelopedData getEnvelopedData() throws PkiException
	{
		logger.debug("Enter getEnvelopedData(),hSmime={}",
			Long.valueOf(hSmime));
		// Each call adds a reference for the caller and returns the same instance, so each caller
		// must free its copy. The one-time rule in the javadoc applies to the raw handle path
		// below.
		if (envObj != null)
		{
			// 维护引用关系
			envObj.addRef();
			logger.debug("Leave getEnvelopedData(),return {}",
				Long.valueOf(envObj.hEnvelopedData));
			return envObj;
		}
		// With no held object, the raw handle is used instead; 0 means none exists or it was
		// already taken.
		if (hEnvelopedData == 0)
		{
			logger.debug("Leave getEnvelopedData(),return null");
			return null;
		}
		
		try
		{
			// Wraps the raw handle; the new object now owns it.
			EnvelopedData rv = new EnvelopedData(hEnvelopedData);
			logger.debug("Leave getEnvelopedData(),return {}", Long.valueOf(hEnvelopedData));
			// Zeroed after construction so a second call returns null and free skips it. A failed
			// constructor leaves the handle for free.
			hEnvelopedData = 0;
			return rv;
		}
		catch (Exception e)
		{
			logger.error("catch getEnvelopedData() exception", e);
			logger.debug("Leave getEnvelopedData(),return null");
			return null;
		}
	}

	/**
	 * Quoted-Printable编码
	 * @param data 要编码的数据
	 * @param offset 从该处开始编码
	 * @param len 长度
	 * @return Quoted-Printable编码串
	 * @throws PkiException
	 */
	public static String encodeQuotedPrintable(byte[] data, int offset, int len)
		throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter encodeQuotedPrintable(byte[] buf, int offset, int len),offset={},len={}",
			Integer.valueOf(offset), Integer.valueOf(len));
		// Encodes len bytes from offset, and the ASCII result is read back as UTF-8.
		byte[] rv = encodeQuotedPrintableToByteArray(data, offset, len);
		try
		{
			String rvStr = new String(rv, "UTF-8");
			logger.debug("Leave encodeQuotedPrintable(byte[] buf, int offset, int len),return {}", rvStr);
			return rvStr;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad encodeData,not utf-8 encode");
		}
	}

	/**
	 * Quoted-Printable编码
	 * @param data 要编码的数据
	 * @return Quoted-Printable编码串
	 * @throws PkiException
	 */
	public static String encodeQuotedPrintable(byte[] data) throws PkiException
	{
		// Encodes the whole array.
		return encodeQuotedPrintable(data, 0, data.length);
	}

	/**
	 * Quoted-Printable解码
	 * @param data 要解码的数据
	 * @return 原文
	 * @throws PkiException
	 */
	public static byte[] decodeQuotedPrintable(String data)
		throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter decodeQuotedPrintable(String str),str={}", data);
		byte[] bData = null;
		try
		{
			bData = data.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad str,not utf-8 encode");
		}
		// Returns raw decoded bytes without converting them to a String, because the decoded data
		// may use any charset.
		byte[] rv = decodeQuotedPrintable(bData);
		logger.debug("Leave decodeQuotedPrintable(String str)");
		return rv;
	}

	/**
	 * 对MIME头内容进行扩展编码成=<br/>
	 * ?charset?encoding?encoded-text?=形式<br/>
	 * @param charset 字符集,如:"GB18030","UTF-8"等
	 * @param mimeType 编码形式,取值MIME_HEADER_EXTS_ENCODE_Q,MIME_HEADER_EXTS_ENCODE_B
	 * @param data 要编码的数据
	 * @param offset 从该处开始编码
	 * @param len 长度
	 * @return 编码后的字符串
	 */
	public static String encodeMimeHeaderExts(String charset, int mimeType,
		byte[] data, int offset, int len) throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter encodeMimeHeaderExts(String charset, int encode, byte[] buf, int offset, int len)," +
				"charset={},encode={},offset={},len={}", new Object[]{
					charset, Integer.valueOf(mimeType), Integer.valueOf(offset), Integer.valueOf(len)
				});
		byte[] bCharset = null;
		try
		{
			// charset is sent as its name's bytes; a null charset throws NullPointerException
			// here.
			bCharset = charset.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad charset,not utf-8 encode");
		}
		// mimeType is passed unchanged, normally MIME_HEADER_EXTS_ENCODE_Q (1) or
		// MIME_HEADER_EXTS_ENCODE_B (2).
		byte[] rv = encodeMimeHeaderExts(bCharset, mimeType, data, offset, len);
		try
		{
			String rvStr = new String(rv, "UTF-8");
			logger.debug("Leave encodeMimeHeaderExts(String charset, int encode, byte[] buf, int offset, int len),return {}", rvStr);
			return rvStr;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad encodeData,not utf-8 encode");
		}
	}
	
	/**
	 * 对MIME头内容进行扩展编码成=<br/>
	 * ?charset?encoding?encoded-text?=形式<br/>
	 * @param charset 字符集,如:"GB18030","UTF-8"等
	 * @param mimeType 编码形式,取值MIME_HEADER_EXTS_ENCODE_Q,MIME_HEADER_EXTS_ENCODE_B
	 * @param data 要编码的数据
	 * @return 编码后的字符串
	 * @throws PkiException
	 */
	public static String encodeMimeHeaderExts(String charset, int mimeType,
			byte[] data) throws PkiException
	{
		// Encodes the whole array.
		return encodeMimeHeaderExts(charset, mimeType, data, 0, data.length);
	}

	/**
	 * 解码MIME头内容<br/>
	 * ?charset?encoding?encoded-text?=<br/>
	 * @param data 要解码的数据
	 * @return 原文
	 * @throws PkiException
	 */
	public static byte[] decodeMimeHeaderExts(String data) throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter decodeMimeHeaderExts(String str),str={}", data);
		byte[] bData = null;
		try
		{
			bData = data.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad str,not utf-8 encode");
		}
		// Returns the decoded encoded-text bytes. decodeMimeHeaderExtsCharset gives the charset
		// needed to turn them into text.
		byte[] bData2 = decodeMimeHeaderExts(bData);
		logger.debug("Leave decodeMimeHeaderExts(String str)");
		return bData2;
	}
	
	/**
	 * 解码MIME头内容charset<br/>
	 * ?charset?encoding?encoded-text?=<br/>
	 * @param data 要解码的数据
	 * @return charset
	 * @throws PkiException
	 */
	public static String decodeMimeHeaderExtsCharset(String data) throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter decodeMimeHeaderExtsCharset(String str),str={}", data);
		byte[] bData = null;
		try
		{
			bData = data.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad str,not utf-8 encode");
		}
		// Returns only the charset name from the encoded word, read back as UTF-8.
		byte[] bData2 = decodeMimeHeaderExtsCharset(bData);
		try
		{
			String str = new String(bData2, "UTF-8");
			logger.debug("Leave decodeMimeHeaderExtsCharset(String str),return {}", str);
			return str;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad charset,not utf-8 encode");
		}
	}

	/**
	 * 解码MIME头内容encode<br/>
	 * ?charset?encoding?encoded-text?=<br/>
	 * @param data 要解码的数据
	 * @return 成功返回encode(MIME_HEADER_EXTS_ENCODE_Q等),编码错误返回0
	 * @throws PkiException
	 */
	public static int decodeMimeHeaderExtsEncode(String data) throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Smime.class);
		logger.debug("Enter decodeMimeHeaderExtsEncode(String str),str={}", data);
		byte[] bData = null;
		try
		{
			bData = data.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad str,not utf-8 encode");
		}
		// Per the javadoc, the result is one of the MIME_HEADER_EXTS_ENCODE_ values, or 0 if the
		// encoded word is malformed.
		int rv = decodeMimeHeaderExtsEncode(bData);
		logger.debug("Enter decodeMimeHeaderExtsEncode(String str),return {}", Integer.valueOf(rv));
		return rv;
	}

	/**
	 * 重写finalize
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// Holds this object's monitor while free runs. Because free zeroes each handle, an
			// earlier explicit free makes this call release nothing.
			synchronized (this)
			{
				free();
			}
		}
		finally
		{
			// In finally, so the superclass finalizer runs even if free throws.
			super.finalize();
		}
	}
}
