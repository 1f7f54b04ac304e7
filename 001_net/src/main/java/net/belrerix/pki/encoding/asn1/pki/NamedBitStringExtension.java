package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.BitStringType;

/**
 * 一般BitString类型的扩展，
 * 如果需要指定某一位置位，可使用isSet的值进行判断
 */
public final class NamedBitStringExtension extends ExtensionObject{

	/**
	 * 解码
	 * @param extValue 扩展项值中的二进制数据
	 * @return NamedBitStringExtension对象
	 * @throws PkiException 异常
	 */
	public static NamedBitStringExtension decode(byte[] extValue) throws PkiException{
		return new NamedBitStringExtension(extValue);
	}
	
	private BitString bitString;
	
	private NamedBitStringExtension(byte[] extValue) throws PkiException{
		// The extension value must be a bare BIT STRING; any other encoding makes decode throw
		// PkiException.
		bitString = (BitString)ASN1Object.decode(extValue,BitStringType.getInstance());
	}
	/**
	 * 构造函数，创建自定义NamedBitStringExtension对象
	 * @param bits 各位的值，为true的位被置位
	 * @throws PkiException 异常
	 */
	public NamedBitStringExtension(boolean[] bits) throws PkiException{
		bitString = new BitString(bits);
	}
	
	/**
	 * 判断某一位是否置位
	 * @param bit 需要判断的位号
	 * @return boolean如果置位，返回true；否则返回false
	 */
	public boolean isSet(int bit){
		// Bit numbering and the result for bits past the end come from BitString.isSet.
		return bitString.isSet(bit);
	}

    @Override
	public ASN1Object getASN1Object() throws PkiException {
		return bitString;
	}
	
	/**
     * 返回ASN.1类型
     * @return ASN.1类型
     */
    public static BitStringType getASN1Type(){
    	return BitStringType.getInstance();
    }

}
