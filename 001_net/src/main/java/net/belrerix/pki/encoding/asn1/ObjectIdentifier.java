/*
 * Holds an object identifier both as dotted decimal text and as its encoded content bytes, built
 * from either form so the two agree. Text is parsed into a list of arcs. Encoded content is split
 * into base-128 subidentifiers, and the first one is unfolded into two arcs. Both paths end in
 * init(list), which checks the first two arcs and derives the string and the encoding from the
 * same list.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;

/**
 * ObjectIdentifier
 *
 */
public final class ObjectIdentifier extends ASN1Object {

    private String oidString;
    private byte[] value;
    /**
     * Type checked by match in the two-argument constructor; the other constructors set
     * ObjectIdentifierType.
     */
    private ASN1Type type;

    public ObjectIdentifier (String str) throws ASN1Exception {

        init(str);
        type = ObjectIdentifierType.getInstance();
    }

    public ObjectIdentifier (String str, ASN1Type type) throws ASN1Exception {
    
        init(str);
        this.type = type;
        
        // Runs after init, so the type sees the fully built identifier; a type that rejects it
        // makes construction throw.
        if(!type.match(this))
        {
            throw new ASN1Exception("ASN1 Type Mismatch");
        }
    }
    
    private void init(String str) throws ASN1Exception {

        init(toList(str));
    }
    
    /**
     * Decoder entry point: encode holds only the content octets, without tag or length.
     */
    ObjectIdentifier (byte[] encode) throws ASN1Exception {

	    ArrayList<Long> list = new ArrayList<Long>();

        int pos = 0;
        int endPos = getOidItemEndPos(encode, pos);
        if(endPos < 0) 
	      throw new ASN1Exception("bad ObjectIdentifier encode");

        long value = getOidItemValue(encode, pos, endPos);
        if(value < 0)
	      throw new ASN1Exception("bad ObjectIdentifier encode");
	    // The first subidentifier packs two arcs as first*40+second. For example, 85 is at least
	    // 80 and becomes 2 and 5, while 42 becomes 1 and 2.
	    if(value < 40) {
	        list.add(new Long(0));
	        list.add(new Long(value));
	    }
        else if(value < 80) {
            list.add(new Long(1));
            list.add(new Long(value - 40));            
	    }
	    else {
            list.add(new Long(2));
            list.add(new Long(value - 80));
        }
        pos = endPos + 1;

        // Each remaining subidentifier becomes one arc; an empty encode has already failed above
        // because no end byte is found.
        while(pos < encode.length) {
            endPos = getOidItemEndPos(encode, pos);
            if(endPos < 0)
	          throw new ASN1Exception("bad ObjectIdentifier encode");

            value = getOidItemValue(encode, pos, endPos);
            if(value < 0)
	          throw new ASN1Exception("bad ObjectIdentifier encode");

            pos = endPos + 1;
            list.add(new Long(value));
        }

        init(list);
        type = ObjectIdentifierType.getInstance();
    }

    /**
     * Finds the last byte of a subidentifier, which is the first byte from pos with its high bit
     * clear, or -1 when the data ends mid-subidentifier.
     */
    private int getOidItemEndPos(byte[] encode, int pos) {

        for(int i = pos; i < encode.length; i++)
        {
	        if((encode[i] & 0x80) == 0) return i;
        }

        return -1;
    }
    
    /**
     * Joins 7-bit groups most significant first, so bytes 0x86 0x48 give 6*128+72 = 840. It
     * returns -1 once the value passes 56 bits, which also keeps the next shift from overflowing a
     * long.
     */
    private long getOidItemValue(byte[] encode, int pos, int endPos) {

        long value = 0;
        for(int i = pos; i <= endPos; i++)
        {
	        value <<= 7;
	        value |= encode[i] & 0x7F;
	        if(value > 0x00FFFFFFFFFFFFFFL) return -1;
        }

        return value;
    }
    
    /**
     * Accepts only digits and dots. A trailing dot is rejected explicitly. An empty arc, such as a
     * leading or doubled dot, an empty string, or an arc too large for a long makes Long.parseLong
     * throw, which is reported as the same ASN1Exception.
     */
    private ArrayList<Long> toList(String str) throws ASN1Exception {

	    try {
		    char[] chs = str.toCharArray();

            ArrayList<Long> oidList = new ArrayList<Long>();
            
		    int begin = 0;

            for(int i = 0; i < chs.length; i++) {

			    if(chs[i] == '.') {
				    if(i == chs.length - 1) {
					    throw new ASN1Exception("bad ObjectIdentifier " + str);
				    }

				    long itemValue = Long.parseLong(new String(chs, begin, i - begin));
		            oidList.add(new Long(itemValue));

				    begin = i + 1;
            	}
        		else if(chs[i] < '0' || chs[i] > '9') {
					throw new ASN1Exception("bad ObjectIdentifier " + str);
				}
            }

		    long itemValue = Long.parseLong(new String(chs, begin, chs.length - begin));
		    oidList.add(new Long(itemValue));

		    return oidList;

        } catch(NumberFormatException e) {
            throw new ASN1Exception("bad ObjectIdentifier " + str);
        }
    }

    /**
     * Needs a non-empty list; init has already ensured at least two arcs before calling it.
     */
    private String toString(ArrayList<Long> list) {

        String value = "";
        int i;
        for(i = 0; i < list.size() - 1; i++) {
            value += list.get(i).toString();
            value += ".";
        }
        value += list.get(i).toString();
        
        return value;
    }

    /**
     * The first arc must be 0, 1 or 2. Under 0 or 1 the second arc must be at most 39, so that
     * first*40+second decodes back to the same pair.
     */
    private void init(ArrayList<Long> list) throws ASN1Exception {

        if(list.size() < 2) {
            throw new ASN1Exception("ObjectIdentifier's item count is less 2");
        }

        long item1 = list.get(0).longValue();
        long item2 = list.get(1).longValue();
    
        if(item1 > 2) {
            throw new ASN1Exception("ObjectIdentifier's first item is bigger 1");
        }
    
        if((item1 == 0 || item1 == 1) && item2 > 39) {
            throw new ASN1Exception("bad ObjectIdentifier's second item");
        }
    
        oidString = toString(list);
        value = getEncode(list);
    }

    /**
     * Sizes the array exactly with getLength, then writes the merged first subidentifier followed
     * by the arcs from index 2 onward.
     */
    private static byte[] getEncode(ArrayList<Long> list) {

        int length = getLength(list);
        byte[] data = new byte[length];

	    long value = list.get(0).longValue() * 40 + list.get(1).longValue();
        int pos = 0;
        length = encode(data, pos, value);
        pos += length;

        for(int i = 2; i < list.size(); i++) {
		    length = encode(data, pos, list.get(i).longValue());
	        pos += length;
        }
    
        return data;
    }
    
    private static int getLength(ArrayList<Long> list) {
	    
        long value = list.get(0).longValue() * 40 + list.get(1).longValue();

        int length = getSubidentifierLength(value);

	    for(int i = 2; i < list.size(); i++) {
            length += getSubidentifierLength(list.get(i).longValue());
	    }
	
        return length;
    }

    /**
     * Counts 7-bit groups, so 840 needs 2 bytes and 127 needs 1; zero still takes one byte.
     */
    private static int getSubidentifierLength(long value) {
        
        int length = 0;

        if(value == 0) {
            return 1;
        }

        while(value != 0) {
            length ++;
            value >>>= 7;
        }
	
        return length;
    }

    /**
     * Fills the subidentifier from its last byte backwards. The last byte keeps its high bit clear
     * and every earlier byte sets it, so 840 becomes 0x86 0x48.
     */
    private static int encode(byte[] buf, int pos, long value) {

        if(value == 0) {
            buf[pos] = 0;
            return 1;
        }

        int length = getSubidentifierLength(value);
        int i;
        for(i = 1; value != 0; i++) {
            if(i == 1)
            {
                buf[pos + length - i] = (byte)(value & 0x7F);
            }
            else
            {
                buf[pos + length - i] = (byte)((value & 0x7F) | 0x80);
            }
            value >>>= 7;
	    }
	
        return length;
    }

	public String getString() {
		return oidString;
	}

	/**
	 * Returns the internal array itself, which ObjectIdentifierType writes out as content.
	 */
	byte[] getValue() {
		return value;
	}

	public int  getTagClass() { return 0; }
	public boolean isConstructed() { return false; }
	public boolean isIndefiniteFormLength() { return false; }
	public int getTagNumber() { return 6; }
	public long getContentLength() { return value.length; }	
	public ASN1Type getASN1Type() { return type; }

    public boolean equals(Object obj) {
        
        if(!(obj instanceof ObjectIdentifier)) return false;

        ObjectIdentifier oid = (ObjectIdentifier) obj;
        return oid.getString().equals(getString());
    }
}
