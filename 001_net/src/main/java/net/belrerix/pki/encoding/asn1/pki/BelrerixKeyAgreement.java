package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;

/**
 * This class is used to perform ECC key agreement (standard or cofactor Diffie-Hellman).<br>
 * The key pair is either given to the constructor or generated as a temporary key pair by
 * {@link #generateTempKeyPair generateTempKeyPair} before calling keyAgreement.
 * <p>
 * Call {@link #free free} after use.
 * </p>
 */
public class BelrerixKeyAgreement implements IKeyAgreement, Freeable {
	private KeyPair keypair;

	/**
	 * default constructor for generateTempKeyPair using.
	 */
	public BelrerixKeyAgreement() {
		
	}
	
	/**
	 * keyAgreement with private key.
	 * @param keypair The private key.
	 * @exception PkiException unsupported algorithm or fail to dup keypair.
	 * @exception UnsupportedException unsupported algorithm.
	 */
	public BelrerixKeyAgreement(KeyPair keypair) throws PkiException {
		// Only these three key pair algorithm codes are accepted for agreement.
		int algo = keypair.getAlgorithm();
		if (algo != 4
				&& algo != 20
				&& algo != 36) {
			throw new UnsupportedException("unsupport keypair:"+algo);
		}
		// A duplicate is kept so the caller may free its own key pair; this object frees the
		// duplicate in free().
		this.keypair = keypair.dup();
		if (this.keypair == null){
			throw new PkiException("keypair dup fail");
		}
	}

	/**
	 * Generate new temporary key pair, replacing the current key pair.
	 * @param algo The ECC algorithm identifier, whose parameter is the curve.
	 * @return The temporary public key, which need to be transfered to the peer side.
	 * @exception UnsupportedException unsupported algorithm or curve.
	 * @exception PkiException fail to generate temporary ecc key pair
	 */
	public PublicKey generateTempKeyPair(AlgorithmIdentifier algo)
			throws PkiException {
		String oid = algo.getOid();
		boolean isECC = false;
		if (oid.equals("1.2.840.10045.2.1")//id-ecPublicKey
				|| oid.equals("1.3.132.1.12")//id-ecDH
				|| oid.equals("1.3.132.1.13")) {//id-ecMQV
			isECC = true;
		} 
		if (!isECC) {
			throw new UnsupportedException("unsupport algo:"+oid);
		}
		//get curve
		int curve = getCurve(algo);
		Device device = Device.getPseudoDevice();
		if (device == null) {
			throw new PkiException("getPseudoDevice fail");
		}
		KeyPair newKeyPair;
		try {
			newKeyPair = device.generateTempECCKeyPair(curve);
			if (newKeyPair == null) {
				throw new PkiException("generateTempECCKeyPair fail");
			}
			//get temp public-key
			net.belrerix.pki.PublicKey publicKey = newKeyPair.getPublicKey();
			if (publicKey == null) {
				// Every failure path frees newKeyPair, because it is not yet stored in the field
				// and would otherwise leak.
				newKeyPair.free();
				throw new PkiException("getPublicKey fail");
			}
			byte[] data = publicKey.encode();
			// The native public key is freed right after encoding; only the encoded bytes are used
			// afterwards.
			publicKey.free();
			if (data == null) {
				newKeyPair.free();
				throw new PkiException("publicKey encode fail");
			}
			SubjectPublicKeyInfo spki;
			try {
				spki = SubjectPublicKeyInfo.decode(data);
			} catch (PkiException e) {
				newKeyPair.free();
				throw e;
			}
			// The old key pair is replaced only after the new public key decodes, so a failure
			// leaves the previous pair usable.
			if (keypair != null) {
				keypair.free();
			}
			keypair = newKeyPair;
			return spki.getPublicKey();
		} finally {
			// The pseudo device is freed on every path; the generated key pair stays valid without
			// it.
			device.free();	
		}
	}

	/**
	 * Maps the curve OID in the algorithm parameter to a device curve code; the codes are not
	 * contiguous.
	 */
	private int getCurve(AlgorithmIdentifier algo)
			throws PkiException {
		ASN1Object param = algo.getParam();
		if (param == null) {
			throw new PkiException("no algo param");
		}
		ObjectIdentifier curveOid = (ObjectIdentifier) param
				.to(ObjectIdentifierType.getInstance());
		String oid = curveOid.getString();
		if (oid.equals("1.2.840.10045.3.1.1")) {// secp192r1
			return 1;
		} else if (oid.equals("1.3.132.0.33")) {// secp224r1
			return 2;
		} else if (oid.equals("1.2.840.10045.3.1.7")) {// secp256r1
			return 3;
		} else if (oid.equals("1.3.132.0.34")) {// secp384r1
			return 4;
		} else if (oid.equals("1.3.132.0.35")) {// secp521r1
			return 5;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.3")) {//brainpoolP192r1
			return 8;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.5")) {//brainpoolP224r1
			return 9;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.7")) {//brainpoolP256r1
			return 10;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.11")) {//brainpoolP384r1
			return 12;
		} else if (oid.equals("1.3.36.3.3.2.8.1.1.13")) {//brainpoolP512r1
			return 13;
		} else if (oid.equals("1.2.250.1.223.101.256.1")) {//FRP256v1
			return 14;
		}
		throw new UnsupportedException("unsupport curve:"+oid);
	}

	/**
	 * Perform key agreement.
	 * @param algo The object identifier of key agreement algorithms.
	 * @param pubkey The peer sides's public key.
	 * @return The sharedSecret calculated.
	 * @exception UnsupportedException unsupported key agreement.
	 * @exception PkiException no key pair, or fail to import the peer public key, sub error possible.
	 */
	public byte[] keyAgreement(AlgorithmIdentifier algo,
			PublicKey pubkey) throws PkiException {
		if (keypair == null) {
			throw new PkiException("no keypair");
		}
		String oid = algo.getOid();
		boolean isECDH = false;
		// These OIDs select standard ECDH; the next group selects cofactor ECDH.
		if (oid.equals("1.3.133.16.840.63.0.2")
				|| oid.equals("1.3.132.1.11.0") || oid.equals("1.3.132.1.11.1")
				|| oid.equals("1.3.132.1.11.2") || oid.equals("1.3.132.1.11.3")) {
			isECDH = true;
		} else if(oid.equals("1.3.133.16.840.63.0.3")
				|| oid.equals("1.3.132.1.14.0") || oid.equals("1.3.132.1.14.1")
					|| oid.equals("1.3.132.1.14.2") || oid.equals("1.3.132.1.14.3")) {
			isECDH = false;
		} else {
			throw new UnsupportedException("unknown keyagreement algo " + oid);
		}
		
		// The peer key is re-encoded and imported into the same device as the local key pair
		// before agreement.
		SubjectPublicKeyInfo spki = pubkey.toSubjectPublicKeyInfo();
		byte[] data = spki.getASN1Object().encode();
		Device device = keypair.getDevice();
		if (device == null) {
			throw new PkiException("getDevice fail");
		}
		net.belrerix.pki.PublicKey peerPublicKey = device.importSubjectPublicKeyInfo(data);
		// The device handle is freed right after import; the imported key stays in use until the
		// finally block.
		device.free();
		if (peerPublicKey == null) {
			throw new PkiException("importSubjectPublicKeyInfo fail");
		}
		try {
			if (isECDH) {
				return keypair.ecDH(peerPublicKey);
			} else {
				return keypair.ecCDH(peerPublicKey);
			}
		} finally {
			peerPublicKey.free();
		}
	}

	/**
	 * free the key agreement object.
	 */
	public void free() {
		// keypair is set to null, so calling free twice does not free the same key pair twice.
		if (keypair != null) {
			keypair.free();
			keypair = null;
		}
	}
}
