/*
 * Signs JWS input with a private key pair, choosing between an RSA-PSS parameter set and a plain
 * algorithm id by JWS name. PS names build RSA-PSS parameters inside sign. Other names go through
 * getAlgo, which BelrerixJWSVerifier also uses, and EC results are converted from DER to the raw
 * fixed-length form. The instance holds its own duplicate of the key pair until free.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RSAPSSParam;
import net.belrerix.pki.Signature;
import net.belrerix.pki.encoding.asn1.pki.ECDSASigValue;
import net.belrerix.pki.encoding.json.jose.IJWSSign;

public class BelrerixJWSSigner implements IJWSSign,Freeable {
	private KeyPair keypair;
	
	public  BelrerixJWSSigner(KeyPair keypair) throws PkiException{
		// Duplicating leaves the caller free to release its own key pair; this copy is released in
		// free.
		this.keypair = keypair.dup();
		if(this.keypair==null){
			throw new PkiException("keypair dup fail");
		}
	}
	
	/**
	 * Shared with BelrerixJWSVerifier; PS names are not listed here and return -1, because sign and
	 * verify handle them separately.
	 */
	static int getAlgo(String algoName){
		if(algoName.equals("RS256")){
			return 4;
		}else if(algoName.equals("RS384")){
			return 5;
		}else if(algoName.equals("RS512")){
			return 6;
		}else if(algoName.equals("ES256")){
			return 18;
		}else if(algoName.equals("ES384")){
			return 19;
		}else if(algoName.equals("ES512")){
			return 20;
		}else if(algoName.equals("SM2_1")){
			return 25;
		}
		return -1;
	}
	
	@Override
	public byte[] sign(String signAlgoName, byte[] tbs, int offset, int length) throws PkiException {
		int hashAlgo=0;
    	int mgfAlgo=0;
    	int saltLen=0;
    	boolean usePSSAlgo=false;
		boolean useECDSA=false;
		int bits = 0;
		// Each PS name sets a hash id, the MGF constant named for the same hash, and a salt length
		// equal to that hash's output size: 32, 48 or 64 bytes.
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
			bits = 256;
		}else if(signAlgoName.equals("ES384")){
			useECDSA = true;
			bits = 384;
		}else if(signAlgoName.equals("ES512")){
			useECDSA = true;
			// ES512 passes 521, not 512, the size of the curve it uses.
			bits = 521;
		}

		if(usePSSAlgo){

			Signature signObj = null;
			try{
				signObj = new  Signature(new RSAPSSParam(hashAlgo, mgfAlgo, saltLen),this.keypair);
				signObj.update(tbs, offset, length);
				return signObj.sign();
			}finally{
				if(signObj!=null){
					signObj.free();
				}
			}
		}else{
			// Any name not matched above, including an unknown one, reaches getAlgo and fails here
			// with -1.
			int algo = getAlgo(signAlgoName);
			if(algo<0)
				throw new PkiException("unknown signature algorithm " + signAlgoName);
			Signature  signObj = null;
			try{
				signObj = new  Signature(algo,this.keypair);
				signObj.update(tbs, offset, length);
				byte[] sv = signObj.sign();
				// JWS expects the raw r||s form instead of DER
				if(useECDSA){
					ECDSASigValue ecdsaSignObj = ECDSASigValue.decode(sv);
					sv = ecdsaSignObj.encodeNonASN1(bits);
				}
				return sv;
			}finally{
				if(signObj!=null){
					signObj.free();
				}
			}
		}
	}
	@Override
    public void free(){
    	this.keypair.free();
    }
}
