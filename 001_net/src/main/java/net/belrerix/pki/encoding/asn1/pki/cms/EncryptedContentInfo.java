/*
 * Wraps a CMS EncryptedContentInfo sequence and decrypts its payload. The sequence holds a content
 * type OID, a content-encryption AlgorithmIdentifier and an optional [0] octet string. An instance
 * comes from a schema-checked Sequence, from decoded bytes, or is built from parts, and every
 * accessor reads the one held sequence by position. All three decryption paths start from
 * getEncryptedContent. decrypt takes a caller key and the stored algorithm; pkcs12Decrypt derives
 * key and IV from a password and swaps in a plain cipher identifier; pkcs5Decrypt requires PBES2
 * with PBKDF2. Each derived key is zeroed once the cipher call returns.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.PBES2Params;
import net.belrerix.pki.encoding.asn1.pki.PBKDF2Params;
import net.belrerix.pki.encoding.asn1.pki.RC2CBCParameter;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.pkcs12.Pkcs12KDF;
import net.belrerix.pki.encoding.asn1.pki.pkcs12.Pkcs12PbeParams;

public final class EncryptedContentInfo {
	/**
	 * Schema shared by the matching constructor, the decoding constructor and getASN1Type.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("EncryptedContentInfo");
	private Sequence seq;

	/**
	 * Only a sequence matching the schema is accepted, because the getters cast elements 0 to 2 by
	 * position and depend on that shape.
	 */
	public EncryptedContentInfo(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not EncryptedContentInfo");
		}
		this.seq = seq;
	}

	private EncryptedContentInfo(byte[] data) throws PkiException {
		this.seq = (Sequence)ASN1Object.decode(data, type);
	}

	public static EncryptedContentInfo decode(byte[] data) throws PkiException {
		return new EncryptedContentInfo(data);
	}

	/**
	 * A null encryptedContent leaves out the [0] element, giving a two-element sequence that
	 * getEncryptedContent and hasEncryptedContent treat as having no content.
	 */
	public EncryptedContentInfo(String contentType, AlgorithmIdentifier contentEncryptionAlgorithm,
			byte[] encryptedContent) throws PkiException {
		if (contentType == null) {
			throw new PkiException ("contentType is null");
		}

		if (contentEncryptionAlgorithm == null) {
			throw new PkiException ("contentEncryptionAlgorithm is null");
		}

        Sequence seq = new Sequence(type);

        seq.add(new ObjectIdentifier(contentType));
        seq.add(contentEncryptionAlgorithm.getASN1Object());

        if (encryptedContent != null) {
            // [0] IMPLICIT, context-specific
            seq.add(new TaggedValue(128, 0, true, new OctetString(encryptedContent)));
        }

        this.seq = seq;
	}

	public String getContentType() throws PkiException {
		return ((ObjectIdentifier)seq.get(0)).getString();
	}

	public AlgorithmIdentifier getContentEncryptionAlgorithm() throws PkiException {
		return new AlgorithmIdentifier((Sequence)seq.get(1));
	}

	/**
	 * The optional content can only be the third element, so size 2 means it is absent; otherwise
	 * the tagged value is unwrapped to its octet string.
	 */
	public byte[] getEncryptedContent() throws PkiException {
		if (seq.size() == 2) {
			return null;
		}
		return ((OctetString)((TaggedValue)seq.get(2)).getInnerValue()).getValue();
	}

	public boolean hasEncryptedContent() {
	    if (seq.size() == 2) {
	        return false;
	    }
	    return true;
	}

	public ASN1Object getASN1Object() {
	    return this.seq;
	}

	/**
	 * The stored algorithm identifier goes to the cipher unchanged; a missing payload throws here
	 * instead of reaching the cipher as null.
	 */
	public byte[] decrypt(byte[] key, SymEncrypter decrypter) throws PkiException {
		byte[] cipher = getEncryptedContent();
		if (cipher == null) {
			throw new PkiException("no EncryptedContent");
		}
		return decrypter.cipher(false, key, getContentEncryptionAlgorithm(), cipher, 0, cipher.length);
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public byte[] pkcs12Decrypt(String pwd, SymEncrypter decrypter, Pkcs12KDF kdf) throws PkiException {
		byte[] cipher = getEncryptedContent();
		if (cipher == null) {
			throw new PkiException("no EncryptedContent");
		}

		AlgorithmIdentifier algo = getContentEncryptionAlgorithm();
		return pkcs12Decrypt(algo, cipher, pwd, decrypter, kdf);
	}

	/**
	 * The algorithm's parameter is read as PKCS#12 PBE params for salt and iteration count, and
	 * the OID then sets key and IV lengths. An OID unknown to getKeyLengthFromPkcs12PbeAlgorithm
	 * throws before any derivation. Key and IV are both derived with the fixed OID 1.3.14.3.2.26.
	 * The cipher receives the identifier from getEncryptAlgorithmIdentifier, not the PBE one.
	 */
	public static byte[] pkcs12Decrypt(AlgorithmIdentifier algo, byte[] cipher, String pwd, SymEncrypter decrypter, Pkcs12KDF kdf) throws PkiException {
		String oid = algo.getOid();
		ASN1Object param = algo.getParam();
		if (param == null) {
			throw new PkiException("pkcs12 pbe no param");
		}

		Sequence seq = (Sequence)param.to(Pkcs12PbeParams.getASN1Type());
		Pkcs12PbeParams pbe12Param = new Pkcs12PbeParams(seq);

		byte []salt = pbe12Param.getSalt();
		int iterations = pbe12Param.getIterations();

		int keyLen = getKeyLengthFromPkcs12PbeAlgorithm(oid);
		int ivLen = getIVLengthFromPkcs12PbeAlgorithm(oid);
		byte key[] = kdf.getKey("1.3.14.3.2.26", pwd, salt, iterations, keyLen);

		if (oid.equals("1.2.840.113549.1.12.1.4")) {//2-key 3des
			// expand the 16-byte key to K1 | K2 | K1
			byte []key3 = new byte[24];
			// For derived bytes k0..k15, key3 holds k0..k15 followed by k0..k7; the 16-byte array
			// is zeroed before key points to key3.
			System.arraycopy(key, 0, key3, 0, 16);
			System.arraycopy(key, 0, key3, 16, 8);
			Arrays.fill(key, (byte)0);
			key = key3;
		}

		// iv stays null when the IV length is 0 (the .1 and .2 OIDs), and
		// getEncryptAlgorithmIdentifier does not read it on that branch.
		byte iv[] = null;
		if (ivLen > 0) {
			iv = kdf.getIV("1.3.14.3.2.26", pwd, salt, iterations, ivLen);
		}
		AlgorithmIdentifier encAlgo = getEncryptAlgorithmIdentifier(oid, iv);
		byte[] clear = decrypter.cipher(false, key, encAlgo, cipher, 0, cipher.length);
		Arrays.fill(key, (byte)0);
		return clear;
	}
	/**
	 * Maps a PKCS#12 PBE OID to the cipher identifier handed to the decrypter. OIDs .1 and .2 map
	 * to 1.2.840.113549.3.4 with a NULL parameter. OIDs .3 and .4 map to 1.2.840.113549.3.7 with
	 * the IV as an octet string. Every other OID reaching here maps to 1.2.840.113549.3.2 with an
	 * RC2CBCParameter of 160 for .6 or 58 otherwise.
	 */
	private static AlgorithmIdentifier getEncryptAlgorithmIdentifier(String oid, byte[] iv) throws PkiException {
		if (oid.equals("1.2.840.113549.1.12.1.1") || oid.equals("1.2.840.113549.1.12.1.2")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.3.4");
		}
		if (oid.equals("1.2.840.113549.1.12.1.4") || oid.equals("1.2.840.113549.1.12.1.3")) {
			OctetString octs = new OctetString(iv);
			return new AlgorithmIdentifier("1.2.840.113549.3.7", octs);
		}
		RC2CBCParameter rc2Param;
		if (oid.equals("1.2.840.113549.1.12.1.6")) {
			rc2Param = new RC2CBCParameter(160, iv);
		} else {
			rc2Param = new RC2CBCParameter(58, iv);
		}

		return new AlgorithmIdentifier("1.2.840.113549.3.2", rc2Param.getASN1Object());
	}
	/**
	 * Key sizes in bytes: .3 gives 24, while .4 gives 16, which pkcs12Decrypt expands to 24. The
	 * final throw is what stops an unlisted OID on the PKCS#12 path.
	 */
	private static int getKeyLengthFromPkcs12PbeAlgorithm(String oid) throws PkiException {
		if (oid.equals("1.2.840.113549.1.12.1.5")) {
			return 16;
		}
		if (oid.equals("1.2.840.113549.1.12.1.1")) {
			return 16;
		}
		if (oid.equals("1.2.840.113549.1.12.1.4")) {
			return 16;
		}
		if (oid.equals("1.2.840.113549.1.12.1.3")) {
			return 24;
		}
		if (oid.equals("1.2.840.113549.1.12.1.6")) {
			return 5;
		}
		if (oid.equals("1.2.840.113549.1.12.1.2")) {
			return 5;
		}
		throw new PkiException("unknown key length");
	}
	/**
	 * Returns 8 for the four listed OIDs and 0 for all others, including .1 and .2, so
	 * pkcs12Decrypt skips IV derivation for those.
	 */
	private static int getIVLengthFromPkcs12PbeAlgorithm(String oid) throws PkiException {
		if (oid.equals("1.2.840.113549.1.12.1.5")) {
			return 8;
		}
		if (oid.equals("1.2.840.113549.1.12.1.4")) {
			return 8;
		}
		if (oid.equals("1.2.840.113549.1.12.1.3")) {
			return 8;
		}
		if (oid.equals("1.2.840.113549.1.12.1.6")) {
			return 8;
		}
		return 0;
	}
	public byte[] pkcs5Decrypt(byte[] pwd, SymEncrypter decrypter, IKDF kdf) throws PkiException {
		byte[] cipher = getEncryptedContent();
		if (cipher == null) {
			throw new PkiException("no EncryptedContent");
		}

		AlgorithmIdentifier algo = getContentEncryptionAlgorithm();
		return pkcs5Decrypt(algo, cipher, pwd, decrypter, kdf);
	}
	/**
	 * Throws unless the outer OID is PBES2 and the key derivation function is PBKDF2, each with
	 * parameters present. Key length is the PBKDF2 keyLength when present, else it comes from the
	 * encryption scheme OID. For example, no keyLength with the aes256 OID gives 32. The whole
	 * PBKDF2 identifier goes to kdf.kdf, and the encryption scheme identifier goes to the cipher
	 * as is.
	 */
	public static byte[] pkcs5Decrypt(AlgorithmIdentifier algo, byte[] cipher, byte[] pwd, SymEncrypter decrypter, IKDF kdf) throws PkiException {
		String oid = algo.getOid();
		if (!oid.equals("1.2.840.113549.1.5.13")) {//id-PBES2
			throw new PkiException("not PBES2");
		}
		ASN1Object param = algo.getParam();
		if (param == null) {
			throw new PkiException("PBES2 no param");
		}

		Sequence seq = (Sequence)param.to(PBES2Params.getASN1Type());
		PBES2Params pbe2Param = new PBES2Params(seq);

		AlgorithmIdentifier kdfAlgo = pbe2Param.getKeyDerivationFunc();
		oid = kdfAlgo.getOid();
		if (!oid.equals("1.2.840.113549.1.5.12")) {//id-PBKDF2
			throw new PkiException("KeyDerivationFunc not PBKDF2");
		}

		param = kdfAlgo.getParam();
		if (param == null) {
			throw new PkiException("PBKDF2 no param");
		}

		seq = (Sequence)param.to(PBKDF2Params.getASN1Type());
		PBKDF2Params kdf2Param = new PBKDF2Params(seq);

		AlgorithmIdentifier encAlgo = pbe2Param.getEncryptionScheme();
		int keyLen = 0;
		if (kdf2Param.hasKeyLength()) {
			keyLen = kdf2Param.getKeyLength();
		}
		else {
			keyLen = getKeyLengthFromAlgorithm(encAlgo);
		}

		byte[] key = kdf.kdf(kdfAlgo, pwd, null, keyLen);
		byte[] clear = decrypter.cipher(false, key, encAlgo, cipher, 0, cipher.length);
		Arrays.fill(key, (byte)0);
		return clear;
	}
	/**
	 * Key sizes in bytes per encryption scheme OID; an unlisted scheme throws, so PBES2 data
	 * lacking keyLength must use one of these.
	 */
	private static int getKeyLengthFromAlgorithm(AlgorithmIdentifier algo) throws PkiException {
		String oid = algo.getOid();
		if (oid.equals("2.16.840.1.101.3.4.1.2")) {//aes128-CBC-PAD
			return 16;
		}
		if (oid.equals("2.16.840.1.101.3.4.1.22")) {//aes192-CBC-PAD
			return 24;
		}
		if (oid.equals("2.16.840.1.101.3.4.1.42")) {//aes256-CBC-PAD
			return 32;
		}
		if (oid.equals("1.3.14.3.2.7")) {//des-CBC
			return 8;
		}
		if (oid.equals("1.2.840.113549.3.7")) {//3des-CBC
			return 24;
		}

		if (oid.equals("1.3.6.1.4.1.18760.8.1")) {
			return 16;
		}
		if (oid.equals("1.3.6.1.4.1.18760.8.3") || oid.equals("1.2.156.10197.1.104.1")) {//SM4-CBC, both OIDs
			return 16;
		}
		if (oid.equals("1.3.6.1.4.1.18760.8.2")) {
			return 16;
		}

		throw new PkiException("unknown key length");
	}
}
