package net.belrerix.pki.xml;

import java.util.List;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.xml.util.CheckUtil;
import net.belrerix.pki.xml.util.StringUtil;

/**
 * Java wrapper over a native SignedInfo handle; a value of 0 means freed or not created, and every
 * public method checks that first.
 */
public class SignedInfo implements Freeable {
	static {
		System.loadLibrary("BelrerixJXML");
	}

	long hSignedInfo;

	/**
	 * These values are passed unchanged to setIncludeCertFlag and setSigningCertificateInfo.
	 */
	public static final int INCLUDE_CERT_FLAG_NONE = 1;
	public static final int INCLUDE_CERT_FLAG_SELF = 2;
	public static final int INCLUDE_CERT_FLAG_CERTPATH = 3;
	public static final int INCLUDE_CERT_FLAG_CERTPATHWITHROOT = 4;

	/**
	 * These values are passed as hashAlgo to setSigningCertificateInfo.
	 */
	public static final int HASH_ALGORITHM_SHA1 = 1;
	public static final int HASH_ALGORITHM_SHA224 = 3;
	public static final int HASH_ALGORITHM_SHA256 = 4;
	public static final int HASH_ALGORITHM_SHA384 = 5;
	public static final int HASH_ALGORITHM_SHA512 = 6;
	public static final int HASH_ALGORITHM_SM3 = 8;

	/**
	 * These values are meant for c14nalgoid in the constructor and are read back by getC14NMethon.
	 */
	public static final int NETCA_XML_SIGNATURE_C14NV1_0_WITHOUT_COMMETNTS = 0x01;
	public static final int NETCA_XML_SIGNATURE_C14NV1_0_WITH_COMMENTS = 0x02;
	public static final int BELRERIX_XML_SIGNATURE_EXCLUSIVE_C14N_WITHOUT_COMMETNTS = 0x03;
	public static final int BELRERIX_XML_SIGNATURE_EXCLUSIVE_C14N_WITH_COMMENTS = 0x04;
	public static final int NETCA_XML_SIGNATURE_C14NV1_1_WITHOUT_COMMETNTS = 0x06;
	public static final int NETCA_XML_SIGNATURE_C14NV1_1_WITH_COMMENTS = 0x07;

	/**
	 * These values are meant for signalgoid in the constructor and are read back by getSignAlgoId.
	 */
	public static final int SIGNATURE_ALGORITHM_RSA_SHA1 = 0x41;
	public static final int SIGNATURE_ALGORITHM_RSA_SHA224 = 0x43;
	public static final int SIGNATURE_ALGORITHM_RSA_SHA256 = 0x44;
	public static final int SIGNATURE_ALGORITHM_RSA_SHA384 = 0x45;
	public static final int SIGNATURE_ALGORITHM_RSA_SHA512 = 0x46;
	public static final int SIGNATURE_ALGORITHM_DSA_SHA1 = 0x48;
	public static final int SIGNATURE_ALGORITHM_SM2_SM3 = 0x53;

	SignedInfo(long hSignedInfo) {
		this.hSignedInfo = hSignedInfo;
	}

	/**
	 * 
	 * @param id
	 * @param c14nalgoid
	 * @param c14nparam
	 * @param signalgoid
	 * @param refList
	 * @throws PkiException
	 */
	public SignedInfo(String id, int c14nalgoid, String c14nparam,int signalgoid ,List<Reference> refList)
			throws PkiException {
		// hRefs stays 0 when refList is null, so native init receives no reference list in that
		// case.
		long hRefs = 0;		
		ReferenceList referenceList = null;
		try {
			if (refList != null) {
				// A temporary native list is built only to pass its handle to init.
				referenceList = ReferenceList.createFromList(refList);
				hRefs = referenceList.hReferenceList;
			}
			// A null id or parameter becomes a null byte array rather than an empty one.
			byte[] bC14nparam = StringUtil.getBytesOrNull(c14nparam, "utf-8");
			byte[] bId = StringUtil.getBytesOrNull(id, "utf-8");
	
			this.hSignedInfo = init(bId, c14nalgoid, bC14nparam, 
					signalgoid,hRefs);	
			// A zero handle from init throws here, and the finally block still frees the temporary
			// list.
			this.checkInitSuccess(this.hSignedInfo);
		}finally{
			// The temporary list is freed whether or not init succeeds, so this object never keeps
			// or owns the list handle.
			if(referenceList != null){
				referenceList.free();
			}
		}
	}

	/**
	 * 检查是否已经释放
	 * 
	 * @throws PkiException
	 *             如果已经释放抛PkiException
	 */
	void checkIsFree() throws PkiException {
		if (0 == this.hSignedInfo)
			throw new PkiException("SignedInfo was freeed");
	}

	/**
	 * 检查初始化是否成功
	 * 
	 * @param hSignedInfo
	 *            待检查的指针
	 * @throws PkiException
	 *             如果为空抛PkiException
	 */
	static void checkInitSuccess(long hSignedInfo) throws PkiException {
		if (0 == hSignedInfo)
			throw new PkiException("SignedInfo init fail");
	}

	/**
	 * 产生SignedInfo对象根据已有句柄。若句柄为空，则产生null对象
	 * 
	 * @param hSignedInfo
	 *            已有句柄
	 * @return SignedInfo对象
	 */
	static SignedInfo getOrNull(long hSignedInfo) {
		if (0 == hSignedInfo) {
			return null;
		} else {
			return new SignedInfo(hSignedInfo);
		}
	}

	/**
	 * 产生SignedInfo对象根据已有句柄。若句柄为空，则抛异常
	 * 
	 * @param hSignedInfo
	 *            已有句柄
	 * @return SignedInfo对象
	 * @exception PkiException
	 * 			   已有句柄为空
	 */
	static SignedInfo getOrException(long hSignedInfo) throws PkiException {
		if (0 == hSignedInfo) {
			throw new PkiException("SignedInfo was freeed");
		}
		return new SignedInfo(hSignedInfo);
	}

	/**
	 * get id of signedinfo
	 * 
	 * @return
	 * @throws PkiException
	 */
	public String getId() throws PkiException {
		this.checkIsFree();

		return StringUtil.getStringOrNull(getId(this.hSignedInfo), "utf-8");
	}

	/**
	 * get parameter of signacture
	 * 
	 * @return
	 * @throws PkiException
	 */
	public String getC14NParam() throws PkiException {
		this.checkIsFree();

		return StringUtil.getStringOrNull(getC14NParam(this.hSignedInfo), "utf-8");
	}

	/**
	 * get canonicalization algorithm of signacture
	 * 
	 * @return
	 * @throws PkiException
	 */
	public int getC14NMethon() throws PkiException {
		this.checkIsFree();

		return getC14NMethon(this.hSignedInfo);
	}

	/**
	 * get signAlgoId
	 * 
	 * @return
	 * @throws PkiException
	 */
	public int getSignAlgoId() throws PkiException {
		this.checkIsFree();

		return getSignAlgoId(this.hSignedInfo);
	}

	/**
	 * 
	 * 
	 * get reference list
	 * 
	 * @return
	 * @throws PkiException
	 */
	public List<Reference> getReferenceList() throws PkiException {
		this.checkIsFree();

		// The native call returns a list handle that is wrapped and then freed in the finally
		// block after conversion.
		long hRefList = getReferenceList(this.hSignedInfo);
		ReferenceList list = ReferenceList.getOrNull(hRefList);
		try {
			// A zero list handle gives null, not an empty list.
			if(list == null)
				return null;
			return list.toList();
		}finally{
			if(list!=null){
				list.free();	
			}
		}	
	}

	/**
	 * 
	 * 
	 * copy signedinfo
	 * 
	 * @return
	 * @throws PkiException
	 */
	public SignedInfo dup() throws PkiException {
		this.checkIsFree();

		long hCopySignedInfo = dup(this.hSignedInfo);
		// A zero handle from native dup yields null, not an exception; the copy has its own handle
		// that the caller must free.
		return SignedInfo.getOrNull(hCopySignedInfo);
	}
	
	/**
	 * @param include_cert_flag
	 * @throws PkiException
	 */
	public void setIncludeCertFlag(int include_cert_flag)throws PkiException {
		this.checkIsFree();
		
		int result  = setIncludeCertFlag(this.hSignedInfo,include_cert_flag);	
		// Every native setter reports success as exactly 1; any other value becomes a
		// PkiException.
		if(result != 1){
			throw new PkiException("setIncludeCertFlag error");
		}
	}
	
	/** setSignatureValueId
	 * @param id
	 * @throws PkiException
	 */
	public void setSignatureValueId(String id)throws PkiException {
		// Null ids are rejected here, so the later getBytesOrNull call always receives a non-null
		// string.
		CheckUtil.check(id, "id is null");

		this.checkIsFree();
		byte[] bId = StringUtil.getBytesOrNull(id, "utf-8");
		int result = setSignatureValueId(this.hSignedInfo,bId);

		if(result != 1){
			throw new PkiException("setSignatureValueId error");
		}		
	}

	/**setQualifyingPropertiesId
	 * @param id
	 * @throws PkiException
	 */
	public void setQualifyingPropertiesId(String id)throws PkiException {
		CheckUtil.check(id, "id is null");
		this.checkIsFree();
		byte[] bId = StringUtil.getBytesOrNull(id, "utf-8");
		int result = setQualifyingPropertiesId(this.hSignedInfo,bId);
		if(result != 1){
			throw new PkiException("setQualifyingPropertiesId error");
		}
	}

	/** setSignaturePolicyImplied
	 * @throws PkiException
	 */
	public void setSignaturePolicyImplied()throws PkiException {
		this.checkIsFree();
		int result = setSignaturePolicyImplied(this.hSignedInfo);
		if(result != 1){
			throw new PkiException("setSignaturePolicyImplied error");
		}		
	}

	/** setSignatureProductionPlace
	 * @param city
	 * @param province
	 * @param postalCode
	 * @param countryName
	 * @throws PkiException
	 */
	public void setSignatureProductionPlace(String city, String province,
			String postalCode, String countryName)throws PkiException {
		// Each place field may be null and is passed as a null array; this method has no null
		// checks.
		this.checkIsFree();
		byte[] bCity = StringUtil.getBytesOrNull(city, "utf-8");
		byte[] bProvince = StringUtil.getBytesOrNull(province, "utf-8");
		byte[] bPostalCode = StringUtil.getBytesOrNull(postalCode, "utf-8");
		byte[] bCountryName = StringUtil.getBytesOrNull(countryName, "utf-8");

		int result = setSignatureProductionPlace(this.hSignedInfo,bCity,bProvince,
				bPostalCode,bCountryName);
		if(result != 1){
			throw new PkiException("setSignatureProductionPlace error");
		}	
	}

	/** setSignedpropertiesId
	 * @param id
	 * @throws PkiException
	 */
	public void setSignedpropertiesId(String id)throws PkiException {
		CheckUtil.check(id, "id is null");

		this.checkIsFree();
		byte[] bId = StringUtil.getBytesOrNull(id, "utf-8");

		int result = setSignedpropertiesId(this.hSignedInfo,bId);
		if(result != 1){
			throw new PkiException("setSignedpropertiesId error");
		}	
	}

	/** setSignedSignaturePropertiesId
	 * @param id
	 * @throws PkiException
	 */
	public void setSignedSignaturePropertiesId(String id)throws PkiException {
		CheckUtil.check(id, "id is null");
		this.checkIsFree();		
		byte[] bId = StringUtil.getBytesOrNull(id, "utf-8");
		int result = setSignedSignaturePropertiesId(this.hSignedInfo,bId);
		if(result != 1){
			throw new PkiException("setSignedSignaturePropertiesId error");
		}		
	}

	/**setSigningCertificateInfo
	 * @param hashAlgo
	 * @param include_cert_flag
	 * @throws PkiException
	 */
	public void setSigningCertificateInfo(int hashAlgo,int include_cert_flag)
																throws PkiException {
		this.checkIsFree();
		int result = setSigningCertificateInfo(this.hSignedInfo,hashAlgo,include_cert_flag);

		if(result != 1){
			throw new PkiException("setSigningCertificateInfo error");
		}		
	}

	/** setUseSigningTime
	 * @param useSigningTime
	 * @throws PkiException
	 */
	public void setUseSigningTime(boolean useSigningTime)throws PkiException {
		this.checkIsFree();
		int result = setUseSigningTime(this.hSignedInfo,useSigningTime);
		if(result != 1){
			throw new PkiException("setUseSigningTime error");
		}		
	}

	/**
	 * @param bId
	 * @param c14nalgoid
	 * @param bC14nparam
	 * @param signalgoid
	 * @param hRefs
	 * @return
	 * @throws PkiException
	 */
	private static native long init(byte[] bId, int c14nalgoid,
			byte[] bC14nparam, int signalgoid,long hRefs) throws PkiException;

	/**
	 * get id of signedinfo
	 * 
	 * @param hSignedInfo
	 * @return
	 * @throws PkiException
	 */
	private static native byte[] getId(long hSignedInfo) throws PkiException;

	/**
	 * get parameter of signacture
	 * 
	 * @param hSignedInfo
	 * @return
	 * @throws PkiException
	 */
	private static native byte[] getC14NParam(long hSignedInfo) throws PkiException;

	/**
	 * get canonicalization algorithm of signacture
	 * 
	 * @param hSignedInfo
	 * @return
	 * @throws PkiException
	 */
	private static native int getC14NMethon(long hSignedInfo) throws PkiException;

	/**
	 * get signAlgoId
	 * 
	 * @param hSignedInfo
	 * @return
	 * @throws PkiException
	 */
	private static native int getSignAlgoId(long hSignedInfo) throws PkiException;

	/**
	 * 
	 * 
	 * get reference list
	 * 
	 * @return
	 * @throws PkiException
	 */
	private static native long getReferenceList(long hSignedInfo) throws PkiException;

	/**
	 * 
	 * @param hSignedInfo
	 * @throws PkiException
	 */
	private static native void free(long hSignedInfo) throws PkiException;

	/**
	 * 
	 * @param hSignedInfo
	 * @return
	 * @throws PkiException
	 */
	private static native long dup(long hSignedInfo) throws PkiException;

	/**
	 * @param hSignedInfo
	 * @param include_cert_flag
	 * @return
	 * @throws PkiException
	 */
	private static native int setIncludeCertFlag(long hSignedInfo,int include_cert_flag) throws PkiException;
	
	/**
	 * @param hSignedInfo
	 * @param bId
	 * @return
	 * @throws PkiException
	 */
	private static native int setSignatureValueId(long hSignedInfo,byte[] bId)throws PkiException;
	
	/**
	* @param hSignedInfo
	* @param bId
	* @return
	* @throws PkiException
	*/
	private static native int setQualifyingPropertiesId(long hSignedInfo, byte[] bId)throws PkiException;

	/**
	 * @param hSignedInfo
	 * @return
	 * @throws PkiException
	 */
	private static native int setSignaturePolicyImplied(long hSignedInfo)throws PkiException;

	/** 
	 * @param hSignedInfo
	 * @param bCity
	 * @param bProvince
	 * @param bPostalCode
	 * @param bCountryName
	 * @return
	 * @throws PkiException
	 */
	private static native int setSignatureProductionPlace(long hSignedInfo, byte[] bCity,
	        byte[] bProvince, byte[] bPostalCode, byte[] bCountryName)throws PkiException;

	/** 
	 * @param hSignedInfo
	 * @param bId
	 * @return
	 * @throws PkiException
	 */
	private static native int setSignedpropertiesId(long hSignedInfo, byte[] bId)throws PkiException;

	/**
	 * @param hSignedInfo
	 * @param bId
	 * @return
	 * @throws PkiException
	 */
	private static native int setSignedSignaturePropertiesId(long hSignedInfo, byte[] bId)throws PkiException;

	/** 
	 * @param hSignedInfo
	 * @param hashAlgo
	 * @param include_cert_flag
	 * @return
	 * @throws PkiException
	 */
	private static native int setSigningCertificateInfo(long hSignedInfo,int hashAlgo,
			int include_cert_flag)throws PkiException;

	/** 
	 * @param hSignedInfo
	 * @param useSigningTime
	 * @return
	 * @throws PkiException
	 */
	private static native int setUseSigningTime(long hSignedInfo, boolean useSigningTime)throws PkiException;


	@Override
	public void free() {
		try {
			free(this.hSignedInfo);
		} catch (PkiException e) {
			e.printStackTrace();
		}
		// The handle is cleared even when native free throws, unlike in Transform and the list
		// classes.
		this.hSignedInfo = 0;

	}
}
