/*
 * Wraps one tagged ASN.1 value as a GeneralName choice. The value is either a decoded TaggedValue
 * checked against the "GeneralName" choice type, or one built by a static factory. Each factory
 * pairs a tag type, looked up by name from ASN1TypeManager, with an inner ASN.1 object. The tag
 * number of the held value then tells which alternative it carries. Each typed getter returns null
 * unless that tag matches, and otherwise casts the inner value, while getASN1Object hands back the
 * tagged value itself for encoding.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * GeneralName::=CHOICE {
 *      otherName                       [0]      OtherName,
 *      rfc822Name                      [1]      IA5STRING,
 *      dNSName                         [2]      IA5STRING,
 *      x400Address                     [3]      ORAddress,
 *      directoryName                   [4]      Name,
 *      ediPartyName                    [5]      EDIPartyName,
 *      uniformResourceIdentifier       [6]      IA5STRING,
 *      iPAddress                       [7]      OCTET STRING,
 *      registeredID                    [8]      OBJECT IDENTIFIER
 * }
 */
public final class GeneralName {

    /**
     * These lookups run once, at class load, from the shared ASN1TypeManager instance. The casts
     * assume the registered entries are a ChoiceType and TaggedTypes; if they are not, class
     * initialisation fails with a ClassCastException.
     */
    private static final ChoiceType type=(ChoiceType)ASN1TypeManager.
                                      getInstance().get("GeneralName");
    private static final TaggedType otherNameType=(TaggedType)ASN1TypeManager.
                                      getInstance().get("GeneralName.otherName");
    private static final TaggedType rfc822NameType=(TaggedType)ASN1TypeManager.
                                      getInstance().get("GeneralName.rfc822Name");
    private static final TaggedType dNSNameType=(TaggedType)ASN1TypeManager.
                                      getInstance().get("GeneralName.dNSName");
    private static final TaggedType uniformResourceIdentifierType=
        (TaggedType)ASN1TypeManager.
        getInstance().get("GeneralName.uniformResourceIdentifier");
    private static final TaggedType registeredIDType=
        (TaggedType)ASN1TypeManager.
        getInstance().get("GeneralName.registeredID");
    private static final TaggedType directoryNameType=
        (TaggedType)ASN1TypeManager.
        getInstance().get("GeneralName.directoryName");
    private static final TaggedType iPAddressType=
        (TaggedType)ASN1TypeManager.
        getInstance().get("GeneralName.iPAddress");

    /**
     * These constants equal the context tag numbers in the CHOICE above, so getType can be
     * compared with them directly. For example, a dNSName carries tag [2], getType returns 2, and
     * that matches DNSNAME_TYPE.
     */
    public static final int OTHERNAME_TYPE=0;
    public static final int RFC822NAME_TYPE=1;
    public static final int DNSNAME_TYPE=2;
    public static final int X400ADDRESS_TYPE=3;
    public static final int DIRECTORYNAME_TYPE=4;
    public static final int EDIPARTYNAME_TYPE=5;
    public static final int URI_TYPE=6;
    public static final int IPADDRESS_TYPE=7;
    public static final int REGISTEREDID_TYPE=8;

    /**
     * Set once by a constructor and never reassigned afterwards.
     */
    private TaggedValue value;

    /**
     * Entry point for decoded data: any value the choice type does not match is rejected here, so
     * the getters can later trust the tag when choosing a cast.
     */
    public GeneralName(TaggedValue value) throws PkiException{
        if(!type.match(value))
            throw new PkiException("not GeneralName");
        this.value=value;
    }

    private GeneralName(OtherName otherName) throws PkiException{
        this.value=new TaggedValue(otherNameType,otherName.getASN1Object());
    }

    /**
     * Only the four string-backed alternatives are built here. Any other code, including
     * IPADDRESS_TYPE or DIRECTORYNAME_TYPE, falls to the default branch and throws.
     */
    private GeneralName(int type,String name) throws PkiException{
        switch(type){
            case GeneralName.RFC822NAME_TYPE:
                value=new TaggedValue(rfc822NameType,new IA5String(name));
                break;
            case GeneralName.DNSNAME_TYPE:
                value=new TaggedValue(dNSNameType,new IA5String(name));
                break;
            case GeneralName.URI_TYPE:
                value=new TaggedValue(uniformResourceIdentifierType
                                      ,new IA5String(name));
                break;
            // Here the string goes to ObjectIdentifier rather than IA5String, so it must be in a
            // form that constructor accepts.
            case GeneralName.REGISTEREDID_TYPE:
                value=new TaggedValue(registeredIDType
                                      ,new ObjectIdentifier(name));
                break;
            default:
                throw new PkiException("bad type "+type);
        }
    }

    public static GeneralName NewOtherName(OtherName otherName)
                                            throws PkiException{
        return new GeneralName(otherName);
    }

    public static GeneralName NewRFC822Name(String name)throws PkiException{
        return new GeneralName(GeneralName.RFC822NAME_TYPE,name);
    }

    public static GeneralName NewDNSName(String name)throws PkiException{
        return new GeneralName(GeneralName.DNSNAME_TYPE,name);
    }

    public static GeneralName NewURI(String name)throws PkiException{
        return new GeneralName(GeneralName.URI_TYPE,name);
    }

    public static GeneralName NewRegisteredID(String oid)throws PkiException{
        return new GeneralName(GeneralName.REGISTEREDID_TYPE,oid);
    }

    /**
     * Java tells this private constructor apart from the OtherName one only by its parameter type.
     */
    private GeneralName(X500Name name)throws PkiException{
        this.value=new TaggedValue(directoryNameType,name.getASN1Object());
    }

    public static GeneralName NewDirectoryName(X500Name name)
        throws PkiException{
        return new GeneralName(name);
    }

    private GeneralName(int type,byte[] ip)throws PkiException{
        // The bytes are wrapped as an OCTET STRING under the iPAddress tag; their length is not
        // checked here.
        this.value=new TaggedValue(iPAddressType,new OctetString(ip));
    }

    public static GeneralName NewIPAddress(byte[] ip)throws PkiException{
        return new GeneralName(GeneralName.IPADDRESS_TYPE,ip);
    }

    /**
     * Returns the context tag number of the held value; for a matched GeneralName this is one of
     * the constants 0 to 8.
     */
    public int getType(){
        return value.getTagNumber();
    }

    public ASN1Object getValue(){
        return value.getInnerValue();
    }

    /**
     * Each getter checks the tag first and returns null on a mismatch, so a caller can probe
     * alternatives without catching exceptions. The cast that follows relies on the inner value
     * having the ASN.1 type that the tag implies.
     */
    public OtherName getOtherName() throws PkiException{
        if(getType()!=OTHERNAME_TYPE)
            return null;
        return new OtherName((Sequence)getValue());
    }

    public X500Name getDirectoryName() throws PkiException{
        if(getType()!=DIRECTORYNAME_TYPE)
            return null;
        // The inner value of a directoryName is rebuilt as an X500Name from a SequenceOf, not from
        // a Sequence as for otherName.
        return new X500Name((SequenceOf)getValue());
    }

    public String getRFC822Name() throws PkiException{
        if(getType()!=RFC822NAME_TYPE)
            return null;
        return ((IA5String)getValue()).getString();
    }

    public String getDNSName() throws PkiException{
        if(getType()!=DNSNAME_TYPE)
            return null;
        return ((IA5String)getValue()).getString();
    }

    public String getURI() throws PkiException{
        if(getType()!=URI_TYPE)
            return null;
        return ((IA5String)getValue()).getString();
    }

    public byte[] getIPAddress() throws PkiException{
        if(getType()!=IPADDRESS_TYPE)
            return null;
        // Returns the contents of the octet string as held by OctetString.
        return ((OctetString)getValue()).getValue();
    }

    public String getRegisteredID() throws PkiException{
        if(getType()!=REGISTEREDID_TYPE)
            return null;
        return ((ObjectIdentifier)getValue()).getString();
    }

    /**
     * Returns the tagged wrapper rather than the inner value, so the context tag is kept when
     * encoding; getValue strips it off.
     */
    public ASN1Object getASN1Object(){
        return value;
    }
}
