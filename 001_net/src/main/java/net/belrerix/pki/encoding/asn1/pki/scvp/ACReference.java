/*
 * Wraps the SCVP ACReference CHOICE as a TaggedValue whose tag number selects either a full
 * attribute certificate ([2]) or an SCVPCertID reference ([3]). Instances come from decode, from
 * an already parsed TaggedValue, or from the New* factories. Each of these passes through the
 * constructor's match check against the registered choice type. Readers test getType first and
 * then unwrap the inner value into the matching class.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pmi.AttributeCertificate;

/* <pre>
 ACReference ::= CHOICE {
      attrCert            [2] IMPLICIT AttributeCertificate,
      acRef               [3] IMPLICIT SCVPCertID,
      ... }
   </pre>
 */
public final class ACReference {
	/**
	 * The three types are looked up by name in the shared ASN1TypeManager once, when the class
	 * loads; a cast fails there if the registry holds a different kind of type.
	 */
	private final static ChoiceType type =
					 (ChoiceType)ASN1TypeManager.getInstance().get("SCVPACReference");
	private final static TaggedType attrCertType =
		(TaggedType)ASN1TypeManager.getInstance().get("SCVPACReference.attrCert");
	private final static TaggedType acRefType =
		(TaggedType)ASN1TypeManager.getInstance().get("SCVPACReference.acRef");
	private TaggedValue value;
		
	/**
	 * These equal the context tag numbers in the CHOICE, so they can be compared directly with
	 * getType.
	 */
	public final static int ATTRCERT_TYPE = 2;
	public final static int ACREF_TYPE = 3;

        public ACReference(TaggedValue value) throws PkiException {
                if (!type.match(value))
                        throw new PkiException("not ACReference");
                this.value = value;
        }

        public static ACReference decode(byte[] data) throws PkiException {
                // Decoding against the choice type yields the chosen alternative as a TaggedValue,
                // which the constructor checks again.
                TaggedValue value = (TaggedValue)ASN1Object.decode(data, type);
                return new ACReference(value);
        }
        
        public static ACReference NewAttrCert(AttributeCertificate attrCert) 
									throws PkiException {
        	return new ACReference(new TaggedValue(attrCertType, 
        									attrCert.getASN1Object()));
        }
        
        public static ACReference NewACRef(SCVPCertID acRef) 
									throws PkiException {
        	return new ACReference(new TaggedValue(acRefType, 
        									acRef.getASN1Object()));
        }

        public static ACReference NewACRef(AlgorithmIdentifier 
        				hashAlgorithm,AttributeCertificate cert, Hashable hasher) 
									throws PkiException {
        	return NewACRef(new SCVPCertID(hashAlgorithm, cert, hasher));
        }

        public int getType() {
        	return value.getTagNumber();
        }

        public ASN1Object getValue() {
        	return value.getInnerValue();
        }
        
        public AttributeCertificate getCert() throws PkiException {
        	// Returns null rather than throwing when the other alternative is held.
        	return getType() != ATTRCERT_TYPE ? null :
        				new AttributeCertificate((Sequence)getValue());
        }

        public SCVPCertID getACRef() throws PkiException {
        	return getType() != ACREF_TYPE ? null: 
        					new SCVPCertID((Sequence)getValue());
        }

        public ASN1Object getASN1Object() {
        	return value;
        }

        public static ChoiceType getASN1Type() {
        	return type;
        }

        public boolean match(AttributeCertificate cert, Hashable hasher) {
        	try {
				// A held certificate is compared by DER encoding, so it matches only if every byte
				// agrees; a held reference defers to SCVPCertID.match with the caller's hasher.
				if (getType() == ATTRCERT_TYPE) {
					byte[] certEncode1 = cert.derEncode();
					byte[] certEncode2 = getCert().derEncode();
					return Arrays.equals(certEncode1, certEncode2);
				} else {
					return getACRef().match(cert, hasher);
				}
			} catch (PkiException e) {
			}
			// Any PkiException raised while encoding or comparing counts as no match.
			return false;
        }
}
