/*
 * Holds one proof-of-possession value for a private key, stored as an ASN.1 choice whose tag
 * number selects one of five alternatives. The factory methods wrap their argument in the matching
 * alternative's tagged type. `decode` instead parses bytes against the choice type. Both paths go
 * through the constructor's match check. Each typed getter compares the tag number with its
 * constant and casts or wraps the inner value. It returns null, or -1 for the integer alternative,
 * when another alternative is held. All types are fetched once, by name, from the shared type
 * manager.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedData;

/**
 * 隐私密钥拥有证明(RFC4210)<br>
 * 
 */
public final class POPOPrivKey {

	/**
	 * The casts assume the manager registers `POPOPrivKey` as a choice type and each alternative
	 * name as a tagged type; a missing or different entry fails when the class loads.
	 */
	private final static ChoiceType type = (ChoiceType) ASN1TypeManager
			.getInstance().get("POPOPrivKey");
	private final static TaggedType thisMessageType = (TaggedType) ASN1TypeManager
			.getInstance().get("POPOPrivKey.thisMessage");
	private final static TaggedType subsequentMessageType = (TaggedType) ASN1TypeManager
			.getInstance().get("POPOPrivKey.subsequentMessage");
	private final static TaggedType dhMACType = (TaggedType) ASN1TypeManager
			.getInstance().get("POPOPrivKey.dhMAC");
	private final static TaggedType agreeMACType = (TaggedType) ASN1TypeManager
			.getInstance().get("POPOPrivKey.agreeMAC");
	private final static TaggedType encryptedKeyType = (TaggedType) ASN1TypeManager
			.getInstance().get("POPOPrivKey.encryptedKey");

	/**
	 * 类型:比特串
	 */
	public final static int THISMESSAGE_TYPE = 0;
	/**
	 * 类型:整数
	 */
	public final static int SUBSEQUENTMESSAGE_TYPE = 1;
	/**
	 * 类型:比特串
	 */
	public final static int DHMAC_TYPE = 2;
	/**
	 * 类型:PKMACValue
	 */
	public final static int AGREEMAC_TYPE = 3;
	/**
	 * 类型:CMSEnvelopedData
	 */
	public final static int ENCRYPTEDKEY_TYPE = 4;

	/**
	 * 值:0
	 */
	public final static int SUBSEQUENTMESSAGE_ENCRCERT_TYPE = 0;
	/**
	 * 值:1
	 */
	public final static int SUBSEQUENTMESSAGE_CHALLENGE_TYPE = 1;

	/**
	 * Set only in the constructor, so the selected alternative never changes after construction.
	 */
	private TaggedValue value;

	/**
	 * 对逻辑对象种类进行验证
	 */
	public POPOPrivKey(TaggedValue value) throws PkiException {

		// Every instance, whether built by a factory or by `decode`, passes this check, so the
		// getters can rely on the tag number naming a valid alternative.
		if (!type.match(value))
			throw new PkiException("not POPOPrivKey");
		this.value = value;
	}

	/**
	 * 对逻辑对象种类进行验证
	 */
	public static POPOPrivKey decode(byte[] encoded) throws PkiException {

		// The cast expects the decoder to yield a tagged value for a choice type; the constructor
		// then repeats the match check.
		TaggedValue value = (TaggedValue) ASN1Object.decode(encoded, type);
		return new POPOPrivKey(value);
	}

	public static POPOPrivKey NewThisMessage(BitString thisMessage)
			throws PkiException {

		return new POPOPrivKey(new TaggedValue(thisMessageType, thisMessage));
	}

	public static POPOPrivKey NewSubsequentMessage(int subsequentMessage)
			throws PkiException {

		// Only the two defined values pass; for example 2 throws here before any tagged value is
		// built.
		if (subsequentMessage != SUBSEQUENTMESSAGE_ENCRCERT_TYPE
				&& subsequentMessage != SUBSEQUENTMESSAGE_CHALLENGE_TYPE)
			throw new PkiException("bad subsequentMessage:" + subsequentMessage);
		return new POPOPrivKey(new TaggedValue(subsequentMessageType,
				new net.belrerix.pki.encoding.asn1.Integer(subsequentMessage)));
	}

	public static POPOPrivKey NewDHMAC(BitString dhMAC) throws PkiException {

		return new POPOPrivKey(new TaggedValue(dhMACType, dhMAC));
	}

	public static POPOPrivKey NewAgreeMAC(PKMACValue agreeMAC)
			throws PkiException {

		// The wrapper is stored as its ASN.1 object; `getAgreeMAC` rebuilds a `PKMACValue` from it
		// as a sequence.
		return new POPOPrivKey(new TaggedValue(agreeMACType, agreeMAC
				.getASN1Object()));
	}

	public static POPOPrivKey NewEncryptedKey(EnvelopedData encryptedKey)
			throws PkiException {

		return new POPOPrivKey(new TaggedValue(encryptedKeyType, encryptedKey
				.getASN1Object()));
	}

	/**
	 * 获得实际内容标记值(THISMESSAGE_TYPE,SUBSEQUENTMESSAGE_TYPE,
	 * DHMAC_TYPE,AGREEMAC_TYPE,ENCRYPTEDKEY_TYPE其中的一个)
	 */
	public int getType() {

		// The tag number is compared directly with the `*_TYPE` constants; for example tag 3 means
		// the agreeMAC alternative.
		return value.getTagNumber();
	}

	public ASN1Object getValue() {

		return value.getInnerValue();
	}

	public BitString getThisMessage() throws PkiException {

		if (getType() != THISMESSAGE_TYPE)
			return null;
		return (BitString) getValue();
	}

	/**
	 * 可能为SUBSEQUENTMESSAGE_ENCRCERT_TYPE,
	 * SUBSEQUENTMESSAGE_CHALLENGE_TYPE其中之一
	 */
	public int getSubsequentMessage() throws PkiException {

		// -1 is used for another alternative because 0 and 1 are both valid values.
		if (getType() != SUBSEQUENTMESSAGE_TYPE)
			return -1;
		return ((net.belrerix.pki.encoding.asn1.Integer) getValue())
				.getIntegerValue();
	}

	public BitString getDHMAC() throws PkiException {

		if (getType() != DHMAC_TYPE)
			return null;
		return (BitString) getValue();
	}

	public PKMACValue getAgreeMAC() throws PkiException {

		if (getType() != AGREEMAC_TYPE)
			return null;
		// Each call builds a new wrapper around the stored sequence.
		return new PKMACValue((Sequence) getValue());
	}

	public EnvelopedData getEncryptedKey() throws PkiException {

		if (getType() != ENCRYPTEDKEY_TYPE)
			return null;
		return new EnvelopedData((Sequence) getValue());
	}

	public ASN1Object getASN1Object() {

		return value;
	}

	public static ChoiceType getASN1Type() {

		return type;
	}
}
