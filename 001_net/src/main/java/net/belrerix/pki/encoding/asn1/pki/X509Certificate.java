/*
 * Wraps one X.509 certificate. The constructors take a built Sequence, DER bytes, or Base64/PEM
 * text, and every byte or text input goes through init to initDer. The object keeps both the
 * decoded ASN1Data tree and the raw DER bytes. Each getter reads one field from that tree by a
 * dotted path. Required fields throw PkiException when missing, while the unique IDs and
 * extensions return null. The stored bytes back derEncode, pemEncode, equals and hashCode.
 * verifySignature joins getTbs, getSignature and getSignatureAlgorithmIdentifier and hands them to
 * a Verifible supplied by the caller, and the URL getters walk the CRL distribution point and
 * information access extensions.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * X.509证书
 * <p>包装了ASN.1编码表达的数字证书,以易用方法提供访问字段的能力,可以拿来即用.
 * <p>X.509证书格式如下:<br>
 * CertificateSerialNumber ::= INTEGER<br>
 * <pre>
 * Certificate ::= SEQUENCE {
 *      tbsCertificate       TBSCertificate,
 *      signatureAlgorithm   AlgorithmIdentifier,
 *      signature            BIT STRING }
 *
 * TBSCertificate  ::=  SEQUENCE  {
 *      version         [0]  Version DEFAULT v1,
 *      serialNumber         CertificateSerialNumber,
 *      signature            AlgorithmIdentifier,
 *      issuer               Name,
 *      validity             Validity,
 *      subject              Name,
 *      subjectPublicKeyInfo SubjectPublicKeyInfo,
 *      issuerUniqueID  [1]  IMPLICIT UniqueIdentifier OPTIONAL,
 *      -- If present, version MUST be v2 or v3
 *      subjectUniqueID [2]  IMPLICIT UniqueIdentifier OPTIONAL,
 *      -- If present, version MUST be v2 or v3
 *      extensions      [3]  Extensions OPTIONAL
 *      -- If present, version MUST be v3 --  }
 *
 * Version  ::=  INTEGER  {  v1(0), v2(1), v3(2)  }
 *
 * Validity ::= SEQUENCE {
 *      notBefore      Time,
 *      notAfter       Time  }
 *
 * Time ::= CHOICE {
 *      utcTime        UTCTime,
 *      generalTime    GeneralizedTime  }
 *
 * UniqueIdentifier  ::=  BIT STRING
 * </pre>
 * 
 * @see Extensions
 */
public final class X509Certificate
{
	/**
	 * Decoded tree under the "Certificate" type; every getter reads paths such as
	 * "tbsCertificate.subject" from it.
	 */
	private ASN1Data cert;
	/**
	 * DER bytes of the whole certificate; derEncode and pemEncode output them, and they are the
	 * only input to equals and hashCode.
	 */
	private byte[] encode;
	/**
	 * Filled in by initDer, so it is set for objects built from bytes or text; the Sequence
	 * constructor does not assign it.
	 */
	private String publicKeyAlgoOid;

	/**
	 * Shared schema, used to check a passed Sequence and to drive DER decoding; getASN1Type
	 * returns it cast to SequenceType.
	 */
	private final static ASN1Type type = ASN1TypeManager.getInstance().get("Certificate");

	/** 证书版本1 */
	public static final int V1 = 0;
	/** 证书版本2 */
	public static final int V2 = 1;
	/** 证书版本3 */
	public static final int V3 = 2;

	/**
	 * 通过ASN.1编码导出X.509证书
	 */
	public X509Certificate(Sequence cert) throws PkiException
	{
		// Rejects a Sequence whose structure does not fit the Certificate schema before any field
		// is assigned.
		if (!type.match(cert))
		{
			throw new PkiException("bad cert");
		}
		this.cert = new ASN1Data("Certificate", cert);
		// Encodes the given Sequence once, so derEncode, equals and hashCode behave as they do for
		// decoded input.
		this.encode = cert.encode();
	}

	/**
	 * 解码DER编码的证书
	 */
	public X509Certificate(byte[] encode) throws PkiException
	{
		init(encode, 0, encode.length);
	}
	
	public X509Certificate(byte[] encode, int offset, int len) throws PkiException
	{
		init(encode, offset, len);
	}

	/**
	 * 解码PEM编码或纯BASE64编码的证书字符串
	 */
	public X509Certificate(String encode) throws PkiException
	{
		init(encode);
	}

	/**
	 * 解码DER编码的证书,人性化使用命名.同X509Certificate(encode)
	 */
	static public X509Certificate decode(byte[] encode) throws PkiException
	{
		return new X509Certificate(encode);
	}

	/**
	 * 从字节串中解码数字证书.<br>
	 * 字节串中第一个字节应该为0x30(DER),0x4D("M",BASE64)或0x2D("-",PEM)
	 * @param cert 包含证书的字节串
	 * @throws PkiException 如果发现编码格式错误
	 */
	private void init(byte[] cert, int offset, int len) throws PkiException
	{
		// Offset and length are checked before cert[offset] is read, so an empty or out-of-range
		// slice throws PkiException rather than an index error.
		if (cert == null || offset < 0 || len <= 0)
		{
			throw new PkiException("bad input param");
		}
		if (offset + len > cert.length)
		{
			throw new PkiException("bad input param");
		}
		// The first byte picks the format. For example, bytes 30 82 ... go straight to initDer,
		// while text starting "-----BEGIN" is PEM-decoded first.
		if (cert[offset] == 0x30) // DER
		{
			initDer(cert, offset, len);
		}
		else if (cert[offset] == 0x4D)
		{
			String text = null;
			try
			{
				// The slice is turned into a String because both Base64 decoders take text; UTF-8
				// is always available in Java, but the checked exception must still be caught.
				text = new String(cert, offset, len, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new PkiException("bad cert encode");
			}
			// The decoded DER lives in a new array starting at zero, so initDer gets the whole
			// array rather than the caller's offset.
			byte[] c = Base64.decode(true, text);
			initDer(c, 0, c.length);
		}
		else if (cert[offset] == 0x2D)
		{
			String text = null;
			try
			{
				text = new String(cert, offset, len, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new PkiException("bad cert encode");
			}
			byte[] c = Base64.pemDecode("CERTIFICATE", text);
			initDer(c, 0, c.length);
		}
		else
		{
			throw new PkiException("bad cert encode");
		}
	}

	/**
	 * 从字符串中解码数字证书.<br>
	 * 字符串中第一个字符应该为'M'或'-'
	 * @throws PkiException 如果发现编码格式错误
	 */
	private void init(String cert) throws PkiException
	{
		// Dispatches on the first character like the byte-array init; null or empty text is
		// rejected before charAt(0) is read.
		if (cert == null || cert.length() == 0)
		{
			throw new PkiException("bad input param");
		}
		if (cert.charAt(0) == 'M')
		{
			byte[] c = Base64.decode(true, cert);
			initDer(c, 0, c.length);
		}
		else if (cert.charAt(0) == '-')
		{
			byte[] c = Base64.pemDecode("CERTIFICATE", cert);
			initDer(c, 0, c.length);
		}
		else
		{
			throw new PkiException("bad cert encode");
		}
	}

	private void initDer(byte[] cert, int offset, int len) throws PkiException
	{
		// The Certificate schema drives the parse; a null result means the bytes did not decode as
		// a certificate.
		ASN1Object o = ASN1Object.decode(cert, offset, len, type);
		if (o == null)
		{
			throw new PkiException("bad cert der encode");
		}
		this.cert = new ASN1Data("Certificate", o);
		// Only the len bytes from offset are copied, so a certificate taken from a larger buffer
		// keeps just its own encoding.
		this.encode = new byte[len];
		System.arraycopy(cert, offset, encode, 0, len);
		// Reading the key info here also makes construction throw if the subject public key field
		// cannot be read.
		publicKeyAlgoOid = getSubjectPublicKeyInfo().getAlgorithm().getOid();
	}

	/**
	 * 将数字证书以DER格式进行编码输出.
	 * @return 存放输出数据的字节数组
	 */
	public byte[] derEncode()
	{
		// Returns the stored array itself, not a copy.
		return encode;
	}

	/**
	 * 将数字证书以PEM格式进行编码输出
	 * @return PEM格式的证书(BASE64编码),含前缀和后缀;
	 */
	public String pemEncode()
	{
		return Base64.pemEncode("CERTIFICATE", encode);
	}

	/**
	 * 获得证书数据
	 */
	public Sequence getCertObject()
	{
		// Returns the same top-level Certificate Sequence as getASN1Object.
		return (Sequence)cert.getValue();
	}

	/**
	 * 获得证书
	 */
	public Sequence getASN1Object()
	{
		return (Sequence)cert.getValue();
	}

	/**
	 * 获得证书的版本.<br>
	 * 一个证书只可能是v1 v2或v3之中的一个
	 * @return 证书版本:V1,V2或V3
	 * @throws PkiException
	 *             如果编码有误,产生异常
	 */
	public int getVersion() throws PkiException
	{
		// The path ends in "value" to step through the [0] tag to the INTEGER; a null result
		// throws.
		ASN1Object v = cert.getValue("tbsCertificate.version.value");
		if (v == null)
		{
			throw new PkiException("get version fail");
		}
		return((net.belrerix.pki.encoding.asn1.Integer)v).getIntegerValue();
	}

	/**
	 * 获得证书的序列号
	 * @return 存有序列号数据的字节数组
	 */
	public byte[] getSerialNumber() throws PkiException
	{
		ASN1Object v = cert.getValue("tbsCertificate.serialNumber");
		if (v == null)
		{
			throw new PkiException("get serialNumber fail");
		}
		// Returns the INTEGER content octets as encoded, so serial 128 comes back as the two bytes
		// 00 80.
		return ((net.belrerix.pki.encoding.asn1.Integer)v).getContentEncode();
	}

	/**
	 * 获得发行者签名算法.<br>
	 * 包括算法类型和算法必须的额外参数,如签名算法可能的Salt字段
	 * @return 签名算法标识符
	 */
	public AlgorithmIdentifier getSignatureAlgorithmIdentifier() throws PkiException
	{
		ASN1Object v1 = cert.getValue("tbsCertificate.signature");
		if (v1 == null)
		{
			throw new PkiException("get inner signature algorithm fail");
		}
		ASN1Object v2 = cert.getValue("signatureAlgorithm");
		if (v2 == null)
		{
			throw new PkiException("get outter signature algorithm fail");
		}
		// The TBS signature field and the outer signatureAlgorithm must be equal as ASN.1 objects;
		// a mismatch throws instead of picking one.
		if (!v1.equals(v2))
		{
			throw new PkiException("inner and outter signature algorithm differ");
		}
		return new AlgorithmIdentifier((Sequence)v1);
	}

	/**
	 * 获得TBSCertificate中的签名算法标识符.<br>
	 */
	public AlgorithmIdentifier getInnerSignatureAlgorithmIdentifier() throws PkiException
	{
		ASN1Object v = cert.getValue("tbsCertificate.signature");
		if (v == null)
		{
			throw new PkiException("get inner signature algorithm fail");
		}
		return new AlgorithmIdentifier((Sequence)v);
	}
	
	/**
	 * 获得证书外层的签名算法标识符.<br>
	 */
	public AlgorithmIdentifier getOutterSignatureAlgorithmIdentifier() throws PkiException
	{
		ASN1Object v = cert.getValue("signatureAlgorithm");
		if (v == null)
		{
			throw new PkiException("get outter signature algorithm fail");
		}
		return new AlgorithmIdentifier((Sequence)v);
	}

	/**
	 * 获得证书发行者信息
	 * @return X.500名称结构,包含多个属性,都是证书发行者信息.
	 */
	public X500Name getIssuer() throws PkiException
	{
		ASN1Object v = cert.getValue("tbsCertificate.issuer");
		if (v == null)
		{
			throw new PkiException("get issuer fail");
		}
		return new X500Name((SequenceOf)v);
	}

	/**
	 * 获得证书有效期起始时间
	 */
	public Date getNotBefore() throws PkiException
	{
		ASN1Object v = cert.getValue("tbsCertificate.validity.notBefore");
		if (v == null)
		{
			throw new PkiException("get notBefore fail");
		}
		// The notBefore value is wrapped in Time to turn it into a Date.
		return new Time(v).getTime();
	}

	/**
	 * 获得证书有效期截止时间
	 */
	public Date getNotAfter() throws PkiException
	{
		ASN1Object v = cert.getValue("tbsCertificate.validity.notAfter");
		if (v == null)
		{
			throw new PkiException("get notAfter fail");
		}
		return new Time(v).getTime();
	}

	/**
	 * 判断当前证书是否在有效期内
	 */
	public boolean isInValidity() throws PkiException
	{
		return isInValidity(new Date());
	}
	
	/**
	 * 判断给定时间是否在证书有效期内
	 */
	public boolean isInValidity(Date t) throws PkiException
	{
		// Both bounds are inclusive, because only strictly before or strictly after returns false.
		// Both dates are read from the tree again on each call.
		if (t.before(getNotBefore()))
			return false;
		if (t.after(getNotAfter()))
			return false;
		return true;
	}

	/**
	 * 获得证书使用者信息
	 * @return X.500名称结构,包含多个属性,都是证书使用者信息.
	 */
	public X500Name getSubject() throws PkiException
	{
		ASN1Object v = cert.getValue("tbsCertificate.subject");
		if (v == null)
		{
			throw new PkiException("get subject fail");
		}
		return new X500Name((SequenceOf)v);
	}

	/**
	 * 获得证书中包含的公钥信息
	 */
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() throws PkiException
	{
		ASN1Object v = cert.getValue("tbsCertificate.subjectPublicKeyInfo");
		if (v == null)
		{
			throw new PkiException("get subjectPublicKeyInfo fail");
		}
		return new SubjectPublicKeyInfo((Sequence)v);
	}

	/**
	 * 获得发行者唯一身份信息.<br>
	 * 只有v2或v3的证书有发行者唯一身份信息和使用者唯一身份信息
	 * @return 唯一身份信息，类型为ASN.1 BIT STRING
	 */
	public BitString getIssuerUniqueID() throws PkiException
	{
		// Optional field: when it is absent this returns null instead of throwing, unlike the
		// required fields.
		ASN1Object v = cert.getValue("tbsCertificate.issuerUniqueID.value");
		if (v == null)
		{
			return null;
		}
		return (BitString)v;
	}

	/**
	 * 获得使用者唯一身份信息.<br>
	 * 只有v2或v3的证书有发行者唯一身份信息和使用者唯一身份信息
	 * @return 唯一身份信息，类型为ASN.1 BIT STRING
	 */
	public BitString getSubjectUniqueID() throws PkiException
	{
		ASN1Object v = cert.getValue("tbsCertificate.subjectUniqueID.value");
		if (v == null)
		{
			return null;
		}
		return (BitString)v;
	}

	/**
	 * 获得证书扩展列表.<br>
	 * 只有v3的证书才有扩展列表字段.<br>
	 * 在V1 V2版本的证书中,将返回null值.<br>
	 * 在应用程序中,可以考虑在V1 V2版本的证书中模拟一个扩展列表,从而对各种版本证书做统一处理
	 */
	public Extensions getExtensions() throws PkiException
	{
		// Returns null when there is no [3] extensions field; the three URL getters turn that into
		// NonExistentException.
		ASN1Object v = cert.getValue("tbsCertificate.extensions.value");
		if (v == null)
		{
			return null;
		}
		return new Extensions((SequenceOf)v);
	}

	/**
	 * 获取TBS
	 * @return TBS数据
	 * @throws PkiException
	 */
	public byte[] getTbs() throws PkiException
	{
		ASN1Object v = cert.getValue("tbsCertificate");
		if (v == null)
		{
			throw new PkiException("get tbsCertificate fail");
		}
		// Encodes the TBSCertificate subtree; these are the bytes verifySignature passes as the
		// signed data.
		return v.encode();
	}

	/**
	 * 获得发行者的电子签名.<br>
	 * 从ASN.1 BIT STRING中提取电子签名数据
	 * @return 电子签名数据
	 */
	public byte[] getSignature() throws PkiException
	{
		ASN1Object v = cert.getValue("signature");
		if (v == null)
		{
			throw new PkiException("get signature fail");
		}
		// The bit string must have zero unused bits so its bytes can be returned whole; any other
		// count throws.
		BitString s = (BitString)v;
		//make sure signature's unused bits is zero
		if (s.getUnusedBits() != 0)
		{
			throw new PkiException("signature's unusedBits is not zeor " + s.getUnusedBits());
		}
		return s.getValue();
	}

	/**
	 * 用发行者的公钥验证证书的签名信息.<br>
	 * <ul>
	 * <li>1.通过<code>getSignature()</code>获取数字签名数据</li>
	 * <li>2.通过<code>getTbs()</code>获取证书的主体信息数据</li>
	 * <li>3.通过<code>getSignatureAlgorithmIdentifier()</code>获取数字签名的算法类型</li>
	 * <li>4.用<code>spi</code>及<code>pub</code>指定的公钥完成数字签名验证运算</li>
	 * </ul>
	 * @param spi
	 *            第三方加解密服务提供者
	 * @param pub
	 *            进行匹配的公钥,一般是证书发行者对应的公钥
	 * @return 验证结果,true-验证通过 false-验证失败
	 * @throws PkiException
	 *             如果数字证书存在问题.使用者应该视之为验证失败
	 */
	public boolean verifySignature(Verifible spi, PublicKey pub) throws PkiException
	{
		// Each of these calls can throw PkiException before spi.verify runs, including when the
		// inner and outer algorithms differ.
		byte[] tbs = getTbs();
		byte[] signature = getSignature();
		return spi.verify(pub, getSignatureAlgorithmIdentifier(), tbs, 0, tbs.length, signature);
	}

	/**
	 * 判断两个证书的等效性
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof X509Certificate))
			return false;
		X509Certificate a = (X509Certificate)o;
		// Equality is byte-for-byte on the DER encoding; hashCode is computed from the same bytes.
		return Arrays.equals(this.encode, a.encode);
	}

	/**
	 * 与equals一致的哈希值
	 */
	public int hashCode()
	{
		return Arrays.hashCode(this.encode);
	}
	
	/**
	 * 判断是否是国密证书
	 */
	public boolean isSM2()
	{
		try {
			// Any exception while reading the key info counts as not SM2.
			return getSubjectPublicKeyInfo().isSM2();
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 判断是否是RSA证书
	 */
	public boolean isRSA()
	{
		try
		{
			// Matches the key algorithm OID against three fixed values; any exception, such as an
			// unreadable key field, yields false.
			String oid = getSubjectPublicKeyInfo().getAlgorithm().getOid();
			if (oid.equals("1.2.840.113549.1.1.1") || 
				oid.equals("1.2.840.113549.1.1.7") || 
				oid.equals("1.2.840.113549.1.1.10"))
				return true;
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
		
	/**
	 * 获取证书类型
	 */
	public static SequenceType getASN1Type()
	{
		return (SequenceType)type;
	}	
	
	/**
	 * 获取CRL URL地址
	 */
	public String[] getCRLUrl() throws PkiException
	{
		ArrayList<String> arrayList=new ArrayList<String>();
		Extensions extensions = getExtensions();
		if(extensions==null)
		{
			throw new NonExistentException("no extensions");
		}
		// A missing extensions field and a missing CRL distribution points extension both throw
		// NonExistentException rather than returning an empty array.
		Extension extension=extensions.get("2.5.29.31");
		if(extension==null)
		{
			throw new NonExistentException("no crldp extension");
		}
		// The cast relies on getExtensionObject returning the parsed distribution points object
		// for this OID.
		CRLDistributionPointsExtension crldp=(CRLDistributionPointsExtension)extension.getExtensionObject();
    	int size=crldp.size();
    	for(int i=0;i<size;i++)
    	{
    		DistributionPoint point=crldp.get(i);
    		DistributionPointName name=point.getDistributionPoint();
    		// only full name distribution points are supported
    		if(name!=null && name.getType()==0)
    		{
    			GeneralNames urls=name.getFullName();
    			int usize=urls.size();
    			for(int j=0;j<usize;j++)
    			{
    				GeneralName gn=urls.get(j);
    				// Only general names of type 6, the ones read through getURI, are kept; a
    				// point with several such names adds every one.
    				if(gn.getType()==6)
    					arrayList.add(gn.getURI());
    			}
    		}
    	}
    	// An extension that holds only relative names or non-URI names still ends in
    	// NonExistentException.
    	if (arrayList.size()==0)
    		throw new NonExistentException("no crl url in crldp extension");
    	return (String[])arrayList.toArray(new String[0]);
	}
	
	/**
	 * 获取OCSP URL地址
	 */
	public String getOcspUrl() throws PkiException
	{
		Extensions extensions = getExtensions();
		if(extensions==null)
		{
			throw new NonExistentException("no extensions");
		}
		Extension extension=extensions.get("1.3.6.1.5.5.7.1.1");
		if(extension==null)
		{
			throw new NonExistentException("no aia extension");
		}
		InfoAccessExtension aia=(InfoAccessExtension)extension.getExtensionObject();
    	int size=aia.size();
    	for(int i=0;i<size;i++)
    	{
			AccessDescription accessDes=aia.get(i);
			String accessMethod=accessDes.getAccessMethod();
			// Returns the first OCSP description whose location is type 6; a description with
			// another location type is skipped and the search goes on.
			if (accessMethod.equals("1.3.6.1.5.5.7.48.1"))
			{
				GeneralName location=accessDes.getAccessLocation();
				if (location.getType()!=6)
					continue;
				return location.getURI();
			}
		}
		throw new NonExistentException("no ocsp url in aia extension");
	}

	/**
	 * 获取CA证书下载地址
	 */
	public String[] getCACertUrl() throws PkiException
	{
		Extensions extensions = getExtensions();
		if(extensions==null)
		{
			throw new NonExistentException("no extensions");
		}
		// Same information access lookup as getOcspUrl, but it collects every CA-issuer location
		// of type 6 instead of stopping at the first.
		Extension extension=extensions.get("1.3.6.1.5.5.7.1.1");
		if(extension==null)
		{
			throw new NonExistentException("no aia extension");
		}
		InfoAccessExtension aia=(InfoAccessExtension)extension.getExtensionObject();
    	int size=aia.size();
    	ArrayList<String> arrayList=new ArrayList<String>();
    	for(int i=0;i<size;i++)
    	{
			AccessDescription accessDes=aia.get(i);
			String accessMethod=accessDes.getAccessMethod();
			if (accessMethod.equals("1.3.6.1.5.5.7.48.2"))
			{
				GeneralName location=accessDes.getAccessLocation();
				if (location.getType()==6)
					arrayList.add(location.getURI());
			}
		}
		if (arrayList.size()==0)
			throw new NonExistentException("no ca issuer url in aia extension");
		return (String[])arrayList.toArray(new String[0]);
	}

	/**
	 * Package-private accessor for the OID cached by initDer.
	 */
	String getPublicKeyAlgorithmOid()
	{
		return publicKeyAlgoOid;
	}
}
