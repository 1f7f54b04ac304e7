/*
 * Reads and builds a certificate encoded as a 0x7F21 TLV whose body is a fixed sequence of tagged
 * fields followed by a 0x5F37 signature. The byte-array constructor walks that sequence with one
 * decode method per field; each returns how many bytes it used, so the caller advances a shared
 * position. It also stores the exact body bytes from serial number to public key as the
 * to-be-signed value, `tbs`. Setters change single fields and set `tbs` to null, so the next
 * `getTbsEncode` rebuilds it from the fields. To create a certificate, call the setters for serial
 * number, CA identifier, subject identifier, expiration date, discretionary data and public key,
 * then call `sign`; `verify` checks the stored signature against `tbs`.
 */
package net.belrerix.pki.encoding.globalplatform;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.ECDSASigValue;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.Verifible;

public final class Certificate {
	/**
	 * Serial number bytes; the setter allows 1 to 16 bytes, while parsing takes whatever length
	 * the input holds.
	 */
	private byte[] sn;
	private byte[] caId;
	private byte[] subjectId;
	private int keyUsage;
	private String effectiveDate;
	private String expirationDate;
	private byte[] ECASDImageNumber;
	/**
	 * Tag byte written in front of the discretionary data, either 0x73 (BER-TLV content) or 0x53;
	 * when 0x73, parsing also splits the content into the fields further down.
	 */
	private int discretionaryDataType = DISCRETIONARY_DATA_TYPE_BER; //01110011
	private byte[] discretionaryData;
	
	/**
	 * Cached body bytes that get signed. After parsing it holds the received bytes exactly, so
	 * `verify` checks what was sent rather than a re-encoding; any setter that changes an encoded
	 * field sets it to null to force a rebuild.
	 */
	private byte[] tbs;	//to be sign value
	
	private byte[] signatureValue;
	
	/**
	 * Subject key, encoded last in the to-be-signed body and read from the 0x7F49 element when
	 * parsing.
	 */
	private ECCPublicKey publicKey;
	
	/**
	 * Not part of the encoding. `sign` uses only its bit size to format the signature and falls
	 * back to `publicKey` when this is null.
	 */
	private ECCPublicKey issuerPublicKey;
	
	/**
	 * Fields taken from BER discretionary data; they are filled by `parseBERDiscretionaryData` or
	 * by the two structured `setDiscretionaryData` overloads, and reset together by each of them.
	 */
	private byte[] eUICCSupplierIdentifier;
	private byte[] eUICCProductLineIdentifier;
	private byte[] eUICCExtendedGSMASASAccreditationSerialNumber;
	private byte[] issuerSubjectKeyIdentifier;
	/**
	 * CERT_TYPE_SM_DP, CERT_TYPE_SM_SR, or -1 when the discretionary data holds no 0xC8 element.
	 */
	private int serverCertType = -1;
	
	/**
	 * Full certificate encoding: the array given to the constructor, or the array built by the
	 * last `sign` call.
	 */
	private byte[] encodeValue;
	
	/**
	 * Key usage bit flags for OR-ing together. All but KEYAGREEMENT fit in one byte; any value
	 * above 0xFF is encoded in two bytes by `encodeKeyUsage`.
	 */
	public static final int VERIFICATION_ENCIPHERMENT = 0x80;
	public static final int COMPUTATION_DECIPHERMENT = 0x40;
	public static final int SECURE_MESSAGING_IN_RESPONSE = 0x20;
	public static final int SECURE_MESSAGING_IN_COMMAND = 0x10;
	public static final int CONFIDENTIALITY = 0x08;
	public static final int CHECKSUM = 0x04;
	public static final int DIGITAL_SIGNATURE = 0x02;
	public static final int AUTHORIZATION = 0x01;
	public static final int KEYAGREEMENT = 0x8000;
	
	public static final int DISCRETIONARY_DATA_TYPE_UNSPECIFIED_FORMAT = 0x53;
	public static final int DISCRETIONARY_DATA_TYPE_BER = 0x73;
	
	/**
	 * Each constant is the three bytes `encodeCertType` writes, high byte first: 0xC80101 becomes
	 * C8 01 01, a one-byte 0xC8 TLV whose value `parseBERDiscretionaryData` maps back to the
	 * constant.
	 */
	public static final int CERT_TYPE_SM_DP = 0xC80101;
	public static final int CERT_TYPE_SM_SR = 0xC80102;
	
	public Certificate() {
	}
	
	/**
	 * Parses a complete certificate, throwing PkiException on a wrong tag, a missing required
	 * field, a length running past the array, or leftover bytes. Fields are read in a fixed order:
	 * serial 0x93, CA identifier 0x42, subject 0x5F20, key usage 0x95, optional effective date
	 * 0x5F25, expiration date 0x5F24, optional image number 0x45, discretionary data 0x73/0x53,
	 * public key 0x7F49, signature 0x5F37.
	 */
	public Certificate(byte[] data) throws PkiException {
		if (data.length < 4) {
			throw new PkiException("data too much short");
		}
		int pos,length,lengthOflength,readLen;
		if (data[0] != 0x7F) {
			throw new PkiException("bad cert tag");			
		}
		if (data[1] != 0x21) {
			throw new PkiException("bad cert tag");			
		}
		pos = 2;
		// The outer length must cover exactly the rest of the array; for example, a body of 300
		// bytes is written 82 01 2C, so the body starts at position 5 and the array must be 305
		// bytes long.
		length = decodeLength(data, pos);
		lengthOflength = getLengthEncodeLength(length);		
		pos+= lengthOflength;
		if (pos + length != data.length) {
			throw new PkiException("bad length,mismatch");			
		}
		if (length < 2) {
			throw new PkiException("bad length,data too much short");
		}
		int tbsBegin = pos;
		readLen = decodeCertificateSerialNumber(data, pos);
		pos+=readLen;
		
		readLen = decodeCAIdentifier(data, pos);
		pos+=readLen;
		readLen = decodeSubjectIdentifier(data, pos);
		pos+=readLen;
		readLen = decodeKeyUsage(data, pos);
		pos+=readLen;
		
		// The optional fields are found by peeking at their tag, so at least two bytes must remain
		// before the peek can index pos+1.
		if (data.length-pos < 2) {
			throw new PkiException("bad length,data too much short");			
		}
		//EffectiveDate：
		if ((data[pos] == 0x5F) && (data[pos+1] == 0x25)) {
			readLen = decodeEffectiveDate(data, pos);
			pos+=readLen;
		}else {
			this.effectiveDate = null;
		}
		
		readLen = decodeExpirationDate(data, pos);
		pos+=readLen;
				
		if (data.length-pos < 2) {
			throw new PkiException("bad length,data too much short");			
		}
		//ECASD Image Number：
		if (data[pos] == 0x45) {
			readLen = decodeECASDImageNumber(data, pos);
			pos+=readLen;
		}else {
			this.ECASDImageNumber = null;
		}
		
		readLen = decodeDiscretionaryData(data, pos);
		pos+=readLen;
		
		readLen = decodePublicKey(data, pos);
		pos+=readLen;
		
		// Everything between the outer length and the signature is kept as `tbs`, so signing and
		// verifying cover exactly these bytes.
		int tbsEnd = pos;
		this.tbs = new byte[tbsEnd - tbsBegin];
		System.arraycopy(data, tbsBegin, this.tbs, 0, tbsEnd - tbsBegin);
		
		readLen = decodeSignature(data, pos);
		pos+=readLen;
		
		// The signature must end exactly at the end of the array; the earlier length check alone
		// does not catch inner lengths that stop short.
		if (pos != data.length) {
			throw new PkiException("bad length,mismatch");
		}
		
		// The caller's array is kept as the encoding, not a copy.
		this.encodeValue = data;
	}
	
	/**
	 * Reads the 0x5F37 signature TLV and returns tag length plus length-field size plus value
	 * length. For example, a 64-byte value is 5F 37 40 followed by 64 bytes, giving 67.
	 */
	private int decodeSignature(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen <= 3) {
			throw new PkiException("bad length,data too much short");
		}
		if (data[offset] != 0x5F) {
			throw new PkiException("bad Signature type");
		}
		if (data[offset+1] != 0x37) {
			throw new PkiException("bad Signature type");
		}
		int length = decodeLength(data, offset+2);
		int lengthOflength = getLengthEncodeLength(length);
		// The same sum is used by every decoder: tag bytes + length bytes + value bytes; the
		// bounds check that follows stops a value running past the array.
		int readLen = 2+lengthOflength+length;
		if (offset+readLen > data.length) {
			throw new PkiException("decode Signature fail,read end of data");
		}
		this.signatureValue = new byte[length];
		System.arraycopy(data, offset+2+lengthOflength, this.signatureValue, 0, length);
		return readLen;
	}
	
	/**
	 * Checks the 0x7F49 tag and length, then passes the whole TLV, tag included, to ECCPublicKey
	 * to decode.
	 */
	private int decodePublicKey(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen < 3) {
			throw new PkiException("bad length,data too much short");
		}
		if (data[offset] != 0x7F) {
			throw new PkiException("bad Public Key type");
		}
		if (data[offset+1] != 0x49) {
			throw new PkiException("bad Public Key type");
		}
		int length = decodeLength(data, offset+2);
		int lengthOflength = getLengthEncodeLength(length);
		int readLen = 2+lengthOflength+length;
		
		if (offset+readLen > data.length) {
			throw new PkiException("decode Public Key fail,read end of data");
		}
		this.publicKey = new ECCPublicKey(data, offset, readLen);
		return readLen;
	}
	
	/**
	 * Accepts either discretionary data tag and remembers which one was used, so re-encoding
	 * writes the same tag.
	 */
	private int decodeDiscretionaryData(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen < 2) {
			throw new PkiException("bad length,data too much short");
		}
		if ((data[offset] != DISCRETIONARY_DATA_TYPE_BER) && (data[offset] != DISCRETIONARY_DATA_TYPE_UNSPECIFIED_FORMAT)) {
			throw new PkiException("bad Discretionary Data type");
		}
		this.discretionaryDataType = data[offset];
		int length = decodeLength(data, offset+1);
		int lengthOflength = getLengthEncodeLength(length);
		int readLen = 1+lengthOflength+length;
		
		if (offset+readLen > data.length) {
			throw new PkiException("decode Discretionary Data fail,read end of data");
		}
		this.discretionaryData = new byte[length];
		System.arraycopy(data, offset+1+lengthOflength, this.discretionaryData, 0, length);
		// Only BER content is split into the supplier, product line, serial and key identifier
		// fields; 0x53 content is kept as raw bytes only.
		if (this.discretionaryDataType == DISCRETIONARY_DATA_TYPE_BER) { //BER for bertlv
			parseBERDiscretionaryData(this.discretionaryData, 0, this.discretionaryData.length);
		}
		return readLen;
	}
	
	private int decodeECASDImageNumber(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen < 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (data[offset] != 0x45) {
			throw new PkiException("bad ECASD Image Number type");
		}
		int length = decodeLength(data, offset+1);
		int lengthOflength = getLengthEncodeLength(length);
		int readLen = 1+lengthOflength+length;
		
		if (offset+readLen > data.length) {
			throw new PkiException("decode ECASD Image Number fail,read end of data");
		}
		this.ECASDImageNumber = new byte[length];
		System.arraycopy(data, offset+1+lengthOflength, this.ECASDImageNumber, 0, length);
		return readLen;
	}
	
	/**
	 * The expiration date is always exactly 7 bytes: 5F 24, length 04, then four BCD bytes; any
	 * other length byte is rejected.
	 */
	private int decodeExpirationDate(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen < 7) {
			throw new PkiException("bad length,data too much short");
		}
		if (data[offset] != 0x5F) {
			throw new PkiException("bad Expiration Date type");
		}
		if (data[offset+1] != 0x24) {
			throw new PkiException("bad Expiration Date type");
		}
		if (data[offset+2] != 0x04) {
			throw new PkiException("bad Effective Date length");
		}
		
		this.expirationDate = decodeDate(data, offset+3);
		return 7;
	}
	
	/**
	 * Turns four packed BCD bytes into eight digit characters, two per byte, high nibble first.
	 * For example, 12 34 56 78 becomes "12345678"; a nibble above 9 throws.
	 */
	private String decodeDate(byte[] data, int offset) throws PkiException {
		char chs[] = new char[8];
		for (int i = 0,j=0;i < 4;i++,j+=2) {
			int value = data[offset+i];
			value&=0xFF;
			int high = (value >>> 4)&0x0F;
			if (high < 0 || high > 9) {
				throw new PkiException("bad Date");
			}
			chs[j] = (char)('0'+high);
			int low = value&0x0F;
			if (low < 0 || low > 9) {
				throw new PkiException("bad Date");
			}
			chs[j+1] = (char)('0'+low);
		}
		return new String(chs);
	}
	
	/**
	 * Same layout as the expiration date, with tag 5F 25; only called after the constructor has
	 * seen that tag.
	 */
	private int decodeEffectiveDate(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen < 7) {
			throw new PkiException("bad length,data too much short");
		}
		if (data[offset] != 0x5F) {
			throw new PkiException("bad Effective Date type");
		}
		if (data[offset+1] != 0x25) {
			throw new PkiException("bad Effective Date type");
		}
		if (data[offset+2] != 0x04) {
			throw new PkiException("bad Effective Date length");
		}
		
		this.effectiveDate = decodeDate(data, offset+3);
		return 7;
	}
	
	/**
	 * Key usage is one or two value bytes, with the low byte first. For example, 95 02 02 80 gives
	 * low 0x02 and high 0x80, so keyUsage is 0x8002, which is DIGITAL_SIGNATURE | KEYAGREEMENT.
	 */
	private int decodeKeyUsage(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen <= 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (data[offset] != (byte)0x95) {
			throw new PkiException("bad Key Usage type");
		}
		int length = decodeLength(data, offset+1);
		int lengthOflength = getLengthEncodeLength(length);
		int readLen =1+lengthOflength+length;
		if (offset+readLen > data.length) {
			throw new PkiException("decode Key Usage fail,read end of data");
		}
		//value is one or two octets, the low octet comes first
		if (length != 1 && length != 2) {
			throw new PkiException("decode Key Usage length fail");
		}
		if (length==1) {
			// The mask stops a byte such as 0x80 from becoming a negative int when it is widened.
			this.keyUsage = data[offset+2];
			this.keyUsage&=0xFF;
		}else {
			int low = data[offset+2];
			low&=0xFF;
			int high = data[offset+3];
			high&=0xFF;
			this.keyUsage = high<<8|low;
		}
		return readLen;
	}
	
	/**
	 * Reads the two-byte tag 0x5F20 and copies its value into `subjectId`.
	 */
	private int decodeSubjectIdentifier(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen <= 3) {
			throw new PkiException("bad length,data too much short");
		}
		if (data[offset] != 0x5F) {
			throw new PkiException("bad Subject Identifier type");
		}
		if (data[offset+1] != 0x20) {
			throw new PkiException("bad Subject Identifier type");
		}
		int length = decodeLength(data, offset+2);
		int lengthOflength = getLengthEncodeLength(length);
		int readLen = 2+lengthOflength+length;
		
		if (offset+readLen > data.length) {
			throw new PkiException("decode Subject Identifier fail,read end of data");
		}
		this.subjectId = new byte[length];
		System.arraycopy(data, offset+2+lengthOflength, this.subjectId, 0, length);
		return readLen;
	}

	/**
	 * Reads the one-byte tag 0x42 and copies its value into `caId`.
	 */
	private int decodeCAIdentifier(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen <= 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (data[offset] != 0x42) {
			throw new PkiException("bad CA Identifier type");
		}
		int length = decodeLength(data, offset+1);
		int lengthOflength = getLengthEncodeLength(length);
		int readLen = 1+lengthOflength+length;
		if (offset+readLen > data.length) {
			throw new PkiException("decode CA Identifier fail,read end of data");
		}
		this.caId = new byte[length];
		System.arraycopy(data, offset+1+lengthOflength, this.caId, 0, length);
		return readLen;
	}
	
	/**
	 * Reads the first body element, tag 0x93, and copies its value into `sn`.
	 */
	private int decodeCertificateSerialNumber(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen <= 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (data[offset] != (byte)0x93) {
			throw new PkiException("bad Certificate Serial Number type");
		}
		int length = decodeLength(data, offset+1);
		int lengthOflength = getLengthEncodeLength(length);
		int readLen = 1+lengthOflength+length;
		if (offset+readLen > data.length) {
			throw new PkiException("decode Certificate Serial Number fail,read end of data");
		}
		this.sn = new byte[length];
		System.arraycopy(data, offset+1+lengthOflength, this.sn, 0, length);
		return readLen;
	}
	
	/**
	 * Reads a BER length at offset. A first byte of 0x01 to 0x7F is the length itself; 0x81 xx
	 * gives xx; 0x82 hh ll gives hh*256+ll, for example 82 01 2C gives 300. Any other long form
	 * throws. The caller works out how many bytes were read through `getLengthEncodeLength`.
	 */
	static int decodeLength(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen <= 0) {
			throw new PkiException("decode length fail,read end of data");
		}
		if (data[offset] == 0) {
			return 0;
		}
		if (data[offset] > 0) {
			return data[offset];
		}
		//data[offset] < 0
		int value = data[offset];
		value &=0x7F;
		// Checks that the length bytes announced by the first byte are inside the array before
		// they are read.
		if (value+1 > remLen) {
			throw new PkiException("decode length fail,read end of data");
		}
		
		if ( value == 1 ) {
			value = data[offset+1];
			value&=0xFF;
			return value;
		}
		if ( value == 2 ) {
			int hign = data[offset+1];
			hign&=0xFF;
			int low = data[offset+2];
			low&=0xFF;
			value = hign<<8 | low;
			return value;
		}
		
		throw new PkiException("decode length fail,unsupport");
	}
	
	/**
	 * set Certificate Serial Number,clears the cached
	 * to be sign value
	 * @param sn
	 * @throws PkiException if length error
	 */
	public void setSerialNumber(byte[] sn) throws PkiException {
		// Checks the length, keeps the caller's array without copying it, and clears the cached
		// `tbs`.
		if (sn.length <1 || sn.length > 16 ) {
			throw new PkiException("the length of Certificate Serial Number must be 1-16");
		}
		this.sn = sn;
		this.tbs = null;
	}
	
	public byte[] getSerialNumber() {
		return this.sn;
	}
	
	/**
	 * set CA Identifier,clears the cached
	 * to be sign value
	 * @param caId
	 * @throws PkiException 
	 */
	public void setCAIdentifier(byte[] caId) throws PkiException {
		this.caId = caId;
		this.tbs = null;
	}
	
	public byte[] getCAIdentifier() {
		return this.caId;
	}
	
	/**
	 * set Subject Identifier,clears the cached
	 * to be sign value
	 * @param subjectId
	 * @throws PkiException if length error
	 */
	public void setSubjectIdentifier(byte[] subjectId) throws PkiException {
		// Same 1 to 16 byte limit as the serial number.
		if (subjectId.length <1 || subjectId.length > 16 ) {
			throw new PkiException("the length of Subject Identifier must be 1-16");
		}
		this.subjectId = subjectId;
		this.tbs = null;
	}
	
	public byte[] getSubjectIdentifier() {
		return this.subjectId;
	}
	
	/**
	 * set Key Usage,clears the cached
	 * to be sign value
	 * @param keyUsage
	 * @throws PkiException 
	 */
	public void setKeyUsage(int keyUsage) throws PkiException {
		this.keyUsage = keyUsage;
		this.tbs = null;
	}
	
	public int getKeyUsage() {
		return this.keyUsage;
	}
	
	/**
	 * set effective Date,set null will has no this field,
	 * clears the cached to be sign value
	 * @param effectiveDate value of 8 digits,null is no
	 * @throws PkiException 
	 */
	public void setEffectiveDate(String effectiveDate) throws PkiException {
		// Null removes the optional effective date, so the next encoding leaves out the 0x5F25
		// element and is 7 bytes shorter.
		if (effectiveDate == null) {
			this.effectiveDate = null;
			this.tbs = null;
			return;
		}
		checkDate(effectiveDate);
		
		this.effectiveDate = effectiveDate;
		this.tbs = null;
	}
	
	public String getEffectiveDate() {
		return this.effectiveDate;
	}
	
	/**
	 * set Expiration Date,clears the cached
	 * to be sign value
	 * @param expirationDate value of 8 digits
	 * @throws PkiException 
	 */
	public void setExpirationDate(String expirationDate) throws PkiException {
		// The expiration date is required, so null is not handled here; `checkDate` needs an
		// 8-digit string.
		checkDate(expirationDate);
		this.expirationDate = expirationDate;
		this.tbs = null;
	}
	
	public String getExpirationDate() {
		return this.expirationDate;
	}
	
	/**
	 * Checks only for eight ASCII digits, so that `encodeDate` can pack them into four BCD bytes;
	 * it does not check calendar ranges.
	 */
	private void checkDate(String data) throws PkiException {
		if (data.length() != 8) {
			throw new PkiException("date must be YYYYMMDD");
		}
		char chs[] = data.toCharArray();
		for (char ch : chs) {
			if (ch<'0' || ch>'9') {
				throw new PkiException("date must be YYYYMMDD");
			}
		}
	}

	/**
	 * set ECASD Image Number,clears the cached
	 * to be sign value
	 * @param ECASDImageNumber
	 * @throws PkiException if length error
	 */
	public void setECASDImageNumber(byte[] ECASDImageNumber) throws PkiException {
		if (ECASDImageNumber.length <1 || ECASDImageNumber.length > 16 ) {
			throw new PkiException("the length of ECASD Image Number must be 1-16");
		}
		this.ECASDImageNumber = ECASDImageNumber;
		this.tbs = null;
	}
	
	public byte[] getECASDImageNumber() {
		return this.ECASDImageNumber;
	}

	/**
	 * set Discretionary Data,clears the cached
	 * to be sign value
	 * @param type DISCRETIONARY_DATA_TYPE_UNSPECIFIED_FORMAT or DISCRETIONARY_DATA_TYPE_BER
	 * @param data
	 * @throws PkiException 
	 */
	public void setDiscretionaryData(int type,byte[] data) throws PkiException {
		// Stores raw bytes as the discretionary data and does not reparse them, so the derived
		// identifier fields keep their previous values.
		if (type != DISCRETIONARY_DATA_TYPE_UNSPECIFIED_FORMAT
			&& type != DISCRETIONARY_DATA_TYPE_BER) {
			throw new PkiException("bad Discretionary Data type");
		}
		this.discretionaryDataType = type;
		this.discretionaryData = data;
		this.tbs = null;
	}
	
	/**
	 * Shortcut that tags the bytes as BER content (0x73).
	 */
	public void setDiscretionaryData(byte[] data) throws PkiException {
		setDiscretionaryData(DISCRETIONARY_DATA_TYPE_BER,data);
	}
	
	public byte[] getDiscretionaryData() {
		return this.discretionaryData;
	}
	
	public int getDiscretionaryDataType() {
		return this.discretionaryDataType;
	}
	
	/**
	 * set Discretionary Data,clears the cached
	 * to be sign value,will set type as BER;
	 * null fields are left out, but not all may be null
	 * @param eUICCSupplierIdentifier
	 * @param eUICCProductLineIdentifier
	 * @param eUICCExtendedGSMASASAccreditationSerialNumber
	 * @param EUMSubjectKeyIdentifier
	 * @throws PkiException 
	 */
	public void setDiscretionaryData(byte[] eUICCSupplierIdentifier,
			byte[] eUICCProductLineIdentifier,
			byte[] eUICCExtendedGSMASASAccreditationSerialNumber,
			byte[] EUMSubjectKeyIdentifier) throws PkiException {
		// Builds BER content from the identifiers in a fixed order, C0, C1, C2, then C9, skipping
		// nulls. Each element gets a one-byte length. For example, a 2-byte supplier id and a
		// 20-byte key id give C0 02 .. C9 14 .., 26 bytes in total.
		byte[] data;
		if (eUICCSupplierIdentifier == null
				&& eUICCProductLineIdentifier == null
				&& eUICCExtendedGSMASASAccreditationSerialNumber == null
				&& EUMSubjectKeyIdentifier == null) {
			throw new PkiException("must has Discretionary Data");
		}
		int length = getDiscretionaryDataLength(eUICCSupplierIdentifier
				,eUICCProductLineIdentifier,
				eUICCExtendedGSMASASAccreditationSerialNumber
				,EUMSubjectKeyIdentifier);
		data = new byte[length];
		int pos = 0;
		if (eUICCSupplierIdentifier != null) {
			data[pos] = (byte)0xC0;
			data[pos+1] = (byte)eUICCSupplierIdentifier.length;
			System.arraycopy(eUICCSupplierIdentifier, 0, data, pos+2, eUICCSupplierIdentifier.length);
			pos += 2 + eUICCSupplierIdentifier.length;
		}
		if (eUICCProductLineIdentifier != null) {
			data[pos] = (byte)0xC1;
			data[pos+1] = (byte)eUICCProductLineIdentifier.length;
			System.arraycopy(eUICCProductLineIdentifier, 0, data, pos+2, eUICCProductLineIdentifier.length);
			pos += 2 + eUICCProductLineIdentifier.length;
		}
		if (eUICCExtendedGSMASASAccreditationSerialNumber != null) {
			data[pos] = (byte)0xC2;
			data[pos+1] = (byte)eUICCExtendedGSMASASAccreditationSerialNumber.length;
			System.arraycopy(eUICCExtendedGSMASASAccreditationSerialNumber, 0, data, pos+2, eUICCExtendedGSMASASAccreditationSerialNumber.length);
			pos += 2 + eUICCExtendedGSMASASAccreditationSerialNumber.length;
		}
		if (EUMSubjectKeyIdentifier != null) {
			data[pos] = (byte)0xC9;
			data[pos+1] = (byte)EUMSubjectKeyIdentifier.length;
			System.arraycopy(EUMSubjectKeyIdentifier, 0, data, pos+2, EUMSubjectKeyIdentifier.length);
			pos += 2 + EUMSubjectKeyIdentifier.length;
		}

		this.discretionaryData = data;
		this.discretionaryDataType = DISCRETIONARY_DATA_TYPE_BER;
		
		this.eUICCSupplierIdentifier = eUICCSupplierIdentifier;
		this.eUICCProductLineIdentifier = eUICCProductLineIdentifier;
		this.eUICCExtendedGSMASASAccreditationSerialNumber = eUICCExtendedGSMASASAccreditationSerialNumber;
		this.issuerSubjectKeyIdentifier = EUMSubjectKeyIdentifier;
		// Content built from these four fields never has a 0xC8 element, so any earlier server
		// type is reset.
		this.serverCertType = -1;
		
		this.tbs = null;
	}
	
	/**
	 * Size needed for the content built above: 2 bytes of tag and length plus the value for each
	 * non-null argument.
	 */
	private int getDiscretionaryDataLength(byte[] eUICCSupplierIdentifier,
			byte[] eUICCProductLineIdentifier,
			byte[] eUICCExtendedGSMASASAccreditationSerialNumber,
			byte[] EUMSubjectKeyIdentifier) {
		int sumLen = 0;
		if (eUICCSupplierIdentifier != null) {
			sumLen+=2+eUICCSupplierIdentifier.length;
		}
		if (eUICCProductLineIdentifier != null) {
			sumLen+=2+eUICCProductLineIdentifier.length;
		}
		if (eUICCExtendedGSMASASAccreditationSerialNumber != null) {
			sumLen+=2+eUICCExtendedGSMASASAccreditationSerialNumber.length;
		}
		if (EUMSubjectKeyIdentifier != null) {
			sumLen+=2+EUMSubjectKeyIdentifier.length;
		}
		return sumLen;
	}
	
	/**
	 * Bytes that `encodeLength` uses for a length: 1 up to 0x7F, 2 up to 0xFF, 3 up to 0xFFFF,
	 * otherwise -1.
	 */
	static int getLengthEncodeLength(int length) {
		if (length <= 0x7F) {
			return 1;
		}
		if (length <= 0xFF) {
			return 2;
		}
		if (length <= 0xFFFF) {
			return 3;
		}
		return -1;
	}
	
	/**
	 * Writes the length in the shortest form and returns its size, which always matches
	 * `getLengthEncodeLength`. For example, 200 becomes 81 C8 and 300 becomes 82 01 2C.
	 */
	static int encodeLength(byte[] data,int offset,int length) {
		if (length <= 0x7F) {
			data[offset] = (byte)length;
			return 1;
		}
		if (length <= 0xFF) {
			data[offset] = (byte)0x81;
			if (length > 0x7F) {
				data[offset+1] = (byte)(length-256);
			}else {
				data[offset+1] = (byte)length;
			}
			return 2;
		}
		if (length <= 0xFFFF) {
			data[offset] = (byte)0x82;
			int value = (length>>>8)&0xFF;
			if (value > 0x7F) {
				data[offset+1] = (byte)(value-256);
			}else {
				data[offset+1] = (byte)value;
			}
			value = length&0xFF;
			if (value > 0x7F) {
				data[offset+2] = (byte)(value-256);
			}else {
				data[offset+2] = (byte)value;
			}
			return 3;
		}
		return -1;
	}
	
	/**
	 * set Discretionary Data,clears the cached
	 * to be sign value,will set type as BER
	 * @param GSMACISubjectKeyIdentifier GSMA CI Subject Key Identifier(not null)
	 * @param certType CERT_TYPE_SM_DP or CERT_TYPE_SM_SR(maybe -1)
	 * @throws PkiException 
	 */
	public void setDiscretionaryData(byte[] GSMACISubjectKeyIdentifier, int certType) throws PkiException {
		// Builds C9 content holding the key identifier, followed by the three cert type bytes
		// unless certType is -1. For example, a 20-byte identifier with CERT_TYPE_SM_SR gives C9
		// 14 .., then C8 01 02, 25 bytes in total.
		byte[] data;
		if (GSMACISubjectKeyIdentifier == null) {
			throw new PkiException("must has Discretionary Data");
		}
		if (certType != CERT_TYPE_SM_DP && certType != CERT_TYPE_SM_SR && certType != -1) {
			throw new PkiException("bad cert type");
		}
		int length = getDiscretionaryDataLength(GSMACISubjectKeyIdentifier
				, certType);
		data = new byte[length];
		int pos = 0;
		if (GSMACISubjectKeyIdentifier != null) {
			data[pos] = (byte)0xC9;
			data[pos+1] = (byte)GSMACISubjectKeyIdentifier.length;
			System.arraycopy(GSMACISubjectKeyIdentifier, 0, data, pos+2, GSMACISubjectKeyIdentifier.length);
			pos += 2 + GSMACISubjectKeyIdentifier.length;
		}
		if (certType != -1) {
			encodeCertType(data, pos, certType);
			pos += 3;
		}
		//discretionary data type	BER(0x73)
		this.discretionaryData = data;
		this.discretionaryDataType = DISCRETIONARY_DATA_TYPE_BER;
		this.eUICCSupplierIdentifier = null;
		this.eUICCProductLineIdentifier = null;
		this.eUICCExtendedGSMASASAccreditationSerialNumber = null;
		this.issuerSubjectKeyIdentifier = GSMACISubjectKeyIdentifier;
		this.serverCertType = certType;
		
		this.tbs = null;
	}

	/**
	 * Writes the three low bytes of certType, most significant first.
	 */
	private void encodeCertType(byte[] data, int offset, int certType) {
		int value = (certType>>>16)&0xFF;
		if (value > 0x7F) {
			data[offset] = (byte)(value-256);
		}else {
			data[offset] = (byte)value;
		}
		value = (certType>>>8)&0xFF;
		if (value > 0x7F) {
			data[offset+1] = (byte)(value-256);
		}else {
			data[offset+1] = (byte)value;
		}
		value = certType&0xFF;
		if (value > 0x7F) {
			data[offset+2] = (byte)(value-256);
		}else {
			data[offset+2] = (byte)value;
		}
	}

	/**
	 * Size of the content built by the two-argument overload: 2 plus the key identifier length,
	 * and 3 more when a cert type is given.
	 */
	private int getDiscretionaryDataLength
					(byte[] GSMACISubjectKeyIdentifier, int certType) {
		int sumLen = 0;
		if (GSMACISubjectKeyIdentifier != null) {
			sumLen+=2+GSMACISubjectKeyIdentifier.length;
		}
		if (certType != -1) {
			sumLen+=3;
		}
		return sumLen;
	}
	
	/**
	 * set public key,clears the cached
	 * to be sign value
	 * @param publicKey
	 */
	public void setPublicKey(ECCPublicKey publicKey) throws PkiException {
		// The key is encoded into the to-be-signed body, so the cached value is cleared.
		this.publicKey = publicKey;
		this.tbs = null;
	}
	
	public ECCPublicKey getPublicKey() {
		return this.publicKey;
	}
	
	/**
	 * set the issuer's public key, whose curve sizes the signature; when not set,
	 * the certificate's own key is taken, as for a self-signed certificate
	 * @param issuerPublicKey
	 */
	public void setIssuerPublicKey(ECCPublicKey issuerPublicKey) throws PkiException {
		// The `tbs` cache is left alone because this key is not encoded into the certificate.
		this.issuerPublicKey = issuerPublicKey;
	}
	
	/**
	 * Returns the cached body if there is one; otherwise rebuilds it into an array sized by
	 * `getTbsLength` and caches it. The field order must match the constructor's order so that
	 * parsing the output gives back the same `tbs`.
	 */
	private byte[] getTbsEncode() {
		if (this.tbs != null) {
			return this.tbs;
		}
		int length = getTbsLength();
		byte[] data = new byte[length];
		int pos = 0,writeLen;
		//sn
		data[pos] = (byte)0x93;
		// Serial number, CA identifier and subject identifier lengths are written as single bytes.
		data[pos+1] = (byte)sn.length;
		System.arraycopy(sn, 0, data, pos+2, sn.length);
		pos += 2 + sn.length;
		//caId
		data[pos] = 0x42;
		data[pos+1] = (byte)caId.length;
		System.arraycopy(caId, 0, data, pos+2, caId.length);
		pos += 2 + caId.length;
		//subjectId
		data[pos] = 0x5f;
		data[pos+1] = 0x20;
		data[pos+2] = (byte)subjectId.length;
		System.arraycopy(subjectId, 0, data, pos+3, subjectId.length);
		pos += 3 + subjectId.length;
		//key Usage
		writeLen = encodeKeyUsage(data, pos, this.keyUsage);
		pos += writeLen;		
		//effective Date
		if (this.effectiveDate != null) {
			data[pos] = 0x5f;
			data[pos+1] = 0x25;
			data[pos+2] = 0x04;
			encodeDate(data, pos+3, this.effectiveDate);
			pos+=3 + 4;
		}
		//expiration Date
		data[pos] = 0x5f;
		data[pos+1] = 0x24;
		data[pos+2] = 0x04;
		encodeDate(data, pos+3, this.expirationDate);
		pos+=3 + 4;
		//ECASD Image Number
		if (this.ECASDImageNumber != null) {
			data[pos] = 0x45;
			data[pos+1] = (byte)this.ECASDImageNumber.length;
			System.arraycopy(ECASDImageNumber, 0, data, pos+2, ECASDImageNumber.length);
			pos += 2 + this.ECASDImageNumber.length;
		}
		//Discretionary Data
		data[pos] = (byte)this.discretionaryDataType;
		pos++;
		writeLen = encodeLength(data, pos, this.discretionaryData.length);
		pos += writeLen;
		
		System.arraycopy(this.discretionaryData, 0, data, pos, this.discretionaryData.length);
		pos += this.discretionaryData.length;
		//public key
		byte[] publicKeyEncode = this.publicKey.encode();
		System.arraycopy(publicKeyEncode, 0, data, pos, publicKeyEncode.length);
		
		this.tbs = data;
		return this.tbs;
		
	}

	/**
	 * Writes 95 01 vv when keyUsage fits in one byte, or else 95 02 followed by the low byte and
	 * then the high byte, matching `decodeKeyUsage`. It returns 3 or 4, the same values
	 * `getTbsLength` adds.
	 */
	private int encodeKeyUsage(byte[] data, int offset, int keyUsage) {
		data[offset] = (byte)0x95;
		if (keyUsage > 0xFF) {
			data[offset+1] = 0x02;
			int value = keyUsage&0xFF;
			if (value > 0x7F) {
				data[offset+2] = (byte)(value-256);
			}else {
				data[offset+2] = (byte)value;
			}
			
			value = (keyUsage>>>8)&0xFF;
			if (value > 0x7F) {
				data[offset+3] = (byte)(value-256);
			}else {
				data[offset+3] = (byte)value;
			}
			return 4;
		}
		int value = keyUsage;
		
		data[offset+1] = 0x01;
		if (value > 0x7F) {
			data[offset+2] = (byte)(value-256);
		}else {
			data[offset+2] = (byte)value;
		}
		return 3;
	}
	
	/**
	 * Packs each pair of digits into one BCD byte; `checkDate` has already ensured eight digits,
	 * so four bytes are written.
	 */
	private void encodeDate(byte[] data, int offset,String date) {
		char chs[] = date.toCharArray();
		for (int i = 0; i < chs.length; i+=2) {
			int value = encodeDateChar(chs[i],chs[i+1]);
			if (value > 0x7F) {
				data[offset]=(byte)(value-256);
			}else {
				data[offset]=(byte)value;
			}
			offset++;
		}
	}
	
	/**
	 * Packs two digit characters into one byte, first digit in the high nibble; for example, '4'
	 * and '7' become 0x47.
	 */
	private int encodeDateChar(char high, char low) {
		int highValue = high-'0';
		int lowValue = low-'0';
		return (highValue << 4)|lowValue;
	}

	/**
	 * Must add up to exactly what `getTbsEncode` writes, element by element, because that method
	 * fills an array of this size without growing it.
	 */
	private int getTbsLength() {
		int sumLen = 0;
		sumLen += sn.length+2;
		sumLen += this.caId.length+2;
		sumLen += this.subjectId.length + 3;
		if (this.keyUsage > 0xFF) {
			sumLen += 4;
		}else {
			sumLen += 3;
		}
		if (this.effectiveDate != null) {
			sumLen += 7;
		}
		sumLen += 7;
		if (this.ECASDImageNumber != null) {
			sumLen += 2 + this.ECASDImageNumber.length;
		}
		sumLen += 1 + getLengthEncodeLength(this.discretionaryData.length) + this.discretionaryData.length;
		sumLen += this.publicKey.encode().length;
		return sumLen;
	}

	/**
	 * signs the to be sign value and returns the whole certificate encoding
	 * @throws PkiException 
	 */
	public byte[] sign(Signable signer, AlgorithmIdentifier signAlgo) throws PkiException {
		// The required fields are checked first, because `getTbsEncode` reads their lengths and
		// would otherwise fail partway through.
		checkData();
		byte[] tbs = getTbsEncode();
		// The signer is expected to return an ASN.1 ECDSA value; it is decoded here and re-encoded
		// with `encodeNonASN1` at the issuer key's bit size, the form that `verify` reads back
		// with `decodeNonASN1`.
		byte[] signValue = signer.sign(signAlgo, tbs, 0, tbs.length);
		this.signatureValue = toR_SSignValue(
				(this.issuerPublicKey != null ? this.issuerPublicKey : this.publicKey).getBits(), signValue);
		
		int pos,length, writeLen;
		// The total size is worked out before any bytes are written, because the outer length
		// field's own size depends on the body length.
		length = getSignLength(tbs, this.signatureValue);
		byte[] data = new byte[length];
		
		pos = 0;
		data[pos] = (byte)0x7F;
		data[pos+1] = 0x21;
		pos+=2;
		
		// The outer length covers the body plus the 5F 37 signature TLV, but not the 7F 21 tag or
		// the length field itself.
		length = tbs.length
				+ 2 + getLengthEncodeLength(this.signatureValue.length)
				+ this.signatureValue.length;
		writeLen = encodeLength(data, pos, length);
		pos+=writeLen;
		
		System.arraycopy(tbs, 0, data, pos, tbs.length);
		pos+=tbs.length;
		
		data[pos] = (byte)0x5F;
		data[pos+1] = 0x37;
		pos += 2;
		
		writeLen = encodeLength(data, pos, this.signatureValue.length);
		pos += writeLen;
		
		System.arraycopy(this.signatureValue, 0, data, pos, this.signatureValue.length);
		
		this.encodeValue = data;
		return data;
	}
	
	/**
	 * Parses the signer's ASN.1 signature and re-encodes it in the non-ASN.1 form at the given bit
	 * size.
	 */
	private byte[] toR_SSignValue(int bits, byte[] signValue) throws PkiException {
		ECDSASigValue ecdsaSignValue = ECDSASigValue.decode(signValue);
		return ecdsaSignValue.encodeNonASN1(bits);
	}

	/**
	 * Checks only that the required fields are not null; the effective date and image number may
	 * be null and are then left out.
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
		// keyUsage is not checked, any value is accepted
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
	 * Total certificate size. For example, a 150-byte body and a 64-byte signature give
	 * 150+2+1+64=217 inner bytes; 217 needs a two-byte length, so the total is 217+2+2=221.
	 */
	private int getSignLength(byte[] tbs, byte[] signValue) {
		int sumLen = tbs.length;
		sumLen += 2 + getLengthEncodeLength(signValue.length)
				+ signValue.length;
		int length = getLengthEncodeLength(sumLen);
		sumLen += 2+length;
		return sumLen;
	}
	
	public byte[] getSignature() {
		return this.signatureValue;
	}
	
	/**
	 * Changes the stored signature back to ASN.1 form and checks it over `tbs` with the given key.
	 * The stored `publicKey` and `issuerPublicKey` are not used. A setter called after parsing
	 * changes which bytes are verified.
	 */
	public boolean verify(Verifible verifier, PublicKey pubkey
			,AlgorithmIdentifier signAlgo) throws PkiException {
		if (this.signatureValue == null) {
			throw new PkiException("signature is null");
		}
		ECDSASigValue ecdsaSignValue = ECDSASigValue.decodeNonASN1(this.signatureValue);
		byte[] tbs = getTbsEncode();
		return verifier.verify(pubkey, signAlgo, tbs, 0, tbs.length, ecdsaSignValue.getASN1Object().encode());
	}
	
	/**
	 * Walks the TLVs in the BER content and fills the derived fields, after first clearing them so
	 * that no stale values survive. An unknown tag, a 0xC8 element with an unknown value, or a
	 * 0xC8 element with fewer than 3 bytes left ends the walk quietly. Only a walk that reaches
	 * the end checks that the last element ends exactly at the end of the content.
	 */
	private void parseBERDiscretionaryData(byte[] data, int offset, int length) throws PkiException {
		this.eUICCSupplierIdentifier = null;
		this.eUICCProductLineIdentifier = null;
		this.eUICCExtendedGSMASASAccreditationSerialNumber = null;
		this.issuerSubjectKeyIdentifier = null;
		this.serverCertType = -1;
		int pos, posEnd, tlvLen;
		if (length < 2) {
			throw new PkiException("bad discretionaryData");
		}
		pos = offset;
		posEnd = offset + length;
		while (pos < posEnd) {
			if (data[pos] == (byte)0xC0) {
				tlvLen = decodeeUICCSupplierIdentifier(data, pos);
				if (pos + tlvLen > posEnd) {
					throw new PkiException("bad eUICC Supplier Identifier,too long");
				}
				pos += tlvLen;
				continue;
			}
			if (data[pos] == (byte)0xC1) {
				tlvLen = decodeeUICCProductLineIdentifier(data, pos);
				if (pos + tlvLen > posEnd) {
					throw new PkiException("bad eUICC Product Line Identifier,too long");
				}
				pos += tlvLen;
				continue;
			}
			if (data[pos] == (byte)0xC2) {
				tlvLen = decodeeUICCExtendedGSMASASAccreditationSerialNumber(data, pos);
				if (pos + tlvLen > posEnd) {
					throw new PkiException("bad eUICC Extended GSMA SAS Accreditation Serial Number,too long");
				}
				pos += tlvLen;
				continue;
			}
			if (data[pos] == (byte)0xC8) {
				// The cert type is matched as the exact bytes C8 01 01 or C8 01 02 rather than
				// through `decodeLength`.
				if (posEnd - pos < 3) {
					return;
				}
				if (data[pos+1] ==1 && data[pos+2] == 1) {
					this.serverCertType = CERT_TYPE_SM_DP;
					pos += 3;
					continue;
				}
				if (data[pos+1] ==1 && data[pos+2] == 2) {
					this.serverCertType = CERT_TYPE_SM_SR;
					pos += 3;
					continue;
				}
				//unknown cert type, stop parsing
				return;
			}
			if (data[pos] == (byte)0xC9) {
				tlvLen = decodeissuerSubjectKeyIdentifier(data, pos);
				if (pos + tlvLen > posEnd) {
					throw new PkiException("bad Subject Key Identifier of issuer,too long");
				}
				pos += tlvLen;
				continue;
			}
			//other type, stop parsing
			return;
		}
		if (pos != posEnd) {
			throw new PkiException("bad discretionaryData,data too short");
		}
	}
	
	/**
	 * Reads a 0xC0 element inside the discretionary content. The bounds check uses the whole
	 * array, so the caller separately checks the element against the end of the content.
	 */
	private int decodeeUICCSupplierIdentifier(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen < 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (data[offset] != (byte)0xC0) {
			throw new PkiException("bad eUICC Supplier Identifier type");
		}
		int length = decodeLength(data, offset+1);
		int lengthOflength = getLengthEncodeLength(length);
		int readLen = 1+lengthOflength+length;
		if (offset+readLen > data.length) {
			throw new PkiException("decode eUICC Supplier Identifier fail,read end of data");
		}
		this.eUICCSupplierIdentifier = new byte[length];
		System.arraycopy(data, offset+1+lengthOflength, this.eUICCSupplierIdentifier, 0, length);
		return readLen;
	}
	
	/**
	 * Reads a 0xC1 element; the returned size lets the caller check it against the end of the
	 * content.
	 */
	private int decodeeUICCProductLineIdentifier(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen < 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (data[offset] != (byte)0xC1) {
			throw new PkiException("bad eUICC Product Line Identifier type");
		}
		int length = decodeLength(data, offset+1);
		int lengthOflength = getLengthEncodeLength(length);
		int readLen = 1+lengthOflength+length;
		if (offset+readLen > data.length) {
			throw new PkiException("decode eUICC Product Line Identifier fail,read end of data");
		}
		this.eUICCProductLineIdentifier = new byte[length];
		System.arraycopy(data, offset+1+lengthOflength, this.eUICCProductLineIdentifier, 0, length);
		return readLen;
	}
	
	/**
	 * Reads a 0xC2 element; the returned size lets the caller check it against the end of the
	 * content.
	 */
	private int decodeeUICCExtendedGSMASASAccreditationSerialNumber(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen < 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (data[offset] != (byte)0xC2) {
			throw new PkiException("bad eUICC Extended GSMA SAS Accreditation Serial Number type");
		}
		int length = decodeLength(data, offset+1);
		int lengthOflength = getLengthEncodeLength(length);
		int readLen = 1+lengthOflength+length;
		if (offset+readLen > data.length) {
			throw new PkiException("decode eUICC Extended GSMA SAS Accreditation Serial Number fail,read end of data");
		}
		this.eUICCExtendedGSMASASAccreditationSerialNumber = new byte[length];
		System.arraycopy(data, offset+1+lengthOflength, this.eUICCExtendedGSMASASAccreditationSerialNumber, 0, length);
		return readLen;
	}
	
	/**
	 * Reads a 0xC9 element into `issuerSubjectKeyIdentifier`; the two-argument setter stores its
	 * key identifier in that field too.
	 */
	private int decodeissuerSubjectKeyIdentifier(byte[] data, int offset) throws PkiException {
		int remLen = data.length-offset;
		if (remLen < 2) {
			throw new PkiException("bad length,data too much short");
		}
		if (data[offset] != (byte)0xC9) {
			throw new PkiException("bad Subject Key Identifier of issuer type");
		}
		int length = decodeLength(data, offset+1);
		int lengthOflength = getLengthEncodeLength(length);
		int readLen = 1+lengthOflength+length;
		if (offset+readLen > data.length) {
			throw new PkiException("decode Subject Key Identifier of issuer fail,read end of data");
		}
		this.issuerSubjectKeyIdentifier = new byte[length];
		System.arraycopy(data, offset+1+lengthOflength, this.issuerSubjectKeyIdentifier, 0, length);
		return readLen;
	}
	
	public byte[] geteUICCSupplierIdentifier() {
		return this.eUICCSupplierIdentifier;
	}
	
	public byte[] geteUICCExtendedGSMASASAccreditationSerialNumber() {
		return this.eUICCExtendedGSMASASAccreditationSerialNumber;
	}
	
	public byte[] getIssuerSubjectKeyIdentifier() {
		return this.issuerSubjectKeyIdentifier;
	}
	
	public byte[] geteUICCProductLineIdentifier() {
		return this.eUICCProductLineIdentifier;
	}
	
	/**
	 * CERT_TYPE_SM_DP or CERT_TYPE_SM_SR or -1 if none
	 * @return
	 */
	public int getServerCertType() {
		return this.serverCertType;
	}

	/**
	 * Null until the certificate has been parsed or signed. Setters do not clear it, so after a
	 * change it still shows the earlier encoding until `sign` is called again.
	 */
	public byte[] getEncode() {
		return this.encodeValue;
	}

	
}
