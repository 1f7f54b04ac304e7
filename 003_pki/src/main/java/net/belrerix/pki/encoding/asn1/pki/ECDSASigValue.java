/*
 * Holds an ECDSA signature as the ASN.1 SEQUENCE of two non-negative INTEGERs r and s. It can be
 * built from BigIntegers, from an existing Sequence checked against the shared schema, or by
 * decoding. It also converts to and from the raw fixed-width form, where r and s are joined as
 * equal-length unsigned big-endian halves.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 
 * ECDSA-Sig-Value	::= SEQUENCE {
 * r INTEGER,
 * s INTEGER }
 */
public final class ECDSASigValue {

	private Sequence	seq;
	
	private static final SequenceType type=(SequenceType)ASN1TypeManager.getInstance().get("ECDSA-Sig-Value");
	
	public ECDSASigValue(BigInteger r,BigInteger s) throws PkiException{
		
		if(r.signum()<0){
			throw new PkiException("r is negative number");
		}
		if(s.signum()<0){
			throw new PkiException("s is negative number");
		}
		
		this.seq=new Sequence(ECDSASigValue.type);
		this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(r));
		this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(s));
		
	}
	
	public ECDSASigValue(Sequence seq) throws PkiException{
		if( !type.match(seq) ){
			throw new PkiException("not ECDSASigValue");
		}
		this.seq=seq;
	}
	
	private ECDSASigValue(byte[] data) throws PkiException{
		this.seq=(Sequence)ASN1Object.decode(data,type);
	}
	
	public static ECDSASigValue decode(byte[] data) throws PkiException{
		return new ECDSASigValue(data);
	}
	
	/**
	 * Splits the input in half: 64 bytes give a 32-byte r and a 32-byte s. Each half is read as
	 * unsigned, so a high first bit never makes it negative; odd lengths are rejected.
	 */
	public static ECDSASigValue decodeNonASN1(byte[] data) throws PkiException{
		
		int length=data.length;
		if(length%2!=0){
			throw new PkiException("not ECDSASigValue");
		}
		length=length/2;
		
		byte[] rDate=new byte[length];
		System.arraycopy(data,0,rDate,0,length);
		BigInteger r=new BigInteger(1,rDate);

		byte[] sDate=new byte[length];
		System.arraycopy(data,length,sDate,0,length);
		BigInteger s=new BigInteger(1,sDate);
		
		return new ECDSASigValue(r,s);
		
	}
	
	public Sequence getASN1Object() throws PkiException{
		return this.seq;
	}
	
	public BigInteger getR() throws PkiException{
		return ((net.belrerix.pki.encoding.asn1.Integer)this.seq.get(0)).getValue();
	}
	public BigInteger getS() throws PkiException{
		return ((net.belrerix.pki.encoding.asn1.Integer)this.seq.get(1)).getValue();
	}
	
	public static SequenceType getASN1Type(){
		return ECDSASigValue.type;
	}

	public byte[] encodeNonASN1(int bits) throws PkiException{
		
		// Field width in bytes, rounded up: 256 bits give 32 and 521 bits give 66. The output is r
		// then s, each left-padded with zeros to that width.
		int len=(bits+7)/8;
		byte[] data=new byte[len*2];
		
		BigInteger r=this.getR();
		if(r.signum()<0){
			throw new PkiException("r is negative number");
		}
		BigInteger s=this.getS();
		if(s.signum()<0){
			throw new PkiException("s is negative number");
		}
		
		byte[] rData=r.toByteArray();
		if(rData.length>len+1){
			throw new PkiException("r too big");
		}
		if(rData.length==len+1 && rData[0]!=0){
			throw new PkiException("r too big");
		}
		// toByteArray adds a zero sign byte when the top bit is set, so a 32-byte r starting 0x80
		// arrives as 33 bytes and the leading zero is dropped. Any other length above the width
		// was refused above.
		if(rData.length==len+1){ //on len+1 byte is 0
			System.arraycopy(rData,1,data,0,len);
		}else{
			int pos=len-rData.length;
			System.arraycopy(rData,0,data,pos,rData.length);
		}
		
		byte[] sData=s.toByteArray();
		if(sData.length>len+1){
			throw new PkiException("s too big");
		}
		if(sData.length==len+1 && sData[0]!=0){
			throw new PkiException("s too big");
		}
		if(sData.length==len+1){ //on len+1 byte is 0
			System.arraycopy(sData,1,data,len,len);
		}else{
			int pos=len-sData.length;
			System.arraycopy(sData,0,data,len+pos,sData.length);
		}
		
		
		return data;
	}
	
}
