/*
 * Converts EC keys between KeySpec forms and this package's ECPublicKey and ECPrivateKey wrappers.
 * Public keys come from X.509 SubjectPublicKeyInfo bytes or an ECPublicKeySpec, and private keys
 * from PKCS#8 bytes or an ECPrivateKeySpec; for explicit specs the curve is resolved by
 * ECKeyPairGenerator.getCurve. engineGetKeySpec goes the other way using only the standard
 * java.security.interfaces EC types, and key translation is not supported.
 */
package net.belrerix.pki.jce.software;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.Point;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;

public class ECKeyFactory extends KeyFactorySpi {

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec)
			throws InvalidKeySpecException {
		if(keySpec instanceof X509EncodedKeySpec){
			byte[] spki=((X509EncodedKeySpec)keySpec).getEncoded();
			if(spki==null)
		 		 throw new InvalidKeySpecException("getEncoded return null");
			// A null result means the bytes did not parse as an EC SubjectPublicKeyInfo, for
			// example when the key belongs to another algorithm.
			ECCPublicKey pkey=ECCPublicKey.ParseSubjectPublicKeyInfo(spki);
			if(pkey==null) 
				throw new InvalidKeySpecException("unsupport keySpec,bad subject public key info");
			
			// check() is run on both public paths, so a point that fails validation is refused
			// before a key object is made.
			if(!pkey.check()) throw new InvalidKeySpecException("bad ecc public key");
			return new ECPublicKey(pkey);
		}
		else if(keySpec instanceof ECPublicKeySpec){
			ECPublicKeySpec s=(ECPublicKeySpec) keySpec;
			// The spec's domain parameters must match a curve known to ECKeyPairGenerator; other
			// curves give null and are refused.
			Curve curve=ECKeyPairGenerator.getCurve(s.getParams());
			if(curve==null) 
				throw new InvalidKeySpecException("unsupport curve");
			// Only the affine x and y of W are taken; the curve comes from the lookup above.
			ECCPublicKey pkey=new ECCPublicKey(new Point(curve,s.getW().getAffineX(),s.getW().getAffineY()));
			if(!pkey.check()) throw new InvalidKeySpecException("bad ecc public key");
			
			return new ECPublicKey(pkey);
		}
		else throw new InvalidKeySpecException("bad key spec");

	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		if(keySpec instanceof PKCS8EncodedKeySpec){
			byte[] prik=((PKCS8EncodedKeySpec)keySpec).getEncoded();
			if(prik==null)
	          	throw new InvalidKeySpecException("getEncoded return null");
		
		   try {
			// Decoding or key extraction failures come as PkiException and are wrapped so the
			// caller gets the cause.
			PrivateKeyInfo pki=PrivateKeyInfo.decode(prik);
			   return new ECPrivateKey(pki.getECCKeyPair());
		} catch (PkiException e) {
			throw new InvalidKeySpecException("bad ecc private key",e);
		}
		}
		else if(keySpec instanceof ECPrivateKeySpec){
			ECPrivateKeySpec s=(ECPrivateKeySpec) keySpec;
			Curve curve=ECKeyPairGenerator.getCurve(s.getParams());
			if(curve==null) 
				throw new InvalidKeySpecException("unsupport curve");
			
			// Built from the curve and the private scalar S, then checked before it is wrapped.
			ECCKeyPair key=new ECCKeyPair(curve,s.getS());
			if(!key.check()) throw new InvalidKeySpecException("bad ecc private key");
			
			return new ECPrivateKey(key);
		}
		else throw new InvalidKeySpecException("bad key spec");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key,
			Class<T> keySpec) throws InvalidKeySpecException {
		if(key instanceof java.security.interfaces.ECPublicKey){
			java.security.interfaces.ECPublicKey pkey=(java.security.interfaces.ECPublicKey) key;
			// The requested class must be X509EncodedKeySpec or a subclass, so a request for a
			// supertype such as KeySpec.class falls through to the unsupported error.
			if(keySpec!=null && X509EncodedKeySpec.class.isAssignableFrom(keySpec)){
				// The format must be exactly "X.509" so that getEncoded is known to give
				// SubjectPublicKeyInfo bytes.
				if(!"X.509".equals(pkey.getFormat()))
					 throw new InvalidKeySpecException("bad pubkey format,not x.509");
					byte[] encode=pkey.getEncoded();
					if(encode==null) 
						throw new InvalidKeySpecException("pubkey encode is null");
					
					return (T) new X509EncodedKeySpec(encode);
			}
			else if(keySpec!=null && ECPublicKeySpec.class.isAssignableFrom(keySpec)){
				 // Built only from the interface getters, so any ECPublicKey implementation is
				 // accepted, not just this package's.
				 ECPublicKeySpec s=new ECPublicKeySpec(pkey.getW(),pkey.getParams());
				 return (T) s;
			}
			else 
				throw new InvalidKeySpecException("unsupport key spec");
		}
		else if(key instanceof java.security.interfaces.ECPrivateKey){
			java.security.interfaces.ECPrivateKey k=(java.security.interfaces.ECPrivateKey) key;
			if(keySpec!=null && PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec)){
			    // Requires the exact format string "PKCS#8" before using getEncoded as PKCS#8
			    // bytes.
			    if(!"PKCS#8".equals(k.getFormat()))
			    	throw new InvalidKeySpecException("unsupport private key format");
			   byte encode[]=k.getEncoded();
			   if(encode==null)
			        throw new InvalidKeySpecException("no private key encode");
			   
			   return (T) new PKCS8EncodedKeySpec(encode);
			}
			else if(keySpec!=null && ECPrivateKeySpec.class.isAssignableFrom(keySpec)){
				 ECPrivateKeySpec s=new ECPrivateKeySpec(k.getS(),k.getParams());
				 return (T) s;
			}
			else
				throw new InvalidKeySpecException("unsupport key spec");
		}
		else
		  throw new InvalidKeySpecException("unsupport key spec");
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		// Every call throws, whatever the key's type or origin.
		throw  new InvalidKeyException("unsupport engineTranslateKey");
	}
}
