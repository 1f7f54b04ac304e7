/*
 * Keeps a list of PollRepContentItem entries together with the SEQUENCE OF they map to. Decoding
 * fills the list from the sequence and keeps the sequence. Building with add leaves the sequence
 * null until getASN1Object assembles it from the list and caches it.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class PollRepContent
{
	private ArrayList<PollRepContentItem>	list	= new ArrayList<PollRepContentItem>();
	private static final SequenceOfType		type	= (SequenceOfType) ASN1TypeManager.getInstance().get("PollRepContent");
	private SequenceOf						seqOf;

	public PollRepContent(SequenceOf seqOf) throws PkiException
	{
		if (!PollRepContent.type.match(seqOf))
		{
			throw new PkiException("not PollRepContent");
		}
		int size = seqOf.size();
		for (int n = 0; n < size; ++n)
		{
			// The item constructor checks each element, so one bad entry fails the whole decode.
			this.add(new PollRepContentItem((Sequence) seqOf.get(n)));
		}
		this.seqOf = seqOf;
	}

	public PollRepContent()
	{
	}

	public static PollRepContent decode(byte[] data) throws PkiException
	{
		SequenceOf seqOf = (SequenceOf) ASN1Object.decode(data, type);
		return new PollRepContent(seqOf);
	}

	public void add(PollRepContentItem item)
	{
		this.list.add(item);
	}

	public int size()
	{
		return this.list.size();
	}

	public PollRepContentItem get(int n)
	{
		return this.list.get(n);
	}

	public SequenceOf getASN1Object() throws PkiException
	{
		// Once set, the stored sequence is returned as is, whether it was decoded or built by an
		// earlier call.
		if (this.seqOf != null)
		{
			return this.seqOf;
		}

		SequenceOf seqOf = new SequenceOf(PollRepContent.type);
		int size = this.size();
		for (int n = 0; n < size; ++n)
		{
			seqOf.add(this.get(n).getASN1Object());
		}
		this.seqOf = seqOf;
		return this.seqOf;
	}

	public static SequenceOfType getASN1Type()
	{
		return PollRepContent.type;
	}
}
