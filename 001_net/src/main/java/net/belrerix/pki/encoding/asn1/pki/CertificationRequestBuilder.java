/*
 * Builds a signed certification request. The setters collect the subject name, the public key info
 * and the attributes. sign then encodes the to-be-signed info, passes those bytes to a Signable,
 * and wraps the info, the algorithm and the signature into a CertificationRequest. The three ASN.1
 * types are looked up once, from the shared ASN1TypeManager registry, when the class loads. The
 * subject and the public key must be set before sign; the version starts at 0 and the attributes
 * start as a new Attributes object.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class CertificationRequestBuilder {
    private static final SequenceType certreqType = (SequenceType) ASN1TypeManager
            .getInstance()
            .get("CertificationRequest");
    private static final SequenceType tbsType = (SequenceType) ASN1TypeManager
            .getInstance()
            .get("CertificationRequestInfo");
    /**
     * Tagged wrapper type for the attributes field, so the attributes are encoded under that
     * field's tag rather than as a bare value.
     */
    private static final TaggedType attrsType = (TaggedType) ASN1TypeManager
            .getInstance()
            .get("CertificationRequestInfo.attributes");

    private int version;
    private X500Name subject;
    private SubjectPublicKeyInfo pubkey;
    private Attributes attrs;

    /**
     * Because of these defaults, a request built without setAttributes still has an attributes
     * field, and its version is always 0.
     */
    public CertificationRequestBuilder() {
        this.version = 0;
        this.attrs = new Attributes();
    }
    
    public void setSubject(X500Name subject) throws PkiException {
        if (subject == null) {
            throw new PkiException("subject is null");
        }
        this.subject = subject;
    }

    public void setSubjectPublicKeyInfo(SubjectPublicKeyInfo pubkey)
            throws PkiException {
        if (pubkey == null) {
            throw new PkiException("pubkey is null");
        }
        this.pubkey = pubkey;
    }

    public void setAttributes(Attributes attrs) throws PkiException
    {
        if (attrs == null) {
            throw new PkiException("attrs is null");
        }
        this.attrs = attrs;
    }

    /**
     * Throws PkiException when signer or signAlgo is null, or, through buildTbs, when the subject
     * or the key is unset. The signature covers the whole encoded info, from offset 0 through its
     * length.
     */
    public CertificationRequest sign(Signable signer, AlgorithmIdentifier signAlgo)
        throws PkiException {
        if (signer == null) {
            throw new PkiException("signer is null");
        }
        if (signAlgo == null) {
            throw new PkiException("signAlgo is null");
        }
        Sequence tbs = this.buildTbs(signAlgo);
        byte[] bs = tbs.encode();
        byte[] sig = signer.sign(signAlgo, bs, 0, bs.length);
        // The outer sequence holds the info, then the signature algorithm, then the signature as a
        // bit string with 0 unused bits. The sequence type expects this order.
        Sequence certreq = new Sequence(certreqType);
        certreq.add(tbs);
        certreq.add(signAlgo.getASN1Object());
        certreq.add(new BitString(0, sig));
        return new CertificationRequest(certreq);
    }

    private void checkCompleteness() throws PkiException {
        if (this.attrs == null) {
            throw new PkiException("no attrs");
        }
        if (this.subject == null) {
            throw new PkiException("no subject");
        }
        if (this.pubkey == null) {
            throw new PkiException("no pubkey");
        }
    }

    /**
     * Runs the completeness check first, so a missing field fails with a named PkiException before
     * any getASN1Object call on it. Elements are added in the info type's field order: version,
     * subject, key, then the tagged attributes.
     */
    private Sequence buildTbs(AlgorithmIdentifier signAlgo)
        throws PkiException
    {
        this.checkCompleteness();
        Sequence tbs = new Sequence(tbsType);
	tbs.add(new net.belrerix.pki.encoding.asn1.Integer(this.version));
	tbs.add(this.subject.getASN1Object());
	tbs.add(this.pubkey.getASN1Object());
	tbs.add(new TaggedValue(attrsType, this.attrs.getASN1Object()));
	return tbs;
    }
}
