/*
 * Holds an SCVP query sequence inside an ASN1Data, whose member paths the getters use to read
 * fields back. A query comes from a Sequence already matching the type, from decoded bytes, from
 * separate field objects, or from an older query with new server context info. The Date and copy
 * constructors both end in the GeneralizedTime field constructor. That constructor appends members
 * in schema order and wraps optional ones in explicit tags, which the getters unwrap, returning
 * null for absent optional fields.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extensions;

public final class Query {
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("SCVPQuery");
	/**
	 * The name "SCVPQuery" given to ASN1Data lets getValue resolve member paths such as "checks"
	 * or "wantBack.value".
	 */
	private ASN1Data data;

	public Query(Sequence seq) throws PkiException {
		if (false == type.match(seq)) {
			throw new PkiException("bad Query");
		}

		data = new ASN1Data("SCVPQuery", seq);
	}

	/**
	 * queriedCerts, checks and validationPolicy are required and throw when null; every other
	 * argument may be null and is then left out.
	 */
	public Query(CertReferences queriedCerts, CertChecks checks, WantBack wantBack,
			ValidationPolicy validationPolicy, ResponseFlags responseFlags,
			byte[] serverContextInfo, GeneralizedTime validationTime,
			CertBundle intermediateCerts, RevocationInfos revInfos,
			GeneralizedTime producedAt, Extensions queryExtensions) throws PkiException {
		if (null == queriedCerts)
			throw new PkiException("queriedCerts is NULL");

		if (null == checks)
			throw new PkiException("checks is NULL");

		if (null == validationPolicy)
			throw new PkiException("validationPolicy is NULL");

		// optional fields are explicit context-specific tags [1]..[7]
		Sequence seq = new Sequence(type);
		// Members are appended in schema order: queriedCerts, checks, optional wantBack,
		// validationPolicy, optional untagged responseFlags, then tagged fields 2 through 7;
		// reordering would put members out of the sequence's field order.
		seq.add(queriedCerts.getASN1Object());
		seq.add(checks.getASN1Object());
		if (null != wantBack) {
			seq.add(new TaggedValue(128, 1,
					true, wantBack.getASN1Object()));
		}
		seq.add(validationPolicy.getASN1Object());
		// responseFlags is added untagged, so its getter reads it without a .value step.
		if (null != responseFlags)
			seq.add(responseFlags.getASN1Object());
		if (null != serverContextInfo) {
			// The raw bytes are wrapped in an OctetString first; an empty array still yields the
			// field, only null omits it.
			seq.add(new TaggedValue(128,
					2, true, new OctetString(
							serverContextInfo)));
		}
		if (null != validationTime) {
			seq.add(new TaggedValue(128,
					3, true, validationTime));
		}
		if (null != intermediateCerts) {
			seq.add(new TaggedValue(128,
					4, true, intermediateCerts
							.getASN1Object()));
		}
		if (null != revInfos) {
			seq.add(new TaggedValue(128,
					5, true, revInfos.getASN1Object()));
		}
		if (null != producedAt) {
			seq.add(new TaggedValue(128,
					6, true, producedAt));
		}
		if (null != queryExtensions) {
			seq.add(new TaggedValue(128,
					7, true, queryExtensions.getASN1Object()));
		}

		data = new ASN1Data("SCVPQuery", seq);
	}

	/**
	 * Converts each non-null Date to GeneralizedTime; null dates stay null and leave the field
	 * out.
	 */
	public Query(CertReferences queriedCerts, CertChecks checks, WantBack wantBack,
			ValidationPolicy validationPolicy, ResponseFlags responseFlags,
			byte[] serverContextInfo, Date validationTime,
			CertBundle intermediateCerts, RevocationInfos revInfos,
			Date producedAt, Extensions queryExtensions) throws PkiException {
		this(queriedCerts, checks, wantBack, validationPolicy, responseFlags,
				serverContextInfo, (validationTime == null ? null
						: new GeneralizedTime(validationTime)),
				intermediateCerts, revInfos, (producedAt == null ? null
						: new GeneralizedTime(producedAt)), queryExtensions);
	}

	/**
	 * Rebuilds from oldQuery's fields with only serverContextInfo replaced, null dropping it. The
	 * time getters return Date, so this resolves to the Date constructor and times are re-encoded
	 * from Date.
	 */
	public Query(Query oldQuery, byte[] respServerContextInfo) throws PkiException {
		this(oldQuery.getQueriedCerts(), oldQuery.getChecks(),
				oldQuery.getWantBack(), oldQuery.getValidationPolicy(),
				oldQuery.getResponseFlags(), respServerContextInfo,
				oldQuery.getValidationTime(), oldQuery.getIntermediateCerts(),
				oldQuery.getRevInfos(), oldQuery.getProducedAt(),
				oldQuery.getQueryExtensions());
	}

	/**
	 * Parses against the query type; reached only through decode.
	 */
	private Query(byte[] data) throws PkiException {
		Sequence seq = (Sequence) ASN1Object.decode(data, type);
		this.data = new ASN1Data("SCVPQuery", seq);
	}

	public static Query decode(byte[] data) throws PkiException {
		return new Query(data);
	}

	/**
	 * Required members sit untagged and are read by plain name; the casts follow the kinds each
	 * wrapper constructor takes.
	 */
	public CertReferences getQueriedCerts() throws PkiException {
		ASN1Object obj = data.getValue("queriedCerts");
		return new CertReferences((TaggedValue) obj);
	}

	public CertChecks getChecks() throws PkiException {
		ASN1Object obj = data.getValue("checks");
		return new CertChecks((SequenceOf) obj);
	}

	public WantBack getWantBack() throws PkiException {
		// Tagged optional members are read through the .value path to reach the content inside the
		// explicit tag, and yield null when the field was left out.
		ASN1Object obj = data.getValue("wantBack.value");
		if (null == obj)
			return null;
		return new WantBack((SequenceOf) obj);
	}

	public ResponseFlags getResponseFlags() throws PkiException {
		ASN1Object obj = data.getValue("responseFlags");
		if (null == obj)
			return null;
		return new ResponseFlags((Sequence) obj);
	}

	public byte[] getServerContextInfo() throws PkiException {
		ASN1Object obj = data.getValue("serverContextInfo.value");
		if (null == obj)
			return null;
		return ((OctetString) obj).getValue();
	}

	public Date getValidationTime() throws PkiException {
		ASN1Object obj = data.getValue("validationTime.value");
		if (null == obj)
			return null;
		// Converts the stored GeneralizedTime to a Date, the form the Date constructor accepts
		// back.
		return ((GeneralizedTime) obj).getTime();
	}

	public CertBundle getIntermediateCerts() throws PkiException {
		ASN1Object obj = data.getValue("intermediateCerts.value");
		if (null == obj)
			return null;
		return new CertBundle((SequenceOf) obj);
	}

	public RevocationInfos getRevInfos() throws PkiException {
		ASN1Object obj = data.getValue("revInfos.value");
		if (null == obj)
			return null;
		return new RevocationInfos((SequenceOf) obj);
	}

	public Date getProducedAt() throws PkiException {
		ASN1Object obj = data.getValue("producedAt.value");
		if (null == obj)
			return null;
		return ((GeneralizedTime) obj).getTime();
	}

	public Extensions getQueryExtensions() throws PkiException {
		ASN1Object obj = data.getValue("queryExtensions.value");
		if (null == obj)
			return null;
		return new Extensions((SequenceOf) obj);
	}

	public ValidationPolicy getValidationPolicy() throws PkiException {
		ASN1Object obj = data.getValue("validationPolicy");
		return new ValidationPolicy((Sequence) obj);
	}

	public ASN1Object getASN1Object() throws PkiException {
		return data.getValue();
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
