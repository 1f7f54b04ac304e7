/*
 * Holds an elliptic-curve public key as a curve identifier plus an uncompressed point Q, which is
 * 0x04 followed by X and Y, each padded to the curve's byte size. Keys come from raw parameters,
 * from an X.509 SubjectPublicKeyInfo through the ASN.1 key class, or by parsing the 7F49 template.
 * encode writes that template back and toSubjectPublicKeyInfo converts the other way. getBits
 * fixes the coordinate size that every path checks, and getCurveFromOid and getCurveOid translate
 * between curve constants and OID strings.
 */
package net.belrerix.pki.encoding.globalplatform;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

/**
 * ECC公钥
 * 
 * 
 * <pre>
 * Public Key B'7F49'
 *  Public Key Value Data Object ::= TLV - B'B0'
 *  Key Parameter Reference Data Object::= TLV - B'F0'
 * </pre>
 */

public final class ECCPublicKey extends PublicKey {
	/**
	 * curve holds one of the constants below and is written as a single byte in the F0 object, so
	 * its values must fit in one byte.
	 */
	private int curve;
	private byte[] Q;
	
	public static final int NIST_P256 = 0;
	public static final int NIST_P384 = 1;
	public static final int NIST_P521 = 2;
	
	public static final int BRAINPOOL_P256R1 = 3;
	public static final int BRAINPOOL_P256T1 = 4;
	public static final int BRAINPOOL_P384R1 = 5;
	public static final int BRAINPOOL_P384T1 = 6;
	public static final int BRAINPOOL_P512R1 = 7;
	public static final int BRAINPOOL_P512T1 = 8;
	
	public static final int FRP256V1 = 64;
	
	
	/**
	 * Only the listed curves are accepted. Q must then be uncompressed with length
	 * 2*((bits+7)/8)+1: 65 bytes for a 256-bit curve, or 133 for NIST_P521 because (521+7)/8 = 66.
	 */
	public ECCPublicKey(int curve, byte[] Q) throws PkiException {
		if(curve!=NIST_P256 &&
			curve!=BRAINPOOL_P256R1 &&
			curve!=FRP256V1 &&
			curve!=BRAINPOOL_P256T1 &&
			curve!=BRAINPOOL_P384R1 &&
			curve!=BRAINPOOL_P384T1 &&
			curve!=BRAINPOOL_P512R1 &&
			curve!=BRAINPOOL_P512T1 &&
			curve!=NIST_P384 &&
			curve!=NIST_P521
			) {
			throw new PkiException("unsupport curve");
		}
		
		this.curve = curve;
		
		int bits = getBits();
		
		int keyLength = (bits+7)/8;
		
		if(Q.length != keyLength*2+1) {
			throw new PkiException("bad public key length");
		}
		
		if (Q[0]!=0x04) {
			throw new PkiException("bad public key data");
		}
		this.curve = curve;
		this.Q = Q;
		
		
		
	}
	
	public ECCPublicKey(SubjectPublicKeyInfo spki) throws PkiException {
		net.belrerix.pki.encoding.asn1.pki.ECCPublicKey key = new net.belrerix.pki.encoding.asn1.pki
				.ECCPublicKey(spki);
		
		String oid =key.getCurve();
		curve = getCurveFromOid(oid);
		if (curve==-1) {
			throw new PkiException("unsupport curve :"+oid);
		}
		
		int bits = getBits();
		
		int keyLength = (bits+7)/8;
		
		// toByteArray gives a signed minimal encoding. A coordinate with its top bit set gains a
		// leading zero byte (33 bytes on a 256-bit curve), and a small one comes out shorter than
		// keyLength.
		byte[] x = key.getX().toByteArray();
		byte[] y = key.getY().toByteArray();
		
		Q = new byte[keyLength*2+1];
		Q[0] = 0x04;
		
		if (x.length>keyLength+1) {
			throw new PkiException("bad public key,x too long :"+x.length);
		}
		
		if (x.length == keyLength+1 && x[0]!=0) {
			throw new PkiException("bad public key,x too long :"+x.length);
		}
		// A leading sign byte is dropped. Shorter values are right-aligned so zero bytes pad them;
		// for example, a 31-byte x on a 256-bit curve starts at Q[2].
		if (x.length == keyLength+1) {
			System.arraycopy(x, 1, Q, 1, keyLength);
		}else {
			int off = keyLength-x.length;
			System.arraycopy(x, 0, Q, 1+off, x.length);
		}
		
		
		// Y is handled the same way in the second half of Q, starting at Q[keyLength+1].
		if (y.length>keyLength+1) {
			throw new PkiException("bad public key,y too long :"+y.length);
		}
		
		if (y.length == keyLength+1 && y[0]!=0) {
			throw new PkiException("bad public key,y too long :"+y.length);
		}
		if (y.length == keyLength+1) {
			System.arraycopy(y, 1, Q, keyLength+1, keyLength);
		}else {
			int off = keyLength-y.length;
			System.arraycopy(y, 0, Q, keyLength+1+off, y.length);
		}
		
	}
	
	private  int getCurveFromOid (String oid) {
		
		// Each OID maps to one curve constant, and getCurveOid holds the reverse table. Adding a
		// curve means updating both tables, getBits and the first constructor's list.
		if (oid.equals("1.2.840.10045.3.1.7")) {
			return NIST_P256;
		}
		
		
		if (oid.equals("1.3.36.3.3.2.8.1.1.7")) {//P256R1
			return BRAINPOOL_P256R1;
		}
		
		if (oid.equals("1.2.250.1.223.101.256.1")) {
			return FRP256V1;
		}
		
		
		if (oid.equals("1.3.36.3.3.2.8.1.1.8")) {//P256T1
			return BRAINPOOL_P256T1;
		}
		
		if (oid.equals("1.3.36.3.3.2.8.1.1.12")) {//P384T1
			return BRAINPOOL_P384T1;
		}
		
		if (oid.equals("1.3.36.3.3.2.8.1.1.11")) {//P384R1
			return BRAINPOOL_P384R1;
		}
		
		if (oid.equals("1.3.36.3.3.2.8.1.1.13")) {//P512R1
			return BRAINPOOL_P512R1;
		}
		if (oid.equals("1.3.36.3.3.2.8.1.1.14")) {//P512T1
			return BRAINPOOL_P512T1;
		}
		
		
		
		if (oid.equals("1.3.132.0.34")) {
			return NIST_P384;
		}
		
		
		if (oid.equals("1.3.132.0.35")) {
			return NIST_P521;
		}
		
		return -1;
	}
	
 /**
  * 从编码数据解码
  * @param data 数据
  * @param offset 起始位置
  * @param length 数据长度
  * @throws PkiException 解码失败
  */
	public ECCPublicKey(byte[] data,int offset,int length) throws PkiException {
		
			
			// Expected layout is 7F 49 and an outer length, then B0, a length and Q, then F0 01
			// and the curve byte.
			if(length<4) {
				throw new PkiException("public key too short");
			}
			
			if(data[offset]!=0x7f) {
				throw new PkiException("bad public key type");
			}
			
			if(data[offset+1]!=0x49) {
				throw new PkiException("bad public key type");
			}
			
			int len = Certificate.decodeLength(data, offset+2);
			
			if(len<=0) {
				throw new PkiException("bad length");
			}
			
			int lengthOflength = Certificate.getLengthEncodeLength(length);
			
			if(len+2+lengthOflength!=length) {
				throw new PkiException("bad length,mismatch");
			}
			
			// pos now points at the first byte inside the 7F49 template.
			int pos = offset+lengthOflength+2;
			
			if(data[pos]!=(byte)0xb0) {
				throw new PkiException("bad Q type");
			}
			
			pos ++;
			
			len = Certificate.decodeLength(data, pos);
			if(len<=0) {
				throw new PkiException("bad Q length");
			}
			lengthOflength = Certificate.getLengthEncodeLength(length);
			
			pos = pos+lengthOflength;
			
			// Q must end strictly before the end of the data, which leaves room for the parameter
			// reference that follows.
			if(pos+len-offset>=length) {
				throw new PkiException("bad Q ,too long");
			}
			
			if(data[pos]!=0x04) {
				throw new PkiException("bad Q type");
			}
			
			Q = new byte[len];
			
			System.arraycopy(data, pos, Q, 0, len);
			
			pos = pos+len;
			
			// Key Parameter Reference: tag, length 1, curve identifier
			if(pos+3!=offset+length) {
				throw new PkiException("bad Key Parameter Reference length,mismatch");
			}
			
			if(data[pos]!=(byte)0xf0) {
				throw new PkiException("bad Key Parameter Reference type");
			}
			
			pos++;
			
			len = data[pos];
			
			if(len!=1) {
				throw new PkiException("bad Key Parameter Reference length");
			}
			
			pos++;
			
			// The curve byte is taken as read. The check below then requires Q to be 2*keyLength+1
			// bytes for that curve.
			curve = data[pos];
			
			int bits = getBits();
			
			int keyLength = (bits+7)/8;
			
			
			if(keyLength*2+1!=Q.length) {
				throw new PkiException("bad Q,length mismatch");
			}
			
			
			
		
		
	}
	
	public ECCPublicKey(byte[] data) throws PkiException {
		this(data, 0, data.length);
		
	}
	
	
	public int getCurve() {
		return curve;
	}

	public byte[] getQ() {
		return Q;
	}
	
	private int getEncodeLength() {
		// The inner content is the B0 tag (1), Q's length field, Q, and F0, 01 and the curve byte
		// (3). The outer adds two tag bytes and its own length field. With one-byte length fields,
		// a 65-byte Q gives 70 inner bytes and 73 in total.
		int len = Q.length+4+Certificate.getLengthEncodeLength(Q.length);
		return len+2+Certificate.getLengthEncodeLength(len);
	}
	
	public byte[] encode() {
		int length = getEncodeLength();
		byte[] data = new byte[length];
		
		data[0] = (byte) 0x7f;
		data[1] = (byte) 0x49;
		
		length = Q.length+4+Certificate.getLengthEncodeLength(Q.length);
		
		// encodeLength returns how many bytes it wrote, and that count moves pos past the outer
		// length.
		int writeLen = Certificate.encodeLength(data, 2,length);
		
		int pos = 2+writeLen;
		
		data[pos] = (byte) 0xb0;
		
		pos++;
		
		
		writeLen = Certificate.encodeLength(data, pos,Q.length);
		
		pos = pos+writeLen;
		
		System.arraycopy(Q, 0, data, pos, Q.length);
		
		pos = pos+Q.length;
		
		// The last three bytes are the parameter reference, which exactly fills the buffer as
		// sized by getEncodeLength.
		data[pos] = (byte) 0xf0;
		
		data[pos+1] = 1;
		
		data[pos+2] = (byte) curve;
		
		
		
		
		
		return data;
		
	}


	@Override
	public SubjectPublicKeyInfo toSubjectPublicKeyInfo() throws PkiException {
		// Skips the 0x04 prefix and splits the rest in half: 65 bytes give X from Q[1..32] and Y
		// from Q[33..64]. The buffer is reused for Y, and both are read as unsigned.
		byte[] data = new byte[(Q.length-1)/2];
		System.arraycopy(Q, 1, data, 0, data.length);
		BigInteger x = new BigInteger(1, data);
		System.arraycopy(Q, 1+data.length, data, 0, data.length);
		BigInteger y = new BigInteger(1, data);
		
		net.belrerix.pki.encoding.asn1.pki.ECCPublicKey key = new net.belrerix.pki.encoding.asn1.pki.ECCPublicKey(
				getCurveOid(), x, y);
		
		return key.toSubjectPublicKeyInfo();
	}
	
	/**
	 * Returns null for a curve outside the table.
	 */
	private String getCurveOid(){
		if(curve==NIST_P256) {
			return "1.2.840.10045.3.1.7";
		}
		
		if(curve==BRAINPOOL_P256R1) {
			return "1.3.36.3.3.2.8.1.1.7";
		}
		
		
		if(curve==FRP256V1) {
			return "1.2.250.1.223.101.256.1";
		}
		
		if(curve==BRAINPOOL_P256T1) {
			return "1.3.36.3.3.2.8.1.1.8";
		}
		
		if(curve==BRAINPOOL_P384T1) {
			return "1.3.36.3.3.2.8.1.1.12";
		}
		
		if(curve==BRAINPOOL_P384R1) {
			return "1.3.36.3.3.2.8.1.1.11";
		}
		
		if(curve==BRAINPOOL_P512T1) {
			return "1.3.36.3.3.2.8.1.1.14";
		}
		if(curve==BRAINPOOL_P512R1) {
			return "1.3.36.3.3.2.8.1.1.13";
		}
		
		if(curve==NIST_P521) {
			return "1.3.132.0.35";
		}
		
		if(curve==NIST_P384) {
			return "1.3.132.0.34";
		}
		
		return null;
	}
	
	/**
	 * Coordinate bit size per curve, or -1 for any other value. Callers turn it into bytes with
	 * (bits+7)/8.
	 */
	public int getBits() {
		if(curve==NIST_P256||curve==BRAINPOOL_P256R1||curve==BRAINPOOL_P256T1||curve==FRP256V1) {
			return 256;
		}
		
		if(curve==BRAINPOOL_P384T1||curve==BRAINPOOL_P384R1||curve==NIST_P384) {
			return 384;
		}
		
		if(curve==BRAINPOOL_P512T1||curve==BRAINPOOL_P512R1) {
			return 512;
		}
		
		if(curve==NIST_P521) {
			return 521;
		}
		
		return -1;
		
	}

}
