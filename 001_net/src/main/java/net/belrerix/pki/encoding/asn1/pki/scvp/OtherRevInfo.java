/*
 * Wraps the SCVPOtherRevInfo sequence, which pairs a revocation-info type OID with an arbitrary
 * ASN.1 value. Instances come from a type-checked sequence, from encoded bytes, or from a type
 * string and a value. The getters read positions 0 and 1.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class OtherRevInfo {
	
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("SCVPOtherRevInfo");
	
	private Sequence seq;
	
	/**
	 * A sequence that does not match the SCVPOtherRevInfo type is rejected instead of being
	 * wrapped.
	 */
	public OtherRevInfo(Sequence seq) throws PkiException {
		if(!type.match(seq)){
			throw new PkiException("not OtherRevInfo");
		}
		this.seq = seq;
	}
	
	private OtherRevInfo(byte[] data) throws PkiException {
		seq = (Sequence)ASN1Object.decode(data, type);
	}
	
	public static OtherRevInfo decode(byte[] data) throws PkiException {
		return new OtherRevInfo(data);
	}
	
	/**
	 * riValue is added exactly as given, so its ASN.1 form is whatever the caller supplies.
	 */
	public OtherRevInfo(String riType,ASN1Object riValue) throws PkiException{
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(riType));
		seq.add(riValue);
	}
	
	public String getRiType() {
		return ((ObjectIdentifier)seq.get(0)).getString();
	}
	
	/**
	 * Returns the stored element itself, not a decoded or wrapped form.
	 */
	public ASN1Object getRiValue() {
		return seq.get(1);
	}
	
	public ASN1Object getASN1Object() throws PkiException {
		return seq;
	}
	
    public static SequenceType getASN1Type(){
        return type;
    }

}
