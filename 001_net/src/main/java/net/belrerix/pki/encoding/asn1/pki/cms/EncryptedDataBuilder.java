/*
 * Builds a CMS EncryptedData structure by password-based encryption under the PKCS #5 PBES2
 * scheme. The caller sets a password, a key-derivation implementation with its hash, salt length
 * and iteration count, and a symmetric encrypter, then calls encypt; the cipher, content type,
 * random source and unprotected attributes are optional. encypt draws a fresh salt and IV and
 * derives the key through the IKDF using PBKDF2 parameters. It then encrypts with the
 * SymEncrypter, wraps both algorithm identifiers into one PBES2 identifier, and assembles
 * EncryptedContentInfo and EncryptedData. The isSM2 flag, fixed at construction, picks the default
 * content type, the default cipher and the version rule.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.PBES2Params;
import net.belrerix.pki.encoding.asn1.pki.PBKDF2Params;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;

public final class EncryptedDataBuilder {

	private static final String SM2DATA_OID = "1.2.156.10197.6.1.4.2.1";
	private static final String DATA_OID = "1.2.840.113549.1.7.1";

	/**
	 * Cipher selectors accepted by setEncryptAlgorithm; the chosen int drives the OID, key-length
	 * and IV-length lookups below.
	 */
	public static final int AES_128 = 1;
	public static final int AES_192 = 2;
	public static final int AES_256 = 3;
	public static final int SM1 = 4;
	public static final int SSF33 = 5;
	public static final int SM4 = 6;

	/**
	 * Hash selectors for the PBKDF2 pseudorandom function; they share values with the cipher
	 * selectors (SHA1 and AES_128 are both 1) but are stored in a separate field.
	 */
	public static final int SHA1 = 1;
	public static final int SHA224 = 2;
	public static final int SHA256 = 3;
	public static final int SHA384 = 4;
	public static final int SHA512 = 5;
	public static final int SHA512_224 = 6;
	public static final int SHA512_256 = 7;
	public static final int SHA3_224 = 8;
	public static final int SHA3_256 = 9;
	public static final int SHA3_384 = 10;
	public static final int SHA3_512 = 11;
	public static final int SM3 = 12;

	/**
	 * The array is stored by reference, so changes the caller makes to it after setPwd show up in
	 * later encypt calls.
	 */
	private byte[] pwd;
	private boolean isSM2 = false;
	/**
	 * Set, together with hashAlgo, saltLen and iterCount, only through setPkcs5KDFImplement.
	 * Because encypt refuses to run while it is null, those three values have always passed
	 * validation by then.
	 */
	private IKDF pkcs5KdfObj;
	private int hashAlgo;
	private int saltLen;
	private int iterCount;
	private String contentType;
	private int symEncAlgo;

	private SymEncrypter symEncrypter;
	/**
	 * If still null when encypt runs, it is replaced by the JCESecureRandomGenerator instance,
	 * which then stays for later calls.
	 */
	private SecureRandomGenerator randGenerator;

	/**
	 * Kept in insertion order with no duplicate filtering; in non-SM2 mode a non-empty list raises
	 * the version from 0 to 2.
	 */
	private ArrayList<Attribute> attrs = new ArrayList<Attribute>();

	public EncryptedDataBuilder() {
		this(false);
	}

	/**
	 * true gives SM2DATA_OID with SM4, false gives DATA_OID with AES_256. setContentType and
	 * setEncryptAlgorithm can override both, but isSM2 itself never changes afterwards.
	 */
	private EncryptedDataBuilder(boolean isSM2) {
		this.isSM2 = isSM2;

		if (isSM2) {
			this.contentType = SM2DATA_OID;
			this.symEncAlgo = SM4;
		} else {
			this.contentType = DATA_OID;
			this.symEncAlgo = AES_256;
		}
	}

	/**
	 * 获取一个加密构造器的实例。
	 */
	public static EncryptedDataBuilder getInstance() {
		return new EncryptedDataBuilder(false);
	}

	public static EncryptedDataBuilder getQ7Instance() {
		return new EncryptedDataBuilder(true);
	}

	/**
	 * 设置对称加密密钥的密钥派生的口令
	 */
	public EncryptedDataBuilder setPwd(byte[] pwd) throws PkiException {
		this.pwd = pwd;
		return this;
	}

	/**
	 * 设置对称加密密钥的密钥派生的口令
	 */
	public EncryptedDataBuilder setPwd(String pwdStr) throws PkiException {
		try {
			// A null string throws NullPointerException here rather than PkiException.
			this.pwd = pwdStr.getBytes("UTF-8");
			return this;
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("UTF-8 encode fail");
		}
	}

	public EncryptedDataBuilder setPkcs5KDFImplement(IKDF kdfObj, int dkHashAlgo, int spaltLen, int sIterCount)
			throws PkiException {
		// Accepts only the twelve hash constants 1 to 12, a positive salt length, at least 1000
		// iterations and a non-null kdfObj. Checks run in this order, and nothing is stored unless
		// all of them pass.
		if (dkHashAlgo != SHA1 && dkHashAlgo != SHA224 && dkHashAlgo != SHA256 && dkHashAlgo != SHA384
				&& dkHashAlgo != SHA512 && dkHashAlgo != SHA512_224 && dkHashAlgo != SHA512_256
				&& dkHashAlgo != SHA3_224 && dkHashAlgo != SHA3_256 && dkHashAlgo != SHA3_384 && dkHashAlgo != SHA3_512
				&& dkHashAlgo != SM3) {
			throw new PkiException("bad hash algothm " + dkHashAlgo);
		}
		if (spaltLen <= 0) {
			throw new PkiException("bad saltLen");
		}
		if (sIterCount < 1000) {
			throw new PkiException("iterCount<1000");
		}
		if (kdfObj == null) {
			throw new PkiException("kdfObj is null");
		}
		this.pkcs5KdfObj = kdfObj;
		this.hashAlgo = dkHashAlgo;
		this.saltLen = spaltLen;
		this.iterCount = sIterCount;

		return this;
	}

	/**
	 * Not validated; null is stored and passed on to EncryptedContentInfo as given.
	 */
	public EncryptedDataBuilder setContentType(String str) throws PkiException {
		contentType = str;
		return this;
	}

	public EncryptedDataBuilder addunprotectedAttribute(Attribute attrB) throws PkiException {
		attrs.add(attrB);
		return this;
	}

	/**
	 * 设置对称加密算法<br>
	 * 可设置的参数: AES128/AES192/AES256/SM1/SSF33/SM4
	 *
	 * @param symEncAlgo
	 * @throws PkiException
	 */
	public EncryptedDataBuilder setEncryptAlgorithm(int symEncAlgo) throws PkiException {
		// Only the six cipher constants pass; if this is never called, the constructor default
		// stays.
		if (symEncAlgo != AES_128 && symEncAlgo != AES_192 && symEncAlgo != AES_256 && symEncAlgo != SM1
				&& symEncAlgo != SSF33 && symEncAlgo != SM4) {
			throw new PkiException("bad encrypt algothm " + symEncAlgo);
		}
		this.symEncAlgo = symEncAlgo;

		return this;
	}

	public EncryptedDataBuilder setSymEncrypter(SymEncrypter symEncrypter) {
		this.symEncrypter = symEncrypter;
		return this;
	}

	public EncryptedDataBuilder setSecureRandomGenerator(SecureRandomGenerator randGenerator) {
		this.randGenerator = randGenerator;
		return this;
	}

	/**
	 * 加密数据
	 *
	 * @param data
	 * @throws PkiException
	 */
	public EncryptedData encypt(byte[] data) throws PkiException {
		// A null array fails with NullPointerException on data.length before any builder check
		// runs.
		return encypt(data, 0, data.length);
	}

	/**
	 * Encrypts data[offset, offset+length) and needs setSymEncrypter, setPwd and
	 * setPkcs5KDFImplement first.
	 */
	public EncryptedData encypt(byte[] data, int offset, int length) throws PkiException {
		if (symEncrypter == null) {
			throw new PkiException("no symEncrypter");
		}
		if (pwd == null) {
			throw new PkiException("no pwd");
		}
		if (pkcs5KdfObj == null) {
			throw new PkiException("no kdfObj");
		}
		if (randGenerator == null) {
			randGenerator = JCESecureRandomGenerator.getInstance();
		}
		// Salt and IV are new on every call, so encrypting the same data twice with one builder
		// gives different output. The salt is drawn before the IV from the same generator.
		byte[] salt = randGenerator.generate(saltLen);
		int keyLen = getKeyLen();
		int ivLen = getIVLen();
		byte[] iv = randGenerator.generate(ivLen);
		// 生成pkcs5KDF算法标识符
		PBKDF2Params pkcs5KDFParams = new PBKDF2Params(salt, iterCount, getPkcs5Prf());
		// PBKDF2 identifier holding the salt, iteration count and PRF; the same object goes into
		// the PBES2 parameters so a decryptor can derive the same key. Example: AES_256 asks the
		// KDF for 32 bytes.
		AlgorithmIdentifier pkcs5KdfId = new AlgorithmIdentifier("1.2.840.113549.1.5.12", pkcs5KDFParams.getASN1Object());
		byte[] key = pkcs5KdfObj.kdf(pkcs5KdfId, pwd, null, keyLen);
		// The finally block zeroes the derived key even when encryption or ASN.1 building throws.
		try {
			// The IV travels as the OctetString parameter of the cipher identifier.
			AlgorithmIdentifier symEncId = new AlgorithmIdentifier(getEncryptAlgoOid(), new OctetString(iv));
			byte[] encryptedData = symEncrypter.cipher(true, key, symEncId, data, offset, length);
			PBES2Params pbes2Param = new PBES2Params(pkcs5KdfId, symEncId);
			AlgorithmIdentifier encryptionAlgorithm = new AlgorithmIdentifier("1.2.840.113549.1.5.13",
					pbes2Param.getASN1Object());
			net.belrerix.pki.encoding.asn1.pki.cms.EncryptedContentInfo ec = new net.belrerix.pki.encoding.asn1.pki.cms.EncryptedContentInfo(
					contentType, encryptionAlgorithm, encryptedData);
			Attributes unprotectedAttrs = getUnprotectedAttrs();
			// Example: isSM2 gives 1; otherwise two added attributes give 2, and none gives 0.
			int version = getVersion();
			return new EncryptedData(version, ec, unprotectedAttrs, isSM2);
		} finally {
			Arrays.fill(key, (byte) 0);
		}
	}

	/**
	 * Maps the cipher selector to its algorithm OID, for example AES_128 to
	 * 2.16.840.1.101.3.4.1.2.
	 */
	private String getEncryptAlgoOid() {
		switch (symEncAlgo) {
		case AES_128:
			return "2.16.840.1.101.3.4.1.2";
		case AES_192:
			return "2.16.840.1.101.3.4.1.22";
		case AES_256:
			return "2.16.840.1.101.3.4.1.42";
		case SM1:
			return "1.3.6.1.4.1.18760.8.1";
		case SSF33:
			return "1.3.6.1.4.1.18760.8.2";
		case SM4:
			return "1.2.156.10197.1.104.1";
		default:
			return null;
		}
	}

	/**
	 * Maps the hash selector to an HMAC PRF identifier with NULL parameters, as used in PBKDF2
	 * params. The default branch is not reached from encypt, because hashAlgo was validated when
	 * the KDF was set.
	 */
	private AlgorithmIdentifier getPkcs5Prf() throws PkiException {
		switch (hashAlgo) {
		case SHA1:
			return net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.7");
		case SHA224:
			return net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.8");

		case SHA256:
			return net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.9");

		case SHA384:
			return net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.10");

		case SHA512:
			return net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.11");

		case SHA512_224:
			return net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.12");

		case SHA512_256:
			return net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.13");

		case SHA3_224:
			return net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.13");

		case SHA3_256:
			return net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.14");

		case SHA3_384:
			return net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.15");

		case SHA3_512:
			return net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.16");

		case SM3:
			return net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.401.3.1");

		default:
			throw new PkiException("unsupport algo:" + hashAlgo);
		}
	}

	/**
	 * Key length in bytes: AES gives 16, 24 or 32; SM1, SSF33 and SM4 each give 16.
	 */
	private int getKeyLen() {
		switch (symEncAlgo) {
		case AES_128:
			return 16;
		case AES_192:
			return 24;
		case AES_256:
			return 32;
		case SM1:
			return 16;
		case SSF33:
			return 16;
		case SM4:
			return 16;

		default:
			return -1;
		}
	}

	/**
	 * All six accepted ciphers use a 16-byte IV.
	 */
	private int getIVLen() {
		switch (symEncAlgo) {
		case AES_128:
		case AES_192:
		case AES_256:
		case SM1:
		case SSF33:
		case SM4:
			return 16;

		default:
			return -1;
		}
	}

	/**
	 * SM2 mode always returns 1, whatever the attributes.
	 */
	private int getVersion() {
		if (isSM2) {
			return 1;
		} else {
			if (attrs.size() > 0) {
				return 2;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Returns null when there are no attributes. Otherwise it fills a new Attributes container on
	 * each call, holding the same Attribute objects as the list.
	 */
	private Attributes getUnprotectedAttrs() throws PkiException {
		if (attrs.size() == 0)
			return null;
		Attributes attrsB = new Attributes();
		for (int i = 0; i < attrs.size(); i++) {
			attrsB.add(attrs.get(i));
		}
		return attrsB;
	}
}
