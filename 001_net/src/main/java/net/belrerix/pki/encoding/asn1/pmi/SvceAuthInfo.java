/*
 * Holds a service name, an identity name and optional authentication bytes, together with the
 * Sequence that encodes them. At this level the members carry no tag of their own and are kept by
 * position: service first, ident second, and authInfo third when present. Building from a Sequence
 * checks the registered type and reads the same positions back.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;

public class SvceAuthInfo {
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("SvceAuthInfo");
	private GeneralName service;
	private GeneralName ident;
	private OctetString authInfo;
	private Sequence value;

	public SvceAuthInfo(GeneralName service, GeneralName ident, byte[] authInfo)
			throws PkiException {
		// Both names are required; authInfo may be null, and then the third member is left out.
		if (service == null)
			throw new PkiException("service is NULL");
		if (ident == null)
			throw new PkiException("ident is NULL");
		this.service = service;
		this.ident = ident;

		this.value = new Sequence(type);
		this.value.add(service.getASN1Object());
		this.value.add(ident.getASN1Object());
		if (null != authInfo) {
			this.authInfo = new OctetString(authInfo);
			this.value.add(this.authInfo);
		}
	}

	public SvceAuthInfo(Sequence value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not SvceAuthInfo");

		this.value = value;
		// Each name sits in the sequence as a TaggedValue, which GeneralName wraps directly.
		service = new GeneralName((TaggedValue) value.get(0));
		ident = new GeneralName((TaggedValue) value.get(1));
		// Two elements mean there is no authInfo; a third element is cast to OctetString.
		if (value.size() == 2)
			authInfo = null;
		else
			authInfo = (OctetString) value.get(2);
	}

	public static SvceAuthInfo decode(byte[] data) throws PkiException {
		ASN1Object obj = ASN1Object.decode(data, type);
		if (!type.match(obj))
			throw new PkiException("not SvceAuthInfo");
		return new SvceAuthInfo((Sequence) obj);
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public GeneralName getService() {
		return this.service;
	}

	public GeneralName getIdent() {
		return this.ident;
	}

	/**
	 * Returns null when authInfo is absent; otherwise returns the octet string's bytes.
	 */
	public byte[] getAuthInfo() {
		if (authInfo == null)
			return null;
		return authInfo.getValue();
	}
}
