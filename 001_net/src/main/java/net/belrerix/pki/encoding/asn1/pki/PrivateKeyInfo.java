/*
 * Wraps a PKCS#8 PrivateKeyInfo ASN.1 sequence, built from a Sequence checked against the
 * registered type, from DER bytes, or from a version, algorithm, key octets and optional
 * attributes, with RSA and EC factory helpers on top. Getters read the fixed positions 0 to 3 of
 * that sequence. The key pair extractors decode the inner key octets as an EC or RSA private key
 * and reject pairs that fail their checks. match compares the key with a certificate's or
 * SubjectPublicKeyInfo's public key, and pkcs5Encrypt derives a key through a supplied KDF and
 * encrypts this structure's DER encoding into an EncryptedPrivateKeyInfo.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.algorithm.ecc.Point;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * PKCS#8私钥
 */
public final class PrivateKeyInfo {
	/**
	 * Looked up by name in the shared registry once, at class load; every constructor and decode
	 * builds or validates against it.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("PrivateKeyInfo");
	private Sequence seq;

	/**
	 * 创建PrivateKeyInfo
	 * 
	 * @param seq
	 *            Sequence
	 */
	public PrivateKeyInfo(Sequence seq) throws PkiException {
		// A sequence that does not fit the registered layout is rejected here, so the getters'
		// fixed-index casts can rely on the element types.
		if (!PrivateKeyInfo.type.match(seq)) {
			throw new PkiException("bad PrivateKeyInfo");
		}
		this.seq = seq;
	}

	/**
	 * 创建PrivateKeyInfo
	 * 
	 * @param version
	 *            版本
	 * @param privateKeyAlgorithm
	 *            算法
	 * @param privateKey
	 *            私钥
	 * @param attributes
	 *            属性
	 */
	public PrivateKeyInfo(int version, AlgorithmIdentifier privateKeyAlgorithm, byte[] privateKey,
			Attributes attributes) throws PkiException {
		if (privateKeyAlgorithm == null) {
			throw new PkiException("privateKeyAlgorithm is NULL");
		}
		if (privateKey == null) {
			throw new PkiException("privateKey is NULL");
		}
		// Elements are added in the order version, algorithm, key octets, optional attributes,
		// which is the order the getters index as 0, 1, 2 and 3.
		this.seq = new Sequence(PrivateKeyInfo.type);
		this.seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		this.seq.add(privateKeyAlgorithm.getASN1Object());
		this.seq.add(new OctetString(privateKey));
		// With null attributes the sequence keeps three elements, which getattributes later
		// reports as null.
		if (attributes != null) {
			// [0] 上下文标签
			this.seq.add(new TaggedValue(128, 0, true, attributes.getASN1Object()));
		}
	}

	/**
	 * 创建基于RSA的PrivateKeyInfo
	 * 
	 * @param rsa
	 *            RSA私钥
	 * @param attributes
	 *            属性
	 */
	public static PrivateKeyInfo NewRSA(RSAPrivateKey rsa, Attributes attributes) throws PkiException {
		// The inner key octets are the DER encoding of the RSA private key structure, wrapped as
		// version 0.
		return new PrivateKeyInfo(0, AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.1.1"),
				rsa.getASN1Object().encode(), attributes);
	}

	/**
	 * 创建基于RSA的PrivateKeyInfo
	 * 
	 * @param rsa
	 *            RSA私钥
	 */
	public static PrivateKeyInfo NewRSA(RSAPrivateKey rsa) throws PkiException {
		return PrivateKeyInfo.NewRSA(rsa, null);
	}

	/**
	 * 创建基于ECC的PrivateKeyInfo
	 * 
	 * @param curveOid
	 *            curve类型,如果为null,则使用ECPrivate.NamedCurve作为curveOid(ECPrivate.NamedCurve必须要有值)
	 * @param ec
	 *            ECC私钥
	 * @param attributes
	 *            属性
	 */
	public static PrivateKeyInfo NewEC(String curveOid, ECPrivateKey ec, Attributes attributes) throws PkiException {
		// An explicit curveOid takes precedence over the key's own named curve; with both null no
		// algorithm parameter can be built, so construction fails.
		if (curveOid == null) {
			curveOid = ec.getNamedCurve();
			if (curveOid == null) {
				throw new PkiException("no curveOid");
			}
		}
		// The curve OID becomes the parameter of the algorithm identifier, which is where
		// getECCKeyPair and match look for it first.
		AlgorithmIdentifier algo = AlgorithmIdentifier.CreateECCPublicKeyAlgorithmIdentifier(curveOid);

		return new PrivateKeyInfo(0, algo, ec.getASN1Object().encode(), attributes);
	}

	/**
	 * 创建基于ECC的PrivateKeyInfo
	 * 
	 * @param curveOid
	 *            curve,为null则使用ECPrivateKey.namedCurve(ECPrivateKey.namedCurve必须要有值)
	 * @param ec
	 *            ECC私钥
	 */
	public static PrivateKeyInfo NewEC(String curveOid, ECPrivateKey ec) throws PkiException {
		return PrivateKeyInfo.NewEC(curveOid, ec, null);
	}

	/**
	 * 创建基于ECC的PrivateKeyInfo
	 * 
	 * @param ec
	 *            ECC私钥(ECPrivateKey.namedCurve必须要有值)
	 * @param attributes
	 *            属性
	 */
	public static PrivateKeyInfo NewEC(ECPrivateKey ec, Attributes attributes) throws PkiException {
		return PrivateKeyInfo.NewEC(null, ec, attributes);
	}

	/**
	 * 创建基于ECC的PrivateKeyInfo
	 * 
	 * @param ec
	 *            ECC私钥(ECPrivateKey.namedCurve必须要有值)
	 */
	public static PrivateKeyInfo NewEC(ECPrivateKey ec) throws PkiException {
		return PrivateKeyInfo.NewEC(null, ec, null);
	}

	/**
	 * 创建PrivateKeyInfo
	 * 
	 * @param data
	 *            PrivateKeyInfo的DER编码
	 */
	private PrivateKeyInfo(byte[] data) throws PkiException {
		// Decoding against the registered type gives the same guarantees as the validating
		// constructor.
		this.seq = (Sequence)ASN1Object.decode(data, PrivateKeyInfo.type);
	}

	/**
	 * 创建PrivateKeyInfo
	 * 
	 * @param data
	 *            PrivateKeyInfo的DER编码
	 */
	public static PrivateKeyInfo decode(byte[] data) throws PkiException {
		return new PrivateKeyInfo(data);
	}

	/**
	 * 获取版本
	 */
	public int getVersion() throws PkiException {
		ASN1Object obj = this.seq.get(0);
		return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
	}

	/**
	 * 私钥算法标识
	 */
	public AlgorithmIdentifier getPrivateKeyAlgorithm() throws PkiException {
		ASN1Object obj = this.seq.get(1);
		return new AlgorithmIdentifier((Sequence)obj);
	}

	/**
	 * 私钥
	 */
	public byte[] getPrivateKey() throws PkiException {
		ASN1Object obj = this.seq.get(2);
		return ((OctetString)obj).getValue();
	}

	/**
	 * 属性
	 */
	public Attributes getattributes() throws PkiException {
		// Three elements means the optional [0] attributes were absent.
		if (this.seq.size() == 3) {
			return null;
		}

		ASN1Object obj = this.seq.get(3);
		// The context tag is unwrapped first; its inner value is expected to be the SET OF
		// attributes.
		return new Attributes(((SetOf)((TaggedValue)obj).getInnerValue()));
	}

	/**
	 * 获取ASN1Object对象
	 */
	public Sequence getASN1Object() throws PkiException {
		// The live sequence is returned, so changes made through it alter this object.
		return this.seq;
	}

	/**
	 * 获取当前ASN1Object对象的SequenceType
	 */
	public static SequenceType getASN1Type() {
		return PrivateKeyInfo.type;
	}

	/**
	 * True only when the algorithm OID is the EC public key OID and its parameter decodes as the
	 * SM2 curve OID; a missing parameter or any PkiException while decoding yields false instead
	 * of an exception.
	 */
	public boolean isSM2() {
		try {

			AlgorithmIdentifier algo = this.getPrivateKeyAlgorithm();
			String oid = algo.getOid();
			if (!oid.equals("1.2.840.10045.2.1")) {
				return false;
			}

			ASN1Object param = algo.getParam();
			if (param == null) {
				return false;
			}

			// to() throws PkiException when the parameter is not an OBJECT IDENTIFIER, which the
			// catch below turns into false.
			ObjectIdentifier asn1Oid = (ObjectIdentifier)param.to(ObjectIdentifierType.getInstance());
			if (!asn1Oid.getString().equals("1.2.156.10197.1.301")) {
				return false;
			}

			return true;
		} catch (PkiException e) {
			return false;
		}
	}

	/**
	 * Relies only on the inner ECPrivateKey: a named curve, when present, must be the SM2 OID,
	 * while an absent one is accepted; the algorithm identifier is not read.
	 */
	public ECCKeyPair getSM2KeyPair() throws PkiException {
		// 1、decode ECPrivateKey
		byte[] encode = this.getPrivateKey();
		ECPrivateKey ec = ECPrivateKey.decode(encode);
		String curve = ec.getNamedCurve();
		if (curve != null) {
			if (!curve.equals("1.2.156.10197.1.301")) {
				throw new PkiException("not sm2 private key");
			}
		}

		// 2、prepare
		BigInteger d = ec.getPrivateKey();
		byte[] publicKey = ec.getPublicKey();
		if (publicKey != null) {
			// 65 bytes is one prefix byte plus a 32-byte X and a 32-byte Y, and the prefix must be
			// 0x04.
			if (publicKey.length != 65) {
				throw new PkiException("bad sm2 public key length");
			}

			if (publicKey[0] != 0x04) {
				throw new PkiException("bad sm2 public key");
			}

			// 3、make ECCKeyPair
			byte[] xBuf = new byte[32];
			byte[] yBuf = new byte[32];
			// X is copied from bytes 1 to 32 and Y from bytes 33 to 64, each read as an unsigned
			// big-endian number.
			System.arraycopy(publicKey, 1, xBuf, 0, 32);
			System.arraycopy(publicKey, 33, yBuf, 0, 32);

			BigInteger x = new BigInteger(1, xBuf);
			BigInteger y = new BigInteger(1, yBuf);

			ECCKeyPair keypair = new ECCKeyPair(d,
					new net.belrerix.pki.algorithm.ecc.ECCPublicKey(new Point(Curve.getSM2Curve(), x, y)));

			// A stored public point that check() does not accept together with d is reported as an
			// exception.
			if (!keypair.check()) {
				throw new PkiException("bad sm2 keypair");
			}

			return keypair;
		} else {
			// Without a stored public key the pair is built from d alone through the
			// single-argument constructor, with no curve passed.
			ECCKeyPair keypair = new ECCKeyPair(d);
			if (!keypair.check()) {
				throw new PkiException("bad sm2 keypair");
			}
			return keypair;
		}

	}

	/**
	 * The EC key pair of an id-ecPublicKey private key on a named curve; the curve comes from the
	 * algorithm parameters, else from the ECPrivateKey.
	 */
	public ECCKeyPair getECCKeyPair() throws PkiException {
		AlgorithmIdentifier algo = this.getPrivateKeyAlgorithm();
		if (!algo.getOid().equals("1.2.840.10045.2.1")) {
			throw new PkiException("not ecc private key");
		}
		ECPrivateKey ec = ECPrivateKey.decode(this.getPrivateKey());
		String curveOid = ec.getNamedCurve();
		ASN1Object param = algo.getParam();
		if (param != null) {
			// A curve parameter in the algorithm identifier overrides the ECPrivateKey's named
			// curve; a parameter that is not an OID makes to() throw.
			curveOid = ((ObjectIdentifier)param.to(ObjectIdentifierType.getInstance())).getString();
		}
		// A null curve OID and an OID for which Curve.getCurve returns null both end in the same
		// unsupported-curve error.
		Curve curve = (curveOid == null) ? null : Curve.getCurve(curveOid);
		if (curve == null) {
			throw new PkiException("unsupport ecc curve");
		}

		BigInteger d = ec.getPrivateKey();
		byte[] publicKey = ec.getPublicKey();
		ECCKeyPair keypair;
		if (publicKey != null) {
			// Parse returning null means the stored point bytes could not be read on this curve.
			net.belrerix.pki.algorithm.ecc.ECCPublicKey pub = net.belrerix.pki.algorithm.ecc.ECCPublicKey.Parse(curve, publicKey);
			if (pub == null) {
				throw new PkiException("bad ecc public key");
			}
			keypair = new ECCKeyPair(d, pub);
		} else {
			// With no stored public key the pair is built from the curve and d only.
			keypair = new ECCKeyPair(curve, d);
		}
		if (!keypair.check()) {
			throw new PkiException("bad ecc keypair");
		}
		return keypair;
	}

	/**
	 * The RSA private key of an rsaEncryption private key.
	 */
	public net.belrerix.pki.algorithm.rsa.RSAPrivateKey getRSAPrivateKey() throws PkiException {
		if (!this.getPrivateKeyAlgorithm().getOid().equals("1.2.840.113549.1.1.1")) {
			throw new PkiException("not rsa private key");
		}
		// Parse returns null when the octets are not a readable RSA private key.
		net.belrerix.pki.algorithm.rsa.RSAPrivateKey rsa = net.belrerix.pki.algorithm.rsa.RSAPrivateKey.Parse(this.getPrivateKey());
		if (rsa == null) {
			throw new PkiException("bad rsa private key");
		}
		return rsa;
	}

	/**
	 * 判断私钥与证书是否匹配
	 * 
	 * @param cert
	 *            证书
	 */
	public boolean match(X509Certificate cert) throws PkiException {
		// Only the certificate's SubjectPublicKeyInfo is compared.
		return match(cert.getSubjectPublicKeyInfo());
	}

	/**
	 * 判断私钥与公钥是否匹配
	 * 
	 * @param spki
	 *            公钥
	 */
	public boolean match(SubjectPublicKeyInfo spki) throws PkiException {
		AlgorithmIdentifier privateKeyAlgo = this.getPrivateKeyAlgorithm();
		String privateKeyAlgoOid = privateKeyAlgo.getOid();
		AlgorithmIdentifier publicKeyAlgo = spki.getAlgorithm();
		String publicKeyAlgoOid = publicKeyAlgo.getOid();

		// An rsaEncryption private key accepts three public key algorithm OIDs; any other one is
		// treated as a mismatch.
		if (privateKeyAlgoOid.equals("1.2.840.113549.1.1.1")) {
			// 公钥算法不匹配
			if (!publicKeyAlgoOid.equals("1.2.840.113549.1.1.1")
					&& !publicKeyAlgoOid.equals("1.2.840.113549.1.1.7")
					&& !publicKeyAlgoOid.equals("1.2.840.113549.1.1.10")) {
				return false;
			}

			// 解码私钥
			RSAPrivateKey rsaPrivateKey = RSAPrivateKey.decode(this.getPrivateKey());
			// 获取公钥
			RSAPublicKey rsaPublicKey = (RSAPublicKey)spki.getPublicKey();

			// 比较N
			if (!rsaPrivateKey.getModulus().equals(rsaPublicKey.getModulus())) {
				return false;
			}

			// 比较E
			if (!rsaPrivateKey.getPublicExponent().equals(rsaPublicKey.getPublicExponent())) {
				return false;
			}

			return true;
		} else if (privateKeyAlgoOid.equals("1.2.840.10045.2.1")) {
			// 公钥算法不匹配
			if (!publicKeyAlgoOid.equals("1.2.840.10045.2.1")
					&& !publicKeyAlgoOid.equals("1.3.132.1.13")
					&& !publicKeyAlgoOid.equals("1.3.132.1.12")) {
				return false;
			}

			// 获取私钥曲线
			ASN1Object privateKeyParam = privateKeyAlgo.getParam();
			// A missing curve parameter on either side returns false, while a parameter that is
			// not an OID makes to() throw.
			if (privateKeyParam == null) {
				return false;
			}
			String privateKeyCurve = ((ObjectIdentifier)privateKeyParam.to(ObjectIdentifierType.getInstance())).getString();

			// 获取公钥曲线
			ASN1Object publicKeyParam = publicKeyAlgo.getParam();
			if (publicKeyParam == null) {
				return false;
			}
			String publicKeyCurve = ((ObjectIdentifier)publicKeyParam.to(ObjectIdentifierType.getInstance())).getString();

			// 比较曲线
			if (!privateKeyCurve.equals(publicKeyCurve)) {
				return false;
			}

			// 解码私钥
			ECPrivateKey ecPrivaKey = ECPrivateKey.decode(this.getPrivateKey());

			// 获曲线公钥
			BitString bitsString = spki.getSubjectPublicKey();
			// The EC point must fill whole bytes, so any unused bits mean no match.
			if (bitsString.getUnusedBits() != 0) {
				return false;
			}
			byte[] ecPublicKey = bitsString.getValue();

			// 获取曲线公钥x,y
			BigInteger d = ecPrivaKey.getPrivateKey();
			Curve curve = Curve.getCurve(privateKeyCurve);
			if (curve == null) {
				return false;
			}
			// len is the byte length of one coordinate: a 256-bit curve gives (256 + 7) / 8 = 32,
			// so the key must be 65 bytes, and a 521-bit curve gives 66, so 133 bytes.
			final int len = (curve.getBits() + 7) / 8;
			if (ecPublicKey.length != 2 * len + 1) {
				return false;
			}
			if (ecPublicKey[0] != 0x04) {
				return false;
			}

			byte[] xBuf = new byte[len];
			byte[] yBuf = new byte[len];
			System.arraycopy(ecPublicKey, 1, xBuf, 0, len);
			// X is taken from bytes 1 to len and Y from bytes len + 1 to 2 * len.
			System.arraycopy(ecPublicKey, len + 1, yBuf, 0, len);
			BigInteger x = new BigInteger(1, xBuf);
			BigInteger y = new BigInteger(1, yBuf);

			// 构建公私钥
			ECCKeyPair keypair = new ECCKeyPair(d, new net.belrerix.pki.algorithm.ecc.ECCPublicKey(new Point(curve, x, y)));
			// The certificate's point combined with this key's d must pass check(), otherwise no
			// match.
			if (!keypair.check()) {
				return false;
			}

			// When the private key also carries a public key, it must equal the certificate's
			// point byte for byte; without one, the check() result decides.
			byte[] ecPublicKey2 = ecPrivaKey.getPublicKey();
			if (ecPublicKey2 != null) {
				return byteArrayEquals(ecPublicKey, ecPublicKey2);
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lengths are compared first, then each byte, returning at the first difference.
	 */
	private boolean byteArrayEquals(byte[] data1, byte[] data2) {
		if (data1.length != data2.length) {
			return false;
		}
		for (int i = 0; i < data1.length; i++) {
			if (data1[i] != data2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 私钥加密
	 * 
	 * @param pwd
	 *            密码
	 * @param hashAlgoOid
	 *            hash算法OID
	 * @param iterationCount
	 *            迭代次数
	 * @param saltLength
	 *            盐值长度
	 * @param kdf
	 *            KDF
	 * @param encAlgoOid
	 *            加密算法
	 * @param symEncrypter
	 *            对称加密器
	 * @param randGenerator
	 *            随机数生成器
	 */
	public EncryptedPrivateKeyInfo pkcs5Encrypt(byte[] pwd, String hashAlgoOid, int iterationCount, int saltLength, IKDF kdf,
			String encAlgoOid, SymEncrypter symEncrypter, SecureRandomGenerator randGenerator) throws PkiException {
		// 生成盐值
		byte[] salt = randGenerator.generate(saltLength);

		// 密钥与IV长度
		int keyLen = this.getKeyLength(encAlgoOid);
		// getKeyLength returns -1 for an unlisted encryption OID, which aborts here before the IV
		// or key is made.
		if (keyLen < 0) {
			throw new PkiException("unsupport enc algo:" + encAlgoOid);
		}
		int ivLen = this.getIVLength(encAlgoOid);
		// The IV length comes from the matching table and ends up as the OCTET STRING parameter of
		// the encryption scheme.
		byte[] iv = randGenerator.generate(ivLen);

		// KDF
		PBKDF2Params kdfParam = new PBKDF2Params(salt, iterationCount, this.getPkcs5Prf(hashAlgoOid));
		// The PBKDF2 parameters carry the salt, iteration count and the PRF from getPkcs5Prf,
		// which throws for an unlisted hash OID.
		AlgorithmIdentifier keyDerivationFunc = new AlgorithmIdentifier("1.2.840.113549.1.5.12", kdfParam.getASN1Object());
		// The KDF receives the complete identifier and the requested key length in bytes.
		byte[] key = kdf.kdf(keyDerivationFunc, pwd, null, keyLen);

		// 加密
		byte[] clear = this.getASN1Object().encode();
		AlgorithmIdentifier encryptionScheme = new AlgorithmIdentifier(encAlgoOid, new OctetString(iv));
		// The whole DER encoding of this PrivateKeyInfo, optional attributes included, is
		// encrypted in one call.
		byte[] cipher = symEncrypter.cipher(true, key, encryptionScheme, clear, 0, clear.length);

		// 清除
		Arrays.fill(clear, (byte)0);
		// The plaintext DER and the derived key are zeroed once the ciphertext exists.
		Arrays.fill(key, (byte)0);

		// 构造
		PBES2Params pbeParam = new PBES2Params(keyDerivationFunc, encryptionScheme);
		// The scheme identifier wraps both the KDF and the encryption identifiers, so the salt,
		// iteration count, PRF and IV all travel with the ciphertext.
		AlgorithmIdentifier algo = new AlgorithmIdentifier("1.2.840.113549.1.5.13", pbeParam.getASN1Object());

		return new EncryptedPrivateKeyInfo(algo, cipher);
	}

	/**
	 * Key length in bytes for each of seven listed cipher OIDs, for example 24 for
	 * 2.16.840.1.101.3.4.1.22; -1 for any other OID.
	 */
	private int getKeyLength(String oid) {
		if (oid.equals("2.16.840.1.101.3.4.1.2")) {
			return 16;
		} else if (oid.equals("2.16.840.1.101.3.4.1.22")) {
			return 24;
		} else if (oid.equals("2.16.840.1.101.3.4.1.42")) {
			return 32;
		} else if (oid.equals("1.2.840.113549.3.7")) {
			return 24;
		} else if (oid.equals("1.3.6.1.4.1.18760.8.3")) {
			return 16;
		} else if (oid.equals("1.3.6.1.4.1.18760.8.1")) {
			return 16;
		} else if (oid.equals("1.3.6.1.4.1.18760.8.2")) {
			return 16;
		}

		return -1;
	}

	/**
	 * IV length in bytes for the same seven OIDs: 8 for 1.2.840.113549.3.7 and 16 for the rest, -1
	 * otherwise.
	 */
	private int getIVLength(String oid) {
		if (oid.equals("2.16.840.1.101.3.4.1.2")) {
			return 16;
		} else if (oid.equals("2.16.840.1.101.3.4.1.22")) {
			return 16;
		} else if (oid.equals("2.16.840.1.101.3.4.1.42")) {
			return 16;
		} else if (oid.equals("1.2.840.113549.3.7")) {
			return 8;
		} else if (oid.equals("1.3.6.1.4.1.18760.8.3")) {
			return 16;
		} else if (oid.equals("1.3.6.1.4.1.18760.8.1")) {
			return 16;
		} else if (oid.equals("1.3.6.1.4.1.18760.8.2")) {
			return 16;
		}

		return -1;
	}

	/**
	 * Maps each of eleven digest OIDs to a PRF identifier with NULL parameters; any other OID
	 * throws.
	 */
	private AlgorithmIdentifier getPkcs5Prf(String oid) throws PkiException {
		if (oid.equals("1.3.14.3.2.26")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.7");
		} else if (oid.equals("2.16.840.1.101.3.4.2.4")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.8");
		} else if (oid.equals("2.16.840.1.101.3.4.2.1")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.9");
		} else if (oid.equals("2.16.840.1.101.3.4.2.2")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.10");
		} else if (oid.equals("2.16.840.1.101.3.4.2.3")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.11");
		} else if (oid.equals("2.16.840.1.101.3.4.2.5")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.12");
		} else if (oid.equals("2.16.840.1.101.3.4.2.6")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.13");
		} else if (oid.equals("2.16.840.1.101.3.4.2.7")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.13");
		} else if (oid.equals("2.16.840.1.101.3.4.2.8")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.14");
		} else if (oid.equals("2.16.840.1.101.3.4.2.9")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.15");
		} else if (oid.equals("2.16.840.1.101.3.4.2.10")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.16");
		} else {
			throw new PkiException("unsupport algo:" + oid);
		}
	}
}
