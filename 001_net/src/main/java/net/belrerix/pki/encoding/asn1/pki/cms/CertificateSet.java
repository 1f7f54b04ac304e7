/*
 * Holds a set of certificate choices as a SetOf bound to the registered CertificateSet type. The
 * set can be built empty and filled through add, validated from an existing SetOf, or decoded from
 * bytes. Each get wraps the stored element in a new CertificateChoices, and getX509PublicKeyCerts
 * filters the set down to plain certificates.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class CertificateSet {
	private static final SetOfType type;
	static
	{
		type=(SetOfType)ASN1TypeManager.getInstance().get("CertificateSet");
	}
    private SetOf certs;

    public CertificateSet() {
    	certs=new SetOf(CertificateSet.type,true);
    }
    
    public CertificateSet(SetOf certs) throws PkiException {
        if(!type.match(certs))
        {
            throw new PkiException("not CertificateSet");
        }
        this.certs = certs;
    }

    private CertificateSet(byte[] data) throws PkiException {
        certs = (SetOf)ASN1Object.decode(data,type);
    }

    public static CertificateSet decode(byte[] data) throws PkiException {
        return new CertificateSet(data);
    }

    /**
     * Both add overloads store only the ASN.1 object, so the wrapper passed in is not kept.
     */
    public void add(CertificateChoices cert) throws PkiException
    {
    	certs.add(cert.getASN1Object());
    }
    public void add(X509Certificate cert) throws PkiException
    {
    	certs.add(cert.getASN1Object());
    }    
    /**
     * Elements whose CertificateChoices construction throws are skipped silently, as are attribute
     * and other certificate alternatives; the set's order is kept in the returned list.
     */
    public ArrayList<X509Certificate> getX509PublicKeyCerts()
    {
        ArrayList<X509Certificate> list=new ArrayList<X509Certificate>();
        int size=certs.size();
        for(int i=0;i<size;i++)
        {
            try {
                CertificateChoices cert=new CertificateChoices(certs.get(i));
                if(cert.getType()==CertificateChoices.CERT_TYPE)
                {
                    list.add(cert.getX509PublicKeyCert());
                }
            } catch (PkiException ex) {
            }
        }
        return list;
    }
    public int size()
    {
    	return certs.size();
    }    
    public CertificateChoices get(int index) throws PkiException {
    	// Builds a new wrapper on each call and throws PkiException if the element does not match
    	// the CertificateChoices type.
    	return new CertificateChoices(certs.get(index));
    }
    public SetOf getASN1Object() throws PkiException {
        return certs;
    }    
    public static SetOfType getASN1Type() {
        return type;
    }    
}
