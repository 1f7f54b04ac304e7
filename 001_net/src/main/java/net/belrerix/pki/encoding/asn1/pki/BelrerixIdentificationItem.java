package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 	身份标识项
 */
public final class BelrerixIdentificationItem {
	/**
	 * These fields copy what seq holds; seq is what gets encoded.
	 */
	private int type;
	private int encode;
	private byte[] value;
	
	private static final SequenceType seqType =
		(SequenceType)ASN1TypeManager.getInstance().get("BelrerixIdentificationItem");
	private Sequence seq;
	/**
	 * 构造函数，创建一NetcaIdentificationItem对象
	 * @param type   主体的类型
	 * @param encode 主体的编码方式
	 * @param value   主体的具体描述
	 * @throws PkiException 异常
	 */
	public BelrerixIdentificationItem(int type,int encode,byte[] value) throws PkiException {
		this.type = type;
		this.encode = encode;
		this.value = value;
		// The element order type, encode, value must match the BelrerixIdentificationItem type. The
		// Sequence constructor reads them by position 0, 1 and 2.
		seq = new Sequence(seqType);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(type));
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(encode));
		seq.add(new OctetString(value));
	}
	
	/**
	 * 构造函数，创建一NetcaIdentificationItem对象
	 * @param seq  Sequence对象
	 * @throws PkiException 异常
	 */
	public BelrerixIdentificationItem(Sequence seq) throws PkiException {
		// The structure is checked first, so the positional casts below cannot meet a wrong
		// element type.
		if(!seqType.match(seq))
			throw new PkiException("not BelrerixIdentificationItem");
		this.type = ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getIntegerValue();
		this.encode = ((net.belrerix.pki.encoding.asn1.Integer)seq.get(1)).getIntegerValue();
		this.value = ((OctetString)seq.get(2)).getValue();
		this.seq = seq;
	}
	
	/**
	 * 解码
	 * @param data    二进制数据
	 * @return       BelrerixIdentificationItem对象
	 * @throws PkiException 异常
	 */
	public static BelrerixIdentificationItem decode(byte[] data) throws PkiException {
		// Throws PkiException when data does not decode as this type. The constructor checks the
		// structure again.
		Sequence seq = (Sequence)ASN1Object.decode(data, seqType);
		return new BelrerixIdentificationItem(seq);
	}
	
	/**
	 * 得到type的值
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * 得到encode的值
	 */
	public int getEncode() {
		return encode;
	}
	
	/**
	 * 得到value的值
	 */
	public byte[] getValue() {
		// Returns the field itself; with the first constructor it is the caller's own array.
		return value;
	}

	/**
	 * 得到ASN1Object对象
	 * @return ASN1Object对象
	 */
	public ASN1Object getASN1Object() {
		return seq;
	}
	
	/**
	 * 得到NetcaIdentificationItem的ASN1类型对象
	 * @return ASN1类型对象
	 */
	public static SequenceType getASN1Type(){
		return seqType;
	}

}
