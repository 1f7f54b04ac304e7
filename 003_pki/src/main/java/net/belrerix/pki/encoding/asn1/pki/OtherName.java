/*
 * Wraps an ASN.1 OtherName sequence made of a type OID followed by a tagged value. It uses the
 * schema types registered in ASN1TypeManager as "OtherName" and "OtherName.value". An instance is
 * built from an OID and value, taken from a Sequence that matches the schema, or decoded from
 * bytes. The getters read element 0 as the OID and element 1 as the tagged value.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class OtherName {
	private static final SequenceType type;
	private static final TaggedType valueType;
	
	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get("OtherName");
		valueType = (TaggedType) ASN1TypeManager.getInstance().get("OtherName.value");
	}
	
	private Sequence name;
	
	public static final String UPN_OID = "1.3.6.1.4.1.311.20.2.3";
	public static final String SMTP_UTF8_MAILBOX_OID = "1.3.6.1.5.5.7.8.9";

	
	/**
	 * The OID string goes in first and the value is wrapped in the schema's tag, giving the
	 * element order the getters expect.
	 */
	public OtherName(String type,ASN1Object value) throws PkiException {
		name = new Sequence(OtherName.type);
		name.add(new ObjectIdentifier(type));
		name.add(new TaggedValue(valueType,value));
	}
	
	/**
	 * A Sequence that does not match the OtherName schema is rejected, so the getters' casts hold
	 * for accepted input.
	 */
	public OtherName(Sequence name) throws PkiException {
		if(!type.match(name)) {
			throw new PkiException("not OtherName");
		}
		
		this.name = name;
	}
	
	private OtherName(byte[] data) throws PkiException {
		name = (Sequence) ASN1Object.decode(data, type);
	}

	public static OtherName decode(byte[] data) throws PkiException {
		return new OtherName(data);
	}
	
	public String getType() {
		return ((ObjectIdentifier)name.get(0)).getString();
	}
	
	/**
	 * Returns the value inside the tag, not the TaggedValue wrapper.
	 */
	public ASN1Object getValue() {
		return ((TaggedValue)name.get(1)).getInnerValue();
	}
	
	public Sequence getASN1Object() throws PkiException {
		return name;
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
}
