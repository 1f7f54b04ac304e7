package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.Util;

/**
 * This class is used to unwrap symmetric keys.<br>
 * The key unwrap algorithms supported include:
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
public class BelrerixKeyUnwrap implements IKeyUnwrap {
	/**
	 * Constructor.
	 */
	public BelrerixKeyUnwrap() {
		
	}
	
	/**
	 * Perform key unwrap algorithms.
	 * @param algo The object identifier of key unwrap algorithms.
	 * @param key The key used to unwrap.
	 * @param data The wrapped key.
	 * @return The unwrapped key.
	 * @exception UnsupportedException unsupported key wrap algorithm.
	 * @exception PkiException general failure.
	 */
	public byte[] keyunwrap(AlgorithmIdentifier algo, byte[] key, byte[] data)
			throws PkiException {
		String oid = algo.getOid();
		// Validation is shared with BelrerixKeyWrap so that wrap and unwrap accept exactly the same
		// algorithms and key lengths.
		int algoId = BelrerixKeyWrap.getAlgo(oid);
		if (algoId < 0) {
			throw new UnsupportedException("unsupport keywrap algo:"+oid);
		}
		boolean isHmacKey = BelrerixKeyWrap.isHmacKey(oid);
		// The key length is checked against the OID; for RC2 the parameter must also be present
		// and readable.
		if (!BelrerixKeyWrap.matchKeyLength(algo, key.length)){
			throw new UnsupportedException("bad or unsupport key length");
		}
		return Util.keyunwrap(algoId, isHmacKey, key, data);
	}
}
