/*
 * Represents the authInfo choice, which is either a sender GeneralName under a context tag or a
 * PKMACValue SEQUENCE. The variant is told apart only by whether the stored value is a
 * TaggedValue. That one test drives getType, getSender and getPublicKeyMAC, so a tagged MAC value
 * would be misread as a sender.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;

public final class POPOSigningKeyInputAuthInfo
{
	private static final ChoiceType	type				= (ChoiceType) ASN1TypeManager.getInstance().get("POPOSigningKeyInput.authInfo");
	private ASN1Object				value;

	public static final int			SENDER_TYPE			= 1;
	public static final int			PUBLICKEY_MAC_TYPE	= 2;

	public POPOSigningKeyInputAuthInfo(ASN1Object value) throws PkiException
	{
		if (!POPOSigningKeyInputAuthInfo.type.match(value))
		{
			throw new PkiException("not POPOSigningKeyInputAuthInfo");
		}

		this.value = value;
	}

	public POPOSigningKeyInputAuthInfo(GeneralName sender) throws PkiException
	{
		// Context-specific tag 0 wraps the sender, and getSender unwraps it again. Unlike the
		// ASN1Object constructor, no schema check runs here.
		this.value = new TaggedValue(128, 0, false, sender.getASN1Object());
	}

	public POPOSigningKeyInputAuthInfo(PKMACValue publicKeyMAC) throws PkiException
	{
		this.value = publicKeyMAC.getASN1Object();
	}

	private POPOSigningKeyInputAuthInfo(byte[] data) throws PkiException
	{
		this.value = ASN1Object.decode(data, POPOSigningKeyInputAuthInfo.type);
	}

	public static POPOSigningKeyInputAuthInfo decode(byte[] data) throws PkiException
	{
		return new POPOSigningKeyInputAuthInfo(data);
	}

	public int getType()
	{
		if (this.value instanceof TaggedValue)
		{
			// The literals equal SENDER_TYPE and PUBLICKEY_MAC_TYPE.
			return 1;
		}
		return 2;
	}

	public GeneralName getSender() throws PkiException
	{
		if (!(this.value instanceof TaggedValue))
		{
			return null;
		}
		// The inner value is itself a TaggedValue, the GeneralName's own choice encoding, and
		// GeneralName is built from it.
		return new GeneralName((TaggedValue) ((TaggedValue) this.value).getInnerValue());
	}

	public PKMACValue getPublicKeyMAC() throws PkiException
	{
		if (this.value instanceof TaggedValue)
		{
			return null;
		}
		// Any untagged value is taken as the MAC variant and cast to Sequence.
		return new PKMACValue((Sequence) this.value);
	}

	public ASN1Object getASN1Object()
	{
		return this.value;
	}

	public static ChoiceType getASN1Type()
	{
		return POPOSigningKeyInputAuthInfo.type;
	}
}
