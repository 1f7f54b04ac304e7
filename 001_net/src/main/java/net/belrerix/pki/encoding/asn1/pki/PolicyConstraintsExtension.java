/*
 * Wraps the PolicyConstraints certificate extension value: a sequence with two optional tagged
 * integers, requireExplicitPolicy and inhibitPolicyMapping. Instances come from decode on the raw
 * extension bytes or from the int constructor. Either way seq is the only state; the getters read
 * it by field name and getASN1Object hands it out for encoding. An absent field shows as -1 from
 * the int getters and as null from the BigInteger ones.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class PolicyConstraintsExtension extends ExtensionObject {
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("PolicyConstraints");
	/**
	 * Tagged types from the schema; each value is wrapped in its own type before it is added, so
	 * it carries that field's tag.
	 */
	private static final TaggedType requireExplicitPolicyType = (TaggedType) ASN1TypeManager
			.getInstance().get("PolicyConstraints.requireExplicitPolicy");
	private static final TaggedType inhibitPolicyMappingType = (TaggedType) ASN1TypeManager
			.getInstance().get("PolicyConstraints.inhibitPolicyMapping");

	private Sequence seq;

	private PolicyConstraintsExtension(byte[] extValue) throws PkiException {
		seq = (Sequence) ASN1Object.decode(extValue, type);
	}

	public static PolicyConstraintsExtension decode(byte[] extValue)
			throws PkiException {
		return new PolicyConstraintsExtension(extValue);
	}

	/**
	 * 
	 * @param requireExplicitPolicy
	 *            设置成负数表示不存在 ，否则>= 0
	 * @param inhibitPolicyMapping
	 *            设置成负数表示不存在 ，否则>= 0
	 * @throws PkiException
	 */
	public PolicyConstraintsExtension(int requireExplicitPolicy,
			int inhibitPolicyMapping) throws PkiException {
		// Two negatives would leave an empty sequence, so at least one count must be zero or more.
		if (requireExplicitPolicy < 0 && inhibitPolicyMapping < 0)
			throw new PkiException(
					"either requireExplicitPolicy or inhibitPolicyMapping MUST be present");

		seq = new Sequence(type);
		// Fields are added in schema order; e.g. (0, -1) yields a sequence holding only
		// requireExplicitPolicy with value 0.
		if (requireExplicitPolicy >= 0) {
			seq.add(new TaggedValue(requireExplicitPolicyType,
					new Integer(requireExplicitPolicy)));
		}
		if (inhibitPolicyMapping >= 0) {
			seq.add(new TaggedValue(inhibitPolicyMappingType, new Integer(
					inhibitPolicyMapping)));
		}
	}

	/**
	 * 
	 * @return < 0 表示未设置
	 * @throws PkiException
	 */
	public int getRequireExplicitPolicy() throws PkiException {
		ASN1Object obj = seq.get("requireExplicitPolicy");
		if (obj == null)
			return -1;
		// Unwraps the tag, then reads the integer as an int; a negative decoded value raises an
		// error instead of being confused with the -1 absent marker.
		int value = ((Integer) ((TaggedValue) obj).getInnerValue())
				.getIntegerValue();
		if (value < 0)
			throw new PkiException("requireExplicitPolicy < 0");
		return value;
	}
	
	/**
	 * 当执行 getRequireExplicitPolicy 发生内部溢出时可调用此函数
	 * @return
	 * @throws PkiException
	 */
	public BigInteger getRequireExplicitPolicyValue() throws PkiException {
		ASN1Object obj = seq.get("requireExplicitPolicy");
		if (obj == null)
			return null;

		// Returns the raw integer without the sign check, so any encoded value comes back as it
		// is.
		return ((Integer) ((TaggedValue) obj).getInnerValue()).getValue();
	}

	/**
	 * 
	 * @return < 0 表示未设置
	 * @throws PkiException
	 */
	public int getInhibitPolicyMapping() throws PkiException {
		ASN1Object obj = seq.get("inhibitPolicyMapping");
		if (obj == null)
			return -1;
		// Same unwrapping and sign check as getRequireExplicitPolicy, applied to the other field.
		int value = ((Integer) ((TaggedValue) obj).getInnerValue())
				.getIntegerValue();
		if (value < 0)
			throw new PkiException("inhibitPolicyMapping < 0");
		return value;
	}
	
	/**
	 * 当执行 getInhibitPolicyMapping 发生内部溢出时可调用此函数
	 * @return
	 * @throws PkiException
	 */
	public BigInteger getInhibitPolicyMappingValue() throws PkiException {
		ASN1Object obj = seq.get("inhibitPolicyMapping");
		if (obj == null)
			return null;

		return ((Integer) ((TaggedValue) obj).getInnerValue()).getValue();
	}

	@Override
	public ASN1Object getASN1Object() throws PkiException {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
