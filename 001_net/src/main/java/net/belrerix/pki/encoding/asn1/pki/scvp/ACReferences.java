/*
 * Holds the SEQUENCE OF ACReference as an ordered list of ACReference wrappers. The list is built
 * either from a decoded SequenceOf or from a single reference plus later add calls. A decoded
 * ASN.1 form is kept as it is. Otherwise the form is assembled from the list on the first
 * getASN1Object call and cached.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 *  <pre>
 *  ACReferences ::= SEQUENCE SIZE (1..MAX) OF ACReference
 *  </pre>
 */
public final class ACReferences {
        private ArrayList<ACReference> list;
        private final static SequenceOfType type =
 					(SequenceOfType)ASN1TypeManager.getInstance().get("SCVPACReferences");
        private SequenceOf seqOf;

        public ACReferences(SequenceOf seqOf) throws PkiException {
                // The list is created before the match check because the loop below fills it
                // through add.
                this.list = new ArrayList<ACReference>();
                if (!type.match(seqOf)) {
                        throw new PkiException("not ACReferences");
                }
                int size = seqOf.size();
                for (int i = 0; i < size; i++) {
                	ASN1Object ref = seqOf.get(i);
                	// Each element is cast to TaggedValue and checked again by the ACReference
                	// constructor, so a single element that is not the choice rejects the whole
                	// sequence.
                	ACReference acReference = new ACReference((TaggedValue)ref);
                	add(acReference);
                }
                // Keeping the decoded object lets getASN1Object return the input itself instead of
                // assembling a new sequence.
                this.seqOf = seqOf;
        }

        /**
         * Starts with exactly one element, which meets the SIZE (1..MAX) lower bound; seqOf stays
         * null until getASN1Object builds it.
         */
        public ACReferences(ACReference ref) {
            this.list = new ArrayList<ACReference>();
            list.add(ref);
        }

        public static ACReferences decode(byte[] data) throws PkiException {
                SequenceOf seqOf = (SequenceOf) ASN1Object.decode(data, type);
                return new ACReferences(seqOf);
        }

        public void add(ACReference elem) {
                list.add(elem);
        }

        public int size() {
                return list.size();
        }

        public ACReference get(int index) {
        	return list.get(index);
        }

        public SequenceOf getASN1Object() throws PkiException {
        	// Once seqOf is set, by decoding or by an earlier call, later calls return that same
        	// object without reading the list.
        	if (seqOf != null)
        		return seqOf;
            SequenceOf seqOf = new SequenceOf(type);
            int size = size();
            for (int i = 0; i < size; i++)
                seqOf.add(get(i).getASN1Object());
            this.seqOf = seqOf;
            return seqOf;
        }

        public static SequenceOfType getASN1Type() {
        	return type;
        }
}
