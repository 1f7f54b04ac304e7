/*
 * Encrypts data under a public key with the algorithm chosen by OID, working through a held
 * Device. encrypt maps the OID to a code, re-encodes the key as SubjectPublicKeyInfo DER and
 * imports it into the device. Code 32 uses OAEP parameters, other codes use plain encrypt, and
 * code 64 output is re-encoded with Util.encodeSM2Cipher. The static helpers are also used by
 * BelrerixPrivateKeyDecrypter, and free releases the held Device.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RSAOAEPParam;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Sequence;

public final class BelrerixPublicKeyEncrypter 
implements PublicKeyEncrypter,Freeable{
	private Device device;
	
	public BelrerixPublicKeyEncrypter() throws PkiException{
		this.device = Device.getPseudoDevice();
		if(this.device == null){
			throw new PkiException("get software device fail");
		}
	}
	
	/**
	 * The instance holds the result of device.dup() rather than the caller's object, and free
	 * releases that held object.
	 */
	public BelrerixPublicKeyEncrypter(Device device) throws PkiException{
		this.device = device.dup();
		if(this.device == null){
			throw new PkiException("device dup fail");
		}
	}
	
	@Override
	public byte[] encrypt(PublicKey pubkey,AlgorithmIdentifier encAlgo,byte[] data,
						  int offset,int length) throws PkiException {
		String encAlgoOid = encAlgo.getOid();
		
		int algo = getBelrerixPublicKeyAlgorithm(encAlgoOid);
		if(algo < 0){
			throw new PkiException("unknown public key encrypt algorithm "+encAlgoOid);
		}
		
		// Declared before try so the finally block can free the imported key on every exit,
		// including the early OAEP return and a failed import check.
		net.belrerix.pki.PublicKey belrerixPublicKey = null;
		try{
    		belrerixPublicKey = device.importSubjectPublicKeyInfo(
    				pubkey.toSubjectPublicKeyInfo().getASN1Object().encode());
    		if(belrerixPublicKey == null){
    			throw new PkiException("importSubjectPublicKeyInfo fail");
    		}
    		
    		if(algo == 32){
    			RSAOAEPParam param;
    			
    			param = toRSAOAEPParam(encAlgo);
    			
    			return belrerixPublicKey.rsaOaepEncrypt(param, data, offset, length);
    		}
    		
    		byte[] rtn = belrerixPublicKey.encrypt(algo,data,offset,length);
    		
    		if(algo == 64){
    			rtn = Util.encodeSM2Cipher(rtn);
    		}
    		
    		return rtn;
		}
		finally{
			if(belrerixPublicKey != null){
				belrerixPublicKey.free();
			}
		}
	}
	
	/**
	 * Package-visible so BelrerixPrivateKeyDecrypter uses the same mapping; unknown OIDs give -1,
	 * which callers test with algo < 0.
	 */
	static int getBelrerixPublicKeyAlgorithm(String encAlgoOid){
		if(encAlgoOid.equals("1.2.840.113549.1.1.1")){
			return 16;
		}
		else if(encAlgoOid.equals("1.2.840.113549.1.1.7")){
			return 32;
		}
		else if(encAlgoOid.equals("1.2.156.10197.1.301.3")){
			return 64;
		}
		else{
			return -1;
		}
	}

	static RSAOAEPParam toRSAOAEPParam(AlgorithmIdentifier encAlgo) throws PkiException{
		if(!encAlgo.hasParam()){
			throw new PkiException("oaep no param");													
		}
		
		// The instanceof check turns a parameter that does not convert to a Sequence into a
		// PkiException instead of a ClassCastException.
		ASN1Object obj = encAlgo.getParam().to(RSAESOAEPParams.getASN1Type());
		if(!(obj instanceof Sequence)){
			throw new PkiException("bad oaep param encode,not sequence");
		}
		RSAESOAEPParams oaepParam = new RSAESOAEPParams((Sequence)obj);

		int hashAlgo = BelrerixHasher.getBelrerixHashAlgorithm(
				oaepParam.getHashAlgorithm().getOid());
		if(hashAlgo < 0){
			throw new PkiException("unknown hash algo");
		}
		
		int mgf1Algo = BelrerixVerifier.getMGF1AlgoFromHashAlgo(
				oaepParam.getMgf1HashAlgorithm().getOid());
		if(mgf1Algo < 0){
			throw new PkiException("unknown mgf1 algo");
		}
		
		byte[] label = oaepParam.getLabel();
		
		return new RSAOAEPParam(hashAlgo, mgf1Algo, label);
	}
	
	@Override
	public void free() {
		device.free();
	}
}
