/*
 * Wraps a PKCS#12 PFX sequence of version, authSafe and optional macData, built from parts, from
 * an existing Sequence or from DER bytes. decrypt(pwd) requires the authSafe to carry raw octets
 * and verifies their MAC with a password-derived key before anything is parsed. It refuses files
 * with unencrypted private key bags in plain entries, then walks each entry, decrypting encrypted
 * ones and recursing into nested bag collections. Certificates, CRLs and keys land in per-instance
 * lists with their local key ids, and certificates are paired with keys afterwards. Crypto helpers
 * fall back to defaults unless set before decrypt, and the result getters need a completed
 * decrypt.
 */
package net.belrerix.pki.encoding.asn1.pki.pkcs12;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.EncryptedPrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.IHmac;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.JCEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.Pkcs5PBKDF2;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.SoftwareHmac;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.ContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.EncryptedContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.EncryptedData;

/**
 * 解码和解析pfx文件
 * 
 * <pre>
PFX ::= SEQUENCE {
    version     INTEGER {v3(3)}(v3,...),
    authSafe    ContentInfo,
    macData     MacData OPTIONAL
}
 * </pre>
 *
 */
public final class PFX {
	private Sequence pfx;
	/**
	 * Looked up once by the name "PFX" and shared by every instance; the Sequence constructor
	 * matches against it and decode parses with it.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("PFX");
	/**
	 * These four helpers stay null until a setter or initForDecrypt fills them.
	 */
	private Pkcs12KDF pkcs12Kdf;
	private SymEncrypter symEncrypter;
	private IHmac hmacObj;
	private IKDF pkcs5Kdf;
	/**
	 * Parallel to certIds: index i of certIds holds the local key id of certs index i, or an empty
	 * array when the bag had none.
	 */
	private ArrayList<X509Certificate> certs;
	private ArrayList<byte[]> certIds;
	private ArrayList<X509CRL> crls;
	/**
	 * Parallel to privKeyInfoIds in the same way as certs and certIds; each add pushes onto both
	 * lists together.
	 */
	private ArrayList<PrivateKeyInfo> privKeyInfos;
	private ArrayList<byte[]> privKeyInfoIds;
	/**
	 * Holds only the pairs for which a signer or a decrypter could be built; null until
	 * initForDecrypt runs.
	 */
	private ArrayList<X509CertificateAndPrivateKey> certAndPrivKeys;
	/**
	 * Holds every certificate whose key matched, whatever its key usage allows.
	 */
	private ArrayList<X509CertificateAndPrivateKeyInfo> certAndPrivKeyInfos;
	/**
	 * 通过已知authSafe和macData生成PFX
	 * @param authSafe authSafe的ContentInfo,不能为null
	 * @param macData macData,可为null
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public PFX(ContentInfo authSafe,MacData macData) throws PkiException {
		pfx = new Sequence(type);
		// The version is fixed at 3, the v3 value of the structure.
		pfx.add(new net.belrerix.pki.encoding.asn1.Integer(3L));
		pfx.add(authSafe.getASN1Object());
		// Without macData the sequence has two elements, which getMacData reads as "no MAC".
		if (macData != null)
			pfx.add(macData.getASN1Object());
	}

	/**
	 * 通过已知的Sequence生成PFX
	 * @param pfx 符合PFX结构的Sequence
	 * @throws PkiException 如果Sequence不符合PFX结构,或者出错抛出异常
	 */
	public PFX(Sequence pfx) throws PkiException {
		// Rejecting non-matching input here lets the getters cast elements 0 to 2 without further
		// checks.
		if(!type.match(pfx)){
			throw new PkiException("not PFX");
		}
		this.pfx = pfx;
	}
	
	private PFX(byte []data) throws PkiException {
		pfx = (Sequence)ASN1Object.decode(data, type);
	}

	/**
	 * 从PFX的DER编码的二进制数据生成PFX对象
	 * @param data PFX的DER编码的二进制数据
	 * @return PFX对象,不返回null
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public static PFX decode(byte []data) throws PkiException {
		return new PFX(data);
	}
	
	/**
	 * 获取代表此PFX ASN1结构的Sequence
	 * @return 代表此PFX ASN1结构的Sequence对象,不返回null
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public Sequence getASN1Object() throws PkiException {
		return pfx;
	}
	
	/**
	 * 获取PFX的版本
	 * @return PFX版本
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public int getVersion() throws PkiException {
		// Element 0 is the version INTEGER.
		return ((net.belrerix.pki.encoding.asn1.Integer)pfx.get(0)).getIntegerValue();
	}

	/**
	 * 获取PFX的authSafe
	 * @return 认证安全ContentInfo对象,不返回null
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public ContentInfo getAuthSafe() throws PkiException {
		return new ContentInfo((Sequence)pfx.get(1));
	}
	
	/**
	 * 用于计算authSafe的MAC数据
	 * @return MacData 如果PFX包含此字段(有可能没有),返回MacData对象,否则返回null
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public MacData getMacData() throws PkiException {
		// The optional macData is the third element, so fewer than three elements means it is
		// absent.
		if(pfx.size()<3)
			return null;
		else
			return new MacData((Sequence)pfx.get(2));
	}
	
	/**
	 * 获取PFX的ASN1类型
	 *<pre>
PFX ::= SEQUENCE {
    version     INTEGER {v3(3)}(v3,...),
    authSafe    ContentInfo,
    macData     MacData OPTIONAL
}
	 * </pre>
	 * @return 代表PFX的ASN1类型的SequeceType
	 */
	public static SequenceType getASN1Type(){
		return type;
	}
	
	/**
	 * 使用密码对PFX进行解密,使用Java自带的JCE实现,如果代码运行在安卓上,请使用 {@link #setSymEncrypter(SymEncrypter)}指定加密实现同时使用{@link #setPkcs12KDF(Pkcs12KDF)}和{@link #setHmacImplement(IHmac)}指定计算hmac和密钥的实现
	 * @param pwd 指定解密密码
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public void decrypt(String pwd) throws PkiException {
		ContentInfo auth = getAuthSafe();
		// Only this content type is accepted for the authSafe; any other type ends decryption with
		// this exception.
		if(!auth.getContentType().equals("1.2.840.113549.1.7.1"))
			throw new PkiException("not password privacy mode");
		ASN1Object content = auth.getContent();
		if(!(content instanceof OctetString))
			throw new PkiException("bad authSafe ContentInfo,content is not data");
		
		MacData macData = getMacData();
		// A missing macData is an error, so the integrity check always runs before any content is
		// parsed.
		if(macData == null)
			throw new PkiException("no macData");
		
		// Must run before checkMac, which uses pkcs12Kdf and hmacObj; it also replaces the result
		// lists, so results of an earlier decrypt are discarded.
		initForDecrypt();
		
		OctetString octs = (OctetString)content;
		byte []data = octs.getValue();
		// The MAC is computed over the raw octets of the authSafe content, before they are
		// decoded.
		if(!checkMac(pwd,data,macData))
			throw new PkiException("check mac fail");
		AuthenticatedSafe authSafe = AuthenticatedSafe.decode(data);
		// Checked before any bag is collected, so a rejected file leaves the lists empty.
		if(hasPrivateKeyInfo(authSafe))
			throw new PkiException("PrivateKeyInfo not encrypt");
		decryptAuthenticatedSafe(pwd,authSafe);
	}
	/*
	 * 找到每个公钥证书对应的私钥,并生成证书及私钥对
	 */
	private void createCertAndPrivateKeyList() throws PkiException {
		// Iterates by index because certs and certIds are parallel lists.
		for(int i=0,n=certs.size();i < n;++i){
			byte []keyId = certIds.get(i);
			// Certificates with an empty id, i.e. no local key id attribute, are never paired.
			if(keyId.length > 0){
				// The first key with an equal id is taken; later keys with the same id are never
				// considered.
				PrivateKeyInfo privKey = findPrivateKeyInfo(keyId);
				if(privKey != null){
					X509Certificate cert = certs.get(i);
					// A pair is kept only when the key actually belongs to the certificate, so an
					// id collision alone cannot pair the wrong key.
					if(privKey.match(cert)) {
						certAndPrivKeyInfos.add(new X509CertificateAndPrivateKeyInfo(cert,privKey));
						addCertAndPrivateKey(cert,privKey);
					}
				}
			}
		}
	}

	/*
	 * 根据证书的密钥用法决定私钥可否用于签名或解密,并加入证书及私钥对列表
	 */
	private void addCertAndPrivateKey(X509Certificate cert, PrivateKeyInfo privKey) throws PkiException {
	    boolean canDecrypt = false;
	    boolean canSign = false;
	    Extensions exts = cert.getExtensions();
	    // With no extensions at all, or no key usage extension, the key may both sign and decrypt.
	    if(exts == null){
		canDecrypt = true;
		canSign = true;
	    }
	    else{
		Extension ext = exts.get("2.5.29.15");
		if(ext == null){
		    canDecrypt = true;
		    canSign = true;
		}
		else{
		    // The cast assumes the key usage extension object decodes as a
		    // NamedBitStringExtension.
		    NamedBitStringExtension ku = (NamedBitStringExtension)ext.getExtensionObject();
		    // Any of bits 0, 1, 5 or 6 allows signing, and bits 2 or 3 allow decryption; for
		    // example a certificate with only bit 2 set gets a decrypter but no signer.
		    if(ku.isSet(0) 
			    || ku.isSet(1) 
			    || ku.isSet(5) 
			    || ku.isSet(6))
			canSign = true;
		    if(ku.isSet(2) || ku.isSet(3))
			canDecrypt = true;
		}
	    }
	    // A certificate outside its validity period loses signing but may still decrypt.
	    if(!cert.isInValidity()){
		canSign = false;
	    }
	    JCEPrivateKeyDecrypter decrypter = null;
	    JCESigner signer = null;
	    if(canDecrypt){
		// A failure to build the decrypter or signer is swallowed and just leaves that capability
		// null.
		try{
		    decrypter = new JCEPrivateKeyDecrypter(privKey);
		}catch(PkiException e){}
	    }
	    if(canSign){
		try{
		    signer = new JCESigner(privKey);
		}catch(PkiException e){}
	    }
	    // When neither capability could be built, the certificate appears only in
	    // certAndPrivKeyInfos.
	    if(signer != null || decrypter != null){
		try{
		    X509CertificateAndPrivateKey certAndPrivKey = new X509CertificateAndPrivateKey(cert,signer,decrypter);
		    certAndPrivKeys.add(certAndPrivKey);
		}catch(PkiException e){}
	    }
	}

	/**
	 * Lengths are compared first, so {1,2} against {1,2,3} is false without reading bytes; callers
	 * never pass null because missing ids become empty arrays.
	 */
	private boolean byteArrayEquals(byte []keyId,byte []keyId2) {
		if(keyId.length != keyId2.length)
			return false;
		for(int i=0;i<keyId.length;++i){
			if(keyId[i] != keyId2[i])
				return false;
		}
		return true;
	}

	/**
	 * Linear scan over the parallel id list; returns null when no id is equal.
	 */
	private PrivateKeyInfo findPrivateKeyInfo(byte[] keyId) {
		for(int i=0;i<privKeyInfoIds.size();++i){
			byte []keyId2 = privKeyInfoIds.get(i);
			if(byteArrayEquals(keyId,keyId2)){
				return privKeyInfos.get(i);
			}
		}
		return null;
	}

	private void decryptAuthenticatedSafe(String pwd, AuthenticatedSafe authSafe) throws PkiException {
		// Entries are processed in order; entries of other content types are skipped without
		// error.
		for(int i=0;i < authSafe.size();++i){
			ContentInfo contentInfo = authSafe.get(i);
			if(contentInfo.getContentType().equals("1.2.840.113549.1.7.1")){
				ASN1Object content = contentInfo.getContent();
				if(!(content instanceof OctetString))
					throw new PkiException("bad AuthenticatedSafe ContentInfo,content is not data");
				SafeContents safeContents = SafeContents.decode(((OctetString)content).getValue());
				decryptSafeContents(pwd,safeContents);
			}
			else if(contentInfo.getContentType().equals("1.2.840.113549.1.7.6")){
				ASN1Object content = contentInfo.getContent();
				net.belrerix.pki.encoding.asn1.Sequence seq = (net.belrerix.pki.encoding.asn1.Sequence)content.to(EncryptedData.getASN1Type());
				EncryptedData encryptedData = new EncryptedData(seq);
				decryptEncryptedData(pwd,encryptedData);
			}
		}
		// Pairing waits until every entry is read, because a key and its certificate may sit in
		// different entries.
		createCertAndPrivateKeyList();
	}

	private void decryptEncryptedData(String pwd, EncryptedData encryptedData) throws PkiException {
		EncryptedContentInfo encContentInfo = encryptedData.getEncryptedContentInfo();
		byte []encryptedContent = encContentInfo.getEncryptedContent();
		// An EncryptedData without encrypted content cannot be decrypted and is rejected.
		if(encryptedContent == null)
			throw new PkiException("EncryptedData no encryptedContent");
		String oid = encContentInfo.getContentEncryptionAlgorithm().getOid();
		byte clear[] = null;
		// For PBES2 the password is passed as UTF-8 bytes with pkcs5Kdf; every other algorithm
		// goes to the PKCS#12 path, which takes the password as a String.
		if(oid.equals("1.2.840.113549.1.5.13")){
			byte []key;
			try {
				key = pwd.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("utf-8 encode fail", e);
			}
			clear = encContentInfo.pkcs5Decrypt(key,symEncrypter,pkcs5Kdf);
		}else{
			clear = encContentInfo.pkcs12Decrypt(pwd, symEncrypter, pkcs12Kdf);
		}
		SafeContents safeContents = SafeContents.decode(clear);
		// The plaintext buffer is zeroed as soon as it has been decoded.
		Arrays.fill(clear, (byte)0);
		decryptSafeContents(pwd,safeContents);
	}
	private void decryptSafeContents(String pwd,SafeContents safeContents) throws PkiException {
		// Dispatches on the bag id; bags with unrecognised ids are ignored.
		for(int i=0;i<safeContents.size();++i){
			SafeBag bag = safeContents.get(i);
			String oid = bag.getBagId();
			if(oid.equals("1.2.840.113549.1.12.10.1.1")){
				addPrivateKeyInfo(bag);
			}
			else if(oid.equals("1.2.840.113549.1.12.10.1.3")){
				addX509Certificate(bag);
			}
			else if(oid.equals("1.2.840.113549.1.12.10.1.4")){
				addX509CRL(bag);
			}
			else if(oid.equals("1.2.840.113549.1.12.10.1.2")){
				decryptEncryptedPrivateKeyInfo(pwd, bag);
			}
			else if(oid.equals("1.2.840.113549.1.12.10.1.6")){
				net.belrerix.pki.encoding.asn1.SequenceOf seqOf = (net.belrerix.pki.encoding.asn1.SequenceOf)bag.getBagValue().to(SafeContents.getASN1Type());
				SafeContents innerSafeContents = new SafeContents(seqOf);
				decryptSafeContents(pwd,innerSafeContents);
			}
		}
	}

	private void decryptEncryptedPrivateKeyInfo(String pwd, SafeBag bag) throws PkiException {
		ASN1Object obj = bag.getBagValue();
		Sequence seq = (net.belrerix.pki.encoding.asn1.Sequence)obj.to(EncryptedPrivateKeyInfo.getASN1Type());
		EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(seq);
		String oid = info.getEncryptionAlgorithm().getOid();
		PrivateKeyInfo privInfo = null;
		// The same scheme choice as in decryptEncryptedData: PBES2 uses UTF-8 password bytes and
		// pkcs5Kdf, anything else the PKCS#12 path.
		if(oid.equals("1.2.840.113549.1.5.13")){
			byte []key;
			try {
				key = pwd.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("utf-8 encode fail", e);
			}
			privInfo = info.pkcs5Decrypt(key,symEncrypter,pkcs5Kdf);
			// The UTF-8 password copy is zeroed right after decryption.
			Arrays.fill(key, (byte)0);
		}else{
			privInfo = info.pkcs12Decrypt(pwd, symEncrypter, pkcs12Kdf);
		}
		// The key and its id are appended together so both lists keep the same index; a missing id
		// becomes an empty array.
		privKeyInfos.add(privInfo);
		byte []keyId = getLocalId(bag.getBagAttributes());
		if(keyId == null)
			keyId = new byte[0];
		privKeyInfoIds.add(keyId);
	}

	/**
	 * Unencrypted key bags reach here only from encrypted entries, since decrypt refuses them
	 * inside plain data entries.
	 */
	private void addPrivateKeyInfo(SafeBag bag) throws PkiException {
		ASN1Object obj = bag.getBagValue();
		Sequence seq = (net.belrerix.pki.encoding.asn1.Sequence)obj.to(PrivateKeyInfo.getASN1Type());
		PrivateKeyInfo info = new PrivateKeyInfo(seq);
		privKeyInfos.add(info);
		byte []keyId = getLocalId(bag.getBagAttributes());
		if(keyId == null)
			keyId = new byte[0];
		privKeyInfoIds.add(keyId);
	}

	private void addX509Certificate(SafeBag bag) throws PkiException {
		ASN1Object obj = bag.getBagValue();
		Sequence seq = (net.belrerix.pki.encoding.asn1.Sequence)obj.to(CertBag.getASN1Type());
		CertBag cert = new CertBag(seq);
		// Only certificates of this cert type are kept; other types add neither a certificate nor
		// an id, so the parallel lists stay aligned.
		if(cert.getCertId().equals("1.2.840.113549.1.9.22.1")){
			certs.add(cert.getX509Certificate());
			byte []keyId = getLocalId(bag.getBagAttributes());
			if(keyId == null)
				keyId = new byte[0];
			certIds.add(keyId);
		}
	}

	private byte[] getLocalId(Attributes attrs) throws PkiException {
		// Returns null when there are no attributes or no local key id attribute; callers replace
		// null with an empty array.
		if(attrs==null)
			return null;
		Attribute attr = attrs.get("1.2.840.113549.1.9.21");
		if(attr == null)
			return null;
		net.belrerix.pki.encoding.asn1.SetOf setOf = attr.getValue();
		// The attribute must hold exactly one value; zero or several values fail the whole
		// decrypt.
		if(setOf.size() != 1)
			throw new PkiException("bad local key id attribute");
		// The single value is converted to an OCTET STRING whose bytes are the id.
		OctetString octs = (OctetString)setOf.get(0).to(OctetStringType.getInstance());
		return octs.getValue();
	}

	private void addX509CRL(SafeBag bag) throws PkiException {
		ASN1Object obj = bag.getBagValue();
		Sequence seq = (net.belrerix.pki.encoding.asn1.Sequence)obj.to(CRLBag.getASN1Type());
		CRLBag crl = new CRLBag(seq);
		// CRLs of any other type are dropped silently.
		if(crl.getCrlId().equals("1.2.840.113549.1.9.23.1")){
			crls.add(crl.getX509CRL());
		}
	}

	private boolean hasPrivateKeyInfo(AuthenticatedSafe authSafe) throws PkiException {
		// Only plain data entries are inspected, since encrypted entries cannot be read before
		// decryption; their octets are decoded again later in decryptAuthenticatedSafe.
		for(int i=0;i < authSafe.size();++i){
			ContentInfo contentInfo = authSafe.get(i);
			if(contentInfo.getContentType().equals("1.2.840.113549.1.7.1")){
				ASN1Object content = contentInfo.getContent();
				if(!(content instanceof OctetString))
					throw new PkiException("bad AuthenticatedSafe ContentInfo,content is not data");
				SafeContents safeContents = SafeContents.decode(((OctetString)content).getValue());
				if(hasPrivateKeyInfo(safeContents)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Recurses into nested bag collections and returns at the first unencrypted key bag found.
	 */
	private boolean hasPrivateKeyInfo(SafeContents safeContents) throws PkiException {
		for(int i=0;i<safeContents.size();++i){
			SafeBag bag = safeContents.get(i);
			String oid = bag.getBagId();
			if(oid.equals("1.2.840.113549.1.12.10.1.1")){
				return true;
			}
			else if(oid.equals("1.2.840.113549.1.12.10.1.6")){
				net.belrerix.pki.encoding.asn1.SequenceOf seqOf = (net.belrerix.pki.encoding.asn1.SequenceOf)bag.getBagValue().to(SafeContents.getASN1Type());
				SafeContents innerSafeContents = new SafeContents(seqOf);
				if(hasPrivateKeyInfo(innerSafeContents))
					return true;
			}
		}
		return false;
	}
	private boolean checkMac(String pwd,byte []data,MacData macData) throws PkiException {
		// The digest algorithm from MacData selects both the hash for key derivation and the HMAC.
		String hashAlgo = macData.getMac().getDigestAlgorithm().getOid();
		byte []salt = macData.getMacSalt();
		int iterationCount = macData.getIterations();
		// The MAC key comes from the password, salt and iteration count stored in MacData.
		byte []key = pkcs12Kdf.getMacKey(hashAlgo, pwd, salt, iterationCount);
		byte []macValue = hmacObj.hmac(hashAlgo, key, data, 0, data.length);
		// The derived key is zeroed once the HMAC is computed.
		Arrays.fill(key, (byte)0);
		byte []macValue2 = macData.getMac().getDigest();
		// A length mismatch fails at once; otherwise every byte must be equal.
		if(macValue.length != macValue2.length)
			return false;
		for(int i=0;i<macValue.length;++i){
			if(macValue[i] != macValue2[i])
				return false;
		}
		return true;
	}
	private void initForDecrypt() {
		// Only helpers still null get defaults, so setters called earlier take precedence.
		if(pkcs12Kdf == null)
			pkcs12Kdf = new Pkcs12KDF();
		if(symEncrypter == null)
			symEncrypter = new JCESymEncrypter();
		if(hmacObj == null)
			hmacObj = new SoftwareHmac();
		if(pkcs5Kdf == null)
			pkcs5Kdf = new Pkcs5PBKDF2();
		// Fresh lists on every call, so results never mix between decrypt calls.
		certs = new ArrayList<X509Certificate>();
		certIds = new ArrayList<byte[]>();
		crls = new ArrayList<X509CRL>();
		privKeyInfos = new ArrayList<PrivateKeyInfo>();
		privKeyInfoIds = new ArrayList<byte[]>();
		certAndPrivKeys = new ArrayList<X509CertificateAndPrivateKey>();
		certAndPrivKeyInfos = new ArrayList<X509CertificateAndPrivateKeyInfo>();
	}
	/**
	 * 获取解出的能进行签名或解密的证书及私钥对,只有在调用了{@link #decrypt(String)}后,此方法才会返回数据
	 * @return 证书及私钥对的iterator,不返回null
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public Iterator<X509CertificateAndPrivateKey> getCertAndPrivateKeyIterator() throws PkiException {
		// A null list means initForDecrypt has never run.
		if(certAndPrivKeys == null)
			throw new PkiException("not decrypt or decrypt fail");
		return certAndPrivKeys.iterator();
	}
	/**
	 * 获取解出的证书及与其匹配的私钥（PrivateKeyInfo）对，不论密钥用法；只有在调用了{@link #decrypt(String)}后才有数据
	 * @return 证书及私钥对列表，未解密时返回null
	 */
	public ArrayList<X509CertificateAndPrivateKeyInfo> getCertAndPrivateKeyInfoList() {
		// Returns the internal list itself, which is null before decrypt.
		return certAndPrivKeyInfos;
	}
	/**
	 * 获取所有的公钥证书列表
	 * @return 证书列表ArrayList,不返回null
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public ArrayList<X509Certificate> getCertList() throws PkiException {
		// The returned list is the internal one, so changes by callers affect later reads.
		if(certs == null)
			throw new PkiException("not decrypt or decrypt fail");
		return certs;
	}
	/**
	 * 获取所有的CRL列表
	 * @return CRL列表,ArrayList,不返回null
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public ArrayList<X509CRL> getCRLList() throws PkiException {
		if(crls == null)
			throw new PkiException("not decrypt or decrypt fail");
		return crls;
	}
	/**
	 * 使用安卓 (或者不使用JCE)需要手动调用此方法,指定计算hmac的实现,必须在调用{@link #decrypt(String)}之前调用
	 * @param hmacObj 计算hmac的实现
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public void setHmacImplement(IHmac hmacObj) throws PkiException {
		// Rejecting null keeps initForDecrypt from silently swapping in the default.
		if(hmacObj == null)
			throw new PkiException("hmacObj is null");
		this.hmacObj = hmacObj;
	}
	/**
	 * 使用安卓(或者不使用JCE)需要手动调用此方法,指定使用的加解密算法,必须在调用{@link #decrypt(String)}之前调用
	 * @param symEncrypter 加解密算法
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public void setSymEncrypter(SymEncrypter symEncrypter) throws PkiException {
		// A setter called after decrypt takes effect only on the next decrypt call.
		if(symEncrypter == null)
			throw new PkiException("symEncrypter is null");
		this.symEncrypter = symEncrypter;
	}
	/**
	 * 使用安卓(或者不使用JCE)需要手动调用此方法,指定使用的密码衍生函数实现,必须在调用{@link #decrypt(String)}之前调用
	 * @param kdf 密码衍生函数实现
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public void setPkcs12KDF(Pkcs12KDF kdf) throws PkiException {
		if(kdf == null)
			throw new PkiException("kdf is null");
		// Also supplies the MAC key derivation in checkMac, not only the PKCS#12 decryption path.
		this.pkcs12Kdf = kdf;
	}
	/**
	 * 使用安卓(或者不使用JCE)需要手动调用此方法,指定使用的密码衍生函数实现,当加密方式为pkcs5时(1.2.840.113549.1.5.13,PBES2),必须在调用{@link #decrypt(String)}之前调用
	 * @param kdf 密码衍生函数实现
	 * @throws PkiException 如果出错,抛出此异常
	 */
	public void setPkcs5KDF(IKDF kdf) throws PkiException {
		if(kdf == null)
			throw new PkiException("kdf is null");
		// Used only when an encryption algorithm is PBES2; other algorithms never read it.
		this.pkcs5Kdf = kdf;
	}
}
