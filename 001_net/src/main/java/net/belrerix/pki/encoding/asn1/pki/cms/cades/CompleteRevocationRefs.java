/*
 * Holds a SEQUENCE OF CrlOcspRef as a SequenceOf tied to the type registered under
 * "CompleteRevocationRefs", made empty, from a type-checked SequenceOf, or decoded from bytes.
 * Entries go in as their ASN.1 objects and come out as CrlOcspRef wrappers on each get.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class CompleteRevocationRefs {
	private static final SequenceOfType type=(SequenceOfType)ASN1TypeManager.getInstance().
			get("CompleteRevocationRefs");
	private SequenceOf seqOf;
	
	public CompleteRevocationRefs()
	{
		this.seqOf=new SequenceOf(type);
	}
	
	public CompleteRevocationRefs(SequenceOf seqOf) throws PkiException
	{
		// Only a value matching the registered type is accepted; any other throws.
		if(!type.match(seqOf))
		{
			throw new PkiException("not CompleteRevocationRefs");
		}
		this.seqOf=seqOf;
	}
	
	 private CompleteRevocationRefs(byte[] buf) throws PkiException
	 {
		 this.seqOf=(SequenceOf)ASN1Object.decode(buf, type);
	 }
	 
	 public static CompleteRevocationRefs decode(byte[] buf) throws PkiException
	 {
		 return new CompleteRevocationRefs(buf);
	 }
	 
	 public void add(CrlOcspRef ref) throws PkiException
	 {
		 this.seqOf.add(ref.getASN1Object());
	 }
	 
	 public int size()
	 {
		 return this.seqOf.size();
	 }
	 
	 public CrlOcspRef get(int index) throws PkiException
	 {
		 ASN1Object tmp=this.seqOf.get(index);
		 if(tmp==null)
		 {
			 return null;
		 }
		 // Each call builds a fresh CrlOcspRef over the stored entry, which must be a Sequence for
		 // the cast to succeed.
		 return new CrlOcspRef((Sequence)tmp);
	 }
	 
	 public ASN1Object getASN1Object() throws PkiException
	 {
		 return this.seqOf;
	 }
	 
	 public static SequenceOfType getASN1Type()
	 {
		 return type;
	 }
}
