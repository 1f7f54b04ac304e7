/*
 * Models a distinguished name as an ordered list of RelativeDistinguishedName objects, keeping the
 * ASN.1 form when decoded and rebuilding it from the list otherwise. Decoding checks the sequence
 * against the registered DistinguishedName type and converts each element into the list. equals
 * and hashCode both compare DER encodings produced by getASN1Object, so two names are equal only
 * when they encode to the same bytes. getLdapName walks the same list in reverse to produce a
 * comma-separated string.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SetOf;

/**
  <pre>
X500Name ::= CHOICE {
	rdnSequence  DistinguishedName
}
DistinguishedName ::= SEQUENCE SIZE (1..MAX) OF RelativeDistinguishedName 
</pre>
 * 
 */
public final class X500Name {
	private static final SequenceOfType dnType;
	/**
	 * Backs size, get, add and getLdapName for every instance, whether decoded or built with add.
	 */
	private ArrayList<RelativeDistinguishedName> list = new ArrayList();
	/**
	 * Set only by the SequenceOf constructor; when non-null, getASN1Object returns it as given
	 * instead of an encoding built from the list.
	 */
	private SequenceOf name;
	/**
	 * Public attribute type OID strings for callers building or inspecting RDNs.
	 */
	public static final String COMMONNAME_OID = "2.5.4.3";

	public static final String SURNAME_OID = "2.5.4.4";

	public static final String SERIALNUMBER_OID = "2.5.4.5";

	public static final String COUNTRYNAME_OID = "2.5.4.6";

	public static final String LOCALITYNAME_OID = "2.5.4.7";

	public static final String STATEORPROVINCENAME_OID = "2.5.4.8";

	public static final String STREETADDRESS_OID = "2.5.4.9";

	public static final String ORGANIZATIONNAME_OID = "2.5.4.10";

	public static final String ORGANIZATIONUNITNAME_OID = "2.5.4.11";

	public static final String TITLE_OID = "2.5.4.12";

	public static final String DESCRIPTION_OID = "2.5.4.13";

	public static final String SEARCHGUIDE_OID = "2.5.4.14";

	public static final String BUSINESSCATEGORY_OID = "2.5.4.15";

	public static final String POSTALADDRESS_OID = "2.5.4.16";

	public static final String POSTALCODE_OID = "2.5.4.17";

	public static final String POSTOFFICEBOX_OID = "2.5.4.18";

	public static final String PHYSICALDELIVEROFFICENAME_OID = "2.5.4.19";

	public static final String TELEPHONE_NUMBER_OID = "2.5.4.20";

	public static final String TELEX_NUMBER_OID = "2.5.4.21";

	public static final String FACSIMILE_TELEPHONE_NUMBER_OID = "2.5.4.23";

	public static final String X121ADDRESS_OID = "2.5.4.24";

	public static final String INTERNATIONAL_ISDN_NUMBER_OID = "2.5.4.25";

	public static final String REGISTERED_ADDRESS_OID = "2.5.4.26";

	public static final String DESTINATION_INDICATOR_OID = "2.5.4.27";

	public static final String PREFFERRED_DELIVERY_METHOD_OID = "2.5.4.28";

	public static final String PRESENTATION_ADDRESS_OID = "2.5.4.29";

	public static final String SUPPORTED_APPLICATION_CONTEXT_OID = "2.5.4.30";

	public static final String MEMBER_OID = "2.5.4.31";

	public static final String OWER_OID = "2.5.4.32";

	public static final String ROLE_OCCUPANT_OID = "2.5.4.33";

	public static final String SEEALSO_OID = "2.5.4.34";

	public static final String NAME_OID = "2.5.4.41";

	public static final String GIVEN_NAME_OID = "2.5.4.42";

	public static final String INITIALS_OID = "2.5.4.43";

	public static final String GENERATION_QUALIFIER_OID = "2.5.4.44";

	public static final String UNIQUE_IDENTIFIER_OID = "2.5.4.45";

	public static final String DNQUALIFIER_OID = "2.5.4.46";

	public static final String ENHANCED_SEARCHGUIDE_OID = "2.5.4.47";

	public static final String PROTOCOL_INFORMATION_OID = "2.5.4.48";

	public static final String DISTINGUISHED_NAME_OID = "2.5.4.49";

	public static final String UNIQUE_MEMBER_OID = "2.5.4.50";

	public static final String HOUSE_IDENTIFIER_OID = "2.5.4.51";

	public static final String DMDNAME_OID = "2.5.4.54";

	public static final String PSEUDONYM_OID = "2.5.4.65";

	public static final String UUIDPAIR_OID = "2.5.4.76";

	public static final String EMAILADDRESS_OID = "1.2.840.113549.1.9.1";

	public static final String DOMAIN_COMPONENT_OID = "0.9.2342.19200300.100.1.25";

	public static final String USERID_OID = "0.9.2342.19200300.100.1.1";

	public X500Name(SequenceOf name) throws PkiException {
		if (!dnType.match(name))
			throw new PkiException("not X500Name");
		int size = name.size();
		for (int i = 0; i < size; i++) {
			ASN1Object rdn = name.get(i);
			// Each element is cast to SetOf and appended, so list order matches encoding order.
			add(new RelativeDistinguishedName((SetOf) rdn));
		}
		this.name = name;
	}

	public static X500Name decode(byte[] data) throws PkiException {
		SequenceOf name = (SequenceOf) ASN1Object.decode(data, dnType);
		return new X500Name(name);
	}

	/**
	 * Starts with an empty list and no kept encoding; RDNs are supplied through add.
	 */
	public X500Name() {
	}

	public void add(RelativeDistinguishedName rdn) {
		list.add(rdn);
	}

	public int size() {
		return list.size();
	}

	public RelativeDistinguishedName get(int index) {
		return list.get(index);
	}

	public SequenceOf getASN1Object() throws PkiException {
		if (name != null)
			return name;
		// Rebuilt on every call when nothing was decoded, adding each RDN's ASN.1 object in list
		// order; an empty name gives an empty sequence.
		SequenceOf dn = new SequenceOf(dnType);
		int size = size();
		for (int i = 0; i < size; i++) {
			dn.add(get(i).getASN1Object());
		}
		return dn;
	}

	public static SequenceOfType getASN1Type() {
		return dnType;
	}

	public String getLdapName(Map<String, String> nameMap) throws PkiException {
		StringBuilder builder = new StringBuilder();

		getLdapName(builder, nameMap);
		return builder.toString();
	}

	public String getLdapName() throws PkiException {
		// A null map is passed on to each RDN's getLdapName.
		return getLdapName(null);
	}

	private void getLdapName(StringBuilder builder, Map<String, String> nameMap)
			throws PkiException {
		int i = 0;
		int count = size();
		// An empty name leaves the builder untouched, giving an empty string.
		if (count == 0) {
			return;
		}
		// Output runs from the last RDN to the first, with a comma after each except the one at
		// index 0, where the loop leaves i; e.g. RDNs at indexes 0, 1, 2 are written in the order
		// 2, 1, 0, joined by commas.
		for (i = count - 1; i >= 1; i--) {
			get(i).getLdapName(builder, nameMap);
			builder.append(",");
		}
		get(i).getLdapName(builder, nameMap);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof X500Name))
			return false;
		try {
			// An encoding failure on either side makes the names unequal.
			byte[] encode1 = getASN1Object().encode();
			byte[] encode2 = ((X500Name) obj).getASN1Object().encode();
			return Arrays.equals(encode1, encode2);
		} catch (PkiException ignored) {
		}

		return false;
	}

	public int hashCode() {
		try {
			// Hashes the same DER bytes that equals compares, so the two stay consistent; a failed
			// encoding hashes to 0.
			return Arrays.hashCode(getASN1Object().encode());
		} catch (PkiException ignored) {
		}

		return 0;
	}

	static {
		dnType = (SequenceOfType) ASN1TypeManager.getInstance().get(
				"DistinguishedName");
	}
}
