/*
 * Carries a supported Curve as a JCE ECParameterSpec together with its OID, and identifies
 * explicit parameters as a named curve. getOid(ECParameterSpec) builds a NamedCurve for each
 * supported curve. It returns the OID of the first one whose parameters all equal the given spec.
 */
package net.belrerix.pki.jce.software;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.ArrayList;

import net.belrerix.pki.algorithm.ecc.Curve;

public class NamedCurve extends ECParameterSpec{
    private String oid;

    private NamedCurve(String oid,EllipticCurve curve,ECPoint g,BigInteger n,int h){
        super(curve,g,n,h);
        this.oid=oid;
    }

    /**
     * Returns null when the OID names no supported curve.
     */
    static NamedCurve getInstance(String oid){
        Curve curve=Curve.getCurve(oid);
        if(curve==null){
            return null;
        }
        return NamedCurve.getInstance(curve);
    }

    private static NamedCurve getInstance(Curve c3){
        EllipticCurve c=new EllipticCurve(new ECFieldFp(c3.getP()),c3.getA(),c3.getB());
        ECPoint g=new ECPoint(c3.getG().getX(),c3.getG().getY());
        return new NamedCurve(c3.getOid(),c,g,c3.getN(),c3.getH().intValue());
    }

    ECParameterSpec getECParameterSpec(){
        // Copies the values into a plain ECParameterSpec without the OID.
        return new ECParameterSpec(super.getCurve(),super.getGenerator(),super.getOrder(),super.getCofactor());
    }

    String getOid(){
        return this.oid;
    }

    static String getOid(ECParameterSpec p){
        ArrayList<Curve> support=Curve.getSupportCurves();
        for(Curve c3: support){
            NamedCurve c4=NamedCurve.getInstance(c3);
            if(c4.match(p)){
                return c3.getOid();
            }
        }
        return null;
    }

    /**
     * Cheap scalar checks come first, and the prime comparison comes last because it needs a prime
     * field. This object's field is always ECFieldFp, as getInstance builds it, so only the
     * argument's field needs the instanceof test before the cast.
     */
    boolean match(ECParameterSpec p){
        if(super.getCofactor()!=p.getCofactor()){
            return false;
        }
        if(!super.getOrder().equals(p.getOrder())){
            return false;
        }

        if(!super.getGenerator().getAffineX().equals(p.getGenerator().getAffineX())){
            return false;
        }

        if(!super.getGenerator().getAffineY().equals(p.getGenerator().getAffineY())){
            return false;
        }

        if(!super.getCurve().getA().equals(p.getCurve().getA())){
            return false;
        }

        if(!super.getCurve().getB().equals(p.getCurve().getB())){
            return false;
        }

        if(super.getCurve().getField().getFieldSize()!=p.getCurve().getField().getFieldSize()){
            return false;
        }

        if(!(p.getCurve().getField() instanceof ECFieldFp)){
            return false;
        }

        ECFieldFp f1=(ECFieldFp)super.getCurve().getField();
        ECFieldFp f2=(ECFieldFp)p.getCurve().getField();
        return f1.getP().equals(f2.getP());
    }
}
