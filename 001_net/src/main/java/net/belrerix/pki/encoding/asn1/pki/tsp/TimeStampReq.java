/*
 * Represents a time-stamp request as an ASN.1 sequence that is validated from an existing
 * Sequence, decoded from bytes, or assembled from fields. Assembly writes version and message
 * imprint first, then reqPolicy, nonce, certReq and extensions each only when present. Version and
 * imprint are therefore read by position and the optional fields by name. A second assembling
 * constructor fixes the version at 1 and draws a fresh 20-byte nonce from a generator instead of
 * taking one.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public final class TimeStampReq
{
    private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("TimeStampReq");

    private Sequence seq;

    public static final int V1=1;

    public TimeStampReq(Sequence seq) throws PkiException
    {
        if(!type.match(seq))
        {
            throw new PkiException("not TimeStampReq");
        }
        this.seq=seq;
    }

    public TimeStampReq(
        int version, MessageImprint messageImprint, String reqPolicy, BigInteger nonce, boolean certReq, Extensions extensions) throws PkiException
    {
        // messageImprint is the only argument checked here; certReq is written only when true,
        // which matches isCertReq reading an absent field as false.
        if(messageImprint==null)
        {
            throw new PkiException("messageImprint is null");
        }
        this.seq=new Sequence(type);
        this.seq.add(new Integer(version));
        this.seq.add(messageImprint.getASN1Object());
        if(reqPolicy!=null)
        {
            this.seq.add(new ObjectIdentifier(reqPolicy));
        }
        if(nonce!=null)
        {
            this.seq.add(new Integer(nonce));
        }
        if(certReq)
        {
            this.seq.add(net.belrerix.pki.encoding.asn1.Boolean.True);
        }
        // context-specific [0] extensions, implicitly tagged
        if(extensions!=null)
        {
            this.seq.add(new TaggedValue(128, 0, true, extensions.getASN1Object()));
        }
    }

    public TimeStampReq(
        MessageImprint messageImprint, String reqPolicy, SecureRandomGenerator nonceGenerator, boolean certReq, Extensions extensions) throws PkiException
    {
        if(messageImprint==null)
        {
            throw new PkiException("messageImprint is null");
        }
        this.seq=new Sequence(type);
        this.seq.add(new Integer(1L));
        this.seq.add(messageImprint.getASN1Object());
        if(reqPolicy!=null)
        {
            this.seq.add(new ObjectIdentifier(reqPolicy));
        }
        if(nonceGenerator!=null)
        {
        	byte[] nonce = nonceGenerator.generate(20);
        	// clear the sign bit so the nonce is a positive INTEGER
        	nonce[0]&=0x7f;
            this.seq.add(new Integer(new BigInteger(nonce)));
        }
        if(certReq)
        {
            this.seq.add(net.belrerix.pki.encoding.asn1.Boolean.True);
        }
        if(extensions!=null)
        {
            this.seq.add(new TaggedValue(128, 0, true, extensions.getASN1Object()));
        }
    }

    public TimeStampReq(byte[] encode, int offset, int length) throws PkiException
    {
        // Decodes only the given slice of the buffer against the TimeStampReq type, and a null
        // result becomes an exception instead of an empty object.
        ASN1Object obj = ASN1Object.decode(encode, offset, length, type);
        if(obj==null)
        {
            throw new PkiException("not TimeStampReq");
        }
        this.seq=(Sequence)obj;
    }

    public TimeStampReq(byte[] encode) throws PkiException
    {
        this(encode, 0, encode.length);
    }

    public static TimeStampReq decode(byte[] data) throws PkiException
    {
        return new TimeStampReq(data);
    }

    public int getVersion() throws PkiException
    {
        // Index 0 holds the version and index 1 the imprint, the two mandatory leading fields.
        return ((Integer)this.seq.get(0)).getIntegerValue();
    }

    public MessageImprint getMessageImprint() throws PkiException
    {
        return new MessageImprint((Sequence)this.seq.get(1));
    }

    public String getReqPolicy() throws PkiException
    {
        ASN1Object obj=this.seq.get("reqPolicy");
        if(obj==null)
        {
            return null;
        }
        return ((ObjectIdentifier)obj).getString();
    }

    public BigInteger getNonce() throws PkiException
    {
        ASN1Object obj=this.seq.get("nonce");
        if(obj==null)
        {
            return null;
        }
        // The value is returned as a BigInteger; the TSTInfo builder copies it into the token
        // through toByteArray.
        return ((Integer)obj).getValue();
    }

    public boolean isCertReq()
    {
        ASN1Object obj=this.seq.get("certReq");
        if(obj==null)
        {
            return false;
        }
        return ((net.belrerix.pki.encoding.asn1.Boolean)obj).isTrue();
    }

    public Extensions getExtensions() throws PkiException
    {
        ASN1Object obj=this.seq.get("extensions");
        if(obj==null)
        {
            return null;
        }
        // The implicit [0] tag is stripped and the inner SEQUENCE OF is wrapped as Extensions.
        return new Extensions((SequenceOf)((TaggedValue)obj).getInnerValue());
    }

    public Sequence getASN1Object()
    {
        // Returns the held sequence itself, so changes made through this reference show up in
        // derEncode.
        return this.seq;
    }

    public byte[] derEncode() throws PkiException
    {
        return this.seq.encode();
    }

    public static SequenceType getASN1Type()
    {
        return type;
    }
}
