/*
 * Holds an elliptic-curve public key both as coordinates x and y with a curve OID and as the
 * SubjectPublicKeyInfo that encodes them. One constructor parses an existing SubjectPublicKeyInfo:
 * it requires one specific algorithm OID with a curve OID parameter, looks up the curve's bit size
 * and splits the uncompressed point into x and y. The other constructor goes the other way,
 * building the point bytes from the coordinates and left-padding each to the curve's byte length.
 * Both derive that length from getKeyBits and reject curves it does not list.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;

public final class ECCPublicKey extends PublicKey {


	private BigInteger x;

	
	private BigInteger y;
	
	private SubjectPublicKeyInfo pubkey;
	
	private String curve;
	

	public ECCPublicKey(SubjectPublicKeyInfo pubkey) throws PkiException{
		
		AlgorithmIdentifier algoid = pubkey.getAlgorithm();

		String oid = algoid.getOid();
		
		// Only this single algorithm OID is accepted; anything else is rejected before the
		// parameter is read.
		if (!oid.equals("1.2.840.10045.2.1"))
			throw new PkiException("unsuuported ecc pubkey algo oid "+oid);
		
		if (!algoid.hasParam())
			throw new PkiException("ecc pubkey algo has not param");
		
		// A null result from the conversion is taken to mean the parameter is not an OID.
		ObjectIdentifier oicurve = (ObjectIdentifier)algoid.getParam().to(ObjectIdentifierType.getInstance());
		
		if (oicurve==null)
			throw new PkiException("ecc pubkey algo param not oid");
				
		curve = oicurve.getString();
				
		int bits = getKeyBits(curve);

		if (bits<0)
			throw new PkiException("unknown curve "+oicurve.getString());
		
		// Rounds the bit size up to whole bytes, e.g. 521 bits gives (521+7)/8 = 66 bytes per
		// coordinate.
		int byteslen = (bits + 7) / 8;
		
		BitString bspubkey = pubkey.getSubjectPublicKey();
	
		// The point is a whole number of bytes, so any unused bits make the key unreadable.
		if (bspubkey.getUnusedBits()!=0)
				throw new PkiException("ecc pubkey unusedbits("+bspubkey.getUnusedBits()+") is not zero");
	
		
		byte[] data = bspubkey.getValue();
			
		// Expects one prefix byte plus two coordinates, e.g. 1 + 2*66 = 133 bytes for a 521-bit
		// curve.
		if (byteslen*2+1!=data.length)
			throw new PkiException("unkown ecc pubkey");
		
		// only the uncompressed point form (0x04 || X || Y) is accepted
		if (data[0]!=0x04)
			throw new PkiException("unkown ecc pubkey");
				
	
		byte[] bytesx = new byte[byteslen];
		
		// X is the byteslen bytes after the prefix, and Y follows immediately after it.
		System.arraycopy(data,1,bytesx,0,byteslen);
		
		// The signum-1 form reads the bytes as unsigned, so a high top bit does not make x
		// negative.
		x = new BigInteger(1,bytesx);
			
		
		byte[] bytesy = new byte[byteslen];
		
		System.arraycopy(data,1+byteslen,bytesy,0,byteslen);
		
		y = new BigInteger(1,bytesy);
		
	
		// With the unsigned constructor the sign can only be zero or positive, so this rejects an
		// all-zero coordinate.
		if (x.signum()<=0)
			throw new PkiException("x is not positive");
		
		if (y.signum()<=0)
			throw new PkiException("y is not positive");
		
		this.pubkey = pubkey;
	}

	
	public ECCPublicKey(String curve,BigInteger x,BigInteger y) throws PkiException{
		
		// The algorithm identifier is built from the curve before any coordinate or curve-size
		// check runs.
		AlgorithmIdentifier algoid = AlgorithmIdentifier.CreateECCPublicKeyAlgorithmIdentifier(curve);
		
		this.x = x;
		this.y = y;
		this.curve = curve;
	
		if (x.signum()<=0)
			throw new PkiException("x is not positive");
		
		if (y.signum()<=0)
			throw new PkiException("y is not positive");
						
		int bits = getKeyBits(curve);

		if (bits<0)
			throw new PkiException("unknown curve "+curve);
		
		
		int byteslen = (bits + 7) / 8;

		
		byte[] data = new byte[byteslen*2+1];
		
				
		data[0] = 0x04;
		
		
		// toByteArray gives the minimal two's-complement form, so a 256-bit value with its top bit
		// set comes back as 33 bytes starting with 0.
		byte[] bytesx = x.toByteArray();
		byte[] bytesy = y.toByteArray();

			
		// More than one extra byte means the coordinate cannot fit the curve's byte length.
		if (bytesx.length>byteslen+1)
			throw new PkiException("x too big");
		
		if (bytesy.length>byteslen+1)
			throw new PkiException("y too big");
	
		
		// skip the leading sign byte of toByteArray()
		int offsetx = 0;
		
		if (bytesx.length==byteslen+1){
			
			if (bytesx[0]!=0)
				throw new PkiException("x too big");;
			
			offsetx = 1;
		}
		
		
		int offsety = 0;
		
		if (bytesy.length==byteslen+1){
			
			if (bytesy[0]!=0)
				throw new PkiException("y too big");;
			
			offsety=1;
		}
		
		
		// Right-aligns the value in its slot after the prefix, e.g. byteslen 32 and a 31-byte x
		// start at index 2, leaving index 1 zero.
		System.arraycopy(bytesx,offsetx,data,1+byteslen-bytesx.length+offsetx,bytesx.length-offsetx);
		
		// Y ends exactly at the last byte of the array, padded on the left the same way.
		System.arraycopy(bytesy,offsety,data,1+byteslen*2-bytesy.length+offsety,bytesy.length-offsety);
		
		
		BitString bs = new BitString(0, data);
		
		pubkey = new SubjectPublicKeyInfo(algoid,bs);
	}
	
	
	/**
	 * Maps a curve OID string to its bit size, which fixes the coordinate byte length; several
	 * OIDs share a size and an unlisted OID returns -1, which both constructors turn into an
	 * exception.
	 */
	private int getKeyBits(String curve){
		
		
		if (curve.equals("1.2.156.10197.1.301"))
			return 256;
		else if (curve.equals("1.2.840.10045.3.1.1"))
			return 192;
		else if (curve.equals("1.3.132.0.33"))
			return 224;
		else if (curve.equals("1.2.840.10045.3.1.7"))
			return 256;
		else if (curve.equals("1.3.132.0.34"))
			return 384;
		else if (curve.equals("1.3.132.0.35"))
			return 521;
		else if (curve.equals("1.3.132.0.1"))
			return 163;
		else if (curve.equals("1.3.132.0.15"))
			return 163;
		else if (curve.equals("1.3.132.0.26"))
			return 233;
		else if (curve.equals("1.3.132.0.27"))
			return 233;
		else if (curve.equals("1.3.132.0.16"))
			return 283;
		else if (curve.equals("1.3.132.0.17"))
			return 283;
		else if (curve.equals("1.3.132.0.36"))
			return 409;
		else if (curve.equals("1.3.132.0.37"))
			return 409;
		else if (curve.equals("1.3.132.0.38"))
			return 571;
		else if (curve.equals("1.3.132.0.39"))
			return 571;
		else if (curve.equals("1.3.132.0.6"))
			return 112;
		else if (curve.equals("1.3.132.0.7"))
			return 112;
		else if (curve.equals("1.3.132.0.28"))
			return 128;
		else if (curve.equals("1.3.132.0.29"))
			return 128;
		else if (curve.equals("1.3.132.0.9"))
			return 160;
		else if (curve.equals("1.3.132.0.8"))
			return 160;
		else if (curve.equals("1.3.132.0.30"))
			return 160;
		else if (curve.equals("1.3.132.0.31"))
			return 192;
		else if (curve.equals("1.3.132.0.32"))
			return 224;
		else if (curve.equals("1.3.132.0.10"))
			return 256;
		else if (curve.equals("1.3.132.0.4"))
			return 113;
		else if (curve.equals("1.3.132.0.5"))
			return 113;
		else if (curve.equals("1.3.132.0.22"))
			return 131;
		else if (curve.equals("1.3.132.0.23"))
			return 131;
		else if (curve.equals("1.3.132.0.2"))
			return 163;
		else if (curve.equals("1.3.132.0.24"))
			return 193;
		else if (curve.equals("1.3.132.0.25"))
			return 193;
		else if (curve.equals("1.3.132.0.3"))
			return 239;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.1"))
			return 160;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.2"))
			return 160;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.3"))
			return 192;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.4"))
			return 192;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.5"))
			return 224;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.6"))
			return 224;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.7"))
			return 256;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.8"))
			return 256;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.9"))
			return 320;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.10"))
			return 320;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.11"))
			return 384;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.12"))
			return 384;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.13"))
			return 512;
		else if (curve.equals("1.3.36.3.3.2.8.1.1.14"))
			return 512;
		else if (curve.equals("1.2.250.1.223.101.256.1"))
			return 256;
		else
			return -1;

	}
	
	/**
	 * Returns the stored instance built or parsed by the constructor.
	 */
	public SubjectPublicKeyInfo toSubjectPublicKeyInfo() throws PkiException{
		
		return pubkey;
	}

	
	public BigInteger getX(){
		return x;
	}

	
	public BigInteger getY(){
		return y;
	}

	public String getCurve(){
		return curve;
	}
	
	/**
	 * Compares against the same OID that getKeyBits maps to 256 bits.
	 */
	public boolean isSM2(){
		
		return curve.equals("1.2.156.10197.1.301");
	}
}
