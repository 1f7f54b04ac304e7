/*
 * Wraps a CMP PKIBody, an ASN.1 CHOICE held as a TaggedValue whose tag number says which kind of
 * body it is. A body can be built in three ways: decoded from bytes, made from a TaggedValue, or
 * made by a static New* factory that puts a content object's ASN.1 form under the matching tagged
 * type. Every path ends in a constructor. getType reads the tag number. Each typed getter compares
 * that number with one of the *_TYPE constants, rebuilds the matching content wrapper from the
 * inner value on a match, and returns null otherwise. The nested kind differs: its PKIMessages
 * wrapper is built once, during construction, and kept in a field. All type descriptors are looked
 * up by name from the ASN1TypeManager singleton when the class is first initialized.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.CertificationRequest;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * The body of a PKI message.  This is a CHOICE of several different PKI
 * message types. 
 **/
public final class PKIBody {	
    /**
     * The CHOICE descriptor. The public constructor uses it to reject values that are not a
     * PKIBody, decode uses it to drive decoding, and getASN1Type exposes it.
     */
    private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("PKIBody");

    // data type
    private static final TaggedType irType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.ir");
    /**
     * Each tagged alternative pairs with one New* factory below. The tag it carries is what
     * getType later returns, so a factory's tagged type and its getter's *_TYPE constant must name
     * the same alternative, or the getter returns null for a body that factory built.
     */
    private static final TaggedType ipType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.ip");
    private static final TaggedType crType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.cr");
    private static final TaggedType cpType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.cp");
    private static final TaggedType p10crType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.p10cr");
    private static final TaggedType popdeccType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.popdecc");
    private static final TaggedType popdecrType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.popdecr");
    private static final TaggedType kurType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.kur");
    private static final TaggedType kupType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.kup");
    private static final TaggedType krrType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.krr");    
    private static final TaggedType krpType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.krp");
    private static final TaggedType rrType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.rr");
    private static final TaggedType rpType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.rp");
    private static final TaggedType ccrType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.ccr");
    private static final TaggedType ccpType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.ccp");    
    private static final TaggedType ckuannType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.ckuann");    
    private static final TaggedType cannType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.cann");
    private static final TaggedType rannType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.rann");    
    private static final TaggedType crlannType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.crlann");
    private static final TaggedType pkiconfType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.pkiconf");
    /**
     * Unlike the other tagged types, this one is used only by the package-private constructor and
     * never by a factory.
     */
    private static final TaggedType nestedType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.nested");
    private static final TaggedType genmType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.genm");
    private static final TaggedType genpType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.genp");
    private static final TaggedType errorType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.error");    
    private static final TaggedType certConfType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.certConf");
    private static final TaggedType pollReqType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.pollReq");
    private static final TaggedType pollRepType = (TaggedType) ASN1TypeManager.getInstance().get("PKIBody.pollRep");    
    

    // The different types of body
    /** Value for getType() */
    public static final int IR_TYPE = 0;
    /** Value for getType() */
    public static final int IP_TYPE = 1;
    /** Value for getType() */
    public static final int CR_TYPE = 2;
    /** Value for getType() */
    public static final int CP_TYPE = 3;
    /** Value for getType() */
    public static final int P10CR_TYPE = 4;
    /** Value for getType() */
    public static final int POPDECC_TYPE = 5;
    /** Value for getType() */
    public static final int POPDECR_TYPE = 6;
    /** Value for getType() */
    public static final int KUR_TYPE = 7;
    /** Value for getType() */
    public static final int KUP_TYPE = 8;
    /** Value for getType() */
    public static final int KRR_TYPE = 9;
    /** Value for getType() */
    public static final int KRP_TYPE = 10;
    /** Value for getType() */
    public static final int RR_TYPE = 11;
    /** Value for getType() */
    public static final int RP_TYPE = 12;
    /** Value for getType() */
    public static final int CCR_TYPE = 13;
    /** Value for getType() */
    public static final int CCP_TYPE = 14;
    /** Value for getType() */
    public static final int CKUANN_TYPE = 15;
    /** Value for getType() */
    public static final int CANN_TYPE = 16;
    /** Value for getType() */
    public static final int RANN_TYPE = 17;
    /** Value for getType() */
    public static final int CRLANN_TYPE = 18;  
    /** Value for getType() */
    public static final int PKICONF_TYPE = 19;  
    /** Value for getType() */
    public static final int NESTED_TYPE = 20;  
    /** Value for getType() */
    public static final int GENM_TYPE = 21;  
    /** Value for getType() */
    public static final int GENP_TYPE = 22;  
    /** Value for getType() */
    public static final int ERROR_TYPE = 23;  
    /** Value for getType() */
    public static final int CERTCONF_TYPE = 24;  
    /** Value for getType() */
    public static final int POLLREQ_TYPE = 25;
    /** Value for getType() */
    public static final int POLLREP_TYPE = 26;

    
    /**
     * Holds the whole tagged choice, not just the content. getASN1Object returns it unchanged, and
     * getValue strips the tag.
     */
    private TaggedValue value;
    /**
     * Set only when the tag is NESTED_TYPE and null for every other kind. Both constructors fill
     * it, so getNested never has to convert anything.
     */
    private PKIMessages nested;
    
   
    /**
     * create a PKIBody
     */
    public PKIBody(TaggedValue value) throws PkiException
    {
        // The value is checked against the CHOICE before any field is assigned, so a value of the
        // wrong type throws and no object is built.
        if (!type.match(value)) {
            throw new PkiException("not PKIBody");
        }
        this.value = value;
        // getType reads the value field, so this check only works after the assignment above.
        if (getType() == NESTED_TYPE) {
            // The inner value is reinterpreted under the PKIMessages type, so a malformed nested
            // body fails here at construction rather than later in getNested.
            nested = new PKIMessages((SequenceOf) getValue().to(ASN1TypeManager.getInstance().get("PKIMessages")));
        }                                    
    }

    
    /**
     * Package-private and skips the match check. It builds the tagged value straight from the
     * messages and keeps the given PKIMessages instance, so getNested returns that same object.
     */
    PKIBody(PKIMessages nested) throws PkiException {
        this.value = new TaggedValue(nestedType, nested.getASN1Object());
        this.nested = nested;
    }
    
    
    /**
     * Decodes the bytes against the CHOICE descriptor and then goes through the public
     * constructor, so the match check and the nested setup run here too. The cast expects decoding
     * a ChoiceType to yield a TaggedValue.
     */
    public static PKIBody decode(byte data[]) throws PkiException
    {
        TaggedValue value = (TaggedValue) ASN1Object.decode(data, type);
        return new PKIBody(value);
    }

    
    /**
     * Like most factories, this one wraps the content's ASN.1 object under its tagged type and
     * passes it to the public constructor, which checks it against the CHOICE. A body from NewIr
     * then reports irType's tag number from getType, and getIr compares that number with IR_TYPE.
     */
    public static PKIBody NewIr(CertReqMessages ir) throws PkiException {
        return new PKIBody(new TaggedValue(irType, ir.getASN1Object()));
    }

    public static PKIBody NewIp(CertRepMessage ip) throws PkiException {
        return new PKIBody(new TaggedValue(ipType, ip.getASN1Object()));
    }
    
    /**
     * cr, kur, krr and ccr all carry CertReqMessages. Only the tagged type differs, so the tag
     * alone tells these bodies apart.
     */
    public static PKIBody NewCr(CertReqMessages cr) throws PkiException {
        return new PKIBody(new TaggedValue(crType, cr.getASN1Object()));
    }
    
    public static PKIBody NewCp(CertRepMessage cp) throws PkiException {
        return new PKIBody(new TaggedValue(cpType, cp.getASN1Object()));
    }
    
    /**
     * Wraps a PKCS#10 CertificationRequest rather than a CMP request class.
     */
    public static PKIBody NewP10cr(CertificationRequest p10cr) throws PkiException {
        return new PKIBody(new TaggedValue(p10crType, p10cr.getASN1Object()));
    }
       
    public static PKIBody NewPopdecc(POPODecKeyChallContent popdecc) throws PkiException {
        return new PKIBody(new TaggedValue(popdeccType, popdecc.getASN1Object()));
    }

      
    /**
     * creates nested PKI body
     */
    public static PKIBody NewNested(PKIMessages nested) throws PkiException {
        // Goes through the package-private constructor rather than building a TaggedValue here, so
        // the caller's PKIMessages object is kept as-is instead of being re-derived from its
        // encoding.
        return new PKIBody(nested);
    }
    
    public static PKIBody NewKur(CertReqMessages kur) throws PkiException {
        return new PKIBody(new TaggedValue(kurType, kur.getASN1Object()));
    }
            
    public static PKIBody NewKup(CertRepMessage kup) throws PkiException {
        return new PKIBody(new TaggedValue(kupType, kup.getASN1Object()));
    }
    
    public static PKIBody NewKrr(CertReqMessages krr) throws PkiException {
        return new PKIBody(new TaggedValue(krrType, krr.getASN1Object()));
    }

    public static PKIBody NewKrp(KeyRecRepContent krp) throws PkiException
    {
        return new PKIBody(new TaggedValue(krpType, krp.getASN1Object()));
    }
    
    public static PKIBody NewRr(RevReqContent rr) throws PkiException 
    {
        return new PKIBody(new TaggedValue(rrType, rr.getASN1Object()));
    }    
    
    public static PKIBody NewRp(RevRepContent rp) throws PkiException 
    {
        return new PKIBody(new TaggedValue(rpType, rp.getASN1Object()));
    }

    public static PKIBody NewCcr(CertReqMessages ccr) throws PkiException 
    {
        return new PKIBody(new TaggedValue(ccrType, ccr.getASN1Object()));
    }

    public static PKIBody NewCcp(CertRepMessage ccp) throws PkiException 
    {
        return new PKIBody(new TaggedValue(ccpType, ccp.getASN1Object()));
    }
    
    public static PKIBody NewCkuann(CAKeyUpdAnnContent ckuann) throws PkiException 
    {
        return new PKIBody(new TaggedValue(ckuannType, ckuann.getASN1Object()));
    }

    /**
     * The content here is a plain X509Certificate, not a CMP content class.
     */
    public static PKIBody NewCann(X509Certificate cann) throws PkiException 
    {
        return new PKIBody(new TaggedValue(cannType, cann.getASN1Object()));
    }
    
    public static PKIBody NewRann(RevAnnContent rann) throws PkiException 
    {
        return new PKIBody(new TaggedValue(rannType, rann.getASN1Object()));
    }
    
    public static PKIBody NewCrlann(CRLAnnContent crlann) throws PkiException 
    {
        return new PKIBody(new TaggedValue(crlannType, crlann.getASN1Object()));
    }
    
    public static PKIBody NewPkiconf() throws PkiException 
    {
        // A pkiconf body has no content, so the inner value is the ASN.1 NULL singleton. No getter
        // exists for this kind, so callers test getType() against PKICONF_TYPE.
        return new PKIBody(new TaggedValue(pkiconfType, Null.getInstance()));
    }    
    
    public static PKIBody NewGenm(InfoTypeAndValues genm) throws PkiException 
    {
        // genm and genp share InfoTypeAndValues, and only the tagged type separates them.
        return new PKIBody(new TaggedValue(genmType, genm.getASN1Object()));
    }
    
    public static PKIBody NewGenp(InfoTypeAndValues genp) throws PkiException 
    {
        return new PKIBody(new TaggedValue(genpType, genp.getASN1Object()));
    }
    
    public static PKIBody NewError(ErrorMsgContent error) throws PkiException 
    {
        return new PKIBody(new TaggedValue(errorType, error.getASN1Object()));
    }
    
    public static PKIBody NewCertConf(CertConfirmContent certConf) throws PkiException 
    {
        return new PKIBody(new TaggedValue(certConfType, certConf.getASN1Object()));
    }
    
    public static PKIBody NewPollReq(PollReqContent pollReq) throws PkiException 
    {
        return new PKIBody(new TaggedValue(pollReqType, pollReq.getASN1Object()));
    }
    
    public static PKIBody NewPollRep(PollRepContent pollRep) throws PkiException 
    {
        return new PKIBody(new TaggedValue(pollRepType, pollRep.getASN1Object()));
    }
    
    public static PKIBody NewPopdecr(POPODecKeyRespContent popdecr) throws PkiException 
    {
        // Listed last but follows the same pattern as the other factories, with popdecrType as its
        // tag.
        return new PKIBody(new TaggedValue(popdecrType, popdecr.getASN1Object()));
    }
    
    /**
     * returns the type of body, ie. one of IR_TYPE, IP_TYPE, etc
     * @return int the body type
     */
    public int getType()
    {
        // The tag number of the chosen alternative. It is compared with the *_TYPE constants by
        // the getters and by the constructor's nested check.
        return value.getTagNumber();
    }

    /**
     * returns the body as an ASN.1 object
     * @return the inner value of the body
     */
    public ASN1Object getValue()
    {
        // The content without its tag. A caller that needs to keep the choice when encoding should
        // use getASN1Object instead.
        return value.getInnerValue();
    }

    /**
     * Convenience function for working with the object. 
     * Returns null if the type of body is not IR_TYPE
     * @return the Ir value
     */
    public CertReqMessages getIr() throws PkiException
    {
        // The type check picks the alternative. The cast after it then expects that alternative's
        // inner value to be a SequenceOf, and any other shape throws ClassCastException. Each call
        // builds a new wrapper.
        if (getType() != IR_TYPE) {
            return null;
        }
        return new CertReqMessages((SequenceOf) getValue());
    }

    /**
     * Response kinds such as ip cast to Sequence, while request kinds cast to SequenceOf. When
     * adding a getter, match the cast to the shape that the content class's constructor takes.
     */
    public CertRepMessage getIp() throws PkiException
    {
        if (getType() != IP_TYPE) {
            return null;
        }
        return new CertRepMessage((Sequence) getValue());
    }
    
    public CertReqMessages getCr() throws PkiException
    {
        if (getType() != CR_TYPE) {
            return null;
        }
        return new CertReqMessages((SequenceOf) getValue());
    }
    
    public CertRepMessage getCp() throws PkiException
    {
        if (getType() != CP_TYPE) {
            return null;
        }
        return new CertRepMessage((Sequence) getValue());
    }
    
    /**
     * Rebuilds the CertificationRequest from its Sequence only when the tag is P10CR_TYPE.
     */
    public CertificationRequest getP10cr() throws PkiException 
    {
        if (getType() != P10CR_TYPE) {
            return null;
        }
        return new CertificationRequest((Sequence) getValue());
    }

    public POPODecKeyChallContent getPopdecc() throws PkiException
    {
        if (getType() != POPDECC_TYPE) {
            return null;
        }
        // popdecc and popdecr both cast to SequenceOf, just as their content constructors expect.
        return new POPODecKeyChallContent((SequenceOf) getValue());
    }
    
    public POPODecKeyRespContent getPopdecr() throws PkiException
    {
        if (getType() != POPDECR_TYPE) {
            return null;
        }
        return new POPODecKeyRespContent((SequenceOf) getValue());
    }
    
    public CertReqMessages getKur() throws PkiException
    {
        if (getType() != KUR_TYPE) {
            return null;
        }
        return new CertReqMessages((SequenceOf) getValue());
    }
    
    public CertRepMessage getKup() throws PkiException
    {
        if (getType() != KUP_TYPE) {
            return null;
        }
        return new CertRepMessage((Sequence) getValue());
    }
    
    public CertReqMessages getKrr() throws PkiException
    {
        if (getType() != KRR_TYPE) {
            return null;
        }
        return new CertReqMessages((SequenceOf) getValue());
    }
    
    /**
     * Key recovery splits the same way: the krr request returns CertReqMessages, and the krp
     * response returns KeyRecRepContent built from a Sequence.
     */
    public KeyRecRepContent getKrp() throws PkiException
    {
        if (getType() != KRP_TYPE) {
            return null;
        }
        return new KeyRecRepContent((Sequence) getValue());
    }
    
    /**
     * A revocation request is read as a SequenceOf, while the revocation response in getRp is read
     * as a Sequence.
     */
    public RevReqContent getRr() throws PkiException
    {
        if (getType() != RR_TYPE) {
            return null;
        }
        return new RevReqContent((SequenceOf) getValue());
    }

    public RevRepContent getRp() throws PkiException
    {
        if (getType() != RP_TYPE) {
            return null;
        }
        return new RevRepContent((Sequence) getValue());
    }

    public CertReqMessages getCcr() throws PkiException
    {
        if (getType() != CCR_TYPE) {
            return null;
        }
        return new CertReqMessages((SequenceOf) getValue());
    }
    
    public CertRepMessage getCcp() throws PkiException
    {
        if (getType() != CCP_TYPE) {
            return null;
        }
        return new CertRepMessage((Sequence) getValue());
    }

    /**
     * The CA key update announcement is read as a single Sequence.
     */
    public CAKeyUpdAnnContent getCkuann() throws PkiException
    {
        if (getType() != CKUANN_TYPE) {
            return null;
        }
        return new CAKeyUpdAnnContent((Sequence) getValue());
    }
    
    /**
     * Parses the announced certificate from its Sequence, mirroring NewCann.
     */
    public X509Certificate getCann() throws PkiException
    {
        if (getType() != CANN_TYPE) {
            return null;
        }
        return new X509Certificate((Sequence) getValue());
    }

    /**
     * A revocation announcement is read as a Sequence, while a CRL announcement in getCrlann is
     * read as a SequenceOf.
     */
    public RevAnnContent getRann() throws PkiException
    {
        if (getType() != RANN_TYPE) {
            return null;
        }
        return new RevAnnContent((Sequence) getValue());
    }

    public CRLAnnContent getCrlann() throws PkiException
    {
        if (getType() != CRLANN_TYPE) {
            return null;
        }
        return new CRLAnnContent((SequenceOf) getValue());
    }

    /**
     * Returns null for a genp body even though genp holds the same content class. Use getGenp for
     * that kind.
     */
    public InfoTypeAndValues getGenm() throws PkiException
    {
        if (getType() != GENM_TYPE) {
            return null;
        }
        return new InfoTypeAndValues((SequenceOf) getValue());
    }

    public InfoTypeAndValues getGenp() throws PkiException
    {
        if (getType() != GENP_TYPE) {
            return null;
        }
        return new InfoTypeAndValues((SequenceOf) getValue());
    }

    /**
     * The error body is read as a Sequence and wrapped in ErrorMsgContent.
     */
    public ErrorMsgContent getError() throws PkiException
    {
        if (getType() != ERROR_TYPE) {
            return null;
        }
        return new ErrorMsgContent((Sequence) getValue());
    }
    
    /**
     * Certificate confirmations are read as a SequenceOf.
     */
    public CertConfirmContent getCertConf() throws PkiException
    {
        if (getType() != CERTCONF_TYPE) {
            return null;
        }
        return new CertConfirmContent((SequenceOf) getValue());
    }

    /**
     * pollReq and pollRep both cast to SequenceOf.
     */
    public PollReqContent getPollReq() throws PkiException
    {
        if (getType() != POLLREQ_TYPE) {
            return null;
        }
        return new PollReqContent((SequenceOf) getValue());
    }
    
    public PollRepContent getPollRep() throws PkiException
    {
        if (getType() != POLLREP_TYPE) {
            return null;
        }
        return new PollRepContent((SequenceOf) getValue());
    }

    /**
     * Convenience function for working with the object. 
     * Returns null if the type of body is not NESTED_TYPE
     * @return the nested messages
     */
    public PKIMessages getNested() throws PkiException
    {
        // Unlike the other getters, this one returns the field cached at construction instead of
        // building a new wrapper, so repeated calls give the same object.
        if (getType() != NESTED_TYPE) {
            return null;
        }
        return nested;
    }

    /**
     * Returns the whole TaggedValue, tag included. Encoding it keeps which alternative was chosen,
     * which getValue would lose.
     */
    public ASN1Object getASN1Object() {
        return value;
    }

    /**
     * The shared CHOICE descriptor, for code that decodes or matches PKIBody values outside this
     * class.
     */
    public static ChoiceType getASN1Type() {
        return type;
    }
}
