/*
 * Holds the identifier of one key-agreement recipient in one of two ASN.1 forms: an
 * issuer-and-serial-number SEQUENCE, or a recipient key identifier wrapped in a TaggedValue with
 * tag number 0. Each instance keeps a single ASN1Object that a constructor or decode sets once.
 * getType and the two getters tell the forms apart only by whether that object is a Sequence.
 * match compares a certificate against whichever form is held.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class KeyAgreeRecipientIdentifier{
	/**
	 * Choice definition shared by all instances, looked up once by name; it checks values in the
	 * public ASN1Object constructor and drives decode.
	 */
	private static final ChoiceType type=(ChoiceType)ASN1TypeManager.getInstance().get("KeyAgreeRecipientIdentifier");
	/**
	 * Either the issuer-and-serial Sequence or the tagged key identifier; every accessor branches
	 * on its runtime class, and no method changes it after construction.
	 */
	private ASN1Object value;
	
	public KeyAgreeRecipientIdentifier(ASN1Object value)throws PkiException{
		if(!type.match(value)){
			throw new PkiException("no KeyAgreeRecipientIdentifier");
		}

		this.value=value;
	}

	/**
	 * Parses the bytes against the shared choice type; callers reach it through decode.
	 */
	private KeyAgreeRecipientIdentifier(byte[] data)throws PkiException{
		value=ASN1Object.decode(data,type);
	}

	public static KeyAgreeRecipientIdentifier decode(byte[] data)throws PkiException{
		return new KeyAgreeRecipientIdentifier(data);
	}

	/**
	 * identifier的类型：issuerAndSerialNumber
	 */
	public static final int ISSUER_SN_TYPE=1;

	/**
	 * identifier的类型：recipientKeyIdentifier
	 */
	public static final int KEYID_TYPE=2;

	/**
	 * 构造一个KeyAgreeRecipientIdentifier
	 *
	 * @param type identifier类型（见ISSUER_SN_TYPE,KEYID_TYPE定义）
	 * @param cert X509证书，由该收件人证书生成标识
	 */
	public KeyAgreeRecipientIdentifier(int type,X509Certificate cert)throws PkiException{
		// Any type other than the two constants is rejected before the certificate is read.
		if(type!=ISSUER_SN_TYPE&&type!=KEYID_TYPE){
			throw new PkiException("bad type "+type);
		}
		if(type==ISSUER_SN_TYPE){
			value=(new IssuerAndSerialNumber(cert)).getASN1Object();
		}else{
			Extensions exts=cert.getExtensions();
			if(exts==null){
				throw new PkiException("cert has not subject key identifier extension");
			}
			Extension ext=exts.get("2.5.29.14");
			if(ext==null){
				throw new PkiException("cert has not subject key identifier extension");
			}
			// The extension bytes become the identifier with no date and no other attribute, and
			// the result gets the same tag-0 wrapping as NewRecipientKeyIdentifier, so getType and
			// getRecipientKeyIdentifier read both paths the same way.
			OctetStringExtension keyId=(OctetStringExtension)ext.getExtensionObject();
			value=new TaggedValue(128,0,true
				,(new RecipientKeyIdentifier(keyId.getValue(),(GeneralizedTime)null,(OtherKeyAttribute)null)).getASN1Object());
		}
	}

	/**
	 * 构造一个KeyAgreeRecipientIdentifier(ISSUER_SN_TYPE)
	 *
	 * @param value 一个IssuerAndSerialNumber值
	 */
	public static KeyAgreeRecipientIdentifier NewIssuerAndSerialNumber(IssuerAndSerialNumber value)throws PkiException{
		// Goes through the public constructor, so the SEQUENCE is still checked against the choice
		// type.
		return new KeyAgreeRecipientIdentifier(value.getASN1Object());
	}

	/**
	 * 构造一个KeyAgreeRecipientIdentifier(KEYID_TYPE)
	 *
	 * @param rKeyId 一个RecipientKeyIdentifier值
	 */
	public static KeyAgreeRecipientIdentifier NewRecipientKeyIdentifier(RecipientKeyIdentifier rKeyId)throws PkiException{
		// Wraps with tag 0 before the choice check, so getRecipientKeyIdentifier can later unwrap
		// it with getInnerValue.
		return new KeyAgreeRecipientIdentifier(new TaggedValue(128,0,true
			,rKeyId.getASN1Object()));
	}

	/**
	 * 获得identifier的类型
	 */
	public int getType(){
		// Any value that is not a Sequence counts as the key-identifier form.
		if(value instanceof Sequence){
			return ISSUER_SN_TYPE;
		}else{
			return KEYID_TYPE;
		}
	}

	/**
	 * 获得一个IssuerAndSerialNumber值
	 */
	public IssuerAndSerialNumber getIssuerAndSerialNumber()throws PkiException{
		if(value instanceof Sequence){
			return new IssuerAndSerialNumber((Sequence)value);
		}else{
			return null;
		}
	}

	/**
	 * 获得一个RecipientKeyIdentifier值
	 */
	public RecipientKeyIdentifier getRecipientKeyIdentifier()throws PkiException{
		if(value instanceof Sequence){
			return null;
		}else{
			// Unwraps the tag and reads the inner Sequence as a RecipientKeyIdentifier.
			return new RecipientKeyIdentifier((Sequence)((TaggedValue)value).getInnerValue());
		}
	}

	/**
	 * 获得一个ASN1Object值
	 */
	public ASN1Object getASN1Object(){
		return value;
	}

	/**
	 * 检测一个X509证书是否和本类中的收件人信息匹配
	 * 收件人信息在KeyAgreeRecipientIdentifier的构造函数中指定
	 *
	 * @param cert X509证书
	 * @return 如果和本类中的收件人信息匹配,返回true；否则返回false
	 */
	public boolean match(X509Certificate cert){
		// A null certificate, a missing extension or a PkiException on either side gives false
		// instead of an error.
		if(cert==null){
			return false;
		}
		try{
			if(getType()==ISSUER_SN_TYPE){
				IssuerAndSerialNumber issuerAndSn=getIssuerAndSerialNumber();
				if(issuerAndSn==null){
					return false;
				}
				return issuerAndSn.match(cert);
			}else{
				// Key-identifier form: the certificate's extension bytes are compared byte for
				// byte with the stored subject key identifier, so a certificate without the
				// extension never matches.
				Extensions exts=cert.getExtensions();
				if(exts==null){
					return false;
				}
				Extension ext=exts.get("2.5.29.14");
				if(ext==null){
					return false;
				}
				byte[] keyId1=((OctetStringExtension)ext.getExtensionObject()).getValue();
				RecipientKeyIdentifier rid=getRecipientKeyIdentifier();
				byte[] keyId2=rid.getSubjectKeyIdentifier();
				return Arrays.equals(keyId1,keyId2);
			}
		}catch(PkiException e){
			return false;
		}
	}
	
	public static ChoiceType getASN1Type()
	{
		return type;
	}
}
