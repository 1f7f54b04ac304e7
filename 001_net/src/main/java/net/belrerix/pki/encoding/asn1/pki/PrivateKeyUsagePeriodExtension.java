/*
 * Holds the PrivateKeyUsagePeriod extension value as a Sequence of up to two context-tagged times,
 * notBefore then notAfter, built from Dates or decoded from the extnValue bytes. Getters find each
 * element by its field name and return null when it is absent, and the sequence and tag types come
 * from the shared ASN1TypeManager registry.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * Extension：私钥有效期(PrivateKeyUsagePeriod)
 */
public final class PrivateKeyUsagePeriodExtension extends ExtensionObject {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PrivateKeyUsagePeriod");
	private static final TaggedType notBeforeType = (TaggedType) ASN1TypeManager.getInstance().get("PrivateKeyUsagePeriod.notBefore");
	private static final TaggedType notAfterType = (TaggedType) ASN1TypeManager.getInstance().get("PrivateKeyUsagePeriod.notAfter");

	private Sequence seq;

	/**
	 * 创建PrivateKeyUsagePeriod对象
	 * 
	 * @param extValue
	 *            二进制值。请注意这是extnValue的值，而不含该扩展的OID和关键项标识。
	 */
	private PrivateKeyUsagePeriodExtension(byte[] extValue) throws PkiException {
		// Decoding against the registered type rejects bytes that do not match the
		// PrivateKeyUsagePeriod layout.
		this.seq = (Sequence) ASN1Object.decode(extValue, PrivateKeyUsagePeriodExtension.type);
	}

	/**
	 * 解码为PrivateKeyUsagePeriod对象
	 * 
	 * @param extValue
	 *            二进制值。请注意这是extnValue的值，而不含该扩展的OID和关键项标识。
	 */
	public static PrivateKeyUsagePeriodExtension decode(byte[] extValue) throws PkiException {
		return new PrivateKeyUsagePeriodExtension(extValue);
	}

	/**
	 * 创建PrivateKeyUsagePeriod对象
	 * 
	 * @param notBefore
	 *            私钥有效期起
	 * @param notAfter
	 *            私钥有效期止
	 */
	public PrivateKeyUsagePeriodExtension(Date notBefore, Date notAfter) throws PkiException {
		// At least one bound is required; a single non-null Date gives a one-element sequence.
		if (notBefore == null && notAfter == null) {
			throw new PkiException("either notBefore or notAfter MUST be present");
		}

		this.seq = new Sequence(PrivateKeyUsagePeriodExtension.type);
		if (notBefore != null) {
			// notBefore is added before notAfter so the elements keep the declared order.
			this.seq.add(new TaggedValue(PrivateKeyUsagePeriodExtension.notBeforeType, new Time(true, notBefore, false).getASN1Object()));
		}
		if (notAfter != null) {
			this.seq.add(new TaggedValue(PrivateKeyUsagePeriodExtension.notAfterType, new Time(true, notAfter, false).getASN1Object()));
		}
	}

	/**
	 * 私钥有效期起。返回null表示不存在
	 */
	public Date getNotBefore() throws PkiException {
		ASN1Object obj = this.seq.get("notBefore");
		if (obj == null) {
			return null;
		}

		// The tagged inner value is read as a GeneralizedTime, so any other time type inside the
		// tag would fail the cast.
		return ((GeneralizedTime) ((TaggedValue) obj).getInnerValue()).getTime();
	}

	/**
	 * 私钥有效期止。返回null表示不存在
	 */
	public Date getNotAfter() throws PkiException {
		ASN1Object obj = this.seq.get("notAfter");
		if (obj == null) {
			return null;
		}

		return ((GeneralizedTime) ((TaggedValue) obj).getInnerValue()).getTime();
	}

	@Override
	public ASN1Object getASN1Object() throws PkiException {
		// The live sequence is returned, so changes made through it alter this extension.
		return this.seq;
	}

	/**
	 * 获取当前ASN1Object对象的SequenceType
	 */
	public static SequenceType getASN1Type() {
		return PrivateKeyUsagePeriodExtension.type;
	}
}
