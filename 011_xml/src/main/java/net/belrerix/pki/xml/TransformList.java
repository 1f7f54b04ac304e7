package net.belrerix.pki.xml;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.xml.util.CheckUtil;

/**
 * Java wrapper over a native transform list handle; 0 means freed or not created.
 */
public class TransformList implements Freeable {
	static {
		System.loadLibrary("BelrerixJXML");
	}

	long	hTransformList;

	TransformList(long hTransformList) {
		this.hTransformList	=	hTransformList;
	}

	/**
	 * 
	 * @throws PkiException
	 */
	TransformList() throws PkiException {
		this.hTransformList	=	init();
		// A failed init is reported as "was freeed" because checkIsFree is used instead of
		// checkInitSuccess.
		this.checkIsFree();
	}

	/**
	 * 
	 * @return hTransformList
	 * @throws PkiException
	 */	
	private static native long init() throws PkiException;

	/**
	 * 
	 * @param hTransformList
	 * @param index
	 * @return hTransform
	 * @throws PkiException
	 */
	private	static native long get(long hTransformList, int index)throws PkiException;

	/**
	 * 
	 * @param hTransformList
	 * @return		length of list
	 * @throws PkiException
	 */
	private	static native int getLength(long hTransformList)throws PkiException;

	/**
	 * 
	 * @param hTransformList
	 * @param hTransform
	 * @return
	 * @throws PkiException
	 */
	private	static native int add(long hTransformList, long hTransform)throws PkiException;

	/**
	 * 
	 * @param hTransformList
	 * @throws PkiException
	 */
	private	static native void free(long hTransformList) throws PkiException;

	/**
	 * 检查是否已经释放
	 * 
	 * @throws PkiException
	 *             如果已经释放抛PkiException
	 */
	void checkIsFree() throws PkiException {
		if (0 == this.hTransformList) throw new PkiException("TransformList was freeed");
	}

	/**
	 * 检查初始化是否成功
	 * 
	 * @param hTransformList
	 *            待检查的指针
	 * @throws PkiException
	 *             如果为空抛PkiException
	 */
	static void checkInitSuccess(long hTransformList) throws PkiException {
		if (0 == hTransformList) throw new PkiException("TransformList init fail");
	}

	/**
	 * 产生TransformList对象根据已有句柄。若句柄为空，则产生null对象
	 * 
	 * @param hTransformList
	 *            已有句柄
	 * @return TransformList对象
	 */
	static TransformList getOrNull(long hTransformList) {
		// A zero handle gives null so that callers can treat it as an absent list.
		if (0 == hTransformList) {
			return null;
		} else {
			return new TransformList(hTransformList);
		}
	}
	
	/**
	 * 产生TransformList对象根据已有句柄。若句柄为空，则抛异常
	 * 
	 * @param hTransformList
	 *            已有句柄
	 * @return TransformList对象
	 * @exception PkiException
	 * 			   已有句柄为空
	 */	
	static TransformList getOrException(long hTransformList)
			throws PkiException {
		if (0 == hTransformList) {
			throw new PkiException("TransformList was freeed");
		}
		return new TransformList(hTransformList);
	}

	/**
	 * 获得Transform
	 * 
	 * @param index
	 *            索引
	 * @return Transform对象
	 * @throws PkiException
	 */
	public Transform get(int index) throws PkiException {
		this.checkIsFree();
		long hTransform = get(this.hTransformList, index);

		// A zero handle from native get, such as for a bad index, becomes a PkiException.
		return Transform.getOrException(hTransform);
	}
	
	/**
	 * 获得TransformList列表长度
	 * 
	 * @return TransformList列表长度
	 * @throws PkiException
	 */
	public int getLength() throws PkiException {
		this.checkIsFree();
		
		return getLength(this.hTransformList);
	}

	/**
	 * 添加Transform
	 * 
	 * @param hTransform
	 *            Transform对象
	 * @throws PkiException
	 */
	public void add(Transform hTransform) throws PkiException {
		// The null check must come before hTransform.checkIsFree, which would otherwise
		// dereference null.
		CheckUtil.check(hTransform, "transform is null");
		this.checkIsFree();
		hTransform.checkIsFree();	
		// The status returned by native add is ignored, so a failed add raises no error.
		add(this.hTransformList, hTransform.hTransform);
	}
	
	/**
	 * 将TransformList转换为Transform列表
	 * 
	 * @return  Transform的列表
	 * @throws PkiException
	 */
	public List<Transform> toList()throws PkiException {
		List<Transform> transformList = new ArrayList<Transform>();
		int length = getLength();
		
		// Each element is read through a checked get; zero length yields an empty ArrayList.
		for(int i=0;i<length;i++){
			transformList.add(get(i));
		}
		return transformList;
	}

	/**
	 * 根据给定Transform列表生成TransformList
	 * 
	 * @param list
	 *      Transform类型的List
	 * @return TransformList对象
	 * @throws PkiException
	 */
	public static TransformList createFromList(List<Transform> list) throws PkiException{
		TransformList transformList = new TransformList();
		// Null entries are skipped; a null list argument throws from the for-each.
		for (Transform transform : list) {
			if(transform!=null){
				transformList.add(transform);
			}
		}
		return transformList;
	}	
	
	/**
	 * 释放TransformList对象
	 */
	public void free() {
		try {
			free(this.hTransformList);
			// The handle is zeroed only after native free succeeds; on a PkiException it is left
			// unchanged.
			this.hTransformList	=	0;
		} catch(PkiException e) {
		    e.printStackTrace();
		}
	}
}
