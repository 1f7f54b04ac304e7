package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * GeneralSubtrees ::= SEQUENCE SIZE (1..MAX) OF GeneralSubtree
 */
public final class GeneralSubtrees {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager
			.getInstance().get("GeneralSubtrees");

	private ArrayList<GeneralSubtree> list = new ArrayList<GeneralSubtree>();

	private SequenceOf seqOf;

	public GeneralSubtrees(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf))
			throw new PkiException("not GeneralSubtrees");
		for (int i = 0, size = seqOf.size(); i < size; i++)
			list.add(new GeneralSubtree((Sequence) seqOf.get(i)));
		this.seqOf = seqOf;
	}

	public int size() {
		return list.size();
	}

	public GeneralSubtree get(int index) {
		return list.get(index);
	}

	public SequenceOf getASN1Object() {
		return seqOf;
	}
}
