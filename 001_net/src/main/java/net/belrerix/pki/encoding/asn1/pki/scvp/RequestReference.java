/*
 * Represents an SCVP request reference, an ASN.1 CHOICE between a tagged hash of a request and a
 * tagged copy of the whole request. The factory methods wrap a HashValue or CVRequest encoding in
 * the matching tagged type. The getters use the tag number to decide which alternative to unwrap,
 * and match tests a given request against the reference either by comparing encodings or by
 * rehashing.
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

public final class RequestReference {
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("SCVPRequestReference");
	private static final TaggedType requestHashType = (TaggedType) ASN1TypeManager.getInstance()
			.get("SCVPRequestReference.requestHash");
	private static final TaggedType fullRequestType = (TaggedType) ASN1TypeManager.getInstance()
			.get("SCVPRequestReference.fullRequest");

	/**
	 * Compared with the tag number of the held value, so these must equal the tags of the two
	 * registered alternatives.
	 */
	public static final int REQUESTHASH_TYPE = 0;
	public static final int FULLREQUEST_TYPE = 1;
	private TaggedValue value;

	public RequestReference(TaggedValue value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not RequestReference");

		this.value = value;

	}

	public static RequestReference decode(byte[] data) throws PkiException {
		TaggedValue taggedvalue = (TaggedValue) ASN1Object.decode(data, type);
		return new RequestReference(taggedvalue);
	}

	public static RequestReference NewRequestHash(HashValue requestHash) throws PkiException {
		return new RequestReference(new TaggedValue(requestHashType, requestHash.getASN1Object()));
	}

	public static RequestReference NewRequestHash(AlgorithmIdentifier hashAlgorithm, CVRequest fullRequest,
			Hashable hasher) throws PkiException {
		// Hashes every byte of the request's encoding with the given algorithm and stores
		// algorithm and digest together, so match can repeat the hash with the same algorithm.
		byte[] data = fullRequest.getASN1Object().encode();
		byte[] val = hasher.hash(hashAlgorithm, data, 0, data.length);
		HashValue requestHash = new HashValue(hashAlgorithm, val);
		return NewRequestHash(requestHash);
	}

	public static RequestReference NewFullRequest(CVRequest fullRequest) throws PkiException {
		return new RequestReference(new TaggedValue(fullRequestType, fullRequest.getASN1Object()));
	}

	public int getType() {
		return this.value.getTagNumber();
	}

	public ASN1Object getValue() {
		return this.value.getInnerValue();
	}

	public HashValue getRequestHash() throws PkiException {
		// Returns null, rather than throwing, when the held alternative is the full request.
		if (this.getType() != REQUESTHASH_TYPE) {
			return null;
		}

		return new HashValue((Sequence) this.getValue());
	}

	public CVRequest getFullRequest() throws PkiException {
		if (this.getType() != FULLREQUEST_TYPE)
			return null;

		return new CVRequest((Sequence) this.getValue());

	}

	public ASN1Object getASN1Object() {
		return this.value;
	}

	public static ChoiceType getASN1Type() {
		return type;
	}

	public boolean match(CVRequest req, Hashable hasher) {
		try {
			int type = this.getType();

			if (type == FULLREQUEST_TYPE) {
				byte[] data1 = req.getASN1Object().encode();
				// A full-request reference matches only if both encodings are equal byte for byte.
				byte[] data2 = this.getFullRequest().getASN1Object().encode();

				return Arrays.equals(data1, data2);
			} else {
				// Any tag other than FULLREQUEST_TYPE is treated as a hash; if it is not
				// REQUESTHASH_TYPE either, getRequestHash gives null and the resulting exception
				// is caught, giving false.
				byte[] data = req.getASN1Object().encode();

				HashValue hashValue = this.getRequestHash();

				byte[] md2 = hasher.hash(hashValue.getAlgorithm(), data, 0, data.length);

				return Arrays.equals(md2, hashValue.getValue());
			}

		} catch (Exception e) {
			// Encoding, hashing and cast failures all become false, so a caller cannot tell a
			// mismatch from an error.
			return false;
		}
	}
}
