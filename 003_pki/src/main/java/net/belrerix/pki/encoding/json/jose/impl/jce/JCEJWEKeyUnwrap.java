/*
 * Recovers wrapped content keys. keyunwrap resolves the JOSE name through
 * JCEJWEKeyWrap.getJCEAlgo, so both classes accept the same names, then unwraps data using the
 * key-encryption key as an AES key.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.jose.IJWEKeyUnwarp;

public class JCEJWEKeyUnwrap implements IJWEKeyUnwarp {
	private String cipherProvider=null;
	public JCEJWEKeyUnwrap(){}
	public JCEJWEKeyUnwrap(String cipherProvider){
		this.cipherProvider=cipherProvider;
	}
	
	public byte[] keyunwrap(String algo, byte[] key, byte[] data)throws PkiException {
		try{
			String jceAlgo=JCEJWEKeyWrap.getJCEAlgo(algo);
		    Cipher cipher;
		    if(cipherProvider!=null){
		        cipher = Cipher.getInstance(jceAlgo,cipherProvider);
		    }
		    else{
		        cipher = Cipher.getInstance(jceAlgo);
		    }
		    cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(key, "AES"));
		    // Types the recovered key as an AES secret key and returns it as its raw encoded
		    // bytes.
		    Key recoveredKey = cipher.unwrap(data, "AES", Cipher.SECRET_KEY);
		    return recoveredKey.getEncoded();
		}catch(Exception e){
			throw new PkiException("keyunwrap fail: "+e.getMessage(),e);
		}
	}
	
}
