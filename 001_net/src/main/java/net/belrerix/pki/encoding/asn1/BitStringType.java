/*
 * Singleton ASN1Type for BIT STRING (tag class 0, number 3), whose encoding writes the unused-bit
 * count octet followed by the data octets. Decoding handles three shapes. Primitive content has
 * the unused-bit count as its first octet. Constructed content is parsed as a run of nested BIT
 * STRING elements. Indefinite-length content is read until an end-of-contents element. BitString's
 * list constructor joins the nested segments. The matchContent methods do the same walk over the
 * stream without building objects and report consumed lengths through LongOutputParam.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class BitStringType extends ASN1Type{
	
	private BitStringType() {
	}

	private final static BitStringType value=new BitStringType();
	
	public static BitStringType getInstance() {
		return value;
	}
	
	protected void encodeContent(OutputStream stream,ASN1Object value) throws IOException, ASN1Exception{
		BitString bits=(BitString)value;
		stream.write(bits.getUnusedBits());
		stream.write(bits.getValue());
		
	}
	
	public boolean match(ASN1Object value){
		if(value instanceof BitString){
			return true;
		}
		return false;
	}
	
	protected boolean matchTag(int tagClass,boolean isConstConstructed,int tagNumber) {
		if(tagClass!=0) {
			return false;
		}
		if(tagNumber!=3) {
			return false;
		}
		return true;
	}
	
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}
	
	protected ASN1Object decodeContent(boolean isConstConstructed,byte[] content) throws ASN1Exception {
		if(!isConstConstructed) {
			if(content.length<1) {
				throw new ASN1Exception("the length of bitstring contents octets must >=1");
			}
			// The first content octet is the unused-bit count; for example, content 03 6E D8 gives
			// unusedBits 3 and data 6E D8. BitString's init rejects a count outside 0..7.
			byte[] data=new byte[content.length-1];
			System.arraycopy(content, 1, data, 0, data.length);
			return new BitString(content[0],data);
		}
		try {
		    ByteArrayInputStream stream=new ByteArrayInputStream(content);
		    ArrayList<BitString> list=new ArrayList<BitString>();
		    while(true) {
		    	// Constructed content is already fully in memory, so nested elements are decoded
		    	// one after another as BIT STRING until the buffer is exhausted.
		    	if(stream.available()<=0) {
		    		break;
		    	} else {
		    		ASN1Object.LongOutputParam readLength=new ASN1Object.LongOutputParam();
		    		ASN1Object obj=ASN1Object.decode(stream, BitStringType.getInstance(), readLength);
		    		if(obj instanceof BitString) {
			    		list.add((BitString)obj);
		    		}
		    	}
		    }
		    return new BitString(list);
		} catch(IOException e) {
			throw new ASN1Exception("read content fail");
		}
	}
	
	protected ASN1Object decodeIndefiniteFormContent(InputStream stream,ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception{
		// A CHOICE between BIT STRING and end-of-contents lets each decode step accept either a
		// segment or the terminator. The loop stops at the first non-BitString object, and the
		// summed lengths, including the terminator's, go to readLength.
		ChoiceType choiceType=new ChoiceType();
		choiceType.add("bitString", BitStringType.getInstance());
		choiceType.add("endofContents", EndofContentsType.getInstance());
		long length=0;
		ASN1Object.LongOutputParam param=new ASN1Object.LongOutputParam();
		ArrayList<BitString> list=new ArrayList<BitString>();
		while(true) {
			ASN1Object obj=ASN1Object.decode(stream, choiceType, param);
			length+=param.value;
			if(obj instanceof BitString) {
				list.add((BitString)obj);
			} else {
				break;
			}
		}
		readLength.value=length;
		return new BitString(list);
	}
	
	protected boolean matchConstructed(boolean isConstructed){
		return true;
	}

	public boolean equals(Object obj){
		if(!(obj instanceof BitStringType)) {
			return false;
		}
		return true;
	}
	
	/* isConstConstructed指定内容是否为可构造,stream内为一个合法TCL,allowConstructed为是否允许以constructed方式解析,false只允许primitive */
	protected boolean matchContent(boolean isConstConstructed,boolean allowConstructed,InputStream stream,long length) throws IOException {
		if(!isConstConstructed) {
			if(length<1) {
				return false;
			}
			int data=stream.read();
			if(data==-1) {
				return false;
			}
			if(data<0||data>7) {
				return false;
			}
			return ASN1Object.skipContent(stream, length-1);
		}
		if(!allowConstructed) {
			return false;
		}
		// Each nested element's consumed length is subtracted from the outer length. The walk must
		// end exactly on zero, so a segment that overruns the outer length makes the check fail.
		while(length>0) {
			ASN1Object.LongOutputParam readLength=new ASN1Object.LongOutputParam();
			if(!ASN1Object.match(allowConstructed, stream, BitStringType.getInstance(),readLength)) {
				return false;
			}
			length-=readLength.value;
		}
		if(length!=0) {
			return false;
		}
		return true;
	}
	
	/*为不定长格式内容,以一个0x0000为结束,allowConstructed为是否允许以constructed方式解析,false只允许primitive */
	protected boolean matchIndefiniteFormContent(boolean allowConstructed,InputStream stream,ASN1Object.LongOutputParam readLength) throws IOException {
		ChoiceType choiceType=new ChoiceType();
		try {
		    choiceType.add("bitString", BitStringType.getInstance());
		    choiceType.add("endofContents", EndofContentsType.getInstance());
		} catch(ASN1Exception e) {
			return false;
		}
		long length=0;
		ASN1Object.LongOutputParam param=new ASN1Object.LongOutputParam();
		while(true) {
			ASN1Type temp=ASN1Object.getMatchType(allowConstructed, stream, choiceType, param);
			if(temp==null) {
				return false;
			}
			length+=param.value;
			if(temp instanceof EndofContentsType) {
				break;
			}
		}
		readLength.value=length;
		return true;
	}
	
}
