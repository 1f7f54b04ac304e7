/*
 * Wraps the ASN.1 value that identifies a signer's certificate, held either as an
 * issuer-and-serial-number Sequence or as a context-specific [0] TaggedValue around an octet
 * string key identifier. A value comes in through the checking constructor, through decode against
 * the registered SignerIdentifier choice type, or is built from a certificate or from raw key-id
 * bytes. getType, the getters and match all branch on whether the stored value is a Sequence, so
 * any other stored value is treated as the key-identifier form.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * 标识符有两种格式可供支持
 * 
 */
public final class SignerIdentifier {
	/**
	 * Looked up once from the shared ASN1TypeManager registry when the class loads; both the
	 * checking constructor and decode validate against it.
	 */
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager
			.getInstance().get("SignerIdentifier");
	private ASN1Object value;
	/**
	 * Identity of signer is the IssuerAndSerialNumber type
	 */
	public static final int ISSUER_SN_TYPE = 1;
	/**
	 * Identity of signer is the SubjectKeyIdentifier type
	 */
	public static final int SUBJECT_KEYID_TYPE = 2;

	public SignerIdentifier(ASN1Object value) throws PkiException {
		// Only values the SignerIdentifier choice accepts are stored, and the getters cast them
		// without checking again.
		if (!type.match(value))
			throw new PkiException("not SignerIdentifier");

		this.value = value;
	}

	private SignerIdentifier(byte[] data) throws PkiException {
		value = ASN1Object.decode(data, type);
	}

	public static SignerIdentifier decode(byte[] content) throws PkiException {
		return new SignerIdentifier(content);
	}

	/**
	 * The int parameter shadows the static field of the same name, so inside this constructor type
	 * is the requested form, not the ChoiceType.
	 */
	public SignerIdentifier(int type, X509Certificate cert) throws PkiException {
		if (type != ISSUER_SN_TYPE && type != SUBJECT_KEYID_TYPE)
			throw new PkiException("bad type " + type);
		if (type == ISSUER_SN_TYPE) {
			value = new IssuerAndSerialNumber(cert).getASN1Object();
		} else {
			// A certificate with no extensions and one lacking the subject key identifier
			// extension both end in the same exception.
			Extensions exts = cert.getExtensions();
			if (exts == null) {
				throw new PkiException(
						"cert has not subject key identifier extension");
			}
			Extension ext = exts.get("2.5.29.14");
			if (ext == null) {
				throw new PkiException(
						"cert has not subject key identifier extension");
			}
			// The extension's ASN.1 object is wrapped in the same [0] tag that
			// NewSubjectKeyIdentifier builds.
			OctetStringExtension keyId = (OctetStringExtension) ext
					.getExtensionObject();

			// context-specific [0] tag carrying the subject key identifier
			value = new TaggedValue(0x80, 0, true,
					keyId.getASN1Object());

		}
	}

	/**
	 * 使用IssuerAndSerialNumber（签发者名和证书序列号）标识签名者证书
	 * @param value
	 * @return
	 * @throws PkiException
	 */
	public static SignerIdentifier NewIssuerAndSerialNumber(
			IssuerAndSerialNumber value) throws PkiException {
		return new SignerIdentifier(value.getASN1Object());
	}

	/**
	 * 使用SubjectKeyIdentifier对证书公钥进行标识
	 * @param value
	 * @return
	 * @throws PkiException
	 */
	public static SignerIdentifier NewSubjectKeyIdentifier(byte[] value)
			throws PkiException {
		// Class byte 0x80 marks a context-specific tag; tag number 0 selects the key-identifier
		// alternative. The result goes through the checking constructor.
		return new SignerIdentifier(new TaggedValue(0x80, 0, true,
				new OctetString(value)));

	}

	/**
	 * 
	 * @return 标识符的类型
	 */
	public int getType() {
		// Any value that is not a Sequence reports SUBJECT_KEYID_TYPE.
		if (value instanceof Sequence)
			return ISSUER_SN_TYPE;
		return SUBJECT_KEYID_TYPE;
	}

	/**
	 * Get Information about the SignerIdentifier 标识签名证书的所有细节
	 * 
	 * @return IssuerAndSerialNumber value
	 * @throws PkiException
	 */
	public IssuerAndSerialNumber getIssuerAndSerialNumber() throws PkiException {
		if (value instanceof Sequence)
			return new IssuerAndSerialNumber((Sequence) value);
		// Returns null for the key-identifier form instead of throwing.
		return null;
	}

	/**
	 * Gets the identifier of the signature 获取签名的标识符
	 * 
	 * @return byte[] subjectKeyIdentifier value
	 * @throws PkiException
	 */
	public byte[] getSubjectKeyIdentifier() throws PkiException {
		if (value instanceof Sequence)
			return null;
		// Unwraps the tag and then the octet string; for example, NewSubjectKeyIdentifier(k)
		// yields the same bytes k here.
		return ((OctetString) ((TaggedValue) value).getInnerValue()).getValue();
	}

	/**
	 * 
	 * @return SignerIdentifier value
	 */
	public ASN1Object getASN1Object() {
		return value;
	}

	/**
	 * 
	 * @param cert
	 *            证书
	 * @return 是则true ，否则false
	 */
	public boolean match(X509Certificate cert) {
		// A null certificate never matches.
		if (cert == null)
			return false;
		try {
			if (getType() == ISSUER_SN_TYPE) {
				IssuerAndSerialNumber issuerAndSn = getIssuerAndSerialNumber();
				if (issuerAndSn == null)
					return false;
				return issuerAndSn.match(cert);
			} else {
				Extensions exts = cert.getExtensions();
				if (exts == null)
					return false;
				Extension ext = exts.get("2.5.29.14");
				if (ext == null)
					return false;
				byte[] keyId1 = ((OctetStringExtension) ext
						.getExtensionObject()).getValue();
				byte[] keyId2 = getSubjectKeyIdentifier();
				// Compares the bytes one by one; lengths must be equal too.
				return Arrays.equals(keyId1, keyId2);
			}
		} catch (PkiException e) {
		}
		// Also reached when a PkiException is thrown above; the exception is dropped and reported
		// as no match.
		return false;

	}

	/**
	 * Get SignerIdentifier ASN1Type
	 * 
	 * @return ASN1Type
	 */
	public static ChoiceType getASN1Type() {
		return type;
	}
}
