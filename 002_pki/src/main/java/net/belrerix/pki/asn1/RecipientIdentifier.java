/*
 * Holds one of two ways to name a CMS recipient, chosen by type: an IssuerAndSerialNumber or raw
 * subject key identifier bytes. An instance can be built from either value, from a certificate
 * plus a type, or from a native handle. The getters return null for whichever field does not match
 * type, and encode dispatches on type to produce the DER form.
 */
package net.belrerix.pki.asn1;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * ASN.1类<br>
 * <br>
 * RecipientIdentifier ::= CHOICE {<br>
 * &nbsp;&nbsp;&nbsp;issuerAndSerialNumber IssuerAndSerialNumber,<br>
 * &nbsp;&nbsp;&nbsp;subjectKeyIdentifier [0] SubjectKeyIdentifier }
 * 
 * @deprecated 该类已不推荐使用
 */
@Deprecated
public class RecipientIdentifier {

	/** 接收者定位类型，以颁发者及证书序列号定位接收者 */
	public static final int ISSUER_AND_SERIALNUMBER = 1;

	/** 接收者定位类型，以证书的 SUBJECT_KEY_IDENTIFIER 扩展项值定位接收者 */
	public static final int SUBJECT_KEY_IDENTIFIER = 2;

	/** 接收者定位类型 */
	private int type;

	/**
	 * Assigned by the shown constructors only when type is ISSUER_AND_SERIALNUMBER.
	 */
	private IssuerAndSerialNumber issuerAndSerialNumber;

	/**
	 * Assigned by the shown constructors only when type is SUBJECT_KEY_IDENTIFIER.
	 */
	private byte[] subjectKeyIdentifier;

	static {
		Util.loadJNI();
	}

	private native long init(long hRecipientIdentifierHandle);

	private static native byte[] encode(byte[] input);

	/**
	 * 构造函数
	 * 
	 * @param issuerAndSerialNumber
	 *            颁发者及证书序列号数据
	 * @deprecated 该函数已不推荐使用，建议使用 {@link RecipientIdentifier#RecipientIdentifier(int,Certificate)}代替
	 */
	@Deprecated
	public RecipientIdentifier(IssuerAndSerialNumber issuerAndSerialNumber) {
		this.type = ISSUER_AND_SERIALNUMBER;
		this.issuerAndSerialNumber = issuerAndSerialNumber;
	}

	/**
	 * 构造函数
	 * 
	 * @param subjectKeyIdentifier
	 *            主题密钥标识符数据
	 */
	public RecipientIdentifier(byte[] subjectKeyIdentifier) {
		this.type = SUBJECT_KEY_IDENTIFIER;
		this.subjectKeyIdentifier = subjectKeyIdentifier;
	}

	/**
	 * 构造函数
	 * 
	 * @param type
	 *            接收者定位类型
	 * @param cert
	 *            用于生成接收者定位信息的证书数据
	 * @throws PkiException
	 */
	public RecipientIdentifier(int type, Certificate cert) throws PkiException {
		this.type = type;
		// Any type other than the two constants is rejected with "bad type" rather than leaving
		// both fields null.
		if (type == ISSUER_AND_SERIALNUMBER) {
			this.issuerAndSerialNumber = new IssuerAndSerialNumber(cert);
		}
		else if (type == SUBJECT_KEY_IDENTIFIER) {
			// 66: 主题密钥标识符属性
			String key_id = cert.getAttribute(66);
			// A certificate without this attribute gives null or an empty string, and both are
			// rejected before hex decoding.
			if (key_id == null || key_id.length() == 0) {
				throw new PkiException("no subject key id in cert");
			}
			this.subjectKeyIdentifier = Util.HexDecode(key_id);
		}
		else {
			throw new PkiException("bad type");
		}
	}

	RecipientIdentifier(long hRecipientIdentifierHandle) throws PkiException {
		// type is tested after init, and no Java code in this constructor assigns it. If it stays
		// 0, no IssuerAndSerialNumber is built from the returned handle.
		long hIssuerAndSerialNumberHandle = this.init(hRecipientIdentifierHandle);

		if (type == ISSUER_AND_SERIALNUMBER) {
			this.issuerAndSerialNumber = new IssuerAndSerialNumber(hIssuerAndSerialNumberHandle);
		}
	}

	/**
	 * 获得接收者定位信息类型
	 * 
	 * @return 接收者定位信息类型
	 */
	public int getType() {
		return type;
	}

	/**
	 * 获得颁发者及证书序列号数据
	 * 
	 * @return 颁发者及证书序列号数据
	 * @deprecated 此函数已不推荐使用
	 */
	@Deprecated
	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		if (this.type == ISSUER_AND_SERIALNUMBER) {
			return this.issuerAndSerialNumber;
		}
		return null;
	}

	/**
	 * 获得主题密钥标示符数据
	 * 
	 * @return 主题密钥标示符
	 */
	public byte[] getSubjectKeyIdentifier() {
		if (this.type == SUBJECT_KEY_IDENTIFIER) {
			return this.subjectKeyIdentifier;
		}
		return null;
	}

	/**
	 * 编码生成DER数据
	 * 
	 * @return 编码生成的DER数据
	 * @throws PkiException
	 */
	public byte[] encode() throws PkiException {
		// Every type other than ISSUER_AND_SERIALNUMBER takes the native subject key identifier
		// path.
		if (this.type == ISSUER_AND_SERIALNUMBER) {
			return this.issuerAndSerialNumber.encode();
		}
		else {
			return RecipientIdentifier.encode(this.subjectKeyIdentifier);
		}
	}
}
