package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;

/**
 * Identifies a certificate by its issuer name and serial number.
 */
public final class CertId {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("CRMFCertId");
	private Sequence seq;
	
	/**
	 * 从抽象语法对象构造
	 * @param seq Sequence对象
	 * @throws PkiException 无效Sequence对象
	 */
	public CertId(Sequence seq) throws PkiException {
		if(!type.match(seq)) {
			throw new PkiException("bad CertId");
		}
		this.seq = seq;
	}
	
	/**
	 * 构造对象
	 * @param issuer 证书颁发者
	 * @param serialNumber 证书序列号
	 * @throws PkiException 参数为空
	 */
	public CertId(GeneralName issuer, byte[] serialNumber) throws PkiException {
		if(issuer == null) {
			throw new PkiException("issuer is NULL");
		}
		if(serialNumber == null) {
			throw new PkiException("serialNumber is NULL");
		}
		seq = new Sequence(type);
		seq.add(issuer.getASN1Object());
		// The serial bytes are read as a big-endian two's-complement value: {0x00, 0x80} gives
		// 128, {0x80} gives -128. An empty array makes BigInteger throw NumberFormatException.
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(serialNumber)));
	}
	
	private CertId(byte[] data) throws PkiException {
		seq = (Sequence)ASN1Object.decode(data, type);
	}
	
	/**
	 * 解析
	 * @param data 编码数据
	 * @return CertId对象
	 * @throws PkiException 错误编码数据
	 */
	public static CertId decode(byte[] data) throws PkiException {
		return new CertId(data);
	}
	
	/**
	 * 获取证书颁发者
	 * @return GeneralName对象
	 * @throws PkiException 解析错误
	 */
	public GeneralName getIssuer() throws PkiException {
		ASN1Object obj = seq.get(0);
		// The issuer is expected as a tagged GeneralName value.
		return new GeneralName((TaggedValue)obj);
	}
	
	/**
	 * 获取证书序列号
	 * @return 证书序列号
	 */
	public byte[] getSerialNumber() throws PkiException {
		net.belrerix.pki.encoding.asn1.Integer obj = (net.belrerix.pki.encoding.asn1.Integer)seq.get(1);
		// Returns the encoded content of the INTEGER, not the array passed to the constructor.
		return obj.getContentEncode();
	}
	
	/**
	 * 获取抽象语法对象
	 * @return Sequence对象
	 * @throws PkiException 编码错误
	 */
	public Sequence getASN1Object() throws PkiException {
		return seq;
	}
	
	/**
	 * 获取Sequence类型解释器
	 * @return SequenceType对象
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
}
