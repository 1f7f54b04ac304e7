/*
 * Derives a key of a requested length from a password and a PBKDF2 parameter block, in the manner
 * of PKCS #5. kdf checks the algorithm identifier, then decodes the salt, iteration count,
 * optional key length and PRF. It then builds the output block by block: for each block it appends
 * the block index to the salt, runs F to chain iterationCount HMACs, and copies the XOR of them
 * into the result. HMAC comes from SoftwareHmac over the configured Hashable, and two lookup
 * tables turn the PRF OID into an output length and a hash OID.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Sequence;

public final class Pkcs5PBKDF2 implements IKDF {
	/**
	 * Hash provider handed to each SoftwareHmac that kdf creates; the no-argument constructor uses
	 * JCEHasher.
	 */
	private Hashable hasher;

	public Pkcs5PBKDF2() {
		hasher = new JCEHasher();
	}

	public Pkcs5PBKDF2(Hashable hasher) {
		this.hasher = hasher;
	}

	/**
	 * 
	 * @param algo
	 *            只支持 算法 oid "1.2.840.113549.1.5.12" (PBKDF2)
	 * @param key
	 * @param data
	 * @param length
	 * @return
	 * @throws PkiException
	 */
	@Override
	public byte[] kdf(AlgorithmIdentifier algo, byte[] key, byte[] data,
			int length) throws PkiException {

		if (!algo.getOid().equals("1.2.840.113549.1.5.12"))
			throw new PkiException("unsupport algo:" + algo.getOid());

		ASN1Object param = algo.getParam();
		if (param == null)
			throw new PkiException("PBKDF2 no param");

		PBKDF2Params kdfParam = new PBKDF2Params((Sequence) param
				.to(PBKDF2Params.getASN1Type()));
		byte[] salt = kdfParam.getSalt();
		if (salt == null)
			throw new PkiException("PBKDF2 param no salt value");

		int iterationCount = kdfParam.getIterationCount();

		// An encoded keyLength is optional, but when present it must equal the length the caller
		// asks for.
		if (kdfParam.hasKeyLength() && kdfParam.getKeyLength() != length)
			throw new PkiException("keyLength mismatch");

		AlgorithmIdentifier prf = kdfParam.getPrf();
		// -1 means the PRF OID is not in the table, and getHashAlgoFromHmac would find no hash for
		// it either.
		int hLen = getHmacLength(prf.getOid());
		if (hLen == -1)
			throw new PkiException("unsupport prf:" + prf.getOid());

		if (length <= 0)
			throw new PkiException("bad length:" + length);
		// Ceiling of length / hLen; e.g. length 50 with hLen 32 gives 50 % 32 = 18, so 50 / 32 + 1
		// = 2 blocks.
		int blockCount;
		if (length % hLen == 0)
			blockCount = length / hLen;
		else
			blockCount = length / hLen + 1;
		// Bytes taken from the final block; for length 50 and hLen 32 this is 50 - 32 = 18, and
		// for an exact multiple it equals hLen.
		int lastBlockLength = length - (blockCount - 1) * hLen;

		byte[] DK = new byte[length];
		SoftwareHmac hmacObj = new SoftwareHmac(hasher);
		String hashAlgo = getHashAlgoFromHmac(prf.getOid());
		// Salt followed by four bytes kept for the block index, which encode4Be rewrites in place
		// on each pass.
		byte[] prfIn = new byte[salt.length + 4];

		for (int i = 0; i < salt.length; i++)
			prfIn[i] = salt[i];

		int pos = 0;
		for (int i = 0; i < blockCount; i++) {
			// Blocks are numbered from 1, not 0, so the first pass writes 00 00 00 01 after the
			// salt.
			encode4Be(prfIn, salt.length, i + 1);
			byte[] FOut = F(hmacObj, hashAlgo, key, iterationCount, prfIn);
			if (i == blockCount - 1) {
				for (int j = 0; j < lastBlockLength; j++)
					DK[pos + j] = FOut[j];
			} else {
				for (int j = 0; j < hLen; j++)
					DK[pos + j] = FOut[j];
			}
			// pos moves a full hLen even after the last block, which does no harm because the loop
			// ends there.
			pos += hLen;
		}

		return DK;
	}

	/**
	 * Maps 0..255 to the signed byte with the same bits, e.g. 0xff becomes 0xff - 0x100 = -1.
	 */
	private byte ubyte2int(int value) {
		if (value >= 0x80)
			return ((byte) (value - 0x100));
		else
			return (byte) value;
	}

	// 大端编码
	private void encode4Be(byte[] data, int pos, int value) {
		data[pos] = ubyte2int((value >> 24) & 0xff);
		data[pos + 1] = ubyte2int((value >> 16) & 0xff);
		data[pos + 2] = ubyte2int((value >> 8) & 0xff);
		data[pos + 3] = ubyte2int(value & 0xff);
	}

	/**
	 * Computes U1 = HMAC(key, data), then each Uj = HMAC(key, Uj-1), and returns U1 xor U2 xor ...
	 * xor Ucount; the first result array is kept and XORed into, so a count of zero returns null.
	 */
	private byte[] F(IHmac hmacObj, String hashAlgo, byte[] key, int count,
			byte[] data) throws PkiException {
		byte[] U = data;
		byte[] outData = null;
		for (int i = 0; i < count; i++) {
			U = hmacObj.hmac(hashAlgo, key, U, 0, U.length);
			if (i == 0)
				outData = U;
			else
				xor(outData, U);
		}
		return outData;
	}

	// target = target ^ source
	private void xor(byte[] target, byte[] source) {
		// Both arrays come from the same HMAC, so they have one length.
		for (int i = 0; i < target.length; i++) {
			target[i] ^= source[i];
		}
	}

	/**
	 * Returns the hash OID that SoftwareHmac needs for each listed HMAC PRF OID, or null; its
	 * entries must stay in step with getHmacLength.
	 */
	private String getHashAlgoFromHmac(String hmacAlgo) {
		if (hmacAlgo.equals("1.2.840.113549.2.7")) // hmacWITHSha1
			return "1.3.14.3.2.26";
		else if (hmacAlgo.equals("1.2.840.113549.2.8")) // hmacWithSha224
			return "2.16.840.1.101.3.4.2.4";
		else if (hmacAlgo.equals("1.2.840.113549.2.9")) // hmacWithSha256
			return "2.16.840.1.101.3.4.2.1";
		else if (hmacAlgo.equals("1.2.840.113549.2.10")) // hmacWithSha384
			return "2.16.840.1.101.3.4.2.2";
		else if (hmacAlgo.equals("1.2.840.113549.2.11")) // hmacWithSha512
			return "2.16.840.1.101.3.4.2.3";
		else if (hmacAlgo.equals("1.2.840.113549.2.12")) // hmacWithSha512_224
			return "2.16.840.1.101.3.4.2.5";
		else if (hmacAlgo.equals("1.2.840.113549.2.13")) // hmacWithSha512_256
			return "2.16.840.1.101.3.4.2.6";
		else if (hmacAlgo.equals("2.16.840.1.101.3.4.2.13")) // hmac-SHA3-224
			return "2.16.840.1.101.3.4.2.7";
		else if (hmacAlgo.equals("2.16.840.1.101.3.4.2.14")) // hmac-SHA3-256
			return "2.16.840.1.101.3.4.2.8";
		else if (hmacAlgo.equals("2.16.840.1.101.3.4.2.15")) // hmac-SHA3-384
			return "2.16.840.1.101.3.4.2.9";
		else if (hmacAlgo.equals("2.16.840.1.101.3.4.2.16")) // hmac-SHA3-512
			return "2.16.840.1.101.3.4.2.10";
		else
			return null;
	}

	/**
	 * Output length in bytes of each listed HMAC PRF, which is the digest size of its hash; -1
	 * when the OID is not listed.
	 */
	private int getHmacLength(String hmacAlgo) {
		if (hmacAlgo.equals("1.2.840.113549.2.7")) // hmacWITHSha1
			return 20;
		else if (hmacAlgo.equals("1.2.840.113549.2.8")) // hmacWithSha224
			return 28;
		else if (hmacAlgo.equals("1.2.840.113549.2.9")) // hmacWithSha256
			return 32;
		else if (hmacAlgo.equals("1.2.840.113549.2.10")) // hmacWithSha384
			return 48;
		else if (hmacAlgo.equals("1.2.840.113549.2.11")) // hmacWithSha512
			return 64;
		else if (hmacAlgo.equals("1.2.840.113549.2.12")) // hmacWithSha512_224
			return 28;
		else if (hmacAlgo.equals("1.2.840.113549.2.13")) // hmacWithSha512_256
			return 32;
		else if (hmacAlgo.equals("2.16.840.1.101.3.4.2.13")) // hmac-SHA3-224
			return 28;
		else if (hmacAlgo.equals("2.16.840.1.101.3.4.2.14")) // hmac-SHA3-256
			return 32;
		else if (hmacAlgo.equals("2.16.840.1.101.3.4.2.15")) // hmac-SHA3-384
			return 48;
		else if (hmacAlgo.equals("2.16.840.1.101.3.4.2.16")) // hmac-SHA3-512
			return 64;
		else
			return -1;
	}
}
