package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * RevocationInfos
 * <pre>
 *    RevocationInfos ::= SEQUENCE SIZE (1..MAX) OF RevocationInfo
 * </pre>
 * @see RevocationInfo
 */
public final class RevocationInfos {

	/**
	 * Decoded entries are kept both in list and in seqOf. add() updates list and clears the
	 * cached seqOf, so getASN1Object rebuilds it with later additions.
	 */
	private java.util.ArrayList<RevocationInfo> list;
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("SCVPRevocationInfos");
	private SequenceOf seqOf;

	public RevocationInfos(SequenceOf so) throws PkiException {
	    list = new java.util.ArrayList<RevocationInfo>();

		// The decoded SequenceOf must match the SIZE (1..MAX) type. Each element must be a
		// TaggedValue, or the cast throws.
		if(type.match(so)==false) throw new PkiException("not RevocationInfos");
		int size = so.size();
		for(int i=0; i<size; ++i) {
			ASN1Object tmp = so.get(i);	//TaggedValue
			add(new RevocationInfo((TaggedValue)tmp));
		}
		seqOf = so;
	}

	/**
	 * This constructor starts with one element, satisfying the minimum size of 1. It does not
	 * check for a null info.
	 */
	public RevocationInfos(RevocationInfo info) {
	    list = new java.util.ArrayList<RevocationInfo>();
        list.add(info);
    }

    public static RevocationInfos decode(byte[] encodedData) throws PkiException{
		SequenceOf seqOf = (SequenceOf)ASN1Object.decode(encodedData, type);
		return new RevocationInfos(seqOf);
	}

	public void add(RevocationInfo info) {
		list.add(info);
		seqOf = null;
	}

	public int size() {return list.size();}

	public RevocationInfo get(int i) {
		return list.get(i);
	}

	public SequenceOf getASN1Object() throws PkiException {
		// The encoding is built once and cached until add() clears it.
		if(seqOf!=null) return seqOf;
		SequenceOf so = new SequenceOf(type);

		int size = size();
		for(int i=0; i<size; ++i) {
			so.add(get(i).getASN1Object());
		}
		seqOf = so;
		return so;
	}
	public static SequenceOfType getASN1Type(){return type;}
}
