/*
 * Describes one timestamp service read from a JSON object. The keys name, url and hashAlgo are
 * required, and the constructor throws PkiException naming the first one that is missing or of the
 * wrong type. The remaining keys are optional settings for requesting and checking a timestamp,
 * each left at its default when absent or of another JSON type. Numeric codes are stored
 * unchecked, truncated to int.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

class TimeStampInfo {
	
	String name=null;
	String url=null;
	/**
	 * Stays -1 only until the constructor runs; a successful construction always replaces it.
	 */
	int hashAlgo=-1;
	
	String tsaCert=null;  //时间戳服务器证书
	int[] acceptableTimeStampSignAlgo=null;
	int[] acceptableSigningCertHashAlgo=null;
	boolean includeTsaCert=true;
	
	String reqPolicy=null;
	String[] acceptablePolicy=null;
	
	/**
	 * jconf must not be null, since its getValue is called before any check.
	 */
	TimeStampInfo(JSONObject jconf) throws PkiException {
		// Required keys are checked in this order, so a config missing both name and url reports
		// only name.
		JSON jsonItem=jconf.getValue("name");
		if(jsonItem==null)throw new PkiException("timestamp config error,no name");
		if(!(jsonItem instanceof JSONString))throw new PkiException("timestamp config error,name not string");
		JSONString jsonString=(JSONString)jsonItem;
		name=jsonString.getString();
		
		jsonItem=jconf.getValue("url");
		if(jsonItem==null)throw new PkiException("timestamp config error,no url");
		if(!(jsonItem instanceof JSONString))throw new PkiException("timestamp config error,url not string");
		jsonString=(JSONString)jsonItem;
		url=jsonString.getString();
		
		jsonItem=jconf.getValue("hashAlgo");
		if(jsonItem==null)throw new PkiException("timestamp config error,no hashAlgo");
		if(!(jsonItem instanceof JSONNumber))throw new PkiException("timestamp config error,hashAlgo not number");
		JSONNumber jsonNumber=(JSONNumber)jsonItem;
		// A fractional number is truncated here, so 16384.9 is stored as 16384.
		hashAlgo=jsonNumber.getNumber().intValue();
		
		jsonItem=jconf.getValue("tsaCert");
		if(jsonItem instanceof JSONString) {
			jsonString=(JSONString)jsonItem;
			tsaCert=jsonString.getString();
		}
		
		// The two number lists and the policy list follow one rule: any element of the wrong type
		// turns the whole field back to null, while an empty array yields an empty array.
		jsonItem=jconf.getValue("acceptableTimeStampSignAlgo");
		if(jsonItem instanceof JSONArray) {
			JSONArray jsonArray=(JSONArray)jsonItem;
			int count=jsonArray.size();
			acceptableTimeStampSignAlgo=new int[count];
			for(int i=0;i<count;i++) {
				jsonItem=jsonArray.get(i);
				if(!(jsonItem instanceof JSONNumber)) {
					acceptableTimeStampSignAlgo=null;
					break;
				}
				jsonNumber=(JSONNumber)jsonItem;
				acceptableTimeStampSignAlgo[i]=jsonNumber.getNumber().intValue();
			}
		}
		
		jsonItem=jconf.getValue("acceptableSigningCertHashAlgo");
		if(jsonItem instanceof JSONArray) {
			JSONArray jsonArray=(JSONArray)jsonItem;
			int count=jsonArray.size();
			acceptableSigningCertHashAlgo=new int[count];
			for(int i=0;i<count;i++) {
				jsonItem=jsonArray.get(i);
				if(!(jsonItem instanceof JSONNumber)) {
					acceptableSigningCertHashAlgo=null;
					break;
				}
				jsonNumber=(JSONNumber)jsonItem;
				acceptableSigningCertHashAlgo[i]=jsonNumber.getNumber().intValue();
			}
		}
		
		jsonItem=jconf.getValue("includeTsaCert");
		if(jsonItem instanceof JSONBoolean) {
			JSONBoolean jsonBoolean=(JSONBoolean)jsonItem;
			includeTsaCert=jsonBoolean.isTrue();
		}
		
		// Kept as the raw string; an absent or non-string value leaves it null.
		jsonItem=jconf.getValue("reqPolicy");
		if(jsonItem instanceof JSONString) {
			jsonString=(JSONString)jsonItem;
			reqPolicy=jsonString.getString();
		}
		
		jsonItem=jconf.getValue("acceptablePolicy");
		if(jsonItem instanceof JSONArray) {
			JSONArray jsonArray=(JSONArray)jsonItem;
			int count=jsonArray.size();
			acceptablePolicy=new String[count];
			for(int i=0;i<count;i++) {
				jsonItem=jsonArray.get(i);
				if(!(jsonItem instanceof JSONString)) {
					acceptablePolicy=null;
					break;
				}
				jsonString=(JSONString)jsonItem;
				acceptablePolicy[i]=jsonString.getString();
			}
		}
		
		
	}
	
}
