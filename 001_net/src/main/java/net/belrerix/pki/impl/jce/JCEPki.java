/*
 * Implements the Pki factory on top of the Java cryptography and KeyStore APIs: init parses a JSON
 * configuration string, keeps it in the json field and can load an encryption and a signing
 * certificate, each with its private key, from a keystore file. The factory methods hand out hash,
 * envelope, signed-data, timestamp and random objects. Before building them they check the
 * certificate class, key usage, validity period and key presence, and they pass this instance
 * along so those objects can read configuration back. Signature and public-key encryption
 * algorithms come from optional JSON tables keyed by public key type, with fixed defaults when no
 * entry fits. Multi-step operations and device access throw UnsupportedException. Before init,
 * json is null: most lookups fall back to their defaults, while timestamp creation throws.
 */
package net.belrerix.pki.impl.jce;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.IntegerType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.IgnoreExtension;
import net.belrerix.pki.encoding.asn1.pki.JCEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;
import net.belrerix.pki.global.Device;
import net.belrerix.pki.global.IEnvelopedDataDecrypt;
import net.belrerix.pki.global.IEnvelopedDataEncrypt;
import net.belrerix.pki.global.IEnvelopedDataMultiStepDecrypt;
import net.belrerix.pki.global.IEnvelopedDataMultiStepEncrypt;
import net.belrerix.pki.global.IGenerateRandom;
import net.belrerix.pki.global.IGetTimeStamp;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.ISignedDataDetachedSign;
import net.belrerix.pki.global.ISignedDataDetachedVerify;
import net.belrerix.pki.global.ISignedDataMultiStepSign;
import net.belrerix.pki.global.ISignedDataMultiStepVerify;
import net.belrerix.pki.global.ISignedDataSign;
import net.belrerix.pki.global.ISignedDataVerify;
import net.belrerix.pki.global.IVerifyTimeStamp;
import net.belrerix.pki.global.Pki;
import net.belrerix.pki.global.UnsupportedException;
import net.belrerix.pki.global.X509Certificate;

/**
 * Title: jce接口类
 */

public final class JCEPki extends Pki {
	/**
	 * Leaves all state empty; certificates, the keystore and the configuration are only available
	 * after init.
	 */
	public JCEPki() {
	}

	/**
	 * Returns a certificate loaded by init only when no container name is given: type 1 selects
	 * the encryption certificate and type 2 the signing one. The PIN is not consulted, and any
	 * other combination, or a certificate that was never loaded, yields null.
	 */
	@Override
	public X509Certificate getUserCert(int type, String sContainerName, String sPin)
			throws PkiException {
		if (type == 1 && sContainerName == null && encCert != null) {
			return encCert;
		}
		if (type == 2 && sContainerName == null && signCert != null) {
			return signCert;
		}
		return null;
	}

	/**
	 * Parses the given byte range as one certificate and binds it to this instance, so it can be
	 * used with the factory methods below.
	 */
	@Override
	public X509Certificate decodeCert(byte[] cert, int offset, int certLen)
			throws PkiException {
		return new JCEX509Certificate(this, cert, offset, certLen);
	}

	@Override
	public X509Certificate decodeCert(String sCertPathName) throws PkiException {
		return new JCEX509Certificate(this, sCertPathName);
	}

	/**
	 * Tries the JCE provider first, so a provider that supplies SM3 takes precedence. The bundled
	 * SM3 class is used only after NoSuchAlgorithmException, and only for the name SM3 or its OID.
	 * A null OID returns null instead of throwing.
	 */
	@Override
	public IHash getHashObject(String algoOid) throws PkiException {
		try {
			if (algoOid == null) {
				return null;
			}
			return new JCEHash(algoOid);
		} catch (NoSuchAlgorithmException e) {
			if (!"SM3".equalsIgnoreCase(algoOid)
					&& !"1.2.156.10197.1.401".equals(algoOid)) {
				throw new UnsupportedException("unsupported hash algo "
						+ algoOid, e);
			}
			return new SM3();
		}
	}

	@Override
	public IEnvelopedDataEncrypt getEnvelopedDataEncryptObject()
			throws PkiException {
		// Encryption settings are read from the JSON configuration at each call, so a later init
		// affects only objects created after it.
		EnvelopedDataEncryptInfo info = new EnvelopedDataEncryptInfo(json);
		return new JCEEnvelopedDataEncrypt(info.isContentInfo, info.certIdType,
				info.encAlgo, info.isQ7);
	}

	@Override
	public IEnvelopedDataMultiStepEncrypt getEnvelopedDataMultiStepEncryptObject()
			throws PkiException {
		throw new UnsupportedException(
				"unsupport getEnvelopedDataMultiStepEncryptObject");
	}

	@Override
	public IEnvelopedDataDecrypt getEnvelopedDataDecryptObject()
			throws PkiException {
		// Uses the encryption certificate loaded by init. When none was loaded the field is null,
		// and the instanceof test in the overload then reports unknown cert class.
		return getEnvelopedDataDecryptObject(encCert);
	}

	@Override
	public IEnvelopedDataDecrypt getEnvelopedDataDecryptObject(
			X509Certificate encCert) throws PkiException {
		// Only certificates created by this implementation carry the certificate-and-key pair
		// needed for decryption.
		if (!(encCert instanceof JCEX509Certificate)) {
			throw new PkiException("unknown cert class");
		}
		JCEX509Certificate cert = (JCEX509Certificate) encCert;
		// Requires the usage bit with value 4; for example a usage value of 3 gives 3 & 4 = 0 and
		// is rejected before any key lookup.
		if ((cert.getKeyUsage() & 4) == 0) {
			throw new PkiException("not enc cert");
		}
		X509CertificateAndPrivateKey certAndKey = cert.getCertAndPrivateKey();
		if (certAndKey == null) {
			throw new PkiException("no private key");
		}
		// Acceptable content algorithms and the ContentInfo flag come from the configuration at
		// creation time.
		EnvelopedDataDecryptInfo info = new EnvelopedDataDecryptInfo(json);
		return new JCEEnvelopedDataDecrypt(this, certAndKey, info.isContentInfo,
				info.acceptableAlgos);
	}

	@Override
	public IEnvelopedDataMultiStepDecrypt getEnvelopedDataMultiStepDecryptObject()
			throws PkiException {
		throw new UnsupportedException(
				"unsupport getEnvelopedDataMultiStepDecryptObject");
	}

	@Override
	public IEnvelopedDataMultiStepDecrypt getEnvelopedDataMultiStepDecryptObject(
			X509Certificate encCert) throws PkiException {
		throw new UnsupportedException(
				"unsupport getEnvelopedDataMultiStepDecryptObject");
	}

	@Override
	public ISignedDataSign getSignedDataSignObject(X509Certificate signCert)
			throws PkiException {
		// Checks run in a fixed order: class, key usage, validity period, private key, then
		// algorithm. A certificate that fails several checks reports the first one.
		if (!(signCert instanceof JCEX509Certificate)) {
			throw new PkiException("unknown cert class");
		}
		JCEX509Certificate cert = (JCEX509Certificate) signCert;
		// Either of the two low usage bits is enough: usage 2 gives 2 & 3 = 2 and passes, while
		// usage 4 gives 4 & 3 = 0 and is rejected.
		if ((cert.getKeyUsage() & 3) == 0) {
			throw new PkiException("not sign cert");
		}
		if (!cert.isInValidity()) {
			throw new PkiException("not in validity");
		}
		X509CertificateAndPrivateKey certAndKey = cert.getCertAndPrivateKey();
		if (certAndKey == null) {
			throw new PkiException("no private key");
		}
		// The signature algorithm follows the certificate's public key type, taken from
		// configuration or from the default table; an unmapped type yields null.
		int publicKeyAlgo = signCert.getPublicKeyType();
		AlgorithmIdentifier signAlgo = getSignatureAlgo(publicKeyAlgo);
		if (signAlgo == null) {
			throw new PkiException("getSignatureAlgo fail");
		}
		// Numeric id passed to the sign info, for example 4 for the OID mapped from id 4; an OID
		// outside the table gives -1.
		int signAlgoId = getCryptoSignatureAlgo(signAlgo);
		SignedDataSignInfo info = new SignedDataSignInfo(json, signAlgoId,
				publicKeyAlgo);
		return new JCESignedDataSign(this, certAndKey, signAlgo, info);
	}

	@Override
	public ISignedDataMultiStepSign getSignedDataMultiStepSignObject(
			X509Certificate signCert) throws PkiException {
		throw new UnsupportedException(
				"unsupport getSignedDataMultiStepSignObject");
	}

	@Override
	public ISignedDataDetachedSign getSignedDataDetachedSignObject(
			X509Certificate signCert) throws PkiException {
		// Same checks as the attached signer, except that the presence of a private key is not
		// checked here; the certificate object itself is handed to the detached signer.
		if (!(signCert instanceof JCEX509Certificate)) {
			throw new PkiException("unknown cert class");
		}
		JCEX509Certificate cert = (JCEX509Certificate) signCert;
		if ((cert.getKeyUsage() & 3) == 0) {
			throw new PkiException("not sign cert");
		}
		if (!cert.isInValidity()) {
			throw new PkiException("not in validity");
		}
		int publicKeyAlgo = signCert.getPublicKeyType();
		AlgorithmIdentifier signAlgo = getSignatureAlgo(publicKeyAlgo);
		if (signAlgo == null) {
			throw new PkiException("getSignatureAlgo fail");
		}
		int signAlgoId = getCryptoSignatureAlgo(signAlgo);
		SignedDataSignInfo info = new SignedDataSignInfo(json, signAlgoId,
				publicKeyAlgo);
		return new JCESignedDataDetachedSign(this, cert, signAlgo, info);
	}

	@Override
	public boolean isSignedData(byte[] pbSignedData, int offset, int dwSignedDataLen) {
		// Any non-zero probe result counts, so detached signed data is also reported as signed
		// data.
		if (maybeSignedData(pbSignedData, offset, dwSignedDataLen) != 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isDetachedSignedData(byte[] pbSignedData, int offset,
			int dwSignedDataLen) {
		// True only for the -1 probe result, which means the encapsulated content holds nothing
		// but its content-type OID.
		if (maybeSignedData(pbSignedData, offset, dwSignedDataLen) == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Probes the DER header without decoding the whole structure. It accepts a ContentInfo that
	 * wraps SignedData, or a bare SignedData SEQUENCE, then skips the version and digest
	 * algorithms. Finally it compares the length of the encapsulated content SEQUENCE with the
	 * size of its content-type OID. Any parse error or mismatch returns 0.
	 */
	private int maybeSignedData(byte[] pbSignedData, int offset,
			int dwSignedDataLen) {// 0:no, 1:yes, -1:detached
		try {
			// newOffset counts the bytes consumed after offset; after each decode call, len.value
			// holds the byte count of the tag, length or element just read.
			long newOffset = 0;
			ByteArrayInputStream minout = new ByteArrayInputStream(
					pbSignedData, offset, dwSignedDataLen);
			ASN1Object.LongOutputParam len = new ASN1Object.LongOutputParam();
			ASN1Object.ASN1Tag tag = ASN1Object.decodeTag(minout, len);
			// universal, constructed SEQUENCE
			if (tag.tagClass != 0
					|| !tag.isConstructed
					|| tag.tagNumber != 16) {
				return 0;
			}
			// Steps past the outer SEQUENCE tag and length bytes, so newOffset points at its first
			// element.
			newOffset += len.value;
			ASN1Object.decodeLength(minout, len);
			newOffset += len.value;

			// Peeks at the tag of the first element. This read advances the stream, which is why
			// the stream is rebuilt from newOffset in both branches below.
			tag = ASN1Object.decodeTag(minout, len);
			// ContentInfo wrapper: OBJECT IDENTIFIER followed by [0] SEQUENCE
			if (tag.tagClass == 0
					&& !tag.isConstructed
					&& tag.tagNumber == 6) {
				// Rewinds to the start of the OID, because decodeTag has already consumed its tag.
				minout = new ByteArrayInputStream(pbSignedData, offset
						+ (int) newOffset, dwSignedDataLen - (int) newOffset);
				ASN1Object obj = ASN1Object.decode(minout,
						ObjectIdentifierType.getInstance(), len);
				if (obj == null) {
					return 0;
				}
				newOffset += len.value;
				ObjectIdentifier oid = (ObjectIdentifier) obj;
				String strOid = oid.getString();
				// Only these two content-type OIDs are accepted; any other ContentInfo is treated
				// as not signed data.
				if (!strOid.equals("1.2.840.113549.1.7.2")
						&& !strOid.equals("1.2.156.10197.6.1.4.2.2")) {
					return 0;
				}
				tag = ASN1Object.decodeTag(minout, len);
				// Expects the constructed context-specific [0] wrapper; its tag and length bytes
				// are then added to newOffset.
				if (tag.tagClass != 128
						|| !tag.isConstructed
						|| tag.tagNumber != 0) {
					return 0;
				}
				newOffset += len.value;
				ASN1Object.decodeLength(minout, len);
				newOffset += len.value;
				tag = ASN1Object.decodeTag(minout, len);
				if (tag.tagClass != 0
						|| !tag.isConstructed
						|| tag.tagNumber != 16) {
					return 0;
				}
				newOffset += len.value;
				ASN1Object.decodeLength(minout, len);
				newOffset += len.value;
			}

			// Repositions at the SignedData body. In the bare case this rewinds over the tag
			// peeked above; in the wrapped case it lands just after the inner SEQUENCE header.
			minout = new ByteArrayInputStream(pbSignedData,
					offset + (int) newOffset, dwSignedDataLen - (int) newOffset);
			// Decodes the version INTEGER and then the digestAlgorithms set; if either fails to
			// decode, the input is not signed data.
			ASN1Object obj = ASN1Object.decode(minout,
					IntegerType.getInstance(), len);
			if (obj == null)
				return 0;
			obj = ASN1Object.decode(minout, ASN1TypeManager.getInstance().get(
					"SignedData.digestAlgorithms"), len);
			if (obj == null)
				return 0;
			tag = ASN1Object.decodeTag(minout, len);
			if (tag.tagClass != 0
					|| !tag.isConstructed
					|| tag.tagNumber != 16) {
				return 0;
			}
			// contentLen is the body length of the encapsulated content SEQUENCE; after the OID
			// decode, len.value is the number of bytes the OID took.
			long contentLen = ASN1Object.decodeLength(minout, len);
			obj = ASN1Object.decode(minout,
					ObjectIdentifierType.getInstance(), len);
			if (obj == null)
				return 0;
			// If the body holds more than the content-type OID, content is embedded and the result
			// is 1. If the OID fills it exactly, for example contentLen 11 and an 11-byte OID, the
			// data is detached and the result is -1.
			if (contentLen != len.value)
				return 1;
			return -1;
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public ISignedDataVerify getSignedDataVerifyObject() throws PkiException {
		// Verification options are read from the configuration when the verifier is created.
		SignedDataVerifyInfo info = new SignedDataVerifyInfo(json);
		return new JCESignedDataVerify(this, info);
	}

	@Override
	public ISignedDataMultiStepVerify getSignedDataMultiStepVerifyObject()
			throws PkiException {
		throw new UnsupportedException(
				"unsupport getSignedDataMultiStepVerifyObject");
	}

	@Override
	public ISignedDataDetachedVerify getSignedDataDetachedVerifyObject()
			throws PkiException {
		SignedDataVerifyInfo info = new SignedDataVerifyInfo(json);
		return new JCESignedDataDetachedVerify(this, info);
	}

	@Override
	public boolean isKeyInserted() {
		// This implementation reads no hardware key, so it always reports false.
		return false;
	}

	@Override
	public IGenerateRandom getGenerateRandomObject() throws PkiException {
		return new JCEGenerateRandom();
	}

	@Override
	public IGetTimeStamp getGetTimeStampObject() throws PkiException {
		ArrayList<TimeStampInfo> lsstTimeStampInfo = getTimstampConfig();
		return new JCEGetTimeStamp(this, lsstTimeStampInfo);
	}

	/**
	 * Requires json.timestamp.tsa to be a non-empty array of objects, and throws before init
	 * because json is null then. Each object becomes one TimeStampInfo, in array order. A missing
	 * or wrongly typed level throws PkiException instead of returning an empty list.
	 */
	private ArrayList<TimeStampInfo> getTimstampConfig() throws PkiException {
		if (json == null) {
			throw new PkiException("no timestamp config");
		}
		JSON tmp;
		ArrayList<TimeStampInfo> aaTime = new ArrayList<TimeStampInfo>();
		tmp = json.getValue("timestamp");
		if (tmp == null) {
			throw new PkiException("no timestamp config");
		}
		if (!(tmp instanceof JSONObject)) {
			throw new PkiException("timestamp config error,not Object");
		}
		JSONObject timeStampObject = (JSONObject) tmp;
		tmp = timeStampObject.getValue("tsa");
		if (!(tmp instanceof JSONArray)) {
			throw new PkiException(
					"timestamp config error,tsa not array");
		}
		JSONArray tsaArray = (JSONArray) tmp;
		int size = tsaArray.size();
		if (size == 0) {
			throw new PkiException("timestamp config error,tsa no item");
		}
		for (int j = 0; j < size; ++j) {
			tmp = tsaArray.get(j);
			if (!(tmp instanceof JSONObject)) {
				throw new PkiException(
						"timestamp config error,tsa item not Object");
			}
			JSONObject tsaObject = (JSONObject) tmp;
			TimeStampInfo tmpTST = new TimeStampInfo(tsaObject);
			aaTime.add(tmpTST);
		}
		return aaTime;
	}

	@Override
	public IVerifyTimeStamp getVerifyTimeStampObject() throws PkiException {
		return new JCEVerifyTimeStamp(this);
	}

	@Override
	public void init(String initInfo) throws PkiException {
		// A non-object value, such as a JSON array, is rejected before assignment and leaves the
		// previous configuration in place.
		JSON json = JSON.decode(initInfo);
		if (!(json instanceof JSONObject)) {
			throw new PkiException("bad param,not json object");
		}
		JSONObject jsonObject = (JSONObject) json;
		// The configuration is stored before the keystore is loaded, so it stays in effect even if
		// keystore loading throws.
		this.json = jsonObject;
		initCertFromKeyStore(jsonObject);
	}

	/**
	 * Walks the optional signAlgo array, whose entries are two-element arrays: a public key
	 * matcher object, then an array of numeric algorithm ids. The first entry whose matcher fits
	 * and whose first id maps to an OID wins. Malformed entries are skipped, and the default for
	 * the key type is used when nothing matches. Example: [[{"algo":1},[4]]] with publicKeyType 1
	 * yields the OID mapped from id 4.
	 */
	AlgorithmIdentifier getSignatureAlgo(int publicKeyType) throws PkiException {
		if (json == null) {
			return getDefaultSignatureAlgo(publicKeyType);
		}
		JSON tmp = json.getValue("signAlgo");
		if (tmp == null) {
			return getDefaultSignatureAlgo(publicKeyType);
		}
		if (!(tmp instanceof JSONArray)) {
			return getDefaultSignatureAlgo(publicKeyType);
		}
		JSONArray algoConfig = (JSONArray) tmp;
		int size = algoConfig.size();
		for (int i = 0; i < size; ++i) {
			tmp = algoConfig.get(i);
			if (!(tmp instanceof JSONArray)) {
				continue;
			}
			JSONArray curAlgo = (JSONArray) tmp;
			if (curAlgo.size() != 2) {
				continue;
			}
			tmp = curAlgo.get(0);
			if (!matchPublicKey(tmp, publicKeyType)) {
				continue;
			}
			tmp = curAlgo.get(1);
			if (!(tmp instanceof JSONArray)) {
				continue;
			}
			curAlgo = (JSONArray) tmp;
			if (curAlgo.size() == 0) {
				continue;
			}
			// Only the first id in the list is consulted; later ids are ignored even when the
			// first one is unmapped.
			tmp = curAlgo.get(0);
			if (!(tmp instanceof JSONNumber)) {
				continue;
			}
			AlgorithmIdentifier ret = getSignatureAlgoFromCrypto(((JSONNumber) tmp)
					.getNumber().intValue());
			if (ret != null) {
				return ret;
			}
		}
		return getDefaultSignatureAlgo(publicKeyType);
	}

	/**
	 * Maps a numeric signature algorithm id to an AlgorithmIdentifier. Some ids are built with the
	 * NullParam factory and the others with the plain one. Unknown ids give null, so the caller
	 * moves on to the next config entry.
	 */
	private AlgorithmIdentifier getSignatureAlgoFromCrypto(int signAlgo)
			throws PkiException {
		if (signAlgo == 2) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.5");
		}
		if (signAlgo == 3) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.14");
		}
		if (signAlgo == 4) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.11");
		}
		if (signAlgo == 5) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.12");
		}
		if (signAlgo == 6) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.13");
		}
		if (signAlgo == 34) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.15");
		}
		if (signAlgo == 35) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.16");
		}
		if (signAlgo == 36) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.3.13");
		}
		if (signAlgo == 37) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.3.14");
		}
		if (signAlgo == 38) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.3.15");
		}
		if (signAlgo == 39) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.3.16");
		}
		if (signAlgo == 16) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.2.840.10045.4.1");
		}
		if (signAlgo == 17) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.2.840.10045.4.3.1");
		}
		if (signAlgo == 18) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.2.840.10045.4.3.2");
		}
		if (signAlgo == 19) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.2.840.10045.4.3.3");
		}
		if (signAlgo == 20) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.2.840.10045.4.3.4");
		}
		if (signAlgo == 40) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.3.9");
		}
		if (signAlgo == 41) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.3.10");
		}
		if (signAlgo == 42) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.3.11");
		}
		if (signAlgo == 43) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.3.12");
		}
		if (signAlgo == 25) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.501");
		}
		return null;
	}

	/**
	 * Inverse of getSignatureAlgoFromCrypto over the same OIDs; for example
	 * "1.2.840.113549.1.1.11" gives 4, and an OID outside the table gives -1. When adding an
	 * algorithm, update both tables so the mapping still round-trips.
	 */
	static int getCryptoSignatureAlgo(AlgorithmIdentifier signAlgo)
			throws PkiException {
		String strSignAlgo = signAlgo.getOid();
		if (strSignAlgo.equals("1.2.840.113549.1.1.5")) {
			return 2;
		} else if (strSignAlgo.equals("1.2.840.113549.1.1.14")) {
			return 3;
		} else if (strSignAlgo.equals("1.2.840.113549.1.1.11")) {
			return 4;
		} else if (strSignAlgo.equals("1.2.840.113549.1.1.12")) {
			return 5;
		} else if (strSignAlgo.equals("1.2.840.113549.1.1.13")) {
			return 6;
		} else if (strSignAlgo.equals("1.2.840.113549.1.1.15")) {
			return 34;
		} else if (strSignAlgo.equals("1.2.840.113549.1.1.16")) {
			return 35;
		} else if (strSignAlgo.equals("2.16.840.1.101.3.4.3.13")) {
			return 36;
		} else if (strSignAlgo.equals("2.16.840.1.101.3.4.3.14")) {
			return 37;
		} else if (strSignAlgo.equals("2.16.840.1.101.3.4.3.15")) {
			return 38;
		} else if (strSignAlgo.equals("2.16.840.1.101.3.4.3.16")) {
			return 39;
		} else if (strSignAlgo.equals("1.2.840.10045.4.1")) {
			return 16;
		} else if (strSignAlgo.equals("1.2.840.10045.4.3.1")) {
			return 17;
		} else if (strSignAlgo.equals("1.2.840.10045.4.3.2")) {
			return 18;
		} else if (strSignAlgo.equals("1.2.840.10045.4.3.3")) {
			return 19;
		} else if (strSignAlgo.equals("1.2.840.10045.4.3.4")) {
			return 20;
		} else if (strSignAlgo.equals("2.16.840.1.101.3.4.3.9")) {
			return 40;
		} else if (strSignAlgo.equals("2.16.840.1.101.3.4.3.10")) {
			return 41;
		} else if (strSignAlgo.equals("2.16.840.1.101.3.4.3.11")) {
			return 42;
		} else if (strSignAlgo.equals("2.16.840.1.101.3.4.3.12")) {
			return 43;
		} else if (strSignAlgo.equals("1.2.156.10197.1.501")) {
			return 25;
		}
		return -1;
	}

	/**
	 * Public key type 1 matches only algo 1. Types 2, 10, 3, 4 and 5 match only algo 4, with curve
	 * 7, 2, 3, 4 and 5 respectively. Any other type, a non-object, or a non-numeric algo or curve
	 * gives false.
	 */
	private boolean matchPublicKey(JSON pkij, int publicKeyType) {
		if (!(pkij instanceof JSONObject)) {
			return false;
		}
		JSONObject publicKeyInfoJson = (JSONObject) pkij;
		JSON tmp = publicKeyInfoJson.getValue("algo");
		if (!(tmp instanceof JSONNumber)) {
			return false;
		}
		JSONNumber awithNumber = (JSONNumber) tmp;
		if (publicKeyType == 1) {
			if (awithNumber.getNumber().intValue() == 1) {
				return true;
			}
			return false;
		} else if (awithNumber.getNumber().intValue() == 4) {
			tmp = publicKeyInfoJson.getValue("curve");
			if (!(tmp instanceof JSONNumber)) {
				return false;
			}
			JSONNumber cwithNumber = (JSONNumber) tmp;
			if (publicKeyType == 2) {
				if (cwithNumber.getNumber().intValue() == 7) {
					return true;
				}
				return false;
			} else if (publicKeyType == 10) {
				if (cwithNumber.getNumber().intValue() == 2) {
					return true;
				}
				return false;
			} else if (publicKeyType == 3) {
				if (cwithNumber.getNumber().intValue() == 3) {
					return true;
				}
				return false;
			} else if (publicKeyType == 4) {
				if (cwithNumber.getNumber().intValue() == 4) {
					return true;
				}
				return false;
			} else if (publicKeyType == 5) {
				if (cwithNumber.getNumber().intValue() == 5) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Fixed fallback for public key types 1, 2, 10, 3, 4 and 5. Any other type returns null, which
	 * makes the signer factories throw getSignatureAlgo fail.
	 */
	private AlgorithmIdentifier getDefaultSignatureAlgo(int publicKeyType)
			throws PkiException {
		if (publicKeyType == 1) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.11");
		}
		if (publicKeyType == 2) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.501");
		}
		if (publicKeyType == 10) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.2.840.10045.4.3.1");
		}
		if (publicKeyType == 3) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.2.840.10045.4.3.2");
		}
		if (publicKeyType == 4) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.2.840.10045.4.3.3");
		}
		if (publicKeyType == 5) {
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("1.2.840.10045.4.3.4");
		}
		return null;
	}

	/**
	 * Validity checking stays on unless verifySignatureOption is the number 0. A missing or
	 * non-numeric value, or any other number such as 1, keeps it on.
	 */
	boolean isVerifyValidity() {
		if (json == null) {
			return true;
		}
		JSON tmp = json.getValue("verifySignatureOption");
		if (tmp == null) {
			return true;
		}
		if (!(tmp instanceof JSONNumber)) {
			return true;
		}
		JSONNumber jvsoNumber = (JSONNumber) tmp;
		if (jvsoNumber.getNumber().intValue() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns without changes when keystoreName is absent, so certificates from an earlier init
	 * are kept. keystoreType defaults to the platform default type, keystorePwd is required, and
	 * at least one of the two aliases must be present. The same password opens the store and
	 * recovers each key.
	 */
	private void initCertFromKeyStore(JSONObject jsonObject) throws PkiException {
		JSON tmp = jsonObject.getValue("keystoreName");
		if (tmp == null) {
			return;
		}
		if (!(tmp instanceof JSONString)) {
			throw new PkiException("bad json param,keystoreName not string");
		}
		String keyStoreName = ((JSONString) tmp).getString();

		tmp = jsonObject.getValue("keystoreType");
		String keyStoreType;
		if (tmp == null) {
			keyStoreType = KeyStore.getDefaultType();
		} else {
			if (!(tmp instanceof JSONString)) {
				throw new PkiException(
						"bad json param,keystoreType not string");
			}
			keyStoreType = ((JSONString) tmp).getString();
		}

		tmp = jsonObject.getValue("keystorePwd");
		if (tmp == null) {
			throw new PkiException("bad json param,no keystorePwd");
		}
		if (!(tmp instanceof JSONString)) {
			throw new PkiException("bad json param,keystorePwd not string");
		}
		String strKeyStorePwd = ((JSONString) tmp).getString();

		String keyStoreEncAlias = null;
		tmp = jsonObject.getValue("keystoreEncAlias");
		if (tmp != null) {
			if (!(tmp instanceof JSONString)) {
				throw new PkiException("bad json param,keystoreEncAlias not string");
			}
			keyStoreEncAlias = ((JSONString) tmp).getString();
		}
		String keyStoreSignAlias = null;
		tmp = jsonObject.getValue("keystoreSignAlias");
		if (tmp != null) {
			if (!(tmp instanceof JSONString)) {
				throw new PkiException("bad json param,keystoreSignAlias not string");
			}
			keyStoreSignAlias = ((JSONString) tmp).getString();
		}
		if (keyStoreEncAlias == null && keyStoreSignAlias == null) {
			throw new PkiException("bad json param,neither keystoreSignAlias nor keystoreSignAlias");
		}
		FileInputStream fIn = null;
		try {
			fIn = new FileInputStream(keyStoreName);
			KeyStore keyStorE = KeyStore.getInstance(keyStoreType);
			keyStorE.load(fIn, strKeyStorePwd.toCharArray());
			// The encryption entry is loaded before the signing one, and an absent alias clears
			// the matching field.
			if (keyStoreEncAlias != null) {
				encCert = getCertFromKeyStore(keyStorE, keyStoreEncAlias, strKeyStorePwd);
			} else {
				encCert = null;
			}
			if (keyStoreSignAlias != null) {
				signCert = getCertFromKeyStore(keyStorE, keyStoreSignAlias, strKeyStorePwd);
			} else {
				signCert = null;
			}
			// The keystore is stored only after both entries have loaded, so if loading throws,
			// getPrivateKey keeps using the previous store.
			this.keystore = keyStorE;
		} catch (IOException e) {
			throw new PkiException("IOException:" + e.getMessage());
		} catch (KeyStoreException e) {
			throw new PkiException("KeyStoreException:" + e.getMessage());
		} catch (CertificateException e) {
			throw new PkiException("CertificateException:" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new PkiException("NoSuchAlgorithmException:" + e.getMessage());
		} finally {
			// The stream is closed on every path. A failure to close is swallowed so it cannot
			// replace the result or the exception already being thrown.
			if (fIn != null) {
				try {
					fIn.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The alias must hold both a certificate and a PrivateKey. The certificate is re-parsed from
	 * its DER encoding into this library's certificate type and paired with a signer and a
	 * decrypter built on that same key.
	 */
	private JCEX509Certificate getCertFromKeyStore(KeyStore keyStorE, String alias, String strKeyStorePwd) throws PkiException {
		Certificate cert = null;
		try {
			cert = keyStorE.getCertificate(alias);
			if (cert == null) {
				throw new PkiException("no cert");
			}
			Key key = keyStorE.getKey(alias, strKeyStorePwd.toCharArray());
			if (key == null) {
				throw new PkiException("no key");
			}
			if (!(key instanceof PrivateKey)) {
				throw new PkiException("not private key");
			}
			PrivateKey priKey = (PrivateKey) key;
			net.belrerix.pki.encoding.asn1.pki.X509Certificate x509Cert = new net.belrerix.pki.encoding.asn1.pki.X509Certificate(
					cert.getEncoded());
			X509CertificateAndPrivateKey certAndKey = new X509CertificateAndPrivateKey(
					x509Cert, new JCESigner(priKey),
					new JCEPrivateKeyDecrypter(priKey));
			return new JCEX509Certificate(this, certAndKey, priKey);
		} catch (KeyStoreException e) {
			throw new PkiException("KeyStoreException:" + e.getMessage(), e);
		} catch (CertificateEncodingException e) {
			throw new PkiException("CertificateEncodingException:" + e.getMessage(), e);
		} catch (UnrecoverableKeyException e) {
			throw new PkiException("UnrecoverableKeyException:" + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PkiException("NoSuchAlgorithmException:" + e.getMessage(), e);
		}

	}

	/**
	 * Finds the keystore entry whose certificate equals the given DER encoding via
	 * getCertificateAlias, then recovers its key with the caller's password. Fails when init
	 * loaded no keystore or when the certificate is not in it.
	 */
	PrivateKey getPrivateKey(byte[] certEncode, String strKeyStorePwd)
			throws PkiException {
		if (keystore == null) {
			throw new PkiException("no keystore");
		}
		Certificate cert = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream inStream = new ByteArrayInputStream(certEncode);
			cert = cf.generateCertificate(inStream);

			String alias = keystore.getCertificateAlias(cert);
			if (alias == null) {
				throw new PkiException("cert not in keystore");
			}
			Key key = keystore.getKey(alias, strKeyStorePwd.toCharArray());
			if (key == null) {
				throw new PkiException("no key");
			}
			if (!(key instanceof PrivateKey)) {
				throw new PkiException("not private key");
			}
			return (PrivateKey) key;
		} catch (KeyStoreException e) {
			throw new PkiException("KeyStoreException:" + e.getMessage(), e);
		} catch (UnrecoverableKeyException e) {
			throw new PkiException("UnrecoverableKeyException:" + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PkiException("NoSuchAlgorithmException:" + e.getMessage(), e);
		} catch (CertificateException e) {
			throw new PkiException("CertificateException:" + e.getMessage(), e);
		}
	}

	/**
	 * Returns the string items of rootCert in order, skipping non-strings. Returns null when there
	 * is no configuration or rootCert is not an array, and an empty list when the array holds no
	 * strings.
	 */
	ArrayList<String> getRootCerts() {
		if (json == null) {
			return null;
		}
		JSON tmp = json.getValue("rootCert");
		if (!(tmp instanceof JSONArray)) {
			return null;
		}
		ArrayList<String> ret = new ArrayList<String>();
		JSONArray jsonArray = (JSONArray) tmp;
		int size = jsonArray.size();
		for (int j = 0; j < size; ++j) {
			tmp = jsonArray.get(j);
			if (tmp instanceof JSONString) {
				JSONString jsonString = (JSONString) tmp;
				ret.add(jsonString.getString());
			}
		}

		return ret;
	}

	/**
	 * Same rules as getRootCerts, applied to the caCert array.
	 */
	ArrayList<String> getCACerts() {
		if (json == null) {
			return null;
		}
		JSON tmp = json.getValue("caCert");
		if (!(tmp instanceof JSONArray)) {
			return null;
		}
		ArrayList<String> ret = new ArrayList<String>();
		JSONArray jsonArray = (JSONArray) tmp;
		int size = jsonArray.size();
		for (int j = 0; j < size; ++j) {
			tmp = jsonArray.get(j);
			if (tmp instanceof JSONString) {
				JSONString jsonString = (JSONString) tmp;
				ret.add(jsonString.getString());
			}
		}

		return ret;
	}

	/**
	 * Same table walk as getSignatureAlgo, over publicKeyEncryptAlgo, but returns an OID string.
	 * Key types other than 1 and 2 fall back to null.
	 */
	String getPublicKeyEncryptAlgo(int publicKeyType) {
		if (json == null) {
			return getDefaultPublicKeyEncryptAlgo(publicKeyType);
		}
		JSON tmp = json.getValue("publicKeyEncryptAlgo");
		if (tmp == null) {
			return getDefaultPublicKeyEncryptAlgo(publicKeyType);
		}
		if (!(tmp instanceof JSONArray)) {
			return getDefaultPublicKeyEncryptAlgo(publicKeyType);
		}
		JSONArray algoConfig = (JSONArray) tmp;
		int size = algoConfig.size();
		for (int i = 0; i < size; ++i) {
			tmp = algoConfig.get(i);
			if (!(tmp instanceof JSONArray)) {
				continue;
			}
			JSONArray curAlgo = (JSONArray) tmp;
			if (curAlgo.size() != 2) {
				continue;
			}
			tmp = curAlgo.get(0);
			if (!matchPublicKey(tmp, publicKeyType)) {
				continue;
			}
			tmp = curAlgo.get(1);
			if (!(tmp instanceof JSONArray)) {
				continue;
			}
			curAlgo = (JSONArray) tmp;
			if (curAlgo.size() == 0) {
				continue;
			}

			tmp = curAlgo.get(0);
			if (!(tmp instanceof JSONNumber)) {
				continue;
			}
			String ret = getPublicKeyEncryptAlgoFromCrypto(((JSONNumber) tmp)
					.getNumber().intValue());
			if (ret != null) {
				return ret;
			}
		}
		return getDefaultPublicKeyEncryptAlgo(publicKeyType);
	}

	/**
	 * Only ids 16 and 64 are known; anything else gives null, so the next config entry is tried.
	 */
	private String getPublicKeyEncryptAlgoFromCrypto(int signAlgo) {
		if (signAlgo == 16) {
			return "1.2.840.113549.1.1.1";
		}
		if (signAlgo == 64) {
			return "1.2.156.10197.1.301.3";
		}
		return null;
	}

	private String getDefaultPublicKeyEncryptAlgo(int publicKeyType) {
		if (publicKeyType == 1) {
			return "1.2.840.113549.1.1.1";
		} else if (publicKeyType == 2) {
			return "1.2.156.10197.1.301.3";
		}
		return null;
	}

	/**
	 * Never returns null: a missing or non-array setting gives an empty IgnoreExtension, and
	 * non-string items are skipped.
	 */
	IgnoreExtension getIgnoreExtension() {
		IgnoreExtension ie = new IgnoreExtension();
		if (json == null) {
			return ie;
		}
		JSON tmp = json.getValue("ignoreCertExtension");
		if (tmp == null) {
			return ie;
		}
		if (!(tmp instanceof JSONArray)) {
			return ie;
		}

		JSONArray ignoreConfig = (JSONArray) tmp;
		int size = ignoreConfig.size();
		for (int i = 0; i < size; ++i) {
			tmp = ignoreConfig.get(i);
			if (!(tmp instanceof JSONString)) {
				continue;
			}
			ie.add(((JSONString) tmp).getString());
		}
		return ie;
	}

	/**
	 * Loaded by init from the keystore; getUserCert and the no-argument envelope decrypt factory
	 * read these.
	 */
	private JCEX509Certificate signCert = null;
	private JCEX509Certificate encCert = null;
	/**
	 * Configuration stored by init; null before init, which most lookups treat as all defaults.
	 */
	private JSONObject json;
	/**
	 * Keystore opened by init; getPrivateKey uses it later to find keys by certificate.
	 */
	private KeyStore keystore;

	@Override
	public List<Device> getAllDevice() throws PkiException {
		// Device enumeration is not provided by this implementation.
		throw new UnsupportedException("unsupport getAllDevice");
	}

	@Override
	public Device getDevice(String strDeviceId, String sDevicePin)
			throws PkiException {
		throw new UnsupportedException("unsupport getDevice");
	}
}
