package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 
 * OcspListID: a SEQUENCE holding a single SEQUENCE OF OcspResponsesID
 *
 */
public final class OcspListID {

	/**
	 * OcspListID is a SEQUENCE whose only element is the SEQUENCE OF OcspResponsesID. seqOf aliases
	 * that element, so add() changes seq directly.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("OcspListID");
	private Sequence seq;
	
	/**
	 * The element type wraps the registered OcspResponsesID type; only the no-arg constructor uses
	 * it.
	 */
	private static final SequenceOfType seqOfType = new SequenceOfType((SequenceType)ASN1TypeManager.getInstance().get("OcspResponsesID"));
	private SequenceOf seqOf;

	/**
	 * constructor
	 * @param seq
	 * @throws PkiException
	 */
	public  OcspListID(Sequence seq) throws PkiException{
		if(!this.type.match(seq)){
			throw new PkiException("not OcspListID");
		}
		this.seq = seq;
		// Keeps a reference to element 0 instead of copying it, so additions show up in the
		// wrapped sequence.
		this.seqOf = (SequenceOf)seq.get(0);
	}
	
	/**
	 * constructor
	 */
	public OcspListID() throws PkiException{
		this.seq = new Sequence(type);
		this.seqOf = new SequenceOf(seqOfType);
		// The same object is added, not a copy, so later add() calls land inside seq.
		this.seq.add(this.seqOf);
	}
	
	public void add(OcspResponsesID ocspId) throws PkiException{
		this.seqOf.add(ocspId.getASN1Object());
	}
	
	/**
	 * Counts the OcspResponsesID entries, not the one-element wrapper.
	 */
	public int size(){
		return this.seqOf.size();
	}
	
	public OcspResponsesID get(int index) throws PkiException{
		// A null element is passed through as null instead of being wrapped.
		ASN1Object item = this.seqOf.get(index);
		if(item == null){
			return null;
		}
		return new OcspResponsesID((Sequence)item);
	}
	
	public ASN1Object getASN1Object() {
		return this.seq;
	}
	
}
