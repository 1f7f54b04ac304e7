/*
 * Produces and checks SM9 signatures through a stateful hash. An init method resets the hash and
 * feeds the 0x02 prefix, update methods feed message bytes, and a final method finishes the work;
 * hashObject stays null until an init method runs. signFinal mixes the absorbed message with g^r
 * through H2. verifyFinal rebuilds that value from the pairing of the signature point and compares
 * the hashes. The static sign and verify helpers run the three steps in order on a fresh instance
 * and default to SM3 when no hash is given.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.Point;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public class Signature {
	/**
	 * Holds 0x02 followed by the message absorbed so far.
	 */
	private Hash hashObject;

	public void signInit(Hash hashObj) {
		hashObj.reset();
		this.hashObject = hashObj;
		// hashMsg=(0x02)||msg
		byte[] x = new byte[] { 2 };
		hashObj.update(x, 0, 1);
	}

	public void signInit() {
		signInit(new SM3());
	}

	public void signUpdate(byte[] buf, int from, int count) {
		hashObject.update(buf, from, count);
	}

	public void signUpdate(byte[] buf) {
		hashObject.update(buf, 0, buf.length);
	}

	/*
	 * H2: hash of (0x02||msg||w||ct) over counters ct, truncated to 320 bits,
	 * then reduced as (h mod (n-1)) + 1; hashObj itself is left unchanged
	 */
	private BigInteger H2(Hash hashObj, byte[] w, BigInteger n) {
		int leftlen = 320; // 40bytes -> 320bits

		byte[] ct = new byte[4];
		int v = hashObj.getHashLength() * 8;
		int remLen = leftlen % v;
		int count = leftlen / v;
		if (remLen != 0)
			++count;

		int hashlen = v / 8;
		byte[] buf = new byte[leftlen / 8];
		int L = 1, offset = 0;

		for (int i = L; i <= count; ++i) {
			ct[0] = (byte) ((i >>> 24) & 0xFF);
			ct[1] = (byte) ((i >>> 16) & 0xFF);
			ct[2] = (byte) ((i >>> 8) & 0xFF);
			ct[3] = (byte) (i & 0xFF);

			// A duplicate is taken for each counter, so the same absorbed message is reused in
			// every round and again on each retry in signFinal.
			Hash _hash = hashObj.dup();
			_hash.update(w, 0, w.length);
			_hash.update(ct, 0, 4);

			byte[] md = _hash.doFinal();
			if (i != count) {
				System.arraycopy(md, 0, buf, offset, hashlen);
			} else {
				System.arraycopy(md, 0, buf, offset, buf.length - offset);
			}
			offset += hashlen;
		}

		BigInteger h = new BigInteger(1, buf);
		BigInteger _N = n.subtract(BigInteger.ONE);
		BigInteger _h = h.mod(_N);
		_h = _h.add(BigInteger.ONE);
		return _h;
	}

	public SignatureValue signFinal(SignUserKey user, SecureRandomGenerator rand)
			throws PkiException {
		byte[] wBuf = new byte[384];
		BigInteger l = null;
		BigInteger h = null;
		if (rand == null)
			rand = JCESecureRandomGenerator.getInstance();

		BigInteger N = SignMasterKey.N;
		while (true) {
			// r is drawn as 32 bytes and reduced mod N; zero is rejected and redrawn.
			byte[] buf = rand.generate(256 / 8);
			BigInteger r = new BigInteger(1, buf);
			r = r.mod(N);
			if (r.signum() == 0)
				continue;
			// g^r
			Fq12 w = user.getMasterKey().g.exp(r);

			// The encoded w is appended after the message inside H2, giving h = H2(0x02||msg||w).
			wBuf = w.encode();
			h = H2(hashObject, wBuf, N);
			// l = (r - h) mod N; a zero l would make S the point at infinity, so the loop draws a
			// new r instead.
			l = r.subtract(h);
			l = l.mod(N);
			if (l.signum() == 0)
				continue;
			break;
		}

		// S is l times the user private point, and together with h it forms the signature.
		Point S = user.getPrivatekey().multiplek(l);
		if (S.isInfinity())
			throw new PkiException("sign fail");
		return new SignatureValue(h, S);
	}

	public SignatureValue signFinal(SignUserKey user) throws PkiException {
		return signFinal(user, null);
	}

	/*
	 * 错误: 抛异常
	 */
	public static SignatureValue sign(Hash hashObj, SignUserKey user,
			byte[] msg, int from, int count, SecureRandomGenerator rand)
			throws PkiException {
		Signature signer = new Signature();
		// Init, update and final must run in this order because signFinal reads the hash state
		// built by the first two calls.
		signer.signInit(hashObj);
		signer.signUpdate(msg, from, count);
		return signer.signFinal(user, rand);
	}

	public static SignatureValue sign(Hash hashObj, SignUserKey user,
			byte[] msg, int from, int count) throws PkiException {
		return sign(hashObj, user, msg, from, count, null);
	}

	public static SignatureValue sign(Hash hashObj, SignUserKey user,
			byte[] msg, SecureRandomGenerator rand) throws PkiException {
		return sign(hashObj, user, msg, 0, msg.length, rand);
	}

	public static SignatureValue sign(Hash hashObj, SignUserKey user,
			byte[] msg) throws PkiException {
		return sign(hashObj, user, msg, 0, msg.length, null);
	}

	public static SignatureValue sign(SignUserKey user, byte[] msg, int from,
			int count) throws PkiException {
		return sign(new SM3(), user, msg, from, count, null);
	}

	public static SignatureValue sign(SignUserKey user, byte[] msg,
			SecureRandomGenerator rand) throws PkiException {
		return sign(new SM3(), user, msg, 0, msg.length, rand);
	}

	public static SignatureValue sign(SignUserKey user, byte[] msg)
			throws PkiException {
		return sign(new SM3(), user, msg, 0, msg.length, null);
	}

	public void verifyInit(Hash hashObj) {
		hashObj.reset();
		this.hashObject = hashObj;
		byte[] x = new byte[] { 2 };
		hashObj.update(x, 0, 1);
	}

	public void verifyInit() {
		verifyInit(new SM3());
	}

	public void verifyUpdate(byte[] buf, int from, int count) {
		hashObject.update(buf, from, count);
	}

	public void verifyUpdate(byte[] buf) {
		hashObject.update(buf, 0, buf.length);
	}

	public boolean verifyFinal(SignMasterKey masterPublicKey, byte[] id,
			SignatureValue sig) throws PkiException {
		BigInteger h = sig.getH();
		Point S = sig.getS();
		byte[] hidArr = new byte[] { (byte) masterPublicKey.getHid() };
		BigInteger N = SignMasterKey.N;
		// h must lie in 1..N-1, the range H2 can produce; any other value fails at once.
		if (h.compareTo(N) >= 0)
			return false;
		if (h.signum() <= 0)
			return false;

		Fq12 t = masterPublicKey.g.exp(h);
		// SignMasterKey.H resets the hash it is given, so it gets a duplicate and the message
		// state stays intact for the H2 call below.
		Hash hash = hashObject.dup();
		BigInteger h1 = SignMasterKey.H(hash, 1, id, hidArr, N);
		// P = h1 * P2 + master public point, the public counterpart of the signer's identity key.
		Fq2Point P = SignMasterKey.P2.mul(h1);
		P = P.add(masterPublicKey.getPublicKey());
		// u = e(P, S) * g^h; for a valid signature this equals the w the signer hashed, so H2
		// reproduces h.
		Fq12 u = P.pair(S);
		u = u.mul(t);

		byte[] wBuf = u.encode();
		BigInteger h2 = H2(hashObject, wBuf, N);
		if (h2.compareTo(h) == 0)
			return true;
		return false;
	}

	public static boolean verify(Hash hashObj, SignMasterKey master, byte[] id,
			byte[] msg, int from, int count, SignatureValue signature)
			throws PkiException {
		Signature verifier = new Signature();
		verifier.verifyInit(hashObj);
		verifier.verifyUpdate(msg, from, count);
		return verifier.verifyFinal(master, id, signature);
	}

	public static boolean verify(Hash hashObj, SignMasterKey master, byte[] id,
			byte[] msg, SignatureValue signature) throws PkiException {
		return verify(hashObj, master, id, msg, 0, msg.length, signature);
	}

	public static boolean verify(SignMasterKey master, byte[] id, byte[] msg,
			int from, int count, SignatureValue signature) throws PkiException {
		Signature verifier = new Signature();
		verifier.verifyInit();
		verifier.verifyUpdate(msg, from, count);
		return verifier.verifyFinal(master, id, signature);
	}

	public static boolean verify(SignMasterKey master, byte[] id, byte[] msg,
			SignatureValue signature) throws PkiException {
		return verify(master, id, msg, 0, msg.length, signature);
	}
}
