/*
 * One poll response entry: a certReqId INTEGER, a checkAfter INTEGER and an optional PKIFreeText
 * reason. They are held in a SEQUENCE that the getters read by position.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.PKIFreeText;

public final class PollRepContentItem
{
	private static final SequenceType	type	= (SequenceType) ASN1TypeManager.getInstance().get("PollRepContentItem");
	private Sequence					seq;

	public PollRepContentItem(Sequence seq) throws PkiException
	{
		if (!PollRepContentItem.type.match(seq))
		{
			throw new PkiException("bad PollRepContentItem");
		}

		this.seq = seq;
	}

	public PollRepContentItem(byte[] certReqId, long checkAfter, PKIFreeText reason) throws PkiException
	{
		if (certReqId == null)
		{
			throw new PkiException("certReqId is NULL");
		}
		// Only positive waits are built; zero or a negative value throws before any element is
		// added.
		if (checkAfter <= 0L)
		{
			throw new PkiException("checkAfter<=0");
		}
		this.seq = new Sequence(PollRepContentItem.type);
		// The bytes are read as a big-endian two's-complement number, so {0x01} gives 1 and
		// {(byte)0xFF} gives -1. An empty array makes BigInteger throw NumberFormatException.
		this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(certReqId)));
		this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(BigInteger.valueOf(checkAfter)));
		if (reason != null)
		{
			this.seq.add(reason.getASN1Object());
		}
	}

	private PollRepContentItem(byte[] data) throws PkiException
	{
		this.seq = (Sequence) ASN1Object.decode(data, PollRepContentItem.type);
	}

	public static PollRepContentItem decode(byte[] data) throws PkiException
	{
		return new PollRepContentItem(data);
	}

	public byte[] getCertReqId() throws PkiException
	{
		ASN1Object obj = this.seq.get(0);
		// Returns the INTEGER's content bytes, the counterpart of the bytes given to the
		// constructor.
		return ((net.belrerix.pki.encoding.asn1.Integer) obj).getContentEncode();
	}

	public long getCheckAfter() throws PkiException
	{
		ASN1Object obj = this.seq.get(1);
		// longValue keeps only the low 64 bits, so a decoded value beyond the range of long comes
		// back altered.
		return ((net.belrerix.pki.encoding.asn1.Integer) obj).getValue().longValue();
	}

	public PKIFreeText getReason() throws PkiException
	{
		// Two elements means no reason was encoded.
		if (this.seq.size() == 2)
		{
			return null;
		}

		ASN1Object obj = this.seq.get(2);
		return new PKIFreeText((SequenceOf) obj);
	}

	public Sequence getASN1Object() throws PkiException
	{
		return this.seq;
	}

	public static SequenceType getASN1Type()
	{
		return PollRepContentItem.type;
	}
}
