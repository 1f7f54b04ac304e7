/*
 * Holds a CMS RecipientEncryptedKey as a two-element sequence, with the recipient identifier first
 * and the encrypted key octet string second. The getters read by position, so the order set by the
 * building constructor must stay in step with them.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * RFC 5652<br>
 * <pre>
 * RecipientEncryptedKey ::= SEQUENCE {
 *    rid KeyAgreeRecipientIdentifier,
 *    encryptedKey EncryptedKey }
 * </pre>
 */
public final class RecipientEncryptedKey {
	
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("RecipientEncryptedKey");
	
	private Sequence seq;
	
	public RecipientEncryptedKey(KeyAgreeRecipientIdentifier rid, byte[] encryptedKey) throws PkiException {
		// rid goes in slot 0 and the key in slot 1, the positions that getRid and getEncryptedKey
		// read.
		seq = new Sequence(type);
		
		seq.add(rid.getASN1Object());
		seq.add(new OctetString(encryptedKey));
	}
	
	public RecipientEncryptedKey(Sequence seq) throws PkiException {
		if (!type.match(seq)) throw new PkiException("not RecipientEncryptedKey");
		this.seq = seq;
	}
	
	public static RecipientEncryptedKey decode(byte[] v) throws PkiException {
		return new RecipientEncryptedKey(v);
	}
	
	public RecipientEncryptedKey(byte[] v) throws PkiException {
		Sequence seq = (Sequence)ASN1Object.decode(v, type);
		// A null decode result becomes an exception, so this path never stores a null sequence.
		if (seq == null) throw new PkiException("bad RecipientEncryptedKey encode");
		
		this.seq = seq;
	}
	
	public KeyAgreeRecipientIdentifier getRid() throws PkiException {
		// Builds a fresh identifier wrapper on each call instead of caching one.
		return new KeyAgreeRecipientIdentifier(seq.get(0));
	}
	
	public byte[] getEncryptedKey() throws PkiException {
		return ((OctetString)seq.get(1)).getValue();
	}
	
	public Sequence getASN1Object() throws PkiException {
		return seq;
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
	
}
