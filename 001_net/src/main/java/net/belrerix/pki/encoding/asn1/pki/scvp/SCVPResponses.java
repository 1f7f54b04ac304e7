/*
 * Keeps a list of ContentInfo responses that maps to a SEQUENCE OF ContentInfo. Decoding checks
 * the sequence against the registered type, wraps each element, and keeps the decoded sequence as
 * the cached encoding. getASN1Object returns that cache when it is set; otherwise it builds a
 * sequence from the list and stores it.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.pki.cms.ContentInfo;

/**
 * <pre>
 *  SCVPResponses ::= SEQUENCE OF ContentInfo  -- SCVPResponses
 * </pre>
 */
public final class SCVPResponses {

	private java.util.ArrayList<ContentInfo> list = new java.util.ArrayList<ContentInfo>();
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("SCVPResponses");
	private SequenceOf seqOf;

	public SCVPResponses(SequenceOf so) throws PkiException {
		if(type.match(so)==false) throw new PkiException("not SCVPResponses");
		int size = so.size();
		for(int i=0; i<size; ++i) {
			ASN1Object tmp = so.get(i);
			add(new ContentInfo((Sequence)tmp));
		}
		seqOf = so;
	}
	/**
	 * An empty instance has no cache, so its first getASN1Object call builds the sequence from
	 * whatever add has put in the list.
	 */
	public SCVPResponses() {}

	public static SCVPResponses decode(byte[] encodedData) throws PkiException{
		SequenceOf seqOf = (SequenceOf)ASN1Object.decode(encodedData, type);
		return new SCVPResponses(seqOf);
	}
	public void add(ContentInfo ci) {
		list.add(ci);
	}

	public int size() {return list.size();}
		
	public ContentInfo get(int i) {
		return list.get(i);
	}

	public SequenceOf getASN1Object() throws PkiException {
		// Once seqOf is set it is returned as it stands, whether it came from decoding or from an
		// earlier call.
		if(seqOf!=null) return seqOf;
		SequenceOf so = new SequenceOf(type);
		
		int size = size();
		for(int i=0; i<size; ++i) {
			ContentInfo tmp = get(i);
			Sequence seq = tmp.getASN1Object();
			so.add(seq);
		}
		seqOf = so;
		return so;
	}
	public static SequenceOfType getASN1Type(){return type;}
}
