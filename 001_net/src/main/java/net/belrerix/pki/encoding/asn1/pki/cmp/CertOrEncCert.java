package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * 证书或加密证书
 */
public final class CertOrEncCert {

	/**
	 * The choice type validates the whole value, and the two tagged types build each alternative.
	 */
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("CertOrEncCert");
	private static final TaggedType certificateType = (TaggedType) ASN1TypeManager
			.getInstance().get("CertOrEncCert.certificate");
	private static final TaggedType encryptedCertType = (TaggedType) ASN1TypeManager
			.getInstance().get("CertOrEncCert.encryptedCert");
	/**
	 * 证书类型
	 */
	public static final int CERTIFICATE_TYPE = 0;
	/**
	 * 加密证书类型
	 */
	public static final int ENCRYPTED_CERT_TYPE = 1;
	private TaggedValue value;
	
	/**
	 * 根据抽象语法对象构造
	 * @param value TaggedValue对象
	 * @throws PkiException 构造的数据不是一个CertOrEncCert
	 */
	public CertOrEncCert(TaggedValue value) throws PkiException {
		if(!type.match(value)) {
			throw new PkiException("not CertOrEncCert");
		}
		this.value = value;
	}
	
	/**
	 * 从已编码数据构造对象
	 * @param data 编码数据
	 * @return CertOrEncCert 对象
	 * @throws PkiException 无效的编码数据
	 */
	public static CertOrEncCert decode(byte[] data) throws PkiException {
		TaggedValue value = (TaggedValue)ASN1Object.decode(data, type);
		return new CertOrEncCert(value);
	}
	/**
	 * 创建一个证书类型的CertOrEncCert
	 * @param certificate 证书
	 * @return CertOrEncCert 对象
	 * @throws PkiException 编码有误
	 */
	public static CertOrEncCert NewCertificate(X509Certificate certificate) throws PkiException{
		// The tagged value is checked again by the constructor, so a wrongly registered tagged
		// type fails here.
		return new CertOrEncCert(new TaggedValue(certificateType, certificate.getASN1Object()));
	}
	
	/**
	 * 创建一个加密证书类型的CertOrEncCert
	 * @param encryptedCert EncryptedValue 对象
	 * @return CertOrEncCert 对象
	 * @throws PkiException 编码有误
	 */
	public static CertOrEncCert NewEncryptedCert(EncryptedValue encryptedCert) throws PkiException{
		return new CertOrEncCert(new TaggedValue(encryptedCertType, encryptedCert.getASN1Object()));
	}
	
	/**
	 * 获取类型
	 * @return 类型值,如为CERTIFICATE_TYPE则使用getCertificate<br>
	 * 如果为ENCRYPTED_CERT_TYPE则使用getEncryptedValue
	 */
	public int getType() {
		// Returns the raw tag number with no mapping; any value other than the two constants makes
		// both getters return null.
		return value.getTagNumber();
	}
	
	/**
	 * 获取值
	 * @return 标记内的抽象语法对象
	 */
	public ASN1Object getValue() {
		return  value.getInnerValue();
	}
	
	/**
	 * 获取证书
	 * @return X509Certificate 对象,如果类型不为CERTIFICATE_TYPE则返回NULL
	 * @throws PkiException 解析错误
	 */
	public X509Certificate getCertificate() throws PkiException {
		// A mismatched type returns null rather than throwing.
		if(getType() != CERTIFICATE_TYPE) {
			return null;
		}
		return new X509Certificate((Sequence)getValue());
	}
	
	/**
	 * 获取加密证书
	 * @return EncryptedValue 对象,如果类型不为ENCRYPTED_CERT_TYPE则返回NULL
	 * @throws PkiException 解析错误
	 */
	public EncryptedValue getEncryptedValue() throws PkiException {
		// A mismatched type returns null rather than throwing.
		if(getType() != ENCRYPTED_CERT_TYPE) {
			return null;
		}
		return new EncryptedValue((Sequence)getValue());
	}
	
	/**
	 * 获取抽象语法对象
	 * @return ASN1Object 对象
	 */
	public ASN1Object getASN1Object() {
		return value;
	}
	
	/**
	 * 获取ChoiceType类型解析器
	 * @return ChoiceType 解析器
	 */
	public static ChoiceType getASN1Type() {
		return type;
	}
}
