/*
 * Verifies SM2 signatures incrementally: the SM3 digest is seeded with the public key's computeZ
 * value at construction, message data is appended by verifyUpdate, and verifyFinal checks the
 * digest against the parsed signature.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.global.IVerify;

public final class SM2Verify implements IVerify {
	private net.belrerix.pki.algorithm.SM3 sm3 = new net.belrerix.pki.algorithm.SM3();
	private ECCPublicKey publicKey;
	
	SM2Verify(ECCPublicKey publicKey) {
		this.publicKey = publicKey;
		sm3.update(publicKey.computeZ());
	}
	
	public void verifyUpdate(byte[] data, int startPos, int dataLen) {
		sm3.update(data, startPos, dataLen);
	}

	public boolean verifyFinal(byte[] signData) {
		// Signature bytes that cannot be parsed give false rather than an exception.
		ECCSignature eccSignature = ECCSignature.parse(signData);
		if (eccSignature == null) {
			return false;
		}
		return publicKey.SM2VerifyHash(sm3.doFinal(), eccSignature);
	}
}
