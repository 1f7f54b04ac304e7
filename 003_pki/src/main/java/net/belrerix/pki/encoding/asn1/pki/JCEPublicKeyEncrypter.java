/*
 * Encrypts with a library PublicKey by turning its SubjectPublicKeyInfo encoding into a JCA key
 * and running the JCA Cipher named by the algorithm OID. For SM2, when JCA cannot load the key or
 * run the cipher, it falls back to the library's own SM2 implementation. Providers for the key
 * factory and the cipher are set separately, and null means the default search. The static helpers
 * that map OIDs to cipher names and build OAEP parameters are shared with JCEPrivateKeyDecrypter.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.SM2Cipher;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BitString;

public final class JCEPublicKeyEncrypter implements PublicKeyEncrypter{
	/**
	 * Provider for KeyFactory.getInstance; null uses the default search.
	 */
	private String keyFactoryProvider = null;
	/**
	 * Provider for Cipher.getInstance; null uses the default search.
	 */
	private String cipherProvider = null;


	public JCEPublicKeyEncrypter(){

	}

	public JCEPublicKeyEncrypter(String cipherProvider,String keyFactoryProvider){
		this.cipherProvider = cipherProvider;
		this.keyFactoryProvider = keyFactoryProvider;
	}


	@Override
	public byte[] encrypt(PublicKey pubkey,AlgorithmIdentifier algo,byte[] data,int offset,int length) throws PkiException{
		String encAlgoOid = algo.getOid();//得到公钥加密算法
		String algoId = getJCEPublicKeyAlgorithm(encAlgoOid);
		if(algoId == null){
			throw new PkiException("unknown public key encrypt algorithm " + encAlgoOid);
		}

		// The DER SubjectPublicKeyInfo is exactly what X509EncodedKeySpec expects, so any key the
		// library encodes can be handed to a JCA key factory.
		X509EncodedKeySpec spec = new X509EncodedKeySpec(pubkey.toSubjectPublicKeyInfo().getASN1Object().encode());

		// JCEVerifier.getKeyType names the key factory algorithm; null means the key type is not
		// supported.
		String keyType = JCEVerifier.getKeyType(pubkey);
		if(keyType == null){
			throw new PkiException("unknown publick key");
		}
		try{

			KeyFactory keyFactory;
			if(keyFactoryProvider != null){
				keyFactory = KeyFactory.getInstance(keyType,keyFactoryProvider);
			}else{
				keyFactory = KeyFactory.getInstance(keyType);
			}
			java.security.PublicKey jcePubKey = keyFactory.generatePublic(spec);

			OAEPParameterSpec oaepParm = null;
			// Only OAEP takes a parameter spec; PKCS1 and SM2 are initialised with the key alone.
			if("RSA/ECB/OAEPPadding".equals(algoId)){
				oaepParm = toOAEPParameterSpec(algo.getParam());
			}
			Cipher cipher;
			if(cipherProvider != null){
				cipher = Cipher.getInstance(algoId,this.cipherProvider);
			}else{
				cipher = Cipher.getInstance(algoId);
			}
			if(oaepParm != null){
				cipher.init(Cipher.ENCRYPT_MODE,jcePubKey,oaepParm);
			}else{
				cipher.init(Cipher.ENCRYPT_MODE,jcePubKey);
			}
			return cipher.doFinal(data,offset,length);

		}catch(NoSuchAlgorithmException e){
			// The SM2 fallback runs when an algorithm is missing, a key is rejected or the key
			// spec fails, for example when no installed provider offers an SM2 cipher; other
			// algorithms are wrapped as PkiException.
			if("SM2/ECB/NoPadding".equals(algoId)){
				return sm2Encrypt(pubkey,data,offset,length);
			}
			throw new PkiException("NoSuchAlgorithmException: " + e.getMessage());
		}catch(InvalidKeyException e){
			if("SM2/ECB/NoPadding".equals(algoId)){
				return sm2Encrypt(pubkey,data,offset,length);
			}
			throw new PkiException("InvalidKeyException: " + e.getMessage(),e);
		}catch(NoSuchPaddingException e){
			throw new PkiException("NoSuchPaddingException: " + e.getMessage(),e);
		}catch(IllegalBlockSizeException e){
			throw new PkiException("IllegalBlockSizeException: " + e.getMessage(),e);
		}catch(BadPaddingException e){
			throw new PkiException("BadPaddingException: " + e.getMessage(),e);
		}catch(NoSuchProviderException e){
			throw new PkiException("NoSuchProviderException: " + e.getMessage(),e);
		}catch(InvalidKeySpecException e){
			if("SM2/ECB/NoPadding".equals(algoId)){
				return sm2Encrypt(pubkey,data,offset,length);
			}
			throw new PkiException("InvalidKeySpecException: " + e.getMessage(),e);
		}catch(InvalidAlgorithmParameterException e){
			throw new PkiException("InvalidAlgorithmParameterException: " + e.getMessage(),e);
		}
	}

	private byte[] sm2Encrypt(PublicKey pubkey,byte[] data,int offset,int length) throws PkiException{
		BitString publicKey = pubkey.toSubjectPublicKeyInfo().getSubjectPublicKey();
		// The SM2 point is read as whole bytes, so a bit string with unused bits is rejected.
		if(publicKey.getUnusedBits() != 0){
			throw new PkiException("bad sm2 public key");
		}
		ECCPublicKey sm2PublicKey = ECCPublicKey.Parse(Curve.getSM2Curve(),publicKey.getValue());
		if(sm2PublicKey == null){
			throw new PkiException("bad sm2 public key");
		}

		// Copies the plaintext range because SM2Encrypt takes a whole array; after encrypting, the
		// copy is zeroed while the caller's array is left untouched.
		byte[] clear = new byte[length];
		System.arraycopy(data,offset,clear,0,length);

		// Random values come from JCESecureRandomGenerator, so each call gives a different
		// ciphertext for the same plaintext.
		SM2Cipher sm2Cipher = sm2PublicKey.SM2Encrypt(clear,JCESecureRandomGenerator.getInstance());
		Arrays.fill(clear,(byte)0);

		if (sm2Cipher == null){
			throw new PkiException("sm2 encrypt fail");
		}

		return sm2Cipher.encode();
	}

	//由加密算法OID得到JCE的Cipher名字，未知返回null
	static String getJCEPublicKeyAlgorithm(String oid){
		// Maps the key-encryption OID to a Cipher transformation, e.g. "1.2.840.113549.1.1.7"
		// gives "RSA/ECB/OAEPPadding"; an unknown OID gives null, which both encrypt and decrypt
		// turn into a PkiException.
		if(oid.equals("1.2.840.113549.1.1.1")){
			return "RSA/ECB/PKCS1Padding";
		}else if(oid.equals("1.2.156.10197.1.301.3")){
			return "SM2/ECB/NoPadding";
		}else if(oid.equals("1.2.840.113549.1.1.7")){
			return "RSA/ECB/OAEPPadding";
		}
		return null;
	}

	/**
	 * The null check runs before RSAESOAEPParams parses; its message says pss even though the
	 * parameters are OAEP. The parameter field is ANY, so a decoded one is converted first.
	 */
	static OAEPParameterSpec toOAEPParameterSpec(ASN1Object obj) throws PkiException{
		if(obj == null){
			throw new PkiException("no pss param");
		}
		RSAESOAEPParams rsaOaepParam = new RSAESOAEPParams((net.belrerix.pki.encoding.asn1.Sequence)obj.to(RSAESOAEPParams.getASN1Type()));
		return toOAEPParameterSpec(rsaOaepParam);
	}

	/**
	 * getDefaultHashAlgorithmName returns an unknown OID unchanged, so equality means unknown:
	 * "2.16.840.1.101.3.4.2.1" gives "SHA-256" and passes, while "1.2.3" returns "1.2.3" and
	 * throws. Aliases registered on a JCEHasher are not consulted here.
	 */
	private static OAEPParameterSpec toOAEPParameterSpec(RSAESOAEPParams oaepParam) throws PkiException{
		String oid = oaepParam.getHashAlgorithm().getOid();
		String hashName = JCEHasher.getDefaultHashAlgorithmName(oid);
		if(oid.equals(hashName)){
			throw new PkiException("bad oaep param,unknown hash algo");
		}
		oid = oaepParam.getMgf1HashAlgorithm().getOid();
		String mgf1HashName = JCEHasher.getDefaultHashAlgorithmName(oid);
		if(oid.equals(mgf1HashName)){
			throw new PkiException("bad mgf1 param,unknown hash algo");
		}
		byte[] label = oaepParam.getLabel();
		// The OAEP digest, the MGF1 digest and the label all come from the decoded parameters, so
		// the same parameters rebuild the same spec when decrypting.
		return new OAEPParameterSpec(hashName,"MGF1",new MGF1ParameterSpec(mgf1HashName),new PSource.PSpecified(label));
	}


}
