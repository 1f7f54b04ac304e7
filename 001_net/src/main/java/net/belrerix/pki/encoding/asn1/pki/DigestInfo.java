/*
 * Wraps the ASN.1 DigestInfo sequence: an algorithm identifier followed by an octet-string digest.
 * It can be built from an algorithm and a digest, from an algorithm name whose parameters are set
 * to NULL, from an existing sequence, or by decoding bytes. The getters read the two elements back
 * by position.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class DigestInfo {
    private Sequence info;
    private static final SequenceType type = (SequenceType) ASN1TypeManager
            .getInstance()
            .get("DigestInfo");

    /**
     * ctor
     * @param digestAlgorithm digest algorithm
     * @param digest MUST match digestAlgorithm, or signature verification fail.
     * @throws PkiException
     */
    public DigestInfo(AlgorithmIdentifier digestAlgorithm, byte[] digest)
        throws PkiException {
	this.info = new Sequence(type);
	this.info.add(digestAlgorithm.getASN1Object());
	this.info.add(new OctetString(digest));
    }

    /**
     * ctor, the digest algorithm parameters will be set to NULL
     * @param digestAlgorithmName digest algorithm name
     * @param digest MUST match digestAlgorithm, or signature verification fail.
     * @throws PkiException
     */
    public DigestInfo(String digestAlgorithmName,byte[] digest)
    	throws PkiException{
	this.info = new Sequence(type);
	AlgorithmIdentifier digestAlgorithm = AlgorithmIdentifier.
		CreateAlgorithmIdentifierNullParam(digestAlgorithmName);
	this.info.add(digestAlgorithm.getASN1Object());
	this.info.add(new OctetString(digest));
    }
    
    /**
     * Accepts only a sequence that the DigestInfo type matches, and keeps that same object.
     */
    public DigestInfo(Sequence info) throws PkiException {
	if (!type.match(info)) {
	    throw new PkiException("not DigestInfo");
	}
	this.info = info;
    }
    
    /**
     * Reached only through decode. The object decoded against the DigestInfo type is cast to
     * Sequence.
     */
    private DigestInfo(byte[] b) throws PkiException {
	this.info = (Sequence)ASN1Object.decode(b, type);
    }
    
    public static DigestInfo decode(byte[] b) throws PkiException {
    	return new DigestInfo(b);
    }

    public Sequence getASN1Object() throws PkiException {
	return this.info;
    }

    /**
     * Element 0 is the algorithm and element 1 is the digest, matching the order in which the
     * constructors add them.
     */
    public AlgorithmIdentifier getDigestAlgorithm() throws PkiException {
	return new AlgorithmIdentifier((Sequence) this.info.get(0));
    }

    public byte[] getDigest() throws PkiException {
	return ((OctetString) this.info.get(1)).getValue();
    }

    public static SequenceType getASN1Type() {
        return type;
    }
}
