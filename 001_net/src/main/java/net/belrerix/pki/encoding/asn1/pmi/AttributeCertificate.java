/*
 * Wraps one attribute certificate and reads its fields on demand. Every constructor except the
 * Sequence one goes through init, which picks DER, bare Base64 or PEM from the first byte or
 * character and ends in initDer. initDer decodes against the shared "AttributeCertificate" type
 * and keeps both the ASN1Data tree and the encoded bytes. Getters look fields up in the tree by
 * dotted path such as "acinfo.serialNumber". Required fields throw PkiException when absent, while
 * issuerUniqueID and extensions return null. verify feeds getTbs, getSignatureValue and
 * getSignatureAlgorithmIdentifier to a caller-supplied Verifible, and derEncode and pemEncode
 * reuse the stored bytes instead of re-encoding.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X500Name;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
*<b>属性证书，利用公钥基础设施定义属性证书的标准格式，来管理系统有效安全性。</b>
*<br>属性证书用于将属性集合(如特权)与证书持有者绑定，能给持有者提供一些标准的信息。
*利用属性证书颁发机构对特权, 角色, 效益, 签字限制和从证书用户那里收集的其它信息进行验证和
*认证. 属性证书将持有者(holder)和属性(attribute)以及可选的颁发者(issuer)绑定在一起. 
*作为定义属性证书格式的基础, 属性证书有切断持有者和颁发证书的CA之间的联系的能力.不允
*许源公钥证书的持有者从属性证书那里获益，从而不透露公钥证书的序列号。属性证书是由
*属性证书机构签发的，签发了属性证书后，属性证书可以单独发布或通过属性证书库发布。属
*性证书通常包含一个或多个对象标识符（OID）以及基于标识符的属性值。属性证书可能包含
*在TBS中传递过来的以属性形式存在的主体的身份（如姓名或电子邮件地址）来帮助它来验证。
*/
public class AttributeCertificate
{
	/**
	 * Resolved once when the class loads; parsing in initDer and the match check in the Sequence
	 * constructor both use it, and getASN1Type exposes it to other code.
	 */
	private final static SequenceType type;
    
    static
    {
        type = (SequenceType)ASN1TypeManager.getInstance().get("AttributeCertificate");
    }
    
    /**
     * Parsed tree that every getter queries by dotted field path, so a getter fails only when its
     * path is missing, not at construction.
     */
    private ASN1Data cert;
	/**
	 * For byte and string input this is a private copy of the decoded DER. For the Sequence
	 * constructor it is produced by encoding the tree. derEncode hands out this same array.
	 */
	private byte[] encode;

    /**
    * v2 类型属性证书
    */
    public static final int V2 = 1;

    /**
    * 通过ASN1对象解析属性证书
    */
	public AttributeCertificate(Sequence value)
	throws PkiException
	{
		// A Sequence that does not fit the AttributeCertificate type is rejected here, before
		// anything is stored.
		if(!type.match(value)) {
            throw new PkiException("not AttributeCertificate");
        }
        
		this.cert = new ASN1Data("AttributeCertificate", value);
		// No raw bytes exist on this path, so the stored encoding is generated from the tree
		// rather than copied.
		this.encode = this.cert.encode();
	}
    
    /**
    * 解析DER编码并生成属性证书
    */
    public static AttributeCertificate decode(byte[] cert)
    throws PkiException
    {
        // Goes through the byte-array constructor, so it takes the same DER, Base64 or PEM input,
        // not DER alone.
        return new AttributeCertificate(cert);
    }

    /**
    * 解析PEM或Der编码的属性证书
    */
    public AttributeCertificate(byte[] cert)
    throws PkiException
    {
        init(cert, 0, cert.length);
    }

    /**
    * 解析PEM或Der编码的属性证书
    */
    public AttributeCertificate(byte[] cert, int offset, int len)
    throws PkiException
    {
        init(cert, offset, len);
    }

    /**
    * 解析PEM或Base64编码的属性证书
    */
    public AttributeCertificate(String cert)
    throws PkiException
    {
        init(cert);
    }

    private void init(byte[] cert, int offset, int len)
    throws PkiException
    {
        // Rejects a null array, a negative offset and an empty slice; the bounds check below needs
        // these to hold.
        if(cert == null || offset < 0 || len <= 0) {
            throw new PkiException("bad input param");
        }
        
        // The slice must end inside the array; for example, a 100-byte array with offset 90 and
        // len 20 fails because 110 > 100.
        if(offset + len > cert.length) {
            throw new PkiException("bad input param");
        }
        
        // 0x30 is the DER tag of a SEQUENCE. Base64 text of such DER starts with 'M', because the
        // top six bits of 0x30 are 001100, which is 12, and 12 maps to 'M'. A PEM header starts
        // with '-'.
        if(cert[offset] == 0X30)      //der
        {
            initDer(cert, offset, len);
        }
        else if(cert[offset] == 'M')  //base64
        {
            String tmp = null;
            try
            {
                // The Base64 slice is turned into text before decoding; UTF-8 is a charset every
                // Java platform must support.
                tmp = new String(cert, offset, len, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                    throw new PkiException("bad attrcert encode");
            }

            byte[] der = Base64.decode(true, tmp);
            // The decoded buffer is parsed from its start, and the original offset no longer
            // applies.
            initDer(der, 0, der.length);
        }
        else if(cert[offset] == '-')
        {
            String tmp = null;
            try
            {
                tmp = new String(cert, offset, len, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                throw new PkiException("bad attrcert encode");
            }
            // Expects the "ATTRIBUTE CERTIFICATE" label, the same label pemEncode writes, so the
            // output of pemEncode parses back here.
            byte[] der = Base64.pemDecode("ATTRIBUTE CERTIFICATE", tmp);
            initDer(der, 0, der.length);
        }
        else                    //unknow
        {
            throw new PkiException("bad attrcert encode");
        }        
    }

    /**
     * Same detection as the byte form but with no DER branch, since raw DER is not carried in a
     * String; any first character other than 'M' or '-' is rejected.
     */
    private void init(String cert)
    throws PkiException
    {
        if(cert == null || cert.length() == 0) {
            throw new PkiException("bad input param");
        }
        
        char first = cert.charAt(0);
        if(first == 'M') {
            byte[] der = Base64.decode(true, cert);
            initDer(der, 0, der.length);
        } else if(first == '-') {
            byte[] der = Base64.pemDecode("ATTRIBUTE CERTIFICATE", cert);
            initDer(der, 0, der.length);
        } else {
            throw new PkiException("bad cert encode");
        }
    }

    private void initDer(byte[] cert, int offset, int len)
    throws PkiException
    {
        // A null result means the bytes do not decode as the AttributeCertificate type.
        ASN1Object obj = ASN1Object.decode(cert, offset, len, type);
        if(obj == null){
            throw new PkiException("bad attrcert der encode");
        }

		this.cert = new ASN1Data("AttributeCertificate", obj);
		// Copying the slice keeps later changes to the caller's array out of derEncode and
		// pemEncode.
		this.encode = new byte[len];
		System.arraycopy(cert, offset, this.encode, 0, len);
    }

    /**
     * 使用签名算法验证证书的签名值
     *
     * @param verifier 签名者接口对象
     * @param pubKey 签名者的公钥
     * @return 返回值为true表示验证成功
     */
    public boolean verify(Verifible verifier, PublicKey pubKey)
    throws PkiException
    {
        // The signature is checked over the TBS as re-encoded from the parsed tree, not over a
        // slice of the stored bytes.
        byte[] tbs = getTbs();
        byte[] sign = getSignatureValue();

        // getSignatureAlgorithmIdentifier throws when the inner and outer algorithms differ, so
        // that case ends in PkiException rather than a false result.
        return verifier.verify(pubKey, getSignatureAlgorithmIdentifier(), tbs, 0, tbs.length, sign);
    }

    /**
     * 返回该证书的ASN1描述
     *
     * @return ASN1类型的对象
     */
    public ASN1Object getASN1Object() {
        return this.cert.getValue();
    }

    /**
     * 返回证书所属的ASN1类型
     *
     * @return ASN1类型的属性证书
     */
    public static SequenceType getASN1Type() {
        return type;
    }

    /**
     * The raw INTEGER value is returned; a certificate built with V2 reads back as 1.
     */
    public int getVersion()
    throws PkiException
    {
        ASN1Object ver = this.cert.getValue("acinfo.version");
        if(ver == null)
        {
            throw new PkiException("get version fail");
        }

        int version = ((net.belrerix.pki.encoding.asn1.Integer)ver).getIntegerValue();
        return version;
    }

    public byte[] getSerialNumber()
    throws PkiException
    {
        ASN1Object sn = this.cert.getValue("acinfo.serialNumber");
        if(sn == null) {
            throw new PkiException("get serialNumber fail");
        }

        byte[] snBuff = ((net.belrerix.pki.encoding.asn1.Integer)sn).getContentEncode();
        return snBuff;
    }

    /**
     * The holder field is expected to be a Sequence; the cast fails on anything else.
     */
    public Holder getHolder()
    throws PkiException
    {
        ASN1Object obj = this.cert.getValue("acinfo.holder");
        if(obj == null) {
            throw new PkiException("get holder fail");
        }
		return new Holder((Sequence)obj);
    }

    public AttCertIssuer getIssuer()
    throws PkiException
    {
        ASN1Object obj = this.cert.getValue("acinfo.issuer");
        if(obj == null) {
            throw new PkiException("get issuer fail");
        }
		// Passed on uncast, leaving AttCertIssuer to interpret the field's form.
		return new AttCertIssuer(obj);
    }

    /**
     * Requires the issuer to be in v2Form and throws otherwise; matchIssuerName turns that
     * exception into false.
     */
    public GeneralNames getV2IssuerName()
    throws PkiException
    {
        AttCertIssuer issuer = this.getIssuer();
        V2Form form = issuer.getV2Form();
        if(form == null) {
            throw new PkiException("issuer not V2Form");
        }
        
        return form.getIssuerName();
    }

    /**
     * Reads the algorithm inside acinfo, which is the copy covered by the signature; the outer
     * getter below reads the unsigned copy next to signatureValue.
     */
    public AlgorithmIdentifier getInnerSignatureAlgorithmIdentifier() 
    throws PkiException
    {
        ASN1Object ai = this.cert.getValue("acinfo.signature");
        if(ai == null)
        {
            throw new PkiException("get inner signature algorithm fail");
        }

        return new AlgorithmIdentifier((Sequence)ai);
    }

    public AlgorithmIdentifier getOutterSignatureAlgorithmIdentifier() 
    throws PkiException
    {
        ASN1Object ai = this.cert.getValue("signatureAlgorithm");
        if(ai == null) {
            throw new PkiException("get outter signature algorithm fail");
        }

        return new AlgorithmIdentifier((Sequence)ai);
    }

    /**
     * The only algorithm getter that checks both copies; verify uses it so that the algorithm
     * taken outside the signed part must equal the signed one.
     */
    public AlgorithmIdentifier getSignatureAlgorithmIdentifier() 
    throws PkiException
    {
        ASN1Object iAi = this.cert.getValue("acinfo.signature");
        if(iAi == null) {
            throw new PkiException("get inner signature algorithm fail");
        }
        
        ASN1Object oAi = this.cert.getValue("signatureAlgorithm");
        if(oAi == null) {
            throw new PkiException("get outter signature algorithm fail");
        }
        
        // Compares the two ASN.1 objects with equals; any difference rejects the certificate.
        if(!iAi.equals(oAi))
        {
            throw new PkiException("inner and outter signature algorithm differ");
        }

        return new AlgorithmIdentifier((Sequence)iAi);
    }

    /**
     * Builds a new list on each call. Every element of the SEQUENCE OF is cast to a Sequence and
     * wrapped in an Attribute.
     */
    public ArrayList<Attribute> getAttributes()
    throws PkiException
    {
        ASN1Object obj = this.cert.getValue("acinfo.attributes");
        if(obj == null)
        {
            throw new PkiException("get attributes algorithm fail");
        }

        ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		
		SequenceOf sets = (SequenceOf)obj;
        
        int size = sets.size();
        
        for(int i = 0; i < size; i ++)
        {
            Sequence attr = (Sequence)sets.get(i);
            attributes.add(new Attribute(attr));
        }

        return attributes;
    }

    /**
     * Optional field: null means absent and is not an error.
     */
    public BitString getIssuerUniqueID()
    throws PkiException
    {
        ASN1Object obj = this.cert.getValue("acinfo.issuerUniqueID");
        if(obj == null) {
            return null;
        }
        
        return (BitString)obj;
    }

    /**
     * Optional like issuerUniqueID; null when the certificate has no extensions.
     */
    public Extensions getExtensions()
    throws PkiException
    {
        ASN1Object obj = this.cert.getValue("acinfo.extensions");
        if(obj == null) {
            return null;
        }

        return new Extensions((SequenceOf)obj);
    }

    public byte[] getSignatureValue()
    throws PkiException
    {
        ASN1Object sign = this.cert.getValue("signatureValue");
        if(sign == null) {
            throw new PkiException("get signatureValue fail");
        }

        BitString bitString = (BitString)sign;
        // Signature bytes must fill whole octets; a BIT STRING with, for example, 3 unused bits is
        // rejected rather than passed to the verifier.
        if(bitString.getUnusedBits() != 0) {
            throw new PkiException("signature's unusedBits is not zeor " + bitString.getUnusedBits());
        }
        
        byte[] signBuff = bitString.getValue();
        return signBuff;
    }
    
    public byte[] getTbs()
    throws PkiException
    {
        ASN1Object tbs = this.cert.getValue("acinfo");
        if(tbs == null) {
            throw new PkiException("get acinfo fail");
        }

		// The tree re-encodes acinfo on each call, so the result is a fresh array.
		return tbs.encode();
    }

    public Date getNotBefore()
    throws PkiException
    {
        ASN1Object notBefore = this.cert.getValue("acinfo.attrCertValidityPeriod.notBeforeTime");
        if(notBefore == null) {
            throw new PkiException("get notBefore fail");
        }

        // The validity times are read as GeneralizedTime; the cast fails if the tree holds another
        // time type.
        return ((GeneralizedTime)notBefore).getTime();
    }

    /**
     * 获取证书过期时间
     *
     * @return Date类型对象表示过期时间
     */
    public Date getNotAfter()
    throws PkiException
    {
        ASN1Object notAfter = this.cert.getValue("acinfo.attrCertValidityPeriod.notAfterTime");
        if(notAfter == null) {
            throw new PkiException("get notAfter fail");
        }

        return ((GeneralizedTime)notAfter).getTime();
    }

    /**
    * 判断属性证书当前是否有效
    */
    public boolean isInValidity()
    throws PkiException
    {
        // Checks against the current system clock.
        return isInValidity(new Date());
    }

    /**
    * 判断属性证书在给定的时间是否有效
    */
    public boolean isInValidity(Date d)
    throws PkiException
    {
        // Both bounds are inclusive: a date equal to notBefore or to notAfter is neither before
        // nor after them, so it counts as valid.
        if(d.before(this.getNotBefore()))
        {
            return false;
        }
        
        if(d.after(this.getNotAfter()))
        {
            return false;
        }

        return true;
    }

    /**
    * 将证书以DER格式编码
    */
    public byte[] derEncode()
    {
        // Returns the internal array without copying, so changes made by a caller show up in later
        // derEncode and pemEncode results.
        return this.encode;
    }
    
/**
    * 测试属性证书签发者名称是否匹配给定公钥证书的主题
    */
    public boolean matchIssuerName(X509Certificate issuerCert)
    {
        // Every failure path, including a thrown PkiException, yields false rather than an error.
        try {
            if(issuerCert == null) {
                return false;
            }

            GeneralNames gns = this.getV2IssuerName();
            if(gns == null) {
                return false;
            }
            
            // Only an issuer with exactly one general name can match; two or more names return
            // false even if one of them is right.
            if(gns.size() != 1) {
                return false;
            }

            GeneralName gn = gns.get(0);
            // 4: directoryName
            if(gn.getType() != 4) {
                return false;
            }

            X500Name x500 = gn.getDirectoryName();
            X500Name tmp = issuerCert.getSubject();
            // Compares with X500Name.equals against the certificate subject, the same value the
            // builder's issuer-certificate constructor puts into the v2Form.
            return x500.equals(tmp);
        } catch(PkiException e) {
            return false;
        }
    }
    
    /**
    * 将证书以PEM格式编码
    */
    public String pemEncode()
    {
        // Uses the same label that init's PEM branch passes to pemDecode.
        return Base64.pemEncode("ATTRIBUTE CERTIFICATE", this.encode);
    }
}
