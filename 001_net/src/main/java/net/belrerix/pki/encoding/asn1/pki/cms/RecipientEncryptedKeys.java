/*
 * Keeps an ordered list of RecipientEncryptedKey entries in one SequenceOf. The list can start
 * empty, be decoded from bytes, or be taken over from a parsed value after a type check. add
 * appends each entry's own sequence, and get rewraps the element at an index, which runs the
 * RecipientEncryptedKey type check again.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * RFC 5652<br>
 * <pre>
 * RecipientEncryptedKeys ::= SEQUENCE OF RecipientEncryptedKey
 * </pre>
 */
public final class RecipientEncryptedKeys {
	
	/**
	 * Built here from the registered element type instead of being looked up by name.
	 */
	private static final SequenceOfType type = new SequenceOfType(ASN1TypeManager.getInstance().get("RecipientEncryptedKey"));
	
	private SequenceOf seqOf;
	
	public RecipientEncryptedKeys() {
		seqOf = new SequenceOf(type);
	}
	
	private RecipientEncryptedKeys(byte[] v) throws PkiException {
		seqOf = (SequenceOf)ASN1Object.decode(v, type);
	}
	
	public static RecipientEncryptedKeys decode(byte[] v) throws PkiException {
		return new RecipientEncryptedKeys(v);
	}
	
	public RecipientEncryptedKeys(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf)) throw new PkiException("not RecipientEncryptedKeys");
		this.seqOf = seqOf;
	}
	
	public void add(RecipientEncryptedKey rek) throws PkiException {
		seqOf.add(rek.getASN1Object());
	}
	
	public int size() {
		return seqOf.size();
	}
	
	public RecipientEncryptedKey get(int index) throws PkiException {
		// Index bounds are left to SequenceOf, and an element that is not a Sequence fails the
		// cast.
		return new RecipientEncryptedKey((Sequence)seqOf.get(index));
	}
	
	/**
	 * Returns the live list, so later add calls show up in the returned object.
	 */
	public SequenceOf getASN1Object() throws PkiException {
		return seqOf;
	}
	
	public static SequenceOfType getASN1Type() {
		return type;
	}
	
}
