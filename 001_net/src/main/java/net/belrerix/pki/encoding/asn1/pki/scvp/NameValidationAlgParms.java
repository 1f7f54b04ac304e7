/*
 * Wraps the SCVPNameValidationAlgParms sequence: a name-comparison algorithm OID followed by a
 * GeneralNames value. It can be built from a type-checked sequence, from encoded bytes or from its
 * two parts. The getters read positions 0 and 1 of the held sequence.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;

public final class NameValidationAlgParms {
	
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("SCVPNameValidationAlgParms");
	
	public static final String NAME_VAL_ALG = "1.3.6.1.5.5.7.19.2";

	public static final String NVA_DN_COMP_ALG = "1.3.6.1.5.5.7.19.4"; //id-nva-dn-comp-alg

	private Sequence seq;
	
	public NameValidationAlgParms(Sequence seq) throws PkiException {
		if(!type.match(seq)){
			throw new PkiException("not NameValidationAlgParms");
		}
		this.seq = seq;
	}
	
	private NameValidationAlgParms(byte[] data) throws PkiException {
		seq = (Sequence)ASN1Object.decode(data, type);
	}
	
	public static NameValidationAlgParms decode(byte[] data) throws PkiException {
		return new NameValidationAlgParms(data);
	}
	
	/**
	 * The algorithm id is stored as an ObjectIdentifier (for example NVA_DN_COMP_ALG), followed by
	 * the ASN.1 form of validationNames.
	 */
	public NameValidationAlgParms(String nameCompAlgId,GeneralNames validationNames) throws PkiException {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(nameCompAlgId));
		seq.add(validationNames.getASN1Object());
	}
	
	/**
	 * Returns the dotted OID text held at position 0.
	 */
	public String getNameCompAlgId() {
		return ((ObjectIdentifier)seq.get(0)).getString();

	}
	
	/**
	 * Builds a new GeneralNames wrapper over the element at position 1 on every call.
	 */
	public GeneralNames getValidationNames() throws PkiException {
		return new GeneralNames((SequenceOf)seq.get(1));
	}

	public ASN1Object getASN1Object() throws PkiException {
		return seq;
	}
	
    public static SequenceType getASN1Type(){
        return type;
    }

}
