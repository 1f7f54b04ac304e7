package net.belrerix.pki.xml;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.xml.util.StringUtil;

/**
 * Java wrapper over a native transform handle; 0 means freed or not created.
 */
public class Transform implements Freeable {
	static {
		System.loadLibrary("BelrerixJXML");
	}

	/**
	 * These values are passed as transformAlgo to init and are read back by getAlgorithm.
	 */
	public static final int TRANSFORM_SIGNATURE_C14NV1_0_WITHOUT_COMMETNTS = 0x01;
	public static final int TRANSFORM_SIGNATURE_C14NV1_0_WITH_COMMENTS = 0x02;
	public static final int TRANSFORM_SIGNATURE_EXCLUSIVE_C14N_WITHOUT_COMMETNTS = 0x03;
	public static final int TRANSFORM_SIGNATURE_EXCLUSIVE_C14N_WITH_COMMENTS = 0x04;
	public static final int TRANSFORM_SIGNATURE_C14NV1_1_WITHOUT_COMMETNTS = 0x06;
	public static final int TRANSFORM_SIGNATURE_C14NV1_1_WITH_COMMENTS = 0x07;
	public static final int TRANSFORM_BASE64 = 0x10;
	public static final int TRANSFORM_XPATH_FILTER = 0x20;
	public static final int TRANSFORM_ENVELOPED_SIGNATURE = 0x30;

	long hTransform;

	Transform(long hTransform) {

		this.hTransform = hTransform;

	}

	/**
	 * 
	 * @param transformAlgo
	 * @param param
	 * @throws PkiException
	 */
	public Transform(int transformAlgo, String param) throws PkiException {
		// A null param is passed as a null array, so transforms with no parameter need no string.
		byte[] bParam = StringUtil.getBytesOrNull(param, "utf-8");
		this.hTransform = init(transformAlgo, bParam);
		// A zero handle from init throws, so a constructed Transform always starts with a nonzero
		// handle.
		this.checkInitSuccess(this.hTransform);
	}

	/**
	 * 检查是否已经释放
	 * 
	 * @throws PkiException
	 *             如果已经释放抛PkiException
	 */
	void checkIsFree() throws PkiException {
		if (0 == this.hTransform)
			throw new PkiException("Transform was freeed");
	}

	/**
	 * 检查初始化是否成功
	 * 
	 * @param hTransform
	 *            待检查的指针
	 * @throws PkiException
	 *             如果为空抛PkiException
	 */
	static void checkInitSuccess(long hTransform) throws PkiException {
		if (0 == hTransform)
			throw new PkiException("Transform init fail");
	}

	/**
	 * 产生Transform对象根据已有句柄。若句柄为空，则产生null对象
	 * 
	 * @param hTransform
	 *            已有句柄
	 * @return Transform对象
	 */
	static Transform getOrNull(long hTransform) {
		if (0 == hTransform) {
			return null;
		} else {
			return new Transform(hTransform);
		}
	}
	/**
	 * 产生Transform对象根据已有句柄。若句柄为空，则抛异常
	 * 
	 * @param hTransform
	 *           已有句柄
	 * @return Transform对象
	 * @exception PkiException
	 * 			   已有句柄为空
	 */
	static Transform getOrException(long hTransform) throws PkiException {
		if (0 == hTransform) {
			throw new PkiException("Transform was freeed");
		}
		return new Transform(hTransform);
	}

	/**
	 * 
	 * @param transformAlgo
	 * @param bParam
	 * @return
	 * @throws PkiException
	 */
	private static native long init(int transformAlgo, byte[] bParam)
			throws PkiException;

	/**
	 * 
	 * @param hTransform
	 * @return
	 * @throws PkiException
	 */
	private static native int getAlgorithm(long hTransform) throws PkiException;

	/**
	 * 
	 * @param hTransform
	 * @return
	 * @throws PkiException
	 */
	private static native byte[] getParam(long hTransform) throws PkiException;

	/**
	 * 
	 * @param hTransform
	 * @throws PkiException
	 */
	private static native void free(long hTransform) throws PkiException;

	/**
	 * 
	 * @param hTransform
	 * @return
	 * @throws PkiException
	 */
	private static native long dup(long hTransform) throws PkiException;

	/**
	 * Transform get algorithm
	 * 
	 * @return
	 * @throws PkiException
	 */
	public int getAlgorithm() throws PkiException {
		this.checkIsFree();

		return getAlgorithm(this.hTransform);
	}

	/**
	 * Transform get parameter
	 * 
	 * @return
	 * @throws PkiException
	 */
	public String getParam() throws PkiException {
		this.checkIsFree();

		return StringUtil.getStringOrNull(getParam(this.hTransform), "utf-8");
	}

	/**
	 * 释放Transform对象
	 */
	public void free() {
		try {
			free(this.hTransform);
			// The handle is cleared only when native free succeeds; after a failure the old handle
			// remains and later checks still pass.
			this.hTransform = 0;
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	/**
	 * 复制Transform
	 * 
	 * @return
	 * @throws PkiException
	 */
	public Transform dup() throws PkiException {
		this.checkIsFree();

		long hT = dup(this.hTransform);
		// A zero handle from native dup returns null, not an exception; the copy must be freed
		// separately.
		return Transform.getOrNull(hT);
	}

}
