/*
 * Signs a byte range with the key pair handed in, which is kept as keypair.dup() and released by
 * free. The signature OID is mapped through BelrerixVerifier's table, so signer and verifier
 * accept the same algorithms. Unknown OIDs and RSASSA-PSS are refused before any Signature is
 * built, and each Signature is freed after its call.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;

public final class BelrerixSigner implements Signable, Freeable {

	private KeyPair keypair;
	
	public BelrerixSigner(KeyPair keypair) throws PkiException{
		this.keypair = keypair.dup();
		if(this.keypair == null) {
			throw new PkiException("keypair dup fail");
		}
	}
	
	public byte[] sign(AlgorithmIdentifier signAlgo, byte[] tbs, int offset, int length) throws PkiException {
		String signAlgoOid = signAlgo.getOid();
		int algo = BelrerixVerifier.getBelrerixSignAlgorithm(signAlgoOid);
		if(algo < 0) {
			throw new PkiException("unknown signature algorithm " + signAlgoOid);
		}
		if(algo == 22) { // rsassa-pss
			throw new PkiException("unsupported rsa pss signature algorithm");
		}
        Signature signObj = null;
        try {
        	signObj = new Signature(algo, this.keypair);
    		signObj.update(tbs, offset, length);
    		return signObj.sign();
        }
        finally {
        	if(signObj != null) {
        		signObj.free();
        	}	        	
        }
	}

	public void free() {
		this.keypair.free();
	}

}
