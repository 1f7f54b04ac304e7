/*
 * Holds a SET OF RevocationInfoChoice values as a live SetOf, which is built empty, decoded from
 * bytes, or taken over after a schema match. Elements are added as raw ASN1 objects. On reads,
 * each element is wrapped in a new RevocationInfoChoice, so no typed copies are kept alongside the
 * set.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;

public final class RevocationInfoChoices {

	/**
	 * Set schema fetched once by name from the shared type manager.
	 */
	private static final SetOfType type;
	
	static {
		type=(SetOfType)ASN1TypeManager.getInstance().get("RevocationInfoChoices");
		
	}
	
	private SetOf crls;
	
	/**创建一个新的空的列表**/
	public RevocationInfoChoices()
	{
		crls=new SetOf(type,true);
	}
	
	private RevocationInfoChoices(byte[] data) throws PkiException
	{
		crls=(SetOf)ASN1Object.decode(data, type);
	}
	
	/**从字节数据中还原*/
	public static RevocationInfoChoices decode(byte[] data) throws PkiException
	{
		return new RevocationInfoChoices(data);
	}
	
	/**
	 * Accepts an existing SetOf only if the set schema matches it, and keeps that same object
	 * rather than a copy.
	 */
	public RevocationInfoChoices(SetOf crls) throws PkiException
	{
		if(!type.match(crls))
			throw new PkiException("not RevocationInfoChoices");
		this.crls=crls;
	}
	
	public void add(RevocationInfoChoice info) throws PkiException
	{
		crls.add(info.getASN1Object());
	}
	
	public void add(X509CRL crl) throws PkiException
	{
		// Adds the CRL's own ASN1 object directly, the same object a RevocationInfoChoice built
		// from that CRL would hold.
		crls.add(crl.getASN1Object());
	}
	
	public ArrayList<X509CRL> getCRLs()
	{
		// Wraps each element as a RevocationInfoChoice and appends its getCRL result; an element
		// the choice schema rejects throws, is skipped, and does not abort the listing.
		ArrayList<X509CRL> list=new ArrayList<X509CRL>();
		int size=crls.size();
		for(int i=0;i<size;i++)
		{
			try {
				RevocationInfoChoice info=new RevocationInfoChoice(crls.get(i));
				list.add(info.getCRL());
			} catch (PkiException e) {
			}
		}
		return list;
	}
	
	public int size()
	{
		return crls.size();
	}
	
	public RevocationInfoChoice get(int index) throws PkiException
	{
		// Builds a new wrapper on each call, so a schema mismatch at that index comes out as a
		// PkiException.
		return new RevocationInfoChoice(crls.get(index));
	}
	
	public SetOf getASN1Object() throws PkiException
	{
		return crls;
	}
	
	public static SetOfType getASN1Type()
	{
		return type;
	}
}
