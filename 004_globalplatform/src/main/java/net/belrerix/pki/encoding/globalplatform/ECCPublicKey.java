/*
 * Holds an elliptic-curve public key as a small integer curve code plus the uncompressed point Q
 * (0x04, then X and Y, each padded to the curve's byte length). It converts between three forms: a
 * raw code with a point, an ASN.1 SubjectPublicKeyInfo, and a TLV layout tagged 7F49. getBits maps
 * each code to a field size, and each constructor sizes or checks Q against it, so curve is set
 * before Q is judged. getCurveFromOid and getCurveOid form a two-way table between codes and
 * object identifiers, and Certificate's length helpers encode the length fields for both parsing
 * and encode.
 */
package net.belrerix.pki.encoding.globalplatform;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

public final class ECCPublicKey extends PublicKey {

    /**
     * Curve code, one of the constants below; getBits and getCurveOid both read it.
     */
    private int curve;
    /**
     * Uncompressed point; the first constructor stores the caller's array itself and getQ hands
     * back that same array.
     */
    private byte[] Q;

    public static final int NIST_P256 = 0;
    public static final int NIST_P384 = 1;
    public static final int NIST_P521 = 2;

    public static final int BRAINPOOL_P256R1 = 3;
    public static final int BRAINPOOL_P256T1 = 4;
    public static final int BRAINPOOL_P384R1 = 5;
    public static final int BRAINPOOL_P384T1 = 6;
    public static final int BRAINPOOL_P512R1 = 7;
    public static final int BRAINPOOL_P512T1 = 8;

    public static final int FRP256V1 = 64;

    /**
     * Accepts only the ten listed codes. Q must be one prefix byte plus two coordinates of l bytes
     * each. For NIST_P256, l = (256+7)/8 = 32, so Q must be 65 bytes. For NIST_P521, l = 66, so Q
     * must be 133 bytes.
     */
    public ECCPublicKey(int curve, byte[] Q) throws PkiException {
        if (curve != NIST_P256
                && curve != BRAINPOOL_P256R1
                && curve != FRP256V1
                && curve != BRAINPOOL_P256T1
                && curve != BRAINPOOL_P384R1
                && curve != BRAINPOOL_P384T1
                && curve != BRAINPOOL_P512R1
                && curve != BRAINPOOL_P512T1
                && curve != NIST_P384
                && curve != NIST_P521) {
            throw new PkiException("unsupport curve");
        }
        this.curve = curve;
        int l = (getBits() + 7) / 8;
        if (Q.length != (1 + (l * 2))) {
            throw new PkiException("bad public key length");
        }
        if (Q[0] != 0x04) {
            throw new PkiException("bad public key data");
        }
        this.curve = curve;
        this.Q = Q;
    }


    /**
     * toByteArray gives a minimal two's-complement form. A coordinate may carry one extra leading
     * zero sign byte (length l+1), or be shorter than l when its top bytes are zero. The leading
     * zero is dropped, and short values are right-aligned in Q, whose skipped bytes stay zero from
     * allocation.
     */
    public ECCPublicKey(SubjectPublicKeyInfo spki) throws PkiException {
        net.belrerix.pki.encoding.asn1.pki.ECCPublicKey ec = new net.belrerix.pki.encoding.asn1.pki.ECCPublicKey(spki);
        String o = ec.getCurve();
        // An unknown OID gives -1, which is rejected here before getBits is relied on for sizing.
        curve = getCurveFromOid(o);
        if (curve == -1) {
            throw new PkiException("unsupport curve :" + o);
        }
        int l = (getBits() + 7) / 8;
        byte[] x = ec.getX().toByteArray();
        byte[] y = ec.getY().toByteArray();
        Q = new byte[l * 2 + 1];
        Q[0] = 0x04;
        // P-256 example: a 33-byte x starting with 00 copies its last 32 bytes to Q[1..32]. A
        // 31-byte x gets pad 1 and lands at Q[2], leaving Q[1] zero.
        if (x.length > l + 1) {
            throw new PkiException("bad public key,x too long :" + x.length);
        } else if (x.length == l + 1) {
            if (x[0] != 0) {
                throw new PkiException("bad public key,x too long :" + x.length);
            }
            System.arraycopy(x, 1, Q, 1, l);
        } else {
            int pad = l - x.length;
            System.arraycopy(x, 0, Q, 1 + pad, x.length);
        }

        // Same rules as x, but y starts right after x at offset l+1.
        if (y.length > l + 1) {
            throw new PkiException("bad public key,y too long :" + y.length);
        } else if (y.length == l + 1) {
            if (y[0] != 0) {
                throw new PkiException("bad public key,y too long :" + y.length);
            }
            System.arraycopy(y, 1, Q, l + 1, l);
        } else {
            int pad = l - y.length;
            System.arraycopy(y, 0, Q, l + 1 + pad, y.length);
        }

    }

    /**
     * Returns -1 for any OID not listed; keep this in step with getCurveOid.
     */
    private int getCurveFromOid(String oid) {
        if (oid.equals("1.2.840.10045.3.1.7")) {
            return NIST_P256;
        }
        if (oid.equals("1.3.36.3.3.2.8.1.1.7")) {
            return BRAINPOOL_P256R1;
        }
        if (oid.equals("1.2.250.1.223.101.256.1")) {
            return FRP256V1;
        }
        if (oid.equals("1.3.36.3.3.2.8.1.1.8")) {
            return BRAINPOOL_P256T1;
        }
        if (oid.equals("1.3.36.3.3.2.8.1.1.12")) {
            return BRAINPOOL_P384T1;
        }
        if (oid.equals("1.3.36.3.3.2.8.1.1.11")) {
            return BRAINPOOL_P384R1;
        }
        if (oid.equals("1.3.36.3.3.2.8.1.1.13")) {
            return BRAINPOOL_P512R1;
        }
        if (oid.equals("1.3.36.3.3.2.8.1.1.14")) {
            return BRAINPOOL_P512T1;
        }
        if (oid.equals("1.3.132.0.34")) {
            return NIST_P384;
        }
        if (oid.equals("1.3.132.0.35")) {
            return NIST_P521;
        }


        return -1;
    }


    // Layout: 7F49 <len> B0 <len> Q F0 01 <curve>
    public ECCPublicKey(byte[] buf, int off, int len) throws PkiException {
        // len covers the whole TLV starting at off, and four bytes is the shortest length these
        // checks will consider.
        if (len < 4) {
            throw new PkiException("public key too short");
        }
        // Written as off > buf.length - len rather than off + len > buf.length, so the sum cannot
        // overflow.
        if (off < 0 || off > buf.length - len) {
            throw new PkiException("bad length");
        }
        if (buf[off] != 0x7f) {
            throw new PkiException("bad public key type");
        }
        if (buf[off + 1] != 0x49) {
            throw new PkiException("bad public key type");
        }
        // The outer length plus the two tag bytes and its own length field must fill exactly len
        // bytes.
        int l = Certificate.decodeLength(buf, off + 2);
        if (l <= 0) {
            throw new PkiException("bad length");
        }
        int lenLen = Certificate.getLengthEncodeLength(l);
        if (l + 2 + lenLen != len) {
            throw new PkiException("bad length,mismatch");
        }
        // i now points at the first byte of the outer value, which must be the B0 tag of Q.
        int i = off + 2 + lenLen;
        if (buf[i] != (byte) 0xB0) {
            throw new PkiException("bad Q type");
        }
        i++;
        if (i >= off + len) {
            throw new PkiException("bad Q length");
        }
        l = Certificate.decodeLength(buf, i);
        if (l <= 0) {
            throw new PkiException("bad Q length");
        }
        i += Certificate.getLengthEncodeLength(l);
        // Q must end strictly before the end of the TLV, because the key parameter reference still
        // follows it.
        if (i + l - off >= len) {
            throw new PkiException("bad Q ,too long");
        }
        if (buf[i] != 0x04) {
            throw new PkiException("bad Q type");
        }
        this.Q = new byte[l];
        System.arraycopy(buf, i, Q, 0, l);
        i += l;
        // Exactly three bytes must remain after Q: F0, a length of 1, and the curve code.
        if (i + 3 != off + len) {
            throw new PkiException("bad Key Parameter Reference length,mismatch");
        }
        if (buf[i] != (byte) 0xF0) {
            throw new PkiException("bad Key Parameter Reference type");
        }
        i++;
        if (buf[i] != (byte) (0x01)) {
            throw new PkiException("bad Key Parameter Reference length");
        }
        i++;
        // The code is read as a signed byte, and any value getBits does not know is rejected.
        curve = buf[i];
        if (getBits() == -1) {
            throw new PkiException("unsupport curve");
        }
        // Q was parsed before the curve was known, so its length is checked only now, against 1 +
        // 2 × ceil(bits/8).
        if (1 + (2 * ((getBits() + 7) / 8)) != this.Q.length) {
            throw new PkiException("bad Q,length mismatch");
        }
    }

    /**
     * Parses the whole array as one TLV.
     */
    public ECCPublicKey(byte[] buf) throws PkiException {
        this(buf, 0, buf.length);
    }

    public int getCurve() {
        return curve;
    }

    public byte[] getQ() {
        return Q;
    }

    /**
     * Mirrors the layout checked by the parsing constructor, so encode's buffer is exactly filled.
     */
    private int getEncodeLength() {
        int l = 0;
        // Inner content is B0 plus Q's length field plus Q, then F0 01 and the curve byte:
        // Q.length + 4 + the size of the length field. The second line below adds the two-byte 7F49 tag
        // and the outer length field.
        l += Q.length + 4 + Certificate.getLengthEncodeLength(Q.length);
        l += 2 + Certificate.getLengthEncodeLength(l);

        return l;
    }

    /**
     * Writes the same layout the byte-array constructor accepts. Its outer length is the same
     * inner sum that getEncodeLength uses first.
     */
    public byte[] encode() {
        byte[] buf = new byte[getEncodeLength()];
        buf[0] = 0x7f;
        buf[1] = 0x49;
        int pos = 2;
        int l = Q.length + 4 + Certificate.getLengthEncodeLength(Q.length);
        pos += Certificate.encodeLength(buf, pos, l);
        buf[pos] = (byte) 0xB0;
        // The Q length field goes one byte after the B0 tag, and pos skips both the tag and that
        // field.
        pos += 1 + Certificate.encodeLength(buf, pos + 1, Q.length);
        System.arraycopy(Q, 0, buf, pos, Q.length);
        pos += Q.length;
        buf[pos] = (byte) 0xF0;
        buf[pos + 1] = 1;
        // Every curve code is below 128, so the cast keeps the value intact.
        buf[pos + 2] = (byte) this.curve;
        return buf;
    }

    /**
     * Splits Q after its 0x04 prefix into two equal halves; for a 65-byte Q each half is 32 bytes.
     * xR is reused for y, and signum 1 makes the bytes read as unsigned.
     */
    public SubjectPublicKeyInfo toSubjectPublicKeyInfo() throws PkiException {
        byte[] xR = new byte[(Q.length - 1) / 2];
        System.arraycopy(Q, 1, xR, 0, xR.length);
        BigInteger x = new BigInteger(1, xR);
        System.arraycopy(Q, 1 + xR.length, xR, 0, xR.length);
        BigInteger y = new BigInteger(1, xR);
        net.belrerix.pki.encoding.asn1.pki.ECCPublicKey ec = new net.belrerix.pki.encoding.asn1.pki.ECCPublicKey(getCurveOid(), x, y);
        return ec.toSubjectPublicKeyInfo();
    }

    /**
     * Reverse of getCurveFromOid. Every constructor admits only codes mapped here, so the null
     * branch is not reached through them.
     */
    private String getCurveOid() {
        if (curve == NIST_P256) {
            return "1.2.840.10045.3.1.7";
        }
        if (curve == BRAINPOOL_P256R1) {
            return "1.3.36.3.3.2.8.1.1.7";
        }
        if (curve == FRP256V1) {
            return "1.2.250.1.223.101.256.1";
        }
        if (curve == BRAINPOOL_P256T1) {
            return "1.3.36.3.3.2.8.1.1.8";
        }
        if (curve == BRAINPOOL_P384R1) {
            return "1.3.36.3.3.2.8.1.1.11";
        }
        if (curve == BRAINPOOL_P384T1) {
            return "1.3.36.3.3.2.8.1.1.12";
        }
        if (curve == BRAINPOOL_P512T1) {
            return "1.3.36.3.3.2.8.1.1.14";
        }
        if (curve == BRAINPOOL_P512R1) {
            return "1.3.36.3.3.2.8.1.1.13";
        }
        if (curve == NIST_P384) {
            return "1.3.132.0.34";
        }
        if (curve == NIST_P521) {
            return "1.3.132.0.35";
        }
        return null;
    }

    /**
     * Field size in bits; callers derive the coordinate byte length as (bits+7)/8, so 521 gives 66
     * and the other sizes divide evenly.
     */
    public int getBits() {
        if (curve == NIST_P256 || curve == BRAINPOOL_P256R1
                || curve == BRAINPOOL_P256T1 || curve == FRP256V1) {
            return 256;
        }
        if (curve == BRAINPOOL_P384R1
                || curve == BRAINPOOL_P384T1 ||
                curve == NIST_P384) {
            return 384;
        }
        if (curve == BRAINPOOL_P512T1 || curve == BRAINPOOL_P512R1) {
            return 512;
        }
        if (curve == NIST_P521) {
            return 521;
        }
        return -1;
    }


}
