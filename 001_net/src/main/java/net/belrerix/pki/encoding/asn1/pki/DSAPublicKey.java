/*
 * Holds a DSA public key as the numbers p, q, g and y, together with the SubjectPublicKeyInfo it
 * was parsed from or built into. One constructor parses a SubjectPublicKeyInfo and takes p, q and
 * g from its algorithm parameters or, when those are absent, from a base key. Another constructor
 * builds the info from the four numbers. The getters expose the numbers, and
 * toSubjectPublicKeyInfo returns the stored info.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.IntegerType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class DSAPublicKey extends PublicKey
{
    /**
     * ASN.1 type used to read the algorithm parameters as a sequence whose elements 0, 1 and 2 are
     * p, q and g.
     */
    private static final SequenceType dsaParamType = (SequenceType) ASN1TypeManager.getInstance().get("Dss-Parms");
    private BigInteger p, q, g, y;
    private SubjectPublicKeyInfo spki = null;

    /**
     * Parses spki and rejects any algorithm OID other than the one below. If the info has no
     * parameters, base supplies p, q and g. With neither, p stays null and construction fails. y
     * is the DER INTEGER carried inside the subject public key bit string, which must have no
     * unused bits. A zero or negative p, q, g or y is rejected.
     */
    public DSAPublicKey(
        SubjectPublicKeyInfo spki,
        DSAPublicKey base) throws PkiException {
	AlgorithmIdentifier algo = spki.getAlgorithm();
	String oid = algo.getOid();
	if (!oid.equals("1.2.840.10040.4.1")) {
	    throw new PkiException("unsuuported dsa pubkey algo oid " + oid);
	}
	if (algo.hasParam())
	{
	    Sequence seq = (Sequence) algo.getParam().to(dsaParamType);
	    p = ((net.belrerix.pki.encoding.asn1.Integer) seq.get(0)).getValue();
	    q = ((net.belrerix.pki.encoding.asn1.Integer) seq.get(1)).getValue();
	    g = ((net.belrerix.pki.encoding.asn1.Integer) seq.get(2)).getValue();
	    if (p.signum() <= 0) {
		throw new PkiException("p is not positive number");
	    }
	    if (q.signum() <= 0) {
		throw new PkiException("q is not positive number");
	    }
	    if (g.signum() <= 0) {
		throw new PkiException("g is not positive number");
	    }
	    // The given info is kept as it is only when it carried its own parameters.
	    this.spki = spki;
	} else if (base != null) {
	    p = base.getP();
	    q = base.getQ();
	    g = base.getG();
	}
	if (p == null) {
	    throw new PkiException("dsa pubkey algo no param");
	}

	BitString bs = spki.getSubjectPublicKey();
	if (bs.getUnusedBits() != 0) {
	    throw new PkiException("dsa pubkey unusedbits(" + bs.getUnusedBits() + ") is not zero");
	}
	y = ((net.belrerix.pki.encoding.asn1.Integer) ASN1Object.decode(bs.getValue(), IntegerType
		                                                            .getInstance())).getValue();
	if (y.signum() <= 0) {
	    throw new PkiException("y is not positive number");
	}
	// Reached when the parameters came from base. A new info is built with explicit p, q and g so
	// that the stored info stands alone, and it reuses the same key bit string.
	if (this.spki == null) {
	    algo = AlgorithmIdentifier.CreateDSAPublicKeyAlgorithmIdentifier(p, q, g);
	    this.spki = new SubjectPublicKeyInfo(algo, bs);
	}
    }

    /**
     * Puts the parameters into the algorithm identifier and DER-encodes y as an INTEGER inside a
     * bit string with 0 unused bits. Unlike the parsing constructor, it makes no sign checks.
     */
    public DSAPublicKey(
        BigInteger p,
        BigInteger q,
        BigInteger g,
        BigInteger y) throws PkiException {
	this.p = p;
	this.q = q;
	this.g = g;
	this.y = y;
	AlgorithmIdentifier algo = AlgorithmIdentifier
		.CreateDSAPublicKeyAlgorithmIdentifier(p, q, g);
	net.belrerix.pki.encoding.asn1.Integer yInt = new net.belrerix.pki.encoding.asn1.Integer(y);
	BitString bs = new BitString(0, yInt.encode());
	this.spki = new SubjectPublicKeyInfo(algo, bs);
    }

    public DSAPublicKey(SubjectPublicKeyInfo spki) throws PkiException
    {
	// Equivalent to passing a null base, so the info must carry its own parameters.
	this(spki, null);
    }

    @Override
    public SubjectPublicKeyInfo toSubjectPublicKeyInfo()
            throws PkiException {
	return this.spki;
    }

    public BigInteger getP() {
	return this.p;
    }

    public BigInteger getQ() {
	return this.q;
    }

    public BigInteger getG() {
	return this.g;
    }

    public BigInteger getY() {
	return this.y;
    }
}
