package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;

/**
 * Verifies signatures with a public key imported into a device; the no-arg form uses the pseudo
 * device, the other a duplicate of the given one.
 */
public final class BelrerixVerifier implements Verifible, Freeable {

	private Device device;
	
	public BelrerixVerifier() throws PkiException {
		this.device = Device.getPseudoDevice();
		if(this.device == null) {
			throw new PkiException("get software device fail");
		}
	}

	public BelrerixVerifier(Device device) throws PkiException {
		this.device = device.dup();
		if(this.device == null) {
			throw new PkiException("device dup fail");
		}
	}

	public boolean verify(
		PublicKey pubkey, 
		AlgorithmIdentifier signAlgo, 
		byte[] tbs, 
		int offset, 
		int length, 
		byte[] signature) throws PkiException {
		String signAlgoOid = signAlgo.getOid();
		int algo = getBelrerixSignAlgorithm(signAlgoOid);
		if(algo < 0) {
			throw new PkiException("unknown signature algorithm " + signAlgoOid);
		}
		// PSS is recognised by getBelrerixSignAlgorithm but refused here, as in BelrerixSigner.
		if(algo == 22) { // rsassa-pss
			throw new PkiException("unsupported rsa pss signature algorithm");
		}
        Signature sign = null;
        net.belrerix.pki.PublicKey belrerixPublicKey = null;
        try {
        	// The public key goes to the device as DER SubjectPublicKeyInfo; a null import is
        	// turned into an exception.
        	byte[] spki = pubkey.toSubjectPublicKeyInfo().getASN1Object().encode();
        	belrerixPublicKey = this.device.importSubjectPublicKeyInfo(spki);
        	if(belrerixPublicKey==null) {
        		throw new PkiException("importSubjectPublicKeyInfo fail");
        	}
        	sign = new Signature(algo, belrerixPublicKey);
    		return verifySignature(sign, tbs, offset, length, signature);
        }
        finally {
        	// The signature object is built on belrerixPublicKey, so it is freed first; both are
        	// freed even when verification throws.
        	if(sign != null) {
        		sign.free();
        	}
        	if(belrerixPublicKey != null) {
        		belrerixPublicKey.free();
        	}	        	
        }
	}
	
	/**
	 * Maps a signature OID to a device id, or -1 when unknown. Several OIDs share an id: both SM2
	 * OIDs give 25, and the two ECDSA-with-SHA-256 OIDs give 18. BelrerixSigner uses the same table.
	 */
	static int getBelrerixSignAlgorithm(String oid) {
        if(oid.equals("1.2.840.113549.1.1.5")) { // rsa with sha-1
			return 2;
		}
		else if(oid.equals("1.2.156.10197.1.501")) { // sm2 with sm3
			return 25;
		}
		else if(oid.equals("1.2.840.113549.1.1.4")) { // rsa with md5
			return 1;
		}
		else if(oid.equals("1.2.840.113549.1.1.14")) { // rsa with sha-224
			return 3;
		}
		else if(oid.equals("1.2.840.113549.1.1.11")) { // rsa with sha-256
			return 4;
		}
		else if(oid.equals("1.2.840.113549.1.1.12")) { // rsa with sha-384
			return 5;
		}
		else if(oid.equals("1.2.840.113549.1.1.13")) { // rsa with sha-512
			return 6;
		}
		else if(oid.equals("1.2.156.10197.1.504")) { // rsa with sm3
			return 31;
		}
		else if(oid.equals("1.2.840.113549.1.1.15")) { // rsa with sha-512/224
			return 34;
		}
		else if(oid.equals("1.2.840.113549.1.1.16")) { // rsa with sha-512/256
			return 35;
		}
		else if(oid.equals("1.2.840.113549.1.1.10")) { 
			// rsassa-pss
			return 22;
		}	
		else if(oid.equals("1.2.840.10040.4.3")) { // dsa with sha-1
			return 13;
		}
		else if(oid.equals("2.16.840.1.101.3.4.3.1")) { // dsa with sha-224
			return 14;
		}
		else if(oid.equals("2.16.840.1.101.3.4.3.2")) { // dsa with sha-256
			return 15;
		}
		else if(oid.equals("1.2.840.10045.4.1")) { // ecdsa with sha-1
			return 16;
		}
		else if(oid.equals("1.2.840.10045.4.3.1")) { // ecdsa with sha-224
			return 17;
		}
		else if(oid.equals("1.2.840.10045.4.3.2")||
				oid.equals("1.2.156.11235.1.1.1")) { // ecdsa with sha-256
			return 18;
		}
		else if(oid.equals("1.2.840.10045.4.3.3")) { // ecdsa with sha-384
			return 19;
		}
		else if(oid.equals("1.2.840.10045.4.3.4")) { // ecdsa with sha-512
            return 20;
        }
		else if(oid.equals("1.2.156.10197.1.301.1")) { // sm2 sign
			return 25;
		}
		else if(oid.equals("2.16.840.1.101.3.4.3.13")) { // rsa with sha3-224
			return 36;
		}
		else if(oid.equals("2.16.840.1.101.3.4.3.14")) { // rsa with sha3-256
			return 37;
		}
		else if(oid.equals("2.16.840.1.101.3.4.3.15")) { // rsa with sha3-384
			return 38;
		}
		else if(oid.equals("2.16.840.1.101.3.4.3.16")) { // rsa with sha3-512
			return 39;
		}
		else if(oid.equals("2.16.840.1.101.3.4.3.9")) { // ecdsa with sha3-224
			return 40;
		}
		else if(oid.equals("2.16.840.1.101.3.4.3.10")) { // ecdsa with sha3-256
			return 41;
		}
		else if(oid.equals("2.16.840.1.101.3.4.3.11")) { // ecdsa with sha3-384
			return 42;
		}
		else if(oid.equals("2.16.840.1.101.3.4.3.12")) { // ecdsa with sha3-512
			return 43;
		}
		else {
			return -1;
		}
	}

	private boolean verifySignature(Signature sign, byte[] tbs, int offset, int length, byte[] signature) throws PkiException {
	    sign.update(tbs, offset, length);
		return sign.verify(signature);
	}

	public void free() {
		this.device.free();
	}

}
