/*
 * Encrypts a byte range under a public key. It encodes the key as SubjectPublicKeyInfo, imports it
 * into a device, and calls encrypt with the id that getBelrerixPublicKeyAlgorithm gives for the
 * algorithm OID. The no-argument constructor uses the pseudo device and the other keeps
 * device.dup(); free releases whichever is held. The imported key lives for one call only and is
 * freed in the finally block.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

public final class BelrerixPublicKeyEncrypter implements PublicKeyEncrypter, Freeable {

	private Device device;
	
	public BelrerixPublicKeyEncrypter() throws PkiException {
		this.device = Device.getPseudoDevice();
		if(this.device == null) {
			throw new PkiException("get software device fail");
		}
	}

	public BelrerixPublicKeyEncrypter(Device device) throws PkiException {
		this.device = device.dup();
		if(this.device == null) {
			throw new PkiException("device dup fail");
		}
	}
	
	public byte[] encrypt(
		PublicKey pubkey, 
		AlgorithmIdentifier algo, 
		byte[] data, 
		int offset, 
		int length) throws PkiException {
		String encAlgoOid = algo.getOid();
		int algoId = getBelrerixPublicKeyAlgorithm(encAlgoOid);
		if(algoId<0) {
			throw new PkiException("unknown public key encrypt algorithm " + encAlgoOid);
		}
		// Encoding happens before the try, so a failure here leaves no imported key to free.
		byte[] spki = pubkey.toSubjectPublicKeyInfo().getASN1Object().encode();
        net.belrerix.pki.PublicKey belrerixPublicKey = null;
        try {
        	belrerixPublicKey = this.device.importSubjectPublicKeyInfo(spki);
        	if(belrerixPublicKey==null) {
        		throw new PkiException("importSubjectPublicKeyInfo fail");
        	}

        	byte[] cipher = belrerixPublicKey.encrypt(algoId, data, offset, length);
            // SM2 output from the device is re-encoded here; BelrerixPrivateKeyDecrypter decodes it
            // back before decrypting.
            if ( algoId != 64)
            	return cipher;
        	else
                return Util.encodeSM2Cipher(cipher);
 
        }
        finally {
        	// Runs on success and on any exception; when the import returned null there is nothing
        	// to free.
        	if(belrerixPublicKey != null) {
        		belrerixPublicKey.free();
        	}	        	
        }
	}

	
	/**
	 * Shared with BelrerixPrivateKeyDecrypter; -1 means unsupported, and both callers throw on it.
	 */
	static int getBelrerixPublicKeyAlgorithm(String oid) {
		// For example "1.2.156.10197.1.301.3" gives 64, which sends both encrypt and the decrypter
		// through their SM2 encode and decode steps.
		if(oid.equals("1.2.840.113549.1.1.1")) { //rsaEncryption
	        return 16;
		}
		else if(oid.equals("1.2.156.10197.1.301.3")) { //sm2encryption
			return 64;
		}
		else {
			return -1;
		}
	}


	public void free() {
		this.device.free();
	}

}
