/*
 * Wraps a Sequence whose first element is an object identifier and whose optional second element
 * is any ASN.1 value. Instances come from a Sequence checked against the registered type, from DER
 * bytes, or from a dotted OID string plus a value. The getters read positions 0 and 1 directly,
 * with Sequence size telling whether a value is present.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * <p>此类实现CMP协议的InfoTypeAndValue数据结构，定义如下</p>
 * <pre>
 * InfoTypeAndValue ::= SEQUENCE {
 *     infoType      OBJECT IDENTIFIER,
 *     infoValue     ANY DEFINED BY infoType  OPTIONAL
 * }
 * </pre>
 */
public final class InfoTypeAndValue {
	
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("InfoTypeAndValue");
	private Sequence seq;
	
	/**
	 * @ignore
	 */
	public InfoTypeAndValue(Sequence obj) throws PkiException {
		if(!type.match(obj)) throw new PkiException("not InfoTypeAndValue");
		this.seq = obj;
	}
	
	private InfoTypeAndValue(byte[] data) throws PkiException {
		seq = (Sequence)ASN1Object.decode(data, type);
	}
	
	public static InfoTypeAndValue decode(byte[] data) throws PkiException {
		return new InfoTypeAndValue(data);
	}

	public InfoTypeAndValue(String oid, ASN1Object value) throws PkiException {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(oid));
		// A null value leaves a one-element Sequence, for which getInfoValue returns null.
		if(value != null) seq.add(value);
	}
	
	/**
	 * 获取InfoType的OID代码
	 * @return 字符串形式的DOT-OID代码
	 */
	public String getInfoType() {
		// Element 0 is cast to ObjectIdentifier and returned in dotted string form.
		return ((ObjectIdentifier)seq.get(0)).getString();
	}
	
	/**
	 * 获取InfoValue对象
	 * @return ASN1Object或其子类，或null
	 */
	public ASN1Object getInfoValue() {
		// Size 1 means infoValue is absent.
		if(seq.size() == 1) return null;
		return seq.get(1);
	}

	public ASN1Object getASN1Object() throws PkiException {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}

}
