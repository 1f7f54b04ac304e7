/*
 * Generates elliptic-curve key pairs for the JCA KeyPairGenerator API through the pseudo device
 * obtained at construction. An initialize call chooses a curve number, either from a bit size or
 * from a curve name, OID or ECParameterSpec. generateKeyPair passes that number to the device and
 * wraps the resulting pair as ECPublicKey and ECPrivateKey. The number starts at -1, so calling
 * generateKeyPair before a successful initialize hands -1 to the device.
 */
package net.belrerix.pki.jce;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import net.belrerix.pki.Device;
import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.PublicKey;

public final class ECKeyPairGenerator extends KeyPairGeneratorSpi {

	/**
	 * A failed initialize still writes -1 here before throwing, so it wipes out an earlier valid
	 * choice.
	 */
	private int curveNo = -1;
	
	private final Device device;
	
	private final Logger logger = LoggerFactory.getLogger(ECKeyPairGenerator.class);
	
	public ECKeyPairGenerator(){
		
		device = Device.getPseudoDevice();
		
		logger.debug("new ECKeyPairGenerator()");
	}

	
	@Override
	public void initialize(int keysize, SecureRandom random) {
		
		logger.debug("initialize(int keysize, SecureRandom random),keysize={},random={}",keysize,random);

		curveNo = getCurveNo(keysize);
		if(curveNo < 0){
			throw new InvalidParameterException("unsupport curve size");
		}
	}


	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		
		logger.debug("initialize(AlgorithmParameterSpec params, SecureRandom random),params={},random={}",params,random);

		String curveName;
		
		
		if(params instanceof ECGenParameterSpec){
			ECGenParameterSpec ecGenSpec = (ECGenParameterSpec)params;
			curveName = ecGenSpec.getName();
		}else if(params instanceof ECParameterSpec){
			ECParameterSpec ecSepc = (ECParameterSpec)params;
			// The explicit spec is turned into an OID by NamedCurve; an unknown spec gives null,
			// which getCurveNo maps to -1.
			curveName = NamedCurve.getOid(ecSepc);
		}else{
			throw new InvalidAlgorithmParameterException("bad param,neither ECGenParameterSpec or ECParameterSpec");
		}

		curveNo = getCurveNo(curveName);
		
		logger.debug("curveName={},curveNo={}",curveName,curveNo);
		
		if(curveNo < 0){
			throw new InvalidAlgorithmParameterException("unsupport curve");
		}	
	}
	
	
	
	/**
	 * Only the five sizes listed are accepted; for example, 256 gives 3 and 255 gives -1. Curves
	 * that are reachable only by name or OID cannot be chosen by size.
	 */
	private int getCurveNo(int keysize){
	
		/* P-192 */
		if(keysize == 192){
			return 1;
		/* P-224 */
		}else if(keysize == 224){
			return 2;
		/* P-256 */
		}else if(keysize ==256){
			return 3;
		/* P-384 */
		}else if(keysize == 384){
			return 4;
		/* P-521 */
		}else if(keysize == 521){
			return 5;
		}
		
		return -1;
	}
	
	
	/**
	 * Dotted OIDs must match exactly; names match ignoring case. The five NIST curves get the same
	 * numbers as in the size overload. WAPI is matched by name only, and the six entries after it
	 * by dotted OID only. Null or unknown input gives -1.
	 */
	private int getCurveNo(String oid){
		
		if(oid == null){
			return -1;
		}
		
		if(oid.equals("1.2.840.10045.3.1.1") 
		|| oid.equalsIgnoreCase("P-192")
		|| oid.equalsIgnoreCase("NIST P-192") 
		|| oid.equalsIgnoreCase("secp192r1")){
			return 1;
		}else if(oid.equals("1.3.132.0.33") 
				|| oid.equalsIgnoreCase("P-224")
				|| oid.equalsIgnoreCase("NIST P-224")
				|| oid.equalsIgnoreCase("secp224r1")){
			return 2;		
		}else if(oid.equals("1.2.840.10045.3.1.7") 
				|| oid.equalsIgnoreCase("P-256")
				|| oid.equalsIgnoreCase("NIST P-256")
				|| oid.equalsIgnoreCase("secp256r1")){
			return 3;
		}else if(oid.equals("1.3.132.0.34") 
				|| oid.equalsIgnoreCase("P-384")
				|| oid.equalsIgnoreCase("NIST P-384")
				|| oid.equalsIgnoreCase("secp384r1")){
			return 4;
		}else if(oid.equals("1.3.132.0.35") 
				|| oid.equalsIgnoreCase("P-521")
				|| oid.equalsIgnoreCase("NIST P-521")
				|| oid.equalsIgnoreCase("secp521r1")){
			return 5;
		}else if(oid.equals("1.2.156.10197.1.301")  
				|| oid.equalsIgnoreCase("SM2")){
			return 7;
		}else if(oid.equalsIgnoreCase("WAPI")){
			return 6;
		}else if(oid.equals("1.3.36.3.3.2.8.1.1.3")){
			return 8;
		}else if(oid.equals("1.3.36.3.3.2.8.1.1.5")){
			return 9;
		}else if(oid.equals("1.3.36.3.3.2.8.1.1.7")){
			return 10;
		}else if(oid.equals("1.3.36.3.3.2.8.1.1.11")){
			return 12;
		}else if(oid.equals("1.3.36.3.3.2.8.1.1.13")){
			return 13;
		}else if(oid.equals("1.2.250.1.223.101.256.1")){
			return 14;
		}
		
		return -1;
	}


	@Override
	public KeyPair generateKeyPair() {
		
		logger.debug("generateKeyPair()");
		

		net.belrerix.pki.KeyPair belrerixKeypair = null;
		PublicKey belrerixPublicKey = null;
		
		try{
			// A null key pair from the device is passed straight on as a null result.
			belrerixKeypair = device.generateTempECCKeyPair(curveNo);
			if(belrerixKeypair == null){
				return null;
			}
			
			belrerixPublicKey = belrerixKeypair.getPublicKey();
			ECPublicKey ecPublicKey = new ECPublicKey(belrerixPublicKey);
			/* -1: key usage not specified */
			ECPrivateKey ecPrivateKey = new ECPrivateKey(belrerixKeypair,-1);

			return new KeyPair(ecPublicKey,ecPrivateKey);
		}catch(Exception e){
			// On any exception the device key pair is freed and null is returned instead of an
			// error.
			if(belrerixKeypair != null){
				belrerixKeypair.free();
			}

			return null;
		}finally{
			
			// The public key object fetched from the device pair is freed on every path that
			// reached the fetch.
			if(belrerixPublicKey != null){
				belrerixPublicKey.free();
			}

		}
	}
}
