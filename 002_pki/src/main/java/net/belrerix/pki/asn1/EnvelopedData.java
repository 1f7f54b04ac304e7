/*
 * Wraps a CMS EnvelopedData held in native memory behind the handle hEnvelopedData. Each
 * constructor decodes its input into a new native object and rejects a zero handle, and every
 * accessor passes that handle to a native call. Stream-returning methods get a temporary native
 * buffer, wrap it in a MemoryInputStream and free the buffer before returning. Recipient infos
 * cross the boundary as handles: on read they are wrapped into KeyTransRecipientInfo objects, and
 * on add one is built from a KeyTransRecipientInfo and freed afterwards. free() releases the
 * native object and zeroes the handle, and finalize() calls it as a fallback.
 */
package net.belrerix.pki.asn1;

import java.io.IOException;
import java.io.InputStream;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.MemoryInputStream;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * Cryptographic Message Syntax(CMS) EnvelopedData类，其格式参见IETF RFC3852<br>
 * <br>
 * ContentInfo ::= SEQUENCE {<br>
 * contentType ContentType,<br>
 * content<br>
 * [0] EXPLICIT ANY DEFINED BY contentType }<br>
 * <br>
 * EnvelopedData ::= SEQUENCE {<br>
 * version CMSVersion,<br>
 * originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,<br>
 * <b>recipientInfos RecipientInfos,</b><br>
 * encryptedContentInfo EncryptedContentInfo,<br>
 * unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 * 
 * @deprecated 该类已不推荐使用
 */
@Deprecated
public class EnvelopedData implements Freeable {

	/**
	 * Native EnvelopedData object owned by this instance. A value of 0 means nothing was decoded
	 * or it has already been freed, and free() relies on that to release it only once.
	 */
	private long hEnvelopedData = 0;

	/**
	 * Passed as the native IsContentInfo flag by both encode paths. No shown code changes it from
	 * true, so every encode call here passes true.
	 */
	private boolean isContentInfo = true;

	private static native void freeEnvelopedData(long hEnvelopedDataHandle);

	private native long decodeEnvelopedData(byte[] contentData, int offset, int len);

	private native long decodeEnvelopedDataFromBuffer(long hBufferHandle);

	private static native int getVersion(long hEnvelopedDataHandle);

	private static native byte[] encode(long hEnvelopedDataHandle, boolean IsContentInfo);

	private static native long encodeToBuffer(long hEnvelopedDataHandle, boolean IsContentInfo);

	private static native String getEncryptedContentType(long hEnvelopedDataHandle);

	private static native long getContentEncryptionAlgorithmIdentifier(long hEnvelopedDataHandle);

	private static native byte[] getEncryptedContent(long hEnvelopedDataHandle);

	private static native long getEncryptedContentToBuffer(long hEnvelopedDataHandle);

	public static native long[] getKeyTransRecipientInfo(long hEnvelopedDataHandle);

	public native boolean addKeyTransRecipientInfo(long hEnvelopedDataHandle, long hKeyTransRecipientInfoHandle);

	public native boolean deleteKeyTransRecipientInfo(long hEnvelopedDataHandle, byte[] recipientIdentifierData);

	static {
		Util.loadJNI();
	}

	/**
	 * 构造函数，用数据生成对象
	 * 
	 * @param inputStream
	 *            数据存储流
	 * @throws PkiException
	 * @throws IOException
	 * @deprecated 此函数已不推荐使用，建议使用 {@link EnvelopedData#EnvelopedData(byte[])} 代替
	 */
	@Deprecated
	public EnvelopedData(InputStream inputStream) throws PkiException, IOException {
		// The stream is turned into a native buffer first, because decodeEnvelopedDataFromBuffer
		// takes a buffer handle rather than a byte array.
		MemoryInputStream memIn = new MemoryInputStream(inputStream);
		try {
			hEnvelopedData = decodeEnvelopedDataFromBuffer(memIn.buffer());

			// A zero handle is the native signal for undecodable input. Throwing here keeps an
			// object with no native data from being returned.
			if (hEnvelopedData == 0) {
				throw new PkiException("bad EnvelopedData");
			}
		}
		finally {
			// Closing runs even when decoding fails. Any error from close is dropped, so it cannot
			// replace the PkiException or spoil a successful decode.
			try {
				memIn.close();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * 构造函数，用数据生成对象
	 * 
	 * @param data
	 *            数据存储buffer
	 * @param offset
	 *            从数据存储buffer取数据的偏移位置
	 * @param len
	 *            取数据的长度
	 * @throws PkiException
	 */
	public EnvelopedData(byte[] data, int offset, int len) throws PkiException {
		// offset and len select the slice to decode; for example, offset 4 with len 100 decodes
		// bytes 4 through 103 of data.
		hEnvelopedData = decodeEnvelopedData(data, offset, len);
		if (hEnvelopedData == 0) {
			throw new PkiException("bad EnvelopedData");
		}
	}

	/**
	 * 构造函数，用编码数据生成对象
	 * 
	 * @param data
	 *            编码数据
	 * @throws PkiException
	 */
	public EnvelopedData(byte[] data) throws PkiException {
		this(data, 0, data.length);
	}

	@Override
	public void free() {
		// The zero check plus the reset make free idempotent: a second call, or finalize after an
		// explicit free, does nothing.
		if (hEnvelopedData != 0) {
			EnvelopedData.freeEnvelopedData(hEnvelopedData);
			hEnvelopedData = 0;
		}
	}

	/**
	 * 获得版本
	 * 
	 * @return 版本号
	 * @throws PkiException
	 */
	public int getVersion() throws PkiException {
		return EnvelopedData.getVersion(hEnvelopedData);
	}

	/**
	 * 编码生成DER数据
	 * 
	 * @return 编码数据
	 * @throws PkiException
	 */
	public byte[] encode() throws PkiException {
		return EnvelopedData.encode(hEnvelopedData, isContentInfo);
	}

	/**
	 * 编码生成CMS编码数据流，适用于需要一次处理超大数据的情况
	 * 
	 * @return 可读取CMS编码数据的存储流
	 * @throws PkiException
	 */
	public InputStream encodeToStream() throws PkiException {
		// This method owns the native buffer. It is freed in the finally block whether wrapping
		// succeeds or throws, and its handle never reaches the caller.
		long hBufferHandle = EnvelopedData.encodeToBuffer(hEnvelopedData, isContentInfo);
		if (hBufferHandle == 0) {
			throw new PkiException("encodeToBuffer fail");
		}
		else {
			try {
				return new MemoryInputStream(hBufferHandle);
			}
			catch (Exception e) {
				throw new PkiException("encodeToStream fail");
			}
			finally {
				Util.freeBuffer(hBufferHandle);
			}
		}
	}

	/**
	 * 获得被加密数据的ContentType
	 * 
	 * @return ContentType数据
	 * @throws PkiException
	 */
	public String getEncryptedContentType() throws PkiException {
		return EnvelopedData.getEncryptedContentType(hEnvelopedData);
	}

	/**
	 * 获得被加密数据的加密算法标识
	 * 
	 * @return 加密算法标识
	 * @throws PkiException
	 * @deprecated 此函数已不推荐使用
	 */
	@Deprecated
	public AlgorithmIdentifier getContentEncryptionAlgorithmIdentifier() throws PkiException {
		// The native call returns a handle that the package-private AlgorithmIdentifier
		// constructor reads through its native init.
		return new AlgorithmIdentifier(EnvelopedData.getContentEncryptionAlgorithmIdentifier(hEnvelopedData));
	}

	/**
	 * 获得被加密数据
	 * 
	 * @return 被加密数据
	 * @throws PkiException
	 */
	public byte[] getEncryptedContent() throws PkiException {
		return EnvelopedData.getEncryptedContent(hEnvelopedData);
	}

	/**
	 * 获得被加密数据流，适用于需要一次处理超大数据的情况
	 * 
	 * @return 被加密数据流
	 * @throws PkiException
	 */
	public InputStream getEncryptedContentToStream() throws PkiException {
		// Works the same way as encodeToStream: a zero handle means failure, and the buffer is
		// freed on every path after the wrapping attempt.
		long hBufferHandle = EnvelopedData.getEncryptedContentToBuffer(hEnvelopedData);
		if (hBufferHandle == 0) {
			throw new PkiException("getEncryptedContentToBuffer fail");
		}
		else {
			try {
				return new MemoryInputStream(hBufferHandle);
			}
			catch (Exception e) {
				throw new PkiException("getEncryptedContentToBuffer fail");
			}
			finally {
				Util.freeBuffer(hBufferHandle);
			}
		}
	}

	/**
	 * 获得密钥传输类型接收者信息
	 * 
	 * @return 密钥传输类型接收者信息列表
	 * @throws PkiException
	 * @deprecated 此函数已不推荐使用
	 */
	@Deprecated
	public KeyTransRecipientInfo[] getKeyTransRecipientInfo() throws PkiException {
		// A null array is the failure signal, while an empty array yields an empty result. Each
		// handle is passed to a KeyTransRecipientInfo constructor, whose native init reads its
		// fields.
		long[] phKeyTransRecipientInfoHandles = EnvelopedData.getKeyTransRecipientInfo(hEnvelopedData);
		if (phKeyTransRecipientInfoHandles == null) {
			throw new PkiException("getKeyTransRecipientInfo fail");
		}
		else {
			KeyTransRecipientInfo[] keyTransRecipientInfos = new KeyTransRecipientInfo[phKeyTransRecipientInfoHandles.length];
			for (int i = 0; i < phKeyTransRecipientInfoHandles.length; i++) {
				keyTransRecipientInfos[i] = new KeyTransRecipientInfo(phKeyTransRecipientInfoHandles[i]);
			}

			return keyTransRecipientInfos;
		}
	}

	/**
	 * 为EnvelopedData对象添加接收者信息
	 * 
	 * @param keyTransRecipientInfo
	 *            接收者各式结构
	 * @throws PkiException
	 */
	public void addKeyTransRecipientInfo(KeyTransRecipientInfo keyTransRecipientInfo) throws PkiException {
		// toHandle builds a temporary native recipient info from the encoded rid, the algorithm
		// and the key. If toHandle throws, the try is never entered and there is nothing to free.
		long hHandle = keyTransRecipientInfo.toHandle();
		try {
			if (!this.addKeyTransRecipientInfo(hEnvelopedData, hHandle)) {
				throw new PkiException("addKeyTransRecipientInfo fail");
			}
		}
		finally {
			// The temporary handle is released whether the add succeeds or throws; a zero handle
			// is skipped.
			if (hHandle != 0) {
				KeyTransRecipientInfo.freeHandle(hHandle);
			}
		}
	}

	/**
	 * 删除EnvelopedData对象中指定的接收者信息
	 * 
	 * @param recipientIdentifier
	 *            接收者定位信息
	 * @return 删除成功与否，true:删除成功；false:删除失败
	 */
	public boolean deleteKeyTransRecipientInfo(RecipientIdentifier recipientIdentifier) {
		try {
			// An encoding error becomes false, so a false result covers both a failed delete and a
			// recipient identifier that could not be encoded.
			return this.deleteKeyTransRecipientInfo(hEnvelopedData, recipientIdentifier.encode());
		}
		catch (PkiException e) {
			return false;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Synchronizing on this serializes the finalizer's free with other code synchronized
			// on the object. super.finalize still runs in the finally block even if free throws.
			synchronized (this) {
				this.free();
			}
		}
		finally {
			super.finalize();
		}
	}
}
