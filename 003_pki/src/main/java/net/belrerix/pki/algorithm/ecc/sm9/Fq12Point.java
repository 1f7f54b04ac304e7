/*
 * Holds a point whose two coordinates are Fq12 elements, built either from a base-curve Point or
 * from an Fq2Point. A Point's coordinates go into the lowest Fq2 slot; an Fq2Point's go there too
 * and are then multiplied by fixed Fq12 elements. toFq2Point reads the coordinates back from
 * single slots.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.algorithm.ecc.Point;

public class Fq12Point {
	private Fq12 x;
	private Fq12 y;

	public Fq12Point(Fq12 x, Fq12 y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Each BigInteger coordinate becomes the first component of slot 0, with every other component
	 * zero.
	 */
	public Fq12Point(Point q) {
		BigInteger x = q.getX();
		BigInteger y = q.getY();
		Fq2 data = new Fq2(x, BigInteger.ZERO);
		Fq12 x12 = new Fq12(data, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO,
				Fq2.ZERO);
		data = new Fq2(y, BigInteger.ZERO);
		Fq12 y12 = new Fq12(data, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO,
				Fq2.ZERO);
		this.x = x12;
		this.y = y12;
	}

	/*
	 * Maps a twist point into Fq12: (x, y) -> (x * w2_inv, y * w3_inv).
	 */
	public Fq12Point(Fq2Point q2) {
		Fq2 x2 = q2.getX();
		Fq2 y2 = q2.getY();
		Fq12 x12 = new Fq12(x2, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO,
				Fq2.ZERO);
		Fq12 y12 = new Fq12(y2, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO,
				Fq2.ZERO);
		// w3_inv holds SQRT2 in slot 1 and w2_inv holds it in slot 3, counting the six Fq2 slots
		// as the six-argument Fq12 constructor does.
		Fq12 w3_inv = new Fq12(Fq2.ZERO, Fq2.SQRT2, Fq2.ZERO, Fq2.ZERO,
				Fq2.ZERO, Fq2.ZERO);
		Fq12 w2_inv = new Fq12(Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.SQRT2,
				Fq2.ZERO, Fq2.ZERO);

		x12 = x12.mul(w2_inv);
		y12 = y12.mul(w3_inv);

		this.x = x12;
		this.y = y12;
	}

	public Fq12 getX() {
		return x;
	}

	public Fq12 getY() {
		return y;
	}

	/**
	 * Reads x from slot 3 and y from slot 1, where w2_inv and w3_inv hold SQRT2, and scales each
	 * by SQRT_NEG2; the other slots are ignored.
	 */
	public Fq2Point toFq2Point() {
		Fq2 x = Fq2.SQRT_NEG2.mul(getX().coefficient[1].coefficient[1]);
		Fq2 y = Fq2.SQRT_NEG2.mul(getY().coefficient[0].coefficient[1]);
		return new Fq2Point(x, y);
	}
}
