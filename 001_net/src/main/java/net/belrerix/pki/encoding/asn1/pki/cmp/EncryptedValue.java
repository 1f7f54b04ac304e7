package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * <p>此类实现CMP协议的EncryptedValue数据结构，已废弃，定义如下</p>
 * <pre>
 * -- deprecated in favor of EnvelopedData
 * EncryptedValue ::= SEQUENCE {
 *     -- the intended algorithm for which the value will be used
 *     intendedAlg   [0] AlgorithmIdentifier  OPTIONAL,
 *     -- the symmetric algorithm used to encrypt the value
 *     symmAlg       [1] AlgorithmIdentifier  OPTIONAL,
 *     -- the (encrypted) symmetric key used to encrypt the value
 *     encSymmKey    [2] BIT STRING           OPTIONAL,
 *     -- algorithm used to encrypt the symmetric key
 *     keyAlg        [3] AlgorithmIdentifier  OPTIONAL,
 *     -- extra data about the encryption (e.g., encryption mode and prime length)
 *     valueHint     [4] OCTET STRING         OPTIONAL,
 *     -- the encrypted value itself
 *     encValue           BIT STRING
 * }
 * </pre>
 */
public final class EncryptedValue {
	
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("EncryptedValue");
	private ASN1Data data;
	
	/**
	 * @ignore
	 */
	public EncryptedValue(Sequence obj) throws PkiException {
		if(!type.match(obj)) throw new PkiException("bad EncryptedValue");
		// ASN1Data allows fields to be read by name. For example, "symmAlg.value" is the content
		// inside tag [1].
		this.data = new ASN1Data("EncryptedValue", obj);
	}
	
	/**
	 * 创建EncryptedValue类对象
	 * @param intendedAlg the intended algorithm for which the value will be used
	 * @param symmAlg the symmetric algorithm parameters used to encrypt the encValue
	 * @param encSymmKey the symmetric key used to encrypt the value(encrypted)
	 * @param keyAlg algorithm parameter used to encrypt the symmetric key
	 * @param valueHint  extra data about the encryption such as encryption mode, prime length，etc.
	 * @param encValue the encrypted data
	 * @throws PkiException 遇到错误时抛出此异常
	 */
	public EncryptedValue(AlgorithmIdentifier intendedAlg,
			AlgorithmIdentifier symmAlg,
			BitString encSymmKey,
			AlgorithmIdentifier keyAlg,
			byte[] valueHint,
			BitString encValue) throws PkiException {
		// encValue is the only mandatory field. Every other argument is left out when it is null.
		if(encValue == null) throw new PkiException("encValue is NULL");
		Sequence seq = new Sequence(type);
		// The optional fields go in tag order [0] to [4], with encValue last, as the SEQUENCE
		// definition requires. Do not reorder these additions.
		if(intendedAlg != null) seq.add(new TaggedValue(128, 0, true, intendedAlg.getASN1Object()));
		if(symmAlg != null) seq.add(new TaggedValue(128, 1, true, symmAlg.getASN1Object()));
		if(encSymmKey != null) seq.add(new TaggedValue(128, 2, true, encSymmKey));
		if(keyAlg != null) seq.add(new TaggedValue(128, 3, true, keyAlg.getASN1Object()));
		if(valueHint != null) seq.add(new TaggedValue(128, 4, true, new OctetString(valueHint)));
		seq.add(encValue);
		this.data = new ASN1Data("EncryptedValue", seq);
	}

	public EncryptedValue(AlgorithmIdentifier intendedAlg,
			AlgorithmIdentifier symmAlg,
			byte[] encSymmKey,
			AlgorithmIdentifier keyAlg,
			byte[] valueHint,
			byte[] encValue) throws PkiException {
		// Raw bytes become BIT STRINGs with 0 unused bits, so a 16-byte key becomes a 128-bit
		// string.
		this(intendedAlg, symmAlg,
				encSymmKey != null ? new BitString(0, encSymmKey) : null,
				keyAlg,
				valueHint,
				new BitString(0, encValue));

	}
	
	private EncryptedValue(byte[] data) throws PkiException {
		Sequence obj = (Sequence)ASN1Object.decode(data, type);
		this.data = new ASN1Data("EncryptedValue", obj);
	}
	
	public static EncryptedValue decode(byte[] data) throws PkiException {
		return new EncryptedValue(data);
	}
	
	public AlgorithmIdentifier getIntendedAlg() throws PkiException {
		ASN1Object obj = data.getValue("intendedAlg.value");
		if(obj == null) return null;
		return new AlgorithmIdentifier((Sequence)obj);
	}
	
	public AlgorithmIdentifier getSymmAlg() throws PkiException {
		ASN1Object obj = data.getValue("symmAlg.value");
		if(obj == null) return null;
		return new AlgorithmIdentifier((Sequence)obj);
	}

	public byte[] getEncSymmKey() throws PkiException {
		BitString bs = getEncSymmKeyObject();
		if(bs == null) return null;
		// The byte form only exists for whole-byte strings. A key with trailing unused bits must
		// be read through getEncSymmKeyObject.
		if(bs.getUnusedBits() != 0) throw new PkiException("encSymmKey has unusedbits");
		return bs.getValue();
	}
	
	public BitString getEncSymmKeyObject() throws PkiException {
		// ".value" is the content inside the context tag. The result is null when the optional
		// field is absent.
		ASN1Object obj = data.getValue("encSymmKey.value");
		if(obj == null) return null;
		return (BitString)obj;
	}

	public AlgorithmIdentifier getKeyAlg() throws PkiException {
		ASN1Object obj = data.getValue("keyAlg.value");
		if(obj == null) return null;
		return new AlgorithmIdentifier((Sequence)obj);
	}
	
	public byte[] getValueHint() throws PkiException {
		ASN1Object obj = data.getValue("valueHint.value");
		if(obj == null) return null;
		return ((OctetString)obj).getValue();
	}
	
	public byte[] getEncValue() throws PkiException {
		BitString bs = getEncValueObject();
		// There is no null check because encValue is mandatory. The same whole-byte rule as
		// getEncSymmKey applies.
		if(bs.getUnusedBits() != 0) throw new PkiException("encValue has unusedbits");
		return bs.getValue();
	}
	
	public BitString getEncValueObject() throws PkiException {
		return (BitString)data.getValue("encValue");
	}
	
	public ASN1Object getASN1Object() throws PkiException {
		return data.getValue();
	}

	public static SequenceType getASN1Type() {
		return type;
	}

}
