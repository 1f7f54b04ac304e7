/*
 * Holds an extension value that is a single object identifier, decoded from extension bytes or
 * built from its string form. getString turns it back into a string, and getASN1Object returns the
 * held ObjectIdentifier for encoding. Its type is the shared ObjectIdentifierType instance.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;

public final class ObjectIdentifierExtension extends ExtensionObject {

	private ObjectIdentifier oid;

	private ObjectIdentifierExtension(byte[] extValue)
			throws PkiException {
		this.oid = (ObjectIdentifier) ASN1Object.decode(extValue, ObjectIdentifierType.getInstance());
	}

	public static ObjectIdentifierExtension decode(byte[] extValue)
			throws PkiException {
		return new ObjectIdentifierExtension(extValue);
	}

	public ObjectIdentifierExtension(String oid) throws PkiException {
		this.oid = new ObjectIdentifier(oid);
	}

	public String getString() throws PkiException {
		return this.oid.getString();
	}
	
	public ASN1Object getASN1Object() throws PkiException {
		return this.oid;
	}
	
	public static ObjectIdentifierType getASN1Type() {
		return ObjectIdentifierType.getInstance();
	}

}
