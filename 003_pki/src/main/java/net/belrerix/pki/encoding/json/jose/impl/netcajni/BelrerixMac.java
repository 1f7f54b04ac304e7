/*
 * Computes an HMAC over the whole tbs array with the given key, choosing the library algorithm id
 * from the JOSE name (HS256, HS384, HS512 or HSM3) and always freeing the Mac.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Mac;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.jose.IMac;

public class BelrerixMac implements IMac {
	@Override
	public byte[] mac(String algoName, byte[] tbs,byte[] key) throws  PkiException {
		int algo;
		if(algoName.equals("HS256")){
			algo = 524288;
		}else if(algoName.equals("HS384")){
			algo = 655360;
		}else if(algoName.equals("HS512")){
			algo = 786432;
		}else if(algoName.equals("HSM3")){
			algo = 1048576;
		}else{
			// Names match exactly and case-sensitively.
			throw new PkiException("algo unsupport！");
		}
		Mac mac = new Mac(algo, key);
		try{
			mac.update(tbs, 0, tbs.length);
			byte[] value = mac.doFinal();
			return value;
		}finally{
			mac.free();
		}
	}
}
