/*
 * A SEQUENCE OF SinglePubInfo whose type is built here rather than looked up by name. Unlike
 * PollRepContent, it keeps no separate list: add, size and get work on the sequence directly, and
 * get wraps one element at a time.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class PubInfos
{
	private static final SequenceOfType	type	= new SequenceOfType(ASN1TypeManager.getInstance().get("SinglePubInfo"), 1);
	private SequenceOf					seqOf;

	public PubInfos(SequenceOf seqOf) throws PkiException
	{
		if (!PubInfos.type.match(seqOf))
		{
			throw new PkiException("bad PubInfos");
		}
		this.seqOf = seqOf;
	}

	public PubInfos(SinglePubInfo info) throws PkiException
	{
		this.seqOf = new SequenceOf(PubInfos.type);
		// Starts with one entry, so an instance built this way is never empty.
		this.seqOf.add(info.getASN1Object());
	}

	private PubInfos(byte[] data) throws PkiException
	{
		this.seqOf = (SequenceOf) ASN1Object.decode(data, PubInfos.type);
	}

	public static PubInfos decode(byte[] data) throws PkiException
	{
		return new PubInfos(data);
	}

	public void add(SinglePubInfo info) throws PkiException
	{
		this.seqOf.add(info.getASN1Object());
	}

	public int size()
	{
		return this.seqOf.size();
	}

	public SinglePubInfo get(int n) throws PkiException
	{
		// An index out of range, negatives included, returns null instead of throwing.
		if (n >= 0 && n < this.size())
		{
			return new SinglePubInfo((Sequence) this.seqOf.get(n));
		}
		return null;
	}

	public SequenceOf getASN1Object() throws PkiException
	{
		return this.seqOf;
	}

	public static SequenceOfType getASN1Type()
	{
		return PubInfos.type;
	}
}
