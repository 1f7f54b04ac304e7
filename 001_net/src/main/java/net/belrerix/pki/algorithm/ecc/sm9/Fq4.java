/*
 * Arithmetic in Fq4, written as A0 + A1*SQRT2 over Fq2, where multiplying by SQRT2 squared is
 * carried out by Fq2.shift. Each operation builds a new Fq4 from Fq2 results.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import net.belrerix.pki.NonExistentException;

//sm9中Fq4=Fq2(SQRT2),则Fq4中的值可以写成 Fq4=A0+A1*SQRT2,A0,A1∈Fq2
//我们仅有一次扩张
public class Fq4{
	Fq2[] coefficient=new Fq2[2];
	public Fq4(Fq2 a0,Fq2 a1){
		coefficient[0]=a0;
		coefficient[1]=a1;
	}
	public Fq2[] getCoefficient(){
		// Returns a new array, so replacing its entries does not alter this value.
		Fq2[] out = new Fq2[coefficient.length];
		for(int i=0;i<coefficient.length;i++) out[i]=coefficient[i];
		return out;
	}
	public Fq4 add(Fq4 other){
		Fq2 this_data0 = this.coefficient[0];
		Fq2 this_data1 = this.coefficient[1];
		
		Fq2 other_data0=other.coefficient[0];
		Fq2 other_data1=other.coefficient[1];
		
		Fq2 out_data1=this_data1.add(other_data1);
		Fq2 out_data0=this_data0.add(other_data0);

		Fq4 out = new Fq4(out_data0,out_data1);
		return out;
	}
	public Fq4 sub(Fq4 other){
		Fq2 this_data0 = this.coefficient[0];
		Fq2 this_data1 = this.coefficient[1];
		
		Fq2 other_data0=other.coefficient[0];
		Fq2 other_data1=other.coefficient[1];
		
		Fq2 out_data1=this_data1.sub(other_data1);
		Fq2 out_data0=this_data0.sub(other_data0);
		
		Fq4 out = new Fq4(out_data0,out_data1);
		return out;
	}
	public Fq4 mul(Fq4 other){
		Fq2 this_data0 = this.coefficient[0];
		Fq2 this_data1 = this.coefficient[1];

		Fq2 other_data0=other.coefficient[0];
		Fq2 other_data1=other.coefficient[1];
		
		// Karatsuba form with three Fq2 products. The SQRT2 term is (a0+a1)(b0+b1) - a1b1 - a0b0.
		// The constant term is a0b0 plus a1b1 shifted, since SQRT2 squared is applied by shift.
		Fq2 other_shift1=this_data1.mul(other_data1);
		Fq2 other_shift0=this_data0.mul(other_data0);
		
		Fq2 other_shift3=this_data1.add(this_data0);
		Fq2 other_shift2=other_data1.add(other_data0);
		Fq2 out_data1 = other_shift3.mul(other_shift2);
				
		out_data1=out_data1.sub(other_shift1).sub(other_shift0);
		Fq2 out_data0 = other_shift1.shift();
		out_data0 = other_shift0.add(out_data0);
		
		Fq4 out=new Fq4(out_data0, out_data1);
		return out;
	}
	public Fq4 sqr(){
		return this.mul(this);
	}
	//SQRT2 shift
	public Fq4 shift(){
		// Multiplies by SQRT2: (A0 + A1*SQRT2)*SQRT2 = shift(A1) + A0*SQRT2.
		Fq2 A1=this.coefficient[0];
		Fq2 A2A3=this.coefficient[1];
		A2A3=A2A3.shift();
		return new Fq4(A2A3, A1);
	}
	//mul SQRT2
	public Fq4 mul_shift(Fq4 other){
		return this.mul(other).shift();
	}
	
	public Fq4 inv() throws NonExistentException{
		// Conjugate over norm: 1/(A0 + A1*SQRT2) = (A0 - A1*SQRT2)/(A0^2 - shift(A1^2)). A norm
		// that cannot be inverted surfaces as NonExistentException from Fq2.inv.
		Fq2 A0=this.coefficient[0];
		Fq2 A1=this.coefficient[1];
		
		Fq2 A0A0=A0.sqr();
		Fq2 A1A1=A1.sqr();
		A1A1=A1A1.shift();
		A0A0=A0A0.sub(A1A1);
		
		A0A0=A0A0.inv();
		
		A0=A0.mul(A0A0);
		A1=Fq2.ZERO.sub(A1);
		A1=A1.mul(A0A0);
		
		return new Fq4(A0, A1);
	}
}
