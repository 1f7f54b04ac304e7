/*
 * Quadratic extension over Fq2. An element is stored as a0 + a1·v with its two Fq2 coefficients.
 * shift multiplies by v, folding the v² term back through Fq2.shift. mul and inv rely on that same
 * reduction.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import net.belrerix.pki.NonExistentException;

public class Fq4 {
	Fq2[] coefficient;
	
	public Fq4(Fq2 a, Fq2 b) {
		coefficient = new Fq2[2];
		coefficient[0] = a;
		coefficient[1] = b;
	}
	
	/**
	 * New array, but its elements are the same Fq2 objects.
	 */
	public Fq2[] getCoefficient() {
		Fq2[] arrays = new Fq2[coefficient.length];
		for (int i = 0; i < coefficient.length; ++i) {
			arrays[i] = coefficient[i];
		}
		return arrays;
	}
	
	public Fq4 add(Fq4 b) {
		Fq2 a0, a1, b0, b1, c0, c1;
		a0 = coefficient[0];
		a1 = coefficient[1];
		
		b0 = b.coefficient[0];
		b1 = b.coefficient[1];
		
		c1 = a1.add(b1);
		c0 = a0.add(b0);
		return new Fq4(c0, c1);
	}
	
	public Fq4 sub(Fq4 b) {
		Fq2 a0, a1, b0, b1, c0, c1;
		a0 = coefficient[0];
		a1 = coefficient[1];
		
		b0 = b.coefficient[0];
		b1 = b.coefficient[1];
		
		c1 = a1.sub(b1);
		c0 = a0.sub(b0);
		return new Fq4(c0, c1);
	}
	
    /**
     * Karatsuba with three Fq2 products: c1 = (a0+a1)(b0+b1) − a0b0 − a1b1, and c0 = a0b0 +
     * shift(a1b1).
     */
    public Fq4 mul(Fq4 b) {
        Fq2 a0, a1, b0, b1, c0, c1;
		a0 = coefficient[0];
		a1 = coefficient[1];
		
		b0 = b.coefficient[0];
		b1 = b.coefficient[1];
        Fq2 c2, t1, t2, t3, t4;
        c2 = a1.mul(b1);
        c0 = a0.mul(b0);
        t1 = a1.add(a0);
        t2 = b1.add(b0);
        t3 = t1.mul(t2);
        t4 = t3.sub(c2);
        c1 = t4.sub(c0);
        t1 = c2.shift();
        c0 = c0.add(t1);
        return new Fq4(c0, c1);
    }
    
    public Fq4 sqr() {
    	return mul(this);
    }
    
    /**
     * (a0 + a1·v)·v gives low coefficient a1.shift() and high coefficient a0.
     */
    public Fq4 shift() {
    	Fq2 a0, a1, b0, b1;
		a0 = coefficient[0];
		a1 = coefficient[1];
		Fq2 t1 = a1.shift();
		b0 = t1;
		b1 = a0;
		return new Fq4(b0, b1);
    }
    
    public Fq4 mul_shift(Fq4 b) {
    	Fq4 ab = mul(b);
    	return ab.shift();
    }
    
    /**
     * Inverse is the conjugate (a0, −a1) divided by the norm a0² − shift(a1²); a zero norm makes
     * Fq2.inv throw NonExistentException.
     */
    public Fq4 inv() throws NonExistentException {
        Fq2 a0, a1, b0, b1;
		a0 = coefficient[0];
		a1 = coefficient[1];
        Fq2 T0, T1;
        T0 = a0.sqr();
        T1 = a1.sqr().shift();
        T0 = T0.sub(T1);
        T0 = T0.inv();
        b0 = a0.mul(T0);
        b1 = Fq2.ZERO.sub(a1);
        b1 = b1.mul(T0);
        return new Fq4(b0, b1);
    }
		
}
