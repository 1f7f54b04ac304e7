package net.belrerix.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import net.belrerix.pki.encoding.Hex;

/**
 * 工具类
 */
public final class Util
{
	private final static char[] hexTable = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

	private final static char[] HEXTable = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

	/**
	 * 成功
	 */
	public final static int SUCCESS = 1;

	/**
	 * VerifySignedData时遇到用户证书时，没有足够的证书
	 */
	public final static int VERIFY_SIGNEDDATA_PARTLY_FAIL = -32;

	/**
	 * OID
	 */
	public final static int OID_TYPE              = 1;

	/**
	 * UTF8String
	 */
	public final static int UTF8STRING_TYPE       = 2;

	/**
	 * PrintableString
	 */
	public final static int PRINTABLESTRING_TYPE  = 3;

	/**
	 * IA5String
	 */
	public final static int IA5STRING_TYPE        = 4;

	/**
	 * VisibleString
	 */
	public final static int VISIBLESTRING_TYPE    = 5;

	/**
	 * BMPString
	 */
	public final static int BMPSTRING_TYPE        = 6;

	/**
	 * debug级别
	 */
	public final static int LOG_LEVEL_DEBUG   = 1;

	/**
	 * info级别
	 */
	public final static int LOG_LEVEL_INFO    = 2;

	/**
	 * warn级别
	 */
	public final static int LOG_LEVEL_WARN    = 3;

	/**
	 * error级别
	 */
	public final static int LOG_LEVEL_ERROR   = 4;

	/**
	 * fatal级别
	 */
	public final static int LOG_LEVEL_FATAL   = 5;
	/**
	 * 以文件的方式输出日志
	 */
	private final static int LOG_MODE_FILE = 1;
	/**
	 * 以控制台的方式输出日志
	 */
	private final static int LOG_MODE_CONSOLE = 2;

	/**
	* 覆盖已有的同一证书
	*/
	public final static int STORE_FLAG_REPLACE = 0;

	/**
	* 添加到证书库
	*/
	public final static int STORE_FLAG_ADDTEMP = 1;

	/**
	* 重新从注册表添加
	*/
	public final static int STORE_FLAG_RESTORE = 2;

	/**
	 * 是否已经加载过JNI动态库，防止重复加载
	 */
	private static boolean isJNILoad = false;

	/**
	 * 是否已经打印开机信息
	 */
	private static boolean isPrintInfo = false;

	/**
	 * 加载JNI动态库
	 */
	public static void loadJNI()
	{
		// Repeated calls return at once, so the library is loaded at most once per successful run.
		// The flag is set only after loading succeeds, so a failed load is tried again on the next
		// call.
		if(isJNILoad) return;

		// A library named by the net.belrerix.pki.jnipath property takes precedence. The default
		// library name is used when that property is absent or when copying or loading the
		// configured file fails for any reason.
		if(!loadJNIFromConfig())
			System.loadLibrary("BelrerixJCrypto");

		isJNILoad = true;
		return;
	}

	/**
	 * 开机打印运行环境信息
	 */
	private static void printInfo()
	{
		if(isPrintInfo) return;
		// The properties are printed only when net.belrerix.pki.printstartinfo is "ON", ignoring
		// case. The flag is set in every case, so the check runs only once.
		try{
			String isPrint = System.getProperty("net.belrerix.pki.printstartinfo");
			if(isPrint == null){
				isPrintInfo = true;
				return;
			}

			if(!isPrint.equalsIgnoreCase("ON")){
				isPrintInfo = true;
				return;
			}

			System.out.println("Version:"+"5.7.0.1");
			System.out.println("java.library.path:"+System.getProperty("java.library.path"));
			System.out.println("net.belrerix.pki.log.enabled:"+System.getProperty("net.belrerix.pki.log.enabled"));
			System.out.println("net.belrerix.pki.jnipath:"+System.getProperty("net.belrerix.pki.jnipath"));
			System.out.println("net.belrerix.pki.tmpdir:"+System.getProperty("net.belrerix.pki.tmpdir"));
			System.out.println("java.io.tmpdir:"+System.getProperty("java.io.tmpdir"));
			System.out.println("java.vm.vendor:"+System.getProperty("java.vm.vendor"));
		}
		catch(Throwable e){}
		isPrintInfo = true;
		return;
	}

	/**
	 * 开机如果加载JNI动态库成功后，打印版本号
	 */
	private static void printBelrerixCryptoVersion()
	{
		try{
			String isPrint = System.getProperty("net.belrerix.pki.printstartinfo");
			if(isPrint == null) return;
			if(!isPrint.equalsIgnoreCase("ON")) return;
			System.out.println("BelrerixCrypto Version:"+Util.getVersion());
		}
		catch(Throwable e){}
		return;
	}

	/** Function:   EncodeRSAPrivKey
  	 *  Description: 对网证通RSA私钥进行编码，输出符合PKCS8标准的明文PrivateKeyInfo
	 *  Param[in]:	n: RSA公钥中的n  [Big-Endian]
	 *  Param[in]:	e: RSA公钥中的e  [Big-Endian]
	 *  Param[in]:	d: RSA私钥中的d  [Big-Endian]
	 *  Param[in]:	p: CRT RSA私钥中的p  [Big-Endian]
	 *  Param[in]:	q: CRT RSA私钥中的q  [Big-Endian]
	 *  Param[in]:	dp: CRT RSA私钥中的dp  [Big-Endian]
	 *  Param[in]:	dq: CRT RSA私钥中的dq  [Big-Endian]
	 *  Param[in]:	IQMP: CRT RSA私钥中的IQMP  [Big-Endian]
	 *  Return: 			成功返回编码，失败返回 null
	 */
	private native static byte[] encodeRSAPrivKey(byte[] n, byte[] e, byte[] d, byte[] p, byte[] q, byte[] dp, byte[] dq, byte[] IQMP);

	/** Function:   decodeDERStringEncode
  	 *  Description: 对DER编码的字符串信息进行反编码，得到原始字符串信息
	 *  Param[in]:	type: 类型
	 *  Param[in]:	data: DER编码
	 *  Return: 			成功返回字符串内容，失败返回 null
	 */
	private native static byte[] decodeDERStringEncode(int type, byte[] data);

	/** Function:   SM2CipherToDER
  	 *  Description: 将SM2密文转换为标准格式(DER)
	 *  Param[in]:	curve: 椭圆曲线标识
	 *  Param[in]:	format: 密文格式
	 *  Param[in]:	data: 密文数据
	 *  Return: 			成功返回DER编码的密文，失败返回 null
	 */
	private native static byte[] SM2CipherToDER(int curve,int format, byte[] data);

	/** Function:   SM2CipherFromDER
  	 *  Description: 将标准格式的SM2密文(DER)转换为普通模式的密文
	 *  Param[in]:	curve: 椭圆曲线标识
	 *  Param[in]:	data: 标准格式(DER)的SM2密文
	 *  Return: 			成功返回密文，失败返回 null
	 */
	private native static byte[] SM2CipherFromDER(int curve, byte[] data);

	/** Function:   setRootCert
  	 *  Description: 设置CA信任根证书
	 *  Param[in]:	flag: 处理模式标识，0-覆盖加入，1-排除已有另存为到证书库，2-从注册表恢复
	 *  Param[in]:	hStore: CA信任根证书库的句柄，若为0则清除已设置的所有CA信任根证书
	 *  Return: 			无
	 */
	private native static void setRootCert(int flag,long hStore);

	/** Function:   setCACert
  	 *  Description: 设置上级CA证书
	 *  Param[in]:	flag: 处理模式标识，0-覆盖加入，1-重新导入
	 *  Param[in]:	hStore: 上级CA证书库的句柄，若为0则清除已设置的所有上级CA证书
	 *  Return: 			无
	 */
	private native static void setCACert(int flag,long hStore);

	/** Function:   newBuffer
  	 *  Description: 申请缓冲区
	 *  Param[in]:	无
	 *  Return: 			成功返回BUF编号，失败返回 0
	 */
	native static long newBuffer();

	/** Function:   writeDataToBuffer
  	 *  Description: 向缓冲区写入数据
	 *  Param[in]:	bufHandle: 缓冲区的句柄
	 *  Param[in]:	data: 数据
	 *  Param[in]:	offset: 偏移
	 *  Param[in]:	len: 长度
	 *  Return: 			无
	 */
	native static void writeDataToBuffer(long bufHandle, byte[] data, int offset, int len) throws PkiException;

	/** Function:   freeBuffer
  	 *  Description: 释放缓冲区
	 *  Param[in]:	bufHandle: 缓冲区的句柄
	 *  Return: 			无
	 */
	public native static void freeBuffer(long bufHandle);

	/** Function:   readDataFromBuffer
  	 *  Description: 从缓冲区中读取字节到数组
	 *  Param[in]:	bufHandle: 缓冲区的句柄
	 *  Param[in]:	data: 数组
	 *  Param[in]:	offset: 偏移
	 *  Param[in]:	len: 长度
	 *  Return: 			读取的字节数
	 */
	native static int readDataFromBuffer(long bufHandle, byte[] data, int offset, int len) throws IOException;

	/** Function:   getAvailableLengthFromBuffer
  	 *  Description: 查看缓冲区可读长度
	 *  Param[in]:	bufHandle: 缓冲区句柄
	 *  Return: 			读取的可读长度
	 */
	native static int getAvailableLengthFromBuffer(long bufHandle) throws IOException;

	/** Function:   createBuffer
  	 *  Description: 申请一个包含部分数据的缓冲区
	 *  Param[in]:	bufHandle: 缓冲区句柄
	 *  Param[in]:	off: 偏移
	 *  Return: 			新的缓冲区句柄
	 */
	native static long createBuffer(long bufHandle,int off);

	/** Function:   skipLengthFromBuffer
  	 *  Description: 跳过len字节
	 *  Param[in]:	bufHandle: 缓冲区句柄
	 *  Param[in]:	len: 字节数
	 *  Return: 			成功返回跳过的字节数,失败返回0
	 */
	native static int skipLengthFromBuffer(long bufHandle,int len) throws IOException;

	/** Function:   dupBuffer
  	 *  Description: dupBuffer
	 *  Param[in]:	dupBufHandle: 缓冲区句柄
	 *  Return: 			新的缓冲区句柄
	 */
	native static long dupBuffer(long dupBufHandle);

	/** Function:   json2Der
  	 *  Description: json2der
	 *  Param[in]:	plainbuf: UTF-8编码的json
	 *  Return: 			der
	 */
	private native static byte[] json2Der(byte[] plainbuf);

	/** Function:   der2JsonByteArray
  	 *  Description: der2json
	 *  Param[in]:	der: der
	 *  Param[in]:	offset: offset
	 *  Param[in]:	length: length
	 *  Return: 			json octerBuffer
	 */
	private native static byte[] der2JsonByteArray(byte[] der, int offset, int length);

	/** Function:   addDeviceProvider
  	 *  Description: addDeviceProvider
	 *  Param[in]:	type: type
	 *  Param[in]:	dirName: dirName
	 *  Param[in]:	dllContent: dllContent
	 *  Param[in]:	offset: offset
	 *  Param[in]:	length: length
	 *  Param[in]:	signature: signature
	 *  Param[in]:	parmOctetStr: parmOctetStr
	 *  Return: 			void
	 */
	private native static void addDeviceProvider(int type,byte[] dirName,byte[] dllContent,int offset,int length,byte[] signature,byte[] parmOctetStr);

	/** Function:   addDeviceProvider
  	 *  Description: addDeviceProvider
	 *  Param[in]:	type: type
	 *  Param[in]:	dllPath: dllPath
	 *  Param[in]:	signature: signature
	 *  Param[in]:	parmOctetStr: parmOctetStr
	 *  Return: 			void
	 */
	private native static void addDeviceProvider(int type, byte[] dllPath, byte[] signature, byte[] parmOctetStr);

	/** Function:   setenv
  	 *  Description: setenv
	 *  Param[in]:	name: name
	 *  Param[in]:	value: value
	 *  Return: 			void
	 */
	private native static void setenv(byte[] name, byte[] value) throws PkiException;

	/** Function:   setAllowCertType
  	 *  Description: setAllowCertType
	 *  Param[in]:	allowCertType: allowCertType
	 *  Return: 			void
	 */
	private native static void setAllowCertType(byte[] allowCertType);

	/** Function:   pkcs12KDF
  	 *  Description: pkcs12KDF
	 *  Param[in]:	id: id
	 *  Param[in]:	hashAlgo: hashAlgo
	 *  Param[in]:	password: password
	 *  Param[in]:	salt: salt
	 *  Param[in]:	iterCount: iterCount
	 *  Param[in]:	length: length
	 *  Param[in]:	flag: flag
	 *  Return: 			byte array
	 */
	private native static byte[] pkcs12KDF(int id,int hashAlgo,byte[] password,byte[] salt,int iterCount,int length,int flag);

	/** Function:   encodeSetOf
  	 *  Description: encodeSetOf
	 *  Param[in]:	data: data
	 *  Return: 			byte array	
	 */
	public native static byte[] encodeSetOf(byte[] data) throws PkiException;

	/** Function:   getVersion
  	 *  Description: getVersion
	 *  Return: 			String
	 */
	private native static String getVersion();

	/** Function:   setLogConfigParam
  	 *  Description: setLogConfigParam
	 *  Param[in]:	level: level
	 *  Param[in]:	mode: mode
	 *  Param[in]:	value: value
	 *  Return: 			void
	 */
	private static native void setLogConfigParam(int level, int mode, byte[] value);

	/** Function:   setLogConfigFile
  	 *  Description: setLogConfigFile
	 *  Param[in]:	fileName: fileName
	 *  Return: 			void
	 */
	private static native void setLogConfigFile(byte[] fileName);

	/** Function:   HexEncode
  	 *  Description: HexEncode
	 *  Param[in]:	cap: cap
	 *  Param[in]:	data: data
	 *  Param[in]:	off: off
	 *  Param[in]:	len: len
	 *  Return: 			String
	 */
	public static String HexEncode(boolean cap,byte[] data,int off,int len)
	{
		// Each byte becomes two characters, high nibble first, so the output is always 2*len
		// characters long. For example, byte 0x3C gives "3c", or "3C" when cap is true. off and
		// len are not checked here, so a range outside data fails with an array index exception.
		char[] strChars = new char[2*len];
		int index = 0;
		for(int i = 0; i < len; ++i){
			// The mask drops the sign-extended bits, so negative bytes map to 0..15. For example,
			// (byte)0xF0 gives high 15 and low 0.
			int high = (data[i+off]>>4)&0x0f;
			int low = data[i+off]&0x0f;
			if(cap){
				strChars[index] = HEXTable[high];
				strChars[index+1] = HEXTable[low];
			}
			else{
				strChars[index] = hexTable[high];
				strChars[index+1] = hexTable[low];
			}
			index += 2;
		}
		return new String(strChars);
	}

	/** Function:   HexEncode
  	 *  Description: HexEncode
	 *  Param[in]:	cap: cap
	 *  Param[in]:	data: data
	 *  Return: 			String
	 */
	public static String HexEncode(boolean cap,byte[] data)
	{
		return HexEncode(cap,data,0,data.length);
	}

	/** Function:   HexDecode
  	 *  Description: HexDecode
	 *  Param[in]:	hex: hex
	 *  Return: 			byte array
	 */
	public static byte[] HexDecode(String hex) throws PkiException
	{
		// An odd length is rejected before decoding. An empty string yields an empty array.
		if(hex.length()%2 != 0){
			throw new PkiException("HexString长度错误");
		}
		byte[] data = new byte[hex.length()/2];
		char[] chars = hex.toCharArray();
		int index = 0;
		for(int i = 0; i < data.length; ++i){
			int high = HexDecodeByte(chars[index]);
			int low = HexDecodeByte(chars[index+1]);
			data[i] = (byte)((high<<4)|low);
			index += 2;
		}
		return data;
	}

	/** Function:   HexDecodeByte
  	 *  Description: HexDecodeByte
	 *  Param[in]:	hex: hex
	 *  Return: 			int
	 */
	private static int HexDecodeByte(char hex) throws PkiException
	{
		// Both upper and lower case letters are accepted. Any other character, including
		// whitespace or a "0x" prefix, throws an exception.
		switch(hex){
			case '0':
				return 0;
			case '1':
				return 1;
			case '2':
				return 2;
			case '3':
				return 3;
			case '4':
				return 4;
			case '5':
				return 5;
			case '6':
				return 6;
			case '7':
				return 7;
			case '8':
				return 8;
			case '9':
				return 9;
			case 'a':
			case 'A':
				return 10;
			case 'b':
			case 'B':
				return 11;
			case 'c':
			case 'C':
				return 12;
			case 'd':
			case 'D':
				return 13;
			case 'e':
			case 'E':
				return 14;
			case 'f':
			case 'F':
				return 15;
			default:
				throw new PkiException("非法的Hex字符");
		}
	}

	/** Function:   UTCTimeDecode
  	 *  Description: 解析UTC时间编码
	 *  Param[in]:	data: data
	 *  Return: 			Date
	 */
	public static java.util.Date UTCTimeDecode(byte[] data) throws PkiException
	{
		// Expects ASCII digits YYYYMMDDHHMMSS, then an optional fraction, then 'Z'. At least 15
		// bytes are required, and the first 14 must all be digits.
		int index = 0;
		int len = data.length;
		if(len < 15){
			throw new PkiException("数据长度不对");
		}
		for(index = 0; index < 14; ++index){
			if(data[index] > '9' || data[index] < '0'){
				throw new PkiException("数据格式不对");
			}
		}
		if(data[len-1] != 'Z'){
			throw new PkiException("数据格式不对");
		}
		// The field values are not range checked here. Calendar is lenient by default, so for
		// example month 13 rolls over into the next year.
		int year = GetInteger(data,0,4);
		int mon = GetInteger(data,4,2);
		int day = GetInteger(data,6,2);
		int hour = GetInteger(data,8,2);
		int min = GetInteger(data,10,2);
		int sec = GetInteger(data,12,2);
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		c.set(year,mon-1,day,hour,min,sec);
		int l = 0;
		// A fraction must be a '.' followed by at least one digit before the final 'Z', so a
		// 16-byte input such as digits + ".Z" is rejected.
		if(len != 15){
			if(data[14] != '.'){
				throw new PkiException("数据格式不对");
			}
			if(len == 16){
				throw new PkiException("数据格式不对");
			}
			for(int i = 15; i < len-1; ++i){
				if(data[i] < '0' || data[i] > '9'){
					throw new PkiException("数据格式不对");
				}
			}
			// Only the first three fraction digits count toward milliseconds. ".5" gives 500 ms,
			// ".25" gives 250 ms, and ".123456" gives 123 ms because the remaining digits are
			// ignored.
			int mul = 100;
			for(int i = 15; i < len-1; ++i){
				l += (data[i]-'0')*mul;
				mul /= 10;
				if(mul == 0) break;
			}
		}
		// When there is no fraction, the milliseconds are explicitly set to 0, because getInstance
		// starts from the current time and would otherwise keep its milliseconds.
		c.set(java.util.Calendar.MILLISECOND,l);
		return c.getTime();
	}

	/** Function:   EncodeUTCTime
  	 *  Description: 将时间编码为UTC时间格式
	 *  Param[in]:	time: time
	 *  Return: 			byte array	
	 */
	static byte[] EncodeUTCTime(java.util.Date time) throws PkiException
	{
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		c.setTime(time);
		int year = c.get(java.util.Calendar.YEAR);
		// The year must fit the four digits written by getTimeFormat. Year 0 is accepted and
		// written as "0000".
		if(year < 0) throw new PkiException("year too small");
		if(year > 9999) throw new PkiException("year too big");
		int month = c.get(java.util.Calendar.MONTH)+1;
		int day = c.get(java.util.Calendar.DAY_OF_MONTH);
		int hour = c.get(java.util.Calendar.HOUR_OF_DAY);
		int minute = c.get(java.util.Calendar.MINUTE);
		int second = c.get(java.util.Calendar.SECOND);
		int millisecond = c.get(java.util.Calendar.MILLISECOND);
		String time_string = getTimeFormat(year,month,day,hour,minute,second,millisecond);
		byte[] data = new byte[time_string.length()];
		char[] chs = time_string.toCharArray();
		// The formatted string holds only digits, '.' and 'Z', so a plain char-to-byte cast yields
		// ASCII.
		for(int i = 0; i < data.length; ++i){
			data[i] = (byte)chs[i];
		}
		return data;
	}

	/** Function:   getTimeFormat
  	 *  Description: getTimeFormat
	 *  Param[in]:	year: year
	 *  Param[in]:	month: month
	 *  Param[in]:	day: day
	 *  Param[in]:	hour: hour
	 *  Param[in]:	min: min
	 *  Param[in]:	sec: sec
	 *  Param[in]:	millisecond: millisecond
	 *  Return: 			String
	 */
	private static String getTimeFormat(int year,int month,int day,int hour,int min,int sec,int millisecond)
	{
		char[] chs = new char[64];
		int pos = 0;
		writeInt(chs,pos,year,4);
		pos += 4;
		writeInt(chs,pos,month,2);
		pos += 2;
		writeInt(chs,pos,day,2);
		pos += 2;
		writeInt(chs,pos,hour,2);
		pos += 2;
		writeInt(chs,pos,min,2);
		pos += 2;
		writeInt(chs,pos,sec,2);
		pos += 2;
		// This produces the form that UTCTimeDecode accepts. Zero milliseconds give no fraction at
		// all, and trailing zero digits are dropped. For example, 120 ms gives ".12Z", 5 ms gives
		// ".005Z", and 500 ms gives ".5Z".
		if(millisecond == 0){
			chs[pos++] = 'Z';
			return new String(chs,0,pos);
		}
		chs[pos++] = '.';
		int div = 100;
		// The loop ends because the millisecond value reaches 0 by the time div is 1. This holds
		// as long as millisecond is in 0..999, as Calendar provides.
		while(true){
			int digit = millisecond/div;
			chs[pos++] = (char)('0'+digit);
			millisecond %= div;
			if(millisecond == 0){
				chs[pos++] = 'Z';
				return new String(chs,0,pos);
			}
			div /= 10;
		}
	}

	/** Function:   writeInt
  	 *  Description: writeInt
	 *  Param[in]:	chs: chs
	 *  Param[in]:	pos: pos
	 *  Param[in]:	i: i
	 *  Param[in]:	len: len
	 *  Return: 			void
	 */
	private static void writeInt(char[] chs,int pos,int i,int len)
	{
		// Left-pads with '0' to len characters, so 7 with len 2 gives "07". If the number has more
		// digits than len, only its first len digits are written.
		char[] cs = (new Integer(i)).toString().toCharArray();
		for(int j = 0; j < len; ++j){
			chs[pos+j] = '0';
		}
		int len1 = len;
		int pos1 = pos;
		if(cs.length < len){
			pos1 = pos+len-cs.length;
			len1 = cs.length;
		}
		for(int j = 0; j < len1; ++j){
			chs[pos1+j] = cs[j];
		}
		return;
	}

	/** Function:   GetInteger
  	 *  Description: GetInteger
	 *  Param[in]:	data: data
	 *  Param[in]:	offset: offset
	 *  Param[in]:	len: len
	 *  Return: 			int
	 */
	private static int GetInteger(byte[] data,int offset,int len)
	{
		// Assumes the caller has already checked that the bytes are digits. Four digits reach at
		// most 9999, so there is no overflow.
		int ret = 0;
		for(int i = 0; i < len; ++i){
			ret *= 10;
			ret += data[i+offset]-'0';
		}
		return ret;
	}

	/** Function:   getKeyPairFromKeyStore
  	 *  Description: 从JAVA的KeyStore对象中按别名获取KeyPair对象
	 *  Param[in]:	keystore: keystore
	 *  Param[in]:	alias: alias
	 *  Param[in]:	password: password
	 *  Return: 			KeyPair	
	 */
	public static KeyPair getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password)
	{
		Logger nlogger = LoggerFactory.getLogger(Util.class);
		nlogger.debug("Enter getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),alias={}",alias);

		if(keystore == null){
			nlogger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),keystore=null");
			return null;
		}
		try{
			// A null password causes an exception here, which the catch below turns into a null
			// return. Only RSA CRT private keys are supported, and any other key type returns
			// null.
			java.security.Key key = keystore.getKey(alias,password.toCharArray());
			if(key == null){
				nlogger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),keystore.getKey=null");
				return null;
			}
			if(!(key instanceof java.security.interfaces.RSAPrivateCrtKey)){
				nlogger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),unsupport key");
				return null;
			}
			java.security.interfaces.RSAPrivateCrtKey rsaprivkey = (java.security.interfaces.RSAPrivateCrtKey)key;
            BigInteger n = rsaprivkey.getModulus();
            BigInteger e = rsaprivkey.getPublicExponent();
            BigInteger d = rsaprivkey.getPrivateExponent();
            BigInteger p = rsaprivkey.getPrimeP();
            BigInteger q = rsaprivkey.getPrimeQ();
            BigInteger dp = rsaprivkey.getPrimeExponentP();
            BigInteger dq = rsaprivkey.getPrimeExponentQ();
            BigInteger IQMP = rsaprivkey.getCrtCoefficient();
            // toByteArray gives big-endian two's complement, possibly with a leading zero byte,
            // which matches the Big-Endian inputs that encodeRSAPrivKey documents.
            byte[] encode = encodeRSAPrivKey(n.toByteArray(),e.toByteArray(),d.toByteArray(),p.toByteArray(),q.toByteArray(),
            		dp.toByteArray(),dq.toByteArray(),IQMP.toByteArray());
            if(encode == null){
				nlogger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),encodeRSAPrivKey Fail");
            	return null;
            }
            Device device = null;
            String label = null;
            Hash hash = null;
            try{
            	device = Device.getPseudoDevice();
            	// 以私钥编码的哈希值作为密钥对标签
            	hash = device.newHash(16384);
            	hash.update(encode);
            	// The label is the upper-case hex of the hash of the encoded key. As a result, the
            	// same key always gets the same label and is imported only once, and later calls
            	// find the existing key pair.
            	label = Util.HexEncode(true,hash.doFinal());
            	KeyPair keypair = device.findKeyPair(1,label);
            	if(keypair == null){
            		keypair = device.importKeyPair(1,label,encode);
            	}
				nlogger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password)");
            	return keypair;
            }
            finally{
            	// The hash and device are freed on every path, including when findKeyPair or
            	// importKeyPair throws. Because the catch below absorbs the exception, callers see
            	// only null.
            	if(hash != null) hash.free();
            	if(device != null) device.free();
            }
		}
		catch(Exception e){
			nlogger.warn("getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password) catch exception",e);
		}
		nlogger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),return null");
		return null;
	}

	/** Function:   getKeyPairFromKeyStore
  	 *  Description: 从JAVA的KeyStore对象中按证书获取KeyPair对象
	 *  Param[in]:	keystore: keystore
	 *  Param[in]:	cert: cert
	 *  Param[in]:	password: password
	 *  Return: 			KeyPair
	 */
	public static KeyPair getKeyPairFromKeyStore(java.security.KeyStore keystore,X509Certificate cert,String password)
	{
		Logger nlogger = LoggerFactory.getLogger(Util.class);
		nlogger.debug("Enter getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password)");
		if(cert == null){
			nlogger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password),cert=null");
			return null;
		}
		try{
			if(nlogger.isDebugEnabled()) nlogger.debug(Util.HexEncode(true,cert.getEncoded()));
			// A null keystore or an unknown certificate causes a null return, either through the
			// alias check or through the catch. Exceptions are never passed on to the caller.
			String alias = keystore.getCertificateAlias(cert);
			if(alias == null){
				nlogger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password),keystore.getCertificateAlias=null");
				return null;
			}
			KeyPair keypair = getKeyPairFromKeyStore(keystore,alias,password);
			nlogger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password)");
			return keypair;
		}
		catch(Exception e){
			nlogger.warn("getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password) catch exception",e);
			nlogger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password)");
			return null;
		}
	}

	/** Function:   getKeyPairFromKeyStore
  	 *  Description: 从JAVA的KeyStore对象中获取KeyPair对象  
	 *  Param[in]:	keystore: keystore
	 *  Param[in]:	cert: cert
	 *  Param[in]:	password: password
	 *  Return: 			KeyPair	
	 */
	public static KeyPair getKeyPairFromKeyStore(java.security.KeyStore keystore,Certificate cert,String password)
	{
		if(cert == null) return null;
		return getKeyPairFromKeyStore(keystore,cert.toX509Certificate(),password);
	}

	private static final int EXTENSION_TYPE_OCTETSTRING = 1;
	private static final int EXTENSION_TYPE_OID = 2;
	private static final int EXTENSION_TYPE_UTF8STRING = 3;
	private static final int EXTENSION_TYPE_NUMERICSTRING = 4;
	private static final int EXTENSION_TYPE_PRINTABLESTRING = 5;
	private static final int EXTENSION_TYPE_TELETEXSTRING = 6;
	private static final int EXTENSION_TYPE_VIDEOTEXSTRING = 7;
	private static final int EXTENSION_TYPE_IA5STRING = 8;
	private static final int EXTENSION_TYPE_GRAPHICSTRING = 9;
	private static final int EXTENSION_TYPE_VISIBLESTRING = 10;
	private static final int EXTENSION_TYPE_GENERALSTRING = 11;
	private static final int EXTENSION_TYPE_UNIVERSALSTRING = 12;
	private static final int EXTENSION_TYPE_BMPSTRING = 13;

	/** Function:   getExtType
  	 *  Description: 将字符串类型转换为内部编码类型
	 *  Param[in]:	type: type
	 *  Return: 			int，不支持的类型返回-1
	 */
	private static int getExtType(int type)
	{
		// Maps the public *_TYPE constants to the EXTENSION_TYPE_* codes passed to the native
		// decoder. Any value not listed returns -1, and the caller rejects it.
		if(type == OID_TYPE) return EXTENSION_TYPE_OID;
		if(type == UTF8STRING_TYPE) return EXTENSION_TYPE_UTF8STRING;
		if(type == PRINTABLESTRING_TYPE) return EXTENSION_TYPE_PRINTABLESTRING;
		if(type == IA5STRING_TYPE) return EXTENSION_TYPE_IA5STRING;
		if(type == VISIBLESTRING_TYPE) return EXTENSION_TYPE_VISIBLESTRING;
		if(type == BMPSTRING_TYPE) return EXTENSION_TYPE_BMPSTRING;
		return -1;
	}

	/** Function:   decodeDERString
  	 *  Description: decodeDERString
	 *  Param[in]:	type: type
	 *  Param[in]:	data: data
	 *  Return: 			String
	 */
	public static String decodeDERString(int type,byte[] data) throws PkiException
	{
		Logger nlogger = LoggerFactory.getLogger(Util.class);
		if(nlogger.isDebugEnabled())
			nlogger.debug("Enter decodeDERString(int type,byte[] data),type={},data={}",new Integer(type),Util.HexEncode(true,data));

		int extType = getExtType(type);
		if(extType < 0){
			nlogger.debug("Leave decodeDERString(int type,byte[] data),bad type");
			throw new PkiException("Bad Type");
		}
		byte[] strData = decodeDERStringEncode(extType,data);
		if(strData == null){
			nlogger.debug("Leave decodeDERString(int type,byte[] data),decode fail");
			throw new PkiException("Bad String Value");
		}
		// For these types, each byte must be 7-bit ASCII. A byte of 0x80 or above is sign-extended
		// by the cast to char and becomes larger than 0x7f, so it is rejected.
		if(type == IA5STRING_TYPE || type == PRINTABLESTRING_TYPE ||
				type == VISIBLESTRING_TYPE || type == OID_TYPE){
			char[] chs = new char[strData.length];
			for(int i = 0; i < strData.length; ++i){
				chs[i] = (char)strData[i];
				if(chs[i] > 0x7f){
					nlogger.debug("Leave decodeDERString(int type,byte[] data),bad data,not ascii");
					throw new PkiException("Bad String Value");
				}
			}
			String s = new String(chs);
			nlogger.debug("Leave decodeDERString(int type,byte[] data),return {}",s);
			return s;
		}
		if(type == UTF8STRING_TYPE){
			try{
				String s = new String(strData,"UTF-8");
				nlogger.debug("Leave decodeDERString(int type,byte[] data),return {}",s);
				return s;
			}
			catch(Exception e){
				nlogger.error("decodeDERString(int type,byte[] data) throw exception",e);
				nlogger.debug("Leave decodeDERString(int type,byte[] data),input length error");
				throw new PkiException("Bad String Value");
			}
		}

		// The remaining case is BMPSTRING_TYPE, which is decoded as big-endian UTF-16 code units,
		// so an odd byte count is rejected.
		if(strData.length%2 != 0){
			nlogger.debug("Leave decodeDERString(int type,byte[] data),input length error");
			throw new PkiException("Bad String Value");
		}
		char[] chs = new char[strData.length/2];
		int i = 0;
		int j = 0;
		for(; i < strData.length; ++j){
			// The sign bits left by the byte widening are removed by the 0xffff mask. For example,
			// bytes 0x4E and 0x2D give the char U+4E2D, and bytes 0xFF and 0xFE give U+FFFE.
			int k = (int)strData[i];
			k <<= 8;
			k += (int)(strData[i+1]&0xff);
			chs[j] = (char)(k&0xffff);
			i += 2;
		}
		String s = new String(chs);
		nlogger.debug("Leave decodeDERString(int type,byte[] data),return {}",s);
		return s;
	}

	/** Function:   decodeOctetString
  	 *  Description: decodeOctetString
	 *  Param[in]:	data: data
	 *  Return: 			byte array
	 */
	public static byte[] decodeOctetString(byte[] data) throws PkiException
	{
		Logger nlogger = LoggerFactory.getLogger(Util.class);
		if(nlogger.isDebugEnabled())
			nlogger.debug("Enter decodeOctetString(byte[] data),data={}",Util.HexEncode(true,data));

		// The OCTET STRING code is used only here. Its contents are returned as raw bytes with no
		// character conversion.
		byte[] octs = decodeDERStringEncode(EXTENSION_TYPE_OCTETSTRING,data);
		if(nlogger.isDebugEnabled())
			nlogger.debug("Leave decodeOctetString(byte[] data),return {}",Util.HexEncode(true,octs));

		return octs;
	}

	/** Function:   openLog
  	 *  Description: openLog
	 *  Param[in]:	logLevel: logLevel
	 *  Param[in]:	fileName: fileName
	 *  Return: 			void
	 */
	public static void openLog(int logLevel,String fileName) throws PkiException
	{
		Logger nlogger = LoggerFactory.getLogger(Util.class);
		nlogger.debug("Enter openLog(int type,String fileName),type={},fileName={}",new Integer(logLevel),fileName);
		byte[] oct = null;
		try{
			oct = fileName.getBytes("UTF-8");
		}
		catch(Exception e){
			nlogger.error("openLog(int type,String fileName) throw exception",e);
			nlogger.debug("Leave openLog(int type,String fileName)");
			throw new PkiException("Bad fileName");
		}
		setLogConfigParam(logLevel,LOG_MODE_FILE,oct);
		nlogger.debug("Leave openLog(int type,String fileName)");
		return;
	}

	/** Function:   openLogInConsole
  	 *  Description: openLogInConsole
	 *  Param[in]:	logLevel: logLevel
	 *  Return: 			void
	 */
	public static void openLogInConsole(int logLevel) throws PkiException
	{
		Logger nlogger = LoggerFactory.getLogger(Util.class);
		nlogger.debug("Enter openLogInConsole(int type),type={}",new Integer(logLevel));
		// Console mode has no file name, so a single zero byte is passed as the value.
		byte[] oct = new byte[1];
		oct[0] = 0;
		setLogConfigParam(logLevel,LOG_MODE_CONSOLE,oct);
		nlogger.debug("Leave openLogInConsole(int type)");
		return;
	}

	/** Function:   openLog
  	 *  Description: openLog
	 *  Param[in]:	configFileName: configFileName
	 *  Return: 			void
	 */
	public static void openLog(String configFileName) throws PkiException
	{
		Logger nlogger = LoggerFactory.getLogger(Util.class);
		nlogger.debug("Enter openLog(String configFileName),configFileName={}",configFileName);
		byte[] oct = null;
		try{
			oct = configFileName.getBytes("UTF-8");
		}
		catch(Exception e){
			nlogger.error("openLog(String configFileName) throw exception",e);
			nlogger.debug("Level openLog(String configFileName)");
			throw new PkiException("Bad configFileName");
		}
		setLogConfigFile(oct);
		nlogger.debug("Level openLog(String configFileName)");
		return;
	}

	/** Function:   initLog
  	 *  Description: initLog
	 *  Return: 			void
	 */
	private static void initLog()
	{
		try{
			int mode = 0;
			int level = 0;
			// Logging is configured from startup properties only when both net.belrerix.pki.type and
			// net.belrerix.pki.level hold one of the listed values, ignoring case. File mode also
			// requires net.belrerix.pki.filename. Anything missing or unrecognized leaves logging
			// unchanged, and all errors are swallowed.
			String value = System.getProperty("net.belrerix.pki.type");
			if(value == null) return;
			if(value.equalsIgnoreCase("Console")) mode = LOG_MODE_CONSOLE;
			else if(value.equalsIgnoreCase("File")) mode = LOG_MODE_FILE;
			else return;
			value = System.getProperty("net.belrerix.pki.level");
			if(value == null) return;
			if(value.equalsIgnoreCase("DEBUG")) level = LOG_LEVEL_DEBUG;
			else if(value.equalsIgnoreCase("INFO")) level = LOG_LEVEL_INFO;
			else if(value.equalsIgnoreCase("WARN")) level = LOG_LEVEL_WARN;
			else if(value.equalsIgnoreCase("ERROR")) level = LOG_LEVEL_ERROR;
			else if(value.equalsIgnoreCase("FATAL")) level = LOG_LEVEL_FATAL;
			else return;
			if(mode == LOG_MODE_CONSOLE){
				openLogInConsole(level);
				return;
			}
			value = System.getProperty("net.belrerix.pki.filename");
			if(value == null) return;
			openLog(level,value);
		}
		catch(Throwable t){
		}
		return;
	}

	/** Function:   encodeSM2Cipher
  	 *  Description: encodeSM2Cipher，使用默认曲线
	 *  Param[in]:	data: data
	 *  Return: 			byte array
	 */
	public static byte[] encodeSM2Cipher(byte[] data) throws PkiException
	{
		// These two overloads always use the same fixed format code. The curve-less forms also fix
		// the curve to 7.
		return SM2CipherToDER(7,28672,data);
	}

	/** Function:   encodeSM2Cipher
  	 *  Description: encodeSM2Cipher
	 *  Param[in]:	curve: curve
	 *  Param[in]:	data: data
	 *  Return: 			byte array
	 */
	public static byte[] encodeSM2Cipher(int curve,byte[] data) throws PkiException
	{
		return SM2CipherToDER(curve,28672,data);
	}

	/** Function:   decodeSM2Cipher
  	 *  Description: decodeSM2Cipher，使用默认曲线
	 *  Param[in]:	data: data
	 *  Return: 			byte array
	 */
	public static byte[] decodeSM2Cipher(byte[] data) throws PkiException
	{
		return SM2CipherFromDER(7,data);
	}

	/** Function:   decodeSM2Cipher
  	 *  Description: decodeSM2Cipher
	 *  Param[in]:	curve: curve
	 *  Param[in]:	data: data
	 *  Return: 			byte array
	 */
	public static byte[] decodeSM2Cipher(int curve,byte[] data) throws PkiException
	{
		return SM2CipherFromDER(curve,data);
	}

	/** Function:   setRootCert
  	 *  Description: setRootCert
	 *  Param[in]:	flag: flag
	 *  Param[in]:	store: store
	 *  Return: 			void
	 */
	public static void setRootCert(int flag,CertStore store) throws PkiException
	{
		// A null store is passed as handle 0. According to the native method's description, this
		// clears all root certificates that were set earlier.
		if(store == null) setRootCert(flag,0L);
		else setRootCert(flag,store.hStore);
		return;
	}

	/** Function:   setCACert
  	 *  Description: setCACert
	 *  Param[in]:	flag: flag
	 *  Param[in]:	store: store
	 *  Return: 			void
	 */
	public static void setCACert(int flag,CertStore store) throws PkiException
	{
		// A null store is passed as handle 0, which clears the CA certificates that were set
		// earlier.
		if(store == null) setCACert(flag,0L);
		else setCACert(flag,store.hStore);
		return;
	}

	/** Function:   setLastError
  	 *  Description: setLastError
	 *  Param[in]:	err: err
	 *  Return: 			void
	 */
	public native static void setLastError(int err) throws PkiException;

	/** Function:   getLastError
  	 *  Description: getLastError
	 *  Return: 			int
	 */
	public native static int getLastError();

	/** Function:   json2Der
  	 *  Description: json2Der
	 *  Param[in]:	json: json
	 *  Return: 			byte array
	 */
	public static byte[] json2Der(String json) throws PkiException
	{
		byte[] data = null;
		try{
			data = json.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e){
			throw new PkiException("bad encode");
		}
		// The JSON text is always sent to the native side as UTF-8, and der2Json decodes the
		// result the same way.
		return json2Der(data);
	}

	/** Function:   der2Json
  	 *  Description: der2Json
	 *  Param[in]:	der: der
	 *  Param[in]:	offset: offset
	 *  Param[in]:	length: length
	 *  Return: 			String
	 */
	public static String der2Json(byte[] der,int offset,int length) throws PkiException
	{
		byte[] data = der2JsonByteArray(der,offset,length);
		try{
			return new String(data,"UTF-8");
		}
		catch(UnsupportedEncodingException e){
			throw new PkiException("bad encode");
		}
	}

	/** Function:   der2Json
  	 *  Description: der2Json
	 *  Param[in]:	der: der
	 *  Return: 			String
	 */
	public static String der2Json(byte[] der) throws PkiException
	{
		return der2Json(der,0,der.length);
	}

	/** Function:   addDeviceProvider
  	 *  Description: addDeviceProvider
	 *  Param[in]:	type: type
	 *  Param[in]:	dllPath: dllPath
	 *  Param[in]:	signature: signature
	 *  Param[in]:	parm: parm
	 *  Return: 			void
	 */
	public static void addDeviceProvider(int type,String dllPath,byte[] signature,String parm) throws PkiException
	{
		File f = new File(dllPath);
		// The path is made absolute against the JVM's working directory, so the native side does
		// not resolve a relative path by its own rules.
		dllPath = f.getAbsolutePath();

		byte[] utf8DllPath = null;
		byte[] utf8Parm = null;
		try{
			utf8DllPath = dllPath.getBytes("UTF-8");
			// A null parm is passed through as null, not as an empty string.
			if(parm != null) utf8Parm = parm.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e){
			throw new PkiException("utf-8 encode fail",e);
		}
		addDeviceProvider(type,utf8DllPath,signature,utf8Parm);
		return;
	}

	/** Function:   addDeviceProvider
  	 *  Description: addDeviceProvider
	 *  Param[in]:	type: type
	 *  Param[in]:	path: path
	 *  Param[in]:	signature: signature
	 *  Return: 			void
	 */
	public static void addDeviceProvider(int type,String path,byte[] signature) throws PkiException
	{
		addDeviceProvider(type,path,signature,(String)null);
		return;
	}

	/** Function:   addDeviceProvider
  	 *  Description: addDeviceProvider
	 *  Param[in]:	type: type
	 *  Param[in]:	dirName: dirName
	 *  Param[in]:	dll: dll
	 *  Param[in]:	offset: offset
	 *  Param[in]:	length: length
	 *  Param[in]:	signature: signature
	 *  Return: 			void
	 */
	public static void addDeviceProvider(int type,String dirName,byte[] dll,int offset,int length,byte[] signature) throws PkiException
	{
		addDeviceProvider(type,dirName,dll,offset,length,signature,null);
		return;
	}

	/** Function:   addDeviceProvider
  	 *  Description: addDeviceProvider
	 *  Param[in]:	type: type
	 *  Param[in]:	dirName: dirName
	 *  Param[in]:	dll: dll
	 *  Param[in]:	signature: signature
	 *  Return: 			void	
	 */
	public static void addDeviceProvider(int type,String dirName,byte[] dll,byte[] signature) throws PkiException
	{
		addDeviceProvider(type,dirName,dll,0,dll.length,signature,null);
		return;
	}

	/** Function:   addDeviceProvider
  	 *  Description: addDeviceProvider
	 *  Param[in]:	type: type
	 *  Param[in]:	dirName: dirName
	 *  Param[in]:	dll: dll
	 *  Param[in]:	offset: offset
	 *  Param[in]:	length: length
	 *  Param[in]:	signature: signature
	 *  Param[in]:	parm: parm
	 *  Return: 			void	
	 */
	public static void addDeviceProvider(int type,String dirName,byte[] dll,int offset,int length,byte[] signature,String parm) throws PkiException
	{
		byte[] utf8DirName = null;
		byte[] utf8Parm = null;
		try{
			utf8DirName = dirName.getBytes("UTF-8");
			if(parm != null) utf8Parm = parm.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e){
			throw new PkiException("utf-8 encode fail",e);
		}
		addDeviceProvider(type,utf8DirName,dll,offset,length,signature,utf8Parm);
		return;
	}

	/** Function:   addDeviceProvider
  	 *  Description: addDeviceProvider
	 *  Param[in]:	type: type
	 *  Param[in]:	dirName: dirName
	 *  Param[in]:	dll: dll
	 *  Param[in]:	signature: signature
	 *  Param[in]:	parm: parm
	 *  Return: 			void
	 */
	public static void addDeviceProvider(int type,String dirName,byte[] dll,byte[] signature,String parm) throws PkiException
	{
		addDeviceProvider(type,dirName,dll,0,dll.length,signature,parm);
		return;
	}

	/** Function:   deleteDeviceProvider
  	 *  Description: deleteDeviceProvider
	 *  Param[in]:	type: type
	 *  Return: 			void
	 */
	public native static void deleteDeviceProvider(int type) throws PkiException;



	/** Function:   setenv
  	 *  Description: 设置环境变量
	 *  Param[in]:	name: 环境变量的名字
	 *  Param[in]:	value: 环境变量的值
	 *  Return: 			void
	 */
	public static void setenv(String name, String value) throws PkiException
	{
		byte[] utf8_name = null;
		byte[] utf8_value = null;
		try{
			utf8_name = name.getBytes("UTF-8");
			utf8_value = value.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e){
			throw new PkiException("utf-8 encode fail",e);
		}
		Util.setenv(utf8_name, utf8_value);
		return;
	}

	/** Function:   setVerifyPwdUIObject
  	 *  Description: setVerifyPwdUIObject 设置自定义HID KEY的输入密码界面接口
	 *  Param[in]:	pwdObject: 自定义HID KEY的输入密码界面对象参数见IVerifyPwd类描述
	 *  Return: 			void
	 */
	public native static void setVerifyPwdUIObject(IVerifyPwd pwdObject) throws PkiException;

	/** Function:   setVerifyPwdUIClass
  	 *  Description: setVerifyPwdUIClass 设置自定义HID KEY的输入密码界面接口，兼容接口
	 *  Param[in]:	pwdClass: 自定义HID KEY的输入密码界面类参数要求参加IVerifyPwd类描述
	 *  Return: 			void
	 */
	@Deprecated
	public native static void setVerifyPwdUIClass(Class pwdClass) throws PkiException;

	/** Function:   setVerifyPwdUIClass
  	 *  Description: setVerifyPwdUIClass 设置自定义HID KEY的输入密码界面接口，兼容接口
	 *  Param[in]:	classname: 自定义HID KEY的输入密码界面类名
	 *  Return: 			void
	 */
	@Deprecated
	public static void setVerifyPwdUIClass(String classname) throws PkiException
	{
		Class cls = null;
		try{
			cls = Class.forName(classname);
		}
		catch(ClassNotFoundException e){
			throw new PkiException("no such class:"+classname,e);
		}
		setVerifyPwdUIClass(cls);
		return;
	}

	/** Function:   newSubjectPublicKeyInfoEncode
  	 *  Description: 生成公钥的SPKI二进制编码
	 *  Param[in]:	algorithm: algorithm
	 *  Param[in]:	publicKey: publicKey
	 *  Return: 			SubjectPublicKeyInfo编码
	 */
	public native static byte[] newSubjectPublicKeyInfoEncode(int algorithm,byte[] publicKey) throws PkiException;


	/** Function:   pkcs5PBKDF2
  	 *  Description: 生成PKCS5 PBKDF2密钥
	 *  Param[in]:	hashAlgo: hashAlgo
	 *  Param[in]:	password: password
	 *  Param[in]:	salt: salt
	 *  Param[in]:	iterationCount: iterationCount
	 *  Param[in]:	length: length
	 *  Return: 			byte array
	 */
	public native static byte[] pkcs5PBKDF2(int hashAlgo,byte[] password,byte[] salt,int iterationCount,int length) throws PkiException;

	/** Function:   pkcs12KDF
  	 *  Description: 生成PKCS12KDF密钥
	 *  Param[in]:	id: id
	 *  Param[in]:	hashAlgo: hashAlgo
	 *  Param[in]:	password: password
	 *  Param[in]:	salt: salt
	 *  Param[in]:	iterationCount: iterationCount
	 *  Param[in]:	length: length
	 *  Param[in]:	flag: flag
	 *  Return: 			byte array
	 *
	 */
	public static byte[] pkcs12KDF(int id,int hashAlgo,String password,byte[] salt,
			int iterationCount,int length,int flag) throws PkiException
	{
		byte[] pwd = null;
		// A null password is passed to the native method as null instead of being encoded.
		if(password == null) pwd = null;
		else{
			try{
				pwd = password.getBytes("UTF-8");
			}
			catch(UnsupportedEncodingException e){
				throw new PkiException("utf-8 encode fail",e);
			}
		}
		byte[] key = pkcs12KDF(id,hashAlgo,pwd,salt,iterationCount,length,flag);
		// The UTF-8 copy of the password is overwritten with zeros after use. The caller's String
		// cannot be cleared.
		if(pwd != null) java.util.Arrays.fill(pwd,(byte)0);
		return key;
	}

	/** Function:   pkcs12KDF
  	 *  Description: 生成PKCS12KDF密钥
	 *  Param[in]:	id: id
	 *  Param[in]:	hashAlgo: hashAlgo
	 *  Param[in]:	password: password
	 *  Param[in]:	salt: salt
	 *  Param[in]:	iterationCount: iterationCount
	 *  Param[in]:	length: length
	 *  Return: 			byte array	
	 */
	public static byte[] pkcs12KDF(int id,int hashAlgo,String password,byte[] salt,
			int iterationCount,int length) throws PkiException
	{
		return pkcs12KDF(id,hashAlgo,password,salt,iterationCount,length,0);
	}


	/** Function:   eccKDF
  	 *  Description: ECC密钥派生
	 *  Param[in]:	curve: curve
	 *  Param[in]:	hashAlgo: hashAlgo
	 *  Param[in]:	sharedSecret: sharedSecret
	 *  Param[in]:	otherInfo: otherInfo
	 *  Param[in]:	length: length
	 *  Return: 			byte array
	 */
	public native static byte[] eccKDF(int curve,int hashAlgo,byte[] sharedSecret,byte[] otherInfo,int length) throws PkiException;

	/** Function:   keywrap
  	 *  Description: 密钥包装
	 *  Param[in]:	algorithm: algorithm
	 *  Param[in]:	flag: flag
	 *  Param[in]:	key: key
	 *  Param[in]:	plainKey: plainKey
	 *  Return: 			byte array
	 */
	public native static byte[] keywrap(int algorithm,boolean flag,byte[] key,byte[] plainKey) throws PkiException;

	/** Function:   keyunwrap
  	 *  Description: 密钥解包
	 *  Param[in]:	algorithm: algorithm
	 *  Param[in]:	flag: flag
	 *  Param[in]:	key: key
	 *  Param[in]:	encryptedKey: encryptedKey
	 *  Return: 			byte array
	 */
	public native static byte[] keyunwrap(int algorithm,boolean flag,byte[] key,byte[] encryptedKey) throws PkiException;


	/** Function:   setAllowCertType
  	 *  Description: 设置容许载入的证书类型
	 *  Param[in]:	allowCertType:   假如以/开始的串则表示需要配备的证书扩大的属性，比方/SERIAL_STRING	为字符串 /keyusage5 表示keyusage的允许解密	 否则视为oid串，表现证书请求的oid
	 *  Return: 			void
	 */
	public static void setAllowCertType(String allowCertType) throws PkiException
	{
		byte[] oct = null;
		try{
			oct = allowCertType.getBytes("UTF-8");
		}
		catch(Exception e){
			throw new PkiException("bad allowCertType",e);
		}
		setAllowCertType(oct);
		return;
	}

	/** Function:   getAllowCertType
  	 *  Description: getAllowCertType
	 *  Return: 			String
	 */
	public native static String getAllowCertType();


	/** Function:   loadJNIFromConfig
  	 *  Description: loadJNIFromConfig
	 *  Return: 			boolean
	 */
	private static boolean loadJNIFromConfig()
	{
		// Any Throwable, including a failed copy or a link error from System.load, makes this
		// return false so the caller can fall back to the default library. The failure is not
		// reported.
		try{
			String JNIFileName = System.getProperty("net.belrerix.pki.jnipath");
			if(JNIFileName == null) return false;

			String postfix = "";
			// The extension of the configured file is kept for the temporary copy. A name without
			// a dot gets an empty postfix, which getTempJNIFileName turns into ".dll".
			int pos = JNIFileName.lastIndexOf(".");
			if(pos != -1){
				postfix = JNIFileName.substring(pos+1);
			}

			// get temp file name, file Permission
			String tempJNIFileName = getTempJNIFileName(postfix);
			// copy JNI dll to temp
			CopyFile(JNIFileName, tempJNIFileName);
			// The library is loaded from a fresh temporary copy, not from the configured path. The
			// copy is made readable, writable and executable, and it is deleted when the JVM
			// exits.
			File file = new File(tempJNIFileName);
			file.setReadable(true);
			file.setWritable(true);
			file.setExecutable(true);
			file.deleteOnExit();
			// loadJNI
			System.load(tempJNIFileName);
			return true;
		}
		catch(Throwable t){
		}
		return false;
	}

	/** Function:   CopyFile
  	 *  Description: 拷贝文件
	 *  Param[in]:	srcFileName: 源文件
	 *  Param[in]:	descFileName: 目标文件
	 *  Return: 			void
	 */
	private static void CopyFile(String srcFileName, String descFileName) throws Exception
	{
		// Reads and writes in 8192-byte chunks until end of stream. An error while closing the
		// input is ignored, but an error while closing the output propagates to the caller.
		FileInputStream in = null;
		FileOutputStream out = null;
		byte[] data = new byte[8192];
		try{
			in = new FileInputStream(srcFileName);
			out = new FileOutputStream(descFileName);
			while(true){
				int length = in.read(data);
				if(length == -1){
					return;
				}
				out.write(data, 0, length);
			}
		}
		finally{
			if(in != null){
				try{
					in.close();
				}catch(Exception e){
				}
			}
			if(out != null){
				out.close();
			}
		}
	}

	/** Function:   getTempJNIFileName
  	 *  Description: getTempJNIFileName
	 *  Param[in]:	postfix: postfix
	 *  Return: 			String
	 */
	private static String getTempJNIFileName(String postfix) throws Exception
	{
		// net.belrerix.pki.tmpdir overrides java.io.tmpdir. If neither is set, an exception is
		// thrown, and loadJNIFromConfig treats that as a failed load.
		String tempDir = System.getProperty("net.belrerix.pki.tmpdir");
		if(tempDir == null){
			tempDir = System.getProperty("java.io.tmpdir");
			if(tempDir == null) throw new Exception("no temp dir");
		}

		SecureRandom rand = new SecureRandom();
		// Sixteen random bytes become 32 hex characters in the name. This gives each run its own
		// file name.
		byte[] rndData = rand.generateSeed(16);
		String fileName = tempDir+File.separator+"libBelrerixJCrypto_"+Hex.encode(true, rndData);
		// An empty postfix means the source file had no extension, and ".dll" is used in that
		// case.
		if(postfix.length() == 0){
			return fileName+".dll";
		}
		return fileName+"."+postfix;
	}

	/** Function:   setEncodeCallback
  	 *  Description: setEncodeCallback
	 *  Return: 			void
	 */
	public native static void setEncodeCallback() throws PkiException;

	/** Function:   initEncodeCallback
  	 *  Description: initEncodeCallback
	 *  Return: 			void
	 */
	private static void initEncodeCallback()
	{
		try{
			// The encode callback is installed only when the VM vendor string contains "android",
			// ignoring case. A failure here does not stop startup.
			if(isAndroid()){
				setEncodeCallback();
			}
		}
		catch(Exception e){
		}
		return;
	}

	/** Function:   isAndroid
  	 *  Description: isAndroid
	 *  Return: 			boolean
	 */
	private static boolean isAndroid()
	{
		// Detection depends only on the java.vm.vendor property, and a missing property counts as
		// not Android.
		String vendor = System.getProperty("java.vm.vendor");
		if(vendor == null){
			return false;
		}

		vendor = vendor.toLowerCase();

		if(vendor.indexOf("android") == -1){
			return false;
		}
		return true;
	}

	static{
		printInfo();
		loadJNI();
		// Version printing, the encode callback and log setup all call native methods, so they are
		// skipped when the library did not load.
		if(isJNILoad){
			printBelrerixCryptoVersion();
			initEncodeCallback();
			initLog();
		}
	}

	/**
	 * 禁止实例化Util类
	 */
	private Util()
	{}
}
