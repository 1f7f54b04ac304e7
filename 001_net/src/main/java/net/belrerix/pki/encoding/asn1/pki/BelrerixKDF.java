package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Sequence;

/**
 * This class provides key derivation functions.<br>
 * The key derivation function algorithms supported include:
 * <ul>
 * <li>SHA-1-KDF(ANS X9.63)</li>
 * <li>SHA-224-KDF(ANS X9.63)</li>
 * <li>SHA-256-KDF(ANS X9.63)</li>
 * <li>SHA-384-KDF(ANS X9.63)</li>
 * <li>SHA-512-KDF(ANS X9.63)</li>
 * <li>PBKDF2(PKCS #5)</li>
 * </ul>
 */
public class BelrerixKDF implements IKDF {

	/**
	 * Constructor.
	 */
	public BelrerixKDF() {

	}

	/**
	 * Perform key derivation.
	 * @param algo The object identifier of key derivation function algorithms.
	 * @param key The key would be derived.
	 * @param data The additional shared information.
	 * @param length The derived key length.
	 * @return The derived key.
	 * @exception UnsupportedException unsupported key derivation function.
	 * @exception PkiException unkown KDF algorithm or parameter, sub error possible.
	 */
	public byte[] kdf(AlgorithmIdentifier algo, byte[] key, byte[] data,
			int length) throws PkiException {
		// Both OIDs in each pair map to the same digest code, so standard and cofactor agreement
		// derive keys the same way.
		String oid = algo.getOid();
		if (oid.equals("1.3.133.16.840.63.0.3")
			|| oid.equals("1.3.133.16.840.63.0.2")) {
			// The first argument selects the X9.63 derivation; the second is the digest code,
			// matching the codes used for the PRFs below.
			return Util.eccKDF(5, 8192, key, data, length);
		} else if (oid.equals("1.3.132.1.14.0")
				|| oid.equals("1.3.132.1.11.0")) {
			return Util.eccKDF(5, 12288, key, data, length);
		} else if (oid.equals("1.3.132.1.14.1")
				|| oid.equals("1.3.132.1.11.1")) {
			return Util.eccKDF(5, 16384, key, data, length);
		} else if (oid.equals("1.3.132.1.14.2")
				|| oid.equals("1.3.132.1.11.2")) {
			return Util.eccKDF(5, 20480, key, data, length);
		} else if (oid.equals("1.3.132.1.14.3")
				|| oid.equals("1.3.132.1.11.3")) {
			return Util.eccKDF(5, 24576, key, data, length);
		} else if (oid.equals("1.2.840.113549.1.5.12")) {
			ASN1Object param = algo.getParam();
			if (param == null) {
				throw new PkiException("PBKDF2 no param");
			}
			// The parameters are converted to the PBKDF2Params ASN.1 type before parsing; a
			// mismatch surfaces as an exception from the conversion.
			PBKDF2Params kdfParam = new PBKDF2Params((Sequence)
					param.to(PBKDF2Params.getASN1Type()));
			byte[] salt = kdfParam.getSalt();
			if (salt == null) {
				throw new PkiException("PBKDF2 param no salt value");
			}
			int iterationCount = kdfParam.getIterationCount();
			// A keyLength inside the parameters is optional, but when present it must equal the
			// requested length.
			if (kdfParam.hasKeyLength()) {
				if (kdfParam.getKeyLength() != length) {
					throw new PkiException("keyLength mismatch");
				}
			}
			AlgorithmIdentifier prf = kdfParam.getPrf();
			int hashAlgo = getHashAlgoFromPrf(prf.getOid());
			if (hashAlgo == -1) {
				throw new PkiException("unsupport prf:"+prf.getOid());
			}
			// The iteration count is passed on as parsed; no bound is applied here.
			return Util.pkcs5PBKDF2(hashAlgo, key, salt, iterationCount, length);
		}
		throw new UnsupportedException("unsupport kdf algo:"+oid);
	}
	
	/**
	 * Maps an HMAC PRF OID to the digest code; returns -1 for anything unlisted so the caller can
	 * report the OID.
	 */
	private int getHashAlgoFromPrf(String oid) {
		if (oid.equals("1.2.840.113549.2.7")) {//hmacWithSHA1
			return 8192;
		} else if (oid.equals("1.2.840.113549.2.8")) {//hmacWithSHA224
			return 12288;
		} else if (oid.equals("1.2.840.113549.2.9")) {//hmacWithSHA256
			return 16384;
		} else if (oid.equals("1.2.840.113549.2.10")) {//hmacWithSHA384
			return 20480;
		} else if (oid.equals("1.2.840.113549.2.11")) {//hmacWithSHA512
			return 24576;
		} else if (oid.equals("1.2.840.113549.2.12")) {//hmacWithSHA512-224
			return 32768;
		} else if (oid.equals("1.2.840.113549.2.13")) {//hmacWithSHA512-256
			return 36864;
		} else if (oid.equals("2.16.840.1.101.3.4.2.13")) {//hmacWithSHA3-224
			return 40960;
		} else if (oid.equals("2.16.840.1.101.3.4.2.14")) {//hmacWithSHA3-256
			return 45056;
		} else if (oid.equals("2.16.840.1.101.3.4.2.15")) {//hmacWithSHA3-384
			return 49152;
		} else if (oid.equals("2.16.840.1.101.3.4.2.16")) {//hmacWithSHA3-512
			return 53248;
		}
		return -1;
	}
}
