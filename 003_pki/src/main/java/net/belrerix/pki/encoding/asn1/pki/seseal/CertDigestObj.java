/*
 * Wraps one SES_CertDigestObj sequence that pairs a digest-algorithm name (PrintableString,
 * element 0) with a certificate digest (OctetString, element 1). createCertDigest fills it by
 * hashing a certificate's DER encoding through a Hashable. match recomputes that hash with the
 * algorithm named in the entry and compares the bytes. The two static tables convert between
 * algorithm names and OIDs, so a stored name round-trips to the OID the hasher needs.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.PrintableString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class CertDigestObj
{
	private static final ASN1TypeManager manager=ASN1TypeManager.getInstance();
	private static final SequenceType type=(SequenceType)manager.get("SES_CertDigestObj");
	private Sequence seq;
	
	public CertDigestObj(Sequence seq)throws PkiException
	{
		if(!type.match(seq))
			throw new PkiException("not SES_CertDigestObj");
		this.seq=seq;
	}
	
	private CertDigestObj(byte[] data)throws PkiException
	{
		this.seq=(Sequence)ASN1Object.decode(data,type);
	}
	
	public static CertDigestObj decode(byte[] data)throws PkiException
	{
		return new CertDigestObj(data);
	}
	
	public CertDigestObj(String type, byte[] value)throws PkiException
	{
		// The parameter named type hides the static ASN.1 type field, so the field is reached
		// through the class name.
		this.seq=new Sequence(CertDigestObj.type);
		seq.add(new PrintableString(type));
		seq.add(new OctetString(value));
	}
	
	public static CertDigestObj createCertDigest(AlgorithmIdentifier algo,Hashable hasher,X509Certificate cert)throws PkiException
	{
		// Stores the canonical name for the OID, so an unknown OID throws before any hashing; for
		// example 2.16.840.1.101.3.4.2.1 is stored as SHA-256.
		String type=getTypeFromOid(algo.getOid());
		byte[] data=cert.derEncode();
		// The digest covers the whole DER encoding of the certificate, from offset 0 to its full
		// length.
		byte[] hashValue=hasher.hash(algo, data,0,data.length);
		return new CertDigestObj(type, hashValue);
	}
	
	public boolean match(Hashable hasher,X509Certificate cert)
	{
		try
		{
			byte[] data=cert.derEncode();
			String type=getType();
			String oid=getOidFromType(type);
			// Rebuilds an algorithm identifier with null parameters from the stored name, for
			// example SHA-256 back to 2.16.840.1.101.3.4.2.1, so the hash is taken the same way as
			// in createCertDigest.
			AlgorithmIdentifier algo=AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(oid);
			byte[] hashValue=hasher.hash(algo, data,0,data.length);
			byte[] hashValue2=getValue();
			// Byte-wise comparison; a name outside the table, a hashing error or any other
			// PkiException gives false instead of an exception.
			return Arrays.equals(hashValue, hashValue2);
		}catch(PkiException exp)
		{
			return false;
		}
	}
	
	public String getType()throws PkiException
	{
		// Element order is fixed by the constructor: the name comes first and the digest second.
		return ((PrintableString)seq.get(0)).getString();
	}
	
	public byte[] getValue()throws PkiException
	{
		return ((OctetString)seq.get(1)).getValue();
	}
	
	public Sequence getASN1Object()throws PkiException
	{
		return seq;
	}
	
	public static SequenceType getASN1Type()
	{
		return type;
	}
	
	public static String getOidFromType(String type)throws PkiException
	{
		// Names match case-insensitively because the input is upper-cased first, so sha256, SHA256
		// and SHA-256 all give 2.16.840.1.101.3.4.2.1, and a dotted OID from the table maps to
		// itself. The SHA3 entries accept only the hyphenated name or the OID.
		String upperType=type.toUpperCase();
		if(upperType.equals("SM3")||upperType.equals("1.2.156.10197.1.401"))
			return "1.2.156.10197.1.401";
		else if(upperType.equals("SHA-1")||upperType.equals("SHA1")||upperType.equals("1.3.14.3.2.26"))
			return "1.3.14.3.2.26";
		else if(upperType.equals("SHA-224")||upperType.equals("SHA224")||upperType.equals("2.16.840.1.101.3.4.2.4"))
			return "2.16.840.1.101.3.4.2.4";
		else if(upperType.equals("SHA-256")||upperType.equals("SHA256")||upperType.equals("2.16.840.1.101.3.4.2.1"))
			return "2.16.840.1.101.3.4.2.1";
		else if(upperType.equals("SHA-384")||upperType.equals("SHA384")||upperType.equals("2.16.840.1.101.3.4.2.2"))
			return "2.16.840.1.101.3.4.2.2";
		else if(upperType.equals("SHA-512")||upperType.equals("SHA512")||upperType.equals("2.16.840.1.101.3.4.2.3"))
			return "2.16.840.1.101.3.4.2.3";
		else if(upperType.equals("MD5")||upperType.equals("1.2.840.113549.2.5"))
			return "1.2.840.113549.2.5";
		else if(upperType.equals("SHA-512/224")||upperType.equals("SHA512/224")||upperType.equals("2.16.840.1.101.3.4.2.5"))
			return "2.16.840.1.101.3.4.2.5";
		else if(upperType.equals("SHA-512/256")||upperType.equals("SHA512/256")||upperType.equals("2.16.840.1.101.3.4.2.6"))
			return "2.16.840.1.101.3.4.2.6";
		else if(upperType.equals("SHA3-224")||upperType.equals("2.16.840.1.101.3.4.2.7"))
			return "2.16.840.1.101.3.4.2.7";
		else if(upperType.equals("SHA3-256")||upperType.equals("2.16.840.1.101.3.4.2.8"))
			return "2.16.840.1.101.3.4.2.8";
		else if(upperType.equals("SHA3-384")||upperType.equals("2.16.840.1.101.3.4.2.9"))
			return "2.16.840.1.101.3.4.2.9";
		else if(upperType.equals("SHA3-512")||upperType.equals("2.16.840.1.101.3.4.2.10"))
			return "2.16.840.1.101.3.4.2.10";
		else
			throw new PkiException("unkown cert digist type:"+type);
	}
	
	public static String getTypeFromOid(String oid)throws PkiException
	{
		// Exact, case-sensitive OID match that returns the hyphenated canonical name; this name is
		// what createCertDigest stores and what getOidFromType accepts back.
		if(oid.equals("1.2.156.10197.1.401"))
			return "SM3";
		else if(oid.equals("1.3.14.3.2.26"))
			return "SHA-1";
		else if(oid.equals("2.16.840.1.101.3.4.2.4"))
			return "SHA-224";
		else if(oid.equals("2.16.840.1.101.3.4.2.1"))
			return "SHA-256";
		else if(oid.equals("2.16.840.1.101.3.4.2.2"))
			return "SHA-384";
		else if(oid.equals("2.16.840.1.101.3.4.2.3"))
			return "SHA-512";
		else if(oid.equals("1.2.840.113549.2.5"))
			return "MD5";
		else if(oid.equals("2.16.840.1.101.3.4.2.5"))
			return "SHA-512/224";
		else if(oid.equals("2.16.840.1.101.3.4.2.6"))
			return "SHA-512/256";
		else if(oid.equals("2.16.840.1.101.3.4.2.7"))
			return "SHA3-224";
		else if(oid.equals("2.16.840.1.101.3.4.2.8"))
			return "SHA3-256";
		else if(oid.equals("2.16.840.1.101.3.4.2.9"))
			return "SHA3-384";
		else if(oid.equals("2.16.840.1.101.3.4.2.10"))
			return "SHA3-512";
		else
			throw new PkiException("unkown cert digist oid:"+oid);
	}
}
