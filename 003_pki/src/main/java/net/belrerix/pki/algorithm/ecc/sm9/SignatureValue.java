/*
 * Holds an SM9 signature as the hash value h and the point S, either given directly or decoded
 * from bytes.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.Point;

public class SignatureValue {
	private BigInteger h;
	private Point S;

	public SignatureValue(BigInteger h, Point S) {
		this.h = h;
		this.S = S;
	}

	// if SEncode got error, should throws exception
	public SignatureValue(BigInteger h, byte[] SEncode) throws PkiException {
		// Decodes S as a point on the SM9 curve using the public-key parser; a null result is
		// turned into an exception.
		ECCPublicKey pubKey = ECCPublicKey.Parse(Curve.getSM9Curve(), SEncode);
		if (pubKey == null)
			throw new PkiException("not sm9 point encode");
		this.h = h;
		this.S = pubKey.getPoint();
	}

	public BigInteger getH() {
		return h;
	}

	public Point getS() {
		return S;
	}
}
