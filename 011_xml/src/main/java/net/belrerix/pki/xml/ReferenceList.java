package net.belrerix.pki.xml;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.xml.util.CheckUtil;

/**
 * Java wrapper over a native reference list held by handle; a handle of 0 means freed or never
 * created, and every public call checks that before reaching native code.
 */
public class ReferenceList implements Freeable {
	static {
		System.loadLibrary("BelrerixJXML");
	}

	long	hReferenceList;

	ReferenceList(long hReferenceList) {
		this.hReferenceList	=	hReferenceList;
	}

	/**
	 * 
	 * @throws PkiException
	 */
	ReferenceList() throws PkiException {
		this.hReferenceList	=	init();
		// A zero handle from init is reported here as "was freeed" rather than "init fail", since
		// checkIsFree is used in place of checkInitSuccess.
		this.checkIsFree();
	}

	/**
	 * 
	 * @return hReferenceList
	 * @throws PkiException
	 */	
	private static native long init() throws PkiException;

	/**
	 * 
	 * @param hReferenceList
	 * @param index
	 * @return hReference
	 * @throws PkiException
	 */
	private	static native long get(long hReferenceList, int index)throws PkiException;

	/**
	 * 
	 * @param hReferenceList
	 * @return		length of list
	 * @throws PkiException
	 */
	private	static native int getLength(long hReferenceList)throws PkiException;

	/**
	 * 
	 * @param hReferenceList
	 * @param hReference
	 * @return
	 * @throws PkiException
	 */
	private	static native int add(long hReferenceList, long hReference)throws PkiException;

	/**
	 * 
	 * @param hReferenceList
	 * @throws PkiException
	 */
	private	static native void free(long hReferenceList) throws PkiException;

	/**
	 * 检查是否已经释放
	 * 
	 * @throws PkiException
	 *             如果已经释放抛PkiException
	 */
	void checkIsFree() throws PkiException {
		if (0 == this.hReferenceList) throw new PkiException("ReferenceList was freeed");
	}

	/**
	 * 检查初始化是否成功
	 * 
	 * @param hReferenceList
	 *            待检查的指针
	 * @throws PkiException
	 *             如果为空抛PkiException
	 */
	static void checkInitSuccess(long hReferenceList) throws PkiException {
		if (0 == hReferenceList) throw new PkiException("ReferenceList init fail");
	}

	/**
	 * 产生ReferenceList对象根据已有句柄。若句柄为空，则产生null对象
	 * 
	 * @param hReferenceList
	 *            已有句柄
	 * @return ReferenceList对象
	 */
	static ReferenceList getOrNull(long hReferenceList) {
		// A zero handle becomes null instead of an exception, so callers can tell "no list" apart
		// from an error.
		if (0 == hReferenceList) {
			return null;
		} else {
			return new ReferenceList(hReferenceList);
		}
	}
	
	/**
	 * 产生ReferenceList对象根据已有句柄。若句柄为空，则抛异常
	 * 
	 * @param hReferenceList
	 *            已有句柄
	 * @return ReferenceList对象
	 * @exception PkiException
	 * 			   已有句柄为空
	 */	
	static ReferenceList getOrException(long hReferenceList)
			throws PkiException {
		if (0 == hReferenceList) {
			throw new PkiException("ReferenceList was freeed");
		}
		return new ReferenceList(hReferenceList);
	}

	/**
	 * 获得Reference
	 * 
	 * @param index
	 *            索引
	 * @return Reference对象
	 * @throws PkiException
	 */
	public Reference get(int index) throws PkiException {
		this.checkIsFree();
		long hReference = get(this.hReferenceList, index);

		// A zero handle from native get, such as for an out-of-range index, surfaces as a
		// PkiException rather than as null.
		return Reference.getOrException(hReference);
	}
	
	/**
	 * 获得ReferenceList列表长度
	 * 
	 * @return ReferenceList列表长度
	 * @throws PkiException
	 */
	public int getLength() throws PkiException {
		this.checkIsFree();
		
		return getLength(this.hReferenceList);
	}

	/**
	 * 添加Reference
	 * 
	 * @param hReference
	 *            Reference对象
	 * @throws PkiException
	 */
	public void add(Reference hReference) throws PkiException {
		// The null check comes before checkIsFree so a null argument never reaches the field
		// access below.
		CheckUtil.check(hReference, "Reference is null");
		
		this.checkIsFree();
		hReference.checkIsFree();	
		
		// The int status from native add is discarded, so a failed add raises nothing here.
		add(this.hReferenceList, hReference.hReference);
	}
	
	/**
	 * 将ReferenceList转换为Reference列表
	 * 
	 * @return  Reference的列表
	 * @throws PkiException
	 */
	public List<Reference> toList()throws PkiException {
		List<Reference> referenceList = new ArrayList<Reference>();
		// Each element is fetched with its own checked get call; an empty list yields an empty
		// ArrayList, not null.
		int length = getLength();
		
		for(int i=0;i<length;i++){
			referenceList.add(get(i));
		}
		return referenceList;
	}

	/**
	 * 根据给定Reference列表生成ReferenceList
	 * 
	 * @param list
	 *      Reference类型的List
	 * @return ReferenceList对象
	 * @throws PkiException
	 */
	public static ReferenceList createFromList(List<Reference> list) throws PkiException{
		ReferenceList referenceList = new ReferenceList();
		// Null entries are skipped rather than rejected; a null list itself throws from the
		// for-each.
		for (Reference reference : list) {
			if(reference!=null){
				referenceList.add(reference);
			}
		}

		return referenceList;
	}	
	
	/**
	 * 释放ReferenceList对象
	 */
	public void free() {
		try {
			free(this.hReferenceList);
			// The handle is cleared only when native free succeeds; on an exception it keeps its
			// old value and the error is just printed.
			this.hReferenceList	=	0;
		} catch(Exception e) {
		    e.printStackTrace();
		}
	}
}
