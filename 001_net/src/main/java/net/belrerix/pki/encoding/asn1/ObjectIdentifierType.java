/*
 * Describes the universal OBJECT IDENTIFIER type (tag 6) as one shared instance. It accepts only
 * primitive, definite-length encodings and writes an ObjectIdentifier's stored content bytes.
 * Decoding builds an ObjectIdentifier, whose constructor does the validation. Content matching
 * reads the bytes and tries that same construction, so matching and decoding apply one rule set.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <b>ObjectIdentifierType</b>
 *
 * ObjectIdentifier ASN.1 Type.
 *
 */
public final class ObjectIdentifierType extends ASN1Type {

	private ObjectIdentifierType() {}
	private final static ObjectIdentifierType value = new ObjectIdentifierType();
	public static ObjectIdentifierType getInstance() {
		return value;
	}

	protected final void encodeContent(OutputStream stream, ASN1Object value) 
			throws IOException, ASN1Exception {

		ObjectIdentifier oid = (ObjectIdentifier) value;
		stream.write(oid.getValue());
	}
		

    public final boolean match(ASN1Object value) {

		if(value instanceof ObjectIdentifier) return true;
		return false;
    }

	protected final boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {

		if(tagClass != 0) return false;
		if(isConstructed) return false;
		if(tagNumber != 6) return false;
		return true;
	}

	protected final boolean matchLengthForm(boolean isIndefiniteFormLength) {

		if(isIndefiniteFormLength) return false;
		return true;
	}

	protected final ASN1Object decodeContent(boolean isConstructed, byte[] content) 
			throws ASN1Exception {
		
		if(isConstructed) throw new ASN1Exception("ObjectIdentifier must be primitive");

		return new ObjectIdentifier(content);
	}

	protected final ASN1Object decodeIndefiniteFormContent(InputStream stream, ASN1Object.LongOutputParam readLength)
			throws IOException, ASN1Exception {

		throw new ASN1Exception("ObjectIdentifier does not support indefinite form length");
	}

	protected final boolean matchConstructed(boolean isConstructed) {

		if(isConstructed) return false;
		return true;
	}

    public final boolean equals(Object obj) {
        if(obj instanceof ObjectIdentifierType) return true;
        else return false;
    }


	protected final boolean matchContent(boolean isConstructed, boolean allowConstructed, 
			                    InputStream stream, long length) 
								throws IOException {
		
		if(isConstructed) return false;

		// Empty content would fail the ObjectIdentifier constructor anyway; returning early skips
		// the read.
		if(length == 0) return false;

		// Bounds the int casts below and the single byte array that collects the whole content.
		if(length > java.lang.Integer.MAX_VALUE) return false;

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// Reads in chunks of at most 4096 bytes, so a large declared length is not allocated
		// before the bytes arrive. For example, 10000 bytes are read as 4096, 4096 and 1808.
		byte[] buf = new byte[(int)Math.min(length, 4096)];
		try
		{
			long remaining = length;
			while(remaining > 0)
			{
				int n = (int)Math.min(remaining, buf.length);
				byte[] chunk = (n == buf.length) ? buf : new byte[n];
				ASN1Object.readFull(stream, chunk);
				content.write(chunk, 0, n);
				remaining -= n;
			}
			// An ASN1Exception raised in this block yields false, while an IOException propagates
			// to the caller.
			new ObjectIdentifier(content.toByteArray());
		}
		catch(ASN1Exception ex)
		{
			return false;
		}

		return true;
	}

	protected final boolean matchIndefiniteFormContent(boolean allowConstructed, 
			                                    InputStream stream, ASN1Object.LongOutputParam readLength)
												throws IOException {

		// Indefinite length is never valid for this type, in line with matchLengthForm.
		return false;
	}
}
