/*
 * Pairs a byte array K with a curve point C, keeping both references as given.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import net.belrerix.pki.algorithm.ecc.Point;

public class WrapSessionKey {
	private byte[] K;
	private Point C;

	public WrapSessionKey(byte[] K, Point C) {
		this.K = K;
		this.C = C;
	}

	public byte[] getK() {
		return K;
	}

	public Point getC() {
		return C;
	}
}
