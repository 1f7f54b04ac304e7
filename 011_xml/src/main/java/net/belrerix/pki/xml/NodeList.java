/*
 * Wraps a native list of node handles. A list comes either from a handle returned by Node's list
 * getters, wrapped through getOrNull, or from the no-arg constructor, which gets an empty native
 * list from init and which createFromList fills from a Java list. toList reads the length once and
 * then calls get for each index, so every element becomes a new Node wrapper. free releases the
 * list handle and zeroes it.
 */
package net.belrerix.pki.xml;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.xml.util.CheckUtil;

public class NodeList implements Freeable {
	/**
	 * Native list handle. Zero means freed or not created.
	 */
	long hNodeList;

	static {
		System.loadLibrary("BelrerixJXML");
	}

	NodeList(long hNodeList) {
		this.hNodeList = hNodeList;
	}

	NodeList() throws PkiException {
		this.hNodeList = init();
		// This check doubles as the init check. A zero handle from init throws with the "was
		// freeed" message, not "init fail".
		this.checkIsFree();
	}

	// 如果句柄被释放过，那么句柄==0，这时候操作直接抛出异常
	void checkIsFree() throws PkiException {
		if (hNodeList == 0) {
			throw new PkiException("NodeList was freeed");
		}
	}

	// 如果初始化失败，构造函数使用的方法，直接抛出异常
	static void checkInitSuccess(long hNodeList) throws PkiException {
		if (hNodeList == 0) {
			throw new PkiException("NodeList init fail");
		}
	}

	// 用句柄生成对象，如果hInstance句柄等于0，直接返回null
	static NodeList getOrNull(long hNodeList) {
		if (hNodeList == 0) {
			return null;
		}
		return new NodeList(hNodeList);
	}

	// 用句柄生成对象，如果hInstance句柄等于0，直接抛出异常
	static NodeList getOrException(long hNodeList) throws PkiException {
		if (hNodeList == 0) {
			throw new PkiException("NodeList was freeed");
		}
		return new NodeList(hNodeList);
	}

	public Node get(int index) throws PkiException {
		this.checkIsFree();
		long hNode = get(this.hNodeList, index);
		// getOrException is used here, not getOrNull, so a zero element handle throws and toList
		// never holds null entries.
		return Node.getOrException(hNode);
	}

	public int getLength() throws PkiException {
		this.checkIsFree();
		return getLength(this.hNodeList);
	}

	public void add(Node hNode) throws PkiException {
		CheckUtil.check(hNode, "node is null");
		this.checkIsFree();
		hNode.checkIsFree();
		add(this.hNodeList, hNode.hNode);
	}

	public List<Node> toList() throws PkiException {
		List<Node> nodeList = new ArrayList<Node>();
		// The length is read once before the loop. For a length of 3, get is called with 0, 1 and
		// 2.
		int length = this.getLength();
		for (int i = 0; i < length; i++) {
			nodeList.add(this.get(i));
		}
		return nodeList;
	}

	public static NodeList createFromList(List<Node> list) throws PkiException {
		NodeList nodeList = new NodeList();
		for (Node node : list) {
			// Null entries are skipped. For example, [a, null, b] gives a native list of 2.
			if (node != null) {
				nodeList.add(node);
			}
		}
		return nodeList;
	}

	public void free() {
		try {
			free(this.hNodeList);
			// The handle is zeroed only after the native free succeeds. A failure is printed and
			// leaves the handle unchanged.
			this.hNodeList = 0;
		} catch (PkiException e) {
			e.printStackTrace();
		}
	}

	// 本地函数
	private static native long init() throws PkiException;

	private static native long get(long hNodeList, int index)
			throws PkiException;

	private static native int getLength(long hNodeList) throws PkiException;

	private static native int add(long hNodeList, long hNode)
			throws PkiException;

	private static native void free(long hNodeList) throws PkiException;
}
