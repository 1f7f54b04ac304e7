/*
 * Wraps a CMS EnvelopedData structure, kept as an ASN1Data tree, that is built from a parsed
 * Sequence, from encoded bytes or from its parts, and accepts the structure either bare or inside
 * a ContentInfo wrapper. When the input is wrapped, the ContentInfo's OID sets the isQ7 flag (OID
 * gives false, SM2_OID gives true) and only the inner value is kept. encode(true) and
 * getContentInfo rebuild the wrapper from that flag. Before decrypt is called, setSymEncrypter
 * must be called, along with at least one of setCertAndPrivKey or setCertAndPrivKeys. The optional
 * KDF and key-unwrap implementations are passed through to RecipientInfos. decrypt recovers the
 * content key from the recipients, records the matching certificate for getDecryptCert, and then
 * decrypts the encrypted content.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;
import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.IKeyUnwrap;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;

/**
 * EnvelopedData
 *
 */
public final class EnvelopedData {

	/**
	 * Schemas looked up by name once, when the class loads: type matches a bare EnvelopedData and
	 * contentInfoType matches the ContentInfo wrapper.
	 */
	private static final SequenceType type;
	private static final InstanceOfType contentInfoType;
	
	/**
	 * Always holds the bare EnvelopedData value; when the input is wrapped, only the wrapper's
	 * inner value is stored here.
	 */
	private ASN1Data env;
	/**
	 * Records whether the input arrived wrapped in ContentInfo; the constructors that take parts
	 * always set it false. encode takes its own flag and does not read this field.
	 */
	private boolean isContentInfo;
	
	private SymEncrypter symDecrypter;
	
	//多用户解析私钥的集合
	private Iterator<X509CertificateAndPrivateKey> certAndPrivKeys;
	/**
	 * Single key that decryptSymKey tries before the iterator; setCertAndPrivKey refuses a key
	 * that has no private-key decrypter.
	 */
	private X509CertificateAndPrivateKey certAndPrivKey;
	/**
	 * Certificate of the recipient whose key recovered the content key; decryptSymKey sets it and
	 * decrypt sets it back to null if content decryption then fails.
	 */
	private X509Certificate cert;
	
	/**
	 * Chooses which OID getContentInfo writes: SM2_OID when true, OID otherwise.
	 */
	private boolean isQ7 = false;

	/**
	 * Both implementations are optional and are passed unchanged, even when null, to
	 * RecipientInfos.decrypt.
	 */
	private IKDF kdfObj;
	private IKeyUnwrap keyunwrapObj;
	
	//OID常量
    public final static String OID = "1.2.840.113549.1.7.3";
    
    //SM2的常量
    private final static String SM2_OID="1.2.156.10197.6.1.4.2.3";
	
	static{
		
		type = (SequenceType)ASN1TypeManager.getInstance().get("EnvelopedData"); 
		contentInfoType = (InstanceOfType)ASN1TypeManager.getInstance().get("ContentInfo");
	}
	
	public EnvelopedData(Sequence env) throws PkiException{
		
		// The ContentInfo form is tried first. Its element 0 is the content-type OID and its
		// "value" field holds the EnvelopedData.
		if(contentInfoType.match(env)){
			
			String oid = ((ObjectIdentifier)env.get(0)).getString();
			if(oid.equals(EnvelopedData.OID)){
			
				isQ7=false;
			}
			else if(oid.equals(EnvelopedData.SM2_OID)){
				
				isQ7=true;
			}
			else{
				throw new PkiException("not EnvelopedData");
			}
			
			// Reassigns the parameter to the inner sequence, so the field set below never holds
			// the wrapper.
			env = (Sequence)env.get("value");
			isContentInfo = true;
		}
		else if(type.match(env)){
			
			isContentInfo = false;
		}
		else{
			
			// A sequence that matches neither schema is rejected without any further parsing.
			throw new PkiException("bad EnvelopedData");
		}

		this.env = new ASN1Data("EnvelopedData", env);
	}
	

    public EnvelopedData(int version, OriginatorInfo originatorInfo, RecipientInfos recipientInfos,
                EncryptedContentInfo encryptedContentInfo, Attributes unprotectedAttrs, boolean isQ7)throws PkiException{
		
		if(null == recipientInfos){
			throw new PkiException("recipientInfos is null");
		}
		
		if(null == encryptedContentInfo){
			throw new PkiException("encryptedContentInfo is null");
		}
		
		// Elements are added in schema order: version, optional originatorInfo tagged 0,
		// recipientInfos, encryptedContentInfo, optional unprotectedAttrs tagged 1. A null
		// optional part is left out.
		Sequence seq = new Sequence(type);    
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		if(originatorInfo!=null){
			seq.add(new TaggedValue(128, 0, true, originatorInfo.getASN1Object()));
		}
		seq.add(recipientInfos.getASN1Object());
		seq.add(encryptedContentInfo.getASN1Object());
		
		if(unprotectedAttrs != null){
			seq.add(new TaggedValue(128, 1, true, unprotectedAttrs.getASN1Object()));
		}
		
		isContentInfo = false;
		this.isQ7=isQ7;
		env = new ASN1Data("EnvelopedData", seq);
	}    
    
    public EnvelopedData(int version, OriginatorInfo originatorInfo, RecipientInfos recipientInfos,
            EncryptedContentInfo encryptedContentInfo, Attributes unprotectedAttrs)throws PkiException{
    	
    	// Same as the six-argument constructor with isQ7 false, so encode(true) writes the OID
    	// constant.
    	this(version,originatorInfo,recipientInfos,encryptedContentInfo,unprotectedAttrs,false);
    }
	public EnvelopedData(byte[] data) throws PkiException{
		
		init(data,0,data.length);
	}
	
	public EnvelopedData(byte[] data,int start,int len) throws PkiException{
		
		init(data,start,len);
	}
	
	public static EnvelopedData decode(byte[] data) throws PkiException{
		
		return new EnvelopedData(data);
	}
	
	private void init(byte[] data,int start,int len) throws PkiException{
		
		// Rejects null data, a negative start, an empty range or a range running past the end; for
		// example, start 10 with len 20 needs a data.length of at least 30.
		if(data==null || start<0 || len<=0 || start+len>data.length){
			
			throw new PkiException("bad input param");
		}
		
		Sequence seq = null;
		Sequence content = null;
		
		// A null result means the bytes are not a ContentInfo, and they are then decoded again as
		// a bare EnvelopedData.
		seq = decodeContentInfo(data,start,len);	
		
		if(seq!=null){
			
			ObjectIdentifier id = (ObjectIdentifier)seq.get(0);
			String oid = id.getString();
			if(oid.equals(EnvelopedData.OID)){
			
				isQ7=false;
			}
			else if(oid.equals(EnvelopedData.SM2_OID)){
				
				isQ7=true;
			}
			else{
				// A ContentInfo carrying any other OID throws here rather than falling back to the
				// bare form.
				throw new PkiException("not EnvelopedData");
			}
			
			content = (Sequence)seq.get("value");
			this.env = new ASN1Data("EnvelopedData", content);
			
			isContentInfo = true;
		}
		else{

			seq = (Sequence)ASN1Object.decode(data, start, len, type);
			
			if(seq==null){
				
				throw new PkiException("bad  EnvelopedData encode");
			}
			
			this.env = new ASN1Data("EnvelopedData", seq);
			
			isContentInfo = false;
		}
		
	}
	
	/**
	 * Turns a PkiException from the ContentInfo decode into null so init can try the bare form;
	 * exceptions of other types are not caught.
	 */
	private Sequence decodeContentInfo(byte[] data,int start,int len){
		
		Sequence seq = null;
		try {
			seq = (Sequence)ASN1Object.decode(data, start, len, contentInfoType);
		} catch (PkiException e) {
			//如果发生ASN1异常，即不是ContentInfo结构，就返回null
			seq = null;
		}	
		
		return seq;
	}

	public int getVersion() throws PkiException{
		
		ASN1Object obj = this.env.getValue("version");
		if(obj == null){
			throw new PkiException("get version fail");
		}
		
		return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
	}
	
	public OriginatorInfo getOriginatorInfo() throws PkiException{
		
		// The optional fields are reached through ".value" inside their tag, and an absent field
		// gives null instead of an exception.
		ASN1Object obj = this.env.getValue("originatorInfo.value");
		
		if(obj == null){
			
			return null;
		}
		
		OriginatorInfo info = new OriginatorInfo((Sequence)obj);
		
		return info;
	}

	public RecipientInfos getRecipientInfos() throws PkiException{
		
		ASN1Object obj = this.env.getValue("recipientInfos");
		if(obj == null){
			throw new PkiException("get recipientInfos fail");
		}
		
		return new RecipientInfos((SetOf)obj);
	}
	
	public EncryptedContentInfo getEncryptedContentInfo() throws PkiException{
		
		ASN1Object obj = this.env.getValue("encryptedContentInfo");
		if(obj == null){
			throw new PkiException("get encryptedContentInfo fail");
		}
		
		return new EncryptedContentInfo((Sequence)obj);
	}
	
	public Attributes getUnprotectedAttrs() throws PkiException{
		
		ASN1Object obj = this.env.getValue("unprotectedAttrs.value");
		
		if(obj == null){
			
			return null;
		}
		
		Attributes info = new Attributes((SetOf)obj);
		
		return info;
	}
	
	public ASN1Object getASN1Object() throws PkiException{
		
		return this.env.getValue();
	}
	
	public boolean isContentInfo(){
		
		return isContentInfo;
	}
	
	/**
	 * The argument, not the isContentInfo field, picks the output form: false gives the bare
	 * EnvelopedData and true gives a new wrapper from getContentInfo.
	 */
	public byte[] encode(boolean isContentInfo) throws PkiException{
		
		byte[] encode = null;
		if (false == isContentInfo){
			encode = this.env.encode();
		}else{
			Sequence seq = this.getContentInfo();
			encode = seq.encode();
		}
		
		return encode;
	}
	
	/**
	 * 获取ContentInfo结构
	 * @return
	 * @throws PkiException
	 */
	public Sequence getContentInfo() throws PkiException{
		
		// Builds a new wrapper on each call from isQ7 and the stored value, with the value tagged
		// 0.
		Sequence seq = new Sequence(contentInfoType);
		
		if(isQ7)
			seq.add(new ObjectIdentifier(EnvelopedData.SM2_OID));
		else
			seq.add(new ObjectIdentifier(EnvelopedData.OID));
		seq.add(new TaggedValue(128, 0, false, this.env.getValue()));
		
		return seq;
	}
	
	/**
	 * 设置对称解密器
	 * @param decrypter
	 * @throws PkiException
	 */
	public void setSymEncrypter(SymEncrypter decrypter) throws PkiException{
		
		this.symDecrypter = decrypter;
	}
	
    /**
     * 设置KDF运算接口
     * @param kdfObj 接口实例
     */
	public void setKDFImplement(IKDF kdfObj){
		
		this.kdfObj = kdfObj;
	}
	
    /**
     * 设置密钥解包装运算接口
     * @param keyunwrapObj 接口实例
     */
	public void setKeyUnwrapImplement(IKeyUnwrap keyunwrapObj){
		
		this.keyunwrapObj = keyunwrapObj;
	}
	
	/**
	 * 设置单用户解析私钥
	 * @param certAndPrivKey
	 * @throws PkiException
	 */
	public void setCertAndPrivKey(X509CertificateAndPrivateKey certAndPrivKey) throws PkiException{
		
		// A null argument fails here with NullPointerException.
		if(certAndPrivKey.getPrivateKeyDecrypter()==null){
			throw new PkiException("no PrivateKeyDecrypter");
		}

		this.certAndPrivKey = certAndPrivKey;
	}
	
	/**
	 * 设置多用户解析私钥
	 * @param certAndPrivKeys
	 */
	public void setCertAndPrivKeys(Iterator<X509CertificateAndPrivateKey> certAndPrivKeys) throws PkiException{
		
		// decryptSymKey consumes this iterator and never resets it, so a later decrypt continues
		// from where the previous one stopped.
		this.certAndPrivKeys = certAndPrivKeys;
	}
	
	public byte[] decrypt() throws PkiException{
		
		// Both setup checks run before any parsing, so a missing setup call fails before any key
		// work is done.
		if(this.symDecrypter==null){
			throw new PkiException("symDecrypter is null");
		}
		
		if(this.certAndPrivKey==null && this.certAndPrivKeys==null){
			throw new PkiException("certAndPrivKey and certAndPrivKeys are both null");
		}
		
		EncryptedContentInfo eci = getEncryptedContentInfo();
		
		if(!eci.hasEncryptedContent()){
			throw new PkiException("no EncryptedContent");
		}
		
		// After eci.decrypt returns, the key bytes are overwritten with zeros. If it throws
		// PkiException, the matched certificate is cleared and the exception is rethrown.
		byte[] key = decryptSymKey();
		byte[] content = null;
		try{
			content = eci.decrypt(key, this.symDecrypter);
			//清除密钥
			Arrays.fill(key, (byte)0);
		}
		catch(PkiException e){
			this.cert = null;
			throw e;
		}
		
		return content;
	}
	
	/**
	 * Tries certAndPrivKey first, then walks certAndPrivKeys until RecipientInfos.decrypt returns
	 * a non-null key. The first match wins and its certificate is stored in cert.
	 */
	private byte[] decryptSymKey() throws PkiException{
		
		RecipientInfos recipientInfos = getRecipientInfos();
		
		//取出接收者信息
		byte[] symkey = null;
		
		X509CertificateAndPrivateKey matchCert = null;
		//先用单用户来获取
		if(this.certAndPrivKey != null){
			
			symkey = recipientInfos.decrypt(this.certAndPrivKey,this.kdfObj,this.keyunwrapObj);
			
			if(symkey!=null){
				
				matchCert = this.certAndPrivKey;
			}
		}
		
		if(symkey==null&&this.certAndPrivKeys!=null){
			while(this.certAndPrivKeys.hasNext()){
				X509CertificateAndPrivateKey keyAndCert = this.certAndPrivKeys.next();
				
				symkey = recipientInfos.decrypt(keyAndCert,this.kdfObj,this.keyunwrapObj);
				
				if(symkey!=null){
					matchCert = keyAndCert;
					break;
				}
				
			}
		}
		
		// No key matched, so the method throws and leaves cert as it was.
		if(matchCert==null){
			
			throw new PkiException("no match cert");
		}
		
		this.cert = matchCert.getCert();
		
		return symkey;
	}
	
    //获取匹配的证书
	public X509Certificate getDecryptCert(){
		return this.cert;
	}
	
    //获取是否为Q7数字信封
	public boolean isQ7(){
		return this.isQ7;
	}
	
    public static SequenceType getASN1Type(){
    	
    	return type;
    }
}
