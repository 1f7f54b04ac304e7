/*
 * Holds an RSA private key as BigInteger fields and performs the private-key work on it: raw
 * decryption and signing, PKCS #1 v1.5 and OAEP decryption, PKCS #1 v1.5 and PSS signing, key
 * generation, a consistency check and ASN.1 encoding. Each padding method builds or checks an
 * encoded message and sends the number work through rsadp. rsadp blinds the input when the public
 * exponent is known and uses the CRT values when all five are present. A key made from only a
 * modulus and a private exponent can still decrypt and sign, but cannot blind, give a public key,
 * pass check or be encoded. Failures come back as null, or as false from check.
 */
package net.belrerix.pki.algorithm.rsa;

import java.math.BigInteger;
import java.security.SecureRandom;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public class RSAPrivateKey {

    private BigInteger modulus;

    /**
     * Null for keys built with the two-argument constructor, which turns off blinding in rsadp and
     * makes getPublicKey, check and encode give up.
     */
    private BigInteger publicExponent;

    private BigInteger privateExponent;

    /**
     * The CRT values: prime1 and prime2 are the factors of the modulus, exponent1 and exponent2
     * are the private exponent reduced modulo each prime minus one, and coefficient is prime2
     * inverted modulo prime1, as generateKeyPair computes them. rsadp uses them only when all five
     * are non-null.
     */
    private BigInteger prime1;

    private BigInteger prime2;

    private BigInteger exponent1;

    private BigInteger exponent2;

    private BigInteger coefficient;

    /**
     * Selector values for the hashAlg argument of rsassa_pkcs_v1_5_sign and encodeDigestInfo; each
     * one picks a DigestInfo prefix and a required digest length.
     */
    public static final int SHA1 = 1;

    public static final int SHA224 = 2;

    public static final int SHA256 = 3;

    public static final int SHA384 = 4;

    public static final int SHA512 = 5;

    public static final int SM3 = 6;

    /**
     * Set by generateKeyPair or by a successful check so that later check calls return true at
     * once. The shown code assigns the key fields only in constructors, so the cached result stays
     * tied to the same values.
     */
    private boolean isCheck;

    /**
     * Shared by all instances for the blinding factor in rsadp, separate from any random source
     * passed to generateKeyPair or to a signing call.
     */
    private static final SecureRandom blindingRandom = new SecureRandom();

    /**
     * Stores the values as given without validating them; check tests whether they fit together.
     */
    public RSAPrivateKey(BigInteger modulus, BigInteger publicExponent,
            BigInteger privateExponent, BigInteger prime1, BigInteger prime2,
            BigInteger exponent1, BigInteger exponent2, BigInteger coefficient) {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.privateExponent = privateExponent;
        this.prime1 = prime1;
        this.prime2 = prime2;
        this.exponent1 = exponent1;
        this.exponent2 = exponent2;
        this.coefficient = coefficient;
    }

    /**
     * No public exponent and no CRT values, so rsadp takes the plain modPow path without blinding.
     */
    public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) {
        this.modulus = modulus;
        this.publicExponent = null;
        this.privateExponent = privateExponent;
        this.prime1 = null;
        this.prime2 = null;
        this.exponent1 = null;
        this.exponent2 = null;
        this.coefficient = null;
    }

    /**
     * Decodes an RSAPrivateKey ASN.1 structure through the type registry and copies its eight
     * integers into a new key. It returns null if decoding yields no object or throws
     * PkiException. The result is not checked.
     */
    public static RSAPrivateKey Parse(byte[] asn1Data) {
        try {
            ASN1Object obj = ASN1Object.decode(asn1Data, (SequenceType) ASN1TypeManager
                    .getInstance().get("RSAPrivateKey"));
            if (obj == null) {
                return null;
            }
            Sequence seq = (Sequence) obj;
            net.belrerix.pki.encoding.asn1.pki.RSAPrivateKey rsaPrivKey = new net.belrerix.pki.encoding.asn1.pki.RSAPrivateKey(seq);
            return new RSAPrivateKey(rsaPrivKey.getModulus(),
                    rsaPrivKey.getPublicExponent(), rsaPrivKey
                            .getPrivateExponent(), rsaPrivKey.getPrime1(),
                    rsaPrivKey.getPrime2(), rsaPrivKey.getExponent1(),
                    rsaPrivKey.getExponent2(), rsaPrivKey.getCoefficient());
        } catch (PkiException ex) {
            return null;
        }
    }

    public static RSAPrivateKey generateKeyPair(int modulusBits, BigInteger exponent) {
        return generateKeyPair(modulusBits, exponent, null);
    }

    /**
     * Returns null for modulusBits below 512, for an exponent below 3, or for one with as many
     * bits as the modulus. A null exponent becomes 65537 and a null random becomes a new
     * SecureRandom. After these checks it loops until a candidate pair passes every test, so it
     * does not return null.
     */
    public static RSAPrivateKey generateKeyPair(int modulusBits, BigInteger exponent,
            SecureRandom random) {
        BigInteger one = BigInteger.ONE;
        BigInteger p, q, n, p1, q1;
        if (modulusBits < 512) {
            return null;
        }
        if (exponent == null) {
            exponent = BigInteger.valueOf(65537);
        } else {
            if (exponent.compareTo(BigInteger.valueOf(3)) < 0) {
                return null;
            }
            if (exponent.bitLength() >= modulusBits) {
                return null;
            }
        }
        // p takes the extra bit: 2048 splits into 1024 and 1024, and 1025 into 513 and 512. The
        // product can still come out one bit short, and the next test rejects that.
        int pbits = (modulusBits + 1) / 2;
        int qbits = modulusBits - pbits;
        n = p = q = null;
        p1 = q1 = null;
        if (random == null) {
            random = new SecureRandom();
        }
        for (;;) {
            p = BigInteger.probablePrime(pbits, random);
            q = BigInteger.probablePrime(qbits, random);
            n = p.multiply(q);
            if (n.bitLength() != modulusBits) {
                continue;
            }
            // the primes must not be too close to each other
            if (p.subtract(q).abs().bitLength() <= modulusBits / 2 - 100) {
                // For 2048 bits, a difference of 924 bits or fewer draws new primes.
                continue;
            }
            p1 = p.subtract(one);
            q1 = q.subtract(one);
            // e must be coprime to both p-1 and q-1, or it has no inverse modulo their lcm.
            if (p1.gcd(exponent).equals(one) == false
                    || q1.gcd(exponent).equals(one) == false) {
                continue;
            }
            // q2 is lcm(p-1, q-1), so d is the inverse of e modulo the lcm, in the range 0..lcm-1,
            // rather than modulo (p-1)(q-1).
            BigInteger gcd = p1.gcd(q1);
            BigInteger q2 = p1.multiply(q1).divide(gcd);
            BigInteger exp1 = exponent.modInverse(q2);
            // A private exponent shorter than half the modulus is rejected and new primes are
            // drawn; for 2048 bits, d needs at least 1024 bits.
            if (exp1.bitLength() < modulusBits / 2) {
                continue;
            }
            // coeff is q^-1 mod p, which matches the h formula in rsadp, where prime1 is p.
            BigInteger d1 = exp1.mod(p1);
            BigInteger d2 = exp1.mod(q1);
            BigInteger coeff = q.modInverse(p);
            RSAPrivateKey privKey = new RSAPrivateKey(n, exponent, exp1, p, q, d1, d2, coeff);
            // Marks the key so that check returns true without running its tests or the round
            // trip.
            privKey.isCheck = true;
            return privKey;
        }
    }

    public static RSAPrivateKey generateKeyPair(int modulusBits) {
        return generateKeyPair(modulusBits, null);
    }

    /**
     * Null when no public exponent is stored.
     */
    public RSAPublicKey getPublicKey() {
        if (publicExponent == null) {
            return null;
        }
        return new RSAPublicKey(modulus, publicExponent);
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    public BigInteger getPrime1() {
        return prime1;
    }

    public BigInteger getPrime2() {
        return prime2;
    }

    public BigInteger getExponent1() {
        return exponent1;
    }

    public BigInteger getExponent2() {
        return exponent2;
    }

    public BigInteger getCoefficient() {
        return coefficient;
    }

    /**
     * The padding methods derive the byte length k = (bits + 7) / 8 from this, so 2041 to 2048
     * bits all give k = 256.
     */
    public int getBits() {
        return modulus.bitLength();
    }

    /**
     * Raw RSA private operation on an unsigned big-endian input. It returns null if the value is
     * not below the modulus, or if neither the full CRT set nor the private exponent is present.
     * The result is passed with the modulus bit count to RSAPublicKey.unsignedBigIntegerEncode,
     * and the padding methods read that output by fixed byte positions.
     */
    public byte[] rsadp(byte[] cipher) {
        BigInteger c = new BigInteger(1, cipher);
        if (c.compareTo(modulus) >= 0) {
            return null;
        }
        // blind the input so the private operation does not depend on it directly
        BigInteger r = null;
        // r is drawn from values of the modulus bit length and redrawn until it lies in 1..n-1 and
        // is coprime to n, so its inverse exists. The private step then yields m*r mod n, because
        // (c*r^e)^d = m*r, and the factor r is removed afterwards.
        if (publicExponent != null) {
            do {
                r = new BigInteger(modulus.bitLength(), blindingRandom);
            } while (r.signum() == 0 || r.compareTo(modulus) >= 0
                    || r.gcd(modulus).equals(BigInteger.ONE) == false);
            c = c.multiply(r.modPow(publicExponent, modulus)).mod(modulus);
        }
        BigInteger m;
        if (prime1 != null && prime2 != null && exponent1 != null && exponent2 != null
                && coefficient != null) {
            // Chinese remainder theorem
            BigInteger m1 = c.modPow(exponent1, prime1);
            BigInteger m2 = c.modPow(exponent2, prime2);
            // BigInteger.mod never returns a negative value, so h lies in 0..p-1 even when m1 <
            // m2. Example with p = 5, q = 3, coefficient 2, m1 = 1 and m2 = 2: h = (-1*2) mod 5 =
            // 3, and m = 3*3 + 2 = 11, which gives 1 mod 5 and 2 mod 3.
            BigInteger h = m1.subtract(m2).multiply(coefficient).mod(prime1);
            m = h.multiply(prime2).add(m2);
            // When prime1*prime2 equals the modulus, m is at most (p-1)*q + q - 1 = n - 1, so this
            // branch runs only when the stored values disagree.
            if (m.compareTo(modulus) > 0) {
                m = m.mod(modulus);
            }
        } else {
            // Without the CRT values, the private exponent is required.
            if (privateExponent == null) {
                return null;
            }
            m = c.modPow(privateExponent, modulus);
        }
        // Unblinding multiplies by r^-1 mod n, which exists because r was chosen coprime to n.
        if (r != null) {
            m = m.multiply(r.modInverse(modulus)).mod(modulus);
        }
        return RSAPublicKey.unsignedBigIntegerEncode(getBits(), m);
    }

    /**
     * The signature primitive is the same exponentiation as decryption, so the encoded message
     * goes straight to rsadp.
     */
    public byte[] rsasp1(byte[] m) {
        return rsadp(m);
    }

    /**
     * The ciphertext must be exactly k bytes. The recovered block must be 0x00 0x02, then at least
     * eight non-zero padding bytes, a zero separator and the message. Every failure returns null
     * without saying which check failed.
     */
    public byte[] rsaes_pkcs1_v1_5_decrypt(byte[] c) {
        int k = (getBits() + 7) / 8;
        if (c.length != k) {
            return null;
        }
        byte[] em = rsadp(c);
        if (em == null) {
            return null;
        }

        // Errors are only flagged here; the scan below still runs over every byte before the
        // single decision.
        boolean bSyntaxError = false;
        int len = -1;

        if (em[0] != (byte) 0) {
            bSyntaxError = true;
        }
        if (em[1] != (byte) 2) {
            bSyntaxError = true;
        }
        // Every byte is scanned, and only the first zero after index 1 counts as the separator. A
        // zero at index 9 or below is an error. With k = 256 and the separator at index 20, len =
        // 256 - 1 - 20 = 235.
        for (int i = 2; i < em.length; i++) {
            if (em[i] == (byte) 0 && len < 0 && bSyntaxError == false) {
                if (i <= 9) {
                    bSyntaxError = true;
                } else {
                    if (len < 0) {
                        len = em.length - 1 - i;
                    }
                }
            }
        }
        if (bSyntaxError) {
            return null;
        }
        // No zero separator was found after the padding.
        if (len < 0) {
            return null;
        }
        // The message is the last len bytes of em, the ones after the separator.
        byte[] m = new byte[len];
        for (int i = 0; i < len; i++) {
            m[i] = em[em.length - len + i];
        }
        return m;
    }

    /**
     * em is split into one zero byte, the masked seed (hLen bytes) and the masked data block (k -
     * hLen - 1 bytes). The seed is unmasked with MGF over the masked block, then the block is
     * unmasked with MGF over the seed. The block must start with the hash of the label, then zero
     * bytes and a 0x01, and the rest is the message. Any mismatch returns null.
     */
    public byte[] rsaes_oaep_decrypt(byte[] c, byte[] label, Hash hash, IMGF mgf) {
        int k = (getBits() + 7) / 8;
        if (c.length != k) {
            return null;
        }
        byte[] em = rsadp(c);
        if (em == null) {
            return null;
        }
        if (label == null) {
            label = new byte[] {};
        }
        int hLen = hash.getHashLength();
        // There must be room for the leading zero, the masked seed, the label hash and the 0x01;
        // with SHA-256 (hLen 32), k must be at least 66 bytes.
        if (k < 2 * hLen + 2) {
            return null;
        }
        // The Hash object is reset before each use here and in MGF1, so the overloads below can
        // pass the same instance to both.
        hash.reset();
        hash.update(label, 0, label.length);
        byte[] lHash = hash.doFinal();

        boolean bSyntaxError = false;

        if (em[0] != (byte) 0) {
            bSyntaxError = true;
        }
        byte[] maskedSeed = new byte[hLen];
        for (int i = 0; i < maskedSeed.length; i++) {
            maskedSeed[i] = em[i + 1];
        }

        // With k = 256 and SHA-256, the masked block is 223 bytes taken from em[33..255].
        byte[] maskedDB = new byte[k - hLen - 1];
        for (int i = 0; i < maskedDB.length; i++) {
            maskedDB[i] = em[i + 1 + hLen];
        }

        byte[] seedMask = mgf.mgf(maskedDB, hLen);
        // A null mask is flagged and replaced with zeros, so the remaining steps still run before
        // the single decision.
        if (seedMask == null) {
            bSyntaxError = true;
            seedMask = new byte[hLen];
        }

        byte[] seed = new byte[hLen];
        for (int i = 0; i < hLen; i++) {
            seed[i] = (byte) (maskedSeed[i] ^ seedMask[i]);
        }

        byte[] dbMask = mgf.mgf(seed, k - hLen - 1);
        if (dbMask == null) {
            bSyntaxError = true;
            dbMask = new byte[k - hLen - 1];
        }

        byte[] DB = new byte[k - hLen - 1];
        for (int i = 0; i < k - hLen - 1; i++) {
            DB[i] = (byte) (maskedDB[i] ^ dbMask[i]);
        }
        // The first hLen bytes of the data block must equal the label hash.
        for (int i = 0; i < hLen; i++) {
            if (DB[i] != lHash[i]) {
                bSyntaxError = true;
            }
        }
        int len = -1;
        // After the label hash, zero bytes are skipped and the first non-zero byte must be 0x01,
        // which marks where the message starts; later bytes of any value are ignored. Example:
        // with the 0x01 at DB index 100 of 223, len = 223 - 100 - 1 = 122.
        for (int i = hLen; i < DB.length; i++) {
            if (DB[i] != (byte) 0) {
                if (DB[i] != (byte) 1) {
                    if (len < 0) {
                        bSyntaxError = true;
                    } else {
                        continue;
                    }
                }
                if (len < 0 && bSyntaxError == false) {
                    len = DB.length - i - 1;
                }
            }
        }
        if (bSyntaxError) {
            return null;
        }
        if (len < 0) {
            return null;
        }
        byte[] m = new byte[len];
        for (int i = 0; i < len; i++) {
            m[i] = DB[DB.length - len + i];
        }
        return m;
    }

    /**
     * Uses MGF1 over the same hash; the main method turns a null label into an empty one.
     */
    public byte[] rsaes_oaep_decrypt(byte[] c, byte[] label, Hash hash) {
        return rsaes_oaep_decrypt(c, label, hash, new MGF1(hash));
    }

    public byte[] rsaes_oaep_decrypt(byte[] c, Hash hash) {
        return rsaes_oaep_decrypt(c, new byte[] {}, hash, new MGF1(hash));
    }

    /**
     * PSS signing of a digest: m must already be the message hash, hLen bytes long. It builds em =
     * maskedDB || H || 0xBC, where H hashes eight zero bytes, m and a fresh salt of sLen bytes,
     * and DB holds zero padding, a 0x01 and the salt, masked with MGF(H). It returns null if em is
     * shorter than hLen + sLen + 2 bytes, if m has the wrong length, or if salt generation throws.
     */
    public byte[] rsassa_pss_sign(byte[] m, int sLen, Hash hash, IMGF mgf,
            SecureRandomGenerator generator) {
        // em holds one bit less than the modulus: 2048 bits give emBits 2047 and emLen 256, while
        // 2049 bits give emBits 2048 and emLen 256, one byte shorter than k.
        int emBits = getBits() - 1;
        int emLen = (emBits + 7) / 8;
        int hLen = hash.getHashLength();
        if (emLen < hLen + sLen + 2) {
            return null;
        }
        if (m.length != hLen) {
            return null;
        }
        // A null generator falls back to JCESecureRandomGenerator.getInstance().
        if (generator == null) {
            generator = JCESecureRandomGenerator.getInstance();
        }
        byte[] salt = null;
        try {
            salt = generator.generate(sLen);
        } catch (PkiException ex) {
            return null;
        }

        byte[] M1 = new byte[8];
        for (int i = 0; i < 8; i++) {
            M1[i] = (byte) 0;
        }
        hash.reset();
        hash.update(M1, 0, M1.length);
        hash.update(m, 0, m.length);
        hash.update(salt, 0, salt.length);
        byte[] H = hash.doFinal();
        // Layout for emLen 256, SHA-256 and sLen 32: DB is 223 bytes, with indexes 0..189 zero,
        // 0x01 at 190 and the salt at 191..222.
        byte[] DB = new byte[emLen - hLen - 1];
        for (int i = 0; i < emLen - sLen - hLen - 2; i++) {
            DB[i] = (byte) 0;
        }
        DB[emLen - sLen - hLen - 2] = (byte) 1;
        for (int i = 0; i < sLen; i++) {
            DB[i + (DB.length - sLen)] = salt[i];
        }
        // The mask covers all of DB. The top 8*emLen - emBits bits of DB[0] are then cleared; for
        // example, 8*256 - 2047 = 1 bit gives mask 0x7F, so em read as a number stays below the
        // modulus.
        byte[] dbMask = mgf.mgf(H, emLen - hLen - 1);
        for (int i = 0; i < DB.length; i++) {
            DB[i] = (byte) (DB[i] ^ dbMask[i]);
        }
        // clear the leftmost bits beyond emBits
        DB[0] = (byte) (DB[0] & (byte) ((1 << (8 - (8 * emLen - emBits))) - 1));
        byte[] em = new byte[emLen];
        for (int i = 0; i < DB.length; i++) {
            em[i] = DB[i];
        }
        for (int i = 0; i < hLen; i++) {
            em[DB.length + i] = H[i];
        }
        // The trailer byte ends the encoded message, which then goes to the signature primitive.
        em[em.length - 1] = (byte) 0xBC;
        return rsasp1(em);
    }

    public byte[] rsassa_pss_sign(byte[] m, int sLen, Hash hash, SecureRandomGenerator generator) {
        return rsassa_pss_sign(m, sLen, hash, new MGF1(hash), generator);
    }

    /**
     * Uses MGF1 over the given hash and the default random generator.
     */
    public byte[] rsassa_pss_sign(byte[] m, int sLen, Hash hash) {
        return rsassa_pss_sign(m, sLen, hash, new MGF1(hash), null);
    }

    /**
     * Signs an already encoded DigestInfo T as em = 0x00 0x01, then k - tLen - 3 bytes of 0xFF,
     * then 0x00 and T. With k = 256 and a SHA-256 DigestInfo of 19 + 32 = 51 bytes, there are 202
     * 0xFF bytes and the zero sits at index 204. It returns null when k < tLen + 11, which would
     * leave fewer than eight padding bytes.
     */
    public byte[] rsassa_pkcs_v1_5_sign(byte[] M) {
        int k = (getBits() + 7) / 8;
        int tLen = M.length;
        if (k < tLen + 11) {
            return null;
        }
        byte[] em = new byte[k];

        em[0] = (byte) 0;
        em[1] = (byte) 1;
        for (int i = 0; i < k - tLen - 3; i++) {
            em[2 + i] = (byte) 0xFF;
        }
        em[k - tLen - 1] = (byte) 0;
        for (int i = 0; i < tLen; i++) {
            em[em.length - tLen + i] = M[i];
        }
        return rsasp1(em);
    }

    /**
     * Builds the DigestInfo for the chosen algorithm constant and digest, then signs it. It
     * returns null for an unknown constant or a digest of the wrong length.
     */
    public byte[] rsassa_pkcs_v1_5_sign(int hashAlg, byte[] digest) {

        byte[] M = encodeDigestInfo(hashAlg, digest);

        if (null == M) {
            return null;
        }

        return rsassa_pkcs_v1_5_sign(M);
    }

    // prepends the DER DigestInfo prefix of the given hash algorithm
    static byte[] encodeDigestInfo(int hashAlg, byte[] digest) {
        byte[] prev = null;

        // Each branch accepts only the digest length of its algorithm: 20, 28, 32, 48, 64 and 32
        // bytes in order. Any other constant returns null.
        if (hashAlg == SHA1) {
            if (digest.length != 20) {
                return null;
            }
            prev = new byte[] {
                    0x30,
                    0x21,
                    0x30,
                    0x9,
                    0x6,
                    0x5,
                    0x2b,
                    0xe,
                    0x3,
                    0x2,
                    0x1a,
                    0x5,
                    0x0,
                    0x4,
                    0x14
            };
        } else if (hashAlg == SHA224) {
            if (digest.length != 28) {
                return null;
            }
            prev = new byte[] { 0x30, 0x2d, 0x30, 0xd, 0x6, 0x9, 0x60, (byte) 0x86, 0x48, 0x1,
                    0x65, 0x3, 0x4, 0x2, 0x4, 0x5, 0x0, 0x4, 0x1c, };
        } else if (hashAlg == SHA256) {
            if (digest.length != 32) {
                return null;
            }
            prev = new byte[] { 0x30, 0x31, 0x30, 0xd, 0x6, 0x9, 0x60, (byte) 0x86, 0x48, 0x1,
                    0x65, 0x3, 0x4, 0x2, 0x1, 0x5, 0x0, 0x4, 0x20, };
        } else if (hashAlg == SHA384) {
            if (digest.length != 48) {
                return null;
            }
            prev = new byte[] { 0x30, 0x41, 0x30, 0xd, 0x6, 0x9, 0x60, (byte) 0x86, 0x48, 0x1,
                    0x65, 0x3, 0x4, 0x2, 0x2, 0x5, 0x0, 0x4, 0x30, };
        } else if (hashAlg == SHA512) {
            if (digest.length != 64) {
                return null;
            }
            prev = new byte[] { 0x30, 0x51, 0x30, 0xd, 0x6, 0x9, 0x60, (byte) 0x86, 0x48, 0x1,
                    0x65, 0x3, 0x4, 0x2, 0x3, 0x5, 0x0, 0x4, 0x40, };
        } else if (hashAlg == SM3) {
            if (digest.length != 32) {
                return null;
            }
            prev = new byte[] { 0x30, 0x30, 0x30, 0xC, 0x6,
                    0x8, 0x2A, (byte) 0x81, (byte) 0x1C, (byte) 0xCF, 0x55, 0x01, (byte) 0x83,
                    0x11, 0x5, 0x0, 0x4, 0x20, };
        } else {
            return null;
        }

        byte[] result = new byte[prev.length + digest.length];
        System.arraycopy(prev, 0, result, 0, prev.length);
        System.arraycopy(digest, 0, result, prev.length, digest.length);
        return result;
    }

    /**
     * Requires a modulus and a public exponent, both positive, with the modulus larger than the
     * public exponent and than any private exponent. It also requires either all five CRT values
     * or none, and at least 64 modulus bytes. With primes present it tests primality, p*q = n, and
     * that d inverts e modulo (p-1)(q-1) or their lcm. Finally it encrypts a test block with the
     * public key and expects rsadp to return it unchanged, then caches the success in isCheck.
     */
    public boolean check() {
        if (isCheck) {
            return true;
        }
        if (modulus == null) {
            return false;
        }
        if (publicExponent == null) {
            return false;
        }
        if (modulus.signum() <= 0) {
            return false;
        }
        if (publicExponent.signum() <= 0) {
            return false;
        }
        if (modulus.compareTo(publicExponent) <= 0) {
            return false;
        }
        if (privateExponent != null) {
            if (modulus.compareTo(privateExponent) <= 0) {
                return false;
            }
        }
        boolean hasPrime = prime1 != null && prime2 != null && exponent1 != null
                && exponent2 != null && coefficient != null;
        boolean hasNoPrime = prime1 == null && prime2 == null && exponent1 == null
                && exponent2 == null && coefficient == null;
        if (hasPrime == false && hasNoPrime == false) {
            return false;
        }
        // k >= 64 means the modulus has at least 505 bits, so 512-bit keys from generateKeyPair
        // pass.
        int k = (modulus.bitLength() + 7) / 8;
        if (k < 64) {
            return false;
        }
        // The other four CRT values are non-null here, because a non-null prime1 fails hasNoPrime
        // and so must satisfy hasPrime.
        if (prime1 != null) {
            if (prime1.isProbablePrime(100) == false) {
                return false;
            }
            if (prime2.isProbablePrime(100) == false) {
                return false;
            }
            if (prime1.multiply(prime2).equals(modulus) == false) {
                return false;
            }
            if (privateExponent != null) {
                BigInteger p1 = prime1.subtract(BigInteger.ONE);
                BigInteger q1 = prime2.subtract(BigInteger.ONE);
                BigInteger q2 = p1.multiply(q1);
                // e must be coprime to (p-1)(q-1). d is accepted either as the inverse modulo that
                // product or as the inverse modulo the lcm, which is the form generateKeyPair
                // produces.
                if (publicExponent.gcd(q2).equals(BigInteger.ONE) == false) {
                    return false;
                }
                if (publicExponent.modInverse(q2).equals(privateExponent) == false) {
                    BigInteger gcd = p1.gcd(q1);
                    q2 = q2.divide(gcd);
                    if (publicExponent.modInverse(q2).equals(privateExponent) == false) {
                        return false;
                    }
                }
            }
        }
        // round-trip test message through encryption and decryption
        byte[] m = new byte[k];

        // The test block is 0x00 0x01, then zeros, then 0x01. The leading zero byte keeps its
        // value below the modulus, and the non-zero bytes keep it from being 0 or 1.
        m[0] = (byte) (0x00);
        m[1] = (byte) (0x01);
        m[m.length - 1] = (byte) (0x01);

        RSAPublicKey pubKey = null;
        // This cannot be null here, because the public exponent was checked above.
        pubKey = getPublicKey();

        byte[] enc3 = pubKey.rsaep(m);
        if (enc3 == null) {
            return false;
        }
        byte[] den3 = rsadp(enc3);
        if (den3 == null) {
            return false;
        }
        // The byte-by-byte comparison relies on the rsadp output having the same length k as m.
        for (int i = 0; i < m.length; i++) {
            if (m[i] != den3[i]) {
                return false;
            }
        }
        isCheck = true;
        return true;
    }

    /**
     * Encodes an ASN.1 RSAPrivateKey sequence: version 0, then n, e, d, p, q, the two CRT
     * exponents and the coefficient. All eight values are needed; it returns null if any is
     * missing or if encoding throws ASN1Exception.
     */
    public byte[] encode() {
        if (publicExponent == null) {
            return null;
        }
        if (privateExponent == null) {
            return null;
        }
        if (prime1 == null) {
            return null;
        }
        if (prime2 == null) {
            return null;
        }
        if (exponent1 == null) {
            return null;
        }
        if (exponent2 == null) {
            return null;
        }
        if (coefficient == null) {
            return null;
        }
        try {
            Sequence result = new Sequence((SequenceType) ASN1TypeManager.getInstance().get(
                    "RSAPrivateKey"));
            result.add(new net.belrerix.pki.encoding.asn1.Integer(0L));
            result.add(new net.belrerix.pki.encoding.asn1.Integer(modulus));
            result.add(new net.belrerix.pki.encoding.asn1.Integer(publicExponent));
            result.add(new net.belrerix.pki.encoding.asn1.Integer(privateExponent));
            result.add(new net.belrerix.pki.encoding.asn1.Integer(prime1));
            result.add(new net.belrerix.pki.encoding.asn1.Integer(prime2));
            result.add(new net.belrerix.pki.encoding.asn1.Integer(exponent1));
            result.add(new net.belrerix.pki.encoding.asn1.Integer(exponent2));
            result.add(new net.belrerix.pki.encoding.asn1.Integer(coefficient));
            return result.encode();
        } catch (ASN1Exception ex) {
            return null;
        }
    }

    /**
     * Wraps the encode output in a PrivateKeyInfo with version 0 and an algorithm identifier with
     * NULL parameters. It returns null if the key cannot be encoded or if a PkiException is
     * thrown.
     */
    public byte[] getPrivateKeyInfoEncode() {
        try {
            byte[] ckey = encode();
            if (ckey == null) {
                return null;
            }
            AlgorithmIdentifier algId = AlgorithmIdentifier
                    .CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.1");
            PrivateKeyInfo privKeyInfo = new PrivateKeyInfo(0, algId, ckey, null);
            return privKeyInfo.getASN1Object().encode();
        } catch (PkiException ex) {
            return null;
        }
    }

}
