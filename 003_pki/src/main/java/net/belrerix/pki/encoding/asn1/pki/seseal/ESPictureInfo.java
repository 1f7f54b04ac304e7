/*
 * Wraps the SES_ESPictureInfo sequence that carries a picture: an IA5String picture type, the raw
 * picture bytes, and integer width and height at elements 0 to 3. An instance comes from a matched
 * Sequence, from DER bytes via decode, or from those four values, and each getter casts its fixed
 * element.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class ESPictureInfo
{
	private static final ASN1TypeManager manager=ASN1TypeManager.getInstance();
	private static final SequenceType type=(SequenceType)manager.get("SES_ESPictureInfo");
	private Sequence seq;
	
	public ESPictureInfo(Sequence seq)throws PkiException
	{
		if(!type.match(seq))
			throw new PkiException("not SES_ESPictrueInfo");
		this.seq=seq;
	}
	
	private ESPictureInfo(byte[] data)throws PkiException
	{
		this.seq=(Sequence)ASN1Object.decode(data,type);
	}
	
	public static ESPictureInfo decode(byte[] data)throws PkiException
	{
		return new ESPictureInfo(data);
	}
	
	public ESPictureInfo(String type, byte[] data,int width,int height)throws PkiException
	{
		// The parameter named type hides the static ASN.1 type field, so the class name selects
		// the field.
		this.seq=new Sequence(ESPictureInfo.type);
		seq.add(new IA5String(type));
		seq.add(new OctetString(data));
		// The library's own Integer is written out in full because the simple name would mean
		// java.lang.Integer.
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(width));
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(height));
	}
	
	public String getType()throws PkiException
	{
		return ((IA5String)seq.get(0)).getString();
	}
	
	public byte[] getData()throws PkiException
	{
		return ((OctetString)seq.get(1)).getValue();
	}
	
	public int getWidth()throws PkiException
	{
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(2)).getIntegerValue();
	}
	
	public int getHeight()throws PkiException
	{
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(3)).getIntegerValue();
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
