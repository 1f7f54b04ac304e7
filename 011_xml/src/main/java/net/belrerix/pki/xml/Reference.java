/*
 * Wraps a native reference handle built from a hash algorithm id, optional id, uri and type
 * strings, optional data bytes and an optional transform list. The constructor requires uri or
 * data. It turns the Java transform list into a temporary native TransformList that is freed right
 * after the native init, and it throws if init returns zero. The getters reject a zero handle and
 * either decode the native bytes as UTF-8 or return them raw. getTransformList copies a native
 * list into Java and frees it. computeHashValue is static and works from a Node handle instead of
 * a Reference.
 */
package net.belrerix.pki.xml;

import java.io.UnsupportedEncodingException;
import java.util.List;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.xml.util.CheckUtil;
import net.belrerix.pki.xml.util.StringUtil;

public class Reference implements Freeable {
	/**
	 * Native reference handle. Zero means freed or not created.
	 */
	long hReference;

	// 摘要算法 哈希算法
	public final static int HASH_ALGORITHM_SHA1 = 0x01;
	public final static int HASH_ALGORITHM_SHA224 = 0x03;
	public final static int HASH_ALGORITHM_SHA256 = 0x04;
	public final static int HASH_ALGORITHM_SHA384 = 0x05;
	public final static int HASH_ALGORITHM_SHA512 = 0x06;
	public final static int HASH_ALGORITHM_SM3 = 0x08;
	// 验证摘要 标志
	public final static int FLAG_VERIFY_ONLINE = 0x00000001;
	/**
	 * Flag constants for the flag argument of computeHashValue, which passes it through unchanged.
	 */
	public final static int FLAG_VERIFY_MANIFEST = 0x00000002;

	static {
		System.loadLibrary("BelrerixJXML");
	}

	public Reference(int hashalgoid, String id, String uri, String type,
			byte[] data, List<Transform> transformList) throws PkiException {
		super();
		// At least one of uri and data must be non-null. If both are null, this throws before any
		// native call.
		if (uri == null && data == null) {
			throw new PkiException("uri and data are null");
		}
		// Stays 0 when transformList is null, and that 0 is what the native init receives.
		long hTransformList = 0;
		byte[] bId = StringUtil.getBytesOrNull(id, "utf-8");
		byte[] bUri = StringUtil.getBytesOrNull(uri, "utf-8");
		byte[] bType = StringUtil.getBytesOrNull(type, "utf-8");
		if (transformList == null) {
			// 变换列表为空
			this.hReference = this.init(hashalgoid, bId, bUri, bType, data,
					hTransformList);
		} else {
			// 变换列表不为空，转换为本地列表
			TransformList transList = null;
			try {
				// Temporary native list. The finally block frees it once init returns or throws,
				// so it never outlives the constructor.
				transList = TransformList.createFromList(transformList);
				this.hReference = this.init(hashalgoid, bId, bUri, bType, data,
						transList.hTransformList);
			} finally {
				if (transList != null) {
					transList.free();
				}
			}
		}
		// Checked after both branches, so a zero handle from either path throws "Reference init
		// fail".
		checkInitSuccess(this.hReference);
	}

	/**
	 * Package-private and unchecked. getOrNull and getOrException filter zero before calling it.
	 */
	Reference(long hReference) {
		super();
		this.hReference = hReference;
	}

	// 如果句柄被释放过，那么句柄==0，这时候操作直接抛出异常
	void checkIsFree() throws PkiException {
		if (hReference == 0) {
			throw new PkiException("Reference was freeed");
		}
	}

	// 如果初始化失败，构造函数使用的方法，直接抛出异常
	static void checkInitSuccess(long hReference) throws PkiException {
		if (hReference == 0) {
			throw new PkiException("Reference init fail");
		}
	}

	// 用句柄生成对象，如果hInstance句柄等于0，直接返回null
	static Reference getOrNull(long hReference) {
		if (hReference == 0) {
			return null;
		}
		return new Reference(hReference);
	}

	// 用句柄生成对象，如果hInstance句柄等于0，直接抛出异常
	static Reference getOrException(long hReference) throws PkiException {
		if (hReference == 0) {
			throw new PkiException("Reference was freeed");
		}
		return new Reference(hReference);
	}

	public String getId() throws PkiException, UnsupportedEncodingException {
		this.checkIsFree();
		// The native id bytes are decoded as UTF-8.
		return StringUtil.getStringOrNull(getId(this.hReference), "utf-8");
	}

	public int getDigestMethod() throws PkiException {
		this.checkIsFree();
		// The native int is returned as is. It can be compared with the HASH_ALGORITHM constants.
		return getDigestMethod(this.hReference);
	}

	public byte[] getDigestValue() throws PkiException {
		this.checkIsFree();
		return getDigestValue(this.hReference);
	}

	public List<Transform> getTransformList() throws PkiException {
		this.checkIsFree();
		long lTransformList = getTransformList(this.hReference);
		// The native list is copied with toList and freed in finally. A zero handle returns null,
		// not an empty list.
		TransformList transList = TransformList.getOrNull(lTransformList);
		try {
			if (transList == null) {
				return null;
			} else {
				return transList.toList();
			}
		} finally {
			if (transList != null) {
				transList.free();
			}
		}
	}

	public String getType() throws PkiException {
		this.checkIsFree();
		return StringUtil.getStringOrNull(getType(this.hReference), "utf-8");
	}

	public String getUri() throws PkiException {
		this.checkIsFree();
		return StringUtil.getStringOrNull(getUri(this.hReference), "utf-8");
	}

	public static byte[] computeHashValue(Node refNode, String basePath,
			int flag) throws PkiException {
		CheckUtil.check(refNode, "reference is null");
		// Only refNode is null-checked. basePath is converted as given, null included.
		byte[] bBasePath = StringUtil.getBytesOrNull(basePath, "utf-8");
		// Only the node's handle is used here, not any Reference, which is why this method can be
		// static.
		return computeHashValue(refNode.hNode, bBasePath, flag);
	}

	@Override
	public void free() {
		try {
			// The handle is zeroed only after the native free returns. A thrown PkiException is
			// printed and leaves the handle as it was.
			this.free(this.hReference);
			this.hReference = 0;
		} catch (PkiException e) {
			e.printStackTrace();
		}
	}

	public Reference dup() throws PkiException {
		// The duplicate is a new handle in a new Reference. A zero result gives null.
		long hR = dup(this.hReference);
		return Reference.getOrNull(hR);
	}

	private static native long init(int hashAlgoId, byte[] bId, byte[] bUri,
			byte[] bType, byte[] data, long hTransformList)
			throws PkiException;

	private static native byte[] getId(long hReference) throws PkiException;

	private static native int getDigestMethod(long hReference)
			throws PkiException;

	private static native byte[] getDigestValue(long hReference)
			throws PkiException;

	private static native long getTransformList(long hReference)
			throws PkiException;

	private static native byte[] getType(long hReference) throws PkiException;

	private static native byte[] getUri(long hReference) throws PkiException;

	private static native byte[] computeHashValue(long hNode, byte[] bBasePath,
			int flag) throws PkiException;

	private static native void free(long hReference) throws PkiException;

	private static native long dup(long hReference) throws PkiException;
}
