/*
 * Computes ECDH shared secrets using one private key held in the object. That key comes from a
 * PrivateKey, from a PrivateKeyInfo parsed as PKCS#8, or from generateTempEccKeyPair, which
 * replaces it with a fresh key and returns the matching public key. ecdhkeyAgreement then combines
 * the held key with a peer SubjectPublicKeyInfo. The provider names and the SecureRandom are set
 * only by the four-argument constructor, and null means the JCE default.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWEKeyAgreement;

public class JCEJWEKeyAgreement implements IJWEKeyAgreement {
	private String keyPairProvider=null;
	private String keyAgreemnetProvider=null;
	private String keyFactoryProvider=null;
	private SecureRandom randomSecure=null;
	/**
	 * Set by one of the key constructors and overwritten by each generateTempEccKeyPair call;
	 * ecdhkeyAgreement fails while it is null.
	 */
	private PrivateKey privkey=null;
	
	public JCEJWEKeyAgreement(){}
	
	public JCEJWEKeyAgreement(String keyPairProvider,String keyFactoryProvider,String keyAgreemnetProvider,SecureRandom random){
		this.keyPairProvider=keyPairProvider;
		this.randomSecure=random;
		this.keyAgreemnetProvider=keyAgreemnetProvider;
		this.keyFactoryProvider=keyFactoryProvider;
	}
	
	public JCEJWEKeyAgreement(PrivateKey privkey) throws PkiException{
		this.privkey=privkey;
	}
	
	/**
	 * Accepts only the one EC key OID. The whole PrivateKeyInfo is re-encoded and fed to the
	 * default EC KeyFactory, and any other OID throws.
	 */
	public JCEJWEKeyAgreement(PrivateKeyInfo privkeyInfo) throws PkiException{
		String oid=privkeyInfo.getPrivateKeyAlgorithm().getOid();
		if(oid.equals("1.2.840.10045.2.1")){
			String algoName="EC";
		    KeyFactory keyFactory;
			try {
				keyFactory = KeyFactory.getInstance(algoName);
			} catch (NoSuchAlgorithmException e) {
				throw new PkiException("generatePrivate fail",e);
			}
		    PKCS8EncodedKeySpec pkcs8EncodedKeySpec=new PKCS8EncodedKeySpec(privkeyInfo.getASN1Object().encode());
		    try {
				privkey=keyFactory.generatePrivate(pkcs8EncodedKeySpec);
			} catch (InvalidKeySpecException e) {
				throw new PkiException("generatePrivate fail",e);
			}
		}else{
			throw new PkiException("unknow PrivateKeyInfo");
		}
	}
	
	/**
	 * curveOid goes straight into ECGenParameterSpec. Any failure, including an unknown curve,
	 * comes back as a PkiException carrying the cause's message.
	 */
	public SubjectPublicKeyInfo generateTempEccKeyPair(String curveOid) throws PkiException {
		try{
	        KeyPairGenerator kpg; 
	        if(keyPairProvider!=null)
	    	kpg=KeyPairGenerator.getInstance("EC",keyPairProvider);
	        else
	        kpg=KeyPairGenerator.getInstance("EC");  
	        // The curve is named by its OID, so the key pair is on the recipient's own curve.
	        if(randomSecure!=null) kpg.initialize(new ECGenParameterSpec(curveOid),randomSecure);
	        else kpg.initialize(new ECGenParameterSpec(curveOid));
	        KeyPair kp = kpg.generateKeyPair(); 
	        privkey=kp.getPrivate();
	        // Decodes the public key's X.509 encoding back into this library's
	        // SubjectPublicKeyInfo form.
	        return SubjectPublicKeyInfo.decode(kp.getPublic().getEncoded());
		}catch(Exception e){
			throw new PkiException("generateTempEccKeyPair fail: "+e.getMessage());
		}
	}

	public byte[] ecdhkeyAgreement(SubjectPublicKeyInfo pubkey)throws PkiException {
		try{
		 // This exception is thrown inside the try, so the caller sees it rewrapped as
		 // "ecdhkeyAgreement fail: no privkey".
		 if(privkey==null)throw new PkiException("no privkey");
		 KeyFactory keyF;
		 if(keyFactoryProvider!=null){
			 keyF=KeyFactory.getInstance("EC",keyFactoryProvider);
		 }else{
			 keyF=KeyFactory.getInstance("EC");
		 }
		 X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pubkey.getASN1Object().encode());
		 PublicKey bobPubKey=keyF.generatePublic(x509KeySpec);
         KeyAgreement ka;
         if(keyAgreemnetProvider!=null){
        	ka=KeyAgreement.getInstance("ECDH",keyAgreemnetProvider);
         }else{
        	ka=KeyAgreement.getInstance("ECDH");
         }
         ka.init(privkey);
         // doPhase with lastPhase true completes the two-party agreement, and generateSecret
         // returns the raw shared secret.
         ka.doPhase(bobPubKey, true);
         return ka.generateSecret();
        }catch(Exception e){
			throw new PkiException("ecdhkeyAgreement fail: "+e.getMessage());
        }
	}
}
