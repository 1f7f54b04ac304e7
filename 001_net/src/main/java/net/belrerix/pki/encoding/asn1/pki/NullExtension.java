/*
 * Stands for an extension whose value is ASN.1 NULL and holds no state. decode only checks that
 * the bytes parse as NULL. Both decode and the public constructor then report the shared Null
 * instance from getASN1Object.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.NullType;

public final class NullExtension extends ExtensionObject {

	private NullExtension(byte[] extValue)
			throws PkiException {
		ASN1Object.decode(extValue, NullType.getInstance());//验证格式
	}

	public static NullExtension decode(byte[] extValue)
			throws PkiException {
		return new NullExtension(extValue);
	}

	public NullExtension() {
		//NOP
	}
	
	public ASN1Object getASN1Object() throws PkiException {
		return Null.getInstance();
	}
	
	public static NullType getASN1Type() {
		return NullType.getInstance();
	}

}
