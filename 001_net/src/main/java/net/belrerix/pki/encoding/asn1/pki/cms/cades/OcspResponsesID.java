package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.ocsp.BasicOCSPResponse;

/**
 * OcspResponsesID ::= SEQUENCE { ocspIdentifier OcspIdentifier, ocspRepHash OtherHash OPTIONAL }
 * <br>
 * OcspIdentifier ::= SEQUENCE { ocspResponderID ResponderID, producedAt GeneralizedTime }
 */
public final class OcspResponsesID {
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("OcspResponsesID");
	private static final SequenceType identifierType = (SequenceType)ASN1TypeManager.getInstance().get("OcspIdentifier");
	private Sequence seq;

	public OcspResponsesID(Sequence seq) throws PkiException {
		if(!type.match(seq)){
			throw new PkiException("not OcspResponsesID");
		}
		this.seq = seq;
	}

	/**
	 * Identifies resp by its responderID and producedAt; ocspRepHash (hash of the DER encoding of
	 * resp) is left out when null.
	 */
	public OcspResponsesID(BasicOCSPResponse resp, OtherHash ocspRepHash) throws PkiException {
		// ocspIdentifier is the first field, so it is built and added before the optional hash.
		Sequence id = new Sequence(identifierType);
		id.add(resp.getResponderID().getASN1Object());
		// producedAt is stored as GeneralizedTime. match compares it at whole-second precision.
		id.add(new GeneralizedTime(resp.getProducedAt()));
		this.seq = new Sequence(type);
		this.seq.add(id);
		if(ocspRepHash != null){
			this.seq.add(ocspRepHash.getASN1Object());
		}
	}

	public ASN1Object getASN1Object() {
		return seq;
	}

	/**
	 * responderID and producedAt must equal those of resp, and a present ocspRepHash must match
	 * the DER encoding of resp.
	 */
	public boolean match(BasicOCSPResponse resp, Hashable h) throws PkiException {
		Sequence id = (Sequence)seq.get("ocspIdentifier");
		// Responder IDs are compared as encoded bytes.
		if(!Arrays.equals(id.get("ocspResponderID").encode(), resp.getResponderID().getASN1Object().encode())){
			return false;
		}
		// Milliseconds are dropped on both sides. For example, 10:00:05.400 and 10:00:05 count as
		// equal.
		if(((GeneralizedTime)id.get("producedAt")).getTime().getTime() / 1000 != resp.getProducedAt().getTime() / 1000){
			return false;
		}
		ASN1Object hash = seq.get("ocspRepHash");
		// Without ocspRepHash, a matching identifier and time are enough.
		if(hash == null){
			return true;
		}
		// The hash is checked against the encoding of resp's own ASN.1 object.
		return new OtherHash(hash).match(h, resp.getASN1Object().encode());
	}
}
