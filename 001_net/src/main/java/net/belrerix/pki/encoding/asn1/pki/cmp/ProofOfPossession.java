/*
 * Wraps the ProofOfPossession choice as a single tagged value whose tag number names the variant:
 * raVerified, signature, keyEncipherment or keyAgreement. The factory methods tag a NULL, a
 * POPOSigningKey or a POPOPrivKey with the matching type, and every one of them passes through the
 * checking constructor. The typed getters compare the tag number with the constants and unwrap the
 * inner value, returning null for any other variant.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class ProofOfPossession
{
	private static final ChoiceType		type				= (ChoiceType) ASN1TypeManager.getInstance().get("ProofOfPossession");

	/**
	 * Tagged types for each alternative, looked up by name; the factories use them to apply the
	 * right tag.
	 */
	private static final TaggedType		raVerifiedType		= (TaggedType) ASN1TypeManager.getInstance().get("ProofOfPossession.raVerified");
	private static final TaggedType		signatureType		= (TaggedType) ASN1TypeManager.getInstance().get("ProofOfPossession.signature");
	private static final TaggedType		keyEnciphermentType	= (TaggedType) ASN1TypeManager.getInstance().get("ProofOfPossession.keyEncipherment");
	private static final TaggedType		keyAgreementType	= (TaggedType) ASN1TypeManager.getInstance().get("ProofOfPossession.keyAgreement");

	/**
	 * These are compared directly with the tag number from getType, so each must equal the tag of
	 * its alternative.
	 */
	public static final int				RAVERIFIED_TYPE		= 0;
	public static final int				SIGNATURE_TYPE		= 1;
	public static final int				KEYENCIPHERMENT_TYPE= 2;
	public static final int				KEYAGREEMENT_TYPE	= 3;

	private TaggedValue					value;

	public ProofOfPossession(TaggedValue value) throws PkiException
	{
		// The factories go through this check too, so a wrongly tagged value is rejected when it
		// is built.
		if (!type.match(value))
		{
			throw new PkiException("not ProofOfPossession");
		}
		this.value = value;
	}

	public static ProofOfPossession decode(byte[] data) throws PkiException
	{
		TaggedValue value = (TaggedValue) ASN1Object.decode(data, type);
		return new ProofOfPossession(value);
	}

	public static ProofOfPossession NewRAVerified() throws PkiException
	{
		// raVerified carries no content, only NULL.
		return new ProofOfPossession(new TaggedValue(raVerifiedType, Null.getInstance()));
	}

	public static ProofOfPossession NewSignature(POPOSigningKey signature) throws PkiException
	{
		return new ProofOfPossession(new TaggedValue(signatureType, signature.getASN1Object()));
	}

	public static ProofOfPossession NewKeyEncipherment(POPOPrivKey keyEncipherment) throws PkiException
	{
		return new ProofOfPossession(new TaggedValue(keyEnciphermentType, keyEncipherment.getASN1Object()));
	}

	public static ProofOfPossession NewKeyAgreement(POPOPrivKey keyAgreement) throws PkiException
	{
		return new ProofOfPossession(new TaggedValue(keyAgreementType, keyAgreement.getASN1Object()));
	}

	public int getType()
	{
		// Example: a value tagged with number 2 reports KEYENCIPHERMENT_TYPE.
		return this.value.getTagNumber();
	}

	public ASN1Object getValue()
	{
		return this.value.getInnerValue();
	}

	public POPOSigningKey getSignature() throws PkiException
	{
		// Any other variant yields null.
		if (this.getType() != SIGNATURE_TYPE)
		{
			return null;
		}
		// The inner value is cast to Sequence and checked again by the POPOSigningKey constructor.
		return new POPOSigningKey((Sequence) this.getValue());
	}

	public POPOPrivKey getKeyEncipherment() throws PkiException
	{
		if (this.getType() != KEYENCIPHERMENT_TYPE)
		{
			return null;
		}
		// Both private-key variants share POPOPrivKey, built from the inner tagged value; only
		// their outer tag differs.
		return new POPOPrivKey((TaggedValue) this.getValue());
	}

	public POPOPrivKey getKeyAgreement() throws PkiException
	{
		if (this.getType() != KEYAGREEMENT_TYPE)
		{
			return null;
		}
		return new POPOPrivKey((TaggedValue) this.getValue());
	}

	public ASN1Object getASN1Object()
	{
		return this.value;
	}

	public static ChoiceType getASN1Type()
	{
		return ProofOfPossession.type;
	}
}
