package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.IntegerType;

/**
 * This class is used to wrap symmetric keys.<br>
 * The key wrap algorithms supported include:
 * <ul>
 * <li>id-aes128-wrap</li>
 * <li>id-aes192-wrap</li>
 * <li>id-aes256-wrap</li>
 * <li>id-alg-hmacWithAESwrap</li>
 * <li>id-alg-CMS3DESwrap</li>
 * <li>id-alg-hmacWith3DESwrap</li>
 * <li>id-alg-CMSRC2wrap</li>
 * </ul>
 */
public class BelrerixKeyWrap implements IKeyWrap {
	/**
	 * Constructor.
	 */
	public BelrerixKeyWrap() {
		
	}
	
	/**
	 * Perform key wrap algorithms.
	 * @param algo The object identifier of key wrap algorithms.
	 * @param key The key used to wrap.
	 * @param data The origin key.
	 * @return The wrapped key.
	 * @exception UnsupportedException unsupported key wrap algorithm.
	 * @exception PkiException general failure.
	 */
	public byte[] keywrap(AlgorithmIdentifier algo, byte[] key, byte[] data)
			throws PkiException {
		String oid = algo.getOid();
		int algoId = getAlgo(oid);
		if (algoId < 0) {
			throw new UnsupportedException("unsupport keywrap algo:"+oid);
		}
		boolean isHmacKey = isHmacKey(oid);
		if (!matchKeyLength(algo, key.length)){
			throw new UnsupportedException("bad or unsupport key length");
		}
		return Util.keywrap(algoId, isHmacKey, key, data);
	}
	
	/**
	 * Maps a wrap OID to a cipher family code; the AES sizes share one code because the key length
	 * tells them apart.
	 */
	static int getAlgo(String oid) {
		if (oid.equals("2.16.840.1.101.3.4.1.5")//id-aes128-wrap
				|| oid.equals("2.16.840.1.101.3.4.1.25")//id-aes192-wrap
				|| oid.equals("2.16.840.1.101.3.4.1.45")//id-aes256-wrap
				|| oid.equals("1.2.840.113549.1.9.16.3.12")) {//id-alg-hmacWithAESwrap
			return 37748736;
		} else if (oid.equals("1.2.840.113549.1.9.16.3.6")//id-alg-CMS3DESwrap
				|| oid.equals("1.2.840.113549.1.9.16.3.11")) {//id-alg-hmacWith3DESwrap
			return 12582912;
		} else if (oid.equals("1.2.840.113549.1.9.16.3.7")) {//id-alg-CMSRC2wrap
			return 29360128;
		} else {
			return -1;
		}
	}
	
	/**
	 * True for the HMAC-keyed variants, which share cipher codes with the plain AES and 3DES
	 * wraps.
	 */
	static boolean isHmacKey(String oid) {
		if (oid.equals("1.2.840.113549.1.9.16.3.12")
				|| oid.equals("1.2.840.113549.1.9.16.3.11")) {
				return true;
		}
		return false;
	}
	
	static boolean matchKeyLength(AlgorithmIdentifier algo, int keyLength) {
		String oid = algo.getOid();
		if(oid.equals("2.16.840.1.101.3.4.1.5")) {//id-aes128-wrap
			if (keyLength == 16) {
				return true;
			}
			return false;
		} else if (oid.equals("2.16.840.1.101.3.4.1.25")) {//id-aes192-wrap
			if (keyLength == 24) {
				return true;
			}
			return false;
		} else if (oid.equals("2.16.840.1.101.3.4.1.45")) {//id-aes256-wrap
			if (keyLength == 32) {
				return true;
			}
			return false;
		} else if (oid.equals("1.2.840.113549.1.9.16.3.12")) {//id-alg-hmacWithAESwrap
			// The HMAC AES wrap OID carries no size, so any AES key length is accepted.
			if ((keyLength != 16) && (keyLength != 24) && (keyLength != 32)) {
				return false;
			}
			return true;
		} else if (oid.equals("1.2.840.113549.1.9.16.3.6")
				|| oid.equals("1.2.840.113549.1.9.16.3.11")) {//id-alg-CMS3DESwrap, id-alg-hmacWith3DESwrap
			// 3DES wrapping requires a 24-byte, three-key key.
			if (keyLength == 24) {
				return true;
			}
			return false;
		} else if (oid.equals("1.2.840.113549.1.9.16.3.7")) {//id-alg-CMSRC2wrap
			ASN1Object param = algo.getParam();
			if (param == null) {
				return false;
			}
			int version;
			// A parameter that is not an INTEGER makes the key length unmatched instead of
			// throwing.
			try {
				net.belrerix.pki.encoding.asn1.Integer rc2Version = (net.belrerix.pki.encoding.asn1.Integer) param
						.to(IntegerType.getInstance());
				version = rc2Version.getIntegerValue();
			} catch (PkiException e) {
				return false;
			}
			// the RC2 parameter version encodes the effective key bits
			if (version == 160) {
				if (keyLength == 5) {
					return true;
				}
				return false;
			} else if (version == 120) {
				if (keyLength == 8) {
					return true;
				}
				return false;
			} else if (version == 58) {
				if (keyLength == 16) {
					return true;
				}
				return false;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
