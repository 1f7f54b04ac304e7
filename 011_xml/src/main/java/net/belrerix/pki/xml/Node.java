/*
 * Wraps a native XML node handle and offers tree navigation, node creation, tree editing and list
 * queries. Navigation getters pass the handle to a native call and wrap the returned handle with
 * getOrNull, so an absent result is null. String getters decode the returned bytes as UTF-8. The
 * static factories build nodes from UTF-8 bytes without an existing node, while newAttributeNode
 * and newNameSpaceNode pass this node's handle. The list getters fetch a native NodeList handle,
 * copy it into a java.util.List with NodeList.toList, and free the native list in a finally block,
 * so only the per-element Node wrappers outlive the call.
 */
package net.belrerix.pki.xml;

import java.util.List;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.xml.util.CheckUtil;
import net.belrerix.pki.xml.util.StringUtil;

public class Node implements Freeable {
	/**
	 * Native handle for this node. Zero means freed, and checkIsFree throws on it.
	 */
	long hNode;

	public static final int TYPE_ELEMENT = 1;
	public static final int TYPE_ATTRIBUTE = 2;
	public static final int TYPE_TEXT = 3;
	public static final int TYPE_PI = 4;
	public static final int TYPE_COMMENT = 5;
	public static final int TYPE_DOCUMENT = 6;
	public static final int TYPE_NAMESPACE = 7;

	static {
		System.loadLibrary("BelrerixJXML");
	}

	/**
	 * Package-private and unchecked, so a zero handle can only get in through this constructor.
	 * getOrNull and getOrException filter zero first.
	 */
	Node(long hNode) {
		this.hNode = hNode;
	}

	// 如果句柄被释放过，那么句柄==0，这时候操作直接抛出异常
	void checkIsFree() throws PkiException {
		if (hNode == 0) {
			throw new PkiException("Node was freeed");
		}
	}

	// 如果初始化失败，构造函数使用的方法，直接抛出异常
	static void checkInitSuccess(long hNode) throws PkiException {
		if (hNode == 0) {
			throw new PkiException("Node init fail");
		}
	}

	// 用句柄生成对象，如果hInstance句柄等于0，直接返回null
	static Node getOrNull(long hNode) {
		if (hNode == 0) {
			return null;
		}
		return new Node(hNode);
	}

	// 用句柄生成对象，如果hInstance句柄等于0，直接抛出异常
	static Node getOrException(long hNode) throws PkiException {
		if (hNode == 0) {
			throw new PkiException("Node was freeed");
		}
		return new Node(hNode);
	}

	public Node getAttribute() throws PkiException {
		// The native result goes straight to getOrNull, so a zero handle gives null.
		return getOrNull(this.getAttribute(this.hNode));
	}

	public Document getDocument() throws PkiException {
		this.checkIsFree();
		long hDoc = getDocument(this.hNode);
		// Each call builds a new Document object around the returned handle. Two calls therefore
		// give distinct Java objects sharing one handle, and freeing one zeroes only its own
		// field.
		return Document.getOrNull(hDoc);
	}

	public Node getFirstChild() throws PkiException {
		this.checkIsFree();
		long hChileNode = getFirstChild(this.hNode);
		return Node.getOrNull(hChileNode);
	}

	public String getName() throws PkiException {
		this.checkIsFree();
		// The native name bytes are decoded as UTF-8 by StringUtil.getStringOrNull.
		return StringUtil.getStringOrNull(getName(this.hNode), "utf-8");
	}

	public Node getNameSpace() throws PkiException {
		this.checkIsFree();
		long hNsNode = getNameSpace(this.hNode);
		return Node.getOrNull(hNsNode);
	}

	public Node getNextSibling() throws PkiException {
		this.checkIsFree();
		long hNextSiblingNode = getNextSibling(this.hNode);
		return Node.getOrNull(hNextSiblingNode);
	}

	public String getNsUri() throws PkiException {
		this.checkIsFree();
		return StringUtil.getStringOrNull(getNsUri(this.hNode), "utf-8");
	}

	public Node getParent() throws PkiException {
		this.checkIsFree();
		long hParentNode = getParent(this.hNode);
		return Node.getOrNull(hParentNode);
	}

	public String getPrefixedName() throws PkiException {
		this.checkIsFree();
		return StringUtil.getStringOrNull(getPrefixedName(this.hNode), "utf-8");
	}

	public Node getPrevSibling() throws PkiException {
		this.checkIsFree();
		long hPrevSiblingNode = getPrevSibling(this.hNode);
		return Node.getOrNull(hPrevSiblingNode);
	}

	public int getType() throws PkiException {
		this.checkIsFree();
		return getType(this.hNode);
	}

	public String getValue() throws PkiException {
		this.checkIsFree();
		return StringUtil.getStringOrNull(getValue(this.hNode), "utf-8");
	}

	/**
	 * Static factory that uses no existing node handle. A zero result from native code gives null
	 * rather than an exception, as in the other factories.
	 */
	public static Node newCommentNode(String value) throws PkiException {
		CheckUtil.check(value, "value is null");
		byte[] bValue = StringUtil.getBytesOrNull(value, "utf-8");
		long hNode = newCommentNode(bValue);
		return Node.getOrNull(hNode);
	}

	public static Node newElementNode(String name, Node nsNode)
			throws PkiException {
		CheckUtil.check(name, "name is null");
		long hNode = 0;
		byte[] bName = StringUtil.getBytesOrNull(name, "utf-8");
		// A null namespace node is sent to native code as handle 0.
		long hNsNode = (nsNode == null ? 0 : nsNode.hNode);
		hNode = newElementNode(bName, hNsNode);
		return Node.getOrNull(hNode);
	}

	public static Node newPINode(String name, String value) throws PkiException {
		CheckUtil.check(name, "name is null");
		CheckUtil.check(value, "value is null");
		byte[] bName = StringUtil.getBytesOrNull(name, "utf-8");
		byte[] bValue = StringUtil.getBytesOrNull(value, "utf-8");
		long hNode = newPINode(bName, bValue);
		return Node.getOrNull(hNode);
	}

	public static Node newTextNode(String value) throws PkiException {
		CheckUtil.check(value, "value is null");
		byte[] bValue = StringUtil.getBytesOrNull(value, "utf-8");
		long hNode = newTextNode(bValue);
		return Node.getOrNull(hNode);
	}

	public Node addChild(Node childNode) throws PkiException {
		CheckUtil.check(childNode, "childNode is null");
		this.checkIsFree();
		childNode.checkIsFree();
		// The returned Node wraps whatever handle the native call returns. It is a new Java
		// object, separate from childNode, even when the handle value is the same.
		long hChildNode = addChild(this.hNode, childNode.hNode);
		return Node.getOrNull(hChildNode);
	}

	public Node addNextSibling(Node node) throws PkiException {
		CheckUtil.check(node, "node is null");
		this.checkIsFree();
		node.checkIsFree();
		long hNextSiblingNode = addNextSibling(this.hNode, node.hNode);
		return Node.getOrNull(hNextSiblingNode);
	}

	public Node addPrevSibling(Node sibling) throws PkiException {
		CheckUtil.check(sibling, "sibling is null");
		this.checkIsFree();
		sibling.checkIsFree();
		long hN = addPrevSibling(this.hNode, sibling.hNode);
		return Node.getOrNull(hN);
	}

	public Node dup() throws PkiException {
		this.checkIsFree();
		// The duplicate is a separate handle, wrapped in a new Node. It has to be freed on its
		// own, independently of this node.
		long hN = dup(this.hNode);
		return Node.getOrNull(hN);
	}

	public byte[] getEncode() throws PkiException {
		this.checkIsFree();
		// The raw bytes from native code are returned as is, with no decoding.
		return this.getEncode(this.hNode);
	}

	public List<Node> getAttributeList() throws PkiException {
		this.checkIsFree();
		// The native list handle is used only inside this method. toList copies each element into
		// a new Node, and the finally block frees the list on every path, including when toList
		// throws.
		long hNodeList = getAttributeList(this.hNode);
		NodeList list = NodeList.getOrNull(hNodeList);
		try {
			// A zero list handle returns null, not an empty list, so callers must handle both null
			// and empty.
			if (list == null) {
				return null;
			} else {
				return list.toList();
			}
		} finally {
			if (list != null) {
				list.free();
			}
		}
	}

	public List<Node> getChildrenList() throws PkiException {
		this.checkIsFree();
		// Same copy-then-free pattern as getAttributeList. The native list never escapes, and the
		// Node objects in the result keep their own element handles.
		long hNodeList = getChildrenList(this.hNode);
		NodeList list = NodeList.getOrNull(hNodeList);
		try {
			if (list == null) {
				return null;
			} else {
				return list.toList();
			}
		} finally {
			if (list != null) {
				list.free();
			}
		}
	}

	public List<Node> getElementList(String name, String nsUri)throws PkiException {
		CheckUtil.check(name, "name is null");
		this.checkIsFree();
		byte []bName=StringUtil.getBytesOrNull(name, "utf-8");
		// Only name is null-checked. nsUri is passed to StringUtil.getBytesOrNull as given, null
		// included.
		byte []bNsUri=StringUtil.getBytesOrNull(nsUri, "utf-8");
		long hNodeList = getElementList(this.hNode,bName,bNsUri);
		// Same copy-then-free pattern. A zero list handle gives null, and a non-zero one is freed
		// after copying.
		NodeList list = NodeList.getOrNull(hNodeList);
		try {
			if (list == null) {
				return null;
			} else {
				return list.toList();
			}
		} finally {
			if (list != null) {
				list.free();
			}
		}
	}

	public Node getFirstElementChild() throws PkiException {
		this.checkIsFree();
		long hFirstNode = getFirstElementChild(this.hNode);
		return Node.getOrNull(hFirstNode);
	}

	public List<Node> getNameSpaceList() throws PkiException {
		this.checkIsFree();
		// Same pattern again: null for a zero list handle, otherwise a Java copy whose native list
		// is freed before return.
		long hNodeList = getNameSpaceList(this.hNode);
		NodeList list = NodeList.getOrNull(hNodeList);
		try {
			if (list == null) {
				return null;
			} else {
				return list.toList();
			}
		} finally {
			if (list != null) {
				list.free();
			}
		}
	}

	public boolean match(String name, String nsUri) throws PkiException {
		CheckUtil.check(name, "name is null");
		this.checkIsFree();
		byte []bName=StringUtil.getBytesOrNull(name, "utf-8");
		// As in getElementList, nsUri is not null-checked and goes through getBytesOrNull as
		// given.
		byte []bNsUri=StringUtil.getBytesOrNull(nsUri, "utf-8");
		// The native boolean is returned directly, with no conversion.
		return match(this.hNode,bName,bNsUri);
	}

	public Node newAttributeNode(String name, String value, Node nsNode)
			throws PkiException {
		CheckUtil.check(name, "name is null");
		CheckUtil.check(value, "value is null");
		this.checkIsFree();
		byte[] bName = StringUtil.getBytesOrNull(name, "utf-8");
		byte[] bValue = StringUtil.getBytesOrNull(value, "utf-8");
		// A null nsNode becomes handle 0. This node's own handle is passed as the first native
		// argument.
		long hNsNode = nsNode == null ? 0 : nsNode.hNode;
		long hN = newAttributeNode(this.hNode, bName, bValue, hNsNode);
		return Node.getOrNull(hN);
	}

	public Node newNameSpaceNode(String prefix, String uri) throws PkiException {
		// Only uri is required. prefix is not null-checked and is converted as given.
		CheckUtil.check(uri, "uri is null");
		this.checkIsFree();
		byte[] bPrefix = StringUtil.getBytesOrNull(prefix, "utf-8");
		byte[] bUri = StringUtil.getBytesOrNull(uri, "utf-8");
		long hN = newNameSpaceNode(this.hNode, bPrefix, bUri);
		return Node.getOrNull(hN);
	}

	public void remove() throws PkiException {
		this.checkIsFree();
		remove(this.hNode);
	}

	public void setNameSpace(Node nsNode) throws PkiException {
		this.checkIsFree();
		// As in Document.setIdAttribute, only a native result of 1 is success, and anything else
		// throws.
		int result = setNameSpace(this.hNode, nsNode.hNode);
		if (1 != result) {
			throw new PkiException("setNameSpace error");
		}
	}

	public Node skipIgnoreNode() throws PkiException {
		this.checkIsFree();
		// The native result is wrapped with getOrNull, so zero gives null.
		long hN = skipIgnoreNode(this.hNode);
		return Node.getOrNull(hN);
	}

	public void free() {
		try {
			// The handle is zeroed only after the native free returns. If that call throws, the
			// exception is printed and the handle keeps its value.
			free(this.hNode);
			this.hNode = 0;
		} catch (PkiException e) {
			e.printStackTrace();
		}
	}

	// 本地函数
	private static native byte[] getEncode(long hNode) throws PkiException;

	private static native long addChild(long hNode, long hChildNode)
			throws PkiException;

	private static native long addNextSibling(long hNode, long hNext)
			throws PkiException;

	private static native long addPrevSibling(long hNode, long hSibling)
			throws PkiException;

	private static native long dup(long hNode) throws PkiException;

	private static native long getAttribute(long hNode) throws PkiException;

	private static native long getAttributeList(long hNode) throws PkiException;

	private static native long getChildrenList(long hNode) throws PkiException;

	private static native long getElementList(long hNode, byte[] bName,byte[] nsUri)throws PkiException;

	private static native long getDocument(long hNode) throws PkiException;

	private static native long getFirstChild(long hNode) throws PkiException;

	private static native long getFirstElementChild(long hNode)
			throws PkiException;

	private static native byte[] getName(long hNode) throws PkiException;

	private static native long getNameSpace(long hNode) throws PkiException;

	private static native long getNameSpaceList(long hNode) throws PkiException;

	private static native long getNextSibling(long hNode) throws PkiException;

	private static native byte[] getNsUri(long hNode) throws PkiException;

	private static native long getParent(long hNode) throws PkiException;

	private static native byte[] getPrefixedName(long hNode) throws PkiException;

	private static native long getPrevSibling(long hNode) throws PkiException;

	private static native int getType(long hNode) throws PkiException;

	private static native byte[] getValue(long hNode) throws PkiException;

	private static native long newAttributeNode(long hNode, byte[] bName,
			byte[] bValue, long hNsNode) throws PkiException;

	private static native long newCommentNode(byte[] bValue)
			throws PkiException;

	private static native long newElementNode(byte[] bName, long hNsNode)
			throws PkiException;

	private static native boolean match(long hNode,byte[] bName,byte[] nsUri)throws PkiException;

	private static native long newNameSpaceNode(long hNode, byte[] bPrefix,
			byte[] bUri) throws PkiException;

	private static native long newPINode(byte[] bName, byte[] bValue)
			throws PkiException;

	private static native long newTextNode(byte[] bValue) throws PkiException;

	private static native void remove(long hNode) throws PkiException;

	private static native int setNameSpace(long hNode, long hNsNode)
			throws PkiException;

	private static native long skipIgnoreNode(long hNode) throws PkiException;

	private static native void free(long hNode) throws PkiException;
}
