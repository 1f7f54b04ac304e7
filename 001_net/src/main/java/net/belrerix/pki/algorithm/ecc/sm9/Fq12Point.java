/*
 * Holds a point whose coordinates are Fq12 elements and converts to and from smaller forms. The
 * Point constructor puts each base-field coordinate in the lowest Fq2 slot. The Fq2Point
 * constructor multiplies x by w2 and y by i0, sparse elements holding Fq2.SQRT2 in slots 3 and 1.
 * toFq2Point reads one Fq2 slot from each coordinate and multiplies it by Fq2.SQRT_NEG2.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.algorithm.ecc.Point;

public class Fq12Point
{
	private Fq12 x;
	private Fq12 y;

	public Fq12Point(Fq12 x, Fq12 y) {
		this.x = x;
		this.y = y;
	}

	public Fq12Point(Point aG) {
		BigInteger xx = aG.getX();
		BigInteger yy = aG.getY();
		Fq2 newx = new Fq2(xx, BigInteger.ZERO);
		Fq12 newx12 = new Fq12(newx, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO);
		Fq2 newy = new Fq2(yy, BigInteger.ZERO);
		Fq12 newy12 = new Fq12(newy, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO);
		this.x = newx12;
		this.y = newy12;
	}

	public Fq12Point(Fq2Point aG2) {
		Fq2 xx = aG2.getX();
		Fq2 yy = aG2.getY();
		Fq12 x0 = new Fq12(xx, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO);
		Fq12 y0 = new Fq12(yy, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO);
		Fq12 i0 = new Fq12(Fq2.ZERO, Fq2.SQRT2, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO);
		Fq12 w2 = new Fq12(Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.SQRT2, Fq2.ZERO, Fq2.ZERO);
		Fq12 X = x0.mul(w2);
		Fq12 Y = y0.mul(i0);
		this.x = X;
		this.y = Y;
	}

	public Fq12 getX() {
		return this.x;
	}

	public Fq12 getY() {
		return this.y;
	}

	public Fq2Point toFq2Point() {
		// Reads slot (1,1) of x and slot (0,1) of y, giving the Fq4 index first and then the Fq2
		// index.
		Fq2 newx = Fq2.SQRT_NEG2.mul(this.getX().coefficient[1].coefficient[1]);
		Fq2 newy = Fq2.SQRT_NEG2.mul(this.getY().coefficient[0].coefficient[1]);
		Fq2Point res = new Fq2Point(newx, newy);
		return res;
	}
}
