/*
 * Wraps the SequenceOf of SingleRequest entries that forms a tbsRequest's request list. A list is
 * created empty, from a sequence checked against the schema, or by parsing bytes.
 * OCSPRequestBuilder embeds it through getASN1Object, and OCSPRequest reads it back through the
 * public constructor.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * SingleRequest的SequenceOf封装
 *
 */
public final class RequestList {

	/**
	 * The type registered under the requestList field of "OCSPTBSRequest", so a built list fits
	 * the field it fills.
	 */
	private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.
																getInstance().get
																("OCSPTBSRequest.requestList");
	private SequenceOf list;

	public RequestList(SequenceOf list) throws PkiException {
		// A sequence of the wrong shape is refused here, so get can cast its elements to Sequence.
		if (!type.match(list)) throw new PkiException("not RequestList");
		this.list = list;
	}

	private RequestList(byte[] data) throws PkiException {
		list = (SequenceOf)ASN1Object.decode(data, type);
	}

	public static RequestList decode(byte[] data) throws PkiException {
		return new RequestList(data);
	}

	public RequestList() {
		list = new SequenceOf(type);
	}
	
	public void add(SingleRequest req) throws PkiException {
		list.add(req.getASN1Object());
	}

	public int size() {
		return list.size();
	}
	
	public SingleRequest get(int index) throws PkiException {
		// Each call creates a new SingleRequest over the stored element.
		return new SingleRequest((Sequence)list.get(index));
	}

	public ASN1Object getASN1Object() {
		return list;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
	
}
