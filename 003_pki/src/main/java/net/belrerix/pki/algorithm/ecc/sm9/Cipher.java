/*
 * Holds an SM9 ciphertext: C1 is the encapsulation point, C2 the plaintext XORed with derived key
 * bytes, and C3 the hash over C2 plus the MAC key.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.Point;

/**
 * 表示SM9密文
 */
public class Cipher {
	private final Point C1;
	private final byte[] C2;
	private final byte[] C3;

	public Cipher(Point C1, byte[] C2, byte[] C3) {
		this.C1 = C1;
		this.C2 = C2;
		this.C3 = C3;
	}

	public Cipher(byte[] C1Encode, byte[] C2, byte[] C3) throws PkiException {
		ECCPublicKey pubKey = ECCPublicKey.Parse(Curve.getSM9Curve(),
				C1Encode);
		// Parse yields null for bytes that are not an SM9 curve point encoding, so that becomes a
		// PkiException.
		if (pubKey == null)
			throw new PkiException("not sm9 point encode");
		this.C1 = pubKey.getPoint();
		this.C2 = C2;
		this.C3 = C3;
	}

	public Point getC1() {
		return C1;
	}

	public byte[] getC2() {
		return C2;
	}

	public byte[] getC3() {
		return C3;
	}
}
