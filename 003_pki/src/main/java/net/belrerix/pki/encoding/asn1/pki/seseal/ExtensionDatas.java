/*
 * Holds an ordered list of ExtData entries and converts it to and from the SES_ExtensionDatas
 * sequence-of type, in the same way as CertDigestList. Entries come from a matched SequenceOf,
 * from DER bytes or from add calls, and lookup by OID scans the list. getASN1Object returns the
 * kept source sequence when there is one, and otherwise builds one from the list.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class ExtensionDatas
{
	private ArrayList<ExtData> list = new ArrayList<ExtData>();
	private static final SequenceOfType type=(SequenceOfType)ASN1TypeManager.getInstance().get("SES_ExtensionDatas");
	private SequenceOf seqOf;
	public ExtensionDatas(SequenceOf exts)throws PkiException
	{
		if(!type.match(exts))
			throw new PkiException("not ExtensionDatas");
		final int size=exts.size();
		for(int i=0;i<size;i++)
		{
			final ASN1Object ext=exts.get(i);
			add(new ExtData((Sequence)ext));
		}
		seqOf=exts;
	}
	
	private ExtensionDatas(byte[] data)throws PkiException
	{
		seqOf=(SequenceOf)ASN1Object.decode(data,type);
		final int size=seqOf.size();
		for(int i=0;i<size;i++)
		{
			final ASN1Object ext=seqOf.get(i);
			add(new ExtData((Sequence)ext));
		}
	}
	
	public static ExtensionDatas decode(byte[] data)throws PkiException
	{
		return new ExtensionDatas(data);
	}
	
	public ExtensionDatas()
	{
		
	}
	
	public void add(ExtData ext)
	{
		list.add(ext);
	}
	
	public int size()
	{
		return list.size();
	}
	
	public ExtData get(int index)
	{
		return list.get(index);
	}
	
	/**
	 * Linear scan that returns the first entry whose OID string equals the argument exactly.
	 * Entries whose OID cannot be read are skipped, and null means no match or an empty list.
	 */
	public ExtData get(String oid)
	{
		final int size=size();
		for(int i=0;i<size;i++)
		{
			final ExtData ext=get(i);
			try
			{
				if(ext.getOid().equals(oid))
					return ext;
			}catch(PkiException exp)
			{
			}
		}
		return null;
	}
	
	public SequenceOf getASN1Object()throws PkiException
	{
		if(seqOf!=null)
			return seqOf;
		// Reached only after the no-argument constructor, and a new sequence is built on every
		// call.
		SequenceOf exts=new SequenceOf(type);
		final int size=size();
		for(int i=0;i<size;i++)
			exts.add(get(i).getASN1Object());
		return exts;
	}
	
	public static SequenceOfType getASN1Type()
	{
		return type;
	}
}
