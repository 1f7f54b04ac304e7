/*
 * Represents an RSA private key as a typed sequence holding a version, eight positive integers and
 * optional other-prime information, at fixed positions 0 to 9. The full constructor validates the
 * components and appends them in that order. The eight-integer constructor delegates with no other
 * primes, and the Sequence and decode paths take existing data. Each getter reads its element by
 * index, so the getters rely on the order the constructor writes.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class RSAPrivateKey
{
	private Sequence	rsa;
	private static final SequenceType type;

	static
	{
		type=(SequenceType)ASN1TypeManager.getInstance().get("RSAPrivateKey");
	}

	public RSAPrivateKey(BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q,
								BigInteger dp, BigInteger dq, BigInteger qinv,
								OtherPrimeInfos otherPrimeInfos) throws PkiException
	{
		// Version 1 marks that otherPrimeInfos is present and version 0 that it is absent, but
		// getOtherPrimeInfos tests whether a tenth element exists instead of reading the version.
		int version=(otherPrimeInfos==null ? 0 : 1);
		// Only signs are checked here: each component must be above zero, and the values are not
		// compared with one another.
		if(n.signum()<=0)
			throw new PkiException("modulus<=0");
		if(e.signum()<=0)
			throw new PkiException("publicExponent<=0");
		if(d.signum()<=0)
			throw new PkiException("privateExponent<=0");
		if(p.signum()<=0)
			throw new PkiException("prime1<=0");
		if(q.signum()<=0)
			throw new PkiException("prime2<=0");
		if(dp.signum()<=0)
			throw new PkiException("exponent1<=0");
		if(dq.signum()<=0)
			throw new PkiException("exponent2<=0");
		if(qinv.signum()<=0)
			throw new PkiException("coefficient<=0");
		rsa=new Sequence(type);
		// The order of appending fixes the indices the getters use: version at 0, modulus at 1,
		// and so on through the coefficient at 8.
		rsa.add(new Integer(version));
		rsa.add(new Integer(n));
		rsa.add(new Integer(e));
		rsa.add(new Integer(d));
		rsa.add(new Integer(p));
		rsa.add(new Integer(q));
		rsa.add(new Integer(dp));
		rsa.add(new Integer(dq));
		rsa.add(new Integer(qinv));
		if(otherPrimeInfos!=null)
		{
			rsa.add(otherPrimeInfos.getASN1Object());
		}
	}

	public RSAPrivateKey(BigInteger n,BigInteger e,BigInteger d,BigInteger p,BigInteger q,
							BigInteger dp,BigInteger dq,BigInteger qinv) throws PkiException
	{
		this(n,e,d,p,q,dp,dq,qinv,null);
	}

	public RSAPrivateKey(Sequence rsa) throws PkiException
	{
		if(!type.match(rsa))
			throw new PkiException("not RSAPrivateKey");
		this.rsa=rsa;
	}

	private RSAPrivateKey(byte[] encoding) throws PkiException
	{
		rsa=(Sequence)ASN1Object.decode(encoding,type);
	}

	public static RSAPrivateKey decode(byte[] encoding) throws PkiException
	{
		return new RSAPrivateKey(encoding);
	}
	
	public int getVersion() throws PkiException
	{
		// The version is read as an int through getIntegerValue, while the other fields use
		// getValue to get the full BigInteger.
		return ((Integer)rsa.get(0)).getIntegerValue();
	}

	public BigInteger getModulus() throws PkiException
	{
		return ((Integer)rsa.get(1)).getValue();
	}

	public BigInteger getPublicExponent() throws PkiException
	{
		return ((Integer)rsa.get(2)).getValue();
	}

	public BigInteger getPrivateExponent() throws PkiException
	{
		return ((Integer)rsa.get(3)).getValue();
	}

	public BigInteger getPrime1() throws PkiException
	{
		return ((Integer)rsa.get(4)).getValue();
	}

	public BigInteger getPrime2() throws PkiException
	{
		return ((Integer)rsa.get(5)).getValue();
	}

	public BigInteger getExponent1() throws PkiException
	{
		return ((Integer)rsa.get(6)).getValue();
	}

	public BigInteger getExponent2() throws PkiException
	{
		return ((Integer)rsa.get(7)).getValue();
	}

	public BigInteger getCoefficient() throws PkiException
	{
		return ((Integer)rsa.get(8)).getValue();
	}

	public OtherPrimeInfos getOtherPrimeInfos() throws PkiException
	{
		// With fewer than ten elements there is no other-prime entry, so null is returned.
		if(rsa.size()<10)return null;

		return new OtherPrimeInfos((SequenceOf)rsa.get(9));
	}

	public Sequence getASN1Object() throws PkiException
	{
		return rsa;
	}

	public static SequenceType getASN1Type()
	{
		return type;
	}
}
