/*
 * Builds and reads an ASN.1 SEQUENCE holding a signature AlgorithmIdentifier first and,
 * optionally, an SMIMECapability for the public key algorithm. The getters rely on these
 * positions, reading element 0 and element 1.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * OCSP扩展，用于服务器要求应答包的签名算法（如SHA1WithRSA或SHA256WithRSA等）
 *
 */
public final class PreferredSignatureAlgorithm
{
	private static final SequenceType type = (SequenceType) 
		ASN1TypeManager.getInstance().get("OCSPPreferredSignatureAlgorithm");
	
	private Sequence seq;
	
	/**
	 * pubKeyAlgIdentifier可为null
	 * 
	 * @throws PkiException 
	 */
	public PreferredSignatureAlgorithm(AlgorithmIdentifier sigIdentifier, SMIMECapability pubKeyAlgIdentifier) throws PkiException
	{
		seq = new Sequence(type);
		seq.add(sigIdentifier.getASN1Object());
		// Leaving out the second element gives a one-element sequence, which
		// getPubKeyAlgIdentifier reports as null.
		if(pubKeyAlgIdentifier != null)
		{
			seq.add(pubKeyAlgIdentifier.getASN1Object());
		}
	}
	
	public PreferredSignatureAlgorithm(Sequence seq) throws PkiException
	{
		if(!type.match(seq))
		{
			throw new PkiException("not PreferredSignatureAlgorithm");
		}
		
		this.seq = seq;
	}
	
	private PreferredSignatureAlgorithm(byte[] data) throws PkiException
	{
		seq = (Sequence)ASN1Object.decode(data, type);
	}
	
	public static PreferredSignatureAlgorithm decode(byte[] data) throws PkiException
	{
		return new PreferredSignatureAlgorithm(data);
	}
	
	public AlgorithmIdentifier getSigIdentifier() throws PkiException
	{
		return new AlgorithmIdentifier((Sequence) seq.get(0));
	}
	
	public SMIMECapability getPubKeyAlgIdentifier() throws PkiException
	{
		// Any size other than two is treated as the optional part being absent.
		if(seq.size() != 2)
		{
			return null;
		}
		return new SMIMECapability((Sequence) seq.get(1));
	}
	
	public ASN1Object getASN1Object()
	{
		return seq;
	}
	
	public static SequenceType getASN1Type()
	{
		return type;
	}
}
