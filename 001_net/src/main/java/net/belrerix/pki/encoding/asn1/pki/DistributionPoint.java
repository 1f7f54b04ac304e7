/*
 * Wraps the ASN.1 DistributionPoint sequence, whose three optional fields are each stored under
 * their own tag: a distribution point name, a reasons bit string and the CRL issuer names. It is
 * built from parts, from an existing sequence, or by decoding bytes. The getters look fields up by
 * name and unwrap the tag.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class DistributionPoint
{
    private Sequence seq;
    private static final SequenceType type = (SequenceType) ASN1TypeManager
            .getInstance()
            .get("DistributionPoint");
    /**
     * Tag wrapper types for the three optional fields, looked up once from the shared registry.
     */
    private static final TaggedType distributionPointType = (TaggedType) ASN1TypeManager
            .getInstance()
            .get("DistributionPoint.distributionPoint");
    private static final TaggedType reasonsType = (TaggedType) ASN1TypeManager
            .getInstance()
            .get("DistributionPoint.reasons");
    private static final TaggedType cRLIssuerType = (TaggedType) ASN1TypeManager
            .getInstance()
            .get("DistributionPoint.cRLIssuer");

    /**
     * At least one of distributionPoint and cRLIssuer is required; reasons may be null. Only the
     * non-null parts are added, in field order, so absent fields are left out of the sequence.
     */
    public DistributionPoint(
        DistributionPointName distributionPoint,
        BitString reasons,
        GeneralNames cRLIssuer) throws PkiException {
	if (distributionPoint == null && cRLIssuer == null) {
	    throw new PkiException("either distributionPoint or cRLIssuer MUST be present");
	}
	this.seq = new Sequence(type);
	if (distributionPoint != null) {
	    this.seq
		    .add(new TaggedValue(
			distributionPointType,
			distributionPoint.getASN1Object()));
	}
	if (reasons != null) {
	    this.seq.add(new TaggedValue(reasonsType, reasons));
	}
	if (cRLIssuer != null) {
	    this.seq.add(new TaggedValue(cRLIssuerType, cRLIssuer
		    .getASN1Object()));
	}
    }

    /**
     * Accepts only a sequence that the type matches, and keeps it for the getters.
     */
    public DistributionPoint(Sequence seq) throws PkiException {
	if (!type.match(seq)) {
	    throw new PkiException("not DistributionPoint");
	}
	this.seq = seq;	
    }
    
    private DistributionPoint(byte[] b) throws PkiException {
	this.seq = (Sequence)ASN1Object.decode(b, type);
    }
    
    public static DistributionPoint decode(byte[] b) throws PkiException {
    	return new DistributionPoint(b);
    }

    /**
     * Each getter returns null when its field is absent from the sequence.
     */
    public DistributionPointName getDistributionPoint() throws PkiException {
	ASN1Object obj = this.seq.get("distributionPoint");
	if (obj == null) {
	    return null;
	}
	// The distribution point tag's inner value is itself a tagged value, the chosen alternative of
	// the name, and it is passed on in that form.
	return new DistributionPointName((TaggedValue) ((TaggedValue) obj)
		.getInnerValue());
    }

    public BitString getReasons() throws PkiException {
	ASN1Object obj = this.seq.get("reasons");
	if (obj == null) {
	    return null;
	}
	// The reasons tag wraps a bit string, which is returned as it is stored.
	return (BitString) ((TaggedValue) obj).getInnerValue();
    }

    public GeneralNames getCRLIssuer() throws PkiException {
	ASN1Object obj = this.seq.get("cRLIssuer");
	if (obj == null) {
	    return null;
	}
	// The issuer tag holds the general names as a sequence-of, which is wrapped in a GeneralNames
	// object.
	return new GeneralNames((SequenceOf) ((TaggedValue) obj)
		.getInnerValue());
    }

    public ASN1Object getASN1Object() throws PkiException {
	return this.seq;
    }

    public static SequenceType getASN1Type() {
        return type;
    }
}
