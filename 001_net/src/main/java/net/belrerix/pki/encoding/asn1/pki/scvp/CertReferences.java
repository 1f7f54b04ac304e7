/*
 * Wraps the SCVPCertReferences choice, a tagged list of either PKC references or AC references.
 * The two factories wrap a PKCReferences or ACReferences list in the matching tagged type, looked
 * up when the class loads. The constructor then checks the result against the choice. getType
 * returns the raw tag number. getPkcRefs and getACRefs unwrap the inner sequence into the right
 * list class, or return null when the tag is the other one.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class CertReferences {
	private static final ChoiceType type;
	/**
	 * Tagged wrappers for the two alternatives, used only by the factories so that each list gets
	 * the right tag.
	 */
	private static final TaggedType pkcRefsType;
	private static final TaggedType acRefsType;
	static {
		type = (ChoiceType)ASN1TypeManager.getInstance().get("SCVPCertReferences");
		pkcRefsType = (TaggedType)ASN1TypeManager.getInstance().get("SCVPCertReferences.pkcRefs");
		acRefsType = (TaggedType)ASN1TypeManager.getInstance().get("SCVPCertReferences.acRefs");
	}
	
	public static final int PKCREFS_TYPE = 0;
	public static final int ACREFS_TYPE = 1;
	
	private TaggedValue value;
	
	public CertReferences(TaggedValue value) throws PkiException {
		if(type.match(value)){
			this.value = value;
		} else {
			throw new PkiException("not CertReferences");
		}
	}
	
	public static CertReferences decode(byte[] encodedValue) throws PkiException {
		TaggedValue value = (TaggedValue)ASN1Object.decode(encodedValue, type);
		return new CertReferences(value);
	}
	
	public static CertReferences NewPkcRefs(PKCReferences pkcRefs) throws PkiException {
		return new CertReferences(new TaggedValue(pkcRefsType, pkcRefs.getASN1Object()));
	}
	
	public static CertReferences NewACRefs(ACReferences acRefs) throws PkiException {
		return new CertReferences(new TaggedValue(acRefsType, acRefs.getASN1Object()));
	}
	
	/**
	 * The raw tag number is what getPkcRefs and getACRefs compare against PKCREFS_TYPE and
	 * ACREFS_TYPE.
	 */
	public int getType(){
		return value.getTagNumber();
	}
	public ASN1Object getValue(){
		return value.getInnerValue();
	}
	public PKCReferences getPkcRefs() throws PkiException{
		int type = getType();
		if(PKCREFS_TYPE != type){
			return null;
		}
		// The tag alone chooses the list class; the inner value is cast to SequenceOf and checked
		// by the PKCReferences constructor.
		return new PKCReferences((SequenceOf)getValue());
	}
	public ACReferences getACRefs() throws PkiException{
		int type = getType();
		if(ACREFS_TYPE != type){
			return null;
		}
		return new ACReferences((SequenceOf)getValue());
	}
	public ASN1Object getASN1Object(){
		return value;
	}
	public static ChoiceType getASN1Type(){
		return type;
	}
}
