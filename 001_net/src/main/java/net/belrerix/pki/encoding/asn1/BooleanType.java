/*
 * Singleton ASN1Type for BOOLEAN that accepts only the primitive, definite-length form with
 * exactly one content octet. Each check for constructed or indefinite-length input returns false
 * or throws. Encoding writes the single stored octet unchanged.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BooleanType extends ASN1Type{
	
	private BooleanType() {
	}

	private final static BooleanType value=new BooleanType();
	
	public static BooleanType getInstance() {
		return value;
	}
	
	protected void encodeContent(OutputStream stream,ASN1Object value) throws IOException, ASN1Exception{
		Boolean b=(Boolean)value;
		stream.write(b.getValue());

	}
	
	public boolean match(ASN1Object value){
		if(value instanceof Boolean){
			return true;
		}
		return false;
	}
	
	protected boolean matchTag(int tagClass,boolean isConstConstructed, int tagNumber) {
		if(tagClass!=0) {
			return false;
		}
		if(isConstConstructed) {
			return false;
		}
		if(tagNumber!=1) {
			return false;
		}
		return true;
	}
	
	/* 不允许以indefinite form长度编码 */
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		if(isIndefiniteFormLength) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Constructed or wrong-length content is refused here as well, independently of the match
	 * methods; for example, content 00 FF has length 2 and throws.
	 */
	protected ASN1Object decodeContent(boolean isConstConstructed,byte[] content) throws ASN1Exception {
		if(isConstConstructed) {
			throw new ASN1Exception("boolean must be primitive");
		}
		if(content.length!=1) {
			throw new ASN1Exception("the length of boolean contents octets must be 1");
		}
		/** 所有非0都认为是true,保留原始内容字节 */
		return new Boolean(content[0]);
	}
	
	protected ASN1Object decodeIndefiniteFormContent(InputStream stream,ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception {
		throw new ASN1Exception("boolean does not support indefinite form length");
	}
	
	protected boolean matchConstructed(boolean isConstructed){
		if(isConstructed) {
			return false;
		}
		return true;
	}
	
	public boolean equals(Object obj){
		if(!(obj instanceof BooleanType)) {
			return false;
		}
		return true;
	}

	protected boolean matchContent(boolean isConstConstructed,
			boolean allowConstructed, InputStream stream, long length)
			throws IOException {
		if(isConstConstructed) {
			return false;
		}
		// The length must be 1 before the stream is advanced, so the one content octet is skipped
		// rather than read. Its value is not checked, since decodeContent accepts any octet.
		if(length!=1) {
			return false;
		}
		stream.skip(1);
		return true;
	}

	protected boolean matchIndefiniteFormContent(boolean allowConstructed,
			InputStream stream, ASN1Object.LongOutputParam readLength)
			throws IOException {
		return false;
	}
	
}
