/*
 * Derives key bytes in two ways. pkcs5PBKDF2 runs a JCE PBKDF2 SecretKeyFactory chosen from the
 * hash name, and eccKDF builds its output by hashing a counter, the shared secret and optional
 * shared info, one block at a time. The optional provider name applies only to the PBKDF2 factory;
 * eccKDF creates JCEHasher objects with the no-argument constructor.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import java.io.UnsupportedEncodingException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.json.jose.IJWEKDF;

public class JCEJWEKDF implements IJWEKDF{
	private String secretKeyFactoryProvider=null;
	
	public JCEJWEKDF(){}
	
	public JCEJWEKDF(String secretKeyFactoryProvider){
		this.secretKeyFactoryProvider=secretKeyFactoryProvider;
	}

	private String getPBKDF2JCEAlgo(String algo) throws PkiException{
        if(algo.equals("SHA1"))return "PBKDF2WithHmacSHA1";
        if(algo.equals("SHA1"))return "PBKDF2WithHmacSHA256";
        if(algo.equals("SHA256"))return "PBKDF2WithHmacSHA256";
        if(algo.equals("SHA384"))return "PBKDF2WithHmacSHA384";
        if(algo.equals("SHA512"))return "PBKDF2WithHmacSHA512";
        if(algo.equals("SM3"))return "PBKDF2WithHmacSM3";
        throw new PkiException("getPBKDF2JCEAlgo,no support hash algo "+algo);
	}
	
	/**
	 * Reads the password bytes as UTF-8 text, because PBEKeySpec takes chars.
	 */
	private static char[] getChars(byte[] bytes) throws UnsupportedEncodingException { 
		String str = new String(bytes,"UTF-8");
		return  str.toCharArray(); 
	}
	
	public byte[] pkcs5PBKDF2(String hashAlgo, byte[] password, byte[] salt, int iterCount, int length) throws PkiException {
		try{
	        // length is given in bytes and PBEKeySpec wants bits, so 16 requested bytes become a
	        // 128-bit key length.
	        KeySpec spec = new PBEKeySpec(getChars(password), salt, iterCount, length*8);
	        SecretKeyFactory secretKF;
	        if(secretKeyFactoryProvider!=null){
	            secretKF = SecretKeyFactory.getInstance(getPBKDF2JCEAlgo(hashAlgo),secretKeyFactoryProvider);
	        }else{
	            secretKF = SecretKeyFactory.getInstance(getPBKDF2JCEAlgo(hashAlgo));
	        }
			return  secretKF.generateSecret(spec).getEncoded();
		}catch(Exception e){
			throw new PkiException("pkcs5PBKDF2 fail: "+e.getMessage(),e);
		}
	}
	
	/**
	 * Returns the digest size in bytes for each hash name, matching the names that JCEHash
	 * accepts.
	 */
	private int getHashLength(String algo) throws PkiException{
		if(algo.equals("SHA1"))return 20;
		if(algo.equals("SHA256"))return 32;
		if(algo.equals("SHA384"))return 48;
		if(algo.equals("SHA512"))return 64;
        if(algo.equals("SM3"))return 32;
		throw new PkiException("unsupport hash algo "+algo);	
	}

	public byte[] eccKDF(String hashAlgo, byte[] key, byte[] sharedInfo, int length) throws PkiException {
	    AlgorithmIdentifier algo=JCEHash.getAlgorithmIdentifierAlgo(hashAlgo);
		int hashLen=getHashLength(hashAlgo);

		// Ceiling division: 48 bytes with SHA256 (32 bytes) gives count 2, and a length of 0 gives
		// count 0 and an empty result.
		int count=(length+hashLen-1)/hashLen;
		byte[] ret=new byte[length];
		byte[] counter=new byte[4];
		for(int i=0;i<count;i++){
			// Uses a new hasher for each block, so every digest starts from an empty state.
			JCEHasher jceHasher=new JCEHasher();
		    jceHasher.init(algo);
		    encodeint4be(i+1,counter);
		    jceHasher.update(counter, 0,counter.length);
		    jceHasher.update(key, 0, key.length);
		    if(sharedInfo!=null)
		    jceHasher.update(sharedInfo, 0, sharedInfo.length);
		    byte[] hashValue=jceHasher.digest();
		    // Every block but the last is copied whole; in the 48-byte example the second block
		    // adds only 48-32 = 16 bytes.
		    if(i!=count-1){
		    	System.arraycopy(hashValue, 0, ret, i*hashLen, hashLen);
		    }else{
		    	System.arraycopy(hashValue, 0, ret, i*hashLen, length-i*hashLen);
		    }
		}
		return ret;
	}
	
	/**
	 * Writes k big-endian into the first four bytes, so the counter 258 becomes 00 00 01 02.
	 */
	private void encodeint4be(int k, byte[] data){
	    data[0]=(byte)((k>>> 24) & 0xFF);
	    data[1]=(byte)((k>>> 16) & 0xFF);
	    data[2]=(byte)((k>>>  8) & 0xFF);
	    data[3]=(byte)((k      ) & 0xFF);
	}
	
}
