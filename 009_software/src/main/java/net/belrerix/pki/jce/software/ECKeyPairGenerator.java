/*
 * Supplies elliptic-curve key pairs through the JCE KeyPairGeneratorSpi contract. Each initialize
 * overload resolves a Curve and stores it with a random source. The curve comes from a bit size, a
 * curve name or an explicit parameter spec. generateKeyPair then reads both fields, so an
 * initialize call must come first. Explicit parameters are matched against the supported named
 * curves through NamedCurve. The generated ECCKeyPair is wrapped in this package's ECPublicKey and
 * ECPrivateKey.
 */
package net.belrerix.pki.jce.software;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;

import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;

public class ECKeyPairGenerator extends KeyPairGeneratorSpi{

    /**
     * Curve chosen by the last initialize call; every later generateKeyPair reuses it.
     */
    private Curve curve=null;
    /**
     * Random source kept across initialize calls, so a later call with a null SecureRandom keeps
     * it instead of replacing it.
     */
    private JCESecureRandomGenerator randomObj=null;

    @Override
    public void initialize(int keysize, SecureRandom random) {
        // The curve is assigned before the check, so an unsupported size leaves this.curve null
        // rather than keeping the previous curve.
        this.curve=this.getCurve(keysize);
        if(this.curve==null){
            throw new InvalidParameterException("unsupport keysize:"+keysize);
        }
        // A caller-supplied SecureRandom always replaces the source. With null, the existing
        // source is kept, and the shared default instance is used only when none was set yet.
        if(random!=null){
            this.randomObj=new JCESecureRandomGenerator(random);
        }else if(this.randomObj==null){
            this.randomObj=JCESecureRandomGenerator.getInstance();
        }
    }

    /**
     * Maps a bit size to the OID of a supported curve. For example, 256 gives the same OID that
     * getCurveOid returns for secp256r1, and 512 the one for Brainpoolp512r1. Any other size, such
     * as 255, returns null.
     */
    private Curve getCurve(int keySize){
        if(keySize==192){
            return Curve.getCurve("1.2.840.10045.3.1.1");
        }else if(keySize==224){
            return Curve.getCurve("1.3.132.0.33");
        }else if(keySize==256){
            return Curve.getCurve("1.2.840.10045.3.1.7");
        }else if(keySize==384){
            return Curve.getCurve("1.3.132.0.34");
        }else if(keySize==512){
            return Curve.getCurve("1.3.36.3.3.2.8.1.1.13");
        }else if(keySize==521){
            return Curve.getCurve("1.3.132.0.35");
        }
        return null;
    }

    /**
     * Returns null for non-prime fields; parameters equal to a supported named curve give that
     * curve, others an unnamed curve with no OID.
     */
    static Curve getCurve(ECParameterSpec p){
        final EllipticCurve c=p.getCurve();
        final ECField ff=c.getField();
        // Only prime fields are handled; a binary field yields null, which initialize reports as
        // an unsupported curve.
        if(!(ff instanceof ECFieldFp)){
            return null;
        }
        final ECFieldFp ff2=(ECFieldFp)ff;

        final BigInteger P=ff2.getP();
        final int keyLength=ff2.getFieldSize();
        final BigInteger A=c.getA();
        final BigInteger B=c.getB();
        final BigInteger Gx=p.getGenerator().getAffineX();
        final BigInteger Gy=p.getGenerator().getAffineY();
        final BigInteger N=p.getOrder();
        final BigInteger H=BigInteger.valueOf(p.getCofactor());

        // parameters equal to a named curve are mapped to the named curve
        final String oid=NamedCurve.getOid(p);
        if(oid!=null){
            return Curve.getCurve(oid);
        }
        // No named curve matched, so the curve is built from the raw values with a null OID. The
        // field size from ECFieldFp serves as its key length, e.g. 256 for a 256-bit prime.
        Curve c2=new Curve(keyLength, A, B, P, Gx, Gy, N, H, null);
        return c2;
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException {
        // A null spec selects the SM2 curve instead of raising an error.
        if(params==null){
            this.curve=Curve.getSM2Curve();
        }else if(params instanceof java.security.spec.ECGenParameterSpec){
            final java.security.spec.ECGenParameterSpec gen=(java.security.spec.ECGenParameterSpec)params;
            final String name=gen.getName();
            // The name is first mapped to an OID. Unknown names pass through unchanged, so a
            // caller may also give an OID string directly.
            this.curve=Curve.getCurve(this.getCurveOid(name));
            // As in the int overload, the failed lookup has already overwritten the previous curve
            // with null before the exception.
            if(this.curve==null){
                throw new InvalidAlgorithmParameterException("unsupport curve:"+name);
            }
        }else if(params instanceof java.security.spec.ECParameterSpec){
            final java.security.spec.ECParameterSpec p=(java.security.spec.ECParameterSpec)params;
            this.curve=ECKeyPairGenerator.getCurve(p);
            if(this.curve==null){
                throw new InvalidAlgorithmParameterException("unsupport curve");
            }
        }else{
            throw new InvalidAlgorithmParameterException("bad param,neither ECGenParameterSpec or ECParameterSpec");
        }
        if(random!=null){
            this.randomObj=new JCESecureRandomGenerator(random);
        }else if(this.randomObj==null){
            this.randomObj=JCESecureRandomGenerator.getInstance();
        }
    }

    @Override
    public KeyPair generateKeyPair() {
        // Both key objects come from this one result: the public key wraps its public part, and
        // the private key wraps the whole pair. A null pair is returned as a null KeyPair, not an
        // exception.
        final ECCKeyPair pair=ECCKeyPair.generateKeyPair(this.curve, this.randomObj);
        if(pair==null){
            return null;
        }
        return new KeyPair(new ECPublicKey(pair.getPublicKey()),new ECPrivateKey(pair));
    }

    /**
     * Compares case-insensitively against several aliases per curve, so "p-256", "NIST P-256" and
     * "SECP256R1" all give the same OID.
     */
    String getCurveOid(String name){
        if(name.equalsIgnoreCase("secp192r1") || name.equalsIgnoreCase("NIST P-192") || name.equalsIgnoreCase("X9.62 prime192v1") ||
           name.equalsIgnoreCase("P-192")){
            return "1.2.840.10045.3.1.1";
        }else if(name.equalsIgnoreCase("secp224r1") || name.equalsIgnoreCase("NIST P-224") || name.equalsIgnoreCase("P-224")){
            return "1.3.132.0.33";
        }else if(name.equalsIgnoreCase("secp256r1") || name.equalsIgnoreCase("NIST P-256") || name.equalsIgnoreCase("X9.62 prime256v1") ||
                 name.equalsIgnoreCase("P-256")){
            return "1.2.840.10045.3.1.7";
        }else if(name.equalsIgnoreCase("secp384r1") || name.equalsIgnoreCase("NIST P-384") || name.equalsIgnoreCase("P-384")){
            return "1.3.132.0.34";
        }else if(name.equalsIgnoreCase("secp521r1") || name.equalsIgnoreCase("NIST P-521") || name.equalsIgnoreCase("P-521")){
            return "1.3.132.0.35";
        }else if(name.equalsIgnoreCase("SM2")){
            return "1.2.156.10197.1.301";
        }else if(name.equalsIgnoreCase("WAPI")){
            return "1.2.156.11235.1.1.2.1";
        }else if(name.equalsIgnoreCase("secp256k1")){
            return "1.3.132.0.10";
        }else if(name.equalsIgnoreCase("Brainpoolp256r1")){
            return "1.3.36.3.3.2.8.1.1.7";
        }else if(name.equalsIgnoreCase("Brainpoolp384r1")){
            return "1.3.36.3.3.2.8.1.1.11";
        }else if(name.equalsIgnoreCase("Brainpoolp512r1")){
            return "1.3.36.3.3.2.8.1.1.13";
        }else if(name.equalsIgnoreCase("Frp256v1")){
            return "1.2.250.1.223.101.256.1";
        }
        // unknown names are passed on as an OID
        return name;
    }
}
