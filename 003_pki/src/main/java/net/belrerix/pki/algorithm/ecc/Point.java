/*
 * Represents points on a prime-field elliptic curve in Jacobian coordinates, where the affine
 * point is (x/z², y/z³), z = 0 marks infinity, and zz caches z² mod p so that addition and
 * doubling need no field inversion. add and multiple2 build new points, and multiplek combines
 * them either by plain double-and-add or, once preCompute has filled this instance's table of
 * 2^(4i) multiples, by a fixed-base window method. normalize converts the point in place to affine
 * form; getX and getY call it, and the encoders use them to write the uncompressed or compressed
 * octet string. SquareRoot is a standalone modular square root for primes congruent to 3 mod 4 or
 * 5 mod 8.
 */
package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;

/**
 * 椭圆曲线点
 */
public class Point {
    
    /**
     * 构造椭圆曲线点
     * @param curve 域椭圆曲线（必须是素域）
     * @param x 仿射坐标x
     * @param y 仿射坐标y
     */
    public Point(Curve curve,BigInteger x,BigInteger y)
    {
        // Affine input maps to Jacobian form with z = 1, so zz is 1 as well; x and y are stored as
        // given, with no reduction mod p.
        this.curve=curve;
        this.x=x;
        this.y=y;
        this.z=BigInteger.ONE;
        this.zz=BigInteger.ONE;
    }
    
    /**
     * 内部构造椭圆曲线点（Jacobian坐标）
     */
    private Point(Curve curve,
            BigInteger x,
            BigInteger y,
            BigInteger z)
    {
        this.curve=curve;
        this.x=x;
        this.y=y;
        this.z=z;
        // zz is reduced mod p here so that add and doubling can multiply by it directly; for
        // infinity (z = 0) it is 0.
        BigInteger zz=z.pow(2);
        zz=zz.mod(curve.getP());
        this.zz=zz;
    }
    
    /**
     * 获取无穷远点
     * @param curve
     * @return 无穷远点
     */
    private static Point getInfinityPonit(Curve curve)
    {
        // Any triple with z = 0 is infinity, and isInfinity looks only at z; (1, 1, 0) is the
        // representation used here.
        return new Point(curve,BigInteger.ONE,BigInteger.ONE,BigInteger.ZERO);
    }
    
    public boolean isInfinity()
    {
        if(z.signum()==0) return true;
        else return false;
    }
    
    public Curve getCurve()
    {
        return curve;
    }
    
    public Point negate()
    {
        if(isInfinity()) return getInfinityPonit(curve);
        // x and z are kept and y becomes p − y (mod p); z³ is unchanged, so this is the affine
        // inverse (x, −y).
        return new Point(curve,x,y.negate().mod(curve.getP()),z);
    }
    
    private boolean isNegate(Point b)
    {
        // Compares the raw stored values, so it reports true only when x and z match exactly and
        // the two y values add up to zero as integers.
        if(!x.equals(b.x)) return false;
        if(!z.equals(b.z)) return false;
        BigInteger zero=y.add(b.y);
        if(zero.signum()==0) return true;
        else return false;
    }
    
    public Point add(Point c)
    {
        // These raw-coordinate checks catch only identical representations; equal or opposite
        // points with different z fall through to the L3 and L6 tests below.
        if(this.isInfinity()) return c;
        if(c.isInfinity()) return this;
        if(this.equals(c)) return multiple2();
        if(this.isNegate(c)) return getInfinityPonit(curve);
        BigInteger X1=x;
        BigInteger Y1=y;
        BigInteger Z1=z;
        BigInteger X2=c.x;
        BigInteger Y2=c.y;
        BigInteger Z2=c.z;
        BigInteger p=curve.getP();
        
        // L1 = X1·Z2² and L2 = X2·Z1² put both x values on a common scale, so L3 = L1 − L2 is zero
        // exactly when the affine x coordinates agree.
        BigInteger L1=X1.multiply(c.zz);
        BigInteger L2=X2.multiply(zz);
        BigInteger L3=L1.subtract(L2);
        L3=L3.mod(p);
        
        BigInteger zzz2=c.z.multiply(c.zz);
        zzz2=zzz2.mod(p);
        // L4 = Y1·Z2³ and L5 = Y2·Z1³ do the same for y.
        BigInteger L4=Y1.multiply(zzz2);
        BigInteger zzz1=z.multiply(zz);
        zzz1=zzz1.mod(p);
        BigInteger L5=Y2.multiply(zzz1);
        BigInteger L6=L4.subtract(L5);
        L6=L6.mod(p);
        // Same x with same y means the same point, which is doubled; same x with different y means
        // negatives, whose sum is infinity. Without this test the general formula would give z = 0
        // even for a doubling.
        if(L3.signum()==0) return L6.signum()==0?multiple2():getInfinityPonit(curve);
        
        BigInteger L7=L1.add(L2);
        L7=L7.mod(p);
        BigInteger L8=L4.add(L5);
        L8=L8.mod(p);
        
        BigInteger L6_2=L6.pow(2);
        BigInteger L3_2=L3.pow(2);
        BigInteger L7_L3_2=L7.multiply(L3_2);
        BigInteger X3=L6_2.subtract(L7_L3_2);
        X3=X3.mod(p);
        
        BigInteger X3_2=X3.add(X3);
        BigInteger L9=L7_L3_2.subtract(X3_2);
        L9=L9.mod(p);
        
        BigInteger L9_L6=L9.multiply(L6);
        BigInteger L3_3=L3_2.multiply(L3);
        L3_3=L3_3.mod(p);
        BigInteger L8_L3_3=L8.multiply(L3_3);
        
        // t = L9·L6 − L8·L3³ must be halved mod p. An even residue is halved exactly by a shift,
        // for example 6 becomes 3. An odd residue is multiplied by curve.getTwoInverse(), which
        // must be the inverse of 2 mod p for the result to be correct.
        BigInteger t=L9_L6.subtract(L8_L3_3);
        t=t.mod(p);
        BigInteger Y3;
        if(!t.testBit(0)){
            Y3=t.shiftRight(1);
        }else{
            Y3=t.multiply(curve.getTwoInverse());
        }
        Y3=Y3.mod(p);
        
        t=Z1.multiply(Z2);
        t=t.mod(p);
        // Z3 = Z1·Z2·L3 is nonzero here, because both inputs have nonzero z and L3 is nonzero mod
        // the prime p.
        BigInteger Z3=t.multiply(L3);
        Z3=Z3.mod(p);
        return new Point(curve,X3,Y3,Z3);
    }
    
    public Point multiple2()
    {
        if(this.isInfinity()) return this;
        // Only a point whose stored y is 0 passes isNegate against itself; such a point has order
        // 2 and doubles to infinity.
        if(this.isNegate(this)) return getInfinityPonit(curve);
        return basicMultiple2();
    }
    
    public Point multiplek(BigInteger k)
    {
        // The table covers getWindowLength() 4-bit digits. Calls made before preCompute, and
        // scalars at or above p, take the plain double-and-add path instead.
        if(W==null || k.compareTo(curve.getP())>=0){
            return basicMultiplek(k);
        }else{
            return fastMultiplek(k);
        }
    }
    
    /**
     * Right-to-left double-and-add: p holds this·2^i while q sums the terms for the set bits of k.
     * For k = 6 (binary 110), bit 0 is clear and p becomes 2P; bit 1 adds 2P and p becomes 4P; bit
     * 2 adds 4P and the loop stops at 6P. k = 0 yields infinity; k must not be negative, because
     * shifting it right never reaches zero.
     */
    private Point basicMultiplek(BigInteger k)
    {
        if(this.isInfinity()) return this;
        Point q=getInfinityPonit(curve);
        BigInteger div=k;
        Point p=this;
        while(true){
            if(div.testBit(0)) q=q.add(p);
            div=div.shiftRight(1);
            if(div.signum()==0) break;
            else p=p.multiple2();
        }
        return q;
    }
    
    /** 加速标记 */
    private Point[] W;
    
    /** 加速标记窗口大小 */
    private final int w=4;
    
    /**
     * Window method over the base-16 digits of k, with W[i] = 2^(4i)·this. B is never reset, so
     * after step j it holds every W[i] whose digit is at least j, and adding B at each step counts
     * each W[i] as often as its digit's value. For k = 0x23: j = 3 gives B = A = W0; j = 2 gives A
     * = 2W0 + W1; j = 1 gives 3W0 + 2W1 = 35P. Digits beyond the d-th are ignored.
     */
    private Point fastMultiplek(BigInteger k)
    {
        final int d=getWindowLength();
        Point A=getInfinityPonit(curve);
        Point B=getInfinityPonit(curve);
        
        BigInteger bn2w=BigInteger.valueOf(1<<w);
        for(int j=(1<<w)-1;j>=1;j--){
            BigInteger temp=k;
            for(int i=0;i<d;i++){
                if(temp.mod(bn2w).intValue()==j)
                    B=B.add(W[i]);
                temp=temp.shiftRight(w);
            }
            A=A.add(B);
        }
        return A;
    }
    
    /**
     * Jacobian doubling with A = y², B = 4x·y², C = 8y⁴ and D = 3x² + a·z⁴, where z⁴ comes from
     * the cached zz. The result is X3 = D² − 2B, Y3 = D·(B − X3) − C and Z3 = 2y·z.
     */
    private Point basicMultiple2()
    {
        BigInteger A=y.pow(2);
        BigInteger p=curve.getP();
        A=A.mod(p);
        BigInteger four_X=x.shiftLeft(2);
        four_X=four_X.mod(p);
        BigInteger B=four_X.multiply(A);
        B=B.mod(p);
        BigInteger A_2=A.pow(2);
        BigInteger C=A_2.shiftLeft(3);
        C=C.mod(p);
        BigInteger X_2=x.pow(2);
        X_2=X_2.mod(p);
        BigInteger three=BigInteger.valueOf(3);
        BigInteger t=X_2.multiply(three);
        t=t.mod(p);
        BigInteger z4=zz.pow(2);
        z4=z4.mod(p);
        BigInteger a_z4=curve.getA().multiply(z4);
        a_z4=a_z4.mod(p);
        BigInteger D=t.add(a_z4);
        BigInteger D_2=D.pow(2);
        BigInteger B_2=B.shiftLeft(1);
        BigInteger X3=D_2.subtract(B_2);
        X3=X3.mod(p);
        BigInteger B_X3=B.subtract(X3);
        BigInteger D_B_X3=D.multiply(B_X3);
        BigInteger Y3=D_B_X3.subtract(C);
        Y3=Y3.mod(p);
        BigInteger Y1_2=y.shiftLeft(1);
        Y1_2=Y1_2.mod(p);
        BigInteger Z3=Y1_2.multiply(z);
        Z3=Z3.mod(p);
        return new Point(curve,X3,Y3,Z3);
    }
    
    private int getWindowLength()
    {
        // Counts 4-bit digits, rounding up: both 256 bits and 255 bits give 64.
        int t=curve.getBits();
        int d;
        if(t%w==0) d=t/w;
        else d=t/w+1;
        return d;
    }
    
    public void preCompute()
    {
        // The table is built once per instance, so later calls return early. Points made by the
        // constructors start without a table, so preCompute must run on the same base point that
        // multiplek is later called on.
        if(W!=null) return;
        final int d=getWindowLength();
        W=new Point[d];
        W[0]=this;
        BigInteger two=BigInteger.valueOf(2);
        for(int i=1;i<d;i++){
            BigInteger k=two.pow(i*w);
            W[i]=basicMultiplek(k);
        }
    }
    
    /**
     * 将点转换为仿射坐标
     */
    public void normalize()
    {
        // Recovers x = X/z² and y = Y/z³ with two inversions and overwrites the fields. The affine
        // point stays the same, but the stored coordinates change, and so do the results of equals
        // and hashCode.
        if(this.isInfinity()) return;
        if(this.z.equals(BigInteger.ONE)) return;
        BigInteger p=curve.getP();
        BigInteger zz_1=zz.modInverse(p);
        x=x.multiply(zz_1);
        x=x.mod(p);
        
        BigInteger zzz=zz.multiply(z);
        zzz=zzz.mod(p);
        BigInteger zzz_1=zzz.modInverse(p);
        y=y.multiply(zzz_1);
        y=y.mod(p);
        
        z=BigInteger.ONE;
        zz=BigInteger.ONE;
    }
    
    /**
     * 重载Object.equals
     */
    @Override
    public boolean equals(Object o)
    {
        // The Point overload compares stored Jacobian coordinates, so one affine point held with
        // two different z values is unequal until both are normalized.
        if(!(o instanceof Point)) return false;
        return this.equals((Point)o);
    }
    
    @Override
    public int hashCode()
    {
        int hash = 5;
        // Hashes the same three fields that equals compares, so the two agree as long as neither
        // point is normalized in between.
        hash = 47 * hash + x.hashCode();
        hash = 47 * hash + y.hashCode();
        hash = 47 * hash + z.hashCode();
        return hash;
    }
    
    public boolean equals(Point b)
    {
        if(!x.equals(b.x)) return false;
        if(!y.equals(b.y)) return false;
        if(!z.equals(b.z)) return false;
        return true;
    }
    
    public BigInteger getX()
    {
        // Infinity has no affine coordinates, so null is returned; otherwise normalizing first
        // makes x the affine value.
        if(this.isInfinity()) return null;
        this.normalize();
        return x;
    }
    
    public BigInteger getY()
    {
        if(this.isInfinity()) return null;
        this.normalize();
        return y;
    }
    
    /**
     * 编码没有压缩
     */
    public byte[] encode()
    {
        // Infinity encodes as a single zero byte. Other points become 0x04 followed by x and y,
        // each padded to (bits+7)/8 bytes, which gives 65 bytes on a 256-bit curve.
        if(this.isInfinity()) return new byte[1];
        int bits=getCurve().getBits();
        int len=((bits+7)/8)*2+1;
        byte[] data=new byte[len];
        data[0]=(byte)0x04;
        unsignedBigIntegerEncode(bits,getX(),data,1);
        unsignedBigIntegerEncode(bits,getY(),data,1+((bits+7)/8));
        return data;
    }
    
    /**
     * 规范化范围[0,2^N-1]数字编码
     */
    public static void unsignedBigIntegerEncode(int bits,BigInteger n,byte[] data,int offset)
    {
        int len=(bits+7)/8;
        // toByteArray is big-endian two's complement, so shorter values are left-padded with
        // zeros. Longer ones keep only their last len bytes, for example the 33-byte form of a
        // 256-bit value whose top bit is set, which carries an extra sign byte.
        byte[] buf=n.toByteArray();
        if(buf.length<=len){
            for(int i=0;i<len-buf.length;i++) data[offset+i]=0;
            System.arraycopy(buf,0,data,offset+len-buf.length,buf.length);
        }else{
            System.arraycopy(buf,buf.length-len,data,offset,len);
        }
    }
    public static byte[] unsignedBigIntegerEncode(int bits,BigInteger n)
    {
        int len=(bits+7)/8;
        // Same padding and truncation as the overload above, written into a fresh array of
        // (bits+7)/8 bytes.
        byte[] data=new byte[len];
        byte[] buf=n.toByteArray();
        if(buf.length<=len){
            for(int i=0;i<len-buf.length;i++) data[i]=0;
            System.arraycopy(buf,0,data,len-buf.length,buf.length);
        }else{
            System.arraycopy(buf,buf.length-len,data,0,len);
        }
        return data;
    }
    
    /**
     * 压缩编码
     */
    public byte[] encodeCompression()
    {
        if(this.isInfinity()) return new byte[1];
        int bits=getCurve().getBits();
        int len=(bits+7)/8+1;
        byte[] data=new byte[len];
        // The prefix is 0x02 for even affine y and 0x03 for odd y, followed by x alone, which
        // gives 33 bytes on a 256-bit curve.
        BigInteger y=getY().mod(BigInteger.valueOf(2));
        if(y.signum()==0){
            data[0]=(byte)0x02;
        }else{
            data[0]=(byte)0x03;
        }
        unsignedBigIntegerEncode(bits,getX(),data,1);
        return data;
    }
    
    /**
     * 是否压缩编码
     */
    public byte[] encode(boolean compression)
    {
        if(compression) return encodeCompression();
        else return encode();
    }
    
    /**
     * 计算g模p的平方根
     * 该算法只适用于 p≡3（mod 4）或 p≡5（mod 8）
     * @param g 整数
     * @param p 模数
     * @return g在P模数下的平方根
     *         如果没有平方根或模数不被支持，返回null
     *         g为0时，返回0
     */
    public static BigInteger SquareRoot(BigInteger g,BigInteger p)
    {
        // Zero is its own root, so it is returned before any exponentiation.
        if(g.signum()==0) return g;
        
        BigInteger a=p.mod(BigInteger.valueOf(4));
        // For p ≡ 3 mod 4 the candidate is g^((p+1)/4), accepted only if its square equals g,
        // which also requires g to be reduced mod p. For p = 7 and g = 2: 2² = 4, and 4² = 16 ≡ 2,
        // so 4 is returned.
        if(a.equals(BigInteger.valueOf(3))){
            BigInteger u=p.subtract(BigInteger.valueOf(3));
            u=u.divide(BigInteger.valueOf(4));
            u=u.add(BigInteger.ONE);
            BigInteger y=g.modPow(u,p);
            BigInteger z=y.multiply(y);
            z=z.mod(p);
            if(z.equals(g)) return y;
            return null;//没有平方根，返回错误
        }
        a=p.mod(BigInteger.valueOf(8));
        // Here u = (p−5)/8 and z = g^(2u+1) = g^((p−1)/4). z = 1 gives the root g^(u+1), z = −1
        // gives 2g·(4g)^u, and any other z means no root. For p = 13, u = 1: g = 3 gives z = 1 and
        // root 9; g = 4 gives z = 12 and root 11, and 121 ≡ 4.
        if(a.equals(BigInteger.valueOf(5))){
            BigInteger u=p.subtract(BigInteger.valueOf(5));
            u=u.divide(BigInteger.valueOf(8));
            BigInteger t=u.add(u);
            t=t.add(BigInteger.ONE);
            BigInteger z=g.modPow(t,p);
            if(z.equals(BigInteger.ONE)){
                t=u.add(BigInteger.ONE);
                BigInteger y=g.modPow(t,p);
                return y;
            }
            t=p.subtract(BigInteger.ONE);
            if(z.equals(t)){
                BigInteger g4=g.multiply(BigInteger.valueOf(4));
                t=g4.modPow(u,p);
                BigInteger g2=g.multiply(BigInteger.valueOf(2));
                g2=g2.mod(p);
                t=t.multiply(g2);
                BigInteger y=t.mod(p);
                z=y.multiply(y);
                z=z.mod(p);
                if(z.equals(g)) return y;
                return null;
            }
            return null;//没有平方根，返回错误
        }
        // Primes congruent to 1 mod 8 are not handled, so they reach this return of null.
        return null;//不被支持的模数
    }
    
    //-----------------------------------------------------------
    //域椭圆曲线
    private Curve curve;
    //Jacobian坐标x
    private BigInteger x;
    //Jacobian坐标y
    private BigInteger y;
    //Jacobian坐标z
    private BigInteger z;
    //z的平方（模p）
    private BigInteger zz;
}
