/*
 * Adapts the JOSE key derivation calls to the native Util functions, translating the hash name
 * into a native hash id first. PBKDF2 and the ECC derivation share that mapping, so an unsupported
 * name throws before any derivation runs.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.json.jose.IJWEKDF;

public class BelrerixJWEKDF implements IJWEKDF{
	// maps the JOSE hash name to the native hash algorithm id
	private int getAlgo(String algo) throws PkiException {
		if (algo.equals("SHA1"))
			return 8192;
		else if (algo.equals("SHA1"))
			return 8192;
		else if (algo.equals("SHA256"))
			return 16384;
		else if (algo.equals("SHA384"))
			return 20480;
		else if (algo.equals("SHA512"))
			return 24576;
		else if(algo.equals("SM3"))
			return 28672;
		throw new PkiException("no support hash algo " + algo);
	}

	@Override
	public byte[] pkcs5PBKDF2(String hashAlgo, byte[] password, byte[] salt, int iterCount, int length)
			throws PkiException {
		return Util.pkcs5PBKDF2(getAlgo(hashAlgo), password, salt, iterCount, length);
	}
	@Override
	public byte[] eccKDF(String hashAlgo,byte[] key,byte[] sharedInfo,int length) throws PkiException {
		int BELRERIX_PKI_KDF_ALGORITHM_NIST_SP800_56A_SINGLE_STEP_KDF = 6;
		// The KDF selector goes first, then the hash id from getAlgo, then the key, the shared
		// info and the output length.
		return Util.eccKDF(BELRERIX_PKI_KDF_ALGORITHM_NIST_SP800_56A_SINGLE_STEP_KDF, getAlgo(hashAlgo), key,sharedInfo, length);
		
	}

}
