/*
 * Verifies signatures through the JCA. The public key is encoded as SubjectPublicKeyInfo and
 * rebuilt by a KeyFactory chosen from the key's class. The signature OID is turned into a JCA name
 * by checking caller aliases first, then a built-in table, and otherwise using the OID itself, and
 * a Signature object checks the data range. Optional provider names pin KeyFactory and Signature
 * to a given provider. For SM3withSM2, if the JCA lacks the algorithm or rejects the key,
 * verification falls back to an in-library SM2 check; other JCA failures become PkiException.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.encoding.asn1.BitString;

/**
 * Verifible 接口的实现，使用JDK的Signature对象进行签名验证
 *
 * 支持国密SM3WithSM2算法验证
 */
public final class JCEVerifier implements Verifible {

	/**
	 * Both provider names are null by default, which makes getInstance use the normal provider
	 * search.
	 */
	private String keyFactoryProvider = null;
	private String signatureProvider = null;
	/**
	 * Maps OID to JCA name and is checked before the built-in table, so an alias also overrides a
	 * built-in OID; HashMap.put replaces an earlier alias for the same OID.
	 */
	private HashMap<String, String> map = new HashMap<String,String>();

	/**
	 * 构造函数，创建一个默认的JCEVerifier对象
	 */
	public JCEVerifier() {

	}
	/**
	 * 构造函数，创建一个JCEVerifier对象
	 * @param signatureProvider Signature对象的Provider名字，为空时使用默认值
	 * @param keyFactoryProvider KeyFactory对象的Provider名字，为空时使用默认值
	 */
	public JCEVerifier(String signatureProvider, String keyFactoryProvider) {
		this.signatureProvider = signatureProvider;
		this.keyFactoryProvider = keyFactoryProvider;
	}

	/**
	 * 增加算法别名
	 * @param oid 算法的OID，确保不能与已有算法重复
	 * @param name JDK算法名称
	 */
	public void addSignatureAlgorithmAlias(String oid, String name) {
		map.put(oid,name);
	}

	/**
	 * 验证签名，使用JDK的Signature对象进行签名验证
	 *
	 * 对SM3WithSM2算法，当JDK无法处理时使用内置的SM2算法进行验证
	 */
    @Override
	public boolean verify(PublicKey pubkey, AlgorithmIdentifier signAlgo,
			byte[] tbs, int start, int len, byte[] signature)
			throws PkiException {

		//encode pubkey
		X509EncodedKeySpec spec = new X509EncodedKeySpec(
				pubkey.toSubjectPublicKeyInfo().getASN1Object()
						.encode()
				);

		//get key type
		String keyType = getKeyType(pubkey);
		// Only the package's RSA, DSA and ECC key classes are recognised, so an SM2 key must be an
		// ECCPublicKey to reach the SM2 fallback.
		if(keyType == null)throw new PkiException("unknown publick key");

		// Declared outside the try so the catch blocks can tell whether the name resolved to
		// SM3withSM2 before the failure.
		String algorithm = null;
		try {
			//get algorithm
			algorithm = getSignatureAlgorithmName(map,signAlgo);
			if(algorithm==null)throw new PkiException("unknown signature algorithm "+signAlgo.getOid());

			//get pubk
			KeyFactory keyFactory;
			if(keyFactoryProvider != null)
				keyFactory = KeyFactory.getInstance(keyType,keyFactoryProvider);
			else
				keyFactory = KeyFactory.getInstance(keyType);
			java.security.PublicKey pubk = keyFactory.generatePublic(spec);

			//verify
			Signature sign;
			if(signatureProvider != null)
				sign = Signature.getInstance(algorithm,signatureProvider);
			else
				sign = Signature.getInstance(algorithm);
			sign.initVerify(pubk);
			sign.update(tbs,start,len);

			// A mismatch returns false, but a malformed signature raises SignatureException, which
			// is rethrown as PkiException rather than returned as false.
			return sign.verify(signature);

		}catch (NoSuchAlgorithmException e) {
			// The fallback applies only when the resolved name is exactly "SM3withSM2". Example:
			// OID 1.2.156.10197.1.501 on a JDK without SM2 throws NoSuchAlgorithmException here,
			// and sm2Verify decides the result.
			if("SM3withSM2".equals(algorithm)) {
				return sm2Verify(pubkey, tbs, start, len, signature);
			}
			throw new PkiException("NoSuchAlgorithmException: "
					+ e.getMessage());
		} catch (NoSuchProviderException e) {
			// There is no SM2 fallback here, so a missing named provider always throws.
			throw new PkiException("NoSuchProviderException: "
					+ e.getMessage());
		} catch (InvalidKeySpecException e) {
			if("SM3withSM2".equals(algorithm)) {
				return sm2Verify(pubkey, tbs, start, len, signature);
			}
			throw new PkiException("InvalidKeySpecException: "
					+ e.getMessage());
		} catch (InvalidKeyException e) {
			if("SM3withSM2".equals(algorithm)) {
				return sm2Verify(pubkey, tbs, start, len, signature);
			}
			throw new PkiException("InvalidKeyException: "
					+ e.getMessage());
		} catch (SignatureException e) {
			throw new PkiException("SignatureException: "
					+ e.getMessage());
		}
	}

	/**
	 * 使用内置SM2算法进行SM3WithSM2签名验证
	 */
	private boolean sm2Verify(PublicKey pubkey, byte[] tbs, int start, int len, byte[] signature) throws PkiException{

		// The key bits are parsed as an SM2 curve point, so a bit string with unused bits is
		// rejected first.
		BitString publicKey = pubkey.toSubjectPublicKeyInfo().getSubjectPublicKey();

		if(publicKey.getUnusedBits() != 0)
			throw new PkiException("bad sm2 public key");
		net.belrerix.pki.algorithm.ecc.ECCPublicKey sm2PublicKey = net.belrerix.pki.algorithm.ecc.ECCPublicKey.Parse(Curve.getSM2Curve(),
				publicKey.getValue());
		if(sm2PublicKey==null)
			throw new PkiException("bad sm2 public key");

		// An unparsable key throws, but an unparsable signature only returns false.
		ECCSignature sm2Signature = ECCSignature.parse(signature);
		if(sm2Signature==null)
			return false;

		SM3 sm3 = new SM3();
		// The Z value from the public key is hashed before the data, so SM2VerifyHash gets SM3(Z
		// || data) and not the hash of the data alone.
		sm3.update(sm2PublicKey.computeZ());
		sm3.update(tbs,start,len);
		return sm2PublicKey.SM2VerifyHash(sm3.doFinal(),sm2Signature);
	}

	/**
	 * Returns null for any other key class, and verify turns that into an exception.
	 */
	static String getKeyType(PublicKey pubkey){
		String keyType = null;
		if(pubkey instanceof RSAPublicKey){
			keyType = "RSA";
		}else if(pubkey instanceof DSAPublicKey){
			keyType = "DSA";
		}else if(pubkey instanceof ECCPublicKey){
			keyType = "EC";
		}
		return keyType;
	}

	static String getSignatureAlgorithmName(HashMap<String,String> map,AlgorithmIdentifier signAlgo){
		//get algorithm
		String oid = signAlgo.getOid();
		String algoName = map.get(oid);
		if(algoName != null) {
			return algoName;
		} else {
			return getDefaultSignatureAlgorithmName(oid);
		}
	}

	/**
	 * An OID not in this table comes back as itself, so Signature.getInstance gets the OID string
	 * as the algorithm name. That works only if a provider registers it as an alias; otherwise
	 * NoSuchAlgorithmException follows. Both 1.2.156.10197.1.501 and 1.2.156.10197.1.301.1 map to
	 * SM3withSM2.
	 */
	private static String getDefaultSignatureAlgorithmName(String oid) {
		if(oid.equals("1.2.840.113549.1.1.5")){
			return "SHA1withRSA";	
		} else
		if(oid.equals("1.2.156.10197.1.501")){
			//sm2 with sm3 的OID
			return "SM3withSM2";
		} else
		if(oid.equals("1.2.840.113549.1.1.4")){
			return "MD5withRSA";
		} else
		if(oid.equals("1.2.840.113549.1.1.14")){
			return "SHA224withRSA";
		}else
		if(oid.equals("1.2.840.113549.1.1.11")){
			return "SHA256withRSA";
		}else
		if(oid.equals("1.2.840.113549.1.1.12")){
			return "SHA384withRSA";
		}else
		if(oid.equals("1.2.840.113549.1.1.13")){
			return "SHA512withRSA";
		}else
		if(oid.equals("1.2.840.113549.1.1.15")){
			return "SHA512_224withRSA";
		}else
		if(oid.equals("1.2.840.113549.1.1.16")){
			return "SHA512_256withRSA";
		}		

		/*==========SHA-3========================*/
		else
		if(oid.equals("2.16.840.1.101.3.4.3.13")){
			return "SHA3_224withRSA";
		}else
		if(oid.equals("2.16.840.1.101.3.4.3.14")){
			return "SHA3_256withRSA";
		}else
		if(oid.equals("2.16.840.1.101.3.4.3.15")){
			return "SHA3_384withRSA";
		}else
		if(oid.equals("2.16.840.1.101.3.4.3.16")){
			return "SHA3_512withRSA";
		}	

		else
		if(oid.equals("1.2.156.10197.1.504")){
			return "SM3withRSA";
		}else
		if(oid.equals("1.2.840.113549.1.1.2")){
			return "MD2withRSA";
		} else
		/*=======DSA WITH SHA======*/
		if(oid.equals("1.2.840.10040.4.3")){
			return "SHA1withDSA";
		}	
		else
		if(oid.equals("2.16.840.1.101.3.4.3.1")){
			return "SHA224withDSA";
		}	
		else
		if(oid.equals("2.16.840.1.101.3.4.3.2")){
			return "SHA256withDSA";
		}	

		/*=========ECDSA=============*/
		else
		if(oid.equals("1.2.840.10045.4.1")){
			return "SHA1withECDSA";
		} else
		if(oid.equals("1.2.840.10045.4.3.1")){
			return "SHA224withECDSA";
		} 
		else
		if(oid.equals("1.2.840.10045.4.3.2")){
			return "SHA256withECDSA";
		}else
			if(oid.equals("1.2.840.10045.4.3.3")){
				return "SHA384withECDSA";
			} else
			if(oid.equals("1.2.840.10045.4.3.4")){
				return "SHA512withECDSA";
			}
			else
				if(oid.equals("2.16.840.1.101.3.4.3.9")){
					return "SHA3_224withECDSA";
				}else
					if(oid.equals("2.16.840.1.101.3.4.3.10")){
						return "SHA3_256withECDSA";
					}else
						if(oid.equals("2.16.840.1.101.3.4.3.11")){
							return "SHA3_384withECDSA";
						}else
							if(oid.equals("2.16.840.1.101.3.4.3.12")){
								return "SHA3_512withECDSA";
							}			

							/////////////////////////////////国密算法//////////////////////////////////////////

							/*=========sm2===================================*/
							else
								if(oid.equals("1.2.156.10197.1.301.1")){
									return "SM3withSM2";
								}

		return oid;//如果前面都找不到算法，那么返回oid字符串
	}
}
