/*
 * Wraps a CMS DigestedData as an ASN.1 Sequence. It can be read from a bare DigestedData encoding
 * or from one wrapped in a ContentInfo, or built from its four parts. Every constructor ends with
 * seq holding the bare DigestedData body, so the getters read fixed positions 0 to 3 whatever the
 * input form; isContentInfo only records which form came in. encode and getContentInfo rebuild the
 * ContentInfo wrapper on demand around that same seq. The two ASN.1 types are fetched once from
 * ASN1TypeManager in the static block.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/** CMS DigestedData结构 */
public final class DigestedData {
	/**
	 * Schema of the bare DigestedData body, used to match, decode and build seq.
	 */
	private static final SequenceType type;
	/**
	 * Schema of the ContentInfo wrapper, tried before type so that a wrapped input is unwrapped.
	 */
	private static final InstanceOfType contentInfoType;
	/**
	 * Always the unwrapped body, never the ContentInfo around it.
	 */
	private Sequence seq;
	private boolean isContentInfo;

	public DigestedData(Sequence seqObject) throws PkiException {
		// A Sequence matching neither schema is rejected. Element 0 of a ContentInfo is its
		// content-type OID, and it must equal the value of OID before the inner value is kept.
		if (contentInfoType.match(seqObject)) {
			String contentOid = ((ObjectIdentifier) seqObject.get(0))
					.getString();
			if (!contentOid.equals("1.2.840.113549.1.7.5")) {
				throw new PkiException("not DigestedData");
			}
			this.seq = (Sequence) seqObject.get("value");
			isContentInfo = true;
		} else {
			if (!type.match(seqObject)) {
				throw new PkiException("bad DigestedData");
			}
			this.isContentInfo = false;
			this.seq = seqObject;
		}
	}

	/**
	 * 通过DigestedData的ASN.1编码构造对象
	 * 
	 * @param der
	 *            DigestedData的ASN.1编码
	 * @throws PkiException
	 */
	public DigestedData(byte[] der) throws PkiException {
		// Decodes the whole array; see init for the checks.
		this(der, 0, der.length);
	}

	/**
	 * 通过DigestedData的ASN.1编码构造对象
	 * 
	 * @param der
	 *            输入的ASN.1编码缓冲区
	 * @param offset
	 *            编码在输入编码缓冲区中的偏移
	 * @param len
	 *            编码的长度
	 * @throws PkiException
	 */
	public DigestedData(byte[] der, int offset, int len) throws PkiException {
		init(der, offset, len);
	}

	private void init(byte[] der, int offset, int len) throws PkiException {
		// Rejects a zero or negative len and a range running past the array. For example,
		// der.length 10, offset 4 and len 7 give 11 > 10, which throws.
		if (der == null || offset < 0 || len <= 0) {
			throw new PkiException("bad input param");
		}

		if (offset + len > der.length) {
			throw new PkiException("bad input param");
		}

		// 尝试当做ContentInfo解码
		ASN1Object ci = decodeContentInfo(der,offset,len);
		// A null from decodeContentInfo means the bytes are not a ContentInfo, so they are retried
		// as a bare DigestedData. A ContentInfo with another content type is an error, not a
		// fallback.
		if (ci != null) {
			String contentOid = ((ObjectIdentifier) ((Sequence) ci).get(0))
			.getString();
			if (!contentOid.equals("1.2.840.113549.1.7.5")) {
				throw new PkiException("not DigestedData");
			}
			this.seq = (Sequence) ((Sequence)ci).get("value");
			isContentInfo = true;
		} else {
			// 当做原始内容解码
			ci = ASN1Object.decode(der, offset, len, type);
			if (ci == null) {
				throw new PkiException("bad  DigestedData encode");
			}
			this.seq = (Sequence)ci;
			isContentInfo = false;
		}		

	}

	/**
	 * Turns the decode failure into null so that init can try the bare form instead of failing on
	 * the first attempt.
	 */
	private Sequence decodeContentInfo(byte[] der, int offset, int len) {
		try {
			ASN1Object obj = ASN1Object.decode(der, offset, len, contentInfoType);
			return (Sequence)obj;
		} catch(PkiException ex) {
			return null;
		}
	}

	/**
	 * 从ASN.1编码中构造一个DigestedData对象
	 * 
	 * @param der
	 *            待解析的ASN.1编码
	 * @return 解析得到的DigestedData对象
	 * @throws PkiException
	 */
	public static DigestedData decode(byte[] der) throws PkiException {
		return new DigestedData(der);
	}

	/**
	 * 创建一个CMS的DigestedData对象
	 * 
	 * @param version
	 *            版本
	 * @param digestAlgorithm
	 *            摘要算法标识
	 * @param content
	 *            封装后的内容
	 * @param digest
	 *            摘要值
	 * @throws PkiException
	 */
	public DigestedData(int version, AlgorithmIdentifier digestAlgorithm,
			EncapsulatedContentInfo content, byte[] digest) throws PkiException {
		// The version is stored as given without a check; the three object arguments must be
		// non-null.
		if (digestAlgorithm == null) {
			throw new PkiException("digestAlgorithm is null");
		}
		if (content == null) {
			throw new PkiException("encapContentInfo is null");
		}
		if (digest == null) {
			throw new PkiException("digest is null");
		}
		// The order of the adds fixes the positions the getters read: 0 version, 1 algorithm, 2
		// encapsulated content, 3 digest.
		Sequence digestSeq = new Sequence(type);
		digestSeq.add(new net.belrerix.pki.encoding.asn1.Integer(version)); // 将版本添加进去					

		// 将摘要算法标识添加进去
		digestSeq.add(digestAlgorithm.getASN1Object());

		// 添加封装的内容
		digestSeq.add(content.getASN1Object());

		// 将摘要值添加进去
		digestSeq.add(new OctetString(digest));
		this.isContentInfo = false;
		this.seq = digestSeq;
	}

	/**
	 * 获取DigestedData的版本号
	 * 
	 * @return 版本号
	 * @throws PkiException
	 */
	public int getVersion() throws PkiException {
		// A missing element is reported as a PkiException; an element of the wrong kind at this
		// position fails the cast instead.
		ASN1Object obj = seq.get(0);
		if (obj == null) {
			throw new PkiException("get version fail");
		}
		return ((net.belrerix.pki.encoding.asn1.Integer) obj).getIntegerValue();
	}

	/**
	 * 获取DigestedData的摘要算法标识
	 * 
	 * @return 摘要算法标识
	 * @throws PkiException
	 */
	public AlgorithmIdentifier getDigestAlgorithm() throws PkiException {
		ASN1Object obj = seq.get(1);
		if (obj == null) {
			throw new PkiException("get digestAlgorithm fail");
		}
		return new AlgorithmIdentifier((Sequence) obj);
	}

	/**
	 * 获取DigestedData的封装的原始内容
	 * 
	 * @return 封装的原始内容
	 * @throws PkiException
	 */
	public EncapsulatedContentInfo getEncapContentInfo() throws PkiException {
		ASN1Object obj = seq.get(2);
		if (obj == null) {
			throw new PkiException("get encapContentInfo fail");
		}
		return new EncapsulatedContentInfo((Sequence) obj);
	}

	/**
	 * 获取摘要值
	 * 
	 * @return 摘要值
	 * @throws PkiException
	 */
	public byte[] getDigest() throws PkiException {
		ASN1Object obj = seq.get(3);
		if (obj == null) {
			throw new PkiException("get digest fail");
		}
		return ((OctetString) obj).getValue();
	}

	/**
	 * 获取DigestedData的ASN.1对象
	 * 
	 * @return DigestedData的ASN.1对象
	 * @throws PkiException
	 */
	public Sequence getASN1Object() throws PkiException {
		return seq;
	}

	/**
	 * 判断是否为ContentInfo格式的DigestedData
	 * 
	 * @return 是否为ContentInfo格式的DigestedData
	 */
	public boolean isContentInfo() {
		return isContentInfo;
	}

	/**
	 * 将该DigestedData按照要求的格式编码输出
	 * 
	 * @param isCI
	 *            true：按ContentInfo的格式编码；false：按原编码格式
	 * @return 编码后的DigestedData
	 * @throws PkiException
	 */
	public byte[] encode(boolean isCI) throws PkiException {
		// isCI chooses the output form independently of how the object was read, so false gives
		// the bare body even when a ContentInfo was decoded.
		if (isCI) {
			return getContentInfo().encode(); // 按ContentInfo的格式编码
		} else {
			return seq.encode();
		}
	}

	/**
	 * 获取DigestedData的ContentInfo对象
	 * 
	 * @return DigestedData的ContentInfo对象
	 * @throws PkiException
	 */
	public Sequence getContentInfo() throws PkiException {
		// Builds a fresh wrapper on each call around the shared seq, with the OID first and the
		// body inside a TaggedValue, which is the form the constructors unwrap through
		// get("value").
		Sequence contentInfo = new Sequence(contentInfoType);
		contentInfo.add(new ObjectIdentifier("1.2.840.113549.1.7.5"));
		contentInfo
				.add(new TaggedValue(128, 0, false, this.seq));
		return contentInfo;
	}

	/**
	 * 获取DigestedData的Sequence类型
	 * 
	 * @return DigestedData的Sequence类型
	 */
	public static SequenceType getASN1Type() {
		return type;
	}

	static {
		// Runs at class initialisation, before any constructor, so both schemas are set even
		// though the block comes after the methods.
		type = (SequenceType) ASN1TypeManager.getInstance().get("DigestedData");
		contentInfoType = (InstanceOfType) ASN1TypeManager.getInstance().get(
				"ContentInfo");
	}

	/**
	 * The same content-type value that the constructors compare against and that getContentInfo
	 * writes.
	 */
	public final static String OID = "1.2.840.113549.1.7.5";
}
