/*
 * Represents the AttCertIssuer CHOICE. A tagged value is taken as the v2Form alternative and a
 * parsed V2Form is kept next to it; any other matching value is the v1Form GeneralNames sequence.
 * getType picks the alternative only by whether the stored value is tagged, and getV1Form and
 * getV2Form return null for the other alternative.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;

public final class AttCertIssuer { 
    private static final ChoiceType type = 
            (ChoiceType)ASN1TypeManager.getInstance().get("AttCertIssuer");
    
    /**
     * Tag wrapper applied to a V2Form when building the v2Form alternative from parts.
     */
    private static final TaggedType v2FormTagType = 
            (TaggedType)ASN1TypeManager.getInstance().get("AttCertIssuer.v2Form");
    
    /**
     * Encoded choice value; for the v1Form alternative it is the GeneralNames sequence itself.
     */
    private ASN1Object value;
    /**
     * Set only for the tagged v2Form alternative, and null otherwise.
     */
    private V2Form v2Form;
    
    public static final int V1FORM = 1;
    
    public static final int V2FORM = 2;
    
    
    /**
     * Reached only through NewV2Form; the V2Form is wrapped in its tag so getType reports V2FORM.
     */
    private AttCertIssuer(V2Form v2Form) 
            throws ASN1Exception{
        if( v2Form == null ){
            throw new ASN1Exception("v2Form is NULL");
        }
        
        this.v2Form = v2Form;
        value = new TaggedValue( v2FormTagType , this.v2Form.getASN1Object() );
    }
    
    /**
     * 通过一个ASN1Object对象构造AttCertIssuer
     * @param value - 进行构造的ASN1Object对象，必须为合法的AttCertIssuer
     * @throws PkiException
     */
    public AttCertIssuer( ASN1Object value ) throws PkiException{
        if( !type.match(value) ){
            throw new PkiException("not AttCertIssuer");
        }
        
        this.value = value;
        // The inner sequence is parsed right away, so getV2Form returns a ready object and a
        // malformed V2Form throws here.
        if( value instanceof TaggedValue ){
            v2Form = new V2Form((Sequence)((TaggedValue)value).getInnerValue());
        }
    }
    
    /**
     * 通过二进制数据构造一个AttCertIssuer
     * @param data - 进行构造的二进制数据，必须为合法的该类型DER编码的ASN.1数据
     * @return 返回构造的AttCertIssuer
     * @throws PkiException
     */
    public static AttCertIssuer decode( byte[] data ) throws PkiException{
        ASN1Object asn1Obj = ASN1Object.decode( data , type );
        
        return new AttCertIssuer( asn1Obj );
    }
    
   
    /**
     * Factory for the v2Form alternative; a null V2Form throws ASN1Exception.
     */
    public static AttCertIssuer NewV2Form( V2Form v2Form ) throws PkiException{
        return new AttCertIssuer(v2Form);
    }
    
    /**
     * 返回他对应的ASN.1数据表示
     * <p>
     * 返回他对于的ASN.1数据对象
     * </p>
     * @return 返回他对应的ASN.1数据表示
     */
    public ASN1Object getASN1Object(){ return value; }
    
    public static ChoiceType getASN1Type(){ return type; }
    
    public V2Form getV2Form(){
        return v2Form;
    }
   
    public int getType(){
        if( value instanceof TaggedValue ){
            return V2FORM;
        }else{
            return V1FORM;
        }
    }
   
    public GeneralNames getV1Form()throws PkiException{
        if( this.getType() != V1FORM ){
            return null;
        }
        
        // Any value that is not tagged is the GeneralNames sequence, which is why this cast
        // applies.
        return new GeneralNames( (SequenceOf)value );
    }
}
