package net.belrerix.pki.global;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.belrerix.pki.CertificateMismatchException;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;

/**
 * 给应用程序提供核心密码学功能的抽象类.
 * 你无法直接创建它的实例，但是你可以通过Pki.getInstance(String)静态函数，获得它的子类实例，
 * Pki.getInstance(String)将调用者的字符串参数provider 映射到 子类的完整类名，
 * 然后调用子类的构造函数，生成子类的实例。
 * 如果类加载器里面无法找到该类名，将导致获得子类实例失败。
 * 参数写成"belrerix"时使用net.belrerix.pki.impl.netcajni.BelrerixPki，
 * 写成"jce"时使用net.belrerix.pki.impl.jce.JCEPki。
 */
public abstract class Pki
{
	/**
	 * 加密证书类型
	 */
	public static final int USERCERT_TYPE_ENCRYPT = 1;
	/**
	 * 签名证书类型
	 */
	public static final int USERCERT_TYPE_SIGN = 2;
	
	/**
	 * 获得用户证书
	 * @param usertype
	 *            用户证书类型(加密、签名)
	 * @param snType
	 *            序列号类型
	 * @param sn
	 *            序列号
	 * @return X509证书
	 * @exception net.belrerix.pki.PkiException
	 */
	public abstract X509Certificate getUserCert(int usertype,String snType,String sn) throws PkiException;
	/**
	 * 解析一张证书
	 * @param x509cert
	 *            证书数据起始地址
	 * @param offset
	 *            证书数据偏移位置
	 * @param len
	 *            证书数据长度
	 * @return 证书对象
	 * @exception net.belrerix.pki.PkiException
	 */
	public abstract X509Certificate decodeCert(byte[] x509cert,int offset,int len) throws PkiException;
	
	/**
	 * 解析一张证书
	 * @param x509cert
	 *            证书数据
	 * @return 证书对象
	 * @exception net.belrerix.pki.PkiException
	 */
	public X509Certificate decodeCert(byte[] x509cert)  throws PkiException{
		// Whole-array overloads pass offset 0 and the full length, so a null array throws
		// NullPointerException here rather than in the implementation.
		return decodeCert(x509cert, 0, x509cert.length);
	}
	/**
	 * 解析一张证书
	 * @param x509Cert
	 *            证书数据
	 * @return 证书对象
	 * @exception net.belrerix.pki.PkiException
	 */
	public abstract X509Certificate decodeCert(String x509Cert) throws PkiException;
	
	public abstract IHash getHashObject(String algo) throws PkiException;
	/**
	 * 摘要计算
	 * @param algo hash算法
	 * @param data 数据起始位置
	 * @param offset 数据偏移量
	 * @param len 数据长度
	 * @return hash值
	 * @throws PkiException
	 */
	public byte[] hash(String algo,byte[] data,int offset,int len) throws PkiException{
		IHash hash = null;
		
		try{
			hash = getHashObject(algo);
			if(hash == null){
				throw new PkiException("getHashObject fail");
			}
			hash.update(data, offset, len);
			return hash.doFinal();
		}finally{
			// A null hash object means nothing was allocated, since instanceof is false for null.
			// This same free-in-finally pattern releases every worker object in this class.
			if(hash instanceof Freeable){
				((Freeable) hash).free();
			}
		}
	}
	/**
	 * 摘要计算
	 * @param algo hash算法
	 * @param data 数据
	 * @return hash值
	 * @throws PkiException
	 */
	public byte[] hash(String algo,byte[] data) throws PkiException{
		return hash(algo, data,0,data.length);
	}

	public abstract IEnvelopedDataEncrypt getEnvelopedDataEncryptObject()  throws PkiException;
	/**
	 * 数字信封加密
	 * 
	 * @param encCert
	 *            公钥证书数组
	 * @param tbePlain
	 *            待加密数据
	 * @param offset
	 *            数据起始地址
	 * @param nLen
	 *            数据长度
	 * @return 信封数据
	 * @exception net.belrerix.pki.PkiException
	 */
	public byte[] envelopedDataEncrypt(X509Certificate[] encCert, byte[] tbePlain,
			int offset, int nLen) throws PkiException {
		IEnvelopedDataEncrypt envelopedDataEncrypt = null;
		int number = 0;
		number = encCert.length;

		// An empty recipient array is rejected before any native object is allocated.
		if (number == 0) {
			throw new PkiException("no cert for encrypt");
		}

		try {
			envelopedDataEncrypt = this.getEnvelopedDataEncryptObject();
			if(envelopedDataEncrypt == null){
				throw new PkiException("getEnvelopedDataEncryptObject fail");
			}
			
			// Every certificate becomes a recipient of one envelope, and all of them are added
			// before encrypt is called.
			for (int i = 0; i < number; i++) {
				envelopedDataEncrypt.addCert(encCert[i]);
			}

			return envelopedDataEncrypt.encrypt(tbePlain, offset, nLen);
		} finally {
			if(envelopedDataEncrypt instanceof Freeable){
				((Freeable)envelopedDataEncrypt).free();
			}
		}
	}
	/**
	 * 数字信封加密
	 * 
	 * @param encCert
	 *            加密证书
	 * @param tbePlain
	 *            待加密数据
	 * @param offset
	 *            数据起始地址
	 * @param nLen
	 *            数据长度
	 * @return 信封数据
	 * @exception net.belrerix.pki.PkiException
	 */
	public byte[] envelopedDataEncrypt(X509Certificate encCert, byte[] tbePlain, int offset, int nLen)  throws PkiException{
		IEnvelopedDataEncrypt envelopedDataEncrypt = null;
		
		try {
			envelopedDataEncrypt = this.getEnvelopedDataEncryptObject();
			if(envelopedDataEncrypt == null){
				throw new PkiException("getEnvelopedDataEncryptObject fail");
			}
			
			envelopedDataEncrypt.addCert(encCert);

			return envelopedDataEncrypt.encrypt(tbePlain, offset, nLen);
		} finally {
			if(envelopedDataEncrypt instanceof Freeable){
				((Freeable)envelopedDataEncrypt).free();
			}
		}
	}
	/**
	 * 数字信封加密
	 * 
	 * @param encCert
	 *            公钥证书数组
	 * @param tbePlain
	 *            待加密数据
	 * @return 信封数据
	 * @exception net.belrerix.pki.PkiException
	 */
	public byte[] envelopedDataEncrypt(X509Certificate[] encCert, byte[] tbePlain)  throws PkiException{
		return this.envelopedDataEncrypt(encCert, tbePlain, 0, tbePlain.length);
	}
	/**
	 * 数字信封加密
	 * 
	 * @param encCert
	 *            加密证书
	 * @param tbePlain
	 *            待加密数据
	 * @return 信封数据
	 * @exception net.belrerix.pki.PkiException
	 */
	public byte[] envelopedDataEncrypt(X509Certificate encCert, byte[] tbePlain)  throws PkiException{
		return this.envelopedDataEncrypt(encCert, tbePlain, 0, tbePlain.length);
	}

	public abstract IEnvelopedDataMultiStepEncrypt getEnvelopedDataMultiStepEncryptObject()  throws PkiException;
	
	public abstract IEnvelopedDataDecrypt getEnvelopedDataDecryptObject()  throws PkiException;
	public abstract IEnvelopedDataDecrypt getEnvelopedDataDecryptObject(X509Certificate encCert) throws PkiException;
	/**
	 * 数字信封解密
	 * 
	 * @param encCert
	 *            解密所用的证书
	 * @param tbeDecrypt
	 *            待解密数据
	 * @param offset
	 *            数据起始地址
	 * @param nLen
	 *            数据长度
	 * @return 解密后的明文
	 * @exception net.belrerix.pki.PkiException
	 */
	public byte[] envelopedDataDecrypt(X509Certificate encCert,
			byte[] tbeDecrypt, int offset, int nLen) throws PkiException {
		IEnvelopedDataDecrypt envelopedDataDecrypt = null;
		
		try{
			envelopedDataDecrypt = getEnvelopedDataDecryptObject(encCert);
			if(envelopedDataDecrypt == null){
				throw new PkiException("getEnvelopedDataDecryptObject fail");
			}
			
			return envelopedDataDecrypt.decrypt(tbeDecrypt, offset, nLen);
		}finally{
			if(envelopedDataDecrypt instanceof Freeable){
				((Freeable)envelopedDataDecrypt).free();
			}
		}
	}
	
	/**
	 * 数字信封解密
	 * 
	 * @param tbeDecrypt
	 *            待解密数据
	 * @param offset
	 *            数据起始地址
	 * @param nLen
	 *            数据长度
	 * @return 解密后的明文
	 * @exception net.belrerix.pki.PkiException
	 */
	public byte[] envelopedDataDecrypt(byte[] tbeDecrypt, int offset, int nLen) throws PkiException {
		IEnvelopedDataDecrypt envelopedDataDecrypt = null;
		
		try{
			envelopedDataDecrypt = getEnvelopedDataDecryptObject();
			if(envelopedDataDecrypt == null){
				throw new PkiException("getEnvelopedDataDecryptObject fail");
			}
			
			return envelopedDataDecrypt.decrypt(tbeDecrypt, offset, nLen);
		}finally{
			if(envelopedDataDecrypt instanceof Freeable){
				((Freeable)envelopedDataDecrypt).free();
			}
		}
	}
	
	/**
	 * 数字信封解密
	 * 
	 * @param encCert
	 *            解密所用的证书
	 * @param tbeDecrypt
	 *            待解密数据
	 * @return 解密后的明文
	 * @exception net.belrerix.pki.PkiException
	 */
	public byte[] envelopedDataDecrypt(X509Certificate encCert, byte[] tbeDecrypt) throws PkiException {
		return this.envelopedDataDecrypt(encCert, tbeDecrypt, 0, tbeDecrypt.length);
	}
	
	/**
	 * 数字信封解密
	 * 
	 * @param tbeDecrypt
	 *            待解密数据
	 * @return 解密后的明文
	 * @exception net.belrerix.pki.PkiException
	 */
	public byte[] envelopedDataDecrypt(byte[] tbeDecrypt) throws PkiException {
		return this.envelopedDataDecrypt(tbeDecrypt, 0, tbeDecrypt.length);
	}

	public abstract IEnvelopedDataMultiStepDecrypt getEnvelopedDataMultiStepDecryptObject()  throws PkiException;
	public abstract IEnvelopedDataMultiStepDecrypt getEnvelopedDataMultiStepDecryptObject(X509Certificate encCert)  throws PkiException;
	/**
	 * 对数据进行签名(并携带证书)
	 * @param isDetached
	 * 			 是否是分离签名
	 * @param cert
	 *            签名证书
	 * @param tbsPlain
	 *            待签名数据
	 * @param offset
	 *            数据起始地址
	 * @param nLen
	 *            数据长度
	 * @return 签名后的SignedData或者DetachedSignedData
	 * @exception net.belrerix.pki.PkiException
	 */
	public byte[] signedDataSign(boolean isDetached,X509Certificate cert, byte[] tbsPlain,
			int offset, int nLen) throws PkiException {
		// Attached signing is one call. Detached signing uses update then final, so the output
		// carries no content.
		if(!isDetached){
			ISignedDataSign sign = null;
			
			try{
				sign = getSignedDataSignObject(cert);
				if(sign == null){
					throw new PkiException("getSignedDataSignObject fail");
				}
				
				return sign.sign(tbsPlain, offset, nLen);
			}finally{
				if(sign instanceof Freeable){
					((Freeable)sign).free();
				}
			}
		}else{
			ISignedDataDetachedSign detachedSign = null;
			
			try{
				detachedSign = getSignedDataDetachedSignObject(cert);
				if(detachedSign == null){
					throw new PkiException("getSignedDataDetachedSignObject fail");
				}
				
				detachedSign.detachedSignUpdate(tbsPlain, offset, nLen);
				
				return detachedSign.detachedSignFinal();
			}finally{
				if(detachedSign instanceof Freeable){
					((Freeable)detachedSign).free();
				}
			}
		}
	}
	/**
	 * 对数据进行签名(并携带证书)
	 * @param isDetached
	 * 			 是否是分离签名
	 * @param signCert
	 *            签名证书
	 * @param tbsPlain
	 *            待签名数据
	 * @return 签名后的SignedData或者DetachedSignedData
	 * @exception net.belrerix.pki.PkiException
	 */
	public byte[] signedDataSign(boolean isDetached,X509Certificate signCert,
			byte[] tbsPlain) throws PkiException {
		return this.signedDataSign(isDetached, signCert, tbsPlain, 0,
				tbsPlain.length);
	}
	
	public abstract ISignedDataSign getSignedDataSignObject(X509Certificate signCert) throws PkiException;
	public abstract ISignedDataMultiStepSign getSignedDataMultiStepSignObject(X509Certificate signCert)  throws PkiException;
	public abstract ISignedDataDetachedSign getSignedDataDetachedSignObject(X509Certificate signCert) throws PkiException;
	/**
	 * 判断是否是SIGNEDDATA格式,不校验合法性
	 * @param src
	 *            数据起始地址
	 * @param offset
	 *            数据偏移量
	 * @param nLen
	 *            数据长度
	 * @return 是否
	 */
	public abstract boolean isSignedData(byte[] src,int offset,int nLen);
	/**
	 * 判断是否是SIGNEDDATA格式,不校验合法性
	 * @param signData
	 *            签名数据
	 * @return 是否
	 */
	public boolean isSignedData(byte[] signData){
		return isSignedData(signData,0,signData.length);
	}
	/**
	 * 判断是否是DetachedSIGNEDDATA格式,不校验合法性
	 * @param src
	 *            数据起始地址
	 * @param offset
	 *            数据偏移量
	 * @param nLen
	 *            数据长度
	 * @return 是否
	 */
	public abstract boolean isDetachedSignedData(byte[] src,int offset,int nLen);
	/**
	 * 判断是否是DetachedSIGNEDDATA格式,不校验合法性
	 * @param signData
	 *            签名数据
	 * @return 是否
	 */
	public boolean isDetachedSignedData(byte[] signData){
		return isDetachedSignedData(signData, 0, signData.length);
	}
	
	public abstract ISignedDataVerify getSignedDataVerifyObject() throws PkiException;
	public abstract ISignedDataMultiStepVerify getSignedDataMultiStepVerifyObject() throws PkiException;
	public abstract ISignedDataDetachedVerify getSignedDataDetachedVerifyObject() throws PkiException;
	/**
	 * 验证签名(支持签名或者分离签名)
	 * @param tbsPlain
	 *            待验签数据
	 * @param offset
	 *            数据起始地址
	 * @param nLen
	 *            数据长度
	 * @param signData
	 *            签名数据
	 * @param signoffset
	 *            签名数据起始地址
	 * @param signnLen
	 *            签名数据长度
	 * @return 已解析好的签名证书
	 * @exception net.belrerix.pki.PkiException
	 */
	public X509Certificate signedDataVerify(byte[] tbsPlain, int offset,
			int nLen, byte[] signData, int signoffset, int signnLen)
			throws PkiException {
		X509Certificate validX509Cert = null;
		
		// Input that is not SignedData is rejected before any verify object is created, so nothing
		// needs freeing on this path.
		if(!isSignedData(signData, signoffset, signnLen)){
			throw new PkiException("not signeddata");
		}
		
		// This test runs only after isSignedData has accepted the data, so a detached signature
		// has to pass both checks. Detached data needs the caller's plaintext streamed through
		// init, update and final; attached data is verified on its own.
		if(isDetachedSignedData(signData, signoffset, signnLen)){
			ISignedDataDetachedVerify detachVerifyObj = null;
			
			try{
				detachVerifyObj = getSignedDataDetachedVerifyObject();
				if(detachVerifyObj == null){
					throw new PkiException("getSignedDataDetachedVerifyObject fail");
				}
				
				// The order matters: init with the signature, then update with the content, then
				// final. getSignCert is read only after final has returned without throwing.
				detachVerifyObj.detachedVerifyInit(signData, signoffset, signnLen);
				detachVerifyObj.detachedVerifyUpdate(tbsPlain, offset, nLen);
				detachVerifyObj.detachedVerifyFinal();
				
				validX509Cert = detachVerifyObj.getSignCert();
			}finally{
				if(detachVerifyObj instanceof Freeable){
					((Freeable)detachVerifyObj).free();
				}
			}
		}else{
			ISignedDataVerify verifyObj = null;
			
			try{
				verifyObj = getSignedDataVerifyObject();
				if(verifyObj == null){
					throw new PkiException("getSignedDataVerifyObject fail");
				}
				
				byte[] temp = verifyObj.verify(signData, signoffset, signnLen);
				
				if(temp.length != nLen){
					throw new PkiException("tbs mismatch");
				}
				
				// The attached branch has the signer's content embedded, so it is compared byte
				// for byte against the caller's range. The length check comes first so the loop
				// can never index past the end of either array.
				for(int i=0;i<nLen;i++){
					if(temp[i] != tbsPlain[offset+i]){
						throw new PkiException("tbs mismatch");
					}
				}
				
				validX509Cert = verifyObj.getSignCert();
			}finally{
				if(verifyObj instanceof Freeable){
					((Freeable)verifyObj).free();
				}
			}
		}

		return validX509Cert;
	}
	/**
	 * 验证签名(支持签名或者分离签名)
	 * @param tbsPlain
	 *            待验签数据
	 * @param signData
	 *            签名数据
	 * @return 已解析好的签名证书
	 * @exception net.belrerix.pki.PkiException
	 */
	public X509Certificate signedDataVerify(byte[] tbsPlain, byte[] signData)
			throws PkiException {
		return this.signedDataVerify(tbsPlain, 0, tbsPlain.length,
				signData, 0, signData.length);
	}
	
	abstract public boolean isKeyInserted();
	/**
	 * 获得产生随机数的对象
	 * @return 产生随机数的对象
	 * @exception net.belrerix.pki.PkiException
	 */
	public abstract IGenerateRandom getGenerateRandomObject() throws PkiException;
	/**
	 * 产生随机数
	 * @param len 生成随机数的长度
	 * @return 随机数
	 * @exception net.belrerix.pki.PkiException
	 */
	public byte[] generateRandom(int len) throws PkiException{
		IGenerateRandom generateRandom = null;
		
		try{
			generateRandom = getGenerateRandomObject();
			if(generateRandom == null){
				throw new PkiException("getGenerateRandomObject fail");
			}
			
			return generateRandom.generateRandom(len);
		}finally{
			if(generateRandom instanceof Freeable)
			{
				((Freeable)generateRandom).free();
			}
		}
	}
	
	/**
	 * 获得获取时间戳的对象
	 * 
	 * @exception net.belrerix.pki.PkiException
	 */
	abstract public IGetTimeStamp getGetTimeStampObject() throws PkiException;

	/**
	 * 获得校验时间戳的对象
	 * 
	 */
	abstract public IVerifyTimeStamp getVerifyTimeStampObject() throws PkiException;
	/**
	 * 校验时间戳
	 * 
	 * @param tbsPlain 
	 * 		需要校验的原文数据内容
	 * @param offset 
	 * 		需要校验的原文数据开始位置
	 * @param nLen 
	 * 		需要校验的原文数据长度
	 * @param tsToken 
	 * 		时间戳
	 * @param tokenOffset 
	 * 		时间戳开始位置
	 * @param tokenLen 
	 * 		时间戳长度
	 * @exception net.belrerix.pki.PkiException
	 */
	public Date verifyTimeStamp(byte[] tbsPlain, int offset, int nLen, byte[] tsToken, int tokenOffset,
			int tokenLen) throws PkiException{
		IVerifyTimeStamp verifyTimeStamp = null;
		
		try{
			verifyTimeStamp = getVerifyTimeStampObject();
			if(verifyTimeStamp == null){
				throw new PkiException("verifyTimeStamp fail");
			}
			 
			// The verifier must check the token before getTime is read. The null check on the
			// verifier reports "verifyTimeStamp fail".
			verifyTimeStamp.verifyTimeToken(tbsPlain, offset, nLen, 
					tsToken, tokenOffset, tokenLen);
			return verifyTimeStamp.getTime();
		}finally{
			if(verifyTimeStamp instanceof Freeable){
				((Freeable)verifyTimeStamp).free();
			}
		}
	}
	/**
	 * 校验时间戳
	 * 
	 * @param tbsPlain 
	 * 		需要校验的原文数据内容
	 * @param tsToken 
	 * 		时间戳
	 * @exception net.belrerix.pki.PkiException
	 */
	public Date verifyTimeStamp(byte[] tbsPlain, byte[] tsToken) throws PkiException{
		return this.verifyTimeStamp(tbsPlain, 0, tbsPlain.length, 
				tsToken, 0, tsToken.length);
	}
	
	/**
	 * Both maps are touched only inside synchronized static methods, which makes the class monitor
	 * guard them.
	 */
	private static Map<String,Pki> providerMap = new HashMap<String,Pki>();
	private static Map<String,String> providerClassMap = new HashMap<String,String>();
	/**
	 * 获得Pki的子类实例
	 * @param provider 实现类的名字。先查看addProvider所加入的Pki实例，
	 * 	再查看addProvider所加入的类名映射，若有则用java类加载器生成该类。
	 * 	否则到系统属性net.belrerix.pki.configure指定的配置文件上查找该provider映射的类名。
	 * 	若没找到，那么直接利用java类加载的方式，生成provider字样的类。
	 * 	如果你想调用NetcaPki，你应该用Pki.getInstance("belrerix") 或  addProvider("belrerix","net.belrerix.pki.impl.netcajni.BelrerixPki")
	 * @return Pki的子类实例，失败时返回null
	 */
	public synchronized static Pki getInstance(String provider){
		try{
		   // A Pki registered with addProvider(String,Pki) is returned as the same shared object
		   // on every call. Class-name mappings and configured names give a new instance each
		   // time.
		   Pki pki = providerMap.get(provider);
		   String className;
		   if(pki != null)
		   {
			   return pki;
		   }
		   else
		   {
			   className = providerClassMap.get(provider);
			   
			   if(className != null)
			   {
				   return (Pki) Class.forName(className).newInstance();
			   }
		   }
		   
		   // Lookup order is the registered instance, then the registered class name, then the
		   // configuration file, then the provider string itself. The aliases "belrerix" and "jce"
		   // are expanded only after this step, so a configured value of "jce" also maps.
		   className = getClassNameFromConfigure(provider);
		   
		   if(className.equals("belrerix"))
		   {
			   className = "net.belrerix.pki.impl.netcajni.BelrerixPki";
		   }
		   else if(className.equals("jce"))
		   {
			   className = "net.belrerix.pki.impl.jce.JCEPki";
		   }
		   
		   return (Pki) Class.forName(className).newInstance();
		}
		catch(Exception e){
			return null;
		}
	}
	
	/**
	 * 获得Pki的子类实例,并且初始化
	 * @param provider Pki子类实例的类名
	 * @param initString 要初始化的参数，为null时不初始化
	 * @return Pki的子类实例
	 * @exception PkiException
	 */
	public synchronized static Pki getInstance(String provider,String initString) throws PkiException{
		Pki pki = null;
		
		try{
			pki = getInstance(provider);
			
			if(pki == null){
				return null;
			}
			
			// A null initString skips init, so the instance is returned exactly as
			// getInstance(provider) produced it.
			if(initString == null){
				return pki;
			}
			
			pki.init(initString);
		}
		catch(PkiException e){
			// On a failed init the instance is freed if it is Freeable, and the exception is
			// rethrown, so the caller never receives a half-initialised object.
			if(pki instanceof Freeable){
				((Freeable)pki).free();
			}
			
			throw e;
		}
		
		return pki;
	}

	private static String getClassNameFromConfigure(String provider)
	{
		// Without the system property every provider maps to itself, and a missing key also falls
		// back to the provider string.
		String fileName = System.getProperty("net.belrerix.pki.configure");
		
		if(fileName == null){
			return provider;
		}

		FileInputStream in = null;
		
		try
		{
			in = new FileInputStream(fileName);
			Properties prop = new Properties();
			prop.load(in);
			String provider_ = prop.getProperty(provider);
			
			if(provider_ == null){
				return provider;
			}
			
			return provider_;
		}
		catch(Exception e)
		{
			return provider;
		}
		finally{
			if(in != null){
				// A failure to close is ignored because the class name has already been decided.
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * 结合getInstance()的第一个参数用于映射类名
	 * @param provider getInstance() 传入的名字
	 * @param pki 用于映射的Pki实例对象
	 */
	public synchronized static void addProvider(String provider,Pki pki)
	{
		providerMap.put(provider, pki);
	}
	
	/**
	 * 结合getInstance()的第一个参数用于映射类名
	 * @param provider getInstance() 传入的名字
	 * @param className 用于映射的类名
	 */
	public synchronized static void addProvider(String provider,String className)
	{
		providerClassMap.put(provider, className);
	}
	
	/**
	 * 删除映射关系
	 * @param provider
	 */
	public synchronized static void removeProvider(String provider)
	{
		// Both mappings are dropped, so a later getInstance falls back to the configuration file
		// or the literal name.
		providerMap.remove(provider);
		providerClassMap.remove(provider);
	}
	/**
	 * 初始化
	 * @param initString
	 * @exception net.belrerix.pki.PkiException
	 */
	abstract public void init(String initString) throws PkiException;
	/**
	 * 返回所有设备类对象的列表
	 * @return 设备类对象的列表
	 * @exception net.belrerix.pki.PkiException
	 */
	abstract public List<Device> getAllDevice() throws PkiException;
	/**
	 * 获得设备类对象
	 * @param devType
	 * @param devName
	 * @return 设备类对象
	 * @exception net.belrerix.pki.PkiException
	 */
	abstract public Device getDevice(String devType,String devName) throws PkiException;
	
	/**
	 * 获得所有设备上的证书列表
	 * @return 证书类对象列表
	 * @exception net.belrerix.pki.PkiException
	 */
	@SuppressWarnings("finally")
	public List<X509Certificate> getAllCertificates() throws PkiException{
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		List<Device> devices = null;
		Device device = null;
		List<X509Certificate> deviceCerts = null;
		
		// A null device list gives an empty result rather than an error.
		devices = getAllDevice();
		if(devices != null){
			try{
				for(Iterator<Device> it = devices.iterator();it.hasNext();){
					device = it.next();
					deviceCerts = device.getAllCertificates();
					if(deviceCerts != null){
						// Copies are added before the device's own certificates are freed, so the
						// result list never holds freed objects.
						try{
							addCertList(result,deviceCerts);
						}
						finally{
							// Each device's certificates are freed even when a dup fails, so
							// nothing leaks from a device already visited.
							for(Iterator<X509Certificate> it1 = deviceCerts.iterator();it1.hasNext();){
								X509Certificate cert = it1.next();

								if(cert instanceof Freeable){
									((Freeable)cert).free();
								}
							}
							deviceCerts.clear();
						}
					}
				}
			}
			finally{
				// Devices are always released, including when copying throws partway through.
				// Certificates already copied to result stay with the caller.
				freeDeviceList(devices);
			}
		}

		return result;
	}
	
	private void freeDeviceList(List<Device> list)
	{
		if(list == null){
			return;
		}
		
		Device it = null;

		for (Iterator<Device> iterator = list.iterator(); iterator
				.hasNext();) {
			it = iterator.next();
			if (it instanceof Freeable)
				((Freeable) it).free();
		}

		// The list is cleared after its elements are freed, so later code cannot reach freed
		// devices through it.
		list.clear();
	}
	/**
	 * 把源证书列表中证书的副本加入新列表中，旧列表对象需要手动清空
	 * @param des
	 *            新类列表
	 * @param src
	 *            源类列表
	 */
	private void addCertList(List<X509Certificate> des, List<X509Certificate> src) throws PkiException{
		if(src == null){
			return;
		}
		
		for (Iterator<X509Certificate> it = src.iterator(); it.hasNext();) {
			X509Certificate it2 = it.next();
			// Each certificate is duplicated because the caller frees the source list right after
			// this call.
			des.add(it2.dup());
		}
	}
	
	/**
	 * 安装证书
	 *
	 * @param cert
	 *            要安装的证书
	 */
	public void installCert(X509Certificate cert) throws PkiException {
		List<Device> devices = null;
		Device device = null;
		
		devices = getAllDevice();
		if(devices != null){
			try{
				for(Iterator<Device> it = devices.iterator();it.hasNext();){
					device = it.next();
					try{
						// The certificate goes onto the first device that accepts it. A
						// CertificateMismatchException moves on to the next device. Any other
						// PkiException stops the search and propagates.
						device.installCert(cert);
					}
					catch (CertificateMismatchException e) {
						//尝试下一个
						continue;
					}
					catch(PkiException e){
						throw e;
					}
					return;
				}
			}
			finally{
				freeDeviceList(devices);
			}
		}
		// This is reached when there are no devices or every device rejected the certificate.
		throw new CertificateMismatchException("mismatch cert");
	}
	
	/**
	 * 安装密钥对和证书
	 *
	 * @param encCert	加密证书
	 * @param signCert	签名证书
	 * @param encKeyPairType 密钥对类型
	 * @param encEnvelopedKeyPair  信封形式的密钥对
	 */
	public void installCert(X509Certificate encCert, X509Certificate signCert, String encKeyPairType, byte[] encEnvelopedKeyPair) throws PkiException {
		List<Device> devices = null;
		Device device = null;
		
		devices = getAllDevice();
		if(devices != null){
			try{
				for(Iterator<Device> it = devices.iterator();it.hasNext();){
					device = it.next();
					try{
						// The same first-match rule applies to the key pair together with its
						// encryption and signing certificates.
						device.installCert(encCert, signCert,encKeyPairType,encEnvelopedKeyPair);
					}
					catch (CertificateMismatchException e) {
						//尝试下一个
						continue;
					}
					catch(PkiException e){
						throw e;
					}
					return;
				}
			}
			finally{
				freeDeviceList(devices);
			}
		}
		// This is reached when no device accepted the key pair and certificates.
		throw new CertificateMismatchException("mismatch cert");
	}
}
