/*
 * Signs data with a duplicated key pair, either in one call or in steps. init picks the algorithm
 * from the OID and creates a Signature, update feeds it bytes, and sign finishes it, then frees it
 * and clears signObj. Each init therefore serves one signature, and update or sign without a prior
 * init throws.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RSAPSSParam;
import net.belrerix.pki.Signature;

public final class BelrerixSigner 
implements Signable,Freeable,MultiStepSignable{
	private KeyPair keypair;
	private Signature signObj = null;
	
	public BelrerixSigner(KeyPair keypair) throws PkiException{
		this.keypair = keypair.dup();
		if(this.keypair == null){
			throw new PkiException("keypair dup fail");
		}
	}
	
	@Override
	public byte[] sign(AlgorithmIdentifier signAlgo,byte[] tobesign,int offset,int len)
	throws PkiException {
		init(signAlgo);
		update(tobesign, offset, len);
		return sign();
	}
	
	@Override
	public void free() {
		if(signObj != null){
			signObj.free();
		}
		keypair.free();
	}

	@Override
	public void init(AlgorithmIdentifier signAlgo) throws PkiException {
		// Re-initialising frees any unfinished Signature before replacing it, so it is not left
		// unreleased.
		if(signObj != null){
			signObj.free();
			signObj = null;
		}
		
		String signAlgoOid = signAlgo.getOid();
		int algo = BelrerixVerifier.getBelrerixSignAlgorithm(signAlgoOid);
		if(algo < 0){
			throw new PkiException("unknown signature algorithm "+signAlgoOid);
		}
		// RSA-PSS needs its parameters decoded from the algorithm identifier
		if(algo == 22){
			RSAPSSParam param = BelrerixVerifier.toRSAPSSParam(signAlgo);
			
			signObj = new Signature(param, keypair);
		}
		else{
			signObj = new Signature(algo,keypair);
		}
	}

	@Override
	public void update(byte[] data, int offset, int len) throws PkiException {
		if(signObj == null){
			throw new PkiException("init first");
		}
		
		signObj.update(data,offset,len);
	}

	@Override
	public byte[] sign() throws PkiException {
		if(signObj == null){
			throw new PkiException("init first");
		}
		byte[] result = signObj.sign();
		
		// Clearing signObj after signing forces a fresh init; a second sign or update without init
		// throws "init first".
		signObj.free();
		signObj = null;
		
		return result;
	}
}
