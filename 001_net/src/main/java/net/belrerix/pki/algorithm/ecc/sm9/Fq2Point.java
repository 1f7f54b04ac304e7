/*
 * Affine points on an elliptic curve over Fq2, with null x and y standing for the point at
 * infinity. Double and add implement the chord-and-tangent group law that mul repeats. pair runs a
 * Miller loop whose line values, from gvv and guv, are evaluated at a Point lifted into Fq12, then
 * adds lines through Frobenius images and finishes with Fq12.final_exp. encode and Parse give a
 * 0x04-prefixed byte form.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Point;

//sm9中，Fq2有限域上的椭圆曲线参数 (y^2=x^3+b);
public class Fq2Point{

	private Fq2 x;
	private Fq2 y;
	
	public Fq2Point(Fq2 x,Fq2 y){
		this.x=x;
		this.y=y;
	}
	private static Fq2Point getInfinityPonit(){
		return new Fq2Point(null,null);
	}
	public Fq2 getX(){
		return x;
	}
	public Fq2 getY(){
		return y;
	}
	public boolean isInfinity(){
		return x==null && y==null;
	}
	//是否y=0;
	private boolean equalNeg(){
		if(isInfinity()) return true;
		// A y equal to its own negation means y is zero, where the tangent is vertical.
		return y.equals(y.neg());
	}
	private boolean isNeg(Fq2Point P){
		if(isInfinity()) return P.isInfinity();
		Fq2 this_x = x;
		Fq2 this_y = y;
		Fq2 P_x = P.x;
		Fq2 P_y = P.y;
		if(!this_x.equals(P_x)) return false;
		return this_y.neg().equals(P_y);
	}
	
	public Fq2Point Double() throws NonExistentException{
		if(isInfinity()) return this;
		// A zero y would make 2y non-invertible, so the double of such a point is returned as
		// infinity.
		if(equalNeg()) return getInfinityPonit();
		
		Fq2 this_x = x;
		Fq2 this_y = y;
		
		Fq2 y3n1 = this_y.add(this_y).inv();
		Fq2 x2n3 = this_x.sqr();
		x2n3 = x2n3.add(x2n3).add(x2n3);
		Fq2 lambda = x2n3.mul(y3n1);
		
		Fq2 tmpx  = lambda.sqr().sub(this.x).sub(this.x);
		Fq2 tmpy = lambda.mul(this_x.sub(tmpx)).sub(this_y);
		
		return new Fq2Point(tmpx, tmpy);
	}
	
	public Fq2Point add(Fq2Point P) throws NonExistentException{
		if(this.isInfinity()) return P;
		if(P.isInfinity()) return this;
		// Equal points need the tangent, because the chord slope would invert x2 - x1 = 0; equal x
		// with opposite y gives infinity.
		if(this.equals(P)) return this.Double();
		if(isNeg(P)) return getInfinityPonit();
		
		Fq2 this_x = x;
		Fq2 this_y = y;
		Fq2 P_x = P.x;
		Fq2 P_y = P.y;
		
		Fq2 x2n1 = P_x.sub(this_x).inv();
		Fq2 lambda = P_y.sub(this_y).mul(x2n1);
		
		Fq2 tmpx = lambda.sqr().sub(this_x).sub(P_x);
		Fq2 tmpy = lambda.mul(this_x.sub(tmpx)).sub(this_y);
		
		return new Fq2Point(tmpx,tmpy);
	}
	
	public Fq2Point mul(BigInteger num) throws NonExistentException{
		// Right-to-left double-and-add: bits below the top one add successive doublings of P, and
		// the top bit, always set, is added last. For num = 5 (binary 101): add P, double to 2P,
		// double to 4P, then return P + 4P. A zero num returns infinity.
		int len = num.bitLength();
		Fq2Point Q0 = Fq2Point.getInfinityPonit();
		if(len==0) return Q0;
		
		Fq2Point P = this;
		
		for(int i=0;i<len-1;i++){
			if(num.testBit(i)){
				Q0=Q0.add(P);
			}
			P=P.Double();
		}
		return Q0.add(P);
	}
	
	//ate，计算一组参数的函数
	private Fq12 gvv(Point Q) throws PkiException{
			// Tangent line at this point, evaluated at Q: lambda1 times (xQ - xT), minus yQ, plus
			// yT, all in Fq12.
			if(this.isInfinity()) throw new PkiException("infinity");
		Fq12Point this_P12 = new Fq12Point(this);
		Fq12Point Q_P12 = new Fq12Point(Q);
			
		Fq12 tmp_x = Q_P12.getX();
		Fq12 _tmp_x= this_P12.getX();
		tmp_x=tmp_x.sub(_tmp_x);
		Fq12 tmp = tmp_x.mul(this.lambda1());
			
		Fq12 tmp_y = Q_P12.getY();
		tmp_y = tmp.sub(tmp_y);
		tmp_y = tmp_y.add(this_P12.getY());
			
		return tmp_y;
	}
	private Fq12 lambda1() throws NonExistentException{
		Fq2 this_x = x;
		Fq2 this_y = y;
			
			
		Fq2 y3n1 = this_y.add(this_y).inv();
		Fq2 x2n3 = this_x.sqr();
		x2n3 = x2n3.add(x2n3).add(x2n3);
			
		Fq2 tmp = x2n3.mul(y3n1);
		// The tangent slope, times Fq2.SQRT2, fills the last of the six Fq12 coefficients; the
		// other five are zero.
		tmp=tmp.mul(Fq2.SQRT2);
			
		return new Fq12(Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, 
				Fq2.ZERO, Fq2.ZERO,tmp);
	}
	private Fq12 guv(Fq2Point R,Point Q) throws PkiException{
		if(this.isInfinity()||R.isInfinity()) throw new PkiException("infinity");
		if(this.equals(R)) return gvv(Q);
		Fq12Point R_P12=new Fq12Point(R);
		Fq12Point Q_P12=new Fq12Point(Q);
		
		Fq12 tmp_x = Q_P12.getX();
		Fq12 _tmp_x = R_P12.getX();
		tmp_x =tmp_x.sub(_tmp_x);
		Fq12 tmp= lambda2(R);
		tmp = tmp_x.mul(tmp);
		
		Fq12 tmp_y = Q_P12.getY();
		tmp_y=tmp.sub(tmp_y);
		tmp_y = tmp_y.add(R_P12.getY());
		
		return tmp_y;
	}
	
	private Fq12 lambda2(Fq2Point R) throws NonExistentException{
		Fq2 this_x = x;
		Fq2 this_y = y;
			
		Fq2 R_x = R.getX();
		Fq2 R_y = R.getY();
			
		Fq2 tmpx = this_x.sub(R_x).inv();
		tmpx = this_y.sub(R_y).mul(tmpx);
		Fq2 tmp = tmpx.mul(Fq2.SQRT2);
		return new Fq12(Fq2.ZERO, Fq2.ZERO, Fq2.ZERO, 
						Fq2.ZERO, Fq2.ZERO, tmp);
	}
	public Fq12 pair(Point Q) throws PkiException{
		// Miller loop over the bits of ate below its top bit. Each step squares f, multiplies by
		// the tangent at T and doubles T. For a set bit it also multiplies by the line through T
		// and this before adding this to T. Each line is taken before T changes.
		Fq12 f=Fq12.ONE;
		Fq2Point T=this;
		BigInteger ate = new BigInteger("02400000000215D93E",16);
		int i=ate.bitLength()-2;
		for(;i>=0;i--){
			f=f.mul(f).mul(T.gvv(Q));
			T=T.Double();
			if(ate.testBit(i)){
				f=f.mul(T.guv(this, Q));
				T=T.add(this);
			}
		}
		
		// Q1 and Q2 come from applying exp_q once and twice to this point's Fq12 lift, and Q2's y
		// is negated. Their lines with T and with T + Q1 complete f before final_exp.
		Fq12Point P1 = new Fq12Point(this);
		Fq12 Q1_x = P1.getX().exp_q();
		Fq12 Q1_y = P1.getY().exp_q();
		
		Fq12 Q2_x = Q1_x.exp_q();
		Fq12 Q2_y = Q1_y.exp_q();
		Q2_y=Q2_y.neg();

		Fq2Point Q1 = new Fq12Point(Q1_x,Q1_y).toFq2Point();
		Fq2Point Q2 = new Fq12Point(Q2_x,Q2_y).toFq2Point();
		f=f.mul(T.guv(Q1, Q));
		Fq2Point T_=T.add(Q1);
		f=f.mul(T_.guv(Q2, Q));

		return f.final_exp();
	}
	
	@Override
	public boolean equals(Object obj) {
		// The comparison handles null coordinates, so any two infinity points compare equal.
		if(!(obj instanceof Fq2Point)) return false;
		Fq2Point other = (Fq2Point)obj;
		
		if(this.x==null){
			if(other.x!=null) return false;
		}else{
			if(other.x==null) return false;
			if(!this.x.equals(other.x)) return false;
		}
		
		if(this.y==null){
			if(other.y!=null) return false;
		}else{
			if(other.y==null) return false;
			if(!this.y.equals(other.y)) return false;
		}
		return true;
	}
	
	public byte[] encode(){
		// Infinity encodes as one zero byte, which is the only input that Parse maps back to
		// infinity.
		if(this.isInfinity()) return new byte[1];
		
		byte[] BX=this.x.encode();
		byte[] BY=this.y.encode();
		
		byte[] out = new byte[1+BX.length+BY.length];
		out[0]=0x04;
		System.arraycopy(BX, 0, out, 1, BX.length);
		System.arraycopy(BY, 0, out, 1+BX.length, BY.length);
		return out;
	}
	public static Fq2Point Parse(byte[] input){
		if(input.length==1&&input[0]==0) return Fq2Point.getInfinityPonit();
		
		// sz is the byte length of q, and four such fields follow the 0x04 prefix. For a 256-bit
		// q, sz is 32 and the input must be 129 bytes. A wrong length or prefix returns null.
		int sz=(Fq2.q.bitLength()+7)/8;
		if(input.length!=sz*4+1) return null;
		if(input[0]!=0x04) return null;
		
		byte[] xi_value=new byte[sz];
		int i=0;
		
		for(i=0;i<sz;i++) xi_value[i]=input[i+1];
		BigInteger i_value=new BigInteger(1,xi_value);
		for(i=0;i<sz;i++) xi_value[i]=input[i+1+sz];
		BigInteger r_value=new BigInteger(1,xi_value);
		Fq2 X2=new Fq2(r_value, i_value);
		
		for(i=0;i<sz;i++) xi_value[i]=input[i+1+sz*2];
		i_value=new BigInteger(1,xi_value);
		for(i=0;i<sz;i++) xi_value[i]=input[i+1+sz*3];
		r_value=new BigInteger(1,xi_value);
		Fq2 Y2=new Fq2(r_value, i_value);
		return new Fq2Point(X2,Y2);
	}
}
