/*
 * Builds a CMS EnvelopedData from clear bytes: the setters pick the symmetric algorithm, the
 * helpers and the recipient certificates, and encypt draws a key and IV, encrypts the content,
 * then wraps the key for each recipient by key transport. Recipients are kept as two parallel
 * lists of certificate and identifier type. Key length, IV length, algorithm OID and version are
 * all derived from the current settings when encypt runs.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEPublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.PublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * Builds a CMS EnvelopedData. A fresh content key and IV are drawn on every encypt call; every
 * recipient receives the same content key, which is zeroed once all recipient infos are built.
 * The algorithm codes are those JCEEnvelopedDataDecrypt.getAlgo gives back.
 */
public final class EnvelopedDataBuilder {
	private static final String SM2DATA_OID = "1.2.156.10197.6.1.4.2.1";
	private static final String DATA_OID = "1.2.840.113549.1.7.1";

	public static final int DES3_CBC = 1;
	public static final int AES128_CBC = 2;
	public static final int AES192_CBC = 3;
	public static final int AES256_CBC = 4;
	public static final int SM1_CBC = 5;
	public static final int SSF33_CBC = 6;
	public static final int SM4_CBC = 7;

	public static final int ISSUER_SN_TYPE = 1;
	public static final int SUBJECT_KEYID_TYPE = 2;

	/**
	 * Holds one of the seven codes DES3_CBC to SM4_CBC; setEncryptAlgorithm keeps it within that
	 * range.
	 */
	private int encAlgo = AES256_CBC;
	private PublicKeyEncrypter publicKeyEncrypter;
	private SecureRandomGenerator randGenerator;
	private SymEncrypter symEncrypter;
	private boolean isQ7 = false;
	/**
	 * null until setContentType is called; encypt then uses data, or SM2 data for Q7.
	 */
	private String contentType;
	/**
	 * Parallel to certs: addCert appends to both together, so index i in each list describes the
	 * same recipient.
	 */
	private ArrayList<Integer> certIdTypes = new ArrayList<Integer>();
	private ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>(); // 只接收加密证书

	public EnvelopedDataBuilder() {
	}

	/**
	 * 设置对称加密算法,缺省为AES256_CBC
	 */
	public EnvelopedDataBuilder setEncryptAlgorithm(int encAlgo) throws PkiException {
		// The codes run consecutively from 1 to 7, so one range check covers all of them; 0 or 8
		// throws.
		if (encAlgo < DES3_CBC || encAlgo > SM4_CBC)
			throw new PkiException("bad encrypt algorithm " + encAlgo);
		this.encAlgo = encAlgo;
		return this;
	}

	public EnvelopedDataBuilder setPublicKeyEncrypter(PublicKeyEncrypter publicKeyEncrypter) {
		this.publicKeyEncrypter = publicKeyEncrypter;
		return this;
	}

	public EnvelopedDataBuilder setSecureRandomGenerator(SecureRandomGenerator randGenerator) {
		this.randGenerator = randGenerator;
		return this;
	}

	public EnvelopedDataBuilder setSymEncrypter(SymEncrypter symEncrypter) {
		this.symEncrypter = symEncrypter;
		return this;
	}

	/**
	 * 是否生成国密(GM/T 0010)数字信封
	 */
	public EnvelopedDataBuilder setSM2Q7(boolean isQ7) {
		this.isQ7 = isQ7;
		return this;
	}

	public EnvelopedDataBuilder setContentType(String contentType) throws PkiException {
		new ObjectIdentifier(contentType); // 验证contentType格式
		this.contentType = contentType;
		return this;
	}

	/**
	 * 添加收件人证书:有keyEncipherment(或没有KeyUsage)的证书用密钥传输
	 * @param certIdType 1为颁发者和序列号,2为主题密钥标识
	 */
	public EnvelopedDataBuilder addCert(X509Certificate cert, int certIdType) throws PkiException {
		if (certIdType != ISSUER_SN_TYPE && certIdType != SUBJECT_KEYID_TYPE)
			throw new PkiException("bad certIdType");
		// Certificates outside their validity period are refused when added, not when encrypting.
		if (!cert.isInValidity())
			throw new PkiException("cert is not in validity");
		if (AuthenticatedDataBuilder.isEncCert(cert)) {
			certIdTypes.add(new Integer(certIdType));
			certs.add(cert);
		} else {
			throw new PkiException("not encrypt certificate");
		}
		return this;
	}

	public EnvelopedData encypt(byte[] clear) throws PkiException {
		return encypt(clear, 0, clear.length);
	}

	public EnvelopedData encypt(byte[] clear, int offset, int length) throws PkiException {
		if (certs.size() == 0)
			throw new PkiException("no recipientInfos");
		if (symEncrypter == null)
			throw new PkiException("no symEncrypter");
		// The defaults are stored in the fields, so later calls reuse the same generator and
		// encrypter.
		if (randGenerator == null)
			randGenerator = JCESecureRandomGenerator.getInstance();
		if (publicKeyEncrypter == null)
			publicKeyEncrypter = new JCEPublicKeyEncrypter();

		// The key is drawn before the try so that the finally block zeroes it on every exit,
		// including when the cipher or a recipient build fails.
		byte[] key = randGenerator.generate(getKeyLen());
		try {
			byte[] iv = randGenerator.generate(getIVLen());
			// The IV travels as the OCTET STRING parameter of the algorithm identifier, which goes
			// to the cipher and is also stored in the EncryptedContentInfo.
			AlgorithmIdentifier algo = new AlgorithmIdentifier(getEncryptAlgoOid(), new OctetString(iv));
			byte[] cipher = symEncrypter.cipher(true, key, algo, clear, offset, length);
			String type = contentType;
			if (type == null)
				type = isQ7 ? SM2DATA_OID : DATA_OID;
			EncryptedContentInfo eci = new EncryptedContentInfo(type, algo, cipher);
			// Every recipient wraps the same key, so it must still be intact here; it is zeroed
			// only after this step.
			RecipientInfos ris = getRecipientInfos(key);
			return new EnvelopedData(getVersion(), null, ris, eci, null, isQ7);
		} finally {
			Arrays.fill(key, (byte) 0);
		}
	}

	/**
	 * 0 when every recipient is key transport by issuer and serial, else 2; GM/T 0010 uses 1.
	 */
	private int getVersion() {
		if (isQ7)
			return 1;
		// For example, two recipients, one by issuer and serial and one by subject key identifier,
		// give version 2.
		if (certIdTypes.contains(new Integer(SUBJECT_KEYID_TYPE)))
			return 2;
		return 0;
	}

	private RecipientInfos getRecipientInfos(byte[] key) throws PkiException {
		RecipientInfos infos = new RecipientInfos();
		for (int i = 0; i < certs.size(); i++) {
			infos.add(new RecipientInfo(new KeyTransRecipientInfo(certIdTypes.get(i), certs.get(i), key,
					publicKeyEncrypter).getASN1Object()));
		}
		return infos;
	}

	private String getEncryptAlgoOid() {
		switch (encAlgo) {
		case DES3_CBC:
			return "1.2.840.113549.3.7";
		case AES128_CBC:
			return "2.16.840.1.101.3.4.1.2";
		case AES192_CBC:
			return "2.16.840.1.101.3.4.1.22";
		case SM1_CBC:
			return "1.3.6.1.4.1.18760.8.1";
		case SSF33_CBC:
			return "1.3.6.1.4.1.18760.8.2";
		case SM4_CBC:
			return "1.3.6.1.4.1.18760.8.3";
		// AES256_CBC falls through to this default, which is the only path that returns its OID.
		default:
			return "2.16.840.1.101.3.4.1.42";
		}
	}

	/**
	 * Example: SM4_CBC gives 16 bytes, as do AES128_CBC, SM1_CBC and SSF33_CBC; DES3_CBC and
	 * AES192_CBC give 24, and AES256_CBC gives 32.
	 */
	private int getKeyLen() {
		switch (encAlgo) {
		case DES3_CBC:
		case AES192_CBC:
			return 24;
		case AES256_CBC:
			return 32;
		default:
			return 16;
		}
	}

	private int getIVLen() {
		// Only DES3_CBC uses an 8-byte IV; every other algorithm here uses 16.
		if (encAlgo == DES3_CBC)
			return 8;
		return 16;
	}
}
