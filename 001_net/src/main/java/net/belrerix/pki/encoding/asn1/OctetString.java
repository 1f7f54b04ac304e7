/*
 * Holds an OCTET STRING value (universal tag 4, primitive, definite length) together with the
 * ASN1Type that will encode it, which defaults to OctetStringType. The constructors taking an
 * offset copy the given range. The others keep the caller's array, so later changes to that array
 * show through getValue and equals.
 */
package net.belrerix.pki.encoding.asn1;

final public class OctetString extends ASN1Object {
	
	private byte[] octs;
	private ASN1Type type;

	public OctetString(byte[] octs) {
		this.octs = octs;
		type = OctetStringType.getInstance();
	}

	public OctetString(byte[] octs, int offset, int length) {
		this.octs = new byte[length];
		System.arraycopy(octs, offset, this.octs, 0, length);
		this.type = OctetStringType.getInstance();
	}

	public OctetString(byte[] octs, ASN1Type type) throws ASN1Exception {

		this.type = type;
		this.octs = octs;

		// Runs after both fields are set so the type can inspect the value; a type that rejects it
		// makes construction throw.
		if (!type.match(this)) {
			throw new ASN1Exception("ASN1 Type Mismatch");
		}
	}

    public OctetString(byte[] octs, int offset, int length, ASN1Type type) throws ASN1Exception {

		if(!type.match(this)) {
			throw new ASN1Exception("ASN1 Type Mismatch");
		}

		this.octs = new byte[length];
		System.arraycopy(octs, offset, this.octs, 0, length);
		this.type = type;
    }

	
	public int getTagClass() { return 0; }
	public boolean isConstructed() { return false; }
	public boolean isIndefiniteFormLength() { return false; }
	public int getTagNumber() { return 4; }
	public long getContentLength() { return octs.length; }	
	public ASN1Type getASN1Type() { return type; }
	public byte[] getValue() { return octs; }

    /**
     * Compares contents byte by byte; the attached type plays no part.
     */
    public boolean equals(Object obj) {

        if(!(obj instanceof OctetString)) return false;
        OctetString str = (OctetString) obj;

        int length = octs.length;
		byte[] octstring = str.getValue();
        if(length != octstring.length) return false;

		for(int i=0; i<length; i++) {
			if(octstring[i] != octs[i]) return false;
		}

        return true;
    }
}
