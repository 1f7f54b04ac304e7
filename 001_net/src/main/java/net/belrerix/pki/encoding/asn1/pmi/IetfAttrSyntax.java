/*
 * Holds an IetfAttrSyntax ASN.1 value: optional policy authority names followed by a list of
 * attribute values. One constructor builds the encoded Sequence from Java objects, and the other
 * reads the Java fields back out of an already decoded Sequence. Both store that Sequence in
 * value, which getASN1Object returns. decode parses raw bytes against the registered type and then
 * uses the parsing constructor.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;

/**
 * X500扩展项定义：IETFAttrSyntax
 */
public final class IetfAttrSyntax {

	/**
	 * The type descriptors are looked up once, by name, from the shared ASN1TypeManager.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("IetfAttrSyntax");
	private static final TaggedType policyAuthorityType = (TaggedType) ASN1TypeManager
			.getInstance().get("IetfAttrSyntax.policyAuthority");
	private static final SequenceOfType valuesType = (SequenceOfType) ASN1TypeManager
			.getInstance().get("IetfAttrSyntax.values");

	private GeneralNames policyAuthority;
	private java.util.ArrayList<IetfAttrSyntaxValue> ietfAttrSyntaxValues;
	private Sequence value;

	/**
	 * 构造函数
	 * 
	 * @param policyAuthority 指定属性的源
	 * @param ietfAttrSyntaxValues 属性的值
	 * @exception PkiException 异常对象
	 */
	public IetfAttrSyntax(GeneralNames policyAuthority,
			java.util.List<IetfAttrSyntaxValue> ietfAttrSyntaxValues)
			throws PkiException {
		this.policyAuthority = policyAuthority;
		// A null list is rejected, but an empty list is accepted and yields an empty values
		// SEQUENCE OF.
		if (ietfAttrSyntaxValues == null)
			throw new PkiException("ietfAttrSyntaxValues is null");

		this.value = new Sequence(type);
		// When there is no authority, no tagged element is written, so the sequence holds only the
		// values.
		if (policyAuthority != null)
			this.value.add(new TaggedValue(policyAuthorityType, policyAuthority
					.getASN1Object()));

		// The elements are copied into a list of this object's own, so later changes to the
		// caller's list do not alter it; the elements themselves are shared.
		this.ietfAttrSyntaxValues = new java.util.ArrayList<IetfAttrSyntaxValue>();
		SequenceOf vs = new SequenceOf(valuesType);
		IetfAttrSyntaxValue tmp;
		for (int i = 0; i < ietfAttrSyntaxValues.size(); i++) {
			tmp = ietfAttrSyntaxValues.get(i);
			this.ietfAttrSyntaxValues.add(tmp);
			vs.add(tmp.getASN1Object());
		}
		// values is appended after the optional policyAuthority, following the declared field
		// order.
		this.value.add(vs);
	}

	/**
	 * 构造函数
	 * 
	 * @param value 值
	 * @exception PkiException 异常对象
	 */
	public IetfAttrSyntax(Sequence value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not IetfAttrSyntax");

		// IetfAttrSyntax ::= SEQUENCE {
		// policyAuthority[0] GeneralNames OPTIONAL,
		// values SEQUENCE OF CHOICE {
		// octets OCTET STRING,
		// oid OBJECT IDENTIFIER,
		// string UTF8String
		// }
		// }
		this.value = value;

		// Fields are fetched by name; a missing optional policyAuthority comes back as null and
		// leaves the field unset.
		TaggedValue tmp0 = (TaggedValue) value.get("policyAuthority");
		if (tmp0 != null)
			this.policyAuthority = new GeneralNames((SequenceOf) tmp0
					.getInnerValue());

		SequenceOf ss = (SequenceOf) value.get("values");
		this.ietfAttrSyntaxValues = new java.util.ArrayList<IetfAttrSyntaxValue>();
		// Each element is wrapped as an IetfAttrSyntaxValue in encoded order.
		for (int i = 0; i < ss.size(); i++) {
			ASN1Object tmp = ss.get(i);
			IetfAttrSyntaxValue v = new IetfAttrSyntaxValue(tmp);
			this.ietfAttrSyntaxValues.add(v);
		}

	}

	public static IetfAttrSyntax decode(byte[] raw) throws PkiException {
		ASN1Object obj = ASN1Object.decode(raw, type);
		if (!type.match(obj))
			throw new PkiException("not IetfAttrSyntax");

		return new IetfAttrSyntax((Sequence) obj);
	}

	public ASN1Object getASN1Object() {
		return this.value;
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public GeneralNames getPolicyAuthority() {
		return policyAuthority;
	}

	/**
	 * Returns the internal list rather than a copy; changes to it do not reach the Sequence
	 * already held in value.
	 */
	public java.util.ArrayList<IetfAttrSyntaxValue> getValues() {
		return ietfAttrSyntaxValues;
	}

}
