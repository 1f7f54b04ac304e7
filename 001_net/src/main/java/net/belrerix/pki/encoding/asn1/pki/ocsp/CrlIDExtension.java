/*
 * Builds and reads the OCSP CRL reference extension, a SEQUENCE of three optional context-tagged
 * fields: a URL, a CRL number and a CRL time. The public constructor adds only the fields passed
 * as non-null, in a fixed order. decode parses extension bytes against the same registered type.
 * Each getter looks its field up by name, returns null when the field is absent, and otherwise
 * unwraps the tagged inner value.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.ExtensionObject;

public final class CrlIDExtension extends ExtensionObject{
    private static final SequenceType type;
    private Sequence seq;
    private static final TaggedType crlUrlType,crlNumType,crlTimeType;
    static {
        type=(SequenceType)ASN1TypeManager.getInstance().get("OCSPCrlID");
        crlUrlType=(TaggedType)ASN1TypeManager.getInstance().get("OCSPCrlID.crlUrl");
        crlNumType=(TaggedType)ASN1TypeManager.getInstance().get("OCSPCrlID.crlNum");
        crlTimeType=(TaggedType)ASN1TypeManager.getInstance().get("OCSPCrlID.crlTime");
    }

    public CrlIDExtension(
        String crlUrl,
        byte[] crlNum,
        java.util.Date crlTime
    )throws PkiException {
        seq=new Sequence(type);
        if(crlUrl != null){
            seq.add(new TaggedValue(crlUrlType, new IA5String(crlUrl)));
        }
        if(crlNum != null){
            // BigInteger reads crlNum as big-endian two's complement, so {0x01, 0x00} becomes 256
            // and a first byte of 0x80 or more gives a negative number. An empty array makes
            // BigInteger throw NumberFormatException.
            seq.add(new TaggedValue(crlNumType, new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(crlNum))));
        }
        if(crlTime != null){
            seq.add(new TaggedValue(crlTimeType, new GeneralizedTime(crlTime, true)));
        }
    }

    private CrlIDExtension(byte[] extValue)throws PkiException {
        seq=(Sequence)ASN1Object.decode(extValue, type);
    }

    public static CrlIDExtension decode(byte[] extValue)throws PkiException{
        return new CrlIDExtension(extValue);
    }

    public String getCrlUrl()throws PkiException {
        // Lookup is by component name, so these strings must match the names in the registered
        // OCSPCrlID type.
        ASN1Object obj=seq.get("crlUrl");
        if(obj == null){
            return null;
        }
        return ((IA5String)((TaggedValue)obj).getInnerValue()).getString();
    }

    public byte[] getCrlNum()throws PkiException {
        ASN1Object obj=seq.get("crlNum");
        if(obj == null){
            return null;
        }
        // Returns the content octets of the decoded INTEGER, not a BigInteger value.
        return ((net.belrerix.pki.encoding.asn1.Integer)((TaggedValue)obj).getInnerValue()).getContentEncode();
    }

    public java.util.Date getCrlTime()throws PkiException {
        ASN1Object obj=seq.get("crlTime");
        if(obj == null){
            return null;
        }
        return ((GeneralizedTime)((TaggedValue)obj).getInnerValue()).getTime();
    }

    public ASN1Object getASN1Object()throws PkiException {
        return this.seq;
    }

    public static SequenceType getASN1Type(){
        return type;
    }

}
