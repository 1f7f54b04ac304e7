/*
 * Holds a content-type OID plus optional content, as a Sequence of one or two elements whose
 * second element is a TaggedValue. The content is either raw bytes in an OctetString or any ASN.1
 * object placed directly in the tag, and the constructors pick the form. Readers first test the
 * size, where one element means no content. getContentObject and getTbs then turn either form into
 * a typed object or into the bytes to process, so callers need not know which form was stored.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.Unknown;

/** 封装内容 */
public final class EncapsulatedContentInfo {
	private static final SequenceType type;
	private Sequence seq;
	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get(
				"EncapsulatedContentInfo");
	}

	/**
	 * 通过内部结构构造封装内容
	 * 
	 * @param seq
	 *            内部结构
	 * @throws PkiException
	 */
	public EncapsulatedContentInfo(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not EncapsulatedContentInfo");
		}
		this.seq = seq;
	}

	private EncapsulatedContentInfo(byte[] der) throws PkiException {
		this.seq = (Sequence)ASN1Object.decode(der, type);
	}

	public static EncapsulatedContentInfo decode(byte[] der) throws PkiException {
		return new EncapsulatedContentInfo(der);
	}

	

	/**
	 * 构造封装的二进制数据内容
	 * 
	 * @param eContentType
	 *            内容类型OID
	 * @param eContent
	 *            二进制数据内容
	 * @throws PkiException
	 */
	public EncapsulatedContentInfo(String eContentType, byte[] eContent) throws PkiException {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(eContentType));
		// Bytes are wrapped in an OctetString, which isEncapsulatedContentInfo and getTbs
		// recognise as the binary form.
		seq.add(new TaggedValue(128, 0, false, new OctetString(eContent)));
	}

	/**
	 * 构造封装的对象内容
	 * 
	 * @param eContentType
	 *            内容类型OID
	 * @param content
	 *            对象内容
	 * @throws PkiException
	 */
	public EncapsulatedContentInfo(String eContentType, ASN1Object content) throws PkiException {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(eContentType));
		// The object sits in the tag as it is, so getTbs later derives its bytes from the object's
		// own type.
		seq.add(new TaggedValue(128, 0, false, content));
	}
	
	/**
	 * 构造不含内容的封装的对象
	 * 
	 * @param eContentType
	 *            内容类型OID
	 * @throws PkiException
	 */
	public EncapsulatedContentInfo(String eContentType) throws PkiException {
		// With only the OID, size() is 1, which every reader treats as no content.
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(eContentType));
	}

	/**
	 * 获取原始内容类型
	 * 
	 * @return 原始内容类型
	 * @throws PkiException
	 */
	public String getContentType() throws PkiException {	
		return ((ObjectIdentifier) seq.get(0)).getString();
	}

	/**
	 * 判断原始内容存在性
	 * 
	 * @return 原始内容存在性
	 */
	public boolean hasContent() {
		if (seq.size() == 1)
			return false;
		return true;
	}

	/**
	 * 判断是否为二进制格式原始内容
	 * 
	 * @return 是否为二进制格式原始内容
	 */
	public boolean isEncapsulatedContentInfo() {
		// Absent content counts as the binary form; otherwise the tag's inner value decides.
		if (seq.size() == 1)
			return true;
		TaggedValue tag = (TaggedValue) seq.get(1);
		return tag.getInnerValue() instanceof OctetString;
	}

	/**
	 * 获取原始内容
	 * 
	 * @return 原始内容
	 * @throws PkiException
	 */
	public ASN1Object getContent() throws PkiException {
		if (seq.size() == 1)
			return null;
		TaggedValue tag = (TaggedValue) seq.get(1);
		return tag.getInnerValue();
	}

	/**
	 * 获取原始内容对象
	 * 
	 * @param type
	 *            内容对象类型
	 * @return 原始内容对象
	 * @throws PkiException
	 */
	public ASN1Object getContentObject(ASN1Type type) throws PkiException {
		ASN1Object content = getContent();
		if (content == null)
			return null;
		// Binary content is decoded from its bytes with the requested type, unless that type is
		// itself an octet-string type, in which case the OctetString is returned unchanged. Object
		// content is converted with to(type).
		if (content instanceof OctetString) {			
			if (type instanceof OctetStringType) {
				return content;
			} else {
				byte[] tbs = ((OctetString) content).getValue();
				return ASN1Object.decode(tbs, type);
			}
		}
		return content.to(type);
	}
	
	/**
	 * 获取原始内容的待处理数据
	 * 
	 * @return 二进制内容的值或对象内容的内容编码，无内容时为null
	 * @throws PkiException
	 */
	public byte[] getTbs() throws PkiException {
		ASN1Object content = getContent();
		if (content == null)
			return null;
		// Returns the raw bytes for binary content, the stored encoding for an Unknown, and
		// otherwise the content encoding from the object's own ASN.1 type. The second if follows a
		// return, so it behaves as an else-if.
		if (content instanceof OctetString) {			
			return ((OctetString) content).getValue();
		} if (content instanceof Unknown) {
			return ((Unknown)content).getEncode();
		} else {
			return content.getASN1Type().encodeContent(content);
		}
	}

	/**
	 * 获取内部ASN.1结构
	 * 
	 * @return 内部ASN.1结构
	 */
	public Sequence getASN1Object() {
		return seq;
	}

	/**
	 * 获取EncapsulatedContentInfo的Sequence类型
	 * 
	 * @return EncapsulatedContentInfo的Sequence类型
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
}
