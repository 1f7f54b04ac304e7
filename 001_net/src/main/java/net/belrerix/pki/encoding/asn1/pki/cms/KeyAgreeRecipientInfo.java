/*
 * Builds, reads and decrypts a CMS key-agreement recipient entry, kept as an ASN.1 Sequence behind
 * an ASN1Data view addressed by field paths. On the sending side, buildECCKeyAgreeRecipientInfo
 * creates a temporary key pair and agrees a secret with the recipient certificate's key. It then
 * derives a key-encryption key through the KDF, using shared info built from the algorithm and
 * ukm, wraps the content-encryption key, and packs the result as version 3. On the receiving side,
 * match finds a certificate's entry and records its position. decrypt repeats the agreement, the
 * derivation and the unwrap with the originator's public key and returns the content-encryption
 * key.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.IKeyAgreement;
import net.belrerix.pki.encoding.asn1.pki.IKeyUnwrap;
import net.belrerix.pki.encoding.asn1.pki.IKeyWrap;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * KeyAgreeRecipientInfo表明版本号、公钥源、用户秘钥材料、加密方法等信息<br/>
 * <br/>
 * KeyAgreeRecipientInfo::=SEQUENCE{<br/>
 *      version  INTEGER,<br/>
 *      originator [0] OriginatorIdentifierOrKey,<br/>
 *      ukm [1] OCTET STRING OPTIONAL,<br/>
 *      keyEncryptionAlgorithm AlgorithmIdentifier,<br/>
 *      recipientEncryptedKeys RecipientEncryptedKeys<br/>
 * }
 */
public final class KeyAgreeRecipientInfo{
	/**
	 * Schema shared by all instances, looked up once by name; constructors check or decode against
	 * it and getASN1Type exposes it.
	 */
	private static final SequenceType type=(SequenceType)ASN1TypeManager.getInstance().get("KeyAgreeRecipientInfo");
	/**
	 * Path-addressed view of the Sequence; getters read fields such as "originator.value" and
	 * "ukm.value" through it.
	 */
	private ASN1Data data;
	/**
	 * Position of the recipient found by the last successful match; it stays -1 until then and is
	 * read only by getMatchIndex, not by decrypt.
	 */
	private int index=-1;

	public KeyAgreeRecipientInfo(Sequence seq)throws PkiException{
		if(!type.match(seq)){
			throw new PkiException("not KeyAgreeRecipientInfo");
		}
		data=new ASN1Data("KeyAgreeRecipientInfo",seq);
	}

	/**
	 * 构造一个KeyAgreeRecipientInfo<br/>
	 *
	 * @param version KeyAgreeRecipientInfo版本号；
	 *                该值应设为KeyAgreeRecipientInfoVersion值<br/>
	 * @param originator KeyAgreeRecipientInfo公钥源<br/>
	 * @param ukm 用户秘钥材料<br/>
	 * @param keyEncryptionAlgorithm KeyAgreeRecipientInfo加密算法<br/>
	 * @param recipientEncryptedKeys 一系列收件人的密钥集合，至少添加一个RecipientEncryptedKey收件人<br/>
	 */
	public KeyAgreeRecipientInfo(
		int version,OriginatorIdentifierOrKey originator,byte[] ukm,AlgorithmIdentifier keyEncryptionAlgorithm
		,RecipientEncryptedKeys recipientEncryptedKeys
	)throws PkiException{
		if(originator==null){
			throw new PkiException("originator is NULL");
		}
		if(keyEncryptionAlgorithm==null){
			throw new PkiException("keyEncryptionAlgorithm is NULL");
		}
		if(recipientEncryptedKeys==null){
			throw new PkiException("recipientEncryptedKeys is NULL");
		}

		// Fields are added in schema order; originator and ukm are tagged 0 and 1 with false as
		// the third TaggedValue argument, unlike the identifier tagging, which passes true.
		Sequence seq=new Sequence(type);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		seq.add(new TaggedValue(128,0,false,originator.getASN1Object()));
		// ukm is optional: a null array leaves the [1] element out, and getUkm then returns null.
		if(ukm!=null){
			seq.add(new TaggedValue(128,1,false,new OctetString(ukm)));
		}
		seq.add(keyEncryptionAlgorithm.getASN1Object());
		seq.add(recipientEncryptedKeys.getASN1Object());

		data=new ASN1Data("KeyAgreeRecipientInfo",seq);
	}

	/**
	 * 通过实现了密钥协商接口的对象构造一个KeyAgreeRecipientInfo<br/>
	 *
	 * @param keyAgreementObj 实现了密钥协商接口的对象
	 * @param kdfObj 实现了KDF接口的对象
	 * @param keywrapObj 实现了密钥包装接口的对象
	 * @param cek 内容加密密钥<br/>
	 * @param ukm 用户秘钥材料<br/>
	 * @param keyEncryptionAlgorithm KeyAgreeRecipientInfo加密算法<br/>
	 * @param cert X509证书,将由该证书指定收件人<br/>
	 * @param certId 收件人密钥标识类型：1为颁发者和序列号;2为主题密钥标识<br/>
	 *
	 * @param date （可选）密钥的生效时间,仅certId=2时有效
	 * @param other （可选）一个OtherKeyAttribute值,仅certId=2时有效
	 */
	public static KeyAgreeRecipientInfo buildECCKeyAgreeRecipientInfo(
		IKeyAgreement keyAgreementObj,IKDF kdfObj,IKeyWrap keywrapObj
		,byte[] cek,byte[] ukm,AlgorithmIdentifier keyEncryptionAlgorithm
		,X509Certificate cert,int certId,Date date,OtherKeyAttribute other
	)throws PkiException{

		// The agreement, KDF and wrap objects, cek, the algorithm and the certificate are all
		// required; ukm, date and other may be null.
		if(keyAgreementObj==null){
			throw new PkiException("keyAgreementObj is null");
		}
		if(cert==null){
			throw new PkiException("cert is null");
		}
		if(keyEncryptionAlgorithm==null){
			throw new PkiException("keyEncryptionAlgorithm is null");
		}
		if(cek==null){
			throw new PkiException("cek is null");
		}
		if(kdfObj==null){
			throw new PkiException("kdfObj is null");
		}
		if(keywrapObj==null){
			throw new PkiException("keywrapObj is null");
		}

		//生成一个临时对，获取公钥
		SubjectPublicKeyInfo rspki=cert.getSubjectPublicKeyInfo();
		// The temporary pair is generated from the recipient key's algorithm identifier, and the
		// agreement is computed on the same object only after that pair exists.
		PublicKey opubKey=keyAgreementObj.generateTempKeyPair(rspki.getAlgorithm());
		//计算ZZ
		byte[] keyAgreementResult=keyAgreementObj.keyAgreement(keyEncryptionAlgorithm,rspki.getPublicKey());

		//创建OriginatorIdentifierOrKey
		SubjectPublicKeyInfo ospk=opubKey.toSubjectPublicKeyInfo();
		// The temporary public key is stored as the originator key so the recipient can repeat the
		// agreement in decrypt.
		OriginatorIdentifierOrKey originator=OriginatorIdentifierOrKey.NewOriginatorPublicKey(ospk);

		//创建KeyAgreeRecipientIdentifier
		KeyAgreeRecipientIdentifier rId;
		// certId 1 names the recipient by issuer and serial number, and 2 by subject key
		// identifier with an optional date and other attribute; any other value throws before the
		// KEK is derived.
		if(certId==1||certId==2){
			if(certId==1){
				rId=KeyAgreeRecipientIdentifier.NewIssuerAndSerialNumber(new IssuerAndSerialNumber(cert));
			}else{
				Extensions exts=cert.getExtensions();
				if(exts==null){
					throw new PkiException("cert has not subject key identifier extension");
				}
				Extension ext=exts.get("2.5.29.14");
				if(ext==null){
					throw new PkiException("cert has not subject key identifier extension");
				}
				OctetStringExtension keyId=(OctetStringExtension)ext.getExtensionObject();
				// A null date stays null instead of being converted, so the key identifier then
				// carries no date.
				RecipientKeyIdentifier rKeyId=new RecipientKeyIdentifier(keyId.getValue()
					,date==null?null:new GeneralizedTime(date),other);
				rId=KeyAgreeRecipientIdentifier.NewRecipientKeyIdentifier(rKeyId);
			}
		}else{
			throw new PkiException("bad certId:"+certId);
		}

		//计算KEK
		ECCCMSSharedInfo sharedInfo=ECCCMSSharedInfo.buildSharedInfo(keyEncryptionAlgorithm,ukm);
		// The key-encryption algorithm's parameter must itself be an AlgorithmIdentifier for key
		// wrapping; it decides both the wrap algorithm and the KEK size.
		ASN1Object param=keyEncryptionAlgorithm.getParam();
		if(param==null){
			throw new PkiException("keyEncryptionAlgorithm no param");
		}
		AlgorithmIdentifier keywrapAlgo=new AlgorithmIdentifier((Sequence)param.to(AlgorithmIdentifier.getASN1Type()));
		// Bits are rounded up to whole bytes: 192 bits gives (192+7)/8 = 24 bytes, and 128 gives
		// 16.
		int kekLength=(getKekBits(keywrapAlgo)+7)/8;
		// The KDF input is the agreed secret plus the encoded shared info, which is built from the
		// key-encryption algorithm and ukm, so decrypt must encode both the same way to reach the
		// same KEK.
		byte[] kek=kdfObj.kdf(keyEncryptionAlgorithm,keyAgreementResult,sharedInfo.getASN1Object().encode()
			,kekLength);
		//加密CEK
		byte[] encrypedKey=keywrapObj.keywrap(keywrapAlgo,kek,cek);
		// The KEK is zeroed as soon as the CEK has been wrapped.
		Arrays.fill(kek,(byte)0);

		// Fixed version 3 with a single RecipientEncryptedKey; the closing constructor still
		// rejects a null originator, algorithm or key list.
		int version=3;
		RecipientEncryptedKey recipientEncryptedKey=new RecipientEncryptedKey(rId,encrypedKey);
		RecipientEncryptedKeys recipientEncryptedKeys=new RecipientEncryptedKeys();
		recipientEncryptedKeys.add(recipientEncryptedKey);
		return new KeyAgreeRecipientInfo(version,originator,ukm,keyEncryptionAlgorithm,recipientEncryptedKeys);
	}
	
	/**
	 * Maps the key-wrap OID to a KEK size in bits: the first three OIDs give 128, 192 and 256, the
	 * last two both give 192, and any other OID throws.
	 */
	static int getKekBits(AlgorithmIdentifier keywrapAlgo)throws PkiException{
		int kekLength;
		String oid=keywrapAlgo.getOid();
		if(oid.equals("2.16.840.1.101.3.4.1.5")){
			kekLength=128;
		}else if(oid.equals("2.16.840.1.101.3.4.1.25")){
			kekLength=192;
		}else if(oid.equals("2.16.840.1.101.3.4.1.45")){
			kekLength=256;
		}else if(oid.equals("1.2.840.113549.1.9.16.3.6")||oid.equals("1.2.840.113549.1.9.16.3.11")){
			kekLength=192;
		}else{
			throw new PkiException("unknown keywrap algo:"+oid);
		}
		return kekLength;
	}

	/**
	 * 通过实现了密钥协商接口的对象构造一个KeyAgreeRecipientInfo<br/>
	 *
	 * @param keyAgreementObj 实现了密钥协商接口的对象
	 * @param kdfObj 实现了KDF接口的对象
	 * @param keywrapObj 实现了密钥包装接口的对象
	 * @param cek 内容加密密钥<br/>
	 * @param ukm 用户秘钥材料<br/>
	 * @param keyEncryptionAlgorithm KeyAgreeRecipientInfo加密算法<br/>
	 * @param cert X509证书,将由该证书指定收件人<br/>
	 * @param certId 收件人密钥标识类型：1为颁发者和序列号;2为主题密钥标识<br/>
	 */
	public static KeyAgreeRecipientInfo buildECCKeyAgreeRecipientInfo(
		IKeyAgreement keyAgreementObj,IKDF kdfObj,IKeyWrap keywrapObj
		,byte[] cek,byte[] ukm,AlgorithmIdentifier keyEncryptionAlgorithm,X509Certificate cert,int certId
	)throws PkiException{
		// Same as the full overload with no key date and no other attribute, which matter only for
		// certId 2.
		return buildECCKeyAgreeRecipientInfo(keyAgreementObj,kdfObj,keywrapObj
			,cek,ukm,keyEncryptionAlgorithm,cert,certId,null,null);
	}

	private KeyAgreeRecipientInfo(byte[] data)throws PkiException{
		// Parses the bytes against the shared schema and keeps the result under the same ASN1Data
		// view that the public constructors use.
		Sequence seq=(Sequence)ASN1Object.decode(data,type);
		this.data=new ASN1Data("KeyAgreeRecipientInfo",seq);
	}

	/**
	 * 解码KeyAgreeRecipientInfo
	 *
	 * @param data 包含一个KeyAgreeRecipientInfo 且被DER编码的数据
	 */
	public static KeyAgreeRecipientInfo decode(byte[] data)throws PkiException{
		return new KeyAgreeRecipientInfo(data);
	}

	/**
	 * 获得KeyAgreeRecipientInfo的版本号
	 */
	public int getVersion()throws PkiException{
		ASN1Object obj=data.getValue("version");
		return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
	}

	/**
	 * 获得KeyAgreeRecipientInfo的公钥源
	 */
	public OriginatorIdentifierOrKey getOriginator()throws PkiException{
		// The originator sits inside tag 0, so the path selects the inner value.
		ASN1Object obj=data.getValue("originator.value");
		return new OriginatorIdentifierOrKey(obj);
	}

	/**
	 * 获得用户秘钥材料/ukm<br/>
	 * ukm是可选项，不存在时返回null
	 */
	public byte[] getUkm()throws PkiException{
		ASN1Object obj=data.getValue("ukm.value");
		if(obj==null){
			return null;
		}
		return ((OctetString)obj).getValue();
	}

	/**
	 * 获得KeyAgreeRecipientInfo加密算法
	 */
	public AlgorithmIdentifier getKeyEncryptionAlgorithm()throws PkiException{
		ASN1Object obj=data.getValue("keyEncryptionAlgorithm");
		return new AlgorithmIdentifier((Sequence)obj);
	}

	/**
	 * 获得收件人密钥
	 */
	public RecipientEncryptedKeys getRecipientEncryptedKeys()throws PkiException{
		ASN1Object obj=data.getValue("recipientEncryptedKeys");
		return new RecipientEncryptedKeys((SequenceOf)obj);
	}

	/**
	 * 获得ASN.1对象
	 */
	public ASN1Object getASN1Object()throws PkiException{
		return data.getValue();
	}
	
	public static SequenceType getASN1Type()
	{
		return type;
	}

	/**
	 * 检测一个X509证书是否和本类中的某个收件人信息匹配
	 *
	 * @param cert X509证书
	 * @return 如果和本类中的收件人信息匹配,返回true；否则返回false
	 */
	public boolean match(X509Certificate cert){
		try{
			// Scans the recipients in order and stops at the first whose identifier matches; if
			// none matches, index keeps its earlier value, and any PkiException turns into false.
			RecipientEncryptedKeys recipientEncryptedKeys=getRecipientEncryptedKeys();
			int size=recipientEncryptedKeys.size();
			for(int i=0;i<size;i++){
				RecipientEncryptedKey recipientEncryptedKey=recipientEncryptedKeys.get(i);
				if(recipientEncryptedKey.getRid().match(cert)){
					index=i;
					return true;
				}
			}
			return false;
		}catch(PkiException e){
			return false;
		}
	}

	/**
	 * 获得match(X509Certificate cert) 收件人项的序号<br/>
	 * 执行此方法前，需要保证match(X509Certificate cert) 已经执行过且返回true
	 */
	public int getMatchIndex(){
		// Returns -1 if match has never succeeded on this instance.
		return index;
	}

	/**
	 * 解密KeyAgreeRecipientInfo<br/>
	 *
	 * @param index 要解密的收件人项的序号，match成功后可以通过getMatchIndex()方法得到
	 * @param cert X509证书
	 * @param keyAgreementObj 实现了密钥协商接口的对象
	 * @param kdfObj 实现了KDF接口的对象
	 * @param keyunwrapObj 实现了密钥解包接口的对象
	 */
	public byte[] decrypt(int index,X509Certificate cert
		,IKeyAgreement keyAgreementObj,IKDF kdfObj,IKeyUnwrap keyunwrapObj
	)throws PkiException{
		if(cert==null){
			throw new PkiException("cert is null");
		}
		if(keyAgreementObj==null){
			throw new PkiException("keyAgreementObj is null");
		}
		if(kdfObj==null){
			throw new PkiException("kdfObj is null");
		}
		if(keyunwrapObj==null){
			throw new PkiException("keyunwrapObj is null");
		}

		RecipientEncryptedKeys recipientEncryptedKeys=getRecipientEncryptedKeys();
		// index comes from the caller, usually getMatchIndex after a successful match.
		RecipientEncryptedKey recipientEncryptedKey=recipientEncryptedKeys.get(index);
		OriginatorIdentifierOrKey originator=getOriginator();
		byte[] ukm=getUkm();
		AlgorithmIdentifier keyEncryptionAlgorithm=getKeyEncryptionAlgorithm();

		// If the originator yields no public key, decryption stops here.
		SubjectPublicKeyInfo ospki=originator.getOriginatorKey();
		if(ospki==null){
			throw new PkiException("originatorKey no key");
		}
		AlgorithmIdentifier ospkiAlgo=ospki.getAlgorithm();

		//获取收件人证书公钥的算法
		SubjectPublicKeyInfo rspki=cert.getSubjectPublicKeyInfo();
		AlgorithmIdentifier rspkiAlgo=rspki.getAlgorithm();
		// The recipient certificate's algorithm parameter is required and is read as an object
		// identifier, which is compared as the curve.
		ASN1Object rspkiAlgoParam=rspkiAlgo.getParam();
		if(rspkiAlgoParam==null){
			throw new PkiException("no cert spki algorithm param");
		}
		ObjectIdentifier rspkiCurve=(ObjectIdentifier)rspkiAlgoParam.to(ObjectIdentifierType.getInstance());

		// An originator key with its own non-NULL parameter must have the same OID string as the
		// certificate's; with no parameter or a NULL one, the certificate's parameter is copied in
		// so the agreement receives a complete key.
		if(ospkiAlgo.hasParam()&&!ospkiAlgo.hasNullParam()){
			ASN1Object ospkiAlgoParam=ospkiAlgo.getParam();
			ObjectIdentifier ospkiCurve=(ObjectIdentifier)ospkiAlgoParam.to(ObjectIdentifierType.getInstance());
			if(!ospkiCurve.getString().equals(rspkiCurve.getString())){
				throw new PkiException("originatorKey bad key,match curve");
			}
		}else{
			ospkiAlgo=new AlgorithmIdentifier(ospkiAlgo.getOid(),rspkiAlgoParam);
			ospki=new SubjectPublicKeyInfo(ospkiAlgo,ospki.getSubjectPublicKey());
		}

		//计算ZZ
		byte[] keyAgreementResult=keyAgreementObj.keyAgreement(keyEncryptionAlgorithm,ospki.getPublicKey());

		//计算KEK
		ECCCMSSharedInfo sharedInfo=ECCCMSSharedInfo.buildSharedInfo(keyEncryptionAlgorithm,ukm);
		byte[] encKey=recipientEncryptedKey.getEncryptedKey();
		// KEK derivation mirrors buildECCKeyAgreeRecipientInfo: the secret is agreed from the
		// originator key, the shared info is built from the stored algorithm and ukm, and bits are
		// rounded up to bytes the same way.
		ASN1Object param=keyEncryptionAlgorithm.getParam();
		if(param==null){
			throw new PkiException("keyEncryptionAlgorithm no param");
		}
		AlgorithmIdentifier keywrapAlgo=new AlgorithmIdentifier((Sequence)param.to(AlgorithmIdentifier.getASN1Type()));
		int kekLength=(getKekBits(keywrapAlgo)+7)/8;
		byte[] kek=kdfObj.kdf(keyEncryptionAlgorithm,keyAgreementResult,sharedInfo.getASN1Object().encode()
			,kekLength);
		//解密CEK
		byte[] key=null;
		try{
			// A failed unwrap gets one retry with the wrap algorithm's parameter switched between
			// absent and NULL; because the shared info is built from keyEncryptionAlgorithm, that
			// switch also changes the KEK.
			key=keyunwrapObj.keyunwrap(keywrapAlgo,kek,encKey);
		}catch(PkiException e){
			//兼容没有参数
			if(!keywrapAlgo.hasParam()){
				keywrapAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(keywrapAlgo.getOid());
			}else if(keywrapAlgo.hasNullParam()){
				keywrapAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier(keywrapAlgo.getOid());
			}else{
				// A wrap algorithm with a real parameter has nothing to switch, so the KEK is
				// wiped and the original error is rethrown.
				Arrays.fill(kek,(byte)0);
				throw e;
			}
			// The key-encryption algorithm is rebuilt around the switched wrap identifier before
			// the shared info and KEK are derived again; kekLength stays the same because the OID
			// does not change.
			keyEncryptionAlgorithm=new AlgorithmIdentifier(keyEncryptionAlgorithm.getOid(),keywrapAlgo.getASN1Object());
			sharedInfo=ECCCMSSharedInfo.buildSharedInfo(keyEncryptionAlgorithm,ukm);
			Arrays.fill(kek,(byte)0);
			kek=kdfObj.kdf(keyEncryptionAlgorithm,keyAgreementResult,sharedInfo.getASN1Object().encode(),kekLength);
			// The result or exception of this second unwrap is final; no further variants are
			// tried.
			key=keyunwrapObj.keyunwrap(keywrapAlgo,kek,encKey);
		}
		// Wipes whichever KEK produced the returned key.
		Arrays.fill(kek,(byte)0);
		return key;
	}
}
