/*
 * Wraps the CMSAlgorithmProtection sequence, which pairs a digest algorithm with exactly one of a
 * signature or a MAC algorithm. Instances come from an existing Sequence, from encoded bytes, or
 * from the two factory methods. Each of these paths enforces the one-of rule before the object can
 * be used. The getters then read components back by name from the held sequence.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * CMSAlgorithmProtection ::= SEQUENCE { digestAlgorithm DigestAlgorithmIdentifier,
 * signatureAlgorithm [1] IMPLICIT SignatureAlgorithmIdentifier OPTIONAL, macAlgorithm [2]
 * IMPLICIT MessageAuthenticationCodeAlgorithm OPTIONAL } (WITH COMPONENTS { signatureAlgorithm
 * PRESENT, macAlgorithm ABSENT } | WITH COMPONENTS { signatureAlgorithm ABSENT, macAlgorithm
 * PRESENT })
 */
public final class CMSAlgorithmProtection {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance()
			.get("CMSAlgorithmProtection");
	private Sequence seq;

	/**
	 * Only the digest is mandatory, so size 1 means neither optional field is present and size 3
	 * means both are; a two-element sequence passes.
	 */
	public CMSAlgorithmProtection(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not CMSAlgorithmProtection");
		}
		if (seq.size() == 1)
			throw new PkiException("no signatureAlgorithm and macAlgorithm");
		if (seq.size() == 3)
			throw new PkiException("has signatureAlgorithm and macAlgorithm");

		this.seq = seq;
	}

	private CMSAlgorithmProtection(byte[] data) throws PkiException {
		// Type checking happens inside decode against the same SequenceType, and the size rule is
		// then repeated as in the Sequence constructor.
		seq = (Sequence) ASN1Object.decode(data, type);
		if (seq.size() == 1)
			throw new PkiException("no signatureAlgorithm and macAlgorithm");
		if (seq.size() == 3)
			throw new PkiException("has signatureAlgorithm and macAlgorithm");
	}

	public static CMSAlgorithmProtection decode(byte[] data) throws PkiException {
		return new CMSAlgorithmProtection(data);
	}

	private CMSAlgorithmProtection(AlgorithmIdentifier digestAlgorithm, AlgorithmIdentifier signatureAlgorithm,
			AlgorithmIdentifier macAlgorithm) throws PkiException {
		if (signatureAlgorithm == null && macAlgorithm == null)
			throw new PkiException("no signatureAlgorithm and macAlgorithm");

		if (signatureAlgorithm != null && macAlgorithm != null)
			throw new PkiException("has signatureAlgorithm and macAlgorithm");

		// Components are added in schema order, digest first, and exactly one tagged field
		// follows, giving a two-element sequence.
		seq = new Sequence(type);
		seq.add(digestAlgorithm.getASN1Object());
		// 128: context-specific tag class
		if (signatureAlgorithm != null) {
			seq.add(new TaggedValue(128, 1, true, signatureAlgorithm.getASN1Object()));
		}
		if (macAlgorithm != null) {
			// Tag number 2 marks the MAC field, while tag 1 marks the signature field.
			seq.add(new TaggedValue(128, 2, true, macAlgorithm.getASN1Object()));
		}
	}

	public static CMSAlgorithmProtection newSignAlgorithmProtection(AlgorithmIdentifier digestAlgorithm,
			AlgorithmIdentifier signatureAlgorithm) throws PkiException {
		return new CMSAlgorithmProtection(digestAlgorithm, signatureAlgorithm, null);
	}

	public static CMSAlgorithmProtection newMacAlgorithmProtection(AlgorithmIdentifier digestAlgorithm,
			AlgorithmIdentifier macAlgorithm) throws PkiException {
		return new CMSAlgorithmProtection(digestAlgorithm, null, macAlgorithm);
	}

	public AlgorithmIdentifier getDigestAlgorithm() throws PkiException {
		Sequence value = (Sequence) seq.get("digestAlgorithm");
		return new AlgorithmIdentifier(value);
	}

	/**
	 * Returns null when the field is absent; otherwise it unwraps the tagged value to its inner
	 * sequence and builds an AlgorithmIdentifier from it.
	 */
	public AlgorithmIdentifier getSignatureAlgorithm() throws PkiException {
		TaggedValue value = (TaggedValue) seq.get("signatureAlgorithm");
		if (value == null)
			return null;

		return new AlgorithmIdentifier((Sequence) value.getInnerValue());
	}

	public AlgorithmIdentifier getMacAlgorithm() throws PkiException {
		TaggedValue value = (TaggedValue) seq.get("macAlgorithm");
		if (value == null)
			return null;

		return new AlgorithmIdentifier((Sequence) value.getInnerValue());
	}

	/**
	 * Returns the held sequence itself, not a copy.
	 */
	public ASN1Object getASN1Object() throws PkiException {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}

}
