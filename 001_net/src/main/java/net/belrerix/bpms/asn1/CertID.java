/*
 * Holds an ASN.1 choice that identifies a certificate either by its raw bytes as an OCTET STRING
 * or by a DigestInfo hash, with exactly one set. The constructors enforce this choice.
 * getDERObject encodes whichever one is present, and getInstance unwraps a tagged object by the
 * type of the object inside it.
 */
package net.belrerix.bpms.asn1;

import net.belrerix.asn1.ASN1Sequence;
import net.belrerix.asn1.ASN1TaggedObject;
import net.belrerix.asn1.DEREncodable;
import net.belrerix.asn1.DERObject;
import net.belrerix.asn1.DEROctetString;
import net.belrerix.asn1.x509.DigestInfo;

public class CertID implements DEREncodable
{
    private DEROctetString cert;

    private DigestInfo certHash;

    /**
     * Throws when both or neither are given; a null pair and a doubly set pair are both rejected.
     */
    public CertID(byte[] cert, DigestInfo certHash)
    {
    	if(cert == null && certHash == null)
    	{
    		throw new IllegalArgumentException("bad construtor params");
    	}
    	else if(cert != null && certHash != null)
    	{
    		throw new IllegalArgumentException("bad construtor params");
    	}
    	// exactly one of the two alternatives is set
    	this.cert = cert == null ? null : new DEROctetString(cert);
    	this.certHash = certHash;
    }
    /**
     * Picks the alternative from the runtime type; a plain ASN1Sequence is parsed as a DigestInfo,
     * and any other type throws.
     */
    public CertID(DEREncodable obj) 
    {
    	if(obj instanceof DEROctetString)
    	{
    		this.cert = (DEROctetString)obj.getDERObject();
    	}
    	else if(obj instanceof ASN1Sequence)
    	{
    		this.certHash = new DigestInfo((ASN1Sequence) obj);
    	}
    	else if(obj instanceof DigestInfo)
		{
			this.certHash = (DigestInfo) obj;
		}
    	else
    	{
    		throw new IllegalArgumentException("bad DEREncodable");
    	}
    	
    }
    /**
     * Encodes whichever alternative is present, the certificate bytes first when set.
     */
    public DERObject getDERObject()
    {
    	if(this.cert != null)
    	{
    		return this.cert.getDERObject();
    	}
    	else
    	{
    		return this.certHash.getDERObject();
    	}
    }
    /**
     * The branch tests the inner object's type, and explicit is passed on to control how the tag
     * is unwrapped.
     */
    public static CertID getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        if(obj.getObject() instanceof DEROctetString)
        {
        	return new CertID(DEROctetString.getInstance(obj, explicit));
        }
        else if(obj.getObject() instanceof ASN1Sequence)
        {
        	return new CertID(ASN1Sequence.getInstance(obj, explicit));
        }
        else
        {
	        throw new IllegalArgumentException("bad ASN1TaggedObject");
        }

    }
    

	/**
	 * Null when this instance holds certificate bytes instead of a hash.
	 */
	public DigestInfo getCertHash() {
		return certHash;
	}
	
	
	/**
	 * Null when this instance holds a DigestInfo.
	 */
	public DEROctetString getCert() {
		return cert;
	}
}
