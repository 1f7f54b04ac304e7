/*
 * Holds a SEQUENCE OF OtherCertID as a SequenceOf tied to the type registered under
 * "CompleteCertificateRefs", made empty, from a type-checked SequenceOf, or by decoding bytes.
 * Entries go in as their ASN.1 objects and come back as OtherCertID wrappers on each get, and
 * getIndex walks them in order to locate a certificate.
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

//ASN1 Type:
//	CompleteCertificateRefs ::= SEQUENCE OF OtherCertID
public final class CompleteCertificateRefs {
	private static final SequenceOfType type=(SequenceOfType)
			ASN1TypeManager.getInstance().get("CompleteCertificateRefs");
	
	private SequenceOf seqOf;
	
	public CompleteCertificateRefs()
	{
		this.seqOf=new SequenceOf(type);
	}
	
	public CompleteCertificateRefs(SequenceOf seqOf) throws PkiException
	{
		// A SequenceOf that does not match the registered type is refused, so only a matching
		// value is stored.
		if(!type.match(seqOf))
		{
			throw new PkiException("not CompleteCertificateRefs");
		}
		this.seqOf=seqOf;
	}
	
	 private CompleteCertificateRefs(byte[] buf) throws PkiException
	 {
		 this.seqOf=(SequenceOf)ASN1Object.decode(buf, type);
	 }
	 
	 public static CompleteCertificateRefs decode(byte[] buf) throws PkiException
	 {
		 return new CompleteCertificateRefs(buf);
	 }
	 
	 public void add(OtherCertID ref) throws PkiException
	 {
		 this.seqOf.add(ref.getASN1Object());
	 }
	 
	 public int size()
	 {
		 return this.seqOf.size();
	 }
	 
	 public OtherCertID get(int index) throws PkiException
	 {
		 ASN1Object tmp=this.seqOf.get(index);
		 // An absent entry yields null instead of a wrapper.
		 if(tmp==null)
		 {
			 return null;
		 }
		 return new OtherCertID((Sequence)tmp);
	 }
	 
	 public ASN1Object getASN1Object() throws PkiException
	 {
		 return this.seqOf;
	 }
	 
	 public static SequenceOfType getASN1Type()
	 {
		 return type;
	 }

	 /**
	  * Returns the position of the first entry whose match accepts the certificate with the given
	  * hashable, or -1 if none does; with three entries where only the second matches, the result
	  * is 1.
	  */
	 int getIndex(X509Certificate cert, Hashable hashable) throws PkiException 
	 {
		 int count=this.size();
		 for(int i=0;i<count;i++)
		 {
			 if(this.get(i).match(cert, hashable))
			 {
				 return i;
			 }
		 }
		 return -1;
	 }
}
