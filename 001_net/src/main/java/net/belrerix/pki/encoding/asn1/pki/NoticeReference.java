/*
 * Wraps the ASN.1 NoticeReference sequence, where element 0 is the organization DisplayText and
 * element 1 a SEQUENCE OF INTEGER. An instance comes from a sequence checked against the shared
 * type, from DER bytes decoded against that type, or from an organization and an int array. Every
 * getter reads the same held sequence by position, and getASN1Object returns that sequence itself.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.IntegerType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * <pre>
NoticeReference ::= SEQUENCE {
           organization     DisplayText,
           noticeNumbers    SEQUENCE OF INTEGER }
  </pre>
  */
public final class NoticeReference {

	private final static SequenceType type = (SequenceType)ASN1TypeManager
			.getInstance().get("NoticeReference");
	private Sequence seq;

	public NoticeReference(Sequence seq) throws PkiException {
		// A sequence that does not match the NoticeReference type is refused rather than wrapped.
		if(!type.match(seq)) {
			throw new PkiException("not NoticeReference");
		}
		this.seq = seq;
	}
	
	private NoticeReference(byte[] data) throws PkiException {
		this.seq = (Sequence)ASN1Object.decode(data, type);
	}

	public static NoticeReference decode(byte[] data) throws PkiException {
		return new NoticeReference(data);
	}
	
	public NoticeReference(DisplayText organization, int[] noticeNumbers) 
		throws PkiException {
		// The inner list gets its own SEQUENCE OF INTEGER type. An empty array gives an empty
		// list, and a null array throws NullPointerException at noticeNumbers.length.
		SequenceOfType seqOfType = new SequenceOfType(IntegerType.getInstance());
		SequenceOf seqOf = new SequenceOf(seqOfType);
		for(int i=0; i<noticeNumbers.length; i++) {
			seqOf.add(new net.belrerix.pki.encoding.asn1.Integer(noticeNumbers[i]));
		}
		this.seq = new Sequence(type);
		this.seq.add(organization.getASN1Object());
		this.seq.add(seqOf);
	}

	public DisplayText getOrganization() throws PkiException {
		return new DisplayText(this.seq.get(0));
	}
	
    public int[] getNoticeNumbers() throws PkiException {
        SequenceOf seqOf = (SequenceOf)this.seq.get(1);
        int[] values = new int[seqOf.size()];
        for(int i=0; i<values.length; i++) {
            // Each element is read as an int; getNoticeNumbersValue returns the same numbers as
            // BigInteger, which holds values of any size.
            values[i] = ((net.belrerix.pki.encoding.asn1.Integer)seqOf.get(i)).getIntegerValue();
        }
        return values;
    }

    public BigInteger[] getNoticeNumbersValue() throws PkiException {
        SequenceOf seqOf = (SequenceOf)this.seq.get(1);
        BigInteger[] values = new BigInteger[seqOf.size()];
        for(int i=0; i<values.length; i++) {
            values[i] = ((net.belrerix.pki.encoding.asn1.Integer)seqOf.get(i)).getValue();
        }
        return values;
    }

    public Sequence getASN1Object() throws PkiException {
		return this.seq;
	}
    
    public static SequenceType getASN1Type() {
        return type;
    }

}
