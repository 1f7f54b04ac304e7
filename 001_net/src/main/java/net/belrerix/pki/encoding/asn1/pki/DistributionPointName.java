/*
 * Wraps an ASN.1 CHOICE that names a distribution point either by a GeneralNames list or by a
 * RelativeDistinguishedName, held as one TaggedValue whose tag number says which branch is
 * present. The three ASN.1 types are fetched once from ASN1TypeManager in the static block.
 * Instances come from checking an existing value, decoding bytes, or wrapping a name through a
 * factory method. getType reads the tag number, and the typed getters compare it with the two
 * constants before casting the inner value.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class DistributionPointName {


	
	private static final ChoiceType type;
	
	private static final TaggedType fullNameType;
	
	private static final TaggedType nameRelativeToCRLIssuerType;
	
	
	
	static{
		type	= (ChoiceType)
				ASN1TypeManager.getInstance().get("DistributionPointName");
		
		fullNameType = (TaggedType)
				ASN1TypeManager.getInstance().get("DistributionPointName.fullName");
		
		nameRelativeToCRLIssuerType = (TaggedType)
				ASN1TypeManager.getInstance().get("DistributionPointName.nameRelativeToCRLIssuer");
	}
	

	
	private TaggedValue value;
	

	/**
	 * getType returns the tag number, and the getters compare it with these two values.
	 */
	public static final int FULLNAME_TYPE=0;
	
	public static final int NAMERELATIVETOISSUER_TYPE=1;
	

	/**
	 * Rejects any value that the registered CHOICE type does not match, so later casts in the
	 * getters can rely on the shape.
	 */
	public DistributionPointName(TaggedValue value) throws PkiException {
		
		if (!type.match(value))
			throw new PkiException("not DistributionPointName");
		
		this.value = value;
	}

	

	private DistributionPointName(byte[] b) throws PkiException{
		
		value = (TaggedValue)ASN1Object.decode(b, type);
	}

	

	public static DistributionPointName decode(byte[] b) throws PkiException{
		
		return new DistributionPointName(b);
	}
	
	

	private DistributionPointName(GeneralNames names) throws PkiException{
		
		// Builds the tag from the registered fullName type, so getType later reports the tag
		// number that type carries.
		value = new TaggedValue(fullNameType,names.getASN1Object());
	}
	
	

	private DistributionPointName(RelativeDistinguishedName rdn) throws PkiException{
		
		value = new TaggedValue(nameRelativeToCRLIssuerType,rdn.getASN1Object());
	}

	

	public static DistributionPointName NewFullName(GeneralNames names) throws PkiException{
		
		return new DistributionPointName(names);
	}
	
	

	public static DistributionPointName NewNameRelativeToCRLIssuer(RelativeDistinguishedName rdn) throws PkiException{
		
		return new DistributionPointName(rdn);
	}
	
	

	public int getType() {
		
		return value.getTagNumber();
	}

	

	public ASN1Object getValue() {
		
		return value.getInnerValue();
	}
	
	/**
	 * Returns null rather than throwing when the value holds the other branch.
	 */
	public GeneralNames getFullName() throws PkiException {
		
		if (getType()!=FULLNAME_TYPE)
			return null;
		
		// The cast relies on the full-name branch holding a SequenceOf; the RDN branch is read as
		// a SetOf below.
		return new GeneralNames((SequenceOf)getValue());
	}

	/**
	 * Returns null when the tag is FULLNAME_TYPE.
	 */
	public RelativeDistinguishedName getNameRelativeToCRLIssuer() throws PkiException {
		
		if (getType()!=NAMERELATIVETOISSUER_TYPE)
			return null;
		
		return new RelativeDistinguishedName((SetOf)getValue());
	}

	public ASN1Object getASN1Object() {
		
		return value;
	}
	
	public static ChoiceType getASN1Type(){
		return type;
	}

}
