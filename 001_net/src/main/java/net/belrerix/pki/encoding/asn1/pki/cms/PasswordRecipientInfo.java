/*
 * Wraps the CMS PasswordRecipientInfo structure in one of three ways: it validates an already
 * parsed sequence, decodes bytes against the registered schema, or builds a new sequence from its
 * parts. Every constructor stores the sequence in an ASN1Data keyed by the type name. All getters
 * read fields back from that holder by field name, so building and reading share one
 * representation. getASN1Object hands the sequence out for embedding in an enclosing structure.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * RFC 5652<br>
 * <pre>
 * PasswordRecipientInfo ::= SEQUENCE {
 * version CMS Version,   -- Always set to 0
 * keyDerivationAlgorithm [0] KeyDerivationAlgorithmIdentifier
 * OPTIONAL,
 * keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *           encryptedKey EncryptedKey }
 * </pre>
 */
public final class PasswordRecipientInfo {
	/**
	 * The schema is fetched once from the shared type registry, and both the match check and byte
	 * decoding test input against it.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("PasswordRecipientInfo");
	
	private ASN1Data data;
	
	public PasswordRecipientInfo(Sequence seq) throws PkiException {
		if (!type.match(seq)) throw new PkiException("not PasswordRecipientInfo");
		
		data = new ASN1Data("PasswordRecipientInfo", seq);
	}
	
	/**
	 * Fields are added in schema order. A null keyDerivationAlgorithm leaves the optional field
	 * out entirely, and the version is written as given with no range check.
	 */
	public PasswordRecipientInfo(int version, AlgorithmIdentifier keyDerivationAlgorithm, AlgorithmIdentifier keyEncryptionAlgorithm, byte[] encryptedKey) throws PkiException {
		if (keyEncryptionAlgorithm == null) throw new PkiException("keyEncryptionAlgorithm is NULL");
		if (encryptedKey == null) throw new PkiException("encryptedKey is NULL");
		
		Sequence seq = new Sequence(type);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		
		if (keyDerivationAlgorithm != null) {
			// Wraps the algorithm in the [0] tag from the schema, so a reader can tell it apart
			// from the untagged keyEncryptionAlgorithm that follows.
			seq.add(new TaggedValue(128, 0, true, keyDerivationAlgorithm.getASN1Object()));
		}
		
		seq.add(keyEncryptionAlgorithm.getASN1Object());
		
		seq.add(new OctetString(encryptedKey));
		
		data = new ASN1Data("PasswordRecipientInfo", seq);
	}
	
	private PasswordRecipientInfo(byte[] encode) throws PkiException {
		Sequence seq = (Sequence)ASN1Object.decode(encode, type);
		
		data = new ASN1Data("PasswordRecipientInfo", seq);
	}
	
	public static PasswordRecipientInfo decode(byte[] encode) throws PkiException {
		return new PasswordRecipientInfo(encode);
	}
	
	/**
	 * @return AlgorithmIdentifier or null
	 * @throws PkiException
	 */
	public AlgorithmIdentifier getKeyDerivationAlgorithm() throws PkiException {
		// The ".value" suffix reaches the algorithm inside the [0] tag. A null here is treated as
		// the optional field being absent, as when the building constructor got a null derivation
		// algorithm.
		ASN1Object alg = data.getValue("keyDerivationAlgorithm.value");
		if (alg == null) return null;
		return new AlgorithmIdentifier((Sequence)alg);
	}
	
	public AlgorithmIdentifier getKeyEncryptionAlgorithm() throws PkiException {
		ASN1Object alg = data.getValue("keyEncryptionAlgorithm");
		return new AlgorithmIdentifier((Sequence)alg);
	}
	
	public byte[] getEncryptedKey() throws PkiException {
		return ((OctetString)data.getValue("encryptedKey")).getValue();
	}
	
	public int getVersion() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer)data.getValue("version")).getIntegerValue();
	}
	
	public ASN1Object getASN1Object() throws PkiException {
		return data.getValue();
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
	
}
