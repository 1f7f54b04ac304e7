/*
 * Holds an ASN.1 BOOLEAN (universal tag 1) as its single raw content octet, where zero is false
 * and any other value is true. The shared True and False constants use 0xFF and 0x00, and valueOf
 * returns them. Decoding keeps the received octet, so equals compares truth rather than bytes; for
 * example, 0x01 equals True.
 */
package net.belrerix.pki.encoding.asn1;

/* 布尔类型 */
public final class Boolean extends ASN1Object {
	
	private byte value;
	private ASN1Type type;
	
	/** true any non-zero value */
	public static final Boolean True=new Boolean((byte)0xff);
	/** false all zero value */
	public static final Boolean False=new Boolean((byte)0x00);
	
	/**
	 * The caller supplies the type here, and its match must accept a Boolean or the constructor
	 * throws.
	 */
	Boolean(byte value,ASN1Type type) throws ASN1Exception {
		this.value=value;
		this.type=type;
		if(!type.match(this)) {
			throw new ASN1Exception("ASN1 Type Mismatch");
		}
	}
	
	Boolean(byte value) {
		this.value=value;
		this.type=BooleanType.getInstance();
	}
	
	public static Boolean valueOf(boolean value) {
		return value?True:False;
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
		return 1;
	}
	public long getContentLength(){
		return 1;
	}
	public ASN1Type getASN1Type(){
		return type;
	}
	
	/** return the raw content octet: any non-zero value means true, 0 means false */
	public byte getValue() {
		return value;
	}
	
	public boolean isTrue() {
		if(value==0) {
			return false;
		}
		return true;
	}
	
	public boolean equals(Object obj) {
		if(!(obj instanceof Boolean)) {
			return false;
		}
		Boolean b=(Boolean)obj;
		if(isTrue()){
			return b.isTrue();
		}
		return !b.isTrue();
	}

}
