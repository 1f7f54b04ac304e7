package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.Iterator;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;

/**
 * Certificates with usable private keys, loaded from a certificate store.
 */
public final class BelrerixMyStore implements Iterable<X509CertificateAndPrivateKey>, Freeable {
	/**
	 * Holds only certificates for which at least one of signer, decrypter or key agreement could
	 * be built.
	 */
	private ArrayList<X509CertificateAndPrivateKey> list = new ArrayList<X509CertificateAndPrivateKey>();
	private int flag = 0;
	private String pwd = null;
	
	/**
	 * Loads from the local personal certificate store.
	 */
	public BelrerixMyStore() {
		// Any PkiException while loading is swallowed, leaving a partly filled or empty list.
		CertStore store = null;
		try {
			store = new CertStore(0, "my");
			init(store);
		} 
		catch (PkiException e) {
		}
		finally {
			if (store != null)
				store.close();
		}
	}
	
	/**
	 * Loads from the personal certificate store of the given type.
	 * @param storeType
	 * @param flag
	 * @param pwd
	 */
	public BelrerixMyStore(int storeType, int flag, String pwd) {
		this.flag = flag;
		this.pwd = pwd;
		
		CertStore store = null;
		try {
			store = new CertStore(storeType, "my");
			init(store);
		} 
		catch (PkiException e) {
		}
		finally {
			if (store != null)
				store.close();
		}
	}
	
	/**
	 * Loads from the given CertStore.
	 * @param store
	 */
	public BelrerixMyStore(CertStore store) {
		try{
			init(store);
		}catch (PkiException e) {
		}
	}
	
	/**
	 * Loads from the given CertStore.
	 * @param store
	 * @param flag
	 * @param pwd
	 */
	public BelrerixMyStore(CertStore store, int flag, String pwd) {
		this.flag = flag;
		this.pwd = pwd;
		
		try{
			init(store);
		}catch (PkiException e) {
		}
	}
	
	/**
	 * Loads from the device certificate store.
	 * @param flag
	 * @param pwd
	 * @return
	 * @throws PkiException
	 */
	public static BelrerixMyStore NewDeviceStore(int flag, String pwd) throws PkiException{
		// The store is freed as soon as loading ends; the entries keep their own key objects.
		CertStore store = new CertStore(0, "device");
		try{
			return new BelrerixMyStore(store, flag, pwd);
		}finally{
			store.free();
		}
	}
	
	/**
	 * Loads from the device certificate store.
	 * @return
	 * @throws PkiException
	 */
	public static BelrerixMyStore NewDeviceStore() throws PkiException{
		CertStore store = new CertStore(0, "device");
		try{
			return new BelrerixMyStore(store);
		}finally{
			store.free();
		}
	}

	private void init(CertStore store) throws PkiException {
		int size = store.getCertificateCount();

		for (int i = 0; i < size; i++) {
			// Each certificate is freed after addCert, which copies out its DER encoding and key
			// objects.
			Certificate cert = store.getCertificate(i);
			addCert(cert);
			cert.free();
		}
	}

	private void addCert(Certificate cert) {
		try {
			Signable signer = null;
			PrivateKeyDecrypter decrypter = null;
			IKeyAgreement keyAgreementObj = null;
			KeyPair kp = null;
			
			// Bits 0x63 are treated as signing uses and 0x1c as decipher or agreement uses;
			// certificates holding both get a combined key pair request.
			int ku = cert.getKeyUsage();
			boolean canSignAndDecrypt = false;
			if (((ku & 0x63) != 0)
					&& ((ku & 0x1c) != 0)
					&& cert.isInValidity()) {
				canSignAndDecrypt = true;
			}
						
			if (((ku & 0x63) != 0)
					&& cert.isInValidity()) {
				if(canSignAndDecrypt){
					// Signing needs the certificate to be within validity; decryption and
					// agreement below do not check it.
					kp = cert.getKeyPair(flag, 7, pwd);
				}else{
					kp = cert.getKeyPair(flag, 2, pwd);
				}
				if (kp != null) {
					try {
						signer = new BelrerixSigner(kp);
					} catch (PkiException e) {
						signer = null;
					} finally {
						// The key pair is freed even after a wrapper is built, which is only sound
						// if each wrapper duplicates it, as BelrerixKeyAgreement does.
						kp.free();
					}
				}
			}
			
			if ((ku & 0xc) != 0) {
				if(canSignAndDecrypt){
					kp = cert.getKeyPair(flag, 7, pwd);
				}else{
					kp = cert.getKeyPair(flag, 5, pwd);
				}
				if (kp != null) {
					try {
						decrypter = new BelrerixPrivateKeyDecrypter(kp);
					} catch (PkiException e) {
						decrypter = null;
					} finally {
						kp.free();
					}
				}
			}
			
			if ((ku & 0x10) != 0) {
				if(canSignAndDecrypt){
					kp = cert.getKeyPair(flag, 7, pwd);
				}else{
					kp = cert.getKeyPair(flag, 5, pwd);
				}
				if (kp != null) {
					try {
						keyAgreementObj = new BelrerixKeyAgreement(kp);
					} catch (PkiException e) {
						keyAgreementObj = null;
					} finally {
						kp.free();
					}
				}
			}
			
			// Certificates that yield no usable key object are left out rather than stored empty.
			if(signer != null || decrypter != null || keyAgreementObj != null){
				X509Certificate x509 = new X509Certificate(cert.derEncode());
				X509CertificateAndPrivateKey certAndPrivateKey = new X509CertificateAndPrivateKey(x509, signer, decrypter, keyAgreementObj);
				list.add(certAndPrivateKey);	
			}
		} catch (PkiException e) {
		}
	}

	@Override
	public Iterator<X509CertificateAndPrivateKey> iterator() {
		return list.iterator();
	}

	@Override
	public void free() {
		// Each key object is freed only if it implements Freeable; the list is then cleared, so
		// entries must not be used afterwards.
		for (int i = 0; i < list.size(); i++) {
			X509CertificateAndPrivateKey certAndPrivateKey = list.get(i);
			
			// Freeable for crypto instance interface of Signer
			Signable signer = certAndPrivateKey.getSigner();
			if (signer != null && signer instanceof Freeable) {
				((Freeable) signer).free();
			}

			// Freeable for crypto instance interface of Decryptor
			PrivateKeyDecrypter decrypter = certAndPrivateKey.getPrivateKeyDecrypter();
			if (decrypter != null && decrypter instanceof Freeable) {
				((Freeable) decrypter).free();
			}
			
			//Freeable for crypto instance interface of KeyAgreementObject
			IKeyAgreement keyAgreementObj = certAndPrivateKey.getKeyAgreementObject();
			if (keyAgreementObj instanceof Freeable) {
				((Freeable) keyAgreementObj).free();
			}
		}
		list.clear();
	}
}
