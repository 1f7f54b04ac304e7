/*
 * Holds the PolicyMappings extension value as a SequenceOf PolicyMapping entries. It is filled by
 * add on an empty instance or read by decode from extension bytes. Entries keep insertion order,
 * and get wraps the stored sequence anew on each call.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class PolicyMappingsExtension extends ExtensionObject {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager
			.getInstance().get("PolicyMappings");

	private SequenceOf seqOf;

	private PolicyMappingsExtension(byte[] extValue) throws PkiException {
		seqOf = (SequenceOf) ASN1Object.decode(extValue, type);
	}

	public static PolicyMappingsExtension decode(byte[] extValue)
			throws PkiException {
		return new PolicyMappingsExtension(extValue);
	}

	public PolicyMappingsExtension() {
		seqOf = new SequenceOf(type);
	}

	public void add(PolicyMapping map) throws PkiException {
		seqOf.add(map.getASN1Object());
	}

	public int size() {
		return seqOf.size();
	}

	public PolicyMapping get(int index) throws PkiException {
		ASN1Object obj = seqOf.get(index);
		// null is passed on when the sequence yields no element for the index.
		if (obj == null)
			return null;
		return new PolicyMapping((Sequence) obj);
	}

	@Override
	public ASN1Object getASN1Object() throws PkiException {
		// An extension with no mappings is refused when it is encoded, so callers must add at
		// least one entry first.
		if (size() == 0)
			throw new PkiException("not PolicyMappings");
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
