/*
 * Verifies a JWS signature against a public key given as SubjectPublicKeyInfo. The name selects
 * either RSA-PSS parameters or an algorithm id from BelrerixJWSSigner.getAlgo. EC signatures
 * arrive in raw form and are converted back to DER before the library checks them. Each call opens
 * its own pseudo device and imports the key into it, freeing both, plus the Signature object,
 * before returning.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Device;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.RSAPSSParam;
import net.belrerix.pki.Signature;
import net.belrerix.pki.encoding.asn1.pki.ECDSASigValue;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWSVerify;

public class BelrerixJWSVerifier implements IJWSVerify {

	@Override
	public boolean verifySignature(SubjectPublicKeyInfo publicKey, String signAlgoName, byte[] tbs, byte[] signature) throws PkiException{
		int hashAlgo=0;
    	int mgfAlgo=0;
    	int saltLen=0;
    	boolean usePSSAlgo=false;
		boolean useECDSA=false;
		// These PSS parameters must match BelrerixJWSSigner, or signatures made there will not
		// verify.
		if(signAlgoName.equals("PS256")){
	    	usePSSAlgo = true;
	    	int BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA256 = 3;
	    	hashAlgo = 16384;
	    	mgfAlgo = BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA256;
	    	saltLen = 32;
	    }else if(signAlgoName.equals("PS384")){
	    	usePSSAlgo = true;
	    	int BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA384 = 4;
	    	hashAlgo = 20480;
	    	mgfAlgo = BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA384;
	    	saltLen = 48;
	    }else if(signAlgoName.equals("PS512")){
	    	usePSSAlgo = true;
	    	int BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA512 = 5;
	    	hashAlgo = 24576;
	    	mgfAlgo = BELRERIX_PKI_MGF_ALGORITHM_PKCS1_MGF1SHA512;
	    	saltLen = 64;
	    }else if(signAlgoName.equals("ES256") || signAlgoName.equals("SM2_1")){
			useECDSA = true;
		}else if(signAlgoName.equals("ES384")){
			useECDSA = true;
		}else if(signAlgoName.equals("ES512")){
			useECDSA = true;
		}
		PublicKey belrerixPublicKey = null;
		// A fresh device per call, so the verifier keeps no state between calls.
		Device device = Device.getPseudoDevice();
		if(device==null)throw new PkiException("get software device fail");
		belrerixPublicKey = device.importSubjectPublicKeyInfo(publicKey.getASN1Object().encode());
		if(belrerixPublicKey==null){
			// The device is released here because the try blocks below, whose finally clauses free
			// it, have not been entered yet.
			device.free();
			throw new PkiException("importSubjectPublicKeyInfo fail");
		}
		if(usePSSAlgo){
			Signature signObj = null;
			try{
				signObj = new  Signature(new RSAPSSParam(hashAlgo, mgfAlgo, saltLen),belrerixPublicKey);
				signObj.update(tbs);			
				// In this branch a PkiException from the library propagates to the caller.
				return signObj.verify(signature);
			}finally{
				device.free();
				belrerixPublicKey.free();
				if(signObj!=null){
					signObj.free();
				}
			}
		}else{
			Signature signObj = null;
			try{
				int algo = BelrerixJWSSigner.getAlgo(signAlgoName);
				// This throw lands in the catch below, so an unknown name yields false rather than
				// an exception.
				if(algo<0)
					throw new PkiException("unknown signature algorithm " + signAlgoName);
				// convert the raw r||s form back to DER for verification
				if(useECDSA){
					ECDSASigValue ecdsaSignObj = ECDSASigValue.decodeNonASN1(signature);
					signature = ecdsaSignObj.getASN1Object().encode();
				}
				signObj = new  Signature(algo,belrerixPublicKey);
				signObj.update(tbs);			
				return signObj.verify(signature);
			}catch(PkiException e){
				return false;
			}finally{
				device.free();
				belrerixPublicKey.free();
				if(signObj!=null){
					signObj.free();
				}
			}
		}
	}
	
}
