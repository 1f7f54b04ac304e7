/*
 * Verifies signatures with a public key and a signature-algorithm identifier through the JCE, with
 * an internal SM2/SM3 path as a fallback for SM3withSM2. init resolves the OID to a JCE name,
 * using caller aliases first and then a fixed table. It then rebuilds the key with a KeyFactory
 * from its SubjectPublicKeyInfo DER and prepares either a Signature object or the SM2 state.
 * Callers must run init, then any number of update calls, then verify(byte[]). init resets all
 * state, so one instance can check many signatures, and the one-shot verify runs this sequence
 * itself.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;

/** 
 * 用于验证各种签名，此类基于JAVA JCE接口实现。(该类支持多次验证，只需要对init重新调用即可)<br/>
 * 该类持有JCE的Signature对象，当JCE无法处理SM3withSM2签名时，改用内部实现的SM2/SM3进行验证
 */
public final class JCEVerifier  implements Verifible,MultiStepVerifible {
	/**
	 * Provider names for the KeyFactory and Signature lookups; null selects the default JCE
	 * provider lookup.
	 */
	private String keyFactoryProvider = null;
	private String signatureProvider = null;
	/**
	 * Caller-added OID-to-JCE-name aliases, consulted before the built-in table, so an alias
	 * overrides a default name for the same OID.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	private Signature signObj;
	
	/**
	 * Set only when init fell back to the internal SM2 path; when non-null, update and verify use
	 * this key and sm3 and ignore signObj.
	 */
	private net.belrerix.pki.algorithm.ecc.ECCPublicKey sm2PublicKey = null;
	private SM3 sm3 = null; /* for sm2 */
	
	
	public JCEVerifier() {
		
	}
	
	/**
	 * @param signatureProvider 指定用于创建Signature对象的 Provider (传null,代表使用默认的 Provider )
	 * @param keyFactoryProvider 指定用于创建KeyFactory对象的 Provider (传null,代表使用默认的 Provider )
	 */
	public JCEVerifier(String signatureProvider, String keyFactoryProvider){
		this.signatureProvider = signatureProvider;
		this.keyFactoryProvider = keyFactoryProvider;
	}
	
	
	/** 
	 * 增加签名算法别名,本方法用于增加JCE缺省不支持的签名算法
	 * 
	 * @param oid 算法OID
	 * @param algName JCE签名算法名
	 */
	public void addSignatureAlgorithmAlias(String oid, String algName) {
		map.put(oid, algName);
	}

	@Override
	public boolean verify(final PublicKey pubkey, final AlgorithmIdentifier signAlgo, final byte[] tbs, int tbsOff, int tbsLen,  final byte[] signature) throws PkiException {
		init(pubkey, signAlgo);
		update(tbs, tbsOff,tbsLen);		
		return verify(signature);
	}
	
	/**
	 * Picks the KeyFactory algorithm from the wrapper key class; any other key type gives null,
	 * which init rejects.
	 */
	static String getKeyType(final PublicKey pubkey) {
		if(pubkey instanceof RSAPublicKey)
			return "RSA";
		if(pubkey instanceof DSAPublicKey)
			return "DSA";
		if(pubkey instanceof ECCPublicKey)
			return "EC";
		return null;
	}
	
	static String getSignatureAlgorithmName(final HashMap<String, String> map, final AlgorithmIdentifier signAlgo){
		String oid = signAlgo.getOid();
		
		String algName = map.get(oid);
		if(algName != null)
			return algName;
		
		return getDefaultSignatureAlgorithmName(oid);
	}
	
	/**
	 * Exact string match from signature OID to JCE name, with two OIDs mapping to SM3withSM2; an
	 * unmatched OID comes back unchanged, so for RSASSA-PSS (1.2.840.113549.1.1.10) the name is
	 * the OID itself, which init checks for.
	 */
	private static String getDefaultSignatureAlgorithmName(String oid) {
		if(oid.equals("1.2.840.113549.1.1.5"))		return "SHA1withRSA";
		if(oid.equals("1.2.156.10197.1.501"))		return "SM3withSM2";
		if(oid.equals("1.2.840.113549.1.1.4"))		return "MD5withRSA";
		if(oid.equals("1.2.840.113549.1.1.14"))	return "SHA224withRSA";
		if(oid.equals("1.2.840.113549.1.1.11"))	return "SHA256withRSA";
		if(oid.equals("1.2.840.113549.1.1.12"))	return "SHA384withRSA";
		if(oid.equals("1.2.840.113549.1.1.13"))	return "SHA512withRSA";
		if(oid.equals("1.2.840.113549.1.1.15"))	return "SHA512_224withRSA";
		if(oid.equals("1.2.840.113549.1.1.16"))	return "SHA512_256withRSA";
		if(oid.equals("2.16.840.1.101.3.4.3.13"))	return "SHA3_224withRSA";
		if(oid.equals("2.16.840.1.101.3.4.3.14"))	return "SHA3_256withRSA";
		if(oid.equals("2.16.840.1.101.3.4.3.15"))	return "SHA3_384withRSA";
		if(oid.equals("2.16.840.1.101.3.4.3.16"))	return "SHA3_512withRSA";
		if(oid.equals("1.2.156.10197.1.504")) 	return "SM3withRSA";
		
		
		if(oid.equals("1.2.840.113549.1.1.2"))		return "MD2withRSA";
		
		if(oid.equals("1.2.840.10040.4.3"))		return "SHA1withDSA";
		if(oid.equals("2.16.840.1.101.3.4.3.1"))	return "SHA224withDSA";
		if(oid.equals("2.16.840.1.101.3.4.3.2"))	return "SHA256withDSA";
		
		if(oid.equals("1.2.840.10045.4.1"))		return "SHA1withECDSA";
		if(oid.equals("1.2.840.10045.4.3.1"))		return "SHA224withECDSA";
		if(oid.equals("1.2.840.10045.4.3.2"))		return "SHA256withECDSA";
		if(oid.equals("1.2.840.10045.4.3.3"))		return "SHA384withECDSA";
		if(oid.equals("1.2.840.10045.4.3.4"))		return "SHA512withECDSA";
		if(oid.equals("2.16.840.1.101.3.4.3.9"))	return "SHA3_224withECDSA";
		if(oid.equals("2.16.840.1.101.3.4.3.10"))	return "SHA3_256withECDSA";
		if(oid.equals("2.16.840.1.101.3.4.3.11"))	return "SHA3_384withECDSA";
		if(oid.equals("2.16.840.1.101.3.4.3.12"))	return "SHA3_512withECDSA";
		
		if(oid.equals("1.2.156.10197.1.301.1"))		return "SM3withSM2";
	
		return oid;
	}

	@Override
	public void init(final PublicKey pubkey, final AlgorithmIdentifier signAlgo) throws PkiException {
		// Clears state from any earlier init so a new or failed init never mixes with the old key
		// or algorithm.
		sm2PublicKey = null;
		sm3 = null;
		
		signObj = null;
		
		// The JCE key is rebuilt from the key's DER SubjectPublicKeyInfo.
		X509EncodedKeySpec spec = new X509EncodedKeySpec(pubkey.toSubjectPublicKeyInfo().getASN1Object().encode());
		
		String keyType = getKeyType(pubkey);
		if(keyType == null)
			throw new PkiException("unknown publick key");
		
		String algName = null;
		try {
			algName = getSignatureAlgorithmName(this.map, signAlgo);
			if(algName == null)
				throw new PkiException("unknown signature algorithm " + signAlgo.getOid());
			
			KeyFactory keyFactory = null;
			if(this.keyFactoryProvider != null)
				keyFactory = KeyFactory.getInstance(keyType, this.keyFactoryProvider);
			else
				keyFactory = KeyFactory.getInstance(keyType);
			
			java.security.PublicKey jpk = keyFactory.generatePublic(spec);
			
			PSSParameterSpec pps = null;
			// Only an OID with no alias or table entry gets here; the name is replaced, e.g.
			// SHA256withRSAandMGF1, and the hash, MGF1 hash and salt from the parameters are
			// applied after initVerify.
			if(algName.equals("1.2.840.113549.1.1.10")) {
				final ASN1Object param = signAlgo.getParam();
				pps = toPSSParameterSpec(param);
				algName = toPSSAlgoName(param);
			}
			
			if(this.signatureProvider != null)
				signObj = Signature.getInstance(algName, this.signatureProvider);
			else
				signObj = Signature.getInstance(algName);
			
			signObj.initVerify(jpk);
			
			if(pps != null)
				signObj.setParameter(pps);
		}catch(NoSuchAlgorithmException e) {
			// These three failures fall back to the SM2 path only for SM3withSM2, and other
			// algorithms raise a PkiException; if initVerify failed, signObj is already set, but
			// update and verify test sm2PublicKey first, so the SM2 path takes over.
			if("SM3withSM2".equals(algName)) {
				sm2Init(pubkey);
			}else
				throw new PkiException("NoSuchAlgorithmException: " + e.getMessage(), e);
		}catch(NoSuchProviderException e){
			throw new PkiException("NoSuchProviderException: " + e.getMessage(), e);
		}catch(InvalidKeySpecException e) {
			if("SM3withSM2".equals(algName)) {
				sm2Init(pubkey);
			}else
				throw new PkiException("InvalidKeySpecException: " + e.getMessage(), e);
		}catch(InvalidKeyException e) {
			if("SM3withSM2".equals(algName)) {
				sm2Init(pubkey);
			}else
				throw new PkiException("InvalidKeyException: " + e.getMessage(), e);
		}catch(InvalidAlgorithmParameterException e){
			throw new PkiException("InvalidAlgorithmParameterException: " + e.getMessage(), e);
		}				
	}
	
	/**
	 * Reads the raw point from the subject public key BIT STRING, which must have no unused bits,
	 * parses it on the SM2 curve, and seeds a new SM3 with the key's Z value so later updates hash
	 * Z followed by the message.
	 */
	private void sm2Init(PublicKey pubkey) throws PkiException {
		BitString publicKey =  pubkey.toSubjectPublicKeyInfo().getSubjectPublicKey();
		if(publicKey.getUnusedBits() != 0)
			throw new PkiException("bad sm2 public key");
		
		this.sm2PublicKey = net.belrerix.pki.algorithm.ecc.ECCPublicKey.Parse(Curve.getSM2Curve(), publicKey.getValue());
		if(sm2PublicKey == null)
			throw new PkiException("bad sm2 public key");
		
		this.sm3 = new SM3();
		sm3.update(sm2PublicKey.computeZ());
	}
	
	/**
	 * Converts RSASSA-PSS parameters into a JCE spec; a hash lookup that returns the OID unchanged
	 * is taken as unknown and rejected, and only trailer field 1 is accepted.
	 */
	static PSSParameterSpec toPSSParameterSpec(final ASN1Object obj) throws PkiException {
		if(obj == null)
			throw new PkiException("no pss param");
		
		// The parameter field is ANY, so a decoded one arrives as Unknown and is converted here.
		RSASSAPSSParams param = new RSASSAPSSParams((Sequence) obj.to(RSASSAPSSParams.getASN1Type()));
		
		String hashAlgoName = param.getHashAlgorithm().getOid();
		String javaHashName = JCEHasher.getDefaultHashAlgorithmName(hashAlgoName);
		if(hashAlgoName.equals(javaHashName))
			throw new PkiException("bad pss param,unknown hash algo");
		
		AlgorithmIdentifier mgf1Par = param.getMgf1HashAlgorithm();
		hashAlgoName = mgf1Par.getOid();
		String javaMgf1Name = JCEHasher.getDefaultHashAlgorithmName(hashAlgoName);
		if(hashAlgoName.equals(javaMgf1Name))
			throw new PkiException("bad mgf1 param,unknown hash algo");
		
		int saltLength = param.getSaltLength();
		
		if(param.getTrailerField() != 1)
			throw new PkiException("bad trailerField");
		
		return new PSSParameterSpec(javaHashName,
				"MGF1",
				new MGF1ParameterSpec(javaMgf1Name),
				saltLength,
				1);
	}
	
	/**
	 * Builds the JCE name from the PSS hash OID, e.g. 2.16.840.1.101.3.4.2.1 gives SHA256 and so
	 * SHA256withRSAandMGF1.
	 */
	static String toPSSAlgoName(final ASN1Object obj) throws PkiException {
		if(obj == null)
			throw new PkiException("no pss param");
		
		// The parameter field is ANY, so a decoded one arrives as Unknown and is converted here.
		RSASSAPSSParams param = new RSASSAPSSParams((Sequence) obj.to(RSASSAPSSParams.getASN1Type()));
		
		String hashAlgoName = param.getHashAlgorithm().getOid();
		String javaHashName = getHashAlgorithmName(hashAlgoName);
		if(hashAlgoName.equals(javaHashName))
			throw new PkiException("bad pss param,unknown hash algo");
		
		return javaHashName + "withRSAandMGF1";
	}
	
	/**
	 * An unknown OID is returned unchanged, which callers use as the not-found signal.
	 */
	private static String getHashAlgorithmName(String hashAlgoOid) {
		if(hashAlgoOid.equals("1.3.14.3.2.26"))    		return "SHA1";
		if(hashAlgoOid.equals("1.2.156.10197.1.401")) 	return "SM3";
		if(hashAlgoOid.equals("1.2.840.113549.2.5"))   	return "MD5";
		if(hashAlgoOid.equals("2.16.840.1.101.3.4.2.4"))   return "SHA224";
		if(hashAlgoOid.equals("2.16.840.1.101.3.4.2.1"))   return "SHA256";
		if(hashAlgoOid.equals("2.16.840.1.101.3.4.2.2"))   return "SHA384";
		if(hashAlgoOid.equals("2.16.840.1.101.3.4.2.3"))   return "SHA512";
		
		if(hashAlgoOid.equals("1.2.840.113549.2.2")) return "MD2";
		
		if(hashAlgoOid.equals("2.16.840.1.101.3.4.2.5")) return "SHA512-224";
		if(hashAlgoOid.equals("2.16.840.1.101.3.4.2.6")) return "SHA512-256";
		if(hashAlgoOid.equals("2.16.840.1.101.3.4.2.7")) return "SHA3-224";
		if(hashAlgoOid.equals("2.16.840.1.101.3.4.2.8")) return "SHA3-256";
		if(hashAlgoOid.equals("2.16.840.1.101.3.4.2.9")) return "SHA3-384";
		if(hashAlgoOid.equals("2.16.840.1.101.3.4.2.10")) return "SHA3-512";
		
		return hashAlgoOid;
	}

	@Override
	public void update(byte[] tbs,int off,int len) throws PkiException {
		// SM2 path: the data goes into the SM3 state that init already seeded with Z.
		if(sm2PublicKey != null){
			sm3.update(tbs,off,len);
			return;
		}
		
		if(signObj == null)
			throw new PkiException("init first");
		
		try {
			signObj.update(tbs,off,len);
		}catch(SignatureException e){
			throw new PkiException("SignatureException: " + e.getMessage());
		}
	}

	@Override
	public boolean verify(byte[] signature) throws PkiException {
		if(sm2PublicKey != null){
			// On the SM2 path a signature that does not parse counts as a failed check rather than
			// an error; otherwise the key checks the finished SM3 digest.
			ECCSignature sig = ECCSignature.parse(signature);
			if(sig == null)
				return false;
			return sm2PublicKey.SM2VerifyHash(sm3.doFinal(),sig);
		}
		
		// Reached only before any successful init, or after an init that threw before creating the
		// Signature.
		if(signObj == null)
			throw new PkiException("init first");
		
		try {
			return signObj.verify(signature);
		}catch(SignatureException e){
			throw new PkiException("SignatureException: " + e.getMessage());
		}	
	}
}
