/*
 * Represents one entry of an OCSP request: a CertID naming the certificate, optionally followed by
 * per-request Extensions wrapped in a TaggedValue. Instances are built from parts, wrapped around
 * a matching Sequence, or decoded from DER. The getters build new CertID and Extensions wrappers
 * over the stored elements on each call.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extensions;

public final class SingleRequest {
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("OCSPSingleRequest");
	private Sequence seq;
	public SingleRequest(CertID reqCert, Extensions singleRequestExtensions) throws PkiException {
		seq = new Sequence(type);
		seq.add(reqCert.getASN1Object());
		// Null extensions end the sequence after the CertID, and getExtensions relies on that size
		// of one to return null.
		if(singleRequestExtensions != null)
			seq.add(new TaggedValue(
				128, 0, false, singleRequestExtensions.getASN1Object()
			));
	}
	public SingleRequest(Sequence seq) throws PkiException {
		// A sequence that does not match the registered type is rejected with a PkiException.
		if(!type.match(seq))
			throw new PkiException("not OneRequest");
		this.seq = seq;
	}
	public static SingleRequest decode(byte[] der) throws PkiException {
		return new SingleRequest(der);
	}
	private SingleRequest(byte[] der) throws PkiException {
		seq = (Sequence)ASN1Object.decode(der, type);
	}
	public CertID getReqCert() throws PkiException {
		return new CertID((Sequence)seq.get(0));
	}
	public Extensions getExtensions() throws PkiException {
		if(seq.size() != 2)
			return null;
		// The tag is unwrapped first, and its inner SEQUENCE OF is then handed to Extensions.
		return new Extensions((SequenceOf)((TaggedValue)seq.get(1)).getInnerValue());
	}
	public ASN1Object getASN1Object() {
		return seq;
	}
	public static SequenceType getASN1Type() {
		return type;
	}
	
}
