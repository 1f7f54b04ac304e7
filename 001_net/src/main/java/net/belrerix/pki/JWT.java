/*
 * Wraps a native JWT held through the handle hJWT, which every native method receives. A token is
 * either built or parsed. To build one, create it by type, add claims, a nested token or an extra
 * protected header, then call sign, mac or one of the encrypt methods to get the compact text. To
 * parse one, decode the text, then verify or decrypt it, and read the header, the claims, a nested
 * token or the JWS/JWE view. The registered claims iss, sub, exp, nbf, iat and jti are kept as raw
 * text, aud as a JSON array, and any other claim as encoded JSON.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

public class JWT implements Freeable{
	/**
	 * Handle of the native JWT. Zero means there is no object: both public constructors throw
	 * rather than keep a zero handle, and free sets it back to zero.
	 */
	private long hJWT;
	private final Logger logger = LoggerFactory.getLogger(JWT.class);
	
	/**
	 * Type code passed to newJWT by the JWT(int) constructor; getType reports the native code of
	 * an existing token.
	 */
	public final static int JWS_TYPE = 1;
	public final static int JWE_TYPE = 2;
	
	/**
	 * Registered claim names. setClaim, getClaimValue and getClaimStringValue give aud its own
	 * branch and handle the other six as plain strings.
	 */
	public final static String ISSUER          = "iss";
    public final static String SUBJECT         = "sub";
    public final static String AUDIENCE        = "aud";
    public final static String EXPIRATION_TIME = "exp";
    public final static String NOT_BEFORE      = "nbf";
    public final static String ISSUED_AT       = "iat";
    public final static String JWT_ID          = "jti";
    
    /**
     * Values for the certIdType argument, forwarded unchanged to the native sign and
     * encryptByCert.
     */
    public final static int CERTID_TYPE_NONE      = 0;
    public final static int CERTID_TYPE_X5C       = 1;
    public final static int CERTID_TYPE_ONLY_CERT = 2;
    public final static int CERTID_TYPE_X5T       = 3;
    public final static int CERTID_TYPE_X5T_S256  = 4;
    
    static {
        // Loads the native library when the class is initialised, before any native method below
        // can be reached.
        Util.loadJNI();
    }
    
    private native static long newJWT(int type);
    private native static void freeJWT(long hJWT);
    private native static void setClaim(long hJWT,byte[] name,byte[] value);
    private native static void setNestedJWT(long hJWT,long hSubJWT);
    private native static void setAdditionalProtectedHeader(
    		long hJWT,byte[] header);
    private native static byte[] sign(long hJWT,int algoId,long hPrikey,int certIdType);
    private native static byte[] mac(long hJWT,int algoId,byte[] key);
    private native static byte[] encryptByCert(long hJWT,int cekAlgo,long hCert,int kekAlgo,int certIdType);
    private native static byte[] encryptByKey(long hJWT,int cekAlgo,byte[] cek,int kekAlgo);
    private native static byte[] encryptByPwd(
    		long hJWT,int cekAlgo,byte[] cek,int kekAlgo,int saltLen,int itCount);
    
    private native static long decode(byte[] jwt);
    private native static int getType(long hJWT);
    private native static boolean hasNestedJWT(long hJWT);
    private native static long getNestedJWT(long hJWT);
    private native static byte[] getHeader(long hJWT);
    private native static byte[] getClaimsEncode(long hJWT);
    private native static boolean verifySignature(long hJWT,long hCert);
    private native static boolean verifyMac(long hJWT,byte[] key);
	private native static void decryptByCert(long hJWT,long hPrikey);
	private native static void decryptByKey(long hJWT,byte[] cek);
	private native static long getJWS(long hJWT);
	private native static long getJWE(long hJWT);
	private native static byte[] getClaimValue(long hJWT,byte[] name);
	private native static byte[] encode(long hJWT);
	
	/**
	 * Wraps a handle the caller has already checked to be non-zero; getNestedJWT uses it.
	 */
	private JWT(long hJWT){
		this.hJWT = hJWT;
	}
	
    /**
     * Creates an empty native token of the given type and throws PkiException if the native side
     * returns a zero handle.
     */
    public JWT(int type) throws PkiException{
    	logger.debug("Enter JWT(int type),type={}",type);
      hJWT = newJWT(type);
      if(hJWT == 0){
    	  logger.error("JWT(int type) newJWT fail");
    	  throw new PkiException("newJWT fail");
      }
      logger.debug("Leave JWT(int type),return {}",hJWT);
   }
    
    /**
     * Parses the compact text, which is passed to the native decoder as UTF-8 bytes. A zero
     * handle, meaning decoding failed, is turned into a PkiException.
     */
    public JWT(String jwt) throws PkiException{
    	logger.debug("Enter JWT(String jwt),jwt={}",jwt);
    	try {
			hJWT = decode(jwt.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			 logger.debug("utf-8 encode fail",e);
			 throw new PkiException("utf-8 encode fail",e);
		}
        if(hJWT == 0){
      	  logger.error("JWT(String jwt) decode fail");
      	  throw new PkiException("decode fail");
        }
        logger.debug("Leave JWT(String jwt),return {}",hJWT);
    }
	 
    @Override
    public void free(){
    	logger.debug("Enter free()");
    	if(hJWT != 0){
    		freeJWT(hJWT);
    		hJWT = 0;
    	}
    	logger.debug("Leave free()");
    }
 
    /**
     * The value is always stored as text, but its form depends on the name. For
     * setClaim("aud","a") it becomes a one-element JSON array holding the string "a". For "sub"
     * with "x", the bytes of x are passed unchanged. For any unregistered name, the JSONString
     * encoding of the value is stored.
     */
    public void setClaim(String name,String value) throws PkiException{
    	logger.debug("Enter setClaim(String name,String value),name={},value={}",name,value);
    	if(name.equals(AUDIENCE)){
    		JSONString str = new JSONString(value);
    		JSONArray jsonArray = new JSONArray();
    		jsonArray.add(str);
    		try {
				setClaim(hJWT,name.getBytes("UTF-8"),jsonArray.encode().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				logger.debug("utf-8 encode fail",e);
				throw new PkiException("utf-8 encode fail",e);
			}
    	}else if(name.equals(ISSUER)||name.equals(SUBJECT)||
    			name.equals(EXPIRATION_TIME)||name.equals(NOT_BEFORE)||
    			name.equals(ISSUED_AT)||name.equals(JWT_ID)){
    		try {
				setClaim(hJWT,name.getBytes("UTF-8"),value.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				logger.debug("utf-8 encode fail",e);
				throw new PkiException("utf-8 encode fail",e);
			}
    	}else{
    		JSONString json = new JSONString(value);
    		try {
				setClaim(hJWT,name.getBytes("UTF-8"),json.encode().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				logger.debug("utf-8 encode fail",e);
				throw new PkiException("utf-8 encode fail",e);
			}
    	}
    	logger.debug("Leave setClaim(String name,String value)");
    }
    
    /**
     * Date claims bypass the string branches and store whatever Util.EncodeUTCTime produces for
     * the date. getExpirationTime, getNotBefore and getIssuedAt read it back with
     * Util.UTCTimeDecode.
     */
    private void setClaim(String name,Date t) throws PkiException{
    	try {
			setClaim(hJWT,name.getBytes("UTF-8"),Util.EncodeUTCTime(t));
		} catch (UnsupportedEncodingException e) {
			logger.debug("utf-8 encode fail",e);
			throw new PkiException("utf-8 encode fail",e);
		}
    }
    
    /**
     * Sets exp from a Date, stored through the private date form of setClaim.
     */
    public void setExpirationTime(Date t) throws PkiException{
    	logger.debug("Enter setExpirationTime(Date t),t={}",t);
    	setClaim(JWT.EXPIRATION_TIME,t);
    	logger.debug("Leave setExpirationTime(Date t)");
    }
    
    public void setNotBefore(Date t) throws PkiException{
    	logger.debug("Enter setNotBefore(Date t),t={}",t);
    	setClaim(JWT.NOT_BEFORE,t);
    	logger.debug("Leave setNotBefore(Date t)");
    }
    
    public void setIssuedAt(Date t) throws PkiException{
    	logger.debug("Enter setIssuedAt(Date t),t={}",t);
    	setClaim(JWT.ISSUED_AT,t);
    	logger.debug("Leave setIssuedAt(Date t)");
    }
    
    /**
     * For aud, a JSONArray is stored as encoded and a JSONString is first wrapped in a one-element
     * array; any other JSON type throws. The six other registered names accept only a JSONString,
     * whose bare string, not its JSON encoding, is stored. Other names store value.encode().
     */
    public void setClaim(String name,JSON value) throws PkiException{
    	logger.debug("Enter setClaim(String name,JSON value),name={}",name);
    	if(name.equals(AUDIENCE)){
    		try{
	    		if(value instanceof JSONArray){
	    			setClaim(hJWT,name.getBytes("UTF-8"),value.encode().getBytes("UTF-8"));
	    		}else if(value instanceof JSONString){
	    			JSONArray jsonArray = new JSONArray();
	    			jsonArray.add(value);
	    			setClaim(hJWT,name.getBytes("UTF-8"),jsonArray.encode().getBytes("UTF-8"));
	    		}else{
	    			throw new PkiException("bad json type");
	    		}
    		} catch (UnsupportedEncodingException e) {
    			logger.debug("utf-8 encode fail",e);
    			throw new PkiException("utf-8 encode fail",e);
    		}
    	}else if(name.equals(ISSUER)||name.equals(SUBJECT)||
    			name.equals(EXPIRATION_TIME)||name.equals(NOT_BEFORE)||
    			name.equals(ISSUED_AT)||name.equals(JWT_ID)){
    		if(value instanceof JSONString){
    			try {
					setClaim(hJWT,name.getBytes("UTF-8"),((JSONString)value).getString().getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					logger.debug("utf-8 encode fail",e);
	    			throw new PkiException("utf-8 encode fail",e);
				}
    		}else{
    			throw new PkiException("bad json type");
    		}
    	}else{
    		try {
				setClaim(hJWT,name.getBytes("UTF-8"),value.encode().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				logger.debug("utf-8 encode fail",e);
    			throw new PkiException("utf-8 encode fail",e);
			}
    	}
    	logger.debug("Leave setClaim(String name,JSON value)");
    }

    /**
     * Links the handle of subJwt into this token; subJwt is read directly, so it must not be null.
     */
    public void setNestedJWT(JWT subJwt) throws PkiException{
    	logger.debug("Enter setNestedJWT(JWT subJwt),subJwt={}",subJwt.hJWT);
    	setNestedJWT(hJWT,subJwt.hJWT);
    	logger.debug("Leave setNestedJWT(JWT subJwt)");
    }
    
    /**
     * The header object is encoded to JSON text and handed to the native side as UTF-8 bytes.
     */
    public void setAdditionalProtectedHeader(JSONObject header) throws PkiException{
    	logger.debug("Enter setAdditionalProtectedHeader(JSONObject header)");
    	String str = header.encode();
    	logger.debug("header={}",str);
    	byte[] tmp;
		try {
			tmp = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail",e);
			logger.debug("Leave setAdditionalProtectedHeader(JSONObject header) fail");
			throw new PkiException("json encode fail",e);
		}
    	setAdditionalProtectedHeader(hJWT,tmp);
    	logger.debug("Leave setAdditionalProtectedHeader(JSONObject header)");
    }
    
    /**
     * The native signer returns the finished token as bytes, which are read as UTF-8. The
     * certificate is logged only when it is non-null.
     */
    public String sign(int algo,Certificate cert,int certIdType) throws PkiException{
    	logger.debug("Enter sign(int algo,Certificate cert,int certIdType),algo={},"
    			+ "certIdType={}",algo,certIdType);
    	if(cert != null){
    		cert.log(logger);
    	}
    	byte[] jwt = sign(hJWT,algo,cert.hCert,certIdType);
    	String str;
		try {
			str = new String(jwt,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 decode fail",e);
			logger.debug("Leave sign(int algo,Certificate cert,int certIdType) fail");
			throw new PkiException("utf-8 decode fail",e);
		}
    	logger.debug("Leave sign(int algo,Certificate cert,int certIdType),return {}",str);
    	return str;
    }
    
    /**
     * Computes the MAC with the given key; the native result is the compact token, returned as a
     * UTF-8 string.
     */
    public String mac(int algo,byte[] key) throws PkiException{
    	logger.debug("Enter mac(int algo,byte[] key),algo={}",algo);
    	byte[] jwt = mac(hJWT,algo,key);
    	String str;
		try {
			str = new String(jwt,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 decode fail",e);
			logger.debug("Leave mac(int algo,byte[] key) fail");
			throw new PkiException("utf-8 decode fail",e);
		}
    	logger.debug("Leave mac(int algo,byte[] key),return {}",str);
    	return str;
    }
    
    /**
     * Encrypts to the certificate. The content and key algorithm codes and the certIdType are
     * forwarded as given, and the native bytes are returned as a UTF-8 string.
     */
    public String encryptByCert(int cekAlgo,Certificate cert,int kekAlgo,int certIdType) throws PkiException{
    	logger.debug("Enter encryptByCert(int cekAlgo,Certificate cert,int kekAlgo,int certIdType),"
    			+ "cekAlgo={},kekAlgo={},certIdType={}",new Object[]{cekAlgo,kekAlgo,certIdType});
    	if(cert != null){
    		cert.log(logger);
    	}
    	byte[] jwt = encryptByCert(hJWT,cekAlgo,cert.hCert,kekAlgo,certIdType);
    	String str;
		try {
			str = new String(jwt,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 decode fail",e);
			logger.debug("Leave encryptByCert(int cekAlgo,Certificate cert,int kekAlgo,int certIdType) fail");
			throw new PkiException("utf-8 decode fail",e);
		}
    	logger.debug("Leave encryptByCert(int cekAlgo,Certificate cert,int kekAlgo,int certIdType),return {}",str);
    	return str;
    }
    
    /**
     * Same flow as encryptByCert, but the key bytes are handed to the native side directly in
     * place of a certificate handle.
     */
    public String encryptByKey(int cekAlgo,byte[] key,int kekAlgo) throws PkiException{
    	logger.debug("Enter encryptByKey(int cekAlgo,byte[] key,int kekAlgo),cekAlgo={},kekAlgo={}",
    			cekAlgo,kekAlgo);
    	byte[] jwt = encryptByKey(hJWT,cekAlgo,key,kekAlgo);
    	String str;
		try {
			str = new String(jwt,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 decode fail",e);
			logger.debug("Leave encryptByKey(int cekAlgo,byte[] key,int kekAlgo) fail");
			throw new PkiException("utf-8 decode fail",e);
		}
    	logger.debug("Leave encryptByKey(int cekAlgo,byte[] key,int kekAlgo),return {}",str);
    	return str;
    }
    
    /**
     * Forwards the password, salt length and iteration count to the native side and returns its
     * output as a UTF-8 string.
     */
    public String encryptByPwd(int cekAlgo,byte[] pwd,int kekAlgo,int saltLen,int iterCount) throws PkiException{
    	logger.debug("Enter encryptByPwd(int cekAlgo,byte[] pwd,int kekAlgo,int saltLen,int iterCount),"
    			+ "cekAlgo={},kekAlgo={},saltLen={},iterCount={}",new Object[]{cekAlgo,kekAlgo,saltLen,iterCount});
    	byte[] jwt = encryptByPwd(hJWT,cekAlgo,pwd,kekAlgo,saltLen,iterCount);
    	String str;
		try {
			str = new String(jwt,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 decode fail",e);
			logger.debug("Leave encryptByPwd(int cekAlgo,byte[] pwd,int kekAlgo,int saltLen,int iterCount) fail");
			throw new PkiException("utf-8 decode fail",e);
		}
    	logger.debug("Leave encryptByPwd(int cekAlgo,byte[] pwd,int kekAlgo,int saltLen,int iterCount),return {}",str);
    	return str;
    }
    
    public int getType() throws PkiException{
    	logger.debug("Enter getType()");
    	int type = getType(hJWT);
    	logger.debug("Leave getType(),return {}",type);
    	return type;
    }
    
    public boolean hasNestedJWT() throws PkiException{
    	logger.debug("Enter hasNestedJWT()");
    	boolean value = hasNestedJWT(hJWT);
    	logger.debug("Leave hasNestedJWT(),return {}",value);
    	return value;
    }
    
    /**
     * A zero handle from the native side means there is no nested token and ends in a
     * PkiException. Otherwise the handle is wrapped through the private constructor.
     */
    public JWT getNestedJWT() throws PkiException{
    	logger.debug("Enter getNestedJWT()");
    	long handle = getNestedJWT(hJWT);
    	if(handle == 0){
    		logger.error("getNestedJWT fail");
    		logger.debug("Leave hasNestedJWT() fail");
    		throw new PkiException("no NestedJWT");
    	}
    	JWT subJwt =  new JWT(handle);
    	logger.debug("Leave hasNestedJWT(),return {}",handle);
    	return subJwt;
    }
   
    /**
     * Parsing of the raw header bytes is delegated to JWS.toJSONObject.
     */
    public JSONObject getHeader() throws PkiException{
    	logger.debug("Enter getHeader()");
    	byte[] data = getHeader(hJWT);
    	JSONObject json = JWS.toJSONObject(data);
    	logger.debug("Leave getHeader()");
    	return json;
    }
   
    /**
     * Decodes the claim set as UTF-8 JSON and throws unless the top level is an object, so callers
     * can rely on a JSONObject result.
     */
    public JSONObject getClaims() throws PkiException{
    	logger.debug("Enter getClaims()");
    	byte[] data = getClaimsEncode(hJWT);
    	JSON json;
		try {
			json = JSON.decode(new String(data,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 decode fail",e);
			logger.debug("Leave getClaims() fail");
			throw new PkiException("utf-8 decode fail",e);
		}
    	if(!(json instanceof JSONObject)){
    		logger.error("claim not json object");
    		logger.debug("Leave getClaims() fail");
    		throw new PkiException("claim not json object");
    	}
    	logger.debug("Leave getClaims()");
    	return (JSONObject)json;
    }
    
    /**
     * With a null certificate, a zero handle is passed, leaving the choice of verification key to
     * the native side.
     */
    public boolean verifySignature(Certificate cert) throws PkiException{
    	logger.debug("Enter verifySignature(Certificate cert)");
    	if(cert != null){
    		cert.log(logger);
    	}
    	boolean value = verifySignature(hJWT,cert==null? 0 : cert.hCert);
    	logger.debug("Leave verifySignature(Certificate cert),return {}",value);
    	return value;
    }

    public boolean verifyMac(byte[] key) throws PkiException{
    	logger.debug("Enter verifyMac(byte[] key)");
    	boolean value = verifyMac(hJWT,key);
    	logger.debug("Leave verifyMac(byte[] key),return {}",value);
    	return value;
    }
    
    /**
     * As in verifySignature, a null certificate becomes handle 0 for the native call.
     */
    public void decryptByCert(Certificate cert) throws PkiException{
    	logger.debug("Enter decryptByCert(Certificate cert)");
    	if(cert != null){
    		cert.log(logger);
    	}
    	decryptByCert(hJWT,cert==null? 0 : cert.hCert);
    	logger.debug("Leave decryptByCert(Certificate cert)");
    }
    
    public void decryptByKey(byte[] key) throws PkiException{
    	logger.debug("Enter decryptByKey(byte[] key)");
    	decryptByKey(hJWT,key);
    	logger.debug("Leave decryptByKey(byte[] key)");
    }
 
    public void decryptByPwd(byte[] pwd) throws PkiException{
    	logger.debug("Enter decryptByPwd(byte[] pwd)");
    	decryptByKey(hJWT,pwd);
    	logger.debug("Leave decryptByPwd(byte[] pwd)");
    }
	   	  	
    /**
     * A zero handle means the token is not a JWS and ends in a PkiException; otherwise it is
     * wrapped in a new JWS.
     */
    public JWS getJWS() throws PkiException{
    	logger.debug("Enter getJWS()");
    	long hJWS = getJWS(hJWT);
    	if(hJWS == 0){
    		logger.error("getJWS fail");
    		logger.debug("Leave getJWS() fail");
    		throw new PkiException("not JWS");
    	}
    	JWS jws = new JWS(hJWS);
    	logger.debug("Leave getJWS(),return {}",hJWS);
    	return jws;
    }
    
    /**
     * Mirrors getJWS: zero means the token is not a JWE, anything else is wrapped in a JWE.
     */
    public JWE getJWE() throws PkiException{
    	logger.debug("Enter getJWE()");
    	long hJWE = getJWE(hJWT);
    	if(hJWE == 0){
    		logger.error("getJWE fail");
    		logger.debug("Leave getJWE() fail");
    		throw new PkiException("not JWE");
    	}
    	JWE jwe =  new JWE(hJWE);
    	logger.debug("Leave getJWE(),return {}",hJWE);
    	return jwe;
    }
    
    /**
     * Returns the native serialisation of the current token as a UTF-8 string.
     */
    public String encode() throws PkiException{
    	logger.debug("Enter encode()");
    	byte[] jwt = encode(hJWT);
    	String str;
		try {
			str = new String(jwt,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("not utf-8 encode",e);
			logger.debug("Leave encode() fail");
			throw new PkiException("not utf-8 encode",e);
		}
    	logger.debug("Leave encode(),return {}",str);
    	return str;
    }
    
	/**
	 * Returns null when the native side has no value for the name. For aud, the text must decode
	 * to a JSON array or a PkiException is thrown. The six other registered claims are wrapped
	 * unparsed in a JSONString, matching how setClaim stores them without quotes. Any other claim
	 * is decoded as JSON.
	 */
	public JSON getClaimValue(String name) throws PkiException{
		logger.debug("Enter getClaimValue(String name),name={}",name);
		String value;
		try {
			byte[] valueEncode = getClaimValue(hJWT,name.getBytes("UTF-8"));
			if(valueEncode == null){
				logger.debug("Leave getClaimValue(String name),no value");
				return null;
			}
			value = new String(valueEncode,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("not utf-8 encode",e);
			logger.debug("Leave getClaimValue(String name) fail");
			throw new PkiException("not utf-8 encode",e);
		}
		JSON json;
		if(name.equals(JWT.AUDIENCE)){
			json = JSON.decode(value);
			if(!(json instanceof JSONArray)){
				logger.error("not josn array");
				logger.debug("Leave getClaimValue(String name) fail");
				throw new PkiException("not josn array");
			}
		}else if(name.equals(JWT.ISSUER)||name.equals(JWT.SUBJECT)||
				name.equals(JWT.EXPIRATION_TIME)||name.equals(JWT.NOT_BEFORE)||
				name.equals(JWT.ISSUED_AT)||name.equals(JWT.JWT_ID)){
			json = new JSONString(value);
		}else{
			json = JSON.decode(value);
		}
		logger.debug("Leave getClaimValue(String name)");
		return json;
	}
	
	/**
	 * Reduces a claim to one string. A JSONString yields its text. An aud array yields its only
	 * element, so ["a"] gives "a", while ["a","b"] or a non-string element throws. Any other JSON
	 * type throws, and a missing claim gives null.
	 */
	public String getClaimStringValue(String name) throws PkiException{
		logger.debug("Enter getClaimStringValue(String name),name={}",name);
		JSON json = getClaimValue(name);
		if(json == null){
			logger.debug("Leave getClaimStringValue(String name),no value");
			return null;
		}
		String value;
		if(json instanceof JSONString){
			value = ((JSONString)json).getString();
		}else if(name.equals(JWT.AUDIENCE)){
			// This cast holds because getClaimValue throws for aud unless the value decoded to a
			// JSONArray.
			JSONArray jsonArray = (JSONArray)json;
			if(jsonArray.size()!=1){
				logger.error("not josn string");
				logger.debug("Leave getClaimStringValue(String name) fail");
				throw new PkiException("not json string");
			}
			json = jsonArray.get(0);
			if(!(json instanceof JSONString)){
				logger.error("not josn string");
				logger.debug("Leave getClaimStringValue(String name) fail");
				throw new PkiException("not json string");
			}
			value = ((JSONString)json).getString();
		}else{
			logger.error("not josn string");
			logger.debug("Leave getClaimStringValue(String name) fail");
			throw new PkiException("not json string");
		}
		logger.debug("Leave getClaimStringValue(String name),return {}",value);
		return value;
	}

	/**
	 * Reads exp as a string and decodes it with Util.UTCTimeDecode, the reverse of
	 * setExpirationTime; returns null when the claim is absent.
	 */
	public Date getExpirationTime() throws PkiException{
		logger.debug("Enter getExpirationTime()");
		String str = getClaimStringValue(JWT.EXPIRATION_TIME);
		if(str == null){
			logger.debug("Leave getExpirationTime(),no value");
			return null;
		}
		Date t;
		try {
			t = Util.UTCTimeDecode(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail");
			logger.debug("Leave getExpirationTime() fail");
			throw new PkiException("utf-8 encode fail");
		}
		logger.debug("Leave getExpirationTime(),return {}",t);
		return t;
	}
	
	/**
	 * Same flow as getExpirationTime, applied to nbf.
	 */
	public Date getNotBefore() throws PkiException{
		logger.debug("Enter getNotBefore()");
		String str = getClaimStringValue(JWT.NOT_BEFORE);
		if(str == null){
			logger.debug("Leave getNotBefore(),no value");
			return null;
		}
		Date t;
		try {
			t = Util.UTCTimeDecode(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail");
			logger.debug("Leave getNotBefore() fail");
			throw new PkiException("utf-8 encode fail");
		}
		logger.debug("Leave getNotBefore(),return {}",t);
		return t;
	}
	  
	/**
	 * Same flow as getExpirationTime, applied to iat.
	 */
	public Date getIssuedAt() throws PkiException{
		logger.debug("Enter getIssuedAt()");
		String str = getClaimStringValue(JWT.ISSUED_AT);
		if(str == null){
			logger.debug("Leave getIssuedAt(),no value");
			return null;
		}
		Date t;
		try {
			t = Util.UTCTimeDecode(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail");
			logger.debug("Leave getIssuedAt() fail");
			throw new PkiException("utf-8 encode fail");
		}
		logger.debug("Leave getIssuedAt(),return {}",t);
		return t;
	}
}
