/*
 * Computes message digests through a native Hash, created from a numeric algorithm code, from a
 * text identifier or by a given device. Data is fed in with update and the digest is taken with
 * doFinal; free releases the native object. getHashAlgoFormString translates text identifiers into
 * the numeric codes.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IHash;

/**
 * 提供计算摘要的功能
 */
public class BelrerixHash implements Freeable, IHash {

	/**
	 * Held by this wrapper; getHashObject exposes it, but free() still releases it.
	 */
	private Hash hash = null;

	/**
	 * @param algo
	 *            摘要算法
	 */
	public BelrerixHash(int algo) throws PkiException {
		hash = new Hash(algo);
	}

	/**
	 * @param algoStr
	 *            摘要算法标识，可以是OID，也可以是标准的文本名字，比如SHA-1，SHA-256等
	 */
	public BelrerixHash(String algoStr) throws PkiException {
		int hashAlgo = getHashAlgoFormString(algoStr);
		if (hashAlgo == -1) {
			throw new PkiException("unknown algo");
		}
		hash = new Hash(hashAlgo);
	}

	/**
	 * OIDs are matched exactly first, then names ignoring case; an OID and its name give the same
	 * code, for example "2.16.840.1.101.3.4.2.1" and "sha-256" both give 16384.
	 */
	private int getHashAlgoFormString(String algoStr) {
		if (algoStr.equals("1.2.840.113549.2.5")) {
			return 4096;
		} else if (algoStr.equals("1.3.14.3.2.26")) {
			return 8192;
		} else if (algoStr.equals("2.16.840.1.101.3.4.2.4")) {
			return 12288;
		} else if (algoStr.equals("2.16.840.1.101.3.4.2.1")) {
			return 16384;
		} else if (algoStr.equals("2.16.840.1.101.3.4.2.2")) {
			return 20480;
		} else if (algoStr.equals("2.16.840.1.101.3.4.2.3")) {
			return 24576;
		} else if (algoStr.equals("2.16.840.1.101.3.4.2.5")) {
			return 32768;
		} else if (algoStr.equals("2.16.840.1.101.3.4.2.6")) {
			return 36864;
		} else if (algoStr.equals("2.16.840.1.101.3.4.2.7")) {
			return 40960;
		} else if (algoStr.equals("2.16.840.1.101.3.4.2.8")) {
			return 45056;
		} else if (algoStr.equals("2.16.840.1.101.3.4.2.9")) {
			return 49152;
		} else if (algoStr.equals("2.16.840.1.101.3.4.2.10")) {
			return 53248;
		} else if (algoStr.equals("1.2.156.10197.1.401")) {
			return 28672;
		}

		// SHA-2 names are accepted with or without the dash, as in "SHA256", while the SHA3 names
		// and "SM3" must be spelled exactly, apart from case.
		String upper = algoStr.toUpperCase();
		if (upper.equals("MD5")) {
			return 4096;
		} else if (upper.equals("SHA-1") || upper.equals("SHA1")) {
			return 8192;
		} else if (upper.equals("SHA-224") || upper.equals("SHA224")) {
			return 12288;
		} else if (upper.equals("SHA-256") || upper.equals("SHA256")) {
			return 16384;
		} else if (upper.equals("SHA-384") || upper.equals("SHA384")) {
			return 20480;
		} else if (upper.equals("SHA-512") || upper.equals("SHA512")) {
			return 24576;
		} else if (upper.equals("SHA-512/224") || upper.equals("SHA512/224")) {
			return 32768;
		} else if (upper.equals("SHA-512/256") || upper.equals("SHA512/256")) {
			return 36864;
		} else if (upper.equals("SHA3-224")) {
			return 40960;
		} else if (upper.equals("SHA3-256")) {
			return 45056;
		} else if (upper.equals("SHA3-384")) {
			return 49152;
		} else if (upper.equals("SHA3-512")) {
			return 53248;
		} else if (upper.equals("SM3")) {
			return 28672;
		}

		// -1 makes the String constructor throw "unknown algo".
		return -1;
	}

	/**
	 * @param device
	 *            密码设备
	 * @param algo
	 *            摘要算法
	 * @throws PkiException
	 */
	public BelrerixHash(Device device, int algo) throws PkiException {
		// Here the native Hash comes from the device's newHash instead of being constructed
		// directly.
		hash = device.newHash(algo);
	}

	/**
	 * 向摘要环境中写入要摘要的数据.
	 * 
	 * @param data
	 *            要摘要的数据
	 * @param offset
	 *            data的偏移位置
	 * @param length
	 *            参与摘要计算部分的长度
	 */
	public void update(byte[] data, int offset, int length) throws PkiException {
		hash.update(data, offset, length);
	}

	/**
	 * 返回摘要结果.
	 * 
	 * @return 摘要结果
	 */
	public byte[] doFinal() throws PkiException {
		return hash.doFinal();
	}

	public void free() {
		hash.free();
	}

	public Hash getHashObject() {
		return hash;
	}
}
