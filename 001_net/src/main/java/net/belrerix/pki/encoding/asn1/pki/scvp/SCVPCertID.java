/*
 * Builds and reads an SCVP certificate identifier: a hash of the DER-encoded certificate, its
 * issuer and serial, and the hash algorithm used. Three constructors build it from an X.509
 * certificate, an attribute certificate or ready-made parts, and two more accept a sequence or
 * encoded bytes. Each of the three building paths writes the fields into seq at positions 0, 1 and
 * 2, which the getters read by index. The match methods recompute the hash with the stored
 * algorithm through the supplied Hashable, then leave the issuer and serial check to
 * SCVPIssuerSerial.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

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
import net.belrerix.pki.encoding.asn1.pmi.AttributeCertificate;

/**
 * CertID
 * <pre>
 *    SCVPCertID ::= SEQUENCE {
         certHash OCTET STRING,
         issuerSerial IssuerSerial,
         hashAlgorithm AlgorithmIdentifier DEFAULT
           { algorithm id-sha1 }
       }
 * </pre>
 * @see SCVPIssuerSerial {@link SCVPIssuerSerial}
 */
public final class SCVPCertID {
	
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPCertID");
	private Sequence seq;

	public SCVPCertID(Sequence seq) throws PkiException {
		if(type.match(seq)==false) throw new PkiException("bad SCVPCertID");
		this.seq = seq;
	}
	
	public SCVPCertID(AlgorithmIdentifier hashAlgorithm, X509Certificate cert, Hashable hasher) throws PkiException
	{
		// A null algorithm falls back to the fixed identifier that the inline comment marks as the
		// default. That identifier is still written out as the third element rather than left out.
		if(hashAlgorithm==null)
			hashAlgorithm = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26"); //默认sha1
		
		byte[] certEncode = cert.derEncode();
		// The hash covers the whole DER encoding, from offset 0 to its length, using the same
		// algorithm that is stored, so match can recompute it later.
		byte[] certHash = hasher.hash(hashAlgorithm, certEncode, 0, certEncode.length);
		SCVPIssuerSerial issuerSerial = new SCVPIssuerSerial(cert);
		
		seq = new Sequence(type);
		seq.add(new OctetString(certHash));
		seq.add(issuerSerial.getASN1Object());
		seq.add(hashAlgorithm.getASN1Object());
	}
	public SCVPCertID(AlgorithmIdentifier hashAlgorithm, AttributeCertificate cert, Hashable hasher) throws PkiException
	{
		if(hashAlgorithm==null)
		{	//默认sha1
			hashAlgorithm = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26"); 
		}
		
		byte[] certEncode = cert.derEncode();
		byte[] certHash = hasher.hash(hashAlgorithm, certEncode, 0, certEncode.length);
		SCVPIssuerSerial issuerSerial = new SCVPIssuerSerial(cert);
		
		seq = new Sequence(type);
		seq.add(new OctetString(certHash));
		seq.add(issuerSerial.getASN1Object());
		seq.add(hashAlgorithm.getASN1Object());
	}
	
	public SCVPCertID(byte[] certHash, SCVPIssuerSerial issuerSerial, AlgorithmIdentifier hashAlgorithm) throws PkiException
	{
		// This constructor takes the hash as given and checks only for null; it does not compare
		// the hash length with the algorithm.
		if(certHash==null) throw new PkiException("certHash is NULL");
		if(issuerSerial==null) throw new PkiException("issuerSerial is NULL");
		if(hashAlgorithm==null)
			hashAlgorithm = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26"); //默认sha1
		
		seq = new Sequence(type);
		seq.add(new OctetString(certHash));
		seq.add(issuerSerial.getASN1Object());
		seq.add(hashAlgorithm.getASN1Object());
	}

	private SCVPCertID(byte[] encodedData) throws PkiException{
		// Decoding relies on ASN1Object.decode against the registered type; no separate match call
		// is made here.
		seq = (Sequence)ASN1Object.decode(encodedData, type);
	}
	public static SCVPCertID decode(byte[] encodedData) throws PkiException{
		return new SCVPCertID(encodedData);
	}
	/**
	 * 获取证书HASH
	 */
	public byte[] getCertHash() throws PkiException
	{
		ASN1Object obj = seq.get(0);
		return ((OctetString)obj).getValue();
	}
	/**
	 * 获取颁发者和证书序列号
	 */
	public SCVPIssuerSerial getIssuerSerial() throws PkiException
	{
		ASN1Object obj = seq.get(1);
		return new SCVPIssuerSerial((Sequence)obj);
	}
	/**
	 * 获取HASH算法
	 */
	public AlgorithmIdentifier getHashAlgorithm() throws PkiException
	{
		ASN1Object obj = seq.get(2);
		return new AlgorithmIdentifier((Sequence)obj);
	}
	
	public Sequence getASN1Object() throws PkiException
	{
		return seq;
	}
	public static SequenceType getASN1Type()
	{
		return type;
	}
	
	/**
	 * 证书匹配
	 */
	public boolean match(X509Certificate cert, Hashable hasher)
	{
		try
		{
			AlgorithmIdentifier hashAlgo = getHashAlgorithm();
			byte[] certEncode = cert.derEncode();
			byte[] certHash = hasher.hash(hashAlgo, certEncode, 0, certEncode.length);
			// A hash mismatch returns false before the issuer and serial are compared. Any
			// PkiException along the way, for example from hashing, also gives false.
			if(Arrays.equals(certHash, getCertHash())==false) return false;
			
			return getIssuerSerial().match(cert);
		}catch(PkiException e){}
		return false;
	}
	/**
	 * 属性证书匹配
	 */
	public boolean match(AttributeCertificate cert, Hashable hasher)
	{
		try
		{
			AlgorithmIdentifier hashAlgo = getHashAlgorithm();
			byte[] certEncode = cert.derEncode();
			byte[] certHash = hasher.hash(hashAlgo, certEncode, 0, certEncode.length);
			if(Arrays.equals(certHash, getCertHash())==false) return false;

			return getIssuerSerial().match(cert);
		}catch(PkiException e){}
		return false;
	}

}
