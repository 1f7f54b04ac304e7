/*
 * Assembles a CMS AuthenticatedData structure from settings collected through chained setters,
 * then builds it in mac(). Callers register recipient certificates, a MAC algorithm code and
 * implementation, the content and optional attributes. mac() checks the collected state and draws
 * a fresh random MAC key. It computes the MAC over either the raw content or the encoded
 * authenticated attributes, then wraps that same key once per recipient: by public-key encryption
 * for certs, and by key agreement, KDF and key wrap for keyAgreementCerts. mac() never clears the
 * fields, so lazily created defaults stay in place for later calls.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.IKeyAgreement;
import net.belrerix.pki.encoding.asn1.pki.IKeyWrap;
import net.belrerix.pki.encoding.asn1.pki.IMac;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEPublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.PublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class AuthenticatedDataBuilder {
	/**
	 * Used for key-transport recipients; when it is still null at build time, getRecipientInfo
	 * installs a JCEPublicKeyEncrypter and keeps it.
	 */
	private PublicKeyEncrypter publicKeyEncrypter;
	/**
	 * Parallel to certs: entry i holds the identifier type, ISSUER_SN_TYPE or SUBJECT_KEYID_TYPE,
	 * for certificate i, so both lists always grow together.
	 */
	private ArrayList<Integer> certIdTypes = new ArrayList<Integer>();
	private ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>(); // 只接收加密证书
	/**
	 * -1 means unset, and checkCompleteness then fails with "no macAlgorithm".
	 */
	private int macAlgo = -1;
	/**
	 * Value passed to randGenerator.generate for the MAC key; setMacAlgorithm sets it from the
	 * algorithm, and setMacKeyLength can override it afterwards.
	 */
	private int macKeyLength = -1;
	private ArrayList<Attribute> authAttrs = new ArrayList<Attribute>();
	private ArrayList<Attribute> unauthAttrs = new ArrayList<Attribute>();

	private AlgorithmIdentifier digestAlgorithm;
	private Hashable hasher;
	private IMac macObj;
	/**
	 * Starts as the data content type; hasAuthAttribute compares against this exact string, so any
	 * other value forces authenticated attributes.
	 */
	private String contentType = "1.2.840.113549.1.7.1";
	private byte[] content;
	private SecureRandomGenerator randGenerator;

	private IKDF kdfObj;
	private IKeyWrap keywrapObj;
	private IKeyAgreement keyAgreementObj;
	/**
	 * Pairs with keyAgreementCerts by index, the same way certIdTypes pairs with certs.
	 */
	private ArrayList<Integer> keyAgreementCertIdTypes = new ArrayList<Integer>();
	private ArrayList<X509Certificate> keyAgreementCerts = new ArrayList<X509Certificate>(); // 只接收密钥协商证书
	private boolean useCMSAlgorithmProtection = false;

	public final static int HMAC_SHA1 = 1;
	public final static int HMAC_SHA224 = 2;
	public final static int HMAC_SHA256 = 3;
	public final static int HMAC_SHA384 = 4;
	public final static int HMAC_SHA512 = 5;
	public final static int HMAC_SHA3_224 = 6;
	public final static int HMAC_SHA3_256 = 7;
	public final static int HMAC_SHA3_384 = 8;
	public final static int HMAC_SHA3_512 = 9;
	public final static int HMAC_SM3 = 10;

	public static final int ISSUER_SN_TYPE = 1;
	public static final int SUBJECT_KEYID_TYPE = 2;

	public static AuthenticatedDataBuilder getInstance() {
		return new AuthenticatedDataBuilder();
	}

	/**
	 * Routes the certificate by KeyUsage, trying isEncCert first. A certificate with no
	 * extensions, with no KeyUsage, or with both keyEncipherment and keyAgreement set therefore
	 * lands in the key-transport list. Adding the same certificate again with the same id type is
	 * ignored; with the other id type it becomes a second recipient.
	 */
	public AuthenticatedDataBuilder addCert(X509Certificate cert, int certIdType) throws PkiException {
		if (certIdType != ISSUER_SN_TYPE && certIdType != SUBJECT_KEYID_TYPE) {
			throw new PkiException("bad certIdType");
		}
		// Validity is checked only here, when the certificate is added; mac() does not check it
		// again.
		if (!cert.isInValidity()) {
			throw new PkiException("cert is not in validity");
		}
		if (isEncCert(cert)) {
			if (!hasCert(cert, certIdType)) {
				certIdTypes.add(new Integer(certIdType));
				certs.add(cert);
			}
			return this;
		} else if (isKeyAgreementCert(cert)) {
			if (!hasKeyAgreementCert(cert, certIdType)) {
				keyAgreementCertIdTypes.add(new Integer(certIdType));
				keyAgreementCerts.add(cert);
			}
			return this;

		} else {
			throw new PkiException("not encrypt certificate");
		}
	}

	/**
	 * Linear scan over the parallel lists; certIdTypes.get(i) is unboxed for the int comparison,
	 * so id types match by value.
	 */
	private boolean hasCert(X509Certificate cert, int certIdType) {
		for (int i = 0; i < certs.size(); i++) {
			if (certs.get(i).equals(cert) && certIdTypes.get(i) == certIdType) {
				return true;
			}
		}
		return false;
	}

	private boolean hasKeyAgreementCert(X509Certificate cert, int certIdType) {
		for (int i = 0; i < keyAgreementCerts.size(); i++) {
			if (keyAgreementCerts.get(i).equals(cert) && keyAgreementCertIdTypes.get(i) == certIdType) {
				return true;
			}
		}
		return false;
	}

	/* 缺省采用issuerSN方式 */
	public AuthenticatedDataBuilder addCert(X509Certificate cert) throws PkiException {
		return addCert(cert, ISSUER_SN_TYPE);
	}

	/**
	 * Returns true when the certificate has no extensions or no KeyUsage extension, and false if
	 * reading them throws PkiException.
	 */
	static boolean isEncCert(X509Certificate cert) {
		try {
			Extensions exts = cert.getExtensions();
			if (exts == null)
				return true;

			Extension ext = exts.get("2.5.29.15");
			if (ext == null)
				return true;

			// 有KeyUsage扩展，必须包含keyEncipherment标志
			NamedBitStringExtension keyUsage = (NamedBitStringExtension) ext.getExtensionObject();

			if (!keyUsage.isSet(2))
				return false;

			return true;

		} catch (PkiException e) {
			return false;
		}
	}

	/**
	 * Same rules as isEncCert, but tests bit 4 instead of bit 2; addCert reaches it only for
	 * certificates that isEncCert rejected.
	 */
	private boolean isKeyAgreementCert(X509Certificate cert) {
		try {
			Extensions exts = cert.getExtensions();
			if (exts == null)
				return true;

			Extension ext = exts.get("2.5.29.15");
			if (ext == null)
				return true;

			// 有KeyUsage扩展，必须包含keyAgreement标志
			NamedBitStringExtension keyUsage = (NamedBitStringExtension) ext.getExtensionObject();

			if (!keyUsage.isSet(4))
				return false;

			return true;

		} catch (PkiException e) {
			return false;
		}
	}

	public AuthenticatedDataBuilder setPublicKeyEncrypter(PublicKeyEncrypter publicKeyEncrypter) throws PkiException {
		this.publicKeyEncrypter = publicKeyEncrypter;
		return this;
	}

	/**
	 * Stores the code first, then derives the default key length. An unknown code leaves
	 * macKeyLength at -1 and throws. Call this before setMacKeyLength, because it overwrites any
	 * length set earlier.
	 */
	public AuthenticatedDataBuilder setMacAlgorithm(int macAlgo) throws PkiException {
		this.macAlgo = macAlgo;
		this.macKeyLength = getMacKeyLength(macAlgo);
		if (macKeyLength < 0)
			throw new PkiException("bad macAlgo");
		return this;
	}

	/**
	 * 是否构造CMSAlgorithmProtection属性 缺省不使用CMSAlgorithmProtection属性
	 */
	public AuthenticatedDataBuilder setUseCMSAlgorithmProtection(boolean value) {
		useCMSAlgorithmProtection = value;
		return this;
	}

	/**
	 * Default key lengths: 32 for HMAC_SHA1, HMAC_SHA224, HMAC_SHA256, HMAC_SHA3_224,
	 * HMAC_SHA3_256 and HMAC_SM3; 48 for the 384 variants; 64 for the 512 variants; -1 for any
	 * other code.
	 */
	private int getMacKeyLength(int macAlgo) {
		switch (macAlgo) {
		case HMAC_SHA1:
		case HMAC_SHA224:
		case HMAC_SHA256:
		case HMAC_SHA3_224:
		case HMAC_SHA3_256:
			return 32;
		case HMAC_SHA384:
		case HMAC_SHA3_384:
			return 48;
		case HMAC_SHA512:
		case HMAC_SHA3_512:
			return 64;
		case HMAC_SM3:
			return 32;
		default:
			return -1;
		}
	}

	/**
	 * 设置密钥长度
	 * 
	 * @param macKeyLength
	 *            密钥长度，非8的倍数时向上取整为8的倍数
	 */
	public AuthenticatedDataBuilder setMacKeyLength(int macKeyLength) throws PkiException {
		// Rounds up to the next multiple of 8: 20 gives 20 + 8 - 4 = 24, while 24 stays 24. Zero
		// is stored as is and later rejected by checkCompleteness.
		if (macKeyLength % 8 == 0)
			this.macKeyLength = macKeyLength;
		else
			this.macKeyLength = macKeyLength + 8 - macKeyLength % 8;
		return this;
	}

	public AuthenticatedDataBuilder addAuthAttributes(Attribute attribute) throws PkiException {
		authAttrs.add(attribute);
		return this;
	}

	public AuthenticatedDataBuilder addUnauthAttributes(Attribute attribute) throws PkiException {
		unauthAttrs.add(attribute);
		return this;
	}

	public AuthenticatedDataBuilder setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) throws PkiException {
		this.digestAlgorithm = digestAlgorithm;
		return this;
	}

	public AuthenticatedDataBuilder setHasher(Hashable hasher) throws PkiException {
		this.hasher = hasher;
		return this;
	}

	public AuthenticatedDataBuilder setContentType(String contentType) throws PkiException {
		new ObjectIdentifier(contentType); // 验证contentType格式
		this.contentType = contentType;
		return this;
	}

	public AuthenticatedDataBuilder setContent(byte[] content) throws PkiException {
		this.content = content;
		return this;
	}

	/**
	 * Copies length bytes from offset, so later changes to the caller's array do not affect the
	 * MAC; setContent(byte[]) instead keeps a reference to the caller's array.
	 */
	public AuthenticatedDataBuilder setContent(byte[] content, int offset, int length) throws PkiException {
		this.content = new byte[length];
		System.arraycopy(content, offset, this.content, 0, length);
		return this;
	}

	/**
	 * Runs at the start of mac(), and each failure is a PkiException naming the missing piece. The
	 * three key-agreement implementations are required only when at least one key-agreement
	 * certificate was added. The digest algorithm is required only when authenticated attributes
	 * will be produced.
	 */
	private void checkCompleteness() throws PkiException {
		if (certs.size() == 0 && keyAgreementCerts.size() == 0)
			throw new PkiException("no recipientInfos");

		if (macAlgo < 0)
			throw new PkiException("no macAlgorithm");
		if (macKeyLength <= 0)
			throw new PkiException("bad macKeyLength");
		if (macObj == null)
			throw new PkiException("no mac implement");
		if (content == null)
			throw new PkiException("no content");
		if (hasAuthAttribute() && digestAlgorithm == null)
			throw new PkiException("no digestAlgorithm");
		if (keyAgreementCerts.size() > 0) {
			if (keyAgreementObj == null)
				throw new PkiException("no keyAgreementObj");

			if (kdfObj == null)
				throw new PkiException("no kdfObj");

			if (keywrapObj == null)
				throw new PkiException("no keywrapObj");
		}
	}

	/**
	 * Order matters here. The key is generated before the MAC and is zeroed only after
	 * getRecipientInfos has wrapped it for every recipient. digestAlgorithm is passed to the
	 * result whether or not it was used.
	 */
	public AuthenticatedData mac() throws PkiException {
		checkCompleteness();
		// The default generator is created once and kept for later calls and for the ukm values of
		// key-agreement recipients.
		if (randGenerator == null) {
			randGenerator = JCESecureRandomGenerator.getInstance();
		}
		int version = getVersion();
		byte[] key = genKey();

		AlgorithmIdentifier macAlgorithm = getMacAlgorithm();
		byte[] macValue;
		Attributes authAttrsObj = toAuthAttributes();
		// Without authenticated attributes, the MAC covers the content bytes directly.
		if (authAttrsObj == null) {
			macValue = macObj.mac(macAlgorithm, key, content, 0, content.length);
		} else {
			if (hasher == null) {
				hasher = new JCEHasher();
			}
			// With attributes, the content is hashed with digestAlgorithm. The MAC then covers
			// that hash only through the encoded attribute set, not the content itself.
			byte[] hashValue = hasher.hash(digestAlgorithm, content, 0, content.length);

			// These two attributes, one holding contentType and one holding the content hash, are
			// appended after the caller's attributes on every call.
			authAttrsObj.add(new Attribute("1.2.840.113549.1.9.3", new ObjectIdentifier(contentType)));
			authAttrsObj.add(new Attribute("1.2.840.113549.1.9.4", new OctetString(hashValue)));

			if (useCMSAlgorithmProtection) {
				authAttrsObj.add(toAlgorithmProtectionAttribute(digestAlgorithm, macAlgorithm));
			}

			// The MAC input is the encoding of the complete attribute set, including the
			// attributes just appended.
			byte[] data = authAttrsObj.getASN1Object().encode();
			macValue = macObj.mac(macAlgorithm, key, data, 0, data.length);
		}

		EncapsulatedContentInfo encapContentInfo = new EncapsulatedContentInfo(contentType, content);

		RecipientInfos recipientInfos = getRecipientInfos(key);

		// Wipes the key in place once every recipient holds its wrapped copy; neither the MAC
		// value nor the recipient infos need it any more.
		Arrays.fill(key, (byte) 0);

		return new AuthenticatedData(version, null, recipientInfos, macAlgorithm, digestAlgorithm, encapContentInfo,
				authAttrsObj, macValue, toUnauthAttrs());

	}

	/**
	 * Returns 0 for every combination of settings.
	 */
	private int getVersion() throws PkiException {
		return 0;
	}

	private byte[] genKey() throws PkiException {
		byte[] key = randGenerator.generate(macKeyLength);
		return key;
	}

	/**
	 * Maps the MAC code to its identifier; the HMAC_SHA224 to HMAC_SHA512 entries use the
	 * NullParam factory, and the others use the plain one.
	 */
	private AlgorithmIdentifier getMacAlgorithm() throws PkiException {
		switch (macAlgo) {
		case HMAC_SHA1:
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.6.1.5.5.8.1.2");
		case HMAC_SHA224:
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.8");
		case HMAC_SHA256:
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.9");
		case HMAC_SHA384:
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.10");
		case HMAC_SHA512:
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.11");
		case HMAC_SHA3_224:
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.13");
		case HMAC_SHA3_256:
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.14");
		case HMAC_SHA3_384:
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.15");
		case HMAC_SHA3_512:
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.16");
		case HMAC_SM3:
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.156.10197.1.401.3.1");
		default:
			throw new PkiException("unsupport mac Algorithm");
		}
	}

	/**
	 * Returns null when no attributes were added, and that null is what AuthenticatedData
	 * receives.
	 */
	private Attributes toUnauthAttrs() throws PkiException {
		int size = unauthAttrs.size();
		if (size == 0)
			return null;

		Attributes attrs = new Attributes();
		for (Attribute attr : unauthAttrs)
			attrs.add(attr);

		return attrs;
	}

	private Attributes toAuthAttributes() throws PkiException {
		if (!hasAuthAttribute())
			return null;

		Attributes attrs = new Attributes(true);
		for (Attribute attr : authAttrs)
			attrs.add(attr);
		return attrs;
	}

	/* 当contentType不等于id-data时authenticatedAttributes才是必需的 */
	private boolean hasAuthAttribute() throws PkiException {
		if (!contentType.equals("1.2.840.113549.1.7.1")) // 非data时必须有属性
			return true;

		if (useCMSAlgorithmProtection)
			return true;

		if (authAttrs.size() == 0)
			return false;
		return true;
	}

	/**
	 * Key-transport recipients come first, in insertion order, followed by key-agreement
	 * recipients; each one receives the same MAC key.
	 */
	private RecipientInfos getRecipientInfos(byte[] key) throws PkiException {
		int size = certs.size();
		RecipientInfos infos = new RecipientInfos();
		for (int i = 0; i < size; i++) {
			infos.add(getRecipientInfo(certIdTypes.get(i), certs.get(i), key));
		}
		size = keyAgreementCerts.size();
		for (int i = 0; i < size; i++) {
			infos.add(getKeyAgreementRecipientInfo(keyAgreementCertIdTypes.get(i), keyAgreementCerts.get(i), key));
		}
		return infos;

	}

	/**
	 * Lazily installs the JCE encrypter, which then stays in place for later recipients and later
	 * calls.
	 */
	private RecipientInfo getRecipientInfo(int certIdType, X509Certificate cert, byte[] key) throws PkiException {
		if (publicKeyEncrypter == null) {
			publicKeyEncrypter = new JCEPublicKeyEncrypter();
		}
		return new RecipientInfo(
				new KeyTransRecipientInfo(certIdType, cert, key, publicKeyEncrypter).getASN1Object());
	}

	private RecipientInfo getKeyAgreementRecipientInfo(int certIdType, X509Certificate cert, byte[] key)
			throws PkiException {
		// Fresh random user keying material, generated with length 32, for each key-agreement
		// recipient.
		byte[] ukm = randGenerator.generate(32);
		AlgorithmIdentifier keyEncryptionAlgorithm = getKeyAgreementkeyEncryptionAlgorithm();

		return RecipientInfo.newKari(KeyAgreeRecipientInfo.buildECCKeyAgreeRecipientInfo(keyAgreementObj, kdfObj,
				keywrapObj, key, ukm, keyEncryptionAlgorithm, cert, certIdType));
	}

	/**
	 * Picks the key-agreement scheme and key-wrap identifiers from the MAC code. The SHA-1, 224
	 * and 256 variants share one wrap identifier, while 384 and 512 each use another. HMAC_SM3 has
	 * no case, so it reaches the default and throws whenever key-agreement recipients exist.
	 */
	private AlgorithmIdentifier getKeyAgreementkeyEncryptionAlgorithm() throws PkiException {
		String oid;
		AlgorithmIdentifier keywrapAlgo;
		switch (macAlgo) {
		case HMAC_SHA1:
			oid = "1.3.133.16.840.63.0.2";
			keywrapAlgo = AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.5");
			break;
		case HMAC_SHA224:
		case HMAC_SHA3_224:
			oid = "1.3.132.1.11.0";
			keywrapAlgo = AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.5");
			break;
		case HMAC_SHA256:
		case HMAC_SHA3_256:
			oid = "1.3.132.1.11.1";
			keywrapAlgo = AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.5");
			break;
		case HMAC_SHA384:
		case HMAC_SHA3_384:
			oid = "1.3.132.1.11.2";
			keywrapAlgo = AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.25");
			break;
		case HMAC_SHA512:
		case HMAC_SHA3_512:
			oid = "1.3.132.1.11.3";
			keywrapAlgo = AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.45");
			break;
		default:
			throw new PkiException("unknown algo");
		}
		// The wrap algorithm is embedded as the parameters of the outer identifier.
		return new AlgorithmIdentifier(oid, keywrapAlgo.getASN1Object());

	}

	/**
	 * 设置密钥协商算法的实现
	 */
	public AuthenticatedDataBuilder setKeyAgreementImplement(IKeyAgreement keyAgreementObj) {
		this.keyAgreementObj = keyAgreementObj;
		return this;
	}

	/**
	 * 设置密钥派生算法的实现
	 */
	public AuthenticatedDataBuilder setKDFImplement(IKDF kdfObj) {
		this.kdfObj = kdfObj;
		return this;
	}

	/**
	 * 设置密钥包装算法的实现
	 */
	public AuthenticatedDataBuilder setKeyWrapImplement(IKeyWrap keywrapObj) {
		this.keywrapObj = keywrapObj;
		return this;
	}

	/**
	 * 设置MAC算法的实现
	 */
	public AuthenticatedDataBuilder setMacImplement(IMac macObj) {
		this.macObj = macObj;
		return this;
	}

	/**
	 * Binds the digest and MAC identifiers into one attribute inside the authenticated set, so the
	 * MAC also covers the choice of algorithms.
	 */
	private Attribute toAlgorithmProtectionAttribute(AlgorithmIdentifier digestAlgorithm,
			AlgorithmIdentifier macAlgorithm) throws PkiException {
		CMSAlgorithmProtection protection = CMSAlgorithmProtection.newMacAlgorithmProtection(digestAlgorithm,
				macAlgorithm);
		Attribute attr = new Attribute("1.2.840.113549.1.9.52", protection.getASN1Object());
		return attr;
	}

}
