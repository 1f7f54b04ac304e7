/*
 * Wraps the ASN.1 MessageImprint pair of a hash algorithm identifier and the hashed bytes, built
 * from parts, decoded from bytes, or checked from an existing sequence. The getters read positions
 * 0 and 1 of the sequence, and match compares another imprint, or an algorithm and hash pair,
 * against this one.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

public final class MessageImprint {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("MessageImprint");
	private Sequence seq;

	public MessageImprint(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not MessageImprint");
		this.seq = seq;
	}

	private MessageImprint(byte[] data) throws PkiException {
		seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static MessageImprint decode(byte[] data) throws PkiException {
		return new MessageImprint(data);
	}

	public MessageImprint(AlgorithmIdentifier hashAlgorithm, byte[] hashedMessage) throws PkiException {
		seq = new Sequence(type);
		seq.add(hashAlgorithm.getASN1Object());
		seq.add(new OctetString(hashedMessage));
	}

	public AlgorithmIdentifier getHashAlgorithm() throws PkiException {
		return new AlgorithmIdentifier((Sequence) seq.get(0));
	}

	public byte[] getHashedMessage() throws PkiException {
		return ((OctetString) seq.get(1)).getValue();
	}

	public Sequence getASN1Object() {
		return seq;
	}

	/**
	 * Any failure while reading the other imprint yields false rather than an exception.
	 */
	public boolean match(MessageImprint messageImprint) {
		try {
			return match(messageImprint.getHashAlgorithm(), messageImprint.getHashedMessage());
		} catch (PkiException e) {
			return false;
		}
	}

	/**
	 * Hash bytes are compared first, then the algorithm OIDs, then the parameters.
	 */
	boolean match(AlgorithmIdentifier hashAlgorithm, byte[] hashedMessage) {
		try {
			byte[] ownHash = this.getHashedMessage();
			if (!Arrays.equals(ownHash, hashedMessage))
				return false;

			AlgorithmIdentifier ownAlgo = this.getHashAlgorithm();
			AlgorithmIdentifier otherAlgo = hashAlgorithm;
			if (!ownAlgo.getOid().equals(otherAlgo.getOid()))
				return false;
			boolean ownHasParam = ownAlgo.hasParam();
			boolean otherHasParam = otherAlgo.hasParam();
			boolean ownIsNullParam = ownAlgo.hasNullParam();
			boolean otherIsNullParam = otherAlgo.hasNullParam();

			// absent and NULL parameters are treated as equivalent
			if (!ownHasParam || ownIsNullParam) {
				// Here this side's parameters are absent or NULL, so the other fails only if it
				// carries real parameters; e.g. own NULL and other absent gives true.
				if (otherHasParam && !otherIsNullParam)
					return false;

			} else {
				// When this side has real parameters, the other must have non-NULL parameters too,
				// and then the full encoded identifiers must be equal.
				if (!otherHasParam || otherIsNullParam) {
					if (ownHasParam && !ownIsNullParam)
						return false;
				} else if (!Arrays.equals(ownAlgo.getASN1Object().encode(), otherAlgo.getASN1Object().encode()))
					return false;
			}
			return true;
		} catch (PkiException e) {
			// Any parsing exception makes the imprints count as unequal.
			return false;
		}
	}

	public static SequenceType getASN1Type() {
		return type;
	}

}
