/*
 * Wraps an SCVP validation-policy request that holds a version integer and a nonce octet string at
 * indexes 0 and 1 of seq. It is built from those two values, from a sequence checked against the
 * registered type, or by decoding bytes. The getters read the two elements back by position.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * ValPolRequest
 * <pre>
 *    ValPolRequest ::= SEQUENCE {
 *         vpRequestVersion Integer,
 *         requestNonce OCTET STRING
 *     }
 * </pre>
 */
public final class ValPolRequest {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPValPolRequest");
	private Sequence seq;
	public static final String OID = "1.2.840.113549.1.9.16.1.12";

	public ValPolRequest(Sequence seq) throws PkiException {
		if(type.match(seq)==false) throw new PkiException("not ValPolRequest");
		this.seq = seq;
	}

	private ValPolRequest(byte[] encodedData) throws PkiException{
		seq = (Sequence)ASN1Object.decode(encodedData, type);
	}
	public static ValPolRequest decode(byte[] encodedData) throws PkiException{
		return new ValPolRequest(encodedData);
	}
	
	/**
	 * The elements are added in schema order, version first, because the getters read them by
	 * index.
	 */
	public ValPolRequest(int vpRequestVersion, byte[] requestNonce) throws PkiException
	{
		seq = new Sequence(type);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(vpRequestVersion));
		seq.add(new OctetString(requestNonce));
	}

	public int getVpRequestVersion() throws PkiException
	{
		ASN1Object obj = seq.get(0);
		// Converts the INTEGER to a Java int through getIntegerValue.
		return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
	}
	public byte[] getRequestNonce() throws PkiException
	{
		ASN1Object obj = seq.get(1);
		return ((OctetString)obj).getValue();
	}
	
	public Sequence getASN1Object()
	{
		return seq;
	}
	public static SequenceType getASN1Type()
	{
		return type;
	}
}
