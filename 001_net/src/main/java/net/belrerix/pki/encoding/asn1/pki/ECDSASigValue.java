/*
 * Represents an ECDSA signature as an ASN.1 SEQUENCE of two INTEGERs r and s, and converts it to
 * and from the raw fixed-width r||s byte form. Instances come from r and s, from an existing
 * Sequence checked against the registered type, or from DER bytes through decode. getR and getS
 * read positions 0 and 1 of the sequence. decodeNonASN1 and encodeNonASN1 handle the raw form,
 * splitting or joining two equal halves.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class ECDSASigValue {


	private Sequence seq;
		
	private static final SequenceType type;
	
	static{
		type 	=(SequenceType) ASN1TypeManager.getInstance()
				.get("ECDSA-Sig-Value");
	}
	
	
	public ECDSASigValue(BigInteger r,BigInteger s) throws PkiException{
		
		// Negative values are rejected but zero is allowed.
		if (r.signum()<0)
			throw new PkiException("r is negative number");
		
		if (s.signum()<0)
			throw new PkiException("s is negative number");
		
         seq = new Sequence(type);
         
         seq.add(new net.belrerix.pki.encoding.asn1.Integer(r));
         seq.add(new net.belrerix.pki.encoding.asn1.Integer(s));
         
	}
		
	
	public ECDSASigValue(Sequence seq) throws PkiException{
		
		if (!type.match(seq))
			throw new PkiException("not ECDSASigValue");
		
       this.seq = seq;
	}
	
	
	private ECDSASigValue(byte[] data) throws PkiException{
		
		seq = (Sequence)ASN1Object.decode(data, type);
	}	
	
	
	public static ECDSASigValue decode(byte[] b) throws PkiException{
		
		return new ECDSASigValue(b);
	}
	
	
	// raw form: r and s as unsigned big-endian halves of equal length
	public static ECDSASigValue decodeNonASN1(byte[] data) throws PkiException{
		
		int total = data.length;
		
		// Odd lengths cannot split into equal halves; an empty array passes and yields r and s of
		// zero.
		if (total%2!=0)
			throw new PkiException("not ECDSASigValue");
				
		int count = total/2;
		

		byte[] v = new byte[count];
		
		System.arraycopy(data,0,v,0,count);
		
		// Each half is read as an unsigned big-endian number.
		BigInteger r = new BigInteger(1,v);

		v = new byte[count];
		
		System.arraycopy(data,count,v,0,count);
		
		BigInteger s = new BigInteger(1,v);
		
		return new ECDSASigValue(r,s);
	}
	
	
	public Sequence getASN1Object() throws PkiException {
		
		return seq;
	}
	
	
	public BigInteger getR() throws PkiException{
		
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getValue();
	}
	
	
	public BigInteger getS() throws PkiException{
		
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(1)).getValue();
	}

	
	public static SequenceType getASN1Type(){
		return type;
	}
	
	
	public byte[] encodeNonASN1(int keybits) throws PkiException{
		
		// The key size fixes each half, e.g. 256 bits gives 32 bytes and a 64-byte result.
		int byteslen = (keybits + 7) / 8;
		
		byte[] data = new byte[byteslen*2];
		
		BigInteger r = getR();
		
		if (r.signum()<0)
			throw new PkiException("r is negative number");
				
		BigInteger s = getS();
		
		if (s.signum()<0)
			throw new PkiException("s is negative number");
		
		byte[] bytesr = r.toByteArray();
		

		if (bytesr.length>byteslen+1)
			throw new PkiException("r too big");
		
		// A 33-byte array for a 32-byte half is accepted only when its first byte is the zero sign
		// byte, which is dropped.
		if (bytesr.length==byteslen+1){
			
			if (bytesr[0]!=0)
				throw new PkiException("r too big");
				
			System.arraycopy(bytesr,1,data,0,byteslen);
		}else{
			
			// Shorter values are right-aligned with zero padding, e.g. a 31-byte r is copied
			// starting at index 1.
			System.arraycopy(bytesr,0,data,byteslen-bytesr.length,bytesr.length);
		}
		
		
		
		byte[] bytess = s.toByteArray();
		

		if (bytess.length>byteslen+1)
			throw new PkiException("s too big");
		
		if (bytess.length==byteslen+1){
			
			if (bytess[0]!=0)
				throw new PkiException("s too big");
				
			System.arraycopy(bytess,1,data,byteslen,byteslen);
		}else{
			
			// S is right-aligned in the second half, ending at the last byte.
			System.arraycopy(bytess,0,data,byteslen*2-bytess.length,bytess.length);
		}
		
		
		return data;
	}
}
