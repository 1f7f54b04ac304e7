/*
 * Backs a JCA KeyStore with one of two stores, chosen by engineLoad. Given a stream, it reads
 * UTF-8 JSON, requires a top-level array, and turns each object into a read-only KeyEntry whose
 * private key is fetched from a device key pair only when engineGetKey asks for it. Given a null
 * stream, it switches to an in-memory list of MemoryKeyEntry that engineSetKeyEntry appends to and
 * engineDeleteEntry prunes. The trueKeyStore flag picks which list each engine method searches,
 * and memoryList exists only after a null load. Lookups scan linearly, compare aliases
 * case-sensitively and return the first match.
 */
package net.belrerix.pki.jce;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import net.belrerix.pki.KeyPair;
import net.belrerix.pki.KeyPairPool;
import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * 从JSON读取KeyStore
 */
public final class KeyStoreFromJson extends KeyStoreSpi {
	/**
	 * true: truly key store, loaded from JSON, read only; 
	 * false: in memory key store, entries can be set and deleted;
	 */
	private boolean trueKeyStore = true;
	
	/**
	 * Storage for false KeyStore(trueKeyStore == false)
	 */
	private ArrayList<MemoryKeyEntry> memoryList;

	/**
	 * Parsed from one JSON object; the constructor throws when a required field is missing or
	 * mistyped, or when an entry without a private key has no usable certificate, and init then
	 * drops that object. Device and key pair fields are read only for key entries and are used
	 * later to locate the key pair.
	 */
	final class KeyEntry {
		private String alias;
		private X509Certificate x509Cert;
		private X509Certificate[] caCerts;
		private boolean hasPrivateKey;
		private boolean inPool;
		
		//device and keypair
		private int deviceType;
		private String deviceSN;
		private int deviceFlag;
		private int keypairType;
		private String keypairLabel;
		
		/**
		 * alias and hasPrivateKey are required; a cert string that fails to parse leaves x509Cert
		 * null instead of failing, so a key entry can still load without a certificate.
		 */
		KeyEntry(JSONObject obj) throws Exception {
			alias = GetJsonStringValue(obj, "alias", true);

			hasPrivateKey = GetJsonBooleanValue(obj, "hasPrivateKey");

			//cert
			String cert = GetJsonStringValue(obj, "cert", false);
			//bad cert gives null
			if(cert != null) x509Cert = getCert(cert);
			else x509Cert = null;

			//cacerts
			String[] caCertStrings = GetJsonStringArrayValue(obj, "caCerts", false);
			// A single unparsable CA certificate discards the whole array, which later makes
			// engineGetCertificateChain fall back to KeyStoreFromCertStore.buildCertChain; an
			// empty JSON array gives a zero-length array, not null, so the chain is then just the
			// entry's own certificate.
			if(caCertStrings != null) {
				caCerts = new X509Certificate[caCertStrings.length];
				for(int i = 0; i < caCertStrings.length; i++) {
					caCerts[i] = getCert(caCertStrings[i]);
					if(caCerts[i] == null) {
						caCerts = null;
						break;
					}
				}
			}else caCerts = null;

			// The -1 defaults are never returned because these fields are required; deviceFlag
			// alone is optional and becomes 5 when absent.
			if(hasPrivateKey) {
				deviceType = GetJsonIntValue(obj, "deviceType", true, -1);
				deviceSN = GetJsonStringValue(obj, "deviceSN", true);
				deviceFlag = GetJsonIntValue(obj, "deviceFlag", false, 5);
				keypairType = GetJsonIntValue(obj, "keypairType", true, -1);
				keypairLabel = GetJsonStringValue(obj, "keypairLabel", true);
				//inPool
				GetInPoolValue(obj);
			}else if(x509Cert == null){
				//no key and no cert
				logger.warn("no cert or bad cert");
				throw new Exception("no cert or bad cert");
			}
		}
		
		/**
		 * A missing or non-boolean pool field is swallowed and means true, so entries default to
		 * the KeyPairPool lookup.
		 */
		private void GetInPoolValue(JSONObject obj) {
			try {
				inPool = GetJsonBooleanValue(obj, "pool");
			}catch(Exception e) {
				inPool = true;
			}
		}
		
		/**
		 * An absent field gives null only when not required, while a present field of another JSON
		 * type throws even when optional; the int and array readers below keep the same rule.
		 */
		private String GetJsonStringValue(JSONObject obj, String name, boolean require) throws Exception {
			JSON json = obj.getValue(name);
			if(json == null) {
				if(require) {
					logger.warn("no {}", name);
					throw new Exception("no " + name);
				}
				return null;
			}
			if(false == (json instanceof JSONString)) {
				logger.warn("bad {} type", name);
				throw new Exception("bad " + name + " type");
			}
			JSONString str = (JSONString)json;
			return str.getString();
		}
		
		private boolean GetJsonBooleanValue(JSONObject obj, String name) throws Exception {
			JSON json = obj.getValue(name);
			if(json == null) {
				logger.warn("no {}", name);
				throw new Exception("no " + name);
			}
			if(false == (json instanceof JSONBoolean)) {
				logger.warn("bad {} type", name);
				throw new Exception("bad " + name + " type");
			}
		    JSONBoolean b = (JSONBoolean)json;
		    return b.isTrue();
		}
		
		/**
		 * Converts through Number.intValue, so a non-integer number is narrowed rather than
		 * rejected.
		 */
		private int GetJsonIntValue(JSONObject obj, String name, boolean require, int defaultValue) throws Exception {
			JSON json = obj.getValue(name);
			if(json == null) {
				if(require) {
					logger.warn("no {}", name);
					throw new Exception("no " + name);
				}
				return defaultValue;
			}
			if(false == (json instanceof JSONNumber)) {
				logger.warn("bad {} type", name);
				throw new Exception("bad " + name + " type");
			}
			JSONNumber intValue = (JSONNumber)json;
			return intValue.getNumber().intValue();
		}

		/**
		 * One non-string element throws for the whole field, unlike a bad certificate string,
		 * which getCert turns into null.
		 */
		private String[] GetJsonStringArrayValue(JSONObject obj, String name, boolean require) throws Exception {
			JSON json = obj.getValue(name);
			if(json == null) {
				if(require) {
					logger.warn("no {}", name);
					throw new Exception("no " + name);
				}
				return null;
			}
			if(false == (json instanceof JSONArray)) {
				logger.warn("bad {} type", name);
				throw new Exception("bad " + name + " type");
			}
			JSONArray array = (JSONArray) json;
			int count = array.size();
			String[] strs= new String[count];
			for(int i = 0; i < array.size(); i++) {
				json = array.get(i);
				if(false == (json instanceof JSONString)) {
					logger.warn("bad {} type", name);
					throw new Exception("bad " + name + " type");
				}
				strs[i] = ((JSONString)json).getString();
			}
			return strs;
		}
		
		/**
		 * Any failure, in base64 decoding or X.509 parsing, is logged and returns null; callers
		 * treat null as a bad certificate.
		 */
		private X509Certificate getCert(String cert){
			try {
				byte[] data = Base64.decode(true, cert);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate x509 = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(data));
				return x509;
			}catch(Exception e) {
				logger.warn("bad cert", e);
				return null;
			}
		}
		
		public String getAlias() {
	    	return alias;
	    }
		
	    /**
	     * 证书，可能为null
	     */
		public X509Certificate getCert() {
			return x509Cert;
		}

		/**
		 * CA证书，可能为null
		 */
		public X509Certificate[] getCACerts() {
			return caCerts;
		}

		/**
		 * Get private key
		 */
		public PrivateKey getPrivateKey(String pwd) throws UnrecoverableKeyException {
			// A certificate-only entry yields null before any device lookup is attempted.
			if(false == hasPrivateKey) return null;
			KeyPair keypair = null;
			
			try {
				// inPool picks between the shared KeyPairPool instance and a direct search; both
				// take the same device and key pair fields plus the password, in different
				// argument orders.
				if(inPool){
					keypair = KeyPairPool.getInstance(deviceType, deviceSN, deviceFlag, keypairType, keypairLabel, pwd).getKeyPair();
				}else{
					keypair = KeyPair.findKeyPair(deviceType, deviceSN, deviceFlag, pwd, keypairType, keypairLabel);
				}

			} catch (PkiException e) {
				// Lookup errors and a null result surface as the same exception, so callers cannot
				// tell a wrong password from a missing key pair.
				throw new UnrecoverableKeyException("no such keypair or bad password");
			}

			if(keypair == null) {
				throw new UnrecoverableKeyException("no such keypair or bad password");
			}
			// The key pair is freed only on the failure paths; a returned key wrapper keeps the
			// pair it was built from.
			int algo = keypair.getAlgorithm();
			//1: RSA
			if(algo == 1) {
				try {
					return new RSAPrivateKey(keypair, -1);
				}catch(Exception e) {
					keypair.free();
					throw new UnrecoverableKeyException("new RSAPrivateKey fail");
				}
			//4: SM2
			}else if(algo == 4) {
				try {
					return new ECPrivateKey(keypair, -1);
				}catch(Exception e) {
					keypair.free();
					throw new UnrecoverableKeyException("new SM2PrivateKey fail");
				}
			}
			// Any algorithm code other than the two handled above frees the pair and fails.
			keypair.free();
			throw new UnrecoverableKeyException("bad keypair type");
		}

		/**
		 * Exactly the complement of isKeyEntry: entry kind depends only on hasPrivateKey, not on
		 * whether a certificate is present.
		 */
		public boolean isCertificateEntry() {
			if(hasPrivateKey)  return false;
			return true;
		}

	    public boolean isKeyEntry() {
	    	return hasPrivateKey;
	    }
	}
	
	/**
	 * Entries of the JSON-backed store in file order; init clears and refills it on each non-null
	 * load.
	 */
	ArrayList<KeyEntry>  list = new ArrayList<>();
	private final Logger logger = LoggerFactory.getLogger(KeyStoreFromJson.class);
	
	/**
	 * Holds whatever engineSetKeyEntry received; the password and chain array references are kept
	 * as passed.
	 */
	final class MemoryKeyEntry{
		String alias;
		Key key;
		char[] password;
		Certificate[] chain;
	}

	public KeyStoreFromJson() {
		logger.debug("KeyStoreFromJson()");
	}
	
    @Override
    public Key engineGetKey(String alias, char[] password)throws NoSuchAlgorithmException, UnrecoverableKeyException{
		logger.debug("engineGetKey(String alias, char[] password),alias={}", alias);
    	if(alias == null) return null;
    	// The password check comes before the alias search, so even an unknown alias throws here
    	// when no password is given.
    	if(password == null || password.length == 0) throw new UnrecoverableKeyException("no password");
    	if(trueKeyStore) {
	    	for(KeyEntry keyEntry : list) {
	    		if(alias.equals(keyEntry.getAlias())) {
	    			if(!keyEntry.hasPrivateKey) return null;
	    			// The char array becomes a String because the device lookup takes a String
	    			// password.
	    			return keyEntry.getPrivateKey(new String(password));
	    		}
	    	}
    	}else {
    		for(MemoryKeyEntry keyEntry : memoryList) {
	    		if(alias.equals(keyEntry.alias)) {
	    			// Memory entries require exactly the characters given to engineSetKeyEntry,
	    			// compared by content.
	    			if(!Arrays.equals(password, keyEntry.password)) {
	    				logger.debug("bad password");
	    				throw new UnrecoverableKeyException("bad password");
	    			}
	    			return keyEntry.key;
	    		}
	    	}
    	}
		logger.debug("no key fail");
    	return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias){
		logger.debug("engineGetCertificateChain(String alias),alias={}", alias);
    	if(trueKeyStore) {
	    	// Example: a key entry with two CA certificates gives a chain of length 3, its own
	    	// certificate first, then the CA certificates in JSON order.
	    	Certificate cert = engineGetCertificate(alias);
	        // No own certificate, as for a key entry whose cert failed to parse, means no chain
	        // even when CA certificates were loaded.
	        if(cert == null) return null;
	
	        //先使用条目中保存的CA证书
	        X509Certificate[] caCerts = getCACertificates(alias);
	        if(caCerts != null) {
	        	Certificate[] certChain = new Certificate[1 + caCerts.length];
	        	certChain[0] = cert;
	        	for(int i = 0; i < caCerts.length; i++) certChain[i+1] = caCerts[i];
	        	return certChain;
	        }
	
	        //否则从证书库构建证书链
	        return KeyStoreFromCertStore.buildCertChain(cert);
    	}else {
    		//false KeyStore
    		for(MemoryKeyEntry keyEntry : memoryList) {
	    		// The stored chain array is returned as it was set, possibly null or empty.
	    		if(alias.equals(keyEntry.alias)) return keyEntry.chain;
	    	}
    	}
    	return null;
    }

    private X509Certificate[] getCACertificates(String alias){
        if(alias == null) return null;
    	for(KeyEntry keyEntry : list) {
    		if(alias.equals(keyEntry.getAlias())) return keyEntry.getCACerts();
    	}
    	return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias){
		logger.debug("engineGetCertificate(String alias),alias={}", alias);
    	if(alias == null) return null;
    	
    	if(trueKeyStore) {
	    	for(KeyEntry keyEntry : list) {
	    		if(alias.equals(keyEntry.getAlias())) {
	    			return keyEntry.getCert();
	    		}
	    	}
    	}else {
    		//false KeyStore
    		for(MemoryKeyEntry keyEntry : memoryList) {
	    		if(alias.equals(keyEntry.alias)) {
	    			if(keyEntry.chain == null || keyEntry.chain.length == 0) return null;
	    			return keyEntry.chain[0];
	    		}
	    	}
    	}
    	return null;
    }

    @Override
    public java.util.Date engineGetCreationDate(String alias){
    	//实际没有具体的创建日期
		logger.debug("engineGetCreationDate(String alias),alias={}", alias);
    	// Returns the current time on each call, so two calls for the same alias differ and
    	// unknown aliases also get a date.
    	return new java.util.Date();
    }

    @Override
    public void engineSetKeyEntry(
            String alias,
            Key key,
            char[] password,
            Certificate[] chain)
            throws KeyStoreException{
		logger.debug("engineSetKeyEntry(String alias, Key key, char[] password,Certificate[] chain),alias={},key={},chain={}", new Object[]{alias, key, chain});
		// Only a store loaded from a null stream accepts entries; an existing alias is not
		// replaced, the new entry is appended and lookups keep returning the earlier one.
		if(trueKeyStore) throw new KeyStoreException("engineSetKeyEntry fail,keystore is readonly");
		MemoryKeyEntry keyEntry = new MemoryKeyEntry();
		keyEntry.alias = alias;
		keyEntry.key = key;
		keyEntry.password = password;
		keyEntry.chain = chain;
		memoryList.add(keyEntry);
    }

    @Override
    public void engineSetKeyEntry(String alias,
            byte[] key,
            Certificate[] chain)
            throws KeyStoreException{
		logger.debug("engineSetKeyEntry(String alias, byte[] key, Certificate[] chain),alias={}", alias);
		// Encoded keys are refused in both modes, including the in-memory store.
		throw new KeyStoreException("engineSetKeyEntry fail,keystore is readonly");
    }

    @Override
    public void engineSetCertificateEntry(String alias,
            Certificate cert)
            throws KeyStoreException{
		logger.debug("engineSetCertificateEntry(String alias, Certificate cert),alias={}", alias);
		// Certificate-only entries are refused in both modes, so the in-memory store only ever
		// holds key entries.
		throw new KeyStoreException("engineSetCertificateEntry fail,keystore is readonly");
    }

    @Override
    public void engineDeleteEntry(String alias)throws KeyStoreException{
		logger.debug("engineDeleteEntry(String alias),alias={}", alias);
		if(trueKeyStore) throw new KeyStoreException("engineDeleteEntry fail,keystore is readonly");
    	// Removes every entry with that alias, so duplicates appended by engineSetKeyEntry all go.
    	int count = memoryList.size();
    	//backwards, so removing does not shift the entries still to check
    	for(int i = count - 1; i >= 0; i--) {
    		MemoryKeyEntry keyEntry = memoryList.get(i);
    		if(keyEntry.alias.equals(alias)) memoryList.remove(i);
    	}
    }

    @Override
    public Enumeration<String> engineAliases(){
		logger.debug("engineAliases()");

    	if(trueKeyStore) {
			// The enumeration wraps a live iterator, so changing memoryList while enumerating
			// makes the ArrayList iterator throw ConcurrentModificationException.
			Iterator<KeyEntry> iterator = list.iterator();
			return new Enumeration<String>() {
				@Override
				public boolean hasMoreElements() {
					return iterator.hasNext();
				}

				@Override
				public String nextElement() {
					return iterator.next().getAlias();
				}
			};
    	}
    	//false KeyStore
    	Iterator<MemoryKeyEntry> iterator = memoryList.iterator();
    	return new Enumeration<String>() {
			@Override
			public boolean hasMoreElements() {
				return iterator.hasNext();
			}

			@Override
			public String nextElement() {
				return iterator.next().alias;
			}
		};
    }

    @Override
    public boolean engineContainsAlias(String alias){
		logger.debug("engineContainsAlias(String alias),alias={}", alias);
    	if(alias == null) {
    		logger.debug("engineContainsAlias(String alias),return false");
    		return false;
    	}
    	if(trueKeyStore) {
	    	for(KeyEntry keyEntry : list) {
	    		if(alias.equals(keyEntry.getAlias())) {
	    			logger.debug("engineContainsAlias(String alias),return true");
	    			return true;
	    		}
	    	}
    	}else {
    		//false KeyStore
    		for(MemoryKeyEntry keyEntry : memoryList) {
	    		if(alias.equals(keyEntry.alias)) {
	    			logger.debug("engineContainsAlias(String alias),return true");
	    			return true;
	    		}
	    	}
    	}
		logger.debug("engineContainsAlias(String alias),return false");
    	return false;
    }

    @Override
    public int engineSize(){
    	int count;
		// Counts entries, not distinct aliases; duplicates appended to memoryList each count.
		if(trueKeyStore) count = list.size();
		else count = memoryList.size();
		logger.debug("engineSize(),return {}", count);
    	return count;
    }

    @Override
    public boolean engineIsKeyEntry(String alias){
		logger.debug("engineIsKeyEntry(String alias),alias={}", alias);
    	if(alias == null) {
    		logger.debug("engineIsKeyEntry(String alias),return false");
    		return false;
    	}
    	if(trueKeyStore) {
	    	for(KeyEntry keyEntry : list) {
	    		if(alias.equals(keyEntry.getAlias())) {
	    			boolean ret = keyEntry.isKeyEntry();
	    			logger.debug("engineIsKeyEntry(String alias),return {}", ret);
					return ret;
	    		}
	    	}
    	}else {
    		//false KeyStore
    		return engineContainsAlias(alias);
    	}
		logger.debug("engineIsKeyEntry(String alias),return false");
    	return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias){
		logger.debug("engineIsCertificateEntry(String alias),alias={}", alias);

    	if(alias == null) {
    		logger.debug("engineIsCertificateEntry(String alias),return false");
    		return false;
    	}
    	// No memory entry is a certificate entry, matching engineSetCertificateEntry always
    	// refusing.
    	if(false == trueKeyStore) return false;
   	
    	for(KeyEntry keyEntry : list) {
   		if(alias.equals(keyEntry.getAlias())) {
   			boolean ret = keyEntry.isCertificateEntry();
   			logger.debug("engineIsCertificateEntry(String alias),return {}", ret);
   			return ret;
   		}
    	}
		logger.debug("engineIsCertificateEntry(String alias),return false");
    	return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert){
		logger.debug("engineGetCertificateAlias(Certificate cert),cert={}", cert);
    	if(cert == null) return null;
    	// Matches by comparing full encodings byte for byte rather than calling
    	// Certificate.equals; the first matching entry wins.
    	if(trueKeyStore) {
	        byte[] certEncode1;
	        try {
	            certEncode1 = cert.getEncoded();
	        } catch (CertificateEncodingException ex) {
	            return null;
	        }
	        byte[] certEncode2;
	    	for(KeyEntry keyEntry : list) {
	    		if(keyEntry.getCert() == null) continue;
	    		try {
					certEncode2 = keyEntry.getCert().getEncoded();
					if(Arrays.equals(certEncode1, certEncode2)) return keyEntry.getAlias();
				} catch (CertificateEncodingException e) {
					// An encoding failure on any stored certificate ends the search with null,
					// even if a later entry would match.
					return null;
				}
	    	}
    	}else {
    		//false KeyStore
    		byte[] certEncode1;
	        try {
	            certEncode1 = cert.getEncoded();
	        } catch (CertificateEncodingException ex) {
	            return null;
	        }
	        byte[] certEncode2;
    		for(MemoryKeyEntry keyEntry : memoryList) {
    			// Memory entries match only on the first certificate of their chain, the same one
    			// engineGetCertificate returns.
    			if(keyEntry.chain == null || keyEntry.chain.length == 0) continue;
	    		try {
					certEncode2 = keyEntry.chain[0].getEncoded();
					if(Arrays.equals(certEncode1, certEncode2)) return keyEntry.alias;
				} catch (CertificateEncodingException e) {
					return null;
				}
	    	}
    	}
	    return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException,
            CertificateException{
        
		// Returns without writing or throwing, so a caller's store call succeeds and the stream
		// stays empty.
		logger.debug("engineStore(OutputStream stream, char[] password)");
    	//不支持
    	
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException,
                               NoSuchAlgorithmException,
                               CertificateException{
		logger.debug("engineLoad(InputStream stream, char[] password),stream={}", stream);
    	// The null stream of KeyStore.load(null, password) selects the in-memory store; the
    	// password is not used in either mode.
    	if(stream == null) {
    		//准备内存keystore
    		trueKeyStore = false;
    		memoryList = new ArrayList<MemoryKeyEntry>();
    		return;
    	}

		// The whole stream is buffered because JSON.decode works on a complete string.
		byte[] data = readFullStream(stream);
		String str = null;
		//skip UTF-8 BOM
		if(data.length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF) {
			// Decoding starts at offset 3 so the mark does not reach JSON.decode as a leading
			// character.
			str = new String(data, 3, data.length-3, "UTF-8");
		}else {
			str = new String(data, "UTF-8");
		}

		logger.debug("json={}", str);
		JSON json = JSON.decode(str);
		init(json);
		logger.debug("leave engineLoad(InputStream stream, char[] password)");
    }

    /**
     * Reads in 8192-byte chunks until read returns -1; the stream is left open for the caller.
     */
    private byte[] readFullStream(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = new byte[8192];
		int len;
		while(true) {
			len = stream.read(data);
			if(len == -1) return out.toByteArray();
			out.write(data, 0, len);
		}
	}
    
    private void init(net.belrerix.pki.encoding.json.JSON json) throws IOException {
    	// The list is cleared before validation, so a load that fails with IOException leaves the
    	// store empty.
    	list.clear();
    	if(json == null) throw new IOException("no json");
    	if(false == (json instanceof JSONArray)) throw new IOException("no json array");
    	JSONArray arrayObj = (JSONArray)json;
    	for(int i = 0; i < arrayObj.size(); i++) {
    		json = arrayObj.get(i);
    		// Non-object elements and objects whose KeyEntry constructor throws are skipped
    		// silently, so a file of only bad entries loads as an empty store.
    		if(json instanceof JSONObject) {
    			try {
    				list.add(new KeyEntry((JSONObject)json));
    			}catch(Exception e) {
    				//skip invalid entry
    			}
    		}
    	}
    }

}
