/*
 * Exposes an ECCPublicKey as a JCE ECPublicKey and turns other PublicKey objects into
 * ECCPublicKey. Encoding is the SubjectPublicKeyInfo form, reported as "X.509". getParams and getW
 * create new spec and point objects from the wrapped key on each call.
 */
package net.belrerix.pki.jce.software;

import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import net.belrerix.pki.PkiException;

final class ECPublicKey implements java.security.interfaces.ECPublicKey{
    private static final long serialVersionUID = -7974774419189972026L;
    private net.belrerix.pki.algorithm.ecc.ECCPublicKey ecc;
    ECPublicKey(net.belrerix.pki.algorithm.ecc.ECCPublicKey ecc){
        this.ecc=ecc;
    }
    @Override
    public String getAlgorithm() {
        return "EC";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return this.ecc.getSubjectPublicKeyInfoEncode();
    }

    @Override
    public ECParameterSpec getParams() {
        net.belrerix.pki.algorithm.ecc.Curve c3=this.ecc.getCurve();

        // As in ECPrivateKey, the field is always built as ECFieldFp from the curve prime.
        EllipticCurve c=new EllipticCurve(new ECFieldFp(c3.getP()),c3.getA(),c3.getB());
        return new ECParameterSpec(c,new ECPoint(c3.getG().getX(),c3.getG().getY()),c3.getN(),c3.getH().intValue());
    }

    @Override
    public ECPoint getW() {
        return new ECPoint(this.ecc.getX(),this.ecc.getY());
    }

    net.belrerix.pki.algorithm.ecc.ECCPublicKey getECPublicKey(){
        return this.ecc;
    }

    /**
     * Keys of this class are unwrapped without parsing. Others must report X.509 format and have a
     * non-null encoding, which is parsed as SubjectPublicKeyInfo. A null parse result becomes a
     * PkiException.
     */
    static net.belrerix.pki.algorithm.ecc.ECCPublicKey GetECCPublicKey(java.security.PublicKey key) throws PkiException{
        if(key instanceof ECPublicKey){
            return ((ECPublicKey)key).getECPublicKey();
        }

        if(!"X.509".equals(key.getFormat())){
            throw new PkiException("bad pubkey format,not x.509");
        }
        byte[] x509=key.getEncoded();
        if(x509==null){
            throw new PkiException("pubkey encode is null");
        }
        net.belrerix.pki.algorithm.ecc.ECCPublicKey rsa=net.belrerix.pki.algorithm.ecc.ECCPublicKey.ParseSubjectPublicKeyInfo(x509);
        if(rsa==null){
            throw new PkiException("bad ecc public key");
        }
        return rsa;
    }

    @Override
    public String toString(){
        StringBuilder s=new StringBuilder();
        s.append("EC PublicKey:");
        s.append("Curve(");
        s.append(this.ecc.getCurve().getOid());
        s.append("),");
        s.append("X=");
        // Coordinates are printed as lowercase hexadecimal without leading zeros, e.g. X=1a for
        // 26.
        s.append(this.ecc.getX().toString(16));
        s.append(",Y=");
        s.append(this.ecc.getY().toString(16));
        return s.toString();
    }
}
