/*
 * Wraps the seal property block, choosing one of two layouts at construction and recording it in
 * stampType. The second layout inserts the cert-list-type integer at element 2, which moves its
 * list from element 2 to 3 and its dates from 3–5 to 4–6. For that reason the list and date
 * getters branch on stampType for both the index and the time class. The two list getters also
 * check certListType first and throw when the list holds the other kind.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.UTCTime;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/*
 * stampType 1: SES_ESPropertyInfo (type, name, certList, UTCTime dates)
 * stampType 2: GBSES_ESPropertyInfo (type, name, certListType, certList or certDigestList, GeneralizedTime dates)
 */
public final class ESPropertyInfo
{
	private static final ASN1TypeManager manager=ASN1TypeManager.getInstance();
	private static final SequenceType type=(SequenceType)manager.get("SES_ESPropertyInfo");
	private Sequence seq;
	private static final SequenceType gbType=(SequenceType)manager.get("GBSES_ESPropertyInfo");
	/**
	 * Set once at construction; it drives the index choice in the list and date getters.
	 */
	private final int stampType;
	
	public final static int CERTLIST_TYPE_CERT = 1;
	public final static int CERTLIST_TYPE_CERTDIGEST = 2;
	/**
	 * Layout 1 always sets CERTLIST_TYPE_CERT, while layout 2 takes whatever integer element 2
	 * holds.
	 */
	private final int certListType;
	
	public ESPropertyInfo(Sequence seq)throws PkiException
	{
		// The GB layout is tried first, so a sequence that matches both types is treated as layout
		// 2.
		if(gbType.match(seq))
		{
			this.stampType = 2;
			this.seq=seq;
			this.certListType=this.getCertListType(seq);
			return ;
		}
		if(!type.match(seq))
			throw new PkiException("not SES_ESPropertyInfo");
		// Layout 1 has no cert-list-type element, so certificates are assumed.
		this.stampType = 1;
		this.seq=seq;
		this.certListType = CERTLIST_TYPE_CERT;
	}
	
	private ESPropertyInfo(byte[] data)throws PkiException
	{
		// Decoding as the GB layout is tried first; any PkiException from it falls back to the
		// other layout, and a failure there reaches the caller.
		int stampType=2;
		try
		{
			this.seq=(Sequence)ASN1Object.decode(data,gbType);
			stampType = 2;
		}catch(PkiException exp)
		{
			this.seq=(Sequence)ASN1Object.decode(data,type);
			stampType = 1;
		}
		if(stampType==2)
		{
			this.stampType = 2;
			this.certListType=this.getCertListType(seq);
		}else
		{
			this.stampType = 1;	
			this.certListType = CERTLIST_TYPE_CERT;
		}
	}
	
	private int getCertListType(Sequence seq)throws PkiException
	{
		// The value is read as stored, so a number other than 1 or 2 makes both getCertList and
		// getCertDigestList throw.
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(2)).getIntegerValue();
	}
	
	public static ESPropertyInfo decode(byte[] data)throws PkiException
	{
		return new ESPropertyInfo(data);
	}
	
	public ESPropertyInfo(boolean isGBT38540,int type,String name,X509Certificate[] certList, Date createDate,Date validStart,Date validEnd)throws PkiException
	{
		// An empty array throws before any sequence is built; a null array would throw
		// NullPointerException here.
		if(certList.length==0)
			throw new PkiException("no cert");
		this.certListType = CERTLIST_TYPE_CERT;
		if(isGBT38540)
		{
			this.seq=new Sequence(gbType);
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(type));
			seq.add(new UTF8String(name));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(this.certListType));
			// Both layouts encode the certificates the same way: each is an OctetString of its DER
			// encoding inside the SES_ESPropertyInfo.certList sequence-of.
			SequenceOfType seqOfType=(SequenceOfType)manager.get("SES_ESPropertyInfo.certList");
			SequenceOf seqOf=new SequenceOf(seqOfType);
			for(int i=0;i<certList.length;i++)
				seqOf.add(new OctetString(certList[i].derEncode()));
			seq.add(seqOf);
			seq.add(new GeneralizedTime(createDate));
			seq.add(new GeneralizedTime(validStart));
			seq.add(new GeneralizedTime(validEnd));
			this.stampType = 2;
		}else
		{
			this.seq=new Sequence(ESPropertyInfo.type);
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(type));
			seq.add(new UTF8String(name));
			SequenceOfType seqOfType=(SequenceOfType)manager.get("SES_ESPropertyInfo.certList");
			SequenceOf seqOf=new SequenceOf(seqOfType);
			for(int i=0;i<certList.length;i++)
				seqOf.add(new OctetString(certList[i].derEncode()));
			seq.add(seqOf);
			seq.add(new UTCTime(createDate));
			seq.add(new UTCTime(validStart));
			seq.add(new UTCTime(validEnd));
			this.stampType = 1;
		}
	}
	
	public ESPropertyInfo(int type,String name, CertDigestList certDigestList, Date createDate, Date validStart, Date validEnd)throws PkiException
	{
		// Only the GB layout can carry digests, so this constructor always produces stampType 2
		// with CERTLIST_TYPE_CERTDIGEST.
		if(certDigestList.size()==0)
			throw new PkiException("no certDigest");
		this.seq=new Sequence(ESPropertyInfo.gbType);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(type));
		seq.add(new UTF8String(name));
		this.certListType = CERTLIST_TYPE_CERTDIGEST;
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(this.certListType));
		seq.add(certDigestList.getASN1Object());
		seq.add(new GeneralizedTime(createDate));
		seq.add(new GeneralizedTime(validStart));
		seq.add(new GeneralizedTime(validEnd));
		this.stampType = 2;
	}
	
	public int getStampType()
	{
		return this.stampType;
	}
	
	public int getType()throws PkiException
	{
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getIntegerValue();
	}
	
	public String getName()throws PkiException
	{
		return ((UTF8String)seq.get(1)).getString();
	}
	
	public int getCertListType()
	{
		return this.certListType;
	}
	
	public X509Certificate[] getCertList()throws PkiException
	{
		if(this.certListType!=CERTLIST_TYPE_CERT)
			throw new PkiException("cert list is not certs");
		SequenceOf seqOf=null;
		if(this.stampType==1)
			seqOf=(SequenceOf)seq.get(2);
		else
		{
			// Element 3 of a layout-2 sequence is re-typed as a sequence of OctetStrings before
			// each entry is parsed as an X509Certificate.
			seqOf=(SequenceOf)seq.get(3).to(new SequenceOfType(OctetStringType.getInstance()));
		}
		int count=seqOf.size();
		X509Certificate[] certs=new X509Certificate[count];
		for(int i=0;i<count;i++)
			certs[i]=new X509Certificate(((OctetString)seqOf.get(i)).getValue());
		return certs;
	}
	
	public CertDigestList getCertDigestList()throws PkiException
	{
		if(this.certListType!=CERTLIST_TYPE_CERTDIGEST)
		{
			throw new PkiException("cert list is not cert digest list");
		}
		// Element 3 is re-typed to SES_CertDigestList, whose constructor then checks the match and
		// parses each entry.
		SequenceOf seqOf=(SequenceOf)seq.get(3).to(CertDigestList.getASN1Type());
		return new CertDigestList(seqOf);
	}
	
	public Date getCreateDate()throws PkiException
	{
		if(this.stampType==1)
			return ((UTCTime)seq.get(3)).getTime();
		else
		{	
			return ((GeneralizedTime)seq.get(4)).getTime();
		}
	}
	
	public Date getValidStart()throws PkiException
	{
		if(this.stampType==1)
			return ((UTCTime)seq.get(4)).getTime();
		else
		{
			return ((GeneralizedTime)seq.get(5)).getTime();
		}
	}
	
	public Date getValidEnd()throws PkiException
	{
		if(this.stampType==1)
			return ((UTCTime)seq.get(5)).getTime();
		else
		{
			return ((GeneralizedTime)seq.get(6)).getTime();	
		}
	}
	
	public Sequence getASN1Object()throws PkiException
	{
		return seq;
	}
	
	/**
	 * Not static, unlike the sibling classes, because the type depends on which layout this
	 * instance holds.
	 */
	public SequenceType getASN1Type()
	{
		if(this.stampType==1)
			return type;
		else
		{
			return ESPropertyInfo.gbType;
		}
		
	}
}
