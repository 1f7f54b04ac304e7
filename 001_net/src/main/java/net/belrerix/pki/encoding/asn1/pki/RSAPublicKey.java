/*
 * Represents an RSA public key both as a modulus and exponent and as the SubjectPublicKeyInfo that
 * carries them. Parsing a SubjectPublicKeyInfo checks for the rsaEncryption OID with a NULL
 * parameter, decodes the bit string as an RSAPublicKey sequence and caches both integers. Building
 * from integers goes the other way. Either path sets all three fields, and toSubjectPublicKeyInfo
 * returns the stored structure as it is.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class RSAPublicKey extends PublicKey
{
	private BigInteger		modulus;
	private BigInteger		publicExponent;
	private SubjectPublicKeyInfo	pubkey;

	private static final SequenceType rsaPubKeyType;

	static
	{
		rsaPubKeyType=(SequenceType)ASN1TypeManager.getInstance().get("RSAPublicKey");
	}

	public RSAPublicKey(SubjectPublicKeyInfo pubkey) throws PkiException
	{
		AlgorithmIdentifier algo=pubkey.getAlgorithm();
		String algoOid=algo.getOid();
		if(!algoOid.equals("1.2.840.113549.1.1.1")) //rsaEncryption PKCS1
			throw new PkiException("unsuuported rsa pubkey algo oid "+algoOid);
		if(!algo.hasNullParam())
			throw new PkiException("rsa pubkey algo param is not null");

		BitString bs=pubkey.getSubjectPublicKey();
		// The bit string must hold whole bytes, because its content is decoded as an encoded
		// sequence.
		if(bs.getUnusedBits()!=0)
			throw new PkiException("rsa pubkey unusedbits("+bs.getUnusedBits()+") is not zero");
		Sequence seq=(Sequence)ASN1Object.decode(bs.getValue(),rsaPubKeyType);
		// Element 0 is the modulus and element 1 the exponent, the same order getASN1RSAPublicKey
		// writes.
		modulus=((Integer)seq.get(0)).getValue();
		publicExponent=((Integer)seq.get(1)).getValue();
		if(modulus.signum()<=0)
			throw new PkiException("modulus is not positive");
		if(publicExponent.signum()<=0)
			throw new PkiException("publicExponent is not positive");

		this.pubkey=pubkey;
	}

	public RSAPublicKey(BigInteger modulus,BigInteger publicExponent) throws PkiException
	{
		AlgorithmIdentifier algo;

		algo=AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.1"); //rsaEncryption PKCS1
		if(modulus.signum()<=0)
			throw new PkiException("modulus is not positive");
		if(publicExponent.signum()<=0)
			throw new PkiException("publicExponent is not positive");
		// The fields must be set before getASN1RSAPublicKey is called, because it reads them to
		// build the inner sequence.
		this.modulus=modulus;
		this.publicExponent=publicExponent;
		Sequence seq=getASN1RSAPublicKey();
		pubkey=new SubjectPublicKeyInfo(algo,seq);		
	}

	private Sequence getASN1RSAPublicKey() throws PkiException
	{
		Sequence seq=new Sequence(rsaPubKeyType);
		seq.add(new Integer(modulus));
		seq.add(new Integer(publicExponent));
		return seq;
	}

	public BigInteger getModulus()
	{
		return modulus;
	}

	public BigInteger getPublicExponent()
	{
		return publicExponent;
	}

	@Override
	public SubjectPublicKeyInfo toSubjectPublicKeyInfo() throws PkiException
	{
		return pubkey;
	}
}
