package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 电子印章头
 */
public final class Header {
	private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
	/**
	 * The type is resolved once from the shared registry; every constructor and decode below
	 * depends on it.
	 */
	private static final SequenceType type = (SequenceType) manager.get("SES_Header");
	
	private Sequence seq;

	/**
	 * Rejects any sequence that does not match SES_Header, so the typed getters below can cast by
	 * position.
	 */
	public Header(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not SES_Header");
		}
		this.seq = seq;
	}
	
	/**
	 * 解析编码
	 * @param data 编码
	 * @throws PkiException
	 */
	private Header(byte[] data) throws PkiException {
		seq = (Sequence) ASN1Object.decode(data, type);
	}
	
	/**
	 * 解析编码生成对象
	 * @param data 编码
	 * @return Header 对象
	 * @throws PkiException
	 */
	public static Header decode(byte[] data) throws PkiException {
		return new Header(data);
	}
	
	/**
	 * @param version 版本
	 * @param vid 保留
	 * @throws PkiException
	 */
	public Header(int version, String vid) throws PkiException {
		// Field order is fixed by SES_Header: id, version, vid.
		this.seq = new Sequence(type);
		// The id is always written as "ES", so isSEStamp holds for any header built here.
		this.seq.add(new IA5String("ES"));
		this.seq.add(new Integer(version));
		this.seq.add(new IA5String(vid));
	}
	/**
	 * @return id ("ES")
	 * @throws PkiException
	 */
	public String getId() throws PkiException {
		return ((IA5String)seq.get(0)).getString();
	}
	/**
	 * @return {@code true}-"ES"/{@code false}-其他
	 */
	public boolean isSEStamp() {
		try {
			return getId().equals("ES");
		} catch (PkiException e) {
			return false;
		}
	}
	
	/**
	 * @return  version
	 * @throws PkiException
	 */
	public int getVersion() throws PkiException {
		// Reads position 1 as an int; getVersionValue returns the same field unbounded.
		return ((Integer)seq.get(1)).getIntegerValue();
	}
	
	/**
	 * 顶层版本域(tag：INTEGER）
	 * @return 版本值
	 * @throws PkiException
	 */
	public BigInteger getVersionValue() throws PkiException {
		return ((Integer)seq.get(1)).getValue();
	}
	/**
	 * @return vid
	 * @throws PkiException
	 */
	public String getVid() throws PkiException {
		return ((IA5String)seq.get(2)).getString();
	}
	
	
	public Sequence getASN1Object() throws PkiException {
		return seq;
	}
	public static SequenceType getASN1Type() {
		return type;
	}
}
