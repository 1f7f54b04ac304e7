/*
 * Holds a CMS IssuerAndSerialNumber sequence, with the issuer name at index 0 and the serial
 * integer at index 1. It is built by checking a Sequence against its schema, by decoding bytes, or
 * by copying both values from a certificate. match compares it with a certificate by exact bytes:
 * the serial content octets first, then the encoded issuer names.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.X500Name;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * IssuerAndSerialNumber
 * 
 */
public final class IssuerAndSerialNumber {
	
	private static final SequenceType type;
	
	private Sequence seq;

	static{
		
		type = (SequenceType)ASN1TypeManager.getInstance().get("IssuerAndSerialNumber"); 
	}
	
	public IssuerAndSerialNumber(Sequence seq)throws PkiException{
		
		if(!type.match(seq)){
			throw new PkiException("not IssuerAndSerialNumber");
		}
		
		this.seq = seq;
	}
	
	private IssuerAndSerialNumber(byte[] data)throws PkiException{
		
		// No separate match call is made here; decoding against type serves as the check.
		seq = (Sequence)ASN1Object.decode(data, type);
	}
	
	public static IssuerAndSerialNumber decode(byte[] data) throws PkiException{
		
		return new IssuerAndSerialNumber(data);
	}
	
	public IssuerAndSerialNumber(X509Certificate cert)throws PkiException{
		
		seq = new Sequence(type);
		
		seq.add(cert.getIssuer().getASN1Object());
		// new BigInteger(byte[]) reads the certificate's serial bytes as a big-endian
		// two's-complement value.
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(cert.getSerialNumber())));
	}
	
	public X500Name getIssuer()throws PkiException{
		
		return new X500Name((SequenceOf)seq.get(0));
	}
	
	public byte[] getSerialNumber(){
		
		net.belrerix.pki.encoding.asn1.Integer sn = (net.belrerix.pki.encoding.asn1.Integer)seq.get(1);
		// Returns the integer's content octets. match compares these directly with
		// cert.getSerialNumber(), so a leading zero octet on only one side makes them differ.
		return sn.getContentEncode();
	}
	
	public Sequence getASN1Object(){
		
		return seq;
	}
	
	/**
	 * Any PkiException while reading either side counts as no match, so this method returns false
	 * instead of throwing.
	 */
	public boolean match(X509Certificate cert){
		
		try {
			
			byte[] sn = this.getSerialNumber();
			
			if(!Arrays.equals(sn, cert.getSerialNumber())){
				
				return false;
			}
			
			// Both names are re-encoded and compared byte for byte, so equal names with different
			// encodings do not match.
			byte[] name1 = this.getIssuer().getASN1Object().encode();
			byte[] name2 = cert.getIssuer().getASN1Object().encode();
			
			return Arrays.equals(name1, name2);
			
		} catch (PkiException e) {
			return false;
		}
		
	}
	
	public static SequenceType getASN1Type(){
		
		return type;
	}
}
