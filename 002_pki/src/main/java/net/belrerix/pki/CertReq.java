/*
 * Models a certificate request held as a native handle, either created empty or decoded from
 * bytes. Subject fields and other attributes are written and read through a small set of private
 * get/set natives keyed by the ATTRIBUTE_* codes. String values cross the boundary as UTF-8 bytes,
 * and values read back are cut at the first zero byte. Signing uses a key pair, RSA-PSS parameters
 * or a caller-supplied hash-signing callback, and returns the signed output as bytes. The handle
 * must be released with free, or finalize releases it when the object is collected.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;

public final class CertReq implements Freeable{
	/**
	 * Native request handle; zero means none exists or it has been freed, and every native call
	 * takes it as its first argument.
	 */
	private long hCertReq = 0;
	/**
	 * Selector codes passed to the generic attribute natives; the same code is used when setting
	 * and when getting a field.
	 */
	private static final int ATTRIBUTE_VERSION = 0x01;
	private static final int ATTRIBUTE_SIGNALGO = 0x02;

	private static final int ATTRIBUTE_SUBJECT = 0x03;
	private static final int ATTRIBUTE_SUBJECT_REVERSE = 0x04;
	private static final int ATTRIBUTE_SUBJECT_C = 0x05;
	private static final int ATTRIBUTE_SUBJECT_ST = 0x06;
	private static final int ATTRIBUTE_SUBJECT_L = 0x07;
	private static final int ATTRIBUTE_SUBJECT_O = 0x08;
	private static final int ATTRIBUTE_SUBJECT_OU = 0x09;
	private static final int ATTRIBUTE_SUBJECT_CN = 0x0a;
	private static final int ATTRIBUTE_SUBJECT_EMAIL = 0x0b;
	private static final int ATTRIBUTE_SUBJECT_MULTI_OU = 0x0c;
	private static final int ATTRIBUTE_SUBJECT_MULTI_CN = 0x0d;
	private static final int ATTRIBUTE_SUBJECT_ENCODE_PARAM = 0x0e;
	private static final int ATTRIBUTE_ATTRIBUTE_COUNT = 0x0f;
	private static final int ATTRIBUTE_SMIMECAPABILITIES = 0x10;
	
	private final Logger logger = LoggerFactory.getLogger(CertReq.class);
	static{
		Util.loadJNI();
	}

	private static native long decodeCertReq(byte[]buf,int offset,int length);
	private static native long newCertReq();
	private static native void freeCertReq(long hCertReq);
	private static native int getIntegerAttribute(long hCertReq,int type);
	private static native long getPublicKey(long hCertReq);
	private static native void setStringAttribute(long hCertReq,int type,byte[] str);
	private static native byte[] sign(long hCertReq,long hKeyPair,int signAlgo);
	private static native byte[] getStringAttribute(long hCertReq,int type);
	private static native boolean verify(long hCertReq);
	private static native void setSubjectEncode(long hCertReq,byte[] str);
	private static native byte[] getSubjectEncode(long hCertReq);
	private static native byte[] getEncode(long hCertReq);
	private static native void addAttribute(long hCertReq,byte[] oid,byte[] value);
	private static native String getAttributeType(long hCertReq,int index);
	private static native byte[] getAttributeValue(long hCertReq,int index);
	private static native byte[] rsaPssSign(long hCertReq,long hKeyPair,int hashAlg,int maskGenAlg,int saltLen);
	private static native byte[] signCallback(long hCertReq,ICertReqSignHash signObj,byte[] spki,int bitSignAlgo,Object param)throws PkiException;
	/**
	 * 构造函数
	 * @throws PkiException
	 */
	public CertReq() throws PkiException{
		logger.debug("Enter CertReq()");
		hCertReq = newCertReq();
		
		// A zero handle means native creation failed, so construction throws instead of producing
		// an unusable object.
		if(hCertReq == 0){
			logger.debug("Leave CertReq(),newCertReq return null");
			throw new PkiException("New CertReq Fail");
		}

		logger.debug("Leave CertReq(),hCertReq={}",hCertReq);
	}

	/**
	 * 将收到的二进制数据(字节数组)解码为CertReq对象
	 * @param buf
	 * @param offset
	 * @param length
	 * @throws PkiException
	 */
	public CertReq(byte[] buf,int offset,int length)throws PkiException{
		logger.debug("Enter CertReq(byte[] data,int offset,int length),offset={},length={}",offset,length);
		// Only the range buf[offset, offset+length) is handed to native decoding, and a zero
		// result is treated as undecodable input.
		hCertReq = decodeCertReq(buf,offset,length);
		
		if(hCertReq == 0){
			logger.debug("Leave CertReq(byte[] data,int offset,int length),decodeCertReq return null");
			throw new PkiException("Decode CertReq Fail");
		}

		logger.debug("Leave CertReq(byte[] data,int offset,int length),hCertReq={}",hCertReq);
	}

	/**
	 * 将收到的二进制数据(字节数组)解码为CertReq对象
	 * @param buf
	 * @throws PkiException
	 */
	public CertReq(byte[] buf)throws PkiException{
		this(buf,0,buf.length);
	}

	/**
	 * 释放底层对象
	 */
	@Override
	public void free(){
		logger.debug("Enter free()");
		if(hCertReq != 0){
			logger.debug("hCertReq={}",hCertReq);
			freeCertReq(hCertReq);
			// Cleared to zero so a repeated free, or the later finalize, does not release the
			// handle twice.
			hCertReq = 0;
		}
		logger.debug("Leave free()");
	}

	public int getVersion()throws PkiException{
		logger.debug("Enter getVersion(),hCertReq={}",hCertReq);
		int ver = getIntegerAttribute(hCertReq,ATTRIBUTE_VERSION);
		logger.debug("Leave getVersion(),return {}",ver);
		return ver;
	}

	public int getSignAlgorithm()throws PkiException{
		logger.debug("Enter getSignAlgorithm(),hCertReq={}",hCertReq);
		int algo = getIntegerAttribute(hCertReq,ATTRIBUTE_SIGNALGO);
		logger.debug("Leave getSignAlgorithm(),return {}",algo);
		return algo;
	}

	public PublicKey getPublicKey(){
		logger.debug("Enter getPublicKey(),hCertReq={}",hCertReq);
		long hPublicKey = getPublicKey(hCertReq);
		
		// A zero handle from native code means the request holds no readable key, and null is
		// returned.
		if(hPublicKey == 0){
			logger.debug("Leave getPublicKey(),return null");
			return null;
		}

		// If wrapping the handle in a PublicKey throws, no wrapper owns the handle, so it is freed
		// directly below before returning null.
		try{
			PublicKey pubKey = new PublicKey(hPublicKey);
			logger.debug("Leave getPublicKey(),hPublicKey={}",hPublicKey);
			return pubKey;
		}catch(Exception e){
			logger.warn("getPublicKey() catch exception",e);
		}
		logger.debug("Leave getPublicKey(),return null");
		PublicKey.freePublicKey(hPublicKey);
		return null;
	}

	/**
	 * 为证书请求对象设置字符属性
	 * @param type
	 * @param string
	 * @throws PkiException
	 */
	private void setStringAttribute(int type,String string)throws PkiException{
		try{
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run in practice.
			setStringAttribute(hCertReq,type,string.getBytes("UTF-8"));
		}catch(UnsupportedEncodingException e){
			throw new PkiException("UTF-8编码出错");
		}
		
	}

	public void setSubject(String subject)throws PkiException{
		logger.debug("Enter setSubject(String value),hCertReq={},value={}",hCertReq,subject);
		setStringAttribute(ATTRIBUTE_SUBJECT,subject);
		logger.debug("Leave setSubject(String value)");
	}

	public void setSubject(boolean isReverse,String subject)throws PkiException{
		logger.debug("Enter setSubject(boolean reverse,String value),hCertReq={},reverse={},value={}",
				new Object[]{hCertReq,isReverse,subject});
		// The reverse flag only switches the attribute code, so the same string is sent to native
		// code in either case.
		if(isReverse)
			setStringAttribute(ATTRIBUTE_SUBJECT_REVERSE,subject);
		else
			setStringAttribute(ATTRIBUTE_SUBJECT,subject);
		logger.debug("Leave setSubject(String value)");
	}

	public void setC(String str) throws PkiException{
		logger.debug("Enter setC(String value),hCertReq={},value={}",hCertReq,str);
		setStringAttribute(ATTRIBUTE_SUBJECT_C,str);
		logger.debug("Leave setC(String value)");
	}

	public void setST(String str) throws PkiException{
		logger.debug("Enter setST(String value),hCertReq={},value={}",hCertReq,str);
		setStringAttribute(ATTRIBUTE_SUBJECT_ST,str);
		logger.debug("Leave setST(String value)");
	}

	public void setL(String str) throws PkiException{
		logger.debug("Enter setL(String value),hCertReq={},value={}",hCertReq,str);
		setStringAttribute(ATTRIBUTE_SUBJECT_L,str);
		logger.debug("Leave setL(String value)");
	}

	public void setO(String str) throws PkiException{
		logger.debug("Enter setO(String value),hCertReq={},value={}",hCertReq,str);
		setStringAttribute(ATTRIBUTE_SUBJECT_O,str);
		logger.debug("Leave setO(String value)");
	}

	public void setOU(String str) throws PkiException{
		logger.debug("Enter setOU(String value),hCertReq={},value={}",hCertReq,str);
		setStringAttribute(ATTRIBUTE_SUBJECT_OU,str);
		logger.debug("Leave setOU(String value)");
	}

	public void setOU(String[] str) throws PkiException{
		if(logger.isDebugEnabled()){
			if(str==null){
				logger.debug("Enter setOU(String[] value),hCertReq={},value=null",hCertReq);
			}else{
				logger.debug("Enter setOU(String[] value),hCertReq={},count={}",hCertReq,str.length);
				for(int i=0;i<str.length;i++){
					logger.debug(str[i]);
				}
			}
		}
		// A null array gets through the logging branch but then fails with a NullPointerException
		// when its length is read in setMultiStringAttribute.
		setMultiStringAttribute(ATTRIBUTE_SUBJECT_MULTI_OU,str);
		logger.debug("Leave setOU(String[] value)");
	}

	public void setCN(String str) throws PkiException{
		logger.debug("Enter setCN(String value),hCertReq={},value={}",hCertReq,str);
		setStringAttribute(ATTRIBUTE_SUBJECT_CN,str);
		logger.debug("Leave setCN(String value)");
	}

	public void setCN(String[] str) throws PkiException{
		if(logger.isDebugEnabled()){
			if(str==null){
				logger.debug("Enter setCN(String[] value),hCertReq={},value=null");
			}else{
				logger.debug("Enter setCN(String[] value),hCertReq={},count={}",hCertReq,str.length);
				for(int i=0;i<str.length;i++){
					logger.debug(str[i]);
				}
			}
		}
		setMultiStringAttribute(ATTRIBUTE_SUBJECT_MULTI_CN,str);
		logger.debug("Leave setCN(String[] value)");
	}

	public void setEmail(String str) throws PkiException{
		logger.debug("Enter setEmail(String value),hCertReq={},value={}",hCertReq,str);
		setStringAttribute(ATTRIBUTE_SUBJECT_EMAIL,str);
		logger.debug("Leave setEmail(String value)");
	}

	// Values are packed in reverse order as zero-terminated UTF-8 strings, followed by an extra zero
	private void setMultiStringAttribute(int type,String[] strings)throws PkiException{
		
		// An empty array is rejected before anything is sent to native code.
		if(strings.length==0)throw new PkiException("空属性数组");
		
		try{
			// The buffer size is an upper bound: six bytes per char plus one terminator per
			// string, plus one final zero. For example, {"ab","c"} gives 2*6+1 + 1*6+1 + 1 = 21
			// bytes.
			int length=0;
			
			for(int i=0;i<strings.length;i++,length++){
				length+=strings[i].length()*6;
			}
			
			length++;
			
			byte[] buf = new byte[length];
			int count=0;
			
			// Strings are copied from the last element to the first. {"ab","c"} becomes c,0,a,b,0
			// followed by the final 0, which is 6 of the 21 bytes.
			for(int i=strings.length-1;i>=0;i--){
				byte[] bs = strings[i].getBytes("UTF-8");
				
				for(int j=0;j<bs.length;j++){
					buf[count++]=bs[j];
				}
				
				buf[count++]=0;
			}
			
			buf[count++]=0;
			
			// The whole oversized buffer is sent, and the unused tail stays zero-filled.
			setStringAttribute(hCertReq,type,buf);
			
		}catch(UnsupportedEncodingException e){
			throw new PkiException("UTF-8编码出错");
		}
	}

	public byte[] sign(KeyPair keypair,int signAlgo)throws PkiException{
		logger.debug("Enter sign(KeyPair keypair,int algo),hCertReq={},algo={}",hCertReq,signAlgo);
		// The null check covers only the logging; keypair.hKeyPair is dereferenced on the next
		// line, so the key pair must be non-null.
		if(keypair!=null)keypair.log(logger);
		byte[] ret = sign(hCertReq,keypair.hKeyPair,signAlgo);
		logger.debug("Leave sign(KeyPair keypair,int algo)");
		return ret;
	}
	
	/**
	 * 对证书请求进行RSA-PSS格式的签名
	 * @param keypair 签名密钥对
	 * @param pssParam 签名参数
	 * @return
	 * @throws PkiException
	 */
	public byte[] sign(KeyPair keypair,RSAPSSParam pssParam)throws PkiException{
		logger.debug("Enter sign(KeyPair keypair,RSAPSSParam pssParam),hCertReq={}",hCertReq);
		if(keypair!=null)keypair.log(logger);
		// The three PSS settings are read from pssParam, which must be non-null, and passed as
		// plain ints to native signing.
		int hashAlg=pssParam.getHashAlgo();
		int maskGenAlg=pssParam.getMGFAlgo();
		int saltLen=pssParam.getSaltLen();
		if(logger.isDebugEnabled()){
			logger.debug("hashAlgo={},mgfAlgo={},saltLen={}",new Object[]{hashAlg,maskGenAlg,saltLen});
		}
		byte[] ret=rsaPssSign(hCertReq,keypair.hKeyPair,hashAlg,maskGenAlg,saltLen);
		logger.debug("Leave sign(KeyPair keypair,RSAPSSParam pssParam)");
		return ret;
	}

	/**
	 * Signing is delegated to native code, which is given signObj and param for producing the
	 * signature.
	 */
	public byte[] sign(ICertReqSignHash signObj,byte[] spki,int bitSignAlgo,Object param)throws PkiException{
		logger.debug("Enter sign(ICertReqSignHash signObj,byte[] spki,int algo,Object param),algo={}",bitSignAlgo);
		byte[] ret=null;
		
		try{
			ret=signCallback(hCertReq,signObj,spki,bitSignAlgo,param);
		}catch(PkiException e){
			logger.error("sign(ICertReqSignHash signObj,byte[] spki,int algo,Object param) throw exception",e);
			// Only last error code -161, together with a signObj that implements IGetErrorMessage,
			// replaces the exception with one carrying that object's message; all other failures
			// rethrow the original exception.
			if(Util.getLastError()==-161){
				if (signObj instanceof IGetErrorMessage) {// 处理错误码
					
					String errMsg = ((IGetErrorMessage) signObj).getErrorMessage();
					logger.error("errMsg:"+errMsg);
					logger.debug("Leave sign(ICertReqSignHash signObj,byte[] spki,int algo,Object param)");
					throw new PkiException(errMsg);
				}
			}
			logger.debug("Leave sign(ICertReqSignHash signObj,byte[] spki,int algo,Object param)");
			throw e;
		}

		logger.debug("Leave sign(ICertReqSignHash signObj,byte[] spki,int algo,Object param)");
		return ret;
	}

	public byte[] sign(ICertReqSignHash signObj,byte[] spki,int bitSignAlgo)throws PkiException{
		// Same as the four-argument form, with a null param.
		return sign(signObj,spki,bitSignAlgo,null);
	}

	/**
	 * Returns null when native code returns null or anything throws. Otherwise it decodes UTF-8 up
	 * to the first zero byte, so bytes A,B,0,C give "AB", and an array with no zero is used in
	 * full.
	 */
	private String getStringAttribute(int type){
		try{
			byte[] ret = getStringAttribute(hCertReq,type);
			
			if(ret==null)return null;
			
			int len=0;

			while(len<ret.length && ret[len]!=0)len++;

			return new String(ret,0,len,"UTF-8");
		}catch(Exception e){
			return null;
		}
	}

	public String getSubject(){
		logger.debug("Enter getSubject(),hCertReq={}",hCertReq);
		String ret=getStringAttribute(ATTRIBUTE_SUBJECT);
		logger.debug("Leave getSubject()");
		return ret;
	}

	public String getC(){
		logger.debug("Enter getC(),hCertReq={}",hCertReq);
		String ret=getStringAttribute(ATTRIBUTE_SUBJECT_C);
		logger.debug("Leave getC()");
		return ret;
	}

	public String getST(){
		logger.debug("Enter getST(),hCertReq={}",hCertReq);
		String ret=getStringAttribute(ATTRIBUTE_SUBJECT_ST);
		logger.debug("Leave getST()");
		return ret;
	}

	public String getL(){
		logger.debug("Enter getL(),hCertReq={}",hCertReq);
		String ret=getStringAttribute(ATTRIBUTE_SUBJECT_L);
		logger.debug("Leave getL()");
		return ret;
	}

	public String getO(){
		logger.debug("Enter getO(),hCertReq={}",hCertReq);
		String ret=getStringAttribute(ATTRIBUTE_SUBJECT_O);
		logger.debug("Leave getO()");
		return ret;
	}

	public String getOU(){
		logger.debug("Enter getOU(),hCertReq={}",hCertReq);
		String ret=getStringAttribute(ATTRIBUTE_SUBJECT_OU);
		logger.debug("Leave getOU()");
		return ret;
	}

	public String getCN(){
		logger.debug("Enter getCN(),hCertReq={}",hCertReq);
		String ret=getStringAttribute(ATTRIBUTE_SUBJECT_CN);
		logger.debug("Leave getCN()");
		return ret;
	}

	public String getEmail(){
		logger.debug("Enter getEmail(),hCertReq={}",hCertReq);
		String ret=getStringAttribute(ATTRIBUTE_SUBJECT_EMAIL);
		logger.debug("Leave getEmail()");
		return ret;
	}

	private String[] getMultipleValueAttribute(int type)throws PkiException{
		// The raw attribute bytes, which may be null, are passed unparsed to
		// Certificate.getMultipleValueAttribute to split into values.
		return Certificate.getMultipleValueAttribute(
                getStringAttribute(hCertReq,type));
	}
	
	public String[] getMultipleOU()throws PkiException{
		logger.debug("Enter getMultipleOU(),hCertReq={}",hCertReq);
		// Reads through the single-value code ATTRIBUTE_SUBJECT_OU, not the MULTI_OU code used by
		// setOU(String[]).
		String[] multiOU=getMultipleValueAttribute(ATTRIBUTE_SUBJECT_OU);
		
		if(logger.isDebugEnabled()){
			logger.debug("Leave getMultipleOU(),Count={}",multiOU.length);
			for(int i=0;i<multiOU.length;i++){
				logger.debug(multiOU[i]);
			}
		}
		
		return multiOU;
	}
	
	public String[] getMultipleCN()throws PkiException{
		logger.debug("Enter getMultipleCN(),hCertReq={}",hCertReq);
		// Likewise reads ATTRIBUTE_SUBJECT_CN rather than the MULTI_CN code used by
		// setCN(String[]).
		String[] multiCN=getMultipleValueAttribute(ATTRIBUTE_SUBJECT_CN);
		
		if(logger.isDebugEnabled()){
			logger.debug("Leave getMultipleCN(),Count={}",multiCN.length);
			for(int i=0;i<multiCN.length;i++){
				logger.debug(multiCN[i]);
			}
		}
		
		return multiCN;
	}

	public boolean verify(){
		logger.debug("Enter verify(),hCertReq={}",hCertReq);
		boolean ret = verify(hCertReq);
		logger.debug("Leave verify(),return {}",ret);
		return ret;
	}

	public void setSubjectEncode(byte[] subject)throws PkiException{
		logger.debug("Enter setSubjectEncode(byte[] value),hCertReq={}",hCertReq);
		setSubjectEncode(hCertReq,subject);
		logger.debug("Leave setSubjectEncode(byte[] value)");
	}

	public byte[] getSubjectEncode()throws PkiException{
		logger.debug("Enter getSubjectEncode(),hCertReq={}",hCertReq);
		byte[] ret = getSubjectEncode(hCertReq);
		logger.debug("Leave getSubjectEncode()");
		return ret;
	}

	public byte[] derEncode()throws PkiException{
		logger.debug("Enter derEncode(),hCertReq={}",hCertReq);
		byte[] ret = getEncode(hCertReq);
		logger.debug("Leave derEncode()");
		return ret;
	}

	/**
	 * The count comes from the integer attribute getter. The index given to getAttributeType and
	 * getAttributeValue is passed to native code with no range check on the Java side.
	 */
	public int getAttributeCount()throws PkiException{
		return getIntegerAttribute(hCertReq,ATTRIBUTE_ATTRIBUTE_COUNT);
	}

	public void setSubjectEncodeType(String type)throws PkiException{
		// The encoding parameter is sent as UTF-8 bytes through the generic string setter, like
		// any subject field.
		setStringAttribute(ATTRIBUTE_SUBJECT_ENCODE_PARAM,type);
	}

	public void addAttribute(String oid,byte[] value)throws PkiException{
		byte[] oid2=null;
		try{
			// The OID text is sent to native code as UTF-8 bytes, while the value bytes are passed
			// unchanged.
			oid2 = oid.getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			throw new PkiException("UTF-8编码出错");
		}
		addAttribute(hCertReq,oid2,value);
	}
	
	public String getAttributeType(int id)throws PkiException{
		return getAttributeType(hCertReq,id);
	}
	
	public byte[] getAttributeValue(int id)throws PkiException{
		return getAttributeValue(hCertReq,id);
	}
	
	/**
	 * Read through the same zero-terminated UTF-8 path as the subject fields, so it returns null
	 * when the attribute is absent or cannot be decoded.
	 */
	public String getSmimeCapabities(){
		logger.debug("Enter getSmimeCapabities(),hCertReq={}",hCertReq);
		String ret=getStringAttribute(ATTRIBUTE_SMIMECAPABILITIES);
		logger.debug("Leave getSmimeCapabities()");
		return ret;
	}
	
	public void setSmimeCapabities(String str)throws PkiException{		
		logger.debug("Enter setSmimeCapabities(String value),hCertReq={},value={}",hCertReq,str);
		setStringAttribute(ATTRIBUTE_SMIMECAPABILITIES,str);
		logger.debug("Leave setSmimeCapabities(String value)");
	}

	/**
	 * Releases the native handle when the object is collected, locking on the instance around
	 * free.
	 */
	protected void finalize()throws Throwable{
		try{
			synchronized(this){
				free();
			}
		}finally{
			super.finalize();
		}
	}
}
