/*
 * Represents time-stamp token content as an ASN.1 sequence that is validated from an existing
 * Sequence, decoded from bytes, or assembled from field values. Assembly appends the mandatory
 * fields in order (version, policy, message imprint, serial number, time), then each optional
 * field only when it is given. The getters therefore read mandatory fields by position 0 to 4 and
 * optional ones by name. The Date-based constructor delegates to the GeneralizedTime one, the
 * whole-array constructor delegates to the offset/length one, and derEncode serializes the held
 * sequence.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.math.BigInteger;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;

public final class TSTInfo
{
    private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("TSTInfo");

    private Sequence seq;

    public static final int V1=1;

    public TSTInfo(Sequence seq) throws PkiException
    {
        if(!type.match(seq))
        {
            throw new PkiException("not TSTInfo");
        }
        this.seq=seq;
    }

    public static TSTInfo decode(byte[] data) throws PkiException
    {
        return new TSTInfo(data);
    }

    public TSTInfo(
            int version,
            String policy,
            MessageImprint messageImprint,
            byte[] serialNumber,
            GeneralizedTime time,
            Accuracy accuracy,
            boolean ordering,
            byte[] nonce,
            GeneralName tsa,
            Extensions extensions) throws PkiException {
        // The four mandatory inputs are checked before anything is built, so a missing one fails
        // with a message naming it and no partial sequence is kept.
        if (policy == null) {
            throw new PkiException("policy is null");
        }
        
        if (messageImprint == null) {
            throw new PkiException("messageImprint is null");
        }
        
        if (serialNumber == null) {
            throw new PkiException("serialNumber is null");
        }
        
        if (time == null) {
            throw new PkiException("genTime is null");
        }

        this.seq = new Sequence(type); 

        this.seq.add(new Integer(version));                
        this.seq.add(new ObjectIdentifier(policy));
        this.seq.add(messageImprint.getASN1Object());
        // serialNumber is read as big-endian two's complement, e.g. {0x01, 0x00} becomes 256,
        // while a first byte of 0x80 or higher gives a negative value.
        this.seq.add(new Integer(new BigInteger(serialNumber)));
        this.seq.add(time);
        
        if (accuracy != null) {
            this.seq.add(accuracy.getASN1Object());    
        }
        
        // ordering is written only when true, so false is encoded by leaving the field out;
        // isOrdering reads an absent field back as false.
        if (ordering) {
            this.seq.add(net.belrerix.pki.encoding.asn1.Boolean.True);
        }
               
        if (nonce != null) {
            // The nonce bytes get the same two's-complement reading as the serial number.
            this.seq.add(new Integer(new BigInteger(nonce)));   
        }
        
        // context-specific [0] tsa, explicitly tagged
        if (tsa != null) {
            this.seq.add( new TaggedValue(128, 0, false, tsa.getASN1Object()));
        }
        
        // context-specific [1] extensions, implicitly tagged
        if (extensions != null) {
            this.seq.add( new TaggedValue(128, 1, true, extensions.getASN1Object()));
        }
    }
    
    public TSTInfo(
            int version,
            String policy,
            MessageImprint messageImprint,
            byte[] serialNumber,
            Date genTime,
            Accuracy accuracy,
            boolean ordering,
            byte[] nonce,
            GeneralName tsa,
            Extensions extensions) throws PkiException {
        this(version
                , policy
                , messageImprint
                , serialNumber
                , new GeneralizedTime(genTime)
                , accuracy
                , ordering
                , nonce
                , tsa
                , extensions
            );
    }

    public TSTInfo(byte[] encode, int offset, int length) throws PkiException
    {
        // Decodes only the given slice of the buffer against the TSTInfo type; a null result
        // becomes an exception, so a failed decode does not produce an object without a sequence.
        ASN1Object obj = ASN1Object.decode(encode, offset, length, type);
        if(obj==null)
        {
            throw new PkiException("not TSTInfo");
        }
        this.seq=(Sequence)obj;
    }

    public TSTInfo(byte[] encode) throws PkiException
    {
        this(encode, 0, encode.length);
    }

    public int getVersion() throws PkiException {
        // Mandatory fields are read by index, relying on the fixed order used by the assembling
        // constructor.
        return ((Integer)this.seq.get(0)).getIntegerValue();
    }

    public String getPolicy() throws PkiException {
        return ((ObjectIdentifier)this.seq.get(1)).getString();
    }
    
    public MessageImprint getMessageImprint() throws PkiException {
        return new MessageImprint((Sequence)this.seq.get(2));
    }
    
    public byte[] getSerialNumber() throws PkiException {
        // Returns the minimal two's-complement form, so the bytes can differ from those passed in,
        // e.g. {0x00, 0x05} comes back as {0x05}.
        return ((Integer)this.seq.get(3)).getValue().toByteArray();
    }
    
    public Date getTime() throws PkiException {
        return ((GeneralizedTime)this.seq.get(4)).getTime();
    }
    
    public Accuracy getAccuracy() throws PkiException {
        ASN1Object obj=this.seq.get("accuracy");
        if(obj==null)
        {
            return null;
        }
        return new Accuracy((Sequence)obj);
    }
    
    public boolean isOrdering() throws PkiException {
        ASN1Object obj=this.seq.get("ordering");
        if(obj==null)
        {
            return false;
        }
        return ((net.belrerix.pki.encoding.asn1.Boolean)obj).isTrue();
    }

    public byte[] getNonce() throws PkiException {
        ASN1Object obj=this.seq.get("nonce");
        if(obj==null)
        {
            return null;
        }
        return ((Integer)obj).getValue().toByteArray();
    }
    
    public GeneralName getTsa() throws PkiException {
        ASN1Object obj=this.seq.get("tsa");
        if(obj==null)
        {
            return null;
        }
        // The explicit [0] tag is unwrapped first; its inner value is itself a TaggedValue and is
        // handed as such to GeneralName.
        return new GeneralName((TaggedValue)((TaggedValue)obj).getInnerValue());
    }
    
    public Extensions getExtensions() throws PkiException {
        ASN1Object obj=this.seq.get("extensions");
        if(obj==null) {
            return null;
        }
        // The [1] tag is removed and the inner SEQUENCE OF is wrapped as Extensions.
        return new Extensions((SequenceOf)((TaggedValue)obj).getInnerValue());
    }
    
    public Sequence getASN1Object() {
        // Returns the held sequence itself, so changes made through this reference also change
        // this object and its encoding.
        return this.seq;
    }

    public byte[] derEncode() throws PkiException {
        return this.seq.encode();
    }

    public static SequenceType getASN1Type() {
        return type;
    }
}
