/*
 * Computes a one-shot digest of a byte range with the native Hash class, choosing the algorithm by
 * its JOSE-style hash name.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.jose.IHash;

public class BelrerixHash implements IHash {

	@Override
	public byte[] hash(String algo, byte[] data, int offset, int length) throws PkiException {
		// A null array or a non-positive length yields null, not the digest of empty input.
		if(data == null || length <= 0 ) return null;
		Hash hash = null;
		try{
			int realAlgo = getHashAlgo(algo);
			hash = new Hash(realAlgo);
			hash.update(data, offset, length);
			return hash.doFinal();
		}
		finally{
			// hash is still null when the name is unsupported, so only a Hash that was created is
			// freed.
			if(hash != null) hash.free();
		}
	}
	// maps the JOSE hash name to the native hash algorithm id
	private int getHashAlgo(String algo) throws PkiException{
		if (algo.equals("SHA1")) {
			return 8192;
		}else if (algo.equals("SHA256")) {
			return 16384;
		}
		else if (algo.equals("SHA384")) {
			return 20480;
		}else if(algo.equals("SHA512")){
			return 24576;
		}else if(algo.equals("SM3")){
			return 28672;
		}else {
			throw new PkiException("unsupport hash algo "+algo);
		}
	}

}
