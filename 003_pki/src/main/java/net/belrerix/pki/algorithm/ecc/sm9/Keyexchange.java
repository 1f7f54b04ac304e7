/*
 * Two-party key exchange over an identity-based master key, with optional confirmation hashes. The
 * same instance must be used for the sender's senderStep1 and its later senderKeyexchange.
 * senderStep1 keeps the random scalar ra and the point encoding Ra, and senderKeyexchange reads
 * both. The receiver makes its own point Rb and derives the shared key from pairing values g1, g2
 * and g3. When confirmation is on, it also computes Sb and Sa. The sender derives the same values
 * in the same order, checks the receiver's Sb and produces Sa. All hashing goes through one Hash
 * object (SM3 by default), which is reset before each use.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.Point;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public class Keyexchange {
	private Hash hashObject = new SM3();
	/**
	 * Ra and ra are set by senderStep1; Rb, Sa and Sb hold the last results for the getters.
	 */
	private byte[] Ra;
	private BigInteger ra;
	private byte[] Rb;
	
	private byte[] Sb;
	private byte[] Sa;
	
	public void setHash(Hash hashObject) {
		this.hashObject = hashObject;
	}
	
	public byte[] senderStep1(EncryptMasterKey masterKey, byte[] idb, SecureRandomGenerator rand) throws PkiException {
		byte[] hid = { (byte) masterKey.getHid() };
		BigInteger r = null;
		Point R = null;
		BigInteger N = EncryptMasterKey.N;
		
		// Q = h1·G + master public key, where h1 is the hash of the peer's identity and hid
		// reduced by N.
		BigInteger h1 = SignMasterKey.H(hashObject, (byte) 1, idb, hid, N);
		Point G = EncryptMasterKey.G;
		
		Point kP1 = G.multiplek(h1);
		Point Q = kP1.add(masterKey.getPublicKey());
		
		if (rand == null) {
			rand = JCESecureRandomGenerator.getInstance();
		}
		
		// r is 32 random bytes reduced mod N, retried while zero or while r·Q is infinity.
		while (true) {
			byte[] buf = rand.generate(32);
			r = new BigInteger(1, buf);
			r = r.mod(N);
			if (r.signum() == 0) {
				continue;
			}
			R = Q.multiplek(r);
			if (!R.isInfinity()) {
				break;
			}
		}
		ra = r;
		Ra = R.encode();
		return Ra;
	}
	
	public byte[] senderStep1(EncryptMasterKey masterKey, byte[] idb) throws PkiException {
		return senderStep1(masterKey, idb, null);
	}
	
	public byte[] receiverKeyexchange(boolean confirm, EncryptUserKey userKey, byte[] ida, byte[] Ra, int keyLen, SecureRandomGenerator rand) throws PkiException {
		EncryptMasterKey masterKey = userKey.getMasterKey();
		byte[] hid = {(byte) masterKey.getHid()};
		BigInteger r = null;
		Point R = null;
		Point G = EncryptMasterKey.G;
		
		// Ra is parsed and re-encoded so the bytes hashed below come from encode and not from the
		// caller's form.
		ECCPublicKey eccPublicKey = ECCPublicKey.Parse(G.getCurve(), Ra);
		if (eccPublicKey == null) {
			throw new PkiException("bad sender Ra");
		}
		Point R_a = eccPublicKey.getPoint();
		Ra = R_a.encode();
		
		BigInteger N = EncryptMasterKey.N;
		BigInteger h1 = SignMasterKey.H(hashObject, (byte) 1, ida, hid, N);
		
		Point kP1 = G.multiplek(h1);
		Point Q = kP1.add(masterKey.getPublicKey());
		
		if (rand == null) {
			rand = JCESecureRandomGenerator.getInstance();
		}
		
		while (true)
		{
			byte[] buf = rand.generate(32);
	        r = new BigInteger(1, buf);
	        r = r.mod(N);
	        if (r.signum() == 0) {
				continue;
	        }
	        R = Q.multiplek(r);
	        if (!R.isInfinity()) {
				break;
	        }
		}
		byte[] RbBuf = R.encode();
		
		// g1 = pairing of Ra with the private key, g2 = g^r and g3 = g1^r; the sender gets the
		// same three values from g^ra, the pairing of Rb and that pairing raised to ra.
		Fq12 g1 = userKey.getPrivatekey().pair(R_a);
		Fq12 g2 = masterKey.g.exp(r);
		Fq12 g3 = g1.exp(r);
		
		byte[] g1Buf = g1.encode();
		byte[] g2Buf = g2.encode();
		byte[] g3Buf = g3.encode();
		
		byte[] idb = userKey.getId();
		
		// KDF input is ida‖idb‖Ra‖Rb‖g1‖g2‖g3, with the first byte of each point encoding dropped,
		// hence the −2.
		int len = ida.length + idb.length + Ra.length + RbBuf.length + g1Buf.length + g2Buf.length + g3Buf.length - 2;
		byte[] kdfBuf = new byte[len];
		int pos = 0;
		System.arraycopy(ida, 0, kdfBuf, pos, ida.length);
		pos += ida.length;
		
		System.arraycopy(idb, 0, kdfBuf, pos, idb.length);
		pos += idb.length;

		System.arraycopy(Ra, 1, kdfBuf, pos, Ra.length - 1);
		pos += Ra.length - 1;
		
		System.arraycopy(RbBuf, 1, kdfBuf, pos, RbBuf.length - 1);
		pos += RbBuf.length - 1;

		System.arraycopy(g1Buf, 0, kdfBuf, pos, g1Buf.length);
		pos += g1Buf.length;
		
		System.arraycopy(g2Buf, 0, kdfBuf, pos, g2Buf.length);
		pos += g2Buf.length;
		
		System.arraycopy(g3Buf, 0, kdfBuf, pos, g3Buf.length);
		pos += g3Buf.length;
		
		byte[] key = ECCPublicKey.KDF(hashObject, kdfBuf, keyLen);
		
		Rb = RbBuf;
		if (!confirm) {
			return key;
		}
		
		// Confirmation hashes g2‖g3‖ida‖idb‖Ra‖Rb, which is the KDF input minus g1, reordered.
		len = len - g1Buf.length;
		kdfBuf = new byte[len];
		pos = 0;
		
		System.arraycopy(g2Buf, 0, kdfBuf, pos, g2Buf.length);
		pos += g2Buf.length;
		
		System.arraycopy(g3Buf, 0, kdfBuf, pos, g3Buf.length);
		pos += g3Buf.length;
		
		System.arraycopy(ida, 0, kdfBuf, pos, ida.length);
		pos += ida.length;
		
		System.arraycopy(idb, 0, kdfBuf, pos, idb.length);
		pos += idb.length;
		
		System.arraycopy(Ra, 1, kdfBuf, pos, Ra.length - 1);
		pos += Ra.length - 1;
		
		System.arraycopy(RbBuf, 1, kdfBuf, pos, RbBuf.length - 1);
		pos += RbBuf.length - 1;
		
		hashObject.reset();
		hashObject.update(kdfBuf, 0, pos);
		byte[] hashValue = hashObject.doFinal();
		
		// Sb = H(0x82 ‖ g1 ‖ inner hash), and Sa reuses the buffer with only the first byte
		// changed to 0x83.
		len = 1 + g1Buf.length + hashValue.length;
		kdfBuf = new byte[len];
		kdfBuf[0] = (byte) 0x82;
		pos = 1;
		
		System.arraycopy(g1Buf, 0, kdfBuf, pos, g1Buf.length);
		pos += g1Buf.length;
		
		System.arraycopy(hashValue, 0, kdfBuf, pos, hashValue.length);
		pos += hashValue.length;
		
		hashObject.reset();
		hashObject.update(kdfBuf, 0, pos);
		hashValue = hashObject.doFinal();
		Sb = hashValue;
		
		kdfBuf[0] = (byte) 0x83;
		hashObject.reset();
		hashObject.update(kdfBuf, 0, pos);
		hashValue = hashObject.doFinal();
		Sa = hashValue;
		
		return key;
	}
	
	/**
	 * Overloads without a confirm flag pass false, so Sa and Sb keep their previous values.
	 */
	public byte[] receiverKeyexchange(boolean confirm, EncryptUserKey userKey, byte[] ida, byte[] Ra, int keyLen) throws PkiException {
		return receiverKeyexchange(confirm, userKey, ida, Ra, keyLen, null);
	}
	
	public byte[] receiverKeyexchange(EncryptUserKey userKey, byte[] ida, byte[] Ra, int keyLen, SecureRandomGenerator rand) throws PkiException {
		return receiverKeyexchange(false, userKey, ida, Ra, keyLen, rand);
	}
	
	public byte[] receiverKeyexchange(EncryptUserKey userKey, byte[] ida, byte[] Ra, int keyLen) throws PkiException {
		return receiverKeyexchange(false, userKey, ida, Ra, keyLen, null);
	}
	
	
	public byte[] getRb() {
		return Rb;
	}
	
	public byte[] getSa() {
		return Sa;
	}
	
	public byte[] getSb() {
		return Sb;
	}
	
	public byte[] senderKeyexchange(EncryptUserKey userKey, byte[] idb, byte[] Rb, byte[] Sb, int keyLen) throws PkiException {
		// senderStep1 must run first on this instance, since ra and the Ra field are read below.
		if (ra == null) {
			throw new PkiException("no ra");
		}
		
		boolean confirm = false;
		
		// A null Sb turns confirmation off; a non-null one must be one hash long.
		if (Sb != null) {
			confirm = true;
			if (Sb.length != hashObject.getHashLength()) {
				throw new PkiException("Sb length mismatch");
			}
		}
		
		BigInteger r = ra;
		Point G = EncryptMasterKey.G;
		ECCPublicKey eccPublicKey = ECCPublicKey.Parse(G.getCurve(), Rb);
		if (eccPublicKey == null) {
			throw new PkiException("bad sender Ra");
		}
		Point R_b = eccPublicKey.getPoint();
		// Rb is re-encoded just as the receiver re-encodes Ra, so both sides hash the same bytes.
		Rb = R_b.encode();
		
		EncryptMasterKey masterKey = userKey.getMasterKey();
		Fq12 g1 = masterKey.g.exp(r);
		Fq12 g2 = userKey.getPrivatekey().pair(R_b);
		Fq12 g3 = g2.exp(r);
		
		byte[] g1Buf = g1.encode();
		byte[] g2Buf = g2.encode();
		byte[] g3Buf = g3.encode();
		
		byte[] ida = userKey.getId();
		
		// Ra here is the field saved by senderStep1, not a parameter.
		int len = ida.length + idb.length + Ra.length + Rb.length + g1Buf.length + g2Buf.length + g3Buf.length - 2;
		byte[] kdfBuf = new byte[len];
		int pos = 0;
		System.arraycopy(ida, 0, kdfBuf, pos, ida.length);
		pos += ida.length;
		
		System.arraycopy(idb, 0, kdfBuf, pos, idb.length);
		pos += idb.length;

		System.arraycopy(Ra, 1, kdfBuf, pos, Ra.length - 1);
		pos += Ra.length - 1;
		
		System.arraycopy(Rb, 1, kdfBuf, pos, Rb.length - 1);
		pos += Rb.length - 1;

		System.arraycopy(g1Buf, 0, kdfBuf, pos, g1Buf.length);
		pos += g1Buf.length;
		
		System.arraycopy(g2Buf, 0, kdfBuf, pos, g2Buf.length);
		pos += g2Buf.length;
		
		System.arraycopy(g3Buf, 0, kdfBuf, pos, g3Buf.length);
		pos += g3Buf.length;
		
		byte[] key = ECCPublicKey.KDF(hashObject, kdfBuf, keyLen);
		
		if (!confirm) {
			return key;
		}
		
		len = len - g1Buf.length;
		kdfBuf = new byte[len];
		pos = 0;
		
		System.arraycopy(g2Buf, 0, kdfBuf, pos, g2Buf.length);
		pos += g2Buf.length;
		
		System.arraycopy(g3Buf, 0, kdfBuf, pos, g3Buf.length);
		pos += g3Buf.length;
		
		System.arraycopy(ida, 0, kdfBuf, pos, ida.length);
		pos += ida.length;
		
		System.arraycopy(idb, 0, kdfBuf, pos, idb.length);
		pos += idb.length;
		
		System.arraycopy(Ra, 1, kdfBuf, pos, Ra.length - 1);
		pos += Ra.length - 1;
		
		System.arraycopy(Rb, 1, kdfBuf, pos, Rb.length - 1);
		pos += Rb.length - 1;
		
		hashObject.reset();
		hashObject.update(kdfBuf, 0, pos);
		byte[] hashValue = hashObject.doFinal();
		
		len = 1 + g1Buf.length + hashValue.length;
		kdfBuf = new byte[len];
		kdfBuf[0] = (byte) 0x82;
		pos = 1;
		
		System.arraycopy(g1Buf, 0, kdfBuf, pos, g1Buf.length);
		pos += g1Buf.length;
		
		System.arraycopy(hashValue, 0, kdfBuf, pos, hashValue.length);
		pos += hashValue.length;
		
		hashObject.reset();
		hashObject.update(kdfBuf, 0, pos);
		hashValue = hashObject.doFinal();
		// The computed value replaces this.Sb before the check, and the loop compares every byte
		// without stopping early.
		this.Sb = hashValue;
		
		boolean match = true;
		for (int i = 0; i < hashValue.length; ++i) {
			if (Sb[i] != hashValue[i]) {
				match = false;
			} 
		}
		
		if (!match) {
			throw new PkiException("Sb mismatch");
		}
		
		// Sa is produced only after Sb matched; a mismatch throws before Sa or the key is
		// returned.
		kdfBuf[0] = (byte) 0x83;
		hashObject.reset();
		hashObject.update(kdfBuf, 0, pos);
		hashValue = hashObject.doFinal();
		Sa = hashValue;
		
		return key;
	}
	
	public byte[] senderKeyexchange(EncryptUserKey userKey, byte[] idb, byte[] Rb, int keyLen) throws PkiException {
		return senderKeyexchange(userKey, idb, Rb, null, keyLen);
	}
	

}
