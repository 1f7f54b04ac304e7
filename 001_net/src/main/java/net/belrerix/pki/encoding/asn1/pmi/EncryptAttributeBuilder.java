/*
 * Collects attributes for an attribute certificate, identified by its issuer name and serial
 * number, and encrypts them as enveloped data. The constructors fix the issuer and serial. Callers
 * then configure the shared EnvelopedDataBuilder through getEnvelopedDataBuilder and add
 * attributes. Last, encrypt sets the content type, encodes an ACClearAttrs built from issuer,
 * serial and the collected attributes, and hands those bytes to the same builder.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.X500Name;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedDataBuilder;

/**
 * 加密属性生成器
 */
public final class EncryptAttributeBuilder {
	private GeneralName acIssuer;
	private byte[] acSerial;
	private EnvelopedDataBuilder builder = new EnvelopedDataBuilder();
	private ArrayList<Attribute> attrs = new ArrayList<Attribute>();

	public static final String ATTR_CERT_ENC_ATTRS_CONTENT_TYPE = "1.2.840.113549.1.9.16.1.14";

	/**
	 * 构造函数
	 * 
	 * @param ac AttributeCertificateBuilder
	 * @throws PkiException 异常对象
	 */
	public EncryptAttributeBuilder(AttributeCertificateBuilder ac)
			throws PkiException {
		// The attribute certificate builder must already hold a serial and a v2Form issuer whose
		// name list holds exactly one directoryName; otherwise construction fails.
		acSerial = ac.getSerialNumber();
		if (acSerial == null)
			throw new PkiException("no serialNumber");
		AttCertIssuer issuer = ac.getIssuer();
		if (issuer == null)
			throw new PkiException("no issuer");
		// 2: v2Form
		if (issuer.getType() != 2)
			throw new PkiException("issuer not v2form");
		GeneralNames names = issuer.getV2Form().getIssuerName();
		if (names == null)
			throw new PkiException("v2form no issuerName");
		// Both an empty list and a list of two or more names fail here, though the message speaks
		// only of too many.
		if (names.size() != 1)
			throw new PkiException("issuerName too much");
		acIssuer = names.get(0);
		// 4: directoryName
		if (acIssuer.getType() != 4)
			throw new PkiException("issuerName not DN");
	}

	/**
	 * 构造函数
	 * 
	 * @param acIssuer 签发者
	 * @param acSerial 序列号
	 * @throws PkiException 异常对象
	 */
	public EncryptAttributeBuilder(GeneralName acIssuer, byte[] acSerial) throws PkiException {
		// Unlike the first constructor, no checks are made, so a non-directory name or a null
		// serial is kept as given.
		this.acIssuer = acIssuer;
		this.acSerial = acSerial;
	}

	/**
	 * 构造函数
	 * 
	 * @param acIssuer 签发者
	 * @param acSerial 序列号
	 * @throws PkiException 异常对象
	 */
	public EncryptAttributeBuilder(X500Name acIssuer, byte[] acSerial) throws PkiException {
		// Wraps the DN as the directoryName choice, the same form the first constructor demands.
		this.acIssuer = GeneralName.NewDirectoryName(acIssuer);
		this.acSerial = acSerial;
	}

	/**
	 * 获取EnvelopedDataBuilder
	 * 
	 * @return EnvelopedDataBuilder
	 * @throws PkiException 异常对象
	 */
	public EnvelopedDataBuilder getEnvelopedDataBuilder() throws PkiException {
		// Returns the same instance encrypt uses, so any settings made on it before encrypt take
		// effect.
		return builder;
	}

	/**
	 * 增加属性
	 * 
	 * @param attr Attribute
	 * @throws PkiException 异常对象
	 */
	public void addAttribute(Attribute attr) throws PkiException {
		// Attributes keep insertion order; duplicates are not filtered.
		attrs.add(attr);
	}

	private byte[] toClear() throws PkiException {
		return new ACClearAttrs(acIssuer, acSerial, attrs).getASN1Object()
				.encode();
	}

	/**
	 * 加密
	 * 
	 * @return Sequence
	 * @throws PkiException 异常对象
	 */
	public Sequence encrypt() throws PkiException {
		// The content type is set on every call, overriding any value a caller set through
		// getEnvelopedDataBuilder.
		builder.setContentType(ATTR_CERT_ENC_ATTRS_CONTENT_TYPE);
		return builder.encypt(toClear()).getContentInfo();
	}
}
