/*
 * Represents one target as a choice among a name, a group name or a certificate reference, each
 * carried as a TaggedValue whose tag number selects the branch. The static factories build one
 * branch each and set exactly one of the three fields. The TaggedValue constructor, used by decode
 * and by Targets.get, checks the choice type and parses the inner value according to the tag
 * number. The other two fields stay null, so callers check getType before using a getter.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;

public final class Target {
	/**
	 * Tag numbers of the three choice branches; getType returns one of them, and both constructors
	 * compare against them.
	 */
	public static final int TARGETNAME_TYPE = 0;
	public static final int TARGETGROUP_TYPE = 1;
	public static final int TARGETCERT_TYPE = 2;

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager
			.getInstance().get("Target");
	private static final TaggedType targetNameType = (TaggedType) ASN1TypeManager
			.getInstance().get("Target.targetName");
	private static final TaggedType targetGroupType = (TaggedType) ASN1TypeManager
			.getInstance().get("Target.targetGroup");
	private static final TaggedType targetCertType = (TaggedType) ASN1TypeManager
			.getInstance().get("Target.targetCert");

	private GeneralName targetName;
	private GeneralName targetGroup;
	private TargetCert targetCert;
	private TaggedValue value;

	/**
	 * Serves only the name and group branches; TARGETCERT_TYPE or any other number throws here,
	 * because the certificate branch has its own constructor.
	 */
	private Target(int tagNumber, GeneralName target) throws PkiException {
		if (tagNumber == TARGETNAME_TYPE) {
			this.targetName = target;
			this.value = new TaggedValue(targetNameType,
					this.targetName.getASN1Object());
		} else if (tagNumber == TARGETGROUP_TYPE) {
			this.targetGroup = target;
			this.value = new TaggedValue(targetGroupType,
					this.targetGroup.getASN1Object());
		} else
			throw new PkiException("unknow tagNumber");
	}

	public static Target NewTargetName(GeneralName name) throws PkiException {
		return new Target(TARGETNAME_TYPE, name);
	}

	public static Target NewTargetGroup(GeneralName group) throws PkiException {
		return new Target(TARGETGROUP_TYPE, group);
	}

	private Target(TargetCert targetCert) throws PkiException {
		this.targetCert = targetCert;
		this.value = new TaggedValue(targetCertType,
				this.targetCert.getASN1Object());
	}

	public static Target NewTargetCert(TargetCert cert) throws PkiException {
		return new Target(cert);
	}

	public Target(TaggedValue value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("Target");

		this.value = value;
		// Example: a value tagged 1 sets targetGroup from its inner TaggedValue and leaves
		// targetName and targetCert null; tag 2 holds a Sequence, which TargetCert checks and
		// parses.
		int tagNumber = value.getTagNumber();
		if (tagNumber == TARGETNAME_TYPE)
			this.targetName = new GeneralName((TaggedValue) value
					.getInnerValue());
		else if (tagNumber == TARGETGROUP_TYPE)
			this.targetGroup = new GeneralName((TaggedValue) value
					.getInnerValue());
		else if (tagNumber == TARGETCERT_TYPE)
			this.targetCert = new TargetCert((Sequence) value.getInnerValue());
		else
			throw new PkiException("unknow TaggedValue");
	}

	public static Target decode(byte[] data) throws PkiException {
		ASN1Object obj = ASN1Object.decode(data, type);
		if (!type.match(obj))
			throw new PkiException("not Target");
		return new Target((TaggedValue) obj);
	}

	public static ChoiceType getASN1Type() {
		return type;
	}

	public ASN1Object getASN1Object() {
		return this.value;
	}

	/**
	 * Read from the held TaggedValue, so it matches the branch set by whichever constructor ran.
	 */
	public int getType() {
		return this.value.getTagNumber();
	}

	public GeneralName getTargetName()
	{
		return this.targetName;
	}
	
	public GeneralName getTargetGroup()
	{
		return this.targetGroup;
	}
	
	public TargetCert getTargetCert()
	{
		return this.targetCert;
	}
}
