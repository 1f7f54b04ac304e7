/*
 * Builds and reads an ECC-CMS-SharedInfo Sequence made of a key-wrap algorithm identifier, an
 * optional user keying material and supplementary public info. The last two are each stored as
 * octet strings inside a TaggedValue. The Sequence lives in an ASN1Data under the type name, and
 * the getters fetch fields by path. buildSharedInfo is the route from key-agreement parameters. It
 * takes the key-wrap algorithm from the key-encryption algorithm's parameters, extracts the added
 * UKM for some algorithms, asks KeyAgreeRecipientInfo for the KEK bit length and passes all three
 * to the int constructor. That constructor encodes the length as four big-endian bytes.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/** ECC-CMS-SharedInfo结构 */
public final class ECCCMSSharedInfo {

	private static final SequenceType type;

	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get(
				"ECC-CMS-SharedInfo");
	}

	/**
	 * Holds the whole structure and is set by every constructor.
	 */
	private ASN1Data data;

	/**
	 * 通过内部结构构造共享信息
	 * 
	 * @param seq
	 * @throws PkiException
	 */

	public ECCCMSSharedInfo(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not ECCCMSSharedInfo");
		}
		data = new ASN1Data("ECC-CMS-SharedInfo", seq);
	}

	/**
	 * 构造方法，指定3个参数，构造ECC-CMS-SharedInfo实例
	 * 
	 * @param keyInfo
	 *            密钥信息算法标识
	 * @param entityUInfo
	 *            user key material，可为null
	 * @param suppPubInfo
	 *            补充公共信息
	 * @throws PkiException
	 */
	public ECCCMSSharedInfo(AlgorithmIdentifier keyInfo, byte[] entityUInfo,
			byte[] suppPubInfo) throws PkiException {

		// entityUInfo may be null and is then left out; suppPubInfo is stored as given, with no
		// length check.
		if (keyInfo == null) {
			throw new PkiException("keyInfo is NULL");
		}
		if (suppPubInfo == null) {
			throw new PkiException("suppPubInfo is NULL");
		}

		Sequence seq = new Sequence(type);
		seq.add(keyInfo.getASN1Object());
		// The optional element goes between keyInfo and suppPubInfo, so later positions shift by
		// one with its presence; the getters look fields up by name, which works either way.
		if (entityUInfo != null) {
			seq.add(new TaggedValue(128, 0, false,
					new OctetString(entityUInfo)));
		}
		seq.add(new TaggedValue(128, 2, false, new OctetString(
				suppPubInfo)));

		data = new ASN1Data("ECC-CMS-SharedInfo", seq);
	}

	/**
	 * 构造方法，指定3个参数，构造ECC-CMS-SharedInfo实例
	 * 
	 * @param keywrapAlgo
	 *            密钥加密算法标识
	 * @param ukm
	 *            user key material，可为null
	 * @param kekLengthBits
	 *            密钥加密密钥的bit位长度
	 * @throws PkiException
	 */
	public ECCCMSSharedInfo(AlgorithmIdentifier keywrapAlgo, byte[] ukm,
			int kekLengthBits) throws PkiException {

		// The bit length must be positive, which also keeps the remainders in toBigEnding
		// non-negative.
		if (kekLengthBits <= 0) {
			throw new PkiException("kekLengthBits<=0");
		}
		if (keywrapAlgo == null) {
			throw new PkiException("keyInfo is NULL");
		}

		// ECC-CMS-SharedInfo
		Sequence seq = new Sequence(type);

		// keywrapAlgo(keyInfo)
		seq.add(keywrapAlgo.getASN1Object());
		// entityUInfo -可选
		if (ukm != null) {
			seq.add(new TaggedValue(128, 0, false,
					new OctetString(ukm)));
		}
		// suppPubInfo
		seq.add(new TaggedValue(128, 2, false, new OctetString(
				toBigEnding(kekLengthBits))));

		data = new ASN1Data("ECC-CMS-SharedInfo", seq);
	}

	/**
	 * 根据密钥加密算法标识及用户密钥材料构造共享信息
	 * 
	 * @param keyEncryptionAlgorithm
	 *            密钥加密算法标识，其参数为密钥包装算法标识
	 * @param ukm
	 *            用户密钥材料
	 * @throws PkiException
	 */
	public static ECCCMSSharedInfo buildSharedInfo(
			AlgorithmIdentifier keyEncryptionAlgorithm, byte[] ukm)
			throws PkiException {

		// The parameters of the key-encryption algorithm must themselves be an
		// AlgorithmIdentifier, namely the key-wrap algorithm, and they are re-read with that type.
		ASN1Object tmpObject = keyEncryptionAlgorithm.getParam();
		if (tmpObject == null) {
			throw new PkiException("keyEncryptionAlgorithm no param");
		}

		// 解析keyWrapAlgo(keyEncryptionAlgorithm/param)，即ECC-CMS-SharedInfo(keyInfo)
		AlgorithmIdentifier keywrapAlgo = new AlgorithmIdentifier(
				(Sequence) tmpObject.to(AlgorithmIdentifier.getASN1Type()));

		String obj = keyEncryptionAlgorithm.getOid();
		// MQV类算法时从MQVuserKeyingMaterial中取出addedukm
		if (ukm != null) {
			// For the five listed key-encryption OIDs the supplied ukm is an encoded
			// MQVuserKeyingMaterial, and only its added UKM goes into the shared info. For any
			// other OID ukm is used unchanged, and a null ukm leaves entityUInfo absent.
			if (obj.equals("1.3.133.16.840.63.0.16")
					|| obj.equals("1.3.132.1.15.0")
					|| obj.equals("1.3.132.1.15.1")
					|| obj.equals("1.3.132.1.15.2")
					|| obj.equals("1.3.132.1.15.3")) {
				MQVuserKeyingMaterial mukm = MQVuserKeyingMaterial
						.decode(ukm);
				ukm = mukm.getAddedukm();
			}
		}

		obj = keywrapAlgo.getOid();
		// 获取KEK的位长度
		int kekLength = KeyAgreeRecipientInfo.getKekBits(keywrapAlgo);

		// 构造 ECC-CMS-SharedInfo
		return new ECCCMSSharedInfo(keywrapAlgo, ukm, kekLength);
	}

	/**
	 * 将int转成大端序的4字节byte[]
	 * 
	 * @param kekLengthBits
	 *            密钥加密算法的密钥bits位长度
	 * @return
	 * @throws PkiException
	 */
	private byte[] toBigEnding(int kekLengthBits) throws PkiException {

		// Splits the int into four bytes with the low byte in b[3], and each branch stores the
		// remainder's low 8 bits as a signed byte. For example, 128 gives remainder 128, stored as
		// (byte)(128-256) = -128, that is 0x80; the later shifts leave 0, so the result is 00 00
		// 00 80. Likewise, 256 gives 00 00 01 00.
		int value = kekLengthBits;

		byte[] b = new byte[4];

		int temp = value % 0x100;
		if (temp < 0x80) {
			b[3] = (byte) temp;
		} else {
			b[3] = (byte) (temp - 0x100);
		}

		// The unsigned shift brings the next byte down; with a positive input no sign bits come
		// in.
		value = value >>> 8;
		temp = value % 0x100;
		if (temp < 0x80) {
			b[2] = (byte) temp;
		} else {
			b[2] = (byte) (temp - 0x100);
		}

		value = value >>> 8;
		temp = value % 0x100;
		if (temp < 0x80) {
			b[1] = (byte) temp;
		} else {
			b[1] = (byte) (temp - 0x100);
		}

		value = value >>> 8;
		temp = value % 0x100;
		if (temp < 0x80) {
			b[0] = (byte) temp;
		} else {
			b[0] = (byte) (temp - 0x100);
		}

		return b;
	}

	/**
	 * 从DER编码中获取ECCCMSSharedInfo
	 * 
	 * @param der
	 *            DER编码
	 * @throws PkiException
	 */
	private ECCCMSSharedInfo(byte[] der) throws PkiException {
		// This path has no separate type.match; decoding against type is its only check.
		Sequence seq = (Sequence) ASN1Object.decode(der, type);
		data = new ASN1Data("ECC-CMS-SharedInfo", seq);

	}

	public static ECCCMSSharedInfo decode(byte[] der) throws PkiException {
		return new ECCCMSSharedInfo(der);
	}

	/**
	 * 获取密钥信息算法标识（keyInfo）
	 * 
	 * @return 密钥信息算法标识
	 * @throws PkiException
	 */
	public AlgorithmIdentifier getKeyInfo() throws PkiException {
		// keyInfo is a required field, so it is cast without a null check.
		ASN1Object obj = data.getValue("keyInfo");
		return new AlgorithmIdentifier((Sequence) obj);
	}

	/**
	 * 获取entityUInfo
	 * 
	 * @return 用户密钥材料-UKM，不存在时为null
	 * @throws PkiException
	 */
	public byte[] getEntityUInfo() throws PkiException {
		// Returns null when the optional tagged element is absent.
		ASN1Object obj = data.getValue("entityUInfo.value");
		if (obj == null)
			return null;
		return ((OctetString) obj).getValue();
	}

	/**
	 * 获取suppPubInfo
	 * 
	 * @return 补充公共信息，不存在时为null
	 * @throws PkiException
	 */
	public byte[] getSuppPubInfo() throws PkiException {
		ASN1Object obj = data.getValue("suppPubInfo.value");
		if (obj == null)
			return null;
		return ((OctetString) obj).getValue();
	}

	/**
	 * 获取 ECCCMSSharedInfo 自身的ASN.1对象
	 * 
	 * @return ECCCMSSharedInfo 自身的ASN.1对象
	 * @throws PkiException
	 */
	public ASN1Object getASN1Object() throws PkiException {
		return data.getValue();
	}

	/**
	 * 获取 ECCCMSSharedInfo 的Sequence类型
	 * 
	 * @return ECCCMSSharedInfo 的Sequence类型
	 */
	public static SequenceType getASN1Type() {
		return type;
	}

}
