/*
 * Wraps an ASN.1 AlgorithmIdentifier SEQUENCE: an object identifier followed by an optional
 * parameter. An instance is built in one of three ways: from an OID string plus a parameter, by
 * adopting an already decoded Sequence after a schema check, or by decoding bytes against the
 * schema. Each of these leaves the single Sequence field holding the value, and the getters read
 * its first and second elements by position. Factory methods fix the parameter shape for RSA
 * (explicit NULL), EC and SM2 (a named curve OID) and DSA (p, q, g). The class also carries OID
 * string constants for digests, signatures, keys, curves, ciphers, MACs, key agreement, key wrap
 * and password-based schemes.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.NullType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * Final, with no setters; after construction the only way to change the value is through the
 * Sequence that getASN1Object returns or that the adopting constructor received.
 */
public final class AlgorithmIdentifier {

	/**
	 * Schema looked up by name from the shared type manager and shared by every instance; the
	 * decoding path and the adopting constructor's match check both depend on it.
	 */
	private static final SequenceType type;
	/**
	 * Schema for the DSA parameter triple, used only by CreateDSAPublicKeyAlgorithmIdentifier.
	 */
	private static final SequenceType dsaParamType;

	/**
	 * Element 0 is the ObjectIdentifier and element 1, when present, is the parameter; getOid,
	 * getParam, hasParam and hasNullParam all rely on this positional layout.
	 */
	private Sequence algo;

	static {

		// Both lookups run once, when the class is first initialized. If either cast fails, the
		// class cannot be initialized and no constructor or getASN1Type call can run.
		type = (SequenceType) ASN1TypeManager.getInstance().get("AlgorithmIdentifier");
		dsaParamType = (SequenceType) ASN1TypeManager.getInstance().get("Dss-Parms");
	}

	/**
	 * Adds the OID first so that getOid finds it at index 0. A null param leaves the parameter out
	 * entirely, giving a one-element sequence, which differs from passing Null.getInstance(). For
	 * example, CreateAlgorithmIdentifier(MD5_OID) has size 1, so hasParam is false.
	 * CreateAlgorithmIdentifierNullParam(MD5_OID) has size 2, so hasNullParam is true.
	 */
	public AlgorithmIdentifier(String oid, ASN1Object param) throws PkiException {

	    algo = new Sequence(type);
	    algo.add(new ObjectIdentifier(oid));

	    if(param != null) {
	    	algo.add(param);
	    }
	}

	/**
	 * Stores the caller's Sequence reference as is, so later changes to that sequence show through
	 * this object. Anything the schema's match rejects raises PkiException instead of producing a
	 * half-valid instance.
	 */
	public AlgorithmIdentifier(Sequence algo) throws PkiException {

		if(!type.match(algo)) {
			throw new PkiException("not AlgorithmIdentifier");
		}

		this.algo = algo;
	}

	/**
	 * Private so that callers reach it only through decode. The cast assumes that decoding against
	 * a SequenceType yields a Sequence. Decoding errors propagate to the caller as exceptions.
	 */
	private AlgorithmIdentifier(byte[] data) throws PkiException {

		algo = (Sequence)ASN1Object.decode(data, type);
	}

	/**
	 * Static entry point for DER or BER input; it just forwards to the private byte constructor.
	 */
	public static AlgorithmIdentifier decode(byte[] data) throws PkiException {

		return new AlgorithmIdentifier(data);
	}

	/**
	 * Produces an identifier with the parameter omitted, not NULL.
	 */
	public static AlgorithmIdentifier CreateAlgorithmIdentifier(String oid) throws PkiException {

		return new AlgorithmIdentifier(oid, null);
	}

	/**
	 * Produces an identifier whose parameter is an explicit ASN.1 NULL, the form hasNullParam
	 * reports as true.
	 */
	public static AlgorithmIdentifier CreateAlgorithmIdentifierNullParam(String oid) throws PkiException {

		return new AlgorithmIdentifier(oid, Null.getInstance());
	}

	/**
	 * RSA public keys are written with RSAEncrypt_OID and an explicit NULL parameter, so
	 * hasNullParam holds for the result.
	 */
	public static AlgorithmIdentifier CreateRSAPublicKeyAlgorithmIdentifier() throws PkiException {

		return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(AlgorithmIdentifier.RSAEncrypt_OID);
	}

	/**
	 * The EC key OID stays fixed and the curve goes into the parameter as its own OID. For
	 * example, passing P256_OID gives OID 1.2.840.10045.2.1 with parameter 1.2.840.10045.3.1.7.
	 */
	public static AlgorithmIdentifier CreateECCPublicKeyAlgorithmIdentifier(String curve) throws PkiException {

		return new AlgorithmIdentifier(AlgorithmIdentifier.ECPubKey_OID, new ObjectIdentifier(curve));
	}

	/**
	 * SM2 keys reuse the generic EC key OID, with the SM2 curve OID as the parameter, rather than
	 * SM2SIGN_OID or SM2ENC_OID.
	 */
	public static AlgorithmIdentifier CreateSM2PublicKeyAlgorithmIdentifier() throws PkiException {

		return AlgorithmIdentifier.CreateECCPublicKeyAlgorithmIdentifier(AlgorithmIdentifier.SM2Curve_OID);
	}

	/**
	 * The three integers are added in the order p, q, g because the Dss-Parms sequence is
	 * positional. The fully qualified Integer avoids clashing with java.lang.Integer.
	 */
	public static AlgorithmIdentifier CreateDSAPublicKeyAlgorithmIdentifier(BigInteger p, BigInteger q, BigInteger g) throws PkiException {

		Sequence param = new Sequence(dsaParamType);
		param.add(new net.belrerix.pki.encoding.asn1.Integer(p));
		param.add(new net.belrerix.pki.encoding.asn1.Integer(q));
		param.add(new net.belrerix.pki.encoding.asn1.Integer(g));

		return new AlgorithmIdentifier(AlgorithmIdentifier.DSA_OID, param);
	}

	/**
	 * The cast relies on element 0 being an ObjectIdentifier, which the building constructor
	 * guarantees and the other two paths get from the schema.
	 */
	public String getOid() {

		return ((ObjectIdentifier) algo.get(0)).getString();
	}

	/**
	 * Call hasParam first: on a one-element sequence this asks for an index the sequence does not
	 * hold.
	 */
	public ASN1Object getParam() {

		return algo.get(1);
	}

	/**
	 * True for any parameter, including an explicit NULL; use hasNullParam to tell that case
	 * apart.
	 */
	public boolean hasParam() {

		if(algo.size() > 1) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true only when there are exactly two elements and the second converts to the NULL
	 * type. A missing parameter, or any other parameter type, gives false.
	 */
	public boolean hasNullParam() {

		if(algo.size() != 2) {
			return false;
		}

		try {

			// A non-null result from the conversion means the parameter reads as NULL; a
			// conversion failure is caught below and also yields false.
			if(algo.get(1).to(NullType.getInstance()) != null) {
				return true;
			}

		} catch(ASN1Exception exp) {
			// a parameter that cannot be read as NULL is not a NULL parameter
		}

		return false;
	}

	/**
	 * Returns the live field, not a copy, so changes made through the result alter this
	 * identifier.
	 */
	public Sequence getASN1Object() throws PkiException {

		return algo;
	}

	/**
	 * Exposes the same shared schema object used for decoding, for callers that embed
	 * AlgorithmIdentifier in larger structures.
	 */
	public static SequenceType getASN1Type() {

		return type;
	}

	/**
	 * Digest algorithm OIDs; these are passed as the oid argument of the factory methods or
	 * compared with getOid.
	 */
	public static final String MD2_OID = "1.2.840.113549.2.2";
	public static final String MD5_OID = "1.2.840.113549.2.5";
	public static final String SHA1_OID = "1.3.14.3.2.26";
	public static final String SHA224_OID = "2.16.840.1.101.3.4.2.4";
	public static final String SHA256_OID = "2.16.840.1.101.3.4.2.1";
	public static final String SHA384_OID = "2.16.840.1.101.3.4.2.2";
	public static final String SHA512_OID = "2.16.840.1.101.3.4.2.3";
	public static final String SHA512_224_OID = "2.16.840.1.101.3.4.2.5";
	public static final String SHA512_256_OID = "2.16.840.1.101.3.4.2.6";
	public static final String SHA3_224_OID = "2.16.840.1.101.3.4.2.7";
	public static final String SHA3_256_OID = "2.16.840.1.101.3.4.2.8";
	public static final String SHA3_384_OID = "2.16.840.1.101.3.4.2.9";
	public static final String SHA3_512_OID = "2.16.840.1.101.3.4.2.10";
	public static final String SM3_OID = "1.2.156.10197.1.401";
	
	/**
	 * RSA signature OIDs, one per digest, including the SHA-3 and SM3 variants.
	 */
	public static final String MD2WithRSA_OID = "1.2.840.113549.1.1.2";
	public static final String MD5WithRSA_OID = "1.2.840.113549.1.1.4";
	public static final String SHA1WithRSA_OID = "1.2.840.113549.1.1.5";
	public static final String SHA224WithRSA_OID = "1.2.840.113549.1.1.14";
	public static final String SHA256WithRSA_OID = "1.2.840.113549.1.1.11";
	public static final String SHA384WithRSA_OID = "1.2.840.113549.1.1.12";
	public static final String SHA512WithRSA_OID = "1.2.840.113549.1.1.13";
	public static final String SHA512_224WithRSA_OID = "1.2.840.113549.1.1.15";
	public static final String SHA512_256WithRSA_OID = "1.2.840.113549.1.1.16";
	public static final String SHA3_224WithRSA_OID = "2.16.840.1.101.3.4.3.13";
	public static final String SHA3_256WithRSA_OID = "2.16.840.1.101.3.4.3.14";
	public static final String SHA3_384WithRSA_OID = "2.16.840.1.101.3.4.3.15";
	public static final String SHA3_512WithRSA_OID = "2.16.840.1.101.3.4.3.16";
	public static final String SM3WithRSA_OID = "1.2.156.10197.1.504";

	/**
	 * DSA signature OIDs for the listed SHA digests.
	 */
	public static final String DSAWithSHA1_OID = "1.2.840.10040.4.3";
	public static final String DSAWithSHA224_OID = "2.16.840.1.101.3.4.3.1";
	public static final String DSAWithSHA256_OID = "2.16.840.1.101.3.4.3.2";

	/**
	 * ECDSA signature OIDs with SHA-1 and SHA-2 digests.
	 */
	public static final String ECDSAWithSHA1_OID = "1.2.840.10045.4.1";
	public static final String ECDSAWithSHA224_OID = "1.2.840.10045.4.3.1";
	public static final String ECDSAWithSHA256_OID = "1.2.840.10045.4.3.2";
	public static final String ECDSAWithSHA384_OID = "1.2.840.10045.4.3.3";
	public static final String ECDSAWithSHA512_OID = "1.2.840.10045.4.3.4";

	/**
	 * ECDSA signature OIDs with SHA-3 digests.
	 */
	public static final String ECDSAWithSHA3_224_OID = "2.16.840.1.101.3.4.3.9";
	public static final String ECDSAWithSHA3_256_OID = "2.16.840.1.101.3.4.3.10";
	public static final String ECDSAWithSHA3_384_OID = "2.16.840.1.101.3.4.3.11";
	public static final String ECDSAWithSHA3_512_OID = "2.16.840.1.101.3.4.3.12";

	/**
	 * SM2 signature OIDs paired with SM3, SHA-1 and SHA-256.
	 */
	public static final String SM3WithSM2_OID = "1.2.156.10197.1.501";
	public static final String SHA1WithSM2_OID = "1.2.156.10197.1.502";
	public static final String SHA256WithSM2_OID = "1.2.156.10197.1.503";

	/**
	 * Public key and RSA scheme OIDs. RSAEncrypt_OID, DSA_OID and ECPubKey_OID are the ones the
	 * factory methods above put in element 0.
	 */
	public static final String RSAEncrypt_OID = "1.2.840.113549.1.1.1";
	public static final String DSA_OID = "1.2.840.10040.4.1";
	public static final String DHPublicNumber_OID = "1.2.840.10046.2.1";
	public static final String KEA_OID = "2.16.840.1.101.2.1.1.22";
	public static final String ECPubKey_OID = "1.2.840.10045.2.1";
	public static final String RSASSA_PSS_OID = "1.2.840.113549.1.1.10";
	public static final String RSAES_OAEP_OID = "1.2.840.113549.1.1.7";

	/**
	 * Named curve OIDs. Each P-prefixed name holds the same string as its SECP counterpart
	 * (P192_OID equals SECP192R1Curve_OID, for example), so a string comparison treats the two
	 * names as one curve.
	 */
	public static final String SECP192R1Curve_OID = "1.2.840.10045.3.1.1";
	public static final String P192_OID = "1.2.840.10045.3.1.1";
	public static final String SECT163K1Curve_OID = "1.3.132.0.1";
	public static final String SECT163R2Curve_OID = "1.3.132.0.15";
	public static final String SECP224R1Curve_OID = "1.3.132.0.33";
	public static final String P224_OID = "1.3.132.0.33";
	public static final String SECT233K1Curve_OID = "1.3.132.0.26";
	public static final String SECT233R1Curve_OID = "1.3.132.0.27";
	public static final String SECP256R1Curve_OID = "1.2.840.10045.3.1.7";
	public static final String P256_OID = "1.2.840.10045.3.1.7";
	public static final String SECT283K1Curve_OID = "1.3.132.0.16";
	public static final String SECT283R1Curve_OID = "1.3.132.0.17";
	public static final String SECP384R1Curve_OID = "1.3.132.0.34";
	public static final String P384_OID = "1.3.132.0.34";
	public static final String SECT409K1Curve_OID = "1.3.132.0.36";
	public static final String SECT409R1Curve_OID = "1.3.132.0.37";
	public static final String SECP521R1Curve_OID = "1.3.132.0.35";
	public static final String P521_OID = "1.3.132.0.35";
	public static final String SECT571K1Curve_OID = "1.3.132.0.38";
	public static final String SECT571R1Curve_OID = "1.3.132.0.39";
	public static final String SECP112R1Curve_OID = "1.3.132.0.6";
	public static final String SECP112R2Curve_OID = "1.3.132.0.7";
	public static final String SECP128R1Curve_OID = "1.3.132.0.28";
	public static final String SECP128R2Curve_OID = "1.3.132.0.29";
	public static final String SECP160K1Curve_OID = "1.3.132.0.9";
	public static final String SECP160R1Curve_OID = "1.3.132.0.8";
	public static final String SECP160R2Curve_OID = "1.3.132.0.30";
	public static final String SECP192K1Curve_OID = "1.3.132.0.31";
	public static final String SECP224K1Curve_OID = "1.3.132.0.32";
	public static final String SECP256K1Curve_OID = "1.3.132.0.10";
	public static final String SECT113R1Curve_OID = "1.3.132.0.4";
	public static final String SECT113R2Curve_OID = "1.3.132.0.5";
	public static final String SECT131R1Curve_OID = "1.3.132.0.22";
	public static final String SECT131R2Curve_OID = "1.3.132.0.23";
	public static final String SECT163R1Curve_OID = "1.3.132.0.2";
	public static final String SECT193R1Curve_OID = "1.3.132.0.24";
	public static final String SECT193R2Curve_OID = "1.3.132.0.25";
	public static final String SECT239K1Curve_OID = "1.3.132.0.3";

	/**
	 * SM2 curve OID used by CreateSM2PublicKeyAlgorithmIdentifier as the EC parameter.
	 */
	public static final String SM2Curve_OID = "1.2.156.10197.1.301";

	/**
	 * Key agreement OIDs for ECDH and ECMQV.
	 */
	public static final String ECDH_OID = "1.3.132.1.12";
	public static final String ECMQV_OID = "1.3.132.1.13";

	/**
	 * OIDs used inside RSA PSS and OAEP parameters, for the mask generation function and the label
	 * source.
	 */
	public static final String PKCS1_MGF1_OID = "1.2.840.113549.1.1.8";
	public static final String PKCS1_PSPECIFIED_OID = "1.2.840.113549.1.1.9";

	/**
	 * Symmetric cipher OIDs for CBC and stream modes, covering AES, DES, triple DES, RC2, RC5,
	 * RC4, SM1, SSF33 and SM4.
	 */
	public static final String AES128CBCPAD_OID = "2.16.840.1.101.3.4.1.2";
	public static final String AES192CBCPAD_OID = "2.16.840.1.101.3.4.1.22";
	public static final String AES256CBCPAD_OID = "2.16.840.1.101.3.4.1.42";
	public static final String DESCBC_OID = "1.3.14.3.2.7";
	public static final String DESEDE3CBC_OID = "1.2.840.113549.3.7";
	public static final String RC2CBC_OID = "1.2.840.113549.3.2";
	public static final String RC5CBCPAD_OID = "1.2.840.113549.3.9";
	public static final String RC4_OID = "1.2.840.113549.3.4";
	public static final String SM1CBC_OID = "1.3.6.1.4.1.18760.8.1";
	public static final String SSF33CBC_OID = "1.3.6.1.4.1.18760.8.2";
	public static final String SM4CBC_OID = "1.3.6.1.4.1.18760.8.3";

	/**
	 * SM2 encryption and signing scheme OIDs; both extend the SM2 curve OID with an extra arc.
	 */
	public static final String SM2ENC_OID = "1.2.156.10197.1.301.3";
	public static final String SM2SIGN_OID = "1.2.156.10197.1.301.1";

	/**
	 * Named curve OID for FRP256V1.
	 */
	public static final String FRP256V1Curve_OID = "1.2.250.1.223.101.256.1";

	/**
	 * Brainpool curve OIDs, where the R and T variants of each size sit at consecutive final arcs.
	 */
	public static final String BRAINPOOLP160R1Curve_OID = "1.3.36.3.3.2.8.1.1.1";
	public static final String BRAINPOOLP160T1Curve_OID = "1.3.36.3.3.2.8.1.1.2";
	public static final String BRAINPOOLP192R1Curve_OID = "1.3.36.3.3.2.8.1.1.3";
	public static final String BRAINPOOLP192T1Curve_OID = "1.3.36.3.3.2.8.1.1.4";
	public static final String BRAINPOOLP224R1Curve_OID = "1.3.36.3.3.2.8.1.1.5";
	public static final String BRAINPOOLP224T1Curve_OID = "1.3.36.3.3.2.8.1.1.6";
	public static final String BRAINPOOLP256R1Curve_OID = "1.3.36.3.3.2.8.1.1.7";
	public static final String BRAINPOOLP256T1Curve_OID = "1.3.36.3.3.2.8.1.1.8";
	public static final String BRAINPOOLP320R1Curve_OID = "1.3.36.3.3.2.8.1.1.9";
	public static final String BRAINPOOLP320T1Curve_OID = "1.3.36.3.3.2.8.1.1.10";
	public static final String BRAINPOOLP384R1Curve_OID = "1.3.36.3.3.2.8.1.1.11";
	public static final String BRAINPOOLP384T1Curve_OID = "1.3.36.3.3.2.8.1.1.12";
	public static final String BRAINPOOLP512R1Curve_OID = "1.3.36.3.3.2.8.1.1.13";
	public static final String BRAINPOOLP512T1Curve_OID = "1.3.36.3.3.2.8.1.1.14";

	/**
	 * HMAC OIDs; HMAC_SHA1_OID and PKCS5_HMAC_SHA1_OID are two different strings for HMAC with
	 * SHA-1.
	 */
	public static final String HMAC_SHA1_OID = "1.3.6.1.5.5.8.1.2";
	public static final String PKCS5_HMAC_SHA1_OID = "1.2.840.113549.2.7";
	public static final String HMAC_SHA224_OID = "1.2.840.113549.2.8";
	public static final String HMAC_SHA256_OID = "1.2.840.113549.2.9";
	public static final String HMAC_SHA384_OID = "1.2.840.113549.2.10";
	public static final String HMAC_SHA512_OID = "1.2.840.113549.2.11";
	public static final String HMAC_SHA512_224_OID = "1.2.840.113549.2.12";
	public static final String HMAC_SHA512_256_OID = "1.2.840.113549.2.13";
	public static final String HMAC_SHA3_224_OID = "2.16.840.1.101.3.4.2.13";
	public static final String HMAC_SHA3_256_OID = "2.16.840.1.101.3.4.2.14";
	public static final String HMAC_SHA3_384_OID = "2.16.840.1.101.3.4.2.15";
	public static final String HMAC_SHA3_512_OID = "2.16.840.1.101.3.4.2.16";

	/**
	 * ECDH single-pass standard scheme OIDs, one per KDF digest; the SHA-1 entry sits under a
	 * different arc from the rest.
	 */
	public static final String DHSINGLEPASS_STDDH_SHA1KDF_SCHEME_OID = "1.3.133.16.840.63.0.2";
	public static final String DHSINGLEPASS_STDDH_SHA224KDF_SCHEME_OID = "1.3.132.1.11.0";
	public static final String DHSINGLEPASS_STDDH_SHA256KDF_SCHEME_OID = "1.3.132.1.11.1";
	public static final String DHSINGLEPASS_STDDH_SHA384KDF_SCHEME_OID = "1.3.132.1.11.2";
	public static final String DHSINGLEPASS_STDDH_SHA512KDF_SCHEME_OID = "1.3.132.1.11.3";

	/**
	 * ECDH single-pass cofactor scheme OIDs, laid out the same way as the standard ones.
	 */
	public static final String DHSINGLEPASS_COFACTORDH_SHA1KDF_SCHEME_OID = "1.3.133.16.840.63.0.3";
	public static final String DHSINGLEPASS_COFACTORDH_SHA224KDF_SCHEME_OID = "1.3.132.1.14.0";
	public static final String DHSINGLEPASS_COFACTORDH_SHA256KDF_SCHEME_OID = "1.3.132.1.14.1";
	public static final String DHSINGLEPASS_COFACTORDH_SHA384KDF_SCHEME_OID = "1.3.132.1.14.2";
	public static final String DHSINGLEPASS_COFACTORDH_SHA512KDF_SCHEME_OID = "1.3.132.1.14.3";

	/**
	 * ECMQV single-pass scheme OIDs, one per KDF digest.
	 */
	public static final String MQVSINGLEPASS_SHA1KDF_SCHEME_OID = "1.3.133.16.840.63.0.16";
	public static final String MQVSINGLEPASS_SHA224KDF_SCHEME_OID = "1.3.132.1.15.0";
	public static final String MQVSINGLEPASS_SHA256KDF_SCHEME_OID = "1.3.132.1.15.1";
	public static final String MQVSINGLEPASS_SHA384KDF_SCHEME_OID = "1.3.132.1.15.2";
	public static final String MQVSINGLEPASS_SHA512KDF_SCHEME_OID = "1.3.132.1.15.3";

	/**
	 * Key wrap OIDs; these names, like the password-based ones below, lack the _OID suffix but
	 * hold OID strings all the same.
	 */
	public static final String AES128_WRAP = "2.16.840.1.101.3.4.1.5";
	public static final String AES192_WRAP = "2.16.840.1.101.3.4.1.25";
	public static final String AES256_WRAP = "2.16.840.1.101.3.4.1.45";
	public static final String HMAC_AES_WRAP = "1.2.840.113549.1.9.16.3.12";
	public static final String HMAC_3DES_WRAP = "1.2.840.113549.1.9.16.3.11";
	public static final String TDES_WRAP = "1.2.840.113549.1.9.16.3.6";
	public static final String RC2_WRAP = "1.2.840.113549.1.9.16.3.7";

	/**
	 * PBKDF2 key derivation OID, usually found inside PBES2 and PBMAC1 parameters.
	 */
	public static final String PBKDF2 = "1.2.840.113549.1.5.12";

	/**
	 * PBES1 scheme OIDs, pairing an MD2, MD5 or SHA-1 digest with DES or RC2 in CBC mode.
	 */
	public static final String PBE_WITH_MD2_AND_DES_CBC = "1.2.840.113549.1.5.1";
	public static final String PBE_WITH_MD2_AND_RC2_CBC = "1.2.840.113549.1.5.4";
	public static final String PBE_WITH_MD5_AND_DES_CBC = "1.2.840.113549.1.5.3";
	public static final String PBE_WITH_MD5_AND_RC2_CBC = "1.2.840.113549.1.5.6";
	public static final String PBE_WITH_SHA1_AND_DES_CBC = "1.2.840.113549.1.5.10";
	public static final String PBE_WITH_SHA1_AND_RC2_CBC = "1.2.840.113549.1.5.11";

	/**
	 * PBES2 encryption and PBMAC1 MAC scheme OIDs.
	 */
	public static final String PBES2 = "1.2.840.113549.1.5.13";
	public static final String PBMAC1 = "1.2.840.113549.1.5.14";

	/**
	 * PKCS#12 password-based cipher OIDs for RC4, triple DES and RC2 at the listed key sizes.
	 */
	public static final String PBE_WITH_SHA_AND_128BIT_RC4 = "1.2.840.113549.1.12.1.1";
	public static final String PBE_WITH_SHA_AND_40BIT_RC4 = "1.2.840.113549.1.12.1.2";
	public static final String PBE_WITH_SHA_AND_3KEY_TRIPLEDES_CBC = "1.2.840.113549.1.12.1.3";
	public static final String PBE_WITH_SHA_AND_2KEY_TRIPLEDES_CBC = "1.2.840.113549.1.12.1.4";
	public static final String PBE_WITH_SHA_AND_128BIT_RC2_CBC = "1.2.840.113549.1.12.1.5";
	public static final String PBE_WITH_SHA_AND_40BIT_RC2_CBC = "1.2.840.113549.1.12.1.6";

	/**
	 * WAPI curve and WAPI ECDSA-with-SHA256 signature OIDs.
	 */
	public static final String WAPI_CURVE_OID = "1.2.156.11235.1.1.2.1";
	public static final String WAPI_ECDSA192WITHSHA256 = "1.2.156.11235.1.1.1";
}
