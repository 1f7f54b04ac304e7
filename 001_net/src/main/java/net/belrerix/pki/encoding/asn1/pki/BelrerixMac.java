package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Mac;
import net.belrerix.pki.PkiException;

/**
 * This class is used to calculate message authentication code.<br>
 * The message authentication code algorithms supported include:
 * <ul>
 * <li>HMAC-SHA1</li>
 * <li>HMAC-SHA224</li>
 * <li>HMAC-SHA256</li>
 * <li>HMAC-SHA384</li>
 * <li>HMAC-SHA512</li>
 * <li>HMAC-SHA3-224</li>
 * <li>HMAC-SHA3-256</li>
 * <li>HMAC-SHA3-384</li>
 * <li>HMAC-SHA3-512</li>
 * </ul>
 */
public class BelrerixMac implements IMac {
	/**
	 * Constructor.
	 */
	public BelrerixMac() {

	}

	/**
	 * Calculate message authentication code.
	 * @param macAlgo The object identifier of message authentication code algorithms.
	 * @param key The key used to calculate.
	 * @param data The message data.
	 * @param offset The data start offset(begin from 0).
	 * @param length The length of data to be calculate.
	 * @return The mac value.
	 * @throws PkiException unsupported mac algorithm or calculation failure.
	 */
	public byte[] mac(AlgorithmIdentifier macAlgo, byte[] key, byte[] data,
			int offset, int length) throws PkiException {
		// An unknown OID throws before any Mac object is created, so nothing needs freeing.
		String macAlgoOid = macAlgo.getOid();
		int algo = getBelrerixMacAlgo(macAlgoOid);
		Mac mac = new Mac(algo, key);
		try {
			mac.update(data, offset, length);
			return mac.doFinal();
		} finally {
			// The native Mac is freed even when update or doFinal throws.
			mac.free();
		}
	}
	
	private int getBelrerixMacAlgo(String macAlgoOid) throws PkiException {
		// Two different OIDs both select HMAC-SHA1.
		if (macAlgoOid.equals("1.2.840.113549.2.7")//hmac-sha1
				|| macAlgoOid.equals("1.3.6.1.5.5.8.1.2")) {//hmac-sha1
			return 262144;
		} else if (macAlgoOid.equals("1.2.840.113549.2.8")) {//hmac-sha224
			return 393216;
		} else if (macAlgoOid.equals("1.2.840.113549.2.9")) {//hmac-sha256
			return 524288;
		} else if (macAlgoOid.equals("1.2.840.113549.2.10")) {//hmac-sha384
			return 655360;
		} else if (macAlgoOid.equals("1.2.840.113549.2.11")) {//hmac-sha512 
			return 786432;
		} else if (macAlgoOid.equals("2.16.840.1.101.3.4.2.13")) {//hmac-sha3-224
			return 2359296;
		} else if (macAlgoOid.equals("2.16.840.1.101.3.4.2.14")) {//hmac-sha3-256
			return 2621440;
		} else if (macAlgoOid.equals("2.16.840.1.101.3.4.2.15")) {//hmac-sha3-384
			return 2752512;
		} else if (macAlgoOid.equals("2.16.840.1.101.3.4.2.16")) {//hmac-sha3-512
			return 2883584;
		} else {
			throw new PkiException("unsupport mac algo:"+macAlgoOid);
		}
	}
}
