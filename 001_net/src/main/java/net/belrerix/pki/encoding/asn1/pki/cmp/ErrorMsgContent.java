package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.tsp.PKIStatusInfo;
import net.belrerix.pki.encoding.asn1.pki.PKIFreeText;

/**
 * <p>此类实现CMP协议的ErrorMsgContent数据结构，定义如下</p>
 * <pre>
 * ErrorMsgContent ::= Sequence {
 *     pKIStatusInfo          PKIStatusInfo,
 *     errorCode              INTEGER             OPTIONAL,
 *     -- implementation-specific error codes
 *     errorDetails           PKIFreeText         OPTIONAL
 *     -- implementation-specific error details
 * }
 * </pre>
 */
public final class ErrorMsgContent {
	
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("ErrorMsgContent");
	private ASN1Data data;
	
	/**
	 * @ignore
	 */
	public ErrorMsgContent(Sequence obj) throws PkiException {
		if(!type.match(obj)) throw new PkiException("bad ErrorMsgContent");
		this.data = new ASN1Data("ErrorMsgContent", obj);
	}
	
	/**
	 * 创建一个新的ErrorMsgContent
	 * @param pKIStatusInfo PKIStatusInfo structure with status of PKIBody <b>not NULL</b>
	 * @param errorCode error codes for server-side processing errors, or Integer.MAX_VALUE
	 * @param errorDetails descriptive information about the problem, may <b>be NULL</b>
	 * @throws PkiException 遇到错误时抛出此异常
	 */
	public ErrorMsgContent(PKIStatusInfo pKIStatusInfo,
			int errorCode,
			PKIFreeText errorDetails) throws PkiException {
		// pKIStatusInfo is mandatory and always comes first in the sequence.
		if(pKIStatusInfo == null) throw new PkiException("pKIStatusInfo is NULL");
		Sequence seq = new Sequence(type);
		seq.add(pKIStatusInfo.getASN1Object());
		// Integer.MAX_VALUE means "no error code", so that exact value cannot be encoded. Every
		// other int, including 0 and negative values, is written.
		if(errorCode != Integer.MAX_VALUE) seq.add(new net.belrerix.pki.encoding.asn1.Integer(errorCode));
		// A null errorDetails leaves the optional field out.
		if(errorDetails != null) seq.add(errorDetails.getASN1Object());
		this.data = new ASN1Data("ErrorMsgContent", seq);
	}
	
	private ErrorMsgContent(byte[] data) throws PkiException {
		Sequence obj = (Sequence)ASN1Object.decode(data, type);
		this.data = new ASN1Data("ErrorMsgContent", obj);
	}
	
	public static ErrorMsgContent decode(byte[] data) throws PkiException {
		return new ErrorMsgContent(data);
	}
	
	public PKIStatusInfo getPKIStatusInfo() throws PkiException {
		ASN1Object obj = data.getValue("pKIStatusInfo");
		return new PKIStatusInfo((Sequence)obj);
	}
	
	/**
	 * 返回错误码
	 * @return 错误码的整数值，或Integer.MAX_VALUE，表示无错误码
	 * @throws PkiException 遇到错误时抛出此异常
	 */
	public int getErrorCode() throws PkiException {
		// An absent errorCode returns Integer.MAX_VALUE. A decoded field holding that same value
		// looks identical, so use hasErrorCode to tell the two cases apart.
		ASN1Object obj = data.getValue("errorCode");
		if(obj == null) return Integer.MAX_VALUE;
		return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
	}

	/** 判断是否存在errorCode
	 * @return true表示存在errorCode，false表示无errorCode
	 * @throws PkiException 遇到错误时抛出此异常
	 */
	public boolean hasErrorCode() throws PkiException {
		ASN1Object obj = data.getValue("errorCode");
		if(obj == null) return false;
		return true;
	}
	
	/**
	 * 返回错误的详细信息
	 * @return PkiFreeText对象，或null表示无错误详细信息
	 * @throws PkiException 遇到错误时抛出此异常
	 */
	public PKIFreeText getErrorDetails() throws PkiException {
		ASN1Object obj = data.getValue("errorDetails");
		if(obj == null) return null;
		// PKIFreeText is a SEQUENCE OF, which is why the field is read as a SequenceOf.
		return new PKIFreeText((SequenceOf)obj);
	}
	
	public Sequence getASN1Object() throws PkiException {
		return (Sequence)data.getValue();
	}

	public static SequenceType getASN1Type() {
		return type;
	}

}
