/*
 * Holds an ordered list of CertBundle paths and maps it to and from the SCVPCertBundles type,
 * whose elements are CertBundle sequences. Decoding matches the outer sequence and builds one
 * CertBundle per element, and each bundle checks its own type in turn. Building by hand starts
 * from one bundle and appends more with add. getASN1Object returns the stored sequence when there
 * is one; otherwise it assembles one from each bundle's ASN.1 object.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class CertBundles {
	private ArrayList<CertBundle> list;
	private static final SequenceOfType type;
	static {
		type = (SequenceOfType)ASN1TypeManager.getInstance().get("SCVPCertBundles");
	}
	
	private SequenceOf seqOf;
	
	public CertBundles(SequenceOf seqOf) throws PkiException {
		this.list = new ArrayList<CertBundle>();
		if(type.match(seqOf)){
			int count = seqOf.size();
			for(int i=0;i<count;i++){
				ASN1Object _obj = seqOf.get(i);
				// Each element is cast to SequenceOf and checked by the CertBundle constructor,
				// which throws if it does not match the bundle type.
				add(new CertBundle((SequenceOf)_obj));
			}
			this.seqOf = seqOf;
		} else {
			throw new PkiException("not CertBundles");
		}
	}
	
	public CertBundles(CertBundle onePath){
		this.list = new ArrayList<CertBundle>();
		this.list.add(onePath);
	}
	
	public static CertBundles decode(byte[] encodedValue) throws PkiException{
		SequenceOf seqOf = (SequenceOf)ASN1Object.decode(encodedValue, type);
		return new CertBundles(seqOf);
	}
	
	public void add(CertBundle onePath){
		this.list.add(onePath);
	}
	
	public int size(){
		return this.list.size();
	}
	
	public CertBundle get(int idx){
		return this.list.get(idx);
	}
	
	public SequenceOf getASN1Object() throws PkiException{
		if(null != this.seqOf){
			return this.seqOf;
		}
		SequenceOf seqOf = new SequenceOf(type);
		int count = size();
		for(int i=0;i<count;i++){
			CertBundle obj = get(i);
			seqOf.add(obj.getASN1Object());
		}
		this.seqOf = seqOf;
		return this.seqOf;
	}
	
	public static SequenceOfType getASN1Type(){
		return type;
	}
}
