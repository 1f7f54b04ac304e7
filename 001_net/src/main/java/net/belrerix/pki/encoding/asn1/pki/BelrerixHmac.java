/*
 * Computes a one-shot HMAC: the digest OID selects a Mac constant, a Mac is built from it and the
 * key, the byte range is fed in, and the result is returned, with the Mac freed in every case.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Mac;
import net.belrerix.pki.PkiException;

public final class BelrerixHmac implements IHmac {

	@Override
	public byte[] hmac(String hashAlgo, byte[] key, byte[] data, int start, int len)
			throws PkiException {
		// Takes the same digest OIDs as BelrerixHasher, but each maps to its own MAC constant.
		// Unsupported OIDs give -1.
		int macAlgo = getBelrerixHmacAlgorithm(hashAlgo);
		if(macAlgo == -1)
			throw new PkiException("unsupport hash algo oid:"+hashAlgo);
		
		// Starts as null so the finally block frees only a Mac that was actually constructed; if
		// the constructor throws, nothing is freed.
		Mac macObj = null;
		try {
			macObj = new Mac(macAlgo,key);
			macObj.update(data, start, len);
			return macObj.doFinal();
		} finally {
			if (macObj != null)
				macObj.free();
		}
	}

	private int getBelrerixHmacAlgorithm(String oid){
  		// A null hashAlgo throws NullPointerException here, before any Mac is built.
  		if(oid.equals("1.3.14.3.2.26")){
		  	return 262144;
		} else if(oid.equals("1.2.156.10197.1.401")) {
			return 1048576;
		} else if(oid.equals("1.2.840.113549.2.5")) {
			return 131072;
		} else
		if(oid.equals("2.16.840.1.101.3.4.2.4")){
			return 393216;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.1")){
			return 524288;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.2")){
			return 655360;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.3")){
			return 786432;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.5")){
			return 1310720;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.6")){
			return 1572864;
		}
		
		/*==========SHA-3========================*/
		else
		if(oid.equals("2.16.840.1.101.3.4.2.7")){
			return 2359296;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.8")){
			return 2621440;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.9")){
			return 2752512;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.10")){
			return 2883584;
		}
  		return -1;
  	}
}
