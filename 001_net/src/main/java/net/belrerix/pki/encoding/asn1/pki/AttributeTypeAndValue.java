/*
 * Wraps an X.500-style AttributeTypeAndValue, a SEQUENCE of an OID and one value, and renders it
 * as an LDAP-style "name=value" string. The public getLdapName overloads fill a StringBuilder
 * through the package-level getLdapName. That method looks the OID up first in an optional caller
 * map and then in a built-in table of short names. It then writes either the escaped text from
 * getStringValue or, when no name is known or the value is not a string type, "#" followed by the
 * hex of the value's encoding. Components must stay in the order OID then value, because the
 * getters read them by index.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Map;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BMPString;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.NumericString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.PrintableString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TeletexString;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.UniversalString;
import net.belrerix.pki.encoding.asn1.Unknown;
import net.belrerix.pki.encoding.asn1.VisibleString;

/**
 * 
 * 
 * <pre>
 * AttributeTypeAndValue ::= SEQUENCE {
 *                                type  ATTRIBUTE.&id({IOSet}),
 *                                value ATTRIBUTE.&Type({IOSet}{@type})
 *                             }
 * ATTRIBUTE ::= CLASS {
 *                    &derivation      ATTRIBUTE OPTIONAL,
 *                    &Type,
 *                    &equality-match  MATCHING-RULE OPTIONAL,
 *                    &ordering-match  MATCHING-RULE OPTIONAL,
 *                    &substrings-match MATCHING-RULE OPTIONAL,
 *                    &single-valued   BOOLEAN DEFAULT FALSE,
 *                    &id              OBJECT IDENTIFIER UNIQUE
 *                  }
 * </pre>
 * 
 */
public final class AttributeTypeAndValue 
{
	/**
	 * "AttributeTypeAndValue" sequence type fetched once at class load; the constructors validate
	 * or decode against it.
	 */
	private static final SequenceType type;
	
	static {
		type = (SequenceType)ASN1TypeManager.getInstance().get("AttributeTypeAndValue");
	}
	
	private Sequence attr;

	/**
	 * The parameter named type shadows the static field, which is why the field is reached as
	 * AttributeTypeAndValue.type.
	 */
	public AttributeTypeAndValue(String type,ASN1Object value) throws PkiException {
		attr = new Sequence(AttributeTypeAndValue.type);
		
		attr.add(new ObjectIdentifier(type));
		
		attr.add(value);
	}
	
	public AttributeTypeAndValue(Sequence sequence) throws PkiException {
		if(!AttributeTypeAndValue.type.match(sequence)){
			throw new PkiException("not AttributeTypeAndValue");
		}
		
		attr = sequence;
	}
	
	
	private AttributeTypeAndValue(byte[] encode) throws PkiException{
		attr = (Sequence)ASN1Object.decode(encode, AttributeTypeAndValue.type);
	}
	
	public static AttributeTypeAndValue decode(byte[] encode) throws PkiException {
		return new AttributeTypeAndValue(encode);
	}
	
	public String getType() {
		return ((ObjectIdentifier)attr.get(0)).getString();
	}
	
	public ASN1Object getValue() {
		return attr.get(1);
	}
	
	public Sequence getASN1Object() throws PkiException {		
		return  this.attr;
	}
	
	
	/**
	 * Returns the value as a Java string for each supported ASN.1 string type; an Unknown value is
	 * first converted to its basic object, so a string type held as Unknown still matches.
	 */
	public String getStringValue() throws PkiException {
		ASN1Object value = getValue();
		if(value instanceof Unknown) {
			value = ((Unknown)value).toBasicASN1Object();
		}
		
		if(value instanceof BMPString) {
			return ((BMPString)value).getString();
			
		}else if(value instanceof IA5String) {
			return ((IA5String)value).getString();
			
		}else if(value instanceof NumericString) {
			return ((NumericString)value).getString();
			
		}else if(value instanceof PrintableString) {
			return ((PrintableString)value).getString();
			
		}else if(value instanceof UniversalString) {
			return ((UniversalString)value).getString();
			
		}else if(value instanceof UTF8String) {
			return ((UTF8String)value).getString();
			
		}else if(value instanceof VisibleString) {
			return ((VisibleString)value).getString();
			
		}else if(value instanceof TeletexString) {
			// TeletexString bytes are mapped one to one onto chars, so only 7-bit ASCII is
			// accepted; a byte with the high bit set is negative in Java and throws.
			byte[] b = ((TeletexString)value).getValue();
			char[] c = new char[b.length];
			for(int i=0;i<b.length;i++) {
				if(b[i] < 0 || b[i] > 127) {
					throw new PkiException("unsupport t61string,not ascii");
				}
				
				c[i] = (char)b[i];
			}
			
			return new String(c);
			
		}else {
			// Any non-string value throws here, and getLdapName catches that to fall back to the
			// hex form.
			throw new PkiException("not string type");
		}

	}
	
	public static SequenceType getASN1Type() {
		return type;
	}


	
	public String getLdapName(Map<String,String> customNameMap) throws PkiException {
		StringBuilder sb = new StringBuilder();
		getLdapName(sb,customNameMap);
		return sb.toString();
	}
	
	
	public String getLdapName() throws PkiException {
		// Passing null skips the custom map, so only the built-in short names apply.
		return getLdapName(null);
	}
	
	void getLdapName(StringBuilder sb,Map<String,String> customNameMap) throws PkiException {
		boolean flag;
		String oid = getType();
		String name = getLdapOidName(customNameMap,oid);
		if(name == null) {
			flag = true;
		}else {
			flag = false;
		}
		
		if(flag) { //no known name: oid=#hex
			sb.append(oid).append("=");
			
			byte[] encode = getValue().encode();
			
			sb.append("#").append(Hex.encode(true, encode));
			
		}else {
			sb.append(name).append("=");
			
			String value;
			// A known name whose value is not a readable string, such as an INTEGER or a non-ASCII
			// TeletexString, is still written as name=#hex, and the method returns early.
			try {
				value = getStringValue();
			}catch(Exception e) {
				byte[] encode = getValue().encode();
				sb.append("#").append(Hex.encode(true, encode));
				
				return;
			}
			
			getLdapAttrValue(sb,value);
		}
	}

	/**
	 * Appends the attribute value with LDAP special characters escaped.
	 */
	private void getLdapAttrValue(StringBuilder sb,String attrValue) {
		// Example: " a#," becomes "\ a#\,": the leading space and the comma are escaped but the
		// inner '#' is not; a lone " " is escaped through the trailing-space branch.
		char[] value = attrValue.toCharArray();
		int len = value.length;
		for(int i=0;i<len;i++) {
			// Only a '#' in first position is escaped, so the text cannot be read as the #hex form
			// that getLdapName writes for non-string values.
			if(value[i] == '#' && i == 0) { //a leading '#' is escaped
				sb.append("\\#");
				
			}else if(value[i] == '"' || value[i] == '+' || value[i] == ',' || value[i] == ';'
					|| value[i] == '<' || value[i] == '=' || value[i] == '>' || value[i] == '\\') {
				sb.append("\\").append(value[i]);
				
			}else if(value[i] == ' ' && i == len-1) {
				sb.append("\\ ");
				
			}else if(value[i] == ' ' && i == 0) {
				sb.append("\\ ");
				
			}else if(value[i] == 0) {
				// A NUL char is written as a backslash followed by the two hex digits 00.
				sb.append("\\00");
				
			}else {
				sb.append(value[i]);
			}
		}
	}
	
	
	private String getLdapOidName(Map<String,String> customNameMap,String oid) {
		if(customNameMap != null) {
			String name = customNameMap.get(oid);
			if(name != null) {
				return name;
			}
		}
		
		if(oid.equals("2.5.4.6")) {
			return "C";
			
		}else if(oid.equals("2.5.4.8")) {
			return "ST";
			
		}else if(oid.equals("2.5.4.7")) {
			return "L";
			
		}else if(oid.equals("2.5.4.10")) {
			return "O";
			
		}else if(oid.equals("2.5.4.11")) {
			return "OU";
			
		}else if(oid.equals("2.5.4.3")) {
			return "CN";
			
		}else if(oid.equals("2.5.4.9")) {
			return "STREET";
			
		}else if(oid.equals("0.9.2342.19200300.100.1.25")) {
			return "DC";
			
		}else if(oid.equals("0.9.2342.19200300.100.1.1")) {
			return "UID";
			
		}else if(oid.equals("1.2.840.113549.1.9.1")) {
			return "E";
			
		}else {
			// Null makes getLdapName write the dotted OID with a hex value.
			return null;
		}
	}



}
