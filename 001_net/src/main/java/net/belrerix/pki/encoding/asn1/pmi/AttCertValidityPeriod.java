/*
 * Pairs notBefore and notAfter GeneralizedTime values with their two-element sequence, and each
 * constructor fills both fields and the sequence together. It is built from times or Dates,
 * wrapped from a matched sequence, or decoded from DER. The getters convert the stored times to
 * Date.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class AttCertValidityPeriod {   
    private static final SequenceType type = 
        (SequenceType)ASN1TypeManager.getInstance().get("AttCertValidityPeriod");
    
    private Sequence value;

    private GeneralizedTime notBeforeTime;
    
    private GeneralizedTime notAfterTime;
    
    /**
     * The times are stored and appended in the given order, notBefore first, and they are not
     * compared with each other.
     */
    public AttCertValidityPeriod( GeneralizedTime notBeforeTime , 
            GeneralizedTime notAfterTime ) throws PkiException{
        this.notBeforeTime = notBeforeTime;
        this.notAfterTime = notAfterTime;
        value = new Sequence(type);
        value.add( notBeforeTime );
        value.add( notAfterTime );
    }
    
    public AttCertValidityPeriod( Date notBeforeTime , Date notAfterTime ) 
            throws PkiException{
        // Each Date is converted to a GeneralizedTime before the sequence is built.
        this( new GeneralizedTime(notBeforeTime) , 
                new GeneralizedTime(notAfterTime) );
    }
    
    public AttCertValidityPeriod( Sequence value ) throws PkiException{
        if( !type.match(value) ){
            throw new PkiException("not AttCertValidityPeriod");
        }
        
        // The size is checked in addition to the schema match, so both positional casts below find
        // an element.
        if( value.size() != 2 ){
            throw new PkiException( "Bad sequence size: "+value.size() );
        }
        
        this.value = value;
        notBeforeTime = (GeneralizedTime)value.get(0);
        notAfterTime = (GeneralizedTime)value.get(1);
        
    }
    
    public static AttCertValidityPeriod decode( byte[] data ) 
            throws PkiException{
        ASN1Object obj = ASN1Object.decode(data,type);
        if( !type.match(obj) ){
            throw new PkiException("not AttCertValidityPeriod");
        }
        // The constructor checks the schema again and also requires exactly two elements.
        return new AttCertValidityPeriod((Sequence)obj);
    }
    
    public ASN1Object getASN1Object(){ return value; }
    
    public static SequenceType getASN1Type(){ return type; }
    
    /**
     * The GeneralizedTime is converted to a Date on every call, and the conversion may throw
     * ASN1Exception.
     */
    public Date getNotBeforeTime() throws ASN1Exception{
        return notBeforeTime.getTime();
    }
    
    public Date getNotAfterTime() throws ASN1Exception{
        return notAfterTime.getTime();
    }
    
}
