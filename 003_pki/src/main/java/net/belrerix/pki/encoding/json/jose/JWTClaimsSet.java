/*
 * Stores JWT claims in a Header keyed by claim name and encodes them as normalized JSON bytes. The
 * typed setters check their input and store the registered claims, with the three time claims held
 * as whole seconds. The getters read the same map back, turning seconds into Date values and an
 * audience into a string array. The first encode call, or the byte-array constructor, fixes the
 * encoded bytes, so all claims should be set before encoding, because later setters do not change
 * what encode returns.
 */
package net.belrerix.pki.encoding.json.jose;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONString;

public class JWTClaimsSet {
	private Header claimsSet;
	/**
	 * Holds the cached encoding; it stays null until encode runs, unless the byte-array
	 * constructor filled it.
	 */
	private byte[] encode;
	
	public final static String ISSUER = "iss";
	public final static String SUBJECT = "sub";
	public final static String AUDIENCE = "aud";
	public final static String EXPIRATION_TIME = "exp";
	public final static String NOT_BEFORE = "nbf";
	public final static String ISSUED_AT = "iat";
	public final static String JWT_ID = "jti";
	
	public JWTClaimsSet() {
		claimsSet = new Header();
		encode = null;
	}

	public JWTClaimsSet(byte[] claimsSetEncode) throws PkiException {
		claimsSet = new Header(claimsSetEncode);
		// Cloning keeps the cached encoding apart from the caller's array, so later writes to that
		// array do not change what encode returns.
		encode = claimsSetEncode.clone();

	}
	/**
	 * 	增加iss 入参校验，不可全为空
	 * @param value
	 * @throws PkiException 
	 */
	public void setIssuerClaim(String value) throws PkiException {
		if(value == null || value.length() == 0){
			throw new PkiException("issuer is empty");
		}
		claimsSet.addHeaderValue(ISSUER, value);
	}

	public void setSubjectClaim(String value) throws PkiException {
		if(value == null || value.length() == 0){
			throw new PkiException("subject is empty");
		}
		claimsSet.addHeaderValue(SUBJECT, value);
	}

	public void setAudienceClaim(String value) throws PkiException {
		if(value == null || value.length() == 0){
			throw new PkiException("audience is empty");
		}
		claimsSet.addHeaderValue(AUDIENCE, value);
	}
	/**
	 * 如果有一个aud元素，可以选择把它表示为一个字符串，这个值就是字符串，或者一个单元素数组上为aud的值
	 * @param arrayValue value
	 * @throws PkiException
	 */
	public void setAudienceClaim(String[] arrayValue) throws PkiException {
		if(arrayValue == null || arrayValue.length == 0){
			throw new PkiException("arrayValue is empty");
		}
		JSONArray array = new JSONArray();
		// Each array entry becomes a JSON string, so a one-element array is still stored as an
		// array and not as a plain string.
		for(int i=0; i<arrayValue.length; i++){
			array.add(new JSONString(arrayValue[i]));
		}
		claimsSet.addHeaderValue(AUDIENCE, array);
	}

	public void setJWTIdClaim(String value) throws PkiException {
		if(value == null || value.length() == 0){
			throw new PkiException("JWTId is empty");
		}
		claimsSet.addHeaderValue(JWT_ID, value);
	}

	public void setExpirationTimeClaim(Date time) throws PkiException {
		// Date.getTime gives milliseconds, and integer division by 1000 drops the fraction, so
		// 1500 ms is stored as 1. The not-before and issued-at setters below do the same.
		JSONNumber numericDate = new JSONNumber(time.getTime()/1000);
		claimsSet.addHeaderValue(EXPIRATION_TIME, numericDate);
	}

	public void setNotBeforeClaim(Date time) throws PkiException {
		JSONNumber numericDate = new JSONNumber(time.getTime()/1000);
		claimsSet.addHeaderValue(NOT_BEFORE, numericDate);
	}

	public void setIssuedAtClaim(Date time) throws PkiException {
		JSONNumber numericDate = new JSONNumber(time.getTime()/1000);
		claimsSet.addHeaderValue(ISSUED_AT, numericDate);
	}
	/**
	 * name不能是本身自带的七个注册参数
	 * @param name
	 * @param value
	 * @throws PkiException 
	 */
	public void setOtherClaim(String name, JSON value) throws PkiException {
		// The seven registered names are refused here, so those claims can only be set through
		// their typed setters and their checks.
		checkPublicHeaderParam(name);
		claimsSet.addHeaderValue(name, value);
	}


	public void setOtherClaim(String name, String value) throws PkiException {
		checkPublicHeaderParam(name);
		claimsSet.addHeaderValue(name, value);
	}

	public String getIssuerClaim() throws PkiException {
		return claimsSet.getHeaderStringValue(ISSUER);
	}

	public String getSubjectClaim() throws PkiException {
		return claimsSet.getHeaderStringValue(SUBJECT);
	}

	/**
	 * 如果有一个单一的元素, 可以选择将其表示为一个字符串, 这个值就是字符串, 或者一个单元素数组上的值aud, 
	 * 你必须确定当前元素的属性
	 * @return 字符串数组
	 * @throws PkiException 
	 */
	public String[] getAudienceClaim() throws PkiException {
		JSON json = claimsSet.getHeaderJsonValue(AUDIENCE);
		if(json == null){
			return null;
		}
		if(json instanceof JSONString){
			// A plain-string audience is wrapped in a one-element array, so callers get the same
			// shape for both stored forms.
			return new String[]{claimsSet.getHeaderStringValue(AUDIENCE)};
		}else if(json instanceof JSONArray){
			JSONArray array = (JSONArray) json;
			int count = array.size();
			String[] strs = new String[count];
			for(int i=0; i<array.size(); i++){
				JSON audJson = array.get(i);
				 // One non-string entry makes the whole call fail, and no partial array is
				 // returned.
				 if(audJson instanceof JSONString){
					strs[i] = ((JSONString) audJson).getString();
				 }else{
					 throw new PkiException("bad audience type");
				 }
			}
			return strs;
		}
		// This is reached when the audience is present but is neither a string nor an array, for
		// example a number.
		throw new PkiException("bad audience type");
	}

	public String getJWTIdClaim() throws PkiException {
		return claimsSet.getHeaderStringValue(JWT_ID);
	}

	public Date getExpirationTimeClaim() throws PkiException {
		JSON json = claimsSet.getHeaderJsonValue(EXPIRATION_TIME);
		// Returns null both when the claim is absent and when it holds a non-number, so callers
		// cannot tell these cases apart.
		if(json instanceof JSONNumber){
			// Seconds are multiplied back to milliseconds, so a stored 1 becomes 1000 ms and any
			// sub-second part lost on setting stays lost.
			return new Date(((JSONNumber)json).getNumber().longValue() * 1000);
		}
		return null;
	}

	public Date getNotBeforeClaim() throws PkiException {
		JSON json = claimsSet.getHeaderJsonValue(NOT_BEFORE);
		if(json instanceof JSONNumber){
			return new Date(((JSONNumber)json).getNumber().longValue() * 1000);
		}
		return null;
	}
	public Date getIssuedAtClaim() throws PkiException {
		JSON json = claimsSet.getHeaderJsonValue(ISSUED_AT);
		if(json instanceof JSONNumber){
			return new Date(((JSONNumber)json).getNumber().longValue() * 1000);
		}
		return null;
	}

	public JSON getClaim(String name) throws PkiException {
		return claimsSet.getHeaderJsonValue(name);
	}

	public String getClaimString(String name) throws PkiException {
		return claimsSet.getHeaderStringValue(name);
	}

	public byte[] encode() throws PkiException {
		//	仅在首次调用时生成，后面一直返回这个首次生成的值
		if(encode == null){
			// An empty claim set is refused, so encode never returns the bytes of an empty object.
			if(this.claimsSet.getCount() <=0){
				throw new PkiException("No Set claims");
			}
			byte[] claimsSetEncode = claimsSet.getJSONObject().normalize();
			if(claimsSetEncode == null){
				throw new PkiException("normalize claimsSet fail");
			}
			encode = claimsSetEncode;
		}		
		// Later calls return this same array object, not a fresh copy.
		return this.encode;
	}
	
	public boolean isEmpty(){
		return claimsSet.getCount() <= 0;
	}
	
	public int size(){
		return claimsSet.getCount();
	}
	
	private void checkPublicHeaderParam(String key) throws PkiException{
		// A null key throws NullPointerException on the first equals call before any check message
		// can be built.
		if( key.equals(ISSUER) || key.equals(SUBJECT) || key.equals(AUDIENCE) || key.equals(JWT_ID) || key.equals(EXPIRATION_TIME)
				|| key.equals(ISSUED_AT) || key.equals(NOT_BEFORE)){
			throw new PkiException("Cannt set PublicHeaderParam "+key);
		}
	}
}
