/*
 * Computes message digests for an AlgorithmIdentifier, either in one call through hash or in steps
 * through init, update and digest. The digest name is found by first checking aliases registered
 * in map, then the built-in OID table, and otherwise passing the OID string itself to
 * MessageDigest. When the JCA providers have no SM3, the library's own SM3 class is used instead.
 * The stepwise calls share mdObj, sm3Obj and isSM3, so init must come first, and digest clears the
 * object it used.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;

public final class JCEHasher implements Hashable {
	/**
	 * Provider name passed to MessageDigest.getInstance; null means the default provider search.
	 */
	private String hashProvider = null;
	private MessageDigest mdObj = null;
	/**
	 * Chooses whether update and digest use sm3Obj or mdObj; set by init.
	 */
	private boolean isSM3 = false;
	private SM3 sm3Obj = null;
	/**
	 * OID to digest-name aliases, consulted before the default table; a later put for the same OID
	 * replaces the earlier name.
	 */
	private HashMap<String,String> map = new HashMap<String,String>();


	public JCEHasher(){

	}

	/**
	 * JCEHasher(null)等同于JCEHasher()
	 */
	public JCEHasher(String hashProvider){
		this.hashProvider = hashProvider;
	}

	/**
	 * 设置哈希算法OID的别名
	 */
	public void addHashAlgorithmAlias(String oid,String name){
		map.put(oid,name);
	}

	/**
	 * 设置签名算法OID的别名（其中包含的哈希算法）
	 */
	public void addSignatureAlgorithmAlias(String oid,String name){
		// Writes the same map as addHashAlgorithmAlias, so a signature OID mapped to, say,
		// "SHA-256" lets hash accept that signature algorithm identifier directly.
		map.put(oid,name);
	}

	/**
	 * Makes a new digest object on each call and touches none of the fields used by init, update
	 * and digest.
	 */
	public byte[] hash(AlgorithmIdentifier hashAlgo,byte[] data,int offset,int length) throws PkiException{
		String algo = getHashAlgorithmName(hashAlgo);
		try{
			MessageDigest md;
			if(hashProvider != null){
				md = MessageDigest.getInstance(algo,hashProvider);
			}else{
				md = MessageDigest.getInstance(algo);
			}
			md.update(data,offset,length);
			return md.digest();
		}catch(NoSuchAlgorithmException e){
			// The fallback covers only SM3, e.g. OID "1.2.156.10197.1.401" resolves to "SM3", and
			// if no provider offers it the SM3 class is used; every other missing name is
			// rethrown.
			if("SM3".equals(algo)){
				SM3 sm3 = new SM3();
				sm3.update(data,offset,length);
				return sm3.doFinal();
			}
			throw new PkiException("NoSuchAlgorithmException: " + e.getMessage());
		}catch(NoSuchProviderException e){
			throw new PkiException("NoSuchProviderException: " + e.getMessage());
		}
	}

	//根据AlgorithmIdentifier返回JAVA的名字
	private String getHashAlgorithmName(AlgorithmIdentifier hashAlgo){
		String oid = hashAlgo.getOid();
		String algoName = map.get(oid);
		if(algoName != null){
			return algoName;
		}

		// An unknown OID comes back unchanged, so getInstance("1.2.3") works only if a provider
		// registers that OID as an alias.
		return getDefaultHashAlgorithmName(oid);
	}

	//使用默认映射，返回JAVA的名字
	static String getDefaultHashAlgorithmName(String oid){
		if(oid.equals("1.3.14.3.2.26")){
			return "SHA-1";
		}else if(oid.equals("1.2.156.10197.1.401")){
			return "SM3";
		}else if(oid.equals("1.2.840.113549.2.5")){
			return "MD5";
		}else if(oid.equals("2.16.840.1.101.3.4.2.4")){
			return "SHA-224";
		}else if(oid.equals("2.16.840.1.101.3.4.2.1")){
			return "SHA-256";
		}else if(oid.equals("2.16.840.1.101.3.4.2.2")){
			return "SHA-384";
		}else if(oid.equals("2.16.840.1.101.3.4.2.3")){
			return "SHA-512";
		}else if(oid.equals("1.2.840.113549.2.2")){
			return "MD2";
		}else if(oid.equals("2.16.840.1.101.3.4.2.5")){
			return "SHA-512/224";
		}else if(oid.equals("2.16.840.1.101.3.4.2.6")){
			return "SHA-512/256";
		}else if(oid.equals("2.16.840.1.101.3.4.2.7")){
			return "SHA3-224";
		}else if(oid.equals("2.16.840.1.101.3.4.2.8")){
			return "SHA3-256";
		}else if(oid.equals("2.16.840.1.101.3.4.2.9")){
			return "SHA3-384";
		}else if(oid.equals("2.16.840.1.101.3.4.2.10")){
			return "SHA3-512";
		}
		// Returning the input unchanged is also how JCEPublicKeyEncrypter.toOAEPParameterSpec
		// detects an unknown hash, by comparing the result with the OID.
		return oid;
	}


	/**
	 * Replaces any earlier stepwise state; on success isSM3 is reset to false.
	 */
	public void init(AlgorithmIdentifier hashAlgo) throws PkiException{
		String algo = getHashAlgorithmName(hashAlgo);
		try{
			if(hashProvider != null){
				mdObj = MessageDigest.getInstance(algo,hashProvider);
			}else{
				mdObj = MessageDigest.getInstance(algo);
			}
			isSM3 = false;
		}catch(NoSuchAlgorithmException e){
			if("SM3".equals(algo)){
				isSM3 = true;
				sm3Obj = new SM3();
				return;
			}
			throw new PkiException("NoSuchAlgorithmException: " + e.getMessage());
		}catch(NoSuchProviderException e){
			throw new PkiException("NoSuchProviderException: " + e.getMessage());
		}
	}

	public void update(byte[] data,int offset,int length) throws PkiException{
		if(mdObj == null && sm3Obj== null){
			throw new PkiException("call init first");
		}

		if(isSM3){
			sm3Obj.update(data,offset,length);
		}else{
			mdObj.update(data,offset,length);
		}
	}

	public byte[] digest() throws PkiException{
		byte[] data;
		if(mdObj == null && sm3Obj== null){
			throw new PkiException("call init first");
		}

		if(isSM3){
			data = sm3Obj.doFinal();
			// Nulling the used object ends the round; a new digest needs another init.
			sm3Obj = null;
		}else{
			data = mdObj.digest();
			mdObj = null;
		}
		return data;
	}
}
