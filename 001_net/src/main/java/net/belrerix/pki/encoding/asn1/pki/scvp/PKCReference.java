/*
 * Names a public-key certificate by one of two tagged alternatives: the full certificate (tag 0)
 * or a certificate ID (tag 1). Decoding, the factories and direct wrapping all go through the
 * constructor's type check. The tag number then decides which getter returns non-null and how
 * match compares a candidate.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class PKCReference {
	/**
	 * Looked up once by name in the shared type registry when the class loads; the casts assume
	 * the registry holds these kinds of type.
	 */
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager
			.getInstance().get("SCVPPKCReference");
	private static final TaggedType certType = (TaggedType) ASN1TypeManager
			.getInstance().get("SCVPPKCReference.cert");
	private static final TaggedType pkcRefType = (TaggedType) ASN1TypeManager
			.getInstance().get("SCVPPKCReference.pkcRef");

	/**
	 * Tag numbers of the two choice alternatives, compared with the wrapped TaggedValue's tag in
	 * getType and the getters.
	 */
	public static final int CERT_TYPE = 0;
	public static final int PKCREF_TYPE = 1;

	private TaggedValue value;

	public PKCReference(TaggedValue value) throws PkiException {
		// Every construction path ends here, so getCert and getPkcRef rely on this match when they
		// cast the inner value to Sequence.
		if (false == type.match(value)) {
			throw new PkiException("not PKCReference");
		}

		this.value = value;
	}

	public static PKCReference decode(byte[] data) throws PkiException {
		TaggedValue value = (TaggedValue) ASN1Object.decode(data, type);
		return new PKCReference(value);
	}

	public static PKCReference NewCert(X509Certificate cert) throws PkiException {
		return new PKCReference(new TaggedValue(certType, cert.getASN1Object()));
	}

	public static PKCReference NewPkcRef(SCVPCertID pkcRef)
			throws PkiException {
		return new PKCReference(new TaggedValue(pkcRefType, pkcRef.getASN1Object()));
	}

	public static PKCReference NewPkcRef(AlgorithmIdentifier hashAlgorithm,
			X509Certificate cert, Hashable hasher) throws PkiException {
		return NewPkcRef(new SCVPCertID(hashAlgorithm, cert, hasher));
	}

	public int getType() { return value.getTagNumber(); }

	public ASN1Object getValue() { return value.getInnerValue(); }

	public X509Certificate getCert() throws PkiException {
		if (getType() != CERT_TYPE)
			return null;

		return new X509Certificate((Sequence) getValue());
	}

	public SCVPCertID getPkcRef() throws PkiException {
		if (getType() != PKCREF_TYPE)
			return null;

		return new SCVPCertID((Sequence) getValue());
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	public static ChoiceType getASN1Type() {
		return type;
	}

	/**
	 * An embedded certificate is compared by its DER bytes; any other tag defers to the
	 * certificate ID's own match with the given hasher. A PkiException from either path yields
	 * false instead of propagating.
	 */
	public boolean match(X509Certificate cert, Hashable hasher) {
		try {
			if (getType() == CERT_TYPE) {
				byte[] certEncode1 = cert.derEncode();
				byte[] certEncode2 = getCert().derEncode();
				return Arrays.equals(certEncode1, certEncode2);
			} else {
				return getPkcRef().match(cert, hasher);
			}
		} catch (PkiException e) {
			return false;
		}
	}
}
