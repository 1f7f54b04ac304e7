/*
 * Models an OCSP CertID: hash algorithm, hashes of the issuer's name and public key, and the
 * serial number. Instances come from parts, from a matching Sequence, from encoded bytes, or from
 * CreateCertID, which hashes the issuer certificate's fields. Fields are read by position 0 to 3.
 * match compares two CertIDs field by field, and BasicOCSPResponse uses it to pick the
 * SingleResponse for a certificate.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * CertID  ::=  SEQUENCE {
           hashAlgorithm          AlgorithmIdentifier,
           issuerNameHash         OCTET STRING,
           issuerKeyHash          OCTET STRING,
           serialNumber           CertificateSerialNumber }
 */
public final class CertID
{
	/**
	 * Schema from the type registry, used both to validate a supplied Sequence and to decode
	 * bytes.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("OCSPCertID");
	private Sequence seq;
	
	public CertID(AlgorithmIdentifier hashAlgorithm,byte[] issuerNameHash
			,byte[] issuerKeyHash,byte[] serialNumber)throws PkiException
	{
		seq = new Sequence(type);
		seq.add(hashAlgorithm.getASN1Object());
		seq.add(new OctetString(issuerNameHash));
		seq.add(new OctetString(issuerKeyHash));
		// The serial bytes are read as a signed big-endian two's-complement number, e.g.
		// {0x01,0x00} becomes 256 and {0xFF} becomes -1.
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(serialNumber)));
	}
	private CertID(byte[] encode)throws PkiException
	{
		seq = (Sequence)ASN1Object.decode(encode,type);
	}
	public static CertID decode(byte[] encode)throws PkiException
	{
		return new CertID(encode);
	}
	public static CertID CreateCertID(Hashable hasher,AlgorithmIdentifier hashAlgorithm
			,X509Certificate issuerCert,X509Certificate cert)throws PkiException
	{
		//计算issuerNameHash
		//计算issuerKeyHash
		byte[] issuerName = issuerCert.getSubject().getASN1Object().encode();
		// The name hash covers the DER encoding of the issuer certificate's subject, not the
		// issuer field of the target certificate.
		byte[] issuerNameHash = hasher.hash(hashAlgorithm, issuerName, 0, issuerName.length);
		// The key hash is taken over the subjectPublicKey bit string's value only, not the whole
		// SubjectPublicKeyInfo structure.
		byte[] issuerKey = issuerCert.getSubjectPublicKeyInfo().getSubjectPublicKey().getValue();
		byte[] issuerKeyHash = hasher.hash(hashAlgorithm, issuerKey, 0, issuerKey.length);
		//获取序列号
		byte[] serialNumber = cert.getSerialNumber();
		return new CertID(hashAlgorithm,issuerNameHash,issuerKeyHash,serialNumber);		
	}
	
	
	/**
	 * Same computation as the overload above, for when only the serial number is known and no
	 * target certificate is at hand.
	 */
	public static CertID CreateCertID(Hashable hasher,AlgorithmIdentifier hashAlgorithm
			,X509Certificate issuerCert,byte[] serialNumber)throws PkiException
	{
		//计算issuerNameHash
		//计算issuerKeyHash
		byte[] issuerName = issuerCert.getSubject().getASN1Object().encode();
		byte[] issuerNameHash = hasher.hash(hashAlgorithm, issuerName, 0, issuerName.length);
		byte[] issuerKey = issuerCert.getSubjectPublicKeyInfo().getSubjectPublicKey().getValue();
		byte[] issuerKeyHash = hasher.hash(hashAlgorithm, issuerKey, 0, issuerKey.length);
		return new CertID(hashAlgorithm,issuerNameHash,issuerKeyHash,serialNumber);	
	}
	
	public CertID(Sequence seq)throws PkiException
	{
		if(!type.match(seq))
			throw new PkiException("not CertID");
		this.seq = seq;
	}
	/**
	 * Getters index the sequence by position, relying on the fixed field order added by the
	 * constructor or enforced by the schema.
	 */
	public AlgorithmIdentifier getHashAlgorithm()throws PkiException{return new AlgorithmIdentifier((Sequence)seq.get(0));}
	public byte[] getIssuerNameHash()throws PkiException{return ((OctetString)seq.get(1)).getValue();}
	public byte[] getIssuerKeyHash()throws PkiException{return ((OctetString)seq.get(2)).getValue();}
	public byte[] getSerialNumber()throws PkiException{return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(3)).getContentEncode();}
	public ASN1Object getASN1Object(){return seq;}
	public static SequenceType getASN1Type(){return type;}
	
	/**
	 * Fields are compared in order (algorithm, name hash, key hash, serial), and the first
	 * difference returns false. Any PkiException while reading fields also yields false rather
	 * than propagating.
	 */
	public boolean match(CertID certId)
	{
		try
		{
			AlgorithmIdentifier hashAlgo1 = getHashAlgorithm();
			AlgorithmIdentifier hashAlgo2 = certId.getHashAlgorithm();
			if(!match(hashAlgo1,hashAlgo2))
				return false;
			if(!Arrays.equals(getIssuerNameHash(), certId.getIssuerNameHash()))
				return false;
			if(!Arrays.equals(getIssuerKeyHash(), certId.getIssuerKeyHash()))
				return false;
			return Arrays.equals(getSerialNumber(), certId.getSerialNumber());
		}
		catch(PkiException e)
		{
			return false;
		}
	}
	
	
	private boolean match(AlgorithmIdentifier hashAlgo1,AlgorithmIdentifier hashAlgo2)throws PkiException
	{
		// Identical encodings are accepted at once; otherwise the OIDs must at least be equal
		// before parameters are considered.
		if(Arrays.equals(hashAlgo1.getASN1Object().encode(), hashAlgo2.getASN1Object().encode()))
			return true;
		
		if(!hashAlgo1.getOid().equals(hashAlgo2.getOid()))
			return false;
		
		// Example: same OID, one side with NULL parameters and the other with none, gives
		// differing encodings but still returns true.
		boolean hasParam1 = hashAlgo1.hasParam();
		boolean isNullParam1 = hashAlgo1.hasNullParam();
		boolean hasParam2 = hashAlgo2.hasParam();
		boolean isNullParam2 = hashAlgo2.hasNullParam();
		//encodings differ: only absent vs NULL parameters still count as the same algorithm
		if((hasParam1&&!isNullParam1)||(hasParam2&&!isNullParam2))
		{
			if((hasParam2&&!isNullParam2)||(hasParam1&&!isNullParam1))
				return false;
			return true;
		}
		return true;
	}
}
