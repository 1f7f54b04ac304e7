/*
 * Computes an HMAC the RFC 2104 way on top of a Hashable. The key is first brought to the hash's
 * block length. The data is hashed behind the key XORed with 0x36, and that digest is hashed again
 * behind the key XORed with 0x5c. Block lengths come from a fixed table keyed by OID string.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * 软件HMAC,RFC 2104 HMAC计算
 * 
 */
public final class SoftwareHmac implements IHmac {
	private Hashable hasher;
	/**
	 * 构造，使用JCEHasher
	 */
	public SoftwareHmac()
	{
		hasher = new JCEHasher();
	}
	/**
	 * 构造，使用hasher所指定的算法
	 * @param hasher 杂凑算法引擎，用于杂凑计算
	 */
	public SoftwareHmac(Hashable hasher)
	{
		this.hasher = hasher;
	}
	
	/**
	 * 计算HMAC
	 * @param hashAlgo 杂凑的OID
	 * @param key 密钥
	 * @param data 数据
	 * @param offset 偏移
	 * @param length 长度
	 * @return HMAC
	 * @throws PkiException 错误
	 */
	@Override
	public byte[] hmac(String hashAlgo, byte[] key,  byte[] data,int offset,int length)throws PkiException {
		int blockLen = getBlockLength(hashAlgo);
		if (blockLen==-1)
			throw new PkiException("bad hashAlgo:" + hashAlgo);
		AlgorithmIdentifier algo = AlgorithmIdentifier.CreateAlgorithmIdentifier(hashAlgo);
		
		// Keys up to the block length are copied and zero-padded, while longer keys are hashed
		// first. With a 64-byte block, a 20-byte key gives 20 key bytes plus 44 zeros, and a
		// 100-byte key gives its digest followed by zeros.
		int i=0;
		byte[] trueKey = new byte[blockLen];
		if (key.length<=blockLen){
			for (i=0;i<key.length;i++)
				trueKey[i] = key[i];
		}
		else {
			byte[] hashValue = hasher.hash(algo,key,0,key.length);
			if (hashValue.length>blockLen)// bad hash
				throw new PkiException("hash length> block length");
			for (i=0;i<hashValue.length;i++)
				trueKey[i] = hashValue[i];
		}
		byte[] ipad = new byte[blockLen];
		for (i=0;i<blockLen;i++)
			ipad[i] = 0x36;
		
		byte[] opad = new byte[blockLen];
		for (i=0;i<blockLen;i++)
			opad[i] = 0x5c;
		
		// The inner input is blockLen masked key bytes followed by the length data bytes taken
		// from offset.
		byte[] text =  new byte[blockLen + length];
		for (i=0;i<blockLen;i++)
			text[i] = (byte)(trueKey[i]^ipad[i]);
		for (i=0;i<length;i++)
			text[i+blockLen] = data[offset+i];
		byte[] hashValue = hasher.hash(algo,text,0,text.length);
		
		// The outer input is the opad-masked key followed by the inner digest, and its hash is the
		// returned HMAC.
		text =  new byte[blockLen + hashValue.length];
		for (i=0;i<blockLen;i++)
			text[i] = (byte)(trueKey[i]^opad[i]);
		for (i=0;i< hashValue.length;i++)
			text[i+blockLen] = hashValue[i];
		
		return hasher.hash(algo,text,0,text.length);	
	}
	/**
	 * 得到实现hash的block长度
	 * @param hashAlgo hash OID
	 * @return block长度,不支持的算法返回-1
	 */
	private int getBlockLength(String hashAlgo)
	{
		if (hashAlgo.equals("1.2.840.113549.2.5"))
			return 64;
		if (hashAlgo.equals("1.3.14.3.2.26"))
			return 64;
		if (hashAlgo.equals("2.16.840.1.101.3.4.2.4"))
			return 64;
		if (hashAlgo.equals("2.16.840.1.101.3.4.2.1"))
			return 64;
		if (hashAlgo.equals("2.16.840.1.101.3.4.2.2"))
			return 128;
		if (hashAlgo.equals("2.16.840.1.101.3.4.2.3"))
			return 128;
		if (hashAlgo.equals("2.16.840.1.101.3.4.2.5"))
			return 128;
		if (hashAlgo.equals("2.16.840.1.101.3.4.2.6"))
			return 128;
		if (hashAlgo.equals("2.16.840.1.101.3.4.2.7"))
			return 144;
		if (hashAlgo.equals("2.16.840.1.101.3.4.2.8"))
			return 136;
		if (hashAlgo.equals("2.16.840.1.101.3.4.2.9"))
			return 104;
		if (hashAlgo.equals("2.16.840.1.101.3.4.2.10"))
			return 72;
		if (hashAlgo.equals("1.2.156.10197.1.401"))
			return 64;
		// An OID not listed gets -1, which hmac turns into an exception before any hashing.
		return -1;
	}
}
