/*
 * Builds and reads the SCVP response flags, a sequence of four booleans, each wrapped in a context
 * tag. The sequence is held inside an ASN1Data under the type name "SCVPResponseFlags", which lets
 * each getter fetch its boolean by a dotted path of the field name and "value". All three
 * construction routes (checked sequence, four booleans, or encoded bytes) end in that same
 * wrapper.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class ResponseFlags {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPResponseFlags");
	private ASN1Data data;

	public ResponseFlags(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("bad ResponseFlags");

		this.data = new ASN1Data("SCVPResponseFlags", seq);
	}

	public ResponseFlags(boolean fullRequestInResponse, boolean responseValidationPolByRef, boolean protectResponse,
			boolean cachedResponse) throws PkiException {
		// Writes all four flags, false ones included, with tag numbers 0 to 3 in parameter order;
		// the getters find them by registered field name, not by position.
		Sequence seq = new Sequence(type);
		seq.add(new TaggedValue(128, 0, true,
				net.belrerix.pki.encoding.asn1.Boolean.valueOf(fullRequestInResponse)));
		seq.add(new TaggedValue(128, 1, true,
				net.belrerix.pki.encoding.asn1.Boolean.valueOf(responseValidationPolByRef)));
		seq.add(new TaggedValue(128, 2, true,
				net.belrerix.pki.encoding.asn1.Boolean.valueOf(protectResponse)));
		seq.add(new TaggedValue(128, 3, true,
				net.belrerix.pki.encoding.asn1.Boolean.valueOf(cachedResponse)));
		this.data = new ASN1Data("SCVPResponseFlags", seq);
	}

	private ResponseFlags(byte[] data) throws PkiException {
		// Unlike the Sequence constructor, there is no match call; parsing against the type is the
		// only check.
		Sequence seq = (Sequence) ASN1Object.decode(data, type);
		this.data = new ASN1Data("SCVPResponseFlags", seq);
	}

	public static ResponseFlags decode(byte[] data) throws PkiException {
		return new ResponseFlags(data);
	}

	/**
	 * Casts the looked-up value directly; a decoded sequence that omits this field gives its
	 * DEFAULT.
	 */
	public boolean getFullRequestInResponse() throws PkiException {
		ASN1Object obj = data.getValue("fullRequestInResponse.value");
		return ((net.belrerix.pki.encoding.asn1.Boolean) obj).isTrue();
	}

	public boolean getResponseValidationPolByRef() throws PkiException {
		// Like the other getters, this casts the lookup result directly, so a path that yields no
		// Boolean makes the cast or the isTrue call throw instead of returning false.
		ASN1Object obj = data.getValue("responseValidationPolByRef.value");
		return ((net.belrerix.pki.encoding.asn1.Boolean) obj).isTrue();
	}

	public boolean getProtectResponse() throws PkiException {
		ASN1Object obj = data.getValue("protectResponse.value");
		return ((net.belrerix.pki.encoding.asn1.Boolean) obj).isTrue();
	}

	public boolean getCachedResponse() throws PkiException {
		ASN1Object obj = data.getValue("cachedResponse.value");
		return ((net.belrerix.pki.encoding.asn1.Boolean) obj).isTrue();
	}

	public ASN1Object getASN1Object() throws PkiException {
		return data.getValue();
	}

	public static SequenceType getASN1Type() {
		return type;
	}

}
