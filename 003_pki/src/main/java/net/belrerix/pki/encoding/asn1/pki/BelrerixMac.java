/*
 * Computes a one-shot MAC over a slice of data. The identifier's OID is mapped to a numeric code,
 * then a Mac is built with the key, fed the bytes once and finalised. The Mac is freed in a
 * finally block, so it is released even when update or doFinal throws.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Mac;
import net.belrerix.pki.PkiException;

public class BelrerixMac
implements IMac{
	@Override
	public byte[] mac(AlgorithmIdentifier macAlgo,byte[] key,
				      byte[] data,int offset,int length) throws PkiException {
		String macAlgoOid = macAlgo.getOid();
		int algo = this.getBelrerixMacAlgo(macAlgoOid);
		
		Mac mac;
		
    	mac = new Mac(algo, key);
    	try{
    		mac.update(data, offset, length);
    		return mac.doFinal();
    	}
    	finally{
    		mac.free();
    	}
	}

	/**
	 * Two OIDs share code 262144; unknown OIDs throw here instead of returning a sentinel, so mac
	 * never builds a Mac with an unmapped code.
	 */
	private int getBelrerixMacAlgo(String macAlgoOid) throws PkiException{
		if(macAlgoOid.equals("1.2.840.113549.2.7") ||
		   macAlgoOid.equals("1.3.6.1.5.5.8.1.2")){
			return 262144;
		}
		else if(macAlgoOid.equals("1.2.840.113549.2.8")){
			return 393216;
		}
		else if(macAlgoOid.equals("1.2.840.113549.2.9")){
			return 524288;
		}
		else if(macAlgoOid.equals("1.2.840.113549.2.10")){
			return 655360;
		}
		else if(macAlgoOid.equals("1.2.840.113549.2.11")){
			return 786432;
		}
		else if(macAlgoOid.equals("2.16.840.1.101.3.4.2.13")){
			return 2359296;
		}
		else if(macAlgoOid.equals("2.16.840.1.101.3.4.2.14")){
			return 2621440;
		}
		else if(macAlgoOid.equals("2.16.840.1.101.3.4.2.15")){
			return 2752512;
		}
		else if(macAlgoOid.equals("2.16.840.1.101.3.4.2.16")){
			return 2883584;
		}
		else if(macAlgoOid.equals("1.2.156.10197.1.401.3.1")){
			return 1048576;
		}
		throw new PkiException("unsupport mac algo:"+macAlgoOid);
	}
}
