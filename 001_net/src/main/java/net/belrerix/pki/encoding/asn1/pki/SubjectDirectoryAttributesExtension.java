/*
 * Wraps a SEQUENCE OF Attribute extension value. Decoding parses bytes against the registered
 * SubjectDirectoryAttributes type and rejects an empty list, while the public constructor starts
 * empty for add calls. Elements are stored as ASN.1 sequences and wrapped in Attribute on each
 * get.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
  <pre>
SubjectDirectoryAttributes ::= SEQUENCE SIZE (1..MAX) OF Attribute
   Attribute ::=SEQUENCE {
	type AttributeType,
	values SET OF AttributeValue
}
AttributeType ::= OBJECT IDENTIFIER
AttributeValue ::= ANY -- DEFINED BY AttributeType
</pre>
 * 
 */
public final class SubjectDirectoryAttributesExtension extends ExtensionObject {
	/**
	 * Holds the attributes as ASN.1 objects; getASN1Object returns this same instance, so later
	 * add calls change what it returns.
	 */
	private SequenceOf attrs;
	private static final SequenceOfType type;

	private SubjectDirectoryAttributesExtension(byte[] extValue)
			throws PkiException {
		attrs = (SequenceOf) ASN1Object.decode(extValue, type);
		// Enforces the SIZE (1..MAX) lower bound on decoded input only; a built instance stays at
		// size 0 until add is called.
		if (attrs.size() == 0)
			throw new PkiException("not AttributesExtension");
	}

	public static SubjectDirectoryAttributesExtension decode(byte[] extValue)
			throws PkiException {
		return new SubjectDirectoryAttributesExtension(extValue);
	}

	public SubjectDirectoryAttributesExtension() throws PkiException {
		attrs = new SequenceOf(type);
	}

	public void add(Attribute attr) throws PkiException {
		attrs.add(attr.getASN1Object());
	}

	public int size() {
		return attrs.size();
	}

	public Attribute get(int index) throws PkiException {
		return new Attribute((net.belrerix.pki.encoding.asn1.Sequence) attrs
				.get(index));
	}

	public ASN1Object getASN1Object() throws PkiException {
		return attrs;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}

	static {
		type = (SequenceOfType) ASN1TypeManager.getInstance().get(
				"SubjectDirectoryAttributes");
	}
}
