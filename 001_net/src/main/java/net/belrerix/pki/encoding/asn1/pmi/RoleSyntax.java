/*
 * Holds a role as an optional list of authority names and a required role name, paired with the
 * Sequence that encodes them. Building from objects writes the tagged members in the order
 * authority, then name. Building from a Sequence checks the type and reads the members by name,
 * and decode parses the bytes before doing the same.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;

public final class RoleSyntax {
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("RoleSyntax");
	private static final TaggedType roleAuthorityType = (TaggedType) ASN1TypeManager
			.getInstance().get("RoleSyntax.roleAuthority");
	private static final TaggedType roleNameType = (TaggedType) ASN1TypeManager
			.getInstance().get("RoleSyntax.roleName");

	private GeneralNames roleAuthority;
	private GeneralName roleName;
	private Sequence value;

	public RoleSyntax(GeneralNames roleAuthority, GeneralName roleName)
			throws PkiException {
		// roleName is required, while a null roleAuthority only leaves out its tagged member.
		if (roleName == null)
			throw new PkiException("roleName is NULL");
		this.roleAuthority = roleAuthority;
		this.roleName = roleName;

		this.value = new Sequence(type);
		if (roleAuthority != null)
			this.value.add(new TaggedValue(roleAuthorityType, roleAuthority
					.getASN1Object()));
		this.value
				.add(new TaggedValue(roleNameType, roleName.getASN1Object()));
	}

	public RoleSyntax(Sequence value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not RoleSyntax");

		this.value = value;
		// An absent roleAuthority leaves the field null; a present one holds a SequenceOf, which
		// GeneralNames parses.
		TaggedValue roleAuthorityObj = (TaggedValue) value.get("roleAuthority");
		if (roleAuthorityObj != null)
			this.roleAuthority = new GeneralNames(
					(SequenceOf) roleAuthorityObj.getInnerValue());
		TaggedValue roleNameObj = (TaggedValue) value.get("roleName");
		// The role name's inner value is itself a TaggedValue, the form GeneralName is built from.
		this.roleName = new GeneralName((TaggedValue) roleNameObj
				.getInnerValue());
	}

	/**
	 * Decodes with the RoleSyntax type as a guide, then checks the match again before passing the
	 * Sequence to the constructor.
	 */
	public static RoleSyntax decode(byte[] data) throws PkiException {
		ASN1Object obj = ASN1Object.decode(data, type);
		if (!type.match(obj))
			throw new PkiException("not IetfAttrSyntax");
		return new RoleSyntax((Sequence) obj);
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public GeneralNames getRoleAuthority() {
		return this.roleAuthority;
	}

	public GeneralName getRoleName() {
		return this.roleName;
	}
}
