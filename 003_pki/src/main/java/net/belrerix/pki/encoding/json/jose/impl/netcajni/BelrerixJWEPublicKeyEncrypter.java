/*
 * Encrypts a JWE content key with a recipient public key through the software pseudo device. The
 * name-based encrypt sends RSA-OAEP and RSA-OAEP-256 to oaepParamEncrypt with fixed parameters. It
 * maps RSA1_5 and SM2_3 to an OID, which the OID-based encrypt turns back into a device algorithm
 * id. Each call imports the key afresh and frees it, while the device lives until free.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RSAOAEPParam;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.PublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWEPublicKeyEncrypter;

public class BelrerixJWEPublicKeyEncrypter implements PublicKeyEncrypter,Freeable,IJWEPublicKeyEncrypter {
	/**
	 * Fetched at construction; a null result makes the constructor throw.
	 */
	private Device device = Device.getPseudoDevice();
	
	public BelrerixJWEPublicKeyEncrypter() throws PkiException{
		if(device==null)throw new PkiException("get software device fail");
	}

	@Override
	public byte[] encrypt(PublicKey pubkey, AlgorithmIdentifier algo, byte[] data, int offset, int length)
			throws PkiException {
		String encAlgoOid = algo.getOid();
		// Translating first means an unsupported OID fails before any key import.
		int algoId = getBelrerixPublicKeyAlgorithm(encAlgoOid);
		if(algoId<0)
			throw new PkiException("unknown public key encrypt algorithm " + encAlgoOid);
		net.belrerix.pki.PublicKey belrerixPublicKey = null;
		try{	
			// The key reaches the device through its DER SubjectPublicKeyInfo encoding, and the
			// finally block releases it whether encryption returns or throws.
			belrerixPublicKey = device.importSubjectPublicKeyInfo(pubkey.toSubjectPublicKeyInfo().getASN1Object().encode());
			if(belrerixPublicKey==null){
				throw new PkiException("importSubjectPublicKeyInfo fail");
			}
			byte[] cipher = belrerixPublicKey.encrypt(algoId, data, offset, length);
			// SM2 ciphertext needs re-encoding
			if(algoId!=64){
				return cipher;
			}else{
				return Util.encodeSM2Cipher(cipher);
			}
		}finally{
			if(belrerixPublicKey!=null){
				belrerixPublicKey.free();
			}
		}	
	}
    
    /**
     * Returns 16 for the OID that RSA1_5 maps to, 64 for the one SM2_3 maps to, and -1 for any
     * other, compared exactly.
     */
    static int getBelrerixPublicKeyAlgorithm(String oid){
    	if(oid.equals("1.2.840.113549.1.1.1")){
    		return 16;
    	}else if(oid.equals("1.2.156.10197.1.301.3")){
    		return 64;
    	}else{
    		return -1;
    	}
    }
    
    @Override
	public void free(){
		// Both encrypt paths use this device, so calls to them must come before free.
		this.device.free();
	}

	/**
	 * Same import, encrypt and free sequence as encrypt, but with caller-chosen OAEP parameters in
	 * place of an algorithm id.
	 */
	public byte[] oaepParamEncrypt(PublicKey pubkey, RSAOAEPParam oaepParam, byte[] data, int offset, int length)
			throws PkiException {
		net.belrerix.pki.PublicKey belrerixPublicKey = null;
		try{	
			belrerixPublicKey = device.importSubjectPublicKeyInfo(pubkey.toSubjectPublicKeyInfo().getASN1Object().encode());
			if(belrerixPublicKey==null){
				throw new PkiException("importSubjectPublicKeyInfo fail");
			}
			byte[] cipher = belrerixPublicKey.rsaOaepEncrypt(oaepParam, data, offset, length);
			return cipher;
		}finally{
			if(belrerixPublicKey!=null){
				belrerixPublicKey.free();
			}
		}
	}

	@Override
	public byte[] encrypt(SubjectPublicKeyInfo pubkey, String algoName, byte[] data, int offset, int length)
			throws PkiException {
		// Names match exactly and case-sensitively. Both OAEP variants use an empty label, with
		// hash id 8192 and the MGF constant named for SHA-1, or 16384 and the one named for
		// SHA-256.
		if(algoName.equals("RSA-OAEP")){
			int BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA1 = 1;
			byte[] emptyLabel = new byte[0]; 
			RSAOAEPParam param = new RSAOAEPParam(8192,BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA1,emptyLabel);
			return oaepParamEncrypt(pubkey.getPublicKey(), param, data, offset, length);
		}else if(algoName.equals("RSA-OAEP-256")){
			byte[] emptyLabel = new byte[0]; 
			int BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA256 = 3;
			RSAOAEPParam param = new RSAOAEPParam(16384, BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA256, emptyLabel);
			return oaepParamEncrypt(pubkey.getPublicKey(), param, data, offset, length);
			
		}
		
		AlgorithmIdentifier algo=null;
		
		if(algoName.equals("RSA1_5")){
			algo = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.1.1");
		}else if(algoName.equals("SM2_3")){
			algo = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.156.10197.1.301.3");
		}else{
			throw new PkiException("no support PublicKeyEncrypt algo" + algoName);
		}
		// For example, SM2_3 yields the OID mapped to 64, so the result comes back through
		// Util.encodeSM2Cipher.
		return encrypt(pubkey.getPublicKey(),algo,data,offset,length);
	}
}
