/*
 * Holds the members of a JOSE header as JSON values keyed by name, and converts between that map
 * and a JSONObject or UTF-8 JSON bytes. Values are added through addHeaderValue and read back
 * either as raw JSON or as strings. Another header can be checked for names that also appear here.
 */
package net.belrerix.pki.encoding.json.jose;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * Member order follows insertion because the map is a LinkedHashMap, and getJSONObject reproduces
 * that order. Adding a name that already exists replaces its value in place.
 */
public class Header {
	//key is jsonName,value is JSON object
	private Map<String,JSON>  headerMap = new LinkedHashMap<String,JSON>();
	
	public Header() {
	}
	
	public Header(byte[] jsonString) throws PkiException {
		JSON json = null;
		try {
			// Any decoding failure, whether bad UTF-8 or bad JSON, is reported as the same
			// PkiException.
			json = JSON.decode(new String(jsonString,"UTF-8"));
		}catch(Exception e) {
			throw new PkiException("no UTF-8 JSON byte");
		}
		
		init((JSONObject)json);
		
	}
	
	public Header(JSONObject json) throws PkiException {
		init(json);
	}
	
	public Header addHeaderValue(String key,String value) throws PkiException {
		// Empty strings are rejected here, but the JSON overload accepts any value, including
		// null.
		if(value == null || value.length() <= 0)
			throw new PkiException("addHeaderValue String value  is null !");
		
		addHeaderValue(key,new JSONString(value));
		return this;
	}
	
	public Header addHeaderValue(String key,JSON value) throws PkiException {
		if(key == null || key.length() <= 0)
			throw new PkiException("addHeaderValue key is null !");
		headerMap.put(key,value);
		return this;
	}
	
	int getCount() {
		return headerMap.size();
	}
	

	//only get String Value
	public String getHeaderStringValue(String key) {
		JSON jsonValue = headerMap.get(key);
		if(jsonValue == null)
			return null;	
		// A present member whose value is not a JSON string also yields null, just like an absent
		// one.
		if(jsonValue instanceof JSONString)
			return ((JSONString)jsonValue).getString();
		else 
			return null;
	}
	
	/**
	 * Unlike getHeaderStringValue, this returns a value of any JSON type.
	 */
	public JSON getHeaderJsonValue(String key) {
		if((headerMap.containsKey(key)) != true)
			return null;
		return headerMap.get(key);
	}
	
	public JSONObject getJSONObject() {
		// An empty header gives null rather than an empty object, so callers must add at least one
		// member first.
		if(headerMap.size() <= 0)
			return null;
		JSONObject headerObject = new JSONObject();
		for (Map.Entry<String, JSON> entry: headerMap.entrySet()) {
			headerObject.add(entry.getKey(), entry.getValue());
		}
		return headerObject;
	}
	
	/**
	 * Static: parses into a fresh map and touches no Header instance.
	 */
	public static Map<String,JSON> parseJson(String jsonString) throws PkiException{
		JSON json = JSON.decode(jsonString);
		if(json == null)
			throw new PkiException("header not json object!");
		Map<String,JSON> headerMap = new LinkedHashMap<String,JSON>();
		JSONObject jObject = (JSONObject)json;
		Set<String> jsonset = jObject.nameSet();
		for(String name : jsonset) {
			headerMap.put(name,jObject.getValue(name));
		}
		return headerMap;
	}

	public boolean haveHeaderParam(String key) {
		return headerMap.containsKey(key);
	}
	
	/**
	 * Returns true as soon as any one name of this header also exists in cmpHeader, not only when
	 * all names match. A null argument or no shared name gives false.
	 */
	public boolean haveSameHeaderParams(Header cmpHeader) {
		if(cmpHeader == null)
			return false;
		for (Map.Entry<String, JSON> entry: headerMap.entrySet()) {
			if(cmpHeader.haveHeaderParam(entry.getKey())) 
				return true;
		}
		return false;
	}
	
	private void init(JSONObject json) throws PkiException {
		// A null argument also lands here, since instanceof is false for null.
		if(!(json instanceof JSONObject))
			throw new PkiException("header not json object!");
		Set<String> jsonset = json.nameSet();
		for(String name : jsonset) {
			headerMap.put(name,json.getValue(name));
		}
	}
	
}
