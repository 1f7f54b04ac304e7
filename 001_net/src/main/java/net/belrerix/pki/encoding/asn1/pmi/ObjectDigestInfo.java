/*
 * Holds an ASN.1 Sequence only after the ObjectDigestInfo type, fetched once from ASN1TypeManager
 * into a static field, has matched it. There are no per-field accessors, so callers read the parts
 * through getASN1Object.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * ObjectDigestInfo结构
 * 
 * <pre>
 * ObjectDigestInfo ::= SEQUENCE {
 *      digestedObjectType  ENUMERATED {
 *           publicKey            (0),
 *           publicKeyCert        (1),
 *           otherObjectTypes     (2) },
 *      otherObjectTypeID   OBJECT IDENTIFIER  OPTIONAL,
 *      digestAlgorithm     AlgorithmIdentifier,
 *      objectDigest        BIT STRING
 * }
 * </pre>
 */
public final class ObjectDigestInfo {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("ObjectDigestInfo");

	private Sequence value;

	/**
	 * When the type rejects the sequence, PkiException is thrown before anything is stored.
	 */
	public ObjectDigestInfo(Sequence value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not ObjectDigestInfo");
		this.value = value;
	}

	public ASN1Object getASN1Object() {
		return value;
	}
}
