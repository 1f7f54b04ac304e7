/*
 * Wraps one tagged value of the SCVPCertReference choice, which refers either to a public-key
 * certificate or to an attribute certificate. The NewPkc and NewAC factories turn a certificate,
 * or a hash of it, into a PKCReference or ACReference and take its tagged ASN.1 object after
 * matching it against the choice. getType classifies by tag. getPkc and getAC re-wrap the same
 * tagged value in the matching reference class and return null for the other kind. The match
 * methods ask the reference whether it denotes a given certificate; a wrong kind or any
 * PkiException gives false.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pmi.AttributeCertificate;

public final class CertReference {
	private static final ChoiceType type;
	static {
		type = (ChoiceType)ASN1TypeManager.getInstance().get("SCVPCertReference");
	}
	
	public static final int PKC_TYPE = 0;
	public static final int AC_TYPE = 1;
	
	private TaggedValue value;
	
	/**
	 * Refuses any tagged value that is not an alternative of the choice, so every instance holds a
	 * valid alternative.
	 */
	public CertReference(TaggedValue value) throws PkiException {
		if(type.match(value)){
			this.value = value;
		} else {
			throw new PkiException("not CertReference");
		}
	}
	
	public static CertReference decode(byte[] encodedValue) throws PkiException {
		TaggedValue value = (TaggedValue)ASN1Object.decode(encodedValue, type);
		return new CertReference(value);
	}
	
	public static CertReference NewPkc(X509Certificate certRef) throws PkiException {
		return CertReference.NewPkc(PKCReference.NewCert(certRef));
	}
	
	public static CertReference NewPkc(AlgorithmIdentifier hashAlgorithm, X509Certificate certRef, Hashable hashAlg) throws PkiException {
		return CertReference.NewPkc(PKCReference.NewPkcRef(hashAlgorithm, certRef, hashAlg));
	}
	
	/**
	 * The cast expects the reference's ASN.1 object to be a TaggedValue; the constructor then
	 * checks that it fits this choice.
	 */
	public static CertReference NewPkc(PKCReference pkcRef) throws PkiException {
		return new CertReference((TaggedValue)pkcRef.getASN1Object());
	}
	
	public static CertReference NewAC(ACReference acRef) throws PkiException {
		return new CertReference((TaggedValue)acRef.getASN1Object());
	}
	
	public static CertReference NewAC(AttributeCertificate acRef) throws PkiException{
		return CertReference.NewAC(ACReference.NewAttrCert(acRef));
	}
	
	public static CertReference NewAC(AlgorithmIdentifier hashAlgorithm, AttributeCertificate certRef, Hashable hashAlg) throws PkiException {
		return CertReference.NewAC(ACReference.NewACRef(hashAlgorithm, certRef, hashAlg));
	}
	
	public int getType(){
		// tags 0 and 1 are the PKCReference alternatives, any other tag is an ACReference
		int tag = value.getTagNumber();
		if((0 == tag)||(1 == tag)){
			return PKC_TYPE;
		} else {
			return AC_TYPE;
		}
	}
	public ASN1Object getValue(){
		return value.getInnerValue();
	}
	/**
	 * Passes the whole tagged value, tag included, rather than the inner object from getValue.
	 */
	public PKCReference getPkc() throws PkiException{
		int type = getType();
		if(PKC_TYPE != type){
			return null;
		}
		return new PKCReference(value);
	}
	public ACReference getAC() throws PkiException{
		int type = getType();
		if(AC_TYPE != type){
			return null;
		}
		return new ACReference(value);
	}
	public ASN1Object getASN1Object(){
		return value;
	}
	public static ChoiceType getASN1Type(){
		return type;
	}
	
	/**
	 * The kind check comes before getAC, so acRef is never the null that getAC returns for a PKC
	 * reference.
	 */
	public boolean match(AttributeCertificate attrCert, Hashable hashAlg){
		try{
			if(this.getType()!=CertReference.AC_TYPE){
				return false;
			}
			ACReference acRef = this.getAC();
			return acRef.match(attrCert, hashAlg);
		}catch(PkiException pkie){
			return false;
		}
	}
	
	/**
	 * The kind check comes before getPkc, so pkcRef is never the null that getPkc returns for an
	 * AC reference.
	 */
	public boolean match(X509Certificate certRef, Hashable hashAlg){
		try{
			if(this.getType()!=CertReference.PKC_TYPE){
				return false;
			}
			PKCReference pkcRef = this.getPkc();
			return pkcRef.match(certRef, hashAlg);
		}catch(PkiException pkie){
			return false;
		}
	}
}
