/*
 * Static helpers that connect Java code to a native crypto library. The static initializer may
 * print startup diagnostics, then loads the native library, either from a configured path copied
 * to a randomly named temp file or from java.library.path. Only after that load returns does it
 * print the native version, register encode callbacks on Android and apply logging settings from
 * system properties. Most public methods encode Java strings as UTF-8 or fill in default
 * arguments, then pass the work to natives, and some decode native output back into strings. Pure
 * Java code handles hex text, the digit-string time format, and turning a KeyStore RSA key into a
 * device key pair.
 */
package net.belrerix.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.belrerix.pki.encoding.Hex;

/**
 * 本类主要包含一些和平台密切相关的一些操作接口
 */
public final class Util
{
	/**
	 * Set only after a load returns without error; the static initializer checks it before any
	 * later native call, and repeat loadJNI calls check it to skip a second load.
	 */
	private static boolean isJNILoad = false;
	/**
	 * Set after the first printInfo call whether or not anything was printed, so the diagnostics
	 * are considered at most once.
	 */
	private static boolean isPrintInfo = false;

	/**
	 * Order matters. Diagnostics print before the library is touched, so the path settings appear
	 * even if loading fails. The version print, encode callback and log setup all call natives, so
	 * they run only after a load. An error from System.loadLibrary is not caught here, so class
	 * initialization fails with it.
	 */
	static
	{
		printInfo();
		loadJNI();
		if(isJNILoad)
		{
			printBelrerixCryptoVersion();
			initEncodeCallback();
			initLog();
		}
	}
	
	/**
	 * Loads the native library at most once. A library named by net.belrerix.pki.jnipath or
	 * BelrerixJCryptoJniPath is tried first. If that is absent or fails for any reason, the library
	 * named BelrerixJCrypto is loaded from java.library.path.
	 */
	public static void loadJNI()
	{
		// Returns early when an earlier call already finished loading.
		if(isJNILoad)
		{
			return ;
		}

		// A false result covers both an unset path and any failure while copying or loading the
		// configured file. An error from System.loadLibrary propagates and leaves isJNILoad false.
		if(!loadJNIFromConfig())
		{
			System.loadLibrary("BelrerixJCrypto");
		}		
		isJNILoad = true;
	}

	/**
	 * The system property is read first and the environment variable only when the property is
	 * absent or not ON. So an ON property wins, while a property with any other value still lets
	 * the variable decide.
	 */
	private static boolean canPrintInfo()
	{
		String value = System.getProperty("net.belrerix.pki.printstartinfo");
		if(value != null && value.equalsIgnoreCase("ON"))
		{
			return true;
		}

		value = getenv("BelrerixJCryptoPrintStartInfo");
		if(value != null && value.equalsIgnoreCase("ON"))
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Writes the version and the library, temp-dir and search-path settings to standard output
	 * when canPrintInfo allows it. Any Throwable is swallowed so these diagnostics cannot stop
	 * class loading.
	 */
	private static void printInfo()
	{
		if(isPrintInfo)
		{
			return ;
		}

		try
		{
			if(!canPrintInfo())
			{
				// Marks the work done even when printing is disabled, so the property and variable
				// are read only once.
				isPrintInfo = true;
				return ;
			}

			System.out.println("Version:5.11.2.0");
			System.out.println("java.library.path:" + System.getProperty("java.library.path"));
			System.out.println("net.belrerix.pki.log.enabled:" + System.getProperty("net.belrerix.pki.log.enabled"));
			System.out.println("net.belrerix.pki.jnipath:" + System.getProperty("net.belrerix.pki.jnipath"));
			System.out.println("net.belrerix.pki.tmpdir:" + System.getProperty("net.belrerix.pki.tmpdir"));
			System.out.println("java.io.tmpdir:" + System.getProperty("java.io.tmpdir"));
			System.out.println("java.vm.vendor:" + System.getProperty("java.vm.vendor"));
			System.out.println("PATH:" + getenv("PATH"));
			System.out.println("LD_LIBRARY_PATH:" + getenv("LD_LIBRARY_PATH"));
			System.out.println("BelrerixJCryptoJniPath:" + getenv("BelrerixJCryptoJniPath"));
		}
		catch(Throwable e)
		{}

		isPrintInfo = true;
	}

	/**
	 * Calls the native getVersion, so the static initializer invokes it only after the library is
	 * loaded. Any Throwable, including a missing native symbol, is discarded.
	 */
	private static void printBelrerixCryptoVersion()
	{
		try
		{
			if(!canPrintInfo())
			{
				return ;
			}

			System.out.println("BelrerixCrypto Version:" + getVersion());
		}
		catch(Throwable e)
		{}
	}
	
	/**
	 * Receives the eight CRT components as big-endian two's-complement arrays from
	 * BigInteger.toByteArray. getKeyPairFromKeyStore treats a null result as failure.
	 */
	private static native byte[] encodeRSAPrivKey(byte[] modulus,byte[] publicExponent,byte[] privateExponent,
			byte[] prime1,byte[] prime2,byte[] exponent1,byte[] exponent2,byte[] coefficient);

	/**
	 * Takes one of the EXTENSION_TYPE_* codes, not the public *_TYPE codes. decodeDERString treats
	 * a null result as failure.
	 */
	private static native byte[] decodeDERStringEncode(int type,byte[] input);

	/**
	 * The int arguments are an algorithm code and a format code, which the public encodeSM2Cipher
	 * overloads supply.
	 */
	private static native byte[] SM2CipherToDER(int alg,int type,byte[] input);

	private static native byte[] SM2CipherFromDER(int alg,byte[] input);
	
	/**
	 * A zero handle is what setRootCert(int, CertStore) passes for a null store.
	 */
	private static native void setRootCert(int type,long certstore);
	
	private static native void setCACert(int type,long certstore);
	
	/**
	 * These buffer natives refer to a buffer by a long handle; of them, only freeBuffer is public.
	 */
	static native long newBuffer();
	
	static native void writeDataToBuffer(long hBuffer,byte[] buf,int offset,int len) throws PkiException;

	public static native void freeBuffer(long hBuffer);
	
	static native int readDataFromBuffer(long hBuffer,byte[] buf,int offset,int len) throws IOException;
	
	static native int getAvailableLengthFromBuffer(long hBuffer) throws IOException;
	
	static native long createBuffer(long hBuffer,int len);
	
	static native int skipLengthFromBuffer(long hBuffer,int len)  throws IOException;

	static native long dupBuffer(long handle);
	
	private static native byte[] json2Der(byte[] input);
	
	private static native byte[] der2JsonByteArray(byte[] input,int offset,int length);

	/**
	 * One overload takes an offset and length into the config plus a config key, the other takes
	 * the whole config; passwords arrive as UTF-8 bytes or null.
	 */
	private static native void addDeviceProvider(int type, byte[] dllPath,byte[] config,int offset,int length,byte[] configKey,byte[] pwd);

	private static native void addDeviceProvider(int type, byte[] dllPath,byte[] config,byte[] pwd);
	
	private static native void setenv(byte[] name, byte[] value) throws PkiException;
	
	private static native void setAllowCertType(byte[] allowCertType);
	
	/**
	 * Byte-array form used by the public pkcs12KDF overloads after they encode the password as
	 * UTF-8.
	 */
	private static native byte[] pkcs12KDF(int info,int id,byte[] password,byte[] salt,int iterations,int len,int type);

	/**
	 * The leading long is a certificate handle; the public wrappers below always pass 0L.
	 */
	static native byte[] pkcs5EncryptedDataEncrypt(long hCert,int type,int algorithm,int hashAlgorithm,int interations,int len,byte[] pwd,byte[] input,int offset,int length) throws PkiException;
	
	static native byte[] encryptedDataDecryptByPwd(long hCert,byte[] pwd,byte[] input,int offset,int length) throws PkiException;

	public static native byte[] encodeSetOf(byte[] input) throws PkiException;

	private static native String getVersion();

	/**
	 * level is one of LOG_LEVEL_*, type is LOG_MODE_FILE or LOG_MODE_CONSOLE, and the file name
	 * arrives as UTF-8 bytes.
	 */
	private static native void setLogConfigParam(int level,int type,byte[] fileName);

	private static native void setLogConfigFile(byte[] fileName);

	/**
	 * The class holds only static members, so no instance is ever made.
	 */
	private Util()
	{}

	/**
	 * 将数据转换为Hex字符串
	 * 
	 * @param upper
	 *            true：转换成大写Hex字符串false：转换为小写Hex字符串，如"0afbc1"
	 * @param value
	 *            需要进行转换的数据
	 * @param offset
	 *            数据偏移
	 * @param length
	 *            转换长度
	 * @return 转换后的Hex字符串
	 */
	public static String HexEncode(boolean upper,byte[] value,int offset,int length)
    {
        // Each input byte yields two characters, high nibble first. Take (byte)0xAB, value -85:
        // -85>>4 is -6 after sign extension, and -6&0xf is 10, giving 'A' or 'a'. Then -85&0xf is
        // 11, giving 'B' or 'b'. The 0xf mask is what removes the sign bits from bytes above 0x7F.
        char[] output=new char[length*2];
        int pos=0;
        int buffer;
        for(int i=0;i<length;i++)
        {
            buffer=(value[i+offset]>>4)&0xf;
            if(upper)
                output[pos]=HEXTable[buffer];
            else
                output[pos]=hexTable[buffer];
            buffer=value[i+offset]&0xf;
            if(upper)
                output[pos+1]=HEXTable[buffer];
            else
                output[pos+1]=hexTable[buffer];
            pos+=2;
        }
        return new String(output);
    }
	
	/**
	 * 将数据转换为Hex字符串
	 * 
	 * @param upper
	 *            true：转换成大写Hex字符串false：转换为小写Hex字符串，如"0afbc1"
	 * @param input
	 *            需要进行转换的数据
	 * @return 转换后的Hex字符串
	 */
	public static String HexEncode(boolean upper,byte[] input)
    {
        // Encodes the whole array; a null input fails on input.length.
        return HexEncode(upper,input,0,input.length);
    }
	
	/**
	 * 将hex字符串转换成二进制字节串
	 * 
	 * @param data
	 *            hex字符串
	 * @return 转换后的二进制数据
	 */
	public static byte[] HexDecode(String data)throws PkiException
    {
        // An odd character count is rejected first, so the loop can always read pairs; an empty
        // string yields an empty array.
        if(data.length()%2!=0)
            throw new PkiException("HexString长度错误");
        int len=data.length()/2;
        byte[] output=new byte[len];
        char[] buffer=data.toCharArray();
        int p=0;
        int pos=0;
        for(int i=0;i<len;i++)
        {
            // The first character of each pair is the high nibble: "0a" gives (0<<4)|10 = 10, and
            // "Ff" gives 255, stored as byte -1.
            output[p]=(byte)((HexDecodeByte(buffer[pos])<<4)|HexDecodeByte(buffer[pos+1]));
            pos+=2;
            p++;
        }
        return output;
    }
    
    /**
     * Accepts upper- and lower-case hex digits; any other character, whitespace included, throws.
     */
    private static int HexDecodeByte(char c)throws PkiException
    {
        switch(c)
        {
        case '0':return 0;
        case '1':return 1;
        case '2':return 2;
        case '3':return 3;
        case '4':return 4;
        case '5':return 5;
        case '6':return 6;
        case '7':return 7;
        case '8':return 8;
        case '9':return 9;
        case 'a':return 10;
        case 'b':return 11;
        case 'c':return 12;
        case 'd':return 13;
        case 'e':return 14;
        case 'f':return 15;
        case 'A':return 10;
        case 'B':return 11;
        case 'C':return 12;
        case 'D':return 13;
        case 'E':return 14;
        case 'F':return 15;            
        }
        throw new PkiException("非法的Hex字符");
    }
    
    /**
     * 将DER编码的UTCTime对象转换为程序所能处理的格式 
     * 
     * @param input
     *            UTCTime数据
     * @return 转换后的日期对象
     */
    public static Date UTCTimeDecode(byte[] input)throws PkiException
    {
        // Input is ASCII digits for year (4), then month, day, hour, minute and second (2 each),
        // so at least 15 bytes. Fourteen digits come first, then an optional '.' with fraction
        // digits, and the last byte is always 'Z'. The fields are read as decimals into a UTC
        // calendar, so the Date returned is that instant in UTC.
        int l=input.length;
        if(l<15)
        	throw new PkiException("数据长度不对");
        for(int i=0;i<14;i++)
        {
            if(input[i]>'9'||input[i]<'0')
                throw new PkiException("数据格式不对");
        }
        if(input[l-1]!='Z')
            throw new PkiException("数据格式不对");
        int year=GetInteger(input,0,4);
        int month=GetInteger(input,4,2);
        int day=GetInteger(input,6,2);
        int hour=GetInteger(input,8,2);
        int minute=GetInteger(input,10,2);
        int second=GetInteger(input,12,2);
        int mSecond=0;
        // getInstance starts from the current time; every field down to seconds is overwritten
        // next, and each return path sets milliseconds.
        Calendar ca=Calendar.getInstance();
        ca.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Calendar months count from zero, hence month-1.
        ca.set(year,month-1,day,hour,minute,second);
        if(l==15)
        {
            ca.set(Calendar.MILLISECOND,0);
            return ca.getTime();
        }
        // With a fraction, byte 14 must be '.'; a 16-byte input would be '.' followed straight by
        // 'Z', and that is rejected.
        if(input[14]!='.')
            throw new PkiException("数据格式不对");
        if(l==16)
        	throw new PkiException("数据格式不对");
        for(int j=15;j<l-1;j++)
        {
            if(input[j]<'0'||input[j]>'9')
            	throw new PkiException("数据格式不对");
        }
        // Fraction digits weigh 100, 10 and 1 ms. At the fourth digit the weight is 0 and the loop
        // stops, so ".5" gives 500 ms and ".123456" gives 123 ms.
        int index=15;
        int weison=100;
        while(index<l-1)
        {
            mSecond+=(input[index]-'0')*weison;
            if(weison==0)
                break;
            weison/=10;
            index++;
        }
        ca.set(Calendar.MILLISECOND,mSecond);
        return ca.getTime();
    }
    
    /**
     * Produces the ASCII form that UTCTimeDecode reads: the date's UTC fields followed by 'Z', or
     * by a fraction and 'Z'. Years outside 0..9999 are rejected so the year always fits four
     * digits.
     */
    static byte[] EncodeUTCTime(Date date)throws PkiException
    {
    	Calendar c=Calendar.getInstance();
    	c.setTimeZone(TimeZone.getTimeZone("UTC"));
    	c.setTime(date);
    	
    	int year=c.get(Calendar.YEAR);
    	if(year<0)
    	{
    		throw new PkiException("year too small");
    	}
    	else if(year>9999)
    	{
    		throw new PkiException("year too big");
    	}
    	
    	String value=getTimeFormat(year,c.get(Calendar.MONTH)+1, 
    			c.get(Calendar.DAY_OF_MONTH)
    			,c.get(Calendar.HOUR_OF_DAY), 
    			c.get(Calendar.MINUTE),c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
    			
    	// Every character is an ASCII digit, '.' or 'Z', so the narrowing cast to byte keeps each
    	// one unchanged.
    	byte[] out=new byte[value.length()];
    	char[] buffer=value.toCharArray();
    	for(int i=0;i<out.length;i++)
    	{
    		out[i]=(byte)buffer[i];
    	}
    	
    	return out;
    }
    
    /**
     * Fields are written at fixed widths into a 64-char scratch buffer. At most 19 chars are used:
     * 14 digits, '.', three fraction digits and 'Z'.
     */
    private static String getTimeFormat(int year,int month,int day,int hour,int minute,int second,int mSecond)
    {
    	char[] buffer=new char[64];
    	int newPos=0;
    	
    	//年
			writeInt(buffer,newPos,year,4);
			newPos += 4;
			
    	//月
    	writeInt(buffer,newPos,month,2);
		newPos += 2;
		
	  //日
    	writeInt(buffer,newPos,day,2);
		newPos += 2;
		
		//时
    	writeInt(buffer,newPos,hour,2);
		newPos += 2;
		
		//分
		writeInt(buffer,newPos,minute,2);
		newPos += 2;
		
		//秒
		writeInt(buffer,newPos,second,2);
		newPos += 2;
		
		//毫秒
		if(mSecond==0)
		{
			// Whole seconds get no fraction, which gives the 15-byte form UTCTimeDecode accepts.
			buffer[newPos++]='Z';
			return new String(buffer,0,newPos);
		}
		else
		{
			buffer[newPos++]='.';
		}
		
		// Fraction digits are written from the hundreds place down and stop once the remainder is
		// zero, so trailing zeros are dropped. 120 ms gives ".12", 5 ms gives ".005" and 999 ms
		// gives ".999". The loop ends by the units digit at the latest, since any value % 1 is 0.
		int weison=100;
		
		while(true)
		{
			int val=mSecond/weison;
			buffer[newPos++]=(char)('0'+val);
			
			mSecond%=weison;
			if(mSecond==0)
			{
				break;
			}
			
			weison/=10;
		}
		
		buffer[newPos++]='Z';
		return new String(buffer,0,newPos);
    }
    
    /**
     * Writes value right-aligned in a zero-filled field of len chars, so year 123 with len 4
     * becomes "0123". A longer number keeps only its first len characters: 12345 with len 4
     * becomes "1234".
     */
    private static void writeInt(char[] buf,int pos,int value,int len)
    {
    	char[] v=new Integer(value).toString().toCharArray();
    	
    	for(int i=0;i<len;i++)
    	{
    		buf[pos+i]='0';
    	}
    	
    	int start=0;
    	int length=0;
    	
    	if(v.length<len)
    	{
    		start=pos+len-v.length;
    		length=v.length;
    	}
    	else
    	{
    		start=pos;
    		length=len;
    	}
    	
    	for(int i=0;i<length;i++)
    	{
    		buf[start+i]=v[i];
    	}
    }
    
    /**
     * Reads len ASCII digits as a decimal number, so the bytes "0203" give 203. This method does
     * not check for digits; UTCTimeDecode checks them before calling it.
     */
    private static int GetInteger(byte[] data,int offset,int len)
    {
        int out=0;
        for(int i=0;i<len;i++)
        {
            out=out*10+data[i+offset]-'0';
        }
        return out;
    }
    /**
     * Lower-case digits indexed by nibble value, used by HexEncode when upper is false.
     */
    private final static char[] hexTable =
    	{
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'a', 'b', 'c', 'd', 'e', 'f' 
    	};
    
    /**
     * Upper-case counterpart of hexTable, used when upper is true.
     */
    private final static char[] HEXTable ={
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F' 
    	};
  
    /**
     * 将Java系统的私钥转换为NetcaCrypto的密钥信息，其中只支持RSA密钥的转换
     * 
     * @param keyStore
     *            java系统的密钥对，其中privateKey必须为RSAPrivateCrtKey对象
     * @param alias
     *            密钥的别名，和存入时候的别名需要一致
     * @param pwd
     *            口令，如果无口令，则设定为空字符串
     * @return 转换后的KeyPair对象，如果错误则返回null
     */
    public static KeyPair getKeyPairFromKeyStore(KeyStore keyStore,String alias,String pwd)
    {
    	// Every failure returns null rather than throwing. That covers a null keystore, no key
    	// under alias, a key that is not an RSA CRT private key, a failed native encoding, and any
    	// exception, including one from a null pwd.
    	Logger logger = LoggerFactory.getLogger(Util.class);      

    	logger.debug("Enter getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),alias={}",alias);
    	
    	if(keyStore==null)
    		
    	{
    		logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),keystore=null");
    		
    		return null;
    	}
   
        try
        {
            // getKey returns null when the alias is missing or holds no key; a wrong password
            // throws instead and ends in the catch below.
            Key k=keyStore.getKey(alias,pwd.toCharArray());
            if(k==null)
            {
            	logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),keystore.getKey=null");
            	
            	return null;
            }
            // Only RSA keys that carry CRT parameters can be exported, because the native encoder
            // needs all eight values.
            if(!(k instanceof  RSAPrivateCrtKey))
            {
            	logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),unsupport key");
            	
            	return null;
            }
            RSAPrivateCrtKey csk=(RSAPrivateCrtKey)k;
            BigInteger modulus=csk.getModulus(); 
            BigInteger publicE=csk.getPublicExponent();
            BigInteger privateE=csk.getPrivateExponent();
            BigInteger prime1=csk.getPrimeP();
            BigInteger prime2=csk.getPrimeQ();
            BigInteger exponent1=csk.getPrimeExponentP();
            BigInteger exponent2=csk.getPrimeExponentQ();
            BigInteger coeffient=csk.getCrtCoefficient();

            // toByteArray may add a leading zero byte so that a value whose top bit is set stays
            // positive.
            byte[] rsaKey=encodeRSAPrivKey(modulus.toByteArray(),
            		publicE.toByteArray(),privateE.toByteArray(),prime1.toByteArray(),
            		prime2.toByteArray(),exponent1.toByteArray(),exponent2.toByteArray(),
            		coeffient.toByteArray());
            if(rsaKey==null)
            {
            	logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),encodeRSAPrivKey Fail");
            	
            	return null;
            }
            		
            Device dev=null;
            Hash hash=null;
            		
            try
            {
            	 // The key ID is the upper-case hex of a hash of the encoded key, so the same key
            	 // always maps to the same ID. An existing key pair under that ID is reused and
            	 // only a missing one is imported, so repeat calls do not import it twice.
            	 dev=Device.getPseudoDevice();
            	 // 以私钥编码的散列值作为密钥标识
            	 hash=dev.newHash(16384);
            	 hash.update(rsaKey);
                 String keyID=HexEncode(true,hash.doFinal());
                 KeyPair kp=dev.findKeyPair(1,keyID);
                 if(kp==null)
                 {
                 	kp=dev.importKeyPair(1,keyID, rsaKey);
                 }

                 logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password)");
            	 
            	 return kp;
            }
            finally
            {
            	// The hash is freed before the device that made it, and both are released even
            	// when the lookup or import throws.
            	if(hash!=null)
                	hash.free();
            	 
                if(dev!=null)
                	dev.free();
            }
        }
        catch(Exception e)
        {
        	logger.warn("getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password) catch exception",e);		
			
        	logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),return null");

            return null;
        }    
    }
    
    /**
     * 将Java系统的私钥转换为NetcaCrypto的密钥信息，其中只支持RSA密钥的转换
     * 
     * @param keyStore
     *            java系统的密钥对，其中privateKey必须为RSAPrivateCrtKey对象
     * @param cert
     *            证书，用来确定别名
     * @param pwd
     *            口令
     * @return 转换后的KeyPair对象，如果错误则返回null
     */
    public static KeyPair getKeyPairFromKeyStore(KeyStore keyStore,X509Certificate cert,String pwd)
    {
    
    	Logger logger = LoggerFactory.getLogger(Util.class);      

    	logger.debug("Enter getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password)");

		// Looks up the alias for the certificate, then hands over to the alias overload, so all of
		// that method's null cases apply too. A null keyStore is not checked here; the resulting
		// exception is caught below and null is returned.
		if(cert==null)
        {
        	logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password),cert=null");
        	
        	return null;
        }
        
        try
        {
        	// The hex dump of the whole certificate is built only when debug logging is on.
        	if(logger.isDebugEnabled())
        		
        		logger.debug(HexEncode(true,cert.getEncoded()));	

        	String alias=keyStore.getCertificateAlias(cert);
            if(alias==null)
            {
            	logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password),keystore.getCertificateAlias=null");
            	
            	return null;
            }
            		
            KeyPair  keyPair=getKeyPairFromKeyStore(keyStore,alias,pwd);

            logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password)");

            return keyPair;
        }
        catch(Exception e)
        {
            logger.warn("getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password) catch exception",e);		
			
            logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password)");

            return null;
        }
    }
    
    /**
     * 将Java系统的私钥转换为NetcaCrypto的密钥信息，其中只支持RSA密钥的转换
     * 
     * @param keyStore
     *            java系统的密钥对，其中privateKey必须为RSAPrivateCrtKey对象
     * @param cert
     *            证书，用来确定别名
     * @param pwd
     *            口令
     * @return 转换后的KeyPair对象，如果错误则返回null
     */   
    public static KeyPair getKeyPairFromKeyStore(KeyStore keyStore,Certificate cert,String pwd)
    {
    	// Converts the library's Certificate to a JCA X509Certificate and reuses the overload
    	// above; a null cert returns null at once.
    	if(cert==null)
    		return null;
    	else
    		return getKeyPairFromKeyStore(keyStore,cert.toX509Certificate(),pwd);
    }
    
    /**
     * Maps the public *_TYPE codes to the native EXTENSION_TYPE_* codes, so IA5STRING_TYPE 4
     * becomes 8. Any other value gives -1, which decodeDERString rejects.
     */
    private static int getExtType(int type)
    {
    	 if(type==OID_TYPE)
    		 return EXTENSION_TYPE_OID;
    	 else if(type==UTF8STRING_TYPE)
    		 return EXTENSION_TYPE_UTF8STRING;
    	 else if(type==PRINTABLESTRING_TYPE)
    		 return EXTENSION_TYPE_PRINTABLESTRING;
    	 else if(type==IA5STRING_TYPE)
    		 return EXTENSION_TYPE_IA5STRING;
    	 else if(type==VISIBLESTRING_TYPE)
    		 return EXTENSION_TYPE_VISIBLESTRING;
    	 else if(type==BMPSTRING_TYPE)
    		 return EXTENSION_TYPE_BMPSTRING;
    	 else
    		 return -1;
    }
    
    /**
     * Type codes taken by decodeDERStringEncode. getExtType picks six of them, and
     * decodeOctetString uses the OCTETSTRING code directly.
     */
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
    
    public static final int SUCCESS = 1;
    
    /**
     * 部分签名数据校验失败时的错误码
     */
    public static final int VERIFY_SIGNEDDATA_PARTLY_FAIL = -32;

    /**
     * Public string-type codes accepted by decodeDERString. Their numbers differ from the
     * EXTENSION_TYPE_* codes the native side takes, and getExtType converts between them.
     */
    public static final int OID_TYPE = 1;
    public static final int UTF8STRING_TYPE = 2;
    public static final int PRINTABLESTRING_TYPE = 3;
    public static final int IA5STRING_TYPE = 4;
    public static final int VISIBLESTRING_TYPE = 5;
    public static final int BMPSTRING_TYPE = 6;
    
    
    /**
     * Log levels passed unchanged to the native logger; initLog maps the level property names onto
     * these.
     */
    public static final int LOG_LEVEL_DEBUG=1;

    public static final int LOG_LEVEL_INFO=2;

    public static final int LOG_LEVEL_WARN=3;

    public static final int LOG_LEVEL_ERROR=4;

    public static final int LOG_LEVEL_FATAL=5;
    
    /**
     * Output modes for setLogConfigParam: openLog uses FILE and openLogInConsole uses CONSOLE.
     */
    private static final int LOG_MODE_FILE=1;

    private static final int LOG_MODE_CONSOLE=2;


    public static final int STORE_FLAG_REPLACE = 0;
    public static final int STORE_FLAG_ADDTEMP = 1;
    public static final int STORE_FLAG_RESTORE = 2;

    /*
     * 加密数据结构的标志
     */
    public static final int ENCRYPTED_DATA_FLAG_USE_Q7 = 1;
    public static final int ENCRYPTED_DATA_FLAG__NO_CONTENT_INFO = 2;

    public static final int ENCRYPTED_DATA_ALGORITHM_TDESCBC = 1;
    public static final int ENCRYPTED_DATA_ALGORITHM_AES128CBC = 2;
    public static final int ENCRYPTED_DATA_ALGORITHM_AES192CBC = 3;
    public static final int ENCRYPTED_DATA_ALGORITHM_AES256CBC = 4;
    public static final int ENCRYPTED_DATA_ALGORITHM_SM4CBC = 5;
    public static final int ENCRYPTED_DATA_ALGORITHM_SM1CBC = 6;
    public static final int ENCRYPTED_DATA_ALGORITHM_SSF33CBC = 7;


    /**
     * 将DER编码的Extension中尾部字符串转换成字符串对象，没有指定Extension的TYPE，可能不属于Extension
     * 
     * @param type
     *            字符串类型，可以选择以下类型： OID_TYPE：输出OID，如：1.2.3 <br>
     *            UTF8STRING_TYPE：输出UTF8编码的字符串 PRINTABLESTRING_TYPE：输出ASCII编码的字符串
     *            IA5STRING_TYPE：输出ASCII编码的字符串 <br>
     *            VISIBLESTRING_TYPE：输出ASCII编码的字符串 <br>
     *            BMPSTRING_TYPE：输出16比特Unicode字符串
     * @param data
     *            需要进行转换的字符串
     * @return 转换完成的字符串，如果失败则抛出异常
     * @throws PkiException
     */
    public static String decodeDERString(int type,byte[] data)throws PkiException
    {
    	
    	Logger logger = LoggerFactory.getLogger(Util.class);      
    	
    	if(logger.isDebugEnabled())
    	{
    		logger.debug("Enter decodeDERString(int type,byte[] data),type={},data={}",new Integer(type),HexEncode(true,data));	
    	}
    	
    	// The public code is translated first, so a code outside 1..6 fails before any native
    	// call.
    	int extType=getExtType(type);
    	if(extType<0)
    	{	
        	logger.debug("Leave decodeDERString(int type,byte[] data),bad type");

    		throw new PkiException("Bad Type");
    	}
    	
    	byte[] stringData=decodeDERStringEncode(extType,data);
    	if(stringData==null)
    	{
        	logger.debug("Leave decodeDERString(int type,byte[] data),decode fail");
    		throw new PkiException("Bad String Value");
    	}

    	// Single-byte types are checked one byte at a time. A byte above 0x7F casts to a char of
    	// at least 0xFF80 and fails the >127 test, so only 7-bit ASCII gets through.
    	if(type==OID_TYPE||type==PRINTABLESTRING_TYPE||type==IA5STRING_TYPE||type==VISIBLESTRING_TYPE)
    	{
    		char[] rtnValue=new char[stringData.length];
    		for(int i=0;i<stringData.length;i++)
    		{
    			rtnValue[i]=(char)stringData[i];
    			if(rtnValue[i]>127)
    			{
    		    	logger.debug("Leave decodeDERString(int type,byte[] data),bad data,not ascii");

    				throw new PkiException("Bad String Value");
    			}
    		}
    		
    		String rtn=new String(rtnValue);
    		
        	logger.debug("Leave decodeDERString(int type,byte[] data),return {}",rtn);

    		return rtn;
    	}
    	else if(type==UTF8STRING_TYPE)
    	{
    		try
    		{
    			// Malformed UTF-8 becomes replacement characters rather than an exception; the
    			// catch covers only the charset lookup.
    			String rtn=new String(stringData,"UTF-8");

        		logger.debug("Leave decodeDERString(int type,byte[] data),return {}",rtn);

        		return rtn;
    		}
    		catch(Exception e)
    		{
    			logger.error("decodeDERString(int type,byte[] data) throw exception",e);
    			
    			logger.debug("Leave decodeDERString(int type,byte[] data),input length error");

    			throw new PkiException("Bad String Value");
    		}
    	}
    	else
    	{
    		// The only type left is BMPSTRING, two big-endian bytes per char, so an odd byte count
    		// is rejected.
    		if((stringData.length%2)!=0)
    		{
    			logger.debug("Leave decodeDERString(int type,byte[] data),input length error");

    			throw new PkiException("Bad String Value");
    		}
    		
    		char[] rtnValue=new char[stringData.length/2];
    		
    		int index=0;
    		int pos=0;
    		
    		while(index<stringData.length)
    		{
    			// The high byte is sign-extended before the shift, and the final 0xffff mask
    			// removes that. Bytes 0x80 0x00 give -32768 + 0, masked to 0x8000; bytes 0x4E 0x2D
    			// give 0x4E2D.
    			rtnValue[pos]=(char)((((int)stringData[index]<<8)+((int)stringData[index+1]&0xff))&0xffff);
    			index+=2;
    			pos++;
    		}
    		
    		String rtn=new String(rtnValue);
    		
        	logger.debug("Leave decodeDERString(int type,byte[] data),return {}",rtn);

    		return rtn;
    	}
    	
    }
    
    /**
     * 将DER编码的Extension尾部的Octet String转换成数据，没有指定Extension类型，可能不属于Extension
     * 
     * @param data
     *            需要进行转换的字符串
     * @return 转换完成的数据
     * @throws PkiException
     */
    public static byte[] decodeOctetString(byte[] data)throws PkiException
    {
    	Logger logger = LoggerFactory.getLogger(Util.class);      
    	
    	if(logger.isDebugEnabled())
    	{
    		logger.debug("Enter decodeOctetString(byte[] data),data={}",HexEncode(true,data));	
    	}
    	
    	// Passes the native OCTETSTRING code directly, since no public type code maps to it.
    	byte[] rtn=decodeDERStringEncode(EXTENSION_TYPE_OCTETSTRING,data);
    	
    	if(logger.isDebugEnabled())
    	{
        	logger.debug("Leave decodeOctetString(byte[] data),return {}",HexEncode(true,rtn));
    	}
    	
    	return rtn;
    }
    
    
    /**
     * 打开日志文件
     * @param level 日志级别，可以是以下值：
     * <div>
     * <table border=1>
     * <thead>
     *  <tr><th>level 值</th><th>说明</th></tr>
     *  </thead>
     *  <div><tbody>
     *  <tr><td>LOG_LEVEL_DEBUG</td><td>调试级别，输出更多的内容</td></tr>
     *  <tr><td>LOG_LEVEL_INFO</td><td>一般进展信息</td></tr>
     *  <tr><td>LOG_LEVEL_WARN</td><td>警告信息</td></tr>
     *  <tr><td>LOG_LEVEL_ERROR</td><td>错误信息</td></tr>
     *  <tr><td>LOG_LEVEL_FATAL</td><td>致命错误信息</td></tr>
     *  </tbody></div>
     * </table>
     * </div>
     * @param fileName 打开的文件名
     * @throws PkiException
     */
    public static void openLog(int level,String fileName)throws PkiException
    {    	
    	Logger logger = LoggerFactory.getLogger(Util.class);      
    	
    	logger.debug("Enter openLog(int type,String fileName),type={},fileName={}",new Integer(level),fileName);
    	
    	byte[] fn=null;
    	
    	try
    	{
    		// The native side takes the file name as UTF-8 bytes. A null fileName throws here, and
    		// the catch turns that into PkiException.
    		fn=fileName.getBytes("UTF-8");
    	}
    	catch(Exception e)
    	{
        	logger.error("openLog(int type,String fileName) throw exception",e);
        	
        	logger.debug("Leave openLog(int type,String fileName)");
        	
    		throw new PkiException("Bad fileName");
    	}
    	
    	setLogConfigParam(level,LOG_MODE_FILE,fn);
    	
    	logger.debug("Leave openLog(int type,String fileName)");
    }
    
    /**
     * 控制台中打开log
     * @param level 日志级别，可以是以下值：
     * <div>
     * <table border=1>
     * <thead>
     *  <tr><th>level 值</th><th>说明</th></tr>
     *  </thead>
     *  <div><tbody>
     *  <tr><td>LOG_LEVEL_DEBUG</td><td>调试级别，输出更多的内容</td></tr>
     *  <tr><td>LOG_LEVEL_INFO</td><td>一般进展信息</td></tr>
     *  <tr><td>LOG_LEVEL_WARN</td><td>警告信息</td></tr>
     *  <tr><td>LOG_LEVEL_ERROR</td><td>错误信息</td></tr>
     *  <tr><td>LOG_LEVEL_FATAL</td><td>致命错误信息</td></tr>
     *  </tbody></div>
     * </table>
     * </div>
     * @throws PkiException
     */
    public static void openLogInConsole(int level)throws PkiException
    {
    	Logger logger = LoggerFactory.getLogger(Util.class);      
    	
    	logger.debug("Enter openLogInConsole(int type),type={}",new Integer(level));
    	
    	// Console mode passes a one-byte array holding zero in place of a file name.
    	byte[] fn=new byte[]{0};
    	
    	setLogConfigParam(level,LOG_MODE_CONSOLE,fn);
    	
    	logger.debug("Leave openLogInConsole(int type)");
    }
    
    
    /**
     * 根据配置文件打开日志文件
     * @param configFileName 配置文件名
     * @throws PkiException
     */
    public static void openLog(String configFileName)throws PkiException
    {    	
    	Logger logger = LoggerFactory.getLogger(Util.class);      
    	
    	logger.debug("Enter openLog(String configFileName),configFileName={}",configFileName);
    	
    	byte[] fn=null;
    	
    	try
    	{
    		// As in openLog(int, String), a null name is caught and reported as PkiException.
    		fn=configFileName.getBytes("UTF-8");
    	}
    	catch(Exception e)
    	{
        	logger.error("openLog(String configFileName) throw exception",e);
        	
        	logger.debug("Level openLog(String configFileName)");
        	
    		throw new PkiException("Bad configFileName");
    	}
    	
    	setLogConfigFile(fn);
    	
    	logger.debug("Level openLog(String configFileName)");
    }
    
    /**
     * Configures native logging from system properties at class load. net.belrerix.pki.type must be
     * Console or File, and net.belrerix.pki.level must be DEBUG, INFO, WARN, ERROR or FATAL. File
     * mode also needs net.belrerix.pki.filename. If any of these is missing or unknown, nothing is
     * configured. All errors are swallowed so class initialization continues.
     */
    private static void initLog()
    {
    	try
    	{
	    	String value = System.getProperty("net.belrerix.pki.type");
	    	if(value == null)
	    	{
	    		return ;
	    	}

	    	// The value 0 is never sent to the native side; each recognised type name sets a
	    	// LOG_MODE_* code, and any other returns first.
	    	int type = 0;
	    	if(value.equalsIgnoreCase("Console"))
	    	{
	    		type = LOG_MODE_CONSOLE;
	    	}
	    	else if(value.equalsIgnoreCase("File"))
	    	{
	    		type = LOG_MODE_FILE;
	    	}
	    	else
	    	{
	    		return ;
	    	}
	    	
	    	value = System.getProperty("net.belrerix.pki.level");
	    	if(value == null)
	    	{
	    	    return ;
	    	}

	    	int level = 0;
	    	if(value.equalsIgnoreCase("DEBUG"))
	    	{
	    		level = LOG_LEVEL_DEBUG;
	    	}
	    	else if(value.equalsIgnoreCase("INFO"))
	    	{
	    		level = LOG_LEVEL_INFO;
	    	}
	    	else if(value.equalsIgnoreCase("WARN"))
	    	{
	    		level = LOG_LEVEL_WARN;
	    	}
	    	else if(value.equalsIgnoreCase("ERROR"))
	    	{
	    		level = LOG_LEVEL_ERROR;
	    	}
	    	else if(value.equalsIgnoreCase("FATAL"))
	    	{
	    		level = LOG_LEVEL_FATAL;
	    	}
	    	else
	    	{
	    		return ;
	    	}
	    	
	    	if(type == LOG_MODE_CONSOLE)
	    	{
	    		openLogInConsole(level);
	    	}
	    	else
	    	{
	    		// File mode reads the file name only after type and level are valid; without a
	    		// name nothing is opened.
	    		String fileName = System.getProperty("net.belrerix.pki.filename");
	    		if(fileName == null)
		    	{
		    	    return ;
		    	}
	    		
	    		openLog(level,fileName);
	    	}
    	}
    	catch(Throwable e)
    	{}
    }
    
    /**
     * 对SM2密文进行DER编码 
     * 
     * @param input
     *            SM2密文
     * @return DER编码的SM2密文
     * @throws PkiException
     */
    public static byte[] encodeSM2Cipher(byte[] input)throws PkiException
    {
    	// Uses the fixed codes 7 and 0x7000; decodeSM2Cipher(byte[]) passes the same algorithm
    	// code 7.
    	return SM2CipherToDER(7,0x7000,input);
    }
    
    /**
     * 对国密密文进行DER编码 
     * 
     * @param algorithm
     *            算法
     * @param input
     *            国密密文
     * @return DER编码的密文
     * @throws PkiException
     */
    public static byte[] encodeSM2Cipher(int algorithm,byte[] input)throws PkiException
    {
    	// Only the algorithm varies; the format code stays 0x7000.
    	return SM2CipherToDER(algorithm,0x7000,input);
    }
    
    /**
	 * 从DER编码的SM2密文提取SM2密文
	 * 
	 * @param input
	 *            DER编码的SM2密文
	 * @return SM2密文
	 * @throws PkiException
	 */
    public static byte[] decodeSM2Cipher(byte[] input)throws PkiException
    {
    	// Uses algorithm code 7, matching encodeSM2Cipher(byte[]).
    	return SM2CipherFromDER(7,input);
    }
    
    /**
	 * 从DER编码的国密密文提取国密密文
	 * 
	 * @param algorithm
	 *            算法
	 * @param input
	 *            DER编码的国密密文
	 * @return 国密密文
	 * @throws PkiException
	 */
    public static byte[] decodeSM2Cipher(int algorithm,byte[] input)throws PkiException
    {
    	return SM2CipherFromDER(algorithm,input);
    }
    
    /**
     * 设置可信根证书
     * @param type 要设定的证书库关联的类型
     * @param store
     *            证书存储对象，如果为null，表示清空证书库
     * @throws PkiException
     */
    public static void setRootCert(int type,CertStore store)throws PkiException
    {
    	// A null store is sent as handle 0L; otherwise the store's native handle hStore is passed.
    	if(store==null)
    		setRootCert(type,0L);
    	else
    		setRootCert(type,store.hStore);
    }
    
    /**
     * 设置CA证书
     * @param type 要设定的证书库关联的类型
     * @param store
     *            证书存储对象，如果为null，表示清空证书库
     * @throws PkiException
     */
    public static void setCACert(int type,CertStore store)throws PkiException
    {
    	// Same null-to-0L rule as setRootCert.
    	if(store==null)
    		setCACert(type,0L);
    	else
    		setCACert(type,store.hStore);
    }
    
    
    /**
     * 设置错误代码，此错误代码将通过getLastError()进行获取
     * @param code 要设定的错误代码
     * @throws PkiException
     */
    public static native void setLastError(int code)throws PkiException;
    
    /**
     * 获取错误代码
     * @return 错误代码
     */
    public static native int getLastError();
    
    /**
	 * 将JSON编码的数据转换为DER编码
	 * 
	 * @param data
	 *            要转换的JSON字符串
	 * @return DER编码的数据
	 * @throws PkiException
	 */
    public static byte[] json2Der(String data)throws PkiException
    {
    	byte[] input;
    	
		try 
		{
			// The JVM always supports UTF-8, so this catch is not reached for a valid charset
			// name.
			input = data.getBytes("UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			throw new PkiException("bad encode");
		}
		
		// The argument is a byte[], so this calls the private native overload, not itself.
		return json2Der(input);
    }
    
    /**
	 * 将DER数据转换为JSON编码
	 * 
	 * @param input DER数据
	 * @param offset 数据偏移
	 * @param length 数据长度
	 * @return JSON字符串
	 * @throws PkiException
	 */
    public static String der2Json(byte[] input,int offset,int length)throws PkiException
    {
    	// The native result is decoded as UTF-8 text.
    	byte[] out=der2JsonByteArray(input,offset,length);
    	
		try 
		{
			return new String(out,"UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			throw new PkiException("bad encode");
		}
    }
    
    /**
	 * 将DER数据转换为JSON编码
	 * 
	 * @param input DER数据
	 * @return JSON字符串
	 * @throws PkiException
	 */
    public static String der2Json(byte[] input)throws PkiException
    {
    	// Converts the whole array; a null input fails on input.length.
    	return der2Json(input,0,input.length);
    }
    
    /**
	 * 配置外部加密机
	 * 
	 * @param type 设备类型
	 * @param dllPath 动态库路径，会转换为绝对路径
	 * @param config 配置数据
	 * @param pwd 口令，如果为null，表示无口令
	 * @throws PkiException
	 */
    public static void addDeviceProvider(int type, String dllPath, byte[] config, String pwd) throws PkiException
    {
    	// Only this four-argument overload makes the library path absolute, against the current
    	// working directory; the overloads that take configKey pass dllPath as given.
    	File f=new File(dllPath);
    	
    	dllPath=f.getAbsolutePath();
    	
    	byte[] dllPathByte = null;
    	byte[] pwdByte = null;
    	
    	try 
    	{
    		dllPathByte = dllPath.getBytes("UTF-8");
    	
    		if(pwd != null)
    			pwdByte = pwd.getBytes("UTF-8");
		} 
    	catch (UnsupportedEncodingException e) 
		{
			throw new PkiException("utf-8 encode fail",e);
		}
    	
    	// pwdByte stays null when no password is given, and the native side receives that null.
    	addDeviceProvider(type, dllPathByte, config, pwdByte);
    }
    
    /**
  	 * 配置外部加密机，无口令
  	 * 
  	 * @param type 设备类型
  	 * @param dllPath 动态库路径
  	 * @param config 配置数据
  	 * @throws PkiException
  	 */
    public static void addDeviceProvider(int type, String dllPath, byte[] config) throws PkiException
    {
    	// The cast selects the String-password overload; a bare null would also match the byte[]
    	// configKey overload and not compile.
    	addDeviceProvider(type, dllPath, config, (String)null);
    }
    
    /**
	 * 配置外部加密机，无口令
	 * 
	 * @param type 设备类型
	 * @param dllPath 动态库路径
	 * @param config 配置数据
	 * @param offset 配置数据偏移
	 * @param length 配置数据长度
	 * @param configKey 配置数据密钥
	 * @throws PkiException
	 */
    public static void addDeviceProvider(int type, String dllPath, byte[] config,int offset, int length, byte[] configKey) throws PkiException
    {
    	// The cast selects the seven-argument String-password overload.
    	addDeviceProvider(type, dllPath, config, offset, length, configKey, (String)null);
    }
    
    /**
 	 * 配置外部加密机，无口令
 	 * 
 	 * @param type 设备类型
 	 * @param dllPath 动态库路径
 	 * @param config 配置数据
 	 * @param configKey 配置数据密钥
 	 * @throws PkiException
 	 */
    public static void addDeviceProvider(int type, String dllPath, byte[] config, byte[] configKey) throws PkiException
    {
    	// Covers the whole config array; a null config fails on config.length.
    	addDeviceProvider(type, dllPath, config, 0, config.length, configKey, (String)null);
    }
    
    /**
	 * 配置外部加密机
	 * 
	 * @param type 设备类型
	 * @param dllPath 动态库路径
	 * @param config 配置数据
	 * @param offset 配置数据偏移
	 * @param length 配置数据长度
	 * @param configKey 配置数据密钥
	 * @param pwd 口令，如果为null，表示无口令
	 * @throws PkiException
	 */
    public static void addDeviceProvider(int type, String dllPath, byte[] config,int offset,int length, byte[] configKey, String pwd) throws PkiException
    {
    	byte[] dllPathByte = null;
    	byte[] pwdByte = null;
    	
    	try 
    	{
    		dllPathByte = dllPath.getBytes("UTF-8");
    	
    		if(pwd != null)
    			pwdByte = pwd.getBytes("UTF-8");
		} 
    	catch (UnsupportedEncodingException e) 
		{
			throw new PkiException("utf-8 encode fail",e);
		}
    	
    	// Calls the native overload that takes an offset, a length and the config key.
    	addDeviceProvider(type, dllPathByte, config, offset, length, configKey, pwdByte);
    }
    
    /**
  	 * 配置外部加密机
  	 * 
  	 * @param type 设备类型
  	 * @param dllPath 动态库路径
  	 * @param config 配置数据
  	 * @param configKey 配置数据密钥
  	 * @param pwd 口令，如果为null，表示无口令
  	 * @throws PkiException
  	 */
    public static void addDeviceProvider(int type, String dllPath, byte[] config, byte[] configKey, String pwd) throws PkiException
    {
    	// Covers the whole config array, passing the password through.
    	addDeviceProvider(type, dllPath, config, 0, config.length, configKey, pwd);
    }
    
    /**
   	 * 删除通过addDeviceProvider指定的外部加密机
   	 * 
   	 * @param type 设备类型
   	 * @throws PkiException
   	 */
    public static native void deleteDeviceProvider(int type) throws PkiException;
    
    /**
  	 * 设置环境变量
  	 * 
  	 * @param name 环境变量名
  	 * @param value 环境变量值
  	 * @throws PkiException
  	 */
    public static void setenv(String name,String value) throws PkiException
    {
    	byte[] nameByte = null;
    	byte[] valueByte = null;
    	
    	try 
    	{
    		// Only an encoding failure is wrapped in PkiException; a null name or value fails here
    		// with NullPointerException.
    		nameByte = name.getBytes("UTF-8");
    	
    		valueByte = value.getBytes("UTF-8");
		} 
    	catch (UnsupportedEncodingException e) 
		{
			throw new PkiException("utf-8 encode fail",e);
		}
    	
    	setenv(nameByte, valueByte);
    }
    
    /**
	 * 设置输入pin码框的调用对象，必须实现 net.belrerix.pki.IVerifyPwd
	 * 
	 * @param func
	 *            net.belrerix.pki.IVerifyPwd对象
	 * @throws PkiException
	 */
    public static native void setVerifyPwdUIObject(IVerifyPwd func)throws PkiException;
    
    /**
	 * 设置输入pin码框的调用类
	 * 
	 * @param vpwdclass
	 *            类
	 * @throws PkiException
	 */
    @Deprecated
    public static native void setVerifyPwdUIClass(Class vpwdclass)throws PkiException;
    
	/**
	 * 设置输入pin码框的调用类
	 * 
	 * @param vpwdclassName
	 *            类名
	 * @throws PkiException
	 */
    @Deprecated
    public static void setVerifyPwdUIClass(String vpwdclassName)throws PkiException
    {
    	Class vpwdclass;
    	
		try 
		{
			// Class.forName resolves the name through the class loader that loaded this class, so
			// the named class must be visible to it.
			vpwdclass = Class.forName(vpwdclassName);
		} 
		catch (ClassNotFoundException e) 
		{
			throw new PkiException("no such class:"+vpwdclassName,e);
		}
    	
    	setVerifyPwdUIClass(vpwdclass);
    }
    
    /**
	 * 由公钥算法和公钥值构造SubjectPublicKeyInfo的DER编码
	 * 
	 * @param algorithm 公钥算法，参考KeyFactory
	 * @param key 公钥
	 * @return SubjectPublicKeyInfo的DER编码
	 * @throws PkiException
	 */
    public static native byte[] newSubjectPublicKeyInfoEncode(int algorithm, byte[] key)throws PkiException;
    
    /**
 	 * PKCS#5标准的PBKDF2密钥派生
 	 * @param algorithm 散列算法
   	 * @param	password 口令
   	 * @param	salt Salt值
   	 * @param	count 迭代次数
   	 * @param	len	派生密钥长度
   	 * @return	派生得到的密钥
   	 * @throws PkiException 
   	 */
    public static native byte[] pkcs5PBKDF2(int algorithm, byte[] password, byte[] salt, int count, int len)throws PkiException;
    
    /**
     * 从密码导出对称密钥/IV(参考PKCS#12标准中的附录B1标准实现)
     *
     * @param hashAlgorithm 散列算法，参考Hash
     * @param id 密钥的使用目的：
     * <ol>
     * <li>
     * 如果是想得到密钥，则需要将其设定为1
     * </li>
     * <li>
     * 如果是想得到IV，则需要将其设定为2
     * </li>
     * <li>
     * 如果是想得到HMAC算法所需要的密钥，则需要将其设定为3
     * </li>
     * </ol>
     * @param password 口令
     * @param salt 盐数据
     * @param iterations 迭代次数
     * @param keyLength 密钥长度
     * @param flags 传0即可
     *
     * @return 生成出来的密钥数据
     *
     * @throws PkiException 异常
     */
	public static byte[] pkcs12KDF(int hashAlgorithm, int id,
			String password, byte[] salt, int iterations, int keyLength, int flags)throws PkiException
	{
		byte[] passwordByte;
		
    	// A null password reaches the native side as null rather than as an empty array.
    	if(password==null)
    	{
    		passwordByte=null;
    	}
    	else
    	{
	    	try 
	    	{
	    		passwordByte = password.getBytes("UTF-8");	
			} 
	    	catch (UnsupportedEncodingException e) 
			{
				throw new PkiException("utf-8 encode fail",e);
			}
    	}
    	
    	byte[] out= pkcs12KDF(hashAlgorithm,id,passwordByte,salt,iterations,keyLength,flags);
    	
    	// The UTF-8 copy of the password is overwritten with zeros once the native call returns.
    	if(passwordByte!=null)
    		Arrays.fill(passwordByte,(byte)0);
    	
    	return out;
	}
	
	/**
     * 与PKCS#12兼容的KDF算法(参考PKCS#12标准中的附录B1标准)
     *
     * @param hashAlgorithm 散列算法，参考Hash
     * @param id 密钥的使用目的：
     * <ol>
     * <li>
     * 如果是想得到密钥，则需要将其设定为1
     * </li>
     * <li>
     * 如果是想得到IV，则需要将其设定为2
     * </li>
     * <li>
     * 如果是想得到HMAC算法所需要的密钥，则需要将其设定为3
     * </li>
     * </ol>
     * @param password 口令
     * @param salt 盐数据
     * @param iterations 迭代次数
     * @param keyLength 密钥长度
     *
     * @return 生成出来的密钥数据
     *
     * @throws PkiException 异常
     */
	public static byte[] pkcs12KDF(int hashAlgorithm, int id,
			String password, byte[] salt, int iterations, int keyLength)throws PkiException
	{
		// Same as the seven-argument form with flags set to 0.
		return pkcs12KDF(hashAlgorithm,id,password,salt,iterations,keyLength,0);
	}

    /**
	 * 标准密钥派生函数接口
	 * @param algorithm 散列算法
	 * @param type 共享信息的用处
	 * @param secret 共享秘密 
	 * @param sharedInfo 共享信息
	 * @param keyLen 输出密钥材料的长度(byte)
	 * @return 基于上述数据进行密钥派生得到的密钥
	 * @throws PkiException
	 */
    public static native byte[] eccKDF(int algorithm,int type,byte[] secret,byte[] sharedInfo, int keyLen)throws PkiException;
    
    /**
     * 对密钥进行密钥包装
     * @param symAlgorithm 包装密钥的算法，参考SymmAlgorithm
     * @param useIV IV的使用方式
	 * @param kek 加密密钥
	 * @param key 被加密的密钥
     * @return 包装后的密钥数据
     * @throws PkiException
     */
    public static native byte[] keywrap(int symAlgorithm,boolean useIV,byte[] kek,byte[] key)throws PkiException;
    
    /**
     * 对密钥进行密钥解包装
     * @param symAlgorithm 密钥解包装的算法，参考SymmAlgorithm
     * @param useIV IV的使用方式
     * @param kek 解密密钥
     * @param wrappedKey 被解密的密钥密文数据
     * @return 密钥明文数据
     * @throws PkiException
     */
    public static native byte[] keyunwrap(int symAlgorithm,boolean useIV,byte[] kek,byte[] wrappedKey)throws PkiException;
    
    /**
     * 设置在addOrUpdateCertChain接口中允许传入的证书种类
     * @param allowCertType 允许的证书类型
     * @throws PkiException
     */
    public static void setAllowCertType(String allowCertType)throws PkiException
    {
    	byte[] param=null;
    	
    	try
    	{
    		// The native side takes the type list as UTF-8 bytes; a null argument is caught and
    		// reported as PkiException.
    		param=allowCertType.getBytes("UTF-8");
    	}
    	catch(Exception e)
    	{
    		throw new PkiException("bad allowCertType",e);
    	}
    	
    	setAllowCertType(param);
    }
    
    /**
     * 获取在addOrUpdateCertChain接口中允许传入的证书种类
     * @return 允许的证书种类
     */
    public static native String getAllowCertType();
    
    /**
     * The system property takes precedence over the environment variable. The library is copied to
     * a fresh, randomly named temp file and loaded from there, never from the configured path
     * itself. The extension is the text after the last '.', so a path ending in "x.so" gives "so".
     * Any Throwable, from copying or linking, returns false so loadJNI falls back to
     * java.library.path.
     */
    private static boolean loadJNIFromConfig()
    {
    	try
    	{
    		String jniPath=System.getProperty("net.belrerix.pki.jnipath");
    		if(jniPath==null)
    		{
    			jniPath=getenv("BelrerixJCryptoJniPath");
    			if(jniPath==null)
    				return false;
    		}
    		
    		String type="";
    		
    		int pos=jniPath.lastIndexOf(".");
    		if(pos!=-1)
    		{
    			type=jniPath.substring(pos+1);
    		}
    		
    		String tempPath=getTempJNIFileName(type);
    		
    		CopyFile(jniPath,tempPath);
    		
    		File jniFile=new File(tempPath);
    		// The copy is made readable, writable and executable, and deleteOnExit removes it when
    		// the JVM exits normally.
    		jniFile.setReadable(true);
    		jniFile.setWritable(true);
    		jniFile.setExecutable(true);
    		jniFile.deleteOnExit();
    		
    		System.load(tempPath);
    		
    		return true;
    	}
    	catch(Throwable e)
    	{
    		return false;
    	}
    }
    
    /**
     * Copies in 8192-byte chunks until read returns -1. In the finally block a close failure on
     * the input is ignored, while one on the output propagates to the caller.
     */
    private static void CopyFile(String srcPath,String descPath)throws Exception
    {
    	FileInputStream in=null;
    	FileOutputStream out=null;
    	byte[] buffer=new byte[8192];
    	
    	try
    	{
    		in=new FileInputStream(srcPath);
    		out=new FileOutputStream(descPath);
    		
    		while(true)
    		{
    			int length=in.read(buffer);
    			if(length==-1)
    			{
    				break;
    			}
    			else
    			{
    				out.write(buffer,0,length);
    			}
    		}
    	}
    	finally
    	{
    		if(in!=null)
    		{
    			try
    			{
    				in.close();
    			}
    			catch(Exception e) {}
    		}
    		
    		if(out!=null)
    		{
    			out.close();
    		}
    	}
    }
    
    private static String getTempJNIFileName(String type)throws Exception
    {
    	// The directory is chosen in this order: net.belrerix.pki.tmpdir, then java.io.tmpdir, then
    	// BelrerixJCryptoTmpDir.
    	String dir=System.getProperty("net.belrerix.pki.tmpdir");
    	if(dir==null)
    	{
    		dir=System.getProperty("java.io.tmpdir");
    		if(dir==null)
			{
    			dir=getenv("BelrerixJCryptoTmpDir");
    			if(dir==null)
    			{
    				// Reached only when all three sources are unset; loadJNIFromConfig catches
    				// this and returns false.
    				throw new Exception("no temp dir");
    			}
			}
    	}
    	
    	// generateSeed draws from the seed source and may block while it collects entropy; the
    	// random part gives each load its own file name.
    	SecureRandom sr=new SecureRandom();
    	// Sixteen random bytes become 32 hex characters, for example libBelrerixJCrypto_<32 hex>.so.
    	byte[] rand=sr.generateSeed(16);
    	
    	String value=dir
    			+File.separator
    			+"libBelrerixJCrypto_"
    			+Hex.encode(true,rand);
    	        
    	// A source path with no '.' gets the ".dll" extension.
    	if(type.length()==0)
    	{
        	value+=".dll";
    	}
    	else
    	{
    		value+="."+type;
    	}
    	
    	return value;
    }
    
    /**
     * 设置自定义的encode/decode接口
     * @throws PkiException
     */
    public static native void setEncodeCallback()throws PkiException;
    
    /**
     * Runs from the static initializer after the library loads; only Android VMs register the
     * native encode callback, and an Exception is swallowed.
     */
    private static void initEncodeCallback()
    {
    	try
    	{
	    	if(isAndroid())
	    	{
	    		setEncodeCallback();
	    	}
    	}
    	catch(Exception e)
    	{
    	}
    }
    
    private static boolean isAndroid()
    {
    	// Matches any java.vm.vendor value that contains "android" in any letter case.
    	String value=System.getProperty("java.vm.vendor");
        if(value==null)
            return false;
        else
        {
            if(value.toLowerCase().indexOf("android")==-1)
                return false;
        }
        
        return true;
    }
    
    /**
     * A SecurityManager may deny environment access; that case is reported as null, like an unset
     * variable, so callers move on to their next source.
     */
    static String getenv(String name)
    {
    	try
    	{
    		return System.getenv(name);
    	}
    	catch(SecurityException e)
    	{
    		return null;
    	}
    }
    
    /**
     * 对指定的序列执行扑克牌自检算法
     * @param seq 序列数据
     * @param offset 序列偏移
     * @param length 序列长度
     * @param length2 序列扑克牌长度
     * @param log10 置信概率
     * @return 如果序列合格则返回true，否则返回false
     * @throws PkiException 
     */
    public static native boolean pokerTest(byte[] seq,int offset,int length,int length2,double log10)throws PkiException;
    
    /**
     * 对指定的整个序列执行扑克牌自检算法
     * @param seq 序列数据
     * @param length2 序列扑克牌长度
     * @param log10 置信概率
     * @return 如果序列合格则返回true，否则返回false
     * @throws PkiException 
     */
    public static boolean pokerTest(byte[] seq,int length2,double log10)throws PkiException
    {
    	// Both short overloads test the whole array from offset 0.
    	return pokerTest(seq,0,seq.length,length2,log10);
    }
    
    /**
     * 对指定的整个序列执行扑克牌自检算法，置信概率为0.01
     * @param seq 序列数据
     * @param length2 序列扑克牌长度
     * @return 如果序列合格则返回true，否则返回false
     * @throws PkiException 
     */
    public static boolean pokerTest(byte[] seq,int length2)throws PkiException
    {
    	// The two-argument form is the three-argument one with log10 fixed at 0.01.
    	return pokerTest(seq,0,seq.length,length2,0.01);
    }

    /**
     * 根据口令进行PBE密钥派生后，加密数据
     * @param type 加密数据数据结构的格式，参考EncryptedData
     * @param algorithm 加密算法，参考SymmAlgorithm
     * @param digestAlgorithm 散列算法
     * @param iterations 迭代次数
     * @param keyLength 派生密钥长度
     * @param passwd 口令数据
     * @param inputData 需要加密的数据
     * @param offset 加密数据偏移
     * @param dataLength 加密数据长度
     * @return 加密数据数据结构的DER编码数据
     * @throws PkiException
     */
    public static byte[] pkcs5EncryptedDataEncrypt(int type,int algorithm,int digestAlgorithm,int iterations,int keyLength,byte[] passwd,byte[] inputData,int offset,int dataLength)throws PkiException
    {
    	// Passes 0L as the certificate handle to the native encryptor.
    	return pkcs5EncryptedDataEncrypt(0L,type,algorithm,digestAlgorithm,iterations,keyLength,passwd,inputData,offset,dataLength);
    }
    
    /**
     * 根据口令进行PBE密钥派生后，加密全部数据
     * @param type 加密数据数据结构的格式，参考EncryptedData
     * @param algorithm 加密算法，参考SymmAlgorithm
     * @param digestAlgorithm 散列算法
     * @param iterations 迭代次数
     * @param keyLength 派生密钥长度
     * @param passwd 口令数据
     * @param inputData 需要加密的数据
     * @return 加密数据数据结构的DER编码数据
     * @throws PkiException
     */
    public static byte[] pkcs5EncryptedDataEncrypt(int type,int algorithm,int digestAlgorithm,int iterations,int keyLength,byte[] passwd,byte[] inputData)throws PkiException
    {
    	// Whole-array form, also with a 0L certificate handle; a null inputData fails on its
    	// length.
    	return pkcs5EncryptedDataEncrypt(0L,type,algorithm,digestAlgorithm,iterations,keyLength,passwd,inputData,0,inputData.length);
    }
    
    /**
     * 根据口令解密加密的数据
     * @param password 口令数据
     * @param encryptedData 需要解密的数据
     * @param offset 需要解密的数据的偏移
     * @param dataLength 需要解密的数据的长度
     * @return 解密后的数据
     * @throws PkiException
     */
    public static byte[] encryptedDataDecryptByPwd(byte[] password,byte[] encryptedData,int offset,int dataLength)throws PkiException
    {
    	// Passes 0L as the certificate handle to the native decryptor.
    	return encryptedDataDecryptByPwd(0L,password,encryptedData,offset,dataLength);
    }
    
    /**
     * 根据口令解密加密的全部数据
     * @param password 口令数据
     * @param encryptedData 加密数据数据结构的DER编码数据
     * @return 解密后的数据
     * @throws PkiException
     */
    public static byte[] encryptedDataDecryptByPwd(byte[] password,byte[] encryptedData)throws PkiException
    {
    	// Whole-array form; a null encryptedData fails on its length.
    	return encryptedDataDecryptByPwd(0L,password,encryptedData,0,encryptedData.length);
    }
}
