/*
 * Exposes certificates from a native CertStore as a read-only JCE KeyStore, either a named system
 * store or a PKCS#12 blob read from the load stream. engineLoad calls init, which opens the store,
 * wraps each readable certificate in a KeyEntry, and closes the store before returning. Each
 * entry's alias is the hex-encoded certificate thumbprint, and alias lookups scan the entry list
 * in store order and use the first match. Private keys are pulled lazily from the kept native
 * Certificate when engineGetKey is called. Every setter and delete throws KeyStoreException.
 */
package net.belrerix.pki.jce;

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
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

class KeyStoreFromCertStore extends KeyStoreSpi {
    /**
     * isPfx selects the stream-loading path in init; storeType and storeName are used only for
     * named stores; hasPrivateKey decides whether entries may expose keys at all.
     */
    boolean isPfx;
    int storeType;
    String storeName;
    boolean hasPrivateKey;
    
	final class KeyEntry {
		private String alias;
		private X509Certificate x509Cert;
		private int keyUsage;
		private boolean hasPrivateKey;
		private Certificate cert;
		
		/**
		 * When the store allows private keys, the field takes the certificate's own answer and the
		 * native Certificate is kept for later key extraction; otherwise cert stays null and the
		 * entry is certificate-only.
		 */
		KeyEntry(Certificate cert, boolean hasPrivateKey) throws Exception {
			keyUsage = cert.getKeyUsage();	
			this.hasPrivateKey = hasPrivateKey;
			this.cert = null;
			if (hasPrivateKey) {
                this.hasPrivateKey = cert.hasPrivateKey();
                if (hasPrivateKey) {
                    this.cert = cert;
                }
            }
			x509Cert = cert.toX509Certificate();
			// A certificate that cannot be converted to X509 makes construction throw, and init
			// then leaves it out of the list.
			if (x509Cert == null) {
                logger.warn("toX509Certificate fail");
                throw new Exception("toX509Certificate fail");
            }
			alias = calcAlias(cert);
		}
		
		private String calcAlias(Certificate cert) throws Exception {
			//convert a binary to hex string
			return Util.HexEncode(true, cert.computeThumbprint(16384));
		}
		
		public String getAlias() {
            return alias;
        }
		
		public X509Certificate getCert() {
            return x509Cert;
        }
		
		public PrivateKey getPrivateKey(String pwd) throws UnrecoverableKeyException {
			if (!hasPrivateKey) {
                return null;
            }
			KeyPair keypair;
			// The second argument to getKeyPair differs by whether the certificate is currently in
			// validity; a null result is reported as a wrong password or an out-of-validity
			// certificate.
			if (cert.isInValidity()) {
                keypair = cert.getKeyPair(0, -1, pwd);
            } else {
                keypair = cert.getKeyPair(0, 1, pwd);
            }
			if (keypair == null) {
                throw new UnrecoverableKeyException("bad password or cert not in validity");
            }
			int algo = keypair.getAlgorithm();
			// Algorithm code 1 yields an RSAPrivateKey wrapper and 4 an ECPrivateKey wrapper; on
			// success the key pair goes to the wrapper, and on any failure or other code it is
			// freed here before throwing.
			if (algo == 1) {
				try {
					return new RSAPrivateKey(keypair, keyUsage);
				} catch (Exception e) {
					keypair.free();
				    throw new UnrecoverableKeyException("new RSAPrivateKey fail");
				}
			} else if (algo == 4) {
				try {
					return new ECPrivateKey(keypair, keyUsage);
				} catch (Exception e) {
					keypair.free();
					throw new UnrecoverableKeyException("new SM2PrivateKey fail");
				}
			} else {
				keypair.free();
				throw new UnrecoverableKeyException("bad keypair type");
			}
		}
		
		public boolean isCertificateEntry() {
		    if (hasPrivateKey) {
		        return false;
		    } else {
		        return true;
		    }
		}
		
		public boolean isKeyEntry() {
            return hasPrivateKey;
        }
	}
	
	/**
	 * Entries in the store's own order; cleared and refilled by each init call, and empty until
	 * engineLoad runs.
	 */
	ArrayList<KeyEntry> list = new ArrayList<>();

    private final Logger logger =
            LoggerFactory.getLogger(KeyStoreFromCertStore.class);
	
	/**
	 * Constructor for named system stores; name is used only in the log message.
	 */
	protected KeyStoreFromCertStore(int type, String storeName, boolean hasPrivateKey, String name) {
		storeType = type;
		this.storeName = storeName;
		isPfx = false;
		this.hasPrivateKey = hasPrivateKey;
		logger.debug("new KeyStoreFromCertStore,name={}",name);
	}

	/**
	 * Constructor for the PFX store: entries come from the load stream and always allow private
	 * keys.
	 */
	protected KeyStoreFromCertStore(String name) {
		super();
		isPfx = true;
		hasPrivateKey = true;
		logger.debug("new KeyStoreFromCertStore,name={}",name);
	}
	
	//load keystore data from certstore
    private void init(InputStream stream, char[] password) throws IOException {
		// Clearing first means a reload replaces the entries, and every early return below leaves
		// the store empty rather than stale.
		list.clear();
		CertStore store = null;
		try {
			if (!isPfx) {
			    try {
			        store = new CertStore(storeType, storeName);
			    } catch (PkiException e) {
			        // A named store that cannot be opened produces an empty keystore rather than
			        // an exception.
			        return;
			    }
            }
			else {				
				String pwd;
				if (password == null) {
                    pwd = null;
                } else {
                    // A null password stays null for loadPfx, while an empty array becomes an
                    // empty string.
                    pwd = new String(password);
                }
				
				byte[] data = readFullStream(stream);
								
				store = CertStore.loadPfx(data, pwd);
				if (store == null) {
                    return;
                }
			}
			int count = store.getCertificateCount();
			
			for (int i = 0; i < count; i++) {
				Certificate cert = store.getCertificate(i);
				if (cert == null) {
                    continue;
                }
				// Certificates that are null or fail KeyEntry construction are skipped, so the
				// entry count can be smaller than the store's certificate count.
				try {
					list.add(new KeyEntry(cert, hasPrivateKey));
				} catch (Exception e) {
				}
			}
		} finally {
			// The store is closed on every exit, including early returns; KeyEntry keeps its own
			// native Certificate for later key access.
			if (store != null) {
                store.close();
            }
		}
	}
	
	//read all stream
	private byte[] readFullStream(InputStream stream) throws IOException {
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	
		// Reads up to 8192 bytes per call until read returns -1; a 20000-byte stream, for example,
		// may arrive as 8192, 8192 and 3616 bytes.
		byte[] buffer = new byte[8192];
		while (true) {
			int readSize = stream.read(buffer);	
			if (readSize == -1) {
                break;
            } else {
                dataStream.write(buffer, 0, readSize);
            }
		}
		return dataStream.toByteArray();
	}
	
    @Override
    public Enumeration<String> engineAliases() {
        // The enumeration walks the live list, yielding one alias per entry in store order.
        final Iterator<KeyEntry> iterator = list.iterator();
		return new Enumeration<String>() {
			@Override
			public boolean hasMoreElements() {									
				return iterator.hasNext();
			}
			@Override
			public String nextElement()	{
				return iterator.next().getAlias();
			}			
		};
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        if(alias==null){
            return false;
        }
		Iterator<KeyEntry> iterator = list.iterator();
		while(iterator.hasNext()){
			KeyEntry entry = iterator.next();
			if(alias.equals(entry.getAlias())){
				return true;
			}
		}			
		return false;
	}

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("engineDeleteEntry fail,keystore is readonly");
    }

    @Override
    public java.security.cert.Certificate engineGetCertificate(String alias) {
        if (alias == null) {
            return null;
        }
		Iterator<KeyEntry> iterator = list.iterator();
		while(iterator.hasNext()){
			KeyEntry entry = iterator.next();
			if(alias.equals(entry.getAlias())){
				return entry.getCert();
			}
		}
        return null;
    }

	@Override
	public String engineGetCertificateAlias(java.security.cert.Certificate cert) {
		if(cert == null) {
			return null;
		}
		try {
			// Matches by comparing DER encodings byte for byte; an encoding failure on either side
			// returns null instead of throwing.
			byte[] certEncode1 = cert.getEncoded();
			Iterator<KeyEntry> iterator = list.iterator();
			while(iterator.hasNext()) {
				KeyEntry entry = iterator.next();
				byte[] certEncode2 = entry.getCert().getEncoded();
				if(Arrays.equals(certEncode1, certEncode2)) {
					return entry.getAlias();
				}
			}
		} catch (CertificateEncodingException e) {
			return null;
		}
		return null;
	}

	@Override
    public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
        java.security.cert.Certificate cert = engineGetCertificate(alias);
		if (cert == null) {
            return null;
        }
		return buildCertChain(cert);
    }

	@Override
    public Date engineGetCreationDate(String alias) {
        // Returns the time of the call, because no creation date is kept per entry.
        return new Date();
    }

    @Override
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
		// Certificate-only stores never return keys; a null alias or an unknown alias also returns
		// null, while a null or empty password throws once the alias is non-null.
		if (!hasPrivateKey) {
            return null;
        }
		if (alias == null) {
            return null;
        }

        if(password ==null||password.length ==0){
            throw new UnrecoverableKeyException("no password");
        }			

        Iterator<KeyEntry> iterator = list.iterator();
        while(iterator.hasNext()){
            KeyEntry entry = iterator.next();
            if(alias.equals(entry.getAlias())){
                // The password is turned into a String for the native key-pair call, and only the
                // first entry with this alias is tried.
                return entry.getPrivateKey(new String(password));
            }
        }
        return null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        if (alias == null) {
            return false;
        }
		Iterator<KeyEntry> iterator = list.iterator();
		while(iterator.hasNext()){
			KeyEntry entry = iterator.next();
			if(alias.equals(entry.getAlias())){
				return entry.isCertificateEntry();
			}
		}
        return false;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        if (alias == null) {
            return false;
        }           
        Iterator<KeyEntry> iterator = list.iterator();
        while(iterator.hasNext()){
            KeyEntry entry = iterator.next();
            if(alias.equals(entry.getAlias())){
                return entry.isKeyEntry();
            }
        }
        return false;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        init(stream,password);
    }

    @Override
    public void engineSetCertificateEntry(String alias,
            java.security.cert.Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("engineSetCertificateEntry fail,keystore is readonly");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key,
            java.security.cert.Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("engineSetKeyEntry fail,keystore is readonly");
    }

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] cert,
			java.security.cert.Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("engineSetKeyEntry fail,keystore is readonly");
	}

	@Override
    public int engineSize() {
        return list.size();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
    }

    /**
     * Builds the certificate path natively and returns it in reverse order, so a native path [a,
     * b, c] comes back as [c, b, a]; if no path is found, any element fails to convert, or
     * anything throws, the result is just the given certificate.
     */
    static java.security.cert.Certificate[] buildCertChain(
            java.security.cert.Certificate cert) {
        net.belrerix.pki.Certificate cryptoCert = null;
        net.belrerix.pki.Certificate[] cryptoCerts = null;
        try {
            cryptoCert = new net.belrerix.pki.Certificate(cert.getEncoded());
            cryptoCerts = cryptoCert.buildCertPath();
            if(cryptoCerts == null){
                return new java.security.cert.Certificate[]{cert};
            }else{
                java.security.cert.Certificate[] certs =
                new java.security.cert.Certificate[cryptoCerts.length];
                for(int i=0;i<cryptoCerts.length;i++){
                    certs[i] =cryptoCerts[cryptoCerts.length-1-i].toX509Certificate();
                    if(certs[i] ==null){
                        return new java.security.cert.Certificate[]{cert};
                    }
                }
                return certs;
            }   
        }catch(Exception e){
            return new java.security.cert.Certificate[]{cert};
        }finally{
            // Native objects are freed on every exit path, after the X509 copies have already been
            // made.
            if(cryptoCert != null){
                cryptoCert.free();
            }
            if(cryptoCerts != null){  
                for(int i=0;i<cryptoCerts.length;i++){
                    cryptoCerts[i].free();  
                }
            }
        }
    }

    /**
     * Each subclass fixes a store type, store name and whether keys are exposed; subclasses whose
     * names say local machine pass type 1 and the others pass 0, while PFX uses the stream-loading
     * constructor.
     */
    public static final class MY extends KeyStoreFromCertStore{
        public MY() throws PkiException {
        	super(0, "my", true, "my(current user)");
        }
    }

    public static final class MY_LM extends KeyStoreFromCertStore{
        public MY_LM() throws PkiException {
            super(1, "my", true, "my(local machine)");
        }
    }
    public static final class CA extends KeyStoreFromCertStore{
        public CA() throws PkiException {
            super(0, "ca", false, "ca(current user)");
        }
    }

    public static final class CA_LM extends KeyStoreFromCertStore{
        public CA_LM() throws PkiException {
            super(1, "ca", false, "ca(local machine)");
        }
    }
    public static final class ROOT extends KeyStoreFromCertStore{
        public ROOT() throws PkiException {
            super(0, "root", false, "root(current user)");
        }
    }

    public static final class ROOT_LM extends KeyStoreFromCertStore{
        public ROOT_LM() throws PkiException {
            super(1, "root", false, "root(local machine)");
        }
    }
    public static final class OTHERS extends KeyStoreFromCertStore{
        public OTHERS() throws PkiException {
            super(0, "others", false, "others(current user)");
        }
    }

    public static final class OTHERS_LM extends KeyStoreFromCertStore{
        public OTHERS_LM() throws PkiException {
            super(1, "others", false, "others(local machine)");
        }
    }
    public static final class DEVICE extends KeyStoreFromCertStore{
        public DEVICE() throws PkiException {
            super(0, "device", false, "device");
        }
    }

    public static final class PFX extends KeyStoreFromCertStore{
        public PFX() throws PkiException {
            super("pfx");
        }
    }
}
