/*
 * Arithmetic on pairs (a0, a1) of integers modulo the SM9 prime q, read as a0 + a1*u with u^2 =
 * -2, as the reduction in mul shows. Each arithmetic method returns a new object, and add, sub,
 * neg, mul, inv and shift reduce their results modulo q. q is taken from the curve when the class
 * loads and is also used by Fq12 for encoding.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.Point;

public class Fq2 {
	static BigInteger q = Curve.getSM9Curve().getP();
	public static Fq2 ZERO = new Fq2(BigInteger.ZERO, BigInteger.ZERO);
	public static Fq2 ONE = new Fq2(BigInteger.ONE, BigInteger.ZERO);
	/**
	 * Constant with zero first component, used by Fq12Point as a multiplier.
	 */
	static Fq2 SQRT2 = new Fq2(
			BigInteger.ZERO, new BigInteger(
					"5B2000000151D378EB01D5A7FAC763A290F949A58D3D776DF2B7CD93F1A8A2BE", 16));

	private static BigInteger q2_exp_q = new BigInteger(
			"B640000002A3A6F1D603AB4FF58EC74521F2934B1A7AEEDBE56F9B27E351457C",
			16);
	/**
	 * The pair (0, 1), that is u itself; mul gives u*u = -2.
	 */
	public static Fq2 SQRT_NEG2 = new Fq2(BigInteger.ZERO, BigInteger.ONE);;

	/**
	 * The constructor does not reduce these values, and equals compares them exactly.
	 */
	BigInteger coefficient[] = new BigInteger[2];

	public Fq2(BigInteger a, BigInteger b) {
		coefficient[0] = a;
		coefficient[1] = b;
	}

	public BigInteger[] getCoefficient() {
		BigInteger bns[] = new BigInteger[coefficient.length];
		for (int i = 0; i < coefficient.length; i++) {
			bns[i] = coefficient[i];
		}
		return bns;
	}

	public Fq2 add(Fq2 b) {
		BigInteger c0 = coefficient[0].add(b.coefficient[0]).mod(q);
		BigInteger c1 = coefficient[1].add(b.coefficient[1]).mod(q);
		return new Fq2(c0, c1);
	}

	public Fq2 sub(Fq2 b) {
		BigInteger c0 = coefficient[0].subtract(b.coefficient[0]).mod(q);
		BigInteger c1 = coefficient[1].subtract(b.coefficient[1]).mod(q);
		return new Fq2(c0, c1);
	}

	public Fq2 neg() {
		BigInteger c0 = q.subtract(coefficient[0]).mod(q);
		BigInteger c1 = q.subtract(coefficient[1]).mod(q);
		return new Fq2(c0, c1);
	}

	/**
	 * Karatsuba form with three big products: c1 = (a0+a1)(b0+b1) - a1*b1 - a0*b0 = a0*b1 + a1*b0,
	 * and c0 = a0*b0 - 2*a1*b1 because u^2 = -2. Example (1+2u)(3+u): c2 = 2, c0 = 3, t3 = 12, so
	 * c1 = 7 and c0 = 3 - 2 - 2 = -1 before reduction.
	 */
	public Fq2 mul(Fq2 b) {
		BigInteger a0, a1, b0, b1;
		a0 = coefficient[0];
		a1 = coefficient[1];
		b0 = b.coefficient[0];
		b1 = b.coefficient[1];

		BigInteger c2 = a1.multiply(b1);
		BigInteger c0 = a0.multiply(b0);
		BigInteger t1 = a1.add(a0);
		BigInteger t2 = b1.add(b0);
		BigInteger t3 = t1.multiply(t2);
		BigInteger t4 = t3.subtract(c2);
		// Reduction happens only at the end; BigInteger.mod is never negative, so an intermediate
		// -1 becomes q-1.
		BigInteger c1 = t4.subtract(c0).mod(q);
		t1 = c0.subtract(c2);
		c0 = t1.subtract(c2).mod(q);
		return new Fq2(c0, c1);
	}

	public Fq2 sqr() {
		return mul(this);
	}

	/**
	 * Divides the conjugate a0 - a1*u by the norm a0^2 + 2*a1^2; a norm of zero mod q throws
	 * NonExistentException before modInverse is called.
	 */
	public Fq2 inv() throws NonExistentException {
		BigInteger a0, a1, b0, b1;
		a0 = coefficient[0];
		a1 = coefficient[1];

		BigInteger t1 = a1.multiply(a1);
		BigInteger t2 = a0.multiply(a0);
		BigInteger t3 = t1.add(t1);
		BigInteger t4 = t2.add(t3).mod(q);
		if (t4.signum() == 0) {
			throw new NonExistentException();
		}
		BigInteger inv = t4.modInverse(q);

		BigInteger t5 = q.subtract(a1);
		b1 = t5.multiply(inv).mod(q);
		b0 = a0.multiply(inv).mod(q);

		return new Fq2(b0, b1);
	}

	/**
	 * Multiplies by u, where u^2 = -2: (a0 + a1*u)*u = -2*a1 + a0*u.
	 */
	public Fq2 shift() {
		BigInteger a0, a1, b0, b1;
		a0 = coefficient[0];
		a1 = coefficient[1];
		BigInteger t1 = a1.add(a1);
		b0 = q.subtract(t1).mod(q);
		b1 = a0;
		return new Fq2(b0, b1);
	}

	// Frobenius map: keeps the first coefficient and scales the second one
	public Fq2 exp_q() {
		BigInteger a0, a1, b0, b1;
		a0 = coefficient[0];
		a1 = coefficient[1];
		b0 = a0;
		b1 = a1.multiply(q2_exp_q).mod(q);
		return new Fq2(b0, b1);
	}

	@Override
	public boolean equals(Object b) {
		if (!(b instanceof Fq2)) {
			return false;
		}
		Fq2 p = (Fq2) b;
		if (!this.coefficient[0].equals(p.coefficient[0])) {
			return false;
		}
		if (!this.coefficient[1].equals(p.coefficient[1])) {
			return false;
		}
		return true;
	}

	/**
	 * Fixed width 2*qLen with coefficient[1] first, the same within-slot order as Fq12.encode.
	 */
	public byte[] encode() {
		int qBits = q.bitLength();
		int qLen = (qBits + 7) / 8;
		byte[] data = new byte[2 * qLen];
		byte[] bnData = Point.unsignedBigIntegerEncode(qBits,
				this.coefficient[1]);
		System.arraycopy(bnData, 0, data, 0, qLen);
		bnData = Point
				.unsignedBigIntegerEncode(qBits, this.coefficient[0]);
		System.arraycopy(bnData, 0, data, qLen, qLen);
		return data;
	}
}
