/*
 * Collects the certificates of a library store that have a usable private key, pairing each with a
 * JWE decrypter or key-agreement object. Every constructor fills the list via init and addCert and
 * swallows PkiException, so a store that fails to open or read yields an empty or partial list,
 * not an error. flag and pwd must be set before init, since addCert passes them to getKeyPair.
 * Entries hold resources that free releases.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import java.util.ArrayList;
import java.util.Iterator;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.jose.IJWEKeyAgreement;
import net.belrerix.pki.encoding.json.jose.IJWEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.json.jose.JWEX509CertificateAndPrivateKey;

public class BelrerixMyStore implements net.belrerix.pki.encoding.asn1.pki.Iterable<JWEX509CertificateAndPrivateKey> ,Freeable {
    
	private ArrayList<JWEX509CertificateAndPrivateKey> list;
	private int flag;
	private String pwd;
	
	public BelrerixMyStore(){
		list = new ArrayList<JWEX509CertificateAndPrivateKey>();
		// Defaults passed to getKeyPair; the constructors that take only a CertStore get the same
		// values from Java field defaults.
		flag=0;
		pwd=null;
		CertStore store = null;
        try{
            store = new CertStore(0, "my");
            init(store);
        }catch(PkiException e){
        	
        }finally{
            if(store!=null){
                // This constructor opened the store, so it closes it after the list is built.
                store.close();
            }
        }
	}
	
	public BelrerixMyStore(int storeType,int flag,String pwd){   
        list = new ArrayList<JWEX509CertificateAndPrivateKey>(); 
        this.flag = flag;
        this.pwd = pwd;
        CertStore store = null;
        try{
            store = new CertStore(storeType, "my");
            init(store);
        }catch(PkiException e){
        	
        }finally{
            if(store!=null){
                store.close();
            }
        }
    }

	/**
	 * The given store stays owned by the caller and is not closed here.
	 */
	public BelrerixMyStore(CertStore store){
		list = new ArrayList<JWEX509CertificateAndPrivateKey>(); 
        try{
            init(store);
        }catch(PkiException e){
        	
        }
	}
	
	public BelrerixMyStore(CertStore store,int flag,String pwd){
		list = new ArrayList<JWEX509CertificateAndPrivateKey>(); 
        this.flag = flag;
        this.pwd = pwd;
        try{
            init(store);
        }catch(PkiException e){
        	
        }
	}
	
	public static BelrerixMyStore NewDeviceStore(int flag,String pwd) throws PkiException{  
		CertStore store = new CertStore(0, "device");
		try{
			return new BelrerixMyStore(store,flag,pwd);
		}finally{
			// The store is read entirely inside the constructor, so it is freed once construction
			// ends.
			store.free();
		}
	}
	
	public static BelrerixMyStore NewDeviceStore() throws PkiException{  
		CertStore store = new CertStore(0, "device");
		try{
			return new BelrerixMyStore(store);
		}finally{
			store.free();
		}
	}
	
	

    private void init(CertStore store) throws PkiException{
    	int size = store.getCertificateCount();
		for(int i=0;i<size;i++){
			// Freed right after addCert, which keeps its own X509Certificate parsed from the DER.
			Certificate cert = store.getCertificate(i);
			addCert(cert);
			cert.free();
		}
    }
    
    // adds an entry for each usable key usage (key encipherment, key agreement) of the certificate
    private void addCert(Certificate cert){
    	// Any PkiException skips the rest of this certificate; an entry already added for it stays
    	// in the list.
    	try{
    		KeyPair kp = null;
    		X509Certificate x509Cert = new X509Certificate(cert.derEncode());
    		int ku = cert.getKeyUsage();
    		if((ku & 4)!=0){
	    		// A certificate with both usage bits set yields two entries, each from its own
	    		// getKeyPair call, and each handle is freed in finally after wrapping.
	    		kp = cert.getKeyPair(this.flag, 5, this.pwd);
	    		if(kp!=null){
	    			try{
	    				IJWEPrivateKeyDecrypter privateKeyDecryper = new BelrerixJWEPrivateKeyDecrypter(kp);
	    				list.add(new JWEX509CertificateAndPrivateKey(x509Cert,privateKeyDecryper));
	    			}finally{
	    				kp.free();
	    			}
	    		}
	    	}
	    	if((ku & 0x10)!=0){
	    		kp = cert.getKeyPair(this.flag, 5, this.pwd);
	    		if(kp!=null){
	    			try{
	    				IJWEKeyAgreement keyAgreementObj = new BelrerixJWEKeyAgreement(kp);
	    				list.add(new JWEX509CertificateAndPrivateKey(x509Cert,keyAgreementObj));
	    			}finally{
	    				kp.free();
	    			}
	    		}
	    	}
    	}catch(PkiException e){
    		
    	}
    }

	@Override
	public Iterator<JWEX509CertificateAndPrivateKey> iterator() {
		return list.iterator();
	}
	
	@Override
	public void free(){
		// Frees whichever of the two objects each entry carries, then clears the list so a second
		// call frees nothing.
		for(int i=0;i<list.size();i++){
			JWEX509CertificateAndPrivateKey certAndPrivateKey = list.get(i);
			IJWEPrivateKeyDecrypter privateKeyDecryper = certAndPrivateKey.getPrivateKeyDecrypter();
			if(privateKeyDecryper instanceof Freeable){
				((Freeable)privateKeyDecryper).free();
			}
			IJWEKeyAgreement keyAgreementObj = certAndPrivateKey.getKeyAgreementObject();
			if(keyAgreementObj instanceof Freeable){
				((Freeable)keyAgreementObj).free();
			}
		}
		list.clear();
	}
	
	/**
	 * Returns the live list, not a copy, so changes show up in iteration and in free.
	 */
	public ArrayList<JWEX509CertificateAndPrivateKey> getList(){
		return list;
	}
}
