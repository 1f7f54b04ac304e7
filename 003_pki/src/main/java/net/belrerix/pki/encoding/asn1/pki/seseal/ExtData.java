/*
 * Wraps one SES_ExtData sequence holding an object identifier, a critical flag and an OctetString
 * value, in that order when built from values. Instances come from a matched Sequence, from DER
 * bytes via decode, or from the three values, and the getters read the wrapped sequence directly.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class ExtData
{
	private static final ASN1TypeManager manager=ASN1TypeManager.getInstance();
	private static final SequenceType type=(SequenceType)manager.get("SES_ExtData");
	private Sequence seq;
	
	public ExtData(Sequence seq)throws PkiException
	{
		if(!type.match(seq))
			throw new PkiException("not ExtData");
		this.seq=seq;
	}
	
	private ExtData(byte[] data)throws PkiException
	{
		this.seq=(Sequence)ASN1Object.decode(data,type);
	}
	
	public static ExtData decode(byte[] data)throws PkiException
	{
		return new ExtData(data);
	}
	
	public ExtData(String oid,boolean isCritical, byte[] extValue)throws PkiException
	{
		this.seq=new Sequence(type);
		seq.add(new ObjectIdentifier(oid));
		// The library's True and False constants are added here rather than new Boolean objects.
		if(isCritical)
			seq.add(net.belrerix.pki.encoding.asn1.Boolean.True);
		else
			seq.add(net.belrerix.pki.encoding.asn1.Boolean.False);
		seq.add(new OctetString(extValue));
	}
	
	public String getOid()throws PkiException
	{
		// Returns the identifier in its string form, which is the form ExtensionDatas.get(String)
		// compares against.
		return ((ObjectIdentifier)seq.get(0)).getString();
			
	}
	
	/**
	 * Looks the flag up by name; when it is absent, get returns its DEFAULT FALSE.
	 */
	public boolean isCritical()throws PkiException
	{
		ASN1Object obj=seq.get("critical");
		if(obj==null)
      throw new PkiException("bad Extension,not critical");			
		return ((net.belrerix.pki.encoding.asn1.Boolean)obj).isTrue();
	}
	
	public byte[] getExtensionValue()throws PkiException
	{
		// Takes the last element instead of a fixed index, so the value is found whatever the
		// element count.
		OctetString oct=(OctetString)seq.get(seq.size()-1);
		return oct.getValue();
			
	}
	
	public Sequence getASN1Object()throws PkiException
	{
		return seq;
	}
	
	public static SequenceType getASN1Type()
	{
		return type;
	}
}
