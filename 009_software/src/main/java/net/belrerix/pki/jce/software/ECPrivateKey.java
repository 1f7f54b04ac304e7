/*
 * Exposes an ECCKeyPair as a JCE ECPrivateKey and converts other private keys back into
 * ECCKeyPair. Encoding is delegated to the pair's PKCS#8 form. getParams rebuilds the curve
 * parameters from the curve of the pair's public key on each call.
 */
package net.belrerix.pki.jce.software;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class ECPrivateKey implements java.security.interfaces.ECPrivateKey{
    private static final long serialVersionUID = -433010791699762320L;
    /**
     * Holds the whole pair, so the public key and its curve stay reachable from the private key.
     */
    private net.belrerix.pki.algorithm.ecc.ECCKeyPair ecc;

    ECPrivateKey(net.belrerix.pki.algorithm.ecc.ECCKeyPair ecc){
        this.ecc=ecc;
    }

    public net.belrerix.pki.algorithm.ecc.ECCKeyPair getECCKeyPair(){
        return this.ecc;
    }

    /**
     * Instances of this class are unwrapped directly. Any other key must report PKCS#8 and have an
     * encoding, which is decoded as PrivateKeyInfo. A library PkiException is rethrown as
     * InvalidKeyException.
     */
    static net.belrerix.pki.algorithm.ecc.ECCKeyPair GetECPrivateKey(java.security.PrivateKey key) throws InvalidKeyException{
        if(key instanceof ECPrivateKey){
            return ((ECPrivateKey)key).getECCKeyPair();
        }else{
            if(!"PKCS#8".equals(key.getFormat())){
                throw new InvalidKeyException("unsupport private key format");
            }

            final byte[] pkcs8=key.getEncoded();
            if(pkcs8==null){
                throw new InvalidKeyException("no private key encode");
            }else{
                try{
                    return net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo.decode(pkcs8).getECCKeyPair();
                }catch(net.belrerix.pki.PkiException e){
                    throw new InvalidKeyException("bad ecc private key",e);
                }
            }
        }
    }

    @Override
    public String getAlgorithm() {
        return "EC";
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        return this.ecc.getPrivateKeyInfoEncode();
    }

    @Override
    public ECParameterSpec getParams() {
        net.belrerix.pki.algorithm.ecc.Curve c3=this.ecc.getPublicKey().getCurve();

        // The field is always rebuilt as ECFieldFp from the curve prime, so only prime-field
        // parameters are produced.
        EllipticCurve c=new EllipticCurve(new ECFieldFp(c3.getP()),c3.getA(),c3.getB());
        // The cofactor is narrowed to int because ECParameterSpec takes an int. A new spec object
        // is built on every call.
        return new ECParameterSpec(c,new ECPoint(c3.getG().getX(),c3.getG().getY()),c3.getN(),c3.getH().intValue());
    }

    @Override
    public BigInteger getS() {
        return this.ecc.getPrivateKey();
    }

}
