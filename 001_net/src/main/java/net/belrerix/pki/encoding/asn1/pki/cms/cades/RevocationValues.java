/*
 * Builds and reads revocation data as a sequence of up to three optional tagged fields: CRLs,
 * Basic OCSP responses and other revocation values. The getters find each field by name, unwrap
 * its tag and rebuild typed objects. match checks that these values cover exactly the CRL and OCSP
 * references in a CompleteRevocationRefs, comparing digests through a Hashable.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import java.util.ArrayList;
import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.ocsp.BasicOCSPResponse;

/** 证书撤销值
 *
 */
public class RevocationValues {
    private static final SequenceType type = (SequenceType)ASN1TypeManager
            .getInstance().get("RevocationValues");
    private Sequence seq;

    public RevocationValues(Sequence seq) throws PkiException{
        if(!type.match(seq)){
            throw new PkiException("not RevocationValues");
        }
        this.seq = seq;
    }

    private RevocationValues(byte[] data) throws PkiException{
        seq = (Sequence)ASN1Object.decode(data, type);
    }

    public static RevocationValues decode(byte[] data) throws PkiException{
        return new RevocationValues(data);
    }

    /**
     * A null argument omits its field entirely, while an empty list still adds an empty tagged
     * SEQUENCE OF. Fields are added in the order crl, ocsp, other, matching their tag numbers 0, 1
     * and 2.
     */
    public RevocationValues(ArrayList<X509CRL> crlVals,
            ArrayList<BasicOCSPResponse> ocspVals,
            OtherRevVals otherRevVals) throws PkiException{
        seq = new Sequence(type);
        if(crlVals!=null){
            // The element type of the SEQUENCE OF is looked up by the name CertificateList, which
            // is the structure X509CRL wraps.
            SequenceOfType crlsequ = new SequenceOfType((SequenceType)ASN1TypeManager.getInstance().get("CertificateList"));
            SequenceOf seqo = new SequenceOf(crlsequ);
            int len = crlVals.size();
            for(int i=0;i<len;i++){
                seqo.add(crlVals.get(i).getASN1Object());
            }
            // The second argument, 0 here and 1 and 2 below, is the tag number that tells the
            // three optional fields apart.
            seq.add(new TaggedValue(128,0,false,seqo));
        }
        if(ocspVals!=null){
            SequenceOfType crlsequ = new SequenceOfType((SequenceType)ASN1TypeManager.getInstance().get("BasicOCSPResponse"));
            SequenceOf seqo = new SequenceOf(crlsequ);
            int len = ocspVals.size();
            for(int i=0;i<len;i++){
                seqo.add(ocspVals.get(i).getASN1Object());
            }
            seq.add(new TaggedValue(128,1,false,seqo));
        }
        if(otherRevVals!=null){
            seq.add(new TaggedValue(128,2,false,otherRevVals.getASN1Object()));
        }
    }

    public ArrayList<X509CRL> getCrlVals() throws PkiException{
        // The named lookup yields null when the field is absent, so a null result means no CRL
        // field, unlike an empty list.
        ASN1Object obj = seq.get("crlVals");
        if(obj==null){
            return null;
        }
        // Unwraps the tag, then casts each element to Sequence and wraps it as an X509CRL.
        SequenceOf seqo = (SequenceOf)((TaggedValue)obj).getInnerValue();
        ArrayList<X509CRL> list = new ArrayList<X509CRL>();
        int len = seqo.size();
        for(int i=0;i<len;i++){
            list.add(new X509CRL((Sequence)seqo.get(i)));
        }
        return list;
    }

    public ArrayList<BasicOCSPResponse> getOcspVals() throws PkiException{
        ASN1Object obj = seq.get("ocspVals");
        if(obj==null){
            return null;
        }
        SequenceOf seqo = (SequenceOf)((TaggedValue)obj).getInnerValue();
        ArrayList<BasicOCSPResponse> list = new ArrayList<BasicOCSPResponse>();
        int len = seqo.size();
        for(int i=0;i<len;i++){
            list.add(new BasicOCSPResponse((Sequence)seqo.get(i)));
        }
        return list;
    }

    public OtherRevVals getOtherRevVals() throws PkiException{
        ASN1Object obj = seq.get("otherRevVals");
        if(obj==null){
            return null;
        }
        return new OtherRevVals((Sequence)((TaggedValue)obj).getInnerValue());
    }

    public ASN1Object getASN1Object(){
        return seq;
    }

    public static SequenceType getASN1Type(){
        return type;
    }

    /**
     * Returns false at once if other revocation values or any other-revocation reference is
     * present, because those cannot be matched by digest. Each CRL and OCSP id must match some
     * value, and then the totals must agree so no value is left over. Example: refs with 2 CRL ids
     * and 1 OCSP id give count1 = 3; values with 2 CRLs and 1 response give count2 = 3, so true;
     * one extra CRL makes count2 = 4, so false.
     */
    public boolean match(CompleteRevocationRefs completeRefs,Hashable h) throws PkiException{
        int size = completeRefs.size();
        if(seq.get("otherRevVals")!=null){
            return false;
        }
        ArrayList<X509CRL> crls = getCrlVals();
        ArrayList<BasicOCSPResponse> ocsps = getOcspVals();

        int count1 = 0;
        for(int i=0;i<size;i++){
            CrlOcspRef r = completeRefs.get(i);
            if(r.getOtherRev()!=null){
                return false;
            }
            CRLListID crl = r.getCrlids();
            if(crl!=null && crl.size()>0){
                count1+=crl.size();
                for(int k=0,len2=crl.size();k<len2;k++){
                    if(!contain(crls,crl.get(k),h)){
                        return false;
                    }
                }
            }
            OcspListID ocsp = r.getOcspids();
            if(ocsp!=null && ocsp.size()>0){
                count1+=ocsp.size();
                for(int k=0,len2=ocsp.size();k<len2;k++){
                    if(!contain(ocsps,ocsp.get(k),h)){
                        return false;
                    }
                }
            }
        }
        int count2 = 0;
        if(crls!=null){
            count2 += crls.size();
        }
        if(ocsps!=null){
            count2 += ocsps.size();
        }
        return count1==count2;
    }

    /**
     * A null list means the field was absent, so no id can match; the scan stops at the first CRL
     * whose digest matches the id.
     */
    private boolean contain(ArrayList<X509CRL> crls,CrlValidatedID crid,Hashable h) throws PkiException{
        if(crls==null){
            return false;
        }
        Iterator<X509CRL> it = crls.iterator();
        while(it.hasNext()){
            X509CRL crl = it.next();
            if(crid.match(crl, h)){
                return true;
            }
        }
        return false;
    }
    /**
     * The same linear scan as for CRLs, using the OCSP id's own match against each response.
     */
    private boolean contain(ArrayList<BasicOCSPResponse> ocsps,OcspResponsesID ocspid,Hashable h) throws PkiException{
        if(ocsps==null){
            return false;
        }
        Iterator<BasicOCSPResponse> it = ocsps.iterator();
        while(it.hasNext()){
            BasicOCSPResponse resp = it.next();
            if(ocspid.match(resp, h)){
                return true;
            }
        }
        return false;
    }
}
