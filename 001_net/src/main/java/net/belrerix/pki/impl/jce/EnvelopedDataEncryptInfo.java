/*
 * Reads encryption settings from the JSON path envelopedData.encrypt, starting from fixed
 * defaults: content-info output, identifier type 2, algorithm 2 and no Q7. Each default is
 * overwritten only when its key holds the expected JSON type, and a missing or non-object level
 * keeps all defaults.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;

class EnvelopedDataEncryptInfo {
	boolean isContentInfo=true;
	int certIdType=2;
	int encAlgo=2;
	boolean isQ7=false;
	EnvelopedDataEncryptInfo(JSONObject obj){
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
		item=obj.getValue("encrypt");
		if(item==null){
			return;
		}
		if(!(item instanceof JSONObject)){
			return;
		}
		obj=(JSONObject)item;
		item=obj.getValue("algo");
		if(item instanceof JSONNumber){
			JSONNumber number=(JSONNumber)item;
			int algo=number.getNumber().intValue();
			encAlgo=EnvelopedDataEncryptInfo.getEnvelopedDataEncryptAlgoFromCrypto(algo);
		}
		item=obj.getValue("useQ7");
		if(item instanceof JSONBoolean){
			JSONBoolean b=(JSONBoolean)item;
			isQ7=b.isTrue();
		}
		item=obj.getValue("useSubjectKeyId");
		if(item instanceof JSONBoolean){
			JSONBoolean b=(JSONBoolean)item;
			// useSubjectKeyId true selects identifier type 2, which is also the default, and false
			// selects 1.
			if(b.isTrue()){
				certIdType=2;
			}else{
				certIdType=1;
			}
		}
		item=obj.getValue("isContentInfo");
		if(item instanceof JSONBoolean){
			JSONBoolean b=(JSONBoolean)item;
			isContentInfo=b.isTrue();
		}
	}
	/* maps a symmetric algorithm code to the enveloped data encryption algorithm code, defaulting to 2 */
	static int getEnvelopedDataEncryptAlgoFromCrypto(int algo){
		// Codes 3 to 9 each have their own result, and anything else falls through to 2, the same
		// as 4. For example, 9 gives 7 and 0 gives 2.
		int retAlgo=2;
		if(algo==4){
			retAlgo=2;
		}else if(algo==5){
			retAlgo=3;
		}else if(algo==6){
			retAlgo=4;
		}else if(algo==3){
			retAlgo=1;
		}else if(algo==8){
			retAlgo=5;
		}else if(algo==9){
			retAlgo=7;
		}else if(algo==7){
			retAlgo=6;
		}
		return retAlgo;
	}
}
