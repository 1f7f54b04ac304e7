/*
 * Holds an extension value that is a SEQUENCE OF DigestInfo, either decoded from extension bytes
 * or built empty and filled with add. The ASN.1 type is fetched once by name from ASN1TypeManager
 * and shared by every instance. add appends each DigestInfo's ASN.1 form to the held list, and get
 * wraps an element back into a DigestInfo. getASN1Object hands out that same list, so later adds
 * show up in it.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * <pre>
     BelrerixPrevCertThumbPrint ::= SEQUENCE OF DigestInfo
    -- oid:{id-ce-belrerixPrevCertThumbPrint}
   </pre>
  */
public final class BelrerixPrevCertThumbPrintExtension extends
		ExtensionObject {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager
			.getInstance().get("BelrerixPrevCertThumbPrint");

	private SequenceOf seqOf;
	
	private BelrerixPrevCertThumbPrintExtension(byte[] extValue)
			throws PkiException {
		this.seqOf = (SequenceOf) ASN1Object.decode(extValue, type);
	}

	public static BelrerixPrevCertThumbPrintExtension decode(byte[] extValue)
			throws PkiException {
		return new BelrerixPrevCertThumbPrintExtension(extValue);
	}

	public BelrerixPrevCertThumbPrintExtension() {
		this.seqOf = new SequenceOf(type);
	}

	public void add(DigestInfo info) throws PkiException {
		this.seqOf.add(info.getASN1Object());
	}
	
	public int size() {
	    return this.seqOf.size();
	}
	
	public DigestInfo get(int index) throws PkiException {
	    ASN1Object obj = this.seqOf.get(index);
	    // A null element yields null instead of a wrapped DigestInfo.
	    if(obj == null) {
	        return null;
	    }
	    return new DigestInfo((Sequence)obj);
	}
	
	public ASN1Object getASN1Object() throws PkiException {
		return this.seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}

}
