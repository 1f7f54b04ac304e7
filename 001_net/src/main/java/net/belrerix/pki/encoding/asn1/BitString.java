/*
 * Holds an ASN.1 BIT STRING (universal tag 3) as the number of unused bits in the last octet plus
 * the octets themselves, with the most significant bit first. It can be built from raw octets or
 * from a boolean array with trailing false bits dropped. During decoding it is built by joining
 * the segments of a constructed encoding. init enforces that unusedBits lies in 0..7 and is 0 for
 * an empty string, and getBitCount and isSet derive the bit length from both fields.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** BIT STRING类型 */
public final class BitString extends ASN1Object {
	
	/** the number of unused bits in the final subsequent byte */
	private int unusedBits;
	private byte[] value;
	private ASN1Type type;
	
	/** 根据BIT STRING/the number of unused bits in the final subsequent byte构造BIT STRING */
	public BitString(int unusedBits,byte[] value) throws ASN1Exception {
		init(unusedBits,value,BitStringType.getInstance());
	}
	
	/** 根据每位的值构造BIT STRING */
	public BitString(boolean[] bits) throws ASN1Exception {
		int i,j;
		/** find the last set bit */
		for(i=bits.length-1;i>=0;i--) {
			if(bits[i] == true) {
				break;
			}
		}
		/** no bit set: empty bit string */
		if(i==-1) {
			init(0,new byte[0],BitStringType.getInstance());
			return;
		}
	    // i is the index of the last true bit. For example, {true,false,true} gives i=2, one
	    // octet, unusedBits 7-2=5, and octet 0xA0: the bits 101 followed by five zero padding
	    // bits.
	    int length=i/8+1;
		value=new byte[length];
		/** unusedBits */
		unusedBits=7-i%8;
        int pos=0;
		for(j=0;j<length;j++) {
			int intValue=0;
			int p;
		    for(p=0;p<8;p++) {
				intValue=intValue<<1;
				if((pos<=i)&&(bits[pos]==true)) {
					intValue++;
				}
				pos++;
			}
			if(intValue>0x7f) {
				intValue=intValue-256;
			}
			value[j]=(byte)intValue;
		}
		type=BitStringType.getInstance();
	}
	
	public BitString(int unusedBits,byte[] value,ASN1Type type) throws ASN1Exception {
		init(unusedBits,value,type);
		if(!type.match(this)) {
			throw new ASN1Exception("ASN1 Type Mismatch");
		}
	}
	
	BitString(ArrayList<BitString> list) throws ASN1Exception {
		if(list.size()==0) {
			init(0,new byte[0],BitStringType.getInstance());
			return;
		}
		try {
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			int i;
			// Every segment except the last must end on an octet boundary, so only the final
			// segment's unusedBits carries into the joined result. For example, segments (0,[6E])
			// and (3,[D8]) join to unusedBits 3 with octets 6E D8.
			for(i=0;i<list.size()-1;i++){
				if(list.get(i).getUnusedBits()!=0) {
					throw new ASN1Exception("the unusedbits in nonlast bitstring must be 0");
				}
				out.write(list.get(i).getValue());
			}
			int unUsedBits=list.get(i).getUnusedBits();
			/** Last */
			out.write(list.get(i).getValue());
			init(unUsedBits,out.toByteArray(),BitStringType.getInstance());
		} catch(IOException e) {
			throw new ASN1Exception("ByteArrayOutputStream error");
		}
	}
	
	void init(int unusedBits,byte[] value,ASN1Type type) throws ASN1Exception {
		if(unusedBits<0||unusedBits>7) {
			throw new ASN1Exception("unusedBits "+unusedBits+" is not in 0-7");
		}
		if(value.length==0&&unusedBits!=0) {
			throw new ASN1Exception("the empty bitstring'unusedBits is not zero,the value is "+unusedBits);
		}
		this.unusedBits=unusedBits;
		this.value=value;
		this.type=type;
	}
	
	public int getUnusedBits() {
		return unusedBits;
	}
	
	public byte[] getValue() {
		return value;
	}
	
	public int getTagClass(){
		return 0;
	}
	public boolean isConstructed(){
		return false;
	}
	public boolean isIndefiniteFormLength(){
		return false;
	}
	public int getTagNumber(){
		return 3;
	}
	public long getContentLength(){
		return 1+value.length;
	}
	public ASN1Type getASN1Type(){
		return type;
	}
	
	public boolean isSet(int bit) {
		/** bit的取值范围0到getBitCount()-1 */
		if(bit<0) {
			return false;
		}
		// maxBit is the count of meaningful bits; for example, 2 octets with unusedBits 5 give 11,
		// so bit 11 and above read as not set. Bit 0 is the high bit of octet 0, hence the
		// 7-(bit%8) shift.
		int maxBit=value.length*8-unusedBits;
		if(bit>=maxBit) {
			return false;
		}
		int index=bit/8;
		int mask=(1<<(7-(bit%8)));
		if((mask&value[index])==0) {
			return false;
		}
		return true;
	}
	
	public int getBitCount() {
		return value.length*8-unusedBits;
	}
	
	
	public boolean equals(Object obj) {
		if(!(obj instanceof BitString)) {
			return false;
		}
		BitString bits=(BitString)obj;
		if(bits.getUnusedBits()!=getUnusedBits()) {
			return false;
		}
		int i;
		int length=value.length;
		byte[] octstring=bits.getValue();
	    if(length!=octstring.length) {
	    	return false;
	    }
	    for(i=0;i<length;i++) {
	    	if(octstring[i]!=value[i]) {
	    		return false;
	    	}
	    }
	    return true;
	}
	
}
