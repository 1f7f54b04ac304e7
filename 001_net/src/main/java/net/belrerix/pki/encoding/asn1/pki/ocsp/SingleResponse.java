/*
 * Represents the status of one certificate in an OCSP response. CertID, CertStatus and thisUpdate
 * sit in fixed positions, followed by an optional nextUpdate and optional singleExtensions, each
 * wrapped in a TaggedValue. The builder appends only the optional parts that are non-null, so a
 * built sequence has three to five elements. Fixed fields are read by index, and optional ones by
 * field name, because their positions shift when nextUpdate is left out.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extensions;

public final class SingleResponse {
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("OCSPSingleResponse");
	private Sequence seq;
	public SingleResponse(CertID certID, CertStatus certStatus, Date thisUpdate,
		Date nextUpdate,Extensions singleExtensions) throws PkiException
	{
		// useLocalTime defaults to false and applies to both thisUpdate and nextUpdate.
		this(certID, certStatus, thisUpdate,false, nextUpdate, singleExtensions);
	}
	public SingleResponse(CertID certID, CertStatus certStatus, Date thisUpdate,boolean useLocalTime,
		Date nextUpdate,Extensions singleExtensions) throws PkiException
	{
		seq = new Sequence(type);
		seq.add(certID.getASN1Object());
		seq.add(certStatus.getASN1Object());
		seq.add(new GeneralizedTime(thisUpdate,useLocalTime));
		// The order of these two appends matters: nextUpdate must come before the extensions. With
		// nextUpdate null, the extensions land at index 3 instead of 4.
		if(nextUpdate != null)
			seq.add(new TaggedValue(128, 0, false, new GeneralizedTime(nextUpdate,useLocalTime))
		);
		if(singleExtensions != null)
			seq.add(new TaggedValue(
				128, 1, false, singleExtensions.getASN1Object()));
	}
	public SingleResponse(Sequence seq) throws PkiException {
		if(!type.match(seq))
			throw new PkiException("not SingleResponse");
		this.seq = seq;
	}
	public static SingleResponse decode(byte[] der) throws PkiException {
		return new SingleResponse(der);
	}
	private SingleResponse(byte[] der) throws PkiException {
		seq = (Sequence)ASN1Object.decode(der, type);
	}
	public CertID getCertID() throws PkiException {
		return new CertID((Sequence)seq.get(0));
	}
	public CertStatus getCertStatus() throws PkiException {
		return new CertStatus((TaggedValue)seq.get(1));
	}
	public Date getThisUpdate() throws PkiException {
		return ((GeneralizedTime)seq.get(2)).getTime();
	}
	public Date getNextUpdate() throws PkiException {
		// A null from the named lookup means nextUpdate was left out, as with a three-element
		// sequence built with nextUpdate null.
		TaggedValue v = (TaggedValue)seq.get("nextUpdate");
		if(v == null)
			return null;
		return ((GeneralizedTime)v.getInnerValue()).getTime();
	}
	public Extensions getExtensions() throws PkiException {
		// Uses the same named lookup as nextUpdate, so absent extensions give null rather than an
		// exception.
		TaggedValue v = (TaggedValue)seq.get("singleExtensions");
		if(v == null)
			return null;
		return new Extensions((SequenceOf)v.getInnerValue());
	}
	public ASN1Object getASN1Object() {
		return seq;
	}
	public static SequenceType getASN1Type() {
		return type;
	}
}
