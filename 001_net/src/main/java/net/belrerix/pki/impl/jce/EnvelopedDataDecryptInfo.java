/*
 * Reads optional decryption constraints from the JSON path envelopedData.decrypt. Each field stays
 * null when its key is absent or mistyped, and any missing or non-object level returns early with
 * both fields null.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;

class EnvelopedDataDecryptInfo{
	int[] acceptableAlgos=null;
	Boolean isContentInfo=null;
	EnvelopedDataDecryptInfo(JSONObject obj){
		if(obj==null){
			return;
		}
		JSON item=obj.getValue("envelopedData");
		if(item==null){
			return;
		}
		if(!(item instanceof JSONObject)){
			return;
		}
		obj=(JSONObject)item;
		item=obj.getValue("decrypt");
		if(item==null){
			return;
		}
		if(!(item instanceof JSONObject)){
			return;
		}
		obj=(JSONObject)item;
		item=obj.getValue("acceptableAlgo");
		if(item instanceof JSONArray){
			JSONArray array=(JSONArray)item;
			int count=array.size();
			acceptableAlgos=new int[count];
			for(int i=0;i<count;i++){
				item=array.get(i);
				if(!(item instanceof JSONNumber)){
					// One non-number entry discards the whole list, so [4, "x"] yields null rather
					// than a partial array.
					acceptableAlgos=null;
					break;
				}
				JSONNumber number=(JSONNumber)item;
				// Codes go through the same mapping as encryption, so 5 becomes 3 and unknown
				// codes become 2.
				acceptableAlgos[i]=EnvelopedDataEncryptInfo.getEnvelopedDataEncryptAlgoFromCrypto(number.getNumber().intValue());
			}
		}
		item=obj.getValue("isContentInfo");
		if(item instanceof JSONBoolean){
			JSONBoolean bb=(JSONBoolean)item;
			isContentInfo=Boolean.valueOf(bb.isTrue());
		}
	}
}
