/*
 * Points with coordinates in Fq2, plus the Fq12 line evaluations and the loop that pair builds
 * from them. Both coordinates null marks the point at infinity. add and Double use chord and
 * tangent slopes, and mul builds scalar multiples from those two. pair walks a fixed exponent bit
 * by bit, starting from this point as T. At each bit it squares an Fq12 accumulator and multiplies
 * in line values from gvv and guv, evaluated at an outside Point P. It then adds two more line
 * values at Frobenius images of this point and applies final_exp.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Point;

public class Fq2Point {
	/**
	 * Both fields null marks infinity; isInfinity, equals and encode all test for it that way.
	 */
	private Fq2 x;
	private Fq2 y;
	
	public Fq2Point(Fq2 x, Fq2 y) {
		this.x = x;
		this.y = y;
	}
	
	private static Fq2Point getInfinityPonit() {
		return new Fq2Point(null, null);
	}
	
	public Fq2 getX() {
		return x;
	}
	
	public Fq2 getY() {
		return y;
	}
	
	public boolean isInfinity() {
		if (x == null && y == null) {
			return true;
		}
		return false;
	}
	
	// 判断 y=-y
	private boolean equalNeg() {
		if (isInfinity()) {
			return true;
		}
		// When y equals −y, 2y is zero and has no inverse, so Double must return infinity before
		// reaching t1.inv().
		return y.equals(y.neg());
	}
	
	/**
	 * True when b is the mirror of this point (same x, opposite y); infinity is only the negative
	 * of infinity.
	 */
	private boolean isNeg(Fq2Point b) {
		if (isInfinity()) {
			return b.isInfinity();
		}
		Fq2 x1, y1, x2, y2; 
		x1 = x;
		y1 = y;
		x2 = b.x;
		y2 = b.y;
		
		if (!x1.equals(x2)) {
			return false;
		}
		
		Fq2 neg = y1.neg();
		return neg.equals(y2);
	}
	
	public Fq2Point Double() throws NonExistentException {
		if (isInfinity()) {
			return this;
		}
		
		if (equalNeg()) {
			return getInfinityPonit();
		}
		
		Fq2 x1, y1, x2, y2;
		Fq2 t1, t2, t3;
		Fq2 inv;
		
		x1 = x;
		y1 = y;
		
		// t1 = 2y and t3 = 3x², so t2 below becomes the tangent slope λ = 3x²/(2y); the formula
		// has no curve term in x.
		t1 = y1.add(y1);
		inv = t1.inv();
		t2 = x1.sqr();
		
		t3 = t2.add(t2).add(t2);
		t2 = t3.mul(inv);
		t1 = t2.sqr();
		
		// x2 = λ² − 2·x1, then y2 = λ·(x1 − x2) − y1.
		t1 = t1.sub(x1).sub(x1);
		x2 = t1;
		
		t1 = x1.sub(x2);
		t1 = t2.mul(t1);
		t1 = t1.sub(y1);
		y2 = t1;
		return new Fq2Point(x2, y2);
	}
	
	public Fq2Point add(Fq2Point b) throws NonExistentException {
		if (isInfinity()) {
			return b;
		}
		
		if (b.isInfinity()) {
			return this;
		}
		
		// Equal points go to Double because x2 − x1 would be zero and chord slope inversion would
		// fail.
		if (this.equals(b)) {
			return Double();
		}
		
		if (isNeg(b)) {
			return getInfinityPonit();
		}
		
		Fq2 x1, y1, x2, y2;
		Fq2 t1, t2;
		Fq2 inv;
		Fq2 x3, y3;
		
		x1 = x;
		y1 = y;
		x2 = b.x;
		y2 = b.y;
		
		// Chord slope λ = (y2 − y1)/(x2 − x1); x3 = λ² − x1 − x2 and y3 = λ·(x1 − x3) − y1.
		t1 = x2.sub(x1);
		inv = t1.inv();
		t1 = y2.sub(y1);
		t1 = t1.mul(inv);
		t2 = t1.sqr();
		t2 = t2.sub(x1);
		t2 = t2.sub(x2);
		x3 = t2;
		t2 = x1.sub(x3);
		t2 = t1.mul(t2);
		t2 = t2.sub(y1);
		y3 = t2;
		return new Fq2Point(x3, y3);
	}
	
	public Fq2Point mul(BigInteger e) throws NonExistentException {
		int bits = e.bitLength();
		Fq2Point Q = getInfinityPonit();
		
		if (bits == 0) {
			return Q;
		}
		
		Fq2Point P = this;
		for (int i = 0; i < bits - 1; i++) {
			if (e.testBit(i)) {
				Q = Q.add(P);
			}
			P = P.Double();
		}
		// The top bit is always set, so it is added after the loop to skip one needless doubling.
		Q = Q.add(P);
		return Q;
	}
	
	//计算点在切线上函数值
	private Fq12 gvv(Point Q) throws PkiException {
		if (isInfinity()) {
			throw new PkiException("infinity");
		}
		// V -> V12, Q -> Q12
		Fq12Point V12 = new Fq12Point(this);
		Fq12Point Q12 = new Fq12Point(Q);
		
		// Tangent line at this point V, evaluated at Q lifted into Fq12: (xQ − xV)·λ − yQ + yV.
		Fq12 t1;
		t1 = Q12.getX().sub(V12.getX());
		Fq12 l1;
		l1 = lambda1();
		t1 = t1.mul(l1);
		t1 = t1.sub(Q12.getY());
		t1 = t1.add(V12.getY());
		return t1;
	}
	
	//计算切线斜率
	private Fq12 lambda1() throws NonExistentException {
		// Same slope 3x²/(2y) as Double, times Fq2.SQRT2, placed as the last of six Fq2
		// coefficients with the rest zero; throws when 2y has no inverse.
		Fq2 x, y;
		x = this.x;
		y = this.y;
		Fq2 t1, t2;
		Fq2 inv;
		Fq2 b, c;
		
		t1 = y.add(y);
		inv = t1.inv();
		t2 = x.sqr();
		
		t1 = t2.add(t2).add(t2);
		
		t1 = t1.mul(inv);
		
		
		b = t1;
		c = b.mul(Fq2.SQRT2);
		return new Fq12(Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, c);
	}
	
	//计算点在弦上的函数值
	private Fq12 guv(Fq2Point V, Point Q) throws PkiException {
		if (this.isInfinity() || V.isInfinity()) {
			throw new PkiException("infinity");
		}
		
		// Equal points have no chord, since xu − xv would be zero, so the tangent value is used
		// instead.
		if (this.equals(V)) {
			return gvv(Q);
		}
		
		// V -> V12, Q -> Q12
		Fq12Point V12 = new Fq12Point(V);
		Fq12Point Q12 = new Fq12Point(Q);
		
		Fq12 t1;
		// Same line form as gvv, but through V with the chord slope from lambda2.
		t1 = Q12.getX().sub(V12.getX());
		Fq12 l2;
		l2 = lambda2(V);
		t1 = t1.mul(l2);
		t1 = t1.sub(Q12.getY());
		t1 = t1.add(V12.getY());
		return t1;
	}
	
	/**
	 * Chord slope (yu − yv)/(xu − xv), embedded in Fq12 the same way as lambda1.
	 */
	private Fq12 lambda2(Fq2Point V) throws NonExistentException {
		Fq2 xu, yu;
		xu = this.x;
		yu = this.y;
		
		Fq2 xv, yv;
		xv = V.getX();
		yv = V.getY();
		
		Fq2 t1;
		Fq2 inv;
		Fq2 b, c;
		
		t1 = xu.sub(xv);
		inv = t1.inv();
		t1 = yu.sub(yv);
		
		t1 = t1.mul(inv);
		
		b = t1;
		c = b.mul(Fq2.SQRT2);
		return new Fq12(Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, c);
	}
	
	public Fq12 pair(Point P) throws PkiException {
		Fq12 f;
		Fq12 gttp;
		f = Fq12.ONE;
		
		Fq2Point T = this;
		BigInteger a = new BigInteger("02400000000215D93E", 16);
		int bits = a.bitLength();
		// From the bit below the top downward: f = f²·(tangent at T), T = 2T, and on a set bit f
		// is multiplied by the chord through T and this point, then T += this.
		for (int i = bits - 2; i >= 0; i--) {
			f = f.mul(f);
			gttp = T.gvv(P);
			f = f.mul(gttp);
			T = T.Double();
			if (a.testBit(i)) {
				Fq12 gtqp;
				gtqp = T.guv(this, P);
				f = f.mul(gtqp);
				T = T.add(this);
			}
		}
		// Raising each Fq12 coordinate to the q-th power gives Q1, and doing it twice gives Q2,
		// whose y is negated before conversion back to Fq2.
		Fq12Point Q12 = new Fq12Point(this);
		Fq12 xQ1 = Q12.getX().exp_q();
		Fq12 yQ1 = Q12.getY().exp_q();
		Fq12 xQ2 = xQ1.exp_q();
		Fq12 yQ2 = yQ1.exp_q();
		Fq12 negyQ2 = yQ2.neg();
		
		Fq2Point Q1 = new Fq12Point(xQ1, yQ1).toFq2Point();
		Fq2Point negQ2 = new Fq12Point(xQ2, negyQ2).toFq2Point();
		
		Fq12 gtqp;
		gtqp = T.guv(Q1, P);
		f = f.mul(gtqp);
		T = T.add(Q1);
		// T is not advanced after this last line value, since nothing reads it afterwards.
		gtqp = T.guv(negQ2, P);
		f = f.mul(gtqp);
		f = f.final_exp();
		return f;
	}
	
	@Override
	public boolean equals(Object b) {
		// Null-aware comparison of each coordinate, so two infinity points are equal.
		if (!(b instanceof Fq2Point)) {
			return false;
		}
		Fq2Point p = (Fq2Point) b;
		if (x == null) {
			if (p.x != null) {
				return false;
			}
		} else {
			if (p.x == null) {
				return false;
			}
			if (!x.equals(p.x)) {
				return false;
			}
		}
		
		if (y == null) {
			if (p.y != null) {
				return false;
			}
		} else {
			if (p.y == null) {
				return false;
			}
			if (!y.equals(p.y)) {
				return false;
			}
		}
		return true; 
	}
	
	public byte[] encode() {
		if (isInfinity()) {
			// Infinity encodes as a single zero byte, which Parse recognises.
			return new byte[1];
		}
		byte[] xEncode = x.encode();
		byte[] yEncode = y.encode();
		byte[] data = new byte[1 + xEncode.length + yEncode.length];
		
		data[0] = 0x04;
		System.arraycopy(xEncode, 0, data, 1, xEncode.length);
		System.arraycopy(yEncode, 0, data, 1 + xEncode.length, yEncode.length);
		
		return data;
	}
	
	public static Fq2Point Parse(byte[] data) {
		if (data.length == 1 && data[0] == 0) {
			return getInfinityPonit();
		}
		int qBits = Fq2.q.bitLength();
		int length = (qBits + 7) / 8;
		// length = ⌈qBits/8⌉; for a 256-bit q, length = 32 and a point is 129 bytes: 0x04 followed
		// by four 32-byte integers.
		if (data.length != length * 4 + 1) {
			return null;
		}
		if (data[0] != 0x04) {
			return null;
		}
		
		// Each coordinate's second component comes first and is passed as the second Fq2
		// constructor argument. Bad length or prefix returns null rather than throwing.
		byte[] buf = new byte[length];
		for (int i = 0; i < length; i++) {
			buf[i] = data[i + 1];
		}
		BigInteger x1 = new BigInteger(1, buf);
		
		for (int i = 0; i < length; i++) {
			buf[i] = data[i + 1 + length];
		}
		BigInteger x0 = new BigInteger(1, buf);
		
		Fq2 x = new Fq2(x0, x1);
		
		for (int i = 0; i < length; i++) {
			buf[i] = data[i + 1 + length * 2];
		}
		BigInteger y1 = new BigInteger(1, buf);
		
		for (int i = 0; i < length; i++) {
			buf[i] = data[i + 1 + length * 3];
		}
		BigInteger y0 = new BigInteger(1, buf);
		
		Fq2 y = new Fq2(y0, y1);
		
		
		return new Fq2Point(x, y);
	}
}
