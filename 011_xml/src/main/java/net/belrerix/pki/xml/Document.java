/*
 * Wraps a native XML document handle from the BelrerixJXML library and exposes parsing, encoding,
 * id lookup and saving. A document is created either by parsing a byte array or by building one
 * around an existing Node, and both constructors throw if the native side returns a zero handle.
 * Each public operation except free first rejects a zero handle, converts any string argument to
 * UTF-8 bytes, and calls a static native method with the handle. Node results pass through
 * Node.getOrNull, so a zero handle comes back as null. free releases the handle and sets it to
 * zero, so any later call throws.
 */
package net.belrerix.pki.xml;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.xml.util.CheckUtil;
import net.belrerix.pki.xml.util.StringUtil;

public class Document implements Freeable {
	/**
	 * Native handle owned by this object. Zero means it was never created or has been freed, and
	 * checkIsFree relies on that.
	 */
	long hDocument;

	public static final int FLAG_BELRERIX_XML_NOXMLDESC = 0x00000001;
	public static final int VERSION_BELRERIX_XML_VERISON_1_0 = 0x00000000;
	public static final int VERSION_BELRERIX_XML_VERISON_1_1 = 0x00000001;

	static {
		// The native methods below bind to this library, so it must load before any of them runs.
		// If the library is missing, loading this class fails.
		System.loadLibrary("BelrerixJXML");
	}

	/**
	 * Package-private wrapper for a handle the native side already produced. It does no zero
	 * check, so callers go through getOrNull or getOrException.
	 */
	Document(long hDocument) {
		this.hDocument = hDocument;
	}

	public Document(byte[] xmlData) throws PkiException {
		super();
		CheckUtil.check(xmlData, "xmlData is null");
		// Any zero result from the parse makes checkInitSuccess throw, so a constructed Document
		// always starts with a non-zero handle.
		this.hDocument = loadXMLFromByteArray(xmlData);
		checkInitSuccess(this.hDocument);
	}

	public Document(Node hNode) throws PkiException {
		super();
		CheckUtil.check(hNode, "node is null");
		hNode.checkIsFree();
		this.hDocument = newXML(hNode.hNode, VERSION_BELRERIX_XML_VERISON_1_0);
		checkInitSuccess(this.hDocument);
	}

	// 如果句柄被释放过，那么句柄==0，这时候操作直接抛出异常
	void checkIsFree() throws PkiException {
		if (this.hDocument == 0) {
			throw new PkiException("Document was freeed");
		}
	}

	// 如果初始化失败，构造函数使用的方法，直接抛出异常
	static void checkInitSuccess(long hDoc) throws PkiException {
		if (hDoc == 0) {
			throw new PkiException("Document init fail");
		}
	}

	// 用句柄生成对象，如果hDoc句柄等于0，直接返回null
	static Document getOrNull(long hDoc) {
		if (hDoc == 0) {
			return null;
		}
		return new Document(hDoc);
	}

	// 用句柄生成对象，如果hDoc句柄等于0，直接抛出异常
	static Document getOrException(long hDoc) throws PkiException {
		if (hDoc == 0) {
			throw new PkiException("Document was freeed");
		}
		return new Document(hDoc);
	}

	private static native long loadXMLFromByteArray(byte[] xmlData)
			throws PkiException;

	public byte[] encode(String encoding) throws PkiException {
		CheckUtil.check(encoding, "encoding is null");
		this.checkIsFree();
		// The encoding name goes to native code as UTF-8 bytes, not as a Java String.
		byte[] bEncoding = StringUtil.getBytesOrNull(encoding, "utf-8");
		return this.encode(this.hDocument, VERSION_BELRERIX_XML_VERISON_1_0,bEncoding);
	}

	public Node findIdElement(String id) throws PkiException {
		CheckUtil.check(id, "id is null");
		this.checkIsFree();
		byte[] bId = StringUtil.getBytesOrNull(id, "utf-8");
		long hNode = findIdElement(this.hDocument, bId);
		// A zero handle from the lookup is returned as null rather than thrown.
		return Node.getOrNull(hNode);
	}

	public Node getRootElementNode() throws PkiException {
		this.checkIsFree();
		long hNode = getRootElementNode(this.hDocument);
		return Node.getOrNull(hNode);
	}

	public void setIdAttribute(Node hNode) throws PkiException {
		CheckUtil.check(hNode, "xmlData is null");
		this.checkIsFree();
		int result = setIdAttribute(this.hDocument, hNode.hNode);
		// Only a native result of exactly 1 counts as success. Any other value, such as 0 or -1,
		// throws.
		if (1 != result) {
			throw new PkiException("setIdAttribute error");
		}
	}

	public void saveToFile(String filePath, String encoding)
			throws PkiException {
		CheckUtil.check(filePath, "filePath is null");
		CheckUtil.check(encoding, "encoding is null");
		this.checkIsFree();
		byte[] bFilePath = StringUtil.getBytesOrNull(filePath, "utf-8");
		byte[] bEncoding = StringUtil.getBytesOrNull(encoding, "utf-8");
		// The literal 0 is passed as the native flags argument.
		int result = saveToFile(this.hDocument, bFilePath, 0,bEncoding);
		if (1 != result) {
			throw new PkiException("saveToFile error");
		}
	}

	@Override
	public void free() {
		try {
			// A second free fails this check. The exception is caught and printed below, so a
			// double free never reaches the native free and the method returns normally.
			this.checkIsFree();
			free(this.hDocument);
			// The handle is zeroed only after the native free returns. If that call throws, the
			// handle keeps its old value.
			this.hDocument = 0;
		} catch (PkiException e) {
			e.printStackTrace();
		}

	}

	// 本地函数
	private static native long newXML(long hNode, int flags)
			throws PkiException;

	private static native byte[] encode(long hDoc, int flags,byte[] bEncoding)
			throws PkiException;

	private static native long findIdElement(long hDoc, byte[] bId)
			throws PkiException;

	private static native long getRootElementNode(long hDoc) throws PkiException;

	private static native int setIdAttribute(long hDoc, long hNode)
			throws PkiException;

	private static native int saveToFile(long hDoc, byte[] bFilePath, int flags,
			byte[] bEncoding) throws PkiException;

	private static native void free(long hDoc) throws PkiException;
}
