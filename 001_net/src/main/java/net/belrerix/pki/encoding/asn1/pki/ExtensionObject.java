/*
 * Base for extension values: subclasses supply their ASN.1 object, and encode turns that object
 * into bytes.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;

/**
 * ExtensionObjet类为具体扩展项的父类
 * 
 */
public abstract class ExtensionObject {	

	/**
	 * 返回ASN.1对象
	 * 
	 * @return ASN1Object
	 */ 
	public abstract ASN1Object getASN1Object() throws PkiException;

	/**
	 * 返回编码数据
	 * 
	 * @return 编码数据
	 */
	public byte[] encode() throws PkiException {
		// Calls the subclass hook on each call; any PkiException it raises passes straight to the
		// caller.
		return getASN1Object().encode();
	}
}
