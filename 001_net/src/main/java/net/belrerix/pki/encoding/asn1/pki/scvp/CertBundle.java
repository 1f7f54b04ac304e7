/*
 * Holds an ordered list of X509 certificates and maps it to and from the SCVPCertBundle sequence
 * type registered with ASN1TypeManager. A bundle can be made by decoding, which matches the
 * sequence against the type and parses each element as a certificate. It can also be made from a
 * first certificate, with more appended by add. getASN1Object returns the sequence a bundle was
 * decoded from; otherwise it builds one from the list the first time it is called and keeps it.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class CertBundle {
	private ArrayList<X509Certificate> list;
	private static final SequenceOfType type;
	static {
		// Looked up once when the class loads; every instance matches against and builds with this
		// type.
		type = (SequenceOfType)ASN1TypeManager.getInstance().get("SCVPCertBundle");
	}
	
	private SequenceOf seqOf;
	
	public CertBundle(SequenceOf seqOf) throws PkiException{
		this.list = new ArrayList<X509Certificate>();
		// Only a sequence of the registered type is accepted; each element is cast to Sequence and
		// parsed as a certificate, and an exception there ends construction.
		if(type.match(seqOf)){
			int count = seqOf.size();
			for(int i=0;i<count;i++){
				ASN1Object _obj = seqOf.get(i);
				add(new X509Certificate((Sequence)_obj));
			}
			// Keeping the decoded sequence lets getASN1Object return it unchanged.
			this.seqOf = seqOf;
		} else {
			throw new PkiException("not CertBundle");
		}
	}
	
	public CertBundle(X509Certificate firstPathCert){
		this.list = new ArrayList<X509Certificate>();
		this.list.add(firstPathCert);
	}
	
	public static CertBundle decode(byte[] encodedValue) throws PkiException{
		SequenceOf seqOf = (SequenceOf)ASN1Object.decode(encodedValue, type);
		return new CertBundle(seqOf);
	}
	
	public void add(X509Certificate firstPathCert){
		this.list.add(firstPathCert);
	}
	
	public int size(){
		return this.list.size();
	}
	
	public X509Certificate get(int idx){
		return this.list.get(idx);
	}
	
	public SequenceOf getASN1Object() throws PkiException{
		if(null != this.seqOf){
			return this.seqOf;
		}
		SequenceOf seqOf = new SequenceOf(type);
		int count = size();
		for(int i=0;i<count;i++){
			X509Certificate obj = get(i);
			seqOf.add(obj.getASN1Object());
		}
		this.seqOf = seqOf;
		return this.seqOf;
	}
	
	public static SequenceOfType getASN1Type(){
		return type;
	}
}
