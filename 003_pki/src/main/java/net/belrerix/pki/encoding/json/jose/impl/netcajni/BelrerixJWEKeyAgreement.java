/*
 * Wraps a native key agreement object for ECDH in JWE. It can create an ephemeral EC key pair on a
 * curve named by OID and return its public key, and it can derive a shared secret with a peer's
 * public key. The wrapped object is created once per instance and is released by free.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.BelrerixKeyAgreement;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWEKeyAgreement;

public class BelrerixJWEKeyAgreement implements IJWEKeyAgreement ,Freeable{
	BelrerixKeyAgreement keyAgreementImplment;
	public BelrerixJWEKeyAgreement() {
		keyAgreementImplment = new BelrerixKeyAgreement();
	}
	public BelrerixJWEKeyAgreement(KeyPair keypair) throws PkiException {
		keyAgreementImplment = new BelrerixKeyAgreement(keypair);
	}
	@Override
	public SubjectPublicKeyInfo generateTempEccKeyPair(String curveOid) throws PkiException {
		// The temporary key pair stays inside the wrapped object; only its public key info is
		// returned to the caller.
		return keyAgreementImplment.generateTempKeyPair(AlgorithmIdentifier.CreateECCPublicKeyAlgorithmIdentifier(curveOid)).toSubjectPublicKeyInfo();
	}
	@Override
	public byte[] ecdhkeyAgreement(SubjectPublicKeyInfo pubkey)  throws PkiException {
		// The algorithm in the peer's key info is ignored; only its raw public key and this fixed
		// agreement OID are passed on.
		AlgorithmIdentifier ECDHAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.132.1.11.1");  
		return keyAgreementImplment.keyAgreement(ECDHAlgo, pubkey.getPublicKey());
	}
	@Override
	public void free() {
		keyAgreementImplment.free();
	}

}
