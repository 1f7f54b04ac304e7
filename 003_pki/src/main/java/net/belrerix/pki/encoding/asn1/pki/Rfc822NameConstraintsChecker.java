/*
 * Applies email-address name constraints from one list of subtrees, in permitted or excluded mode.
 * The public check gathers candidate addresses from the subject alternative names, namely
 * rfc822Name entries and SmtpUTF8Mailbox otherNames. Only when no rfc822Name entry is present does
 * it also take email attributes from the subject distinguished name. Each candidate is tested
 * against every subtree by the private string check, whose true result means the candidate passes
 * for that mode. match tells a caller whether a subtree is one this checker handles. Instances
 * keep no state.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.UTF8String;

public class Rfc822NameConstraintsChecker implements NameConstraintsChecker{
    
    private Rfc822NameConstraintsChecker(){
        
    }
    
    /**
     * Returns a new instance on each call; since there are no fields, instances are
     * interchangeable.
     */
    public static Rfc822NameConstraintsChecker getInstance(){
        return new Rfc822NameConstraintsChecker();
    }
    
    /**
     * In permitted mode a candidate passes if at least one subtree accepts it. In excluded mode a
     * subtree that matches makes the method return false at once. In both modes, a candidate that
     * no subtree passes gives false, so an empty subtrees array rejects any candidate found but
     * returns true when there are none. A subtree base that is not an rfc822Name throws.
     */
    @Override
    public boolean check(boolean isPermitted,
                         GeneralSubtree[] subtrees,
                         GeneralNames subAtlName,
                         X500Name subject)
                        throws PkiException{
        // Only type 1 entries set this flag, so a certificate whose only address is an
        // SmtpUTF8Mailbox otherName still goes on to the subject DN scan.
        boolean hasRfc822Name=false;
        if (subAtlName!=null){
            int count=subAtlName.size();
            for (int i=0;i<count;i++){
                GeneralName gn=subAtlName.get(i);
                int type=gn.getType();
                // 1 = rfc822Name
                if (type==1){
                    hasRfc822Name=true;
                    String rfc822Name=gn.getRFC822Name();
                    boolean checkSuccess=false;
                    for (GeneralSubtree subtree:subtrees){
                        GeneralName base=subtree.getBase();
                        if (base.getType()!=1){
                            throw new UnsupportedNameConstraintsException("subtree not rfc822name");
                        }else{
                            String rfc822NameConstraint=base.getRFC822Name();
                            if (check(isPermitted,rfc822NameConstraint,rfc822Name)){
                                checkSuccess=true;
                            }else{
                                if (isPermitted==false){
                                    return false;
                                }
                            }
                        }
                    }
                    if (!checkSuccess){
                        return false;
                    }
                }else if (type==0){
                    // 0 = otherName, checked for SmtpUTF8Mailbox
                    OtherName otherName=gn.getOtherName();
                    if (otherName.getType().equals("1.3.6.1.5.5.7.8.9")){
                        ASN1Object obj=otherName.getValue();
                        // A mailbox value of the wrong ASN.1 type throws instead of returning
                        // false.
                        if (!(obj instanceof UTF8String)){
                            throw new PkiException("bad smtp utf8 mailbox,not utf8string");
                        }
                        String rfc822Name=((UTF8String)obj).getString();
                        boolean checkSuccess=false;
                        for (GeneralSubtree subtree:subtrees){
                            GeneralName base=subtree.getBase();
                            if (base.getType()!=1){
                                throw new UnsupportedNameConstraintsException("subtree not rfc822name");
                            }else{
                                String rfc822NameConstraint=base.getRFC822Name();
                                if (check(isPermitted,rfc822NameConstraint,rfc822Name)){
                                    checkSuccess=true;
                                }else{
                                    if (isPermitted==false){
                                        return false;
                                    }
                                }
                            }
                        }
                        if (!checkSuccess){
                            return false;
                        }
                    }
                }
            }
        }
        // Reached when there is no alternative name list or it holds no rfc822Name; every
        // attribute in every RDN whose type equals the OID below is checked by its string value.
        if (hasRfc822Name){
            return true;
        }
        int count=subject.size();
        for (int i=0;i<count;i++){
            RelativeDistinguishedName rdn=subject.get(i);
            int attrCount=rdn.size();
            for (int j=0;j<attrCount;j++){
                AttributeTypeAndValue attr=rdn.get(j);
                if (attr.getType().equals("1.2.840.113549.1.9.1")){
                    boolean checkSuccess=false;
                    for (GeneralSubtree subtree:subtrees){
                        GeneralName base=subtree.getBase();
                        if (base.getType()!=1){
                            throw new UnsupportedNameConstraintsException("subtree not rfc822name");
                        }else{
                            String rfc822NameConstraint=base.getRFC822Name();
                            if (check(isPermitted,rfc822NameConstraint,attr.getStringValue())){
                                checkSuccess=true;
                            }else{
                                if (isPermitted==false){
                                    return false;
                                }
                            }
                        }
                    }
                    if (!checkSuccess){
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * A constraint takes one of three forms: a full mailbox (contains '@'), a host (no leading
     * dot), or a domain suffix (leading dot). The result is true for a match in permitted mode and
     * for a non-match in excluded mode.
     */
    private boolean check(boolean isPermitted,
                          String rfc822NameConstraint,
                          String rfc822Name)
                         throws PkiException{
        
        // A mailbox constraint is compared to the whole name exactly and case-sensitively, before
        // the name's own '@' is validated.
        int index=rfc822NameConstraint.indexOf("@");
        if (index!=-1){
            if (rfc822NameConstraint.equals(rfc822Name)){
                if (isPermitted){
                    return true;
                }else{
                    return false;
                }
            }else{
                if (isPermitted){
                    return false;
                }else{
                    return true;
                }
            }
        }
        String str=rfc822NameConstraint;
        // The empty check comes before charAt(0) below, which would otherwise throw on an empty
        // string.
        if (str.length()==0){
            throw new NameConstraintsException("bad rfc822name constraint");
        }
        // The domain is the text after the first '@': "a@b@c" gives "b@c", and "user@" or "user"
        // throws.
        index=rfc822Name.indexOf("@");
        if ((index==-1)||(index==(rfc822Name.length()-1))){
            throw new PkiException("bad rfc822name,not @");
        }
        String domainName=rfc822Name.substring(index+1);
        if (str.charAt(0)!='.'){
            if (str.equalsIgnoreCase(domainName)){
                if (isPermitted){
                    return true;
                }else{
                    return false;
                }
            }else{
                if (isPermitted){
                    return false;
                }else{
                    return true;
                }
            }
        }
        index=domainName.toLowerCase().lastIndexOf(str.toLowerCase());
        // An index of 0 means the domain itself starts with the constraint and therefore with a
        // dot, and such a domain is rejected as malformed.
        if (index==0){
            throw new PkiException("bad dns name part,begin with .");
        }else if (index!=-1 && index+str.length()==domainName.length()){
            if (isPermitted){
                return true;
            }else{
                return false;
            }
        }else{
            if (isPermitted){
                return false;
            }else{
                return true;
            }
        }
    }
    
    /**
     * Claims only rfc822Name subtrees; a failure reading the base is treated as not handled
     * instead of being thrown.
     */
    @Override
    public boolean match(GeneralSubtree subtree){
        try {
            GeneralName base=subtree.getBase();
            if (base.getType()!=1){
                return false;
            }else{
                return true;
            }
        } catch (PkiException ex) {
            return false;
        }
    }
    
}
