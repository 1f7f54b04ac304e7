/*
 * Holds an SCVP HashValue: a Sequence of an algorithm identifier followed by an octet-string hash.
 * It is built from an algorithm and bytes, wrapped from a Sequence once that Sequence matches the
 * SCVPHashValue type, or decoded from bytes. The getters read the fields by name from the one
 * Sequence held.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

public final class HashValue
{
	/**
	 * Type looked up once and shared by the match check, decoding and new sequences.
	 */
	private static final SequenceType type=(SequenceType)ASN1TypeManager.getInstance().get("SCVPHashValue");
	private Sequence seq;
	
	public HashValue(Sequence seq) throws PkiException
	{
		if(type.match(seq)==false)
			throw new PkiException("not HashValue");
		// Keeps a reference to the caller's Sequence, so later changes to it show through the
		// getters.
		this.seq=seq;
	}

	private HashValue(byte[] data) throws PkiException
	{
		// Decoding is done against the HashValue type, and the result is cast to Sequence.
		seq=(Sequence)ASN1Object.decode(data, type);
	}
	
	public static HashValue decode(byte[] data) throws PkiException
	{
		return new HashValue(data);
	}
	
	/**
	 * Constructs a HashValue.
	 * @param algorithm the algorithm to use. May be NULL, then SHA-1 (1.3.14.3.2.26) is used
	 * @param value The hash value
	 * @throws PkiException
	 */
	public HashValue(AlgorithmIdentifier algorithm,byte[] value) throws PkiException
	{
		seq=new Sequence(type);
		// With a null algorithm, the SHA-1 identifier given in the javadoc is written; the value's
		// length is not compared with that algorithm.
		if(algorithm==null)
			algorithm=AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		seq.add(algorithm.getASN1Object());
		seq.add(new OctetString(value));
	}
	
	public AlgorithmIdentifier getAlgorithm() throws PkiException
	{
		return new AlgorithmIdentifier((Sequence)seq.get("algorithm"));
	}
	
	/**
	 * Gets the value
	 * @throws PkiException
	 */
	public byte[] getValue() throws PkiException
	{
		return ((OctetString)seq.get("value")).getValue();
	}
	
	public ASN1Object getASN1Object() throws PkiException
	{
		return seq;
	}
	
	public static SequenceType getASN1Type()
	{
		return type;
	}
}
