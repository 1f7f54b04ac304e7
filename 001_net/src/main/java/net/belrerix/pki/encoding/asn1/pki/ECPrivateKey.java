/*
 * Builds and reads an EC private key structure: a SEQUENCE of version 1, the private scalar, an
 * optional tag-0 curve OID and an optional tag-1 BIT STRING public key. Constructors assemble it
 * from raw bytes, from a curve OID with raw bytes, or from a key pair. A flag picks whether the
 * scalar is written as INTEGER or OCTET STRING; the constructors that know the curve honour it
 * only for the SM2 curve OID. The readers accept either scalar form and look up the optional
 * fields by name, returning null when they are absent.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class ECPrivateKey {


	private static final SequenceType type;
	
	static{
		type = (SequenceType)
				ASN1TypeManager.getInstance().get("ECPrivateKey");
	}
	

	private Sequence seq;
	
	
	public ECPrivateKey(Sequence seq) throws PkiException{
	
		if (!type.match(seq))
			throw new PkiException("not ECPrivateKey");
		
		this.seq = seq;
	}
	
	
	public ECPrivateKey(boolean privatekeyAsInteger,String namedcurve,byte[] privatekey,byte[] publickey) throws PkiException{
		
		
        seq = new Sequence(type);
        
        
        // The version is always written as 1.
        seq.add(new net.belrerix.pki.encoding.asn1.Integer(1L));
        
     
        // SM2 keys may carry the private key as an INTEGER instead of an OCTET STRING
        if (privatekeyAsInteger && namedcurve.equals("1.2.156.10197.1.301"))
        	seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(1,privatekey)));
        else
        	seq.add(new OctetString(privatekey));
        

        // Tag 0 carries the curve OID; getNamedCurve reads it back through the name parameters.
        seq.add(
        		new TaggedValue(
        				128,
        				0,
        				false,
        				new ObjectIdentifier(namedcurve)));
        
        // With a null public key the optional tag-1 field is left out.
        if (publickey!=null){
        	seq.add(
        			new TaggedValue(
        					128,
        					1,
        					false,
        					new BitString(0, publickey)));
        }
        
	}

	
	/**
	 * Defaults to the INTEGER form, which still applies only to the SM2 curve OID.
	 */
	public ECPrivateKey(String namedcurve,byte[] privatekey,byte[] publickey) throws PkiException{
		
		this(true,namedcurve,privatekey,publickey);

	}
	
	
	public ECPrivateKey(boolean privatekeyAsInteger,ECCKeyPair pair) throws PkiException{
		
		net.belrerix.pki.algorithm.ecc.ECCPublicKey pub = pair.getPublicKey();
		
		Curve curve = pub.getCurve();
		
		String namedcurve = curve.getOid();
		
		// A curve without an OID cannot be written, so construction fails.
		if (namedcurve==null)
			throw new PkiException("no curve oid");
		
		BigInteger d = pair.getPrivateKey();
		
		byte[] publickey = pub.encode();
		
        seq = new Sequence(type);
        
        seq.add(new net.belrerix.pki.encoding.asn1.Integer(1L));
     
        if (privatekeyAsInteger && namedcurve.equals("1.2.156.10197.1.301"))
        	seq.add(new net.belrerix.pki.encoding.asn1.Integer(d));
        else{      
                      
	        // Scalars are fixed to the curve's byte length, e.g. a 256-bit curve gives 32 bytes: a
	        // 33-byte toByteArray with a leading zero loses that byte, and a 31-byte one gets one
	        // zero byte in front.
	        int byteslen = (curve.getBits() + 7) / 8;
	        
	        byte[] v = d.toByteArray();
	        
	        if (v.length==byteslen){
	        	
	        	seq.add(new OctetString(v));
	        }
	        else{
	        	
	        	// pad or strip the sign byte to the curve's byte length
	        	byte[] to = new byte[byteslen];
	        	
	        	if (v.length==byteslen+1&&v[0]==0){
	        		System.arraycopy(v,1,to,0,byteslen);
	        	}
	        	else if (v.length<byteslen){
	        		System.arraycopy(v,0,to,byteslen-v.length,v.length);
	        	}else
	        		throw new PkiException("bad privatekey d length");
	        	
	        	seq.add(new OctetString(to));
	        }
        }
        
        seq.add(
        		new TaggedValue(
        				128,
        				0,
        				false,
        				new ObjectIdentifier(namedcurve)));
        
       	// This path always writes the public key taken from the pair.
       	seq.add(
    			new TaggedValue(
    					128,
    					1,
    					false,
    					new BitString(0, publickey)));
        	
	}
	
	
	public ECPrivateKey(ECCKeyPair pair) throws PkiException{
		
		this(true,pair);
	}
	
	
	/**
	 * Writes no curve parameter, and the INTEGER flag applies for any curve here.
	 */
	public ECPrivateKey(boolean privatekeyAsInteger,byte[] privatekey,byte[] publickey) throws PkiException{
		
        seq = new Sequence(type);
        
        seq.add(new net.belrerix.pki.encoding.asn1.Integer(1L));
        
     
        if (privatekeyAsInteger)
        	seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(1,privatekey)));
        else
        	seq.add(new OctetString(privatekey));

        if (publickey!=null){
        	seq.add(
        			new TaggedValue(
        					128,
        					1,
        					false,
        					new BitString(0, publickey)));
        }
        
	}
	
	
	/**
	 * Defaults to the OCTET STRING form for the scalar.
	 */
	public ECPrivateKey(byte[] privatekey,byte[] publickey) throws PkiException{
		
		this(false,privatekey,publickey);
	}

	
	public static ECPrivateKey decode(byte[] b) throws PkiException{
		
		return new ECPrivateKey(b);
	}
	
	
	private ECPrivateKey(byte[] data) throws PkiException{
		
		seq = (Sequence)ASN1Object.decode(data, type);
	}
	

	public int getVersion() throws PkiException{
				
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getIntegerValue();
	}
	
	
	/**
	 * Both stored forms yield the same number because the octet form is read as unsigned.
	 */
	public BigInteger getPrivateKey() throws PkiException{
	
		ASN1Object o = seq.get(1);
		
		if (o instanceof net.belrerix.pki.encoding.asn1.Integer)
			return ((net.belrerix.pki.encoding.asn1.Integer)o).getValue();
		
		byte[] data = ((OctetString)o).getValue();
				
		return new BigInteger(1,data);
	}

	
	public String getNamedCurve() throws PkiException{
		
		// Returns null when the parameters field is absent or does not hold an OID.
		ASN1Object o = seq.get("parameters");
		
		if (o==null)
			return null;
		
		o = ((TaggedValue)o).getInnerValue();
		
		if (!(o instanceof ObjectIdentifier))
			return null;

		return ((ObjectIdentifier)o).getString();
}
	
	
	/**
	 * Returns null when no public key field is present.
	 */
	public byte[] getPublicKey() throws PkiException{
		
		ASN1Object o = seq.get("publicKey");

		if (o==null)
			return null;
		
		BitString bs = (BitString)((TaggedValue)o).getInnerValue();
				
		
		// The key is returned as whole bytes, so a BIT STRING with unused bits is rejected.
		if (bs.getUnusedBits()!=0)
			throw new PkiException("UnusedBits is not zero");
		
		
		return bs.getValue();
	}
	
	
	public Sequence getASN1Object(){
		
		return seq;
	}
	
	public static SequenceType getASN1Type(){
		return type;
	}



}
