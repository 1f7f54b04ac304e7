/*
 * Wraps a CAdES CrlOcspRef sequence, either checked from decoded data or built from up to three
 * optional reference lists, each placed under its own tag number 0, 1 or 2. The getters look a
 * field up by name, strip its tag and wrap the inner sequence in the matching type, returning null
 * when the field is absent.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * CrlOcspRef ::= SEQUENCE { crlids [0] CRLListID OPTIONAL, ocspids [1] OcspListID OPTIONAL,
 * otherRev [2] OtherRevRefs OPTIONAL }, all tags explicit
 */
public final class CrlOcspRef {
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("CrlOcspRef");
	private Sequence seq;

	public CrlOcspRef(Sequence seq) throws PkiException {
		if(!type.match(seq)){
			throw new PkiException("not CrlOcspRef");
		}
		this.seq = seq;
	}

	/**
	 * Each argument is optional; a null argument leaves its field out.
	 */
	public CrlOcspRef(CRLListID crlids, OcspListID ocspids, OtherRevRefs otherRev) throws PkiException {
		// Fields are appended in tag order 0, 1, 2, following the schema's field order; passing
		// all three as null yields an empty sequence.
		this.seq = new Sequence(type);
		if(crlids != null){
			this.seq.add(new TaggedValue(128, 0, false, crlids.getASN1Object()));
		}
		if(ocspids != null){
			this.seq.add(new TaggedValue(128, 1, false, ocspids.getASN1Object()));
		}
		if(otherRev != null){
			this.seq.add(new TaggedValue(128, 2, false, otherRev.getASN1Object()));
		}
	}

	public CRLListID getCrlids() throws PkiException {
		ASN1Object obj = getInner("crlids");
		return obj == null ? null : new CRLListID((Sequence)obj);
	}

	public OcspListID getOcspids() throws PkiException {
		ASN1Object obj = getInner("ocspids");
		return obj == null ? null : new OcspListID((Sequence)obj);
	}

	public OtherRevRefs getOtherRev() throws PkiException {
		ASN1Object obj = getInner("otherRev");
		return obj == null ? null : new OtherRevRefs((Sequence)obj);
	}

	/**
	 * Lookup is by name, so the names used must equal the field names of the registered CrlOcspRef
	 * type.
	 */
	private ASN1Object getInner(String name) {
		ASN1Object obj = seq.get(name);
		if(obj == null){
			return null;
		}
		return ((TaggedValue)obj).getInnerValue();
	}

	public ASN1Object getASN1Object() {
		return seq;
	}
}
