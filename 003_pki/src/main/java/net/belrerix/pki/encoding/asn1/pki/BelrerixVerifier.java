/*
 * Verifies a signature by mapping the signature algorithm OID to an integer code, importing the
 * public key's encoded SubjectPublicKeyInfo into a device and driving a Signature object built
 * from both. Calls run init, then any number of update calls, then verify(signature). That verify
 * frees the Signature, so the next check needs another init. The one-shot verify runs the three
 * steps in that order. free releases any pending Signature and the device held by this verifier.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RSAPSSParam;
import net.belrerix.pki.Signature;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Sequence;

public final class BelrerixVerifier implements Verifible , Freeable, MultiStepVerifible {
	/**
	 * Device the verifier holds, the pseudo device or the result of dup(); free() releases it.
	 */
	private Device device;
	/**
	 * Set by init and cleared by verify(signature), so null means no verification is in progress.
	 */
	private Signature signObj;
	
	
	public BelrerixVerifier() throws PkiException {
		signObj = null;
		device = Device.getPseudoDevice();
		if(device == null) {
			throw new PkiException("get software device fail");
		}
	}
	
	/**
	 * Keeps the object returned by device.dup() rather than the caller's device, and only that
	 * object is freed by free().
	 */
	public BelrerixVerifier(Device device) throws PkiException {
		signObj = null;
		this.device = device.dup();
		if(this.device == null) {
			throw new PkiException("device dup fail");
		}
	}
	
	@Override
	public boolean verify(PublicKey pubkey,AlgorithmIdentifier signAlgo,byte[] tbs, int offset, int length, byte[] signature) throws PkiException {
		init(pubkey,signAlgo);
		update(tbs,offset,length);
		return verify(signature);
	}
	
	/**
	 * Returns the code for an OID or -1 when it is unknown. Some codes have two OIDs: both
	 * 1.2.156.10197.1.501 and 1.2.156.10197.1.301.1 give 25, and both 1.2.840.10045.4.3.2 and
	 * 1.2.156.11235.1.1.1 give 18.
	 */
	static int getBelrerixSignAlgorithm(String oid) {
		
		if(oid.equals("1.2.840.113549.1.1.5"))return 2;
		if(oid.equals("1.2.156.10197.1.501"))return 25;
		if(oid.equals("1.2.840.113549.1.1.4"))return 1;
		if(oid.equals("1.2.840.113549.1.1.14"))return 3;
		if(oid.equals("1.2.840.113549.1.1.11"))return 4;
		if(oid.equals("1.2.840.113549.1.1.12"))return 5;
		if(oid.equals("1.2.840.113549.1.1.13"))return 6;
		if(oid.equals("1.2.156.10197.1.504"))return 31;
		if(oid.equals("1.2.840.113549.1.1.15"))return 34;
		if(oid.equals("1.2.840.113549.1.1.16"))return 35;
		if(oid.equals("1.2.840.113549.1.1.10"))return 22;
		if(oid.equals("1.2.840.10040.4.3"))return 13;
		if(oid.equals("2.16.840.1.101.3.4.3.1"))return 14;
		if(oid.equals("2.16.840.1.101.3.4.3.2"))return 15;
		if(oid.equals("1.2.840.10045.4.1"))return 16;
		if(oid.equals("1.2.840.10045.4.3.1"))return 17;
		if(oid.equals("1.2.840.10045.4.3.2"))return 18;
		if(oid.equals("1.2.156.11235.1.1.1"))return 18;
		if(oid.equals("1.2.840.10045.4.3.3"))return 19;
		if(oid.equals("1.2.840.10045.4.3.4"))return 20;
		
		if(oid.equals("1.2.156.10197.1.301.1"))return 25;
		
		if(oid.equals("2.16.840.1.101.3.4.3.13"))return 36;
		if(oid.equals("2.16.840.1.101.3.4.3.14"))return 37;
		if(oid.equals("2.16.840.1.101.3.4.3.15"))return 38;
		if(oid.equals("2.16.840.1.101.3.4.3.16"))return 39;
		if(oid.equals("2.16.840.1.101.3.4.3.9"))return 40;
		if(oid.equals("2.16.840.1.101.3.4.3.10"))return 41;
		if(oid.equals("2.16.840.1.101.3.4.3.11"))return 42;
		if(oid.equals("2.16.840.1.101.3.4.3.12"))return 43;
		
		return -1;
	}
	
	@Override
	public void free() {
		if(signObj != null) {
			signObj.free();
		}
		
		// The device is freed unconditionally, so the verifier must not be used after free().
		device.free();
	}
	
	@Override
	public void init(PublicKey pubkey, AlgorithmIdentifier signAlgo) throws PkiException {
		// A repeated init discards any unfinished verification before starting a new one.
		if(signObj != null) {
			signObj.free();
			signObj = null;
		}
		
		String signAlgoOid = signAlgo.getOid();
		int algo = getBelrerixSignAlgorithm(signAlgoOid);
		// The OID is checked before the key is imported, so an unknown algorithm fails without
		// touching the device.
		if(algo < 0) {
			throw new PkiException("unknown signature algorithm "+signAlgoOid);
		}
		
		net.belrerix.pki.PublicKey belrerixPublicKey = null;
		
		try {
			// The key is re-encoded to DER SubjectPublicKeyInfo bytes because the device imports
			// keys only in that form.
			byte[] spki = pubkey.toSubjectPublicKeyInfo().getASN1Object().encode();
			belrerixPublicKey = device.importSubjectPublicKeyInfo(spki);
			
			if(belrerixPublicKey == null) {
				throw new PkiException("importSubjectPublicKeyInfo fail");
			}
			
			// RSASSA-PSS takes its parameters from the algorithm identifier
			if(algo == 22) {
				RSAPSSParam param = toRSAPSSParam(signAlgo);
				signObj = new Signature(param,belrerixPublicKey);
			}
			else {
				signObj = new Signature(algo,belrerixPublicKey);
			}
		}
		finally {
			// The imported key is freed on every path, whether building the Signature succeeded or
			// threw.
			if(belrerixPublicKey != null) {
				belrerixPublicKey.free();
				belrerixPublicKey = null;
			}
		}
	}
	
	@Override
	public void update(byte[] tbs, int offset, int length) throws PkiException {
		// Calling update before init, or after verify has ended a round, throws.
		if(signObj == null) {
			throw new PkiException("init first");
		}
		
		
		signObj.update(tbs, offset, length);
	}
	
	@Override
	public boolean verify(byte[] signature) throws PkiException {
		if(signObj == null) {
			throw new PkiException("init first");
		}
		
		// If the device verify throws, signObj stays set and is freed by the next init or by
		// free().
		boolean value = signObj.verify(signature);
		// Freeing and clearing here limits each init to one verification.
		signObj.free();
		signObj = null;
		return value;
	}
	
	/**
	 * Builds the device PSS parameters from the identifier's RSASSA-PSS parameters. It requires a
	 * parameter field that converts to a Sequence, a hash and an MGF1 hash that both map to known
	 * codes, and a trailer field of 1. The salt length is passed through unchecked.
	 */
	static RSAPSSParam toRSAPSSParam(AlgorithmIdentifier signAlgo) throws PkiException {
		if(!signAlgo.hasParam()) {
			throw new PkiException("pss no param");
		}
		
		// The parameter field is ANY, so a decoded one arrives as Unknown and is converted here.
		ASN1Object obj = signAlgo.getParam().to(RSASSAPSSParams.getASN1Type());
		
		if(obj instanceof Sequence) {
			RSASSAPSSParams rsaPssParam = new RSASSAPSSParams((Sequence)obj);
			int hashAlgo = BelrerixHasher.getBelrerixHashAlgorithm(rsaPssParam.getHashAlgorithm().getOid());
			if(hashAlgo < 0) {
				throw new PkiException("unknown hash algo");
			}
			
			int mgf1Algo = getMGF1AlgoFromHashAlgo(rsaPssParam.getMgf1HashAlgorithm().getOid());
			
			if(mgf1Algo < 0) {
				throw new PkiException("unknown mgf1 algo");
			}
			
			int saltLen = rsaPssParam.getSaltLength();
			
			if(rsaPssParam.getTrailerField() != 1) {
				throw new PkiException("bad trailerField");
			}
			
			return new RSAPSSParam(hashAlgo,mgf1Algo,saltLen);
		}
		else {
			throw new PkiException("bad pss param encode,not sequence");
		}
	}

	/**
	 * Maps the OID of the hash used inside MGF1 to the device MGF1 code, or -1 when it is unknown.
	 */
	static int getMGF1AlgoFromHashAlgo(String oid) {
		if(oid.equals("1.3.14.3.2.26"))return 1;
		if(oid.equals("2.16.840.1.101.3.4.2.4"))return 2;
		if(oid.equals("2.16.840.1.101.3.4.2.1"))return 3;
		if(oid.equals("2.16.840.1.101.3.4.2.2"))return 4;
		if(oid.equals("2.16.840.1.101.3.4.2.3"))return 5;
		
		if(oid.equals("2.16.840.1.101.3.4.2.5"))return 6;
		if(oid.equals("2.16.840.1.101.3.4.2.6"))return 7;
		if(oid.equals("2.16.840.1.101.3.4.2.7"))return 8;
		if(oid.equals("2.16.840.1.101.3.4.2.8"))return 9;
		if(oid.equals("2.16.840.1.101.3.4.2.9"))return 10;
		if(oid.equals("2.16.840.1.101.3.4.2.10"))return 11;


		return -1;
	}
}
