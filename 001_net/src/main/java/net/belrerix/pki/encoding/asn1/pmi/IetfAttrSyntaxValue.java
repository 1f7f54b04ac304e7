package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;

/**
 * IetfAttrSyntax的一个值
 * 
 * <pre>
 * CHOICE {
 *      octets    OCTET STRING,
 *      oid       OBJECT IDENTIFIER,
 *      string    UTF8String
 * }
 * </pre>
 */
public final class IetfAttrSyntaxValue {
	/**
	 * Looked up once when the class loads; every instance is checked against this one CHOICE type.
	 */
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("IetfAttrSyntaxValueItem");

	private ASN1Object value;

	/**
	 * @param value OctetString、ObjectIdentifier或UTF8String
	 * @throws PkiException 不是这三种之一
	 */
	public IetfAttrSyntaxValue(ASN1Object value) throws PkiException {
		// Checked before storing, so an instance never holds anything outside the three CHOICE
		// alternatives.
		if (!type.match(value))
			throw new PkiException("not IetfAttrSyntaxValue");
		this.value = value;
	}

	/**
	 * Returns the very object passed to the constructor.
	 */
	public ASN1Object getASN1Object() {
		return value;
	}
}
