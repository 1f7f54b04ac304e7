/*
 * Represents an RSA public key as a modulus n and exponent e, and performs the public-key side of
 * PKCS#1. It converts the key to and from DER, both as a bare RSAPublicKey sequence and wrapped in
 * an X.509 SubjectPublicKeyInfo. The encrypt methods build a padded block EM of k = ceil(bits/8)
 * bytes and pass it to rsaep, which computes EM^e mod n. The verify methods run rsavp1 on the
 * signature, rebuild or parse the encoded block, and set a hasError flag rather than returning at
 * the first mismatch. Most failures yield null or false instead of throwing.
 */
package net.belrerix.pki.algorithm.rsa;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public class RSAPublicKey {
	/**
	 * The key size comes from this field: getBits and every k or emLen in this class are derived
	 * from its bit length.
	 */
	private BigInteger modulus;
	private BigInteger publicExponent;

	/**
	 * Neither value is checked here, unlike in Parse, which rejects a modulus or exponent that is
	 * zero or negative.
	 */
	public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}

	/**
	 * Decodes DER bytes against the registered "RSAPublicKey" sequence type, reading element 0 as
	 * n and element 1 as e. It returns null on a decode error, on a null decode result, or on a
	 * non-positive value.
	 */
	public static RSAPublicKey Parse(byte[] data) {
		try {
			ASN1Object asnObj = ASN1Object.decode(data, (SequenceType) ASN1TypeManager.getInstance().get("RSAPublicKey"));
			if (asnObj == null) {
				return null;
			}
			Sequence seq = (Sequence) asnObj;
			BigInteger modulus = ((net.belrerix.pki.encoding.asn1.Integer) seq
					.get(0)).getValue();
			BigInteger publicExponent = ((net.belrerix.pki.encoding.asn1.Integer) seq
					.get(1)).getValue();
			if (modulus.signum() <= 0) {
				return null;
			}
			if (publicExponent.signum() <= 0) {
				return null;
			}
			return new RSAPublicKey(modulus, publicExponent);
		} catch (ASN1Exception e) {
			return null;
		}
	}

	/**
	 * 获得模数n
	 * 
	 * @return
	 */
	public BigInteger getModulus() {
		return modulus;
	}

	/**
	 * 获得公钥指数e
	 * 
	 * @return
	 */
	public BigInteger getPublicExponent() {
		return publicExponent;
	}

	/**
	 * 获得公钥模长
	 * 
	 * @return
	 */
	public int getBits() {
		// For a 2048-bit modulus this returns 2048, so k = (2048+7)/8 = 256 bytes.
		return (int) modulus.bitLength();
	}

	/**
	 * 辅助函数:按PKCS#1规定将一个大数转换成以256为基的字节序列
	 * 
	 * @param bits
	 *            以bit为单位
	 * @param n
	 * @param data
	 * @param offset
	 */
	public static void unsignedBigIntegerEncode(int bits, BigInteger n,
			byte[] data, int offset) {
		// The result is rounded up to whole bytes, so bits=2047 still gives len=256.
		int len = (bits + 7) / 8;
		byte[] buf = n.toByteArray();
		// BigInteger.toByteArray is signed and can be one byte longer than len because of a
		// leading 0x00 sign byte. For n with its top bit set and len=256 it is 257 bytes, so the
		// else branch keeps only the last 256.
		if (buf.length <= len) {
			for (int i = 0; i < len - buf.length; i++) {
				data[offset + i] = 0;
			}
			System.arraycopy(buf, 0, data, offset + len - buf.length,
					buf.length);
		} else {
			System.arraycopy(buf, buf.length - len, data, offset, len);
		}
	}

	/**
	 * 辅助函数:按PKCS#1规定将一个大数转换成以256为基的字节序列
	 * 
	 * @param bits
	 *            以比特为单位
	 * @param n
	 * @return
	 */
	public static byte[] unsignedBigIntegerEncode(int bits, BigInteger n) {
		// Uses the same left-pad or trim rule as the overload above, but writes into a new array
		// of exactly (bits+7)/8 bytes.
		int len = (bits + 7) / 8;
		byte[] data = new byte[len];
		byte[] buf = n.toByteArray();
		if (buf.length <= len) {
			for (int i = 0; i < len - buf.length; i++) {
				data[i] = 0;
			}
			System.arraycopy(buf, 0, data, len - buf.length, buf.length);
		} else {
			System.arraycopy(buf, buf.length - len, data, 0, len);
		}
		return data;
	}

	/**
	 * PKCS#1定义的RSA加密基础运算
	 * 
	 * @param m
	 *            加密数,大端法字节序列表示,范围为[0,n-1]
	 * @return
	 */
	public byte[] rsaep(byte[] m) {
		// The signum of 1 makes the bytes read as unsigned big-endian. Input equal to or above n
		// yields null rather than a reduced value.
		BigInteger mBn = new BigInteger(1, m);
		if (mBn.compareTo(modulus) >= 0) {
			return null;
		}
		BigInteger c = mBn.modPow(publicExponent, modulus);
		// The ciphertext is padded to k bytes, so its length never depends on leading zero bits of
		// c.
		return unsignedBigIntegerEncode(getBits(), c);
	}

	/**
	 * PKCS#1定义的RSA解密验证运算
	 * 
	 * @param s
	 *            解密数,大端法字节序列表示,范围为[0,n-1]
	 * @return
	 */
	public BigInteger rsavp1(byte[] s) {
		// Returns the raw representative rather than bytes, so each verifier encodes it at its own
		// width: getBits() for PKCS1-v1_5, getBits()-1 for PSS.
		BigInteger mBn = new BigInteger(1, s);
		if (mBn.compareTo(modulus) >= 0) {
			return null;
		}
		return mBn.modPow(publicExponent, modulus);
	}

	/**
	 * PKCS#1定义的RSAES-PKCS1-v1_5加密算法
	 * 
	 * @param m
	 *            消息原文,任意长度的字节数组,但长度必须不超过公钥模长字节数-11,
	 *            PKCS#1规定的数据结构为 EM = 0x00+0x02+PS+0x00+M,
	 *            其中PS长度至少为8字节,
	 *            故长度为m的原文的最小RSA公开密钥模长为(m+3+8)*8
	 * @param randObject
	 *            密文随机数生成接口对象
	 * @return 加密数,密文
	 */
	public byte[] rsaes_pkcs1_v1_5_encrypt(byte[] m,
			SecureRandomGenerator randObject) {
		int k = (getBits() + 7) / 8;
		// For k=256 the longest message is 245 bytes, leaving at least 8 bytes of PS after the 3
		// fixed bytes.
		if (m.length > k - 11) {
			return null;
		}
		byte[] EM = new byte[k];
		EM[0] = 0x00;
		EM[1] = 0x02;
		byte[] PS = null;
		if (randObject == null) {
			randObject = JCESecureRandomGenerator.getInstance();
		}
		try {
			// PS fills everything not taken by M and the three bytes 00, 02 and 00. With k=256 and
			// a 100-byte message it is 153 bytes.
			PS = randObject.generate(k - m.length - 3);
			// PS中不允许出现0,将0替换为非零值
			for (int i = 0; i < PS.length; i++) {
				if (PS[i] == 0) {
					PS[i] = (byte) 'w';
				}
			}
		} catch (PkiException e) {
			return null;
		}
		for (int i = 0; i < PS.length; i++) {
			EM[2 + i] = PS[i];
		}
		// The single zero after PS marks where M starts, which is why PS itself must have no zero
		// bytes.
		EM[2 + PS.length] = 0x00;
		for (int i = 0; i < m.length; i++) {
			EM[i + 3 + PS.length] = m[i];
		}
		return rsaep(EM);
	}

	/**
	 * PKCS#1定义的RSAES-PKCS1-v1_5加密算法,将自动调用系统默认的密码学随机数生成对象
	 * 
	 * @param m
	 *            消息原文,任意长度的字节数组,但长度必须不超过公钥模长字节数-11
	 * @return 加密数,密文
	 */
	public byte[] rsaes_pkcs1_v1_5_encrypt(byte[] m) {
		return rsaes_pkcs1_v1_5_encrypt(m, null);
	}

	/**
	 * PKCS#1 v2.1定义的RSAES-OAEP加密算法
	 * 
	 * @param M
	 *            消息原文,任意长度的字节数组
	 * @param L
	 *            字节数组,可为null,用来区分不同的应用消息,当L设置为空时,L被设置为空字串
	 * @param hashOject
	 *            杂凑接口算法对象
	 * @param mgfObject
	 *            掩码生成接口算法对象
	 * @param randObject
	 *            密文掩码随机数生成接口对象
	 * @return 加密数,密文
	 */
	public byte[] rsaes_oaep_encrypt(byte[] M, byte[] L, Hash hashOject,
			IMGF mgfObject, SecureRandomGenerator randObject) {
		int hLen = hashOject.getHashLength();
		int k = (getBits() + 7) / 8;
		// With k=256 and a 32-byte hash the message can be at most 256-64-2 = 190 bytes.
		if (M.length > k - 2 * hLen - 2) {
			return null;
		}
		if (L == null) {
			L = new byte[0];
		}
		hashOject.reset();
		hashOject.update(L, 0, L.length);
		byte[] lHash = hashOject.doFinal();
		// DB = lHash || zero run || 0x01 || M, of length k-hLen-1. With k=256, hLen=32 and a
		// 10-byte M, DB is 223 bytes: the zeros sit at 32..211, 0x01 at 212, and M at 213..222.
		byte[] DB = new byte[k - hLen - 1];
		for (int i = 0; i < lHash.length; i++) {
			DB[i] = lHash[i];
		}
		for (int i = 0; i < k - M.length - 2 * hLen - 2; i++) {
			DB[i + hLen] = 0;
		}
		DB[k - M.length - hLen - 2] = 1;
		for (int i = 0; i < M.length; i++) {
			DB[i + DB.length - M.length] = M[i];
		}
		byte[] seed = null;
		if (randObject == null) {
			randObject = JCESecureRandomGenerator.getInstance();
		}
		try {
			// The seed is hLen random bytes. A generator failure ends the call with null.
			seed = randObject.generate(hLen);
		} catch (PkiException e) {
			return null;
		}
		// DB is masked with MGF(seed), then the seed with MGF(maskedDB). That order lets the
		// holder of the private key undo the masking in reverse.
		byte[] dbMask = mgfObject.mgf(seed, k - hLen - 1);
		if (dbMask == null) {
			return null;
		}
		byte[] maskedDB = new byte[k - hLen - 1];
		for (int i = 0; i < maskedDB.length; i++) {
			maskedDB[i] = (byte) (DB[i] ^ dbMask[i]);
		}
		byte[] seedMask = mgfObject.mgf(maskedDB, hLen);
		if (seedMask == null) {
			return null;
		}
		byte[] EM = new byte[k];
		// EM = 0x00 || maskedSeed (hLen bytes) || maskedDB (k-hLen-1 bytes), exactly k bytes.
		EM[0] = 0;
		for (int i = 0; i < seedMask.length; i++) {
			EM[1 + i] = (byte) (seed[i] ^ seedMask[i]);
		}
		for (int i = 0; i < maskedDB.length; i++) {
			EM[1 + hLen + i] = maskedDB[i];
		}
		return rsaep(EM);
	}

	/**
	 * PKCS#1 v2.1定义的RSAES-OAEP,使用默认的MGF1掩码生成函数
	 * 
	 * @param M
	 *            消息原文,任意长度的字节数组
	 * @param L
	 *            字节数组,可为null,用来区分不同的应用消息,当L设置为空时,L被设置为空字串
	 * @param hashOject
	 *            杂凑接口算法对象
	 * @param randObject
	 *            密文掩码随机数生成接口对象
	 * @return 加密数,密文
	 */
	public byte[] rsaes_oaep_encrypt(byte[] M, byte[] L, Hash hashOject,
			SecureRandomGenerator randObject) {
		return rsaes_oaep_encrypt(M, L, hashOject, new MGF1(hashOject),
				randObject);
	}

	/**
	 * PKCS#1 v2.1定义的RSAES-OAEP,使用默认的MGF1掩码生成函数,将自动调用系统默认的密码学随机数生成对象
	 * 
	 * @param M
	 *            消息原文,任意长度的字节数组
	 * @param L
	 *            字节数组,可为null,用来区分不同的应用消息,当L设置为空时,L被设置为空字串
	 * @param hashOject
	 *            杂凑接口算法对象
	 * @return 加密数,密文
	 */
	public byte[] rsaes_oaep_encrypt(byte[] M, byte[] L, Hash hashOject) {
		return rsaes_oaep_encrypt(M, L, hashOject, new MGF1(hashOject), null);
	}

	/**
	 * PKCS#1 v2.1定义的RSAES-OAEP,使用默认的MGF1掩码生成函数,零长度应用消息,即不对应用信息进行区分
	 * 
	 * @param M
	 *            消息原文,任意长度的字节数组
	 * @param hashOject
	 *            杂凑接口算法对象
	 * @param randObject
	 *            密文掩码随机数生成接口对象
	 * @return 加密数,密文
	 */
	public byte[] rsaes_oaep_encrypt(byte[] M, Hash hashOject,
			SecureRandomGenerator randObject) {
		// Passing an empty label gives the same lHash as passing null to the full method.
		return rsaes_oaep_encrypt(M, new byte[0], hashOject, new MGF1(
				hashOject), randObject);
	}

	/**
	 * PKCS#1 v2.1定义的RSAES-OAEP,使用默认的MGF1掩码函数,零长度应用消息,
	 * 即不对应用信息进行区分,将自动调用系统默认的密码学随机数生成对象
	 * 
	 * @param M
	 *            消息原文,任意长度的字节数组
	 * @param hashOject
	 *            杂凑接口算法对象
	 * @return 加密数,密文
	 */
	public byte[] rsaes_oaep_encrypt(byte[] M, Hash hashOject) {
		return rsaes_oaep_encrypt(M, new byte[0], hashOject, new MGF1(
				hashOject), null);
	}

	/**
	 * PKCS#1 v2.1定义的RSASSA-PSS签名验证算法
	 * @param mHash 消息原文杂凑
	 * @param Siganture 签名数,签名
	 * @param sLen 盐长(杂凑盐)
	 * @param hashObject 签名用杂凑算法
	 * @param mgfObject 签名掩码用杂凑算法
	 * @return
	 */
	public boolean rsassa_pss_verify(byte[] mHash, byte[] Siganture, int sLen,
			Hash hashObject, IMGF mgfObject) {
		int k = (getBits() + 7) / 8;
		// The signature must be exactly k bytes. A shorter one is rejected even if its numeric
		// value is valid.
		if (Siganture.length != k) {
			return false;
		}
		BigInteger m = rsavp1(Siganture);
		if (m == null) {
			return false;
		}
		// With 2048 bits, emBits=2047 and emLen=256, so bits=1: one leading bit of EM[0] must be
		// zero.
		int emBits = getBits() - 1;
		byte[] EM = unsignedBigIntegerEncode(emBits, m);
		int emLen = (emBits + 7) / 8;
		int bits = 8 * emLen - emBits;
		boolean hasError = false; // 过程中出现错误统一返回假,不提供错误号以防泄露攻击信息
		// Each branch checks that the top 'bits' bits of EM[0] are clear. For bits=3 the mask is
		// 0xE0.
		if (bits == 1) {
			if ((EM[0] & 0x80) != 0) {
				hasError = true;
			}
		} else if (bits == 2) {
			if ((EM[0] & 0xC0) != 0) {
				hasError = true;
			}
		} else if (bits == 3) {
			if ((EM[0] & 0xE0) != 0) {
				hasError = true;
			}
		} else if (bits == 4) {
			if ((EM[0] & 0xF0) != 0) {
				hasError = true;
			}
		} else if (bits == 5) {
			if ((EM[0] & 0xF8) != 0) {
				hasError = true;
			}
		} else if (bits == 6) {
			if ((EM[0] & 0xFC) != 0) {
				hasError = true;
			}
		} else if (bits == 7) {
			if ((EM[0] & 0xFE) != 0) {
				hasError = true;
			}
		} else if (bits == 8) {
			if ((EM[0] & 0xFF) != 0) {
				hasError = true;
			}
		}
		int hLen = hashObject.getHashLength();
		if (hLen != mHash.length) {
			hasError = true;
			mHash = new byte[hLen];
		} // 不中断校验流程,修改mHash使得后续计算继续进行
		// This check depends only on lengths and sLen, not on the signature, so it can return at
		// once.
		if (emLen < hLen + sLen + 2) {
			return false;
		}
		if (EM[EM.length - 1] != (byte) 0xBC) {
			hasError = true;
		}
		// EM = maskedDB || H || 0xBC. For emLen=256 and hLen=32, maskedDB is bytes 0..222 and H is
		// bytes 223..254.
		byte[] maskedDB = new byte[emLen - hLen - 1];
		for (int i = 0; i < maskedDB.length; i++) {
			maskedDB[i] = EM[i];
		}
		byte[] H = new byte[hLen];
		for (int i = 0; i < H.length; i++) {
			H[i] = EM[i + maskedDB.length];
		}
		byte[] dbMask = mgfObject.mgf(H, emLen - hLen - 1);
		if (dbMask == null) {
			hasError = true;
			dbMask = new byte[emLen - hLen - 1];
		} // 不中断校验流程,修改dbMask使得后续计算继续进行
		byte[] DB = new byte[emLen - hLen - 1];
		for (int i = 0; i < DB.length; i++) {
			DB[i] = (byte) (dbMask[i] ^ maskedDB[i]);
		}
		// Clears the same leftmost bits in DB[0] that were required to be zero in EM. With bits=1
		// the mask is 0x7F.
		int value = (1 << (8 - bits)) - 1;
		DB[0] &= value;
		// DB must be zeros, then 0x01, then the salt. With emLen=256, hLen=32 and sLen=32, zeros
		// occupy 0..189, 0x01 is at 190, and the salt is the last 32 bytes.
		for (int i = 0; i < emLen - hLen - sLen - 2; i++) {
			if (DB[i] != 0) {
				hasError = true;
			}
		}
		if (DB[emLen - hLen - sLen - 2] != 1) {
			hasError = true;
		}
		// H2 is the hash of M' = eight zero bytes || mHash || salt. The signature is valid only if
		// H2 equals the H recovered from EM.
		byte[] zero = new byte[8];
		for (int i = 0; i < 8; i++) {
			zero[i] = 0;
		}
		hashObject.reset();
		hashObject.update(zero, 0, zero.length);
		hashObject.update(mHash, 0, mHash.length);
		hashObject.update(DB, DB.length - sLen, sLen);
		byte[] H2 = hashObject.doFinal();
		// Every byte is compared with no early exit, so the mismatch position does not change the
		// work done.
		for (int i = 0; i < H.length; i++) {
			if (H[i] != H2[i]) {
				hasError = true;
			}
		}
		return !hasError;
	}

	/**
	 * PKCS#1 v2.1定义的RSASSA-PSS签名验证算法,掩码使用默认的MGF1算法
	 * @param mHash 消息原文杂凑
	 * @param Siganture 签名数,签名
	 * @param sLen 盐长(杂凑盐)
	 * @param hashObject 签名用杂凑算法
	 * @return
	 */
	public boolean rsassa_pss_verify(byte[] mHash, byte[] Siganture, int sLen,
			Hash hashObject) {
		return rsassa_pss_verify(mHash, Siganture, sLen, hashObject, new MGF1(hashObject));
	}

	/**
	 * RSASSA-PKCS1-v1_5签名验证算法,mHash是符合PKCS#1要求的中间消息(DigestInfo格式)
	 * @param mHash
	 * @param Siganture
	 * @return
	 */
	public boolean rsassa_pkcs1_v1_5_verify(byte[] mHash, byte[] Siganture) {
		int k = (getBits() + 7) / 8;
		if (Siganture.length != k) {
			return false;
		}
		// hLen here is the length of the whole DigestInfo passed in, not just the raw hash.
		int hLen = mHash.length;
		if (k < hLen + 11) {
			return false;
		}
		BigInteger m = rsavp1(Siganture);
		if (m == null) {
			return false;
		}
		// The decoded signature is laid out as k bytes so it can be compared position by position
		// with the expected block.
		byte[] EM1 = unsignedBigIntegerEncode(getBits(), m);
		boolean hasError = false; // 失败不走 return false路线
		byte[] EM = new byte[k];
		EM[0] = 0x00;
		EM[1] = 0x01;
		// Expected block is 00 01 FF… 00 T. With k=256 and a 51-byte T, the FF bytes fill 2..203,
		// the zero is at 204, and T fills 205..255.
		for (int i = 0; i < k - hLen - 3; i++) {
			EM[2 + i] = (byte) 0xff;
		}
		EM[k - hLen - 1] = 0x00;
		for (int i = 0; i < hLen; i++) {
			EM[EM.length - hLen + i] = mHash[i];
		}
		for (int i = 0; i < k; i++) {
			if (EM1[i] != EM[i]) {
				hasError = true;
			}
		}
		return !hasError;
	}
	
	/**
	 * RSASSA-PKCS1-v1_5签名验证算法,将会自动构建DigestInfo
	 * @param hashAlgo 杂凑算法
	 * @param mHash
	 * @param Siganture
	 * @return
	 */
	public boolean rsassa_pkcs1_v1_5_verify(int hashAlgo, byte []mHash, byte []Siganture) {
		// Wraps the raw hash in a DigestInfo for the given algorithm. If no encoding is produced,
		// verification fails with false.
		byte []tbs = RSAPrivateKey.encodeDigestInfo(hashAlgo, mHash);
		if(tbs == null) {
			return false;
		}
		return rsassa_pkcs1_v1_5_verify(tbs, Siganture);
	}

	/**
	 * DER编码
	 * @return
	 */
	public byte[] encode() {
		// Writes n and then e as ASN.1 integers, the same order Parse reads them.
		try {
			Sequence seq = new Sequence((SequenceType) ASN1TypeManager.getInstance().get("RSAPublicKey"));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(modulus));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(publicExponent));
			return seq.encode();
		} catch (ASN1Exception e) {
			return null;
		}
	}

	/**
	 * 获得X.509规定的公钥格式的DER编码数据
	 * 
	 * @return
	 */
	public byte[] getSubjectPublicKeyInfoEncode() {
		try {
			byte[] publicKey = encode();
			if (publicKey == null) {
				return null;
			}
			// The bare RSAPublicKey encoding becomes the bit-string payload, next to the RSA
			// algorithm identifier.
			Sequence seq = new Sequence((SequenceType) ASN1TypeManager.getInstance().get("SubjectPublicKeyInfo"));
			seq.add(AlgorithmIdentifier.CreateRSAPublicKeyAlgorithmIdentifier()
					.getASN1Object());
			seq.add(new BitString(0, publicKey));
			return seq.encode();
		} catch (PkiException e) {
			return null;
		}
	}
}
