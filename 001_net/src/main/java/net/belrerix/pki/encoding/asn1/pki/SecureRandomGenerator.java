package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Source of random bytes, used here for symmetric key material.
 */
public interface SecureRandomGenerator
{
	/**
	 * 生成指定长度的随机数
	 * 
	 * @param length
	 *            随机数长度
	 * 
	 * @return 随机数
	 * @throws PkiException
	 */
	public byte[] generate( int length ) throws PkiException;

}
