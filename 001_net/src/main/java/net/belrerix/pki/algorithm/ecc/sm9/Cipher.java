/*
 * Holds an SM9 ciphertext as three parts: C1 is the curve point for the recipient, C2 is the
 * message XORed with the derived key, and C3 is the digest over C2 and the key's tail.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.Point;

public class Cipher
{
    private final Point C1;
    private final byte[] C2;
    private final byte[] C3;

    public Cipher(Point C1, byte[] C2, byte[] C3)
    {
        this.C1 = C1;
        this.C2 = C2;
        this.C3 = C3;
    }

    /**
     * Decodes C1 as a point on the SM9 curve; a null from Parse means the bytes are not a valid
     * encoding, reported as a PkiException; C2 and C3 are stored without copying.
     */
    public Cipher(byte[] C1, byte[] C2, byte[] C3) throws PkiException
    {
        ECCPublicKey pub = ECCPublicKey.Parse(Curve.getSM9Curve(), C1);
        if (pub == null)
            throw new PkiException("not sm9 point encode");
        this.C1 = pub.getPoint();
        this.C2 = C2;
        this.C3 = C3;
    }

    public Point getC1()
    {
        return C1;
    }

    public byte[] getC2()
    {
        return C2;
    }

    public byte[] getC3()
    {
        return C3;
    }

}
