/*
 * Lists the certificate request ids of a poll request, each sent as a one-field SEQUENCE holding
 * an INTEGER. Ids are held as raw INTEGER content bytes. decode extracts them and keeps the
 * sequence, while getASN1Object builds and caches the sequence for lists filled by add.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.math.BigInteger;
import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.IntegerType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class PollReqContent
{
	private ArrayList<byte[]>					list	= new ArrayList<byte[]>();
	private static final SequenceOfType	type	= (SequenceOfType) ASN1TypeManager.getInstance().get("PollReqContent");
	private SequenceOf					seqOf;

	public PollReqContent(SequenceOf seqOf) throws PkiException
	{
		if (!PollReqContent.type.match(seqOf))
		{
			throw new PkiException("not PollReqContent");
		}
		int size = seqOf.size();
		for (int n = 0; n < size; ++n)
		{
			// Takes field 0 of each element SEQUENCE and keeps its content bytes rather than a
			// number.
			this.add(((net.belrerix.pki.encoding.asn1.Integer) ((Sequence) seqOf.get(n)).get(0)).getContentEncode());
		}
		this.seqOf = seqOf;
	}

	public PollReqContent()
	{
	}

	public static PollReqContent decode(byte[] data) throws PkiException
	{
		SequenceOf seqOf = (SequenceOf) ASN1Object.decode(data, type);
		return new PollReqContent(seqOf);
	}

	public void add(byte[] certReqId)
	{
		this.list.add(certReqId);
	}

	public int size()
	{
		return this.list.size();
	}

	public byte[] get(int n)
	{
		return this.list.get(n);
	}

	public SequenceOf getASN1Object() throws PkiException
	{
		if (this.seqOf != null)
		{
			return this.seqOf;
		}

		SequenceOf seqOf = new SequenceOf(PollReqContent.type);
		// The element schema is built here on each call: a SEQUENCE with one INTEGER field named
		// certReqId.
		SequenceType type = new SequenceType();
		type.add("certReqId", IntegerType.getInstance());
		int size = this.size();
		for (int n = 0; n < size; ++n)
		{
			Sequence seq = new Sequence(type);
			// Each id is read as big-endian two's complement, so {0x00,(byte)0x80} becomes 128.
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(this.get(n))));
			seqOf.add(seq);
		}

		this.seqOf = seqOf;
		return this.seqOf;
	}

	public static SequenceOfType getASN1Type()
	{
		return PollReqContent.type;
	}
}
