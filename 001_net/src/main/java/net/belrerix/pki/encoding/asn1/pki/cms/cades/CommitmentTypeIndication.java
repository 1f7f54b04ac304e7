/*
 * Wraps a commitment type indication: an object identifier plus optional policy qualifiers, held
 * in one Sequence. Instances come from a schema-checked sequence, decoded bytes, or an OID string
 * with qualifiers. Getters read the fields back by position, and position 1 is empty when no
 * qualifiers were given.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.PolicyQualifiers;

/**
 * 
 *CommitmentTypeIndication ::= SEQUENCE {
 *	commitmentTypeId		OBJECT IDENTIFIER,
 *	commitmentTypeQualifier		PolicyQualifiers OPTIONAL
 *}
 *
 *	CommitmentTypeIndication {commitmentTypeId CommitmentType，commitmentTypeQualifier PolicyQualifiers 可省}
 */
public final class CommitmentTypeIndication {
	
	private static final net.belrerix.pki.encoding.asn1.SequenceType type = 
		(net.belrerix.pki.encoding.asn1.SequenceType)ASN1TypeManager.getInstance().get("CommitmentTypeIndication");
	private net.belrerix.pki.encoding.asn1.Sequence seq;
	
	/**
	 * constructor
	 * @param seq CommitmentTypeIndication
	 * @throws PkiException
	 */
	public CommitmentTypeIndication(net.belrerix.pki.encoding.asn1.Sequence seq) throws PkiException {
		// Input that does not match the schema is rejected, so the getters can cast by position.
		if(!this.type.match(seq)){
			throw new PkiException("not CommitmentTypeIndication");
		}
		this.seq = seq;
	}
	
	private CommitmentTypeIndication(byte[] encoding) throws PkiException{
		this.seq = (Sequence)ASN1Object.decode(encoding, type);
	}
	
	public static CommitmentTypeIndication decode(byte[] encoding) throws PkiException{
		return new CommitmentTypeIndication(encoding);
	}
	
	
	/**
	 * constructor
	 * @param commitmentTypeId 承诺类型的OID
	 * @param commitmentTypeQualifier 承诺类型的限定
	 * @throws PkiException
	 */
	public CommitmentTypeIndication(String commitmentTypeId, PolicyQualifiers commitmentTypeQualifier) throws PkiException{
		// The OID goes first. Qualifiers are appended only when non-null, so a null argument
		// produces a one-element sequence.
		this.seq = new net.belrerix.pki.encoding.asn1.Sequence(this.type);
		
		this.seq.add(new net.belrerix.pki.encoding.asn1.ObjectIdentifier(commitmentTypeId));
		if(commitmentTypeQualifier != null){
			this.seq.add(commitmentTypeQualifier.getASN1Object());
		}
	}

	
	/**
	 * 承诺类型的OID
	 * @return 承诺类型的OID
	 */
	public String getCommitmentTypeId() throws PkiException{
		net.belrerix.pki.encoding.asn1.ASN1Object item;
		// Position 0 holds the identifier, which the building constructor places first.
		item = this.seq.get(0);
		return ((net.belrerix.pki.encoding.asn1.ObjectIdentifier)item).getString();
	}
	
	/**
	 * 承诺类型的限定
	 * @return 承诺类型的限定，如果没有则返回null
	 */
	public PolicyQualifiers getCommitmentTypeQualifier() throws PkiException{
		net.belrerix.pki.encoding.asn1.ASN1Object item;
		// A null item at position 1 means the optional qualifiers are absent, and this is reported
		// as null rather than as an empty list.
		item = this.seq.get(1);
		if(item == null){
			return null;
		}
		return new PolicyQualifiers((net.belrerix.pki.encoding.asn1.SequenceOf)item);
	}
	
	
	public net.belrerix.pki.encoding.asn1.ASN1Object getASN1Object() {		
		return this.seq;
	}
	
	public static net.belrerix.pki.encoding.asn1.SequenceType getASN1Type(){
		return CommitmentTypeIndication.type;
	}

}
