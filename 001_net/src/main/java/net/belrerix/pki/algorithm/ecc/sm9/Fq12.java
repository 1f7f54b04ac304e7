/*
 * Arithmetic on elements made of three Fq4 coefficients, each holding two Fq2 values, for twelve
 * base-field numbers in all. Operations leave the receiver unchanged and return results. add and
 * sub work coefficient by coefficient, while mul and inv fold products that pass the top
 * coefficient back through Fq4.mul_shift or shift. final_exp chains inv, exp_lastpart, exp and
 * exp_q, and encode flattens the twelve numbers into fixed-width bytes.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.algorithm.ecc.Point;

public class Fq12 {

	public static Fq12 ZERO = new Fq12(
			Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO
	);

	public static Fq12 ONE = new Fq12(
			Fq2.ONE, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO
	);

	/**
	 * Per-slot multipliers for exp_q, indexed like the six Fq2 constructor arguments; entry 0 is
	 * one, so exp_q skips it.
	 */
	private static Fq2[] q12_exp_q = {
	new Fq2(BigInteger.ONE, BigInteger.ZERO),
	new Fq2(new BigInteger("6C648DE5DC0A3F2CF55ACC93EE0BAF159F9D411806DC5177F5B21FD3DA24D011", 16), BigInteger.ZERO),
	new Fq2(new BigInteger("3F23EA58E5720BDB843C6CFA9C08674947C5C86E0DDD04EDA91D8354377B698B", 16), BigInteger.ZERO),
	new Fq2(new BigInteger("F300000002A3A6F2780272354F8B78F4D5FC11967BE65333", 16), BigInteger.ZERO),
	new Fq2(new BigInteger("F300000002A3A6F2780272354F8B78F4D5FC11967BE65334", 16), BigInteger.ZERO),
	new Fq2(new BigInteger("2D40A38CF6983351711E5F99520347CC57D778A9F8FF4C8A4C949C7FA2A96686", 16), BigInteger.ZERO)
	};

	Fq4[] coefficient;

	/**
	 * Copies only the array: callers cannot replace this element's coefficients, but the Fq4
	 * objects themselves are shared.
	 */
	public Fq4[] getCoefficient() {
		Fq4[] c = new Fq4[coefficient.length];

		for (int i = 0; i < coefficient.length; i++) {
			c[i] = coefficient[i];
		}
		return c;
	}

	{
		coefficient = new Fq4[3];
	}

	public Fq12(Fq4 c0, Fq4 c1, Fq4 c2) {
		coefficient[0] = c0;
		coefficient[1] = c1;
		coefficient[2] = c2;
	}

	/**
	 * Consecutive pairs form each Fq4, with (c0, c1) as the lowest and (c4, c5) as the highest.
	 */
	public Fq12(Fq2 c0, Fq2 c1, Fq2 c2, Fq2 c3, Fq2 c4, Fq2 c5) {
		coefficient[0] = new Fq4(c0, c1);
		coefficient[1] = new Fq4(c2, c3);
		coefficient[2] = new Fq4(c4, c5);
	}

	public Fq12 add(Fq12 o) {
		Fq4 a0 = coefficient[0];
		Fq4 a1 = coefficient[1];
		Fq4 a2 = coefficient[2];
		Fq4 b0 = o.coefficient[0];
		Fq4 b1 = o.coefficient[1];
		Fq4 b2 = o.coefficient[2];

		Fq4 c2 = a2.add(b2);
		Fq4 c1 = a1.add(b1);
		Fq4 c0 = a0.add(b0);

		return new Fq12(c0, c1, c2);
	}

	public Fq12 sub(Fq12 o) {
		Fq4 a0 = coefficient[0];
		Fq4 a1 = coefficient[1];
		Fq4 a2 = coefficient[2];
		Fq4 b0 = o.coefficient[0];
		Fq4 b1 = o.coefficient[1];
		Fq4 b2 = o.coefficient[2];

		Fq4 c2 = a2.sub(b2);
		Fq4 c1 = a1.sub(b1);
		Fq4 c0 = a0.sub(b0);

		return new Fq12(c0, c1, c2);
	}

	public Fq12 mul(Fq12 o) {
		Fq4 a0 = coefficient[0];
		Fq4 a1 = coefficient[1];
		Fq4 a2 = coefficient[2];
		Fq4 b0 = o.coefficient[0];
		Fq4 b1 = o.coefficient[1];
		Fq4 b2 = o.coefficient[2];

		// Schoolbook product treating index k as degree k, so each ci sums the pairs whose indices
		// add to i. The degree-3 terms (a2·b1, a1·b2) and the degree-4 term (a2·b2) wrap into c0
		// and c1 through mul_shift.
		Fq4 c2 = (a2.mul(b0)).add(a1.mul(b1)).add(a0.mul(b2));

		Fq4 c1 = (a1.mul(b0)).add(a0.mul(b1)).add(a2.mul_shift(b2));

		Fq4 c0 = (a0.mul(b0)).add(a2.mul_shift(b1)).add(a1.mul_shift(b2));

		return new Fq12(c0, c1, c2);
	}

	public Fq12 sqr() {
		return mul(this);
	}

	public Fq12 neg() {
		return ZERO.sub(this);
	}

	/**
	 * Right-to-left square-and-multiply. The loop stops before the top bit, which bitLength
	 * guarantees is set, so that bit is multiplied in after the loop with no wasted squaring. For
	 * e = 5 (binary 101), n = 3: i = 0 gives accumulator x and factor x^2, i = 1 only squares to
	 * x^4, and the last step returns x·x^4 = x^5. For e = 0 it returns ONE.
	 */
	public Fq12 exp(BigInteger e) {
		Fq12 accumulator = ONE;
		Fq12 factor = this;
		int n = e.bitLength();

		if (n == 0) {
			return accumulator;
		}

		for (int i = 0; i < n - 1; i++) {
			if (e.testBit(i)) {
				accumulator = accumulator.mul(factor);
			}
			factor = factor.mul(factor);
		}

		accumulator = accumulator.mul(factor);

		return accumulator;
	}

	/**
	 * Applies Fq2.exp_q to each of the six Fq2 slots, then scales slots 1 to 5 by the matching
	 * q12_exp_q entry.
	 */
	public Fq12 exp_q()
	{
		Fq2[] Fq2 = {
				coefficient[0].coefficient[0],
				coefficient[0].coefficient[1],
				coefficient[1].coefficient[0],
				coefficient[1].coefficient[1],
				coefficient[2].coefficient[0],
				coefficient[2].coefficient[1] };

		Fq2[] ans = new Fq2[6];

		for (int i = 0; i < 6; i++) {
			ans[i] = Fq2[i].exp_q();
			if (i != 0) {
				ans[i] = ans[i].mul(q12_exp_q[i]);
			}
		}

		return new Fq12(
				ans[0], ans[1], ans[2], ans[3], ans[4], ans[5]
		);
	}

	/**
	 * Needs two inversions to succeed: this element, and the result of exp_lastpart on its
	 * inverse. If either throws NonExistentException, it instead returns this element raised to a
	 * fixed exponent.
	 */
	Fq12 final_exp()
	{
		Fq12 easy_part = null;
		Fq12 easy_part_inv = null;

		try {
			easy_part = exp_lastpart(inv());
			easy_part_inv = easy_part.inv();
		}
		catch (NonExistentException e) {
			// not invertible: fall back to a plain exponentiation
			return exp(new BigInteger("061835E8B12594991A09A6AE43ADE454ACEF6F4E86411255C16BE7FBACA54D38DD9D1D3019DBA1539BF41BCB4067AA64BE8CB0476C5042CB93B5122D974B7BA196F691269CEB7907239E0CB2A13873665ED57CD410455806B97559B180EE9629F1C8D7D0598EEE9B93DC562FA23AFA5A3BED65F00632C9CC80357732739295EDCB5A6B4B9EC19BA7A4DEFA394C04689AB78BD480FF56FA0696FD3135583D5AA1335D59C358AAC66EE2C3601D19F32C692FB14FC5412315EC5A54D51E82F7DD634550E98DCA2042C36B948EBD4AA170BAE804F361D729E88DC3E3945F87BF22030F4C6983D64089BDF703B00C9E53535A5BBD6C4AA78C62F31D16182C1D978AD0EFE915CAB1B62D11B760558913D719F2BB6793F9FE39F2568478B1A3E843D1FA0B48EE8FD4C31B8F6FE5E935A4B5F799CBD806A8225955B05B83E3D7E2D0B9698E4890AB7E824DC7C6135FEC864E1676B19FE1764AC0B7482FACDD0F0D042330", 16));
		}

		// Takes easy_part after six exp_q applications and multiplies by easy_part_inv; the return
		// then multiplies lambda3 by itself after two more exp_q applications.
		Fq12 lambda3 = easy_part.exp_q().exp_q().exp_q().exp_q().exp_q().exp_q().mul(easy_part_inv);

		return lambda3.exp_q().exp_q().mul(lambda3);
	}

	// t = 0x600000000058F98A
	private Fq12 exp_lastpart(Fq12 base){

		// l2 to l8 are built from base, but l9, l10 and the last factor of r use the receiver.
		// final_exp calls this on the original element, passing its inverse as base.
		BigInteger t = new BigInteger("600000000058F98A", 16);

		// l2 = base^t
		Fq12 l2 = base.exp(t);
		// l3 = l2^t
		Fq12 l3 = l2.exp(t);
		// l4 = l3^t
		Fq12 l4 = l3.exp(t);
		// l5 = base^2*l2^18*l3^30
		Fq12 l5 = base.sqr().mul(
				l2.exp(BigInteger.valueOf(18L))).mul(
				l3.exp(BigInteger.valueOf(30L)));
		// l6 = l4^36
		Fq12 l6 = l4.exp(BigInteger.valueOf(36L));
		// l7 = l5*l6
		Fq12 l7 = l5.mul(l6);
		// l8 = l3^18*l6
		Fq12 l8 = l3.exp(BigInteger.valueOf(18L)).mul(l6);
		// l9 = (this*l2^12*l8)^q
		Fq12 l9 = mul(
				l2.exp(BigInteger.valueOf(12L)).mul(l8)).exp_q();

		// l10 = (this*this^(6*t^2))^(q^2)
		Fq12 l10 = mul(
				exp(t).exp(t).exp(BigInteger.valueOf(6L))).exp_q().exp_q();

		// r = l7*l9*l10*this^(q^3)
		Fq12 r = l7.mul(l9).mul(l10).mul(exp_q().exp_q().exp_q());

		return r;
	}

	/**
	 * Forms c0, c1 and c2 from the coefficients, with shift on the wrapped terms, then scales all
	 * three by the inverse of the single Fq4 value f, so only one Fq4 inversion is needed. Any
	 * NonExistentException from f.inv() propagates.
	 */
	public Fq12 inv() throws NonExistentException {
		Fq4 a0 = coefficient[0];
		Fq4 a1 = coefficient[1];
		Fq4 a2 = coefficient[2];

		Fq4 c0 = (a0.sqr()).sub((a1.shift()).mul(a2));
		Fq4 c1 = ((a2.sqr()).shift()).sub(a0.mul(a1));
		Fq4 c2 = (a1.sqr()).sub(a0.mul(a2));
		Fq4 f = (a1.shift().mul(c2)).add(a0.mul(c0)).add(a2.shift().mul(c1));
		Fq4 tmp = f.inv();

		return new Fq12(c0.mul(tmp), c1.mul(tmp), c2.mul(tmp));
	}

	/**
	 * Each of the twelve numbers gets a fixed slot of ceil(bitLength(q)/8) bytes, filled from the
	 * first bytes of its encoding. A 256-bit q, for instance, gives 32-byte slots and a 384-byte
	 * result.
	 */
	public byte[] encode() {
		int logP_bitNum = Fq2.q.bitLength();
		int u8_bytesNum = (logP_bitNum + 7) / 8;
		byte[] temp = new byte[12 * u8_bytesNum];

		// components are written from the highest coefficient down to the lowest
		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[2].coefficient[1].coefficient[1]), 0, temp, 0, u8_bytesNum);
		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[2].coefficient[1].coefficient[0]), 0, temp, u8_bytesNum, u8_bytesNum);
		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[2].coefficient[0].coefficient[1]), 0, temp, u8_bytesNum*2, u8_bytesNum);
		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[2].coefficient[0].coefficient[0]), 0, temp, u8_bytesNum*3, u8_bytesNum);
		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[1].coefficient[1].coefficient[1]), 0, temp, u8_bytesNum*4, u8_bytesNum);
		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[1].coefficient[1].coefficient[0]), 0, temp, u8_bytesNum*5, u8_bytesNum);
		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[1].coefficient[0].coefficient[1]), 0, temp, u8_bytesNum*6, u8_bytesNum);
		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[1].coefficient[0].coefficient[0]), 0, temp, u8_bytesNum*7, u8_bytesNum);
		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[0].coefficient[1].coefficient[1]), 0, temp, u8_bytesNum*8, u8_bytesNum);
		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[0].coefficient[1].coefficient[0]), 0, temp, u8_bytesNum*9, u8_bytesNum);
		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[0].coefficient[0].coefficient[1]), 0, temp, u8_bytesNum*10, u8_bytesNum);
		System.arraycopy(Point.unsignedBigIntegerEncode(logP_bitNum, coefficient[0].coefficient[0].coefficient[0]), 0, temp, u8_bytesNum*11, u8_bytesNum);

		return temp;
	}
}
