/*
 * Static helpers for JOSE (JWS/JWE) handling. They build and check the certificate parameters x5c,
 * x5t and x5t#S256 in a Header, decode base64url JSON values, check key-wrap and
 * content-encryption algorithm names against key lengths, and assemble byte inputs for key
 * derivation: the JWE AAD, the PBES2 salt and the ECDH-ES OtherInfo. addCertInfo turns a numeric
 * certIdType (0 to 4) into header entries through createx5c or createx5t. getCertIdByRegisterParam
 * maps a received header back to the same numbering. No state is kept; some lookups return null or
 * false on malformed input while others throw PkiException.
 */
package net.belrerix.pki.encoding.json.jose;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.Base64Url;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEHash;

/**
 * JOSE Api 
 * @Note for Internal use only!
 */
class Utils{

	
	/**
	 * 计算证书指纹
	 * @param signcert
	 * @param hashAlgo
	 * @param hashObj
	 * @return
	 * @throws PkiException
	 */
	private static byte[]  computeThumbprint(X509Certificate signcert,String hashAlgo,IHash hashObj) throws PkiException{
		
		 // The thumbprint is a digest of the whole DER encoding of the certificate, so the signer
		 // and the verifier must hash identical DER bytes.
		 byte[] der=signcert.derEncode();
		 return hashObj.hash(hashAlgo,der,0,der.length);
}

	/**
	 * 参数是否存在与  三个头中
	 * @param h1
	 * @param h2
	 * @param h3
	 * @return false是正确的
	 */
	static boolean hasDupItemInThreeHeaders(Header h1, Header h2, Header h3) {
		
			// All three pairs are checked (h1-h2, h1-h3, h2-h3), and the method returns on the
			// first pair that shares a parameter, so true means a duplicate exists and false is
			// the acceptable result.
			if(h1!=null)
			{
				if( h1.haveSameHeaderParams(h2) )
					return true;
				else if(h1.haveSameHeaderParams(h3) )
					return true;
			}
		
		
			// The h2-h3 pair is still compared when h1 is null.
			if(h2!=null)
			{
				if( h2.haveSameHeaderParams(h3) )
				return true;
			}
		    return false;
	}
	
	/**
	 * 生成x5c参数
	 * @param inHeader
	 * @param type
	 * @param cert
	 * @param certsChain
	 * @throws PkiException
	 */
	private static void createx5c(Header inHeader, int type, X509Certificate cert, ArrayList<X509Certificate> certsChain) throws PkiException {
		// Both x5c variants need the leaf certificate.
		if(cert==null)
			throw new PkiException("no set cert!");
		
		// x5c entries use standard Base64, not base64url. The leaf goes first, so
		// getRegisterParamCert and getX5CJsonCert, which read element 0, get it back.
		String certEncode=Base64.encode(true, false, 0, null, cert.derEncode(), 0, cert.derEncode().length);
		
		JSONArray x5cArray=new JSONArray();
		x5cArray.add(new JSONString(certEncode));
		
		// type 1: include the certificate chain
		if(type==1 && certsChain!=null)
		{
			// Chain certificates follow the leaf in list order, and null entries are skipped. Type
			// 2 yields a one-element array, which getCertIdByRegisterParam maps back to 2; a
			// longer array maps to 1.
			for(int i=0;i<certsChain.size();i++)
			{
				if(certsChain.get(i)!=null)
				{
					X509Certificate subCert=certsChain.get(i);
					
					String chainCertEncode=Base64.encode(true, false, 0, null, subCert.derEncode(), 0, subCert.derEncode().length);
					x5cArray.add(new JSONString(chainCertEncode));
					
				}
			}
		}
		inHeader.addHeaderValue("x5c", x5cArray);
	
	}
	


	/**
	 * 生成X5T或x5t#S256参数
	 * @param inHeader
	 * @param certIdType
	 * @param cert
	 * @param hashOp HASH 回调   为null时采用jce实现
	 * @throws PkiException
	 */
	private static void createx5t(Header inHeader, int certIdType, X509Certificate cert,IHash hashOp) throws PkiException {
	
		if(hashOp==null)
			hashOp=new JCEHash();
		
		// certIdType 3 selects SHA1 under "x5t"; any other value, which from addCertInfo can only
		// be 4, selects SHA256 under "x5t#S256".
		String hashAlgo;
        String name;
        // type 3: x5t (SHA1), otherwise x5t#S256
        if(certIdType==3)
        {
        	hashAlgo="SHA1";
        	name="x5t";
        }
        else
        {
        	hashAlgo="SHA256";
        	name="x5t#S256";
        }
        
		byte []thumbPrint=computeThumbprint(cert, hashAlgo, hashOp);
		if(thumbPrint==null)
			throw new PkiException("calc thumbPrint  fail!");
		
		// This is the same Base64Url call that verifyCertx5t uses, so a value written here
		// compares equal there.
		String encodeValue=Base64Url.encode(false, false, 0, null, thumbPrint, 0, thumbPrint.length);
		
		inHeader.addHeaderValue(name, encodeValue);
		
	}
	
	
	/**
	 * 添加证书信息参数
	 * @param inHeader
	 * @param certIdType
	 * @param cert
	 * @param hashOp
	 * @param certsChain
	 * @throws PkiException
	 */
	static void addCertInfo(Header inHeader,int certIdType,X509Certificate cert,IHash hashOp,ArrayList<X509Certificate> certsChain) throws PkiException
	{
		
		// 1 means x5c with chain, 2 means x5c with the leaf only, 3 means x5t, 4 means x5t#S256,
		// and 0 adds nothing; any other value throws.
		if(certIdType==1 
				|| certIdType==2 )
			createx5c(inHeader, certIdType,cert,certsChain);
		else if(certIdType==3 
				|| certIdType==4)
			createx5t(inHeader, certIdType,cert,hashOp);
		else if(certIdType==0)
		{}
		else
			throw new PkiException("unsupport certId!");	
	}
	
	/**
	 * 获取注册参数中的证书
	 * @param checkHeader
	 * @return
	 */
	static X509Certificate getRegisterParamCert(Header checkHeader) throws PkiException {
		// A null header or a missing x5c gives null, but an x5c that is present and malformed
		// throws. getX5CJsonCert instead returns null in every such case.
		if(checkHeader==null)
			return null;
		JSON x5cObject = checkHeader.getHeaderJsonValue("x5c");
		
		if(x5cObject!=null)
		{
			if( (x5cObject instanceof JSONArray) )
			{
				if(((JSONArray)x5cObject).size()<=0)
					throw new PkiException("bad json cert!");
				if(!(((JSONArray)x5cObject).get(0)  instanceof JSONString) )
					throw new PkiException("bad json cert!");
				
				JSONString certObject = (JSONString) ((JSONArray)x5cObject).get(0);
				// Only element 0 is parsed; any chain entries are ignored.
				return new X509Certificate(certObject.getString());
			}
			else
				throw new PkiException("bad json cert!");
			//见鬼 不应该出现非JSONArray的x5c
		}
		return null;
	}
	

	/**
	 * 从JWS ES近期格式 JSON字符串中获取数据到数组
	 * @param json
	 * @param name
	 * @return
	 */
	static byte[] getArrayFromBase64urlJSONString(JSONObject json,
			String name) {
		byte[] data=null;
		// A missing member, a non-string value, an empty string and a decode failure all give
		// null, so callers cannot tell these cases apart.
		JSON jsonEncode=json.getValue(name);
		if(!(jsonEncode instanceof JSONString))
			return null;
		
		 String strEncode= ((JSONString) jsonEncode).getString();
		
		if(strEncode.length()==0)
			return null;
		
		try {
			data=Base64Url.decode(false, true, strEncode);
		} catch (PkiException e) {
			return null;
		}
		
		return data;
	}


	/**
	 * 根据接收方注册头信息判断注册方使用证书方式
	 * @param checkHeader
	 * @return
	 */
	static int getCertIdByRegisterParam(Header checkHeader) {

		// Later checks override earlier ones, so x5c wins over x5t#S256, which wins over x5t. For
		// example, a header with x5t and a three-element x5c goes 3, then 2, then 1.
		int certId=0;
		if(checkHeader==null)
			return certId;
		
		if(checkHeader.haveHeaderParam("x5t"))
			certId=3;
		if(checkHeader.haveHeaderParam("x5t#S256"))
			certId=4;
		
		if(checkHeader.haveHeaderParam("x5c"))
		{
			certId=2;
			if( checkHeader.getHeaderJsonValue("x5c") instanceof JSONArray)
			{
				JSONArray x5cArray=(JSONArray) checkHeader.getHeaderJsonValue("x5c");
				if(x5cArray.size()>1)
					certId=1;
			}
			
			
		}
		return certId;
	}

	
	/**
	 * 获取ES的URL 编码
	 * @param data
	 * @return
	 */
	static String getBase64URLEncode(byte[] data) {
		
		// Null or empty data yields an empty string rather than an encoder call.
		if(data==null ||data.length==0)
			return "";
		
		return Base64Url.encode(false, false, 0, null, data, 0, data.length);
	}

	/**
	 * 检查encode是否是base64的数据
	 * @param encode
	 * @return true为通过、false 为未通过
	 */
	static boolean checkBase64Url(String encode) throws PkiException{
		
		// Decode failures are caught here, so the result only says whether Base64Url.decode
		// accepted the string.
		try {
			  Base64Url.decode(false, true,encode);
		} catch (PkiException e) {
			return  false;
		}
		
		return true;
	}

	/**
	 * 生成JWE中关于protectHeader 与AAD的拼接  
	 * @param headerEncode
	 * @param addEncode
	 * @return
	 */
	static byte[] genJWEEncryptedContentInfoAad(byte[] headerEncode,byte[] addEncode) {
		// A null header counts as empty, so the result then starts with the separator. addEncode
		// must not be null.
		if(headerEncode==null)
			headerEncode=new byte[0];
		byte []  aad=null;
		
		byte[] split=new byte[1];
		// Byte 46 is ASCII '.', so the result is header, '.', then the second part. For example, a
		// 3-byte header and a 2-byte second part give 6 bytes.
		split[0]=46;
		
		aad=new byte[headerEncode.length+1+addEncode.length];
		
		System.arraycopy(headerEncode, 0, aad, 0, headerEncode.length);
		System.arraycopy(split,0,aad,headerEncode.length,1);
		System.arraycopy(addEncode, 0, aad, headerEncode.length+1, addEncode.length);
		
		return aad;
	}

	/**
	 * 获取JSON类型的x5中证书
	 * @param x5cObj
	 * @return
	 */
	static X509Certificate getX5CJsonCert(JSON x5cObj) {
		// Any non-array value, an empty array, a non-string first element or a parse failure gives
		// null.
		if((x5cObj instanceof JSONArray) )
		{
			if(((JSONArray)x5cObj).size()<=0) {
				return null;
			}
			if(!(((JSONArray)x5cObj).get(0)  instanceof JSONString) )
			{
				return null;
			}
			JSONString certObject = (JSONString) ((JSONArray)x5cObj).get(0);
			
			try {
				return new X509Certificate(certObject.getString());
			} catch (PkiException e) {
				return null;
			}
			
		}
		else
		{
			return null;
		}
	}

	/**
	 * 检查JSON格式的X5T 与证书信息是否匹配
	 * @param x5tObject
	 * @param x5tString
	 * @param checkCert
	 * @param hashOp 摘要回调
	 * @return
	 */
	static boolean verifyCertx5t(JSON x5tObject, String x5tString, X509Certificate checkCert, IHash hashOp) throws PkiException {
	
		
		// Without a certificate nothing can match.
		if(checkCert==null)
		{
			return false;
		}
		
		// An absent thumbprint parameter is accepted whatever the certificate is.
		if(x5tObject!=null)
		{
			if( !(x5tObject  instanceof JSONString) )
				return false;
			
			String hashAlgo;
			// The name "x5t" selects SHA1; any other name selects SHA256.
			if(x5tString.equals("x5t"))
				hashAlgo="SHA1";
			else
				hashAlgo="SHA256";
			
			if(hashOp==null)
				hashOp=new JCEHash();
		
			byte []thumbPrint=computeThumbprint(checkCert, hashAlgo, hashOp);
			if(thumbPrint==null)
				throw new PkiException("calc thumbPrint  fail!");
			
			String encodeValue=Base64Url.encode(false, false, 0, null, thumbPrint, 0, thumbPrint.length);
			
			// The encoded strings are compared, so the received value must equal this encoder's
			// exact output.
			if(!encodeValue.equals(((JSONString) x5tObject).getString()))
			{
				return false;
			}
			else
				return true;
		}
	
		else
		{
			return true;//有点蛋疼 不过也就是hash指纹的置空 JOSE可以接受
		}

	}
	
	/**
	 * AES key-wrap names need 16, 24 or 32 bytes. Unknown names return true, so only a known AES
	 * name with the wrong length is rejected.
	 */
	static boolean IsKEKAlgoMatchKeyLength(String algo,
			int keyLen) {

		if(algo.equals("A128KW") || algo.equals("A128GCMKW")  )
		{
			if(keyLen==16)
				return true;
			else
				return false;
		}
		else if(algo.equals("A192KW") || algo.equals("A192GCMKW") )
		{
			if(keyLen==24)
				return true;
			else
				return false;
		}
		else if(algo.equals("A256KW") || algo.equals("A256GCMKW"))
		{
			if(keyLen==32)
				return true;
			else
				return false;
		}
		else
			return true;

		 
		
	}

	/**
	 * RSA, dir, ECDH-ES and SM2_3 accept any content algorithm. Each AES-wrap group accepts the
	 * same six names, so for those groups only cekAlgo matters, and SM4CBC-HSM3 is not among them.
	 * Any other kekAlgo gives false.
	 */
	static boolean isKEKAlgoMatchCEKAlgo(String kekAlgo, String cekAlgo) {
		
	
		if(kekAlgo.equals("RSA1_5")	|| kekAlgo.equals("RSA-OAEP") || kekAlgo.equals("RSA-OAEP-256")  )
			return true;
		
		else if(kekAlgo.equals("dir")
				|| kekAlgo.equals("ECDH-ES")  || kekAlgo.equals("SM2_3") )
			return true;
		else if(kekAlgo.equals("A128KW") || kekAlgo.equals("ECDH-ES+A128KW") || kekAlgo.equals("A128GCMKW") ||kekAlgo.equals("PBES2-HS256+A128KW") )
		{
			if(cekAlgo.equals("A128CBC-HS256") || cekAlgo.equals("A128GCM") || cekAlgo.equals("A192CBC-HS384") || cekAlgo.equals("A192GCM")
					|| cekAlgo.equals("A256CBC-HS512") || cekAlgo.equals("A256GCM") )
				return true;
			else
				return false;

		}

		else if(kekAlgo.equals("A192KW") || kekAlgo.equals("ECDH-ES+A192KW") || kekAlgo.equals("A192GCMKW")||kekAlgo.equals("PBES2-HS384+A192KW") )
		{
			if(cekAlgo.equals("A128CBC-HS256") || cekAlgo.equals("A128GCM") || cekAlgo.equals("A192CBC-HS384") || cekAlgo.equals("A192GCM")
					|| cekAlgo.equals("A256CBC-HS512") || cekAlgo.equals("A256GCM") )
				return true;
			else
				return false;
		}

		else if(kekAlgo.equals("A256KW") || kekAlgo.equals("ECDH-ES+A256KW") || kekAlgo.equals("A256GCMKW") ||kekAlgo.equals("PBES2-HS512+A256KW") )
		{
			if(cekAlgo.equals("A128CBC-HS256") || cekAlgo.equals("A128GCM") || cekAlgo.equals("A192CBC-HS384") || cekAlgo.equals("A192GCM")
					|| cekAlgo.equals("A256CBC-HS512") || cekAlgo.equals("A256GCM") )
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Lengths are in bytes. Each CBC-HS key is twice its AES size (A128CBC-HS256: 16 + 16 = 32),
	 * and each GCM key equals its AES size. Unknown names give false, unlike
	 * IsKEKAlgoMatchKeyLength.
	 */
	static boolean matchCEKLen(String algo,
			int keyLen) {
		if(algo.equals("A128CBC-HS256"))
		{
			if(keyLen==32)
				return true;
			else
				return false;
		}
		else if(algo.equals("A192CBC-HS384"))
		{
			if(keyLen==48)
				return true;
			else
				return false;
		}
		else if(algo.equals("A256CBC-HS512"))
		{
			if(keyLen==64)
				return true;
			else
				return false;
		}
		else if(algo.equals("A128GCM"))
		{
			if(keyLen==16)
				return true;
			else
				return false;
		}
		else if(algo.equals("A192GCM"))
		{
			if(keyLen==24)
				return true;
			else
				return false;
		}
		else if(algo.equals("A256GCM"))
		{
			if(keyLen==32)
				return true;
			else
				return false;
		}
		else if(algo.equals("SM4CBC-HSM3"))
		{
			if(keyLen==32)
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Null or any non-string JSON value gives null.
	 */
	static String getJSONString(JSON json) {
		
		if(!(json   instanceof JSONString) )
			return  null;
		return ((JSONString) json).getString();
	}

	/**
	 * intValue narrows the number to an int, and a non-number throws.
	 */
	static int getInterger(JSON json) throws PkiException {
		if(!(json instanceof JSONNumber))
			throw new PkiException("no JSONNumber object!");
		return ((JSONNumber) json).getNumber().intValue();
	}

	/**
	 * Unlike getArrayFromBase64urlJSONString, an empty string is passed to the decoder rather than
	 * rejected first.
	 */
	static byte[] getArrayFromBase64URLString(JSON json) {
		
		if(!(json   instanceof JSONString) )
			return  null;
		String str=((JSONString) json).getString();
		
		try {
			return Base64Url.decode(false, true, str);
		} catch (PkiException e) {
			return null;
		}
	}
	

	/**
	 * Null or empty input gives null, and so does a decode failure.
	 */
	static byte[] getArrayFromBase64URLString(String str) {
		
		if(str==null || str.isEmpty())
			return  null;
		try {
			return Base64Url.decode(false, true, str);
		} catch (PkiException e) {
			return null;
		}
	}

	/**
	 * The HMAC hash for PBES2 derivation, for example PBES2-HS384+A192KW gives SHA384.
	 */
	static String getPBES2KeyWrapDeriveHashAlgo(String algo) throws PkiException {
		if(algo.equals("PBES2-HS256+A128KW"))
			return "SHA256";
		else if(algo.equals("PBES2-HS384+A192KW"))
			return "SHA384";
		else if(algo.equals("PBES2-HS512+A256KW"))
			return "SHA512";
		else
			throw new PkiException("no support  PBES2KeyWrap algo "+algo);
	
	}

	/**
	 * The derived key length in bytes matches the wrap size in the name: A128KW gives 16, A192KW
	 * gives 24, A256KW gives 32.
	 */
	static int getPBES2KeyWrapDeriveKeyLength(String algo) throws PkiException {
		
		if(algo.equals("PBES2-HS256+A128KW"))
			return 16;
		else if(algo.equals("PBES2-HS384+A192KW"))
			return 24;
		else if(algo.equals("PBES2-HS512+A256KW"))
			return 32;
		else
			throw new PkiException("no support  PBES2KeyWrap algo "+algo);
	}

	/**
	 * The salt is the UTF-8 algorithm name, one zero byte, then the input salt. For example, the
	 * 18-byte "PBES2-HS256+A128KW" with a 16-byte salt gives 35 bytes, with the zero byte at index
	 * 18.
	 */
	static byte[] genPBES2Salt(String cekAlgoName, byte[] inputSalt) throws PkiException {
	
		byte[] algoByte=null;
		
		try {
			algoByte=cekAlgoName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("getBytes cekAlgoName "+cekAlgoName+"fail");
		}
		
		byte[] totalSalt=new byte[algoByte.length+1+inputSalt.length];
		Arrays.fill(totalSalt, (byte)0);
		
		System.arraycopy(algoByte, 0, totalSalt, 0, algoByte.length);
		System.arraycopy(inputSalt, 0, totalSalt, algoByte.length+1, inputSalt.length);
		
		return totalSalt;
	}

	/**
	 * The bytes are big-endian, most significant first; 256 encodes as 00 00 01 00.
	 */
	static byte[] encodeint4be(int value) {

		byte[] bytes = new byte[4];
        bytes[0] = (byte) ((value >>> (24)) & 0xFF);    
        bytes[1] = (byte) ((value >>> (16)) & 0xFF);  
        bytes[2] = (byte) ((value >>> (8)) & 0xFF);      
        bytes[3] = (byte) (value & 0xFF);  
        return bytes;
	}

	/**
	 * The result is in bits and becomes the keydatalen of OtherInfo. For ECDH-ES it follows the
	 * enc algorithm; for ECDH-ES+AxxxKW it is the wrap key size whatever enc is. Unsupported pairs
	 * throw, so -1 is never returned.
	 */
	static int getKekBit(String cek, String enc) throws PkiException {
		int bits=-1;
		if(cek.equals("ECDH-ES"))
		{
			if(enc.equals("A128CBC-HS256"))
				bits=256;
			else if(enc.equals("A192CBC-HS384"))
				bits=384;
			else if(enc.equals("A256CBC-HS512"))
				bits=512;
			else if(enc.equals("A128GCM"))
				bits=128;
			else if(enc.equals("A192GCM"))
				bits=192;
			else if(enc.equals("A256GCM"))
				bits=256;
			else if(enc.equals("SM4CBC-HSM3"))
				bits=256;
			else
				throw new PkiException( "no support cek algo "+cek+" enc algo "+enc);
		}
		else if(cek.equals("ECDH-ES+A128KW"))
			bits=128;
		else if(cek.equals("ECDH-ES+A192KW"))
			bits=192;
		else if(cek.equals("ECDH-ES+A256KW"))
			bits=256;
		else
			throw new PkiException( "no support cek algo "+cek+" enc algo "+enc);
		
		return bits;
	}

	/**
	 * US-ASCII and UTF-8 are charsets every Java platform must support, so these helpers turn the
	 * checked exception into a null result.
	 */
	static byte[] getASCIIArrayFromString(String str) {
		try {
			return  str.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e1) {
			return null;
		}
	}

	static  byte[] getUTF8ArrayFromString(String str)  {
		try {
			return str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			return null;
		}
	}
	static String getUTF8String(byte[] str)  {
		
		try {
			return new String(str,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			return null;
		}
	}

	static String getASCIIString(byte[] str) {
		try {
			return new String(str,"US-ASCII");
		} catch (UnsupportedEncodingException e1) {
			return null;
		}
	}

	/**
	 * The layout is a 4-byte length, AlgorithmID, a 4-byte length, PartyUInfo, a 4-byte length,
	 * PartyVInfo, then a 4-byte keydatalen. For example, ECDH-ES with A128GCM and no party info
	 * gives 4+7+4+0+4+0+4 = 23 bytes, ending 00 00 00 80.
	 */
	static byte[] encodeOtherInfo(String contentEncryptedAlgo, String cekAlgo, byte[] partyUInfo, byte[] partyVInfo) throws PkiException {
		//注意这是按照大端规则来做的整数编码哟
		  
		
		   int algorithmIDLen=0;
		   String algorithmID="";
		   // Direct ECDH-ES puts the enc name in AlgorithmID; the key-wrap variants put the alg
		   // name there.
		   if(cekAlgo.equals("ECDH-ES"))
		   {
			   // The char count serves as the UTF-8 byte count, which holds for the ASCII
			   // algorithm names compared in this class.
			   algorithmIDLen=contentEncryptedAlgo.length();
			   algorithmID=contentEncryptedAlgo;
		   }
		   else
		   {
			   algorithmIDLen=cekAlgo.length();
			   algorithmID=cekAlgo;
		   }
		   
		   int partyUInfoLen=(partyUInfo==null)?0:partyUInfo.length;
		   int partyVInfoLen=(partyVInfo==null)?0:partyVInfo.length;
		   // Unsupported alg and enc pairs throw here, before any buffer is allocated.
		   int keydatalen=getKekBit(cekAlgo,contentEncryptedAlgo);
		   
		   byte[] algorithmIDLenByte=encodeint4be(algorithmIDLen);
		   byte[] algorithmIDByte=getUTF8ArrayFromString(algorithmID);
		   
		   byte[] partyUInfoLenByte=encodeint4be(partyUInfoLen);
		   byte[] partyVInfoLenByte=encodeint4be(partyVInfoLen);
		   byte[] keydatalenByte=encodeint4be(keydatalen);

		   int totalLen=4+algorithmIDLen+4+
				   partyUInfoLen+4+partyVInfoLen+4;
		   byte[] shareInfo=new byte[totalLen];
		   
		   int pos=0;
		   
		   System.arraycopy(algorithmIDLenByte, 0, shareInfo, pos, 4);
		   pos+=4;
		   
		   System.arraycopy(algorithmIDByte, 0, shareInfo, pos, algorithmIDLen);
		   pos+=algorithmIDLen;
		   
		   System.arraycopy(partyUInfoLenByte, 0, shareInfo, pos, 4);
		   pos+=4;
		   
		   // A null party value still writes its zero length field.
		   if(partyUInfo!=null)
			   System.arraycopy(partyUInfo, 0, shareInfo, pos, partyUInfoLen);
		   pos+=partyUInfoLen;
		   
		   System.arraycopy(partyVInfoLenByte, 0, shareInfo, pos, 4);
		   pos+=4;
		   if(partyVInfo!=null)
			   System.arraycopy(partyVInfo, 0, shareInfo, pos, partyVInfoLen);
		   pos+=partyVInfoLen;
		   
		   System.arraycopy(keydatalenByte, 0, shareInfo, pos, 4);
		   pos+=4;
		   return shareInfo;
	}

	/**
	 * The bytes from normalize() are decoded as UTF-8, and a null result is reported as a
	 * PkiException.
	 */
	static String getNormalJSONString(JSONObject jObj) throws PkiException {
		byte[] normalizeEncode=jObj.normalize();
		if(normalizeEncode==null)
			throw new PkiException("JWS normalize encode fail!");
		try {
			return new String(normalizeEncode,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("JWS normalize New String fail!");
		}
	}


	
}
