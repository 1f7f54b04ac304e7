package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/** 
<pre>
RecipientKeyIdentifier::=SEQUENCE{
subjectKeyIdentifier SubjectKeyIdentifier,
date GeneralizedTime OPTIONAL,
other OtherKeyAttribute OPTIONAL
}
SubjectKeyIdentifier::=OCTET STRING
</pre>*/
public final class RecipientKeyIdentifier {

    private static final SequenceType type = (SequenceType)
            ASN1TypeManager.getInstance().get("RecipientKeyIdentifier");
    private Sequence seq;

    public RecipientKeyIdentifier(Sequence seq)
            throws PkiException {
        if (type.match(seq) == false)
            throw new PkiException("not RecipientKeyIdentifier");
        this.seq = seq;
    }

    /**
     用SubjectKeyIdentifier生成RecipientKeyIdentifier
     @param subjectKeyIdentifier 证书持有者密钥ID
     @param date 时间(可以为null)
     @param other 其他属性(可以为null)
     */
    public RecipientKeyIdentifier(byte[] subjectKeyIdentifier,
                                  GeneralizedTime date,
                                  OtherKeyAttribute other)
            throws PkiException {
        // Fields are appended in schema order and null ones are left out; for example, a null date
        // with a non-null other gives a two-element sequence: the key ID, then the other
        // attribute.
        this.seq = new Sequence(type);
        this.seq.add(new OctetString(subjectKeyIdentifier));
        if (date != null)
            this.seq.add(date);
        if (other != null)
            this.seq.add(other.getASN1Object());
    }

    /**
     用X509证书生成RecipientKeyIdentifier
     此函数要要求证书必须有2.5.29.14扩展项
     @param cert 证书公钥
     @see X509Certificate#getExtensions()
     @see Extension#getExtensionObject()
     @see OctetStringExtension#getASN1Object()
     */
    public RecipientKeyIdentifier(X509Certificate cert)
            throws PkiException {
        Extensions exts = cert.getExtensions();
        if (exts == null)
            throw new PkiException("cert has not subject key identifier extension");
        Extension ext = exts.get("2.5.29.14");
        if (ext == null)
            throw new PkiException("cert has not subject key identifier extension");
        // The extension's parsed value is cast to OctetStringExtension, whose ASN.1 object is the
        // key-ID OCTET STRING added next.
        OctetStringExtension keyId = (OctetStringExtension) ext.getExtensionObject();
        this.seq = new Sequence(type);
        // Only the key identifier is set; a sequence built from a certificate never carries a date
        // or other attribute.
        this.seq.add(keyId.getASN1Object());
    }

    /**
     得到SubjectKeyIdentifier
     @return 本方法返回持有者SubjectKeyIdentifier
     */
    public byte[] getSubjectKeyIdentifier() {
        // Every constructor puts the mandatory key identifier first, so position 0 is always that
        // OCTET STRING.
        return ((OctetString) this.seq.get(0)).getValue();
    }

    /**
     得到时间
     @return 本方法返回时间,如没有日期Null
     */
    public Date getDate() throws PkiException {
        // The lookup is by component name; null means the optional date was omitted.
        ASN1Object obj = seq.get("date");
        if (obj == null)
            return null;
        return ((GeneralizedTime) obj).getTime();
    }

    /**
     得到其他属性
     @return 本方法返回其他属性,如果没有则返回Null
     */
    public OtherKeyAttribute getOther()
            throws PkiException {
        ASN1Object obj = seq.get("other");
        if (obj == null)
            return null;
        // Wrapping re-validates the element as an OtherKeyAttribute and throws PkiException if it
        // does not fit.
        return new OtherKeyAttribute((Sequence) obj);
    }

    public ASN1Object getASN1Object() {
        return this.seq;
    }
}
