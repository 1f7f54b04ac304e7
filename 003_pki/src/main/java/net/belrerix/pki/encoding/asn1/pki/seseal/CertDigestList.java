/*
 * Holds an ordered list of CertDigestObj entries and converts it to and from the
 * SES_CertDigestList ASN.1 sequence-of type. Entries come from a matched SequenceOf, from DER
 * bytes via decode, or one by one through add on a list made with the no-argument constructor.
 * getASN1Object returns the kept source sequence when there is one, and otherwise builds a new one
 * from the list.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class CertDigestList
{
	private ArrayList<CertDigestObj> list = new ArrayList<CertDigestObj>();
	private static final SequenceOfType type=(SequenceOfType)ASN1TypeManager.getInstance().get("SES_CertDigestList");
	private SequenceOf seqOf;
	public CertDigestList(SequenceOf digests)throws PkiException
	{
		if(!type.match(digests))
			throw new PkiException("not SES_CertDigestList");
		final int size=digests.size();
		for(int i=0;i<size;i++)
		{
			final ASN1Object obj=digests.get(i);
			// Each element is cast to Sequence, and the CertDigestObj constructor throws if it
			// does not match SES_CertDigestObj.
			add(new CertDigestObj((Sequence)obj));
		}
		seqOf=digests;
	}
	
	private CertDigestList(byte[] data)throws PkiException
	{
		seqOf=(SequenceOf)ASN1Object.decode(data,type);
		final int size=seqOf.size();
		for(int i=0;i<size;i++)
		{
			final ASN1Object obj=seqOf.get(i);
			add(new CertDigestObj((Sequence)obj));
		}
	}
	
	public static CertDigestList decode(byte[] data)throws PkiException
	{
		return new CertDigestList(data);
	}
	
	public CertDigestList()
	{
		
	}
	
	public void add(CertDigestObj certDigest)
	{
		list.add(certDigest);
	}
	
	public int size()
	{
		return list.size();
	}
	
	public CertDigestObj get(int index)
	{
		return list.get(index);
	}
	
	public SequenceOf getASN1Object()throws PkiException
	{
		if(seqOf!=null)
			return seqOf;
		// Reached only for lists made with the no-argument constructor, and a new sequence is
		// built on every call.
		SequenceOf objs=new SequenceOf(type);
		final int size=size();
		for(int i=0;i<size;i++)
			objs.add(get(i).getASN1Object());
		return objs;
	}
	
	public static SequenceOfType getASN1Type()
	{
		return type;
	}
}
