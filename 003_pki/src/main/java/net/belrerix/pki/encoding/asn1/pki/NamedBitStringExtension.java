/*
 * Wraps a DER BIT STRING as an extension value. It is built either by decoding bytes with the BIT
 * STRING type or from a boolean array in which index i sets bit i. Bit queries and the bit count
 * go to the held BitString.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.BitStringType;

/**
 * 命名位字符串扩展(该类是通过BIT STRING类型来实现二进制形式的 0/1 值 的序列扩展) 
 * <br/>
 * 可用于keyUsage等以命名位表示的扩展
 *
 */
public final class NamedBitStringExtension extends ExtensionObject {
	private BitString str;

	private NamedBitStringExtension(byte[] data) throws PkiException {
		this.str = (BitString)ASN1Object.decode(data, BitStringType.getInstance() );
	}

	/**
	 * 从DER数据中解码NamedBitStringExtension
	 * @param data 需要解码的数据
	 * @throws PkiException
	 */
	public static NamedBitStringExtension decode(byte [] data)throws PkiException {
		return new NamedBitStringExtension(data);
	}

	/**
	 * 创建NamedBitStringExtension 
	 * @param b 按照位0，1，2。。。填充
	 * @throws PkiException
	 */
	public NamedBitStringExtension(boolean [] b) throws PkiException{
		str = new BitString(b);
	}
	
	/**
	 * 查询 该位映射地址的值是否为1
	 */
	public boolean isSet(int iBitMapIndex) {
		return str.isSet(iBitMapIndex);
	}
	
	/**
	 * 获取位的个数
	 */
	public int getBitCount(){
		return str.getBitCount();
	}
	
	@Override
	public ASN1Object getASN1Object() throws PkiException {
		// Returns the held BitString itself, so its encoding is the extension's encoding.
		return str;
	}

	public static BitStringType getASN1Type() {
		return BitStringType.getInstance();
	}
}
