/*
 * Wraps the ASN.1 SEQUENCE registered as SM2Cipher: coordinates x and y as INTEGERs, then a hash
 * and the ciphertext as OCTET STRINGs. Instances come from field values, from a parsed Sequence
 * checked against the type, or from bytes via decode. The getters read elements 0 to 3 by position
 * from that one Sequence.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class SM2Cipher
{
	private static final SequenceType type = (SequenceType) ( ASN1TypeManager.getInstance().get( "SM2Cipher" ) );
	private Sequence seq;

	public SM2Cipher( BigInteger x, BigInteger y, byte[] hash, byte[] cipherText ) throws PkiException
	{
		// Negative coordinates are rejected before any element is added, so a built sequence holds
		// only non-negative INTEGERs.
		if ( x.signum() < 0 )
			throw new PkiException( "x is negative number" );
		if ( y.signum() < 0 )
			throw new PkiException( "y is negative number" );
		this.seq = new Sequence( type );
		this.seq.add( new Integer( x ) );
		this.seq.add( new Integer( y ) );
		this.seq.add( new OctetString( hash ) );
		this.seq.add( new OctetString( cipherText ) );
	}

	public SM2Cipher( Sequence seq ) throws PkiException
	{
		if ( type.match( seq ) == false )
		{
			throw new PkiException( "not SM2Cipher" );
		}
		this.seq = seq;
	}

	private SM2Cipher( byte[] encoded ) throws PkiException
	{
		this.seq = (Sequence) ASN1Object.decode( encoded, type );
	}

	public static SM2Cipher decode( byte[] encoded ) throws PkiException
	{
		return new SM2Cipher( encoded );
	}

	/**
	 * Returns the held Sequence itself, so changes made to it are seen through this object's
	 * getters.
	 */
	public Sequence getASN1Object() throws PkiException
	{
		return this.seq;
	}

	public BigInteger getX() throws PkiException
	{
		return ( (Integer) ( (Integer) this.seq.get( 0 ) ) ).getValue();
	}

	public BigInteger getY() throws PkiException
	{
		return ( (Integer) ( (Integer) this.seq.get( 1 ) ) ).getValue();
	}

	public byte[] getHash() throws PkiException
	{
		return ( (OctetString) ( (OctetString) this.seq.get( 2 ) ) ).getValue();
	}

	public byte[] getCipherText() throws PkiException
	{
		return ( (OctetString) ( (OctetString) this.seq.get( 3 ) ) ).getValue();
	}

	public static SequenceType getASN1Type()
	{
		return type;
	}
}
