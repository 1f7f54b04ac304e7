/*
 * Implements arithmetic on elements held as three Fq4 coefficients, each split into two Fq2
 * values, for six Fq2 slots in all. add, sub and mul build new objects from the Fq4 operations,
 * and none of the shown methods change an object after it is built. final_exp inverts the element,
 * runs exp_lastpart on that inverse, inverts the result and finishes with exp_q and mul steps;
 * when an inverse does not exist it falls back to one large exponentiation. encode serialises the
 * twelve base-field integers into a fixed-width byte array.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.algorithm.ecc.Point;

public class Fq12 {
	public static Fq12 ZERO = new Fq12(Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO,
			Fq2.ZERO, Fq2.ZERO);
	public static Fq12 ONE = new Fq12(Fq2.ONE, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO,
			Fq2.ZERO, Fq2.ZERO);

	/**
	 * Per-slot multipliers used by exp_q, indexed like the six Fq2 slots; entry 0 is ONE and exp_q
	 * skips it.
	 */
	private static Fq2 q12_exp_q[] = {
			new Fq2(BigInteger.ONE, BigInteger.ZERO),
			new Fq2(new BigInteger(
					"6C648DE5DC0A3F2CF55ACC93EE0BAF159F9D411806DC5177F5B21FD3DA24D011",
					16), BigInteger.ZERO),
			new Fq2(new BigInteger(
					"3F23EA58E5720BDB843C6CFA9C08674947C5C86E0DDD04EDA91D8354377B698B",
					16), BigInteger.ZERO),
			new Fq2(new BigInteger(
					"F300000002A3A6F2780272354F8B78F4D5FC11967BE65333", 16),
					BigInteger.ZERO),
			new Fq2(new BigInteger(
					"F300000002A3A6F2780272354F8B78F4D5FC11967BE65334", 16),
					BigInteger.ZERO),
			new Fq2(new BigInteger(
					"2D40A38CF6983351711E5F99520347CC57D778A9F8FF4C8A4C949C7FA2A96686",
					16), BigInteger.ZERO) };

	/**
	 * Coefficient 0 is the constant part, and mul treats coefficients 1 and 2 as the first and
	 * second powers.
	 */
	Fq4 coefficient[] = new Fq4[3];

	/**
	 * Stores the three Fq4 references as given, without copying or null checks; every arithmetic
	 * method dereferences all three, so none may be null.
	 */
	public Fq12(Fq4 a, Fq4 b, Fq4 c) {
		super();
		coefficient[0] = a;
		coefficient[1] = b;
		coefficient[2] = c;
	}

	/**
	 * Returns a fresh array, so replacing an entry in it leaves this element unchanged, though the
	 * Fq4 objects themselves are shared.
	 */
	public Fq4[] getCoefficient() {
		Fq4[] arrays = new Fq4[coefficient.length];
		for (int i = 0; i < coefficient.length; i++) {
			arrays[i] = coefficient[i];
		}
		return arrays;
	}

	/**
	 * Pairs the six Fq2 slots as (a0,a1), (a2,a3), (a4,a5); exp_q flattens and rebuilds in this
	 * same order.
	 */
	public Fq12(Fq2 a0, Fq2 a1, Fq2 a2, Fq2 a3, Fq2 a4, Fq2 a5) {
		coefficient[0] = new Fq4(a0, a1);
		coefficient[1] = new Fq4(a2, a3);
		coefficient[2] = new Fq4(a4, a5);
	}

	public Fq12 add(Fq12 b) {
		Fq4 a0 = this.coefficient[0];
		Fq4 a1 = this.coefficient[1];
		Fq4 a2 = this.coefficient[2];

		Fq4 b0 = b.coefficient[0];
		Fq4 b1 = b.coefficient[1];
		Fq4 b2 = b.coefficient[2];

		Fq4 c2 = a2.add(b2);
		Fq4 c1 = a1.add(b1);
		Fq4 c0 = a0.add(b0);

		return new Fq12(c0, c1, c2);
	}

	public Fq12 sub(Fq12 b) {
		Fq4 a0 = this.coefficient[0];
		Fq4 a1 = this.coefficient[1];
		Fq4 a2 = this.coefficient[2];

		Fq4 b0 = b.coefficient[0];
		Fq4 b1 = b.coefficient[1];
		Fq4 b2 = b.coefficient[2];

		Fq4 c2 = a2.sub(b2);
		Fq4 c1 = a1.sub(b1);
		Fq4 c0 = a0.sub(b0);

		return new Fq12(c0, c1, c2);
	}

	/**
	 * Schoolbook product of two three-term polynomials using nine Fq4 products. Terms of degree 0
	 * to 2 are summed directly; the products whose degree reaches 3 or 4 (a2*b2 into c1, a2*b1 and
	 * a1*b2 into c0) go through mul_shift, so the result folds back into three coefficients.
	 */
	public Fq12 mul(Fq12 b) {
		Fq4 a0 = this.coefficient[0];
		Fq4 a1 = this.coefficient[1];
		Fq4 a2 = this.coefficient[2];

		Fq4 b0 = b.coefficient[0];
		Fq4 b1 = b.coefficient[1];
		Fq4 b2 = b.coefficient[2];
		Fq4 t1 = a2.mul(b0);
		Fq4 t2 = a1.mul(b1);
		t1 = t1.add(t2);
		t2 = a0.mul(b2);
		t1 = t1.add(t2);
		Fq4 c2 = t1;

		t1 = a1.mul(b0);
		t2 = a0.mul(b1);
		t1 = t1.add(t2);
		t2 = a2.mul_shift(b2);
		t1 = t1.add(t2);
		Fq4 c1 = t1;

		t1 = a0.mul(b0);
		t2 = a2.mul_shift(b1);
		t1 = t1.add(t2);
		t2 = a1.mul_shift(b2);
		t1 = t1.add(t2);
		Fq4 c0 = t1;

		return new Fq12(c0, c1, c2);
	}

	public Fq12 sqr() {
		return mul(this);
	}

	public Fq12 neg() {
		return ZERO.sub(this);
	}

	/**
	 * Right-to-left square-and-multiply: P runs through this^(2^i) and Q collects the powers whose
	 * bit is set. The top bit is always 1, so the loop stops one short and the last multiply is
	 * unconditional. Example e = 5 (101): bits = 3; at i=0 Q = P and P = this^2; at i=1 the bit is
	 * clear and P = this^4; finally Q = this * this^4 = this^5. e = 0 returns ONE.
	 */
	public Fq12 exp(BigInteger e) {
		int bits = e.bitLength();
		Fq12 Q = ONE;
		if (bits == 0) {
			return Q;
		}

		Fq12 P = this;
		for (int i = 0; i < bits - 1; i++) {
			if (e.testBit(i)) {
				Q = Q.mul(P);
			}
			P = P.mul(P);
		}
		Q = Q.mul(P);
		return Q;
	}

	/**
	 * Flattens the six Fq2 slots in constructor order, applies Fq2.exp_q to each and scales slots
	 * 1 to 5 by the matching q12_exp_q entry.
	 */
	public Fq12 exp_q() {
		Fq2 a_q2[] = new Fq2[6];
		Fq2 b_q2[] = new Fq2[6];

		a_q2[0] = this.coefficient[0].coefficient[0];
		a_q2[1] = this.coefficient[0].coefficient[1];
		a_q2[2] = this.coefficient[1].coefficient[0];
		a_q2[3] = this.coefficient[1].coefficient[1];
		a_q2[4] = this.coefficient[2].coefficient[0];
		a_q2[5] = this.coefficient[2].coefficient[1];
		for (int i = 0; i < 6; i++) {
			b_q2[i] = a_q2[i].exp_q();

			if (i == 0)
				continue;
			b_q2[i] = b_q2[i].mul(q12_exp_q[i]);
		}

		return new Fq12(b_q2[0], b_q2[1], b_q2[2], b_q2[3], b_q2[4], b_q2[5]);
	}

	/**
	 * The fast path needs two inverses, of this and of the exp_lastpart result; if either inv call
	 * throws, the catch computes the answer by exp with one fixed exponent instead.
	 */
	Fq12 final_exp() {
		Fq12 inv = null;
		Fq12 t0 = null;
		try {
			inv = inv();
			t0 = exp_lastpart(inv);
			inv = t0.inv();
		} catch (NonExistentException e) {
			// not invertible: fall back to plain exponentiation by the full final exponent
			BigInteger final_exp = new BigInteger(
					"061835E8B12594991A09A6AE43ADE454ACEF6F4E86411255C16BE7FBACA54D38"
							+ "DD9D1D3019DBA1539BF41BCB4067AA64BE8CB0476C5042CB93B5122D9"
							+ "74B7BA196F691269CEB7907239E0CB2A13873665ED57CD410455806B9"
							+ "7559B180EE9629F1C8D7D0598EEE9B93DC562FA23AFA5A3BED65F0063"
							+ "2C9CC80357732739295EDCB5A6B4B9EC19BA7A4DEFA394C04689AB78B"
							+ "D480FF56FA0696FD3135583D5AA1335D59C358AAC66EE2C3601D19F32"
							+ "C692FB14FC5412315EC5A54D51E82F7DD634550E98DCA2042C36B948E"
							+ "BD4AA170BAE804F361D729E88DC3E3945F87BF22030F4C6983D64089B"
							+ "DF703B00C9E53535A5BBD6C4AA78C62F31D16182C1D978AD0EFE915CA"
							+ "B1B62D11B760558913D719F2BB6793F9FE39F2568478B1A3E843D1FA0"
							+ "B48EE8FD4C31B8F6FE5E935A4B5F799CBD806A8225955B05B83E3D7E2"
							+ "D0B9698E4890AB7E824DC7C6135FEC864E1676B19FE1764AC0B7482FA"
							+ "CDD0F0D042330", 16);
			return exp(final_exp);
		}
		// Six exp_q applications on t0, then multiplied by the inverse of t0 now held in inv.
		Fq12 t1 = t0.exp_q();
		t1 = t1.exp_q();
		t1 = t1.exp_q();
		t1 = t1.exp_q();
		t1 = t1.exp_q();
		t1 = t1.exp_q();
		t1 = t1.mul(inv);

		// Two more exp_q applications on t1, times t1 itself.
		t0 = t1.exp_q();
		t0 = t0.exp_q();
		t0 = t0.mul(t1);
		return t0;
	}

	/**
	 * Precondition: inv must be the inverse of this, because the method mixes powers of inv with
	 * powers of this. inv^t, inv^(t^2) and inv^(t^3) are computed once and reused with the small
	 * exponents 18, 30, 36 and 12.
	 */
	private Fq12 exp_lastpart(Fq12 inv) {
		BigInteger t = new BigInteger("600000000058F98A", 16);
		Fq12 inv_t = inv.exp(t);
		Fq12 inv_t2 = inv_t.exp(t);
		Fq12 inv_t3 = inv_t2.exp(t);

		Fq12 t1;
		Fq12 t0;
		Fq12 t2;
		// t0 becomes inv^2 * (inv^t)^18 * (inv^(t^2))^30 * (inv^(t^3))^36.
		t0 = inv.sqr();
		BigInteger n_18 = BigInteger.valueOf(18);
		t1 = inv_t.exp(n_18);
		t0 = t0.mul(t1);

		BigInteger n_30 = BigInteger.valueOf(30);
		t1 = inv_t2.exp(n_30);
		t0 = t0.mul(t1);

		BigInteger n_36 = BigInteger.valueOf(36);
		t2 = inv_t3.exp(n_36);
		t0 = t0.mul(t2);

		// t2 still holds (inv^(t^3))^36 here, so this builds (inv^(t^2))^18 * (inv^(t^3))^36 *
		// (inv^t)^12 * this before one exp_q.
		t1 = inv_t2.exp(n_18);
		t2 = t1.mul(t2);
		BigInteger n_12 = BigInteger.valueOf(12);
		t1 = inv_t.exp(n_12);
		t2 = t1.mul(t2);
		t2 = mul(t2);
		t2 = t2.exp_q();
		t0 = t0.mul(t2);

		// this^(t*t*6) times this, then two exp_q applications.
		t1 = exp(t);
		t1 = t1.exp(t);
		t1 = t1.exp(BigInteger.valueOf(6));
		t1 = mul(t1);
		t1 = t1.exp_q();
		t1 = t1.exp_q();

		// t0 = t0*t1;
		t0 = t0.mul(t1);

		// Last factor: this with exp_q applied three times.
		t1 = exp_q();
		t1 = t1.exp_q();
		t1 = t1.exp_q();
		t0 = t0.mul(t1);
		return t0;
	}

	/**
	 * Builds cofactors t1 = a0^2 - shift(a1)*a2, t2 = shift(a2^2) - a0*a1 and t3 = a1^2 - a0*a2,
	 * forms the single Fq4 value shift(a1)*t3 + a0*t1 + shift(a2)*t2, inverts it once and scales
	 * each cofactor by it. A NonExistentException from Fq4.inv passes to the caller, and final_exp
	 * uses it to choose its fallback.
	 */
	public Fq12 inv() throws NonExistentException {
		Fq4 a0 = this.coefficient[0];
		Fq4 a1 = this.coefficient[1];
		Fq4 a2 = this.coefficient[2];

		Fq4 T0 = a0.sqr();
		// t0 holds shift(a1) for reuse in the combined value below, then is reassigned to
		// shift(a2) and finally to the inverse.
		Fq4 t0 = a1.shift();
		Fq4 T1 = t0.mul(a2);
		T0 = T0.sub(T1);

		Fq4 t1 = T0;

		T0 = a2.sqr();
		T0 = T0.shift();
		T1 = a0.mul(a1);
		T0 = T0.sub(T1);
		Fq4 t2 = T0;

		T0 = a1.sqr();
		T1 = a0.mul(a2);
		T0 = T0.sub(T1);
		Fq4 t3 = T0;

		T0 = t0.mul(t3);
		T1 = a0.mul(t1);
		T0 = T0.add(T1);

		t0 = a2.shift();
		T1 = t0.mul(t2);
		T0 = T0.add(T1);

		t0 = T0.inv();

		t1 = t1.mul(t0);
		Fq4 b0 = t1;
		t2 = t2.mul(t0);
		Fq4 b1 = t2;
		t3 = t3.mul(t0);
		Fq4 b2 = t3;
		return new Fq12(b0, b1, b2);
	}

	/**
	 * Writes twelve fields of qLen bytes from the highest slot down: c2 before c1 before c0, and
	 * within each Fq2 coefficient[1] before coefficient[0]. A 256-bit q gives qLen = 32 and 384
	 * bytes.
	 */
	public byte[] encode() {
		int qBits = Fq2.q.bitLength();
		int qLen = (qBits + 7) / 8;
		byte[] data = new byte[12 * qLen];
		byte[] bnData = Point.unsignedBigIntegerEncode(qBits,
				this.coefficient[2].coefficient[1].coefficient[1]);
		// Copies exactly qLen bytes per field, so each encoded integer must come back at least
		// that long.
		System.arraycopy(bnData, 0, data, 0, qLen);
		bnData = Point.unsignedBigIntegerEncode(qBits,
				this.coefficient[2].coefficient[1].coefficient[0]);
		System.arraycopy(bnData, 0, data, qLen, qLen);
		bnData = Point.unsignedBigIntegerEncode(qBits,
				this.coefficient[2].coefficient[0].coefficient[1]);
		System.arraycopy(bnData, 0, data, 2 * qLen, qLen);
		bnData = Point.unsignedBigIntegerEncode(qBits,
				this.coefficient[2].coefficient[0].coefficient[0]);
		System.arraycopy(bnData, 0, data, 3 * qLen, qLen);

		bnData = Point.unsignedBigIntegerEncode(qBits,
				this.coefficient[1].coefficient[1].coefficient[1]);
		System.arraycopy(bnData, 0, data, 4 * qLen, qLen);
		bnData = Point.unsignedBigIntegerEncode(qBits,
				this.coefficient[1].coefficient[1].coefficient[0]);
		System.arraycopy(bnData, 0, data, 5 * qLen, qLen);
		bnData = Point.unsignedBigIntegerEncode(qBits,
				this.coefficient[1].coefficient[0].coefficient[1]);
		System.arraycopy(bnData, 0, data, 6 * qLen, qLen);
		bnData = Point.unsignedBigIntegerEncode(qBits,
				this.coefficient[1].coefficient[0].coefficient[0]);
		System.arraycopy(bnData, 0, data, 7 * qLen, qLen);

		bnData = Point.unsignedBigIntegerEncode(qBits,
				this.coefficient[0].coefficient[1].coefficient[1]);
		System.arraycopy(bnData, 0, data, 8 * qLen, qLen);
		bnData = Point.unsignedBigIntegerEncode(qBits,
				this.coefficient[0].coefficient[1].coefficient[0]);
		System.arraycopy(bnData, 0, data, 9 * qLen, qLen);
		bnData = Point.unsignedBigIntegerEncode(qBits,
				this.coefficient[0].coefficient[0].coefficient[1]);
		System.arraycopy(bnData, 0, data, 10 * qLen, qLen);
		bnData = Point.unsignedBigIntegerEncode(qBits,
				this.coefficient[0].coefficient[0].coefficient[0]);
		System.arraycopy(bnData, 0, data, 11 * qLen, qLen);
		return data;
	}
}
