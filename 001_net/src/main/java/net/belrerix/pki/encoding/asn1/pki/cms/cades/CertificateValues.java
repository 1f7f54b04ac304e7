/*
 * Holds a SEQUENCE OF certificates and checks it against a list of certificate references. The
 * list can start empty and be filled with add, be wrapped from a checked SequenceOf, or be
 * decoded. match pairs each reference with a distinct certificate through getIndex, which tries
 * each certificate with the reference's own match. One leftover certificate is allowed only if it
 * equals the given signing certificate.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * 
 * CertificateValues ::= SEQUENCE OF Certificate
 *
 */
public final class CertificateValues {
	
	private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.getInstance().get("CertificateValues");
	/**
	 * Underlying list; add appends to it directly, and getASN1Object returns this same object.
	 */
	private SequenceOf seqOf;

	
	public CertificateValues(){
		this.seqOf = new SequenceOf(type);
	}
	/**
	 * constructor
	 * @param seqOf
	 * @throws PkiException
	 */
	public CertificateValues(SequenceOf seqOf) throws PkiException{
		if(!type.match(seqOf)){
			throw new PkiException("not CertificateValues");
		}
		this.seqOf = seqOf; 
	}
	

	private CertificateValues(byte[] encoding) throws PkiException{
		this.seqOf = (SequenceOf)ASN1Object.decode(encoding, type);
	}
	
	public static CertificateValues decode(byte[] encoding) throws PkiException{
		return new CertificateValues(encoding);
	}

	public void add(X509Certificate cert) throws PkiException{
		this.seqOf.add(cert.getASN1Object());
	}
	
	public int size(){
		return this.seqOf.size();
	}
	
	public X509Certificate get(int index) throws PkiException{
		ASN1Object item = this.seqOf.get(index);
		if(item == null){
			return null;
		}
		return new X509Certificate((Sequence)item);
	}	
	
	public ASN1Object getASN1Object() throws PkiException {
		return this.seqOf;
	}

	public static SequenceOfType getASN1Type(){
		return CertificateValues.type;
	}
	
	/**
	 * The certificate count must equal the reference count or exceed it by exactly one. For
	 * example, with 4 certificates and 3 references, each reference claims a distinct index, and
	 * the one unclaimed certificate must equal signCert. Because getIndex returns the first match,
	 * two references matching the same certificate fail, even if a duplicate copy exists later.
	 */
	public boolean match(CompleteCertificateRefs ref, X509Certificate signCert, Hashable hasher) throws PkiException{
		int certCount = this.size();
		int refCount = ref.size();
		if(certCount != refCount && certCount != (refCount + 1)){
			return false;
		}
		boolean[] exist = new boolean[certCount];
		for(int i=0; i<certCount; i++){
			exist[i] = false;
		}
		
		int index;
		OtherCertID otherCertId;
		for(int i=0; i<refCount; i++){
			otherCertId = ref.get(i);
			index = this.getIndex(otherCertId, hasher);
			if(index == -1){
				return false;
			}
			// A certificate already claimed by an earlier reference cannot satisfy a second one.
			if(exist[index]){
				return false;
			}
			exist[index] = true;
		}
		
		if(certCount == refCount){
			return true;
		}
		// With one certificate more than references, the extra one can only be accounted for by a
		// signing certificate.
		if(signCert == null){
			return false;
		}
		//signCert
		index = -1;
		for(int i=0; i<certCount; i++){
			if(exist[i]){
				continue;
			}
			index = i;
			break;
		}
		
		// Exactly one index is unclaimed here, because refCount distinct slots out of refCount+1
		// were marked, so index is never -1.
		X509Certificate cert = this.get(index);
		return cert.equals(signCert);
	}
	
	/**
	 * Linear search returning the first certificate the reference matches, or -1 if none does.
	 */
	private int getIndex(OtherCertID otherCertId, Hashable hasher) throws PkiException{
		int count = this.size();
		for(int i=0; i<count; i++){
			if(otherCertId.match(this.get(i), hasher)){
				return i;
			}
		}
		return -1;
	}
}
