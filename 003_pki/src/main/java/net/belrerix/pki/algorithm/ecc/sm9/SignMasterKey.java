/*
 * Holds an SM9 signing master key: an hid byte, a master public point in the Fq2 group equal to P2
 * multiplied by the private scalar, and the pairing of that public point with G, computed once
 * when the key is built. Keys come from random generation or from supplied values, and the
 * two-argument constructor keeps only the public side. generateUserKeyPair turns an identity into
 * a user private point in G1 using the private scalar. The package-level N, G, P2, g and H are
 * reused by Signature when signing and verifying.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.Point;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public class SignMasterKey {
	/**
	 * Order of the SM9 curve group; private scalars, user key scalars and hash outputs here are
	 * reduced modulo it.
	 */
	static BigInteger N = Curve.getSM9Curve().getN();
	static Point G = Curve.getSM9Curve().getG();
	// 这是算法里定义的
	static Fq2Point P2 = new Fq2Point(
			new Fq2(new BigInteger(
					"3722755292130b08d2aab97fd34ec120ee265948d19c17abf9b7213baf82d65b",
					16), new BigInteger(
					"85aef3d078640c98597b6027b441a01ff1dd2c190f5e93c454806c11d8806141",
					16)),
			new Fq2(
					new BigInteger(
							"a7cf28d519be3da65f3170153d278ff247efba98a71a08116215bba5c999a7c7",
							16),
					new BigInteger(
							"17509b092e845c1266ba0d262cbee6ed0736a96fa347c8bd856dc76b84ebeb96",
							16)));
	private int hid;
	private Fq2Point publicKey;
	private BigInteger privateKey;

	/**
	 * Pairing of the master public point with G, cached so signing can raise it to r and verifying
	 * to h without computing a new pairing each time.
	 */
	Fq12 g;

	/**
	 * Stores its arguments without checks; it is called only by generateMasterKeyPair, which has
	 * already computed the matching public point and pairing.
	 */
	private SignMasterKey(int hid, Fq2Point publickey, BigInteger privatekey,
			Fq12 g) {
		this.hid = hid;
		this.publicKey = publickey;
		this.privateKey = privatekey;
		this.g = g;
	}

	/*
	 * 构造并检测密钥对是否匹配 hid - 签名私钥生成函数识别符
	 */
	public SignMasterKey(int hid, Fq2Point publickey, BigInteger privatekey)
			throws PkiException {
		// hid must fit in one unsigned byte because it is hashed as a single byte when user keys
		// are derived and when signatures are verified.
		if (hid < 0 || hid > 255)
			throw new PkiException("bad hid:" + hid);
		// The check recomputes the public point as P2 times the given scalar and compares it with
		// the supplied point.
		Fq2Point Q = P2.mul(privatekey);
		if (!Q.equals(publickey))
			throw new PkiException("keypair mismatch");
		this.hid = hid;
		this.publicKey = publickey;
		this.privateKey = privatekey;
		g = publickey.pair(G);
	}

	public SignMasterKey(int hid, Fq2Point publickey) throws PkiException {
		if (hid < 0 || hid > 255)
			throw new PkiException("bad hid:" + hid);
		this.hid = hid;
		this.publicKey = publickey;
		// With no private scalar, this key can verify signatures, but generateUserKeyPair would
		// fail on the null privateKey.
		this.privateKey = null;
		g = publickey.pair(G);
	}

	public int getHid() {
		return hid;
	}

	public Fq2Point getPublicKey() {
		return publicKey;
	}

	public BigInteger getPrivateKey() {
		return privateKey;
	}

	public static SignMasterKey generateMasterKeyPair(int hid,
			SecureRandomGenerator rand) throws PkiException {
		if (hid < 0 || hid > 255)
			throw new PkiException("bad hid:" + hid);

		// A null generator falls back to the default JCE-backed one.
		if (rand == null)
			rand = JCESecureRandomGenerator.getInstance();
		BigInteger x = null;
		Fq2Point P = null;
		Fq12 g = null;
		int keylen = 256;
		while (true) {
			byte[] buf = null;
			try {
				// Draws 32 bytes, which are read as an unsigned 256-bit integer and then reduced
				// mod N.
				buf = rand.generate(keylen / 8);
			} catch (PkiException e) {
				return null;
			}
			x = new BigInteger(1, buf);
			x = x.mod(N);
			// Zero is not a usable master private key, so a draw that reduces to zero is dropped
			// and the loop draws again.
			if (x.signum() <= 0)
				continue;

			P = SignMasterKey.P2.mul(x);
			// A scalar whose public point is the point at infinity is rejected, and the loop
			// retries with fresh randomness.
			if (P.isInfinity())
				continue;
			g = P.pair(SignMasterKey.G);
			break;
		}
		return new SignMasterKey(hid, P, x, g);
	}

	public static SignMasterKey generateMasterKeyPair(int hid)
			throws PkiException {
		return generateMasterKeyPair(hid, null);
	}

	/*
	 * Hash of (hType||par1||par2||ct) over counters ct, truncated to 320 bits,
	 * then reduced as (h mod (N-1)) + 1
	 */
	static BigInteger H(Hash hashobj, int hType, byte[] par1, byte[] par2,
			BigInteger N) {
		int leftlen = 320; // 40bytes -> 320bits

		byte[] ct = new byte[4];
		int v = hashobj.getHashLength() * 8;
		// Number of digest rounds, rounded up: with a 32-byte digest, 320 / 256 = 1 remainder 64,
		// so count becomes 2.
		int remLen = leftlen % v;
		int count = leftlen / v;
		if (remLen != 0)
			++count;

		int hashlen = v / 8;
		byte[] buf = new byte[leftlen / 8];
		int L = 1, offset = 0;
		byte[] prehashbuf = new byte[] { (byte) hType };

		for (int i = L; i <= count; ++i) {
			ct[0] = (byte) ((i >>> 24) & 0xFF);
			ct[1] = (byte) ((i >>> 16) & 0xFF);
			ct[2] = (byte) ((i >>> 8) & 0xFF);
			ct[3] = (byte) (i & 0xFF);

			// Each round restarts the hash, so anything the caller already fed into hashobj is
			// lost; verifyFinal passes a duplicate for this reason.
			hashobj.reset();
			hashobj.update(prehashbuf, 0, 1);
			if (par1 != null)
				hashobj.update(par1, 0, par1.length);
			if (par2 != null)
				hashobj.update(par2, 0, par2.length);
			hashobj.update(ct, 0, 4);

			byte[] md = hashobj.doFinal();
			// Every round except the last copies a full digest; the last copies only the bytes
			// still missing, so with a 32-byte digest the second round adds 8 bytes.
			if (i != count) {
				System.arraycopy(md, 0, buf, offset, hashlen);
			} else {
				System.arraycopy(md, 0, buf, offset, buf.length - offset);
			}
			offset += hashlen;
		}

		BigInteger h = new BigInteger(1, buf);
		// The result falls in 1..N-1 and is never zero.
		BigInteger _N = N.subtract(BigInteger.ONE);
		BigInteger _h = h.mod(_N);
		_h = _h.add(BigInteger.ONE);
		return _h;
	}
	/*
	 * 返回签名用户密钥，需要主私钥
	 */

	public SignUserKey generateUserKeyPair(Hash hashobj, byte[] id)
			throws PkiException {
		byte[] hidArr = new byte[] { (byte) hid };
		// h1 binds the identity to hid, using hash type 1.
		BigInteger h1 = H(hashobj, 1, id, hidArr, N);

		BigInteger t1 = privateKey.add(h1);
		t1 = t1.mod(N);

		// If the master scalar plus h1 is a multiple of N, no inverse exists and this identity
		// cannot get a key under this master key.
		if (t1.signum() == 0)
			throw new CannotGenerateSM9UserKeypairException();

		// t2 = ks / (ks + h1) mod N, the scalar that multiplies G to give the user private point.
		BigInteger t2 = t1.modInverse(N);
		t2 = t2.multiply(privateKey).mod(N);

		Point userPrivatekey = G.multiplek(t2);
		return new SignUserKey(this, id, userPrivatekey);
	}

	public SignUserKey generateUserKeyPair(byte[] id) throws PkiException {
		return generateUserKeyPair(new SM3(), id);
	}
}
