/*
 * Collects the fields of an attribute certificate through chained setters, then sign produces the
 * certificate. sign calls buildTbs, which runs checkCompleteness first and fails on a missing or
 * inconsistent field. It then encodes the TBS, has the Signable sign those bytes, and wraps TBS,
 * algorithm and signature into the outer Sequence, which the AttributeCertificate(Sequence)
 * constructor checks. The same sigAlg goes into the TBS and the outer field, so the inner-outer
 * check in AttributeCertificate passes. The issuer-certificate constructor pre-fills issuer and
 * issuerUniqueID, and builder state stays in place between sign calls.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.ExtensionObject;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
*AttributeCertificate生成类型，作为生成AttributeCertificate的接口
*调用AttributeCertificate生成接口之前应先调用该类型的set 方法设置数据
*/
public class AttributeCertificateBuilder
{
	/**
	 * Used by sign to type the outer Sequence, which AttributeCertificate then matches against its
	 * own copy of the same named type.
	 */
	private static final SequenceType attributeCertificateType;				//证书类型
	private static final SequenceType tbsType;								//to be sign类型
	private static final SequenceOfType attributesType;                    	//证书属性集合类型
	
    static
    {
        attributeCertificateType = (SequenceType)ASN1TypeManager.getInstance().get("AttributeCertificate");
        tbsType = (SequenceType)ASN1TypeManager.getInstance().get("AttributeCertificateInfo");
        // Element type for the attributes SEQUENCE OF built in buildAttributes.
        attributesType = (SequenceOfType)ASN1TypeManager.getInstance().get("AttributeCertificateInfo.attributes");
    }
	
    /**
     * version defaults to V2 unless setVersion is called, and is written into the TBS as is.
     */
    private int version = AttributeCertificate.V2;      //证书版本
    /**
     * holder, issuer, serialNumber, notBefore and notAfter start as null, and checkCompleteness
     * refuses to sign until each is set.
     */
    private Holder holder;                              //证书持有者
    private AttCertIssuer issuer;           			//证书签发者(V2)
    private BigInteger serialNumber;                    //属性证书序列号
	private Date notBefore;                             //生效时间
	private Date notAfter;   							//过期时间
    /**
     * Starts empty so addAttribute works without setAttributes. After setAttributes it is the
     * caller's own list, so later addAttribute calls change that list.
     */
    private List<Attribute> attributes = new ArrayList<Attribute>();     //证书属性
	private BitString issuerUniqueID;                   //签发者唯一ID
	/**
	 * Starts empty. An empty Extensions is left out of the TBS instead of being encoded as an
	 * empty field.
	 */
	private Extensions extensions = new Extensions();   //扩展域

	public AttributeCertificateBuilder()
	{
	}

	/**
	 * Sets the issuer to a v2Form holding one directoryName equal to the certificate subject,
	 * which is exactly the shape matchIssuerName accepts.
	 */
	public AttributeCertificateBuilder(X509Certificate issuerPkc)
	throws PkiException
	{
		GeneralNames gns = new GeneralNames();
		gns.add(GeneralName.NewDirectoryName(issuerPkc.getSubject()));
		
		this.issuer = AttCertIssuer.NewV2Form(new V2Form(gns));
		// Copied from the issuer certificate; when this is null, buildTbs leaves the
		// issuerUniqueID field out.
		this.issuerUniqueID = issuerPkc.getSubjectUniqueID();
	}
	
    /**
     * 生成一个新的 AttributeCertificateBuilder
     */
	public static AttributeCertificateBuilder create()
	{
        return new AttributeCertificateBuilder();
    }
	
	public static AttributeCertificateBuilder create(X509Certificate issuerPkc)
	throws PkiException
	{
        return new AttributeCertificateBuilder(issuerPkc);
    }
	
    /**
     * 设置属性证书版本号
     *
     * @param version 版本号
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder setVersion(int version)
	throws PkiException
	{
		// V2 (1) is the only value accepted; anything else throws and leaves the current version
		// unchanged.
		if(version != AttributeCertificate.V2) {
			throw new PkiException("bad version " + version);
		}
		
		this.version = version;
		return this;
	}
	
    /**
     * 设置属性证书持有者信息
     *
     * @param holder 持有者信息
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder setHolder(Holder holder)
	throws PkiException
	{
		if(holder == null) {
			throw new PkiException("holder is null");
		}
		
		this.holder = holder;
		
		return this;
	}
	
    /**
     * 设置属性证书签发者信息
     *
     * @param issuer 签发者
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder setIssuer(AttCertIssuer issuer)
	throws PkiException
	{
		if(issuer == null) {
			throw new PkiException("issuer is null");
		}
		
		this.issuer = issuer;
		
		return this;
	}
	
	/**
	 * Package-private read access; it returns null until an issuer is set.
	 */
	AttCertIssuer getIssuer()
	{
		return this.issuer;
	}
	
    /**
     * 设置属性证书序列号
     *
     * @param serialNumber 证书序列号
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder setPositiveSerialNumber(byte[] serialNumber)
	throws PkiException
	{
		if(serialNumber == null || serialNumber.length == 0) {
			throw new PkiException("serialNumber is null");
		}
		
		// Signum 1 reads the bytes as unsigned: {0x80} becomes 128. setSerialNumber below reads
		// the same bytes as -128.
		this.serialNumber = new BigInteger(1, serialNumber);
		
		return this;
	}
	
	public AttributeCertificateBuilder setSerialNumber(byte[] serialNumber)
	throws PkiException
	{
		if(serialNumber == null || serialNumber.length == 0) {
			throw new PkiException("serialNumber is null");
		}
		
		// Two's-complement reading, so a leading byte of 0x80 or higher gives a negative serial
		// number.
		this.serialNumber = new BigInteger(serialNumber);
		
		return this;
	}
	
    /**
     * 设置属性证书生效时间
     *
     * @param notBefore 生效时间
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder setNotBefore(Date notBefore)
	throws PkiException
	{
		if(notBefore == null) {
			throw new PkiException("notBefore is null");
		}
		
		this.notBefore = notBefore;
		
		return this;
	}
	
    /**
     * 设置属性证书过期时间
     *
     * @param notAfter 过期时间
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder setNotAfter(Date notAfter)
	throws PkiException
	{
		if(notAfter == null) {
			throw new PkiException("notAfter is null");
		}
		
		this.notAfter = notAfter;
		
		return this;
	}
	
    /**
     * 设置属性证书属性
     *
     * @param attributes 属性
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder setAttributes(List<Attribute> attributes)
	throws PkiException
	{
		// Rejects null and empty lists; the empty case is checked again in checkCompleteness for
		// lists emptied later.
		if(attributes == null) {
			throw new PkiException("attributes is null");
		}
		
        if(attributes.size() == 0) {
            throw new PkiException("attributes is empty");
        }
		
		this.attributes = attributes;
		
		return this;
	}
	
    /**
     * 添加属性
     *
     * @param attribute 属性
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder addAttribute(Attribute attribute)
	throws PkiException
	{
		if(attribute == null) {
			throw new PkiException("attribute is null");
		}
		
		this.attributes.add(attribute);
		
		return this;
	}
	
    /**
     * 添加属性
     *
     * @param oid 属性oid
     * @param attributeValue 属性值(ASN1对象格式)
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder addAttribute(String oid, ASN1Object attributeValue)
	throws PkiException
	{
		// Appends without a duplicate check; an attribute OID may occur more than once.
		Attribute attribute = new Attribute(oid, attributeValue);
		
		this.attributes.add(attribute);
		
		return this;
	}
	
    /**
     * 添加属性
     *
     * @param oid 属性oid
     * @param attributeValue 属性值(提供ASN1编码)
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder addAttribute(String oid, byte[] attributeValue)
	throws PkiException
	{
		Attribute attribute = new Attribute(oid, attributeValue);
		
		this.attributes.add(attribute);
		
		return this;
	}
	
    /**
     * 添加属性
     *
     * @param oid 属性oid
     * @param attributeValue 属性值
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder addAttribute(String oid, SetOf attributeValue)
	throws PkiException
	{
		Attribute attribute = new Attribute(oid, attributeValue);
		
		this.attributes.add(attribute);
		
		return this;
	}
	
    /**
     * 设置扩展项
     *
     * @param extensions 扩展对象
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder setExtensions(Extensions extensions)
	throws PkiException
	{
		if(extensions == null) {
			throw new PkiException("extensions is null");
		}
		
		this.extensions = extensions;
		
		return this;
	}
	
    /**
     * 添加扩展
     *
     * @param extension 扩展项
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder addExtension(Extension extension)
	throws PkiException
	{
		if(extension == null) {
			throw new PkiException("extension is null");
		}
		
		// Appends to the current Extensions object, which after setExtensions is the caller's
		// object. Duplicate OIDs are caught only at sign time.
		extensions.add(extension);
		
		return this;
	}
	
    /**
     * 添加扩展
     *
     * @param oid 扩展项oid
     * @param isCritical 是否关键
     * @param extValue 扩展项内容(提供ASN1编码)
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder addExtension(String oid, boolean isCritical, byte[] extValue)
	throws PkiException
	{
		Extension extension = new Extension(oid, isCritical, extValue);
		
		extensions.add(extension);
		
		return this;
	}

    /**
     * 添加扩展
     *
     * @param oid 扩展项oid
     * @param isCritical 是否关键
     * @param extObject 扩展项
     * @return AttributeCertificateBuilder
     */
	public AttributeCertificateBuilder addExtension(String oid, boolean isCritical, ExtensionObject extObject)
	throws PkiException
    {
        Extension extension = new Extension(oid, isCritical, extObject);
		
		extensions.add(extension);
		
		return this;
	}
    
	/**  
     * 生成属性证书
     *
     * @param signer 签名者
     * @param sigAlg 签名时使用的算法
     * @return 属性证书
     */
	public AttributeCertificate sign(Signable signer, AlgorithmIdentifier sigAlg)
	throws PkiException
	{
		if(signer == null) {
			throw new PkiException("signer is null");
		}
		
		if(sigAlg == null) {
			throw new PkiException("signAlgo is null");
		}
		
		// buildTbs validates completeness before anything is encoded, so an incomplete builder
		// throws before the signer is called.
		Sequence tbs = buildTbs(sigAlg);
		
		byte[] encoding = tbs.encode();
		
		// The signer receives exactly the DER of the TBS, and that is what
		// AttributeCertificate.verify later re-creates through getTbs.
		byte[] signValue = signer.sign(sigAlg, encoding, 0, encoding.length);
		
		Sequence cert = new Sequence(attributeCertificateType);
		cert.add(tbs);
		// The same AlgorithmIdentifier as the TBS signature field, which keeps
		// getSignatureAlgorithmIdentifier from rejecting the result.
		cert.add(sigAlg.getASN1Object());
		cert.add(new BitString(0, signValue));
		
		// The constructor checks the assembled Sequence against the type and produces its encoding
		// from the tree.
		AttributeCertificate attrCert = new AttributeCertificate(cert);

		return attrCert;
	}

	public byte[] getSerialNumber()
	{
		if(this.serialNumber == null) {
			return null;
		}
		
		// toByteArray gives the shortest two's-complement form, so 128 set through
		// setPositiveSerialNumber reads back as {0x00, 0x80}.
		return this.serialNumber.toByteArray();
	}

	private void checkCompleteness()
	throws PkiException
	{
		if(this.serialNumber == null) {
			throw new PkiException("no serialNumber");
		}		

		if(this.notBefore == null) {
			throw new PkiException("no notBefore");
		}
		
		if(this.notAfter == null) {
			throw new PkiException("no notAfter");
		}
		
		// Only a strict reversal is rejected; equal notBefore and notAfter are allowed.
		if(this.notBefore.after(this.notAfter)) {
			throw new PkiException("notBefore after notAfter");
		}
		
		if(this.holder == null) {
			throw new PkiException("no holder");
		}
		
		if(this.issuer == null) {
			throw new PkiException("no issuer");
		}
		
		if(attributes == null) {
			throw new PkiException("no attributes");
		}
		
		if(attributes.size() == 0) {
			throw new PkiException("attributes is null");
		}
		
		/**
		 * 扩展项检测 每个扩展项的 OID 只能出现一次
		 */
		if(extensions != null)
		{
			// Compares every ordered pair of extension OIDs; with OIDs A, B, A the check throws at
			// i=0, j=2.
			int extSize = extensions.size();
			for(int i = 0; i < extSize; i++) {
				String tmpOid = extensions.get(i).getOid();
				for(int j = 0; j < extSize; j++) {
					if(i == j) {
						continue;
					}
					
					if(tmpOid.equals(extensions.get(j).getOid())) {
						throw new PkiException("certificate has duplicate extension" + tmpOid);
					}
				}
			}
		}
	}
	
	//构造tbs
	private Sequence buildTbs(AlgorithmIdentifier sigAlg)
	throws PkiException
	{
		// Elements are added in the order of the AttributeCertificateInfo fields; reordering them
		// would give a TBS the type does not describe.
		checkCompleteness();
		Sequence tbs = new Sequence(tbsType);
		//version
		tbs.add(new net.belrerix.pki.encoding.asn1.Integer(version)); //version
		
		tbs.add(this.holder.getASN1Object());
		
		tbs.add(this.issuer.getASN1Object());
		
		tbs.add(sigAlg.getASN1Object());

		tbs.add(new net.belrerix.pki.encoding.asn1.Integer(serialNumber));
		
		tbs.add(this.buildValidity());
		
		tbs.add(this.buildAttributes());
		
		// Optional fields are appended only when present, after all the required ones.
		if(this.issuerUniqueID != null) {
			tbs.add(this.issuerUniqueID);
		}

		if(extensions != null && extensions.size() > 0) {
			tbs.add(extensions.getASN1Object());
		}
		
		return tbs;
	}

	private ASN1Object buildValidity()
	throws PkiException
    {
        return (new AttCertValidityPeriod(this.notBefore, this.notAfter)).getASN1Object();
    }

	/**
	 * Wraps each Attribute's ASN.1 object in list order; the order of the list becomes the encoded
	 * order.
	 */
	private SequenceOf buildAttributes()
	throws PkiException
	{
		SequenceOf sets = new SequenceOf(attributesType);

		for(Attribute attribute:this.attributes) {
			ASN1Object obj = attribute.getASN1Object();
			sets.add(obj);
		}

		return sets;
	}
}
