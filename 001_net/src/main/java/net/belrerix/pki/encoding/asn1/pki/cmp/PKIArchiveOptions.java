/*
 * Represents the archive-options CHOICE below as a single TaggedValue whose tag number, 0 to 2,
 * tells which alternative is held. Factory methods wrap a value in the matching TaggedType and
 * pass it through the public constructor, so built and decoded values get the same type.match
 * check. Typed getters test getType first and return null or false when a different alternative is
 * held.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

//PKIArchiveOptions ::= CHOICE {
//    encryptedPrivKey     [0] EncryptedKey,
//    keyGenParameters     [1] KeyGenParameters,
//    archiveRemGenPrivKey [2] BOOLEAN
//}
public final class PKIArchiveOptions {

	private final static ChoiceType type = (ChoiceType) ASN1TypeManager
			.getInstance().get("PKIArchiveOptions");

	private final static TaggedType encryptedPrivKeyType = (TaggedType) ASN1TypeManager
			.getInstance().get("PKIArchiveOptions.encryptedPrivKey");

	private final static TaggedType keyGenParametersType = (TaggedType) ASN1TypeManager
			.getInstance().get("PKIArchiveOptions.keyGenParameters");

	private final static TaggedType archiveRemGenPrivKeyType = (TaggedType) ASN1TypeManager
			.getInstance().get("PKIArchiveOptions.archiveRemGenPrivKey");

	/**
	 * These constants equal the tag numbers of the three alternatives and are compared with
	 * getType.
	 */
	public final static int ENCRYPTED_PRIVKEY_TYPE = 0;

	public final static int KEYGEN_PARAMETERS_TYPE = 1;

	public final static int ARCHIVE_REM_GEN_PRIVKEY_TYPE = 2;

	private TaggedValue value;

	public PKIArchiveOptions(TaggedValue value) throws PkiException {
		if (type.match(value)) {
			this.value = value;
		} else {
			throw new PkiException("not PKIArchiveOptions");
		}
	}

	/**
	 * Decoding yields the tagged value, which the constructor then checks again against the CHOICE
	 * type.
	 */
	public static PKIArchiveOptions decode(byte[] data) throws PkiException {
		TaggedValue value = (TaggedValue) ASN1Object.decode(data, type);
		return new PKIArchiveOptions(value);
	}

	public static PKIArchiveOptions NewEncryptedPrivKey(
			EncryptedKey encryptedPrivKey) throws PkiException {
		return new PKIArchiveOptions(new TaggedValue(encryptedPrivKeyType,
				encryptedPrivKey.getASN1Object()));
	}

	/**
	 * The parameter bytes are carried as an OCTET STRING inside tag 1.
	 */
	public static PKIArchiveOptions NewKeyGenParameters(byte[] keyGenParameters)
			throws PkiException {
		return new PKIArchiveOptions(new TaggedValue(keyGenParametersType,
				new OctetString(keyGenParameters)));
	}

	public static PKIArchiveOptions NewArchiveRemGenPrivKey(
			boolean archiveRemGenPrivKey) throws PkiException {
		return new PKIArchiveOptions(new TaggedValue(
				archiveRemGenPrivKeyType,
				archiveRemGenPrivKey ? net.belrerix.pki.encoding.asn1.Boolean.True
						: net.belrerix.pki.encoding.asn1.Boolean.False));
	}

	/**
	 * The tag number of the held value, which matches one of the three constants.
	 */
	public int getType() {
		return this.value.getTagNumber();
	}

	public ASN1Object getValue() {
		return this.value.getInnerValue();
	}

	/**
	 * The inner value of tag 0 is wrapped as an EncryptedKey; other alternatives give null.
	 */
	public EncryptedKey getEncryptedPrivKey() throws PkiException {
		if (this.getType() != ENCRYPTED_PRIVKEY_TYPE) {
			return null;
		}
		return new EncryptedKey(this.getValue());
	}

	/**
	 * Returns the octets of the keyGenParameters alternative (tag 1), or null when another
	 * alternative is held.
	 */
	public byte[] getKeyEncipherment() throws PkiException {
		if (this.getType() != KEYGEN_PARAMETERS_TYPE) {
			return null;
		}
		return ((OctetString) this.getValue()).getValue();
	}

	/**
	 * Returns false both when a false value is held and when another alternative is held, so a
	 * caller that must tell these apart checks getType first.
	 */
	public boolean isArchiveRemGenPrivKey() throws PkiException {
		if (this.getType() != ARCHIVE_REM_GEN_PRIVKEY_TYPE) {
			return false;
		}
		return ((net.belrerix.pki.encoding.asn1.Boolean) this.getValue()).isTrue();
	}

	/**
	 * Returns the tagged value itself, not the inner value that getValue gives.
	 */
	public ASN1Object getASN1Object() {
		return this.value;
	}

	public static ChoiceType getASN1Type() {
		return type;
	}
}
