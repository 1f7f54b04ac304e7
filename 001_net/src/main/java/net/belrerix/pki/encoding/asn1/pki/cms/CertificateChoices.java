/*
 * Wraps one CertificateChoices value, either a plain certificate sequence or one of the tagged
 * alternatives, and records which alternative it is at construction, so getType and
 * getX509PublicKeyCert need not inspect the encoding again. Values come in as a matched
 * ASN1Object, as bytes decoded against the registered type, or from an X509Certificate.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class CertificateChoices {
	private static final ChoiceType type;
	static
	{
		type=(ChoiceType)ASN1TypeManager.getInstance().get("CertificateChoices");
	}
    public static final int CERT_TYPE=1;
    public static final int PKCS6_CERT_TYPE=2;
    public static final int ATTRIBUTE_CERT_V1_TYPE=3;
    public static final int ATTRIBUTE_CERT_V2_TYPE=4;
    public static final int OTHER_CERT_TYPE=5;
    
    private ASN1Object value;
    private int certType;
    
    public CertificateChoices(ASN1Object value) throws PkiException {
        if(!type.match(value))
        {
            throw new PkiException("not CertificateChoices");
        }
        this.value = value;
        // match has already accepted the value, so getCertType expects anything that is not a
        // Sequence to be a TaggedValue.
        certType=getCertType();
    }

    private CertificateChoices(byte[] data) throws PkiException {
        value = ASN1Object.decode(data,type);
        certType=getCertType();
    }

    public static CertificateChoices decode(byte[] data) throws PkiException {
        return new CertificateChoices(data);
    }
    
    private int getCertType()
    {
        if(value instanceof Sequence) {
            return CERT_TYPE;
        }
        // tagged alternatives: tag number 0..3 maps to type 2..5
        TaggedValue tag=(TaggedValue)value;
        // Example: a value tagged [1] gives 1+2=3, ATTRIBUTE_CERT_V1_TYPE.
        return tag.getTagNumber()+2;
    }
    
    public CertificateChoices(X509Certificate cert)
    {
        this.value=cert.getASN1Object();
        certType=CERT_TYPE;
    }
    
    public int getType()
    {
        return certType;
    }

    /**
     * Returns null both for non-certificate alternatives and when the sequence cannot be parsed as
     * an X509Certificate, so callers must check for null.
     */
    public X509Certificate getX509PublicKeyCert()
    {
        if(this.certType!=CERT_TYPE)
        {
            return null;
        }
        try {
            return new X509Certificate((Sequence)this.value);
        } catch (PkiException ex) {
            return null;
        }
    }
    
    public ASN1Object getASN1Object() {
        return value;
    }
    
    public static ChoiceType getASN1Type() {
        return type;
    }
}
