/*
 * Holds an SM9 signature pair (h, S): signFinal builds it, and verifyFinal rejects any h outside
 * 1..N-1 before recomputing h from S.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.Point;

/**
 * SM9 签名值类型
 */
public class SignatureValue {
    private BigInteger h;
    private Point S;

    public SignatureValue(BigInteger h, Point S) {
        this.h = h;
        this.S = S;
    }

    public SignatureValue(BigInteger h, byte[] encode) throws PkiException {
        // Parses S as an SM9 curve point encoding; a null parse result becomes a PkiException, so
        // no object is left without S.
        ECCPublicKey publicKey = ECCPublicKey.Parse(Curve.getSM9Curve(), encode);
        if(publicKey == null) {
            throw new PkiException("not sm9 point encode");
        }
        this.h = h;
        this.S = publicKey.getPoint();
    }
    
    public BigInteger getH() {
        return this.h;
    }

    public Point getS() {
        return this.S;
    }
}
