package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

/**
 * MQVuserKeyingMaterial data structure as described by the following:
 * <pre>
 *	MQVuserKeyingMaterial ::= SEQUENCE {
 *			ephemeralPublicKey OriginatorPublicKey, 
 *			addedukm [0] EXPLICIT UserKeyingMaterial OPTIONAL }		
 * </pre>
 */

public final class MQVuserKeyingMaterial  {
	
	/**
	 * Schema used for matching and decoding. It is looked up once by registered name when the
	 * class loads.
	 */
	private static final SequenceType type;
	static {
		
		type = (SequenceType) ASN1TypeManager.getInstance().get("MQVuserKeyingMaterial");
	}
	
	/**
	 * Holds ephemeralPublicKey at index 0. It holds addedukm at index 1 only when addedukm is
	 * present.
	 */
	private Sequence seq;

	/**
	 * Constructs a MQVuserKeyingMaterial from an ASN1 Sequence type object.
	 * 
	 * @param seq the ASN1 Sequence type object to be contained in the
	 *                   MQVuserKeyingMaterial object.
	 * @exception PkiException if <code>seq</code> does not match this type	   
	 */
	public MQVuserKeyingMaterial(Sequence seq) throws PkiException{
	
		if (!type.match(seq)){
			throw new PkiException("not MQVuserKeyingMaterial");
		}
		this.seq = seq;
	}

	/**
	 * Constructs a MQVuserKeyingMaterial given the OriginatorPublicKey ephemeralPublicKey"
	 * and an optional UserKeyingMaterial into this instance.
	 *
	 * @param ephemeralPublicKey Ephemeral public key
	 * @param addedukm An optional UserKeyingMaterial. This param can be null.
	 * @exception PkiException if call failed
	 */
	public MQVuserKeyingMaterial(SubjectPublicKeyInfo ephemeralPublicKey, byte[] addedukm) throws PkiException{
		
		if (ephemeralPublicKey == null){
			throw new PkiException("ephemeralPublicKey is NULL");
		}
		this.seq = new Sequence(type);
		// The public key must come first, because getEphemeralPublicKey reads index 0.
		seq.add(ephemeralPublicKey.getASN1Object());
		// A null addedukm leaves the field out, so the sequence has one element. An empty array
		// still adds a tagged, empty OCTET STRING.
		if (addedukm != null)
			seq.add(new TaggedValue(128, 0, false, new OctetString(addedukm)));
	
	}
	
	private MQVuserKeyingMaterial(byte[] encoding) throws PkiException{
		this.seq = (Sequence)ASN1Object.decode(encoding, type);
	}

	/**
	 * Decodes the DER encoding of a MQVuserKeyingMaterial and constructs a MQVuserKeyingMaterial
	 * from the decoding result.
	 *
	 * @param encoding A DER encoding of a MQVuserKeyingMaterial
	 * @return decoded MQVuserKeyingMaterial structure
	 * @exception PkiException Unable to decode
	 */
	public static MQVuserKeyingMaterial decode(byte[] encoding) throws PkiException{

		return new MQVuserKeyingMaterial(encoding);
	}

	/**
	 * Returns the OriginatorPublicKey that is contained by the MQVuserKeyingMaterial.
	 * @return the <code>OriginatorPublicKey</code> object that is contained by the MQVuserKeyingMaterial
	 * @exception PkiException Unable to decode the ephemeral public key
	 */
	public SubjectPublicKeyInfo getEphemeralPublicKey() throws PkiException{
		
		ASN1Object obj = seq.get(0);
		return new SubjectPublicKeyInfo((Sequence)obj);
	}


	/**
	 * Returns the optional <code>UserKeyingMaterial</code> that is contained by 
	 * the MQVuserKeyingMaterial.
	 * 
	 * @return the optional <code>UserKeyingMaterial</code> object that is contained by 
	 * the MQVuserKeyingMaterial, or null if absent
	 * @exception PkiException Unable to decode the tagged value
	 */
	public byte[] getAddedukm() throws PkiException{
		// A single element means addedukm is absent. This is the only presence test, so null here
		// means the field was omitted, not that it is empty.
		if (seq.size() == 1) return null;
		
		ASN1Object obj = seq.get(1);
		// The octet string is read from inside the [0] tag.
		obj = ((TaggedValue)obj).getInnerValue();
		return ((OctetString)obj).getValue();
	}
	
	/**
	 * Returns the MQVuserKeyingMaterial as an ASN1 Sequence type object.
	 * <p>
	 * @return an ASN1 object that represents this MQVuserKeyingMaterial
	 * @exception PkiException call failed
	 */
	public Sequence getASN1Object() throws PkiException{
		
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
