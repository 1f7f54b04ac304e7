/*
 * Assembles a password-protected PKCS#12 PFX from certificates, CRLs and private keys. Settings go
 * in through chained setters. Each private key is encrypted at once inside addPrivateKey, while
 * certificates and CRLs are only collected and get encrypted in build. build wraps the key,
 * certificate and CRL SafeContents into an AuthenticatedSafe, encodes it, and computes an HMAC
 * over those exact bytes for the MacData. Two encryption modes share the password, iteration count
 * and random generator: the default password-based scheme driven by Pkcs12KDF, and a PBES2 mode
 * that setPkcs5KDF switches on.
 */
package net.belrerix.pki.encoding.asn1.pki.pkcs12;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.DigestInfo;
import net.belrerix.pki.encoding.asn1.pki.EncryptedPrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.IHmac;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.PBES2Params;
import net.belrerix.pki.encoding.asn1.pki.PBKDF2Params;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.RC2CBCParameter;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SoftwareHmac;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.ContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.EncryptedContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.EncryptedData;

/**
 * Instances hold mutable state and are configured, filled and then built. Keys are encrypted when
 * they are added, so setPwd, setPkcs5KDF, setEncAlgo, setIterationCount and setHashAlgo must come
 * before addPrivateKey to affect the key bags.
 */
public final class PFXBuilder {
	private Pkcs12KDF pkcs12Kdf = new Pkcs12KDF();
	private String pwd;
	/**
	 * Both default to true, so the certificate and CRL SafeContents go into the AuthenticatedSafe
	 * as EncryptedData unless switched off.
	 */
	private boolean certEncrypt = true, crlEncrypt = true;
	/**
	 * Shared by key encryption, SafeContents encryption and MAC key derivation, and written into
	 * each parameter block so a reader can repeat the derivation.
	 */
	private int iterationCount = 8192;
	/**
	 * Left null until needed. The PBES2 paths fill in SHA-256 when first used, and otherwise build
	 * picks SHA-1. It selects the MAC digest and, in PBES2 mode, the PBKDF2 HMAC through
	 * getPkcs5Prf.
	 */
	private AlgorithmIdentifier hashAlgo;
	private SymEncrypter symEncrypter = new JCESymEncrypter();
	private IHmac hmacObj = new SoftwareHmac();
	/**
	 * Three separate bag lists, each later becoming one ContentInfo entry of the
	 * AuthenticatedSafe.
	 */
	private SafeContents crls = new SafeContents(),
			certs = new SafeContents(),
			privkeys = new SafeContents();
	/**
	 * Only setPkcs5KDF turns this on, and it sets pkcs5Kdf in the same call, so whenever this flag
	 * is true pkcs5Kdf is non-null.
	 */
	private boolean usePkcs5Pbe2 = false;
	private IKDF pkcs5Kdf = null;
	private SecureRandomGenerator randGenerator = JCESecureRandomGenerator.getInstance();
	/**
	 * Holds one of the four constants below. It is read only on the PBES2 paths and can be changed
	 * only through setEncAlgo after PBES2 mode is on.
	 */
	private int encAlgo = AES_128_CBC;
	public static final int AES_128_CBC = 1;
	public static final int AES_192_CBC = 2;
	public static final int AES_256_CBC = 3;
	public static final int SM4_CBC = 4;

	public static PFXBuilder getInstance() {
		return new PFXBuilder();
	}

	public PFXBuilder setIterationCount(int value) throws PkiException {
		// Rejects counts below 1024; for example 1000 throws, while 1024 and the default 8192 are
		// accepted.
		if (value < 1024)
			throw new PkiException("iterationCount<1024");
		iterationCount = value;
		return this;
	}

	/**
	 * Password字符串，转换为byte时使用UTF-8编码
	 */
	public PFXBuilder setPwd(String pwd) throws PkiException {
		// The password can be set only once per builder, and a second call throws even with the
		// same string. A null argument leaves the field null, so setPwd may be called again, and
		// build still throws until it is.
		if (this.pwd != null)
			throw new PkiException("do not setPwd again");
		this.pwd = pwd;
		return this;
	}

	public PFXBuilder setHashAlgo(AlgorithmIdentifier algo) throws PkiException {
		hashAlgo = algo;
		return this;
	}

	public PFXBuilder setCertEncrypt(boolean value) {
		certEncrypt = value;
		return this;
	}

	public PFXBuilder setCRLEncrypt(boolean value) {
		crlEncrypt = value;
		return this;
	}

	public PFXBuilder setPkcs12KDF(Pkcs12KDF kdf) throws PkiException {
		if (kdf == null)
			throw new PkiException("kdf is null");
		pkcs12Kdf = kdf;
		return this;
	}

	public PFXBuilder setSymEncrypter(SymEncrypter symEncrypter) throws PkiException {
		if (symEncrypter == null)
			throw new PkiException("symEncrypter is null");
		this.symEncrypter = symEncrypter;
		return this;
	}

	/**
	 * 添加证书对象，当加密时pwd必须不为NULL
	 */
	public PFXBuilder addCert(X509Certificate cert, Attributes attrs) throws PkiException {
		// No password check here, since the bag is stored in plain form; encryption, which needs
		// pwd, happens later in build.
		certs.add(SafeBag.NewCert(cert, attrs));
		return this;
	}

	public PFXBuilder addCert(X509Certificate cert) throws PkiException {
		return addCert(cert, null);
	}

	/**
	 * 添加CRL对象，当加密时pwd必须不为NULL
	 */
	public PFXBuilder addCRL(X509CRL crl, Attributes attrs) throws PkiException {
		crls.add(SafeBag.NewCRL(crl, attrs));
		return this;
	}

	public PFXBuilder addCRL(X509CRL crl) throws PkiException {
		return addCRL(crl, null);
	}

	/**
	 * 添加PrivateKeyInfo，PFX会对PrivateKeyInfo进行加密，
	 * PFXBuilder也会将LocalKeyID属性添加进privKeyAttrs、certAttrs
	 * 
	 * @param privKey
	 *            PFX会对其进行加密
	 * @param cert
	 *            可以为NULL
	 * @param keyId
	 *            当cert!=NULL时，必须提供keyId
	 */
	public PFXBuilder addPrivateKey(PrivateKeyInfo privKey, Attributes privKeyAttrs, X509Certificate cert, byte[] keyId,
			Attributes certAttrs) throws PkiException {
		// The key is encrypted now, not at build time, so the password must already be set.
		if (pwd == null)
			throw new PkiException("please setPwd first");
		if (symEncrypter == null)
			throw new PkiException("please setSymEncrypter first");

		// A certificate paired with a key needs a non-empty keyId, because the same LocalKeyID
		// attribute links the key bag and the certificate bag.
		if (cert != null && (keyId == null || keyId.length == 0))
			throw new PkiException("no keyId");
		EncryptedPrivateKeyInfo encPrivKey = encrypt(privKey);
		// With a keyId present, both bags get a LocalKeyID attribute with identical bytes as the
		// first entry of their attribute set.
		privkeys.add(SafeBag.NewPKCS8ShroudedKey(encPrivKey, newAttributes(privKeyAttrs, keyId)));
		if (cert != null)
			addCert(cert, newAttributes(certAttrs, keyId));
		return this;
	}

	/**
	 * Builds the attribute set for a bag. Example: attrs holding one attribute A plus a 4-byte
	 * keyId gives a new set [LocalKeyID, A]. Null attrs with an empty keyId gives null. Non-null
	 * attrs with a null keyId returns the same attrs object unchanged. The caller's attrs is only
	 * read.
	 */
	private Attributes newAttributes(Attributes attrs, byte[] keyId) throws PkiException {
		// 有keyId时，返回以LocalKeyID开头、再加上attrs各项的新Attributes
		if (attrs == null && (keyId == null || keyId.length == 0))
			return null;//不用返回新的
		Attribute attr;
		// attr stays null only when keyId is null or empty, and then attrs is returned as is.
		if (keyId != null && keyId.length != 0)
			attr = newLocalKeyIdAttribute(keyId);
		else
			attr = null;
		if (attr == null)
			return attrs;
		Attributes newAttrs = new Attributes();
		newAttrs.add(attr);
		if (attrs == null)
			return newAttrs;
		// Copying after the LocalKeyID keeps the caller's attributes in their original order
		// behind it.
		for (int i = 0; i < attrs.size(); i++)
			newAttrs.add(attrs.get(i));
		return newAttrs;
	}

	private Attribute newLocalKeyIdAttribute(byte[] keyId) throws PkiException {
		//attribute type that associates a local key identifier with the private key. 
		return new Attribute("1.2.840.113549.1.9.21", new OctetString(keyId));
	}

	/**
	 * Picks the scheme from usePkcs5Pbe2 as it stands at the moment addPrivateKey runs.
	 */
	private EncryptedPrivateKeyInfo encrypt(PrivateKeyInfo privKey) throws PkiException {
		if (usePkcs5Pbe2)
			return pkcs5Encrypt(privKey);
		return pkcs12Encrypt(privKey);
	}

	private EncryptedPrivateKeyInfo pkcs5Encrypt(PrivateKeyInfo privKey) throws PkiException {
		byte[] pwdData;
		try {
			// The password is turned into UTF-8 bytes here and zeroed after use. The String field
			// itself is kept for later MAC and SafeContents derivation.
			pwdData = pwd.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("utf-8 encode fail", e);
		}
		// Setting hashAlgo here also fixes it for the MAC computed later in build, since build
		// only chooses a default while the field is still null.
		if (hashAlgo == null)
			hashAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");//sha256
		String encAlgoOid = getPkcs5EncAlgoOid();//根据encAlgo不同，返回不同的OID
		// The cipher OID goes to PrivateKeyInfo.pkcs5Encrypt together with pkcs5Kdf, symEncrypter
		// and randGenerator, which build the encrypted key.
		EncryptedPrivateKeyInfo encKeyInfo = privKey.pkcs5Encrypt(pwdData, hashAlgo.getOid(), iterationCount, 64,
				pkcs5Kdf, encAlgoOid, symEncrypter, randGenerator);
		Arrays.fill(pwdData, (byte) 0);
		return encKeyInfo;
	}

	/**
	 * getPkcs5EncAlgoOid, getPkcs5KeyLength and getPkcs5EncAlgo branch on encAlgo in parallel.
	 * Adding a cipher constant means extending all three with a matching OID and key length; for
	 * example, AES_256_CBC maps to OID ...1.42 and a 32-byte key.
	 */
	private String getPkcs5EncAlgoOid() {
		if (encAlgo == AES_128_CBC)
			return "2.16.840.1.101.3.4.1.2";
		if (encAlgo == AES_192_CBC)
			return "2.16.840.1.101.3.4.1.22";
		if (encAlgo == AES_256_CBC)
			return "2.16.840.1.101.3.4.1.42";
		if (encAlgo == SM4_CBC)
			return "1.3.6.1.4.1.18760.8.3";
		return null;
	}

	/**
	 * Key length in bytes passed to the KDF; SM4_CBC uses 16, like AES_128_CBC.
	 */
	private int getPkcs5KeyLength() {
		if (encAlgo == AES_128_CBC)
			return 16;
		if (encAlgo == AES_192_CBC)
			return 24;
		if (encAlgo == AES_256_CBC)
			return 32;
		if (encAlgo == SM4_CBC)
			return 16;
		return -1;
	}

	/**
	 * Wraps the IV as the OCTET STRING parameter of the cipher's AlgorithmIdentifier, so the IV
	 * travels inside the encryptionScheme stored in PBES2Params.
	 */
	private AlgorithmIdentifier getPkcs5EncAlgo(byte[] iv) throws PkiException {
		if (encAlgo == AES_128_CBC)
			return new AlgorithmIdentifier("2.16.840.1.101.3.4.1.2", new OctetString(iv));
		if (encAlgo == AES_192_CBC)
			return new AlgorithmIdentifier("2.16.840.1.101.3.4.1.22", new OctetString(iv));
		if (encAlgo == AES_256_CBC)
			return new AlgorithmIdentifier("2.16.840.1.101.3.4.1.42", new OctetString(iv));
		if (encAlgo == SM4_CBC)
			return new AlgorithmIdentifier("1.3.6.1.4.1.18760.8.3", new OctetString(iv));
		return null;
	}

	// 摘要算法OID对应的PBKDF2 PRF（HMAC）算法
	private AlgorithmIdentifier getPkcs5Prf(String oid) throws PkiException {
		if (oid.equals("1.3.14.3.2.26"))//sha1 
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.7");
		if (oid.equals("2.16.840.1.101.3.4.2.4"))//sha224
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.8");
		if (oid.equals("2.16.840.1.101.3.4.2.1"))//sha256
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.9");
		if (oid.equals("2.16.840.1.101.3.4.2.2"))//sha384
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.10");
		if (oid.equals("2.16.840.1.101.3.4.2.3"))//sha512
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.11");
		if (oid.equals("2.16.840.1.101.3.4.2.5"))//sha512-224
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.12");
		if (oid.equals("2.16.840.1.101.3.4.2.6"))//sha512-256
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.13");
		if (oid.equals("2.16.840.1.101.3.4.2.7"))//sha3-224
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.13");
		if (oid.equals("2.16.840.1.101.3.4.2.8"))//sha3-256
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.14");
		if (oid.equals("2.16.840.1.101.3.4.2.9"))//sha3-384
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.15");
		if (oid.equals("2.16.840.1.101.3.4.2.10"))//sha3-512
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.16");
		throw new PkiException("unsupport algo:" + oid);
	}

	/**
	 * Default key scheme: a 32-byte random salt and the password feed Pkcs12KDF with SHA-1 twice,
	 * once for a 24-byte key (192/8) and once for an 8-byte IV. Only the salt and iteration count
	 * are stored in the algorithm identifier; the key and IV are re-derived from the password when
	 * reading.
	 */
	private EncryptedPrivateKeyInfo pkcs12Encrypt(PrivateKeyInfo privKey) throws PkiException {
		byte[] salt = randGenerator.generate(32);
		int keyLen = 192 / 8;
		byte[] key = pkcs12Kdf.getKey("1.3.14.3.2.26", pwd, salt, iterationCount, keyLen);//sha1
		byte[] iv = pkcs12Kdf.getIV("1.3.14.3.2.26", pwd, salt, iterationCount, 8);//sha1
		AlgorithmIdentifier algo = newPkcs12PbeAlgorithm("1.2.840.113549.1.12.1.3", salt);
		// The IV goes into a separate AlgorithmIdentifier that is handed only to symEncrypter and
		// is not written into the result.
		AlgorithmIdentifier encAlgo = new AlgorithmIdentifier("1.2.840.113549.3.7", new OctetString(iv));

		byte[] clear = privKey.getASN1Object().encode();
		byte[] cipher = symEncrypter.cipher(true, key, encAlgo, clear, 0, clear.length);
		// The plaintext key encoding, the key and the IV are zeroed once the ciphertext exists.
		Arrays.fill(clear, (byte) 0);
		Arrays.fill(key, (byte) 0);
		Arrays.fill(iv, (byte) 0);
		return new EncryptedPrivateKeyInfo(algo, cipher);
	}

	private AlgorithmIdentifier newPkcs12PbeAlgorithm(String oid, byte[] salt) throws PkiException {
		// Pkcs12PbeParams carry the salt and the shared iteration count. They are used for both
		// key bags and SafeContents, under different OIDs.
		Pkcs12PbeParams param = new Pkcs12PbeParams(salt, iterationCount);
		return new AlgorithmIdentifier(oid, param.getASN1Object());
	}

	/**
	 * Chooses the mode per call, so certificates and CRLs use the mode in force when build runs.
	 */
	private EncryptedData encrypt(SafeContents safeContents) throws PkiException {
		if (usePkcs5Pbe2)
			return pkcs5Encrypt(safeContents);
		return pkcs12Encrypt(safeContents);
	}

	private EncryptedData pkcs5Encrypt(SafeContents safeContents) throws PkiException {
		// Each SafeContents gets its own fresh 64-byte salt and 16-byte IV from randGenerator.
		byte[] salt = randGenerator.generate(64);
		int keyLen = getPkcs5KeyLength();
		byte[] iv = randGenerator.generate(16);
		if (hashAlgo == null)
			hashAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");//sha256
		// The PRF follows hashAlgo; for example, the default SHA-256 digest OID maps to its HMAC
		// OID through getPkcs5Prf.
		PBKDF2Params kdfParam = new PBKDF2Params(salt, iterationCount, getPkcs5Prf(hashAlgo.getOid()));
		AlgorithmIdentifier keyDerivationFunc = new AlgorithmIdentifier("1.2.840.113549.1.5.12",
				kdfParam.getASN1Object());

		byte[] pwdData;
		try {
			pwdData = pwd.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("utf-8 encode fail", e);
		}
		// The salt and iteration count reach the KDF through keyDerivationFunc's encoded PBKDF2
		// parameters. The same AlgorithmIdentifier is later stored in PBES2Params, so a reader
		// derives the same key.
		byte[] key = pkcs5Kdf.kdf(keyDerivationFunc, pwdData, null, keyLen);
		Arrays.fill(pwdData, (byte) 0);
		AlgorithmIdentifier encryptionScheme = getPkcs5EncAlgo(iv);

		byte[] clear = safeContents.getASN1Object().encode();
		byte[] cipher = symEncrypter.cipher(true, key, encryptionScheme, clear, 0, clear.length);
		Arrays.fill(clear, (byte) 0);
		Arrays.fill(key, (byte) 0);
		// The PBES2 parameters pair the KDF identifier with the cipher identifier that carries the
		// IV.
		PBES2Params pbeParam = new PBES2Params(keyDerivationFunc, encryptionScheme);
		AlgorithmIdentifier algo = new AlgorithmIdentifier("1.2.840.113549.1.5.13", pbeParam.getASN1Object());
		EncryptedContentInfo encryptInfo = new EncryptedContentInfo("1.2.840.113549.1.7.1", algo, cipher);

		// EncryptedData is built by hand as a SEQUENCE of version 0 followed by the
		// EncryptedContentInfo.
		Sequence seq = new Sequence(EncryptedData.getASN1Type());
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(0L));
		seq.add(encryptInfo.getASN1Object());
		return new EncryptedData(seq);
	}

	private EncryptedData pkcs12Encrypt(SafeContents safeContents) throws PkiException {
		// Default SafeContents scheme: a 32-byte salt, SHA-1 Pkcs12KDF, a 5-byte key (40/8) and an
		// 8-byte IV. The IV is placed in an RC2-CBC parameter built with the constant 32 * 5.
		byte[] salt = randGenerator.generate(32);
		int keyLen = 40 / 8;
		byte[] key = pkcs12Kdf.getKey("1.3.14.3.2.26", pwd, salt, iterationCount, keyLen);//sha1
		byte[] iv = pkcs12Kdf.getIV("1.3.14.3.2.26", pwd, salt, iterationCount, 8);//sha1
		AlgorithmIdentifier algo = newPkcs12PbeAlgorithm("1.2.840.113549.1.12.1.6", salt);
		AlgorithmIdentifier encAlgo = new AlgorithmIdentifier("1.2.840.113549.3.2",
				new RC2CBCParameter(32 * 5, iv).getASN1Object());

		byte[] clear = safeContents.getASN1Object().encode();
		byte[] cipher = symEncrypter.cipher(true, key, encAlgo, clear, 0, clear.length);
		Arrays.fill(clear, (byte) 0);
		Arrays.fill(key, (byte) 0);
		Arrays.fill(iv, (byte) 0);
		EncryptedContentInfo encryptInfo = new EncryptedContentInfo("1.2.840.113549.1.7.1", algo, cipher);

		Sequence seq = new Sequence(EncryptedData.getASN1Type());
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(0L));
		seq.add(encryptInfo.getASN1Object());
		return new EncryptedData(seq);
	}

	/**
	 * Checks run in order: password, at least one bag of any kind, then the HMAC implementation.
	 * Without a setHashAlgo call, the MAC uses SHA-1 in the default mode and SHA-256 in PBES2
	 * mode, unless an earlier PBES2 step already set hashAlgo.
	 */
	public PFX build() throws PkiException {
		if (pwd == null)
			throw new PkiException("please setPwd first");
		// Any single kind is enough; for example, one CRL and no keys or certificates still
		// builds.
		if (privkeys.size() == 0 && certs.size() == 0 && crls.size() == 0)
			throw new PkiException("no data for pfx");
		if (hmacObj == null)
			throw new PkiException("hmacObj is null");
		if (hashAlgo == null) {
			if (usePkcs5Pbe2)
				hashAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");//sha256
			else
				hashAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");//sha1
		}

		// The call order fixes the AuthenticatedSafe layout: the key entry first, then
		// certificates, then CRLs.
		AuthenticatedSafe authSafe = new AuthenticatedSafe();
		addPrivKey(authSafe);
		addCert(authSafe);
		addCRL(authSafe);

		// These exact encoded bytes are both the PFX content and the HMAC input, so they must not
		// be re-encoded between the two uses.
		byte[] data = authSafe.getASN1Object().encode();
		ContentInfo authSafeContentInfo = ContentInfo.NewData(data);
		MacData mac = createMac(data);
		return new PFX(authSafeContentInfo, mac);
	}

	private void addPrivKey(AuthenticatedSafe authSafe) throws PkiException {
		// The key SafeContents is added without a size check, so it is always the first entry, and
		// it is empty when no key was added. Its bags already hold encrypted keys, so the outer
		// wrapper is plain Data.
		authSafe.add(ContentInfo.NewData(privkeys.getASN1Object().encode()));//没有加密，所以用NewData()！
	}

	private void addCert(AuthenticatedSafe authSafe) throws PkiException {
		if (certs.size() == 0)
			return;
		// With certEncrypt false, the certificates are readable without the password, though still
		// covered by the MAC.
		if (!certEncrypt) {
			byte[] data = certs.getASN1Object().encode();
			authSafe.add(ContentInfo.NewData(data));//没有加密，所以用NewData()！
		} else {
			EncryptedData encryptedData = encrypt(certs);
			//加密后，使用encryptedData类型的ContentInfo
			authSafe.add(new ContentInfo("1.2.840.113549.1.7.6", encryptedData.getASN1Object()));
		}
	}

	private void addCRL(AuthenticatedSafe authSafe) throws PkiException {
		if (crls.size() == 0)
			return;
		if (!crlEncrypt)
			authSafe.add(ContentInfo.NewData(crls.getASN1Object().encode()));//没有加密，所以用NewData()！
		else {
			EncryptedData encryptedData = encrypt(crls);
			//加密后，使用encryptedData类型的ContentInfo
			authSafe.add(new ContentInfo("1.2.840.113549.1.7.6", encryptedData.getASN1Object()));
		}
	}

	private MacData createMac(byte[] data) throws PkiException {
		// The MAC gets its own 64-byte salt, and its key derivation uses hashAlgo, so changing
		// hashAlgo changes both the MAC key and the HMAC digest.
		byte[] salt = randGenerator.generate(64);
		byte[] key = pkcs12Kdf.getMacKey(hashAlgo.getOid(), pwd, salt, iterationCount);
		byte[] macValue = hmacObj.hmac(hashAlgo.getOid(), key, data, 0, data.length);
		Arrays.fill(key, (byte) 0);
		// MacData records the digest algorithm, salt and iteration count needed to re-derive the
		// key and check the value.
		DigestInfo mac = new DigestInfo(hashAlgo, macValue);
		return new MacData(mac, salt, iterationCount);
	}

	/**
	 * Replaces the HMAC used in createMac. The default is non-null and null is refused here, so
	 * hmacObj stays non-null.
	 */
	public PFXBuilder setHmacImplement(IHmac hmacObj) throws PkiException {
		if (hmacObj == null)
			throw new PkiException("hmacObj is null");
		this.hmacObj = hmacObj;
		return this;
	}

	/**
	 * The generator supplies every salt and IV this builder draws, in both modes and for the MAC.
	 */
	public PFXBuilder setSecureRandomGenerator(SecureRandomGenerator randomGenerator) throws PkiException {
		if (randomGenerator == null)
			throw new PkiException("randomGenerator is null");
		this.randGenerator = randomGenerator;
		return this;
	}

	/**
	 * Switches the builder to PBES2 mode; no setter turns it back off, and keys added before this
	 * call keep the default scheme.
	 */
	public PFXBuilder setPkcs5KDF(IKDF kdf) throws PkiException {
		if (kdf == null)
			throw new PkiException("kdf is null");
		this.pkcs5Kdf = kdf;
		this.usePkcs5Pbe2 = true;
		return this;
	}

	/**
	 * 当使用pkcs12pbe加密时，不可以调用此函数
	 */
	public PFXBuilder setEncAlgo(int encAlgo) throws PkiException {
		// Requires setPkcs5KDF first, because the default mode has its ciphers fixed inside
		// pkcs12Encrypt.
		if (!usePkcs5Pbe2)
			throw new PkiException("pkcs12 pbe can not setEncAlgo");
		// Values other than the four constants are rejected, so the null and -1 fallbacks in the
		// encAlgo getters are not reached through this setter.
		if (encAlgo != AES_128_CBC && encAlgo != AES_192_CBC
				&& encAlgo != AES_256_CBC && encAlgo != SM4_CBC)
			throw new PkiException("bad encAlgo");
		this.encAlgo = encAlgo;
		return this;
	}

}
