/*
 * Wraps an ASN.1 Sequence that holds a private key and an optional identifier. The Sequence comes
 * from an existing Sequence checked against the registered "EncKeyWithID" type, from DER bytes
 * through decode, or is built from a PrivateKeyInfo plus either a string or a GeneralName. The
 * getters read element 0 as the key and element 1, when present, as the identifier. They tell the
 * two identifier choices apart only by whether that element is a UTF8String. The Sequence is kept
 * by reference and returned unchanged by getASN1Object.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;

/**
 * <p>此类实现CMP协议的EncKeyWithID数据结构，定义如下</p>
 * <pre>
 * EncKeyWithID ::= SEQUENCE {
 *     privateKey           PrivateKeyInfo,
 *     identifier   CHOICE {
 *         string               UTF8String,
 *         generalName          GeneralName
 *     } OPTIONAL
 * }
 * </pre>
 */
public final class EncKeyWithID {
	
	/**
	 * Looked up once by name from the shared type manager; the same type is used to check, build
	 * and decode every instance.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("EncKeyWithID");
	private Sequence seq;
	
	public static final String OID = "1.2.840.113549.1.9.16.1.21";
	
	public EncKeyWithID(Sequence obj) throws PkiException {
		if(!type.match(obj)) throw new PkiException("bad EncKeyWithID");
		// The given Sequence is stored as is, so later changes to it show through this wrapper.
		seq = obj; 
	}
	
	public EncKeyWithID(PrivateKeyInfo privateKey, String identifier) throws PkiException {
		if(privateKey == null) throw new PkiException("privateKey is NULL");
		seq = new Sequence(type);
		seq.add(privateKey.getASN1Object());
		// A null identifier leaves a one-element Sequence, which every identifier getter reports
		// as absent (-1 or null).
		if(identifier != null) seq.add(new UTF8String(identifier));
	}
	
	public EncKeyWithID(PrivateKeyInfo privateKey, GeneralName name) throws PkiException {
		if(privateKey == null) throw new PkiException("privateKey is NULL");
		seq = new Sequence(type);
		seq.add(privateKey.getASN1Object());
		// The GeneralName is added in its own ASN.1 form; it is later recognised only by not being
		// a UTF8String.
		if(name != null) seq.add(name.getASN1Object());
	}
	
	private EncKeyWithID(byte[] data) throws PkiException {
		// Decoding against the registered type yields the Sequence that the getters index into.
		seq = (Sequence)ASN1Object.decode(data, type);
	}
	
	public static EncKeyWithID decode(byte[] data) throws PkiException {
		return new EncKeyWithID(data);
	}

	public PrivateKeyInfo getPrivateKey() throws PkiException {
		ASN1Object obj = seq.get(0);
		// Element 0 is always the key in every construction path shown, so it is cast straight to
		// a Sequence.
		return new PrivateKeyInfo((Sequence)obj);
	}
	
	public static final int STRING_TYPE = 1;
	public static final int GENERALNAME_TYPE = 2;
	
	public int getIdentifierType() throws PkiException {
		// Size 1 means only the key is present; -1 is outside the two type constants.
		if(seq.size() == 1) return -1;
		ASN1Object obj = seq.get(1);
		if(obj instanceof UTF8String) return STRING_TYPE;
		// Any second element that is not a UTF8String counts as a GeneralName.
		return GENERALNAME_TYPE;
	}
	
	public String getIdentifierString() throws PkiException {
		if(seq.size() == 1) return null;
		ASN1Object obj = seq.get(1);
		if(!(obj instanceof UTF8String)) return null;
		return ((UTF8String)obj).getString();
	}

	public GeneralName getIdentifierGeneralName() throws PkiException {
		if(seq.size() == 1) return null;
		ASN1Object obj = seq.get(1);
		if(obj instanceof UTF8String) return null;
		// The non-string identifier is cast to TaggedValue before being wrapped, so another
		// element type would fail here with a cast error.
		return new GeneralName((TaggedValue)obj);
	}
	
	public Sequence getASN1Object() throws PkiException {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}

}
