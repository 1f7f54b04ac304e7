/*
 * Builds and reads the ASN.1 SEQUENCE registered as SM2EnvelopedKey. It holds a symmetric
 * algorithm identifier, a session key wrapped as an SM2Cipher, an SM2 public key, and the private
 * key encrypted under the session key. create does the full wrapping and passes the results to the
 * four-argument constructor. The Sequence and decode paths accept existing structures, and the
 * getters read elements 0 to 3 by position.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class SM2EnvelopedKey
{
	private static final SequenceType type = (SequenceType) ( ASN1TypeManager.getInstance().get( "SM2EnvelopedKey" ) );
	private Sequence seq;

	public SM2EnvelopedKey( AlgorithmIdentifier symAlgID, SM2Cipher symEncryptedKey, byte[] sm2PublicKey, byte[] sm2EncryptedPrivateKey )
			throws PkiException
	{
		this.seq = new Sequence( type );
		this.seq.add( symAlgID.getASN1Object() );
		this.seq.add( symEncryptedKey.getASN1Object() );
		this.seq.add( new BitString( 0, sm2PublicKey ) );
		this.seq.add( new BitString( 0, sm2EncryptedPrivateKey ) );
	}

	/**
	 * Requires an SM2 wrapping key, a private key of exactly 32 bytes and one of three accepted
	 * symmetric OIDs. It then generates a 16-byte key and encrypts it with wrapper; that output is
	 * parsed as an SM2Cipher, so wrapper must return that encoded structure. Finally it encrypts
	 * the private key under the 16-byte key through aes.
	 */
	public static SM2EnvelopedKey create( AlgorithmIdentifier symAlg, ECCPublicKey wrapPubkey, byte[] sm2PrivateKey,
			SecureRandomGenerator rand, PublicKeyEncrypter wrapper, SymEncrypter aes ) throws PkiException
	{
		int keylen = 16;
		if ( !wrapPubkey.isSM2() )
			throw new PkiException( "not sm2 public key" );
		if ( sm2PrivateKey.length != 32 )
			throw new PkiException( "the length of sm2PrivateKey is not 32" );

		String oid = symAlg.getOid();
		// 只支持以下对称算法
		if ( oid.equals( "1.2.156.10197.1.102" ) ||
				oid.equals( "1.2.156.10197.1.103" ) ||
				oid.equals( "1.2.156.10197.1.104" ) )
		{
		}
		else
			throw new PkiException( "unknown algo:" + oid );
		byte[] key = rand.generate( keylen );
		SM2Cipher encryptedKey = SM2Cipher.decode( wrapper.encrypt( wrapPubkey,
				AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam( "1.2.156.10197.1.301.3" ), key, 0, keylen ) );
		byte[] encrypted = aes.cipher( true, key, symAlg, sm2PrivateKey, 0, sm2PrivateKey.length );
		// The session key bytes are overwritten with zeros once the private key has been encrypted
		// with them.
		Arrays.fill( key, (byte) 0 );
		// The public key is derived by reading the 32 private-key bytes as an unsigned big-endian
		// integer and building a key pair from it.
		byte[] sm2PublicKey = new ECCKeyPair( new BigInteger( 1, sm2PrivateKey ) ).getPublicKey().encode();
		return new SM2EnvelopedKey( symAlg, encryptedKey, sm2PublicKey, encrypted );
	}

	public SM2EnvelopedKey( Sequence seq ) throws PkiException
	{
		if ( type.match( seq ) == false )
		{
			throw new PkiException( "not SM2EnvelopedKey" );
		}
		this.seq = seq;
	}

	private SM2EnvelopedKey( byte[] encoded ) throws PkiException
	{
		this.seq = (Sequence) ASN1Object.decode( encoded, type );
	}

	public static SM2EnvelopedKey decode( byte[] encoded ) throws PkiException
	{
		return new SM2EnvelopedKey( encoded );
	}

	public Sequence getASN1Object() throws PkiException
	{
		return this.seq;
	}

	public AlgorithmIdentifier getSymAlgID() throws PkiException
	{
		return new AlgorithmIdentifier( (Sequence) this.seq.get( 0 ) );
	}

	public SM2Cipher getSymEncryptedKey() throws PkiException
	{
		return new SM2Cipher( (Sequence) this.seq.get( 1 ) );
	}

	public byte[] getSm2PublicKey() throws PkiException
	{
		BitString sm2pubkey = (BitString) this.seq.get( 2 );
		// Both key BIT STRINGs are written with zero unused bits, and a decoded one with any other
		// count is rejected.
		if ( sm2pubkey.getUnusedBits() != 0 )
		{
			throw new PkiException( "unused bit is not zero" );
		}
		return sm2pubkey.getValue();
	}

	public byte[] getSm2EncryptedPrivateKey() throws PkiException
	{
		BitString sm2EncryptedPrivateKey = (BitString) this.seq.get( 3 );
		if ( sm2EncryptedPrivateKey.getUnusedBits() != 0 )
		{
			throw new PkiException( "unused bit is not zero" );
		}
		return sm2EncryptedPrivateKey.getValue();
	}

	public static SequenceType getASN1Type()
	{
		return type;
	}
}
