/*
 * Represents the S/MIME encryption key preference as a tagged value whose tag number picks the
 * alternative: [0] issuer and serial number, [1] recipient key identifier, [2] subject key
 * identifier. Values come from bytes, from an already matching TaggedValue, from a certificate, or
 * from the static factories, which all pass through the matching constructor. Each getter compares
 * getType with its own tag and returns null on a mismatch. Otherwise it builds the typed wrapper
 * from the inner value.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class SMIMEEncryptionKeyPreference 
{
	private static final ChoiceType type;
	
	static {
		type=(ChoiceType)ASN1TypeManager.getInstance().get("SMIMEEncryptionKeyPreference");
		
	}
	
	/**
	 * Its tag number doubles as the type code that getType returns.
	 */
	private TaggedValue value;
	
	/**
	 * Type codes equal the tag numbers, so getType can return getTagNumber unchanged; for example,
	 * a value tagged [2] reports SUBJECT_KEYID_TYPE.
	 */
	public static final int ISSUER_SN_TYPE=0;
	public static final int RECEIPENT_KEYID_TYPE=1;
	public static final int SUBJECT_KEYID_TYPE=2;
	
	public SMIMEEncryptionKeyPreference(TaggedValue value) throws PkiException
	{
		if(!type.match(value))
			throw new PkiException("not SMIMEEncryptionKeyPreference");
		this.value=value;
	}
	
	private SMIMEEncryptionKeyPreference(byte[] data) throws PkiException
	{
		this.value=(TaggedValue)ASN1Object.decode(data, type);
	}
	
	/**从字节数据中还原*/
	public static SMIMEEncryptionKeyPreference decode(byte[] data) throws PkiException
	{
		return new SMIMEEncryptionKeyPreference(data);
	}
	
	public SMIMEEncryptionKeyPreference(int type,X509Certificate cert) throws PkiException
	{
		// Any type outside 0 to 2 is refused before the certificate is read.
		if(type!=ISSUER_SN_TYPE&&type!=SUBJECT_KEYID_TYPE&&type!=RECEIPENT_KEYID_TYPE)
			throw new PkiException("bad type "+type);
		// context-specific tags [0], [1], [2]
		if(type==ISSUER_SN_TYPE)
			value=new TaggedValue(128,0,true,new IssuerAndSerialNumber(cert).getASN1Object());
		else if(type==RECEIPENT_KEYID_TYPE)
			value=new TaggedValue(128,1,true,new RecipientKeyIdentifier(cert).getASN1Object());
		else
		{
			// The subject key identifier alternative copies the certificate's subjectKeyIdentifier
			// extension, OID 2.5.29.14. It fails if the certificate has no extensions or lacks
			// that one.
			Extensions exts=cert.getExtensions();
			if(exts==null)
				throw new PkiException("cert has not subject key identifier extension");
			Extension ext=exts.get("2.5.29.14");
			if(ext==null)
				throw new PkiException("cert has not subject key identifier extension");
			// The extension object is cast to OctetStringExtension, and its ASN1 form becomes the
			// tagged content, so tag [2] wraps the key identifier octets.
			OctetStringExtension keyId=(OctetStringExtension)ext.getExtensionObject();
			value=new TaggedValue(128,2,true,keyId.getASN1Object());
		}
	}
	
	public static SMIMEEncryptionKeyPreference NewReceipentKeyId(RecipientKeyIdentifier value) throws PkiException
	{
		return new SMIMEEncryptionKeyPreference(new TaggedValue(128,1,true,value.getASN1Object()));
	}
	
	public static SMIMEEncryptionKeyPreference NewIssuerAndSerialNumber(IssuerAndSerialNumber value) throws PkiException
	{
		return new SMIMEEncryptionKeyPreference(new TaggedValue(128,0,true,value.getASN1Object()));
	}
	
	public static SMIMEEncryptionKeyPreference NewSubjectKeyIdentifier(byte[] value) throws PkiException
	{
		// Wraps the raw key identifier bytes in an OctetString under tag [2], the form
		// getSubjectAltKeyIdentifier reads back.
		return new SMIMEEncryptionKeyPreference(new TaggedValue(128,2,true,new OctetString(value)));
	}
	
	public int getType()
	{
		return value.getTagNumber();
	}
	
	public IssuerAndSerialNumber getIssuerAndSerialNumber() throws PkiException
	{
		if(getType()!=ISSUER_SN_TYPE)
			return null;
		return new IssuerAndSerialNumber((Sequence)value.getInnerValue());
	}
	
	public RecipientKeyIdentifier getReceipentKeyId() throws PkiException
	{
		if(getType()!=RECEIPENT_KEYID_TYPE)
			return null;
		return new RecipientKeyIdentifier((Sequence)value.getInnerValue());
	}
	
	public byte[] getSubjectAltKeyIdentifier() throws PkiException
	{
		// Returns the octets stored under tag [2], or null for the other two alternatives.
		if(getType()!=SUBJECT_KEYID_TYPE)
			return null;
		return ((OctetString)value.getInnerValue()).getValue();
	}
	
	public ASN1Object getASN1Object()
	{
		return value;
	}
	
	public static ChoiceType getASN1Type()
	{
		return type;
	}
}
