/*
 * Implements the Pki factory over the net.belrerix.pki classes. It hands out certificate, hash,
 * envelope, signing, verifying, random, timestamp and device objects. init reads a JSON parameter
 * string that can set an include-certificate option, a per-key-type signature algorithm map, and
 * an encryption and/or signing certificate loaded from a Java KeyStore. The map is attached to the
 * certificate and device wrappers returned here. initSign pushes the map and the
 * include-certificate option into the global Configure state just before each signing object is
 * built. The optional signCert and encCert fields are owned by this instance and released by free.
 */
package net.belrerix.pki.impl.netcajni;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.Configure;
import net.belrerix.pki.Device;
import net.belrerix.pki.DeviceSet;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedData;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;
import net.belrerix.pki.global.IEnvelopedDataDecrypt;
import net.belrerix.pki.global.IEnvelopedDataEncrypt;
import net.belrerix.pki.global.IEnvelopedDataMultiStepDecrypt;
import net.belrerix.pki.global.IEnvelopedDataMultiStepEncrypt;
import net.belrerix.pki.global.IGenerateRandom;
import net.belrerix.pki.global.IGetTimeStamp;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.ISignedDataDetachedSign;
import net.belrerix.pki.global.ISignedDataDetachedVerify;
import net.belrerix.pki.global.ISignedDataMultiStepSign;
import net.belrerix.pki.global.ISignedDataMultiStepVerify;
import net.belrerix.pki.global.ISignedDataSign;
import net.belrerix.pki.global.ISignedDataVerify;
import net.belrerix.pki.global.IVerifyTimeStamp;
import net.belrerix.pki.global.Pki;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixPki extends Pki implements Freeable {
	/**
	 * Set by the constructor or by init from a keystore; served for type 2 (signCert) and type 1
	 * (encCert) lookups that give no filter.
	 */
	private BelrerixX509Certificate signCert;
	private BelrerixX509Certificate encCert;
	/**
	 * -1 means init gave no includeCertOption, so initSign leaves that Configure setting
	 * untouched.
	 */
	private int includeCertOption=-1;
	/**
	 * Key type name such as "RSA" or "P-256" mapped to an integer signature algorithm code; each
	 * init call replaces it with a new map.
	 */
	private Map<String,Integer> signAlgoMap=new HashMap<>();
	public BelrerixPki() throws PkiException {
		signCert=null;
		encCert=null;
		Configure.reset();
	}
	/**
	 * Takes ownership of both certificates, either of which may be null; free releases them.
	 */
	public BelrerixPki(BelrerixX509Certificate signCert,BelrerixX509Certificate encCert) throws PkiException {
		this.signCert=signCert;
		this.encCert=encCert;
		Configure.reset();
	}
	@Override
	public void free() {
		if (signCert!=null) {
			signCert.free();
		}
		if (encCert!=null) {
			encCert.free();
		}
	}
	@Override
	public X509Certificate getUserCert(int type, String filter, String pwd)
			throws PkiException {
		// With no filter, type 1 uses encCert and type 2 uses signCert. The result is a new
		// wrapper around the stored certificate object with the current signAlgoMap, so the stored
		// field itself is never handed out.
		if (type==1&&filter==null&&encCert!=null) {
			return new BelrerixX509Certificate(encCert.getCertificateObject(),signAlgoMap,null);
		}
		if (type==2&&filter==null&&signCert!=null) {
			return new BelrerixX509Certificate(signCert.getCertificateObject(),signAlgoMap,null);
		}
		// Otherwise the certificate is looked up by type and filter. A non-null pwd is checked by
		// fetching the private key, and on failure the certificate is freed before the exception
		// propagates.
		BelrerixX509Certificate cert=BelrerixX509Certificate.getUserCert(type, filter);
		if (pwd!=null) {
			try {
				cert.getPrivateKey(pwd);
			} catch (PkiException e) {
				cert.free();
				throw e;
			}
		}
		cert.setSignAlgoMap(signAlgoMap);
		return cert;
	}
	@Override
	public X509Certificate decodeCert(byte[] data, final int offset,
			final int length) throws PkiException {
		// Both decode overloads attach the signAlgoMap that is current at call time.
		BelrerixX509Certificate cert=new BelrerixX509Certificate(data,offset,length);
		cert.setSignAlgoMap(signAlgoMap);
		return cert;
	}
	@Override
	public X509Certificate decodeCert(String data) throws PkiException {
		BelrerixX509Certificate cert=new BelrerixX509Certificate(data);
		cert.setSignAlgoMap(signAlgoMap);
		return cert;
	}
	@Override
	public IHash getHashObject(String hashAlgo) throws PkiException {
		return new BelrerixHash(hashAlgo);
	}
	@Override
	public IEnvelopedDataEncrypt getEnvelopedDataEncryptObject()
			throws PkiException {
		return new BelrerixEnvelopedDataEncrypt();
	}
	@Override
	public IEnvelopedDataDecrypt getEnvelopedDataDecryptObject()
			throws PkiException {
		return new BelrerixEnvelopedDataDecrypt();
	}
	@Override
	public ISignedDataSign getSignedDataSignObject(X509Certificate cert)
			throws PkiException {
		if (cert instanceof BelrerixX509Certificate) {
			// initSign must run before the signer is constructed, because the signer's constructor
			// applies the global sign configuration.
			initSign();
			return new BelrerixSignedDataSign((BelrerixX509Certificate)cert);
		}
		// Only certificates created by this implementation are accepted; any other X509Certificate
		// class is rejected.
		throw new PkiException("unknown cert class");
	}
	@Override
	public ISignedDataDetachedSign getSignedDataDetachedSignObject(X509Certificate cert) throws PkiException {
		if (cert instanceof BelrerixX509Certificate) {
			initSign();
			return new BelrerixSignedDataDetachedSign((BelrerixX509Certificate)cert);
		}
		throw new PkiException("unknown cert class");
	}
	@Override
	public boolean isSignedData(byte[] data, int offset, int length) {
		return SignedData.isSign(data, offset, length);
	}
	@Override
	public boolean isDetachedSignedData(byte[] data, int offset, int length) {
		return SignedData.isDetachedSign(data, offset, length);
	}
	@Override
	public ISignedDataVerify getSignedDataVerifyObject() throws PkiException {
		return new BelrerixSignedDataVerify();
	}
	@Override
	public ISignedDataDetachedVerify getSignedDataDetachedVerifyObject() throws PkiException {
		return new BelrerixSignedDataDetachedVerify();
	}
	@Override
	public boolean isKeyInserted() {
		return Device.isKeyInserted();
	}
	@Override
	public IEnvelopedDataMultiStepEncrypt getEnvelopedDataMultiStepEncryptObject()
			throws PkiException {
		// The multi-step encrypt and decrypt factories return the same classes as the one-shot
		// factories.
		return new BelrerixEnvelopedDataEncrypt();
	}
	@Override
	public IEnvelopedDataMultiStepDecrypt getEnvelopedDataMultiStepDecryptObject()
			throws PkiException {
		return new BelrerixEnvelopedDataDecrypt();
	}
	@Override
	public ISignedDataMultiStepSign getSignedDataMultiStepSignObject(
			X509Certificate cert) throws PkiException {
		// Same class and same initSign step as the one-shot signing factory.
		if (cert instanceof BelrerixX509Certificate) {
			initSign();
			return new BelrerixSignedDataSign((BelrerixX509Certificate)cert);
		}
		throw new PkiException("unknown cert class");
	}
	@Override
	public ISignedDataMultiStepVerify getSignedDataMultiStepVerifyObject()
			throws PkiException {
		return new BelrerixSignedDataVerify();
	}
	@Override
	public IEnvelopedDataDecrypt getEnvelopedDataDecryptObject(
			X509Certificate cert) throws PkiException {
		if (cert instanceof BelrerixX509Certificate) {
			return new BelrerixEnvelopedDataDecrypt((BelrerixX509Certificate)cert);
		}
		throw new PkiException("unknown cert class");
	}
	@Override
	public IEnvelopedDataMultiStepDecrypt getEnvelopedDataMultiStepDecryptObject(
			X509Certificate cert) throws PkiException {
		if (cert instanceof BelrerixX509Certificate) {
			return new BelrerixEnvelopedDataDecrypt((BelrerixX509Certificate)cert);
		}
		throw new PkiException("unknown cert class");
	}
	@Override
	public IGenerateRandom getGenerateRandomObject() throws PkiException {
		return new BelrerixGenerateRandom();
	}
	@Override
	public IGetTimeStamp getGetTimeStampObject() throws PkiException {
		return new BelrerixGetTimeStamp();
	}
	@Override
	public IVerifyTimeStamp getVerifyTimeStampObject() throws PkiException {
		return new BelrerixVerifyTimeStamp();
	}
	@Override
	public void init(String param) throws PkiException {
		// Keys are read in a fixed order: includeCertOption, then signAlgo, then the keystore. The
		// order matters because certificates loaded from the keystore are wrapped with the freshly
		// built signAlgoMap.
		JSON json=JSON.decode(param);
		if (!(json instanceof JSONObject)) {
			throw new PkiException("bad param,not json object");
		}
		JSONObject jsonObj=(JSONObject) json;
		JSON item;
		item=jsonObj.getValue("includeCertOption");
		if (item!=null) {
			if (!(item instanceof JSONNumber)) {
				throw new PkiException("bad json param,includeCertOption not number");
			}
			// intValue truncates a fractional number, e.g. 1.9 becomes 1.
			includeCertOption=((JSONNumber)item).getNumber().intValue();
		}
		// An absent signAlgo key yields an empty map, so a second init without it drops the
		// previous entries.
		signAlgoMap=getSignAlgoMap(jsonObj);
		initCertFromKeyStore(jsonObj);
	}
	private void initCertFromKeyStore(JSONObject jsonObj) throws PkiException {
		JSON item;
		item=jsonObj.getValue("keystoreName");
		// With no keystoreName, keystore loading is skipped and any existing certificates stay as
		// they are.
		if (item==null) {
			return;
		}
		if (!(item instanceof JSONString)) {
			throw new PkiException("bad json param,keystoreName not string");
		}
		String keystoreName=((JSONString)item).getString();
		item=jsonObj.getValue("keystoreType");
		String keystoreType;
		if (item==null) {
			// Without keystoreType the JVM default KeyStore type is used.
			keystoreType=KeyStore.getDefaultType();
		} else {
			if (!(item instanceof JSONString)) {
				throw new PkiException("bad json param,keystoreType not string");
			}
			keystoreType=((JSONString)item).getString();
		}
		item=jsonObj.getValue("keystorePwd");
		// keystorePwd is required; it opens the keystore and is also passed as the key password
		// for each alias.
		if (item==null) {
			throw new PkiException("bad json param,no keystorePwd");
		}
		if (!(item instanceof JSONString)) {
			throw new PkiException("bad json param,keystorePwd not string");
		}
		String keystorePwd=((JSONString)item).getString();
		String keystoreEncAlias=null;
		item=jsonObj.getValue("keystoreEncAlias");
		if (item!=null) {
			if (!(item instanceof JSONString)) {
				throw new PkiException("bad json param,keystoreEncAlias not string");
			}
			keystoreEncAlias=((JSONString)item).getString();
		}
		String keystoreSignAlias=null;
		item=jsonObj.getValue("keystoreSignAlias");
		if (item!=null) {
			if (!(item instanceof JSONString)) {
				throw new PkiException("bad json param,keystoreSignAlias not string");
			}
			keystoreSignAlias=((JSONString)item).getString();
		}
		// At least one alias must be given; either one alone is enough.
		if (keystoreEncAlias==null&&keystoreSignAlias==null) {
			throw new PkiException("bad json param,neither keystoreSignAlias nor keystoreSignAlias");
		}
		FileInputStream fIn=null;
		BelrerixX509Certificate encCert=null;
		BelrerixX509Certificate signCert=null;
		try {
			fIn=new FileInputStream(keystoreName);
			KeyStore keystore=KeyStore.getInstance(keystoreType);
			keystore.load(fIn, keystorePwd.toCharArray());
			// An absent encryption alias still replaces the field: the old encCert is freed and
			// set to null. signCert below follows the same rule.
			if (keystoreEncAlias!=null) {
				encCert=getCertFromKeyStore(keystore,keystoreEncAlias,keystorePwd);
			} else {
				encCert=null;
			}
			// The previous certificate is freed only after the new one has loaded, so a failing
			// alias lookup leaves encCert unchanged.
			if (this.encCert!=null) {
				this.encCert.free();
			}
			this.encCert=encCert;
			if (keystoreSignAlias!=null) {
				signCert=getCertFromKeyStore(keystore,keystoreSignAlias,keystorePwd);
			} else {
				signCert=null;
			}
			if (this.signCert!=null) {
				this.signCert.free();
			}
			this.signCert=signCert;
		} catch (IOException e1) {
			// Checked keystore exceptions are rewrapped as PkiException carrying the original
			// message.
			throw new PkiException("IOException:"+e1.getMessage());
		} catch (KeyStoreException e2) {
			throw new PkiException("KeyStoreException:"+e2.getMessage());
		} catch (CertificateException e3) {
			throw new PkiException("CertificateException:"+e3.getMessage());
		} catch (NoSuchAlgorithmException e4) {
			throw new PkiException("NoSuchAlgorithmException:"+e4.getMessage());
		} finally {
			// The stream is closed on every path, and a close failure is ignored.
			if (fIn!=null) {
				try {
					fIn.close();
				} catch(IOException e) {}
			}
		}
	}
	/**
	 * Builds a wrapper from the alias's key pair and certificate. The certificate's encoded form
	 * is re-parsed into a pki Certificate, the key pair is attached, and the result is wrapped
	 * with signAlgoMap. A missing key pair or certificate throws.
	 */
	private BelrerixX509Certificate getCertFromKeyStore(KeyStore keystore,
			String alias, String pwd) throws PkiException {
		KeyPair keypair=null;
		Certificate cert=null;
		net.belrerix.pki.Certificate pkiCert=null;
		try {
			keypair=Util.getKeyPairFromKeyStore(keystore, alias, pwd);
			if (keypair==null) {
				throw new PkiException("get keypair fail");
			}
			cert=keystore.getCertificate(alias);
			if (cert==null) {
				throw new PkiException("no cert");
			}
			pkiCert=new net.belrerix.pki.Certificate(cert.getEncoded());
			pkiCert.setKeyPair(keypair);
			return new BelrerixX509Certificate(pkiCert,signAlgoMap,null);
		} catch (KeyStoreException e1) {
			throw new PkiException("KeyStoreException:"+e1.getMessage());
		} catch (CertificateEncodingException e2) {
			throw new PkiException("CertificateEncodingException:"+e2.getMessage());
		} finally {
			// The local keypair and pkiCert handles are freed on every path, success included;
			// only the returned wrapper leaves this method.
			if (keypair!=null) {
				keypair.free();
			}
			if (pkiCert!=null) {
				pkiCert.free();
			}
		}
	}
	/**
	 * Each signAlgo element is either an object with type and value, which is checked strictly, or
	 * a two-element array, which is checked leniently. Any other element type rejects the whole
	 * parameter.
	 */
	private Map<String,Integer> getSignAlgoMap(JSONObject jsonObj) throws PkiException {
		JSON item=jsonObj.getValue("signAlgo");
		if (item==null) {
			return new HashMap<String,Integer>();
		}
		if (!(item instanceof JSONArray)) {
			throw new PkiException("bad json param,signAlgo not array");
		}
		JSONArray signAlgoArray=(JSONArray)item;
		int count=signAlgoArray.size();
		Map<String,Integer> map=new HashMap<String,Integer>();
		for (int i=0;i<count;i++) {
			item=signAlgoArray.get(i);
			if (item instanceof JSONObject) {
				addSignAlgoMap(map,(JSONObject)item);
			} else if (item instanceof JSONArray) {
				addSignAlgoMap(map,(JSONArray)item);
			} else {
				throw new PkiException("bad json param,signAlgo item not object or array");
			}
		}
		return map;
	}
	/**
	 * Array form: [ {algo, curve?}, [code, ...] ]. Malformed entries are skipped without error:
	 * wrong size, an unmapped key type, or a non-number first code. Only the first code in the
	 * inner array is used. Example: [{"algo":4,"curve":3},[18]] stores "P-256" -> 18.
	 */
	private void addSignAlgoMap(Map<String,Integer> map,
			JSONArray signAlgoItemArray) throws PkiException {
		int count=signAlgoItemArray.size();
		if (count!=2) {
			return;
		}
		JSON jsonItem=signAlgoItemArray.get(0);
		if (!(jsonItem instanceof JSONObject)) {
			return;
		}
		String publicKeyType=getPublicType((JSONObject)jsonItem);
		if (publicKeyType==null) {
			return;
		}
		jsonItem=signAlgoItemArray.get(1);
		if (!(jsonItem instanceof JSONArray)) {
			return;
		}
		JSONArray jsonArray=(JSONArray)jsonItem;
		if (jsonArray.size()==0) {
			return;
		}
		jsonItem=jsonArray.get(0);
		if (!(jsonItem instanceof JSONNumber)) {
			return;
		}
		int algo=-1;
		algo=((JSONNumber)jsonItem).getNumber().intValue();
		map.put(publicKeyType, new Integer(algo));
		
	}
	/**
	 * Maps the numeric algo field, plus curve when algo is 4, to the key type names used as map
	 * keys; unknown values give null. Example: {"algo":1} gives "RSA", and {"algo":4,"curve":7}
	 * gives "SM2".
	 */
	private String getPublicType(JSONObject jsonObject) {
		JSON jsonItem=jsonObject.getValue("algo");
		if (!(jsonItem instanceof JSONNumber)) {
			return null;
		}
		int publicType=((JSONNumber)jsonItem).getNumber().intValue();
		if (publicType==1) {
			return "RSA";
		} else if (publicType==2) {
			return "DSA";
		} else if (publicType==3) {
			return "DH";
		} else if (publicType==4) {
			jsonItem=jsonObject.getValue("curve");
			if (!(jsonItem instanceof JSONNumber)) {
				return null;
			}
			int curve=((JSONNumber)jsonItem).getNumber().intValue();
			if (curve==7) {
				return "SM2";
			} else if (curve==1) {
				return "P-192";
			} else if (curve==2) {
				return "P-224";
			} else if (curve==3) {
				return "P-256";
			} else if (curve==4) {
				return "P-384";
			} else if (curve==5) {
				return "P-521";
			} else if (curve==6) {
				return "WAPI";
			}
			return null;
		} else {
			return null;
		}
	}
	/**
	 * Object form: type is used verbatim as the key, and value is either a numeric code or a name
	 * resolved by getSignatureAlgorithm. Unlike the array form, any problem throws, including a
	 * result of -1. A later entry for the same key overwrites an earlier one. Example:
	 * {"type":"RSA","value":"sha256withrsa"} stores "RSA" -> 4.
	 */
	private void addSignAlgoMap(Map<String,Integer> map,
			JSONObject signAlgoItemObj) throws PkiException {
		JSON item=signAlgoItemObj.getValue("type");
		if (!(item instanceof JSONString)) {
			throw new PkiException("bad json param,bad signAlgo item");
		}
		String type=((JSONString)item).getString();
		item=signAlgoItemObj.getValue("value");
		int algo=-1;
		if (item instanceof JSONNumber) {
			algo=((JSONNumber)item).getNumber().intValue();
		} else if (item instanceof JSONString) {
			algo=getSignatureAlgorithm(((JSONString)item).getString());
		} else {
			throw new PkiException("bad json param,bad signAlgo item");
		}
		if (algo==-1) {
			throw new PkiException("bad json param,bad signAlgo item");
		}
		map.put(type, new Integer(algo));
	}
	private void initSign() throws PkiException {
		// includeCertOption is applied only when init set it. A PkiException from Configure is
		// discarded, so the algorithm map is still applied.
		if (includeCertOption!=-1) {
			try {
				Configure.setSignedDataIncludeCertOption(includeCertOption);
			} catch(PkiException e) {
			}
		}
		initSign(signAlgoMap);
	}
	/**
	 * Copies each map entry into Configure.setSignAlgorithm. A null map does nothing and null
	 * values are skipped. Keys absent from the map are left as they are in Configure.
	 */
	static void initSign(Map<String,Integer> map) throws PkiException {
		if (map==null) {
			return;
		}
		Iterator<String> it=map.keySet().iterator();
		while (it.hasNext()) {
			String key=it.next();
			Integer value=map.get(key);
			if (value==null) {
				continue;
			}
			Configure.setSignAlgorithm(key, value.intValue());
		}
	}
	/**
	 * Case-insensitive lookup from name to code. Some names accept two spellings, e.g.
	 * "SHA512/224WithRSA" and "SHA512_224WithRSA" both give 34. Unknown names give -1, which the
	 * caller treats as an error.
	 */
	private static int getSignatureAlgorithm(String value) {
		if (value.equalsIgnoreCase("SHA1WithRSA")||value.equalsIgnoreCase("SHA-1WithRSA")) {
			return 2;
		} else if (value.equalsIgnoreCase("SHA224WithRSA")) {
			return 3;
		} else if (value.equalsIgnoreCase("SHA256WithRSA")) {
			return 4;
		} else if (value.equalsIgnoreCase("SHA384WithRSA")) {
			return 5;
		} else if (value.equalsIgnoreCase("SHA512WithRSA")) {
			return 6;
		} else if (value.equalsIgnoreCase("SHA512/224WithRSA")||value.equalsIgnoreCase("SHA512_224WithRSA")) {
			return 34;
		} else if (value.equalsIgnoreCase("SHA512/256WithRSA")||value.equalsIgnoreCase("SHA512_256WithRSA")) {
			return 35;
		} else if (value.equalsIgnoreCase("SHA3_224WithRSA")) {
			return 36;
		} else if (value.equalsIgnoreCase("SHA3_256WithRSA")) {
			return 37;
		} else if (value.equalsIgnoreCase("SHA3_384WithRSA")) {
			return 38;
		} else if (value.equalsIgnoreCase("SHA3_512WithRSA")) {
			return 39;
		} else if (value.equalsIgnoreCase("DSAWithSHA1")) {
			return 13;
		} else if (value.equalsIgnoreCase("DSAWithSHA224")) {
			return 14;
		} else if (value.equalsIgnoreCase("DSAWithSHA256")) {
			return 15;
		} else if (value.equalsIgnoreCase("ECDSAWithSHA1")) {
			return 16;
		} else if (value.equalsIgnoreCase("ECDSAWithSHA224")) {
			return 17;
		} else if (value.equalsIgnoreCase("ECDSAWithSHA256")) {
			return 18;
		} else if (value.equalsIgnoreCase("ECDSAWithSHA384")) {
			return 19;
		} else if (value.equalsIgnoreCase("ECDSAWithSHA512")) {
			return 20;
		} else if (value.equalsIgnoreCase("ECDSAWithSHA3_224")) {
			return 40;
		} else if (value.equalsIgnoreCase("ECDSAWithSHA3_256")) {
			return 41;
		} else if (value.equalsIgnoreCase("ECDSAWithSHA3_384")) {
			return 42;
		} else if (value.equalsIgnoreCase("ECDSAWithSHA3_512")) {
			return 43;
		} else if (value.equalsIgnoreCase("SM3WithSM2")) {
			return 25;
		}
		return -1;
	}
	@Override
	public List<net.belrerix.pki.global.Device> getAllDevice() throws PkiException {
		ArrayList<net.belrerix.pki.global.Device> list=new ArrayList<net.belrerix.pki.global.Device>();
		DeviceSet deviceSet=null;
		try {
			// The DeviceSet is freed on every path, including when wrapping a device throws.
			deviceSet=new DeviceSet(-1,0);
			addDevice(list,deviceSet);
		} finally {
			if (deviceSet!=null) {
				deviceSet.free();
			}
		}
		return list;
	}
	private void addDevice(ArrayList<net.belrerix.pki.global.Device> list,
			DeviceSet deviceSet) throws PkiException {
		int count=deviceSet.count();
		for (int i=0;i<count;i++) {
			Device device=deviceSet.get(i);
			// Null entries from the set are skipped. Each Device is freed right after it is
			// wrapped, so only the BelrerixDevice wrappers leave this method.
			if (device!=null) {
				try {
					list.add(new BelrerixDevice(device, signAlgoMap));
				} finally {
					device.free();
				}
			}
		}
	}
	@Override
	public net.belrerix.pki.global.Device getDevice(String deviceId, String pwd)
			throws PkiException {
		// deviceId has the form "<type>#<serial number>"
		int index=deviceId.indexOf('#');
		// These checks reject a missing '#', an empty type part and an empty serial part. The
		// split is at the first '#', so "3#A#B" gives type 3 and serial "A#B".
		if (index==-1) {
			throw new PkiException("bad deviceId,no #");
		}
		if (index==0) {
			throw new PkiException("bad deviceId");
		}
		if (index==deviceId.length()-1) {
			throw new PkiException("bad deviceId");
		}
		String typeStr=deviceId.substring(0,index);
		String sn=deviceId.substring(index+1);
		int type=-1;
		try {
			// The type must be a base-10 integer; e.g. "x#123" fails here.
			type=Integer.parseInt(typeStr, 10);
		} catch (NumberFormatException e) {
			throw new PkiException("bad deviceId");
		}
		Device device=Device.findDevice(type, sn, 0);
		// An unknown device returns null instead of throwing.
		if (device==null) {
			return null;
		}
		try {
			// A non-null pwd is verified before the wrapper is built, and the Device is freed
			// whether verification passes or throws.
			if (pwd!=null) {
				if (!device.verifyPwd(1, pwd)) {
					throw new PkiException("verify pwd fail");
				}
			}
			return new BelrerixDevice(device,signAlgoMap);
		} finally {
			device.free();
		}
	}
}
