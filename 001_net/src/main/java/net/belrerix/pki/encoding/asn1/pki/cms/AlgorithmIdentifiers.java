/*
 * Keeps a SET OF algorithm identifiers, either newly built or taken from decoded data, and adds
 * and reads entries as AlgorithmIdentifier objects over one underlying set.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * DigestAlgorithmIdentifiers ::= SET OF DigestAlgorithmIdentifier
 */
public final class AlgorithmIdentifiers {
	/**
	 * The set type is the one registered for the digestAlgorithms field of SignedData.
	 */
	private static final SetOfType type = (SetOfType) ASN1TypeManager
			.getInstance().get("SignedData.digestAlgorithms");
	private SetOf ids;

	public AlgorithmIdentifiers() {
		ids = new SetOf(type, true);
	}

	public AlgorithmIdentifiers(SetOf value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not AlgorithmIdentifiers");
		ids = value;
	}

	public void add(AlgorithmIdentifier value) throws PkiException {
		ids.add(value.getASN1Object());
	}

	public int size() {
		return ids.size();
	}

	public AlgorithmIdentifier get(int idx) throws PkiException {
		// Each call wraps the stored sequence in a new AlgorithmIdentifier; valid indexes run from
		// 0 to size() - 1.
		return new AlgorithmIdentifier((Sequence) ids.get(idx));
	}

	public SetOf getASN1Object() {
		return ids;
	}
}
