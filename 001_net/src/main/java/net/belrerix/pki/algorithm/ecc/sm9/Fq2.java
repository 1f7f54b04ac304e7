/*
 * Arithmetic on pairs (c0, c1) read as c0 + c1·u with u·u = -2, with coordinates reduced modulo q,
 * taken from Curve.getSM9Curve() when the class loads. Every operation returns a new Fq2, while
 * the constructor stores its arguments without reducing them. shift multiplies by u, and exp_q
 * scales only c1 by a fixed constant.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.Point;

public class Fq2
{
	static BigInteger q = Curve.getSM9Curve().getP();
	public static Fq2 ZERO = new Fq2(BigInteger.ZERO, BigInteger.ZERO);
	public static Fq2 ONE = new Fq2(BigInteger.ONE, BigInteger.ZERO);
	static Fq2 SQRT2 = new Fq2(BigInteger.ZERO,
			new BigInteger("5B2000000151D378EB01D5A7FAC763A290F949A58D3D776DF2B7CD93F1A8A2BE",16));
	private static BigInteger q2_exp_q = new BigInteger("B640000002A3A6F1D603AB4FF58EC74521F2934B1A7AEEDBE56F9B27E351457C", 16);
	/**
	 * This is u: by mul, (0,1)·(0,1) has m0 = 0 and m1 = 1, giving c0 = -2 and c1 = 0.
	 */
	public static Fq2 SQRT_NEG2 = new Fq2(BigInteger.ZERO, BigInteger.ONE);

	BigInteger[] coefficient;
	{
		coefficient = new BigInteger[2];
	}

	public BigInteger[] getCoefficient() {
		BigInteger[] c = new BigInteger[coefficient.length];

		for (int i = 0; i < coefficient.length; i++) {
			c[i] = coefficient[i];
		}
		return c;
	}

	public Fq2(BigInteger c0, BigInteger c1)
	{
		coefficient[0] = c0;
		coefficient[1] = c1;
	}

	public Fq2 add(Fq2 o) {
		BigInteger c0 = this.coefficient[0];
		BigInteger c1 = this.coefficient[1];

		c0 = c0.add(o.coefficient[0]).mod(q);
		c1 = c1.add(o.coefficient[1]).mod(q);

		return new Fq2(c0, c1);
	}

	public Fq2 sub(Fq2 o) {
		BigInteger c0 = this.coefficient[0];
		BigInteger c1 = this.coefficient[1];

		// BigInteger.mod returns a value in [0, q), so 3 - 5 becomes q - 2.
		c0 = c0.subtract(o.coefficient[0]).mod(q);
		c1 = c1.subtract(o.coefficient[1]).mod(q);

		return new Fq2(c0, c1);
	}

	public Fq2 neg() {
		BigInteger c0 = this.coefficient[0];
		BigInteger c1 = this.coefficient[1];

		c0 = q.subtract(c0).mod(q);
		c1 = q.subtract(c1).mod(q);

		return new Fq2(c0, c1);
	}

	/**
	 * Uses three big multiplications instead of four: c1 = (a0+a1)(b0+b1) - m0 - m1 = a0·b1 +
	 * a1·b0, and c0 = m0 - 2·m1 since u·u = -2. For (1+u)(1+u), m0 = m1 = 1, so c1 = 4 - 2 = 2 and
	 * c0 = -1, stored as q - 1.
	 */
	public Fq2 mul(Fq2 o) {
		BigInteger a0 = this.coefficient[0];
		BigInteger a1 = this.coefficient[1];
		BigInteger b0 = o.coefficient[0];
		BigInteger b1 = o.coefficient[1];

		BigInteger m0 = a0.multiply(b0);
		BigInteger m1 = a1.multiply(b1);
		BigInteger c1 = (a1.add(a0)).multiply(b1.add(b0)).subtract(m1).subtract(m0).mod(q);
		BigInteger c0 = m0.subtract(m1).subtract(m1).mod(q);

		return new Fq2(c0, c1);
	}

	public Fq2 sqr() {
		return this.mul(this);
	}

	/**
	 * Multiplies the conjugate (real, -imag) by the inverse of the norm; for (1, 1) the norm is 3
	 * and the result is (1/3, -1/3). A zero norm throws before modInverse is reached.
	 */
	public Fq2 inv() throws NonExistentException {
		BigInteger real = this.coefficient[0];
		BigInteger imag = this.coefficient[1];

		BigInteger temp = imag.multiply(imag);
		temp = temp.add(temp);

		// norm = real^2 + 2*imag^2
		BigInteger result = (real.multiply(real).add(temp)).mod(q);

		if (result.signum() == 0) {
			throw new NonExistentException();
		}

		BigInteger inv = result.modInverse(q);

		BigInteger newimag = q.subtract(imag).multiply(inv).mod(q);
		BigInteger newreal = real.multiply(inv).mod(q);

		return new Fq2(newreal, newimag);
	}

	/**
	 * Multiplies by u: (c0 + c1·u)·u = -2·c1 + c0·u, so (3, 5) becomes (-10 mod q, 3).
	 */
	public Fq2 shift() {
		BigInteger c0 = this.coefficient[0];
		BigInteger c1 = this.coefficient[1];
		c1 = c1.add(c1);
		c1 = q.subtract(c1).mod(q);
		return new Fq2(c1, c0);
	}

	public Fq2 exp_q() {
		BigInteger c0 = this.coefficient[0];
		BigInteger c1 = this.coefficient[1];

		c1 = c1.multiply(q2_exp_q).mod(q);

		return new Fq2(c0, c1);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Fq2))
			return false;

		Fq2 o = (Fq2) obj;
		if (!coefficient[0].equals(o.coefficient[0]))
			return false;

		if (!coefficient[1].equals(o.coefficient[1]))
			return false;

		return true;
	}

	/**
	 * Writes c1 first, then c0, each in a slot of ceil(bitLength(q)/8) bytes.
	 */
	public byte[] encode() {
		int logP_bitNum = q.bitLength();
		int u8_bytesNum = (logP_bitNum + 7) / 8;
		byte[] temp = new byte[2 * u8_bytesNum];

		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[1]), 0, temp, 0, u8_bytesNum);
		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[0]), 0, temp, u8_bytesNum, u8_bytesNum);

		return temp;
	}
}
