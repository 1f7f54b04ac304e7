/*
 * Represents one revoked-certificate entry as an ASN.1 Sequence of the "CRLEntry" type: serial
 * number, revocation time and optional extensions, in that order. The entry is either wrapped
 * around an existing Sequence after a type check, decoded from DER, or built from parts. The
 * getters read positions 0, 1 and 2 of that Sequence.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

/** 废除证书条目*/
public final class CRLEntry{
	private static final SequenceType type;
	private Sequence entry;
	static{
		type = (SequenceType)ASN1TypeManager.getInstance().get("CRLEntry");
	}
	
	public CRLEntry(Sequence crlEntry) throws PkiException{
		if (type.match(crlEntry) == false){
			throw new PkiException("bad crl entry");
		}
		entry = crlEntry;
	}
	
	/**生成废除证书条目对象
	 * @param serialNumber 证书序列号
	 * @param revocationDate 废除时间
	 * @param extensions 证书废除条目的扩展，可以为null
	 * @throws PkiException
	 */
	public CRLEntry(byte[] serialNumber,Date revocationDate,Extensions extensions) throws PkiException{
		entry  = new Sequence(type);
		// BigInteger reads the bytes as big-endian two's complement, so a first byte of 0x80 or
		// more gives a negative serial unless a 0x00 byte leads. An empty array throws
		// NumberFormatException.
		entry.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(serialNumber)));
		entry.add(new Time(revocationDate).getASN1Object());
		if (extensions != null) {
			entry.add(extensions.getASN1Object());
		}
	}
	
	private CRLEntry(byte[] encode) throws PkiException{
		entry = (Sequence)ASN1Object.decode(encode, type);
	}
	
	/**生成废除证书条目对象
	 * @param encode 二进制编码
	 * @return 废除证书条目
	 * @throws PkiException
	 */
	public static CRLEntry decode(byte []encode) throws PkiException{
		return new CRLEntry(encode);
	}
	
	/**获取证书序列号*/
	public byte[] getSerialNumber() throws PkiException{
		// Returns the INTEGER's content bytes rather than a numeric value, so callers compare
		// serials as encoded byte arrays.
		return ((net.belrerix.pki.encoding.asn1.Integer)entry.get(0)).getContentEncode();
	}
	
	/**获取废除时间*/
	public Date getRevocationDate() throws PkiException{
		return new Time(entry.get(1)).getTime();
	}
	
	/**获取扩展列表，若不存在返回null*/
	public Extensions getExtensions() throws PkiException{
		// The null check covers entries that have no third element, which the three-argument
		// constructor produces when extensions is null.
		ASN1Object obj = entry.get(2);
		if (obj == null){
			return null;
		} else {
			return new Extensions((SequenceOf)obj);
		}
	}
	
	public Sequence getASN1Object() throws PkiException{
		return entry;
	}
	
	/**获取该CRLEntry类型*/
	public static SequenceType getASN1Type(){
		return type;
	}
}
