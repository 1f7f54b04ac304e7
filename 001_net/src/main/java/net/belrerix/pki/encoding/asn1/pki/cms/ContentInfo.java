/*
 * Represents a ContentInfo sequence: a content type OID followed by optional content in a [0]
 * explicit tag. It can be validated from a Sequence, decoded from bytes, or built from an OID and
 * content, and getTbs turns the stored content back into bytes. The OID constants name the
 * standard content types; NewData uses DATA_OID, and AuthenticatedDataBuilder compares against it.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.Unknown;

public final class ContentInfo
{
	private static final InstanceOfType type;
	static
	{
		type=(InstanceOfType)ASN1TypeManager.getInstance().get("ContentInfo");
	}
	private Sequence seq;

	public ContentInfo(Sequence seq) throws PkiException
	{
		if(!type.match(seq))
		{
			throw new PkiException("not ContentInfo");
		}
		this.seq=seq;
	}

	private ContentInfo(byte[] data) throws PkiException
	{
		seq=(Sequence)ASN1Object.decode(data,type);
	}

	public static ContentInfo decode(byte[] data) throws PkiException
	{
		return new ContentInfo(data);
	}

	public ContentInfo(String oid,ASN1Object content) throws PkiException
	{
		// The OID goes first and the tagged content second, the positions getContentType and
		// getContent read back.
		seq=new Sequence(type);
		seq.add(new ObjectIdentifier(oid));
		// [0] EXPLICIT, context-specific class
		seq.add(new TaggedValue(128,0,false,content));
	}

	public static ContentInfo NewData(byte[] data) throws PkiException
	{
		return new ContentInfo(DATA_OID,new OctetString(data));
	}

	public String getContentType() throws PkiException
	{
		return((ObjectIdentifier)seq.get(0)).getString();
	}

	public ASN1Object getContent() throws PkiException
	{
		// A sequence holding only the OID has no content, so null is returned.
		if(seq.size()==1)
		{
			return null;
		}
		TaggedValue taggedValue=(TaggedValue)seq.get(1);
		return taggedValue.getInnerValue();
	}

	/**
	 * Returns null when there is no content. For an OctetString it returns the inner octets, for
	 * an Unknown its stored encoding, and for other types whatever their ASN.1 type's
	 * encodeContent produces.
	 */
	public byte[] getTbs() throws PkiException
	{
		ASN1Object obj=this.getContent();
		if(obj==null)
		{
			return null;
		}
		if(obj instanceof OctetString)
		{
			return((OctetString)obj).getValue();
		}
		else if(obj instanceof Unknown)
		{
			return((Unknown)obj).getEncode();
		}
		else
		{
			return obj.getASN1Type().encodeContent(obj);
		}
	}

	public Sequence getASN1Object()
	{
		return seq;
	}

	public static ASN1Type getASN1Type()
	{
		return type;
	}

	
	/**
	 * Also the default content type of AuthenticatedDataBuilder, where it decides whether
	 * authenticated attributes are optional.
	 */
	public final static String DATA_OID="1.2.840.113549.1.7.1";
	
	public final static String SIGNED_DATA_OID="1.2.840.113549.1.7.2";
	
	public final static String ENVELOPED_DATA_OID="1.2.840.113549.1.7.3";
	
	public final static String SIGNED_AND_ENVELOPED_DATA_OID="1.2.840.113549.1.7.4";
	
	public final static String DIGESTED_DATA_OID="1.2.840.113549.1.7.5";
	
	public final static String ENCRYPTED_DATA_OID="1.2.840.113549.1.7.6";

}
