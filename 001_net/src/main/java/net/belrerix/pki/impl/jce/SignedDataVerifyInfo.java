/*
 * Holds the checks a SignedData verification should apply, either passed straight to the first
 * constructor or read from the signedData.verify object of a JSON configuration. A null array or
 * Boolean field means no value was configured, so "not set" stays distinct from false; verifyLevel
 * defaults to 1.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;

class SignedDataVerifyInfo {
	
	int[] acceptableAlgos=null;                             //可接受的签名算法
	Boolean isContentInfo=null;                             //可接受有无ContentInfo封装
	
	Boolean hasSigningCertAttribute=null;                   //是否要求签名者证书属性
	int[] acceptableSigningCertHashAlgo=null;               //可接受的签名者证书属性杂凑算法
	
	int verifyLevel=1;                                      //验证级别
	
	/**
	 * Stores the given array references as they are, with no copy or check, so later changes to
	 * the caller's arrays show here.
	 */
	SignedDataVerifyInfo(int[] acceptableAlgos,Boolean isContentInfo,Boolean hasSigningCertAttribute,
			int[] acceptableSigningCertHashAlgo,int verifyLevel) {
		this.acceptableAlgos=acceptableAlgos;
		this.isContentInfo=isContentInfo;
		this.hasSigningCertAttribute=hasSigningCertAttribute;
		this.acceptableSigningCertHashAlgo=acceptableSigningCertHashAlgo;
		this.verifyLevel=verifyLevel;
	}

	/**
	 * A null config, or a missing or non-object signedData or verify entry, leaves every field at
	 * its default.
	 */
	SignedDataVerifyInfo(JSONObject jconf){
		if(jconf==null)return;
		
		JSON jsonItem=jconf.getValue("signedData");
		if(jsonItem==null)return;
		if(!(jsonItem instanceof JSONObject))return;
		JSONObject jcfg=(JSONObject)jsonItem;
		
		jsonItem=jcfg.getValue("verify");
		if(jsonItem==null)return;
		if(!(jsonItem instanceof JSONObject))return;
		jcfg=(JSONObject)jsonItem;
		
		jsonItem=jcfg.getValue("acceptableSignAlgo");
		if(jsonItem instanceof JSONArray) {
			JSONArray jsonArray=(JSONArray)jsonItem;
			int count=jsonArray.size();
			// A single non-number element discards the whole list back to null, so [1,"x",3] gives
			// null, not a partial list. An empty array gives an empty list.
			acceptableAlgos=new int[count];
			for(int i=0;i<count;i++) {
				jsonItem=jsonArray.get(i);
				if(!(jsonItem instanceof JSONNumber)) {
					acceptableAlgos=null;
					break;
				}
				JSONNumber jsonNumber=(JSONNumber)jsonItem;
				acceptableAlgos[i]=jsonNumber.getNumber().intValue();
			}
		}
		jsonItem=jcfg.getValue("isContentInfo");
		if(jsonItem instanceof JSONBoolean) {
			JSONBoolean jsonBoolean=(JSONBoolean)jsonItem;
			isContentInfo=jsonBoolean.isTrue();
		}
		jsonItem=jcfg.getValue("hasSigningCertAttribute");
		if(jsonItem instanceof JSONBoolean) {
			JSONBoolean jsonBoolean=(JSONBoolean)jsonItem;
			hasSigningCertAttribute=jsonBoolean.isTrue();
		}
		// The hash list is read only when hasSigningCertAttribute was configured as true. When
		// that key is false or absent, the list stays null even if the key is present.
		if(hasSigningCertAttribute!=null&&hasSigningCertAttribute) {
			jsonItem=jcfg.getValue("acceptableSigningCertHashAlgo");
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
					JSONNumber jsonNumber=(JSONNumber)jsonItem;
					acceptableSigningCertHashAlgo[i]=jsonNumber.getNumber().intValue();
				}
			}
		}
		jsonItem=jcfg.getValue("verifyLevel");
		if(jsonItem instanceof JSONNumber) {
			JSONNumber jsonNumber=(JSONNumber)jsonItem;
			// intValue truncates a fractional number, so 2.5 gives level 2.
			verifyLevel=jsonNumber.getNumber().intValue();
		}
	}

}
