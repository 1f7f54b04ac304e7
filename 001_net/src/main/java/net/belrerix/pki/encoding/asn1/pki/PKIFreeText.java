/*
 * Wraps a SequenceOf checked against the registered PKIFreeText type, letting callers append UTF8
 * strings and read them back by index.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.UTF8String;

// PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF UTF8String
public class PKIFreeText{
    /**
     * Resolved once when the class loads; every instance validates or builds against this type.
     */
    private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.getInstance().get("PKIFreeText");
    private SequenceOf seqOf;
    
    public PKIFreeText(SequenceOf seqOf) throws PkiException{
        // A sequence that the registered type does not match is rejected here.
        if(!type.match(seqOf)){
            throw new PkiException("not PKIFreeText");
        }
        this.seqOf = seqOf;
    }
    
    /**
     * Starts with no elements; addText must supply at least one to reach the declared minimum
     * size.
     */
    public PKIFreeText() throws PkiException{
        seqOf = new SequenceOf(type);
    }
    
    public void addText(String str) throws PkiException{
        seqOf.add(new UTF8String(str));
    }
    
    public int size(){
        return seqOf.size();
    }
    
    public String get(int index) throws PkiException{
        // Indexes out of range, including negative ones, return null instead of throwing.
        if(index>=0 && index < size()){
            return ((UTF8String)seqOf.get(index)).getString();
        }
        return null;
    }
    
    public SequenceOf getASN1Object(){
        return seqOf;
    }
}
