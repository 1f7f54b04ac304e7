/*
 * Models an SCVP response status: an enumerated status code with an optional UTF-8 error message,
 * matched against "SCVPResponseStatus". The int constants are the status code values that callers
 * pass in and compare against. Neither the constructor nor the getter checks that a code is one of
 * them. A sequence comes from a checked existing sequence, from encoded bytes, or from a code and
 * a message, and the getters look up the two fields by name.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.UTF8String;

public final class ResponseStatus {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPResponseStatus");
	private Sequence seq;

	/**
	 * The values are not contiguous (2 to 9 and 13 to 19, for example, are unused), so code that
	 * indexes or iterates by status must not assume a dense range.
	 */
	public static final int OKAY = 0;
	public static final int SKIP_UNRECOGNIZED_ITEMS = 1;
	public static final int TOO_BUSY = 10;
	public static final int INVALID_REQUEST = 11;
	public static final int INTERNAL_ERROR = 12;
	public static final int BAD_STRUCTURE = 20;
	public static final int UNSUPPORTED_VERSION = 21;
	public static final int ABORT_UNRECOGNIZED_ITEMS = 22;
	public static final int UNRECOGNIZED_SIG_KEY = 23;
	public static final int BAD_SIGNATURE_OR_MAC = 24;
	public static final int UNABLE_TO_DECODE = 25;
	public static final int NOT_AUTHORIZED = 26;
	public static final int UNSUPPORTED_CHECKS = 27;
	public static final int UNSUPPORTED_WANT_BACKS = 28;
	public static final int UNSUPPORTED_SIGNATURE_OR_MAC = 29;
	public static final int INVALID_SIGNATURE_OR_MAC = 30;
	public static final int PROTECTED_RESPONSE_UNSUPPORTED = 31;
	public static final int UNRECOGNIZED_RESPONDER_NAME = 32;
	public static final int RELAYING_LOOP = 40;
	public static final int UNRECOGNIZED_VAL_POL = 50;
	public static final int UNRECOGNIZED_VAL_ALG = 51;
	public static final int FULL_REQUEST_IN_RESPONSE_UNSUPPORTED = 52;
	public static final int FULL_POL_RESPONSE_UNSUPPORTED = 53;
	public static final int INHIBIT_POLICY_MAPPING_UNSUPPORTED = 54;
	public static final int REQUIRE_EXPLICIT_POLICY_UNSUPPORTED = 55;
	public static final int INHIBIT_ANY_POLICY_UNSUPPORTED = 56;
	public static final int VALIDATION_TIME_UNSUPPORTED = 57;
	public static final int UNRECOGNIZED_CRIT_QUERY_EXT = 63;
	public static final int UNRECOGNIZED_CRIT_REQUEST_EXT = 64;

	public ResponseStatus(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not ResponseStatus");
		}

		this.seq = seq;
	}

	private ResponseStatus(byte[] data) throws PkiException {
		// Parses the bytes against the registered type; unlike the Sequence constructor, there is
		// no separate match call here.
		this.seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static ResponseStatus decode(byte[] data) throws PkiException {
		return new ResponseStatus(data);
	}

	/**
	 * With a null message, only the code is added; for example, new ResponseStatus(TOO_BUSY, null)
	 * yields a one-element sequence, getStatusCode returns 10, and getErrorMessage is written to
	 * return null when its lookup finds nothing.
	 */
	public ResponseStatus(int statusCode, String errorMessage) throws PkiException {
		this.seq = new Sequence(type);
		seq.add(new Enumerated(statusCode));
		if (errorMessage != null) {
			seq.add(new UTF8String(errorMessage));
		}
	}

	public int getStatusCode() throws PkiException {
		// Returns the stored integer as is, including values that match none of the constants
		// above.
		return ((Enumerated) seq.get("statusCode")).getIntegerValue();
	}

	public String getErrorMessage() throws PkiException {
		ASN1Object obj = seq.get("errorMessage");

		// An absent message yields null, not an empty string, so callers must check for null
		// before using it.
		if (obj == null) {
			return null;
		}

		return ((UTF8String) obj).getString();
	}

	public ASN1Object getASN1Object() throws PkiException {
		return this.seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
