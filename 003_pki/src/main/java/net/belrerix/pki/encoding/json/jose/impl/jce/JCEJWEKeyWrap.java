/*
 * Wraps content keys for JWE. keywrap resolves the JOSE name to a JCE algorithm, builds the cipher
 * with or without the stored provider name, and wraps data under key.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.jose.IJWEKeyWrap;

public class JCEJWEKeyWrap implements IJWEKeyWrap {
	private String cipherProvider=null;
	public JCEJWEKeyWrap(){}
	public JCEJWEKeyWrap(String cipherProvider){
		this.cipherProvider=cipherProvider;
	}
	
	/**
	 * All nine accepted names, in their plain, PBES2 and ECDH-ES forms, map to the same AESWrap
	 * transformation. JCEJWEKeyUnwrap shares this list, so a change here affects unwrapping too.
	 */
	static String getJCEAlgo(String algoName) throws PkiException{
	    if(algoName.equals("A128KW")||algoName.equals("A192KW")||algoName.equals("A256KW")||
	    		algoName.equals("PBES2-HS256+A128KW")||algoName.equals("PBES2-HS384+A192KW")||algoName.equals("PBES2-HS512+A256KW")||
	    		algoName.equals("ECDH-ES+A128KW")||algoName.equals("ECDH-ES+A192KW")||algoName.equals("ECDH-ES+A256KW")){
	        return "AESWrap";
	    }else{
	    	throw new PkiException("no support KeyUnwrap algo"+algoName);
	    }
	}
	public byte[] keywrap(String algo, byte[] key, byte[] data)throws PkiException {
		 try{
			 String jceAlgo=getJCEAlgo(algo);
		     Cipher cipher;
		     if(cipherProvider!=null){
		        cipher = Cipher.getInstance(jceAlgo,cipherProvider);
		     }
		     else{
		        cipher = Cipher.getInstance(jceAlgo);
		     }
		     cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(key, "AES"));
		     // Both key and data are given as AES SecretKeySpecs, and the result is the wrapped
		     // byte form of data.
		     return cipher.wrap(new SecretKeySpec(data, "AES"));
		 }catch(Exception e){
			 throw new PkiException("keywrap fail: "+e.getMessage());
		 }
	}
}
