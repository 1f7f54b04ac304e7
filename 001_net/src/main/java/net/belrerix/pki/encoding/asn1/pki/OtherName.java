package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * 本类用于实现OtherName类型的特定名称项。
 * <p>ASN.1：SEQUENCE{type-id OBJECT IDENTIFIER,value [0] EXPLICIT ANY DEFINED BY type-id}</p>
 * 
 *
 */
public final class OtherName {
	/**
	 * Fields are type-id at index 0 and the tagged value at index 1; getType and getValue rely on
	 * this.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("OtherName"); 
	/**
	 * The value is wrapped in this registered [0] EXPLICIT tag, so callers pass the untagged inner
	 * value.
	 */
	private static final TaggedType valueType = (TaggedType)ASN1TypeManager.getInstance().get("OtherName.value"); 
	private Sequence name;
	
	/**
	 * 对象标识符1.3.6.1.4.1.311.20.2.3常用于UPN（User Principal Name，用户主体名称）的OID。
	 */
	public static final String UPN_OID="1.3.6.1.4.1.311.20.2.3";
	/**
	 * 对象标识符1.3.6.1.5.5.7.8.9常用于SmtpUTF8Mailbox的OID。
	 */
	public static final String SMTP_UTF8_MAILBOX_OID="1.3.6.1.5.5.7.8.9";
	
	/**
	 * 生成OtherName类型的特定名称项。
	 * @param typeId type-id，一般取值为对象标识符字符串。比如：1.3.6.1.4.1.311.20.2.3表示UPN。
	 * @param value 任意类型的ASN.1数据
	 * @throws PkiException ASN.1错误。
	 */
	public OtherName(String typeId,ASN1Object value) throws PkiException {
		name=new Sequence(type);
		// An invalid dotted OID string makes construction fail with PkiException.
		name.add(new ObjectIdentifier(typeId));
		name.add(new TaggedValue(valueType,value));
	}
	
	/**
	 * 通过给定的SEQUENCE值初始化本类对象。
	 * @param name 表示本类对象的SEQUENCE值。
	 * @throws PkiException 不能转换成本类对象。
	 */
	public OtherName(Sequence name) throws PkiException {
		// Matching the structure first lets getType and getValue cast by index.
		if(!type.match(name))
			throw new PkiException("not OtherName");
		this.name=name;
	}
	
	private OtherName(byte[] encoded) throws PkiException {
		this.name=(Sequence)ASN1Object.decode(encoded, type);
	}
	
	/**
	 * 将指定的ASN.1数据转换为本类对象。
	 * @param encoded 表示本类ASN.1数据的字节数组。
	 * @return 本类对象。
	 * @throws PkiException 不正确的ASN.1数据。
	 */
	public static OtherName decode(byte[] encoded) throws PkiException {
		return new OtherName(encoded);
	}
	
	/**
	 * 获取type-id所代表的对象标识符的字符串值。
	 * @return 返回type-id所代表的对象标识符的字符串。
	 */
	public String getType() {
		return ((ObjectIdentifier)name.get(0)).getString();
	}
	
	/**
	 * 获取value所代表的ASN.1数据。
	 * @return 返回value所代表的ASN.1数据。
	 */
	public ASN1Object getValue() {
		// Strips the explicit [0] tag and returns the inner value, the same object kind the
		// constructor accepted.
		return ((TaggedValue)name.get(1)).getInnerValue();
	}
	
	/**
	 * 获取本类的ASN.1数据。
	 * @return 返回一个Sequence对象，表示本类的ASN.1数据。
	 * @throws PkiException ASN.1错误。
	 */
	public Sequence getASN1Object() throws PkiException {
		return name;
	}
	
	/**
	 * 获取本类的ASN.1类型
	 * @return 返回本类的ASN.1类型。
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
}
