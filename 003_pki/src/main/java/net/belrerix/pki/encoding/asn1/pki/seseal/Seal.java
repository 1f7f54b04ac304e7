/*
 * Reads, builds and verifies electronic seal signatures in two ASN.1 layouts, GM/T 0031 and GB/T
 * 38540, and converts between the encoded structure and Java values. Each instance keeps the whole
 * structure in an ASN1Data plus a sealType flag fixed at construction; getters read named paths
 * from that data and branch on sealType where the layouts differ, since GM/T 0031 keeps the
 * certificate and algorithm inside toSign while GB/T 38540 keeps them at top level. The verify
 * overloads chain an optional hash check of the original, then stamp, certificate and key usage
 * checks, then verifySignature over the re-encoded toSign. Timestamps exist only for GB/T 38540:
 * setters store collaborators, attachTimeStamp appends a token as a fifth element, and it or
 * verifyTimeStamp fills the cached time, TSA certificate and token.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.UTCTime;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.Time;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.tsp.HttpGetTimeStamp;
import net.belrerix.pki.encoding.asn1.pki.tsp.MessageImprint;
import net.belrerix.pki.encoding.asn1.pki.tsp.TSTInfo;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampResp;

/**
 * GM/T 0031及GB/T 38540电子签章数据格式操作类，实现ASN1结构与Java对象的相互转换
 * 
 */
public final class Seal {
	/**
	 * Shared type registry; the four lookups below run once when the class loads.
	 */
	private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
	
	private static final SequenceType type = (SequenceType)manager.get("SES_Signature");
	/**
	 * Package-visible, unlike the full-signature types.
	 */
	static final SequenceType tbsType = (SequenceType)manager.get("SES_TBS_Sign");
	private static final SequenceType gbType = (SequenceType)manager.get("GBSES_Signature");
	static final SequenceType gbTbsType = (SequenceType)manager.get("GBSES_TBS_Sign");
	
	/**
	 * Whole seal structure; every getter reads paths such as toSign.version from it, and
	 * attachTimeStamp replaces it with a rebuilt sequence.
	 */
	private ASN1Data seal;
	/**
	 * Either GMT_0031 or GBT_38540; it never changes after construction, even when attachTimeStamp
	 * swaps the structure.
	 */
	private final int sealType;
	
	/**
	 * The four collaborators start as null and are only stored by the setters. verifyTimeStamp
	 * falls back to JCE implementations for the verifier and hasher, and getTimeStampToken leaves
	 * HttpGetTimeStamp's own settings in place for any that are null.
	 */
	private Verifible verifier;
	private Hashable hasher;
	private SecureRandomGenerator randGenerator;
	private IHttp http;
	
	/**
	 * Timestamp cache, filled only by attachTimeStamp or a successful verifyTimeStamp; it stays
	 * null for a freshly decoded seal even when that seal carries a token.
	 */
	private Date timestampTime;
	private SignedData timestampObj;
	private X509Certificate tsaCert;
	
	public static final int GMT_0031 = 1;
	
	public static final int GBT_38540 = 2;
	
	/**
	 * 通过ASN1对象构造对象
	 * 
	 * @param seq - 对象
	 * @throws PkiException 错误信息
	 */
	public Seal(Sequence seq) throws PkiException {
		// The GB/T 38540 type is tried first, so a sequence that matches both types is treated as
		// GB/T 38540.
		if(gbType.match(seq)) {
			sealType = GBT_38540;
			seal = new ASN1Data("GBSES_Signature", seq);
		}else if(type.match(seq)) {
			sealType = GMT_0031;
			seal = new ASN1Data("SES_Signature", seq);
		}else {
			throw new PkiException("not SES_Signature");
		}
	}
	
	/**
	 * 通过ASN1编码构造对象
	 * 
	 * @param data - 编码数据
	 * @throws PkiException - 出现错误
	 */
	private Seal(byte[] data) throws PkiException {
		Sequence seq = null;
		boolean isGBT38540 = false;
		// Decoding as GB/T 38540 comes first; any PkiException there triggers a GM/T 0031 attempt,
		// and if that fails too its exception reaches the caller.
		try {
			seq = (Sequence)ASN1Object.decode(data, gbType);
			isGBT38540 = true;
		}catch(PkiException e) {
			seq = (Sequence)ASN1Object.decode(data, type);
			isGBT38540 = false;
		}
		if(isGBT38540) {
			sealType = GBT_38540;
			seal = new ASN1Data("GBSES_Signature", seq);
		}else {
			sealType = GMT_0031;
			seal = new ASN1Data("SES_Signature", seq);
		}
	}
	
	/**
	 * 通过ASN1编码构造对象
	 * 
	 * @param data - ASN1编码
	 * @return 签名数据对象
	 * @throws PkiException - 出现错误
	 */
	public static Seal decode(byte[] data) throws PkiException {
		return new Seal(data);
	}
	
	/*
	 * 创建GM/T 0031格式的电子印章
	 * 
	 * @param version - 电子印章结构版本
	 * @param stamp - 电子印章对象
	 * @param timeInfo - 签名时间
	 * @param dataHash - 原文哈希值
	 * @param propertyInfo - 属性信息
	 * @param cert - 公钥证书
	 * @param signatureAlgorithm - 签名算法
	 * @param signature - 签名值
	 * @throws PkiException 错误信息
	 */
	public Seal(int version, Stamp stamp, byte[] timeInfo, byte[] dataHash,
			String propertyInfo, X509Certificate cert, String signatureAlgorithm, byte[] signature) throws PkiException 
	{
		// Only stamps of type 1 are accepted here. timeInfo is stored as given, without checking
		// that it parses as a time.
		if(!stamp.isSEStamp()) {
			throw new PkiException("not SEStamp");
		}
		int stampType = stamp.getStampType();
		if(stampType != 1) {
			throw new PkiException("not GM/T 0031 SEStamp");
		}
		
		sealType = GMT_0031;
		
		Sequence tbsSeq = new Sequence(tbsType);
		tbsSeq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		tbsSeq.add(stamp.getASN1Object());
		// Every BitString is built with zero unused bits because the getters reject any other
		// count.
		tbsSeq.add(new BitString(0, timeInfo));
		tbsSeq.add(new BitString(0, dataHash));
		tbsSeq.add(new IA5String(propertyInfo));
		tbsSeq.add(new OctetString(cert.derEncode()));
		tbsSeq.add(new ObjectIdentifier(signatureAlgorithm));
		
		// GM/T 0031 layout has two elements: toSign, with seven fields including cert and
		// algorithm, then the signature.
		Sequence seq = new Sequence(type);
		seq.add(tbsSeq);
		seq.add(new BitString(0, signature));
		
		seal = new ASN1Data("SES_Signature", seq);
	}
	
	/*
	 * 创建GM/T 0031或GB/T 38540格式的电子印章，格式由印章对象的类型决定
	 * 
	 * @param version - 电子印章结构版本
	 * @param stamp - 电子印章对象
	 * @param time - 签名时间
	 * @param dataHash - 原文哈希值
	 * @param propertyInfo - 属性信息
	 * @param cert - 公钥证书
	 * @param signatureAlgorithm - 签名算法
	 * @param signature - 签名值
	 * @param exts - 扩展数据
	 * @throws PkiException 错误信息
	 */
	public Seal(int version, Stamp stamp, Date time, byte[] dataHash,
			String propertyInfo, X509Certificate cert, String signatureAlgorithm, byte[] signature, ExtensionDatas exts) throws PkiException 
	{
		if(!stamp.isSEStamp()) {
			throw new PkiException("not SEStamp");
		}
		int stampType = stamp.getStampType();
		// Stamp type 2 selects GB/T 38540 and type 1 selects GM/T 0031; any other value is
		// rejected. GM/T 0031 has no extension field, so a non-null exts is an error there.
		if(stampType == 2) {
			sealType = GBT_38540;
		}else if(stampType == 1) {
			sealType = GMT_0031;
			if(exts != null) {
				throw new PkiException("GM/T 0031 TBS_Sign no extension");
			}
		}else {
			throw new PkiException("bad SEStamp type");
		}
		if(sealType == GMT_0031) {
			Sequence tbsSeq = new Sequence(tbsType);
			tbsSeq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
			tbsSeq.add(stamp.getASN1Object());
			// For GM/T 0031 the time becomes the UTCTime encoding wrapped in a bit string, which
			// getTime later passes to Time.decode.
			tbsSeq.add(new BitString(0, new UTCTime(time).encode()));
			tbsSeq.add(new BitString(0, dataHash));
			tbsSeq.add(new IA5String(propertyInfo));
			tbsSeq.add(new OctetString(cert.derEncode()));
			tbsSeq.add(new ObjectIdentifier(signatureAlgorithm));
			
			Sequence seq = new Sequence(type);
			seq.add(tbsSeq);
			seq.add(new BitString(0, signature));
			
			seal = new ASN1Data("SES_Signature", seq);
		}else {
			// GB/T 38540 layout: toSign holds version, stamp, GeneralizedTime, hash, property info
			// and optional extensions, and the top level holds toSign, cert, algorithm and
			// signature. That makes four elements; a timestamp would be a fifth.
			Sequence tbsSeq = new Sequence(gbTbsType);
			tbsSeq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
			tbsSeq.add(stamp.getASN1Object());
			tbsSeq.add(new GeneralizedTime(time));
			tbsSeq.add(new BitString(0, dataHash));
			tbsSeq.add(new IA5String(propertyInfo));
			if(exts != null) {
				// Extensions are tagged with class value 128 and number 0, the same wrapping
				// attachTimeStamp uses for the token. getExtensions reads them back through
				// toSign.extDatas.value.
				tbsSeq.add(new TaggedValue(128, 0, false, exts.getASN1Object()));
			}
			
			Sequence seq = new Sequence(gbType);
			seq.add(tbsSeq);
			seq.add(new OctetString(cert.derEncode()));
			seq.add(new ObjectIdentifier(signatureAlgorithm));
			seq.add(new BitString(0, signature));
			
			seal = new ASN1Data("GBSES_Signature", seq);
		}
	}
	
	/**
	 * 获得电子印章类型
	 * 
	 * @return 类型
	 */
	public int getSealType() {
		return sealType;
	}
	
	/**
	 * 获得电子印章结构版本
	 * 
	 * @return 版本
	 * @throws PkiException 错误信息
	 */
	public int getVersion() throws PkiException {
		// toSign.version, eseal, dataHash and propertyInfo lie at the same paths in both layouts.
		ASN1Object obj = seal.getValue("toSign.version");
		return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
	}
	
	/**
	 * 获得电子印章对象
	 * 
	 * @return 印章对象
	 * @throws PkiException 错误信息
	 */
	public Stamp getStamp() throws PkiException {
		ASN1Object obj = seal.getValue("toSign.eseal");
		return new Stamp((Sequence)obj);
	}
	
	/**
	 * 获得签名时间的原始数据，仅支持GM/T 0031格式
	 * 
	 * @return 数据
	 * @throws PkiException 错误信息
	 */
	public byte[] getTimeInfo() throws PkiException {
		// Only GM/T 0031 stores time as raw bytes; GB/T 38540 holds a GeneralizedTime, which
		// getTime reads directly.
		if(sealType == GMT_0031) {
			ASN1Object obj = seal.getValue("toSign.timeInfo");
			BitString bits = (BitString)obj;
			if(bits.getUnusedBits() != 0) {
				throw new PkiException("timeInfo unusedBits is not zeor "+bits.getUnusedBits());
			}
			return bits.getValue();
		}else {
			throw new PkiException("not GM/T 0031 SES_Signature");
		}
	}
	
	/**
	 * 获得签名时间
	 * 
	 * @return 签名时间
	 * @throws PkiException 错误信息
	 */
	public Date getTime() throws PkiException {
		// Standard ASN.1 time decoding comes first. On failure, a '-' anywhere in the bytes
		// selects the extended parser, for example 2010-10-10T10:10:19Z; otherwise the compact
		// Z-terminated parser runs, for example 20121112203012Z.
		if(sealType == GMT_0031) {
			byte[] data = getTimeInfo();
			Time t = null;
			try {
				t = Time.decode(data);
			}catch(PkiException e) {
				if(isExtensionFormat(data)) {
					return ExtensionTimeDecode(data);
				}
				return UTCTimeDecode(data);
			}
			return t.getTime();
		}else {
			ASN1Object obj = seal.getValue("toSign.timeInfo");
			return ((GeneralizedTime)obj).getTime();
		}
	}
	
	/**
	 * Only the presence of a '-' byte is tested; where it sits is left to ExtensionTimeDecode.
	 */
	private boolean isExtensionFormat(byte[] data) {
		for(int i = 0; i < data.length; i++) {
			if(data[i] == (byte)'-') {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 对ASCII编码的扩展格式的时间进行解析，解析的规则不同于asn1的编解码，比较灵活，错误的时候抛出PkiException
	 * 
	 * @param data - 输入数据
	 * @return Date对象
	 * @throws PkiException 错误信息
	 */
	private Date ExtensionTimeDecode(byte[] data) throws PkiException {
		int length = data.length;
		// The shortest accepted form is yyyy-MM-dd?HH:mm:ss, which is 19 bytes.
		if(length < 19) {
			throw new PkiException("数据长度不对");
		}
		
		//各个分隔符的位置判断
		if(!(data[4] == '-')) {
			throw new PkiException("数据格式不对");
		}
		if(!(data[7] == '-')) {
			throw new PkiException("数据格式不对");
		}
		// Date and time may be separated by either 'T' or a space.
		if(!(data[10] == 'T' || data[10] == ' ')) {
			throw new PkiException("数据格式不对");
		}
		if(!(data[13] == ':')) {
			throw new PkiException("数据格式不对");
		}
		if(!(data[16] == ':')) {
			throw new PkiException("数据格式不对");
		}
		
		//各个位置的数字判断
		for(int i = 0; i < 19; i++) {
			if(i == 4 || i == 7 || i == 10 || i == 13 || i == 16) {
				continue;
			}
			if(data[i] > '9' || data[i] < '0') {
				throw new PkiException("数据格式不对");
			}
		}
		
		int year = GetInteger(data, 0, 4);
		int month = GetInteger(data, 5, 2);
		int day = GetInteger(data, 8, 2);
		int hour = GetInteger(data, 11, 2);
		int minute = GetInteger(data, 14, 2);
		int second = GetInteger(data, 17, 2);
		
		// The calendar starts in the default time zone; branches that carry a zone switch it to
		// UTC before setting fields.
		Calendar cal = Calendar.getInstance();
		
		// Exactly 19 bytes means no fraction and no zone, so the local default zone applies.
		if(length == 19) {
			//不包含毫秒，没有时区信息，使用默认时区
			cal.set(year, month - 1, day, hour, minute, second);
			return cal.getTime();
		}
		// A 20th byte can only be 'Z', meaning UTC.
		if(length == 20) {
			//不包含毫秒，时区UTC
			if(data[19] == 'Z') {
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));
				cal.set(year, month - 1, day, hour, minute, second);
				return cal.getTime();
			}else {
				throw new PkiException("数据格式不对");
			}
		}
		int ms = 0;
		int i = 19;
		boolean plus = true;
		// Fraction digits are weighted 100, 10 and 1, so .123 gives 123 ms and .5 gives 500 ms.
		// After three digits mul drops to 0, so further digits are consumed but add nothing.
		if(data[19] == '.') {
			//包含毫秒数据，格式如2010-10-10T10:10:19.123+08:00
			i = 20;
			int l = 0;
			int mul = 100;
			while (i < length && data[i] <= '9' && data[i] >= '0') {
				l += (data[i] - '0') * mul;
				mul /= 10;
				i++;
			}
			ms = l;
			// A fraction running to the end of the data means no zone, so the default zone
			// applies.
			if(i == length) {
				//数据结尾，没有指明时区，使用默认时区
				if(length == 20) {
					throw new PkiException("数据格式不对");
				}
				cal.set(year, month - 1, day, hour, minute, second);
				cal.set(Calendar.MILLISECOND, ms);
				return cal.getTime();
			}
			if(i == length - 1) {
				//只剩一个字符，必须是Z
				if(data[length - 1] != 'Z') {
					//2010-10-10T10:10:19.123Q
					throw new PkiException("数据格式不对");
				}
				// Length 21 here means '.' followed directly by 'Z' with no digits.
				if(length == 21) {
					//2010-10-10T10:10:19.Z格式的不支持
					throw new PkiException("数据格式不对");
				}
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));
				cal.set(year, month - 1, day, hour, minute, second);
				cal.set(Calendar.MILLISECOND, ms);
				return cal.getTime();
			}
		}
		//这个时候要么是+， 要么是-
		if(data[i] == '+') {
			plus = true;
		}else if(data[i] == '-') {
			plus = false;
		}else {
			throw new PkiException("数据格式不对");
		}
		//后面的必须是有效的时区号
		i++;
		// After the sign, exactly 5 bytes (08:00) or 2 bytes (08) must remain.
		if(!(length - i == 5 || length - i == 2)) {
			throw new PkiException("数据格式不对");
		}
		int offsetHour = GetInteger(data, i, 2);
		i += 2;
		int offseMinute = 0;
		if(i != length) {
			//+08:00格式，小时和分钟之间必须是冒号
			if(data[i] != ':') {
				throw new PkiException("数据格式不对");
			}
			i++;
			offseMinute = GetInteger(data, i, 2);
		}
		// Fields are set as if in UTC and then shifted against the offset. For 10:10:19+08:00 the
		// time is set to 10:10:19 UTC, then 8 hours are subtracted, giving 02:10:19 UTC; a '-'
		// sign adds the offset instead.
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.set(year, month - 1, day, hour, minute, second);
		cal.set(Calendar.MILLISECOND, ms);
		if(plus) {
			cal.add(Calendar.HOUR, -offsetHour);
			cal.add(Calendar.MINUTE, -offseMinute);
		}else {
			cal.add(Calendar.HOUR, offsetHour);
			cal.add(Calendar.MINUTE, offseMinute);
		}
		
		return cal.getTime();
	}

	/**
	 * 对以Z结尾的UTC时间进行解析，解析的规则比较灵活，错误的时候抛出PkiException
	 * 
	 * @param data - 时间数据
	 * @return Date对象
	 * @throws PkiException 错误信息
	 */
	private Date UTCTimeDecode(byte[] data) throws PkiException {
		// Compact form is yyyyMMddHHmmss, an optional '.' with digits, then a final 'Z'; it is
		// always read as UTC.
		int length = data.length;
		if(length < 15) { //最短的是20121112203012Z,长度要求15
			throw new PkiException("数据长度不对");
		}
		for(int i = 0; i < 14; i++) {
			if(data[i] > '9' || data[i] < '0') {
				throw new PkiException("数据格式不对");
			}
		}
		if(data[length - 1] != 'Z') {
			throw new PkiException("数据格式不对");
		}
		int year = GetInteger(data, 0, 4);
		int month = GetInteger(data, 4, 2);
		int day = GetInteger(data, 6, 2);
		int hour = GetInteger(data, 8, 2);
		int minute = GetInteger(data, 10, 2);
		int second = GetInteger(data, 12, 2);
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.set(year, month - 1, day, hour, minute, second);
		int ms = 0;
		if(length == 15) {
			ms = 0;
		}else {
			// Anything between the seconds and the 'Z' must start with '.'.
			if(data[14] != '.') {
				throw new PkiException("数据格式不对");
			}
			if(length == 16) {
				//小数点后至少要有一位数字
				throw new PkiException("数据格式不对");
			}
			// Every byte between '.' and 'Z' must be a digit. Only the first three count: .1234Z
			// gives 100+20+3 = 123 ms, and .5Z gives 500 ms.
			for(int i = 15; i < length - 1; i++) {
				if(data[i] < '0' || data[i] > '9') {
					throw new PkiException("数据格式不对");
				}
			}
			int l = 0;
			int mul = 100;
			for(int i = 15; i < length - 1; i++) {
				l += (data[i] - '0') * mul;
				mul /= 10;
				//只取前三位作为毫秒
				if(mul == 0) {
					break;
				}
			}
			ms = l;
		}
		cal.set(Calendar.MILLISECOND, ms);
		return cal.getTime();
	}
	
	/**
	 * Reads length ASCII digits starting at offset as a base-10 number, so bytes '0','8' give 8.
	 * It checks neither digits nor range itself.
	 */
	private int GetInteger(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++)
		{
			value *= 10;
			value += data[i + offset] - '0';
		}
		return value;
	}
	
	/**
	 * 获得原文哈希值
	 * 
	 * @return 哈希值
	 * @throws PkiException 错误信息
	 */
	public byte[] getDataHash() throws PkiException {
		// The hash is returned only when the bit string has zero unused bits; the same rule
		// applies to timeInfo and signature.
		ASN1Object obj = seal.getValue("toSign.dataHash");
		BitString bits = (BitString)obj;
		if(bits.getUnusedBits() != 0) {
			throw new PkiException("dataHash unusedBits is not zeor "+bits.getUnusedBits());
		}
		return bits.getValue();
	}
	
	/**
	 * 获得属性信息
	 * 
	 * @return IA5字符串
	 * @throws PkiException 错误信息
	 */
	public String getPropertyInfo() throws PkiException {
		ASN1Object obj = seal.getValue("toSign.propertyInfo");
		return ((IA5String)obj).getString();
	}
	
	/**
	 * 获得扩展数据
	 * 
	 * @return 扩展数据，或者null
	 * @throws PkiException 错误信息
	 */
	public ExtensionDatas getExtensions() throws PkiException {
		// Only GB/T 38540 can carry extensions. null is returned both when the optional field is
		// absent and for GM/T 0031.
		if(sealType == GBT_38540) {
			ASN1Object obj = seal.getValue("toSign.extDatas.value");
			if(obj == null) {
				return null;
			}else {
				return new ExtensionDatas((SequenceOf)obj);
			}
		}else {
			return null;
		}
	}
	
	/**
	 * 获得公钥证书
	 * 
	 * @return X509对象
	 * @throws PkiException 错误信息
	 */
	public X509Certificate getCert() throws PkiException {
		ASN1Object obj = null;
		// GB/T 38540 keeps the certificate beside toSign, while GM/T 0031 keeps it inside toSign;
		// both store its DER bytes in an OctetString.
		if(sealType == GBT_38540) {
			obj = seal.getValue("cert");
		}else {
			obj = seal.getValue("toSign.cert");
		}
		return new X509Certificate(((OctetString)obj).getValue());
	}
	
	/**
	 * 获得签名算法
	 * 
	 * @return 算法OID字符串
	 * @throws PkiException 错误信息
	 */
	public String getSignatureAlgorithm() throws PkiException {
		ASN1Object obj = null;
		// The algorithm location differs in the same way as the certificate's.
		if(sealType == GBT_38540) {
			obj = seal.getValue("signatureAlgID");
		}else {
			obj = seal.getValue("toSign.signatureAlgorithm");
		}
		return ((ObjectIdentifier)obj).getString();
	}
	
	/**
	 * 获得签名
	 * 
	 * @return 签名
	 * @throws PkiException 错误信息
	 */
	public byte[] getSignature() throws PkiException {
		// The signature is the last top-level field, so it keeps the same name in both layouts.
		ASN1Object obj = seal.getValue("signature");
		BitString bits = (BitString)obj;
		if(bits.getUnusedBits() != 0) {
			throw new PkiException("signature unusedBits is not zeor "+bits.getUnusedBits());
		}
		return bits.getValue();
	}
	
	/**
	 * 获得ASN1结构
	 * 
	 * @return ASN1结构
	 */
	public Sequence getASN1Object() {
		return (Sequence)seal.getValue();
	}
	
	/**
	 * 获得电子印章的ASN1结构类型
	 * 
	 * @return 电子印章的ASN1结构类型
	 */
	public SequenceType getASN1Type() {
		// Chosen by sealType, matching the type the structure was decoded or built with.
		if(sealType == GBT_38540) {
			return gbType;
		}else {
			return type;
		}
	}
	
	/**
	 * 验证数字签名
	 * 
	 * @param verifier - 验证接口
	 * @return 验证结果
	 * @throws PkiException 错误信息
	 */
	public boolean verifySignature(Verifible verifier) throws PkiException {
		// The signed bytes are the encoding of toSign as currently held. The algorithm OID is
		// wrapped with null parameters, and the public key comes from the embedded certificate.
		byte[] tbs = seal.getValue("toSign").encode();
		X509Certificate cert = getCert();
		byte[] signature = getSignature();
		AlgorithmIdentifier signAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(getSignatureAlgorithm());
		return verifier.verify(cert.getSubjectPublicKeyInfo().getPublicKey(), signAlgo, tbs, 0, tbs.length, signature);
	}
	
	/**
	 * 验证电子印章，验证印章对象的有效性及数字签名
	 * 
	 * @param verifyTime - 验证时间，为null表示以签名时间作为验证时间
	 * @param verifier - 验证接口
	 * @param hasher - 计算哈希接口
	 * @return 验证结果
	 * @throws PkiException 错误信息
	 */
	public boolean verify(Date verifyTime, Verifible verifier, Hashable hasher) throws PkiException {
		// A null verifyTime falls back to the signing time from getTime, which can throw for
		// unparseable GM/T 0031 time bytes.
		Date t = null;
		if(verifyTime == null) {
			t = getTime();
		}else {
			t = verifyTime;
		}
		Stamp stamp = getStamp();
		// Checks run in order: stamp validity at t, certificate validity at t, key usage, and
		// membership of the certificate in the stamp. Each of these throws on failure; only the
		// signature check's result is returned.
		if(!stamp.verify(t, verifier)) {
			throw new PkiException("stamp verify fail");
		}
		X509Certificate cert = getCert();
		if(!cert.isInValidity(t)) {
			throw new PkiException("cert is not in validity");
		}
		Stamp.checkKeyUsage(cert);
		if(!stamp.hasCert(cert, hasher)) {
			throw new PkiException("cert not in stamp");
		}
		return verifySignature(verifier);
	}
	
	/**
	 * 验证电子印章，验证印章对象的有效性及数字签名
	 * 
	 * @param verifier - 验证接口
	 * @param hasher - 计算哈希接口
	 * @return 验证结果
	 * @throws PkiException 错误信息
	 */
	public boolean verify(Verifible verifier, Hashable hasher) throws PkiException {
		return verify(null, verifier, hasher);
	}
	
	/**
	 * 验证电子印章，验证印章对象的有效性，验证数字签名以及对原文的HASH值
	 * 
	 * @param verifyTime - 验证时间，为null表示以签名时间作为验证时间
	 * @param tbs - 原文
	 * @param offset - 起始位置
	 * @param length - 长度
	 * @param hasher - 计算哈希接口
	 * @param verifier - 验证接口
	 * @return 验证结果
	 * @throws PkiException 错误信息
	 */
	public boolean verify(Date verifyTime, byte[] tbs, int offset, int length, 
			Hashable hasher, Verifible verifier) throws PkiException 
	{
		// The hash algorithm comes from the signature algorithm OID via getHashAlgoFromSignAlgo. A
		// digest different from the stored dataHash throws instead of returning false.
		AlgorithmIdentifier hashAlgo = getHashAlgorithm();
		byte[] hashValue = hasher.hash(hashAlgo, tbs, offset, length);
		if(!Arrays.equals(hashValue, getDataHash())) {
			throw new PkiException("hash value mismatch");
		}
		return verify(verifyTime, verifier, hasher);
	}
	
	/**
	 * 验证电子印章，验证印章对象的有效性，验证数字签名以及对原文的HASH值
	 * 
	 * @param tbs - 原文
	 * @param offset - 起始位置
	 * @param length - 长度
	 * @param hasher - 计算哈希接口
	 * @param verifier - 验证接口
	 * @return 验证结果
	 * @throws PkiException 错误信息
	 */
	public boolean verify(byte[] tbs, int offset, int length, 
			Hashable hasher, Verifible verifier) throws PkiException 
	{
		return verify(null, tbs, offset, length, hasher, verifier);
	}
	
	/**
	 * 验证电子印章，验证印章对象的有效性，验证数字签名以及对原文的HASH值
	 * 
	 * @param verifyTime - 验证时间，为null表示以签名时间作为验证时间
	 * @param tbs - 原文
	 * @param hasher - 计算哈希接口
	 * @param verifier - 验证接口
	 * @return 验证结果
	 * @throws PkiException 错误信息
	 */
	public boolean verify(Date verifyTime, byte[] tbs, Hashable hasher, Verifible verifier) throws PkiException {
		// The whole array is hashed, so a null tbs fails with a NullPointerException at
		// tbs.length.
		return verify(verifyTime, tbs, 0, tbs.length, hasher, verifier);
	}
	
	/**
	 * 验证电子印章，验证印章对象的有效性，验证数字签名以及对原文的HASH值
	 * 
	 * @param tbs - 原文
	 * @param hasher - 计算哈希接口
	 * @param verifier - 验证接口
	 * @return 验证结果
	 * @throws PkiException 错误信息
	 */
	public boolean verify(byte[] tbs, Hashable hasher, Verifible verifier) throws PkiException {
		return verify(null, tbs, 0, tbs.length, hasher, verifier);
	}
	
	public AlgorithmIdentifier getHashAlgorithm() throws PkiException {
		return getHashAlgoFromSignAlgo(getSignatureAlgorithm());
	}
	
	static AlgorithmIdentifier getHashAlgoFromSignAlgo(String oid) throws PkiException {
		// Each branch maps a group of signature-algorithm OIDs to one hash OID, and an OID in no
		// group throws. Only the second group uses the null-parameter form; every other group uses
		// CreateAlgorithmIdentifier.
		if(oid.equals("1.2.840.113549.1.1.11") || oid.equals("1.2.840.10045.4.3.2") || oid.equals("2.16.840.1.101.3.4.3.2")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
		}
		if(oid.equals("1.2.156.10197.1.501") || oid.equals("1.2.156.10197.1.504")) {
			//SM2签名对应的SM3哈希参数为null
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.401");
		}
		if(oid.equals("1.2.840.113549.1.1.5") || oid.equals("1.2.840.10045.4.1") || oid.equals("1.2.840.10040.4.3")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		}
		if(oid.equals("1.2.840.113549.1.1.14") || oid.equals("1.2.840.10045.4.3.1") || oid.equals("2.16.840.1.101.3.4.3.1")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.4");
		}
		if(oid.equals("1.2.840.113549.1.1.12") || oid.equals("1.2.840.10045.4.3.3")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.2");
		}
		if(oid.equals("1.2.840.113549.1.1.13") || oid.equals("1.2.840.10045.4.3.4")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.3");
		}
		if(oid.equals("1.2.840.113549.1.1.15")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.5");
		}
		if(oid.equals("1.2.840.113549.1.1.16")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.6");
		}
		if(oid.equals("2.16.840.1.101.3.4.3.13")|| oid.equals("2.16.840.1.101.3.4.3.9")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.7");
		}
		if(oid.equals("2.16.840.1.101.3.4.3.14")|| oid.equals("2.16.840.1.101.3.4.3.10")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.8");
		}
		if(oid.equals("2.16.840.1.101.3.4.3.15")|| oid.equals("2.16.840.1.101.3.4.3.11")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.9");
		}
		if(oid.equals("2.16.840.1.101.3.4.3.16")|| oid.equals("2.16.840.1.101.3.4.3.12")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.10");
		}
		throw new PkiException("unsupport sign algo:"+oid);
	}
	
	/**
	 * 设置HTTP接口，HTTP接口用于访问时间戳服务对印章签名添加时间戳，使用时需要先行设置
	 * 
	 * @param http - 接口
	 */
	public void setHttpImplement(IHttp http) {
		// The setters only store their argument. attachTimeStamp passes all four to
		// getTimeStampToken, and verifyTimeStamp uses the verifier and hasher.
		this.http = http;
	}
	
	/**
	 * 设置验证接口，验证接口用于对电子印章中时间戳的验证，使用时需要先行设置
	 * 
	 * @param verifier - 验证接口
	 */
	public void setVerifyImplement(Verifible verifier) {
		this.verifier = verifier;
	}
	
	/**
	 * 设置随机数接口，随机数接口用于生成时间戳请求过程中随机数的产生，使用时需要先行设置
	 * 
	 * @param randGenerator - 随机数接口
	 */
	public void setSecureRandomGenerator(SecureRandomGenerator randGenerator) {
		this.randGenerator = randGenerator;
	}
	
	/**
	 * 设置哈希实现，哈希接口用于验证过程中计算哈希值，使用时需要先行设置
	 * 
	 * @param hasher - 哈希接口
	 */
	public void setHashImplement(Hashable hasher) {
		this.hasher = hasher;
	}
	
	/**
	 * 为签名值获得时间戳
	 * 
	 * @param url - 时间戳服务地址
	 * @param hashAlgo - 哈希算法
	 * @return 组合时间戳以后的印章编码
	 * @throws PkiException 错误信息
	 */
	public byte[] attachTimeStamp(String url, AlgorithmIdentifier hashAlgo) throws PkiException {
		// Only the GB/T 38540 layout has a slot for a timestamp.
		if(sealType != GBT_38540) {
			throw new PkiException("not GM/T 0031 SESeal");
		}
		// The timestamp is requested over the seal's signature bytes, not over the original
		// document.
		TimeStampRespInfo info = getTimeStampToken(url, hashAlgo, getSignature(), http, hasher, verifier, randGenerator);
		byte[] token = info.getTokenObject().encode();
		
		// The structure is rebuilt from its first four elements, with the token appended as a
		// tagged BitString in fifth place. If a fifth element already existed, it is replaced.
		Sequence newSeq = new Sequence(gbType);
		Sequence seq = getASN1Object();
		newSeq.add(seq.get(0));
		newSeq.add(seq.get(1));
		newSeq.add(seq.get(2));
		newSeq.add(seq.get(3));
		newSeq.add(new TaggedValue(128, 0, false, new BitString(0, token)));
		
		seal = new ASN1Data("GBSES_Signature", newSeq);
		
		// Caches the results so the getters below can return them without decoding the token
		// again.
		timestampTime = info.getTime();
		tsaCert = info.getCert();
		timestampObj = new SignedData((Sequence)info.getTokenObject());
		
		return newSeq.encode();
	}
	
	/**
	 * 获得时间戳中的时间
	 * 
	 * @return 时间戳中的时间
	 * @throws PkiException 错误信息
	 */
	public Date getTimeStampTime() throws PkiException {
		// Returns null unless attachTimeStamp or verifyTimeStamp has succeeded on this instance.
		if(sealType != GBT_38540) {
			throw new PkiException("not GM/T 0031 SESeal");
		}
		return timestampTime;
	}
	
	/**
	 * 获得TSA证书
	 * 
	 * @return TSA证书
	 * @throws PkiException 错误信息
	 */
	public X509Certificate getTimeStampCert() throws PkiException {
		if(sealType != GBT_38540) {
			throw new PkiException("not GM/T 0031 SESeal");
		}
		return tsaCert;
	}
	
	/**
	 * 获得时间戳对象
	 * 
	 * @return 时间戳对象
	 * @throws PkiException 错误信息
	 */
	public SignedData getTimeStampObject() throws PkiException {
		if(sealType != GBT_38540) {
			throw new PkiException("not GM/T 0031 SESeal");
		}
		return timestampObj;
	}
	
	/**
	 * 是否有时间戳
	 * 
	 * @return 是否有时间戳
	 */
	public boolean hasTimeStamp() {
		if(sealType != GBT_38540) {
			return false;
		}
		Sequence seq = getASN1Object();
		// Whether a timestamp is present is judged only by the top-level element count being five.
		if(seq.size() == 5) {
			return true;
		}
		return false;
	}
	
	/**
	 * 验证时间戳
	 * 
	 * @param cert - TSA证书，可传输null
	 * @return 验证结果
	 * @throws PkiException 错误信息
	 */
	public boolean verifyTimeStamp(X509Certificate cert) throws PkiException {
		if(sealType != GBT_38540) {
			throw new PkiException("not GM/T 0031 SESeal");
		}
		Sequence seq = getASN1Object();
		if(seq.size() < 5) {
			throw new PkiException("no timestamp");
		}
		byte[] signature = getSignature();
		
		// The fifth element must be a TaggedValue wrapping a BitString; any other shape fails the
		// casts.
		BitString bitstr = (BitString)((TaggedValue)seq.get(4)).getInnerValue();
		if(bitstr.getUnusedBits() != 0) {
			throw new PkiException("timestamp bitstring unusedbits is not 0");
		}
		byte[] token = bitstr.getValue();
		
		SignedData signedData = new SignedData(token);
		
		// The stored verifier and hasher take priority, with JCE implementations as the fallback.
		Verifible verifier = null;
		if(this.verifier != null) {
			verifier = this.verifier;
		}else {
			verifier = new JCEVerifier();
		}
		Hashable hasher = null;
		if(this.hasher != null) {
			hasher = this.hasher;
		}else {
			hasher = new JCEHasher();
		}
		
		// The token's own signature is checked first, with cert possibly null. Then its message
		// imprint must equal the hash of this seal's signature, computed with the imprint's own
		// algorithm.
		if(!TimeStampResp.verifyTimeStamp(signedData, verifier, hasher, cert)) {
			return false;
		}
		seq = (Sequence)signedData.getEncapContentInfo().getContentObject(TSTInfo.getASN1Type());
		TSTInfo tstInfo = new TSTInfo(seq);
		MessageImprint messageImprint = tstInfo.getMessageImprint();
		AlgorithmIdentifier hashAlgo = messageImprint.getHashAlgorithm();
		byte[] hashValue1 = messageImprint.getHashedMessage();
		byte[] hashValue2 = hasher.hash(hashAlgo, signature, 0, signature.length);
		if(!Arrays.equals(hashValue1, hashValue2)) {
			return false;
		}
		
		// The cache is updated only after both checks pass.
		timestampTime = tstInfo.getTime();
		timestampObj = signedData;
		tsaCert = signedData.getSignCert(0);
		
		return true;
	}
	
	/**
	 * 验证时间戳
	 * 
	 * @return 验证结果
	 * @throws PkiException 错误信息
	 */
	public boolean verifyTimeStamp() throws PkiException {
		return verifyTimeStamp(null);
	}
	
	/**
	 * Builds an HttpGetTimeStamp, applies only the non-null collaborators, and sets the algorithm
	 * and data. It then reads the token and TSA certificate after getTimeStamp(url) has run.
	 */
	private TimeStampRespInfo getTimeStampToken(String url, AlgorithmIdentifier hashAlgo, byte[] data, IHttp http,
			Hashable hasher, Verifible verifier, SecureRandomGenerator randGenerator) throws PkiException 
	{
		HttpGetTimeStamp getTimeStampObj = new HttpGetTimeStamp();
		if(http != null) {
			getTimeStampObj.setHttpImplement(http);
		}
		if(hasher != null) {
			getTimeStampObj.setHashImplement(hasher);
		}
		if(verifier != null) {
			getTimeStampObj.setVerifyImplement(verifier);
		}
		if(randGenerator != null) {
			getTimeStampObj.setSecureRandomGenerator(randGenerator);
		}
		getTimeStampObj.setHashAlgorithm(hashAlgo);
		getTimeStampObj.setData(data);
		Date time = getTimeStampObj.getTimeStamp(url);
		ASN1Object tokenObj = getTimeStampObj.getTimeStampTokenASN1Object();
		X509Certificate cert = getTimeStampObj.getTimeStampCert();
		return new TimeStampRespInfo(time, tokenObj, cert);
	}
}
