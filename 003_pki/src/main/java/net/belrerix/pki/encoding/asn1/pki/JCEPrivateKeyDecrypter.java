/*
 * Decrypts public-key ciphertext with a private key. SM2 keys go through the library's ECCKeyPair,
 * and other keys go through a JCA Cipher. Each constructor sets either sm2 or privkey, and decrypt
 * checks sm2 first. The PrivateKeyInfo constructors rebuild a JCA key from the PKCS#8 encoding,
 * choosing the key factory by OID. Cipher names and OAEP parameters come from
 * JCEPublicKeyEncrypter's static helpers, so encryption and decryption read algorithm identifiers
 * the same way.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.algorithm.ecc.SM2Cipher;

public final class JCEPrivateKeyDecrypter implements PrivateKeyDecrypter{
	private PrivateKey privkey;
	private ECCKeyPair sm2;

	public JCEPrivateKeyDecrypter(PrivateKey privkey){
		this.privkey = privkey;
	}

	public JCEPrivateKeyDecrypter(ECCKeyPair sm2){
		this.sm2 = sm2;
	}

	
	/**
	 * SM2 keys skip JCA entirely; otherwise the key algorithm OID chooses an RSA or EC key
	 * factory, and any other OID raises PkiException.
	 */
	public JCEPrivateKeyDecrypter(PrivateKeyInfo privkeyInfo) throws PkiException{
		if(privkeyInfo.isSM2()){
			this.sm2 = privkeyInfo.getSM2KeyPair();
			return;
		}

		String algoName;
		String oid = privkeyInfo.getPrivateKeyAlgorithm().getOid();
		// Both OIDs, which JCEPublicKeyEncrypter maps to the PKCS1 and OAEP ciphers, load the same
		// RSA key.
		if(oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.113549.1.1.7")){
			algoName = "RSA";
		}else if(oid.equals("1.2.840.10045.2.1")){
			algoName = "EC";
		}else{
			throw new PkiException("unknow PrivateKeyInfo");
		}
		try{
			KeyFactory keyFactory = KeyFactory.getInstance(algoName);
			// The whole PrivateKeyInfo is re-encoded as PKCS#8 DER for the key factory.
			privkey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privkeyInfo.getASN1Object().encode()));
		}catch(NoSuchAlgorithmException e){
			throw new PkiException("generatePrivate fail",e);
		}catch(InvalidKeySpecException e){
			throw new PkiException("generatePrivate fail",e);
		}
	}

	/**
	 * Same as the constructor above, except that the key factory comes from the named provider; an
	 * unknown provider name is wrapped in PkiException.
	 */
	public JCEPrivateKeyDecrypter(PrivateKeyInfo privkeyInfo,String providerName) throws PkiException{
		if(privkeyInfo.isSM2()){
			this.sm2 = privkeyInfo.getSM2KeyPair();
			return;
		}

		String algoName;
		String oid = privkeyInfo.getPrivateKeyAlgorithm().getOid();
		if(oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.113549.1.1.7")){
			algoName = "RSA";
		}else if(oid.equals("1.2.840.10045.2.1")){
			algoName = "EC";
		}else{
			throw new PkiException("unknow PrivateKeyInfo");
		}
		try{
			// The provider applies only to key loading; decrypt still looks up its Cipher without
			// a provider.
			KeyFactory keyFactory = KeyFactory.getInstance(algoName,providerName);
			privkey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privkeyInfo.getASN1Object().encode()));
		}catch(NoSuchAlgorithmException e){
			throw new PkiException("generatePrivate fail",e);
		}catch(InvalidKeySpecException e){
			throw new PkiException("generatePrivate fail",e);
		}catch(NoSuchProviderException e){
			throw new PkiException("generatePrivate fail",e);
		}
	}

	@Override
	public byte[] decrypt(AlgorithmIdentifier algo,byte[] data,int offset,int length) throws PkiException{
		// With an SM2 key, every call goes to sm2Decrypt whatever the algorithm, and sm2Decrypt
		// then rejects any OID but the SM2 one.
		if(sm2 != null){
			return sm2Decrypt(algo,data,offset,length);
		}
		String encAlgoOid = algo.getOid();
		String algoId = JCEPublicKeyEncrypter.getJCEPublicKeyAlgorithm(encAlgoOid);
		if(algoId == null){
			throw new PkiException("unknown public key encrypt algorithm " + encAlgoOid);
		}
		OAEPParameterSpec oaepParm = null;
		// Only OAEP reads parameters from the algorithm identifier; a missing parameter raises
		// PkiException from toOAEPParameterSpec.
		if("RSA/ECB/OAEPPadding".equals(algoId)){
			oaepParm = JCEPublicKeyEncrypter.toOAEPParameterSpec(algo.getParam());
		}
		try{
			Cipher cipher = Cipher.getInstance(algoId);
			if(oaepParm != null){
				cipher.init(Cipher.DECRYPT_MODE,privkey,oaepParm);
			}else{
				cipher.init(Cipher.DECRYPT_MODE,privkey);
			}
			return cipher.doFinal(data,offset,length);
		}catch(NoSuchAlgorithmException e){
			throw new PkiException("NoSuchAlgorithmException: " + e.getMessage(),e);
		}catch(InvalidKeyException e){
			throw new PkiException("InvalidKeyException: " + e.getMessage(),e);
		}catch(NoSuchPaddingException e){
			throw new PkiException("NoSuchPaddingException: " + e.getMessage(),e);
		}catch(IllegalBlockSizeException e){
			throw new PkiException("IllegalBlockSizeException: " + e.getMessage(),e);
		}catch(BadPaddingException e){
			throw new PkiException("BadPaddingException: " + e.getMessage(),e);
		}catch(InvalidAlgorithmParameterException e){
			throw new PkiException("InvalidAlgorithmParameterException: " + e.getMessage(),e);
		}
	}

	private byte[] sm2Decrypt(AlgorithmIdentifier algo,byte[] data,int offset,int length) throws PkiException{
		// This is the only OID that getJCEPublicKeyAlgorithm maps to SM2/ECB/NoPadding.
		if(!algo.getOid().equals("1.2.156.10197.1.301.3")){
			throw new PkiException("no sm2 decrypt,privkey mismatch");
		}
		// Copies just the requested range, because SM2Cipher.parse takes a whole array.
		byte[] encode = new byte[length];
		System.arraycopy(data,offset,encode,0,length);
		SM2Cipher sm2Cipher = SM2Cipher.parse(Curve.getSM2Curve(),encode);
		return sm2.SM2Decrypt(sm2Cipher);
	}
}
