/*
 * Runs the CBC encryption step for the CBC-with-HMAC content algorithms. cipher turns the JOSE
 * algorithm name and IV into an AlgorithmIdentifier, then hands the key, that identifier and the
 * data slice to one JCESymEncrypter, which is built with or without a named provider.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.json.jose.ICbcCipher;

public class JCECBCCipher implements ICbcCipher{
	private JCESymEncrypter encrypter;
	public JCECBCCipher(){
		encrypter=new JCESymEncrypter();
	}
	
	public JCECBCCipher(String cipherProvider){
		encrypter=new JCESymEncrypter(cipherProvider);
	}
	
	/**
	 * The flag e is passed through unchanged as the direction, and an unknown algo name throws
	 * before the encrypter is used.
	 */
	public byte[] cipher(boolean e, String algo, byte[] key,byte[] iv, byte[] data,int doff,int dlen) throws PkiException{
	    AlgorithmIdentifier algoId=createAlgo(algo,iv);
		return encrypter.cipher(e, key, algoId,data,doff,dlen);
	}
	
	/**
	 * Each of the four exact, case-sensitive names maps to a fixed OID, and the IV travels as the
	 * identifier's OctetString parameter.
	 */
	private AlgorithmIdentifier createAlgo(String algo,byte[] iv) throws PkiException{
	    if(algo.equals("A128CBC-HS256")){
	        return new AlgorithmIdentifier("2.16.840.1.101.3.4.1.2",new OctetString(iv));
	    }
	    else if(algo.equals("A192CBC-HS384")){
	        return new AlgorithmIdentifier("2.16.840.1.101.3.4.1.22",new OctetString(iv));
	    }
	    else if(algo.equals("A256CBC-HS512")){
	        return new AlgorithmIdentifier("2.16.840.1.101.3.4.1.42",new OctetString(iv));
	    }
        else if(algo.equals("SM4CBC-HSM3")){
            return new AlgorithmIdentifier("1.3.6.1.4.1.18760.8.3",new OctetString(iv));
        }else{
	        throw new PkiException("unsupport algo");
	    }
	}
}
