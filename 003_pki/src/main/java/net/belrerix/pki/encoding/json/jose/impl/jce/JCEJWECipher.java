/*
 * Encrypts and decrypts JWE content for two families. The four CBC-with-HMAC names go to a fresh
 * CbcHmac built from JCECBCCipher and JCEMac, and the six GCM names go through aesGcm after key,
 * IV and tag checks. The optional provider name set at construction is passed to every cipher
 * created. encrypt stores the authentication tag in a field, so getTag must be called after
 * encrypt and before the next encrypt on the same object; decrypt takes the tag as an argument
 * instead.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.jose.CbcHmac;
import net.belrerix.pki.encoding.json.jose.IJWECipher;

public class JCEJWECipher implements IJWECipher {
	private String cipherProvider=null;
	/**
	 * Holds the last tag produced by encrypt. It is null until then and is overwritten by each
	 * encrypt.
	 */
	private byte[] tag;

	public JCEJWECipher(){}
	
	public JCEJWECipher(String cipherProvider){
		this.cipherProvider=cipherProvider;
	}
	
	/**
	 * Looks up updateAAD and GCMParameterSpec by reflection, and if either is missing the
	 * exception is caught below and rethrown as a PkiException. On encrypt the output is
	 * ciphertext followed by the tag. On decrypt the input must end with the tag, and a tag
	 * mismatch makes doFinal fail.
	 */
	private byte[] aesGcm(boolean e,String cipherProvider,byte[] key,byte[] iv,byte[] aad,int tLen,byte[] data,int doff,int dlen) throws PkiException{
		try{
			String jcealgo="AES/GCM/NoPadding";
			Method m=Cipher.class.getMethod("updateAAD", new Class[]{byte[].class});
			
		    Class<?> gcmSpecClass = Class.forName("javax.crypto.spec.GCMParameterSpec");  
		    Constructor<?> gcmSpecConstructor = gcmSpecClass.getConstructor(int.class,byte[].class);  
		    AlgorithmParameterSpec gcmAlgoSpec=(AlgorithmParameterSpec)gcmSpecConstructor.newInstance(tLen,iv);  
			
			Cipher cipher;
			if(cipherProvider!=null){
				cipher=Cipher.getInstance(jcealgo,cipherProvider);
			}else{
				cipher=Cipher.getInstance(jcealgo);
			}
			if(e){
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), gcmAlgoSpec);
			}else{
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), gcmAlgoSpec);
			}
		    // A null aad skips the AAD step, which the KW names rely on below.
		    if(aad!=null){
		    	m.invoke(cipher, aad);
		    }
		    return cipher.doFinal(data,doff, dlen);
		}catch(Exception ex){
			throw new PkiException("GCM cipher: "+ex.getMessage());
		}
	}
	
	private CbcHmac newCBCHMAC(){
		if(cipherProvider!=null){
			return new CbcHmac(new JCECBCCipher(cipherProvider),new JCEMac(cipherProvider));
		}else{
			return new CbcHmac(new JCECBCCipher(),new JCEMac());
		}
	}
	
	public byte[] encrypt(String algo,byte[] key,byte[] iv,byte[] aad,byte[] clear,int offset,int len) throws PkiException {
		if(algo.equals("A128CBC-HS256")||algo.equals("A192CBC-HS384")||algo.equals("A256CBC-HS512")||algo.equals("SM4CBC-HSM3")){
			CbcHmac impl=newCBCHMAC();
			byte[] ret=impl.encrypt(algo, key, iv, aad, clear,offset, len);
			tag=impl.getTag();
			return ret;
		}else if(algo.equals("A128GCM")||algo.equals("A192GCM")||algo.equals("A256GCM")||
				algo.equals("A128GCMKW")||algo.equals("A192GCMKW")||algo.equals("A256GCMKW")){
			checkGcmKeyLength(algo, key);
			// A 128-bit tag gives (128+7)/8 = 16 bytes. For 21 bytes of clear text, GCM returns 37
			// bytes, which are split into 21 bytes of ciphertext and the 16-byte tag.
			int tLen=128;
			if(iv==null)throw new PkiException("no iv");
			if(iv.length!=12)throw new PkiException("bad iv length");
			
			// For the GCMKW names the caller's aad is dropped, so no extra data is authenticated.
			if(algo.equals("A128GCMKW")||algo.equals("A192GCMKW")||algo.equals("A256GCMKW"))aad=null;
		    byte[] cipher=aesGcm(true,cipherProvider,key,iv, aad ,tLen,clear,offset,len); 
		    
			int tagLen=(tLen+7)/8;
			if(cipher.length<tagLen)throw new PkiException("encrypt fail,tag too short");
			byte[] newCipher=new byte[cipher.length-tagLen];
			System.arraycopy(cipher, 0,newCipher, 0, newCipher.length);
			tag=new byte[tagLen];
			System.arraycopy(cipher, newCipher.length, tag, 0, tag.length);
			return newCipher;
		}else{
			throw new PkiException("unsupport algo");
		}
	}

	public byte[] getTag() throws PkiException {
		return tag;
	}

	public byte[] decrypt(String algo,byte[] key,byte[] iv,byte[] aad,byte[] cipher,int offset,int len,byte[] tag) throws PkiException {
		if(algo.equals("A128CBC-HS256")||algo.equals("A192CBC-HS384")||algo.equals("A256CBC-HS512")||algo.equals("SM4CBC-HSM3")){
			CbcHmac impl=newCBCHMAC();
			return impl.decrypt(algo, key, iv, aad, cipher, offset,len, tag);
		}else if(algo.equals("A128GCM")||algo.equals("A192GCM")||algo.equals("A256GCM")||
				algo.equals("A128GCMKW")||algo.equals("A192GCMKW")||algo.equals("A256GCMKW")){
			checkGcmKeyLength(algo, key);
			int tLen=128;
			if(iv==null)throw new PkiException("no iv");
			if(iv.length!=12)throw new PkiException("bad iv length");
			if(tag==null)throw new PkiException("no tag");
			if(tag.length!=(tLen+7)/8)throw new PkiException("bad tag length");
			
			if(algo.equals("A128GCMKW")||algo.equals("A192GCMKW")||algo.equals("A256GCMKW"))aad=null;
			
			// Rebuilds the ciphertext-then-tag layout that aesGcm expects from the separately
			// passed tag.
			byte[] newCipher=new byte[len+tag.length];
			System.arraycopy(cipher, offset, newCipher, 0, len);
			System.arraycopy(tag, 0, newCipher, len, tag.length);
		    byte[] clear=aesGcm(false,cipherProvider,key,iv, aad ,tLen,newCipher,0,newCipher.length); 
		    return clear;
		}else{
			throw new PkiException("unsupport algo");
		}
	}
	
	/**
	 * Requires 16, 24 or 32 key bytes for the 128, 192 and 256 names, plain or KW, and throws here
	 * for any other name.
	 */
	private void checkGcmKeyLength(String algo,byte[] key) throws PkiException{
		if(key==null)throw new PkiException("no key");
		if(algo.equals("A128GCM")||algo.equals("A128GCMKW")){
			if(key.length!=16)throw new PkiException("bad key length");
		}else if(algo.equals("A192GCM")||algo.equals("A192GCMKW")){
			if(key.length!=24)throw new PkiException("bad key length");
		}else if(algo.equals("A256GCM")||algo.equals("A256GCMKW")){
			if(key.length!=32)throw new PkiException("bad key length");
		}else{
			throw new PkiException("bad algo");
		}
	}
}
