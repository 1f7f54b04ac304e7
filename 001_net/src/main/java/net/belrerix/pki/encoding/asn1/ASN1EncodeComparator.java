/*
 * Orders ASN.1 objects by their encodings, compared byte by byte as unsigned values; when one
 * encoding is a prefix of the other, the shorter sorts first.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.Comparator;

class ASN1EncodeComparator implements Comparator<ASN1Object> {

	public int compare(ASN1Object o1, ASN1Object o2) {
		int v1, v2, minLen;
		byte[] encode1;
		try{
			encode1 = o1.encode();
		}catch(ASN1Exception e) {
			// If o1 cannot be encoded it sorts first, without o2 being encoded.
			return -1;
		}
		byte[] encode2;
		try{
			encode2 = o2.encode();
		}catch(ASN1Exception e) {
			return 1;
		}
		if(encode1.length > encode2.length) {
			minLen = encode2.length;
		}else{
			minLen = encode1.length;
		}
		int i;
		// Bytes are read as unsigned, e.g. 0x80 becomes 128 and sorts after 0x7F.
		for(i = 0; i < minLen; i++) {
			if(encode1[i] >= 0)
				v1 = encode1[i];
			else
				v1 = 256 + encode1[i];
			if(encode2[i] >= 0)
				v2 = encode2[i];
			else
				v2 = 256 + encode2[i];
			if(v1 > v2)
				return 1;
			if(v1 < v2)
				return -1;
		}
		if(encode1.length == encode2.length)
			return 0;
		if(encode1.length > encode2.length)
			return 1;
		return -1;
	}
	

}
