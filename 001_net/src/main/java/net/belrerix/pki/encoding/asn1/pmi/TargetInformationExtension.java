/*
 * Wraps an extension value that is a sequence of Targets lists, whose elements are parsed into
 * Targets on demand by index. Instances come from raw extension bytes through decode, from an
 * existing SequenceOf that passes the type check, or from a list of Targets whose encodings are
 * appended in list order.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.pki.ExtensionObject;

public final class TargetInformationExtension extends ExtensionObject {
	private SequenceOf seqOf;
	/**
	 * Built here as a sequence whose element type is the registered Targets type.
	 */
	private static final SequenceOfType type = new SequenceOfType(
			ASN1TypeManager.getInstance().get("Targets"));

	/**
	 * Decodes the raw extension bytes with the sequence-of type as a guide and keeps the result as
	 * it is.
	 */
	private TargetInformationExtension(byte[] extValue) throws PkiException {
		this.seqOf = (SequenceOf) ASN1Object.decode(extValue, type);
	}

	public static TargetInformationExtension decode(byte[] extValue)
			throws PkiException {
		return new TargetInformationExtension(extValue);
	}

	public TargetInformationExtension(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf))
			throw new PkiException("not TargetInformationExtension");
		this.seqOf = seqOf;
	}

	public TargetInformationExtension(List<Targets> list) throws PkiException {
		seqOf = new SequenceOf(type);
		for (Targets targets : list)
			this.seqOf.add(targets.getASN1Object());

	}

	public int size() {
		return this.seqOf.size();
	}

	/**
	 * Each call builds a new Targets from the element, and that constructor checks the element's
	 * type again; a null element gives null.
	 */
	public Targets getTargets(int index) throws PkiException {
		SequenceOf seqOf = (SequenceOf) this.seqOf.get(index);
		if (seqOf == null)
			return null;
		return new Targets(seqOf);
	}

	@Override
	public ASN1Object getASN1Object() throws PkiException {
		return this.seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
