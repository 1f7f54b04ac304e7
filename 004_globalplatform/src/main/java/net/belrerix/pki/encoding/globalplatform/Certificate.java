/*
 * Parses, builds, signs and verifies a GlobalPlatform certificate stored as tag-length-value data
 * under the two-byte tag 7F21. The byte-array constructor reads the elements in a fixed order.
 * Each decodeX helper checks its tag, reads the length through decodeLength and returns the number
 * of bytes it used, so the constructor moves its offset forward one element at a time. The
 * constructor also keeps the bytes from the serial number through the public key as the
 * to-be-signed block. Setters replace single fields and clear that cached block, so getTbsEncode
 * rebuilds it from the fields on the next sign or verify. sign converts the signer's ECDSA output
 * to raw form and wraps the block and signature, and verify converts the raw form back and checks
 * it over the same block.
 */
package net.belrerix.pki.encoding.globalplatform;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.ECDSASigValue;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.Verifible;

/**
 * An object that contains GlobalPlatform Certificate
 */
public final class Certificate {

	/**
	 * Serial number value bytes. checkData requires it, and getTbsEncode writes its length as a
	 * single byte.
	 */
	private byte[] sn;
	private byte[] caId;
	private byte[] subjectId;
	private int keyUsage;
	private String effectiveDate;
	private String expirationDate;
	/**
	 * Optional. Null means element 45 is absent, both when parsing and when building the signed
	 * block.
	 */
	private byte[] ECASDImageNumber;
	/**
	 * Type byte, written as the tag of the discretionary element. It starts as the BER type 0x73
	 * until a parse or a setter changes it.
	 */
	private int discretionaryDataType = Certificate.DISCRETIONARY_DATA_TYPE_BER;
	private byte[] discretionaryData;
	/**
	 * Cached to-be-signed bytes. The constructor fills it from the input, or getTbsEncode builds
	 * it. Every setter for a signed field sets it to null, so the cache is rebuilt after any
	 * change.
	 */
	private byte[] tbs;
	/**
	 * Signature in raw form, not ASN.1, exactly as held in the 5F37 element. Only the constructor
	 * and sign set it.
	 */
	private byte[] signatureValue;
	private ECCPublicKey publicKey;
	/**
	 * Used only by sign to size the raw signature. It is not part of the signed block, so its
	 * setter leaves tbs alone.
	 */
	private ECCPublicKey issuerPublicKey;
	/**
	 * These four identifiers come from the BER discretionary data, either through
	 * parseBERDiscretionaryData or the composite setters. Each is null when its sub-element is
	 * absent.
	 */
	private byte[] eUICCSupplierIdentifier;
	private byte[] eUICCProductLineIdentifier;
	private byte[] eUICCExtendedGSMASASAccreditationSerialNumber;
	private byte[] issuerSubjectKeyIdentifier;
	/**
	 * -1 means no C8 certificate-type sub-element was found or set.
	 */
	private int serverCertType = -1;
	/**
	 * Complete encoding: the input array itself after parsing, or the array built by sign. It is
	 * null before either has run.
	 */
	private byte[] encodeValue;

	/**
	 * key usage,for verification or encipherment
	 */
	public static final int VERIFICATION_ENCIPHERMENT = 0x80;
	/**
	 * key usage,for computation or decipherment 
	 */
	public static final int COMPUTATION_DECIPHERMENT = 0x40;
	/**
	 * key usage,for secure messaging in response 
	 */
	public static final int SECURE_MESSAGING_IN_RESPONSE = 0x20;
	/**
	 * key usage,for secure messaging in command 
	 */
	public static final int SECURE_MESSAGING_IN_COMMAND = 0x10;
	/**
	 * key usage,for confidentiality 
	 */
	public static final int CONFIDENTIALITY = 0x8;
	/**
	 * key usage,for checksum 
	 */
	public static final int CHECKSUM = 0x4;
	/**
	 * key usage,for digital signature 
	 */
	public static final int DIGITAL_SIGNATURE = 0x2;
	/**
	 * key usage,for authorization 
	 */
	public static final int AUTHORIZATION = 0x1;
	
	/**
	 * key usage,for key agreement 
	 */
	public static final int KEYAGREEMENT = 0x8000;
	
	/**
	 * Discretionary Data type,The ASCII encoded data is defined by the data owner 
	 */
	public static final int DISCRETIONARY_DATA_TYPE_UNSPECIFIED_FORMAT = 0x53;
	/**
	 * Discretionary Data type,The data is encoded according to Basic Encoding Rules (BER) 
	 */
	public static final int DISCRETIONARY_DATA_TYPE_BER = 0x73;
	
	/**
	 * the certifacte type of SM DP
	 */
	public static final int CERT_TYPE_SM_DP = 0xc80101;
	/**
	 * the certifacte type of SM SR
	 */
	public static final int CERT_TYPE_SM_SR = 0xc80102;
	
	/**
	 * default constructor
	 */
	public Certificate() {

	}

	/**
	 * parse GlobalPlatform Certificate from the encoded data store in the parameter encode
	 * @param  encode - Certificate's encoded data
	 * @throws net.belrerix.pki.PkiException
	 */
	public Certificate(byte[] encode) throws PkiException {

		// Four bytes is the least that can hold the 7F21 tag, a one-byte length and a first
		// content byte.
		if (encode.length < 4) {
			throw new PkiException("data too much short");
		}
		if (encode[0] != 0x7f) {
			throw new PkiException("bad cert tag");
		}
		if (encode[1] != 0x21) {
			throw new PkiException("bad cert tag");
		}

		int offset = 2;
		// Only the outer length is read here. The size of its length field is then recomputed from
		// the value, so offsets stay correct only when the input uses the shortest length form,
		// e.g. 0x81 0xC8 for 200 takes 2 bytes.
		int len = decodeLength(encode, offset);
		offset += getLengthEncodeLength(len);

		// The outer length must reach exactly the end of the array. Bytes before or after the
		// certificate body are rejected.
		if (offset + len != encode.length) {
			throw new PkiException("bad length,mismatch");
		}

		if (len < 2) {
			throw new PkiException("bad length,data too much short");
		}

		// Marks the first content byte, which is where the signed block begins.
		int startPoint = offset;

		// Each helper returns the size of the element it read. A required element that is missing
		// or out of order fails that helper's tag check.
		offset += decodeCertificateSerialNumber(encode, offset);
		offset += decodeCAIdentifier(encode, offset);
		offset += decodeSubjectIdentifier(encode, offset);
		offset += decodeKeyUsage(encode, offset);
		// The two-byte lookahead below needs both bytes to be inside the array.
		if (encode.length - offset < 2) {
			throw new PkiException("bad length,data too much short");
		}
		// The effective date is optional and is recognised only by its 5F25 tag. Otherwise it
		// stays null, so getTbsEncode leaves it out.
		if (encode[offset] == 0x5f && encode[offset + 1] == 0x25) {
			offset += decodeEffectiveDate(encode, offset);
		} else {
			effectiveDate = null;
		}
		offset += decodeExpirationDate(encode, offset);
		if (encode.length - offset < 2) {
			throw new PkiException("bad length,data too much short");
		}
		// The ECASD image number is optional and is detected by its single tag byte 45.
		if (encode[offset] == 0x45) {
			offset += decodeECASDImageNumber(encode, offset);
		} else {
			ECASDImageNumber = null;
		}
		offset += decodeDiscretionaryData(encode, offset);
		offset += decodePublicKey(encode, offset);

		// Copying the received bytes, rather than re-encoding the fields, lets verify check
		// exactly what the issuer signed, whatever length forms the input used.
		tbs = new byte[offset - startPoint];
		System.arraycopy(encode, startPoint, tbs, 0, offset - startPoint);

		// The signature follows the public key and sits outside the signed block.
		offset += decodeSignature(encode, offset);

		// decodeSignature only checks that its element fits, so this check is what rejects extra
		// bytes after the signature.
		if (offset != encode.length) {
			throw new PkiException("bad length,mismatch");
		}

		// Kept by reference, not copied.
		encodeValue = encode;
	}

	/**
	 * Needs at least four bytes: the 5F37 tag, a length byte and one value byte. Returns the whole
	 * element size, e.g. 5F 37 40 followed by 64 bytes gives 2+1+64 = 67.
	 */
	private int decodeSignature(byte[] encode, int offset) throws PkiException {

		if (encode.length - offset <= 3) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != 0x5f) {
			throw new PkiException("bad Signature type");
		}
		if (encode[offset + 1] != 0x37) {
			throw new PkiException("bad Signature type");
		}

		int len = decodeLength(encode, offset + 2);
		int llen = getLengthEncodeLength(len);
		int tlvLength = 2 + llen + len;

		if (offset + tlvLength > encode.length) {
			throw new PkiException("decode Signature fail,read end of data");
		}

		signatureValue = new byte[len];
		System.arraycopy(encode, offset + 2 + llen, signatureValue, 0, len);

		return tlvLength;
	}

	/**
	 * The public key element starts with the two-byte tag 7F49.
	 */
	private int decodePublicKey(byte[] encode, int offset) throws PkiException {
		if (encode.length - offset < 3) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != 0x7f) {
			throw new PkiException("bad Public Key type");
		}
		if (encode[offset + 1] != 0x49) {
			throw new PkiException("bad Public Key type");
		}

		int len = decodeLength(encode, offset + 2);
		int llen = getLengthEncodeLength(len);
		int tlvLength = 2 + llen + len;

		if (offset + tlvLength > encode.length) {
			throw new PkiException("decode Public Key fail,read end of data");
		}

		// The whole element, tag included, goes to ECCPublicKey, and its encode() output is later
		// copied unchanged into the rebuilt signed block.
		publicKey = new ECCPublicKey(encode, offset, tlvLength);

		return tlvLength;
	}

	/**
	 * The single tag byte here doubles as the data type, so the two accepted tags are the two type
	 * constants.
	 */
	private int decodeDiscretionaryData(byte[] encode, int offset)
			throws PkiException {

		if (encode.length - offset < 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != DISCRETIONARY_DATA_TYPE_BER && encode[offset] != DISCRETIONARY_DATA_TYPE_UNSPECIFIED_FORMAT) {
			throw new PkiException("bad Discretionary Data type");
		}

		// Both accepted tag bytes (0x53, 0x73) are positive, so the sign-extended byte equals the
		// int constant it is compared with later.
		this.discretionaryDataType = encode[offset];

		int len = decodeLength(encode, offset + 1);
		int llen = getLengthEncodeLength(len);
		int tlvLength = 1 + llen + len;

		if (offset + tlvLength > encode.length) {
			throw new PkiException(
					"decode Discretionary Data fail,read end of data");
		}

		discretionaryData = new byte[len];
		System.arraycopy(encode, offset + 1 + llen, discretionaryData, 0, len);

		// Only the BER form is split into sub-elements. Unspecified-format data is kept as raw
		// bytes, and the parsed identifier fields stay null with serverCertType at -1.
		if (this.discretionaryDataType == Certificate.DISCRETIONARY_DATA_TYPE_BER) {
			parseBERDiscretionaryData(discretionaryData, 0,
					discretionaryData.length);
		}

		return tlvLength;
	}

	/**
	 * Single-byte tag 45, followed by a BER length and the value. Returns the element size.
	 */
	private int decodeECASDImageNumber(byte[] encode, int offset)
			throws PkiException {
		if (encode.length - offset < 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != 0x45) {
			throw new PkiException("bad ECASD Image Number type");
		}

		int len = decodeLength(encode, offset + 1);
		int llen = getLengthEncodeLength(len);
		int tlvLength = 1 + llen + len;

		if (offset + tlvLength > encode.length) {
			throw new PkiException(
					"decode ECASD Image Number fail,read end of data");
		}

		ECASDImageNumber = new byte[len];
		System.arraycopy(encode, offset + 1 + llen, ECASDImageNumber, 0, len);

		return tlvLength;
	}

	/**
	 * This element has a fixed size of 7 bytes: the 5F24 tag, length 04 and four BCD bytes. Any
	 * other length byte is rejected.
	 */
	private int decodeExpirationDate(byte[] encode, int offset)
			throws PkiException {
		if (encode.length - offset < 7) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != 0x5f) {
			throw new PkiException("bad Expiration Date type");
		}
		if (encode[offset + 1] != 0x24) {
			throw new PkiException("bad Expiration Date type");
		}
		if (encode[offset + 2] != 0x04) {
			throw new PkiException("bad Effective Date length");
		}
		expirationDate = decodeDate(encode, offset + 3);

		return 7;
	}

	/**
	 * Each of the four bytes holds two decimal digits, high nibble first. For example, 12 34 56 78
	 * gives "12345678", and a nibble above 9 throws. The callers have already made sure the four
	 * bytes are inside the array.
	 */
	private String decodeDate(byte[] encode, int offset) throws PkiException {
		char[] d = new char[8];
		int k = 0;
		for (int i = 0; i < 4; i++) {
			int tmp = encode[offset + i] & 0xff;
			int h = tmp >>> 4 & 0xf;
			if (h < 0 || h > 9) {
				throw new PkiException("bad Date");
			}
			d[k] = (char) (h + 0x30);
			int l = tmp & 0xf;
			if (l < 0 || l > 9) {
				throw new PkiException("bad Date");
			}
			d[k + 1] = (char) (l + 0x30);
			k += 2;
		}
		return new String(d);
	}

	/**
	 * Same layout as the expiration date, but with tag 5F25.
	 */
	private int decodeEffectiveDate(byte[] encode, int offset)
			throws PkiException {
		if (encode.length - offset < 7) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != 0x5f) {
			throw new PkiException("bad Effective Date type");
		}
		if (encode[offset + 1] != 0x25) {
			throw new PkiException("bad Effective Date type");
		}
		if (encode[offset + 2] != 0x04) {
			throw new PkiException("bad Effective Date length");
		}
		effectiveDate = decodeDate(encode, offset + 3);

		return 7;
	}

	/**
	 * Tag 95 with a one- or two-byte value. The returned size counts one length byte, which is the
	 * shortest form for a length of 1 or 2.
	 */
	private int decodeKeyUsage(byte[] encode, int offset) throws PkiException {
		if (encode.length - offset <= 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != (byte) 0x95) {
			throw new PkiException("bad Key Usage type");
		}

		int len = decodeLength(encode, offset + 1);
		offset += 1 + getLengthEncodeLength(len);

		if (offset + len > encode.length) {
			throw new PkiException("decode Key Usage fail,read end of data");
		}

		if (len != 1 && len != 2) {
			throw new PkiException("decode Key Usage length fail");
		}

		if (len == 1) {
			// Java bytes are signed, so the mask turns 0x80 into 128 instead of -128.
			keyUsage = encode[offset];
			keyUsage &= 0xff;
		} else {
			// Two-byte values are read low byte first, e.g. 95 02 02 80 gives 0x8002 (KEYAGREEMENT
			// | DIGITAL_SIGNATURE), the same order encodeKeyUsage writes.
			keyUsage = encode[offset] & 0xff;
			keyUsage |= (encode[offset + 1] & 0xff) << 8;
		}

		return 2 + len;
	}

	/**
	 * Two-byte tag 5F20, so at least four bytes must remain.
	 */
	private int decodeSubjectIdentifier(byte[] encode, int offset)
			throws PkiException {
		if (encode.length - offset <= 3) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != 0x5f) {
			throw new PkiException("bad Subject Identifier type");
		}
		if (encode[offset + 1] != 0x20) {
			throw new PkiException("bad Subject Identifier type");
		}

		int len = decodeLength(encode, offset + 2);
		int llen = getLengthEncodeLength(len);
		int tlvLength = 2 + llen + len;

		if (offset + tlvLength > encode.length) {
			throw new PkiException(
					"decode Subject Identifier fail,read end of data");
		}

		subjectId = new byte[len];
		System.arraycopy(encode, offset + 2 + llen, subjectId, 0, len);

		return tlvLength;
	}

	/**
	 * Single-byte tag 42.
	 */
	private int decodeCAIdentifier(byte[] encode, int offset)
			throws PkiException {
		if (encode.length - offset <= 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != 0x42) {
			throw new PkiException("bad CA Identifier type");
		}

		int len = decodeLength(encode, offset + 1);
		int llen = getLengthEncodeLength(len);
		int tlvLength = 1 + llen + len;

		if (offset + tlvLength > encode.length) {
			throw new PkiException("decode CA Identifier fail,read end of data");
		}

		caId = new byte[len];
		System.arraycopy(encode, offset + 1 + llen, caId, 0, len);

		return tlvLength;
	}

	/**
	 * Single-byte tag 93. This is the first element of the certificate body.
	 */
	private int decodeCertificateSerialNumber(byte[] encode, int offset)
			throws PkiException {

		if (encode.length - offset <= 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != (byte) 0x93) {
			throw new PkiException("bad Certificate Serial Number type");
		}

		int len = decodeLength(encode, offset + 1);
		int llen = getLengthEncodeLength(len);
		int tlvLength = 1 + llen + len;

		if (offset + tlvLength > encode.length) {
			throw new PkiException(
					"decode Certificate Serial Number fail,read end of data");
		}

		sn = new byte[len];
		System.arraycopy(encode, offset + 1 + llen, sn, 0, len);

		return tlvLength;
	}

	/**
	 * Reads a BER definite length in short form or in long form with one or two following bytes.
	 * Examples: 0x40 gives 64, 0x81 0xC8 gives 200, and 0x82 0x01 0x2C gives 300. A first byte of
	 * 0x80 or any longer form throws, so 65535 is the largest length accepted.
	 */
	static int decodeLength(byte b[], int offset) throws PkiException {

		int len = 0, llen = 1, off = 1;

		int remainsLength = b.length - offset;

		if (remainsLength <= 0) {
			throw new PkiException("decode length fail,read end of data");
		}

		if (b[offset] == 0) {
			len = 0;
		} else if (b[offset] > 0) {
			len = b[offset];
		} else {
			llen = b[offset];
			llen &= 0x7f;

			// The length bytes that follow must be inside the array before they are read.
			if (llen + off > remainsLength) {
				throw new PkiException("decode length fail,read end of data");
			}

			if (llen == 1) {
				len = b[offset + 1];
				len &= 0xff;
			} else if (llen == 2) {
				len = b[offset + 1];
				len &= 0xff;
				len <<= 8;
				len |= b[offset + 2] & 0xff;
			} else {
				throw new PkiException("decode length fail,unsupport");
			}
		}

		return len;
	}

	/**
	 * set Certificate Serial Number,must be 1-16 bytes
	 * @param sn - Certificate Serial Number
	 * @throws net.belrerix.pki.PkiException
	 */
	public void setSerialNumber(byte[] sn) throws PkiException {
		// 这里验证证书序列号的长度
		if (sn.length < 1 || sn.length > 16) {
			throw new PkiException(
					"the length of Certificate Serial Number must be 1-16");
		}
		// The array is stored by reference.
		this.sn = sn;
		// Clearing the cache forces getTbsEncode to rebuild the signed block from the fields. The
		// other setters that change a signed field do the same.
		this.tbs = null;
	}

	/**
	 * get Certificate Serial Number
	 * @return - Certificate Serial Number
	 */
	public byte[] getSerialNumber() {
		return sn;
	}

	/**
	 * set CA Identifier
	 * @param caId - CA Identifier
	 * @throws net.belrerix.pki.PkiException
	 */
	public void setCAIdentifier(byte[] caId) throws PkiException {
		// No length check here, although getTbsEncode writes this length as a single byte.
		this.caId = caId;
		this.tbs = null;
	}

	/**
	 * get CA Identifier
	 * @return - CA Identifier
	 */
	public byte[] getCAIdentifier() {
		return caId;
	}

	/**
	 * set Subject Identifier,must be 1-16 bytes
	 * @param subjectId - Subject Identifier
	 * @throws net.belrerix.pki.PkiException
	 */
	public void setSubjectIdentifier(byte[] subjectId) throws PkiException {
		// 这里验证使用者标识符长度
		if (subjectId.length < 1 || subjectId.length > 16) {
			throw new PkiException(
					"the length of Subject Identifier must be 1-16");
		}
		this.subjectId = subjectId;
		this.tbs = null;
	}

	/**
	 * get Subject Identifier
	 * @return - Subject Identifier
	 */
	public byte[] getSubjectIdentifier() {
		return subjectId;
	}

	/**
	 * set key usage,can be set DIGITAL_SIGNATURE|CHECKSUM|CONFIDENTIALITY|SECURE_MESSAGING_IN_COMMAND|
	 * SECURE_MESSAGING_IN_RESPONSE|COMPUTATION_DECIPHERMENT|VERIFICATION_ENCIPHERMENT
	 * @param keyUsage - Key Usage
	 * @throws net.belrerix.pki.PkiException
	 */
	public void setKeyUsage(int keyUsage) throws PkiException {
		// Any value above 0xFF makes encodeKeyUsage write a two-byte value, and values up to 0xFF
		// use one byte.
		this.keyUsage = keyUsage;
		this.tbs = null;
	}

	/**
	 * get key usage
	 * @return - Key Usage
	 */
	public int getKeyUsage() {
		return keyUsage;
	}

	/**
	 * set Effective Date(yyyyMMdd)
	 * @param effectiveDate - Effective Date,yyyyMMdd
	 * @throws net.belrerix.pki.PkiException
	 */
	public void setEffectiveDate(String effectiveDate) throws PkiException {
		// Null removes the optional effective date element from the next rebuilt signed block.
		if (effectiveDate == null) {
			this.effectiveDate = null;
			this.tbs = null;
			return;
		}

		checkDate(effectiveDate);
		this.effectiveDate = effectiveDate;
		this.tbs = null;
	}

	/**
	 * get Effective Date(yyyyMMdd)
	 * @return - Effective Date,yyyyMMdd
	 */
	public String getEffectiveDate() {
		return effectiveDate;
	}

	/**
	 * set Expiration Date(yyyyMMdd)
	 * @param  expirationDate - Expiration Date,yyyyMMdd
	 * @throws net.belrerix.pki.PkiException
	 */
	public void setExpirationDate(String expirationDate) throws PkiException {
		// The expiration date is required, so there is no null branch. A null argument fails
		// inside checkDate when its length is read.
		checkDate(expirationDate);
		this.expirationDate = expirationDate;
		this.tbs = null;
	}

	/**
	 * get Expiration Date(yyyyMMdd)
	 * @return - Expiration Date,yyyyMMdd
	 */
	public String getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Checks only that the value is exactly eight ASCII digits, e.g. "12345678" passes. Month and
	 * day ranges are not checked. Digits are needed because encodeDate packs each pair into one
	 * BCD byte.
	 */
	private void checkDate(String d) throws PkiException {

		// 这里验证日期是否格式是否正确
		if (d.length() != 8) {
			throw new PkiException("date must be YYYYMMDD");
		}
		char[] t = d.toCharArray();
		for (char c : t) {
			if (c < '0' || c > '9') {
				throw new PkiException("date must be YYYYMMDD");
			}
		}
	}

	/**
	 * set ECASD Image Number,must be 1-16 bytes
	 * @param  ECASDImageNumber - ECASD Image Number
	 * @throws net.belrerix.pki.PkiException
	 */
	public void setECASDImageNumber(byte[] ECASDImageNumber)
			throws PkiException {
		// The 1 to 16 byte limit also keeps the one-byte length written by getTbsEncode valid.
		if (ECASDImageNumber.length < 1 || ECASDImageNumber.length > 16) {
			throw new PkiException(
					"the length of ECASD Image Number must be 1-16");
		}
		this.ECASDImageNumber = ECASDImageNumber;
		this.tbs = null;
	}

	/**
	 * get ECASD Image Number
	 * @return - ECASD Image Number
	 */
	public byte[] getECASDImageNumber() {
		return ECASDImageNumber;
	}

	/**
	 * set Discretionary Data
	 * @param  discretionaryDataType - Discretionary Data type,
	 * can be DISCRETIONARY_DATA_TYPE_BER or DISCRETIONARY_DATA_TYPE_UNSPECIFIED_FORMAT
	 * @param  discretionaryData - Discretionary Data
	 * @throws net.belrerix.pki.PkiException
	 */
	public void setDiscretionaryData(int discretionaryDataType,
			byte[] discretionaryData) throws PkiException {

		// Only the two known type bytes are allowed, because the type is written as the element
		// tag.
		if (discretionaryDataType != DISCRETIONARY_DATA_TYPE_BER
				&& discretionaryDataType != DISCRETIONARY_DATA_TYPE_UNSPECIFIED_FORMAT) {
			throw new PkiException("bad Discretionary Data type");
		}

		this.discretionaryDataType = discretionaryDataType;
		// This overload stores the bytes unchanged and does not touch the parsed identifier fields
		// or serverCertType, so their getters keep returning their earlier values.
		this.discretionaryData = discretionaryData;
		this.tbs = null;
	}

	/**
	 * set Discretionary Data(Discretionary Data type is DISCRETIONARY_DATA_TYPE_BER)
	 * @param discretionaryData - Discretionary Data
	 * @throws net.belrerix.pki.PkiException
	 */
	public void setDiscretionaryData(byte[] discretionaryData)
			throws PkiException {
		setDiscretionaryData(Certificate.DISCRETIONARY_DATA_TYPE_BER,
				discretionaryData);
	}

	/**
	 * get Discretionary Data
	 * @return - Discretionary Data
	 */
	public byte[] getDiscretionaryData() {
		return discretionaryData;
	}

	/**
	 * get Discretionary Data type
	 * @return - Discretionary Data type
	 */
	public int getDiscretionaryDataType() {
		return discretionaryDataType;
	}

	/**
	 * set eUICC Discretionary Data,Discretionary Data type is DISCRETIONARY_DATA_TYPE_BER
	 * @param eUICCSupplierIdentifier - eUICC Supplier Identifier
	 * @param eUICCProductLineIdentifier - eUICC Product Line Identifier
	 * @param eUICCExtendedGSMASASAccreditationSerialNumber - eUICC Extended GSMA SAS Accreditation Serial Number
	 * @param issuerSubjectKeyIdentifier - issuer Subject Key Identifier
	 * @throws net.belrerix.pki.PkiException
	 */
	public void setDiscretionaryData(byte[] eUICCSupplierIdentifier,
			byte[] eUICCProductLineIdentifier,
			byte[] eUICCExtendedGSMASASAccreditationSerialNumber,
			byte[] issuerSubjectKeyIdentifier) throws PkiException {

		// At least one part must be present. Otherwise the discretionary element would be empty.
		if (eUICCSupplierIdentifier == null && eUICCProductLineIdentifier == null
				&& eUICCExtendedGSMASASAccreditationSerialNumber == null
				&& issuerSubjectKeyIdentifier == null) {
			throw new PkiException("must has Discretionary Data");
		}

		// Each present part adds a tag byte, one length byte and its value.
		byte[] data = new byte[getDiscretionaryDataLength(
				eUICCSupplierIdentifier, eUICCProductLineIdentifier,
				eUICCExtendedGSMASASAccreditationSerialNumber,
				issuerSubjectKeyIdentifier)];
		int offset = 0;

		if (eUICCSupplierIdentifier != null) {
			// Parts are written in the fixed order C0, C1, C2, C9, each with a one-byte length,
			// e.g. supplier bytes AA BB become C0 02 AA BB. The parser accepts them in any order.
			data[offset] = (byte) 0xc0;
			data[offset + 1] = (byte) eUICCSupplierIdentifier.length;
			System.arraycopy(eUICCSupplierIdentifier, 0, data, offset + 2,
					eUICCSupplierIdentifier.length);
			offset = offset + 2 + eUICCSupplierIdentifier.length;
		}
		if (eUICCProductLineIdentifier != null) {
			data[offset] = (byte) 0xc1;
			data[offset + 1] = (byte) eUICCProductLineIdentifier.length;
			System.arraycopy(eUICCProductLineIdentifier, 0, data, offset + 2,
					eUICCProductLineIdentifier.length);
			offset = offset + 2 + eUICCProductLineIdentifier.length;
		}
		if (eUICCExtendedGSMASASAccreditationSerialNumber != null) {
			data[offset] = (byte) 0xc2;
			data[offset + 1] = (byte) eUICCExtendedGSMASASAccreditationSerialNumber.length;
			System.arraycopy(eUICCExtendedGSMASASAccreditationSerialNumber,
					0, data, offset + 2,
					eUICCExtendedGSMASASAccreditationSerialNumber.length);
			offset = offset + 2 + eUICCExtendedGSMASASAccreditationSerialNumber.length;
		}
		if (issuerSubjectKeyIdentifier != null) {
			data[offset] = (byte) 0xc9;
			data[offset + 1] = (byte) issuerSubjectKeyIdentifier.length;
			System.arraycopy(issuerSubjectKeyIdentifier,
					0, data, offset + 2,
					issuerSubjectKeyIdentifier.length);
			offset = offset + 2 + issuerSubjectKeyIdentifier.length;
		}

		this.discretionaryData = data;
		this.discretionaryDataType = DISCRETIONARY_DATA_TYPE_BER;

		this.eUICCSupplierIdentifier = eUICCSupplierIdentifier;
		this.eUICCProductLineIdentifier = eUICCProductLineIdentifier;
		this.eUICCExtendedGSMASASAccreditationSerialNumber = eUICCExtendedGSMASASAccreditationSerialNumber;
		this.issuerSubjectKeyIdentifier = issuerSubjectKeyIdentifier;

		// The eUICC form carries no C8 element, so any earlier certificate type is dropped.
		this.serverCertType = -1;

		this.tbs = null;
	}

	/**
	 * Must match the bytes written by the composite setter: 2 bytes of overhead per present part.
	 */
	private int getDiscretionaryDataLength(byte[] eUICCSupplierIdentifier,
			byte[] eUICCProductLineIdentifier,
			byte[] eUICCExtendedGSMASASAccreditationSerialNumber,
			byte[] issuerSubjectKeyIdentifier) {

		int len = 0;
		if (eUICCSupplierIdentifier != null) {
			len += eUICCSupplierIdentifier.length + 2;
		}
		if (eUICCProductLineIdentifier != null) {
			len += eUICCProductLineIdentifier.length + 2;
		}
		if (eUICCExtendedGSMASASAccreditationSerialNumber != null) {
			len += eUICCExtendedGSMASASAccreditationSerialNumber.length + 2;
		}
		if (issuerSubjectKeyIdentifier != null) {
			len += issuerSubjectKeyIdentifier.length + 2;
		}
		return len;
	}

	/**
	 * Size of the shortest BER length field: 1 byte up to 127, 2 up to 255, 3 up to 65535, and -1
	 * above that. For example, 200 needs 2.
	 */
	static int getLengthEncodeLength(int length) {

		if (length <= 127) {
			return 1;
		} else if (length <= 255) {
			return 2;
		} else if (length <= 65535) {
			return 3;
		}

		return -1;
	}

	/**
	 * Writes that shortest form and returns the number of bytes written. Above 65535 it writes
	 * nothing and returns -1. Examples: 200 becomes 81 C8 and 300 becomes 82 01 2C.
	 */
	static int encodeLength(byte[] encode, int offset, int length) {

		if (length <= 127) {
			encode[offset] = (byte) length;
			return 1;
		} else if (length <= 255) {
			encode[offset] = (byte) 0x81;
			if (length > 127) {
				// Subtracting 0x100 gives the same byte as a plain cast, e.g. 200 becomes -56,
				// which is 0xC8.
				encode[offset + 1] = (byte) (length - 0x100);
			} else {
				encode[offset + 1] = (byte) length;
			}
			return 2;
		} else if (length <= 65535) {
			encode[offset] = (byte) 0x82;

			int tmp = length >>> 8 & 0xff;
			if (tmp > 0x7f) {
				encode[offset + 1] = (byte) (tmp - 0x100);
			} else {
				encode[offset + 1] = (byte) tmp;
			}

			tmp = length & 0xff;
			if (tmp > 0x7f) {
				encode[offset + 2] = (byte) (tmp - 0x100);
			} else {
				encode[offset + 2] = (byte) tmp;
			}
			return 3;
		}
		return -1;

	}

	/**
	 * set server Discretionary Data,Discretionary Data type is DISCRETIONARY_DATA_TYPE_BER
	 * @param issuerSubjectKeyIdentifier - issuer Subject Key Identifier
	 * @param certType -  Certificate Type,CERT_TYPE_SM_DP, CERT_TYPE_SM_SR or -1 for none
	 * @throws net.belrerix.pki.PkiException
	 */
	public void setDiscretionaryData(byte[] issuerSubjectKeyIdentifier, int certType) throws PkiException {

		// The issuer key identifier is required in the server form.
		if (issuerSubjectKeyIdentifier == null) {
			throw new PkiException("must has Discretionary Data");
		}
		// -1 means the certificate-type sub-element is omitted.
		if (certType != CERT_TYPE_SM_DP && certType != CERT_TYPE_SM_SR && certType != -1)
			throw new PkiException("bad cert type");

		byte[] data = new byte[getDiscretionaryDataLength(
				issuerSubjectKeyIdentifier, certType)];
		int offset = 0;

		if (issuerSubjectKeyIdentifier != null) {
			data[offset] = (byte) 0xc9;
			data[offset + 1] = (byte) issuerSubjectKeyIdentifier.length;
			System.arraycopy(issuerSubjectKeyIdentifier,
					0, data, offset + 2,
					issuerSubjectKeyIdentifier.length);
			offset = offset + 2 + issuerSubjectKeyIdentifier.length;
		}
		// The type is written as three raw bytes whose top byte, C8, acts as the sub-element tag.
		if (certType != -1) {
			encodeCertType(data, offset, certType);
			offset += 3;
		}

		this.discretionaryData = data;
		this.discretionaryDataType = DISCRETIONARY_DATA_TYPE_BER;

		// The server form carries only C9 and C8, so the eUICC identifiers are cleared.
		this.eUICCSupplierIdentifier = null;
		this.eUICCProductLineIdentifier = null;
		this.eUICCExtendedGSMASASAccreditationSerialNumber = null;
		this.issuerSubjectKeyIdentifier = issuerSubjectKeyIdentifier;
		this.serverCertType = certType;

		this.tbs = null;
	}

	/**
	 * Writes the three low bytes of certType most significant first, e.g. 0xC80102 becomes C8 01
	 * 02. The parser reads C8 as the tag and accepts only 01 01 or 01 02 after it.
	 */
	private void encodeCertType(byte[] encode, int offset, int certType) {

		int tmp = certType >>> 16 & 0xff;
		if (tmp > 0x7f) {
			encode[offset] = (byte) (tmp - 0x100);
		} else {
			encode[offset] = (byte) tmp;
		}

		tmp = certType >>> 8 & 0xff;
		if (tmp > 0x7f) {
			encode[offset + 1] = (byte) (tmp - 0x100);
		} else {
			encode[offset + 1] = (byte) tmp;
		}

		tmp = certType & 0xff;
		if (tmp > 0x7f) {
			encode[offset + 2] = (byte) (tmp - 0x100);
		} else {
			encode[offset + 2] = (byte) tmp;
		}
	}

	/**
	 * 2 bytes of overhead for the key identifier, plus 3 fixed bytes when a type is given.
	 */
	private int getDiscretionaryDataLength(byte[] issuerSubjectKeyIdentifier,
			int certType) {

		int len = 0;
		if (issuerSubjectKeyIdentifier != null) {
			len += issuerSubjectKeyIdentifier.length + 2;
		}
		if (certType != -1) {
			len += 3;
		}
		return len;
	}

	/**
	 * set Public Key,ECC public key
	 * @param publicKey - ECC public key
	 * @throws net.belrerix.pki.PkiException
	 */
	public void setPublicKey(ECCPublicKey publicKey) throws PkiException {
		// The key's encode() output ends the signed block, so a new key clears the cache.
		this.publicKey = publicKey;
		this.tbs = null;
	}

	/**
	 * get Public Key,ECC public key
	 * @return - ECC public key
	 */
	public ECCPublicKey getPublicKey() {
		return publicKey;
	}

	/**
	 * set the issuer's ECC public key, whose curve sizes the signature; when not set, the
	 * certificate's own key is taken, as for a self-signed certificate
	 * @param issuerPublicKey - issuer's ECC public key
	 * @throws net.belrerix.pki.PkiException
	 */
	public void setIssuerPublicKey(ECCPublicKey issuerPublicKey) throws PkiException {
		// The issuer key only sizes the signature in sign, so the cached block stays valid.
		this.issuerPublicKey = issuerPublicKey;
	}

	/**
	 * Returns the cached block when present. Otherwise it writes the elements in the order the
	 * constructor reads them, into an array sized by getTbsLength. The serial number, CA
	 * identifier and subject identifier lengths are written as single bytes.
	 */
	private byte[] getTbsEncode() {

		if (this.tbs != null) {
			return this.tbs;
		}

		byte[] tbsValue = new byte[getTbsLength()];

		int offset = 0;

		tbsValue[offset] = (byte) 0x93;
		tbsValue[offset + 1] = (byte) sn.length;
		System.arraycopy(sn, 0, tbsValue, offset + 2, sn.length);
		offset += 2 + sn.length;

		tbsValue[offset] = 0x42;
		tbsValue[offset + 1] = (byte) caId.length;
		System.arraycopy(caId, 0, tbsValue, offset + 2, caId.length);
		offset += 2 + caId.length;

		tbsValue[offset] = (byte) 0x5f;
		tbsValue[offset + 1] = 0x20;
		tbsValue[offset + 2] = (byte) subjectId.length;
		System.arraycopy(subjectId, 0, tbsValue, offset + 3, subjectId.length);
		offset += 3 + subjectId.length;

		// Adds 3 or 4 bytes, depending on whether the key usage fits in one byte.
		offset += encodeKeyUsage(tbsValue, offset, keyUsage);

		if (effectiveDate != null) {
			tbsValue[offset] = (byte) 0x5f;
			tbsValue[offset + 1] = 0x25;
			tbsValue[offset + 2] = 0x04;
			encodeDate(tbsValue, offset + 3, this.effectiveDate);
			offset += 7;
		}

		tbsValue[offset] = (byte) 0x5f;
		tbsValue[offset + 1] = 0x24;
		tbsValue[offset + 2] = 0x04;
		encodeDate(tbsValue, offset + 3, this.expirationDate);
		offset += 7;

		if (ECASDImageNumber != null) {
			tbsValue[offset] = 0x45;
			tbsValue[offset + 1] = (byte) ECASDImageNumber.length;
			System.arraycopy(ECASDImageNumber, 0, tbsValue, offset + 2,
					ECASDImageNumber.length);
			offset += 2 + ECASDImageNumber.length;
		}

		// The discretionary data can exceed 127 bytes, so its length goes through encodeLength
		// rather than a single byte.
		tbsValue[offset++] = (byte) discretionaryDataType;
		offset += encodeLength(tbsValue, offset, discretionaryData.length);
		System.arraycopy(discretionaryData, 0, tbsValue, offset,
				discretionaryData.length);
		offset += discretionaryData.length;

		// The key's encoding already starts with its own 7F49 tag and length, so it is copied as
		// is.
		byte[] publicKeyEncode = publicKey.encode();
		System.arraycopy(publicKeyEncode, 0, tbsValue, offset,
				publicKeyEncode.length);

		this.tbs = tbsValue;

		return this.tbs;
	}

	/**
	 * Tag 95, then one byte for values up to 0xFF or two bytes low byte first above that. For
	 * example, 0x80 becomes 95 01 80 and 0x8002 becomes 95 02 02 80. Returns the number of bytes
	 * written.
	 */
	private int encodeKeyUsage(byte[] encode, int offset, int keyUsage) {

		encode[offset] = (byte) 0x95;

		if (keyUsage > 0xff) {

			encode[offset + 1] = 0x02;

			int tmp = keyUsage & 0xff;
			if (tmp > 0x7f) {
				encode[offset + 2] = (byte) (tmp - 0x100);
			} else {
				encode[offset + 2] = (byte) tmp;
			}

			tmp = keyUsage >>> 8 & 0xff;

			if (tmp > 0x7f) {
				encode[offset + 3] = (byte) (tmp - 0x100);
			} else {
				encode[offset + 3] = (byte) tmp;
			}

			return 4;
		} else {
			encode[offset + 1] = 0x01;
			if (keyUsage > 0x7f) {
				encode[offset + 2] = (byte) (keyUsage - 0x100);
			} else {
				encode[offset + 2] = (byte) keyUsage;
			}

			return 3;
		}
	}

	/**
	 * Packs each digit pair into one BCD byte, e.g. "12345678" becomes 12 34 56 78. It relies on
	 * checkDate having allowed only eight digits.
	 */
	private void encodeDate(byte[] encode, int offset, String date) {

		char[] ds = date.toCharArray();

		for (int i = 0; i < ds.length; i += 2) {
			int tmp = encodeDateChar(ds[i], ds[i + 1]);
			if (tmp > 127) {
				encode[offset] = (byte) (tmp - 0x100);
			} else {
				encode[offset] = (byte) tmp;
			}
			offset++;
		}
	}

	/**
	 * Subtracting 0x30 turns ASCII digits into values, e.g. '4','2' gives 0x42.
	 */
	private int encodeDateChar(char a, char b) {
		int tmp = (a - 0x30) << 4;
		tmp |= b - 0x30;
		return tmp;
	}

	/**
	 * Must stay in step with getTbsEncode, which fills exactly this many bytes. For example, with
	 * an 8-byte serial, 8-byte CA id, 16-byte subject, key usage 0x80, no effective date, no ECASD
	 * number and 5 discretionary bytes: 10+10+19+3+7+7 = 56, plus the key encoding.
	 */
	private int getTbsLength() {

		int len = 0;

		len += this.sn.length + 2;
		len += this.caId.length + 2;
		len += this.subjectId.length + 3;
		if (keyUsage > 0xff) {
			len += 4;
		} else {
			len += 3;
		}

		if (this.effectiveDate != null) {
			len += 1 + 1 + 1 + 4;// 0x5f25 + 长度(1) + 4个字节
		}
		len += 1 + 1 + 1 + 4;// Date tag + 0x24 + Date长度(1) + Date长度 Bytes

		if (this.ECASDImageNumber != null) {
			len += this.ECASDImageNumber.length + 2;
		}

		len += 1 + getLengthEncodeLength(this.discretionaryData.length)
				+ this.discretionaryData.length;
		len += this.publicKey.encode().length;

		return len;
	}

	/**
	 * generator signature value,and get GlobalPlatform Certificate's encoded data
	 * @param  signable - the object that can sign data
	 * @param  signatureAlgorithm - Signature Algorithm object
	 * @return  - GlobalPlatform Certificate's encoded data
	 * @throws net.belrerix.pki.PkiException
	 */
	public byte[] sign(Signable signable, AlgorithmIdentifier signatureAlgorithm)
			throws PkiException {
		// Runs first, so a missing required field raises PkiException before getTbsEncode
		// dereferences it.
		this.checkData();

		byte[] tbsEncode = getTbsEncode();

		byte[] sv = signable.sign(signatureAlgorithm, tbsEncode, 0,
				tbsEncode.length);

		// The signer's output is decoded as an ECDSA value and re-encoded as fixed-size raw values
		// sized from the signing (issuer) key bits. This raw form is what the signature element stores.
		this.signatureValue = toR_SSignValue(
				(this.issuerPublicKey != null ? this.issuerPublicKey : this.publicKey).getBits(), sv);

		// The signature must be known before the outer length can be computed, so the array is
		// sized only after signing.
		byte[] encode = new byte[getSignLength(tbsEncode, this.signatureValue)];
		int offset = 0;
		encode[offset] = 0x7f;
		encode[offset + 1] = 0x21;
		offset += 2;
		// The outer length covers the signed block, the 5F37 tag, the signature's length field and
		// the signature itself.
		offset += encodeLength(
				encode,
				offset,
				tbsEncode.length + 2 + getLengthEncodeLength(signatureValue.length)
						+ this.signatureValue.length);

		System.arraycopy(tbsEncode, 0, encode, offset, tbsEncode.length);
		offset += tbsEncode.length;

		encode[offset] = (byte) 0x5f;
		encode[offset + 1] = 0x37;
		offset += 2;
		offset += encodeLength(encode, offset, this.signatureValue.length);
		System.arraycopy(this.signatureValue, 0, encode, offset,
				this.signatureValue.length);

		// Stored so getEncode returns the result. The signatureValue field is also replaced.
		this.encodeValue = encode;

		return this.encodeValue;
	}

	/**
	 * Decodes the signer's ASN.1 ECDSA value and writes it in raw form, with widths chosen by
	 * encodeNonASN1 from keyBits.
	 */
	private byte[] toR_SSignValue(int keyBits, byte[] signValue)
			throws PkiException {

		ECDSASigValue sigValue = ECDSASigValue.decode(signValue);

		return sigValue.encodeNonASN1(keyBits);
	}

	/**
	 * Only fields without which the block cannot be built are required. The effective date and
	 * ECASD image number are optional, and keyUsage is a primitive that defaults to 0.
	 */
	private void checkData() throws PkiException {
		if (this.sn == null) {
			throw new PkiException("Certificate Serial Number is null");
		}
		if (this.caId == null) {
			throw new PkiException("CA Identifier is null");
		}
		if (this.subjectId == null) {
			throw new PkiException("Subject Identifier is null");
		}
		if (this.expirationDate == null) {
			throw new PkiException("Expiration Date is null");
		}
		if (this.discretionaryData == null) {
			throw new PkiException("Discretionary Data is null");
		}
		if (this.publicKey == null) {
			throw new PkiException("Public Key is null");
		}
	}

	/**
	 * Example: a 200-byte block and a 64-byte signature give an inner length of 200+2+1+64 = 267.
	 * Adding 2 tag bytes and 3 length bytes gives a total of 272.
	 */
	private int getSignLength(byte[] tbsEncode, byte[] signatureValue) {

		int len = tbsEncode.length + 1 + 1
				+ getLengthEncodeLength(signatureValue.length)
				+ signatureValue.length;

		return len + 1 + 1 + getLengthEncodeLength(len);
	}

	/**
	 * get signature
	 * @return - signature
	 */
	public byte[] getSignature() {
		return signatureValue;
	}

	/**
	 * verify the signature in GlobalPlatform Certificate
	 * @param  verifible - a verifiable object
	 * @param  verifyKey - verify key
	 * @param  signatureAlgorithm - Signature Algorithm
	 * @return - true:verify success;false:verify fail
	 * @throws net.belrerix.pki.PkiException
	 */
	public boolean verify(Verifible verifible, PublicKey verifyKey,
			AlgorithmIdentifier signatureAlgorithm) throws PkiException {

		// A certificate that was neither parsed nor signed has no signature to check.
		if (this.signatureValue == null) {
			throw new PkiException("signature is null");
		}
		// The stored raw value is turned back into ASN.1 form, the reverse of the conversion in
		// sign, before it is passed to the verifier.
		ECDSASigValue sigValue = ECDSASigValue
				.decodeNonASN1(this.signatureValue);
		// For a parsed certificate this is the received bytes, unless a setter has since cleared
		// the cache and forced a rebuild.
		byte[] tbsEncoded = getTbsEncode();

		return verifible.verify(verifyKey, signatureAlgorithm, tbsEncoded, 0,
				tbsEncoded.length, sigValue.getASN1Object().encode());
	}

	/**
	 * Clears all sub-element fields first, so values from an earlier parse do not survive. It then
	 * reads C0, C1, C2, C8 and C9 sub-elements in any order. An unknown tag, or a C8 with an
	 * unknown value, ends parsing without an error and leaves any later bytes unread.
	 */
	private void parseBERDiscretionaryData(byte[] encode, int offset, int length)
			throws PkiException {

		this.eUICCSupplierIdentifier = null;
		this.eUICCProductLineIdentifier = null;
		this.eUICCExtendedGSMASASAccreditationSerialNumber = null;
		this.issuerSubjectKeyIdentifier = null;
		this.serverCertType = -1;

		// The smallest sub-element is a tag plus a length byte.
		if (length < 2) {
			throw new PkiException("bad discretionaryData");
		}

		int start = offset;

		while (offset < start + length) {

			if (encode[offset] == (byte) 0xc0) {
				int len = decodeeUICCSupplierIdentifier(encode, offset);
				// The decoder only checks against the whole array, so this check keeps each
				// sub-element inside the discretionary range.
				if (offset + len > start + length) {
					throw new PkiException(
							"bad eUICC Supplier Identifier,too long");
				}
				offset += len;
				continue;
			}

			if (encode[offset] == (byte) 0xc1) {
				int len = decodeeUICCProductLineIdentifier(encode, offset);
				if (offset + len > start + length) {
					throw new PkiException(
							"bad eUICC Product Line Identifier,too long");
				}
				offset += len;
				continue;
			}

			if (encode[offset] == (byte) 0xc2) {
				int len = decodeeUICCExtendedGSMASASAccreditationSerialNumber(
						encode, offset);
				if (offset + len > start + length) {
					throw new PkiException(
							"bad eUICC Extended GSMA SAS Accreditation Serial Number,too long");
				}
				offset += len;
				continue;
			}

			if (encode[offset] == (byte) 0xc8) {
				// C8 has a fixed size of 3 bytes. If fewer remain, parsing ends and serverCertType
				// stays -1.
				if (start + length - offset < 3) {
					return;
				}

				if (encode[offset+1] == 0x1 && encode[offset+2] == 0x1) {
					serverCertType = CERT_TYPE_SM_DP;
				} else if (encode[offset+1] == 0x1 && encode[offset+2] == 0x2) {
					serverCertType = CERT_TYPE_SM_SR;
				} else {
					return;
				}

				offset += 3;
				continue;
			}

			if (encode[offset] == (byte) 0xc9) {
				int len = decodeissuerSubjectKeyIdentifier(encode, offset);
				if (offset + len > start + length) {
					throw new PkiException(
							"bad Subject Key Identifier of issuer,too long");
				}
				offset += len;
				continue;
			}

			return;
		}
		if (offset != start + length) {
			throw new PkiException("bad discretionaryData,data too short");
		}
	}

	/**
	 * Same pattern as the other sub-element decoders: check the tag, read a BER length, copy the
	 * value into its field and return the element size.
	 */
	private int decodeeUICCSupplierIdentifier(byte[] encode, int offset)
			throws PkiException {
		if (encode.length - offset < 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != (byte) 0xc0) {
			throw new PkiException("bad eUICC Supplier Identifier type");
		}

		int len = decodeLength(encode, offset + 1);
		int llen = getLengthEncodeLength(len);
		int tlvLength = 1 + llen + len;

		if (offset + tlvLength > encode.length) {
			throw new PkiException(
					"decode eUICC Supplier Identifier fail,read end of data");
		}

		this.eUICCSupplierIdentifier = new byte[len];
		System.arraycopy(encode, offset + 1 + llen, this.eUICCSupplierIdentifier, 0,
				len);

		return tlvLength;
	}

	private int decodeeUICCProductLineIdentifier(byte[] encode, int offset)
			throws PkiException {
		if (encode.length - offset < 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != (byte) 0xc1) {
			throw new PkiException("bad eUICC Product Line Identifier type");
		}

		int len = decodeLength(encode, offset + 1);
		int llen = getLengthEncodeLength(len);
		int tlvLength = 1 + llen + len;

		if (offset + tlvLength > encode.length) {
			throw new PkiException(
					"decode eUICC Product Line Identifier fail,read end of data");
		}

		this.eUICCProductLineIdentifier = new byte[len];
		System.arraycopy(encode, offset + 1 + llen,
				this.eUICCProductLineIdentifier, 0, len);

		return tlvLength;
	}

	private int decodeeUICCExtendedGSMASASAccreditationSerialNumber(
			byte[] encode, int offset) throws PkiException {
		if (encode.length - offset < 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != (byte) 0xc2) {
			throw new PkiException(
					"bad eUICC Extended GSMA SAS Accreditation Serial Number type");
		}

		int len = decodeLength(encode, offset + 1);
		int llen = getLengthEncodeLength(len);
		int tlvLength = 1 + llen + len;

		if (offset + tlvLength > encode.length) {
			throw new PkiException(
					"decode eUICC Extended GSMA SAS Accreditation Serial Number fail,read end of data");
		}

		this.eUICCExtendedGSMASASAccreditationSerialNumber = new byte[len];
		System.arraycopy(encode, offset + 1 + llen,
				this.eUICCExtendedGSMASASAccreditationSerialNumber, 0, len);

		return tlvLength;
	}

	private int decodeissuerSubjectKeyIdentifier(byte[] encode, int offset)
			throws PkiException {
		if (encode.length - offset < 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (encode[offset] != (byte) 0xc9) {
			throw new PkiException(
					"bad Subject Key Identifier of issuer type");
		}

		int len = decodeLength(encode, offset + 1);
		int llen = getLengthEncodeLength(len);
		int tlvLength = 1 + llen + len;

		if (offset + tlvLength > encode.length) {
			throw new PkiException(
					"decode Subject Key Identifier of issuer fail,read end of data");
		}

		this.issuerSubjectKeyIdentifier = new byte[len];
		System.arraycopy(encode, offset + 1 + llen,
				this.issuerSubjectKeyIdentifier, 0, len);

		return tlvLength;
	}

	/**
	 * get eUICC Supplier Identifier
	 * @return - eUICC Supplier Identifier
	 */
	public byte[] geteUICCSupplierIdentifier() {
		// The parser or setter stored this array. It is returned as is, and null means the
		// sub-element is absent.
		return eUICCSupplierIdentifier;
	}

	/**
	 * get eUICC Extended GSMA SAS Accreditation Serial Number
	 * @return  - eUICC Extended GSMA SAS Accreditation Serial Number
	 */
	public byte[] geteUICCExtendedGSMASASAccreditationSerialNumber() {
		return eUICCExtendedGSMASASAccreditationSerialNumber;
	}

	/**
	 * get issuer Subject Key Identifier
	 * @return - issuer Subject Key Identifier
	 */
	public byte[] getIssuerSubjectKeyIdentifier() {
		return this.issuerSubjectKeyIdentifier;
	}

	/**
	 * get eUICC Product Line Identifier
	 * @return - eUICC Product Line Identifier
	 */
	public byte[] geteUICCProductLineIdentifier() {
		return this.eUICCProductLineIdentifier;
	}

	/**
	 * get server Certificate type
	 * @return  - Certificate type
	 */
	public int getServerCertType() {
		// -1 unless a C8 01 01 or C8 01 02 sub-element was parsed, or the server setter was given
		// a type.
		return this.serverCertType;
	}

	/**
	 * get GlobalPlatform Certificate's encoded data
	 * @return - GlobalPlatform Certificate's encoded data
	 */
	public byte[] getEncode() {
		// Null until the certificate has been parsed or signed.
		return this.encodeValue;
	}
}
