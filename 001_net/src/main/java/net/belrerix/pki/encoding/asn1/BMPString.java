/*
 * Holds an ASN.1 BMPString (universal tag 30, primitive) both as a Java String and as its UTF-16BE
 * content bytes, and init keeps the two in step. The public constructor starts from a String. The
 * package constructor rebuilds the String from parsed big-endian byte pairs. Both paths end in
 * init, so the byte array is always re-derived from the String. BMPStringType writes getValue() as
 * the content octets and decodes through the byte-array constructor.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.UnsupportedEncodingException;

/** BMPString类型,用于表示UCS-2类型字符串,也被称为"基本多文种平面".
 * BMPString与Java String对象是一一对应的,区别是BMPString是ASN.1对象用于编解码,
 * String是Java对象用于运算,实际存储也是UTF-16BE编码 */
public final class BMPString extends ASN1Object {
	
	private byte[] value;
	private String str;
	private ASN1Type type;
	
	public BMPString(String str) throws ASN1Exception {
		init(str,BMPStringType.getInstance());
	}
	
	/* 解析时传入的UCS-2序列(高字节在前) */
	BMPString(byte[] data) throws ASN1Exception{
		// Each UCS-2 unit takes two octets, so an odd count cannot be decoded; for example, 3
		// bytes are rejected before the loop could read past the end.
		if(data.length%2!=0) {
			throw new ASN1Exception("bad BMPString Encode");
		}
		char[] chs=new char[data.length/2];
		int i,j;
		int ch;
		for(i=0,j=0;i<data.length;i+=2,j++) {
			// Adding 256 turns a negative signed byte into 0..255; for example, the pair 0x00,0xE9
			// gives 0<<8 plus 233, which is 0x00E9.
			if(data[i]<0) {
				ch=data[i]+256;
			} else {
				ch=data[i];
			}
			ch=ch<<8;
			if(data[i+1]<0) {
				ch+=data[i+1]+256;
			} else {
				ch+=data[i+1];
			}
			chs[j]=(char)ch;
		}
		init(new String(chs),BMPStringType.getInstance());
		
	}
	
	private void init(String str,ASN1Type type) throws ASN1Exception {
		this.str=str;
		try {
			this.value=str.getBytes("UTF-16BE");
		} catch(UnsupportedEncodingException e) {
			throw new ASN1Exception("UTF-16BE enocode fail");
		}
		this.type=type;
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
		return 30;
	}
	public long getContentLength(){
		return value.length;
	}
	public ASN1Type getASN1Type(){
		return type;
	}
	
	/* 返回其UTF-16BE表示 */
	public byte[] getValue() {
		return value;
	}
	
	/* 返回java的String对象 */
	public String getString() throws ASN1Exception{
		if(str!=null) {
			return str;
		}
		throw new ASN1Exception("bad BMPString");
	}
	
	public boolean equals(Object obj) {
		if(!(obj instanceof BMPString)) {
			return false;
		}
		BMPString str=(BMPString)obj;
		int i;
		int length=value.length;
		byte[] octstring=str.getValue();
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
