/*
 * Keeps a list of check identifiers as dotted OID strings and maps it to and from the
 * SCVPCertChecks sequence of object identifiers. Strings are stored as given, but add first parses
 * each one as an ObjectIdentifier, so a string that fails to parse never joins the list. Decoding
 * reads the string form of each element; encoding turns every string back into an
 * ObjectIdentifier. The public constants are ready-made identifier strings for this list.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class CertChecks {
	private ArrayList<String> list;
	private static final SequenceOfType type;
	static {
		type = (SequenceOfType)ASN1TypeManager.getInstance().get("SCVPCertChecks");
	}
	
	private SequenceOf seqOf;
	
	public CertChecks(SequenceOf seqOf) throws PkiException {
		this.list = new ArrayList<String>();
		if(type.match(seqOf)){
			int count = seqOf.size();
			for(int i=0;i<count;i++){
				ASN1Object _obj = seqOf.get(i);
				// Elements are cast to ObjectIdentifier and stored as strings, so they pass
				// through the parse in add once more.
				add(((ObjectIdentifier)_obj).getString());
			}
			this.seqOf = seqOf;
		} else {
			throw new PkiException("not CertChecks");
		}
	}
	
	public CertChecks(String firstPath) throws PkiException {
		this.list = new ArrayList<String>();
		add(firstPath);
	}
	
	public static CertChecks decode(byte[] encodedValue) throws PkiException{
		SequenceOf seqOf = (SequenceOf)ASN1Object.decode(encodedValue, type);
		return new CertChecks(seqOf);
	}
	
	/**
	 * If the parse throws, the list is left unchanged.
	 */
	public void add(String firstPath) throws PkiException {
		new ObjectIdentifier(firstPath);//加这句做校验
		this.list.add(firstPath);
	}
	
	public int size(){
		return this.list.size();
	}
	
	public String get(int idx){
		return this.list.get(idx);
	}
	
	public SequenceOf getASN1Object() throws PkiException{
		if(null != this.seqOf){
			return this.seqOf;
		}
		SequenceOf seqOf = new SequenceOf(type);
		int count = size();
		for(int i=0;i<count;i++){
			// Each stored string becomes a new ObjectIdentifier, in list order.
			seqOf.add(new ObjectIdentifier(get(i)));
		}
		this.seqOf = seqOf;
		return this.seqOf;
	}
	
	public static SequenceOfType getASN1Type(){
		return type;
	}
	
	public static final String BUILD_PKC_PATH = "1.3.6.1.5.5.7.17.1";
	public static final String BUILD_VALID_PKC_PATH = "1.3.6.1.5.5.7.17.2";
	public static final String BUILD_STATUS_CHECKED_PKC_PATH = "1.3.6.1.5.5.7.17.3";
	public static final String BUILD_AA_PATH = "1.3.6.1.5.5.7.17.4";
	public static final String BUILD_VALID_AA_PATH = "1.3.6.1.5.5.7.17.5";
	public static final String BUILD_STATUS_CHECKED_AA_PATH = "1.3.6.1.5.5.7.17.6";
	public static final String STATUS_CHECK_AC_AND_BUILD_STATUS_CHECKED_AA_PATH = "1.3.6.1.5.5.7.17.7";
}
