/*
 * Collects the fields of a validation policy through chained setters and adders, then assembles
 * them into a ValidationPolicy in build. The policy reference is the only required field, and
 * build throws if it was never set. The three policy flags are held as Boolean so that null means
 * "not set", and any collection that is empty or was never started is handed to ValidationPolicy
 * as null. User-policy, extended and specified key-usage OID strings are checked as they are
 * added, while trust anchors are converted to their ASN.1 form only at build time.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.SequenceOf;

public final class ValidationPolicyBuilder {

	private ValidationPolRef validationPolRef;
	private ValidationAlg validationAlg;
	/**
	 * Starts empty rather than null; build turns an empty set into null, so a caller who never
	 * adds a policy gets an absent field.
	 */
	private ArrayList<String> userPolicySet = new ArrayList<String>();
	/**
	 * Boxed so that null records "left unset", distinct from an explicit false; the two flags
	 * below follow the same rule.
	 */
	private Boolean inhibitPolicyMapping;
	private Boolean requireExplicitPolicy;
	private Boolean inhibitAnyPolicy;
	private ArrayList<PKCReference> trustAnchors = new ArrayList<PKCReference>();
	/**
	 * Stays null until the first addKeyUsage call, so an unused key-usage list reaches
	 * ValidationPolicy as null rather than empty; the two OID lists below behave the same way.
	 */
	private ArrayList<BitString> keyUsages = null;
	private ArrayList<String> extendedKeyUsages = null;
	private ArrayList<String> specifiedKeyUsages = null;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private ValidationPolicyBuilder() {

	}

	public static ValidationPolicyBuilder getInstance() {
		return new ValidationPolicyBuilder();
	}

	public ValidationPolicyBuilder setValidationPolRef(ValidationPolRef validationPolRef) throws PkiException {
		if (validationPolRef == null)
			throw new PkiException("validationPolRef is null");
		this.validationPolRef = validationPolRef;
		return this;
	}

	public ValidationPolicyBuilder setValidationAlg(ValidationAlg validationAlg) throws PkiException {
		this.validationAlg = validationAlg;
		return this;
	}

	public ValidationPolicyBuilder addUserPolicy(String userPolicy) throws PkiException {
		if (userPolicy == null)
			throw new PkiException("userPolicy is null");
		// The ObjectIdentifier is built and dropped; it exists only so that any exception from
		// parsing rejects the string before it joins the set.
		new ObjectIdentifier(userPolicy);
		userPolicySet.add(userPolicy);
		return this;
	}

	public ValidationPolicyBuilder setInhibitPolicyMapping(boolean inhibitPolicyMapping) throws PkiException {
		this.inhibitPolicyMapping = inhibitPolicyMapping;
		return this;
	}

	/**
	 * This Boolean overload accepts null, which returns the flag to the unset state; the primitive
	 * overload above can only set true or false.
	 */
	public ValidationPolicyBuilder setInhibitPolicyMapping(Boolean inhibitPolicyMapping) throws PkiException {
		this.inhibitPolicyMapping = inhibitPolicyMapping;
		return this;
	}

	public ValidationPolicyBuilder setRequireExplicitPolicy(boolean requireExplicitPolicy) throws PkiException {
		this.requireExplicitPolicy = requireExplicitPolicy;
		return this;
	}

	public ValidationPolicyBuilder setRequireExplicitPolicy(Boolean requireExplicitPolicy) throws PkiException {
		this.requireExplicitPolicy = requireExplicitPolicy;
		return this;
	}

	public ValidationPolicyBuilder setInhibitAnyPolicy(boolean inhibitAnyPolicy) throws PkiException {
		this.inhibitAnyPolicy = inhibitAnyPolicy;
		return this;
	}

	public ValidationPolicyBuilder setInhibitAnyPolicy(Boolean inhibitAnyPolicy) throws PkiException {
		this.inhibitAnyPolicy = inhibitAnyPolicy;
		return this;
	}

	/**
	 * Anchors are kept as objects here and encoded only when build runs.
	 */
	public ValidationPolicyBuilder addTrustAnchor(PKCReference trustAnchor) throws PkiException {
		trustAnchors.add(trustAnchor);
		return this;
	}

	public ValidationPolicyBuilder addKeyUsage(BitString keyUsage) throws PkiException {
		if (keyUsages == null)
			keyUsages = new ArrayList<BitString>();
		keyUsages.add(keyUsage);
		return this;
	}

	public ValidationPolicyBuilder addExtendedKeyUsage(String extendedKeyUsage) throws PkiException {
		if (extendedKeyUsage == null)
			throw new PkiException("extendedKeyUsage is empty");
		new ObjectIdentifier(extendedKeyUsage);
		if (extendedKeyUsages == null)
			extendedKeyUsages = new ArrayList<String>();
		extendedKeyUsages.add(extendedKeyUsage);
		return this;
	}

	public ValidationPolicyBuilder addSpecifiedKeyUsage(String specifiedKeyUsage) throws PkiException {
		if (specifiedKeyUsage == null)
			throw new PkiException("specifiedKeyUsage is empty");
		new ObjectIdentifier(specifiedKeyUsage);
		if (specifiedKeyUsages == null)
			specifiedKeyUsages = new ArrayList<String>();
		specifiedKeyUsages.add(specifiedKeyUsage);
		return this;
	}

	public ValidationPolicy build() throws PkiException {
		// A fresh builder starts with no reference, so the setter's null check alone does not
		// guarantee one is present.
		if (validationPolRef == null)
			throw new PkiException("no validationPolRef");

		ArrayList<String> userPolicies = userPolicySet;
		// Example: with no addUserPolicy calls the list is empty, so null is passed and the policy
		// carries no user-policy field.
		if (userPolicies.isEmpty())
			userPolicies = null;

		PKCReferences tas;

		// Each anchor's ASN.1 object is appended in insertion order to a SequenceOf of the
		// PKCReferences type; with no anchors the field is null.
		if (!trustAnchors.isEmpty()) {
			SequenceOf seqOf = new SequenceOf(PKCReferences.getASN1Type());
			for (PKCReference ta : trustAnchors) {
				seqOf.add(ta.getASN1Object());
			}
			tas = new PKCReferences(seqOf);
		} else
			tas = null;

		return new ValidationPolicy(validationPolRef, validationAlg, userPolicies, inhibitPolicyMapping,
				requireExplicitPolicy, inhibitAnyPolicy, tas, keyUsages, extendedKeyUsages, specifiedKeyUsages);
	}

}
