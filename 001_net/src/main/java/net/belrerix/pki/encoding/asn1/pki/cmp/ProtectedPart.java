/*
 * Pairs a PKIHeader and a PKIBody in a two-element SEQUENCE, with the header first and the body
 * second. Each getter rebuilds its wrapper from the element at that fixed position.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class ProtectedPart
{
	private static final SequenceType	type	= (SequenceType) ASN1TypeManager.getInstance().get("ProtectedPart");
	private Sequence					seq;

	public ProtectedPart(Sequence seq) throws PkiException
	{
		if (!ProtectedPart.type.match(seq))
		{
			throw new PkiException("bad ProtectedPart");
		}
		this.seq = seq;
	}

	public ProtectedPart(PKIHeader header, PKIBody body) throws PkiException
	{
		if (header == null)
		{
			throw new PkiException("header is NULL");
		}
		if (body == null)
		{
			throw new PkiException("body is NULL");
		}
		this.seq = new Sequence(ProtectedPart.type);
		// Order matters because getHeader reads index 0 and getBody reads index 1.
		this.seq.add(header.getASN1Object());
		this.seq.add(body.getASN1Object());
	}

	private ProtectedPart(byte[] data) throws PkiException
	{
		this.seq = (Sequence) ASN1Object.decode(data, ProtectedPart.type);
	}

	public static ProtectedPart decode(byte[] data) throws PkiException
	{
		return new ProtectedPart(data);
	}

	public PKIHeader getHeader() throws PkiException
	{
		ASN1Object obj = this.seq.get(0);
		return new PKIHeader((Sequence) obj);
	}

	public PKIBody getBody() throws PkiException
	{
		ASN1Object obj = this.seq.get(1);
		// The body is stored as a TaggedValue, and PKIBody is built from that tagged element.
		return new PKIBody((TaggedValue) obj);
	}

	public Sequence getASN1Object() throws PkiException
	{
		return this.seq;
	}

	public static SequenceType getASN1Type()
	{
		return ProtectedPart.type;
	}
}
