/*
 * Models a clearance as typed fields together with the ASN.1 Sequence that encodes them, and the
 * two stay paired from construction on. One constructor builds the Sequence from a policy
 * identifier string, an optional class list and optional security categories. The other
 * constructor, which decode also uses, checks an already decoded Sequence against the registered
 * type and reads the fields back by name. Getters return the held fields, and getASN1Object hands
 * the Sequence to callers for encoding.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public class RFC3281Clearance {
	/**
	 * Type descriptors are looked up by name once, when the class loads, and every instance shares
	 * them; each tagged type wraps one field with its own tag.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("RFC3281Clearance");
	private static final TaggedType policyIdType = (TaggedType) ASN1TypeManager
			.getInstance().get("RFC3281Clearance.policyId");
	private static final TaggedType classListType = (TaggedType) ASN1TypeManager
			.getInstance().get("RFC3281Clearance.classList");
	private static final TaggedType securityCategoriesType = (TaggedType) ASN1TypeManager
			.getInstance().get("RFC3281Clearance.securityCategories");

	private ObjectIdentifier policyId;
	private BitString classList;
	private ArrayList<SecurityCategory> securityCategories;
	private Sequence value;

	public RFC3281Clearance(String policyId, BitString classList,
			List<SecurityCategory> securityCategories) throws PkiException {
		if (policyId == null)
			throw new PkiException("policyId is NULL");
		// A null class list becomes a six-bit string with only bit 1 set, and that default is
		// written into the encoding just like a supplied value.
		if (classList == null)
			classList = new BitString(new boolean[] { false, true, false, false,
					false, false });
		this.policyId = new ObjectIdentifier(policyId);
		this.classList = classList;

		// Members are added in the order policyId, classList, then the optional categories,
		// matching the names the decoding constructor looks up.
		this.value = new Sequence(type);
		this.value.add(new TaggedValue(policyIdType, this.policyId));
		this.value.add(new TaggedValue(classListType, this.classList));

		// A null list leaves the member out entirely, and getSecurityCategories then returns null;
		// an empty list still writes an empty set.
		if (securityCategories != null) {
			// Categories are copied into a new list, so later changes to the caller's list affect
			// neither this object nor its encoding.
			this.securityCategories = new ArrayList<SecurityCategory>();
			SetOfType setOfType = new SetOfType(ASN1TypeManager.getInstance()
					.get("SecurityCategory"));
			SetOf setOf = new SetOf(setOfType);
			for (SecurityCategory securityCategory : securityCategories) {
				this.securityCategories.add(securityCategory);
				setOf.add(securityCategory.getASN1Object());
			}
			this.value.add(new TaggedValue(securityCategoriesType, setOf));
		}
	}

	public RFC3281Clearance(Sequence value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not Clearance");

		this.value = value;
		this.policyId = (ObjectIdentifier) ((TaggedValue) value.get("policyId"))
				.getInnerValue();
		this.classList = (BitString) ((TaggedValue) value.get("classList"))
				.getInnerValue();
		// securityCategories is optional, so a missing member leaves the list null rather than
		// empty; each set element is parsed as a SecurityCategory, which throws if the element
		// doesn't match.
		TaggedValue tObj = (TaggedValue) value.get("securityCategories");
		if (tObj != null) {
			SetOf setOf = (SetOf) tObj.getInnerValue();
			this.securityCategories = new ArrayList<SecurityCategory>();
			for (int i = 0; i < setOf.size(); ++i) {
				ASN1Object obj = setOf.get(i);
				SecurityCategory securityCategory = new SecurityCategory(
						(Sequence) obj);
				this.securityCategories.add(securityCategory);
			}
		}
	}

	public static RFC3281Clearance decode(byte[] data) throws PkiException {
		ASN1Object obj = ASN1Object.decode(data, type);
		if (!type.match(obj))
			throw new PkiException("not Clearance");
		return new RFC3281Clearance((Sequence) obj);
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public String getPolicyId() {
		return this.policyId.getString();
	}

	public BitString getClassList() {
		return this.classList;
	}

	/**
	 * Returns the held list itself rather than a copy, or null when no categories were given or
	 * decoded.
	 */
	public ArrayList<SecurityCategory> getSecurityCategories()
			throws PkiException {
		return this.securityCategories;
	}
}
