/*
 * Collects the fields of a TBSCertificate through setters. sign then checks them, builds the
 * TBSCertificate, has a Signable supplied by the caller sign its DER bytes, and wraps TBS,
 * algorithm and signature into a new X509Certificate. When the constructor was given an issuer
 * certificate, its subject becomes the issuer name; otherwise the subject is used for both names.
 * The setters check unique IDs and extensions against the version current at that moment, and
 * checkCompleteness checks them again at signing, since setVersion may be called later.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * 证书制作工具.
 */
public final class X509CertificateBuilder
{
	/**
	 * Schema types looked up once by name; each tagged type wraps a value in its context tag when
	 * it is added to the TBS sequence.
	 */
	private static final SequenceType tbsType = (SequenceType)ASN1TypeManager.getInstance().get("TBSCertificate");
	private static final SequenceType certType = (SequenceType)ASN1TypeManager.getInstance().get("Certificate");
	private static final TaggedType versionType = (TaggedType)ASN1TypeManager.getInstance().get("TBSCertificate.version");
	private static final SequenceType validityType = (SequenceType)ASN1TypeManager.getInstance().get("Validity");
	private static final TaggedType issuerIdType = (TaggedType)ASN1TypeManager.getInstance().get("TBSCertificate.issuerUniqueID");
	private static final TaggedType subjectIdType = (TaggedType)ASN1TypeManager.getInstance().get("TBSCertificate.subjectUniqueID");
	private static final TaggedType extsType = (TaggedType)ASN1TypeManager.getInstance().get("TBSCertificate.extensions");
	
	private X509Certificate issuer;
	/**
	 * Defaults to V3, value 2, the only version that accepts extensions.
	 */
	private int version=X509Certificate.V3;
	/**
	 * Held as a BigInteger so both signed and unsigned byte inputs end up as one DER INTEGER.
	 */
	private BigInteger serialNumber;
	private Date notBefore;
	private Date notAfter;
	private X500Name subject;
	private SubjectPublicKeyInfo pubkey;
	private BitString issuerId;
	private BitString subjectId;
	private Extensions exts;
	
	/**
	 * 构造1个不带发行者证书的X509证书生成器
	 */
	public X509CertificateBuilder()
	{
		issuer=null;
	}
	
	/**
	 * 构造1个带上级证书的X509证书生成器
	 * @param issuer 签发该证书的上级证书
	 * @throws PkiException 上级证书为null时产生异常
	 */
	public X509CertificateBuilder(X509Certificate issuer) throws PkiException
	{
		if (issuer==null)
			throw new PkiException("issuer is null");
		this.issuer = issuer;
	}
	
	/**
	 * 设置X.509版本号<br>
	 * <ul>
	 * <li>X509Certificate.V1</li>
	 * <li>X509Certificate.V2</li>
	 * <li>X509Certificate.V3</li>
	 * </ul>
	 * 当设置X509Certificate.V3时可以设置扩展字段<br>
	 * 当设置X509Certificate.V1或X509Certificate.V2时则不能设置扩展字段<br>
	 * 默认版本为X509Certificate.V3
	 */
	public void setVersion(int version) throws PkiException
	{
		if (version!=X509Certificate.V3 && version!=X509Certificate.V1 && version!=X509Certificate.V2)
			throw new PkiException("bad version "+version);
		this.version = version;
	}
	
	/**
	 * 设置证书序列号
	 */
	public void setSerialNumber(byte[] serialNumber) throws PkiException
	{
		if (serialNumber==null || serialNumber.length==0)
			throw new PkiException("serialNumber is null");
		// Bytes are read as two's complement: {0x80} gives -128, so a positive value with the top
		// bit set needs a leading 00.
		this.serialNumber = new BigInteger(serialNumber);
	}
	
	/**
	 * 设置证书序列号，以大整数方式传入，若0x80则为00 80而非80 如 0x80编码为 00 80
	 */
	public void setPositiveSerialNumber(byte[] serialNumber) throws PkiException
	{
		if (serialNumber==null || serialNumber.length==0)
			throw new PkiException("serialNumber is null");
		// The sign is forced positive: {0x80} gives 128, which later encodes as 00 80.
		this.serialNumber = new BigInteger(1,serialNumber);
	}
	
	/**
	 * 设置证书生效期起始
	 */
	public void setNotBefore(Date notBefore) throws PkiException
	{
		if (notBefore==null)
			throw new PkiException("notBefore is null");
		this.notBefore = notBefore;
	}
	
	/**
	 * 设置证书生效期截止
	 */
	public void setNotAfter(Date notAfter) throws PkiException
	{
		if (notAfter==null)
			throw new PkiException("notAfter is null");
		this.notAfter = notAfter;
	}
	
	/**
	 * 设置证书使用者名称
	 */
	public void setSubject(X500Name subject) throws PkiException
	{
		if (subject==null)
			throw new PkiException("subject is null");
		this.subject = subject;
	}
	
	/**
	 * 设置证书公钥
	 */
	public void setSubjectPublicKeyInfo(SubjectPublicKeyInfo pubkey) throws PkiException
	{
		if (pubkey==null)
			throw new PkiException("pubkey is null");
		this.pubkey = pubkey;
	}
	
	/**
	 * 设置证书上级证书身份识别，仅X509Certificate.V2和X509Certificate.V3可用
	 */
	public void setIssuerUniqueID(BitString s) throws PkiException
	{
		// Checks against the version set so far, where V1 is 0; a later setVersion(V1) is caught
		// again in checkCompleteness.
		if (s!=null && version==0)
			throw new PkiException("v1 certificate has issuerUniqueID");
		issuerId = s;
	}
	
	/**
	 * 设置证书主体身份识别，仅X509Certificate.V2和X509Certificate.V3可用
	 */
	public void setSubjectUniqueID(BitString s) throws PkiException
	{
		if (s!=null && version==0)
			throw new PkiException("v1 certificate has subjectUniqueID");
		subjectId = s;
	}
	
	/**
	 * 设置证书扩展字段，仅X509Certificate.V3可用
	 */
	public void setExtensions(Extensions exts) throws PkiException
	{
		// Values 0 and 1 are V1 and V2; only V3 may carry extensions.
		if (exts!=null && (version==0||version==1))
			throw new PkiException("v1 v2 certificate has extensions");
		this.exts = exts;
	}
	
	/**
	 * 使用指定的signer和signAlgo生成证书<br>
	 * <ul>
	 * <li>用signAlgo分析出要使用的签名算法,并用之后续使用</li>
	 * <li>如果没有上级证书,就用1按照证书各个部分的类型构造出TBSCertificate对象</li>
	 * <li>如果有上级证书,就用上级证书的使用者名称作为当前证书的发行者名称,并用1构造为TBSCerticate对象</li>
	 * <li>用3返回的签名数据为2构造Signature对象</li>
	 * <li>用1构造出的TBSCertificate对象,上面构造出的signAlgoOid(用AlgorithmIdentifier包装)及4的返回值构造并返回证书</li>
	 * </ul>
	 */
	public X509Certificate sign(Signable signer, AlgorithmIdentifier signAlgo) throws PkiException
	{
		if (signer==null)
		{
			throw new PkiException("signer is null");
		}
		if (signAlgo==null)
		{
			throw new PkiException("signAlgo is null");
		}
		// buildTbs checks completeness first, so an unfinished builder throws before signer.sign
		// is called.
		Sequence tbs = buildTbs(signAlgo);
		byte[] input = tbs.encode();
		// The signer gets exactly the DER bytes of the TBS that is placed in the certificate, so
		// the signature covers the stored data.
		byte[] signature = signer.sign(signAlgo, input, 0, input.length);
		//crate certificate
		Sequence tcert = new Sequence(certType);
		// Order follows the Certificate schema. The same signAlgo fills the inner and outer
		// algorithm fields, so getSignatureAlgorithmIdentifier on the result finds them equal.
		tcert.add(tbs);
		tcert.add(signAlgo.getASN1Object());
		// Zero unused bits, which getSignature requires when the certificate is read back.
		tcert.add(new BitString(0, signature));
		// The constructor checks the built Sequence against the Certificate schema and encodes it.
		return new X509Certificate(tcert);
	}
	
	private void checkCompleteness() throws PkiException
	{
		if (serialNumber==null)
			throw new PkiException("no serialNumber");
		if (notBefore==null)
			throw new PkiException("no notBefore");
		if (notAfter==null)
			throw new PkiException("no notAfter");
		// Equal dates pass; only a notBefore strictly later than notAfter is rejected.
		if (notBefore.after(notAfter))
			throw new PkiException("notBefore after notAfter");
		if (subject==null)
			throw new PkiException("no subject");
		if (pubkey==null)
			throw new PkiException("no pubkey");
		if (issuerId!=null && version==0)
			throw new PkiException("v1 certificate has issuerUniqueID");
		if (subjectId!=null && version==0)
			throw new PkiException("v1 certificate has subjectUniqueID");
		if (exts!=null)
		{
			if (version==0 || version==1)
				throw new PkiException("v1 v2 certificate has extensions");
			//check duplicate extension
			int len = exts.size();
			// Compares every ordered pair of distinct indexes, so any two extensions with one OID
			// throw; three extensions take six comparisons.
			for (int i=0;i<len;++i)
			{
				String oid = exts.get(i).getOid();
				for (int j=0;j<len;++j)
				{
					if (i==j)
						continue;
					if (oid.equals(exts.get(j).getOid()))
						throw new PkiException("certificate has duplicate extension"+oid);
				}
			}
		}
	}
	
	private Sequence buildTbs(AlgorithmIdentifier signAlgo) throws PkiException
	{
		checkCompleteness();
		Sequence tbs = new Sequence(tbsType);
		// Fields are added in TBSCertificate schema order, and the version always goes inside its
		// [0] tag.
		tbs.add(new TaggedValue(versionType,new net.belrerix.pki.encoding.asn1.Integer(version)));
		tbs.add(new net.belrerix.pki.encoding.asn1.Integer(serialNumber));
		tbs.add(signAlgo.getASN1Object());
		//build name
		SequenceOf sname = subject.getASN1Object();
		// With an issuer certificate its subject names the issuer; without one, the new
		// certificate names itself as issuer.
		if (issuer!=null)
			tbs.add(issuer.getSubject().getASN1Object());
		else
			tbs.add(sname);
		tbs.add(buildValidity());
		// sname is added a second time, now as the subject field.
		tbs.add(sname);
		tbs.add(pubkey.getASN1Object());
		// Optional tagged fields are added only when set, in schema order [1], [2], [3].
		if (issuerId!=null)
			tbs.add(new TaggedValue(issuerIdType,issuerId));
		if (subjectId!=null)
			tbs.add(new TaggedValue(subjectIdType,subjectId));
		if (exts!=null)
			tbs.add(new TaggedValue(extsType,exts.getASN1Object()));
		return tbs;
	}
	
	private Sequence buildValidity() throws PkiException
	{
		Sequence validity = new Sequence(validityType);
		validity.add(new Time(notBefore).getASN1Object());
		validity.add(new Time(notAfter).getASN1Object());
		return validity;
	}
	
	public byte[] getSerialNumber()
	{
		// Returns the minimal two's complement bytes, so setPositiveSerialNumber({0x80}) reads
		// back as 00 80.
		if (serialNumber==null)
			return null;
		return serialNumber.toByteArray();
	}
}
