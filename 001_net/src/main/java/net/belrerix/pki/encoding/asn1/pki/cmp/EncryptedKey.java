/*
 * Holds one branch of a two-way choice: either the Sequence of an EncryptedValue, or an
 * EnvelopedData wrapped in tag 0. The branch is not stored separately. It is read only from the
 * class of the held value: a TaggedValue means enveloped data, and anything else means an
 * encrypted value. getType and both getters apply this same test, so asking for the branch that is
 * not held returns null instead of throwing.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedData;

/**
 * <p>此类实现CMP协议的EncryptedKey数据结构，定义如下</p>
 * <pre>
 * EncryptedKey ::= CHOICE {
 *     encryptedValue       EncryptedValue,        -- deprecated
 *     envelopedData [0]    IMPLICIT EnvelopedData }
 * </pre>
 */
public final class EncryptedKey {
	
	private static final ChoiceType type = (ChoiceType)ASN1TypeManager.getInstance().get("EncryptedKey");
	private ASN1Object value;
	
	/**
	 * @ignore
	 */
	public EncryptedKey(ASN1Object obj) throws PkiException {
		// The value is accepted only if it matches one of the choice alternatives; it is kept by
		// reference.
		if(!type.match(obj)) throw new PkiException("not EncryptedKey");
		value = obj;
	}
	
	/**
	 * 创建一个EnvelopedData类型的EncryptedKey
	 * @param p7 EnvelopedData类
	 * @throws PkiException 遇到错误时抛出此异常
	 */
	public EncryptedKey(EnvelopedData p7) throws PkiException {
		// Wrapping in tag 0 produces the TaggedValue that later selects ENVELOPED_DATA_TYPE.
		value = new TaggedValue(128, 0, true, p7.getASN1Object());
	}
	
	/**
	 * 创建一个EncryptedValue类型的EncryptedKey
	 * @param encryptedValue EncryptedValue类对象
	 * @throws PkiException 遇到错误时抛出此异常
	 */
	public EncryptedKey(EncryptedValue encryptedValue) throws PkiException {
		// Stored untagged, so getType reports ENCRYPTED_VALUE_TYPE for it.
		this.value = encryptedValue.getASN1Object();
	}
	
	private EncryptedKey(byte[] data) throws PkiException {
		value = ASN1Object.decode(data, type);
	}
	
	public static EncryptedKey decode(byte[] data) throws PkiException {
		return new EncryptedKey(data);
	}
	
	/**
	 * 枚举，EncryptedKey的类型
	 */
	public static final int ENCRYPTED_VALUE_TYPE = 1;
	public static final int ENVELOPED_DATA_TYPE = 2;
	
	public int getType() {
		if(value instanceof TaggedValue) return ENVELOPED_DATA_TYPE;
		return ENCRYPTED_VALUE_TYPE;
	}

	public EnvelopedData getEnvelopedData() throws PkiException {
		if(!(value instanceof TaggedValue)) return null;
		// Unwraps the tag and casts the inner value to the Sequence that EnvelopedData expects.
		return new EnvelopedData((Sequence)((TaggedValue)value).getInnerValue());
	}
	
	public EncryptedValue getEncryptedValue() throws PkiException {
		if(value instanceof TaggedValue) return null;
		// Any untagged value is assumed to be the EncryptedValue Sequence.
		return new EncryptedValue((Sequence)value);
	}
	
	public ASN1Object getASN1Object() {
		return value;
	}

	public static ChoiceType getASN1Type() {
		return type;
	}

}
