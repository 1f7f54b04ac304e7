/*
 * Collects, from a JCA KeyStore, the entries that have a private key and a certificate. Each one
 * is wrapped as an X509CertificateAndPrivateKey with a signer, a decrypter or both, and the list
 * is exposed by iteration. The constructor walks the aliases once and add decides each entry's
 * roles. Exceptions are swallowed: a failing entry is skipped, and a failure while enumerating
 * keeps the entries gathered so far.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public final class JCEKeyStore implements Iterable<X509CertificateAndPrivateKey>{

	private ArrayList<X509CertificateAndPrivateKey> list;
	
	
	public JCEKeyStore(KeyStore keystore,String pwd){
		this(keystore,pwd.toCharArray());
	}

	
	/**
	 * The same password is used to read the key of every alias.
	 */
	public JCEKeyStore(KeyStore keystore,char[] pwd){
		list = new ArrayList<X509CertificateAndPrivateKey>();
		try{
			Enumeration<String> e = keystore.aliases();
			while(e.hasMoreElements()){
				String alias = e.nextElement();
				this.add(keystore,alias,pwd);
			}
		}catch(Exception e){
			//忽略异常
		}
	}

	//只加入可用于签名或解密的私钥及其证书
	private void add(KeyStore keystore,String alias,char[] pwd){
		try{
			if(!keystore.isKeyEntry(alias)){
				return;
			}
			Key key = keystore.getKey(alias,pwd);
			if(!(key instanceof PrivateKey)){
				return;
			}
			PrivateKey privateKey = (PrivateKey)key;
			Certificate cert = keystore.getCertificate(alias);
			if(cert == null){
				return;
			}
			X509Certificate x509Cert = new X509Certificate(cert.getEncoded());
			Extensions exts = x509Cert.getExtensions();
			// A certificate with no extensions is skipped; one that has extensions but lacks this
			// one reaches the ext == null branch.
			if(exts == null){
				return;
			}
			Extension ext = exts.get("2.5.29.15");

			Signable signer = null;
			PrivateKeyDecrypter decrypter = null;

			if(ext == null){
				// The signer is only created while the certificate is within its validity, but the
				// decrypter is added either way.
				if(x509Cert.isInValidity()){
					signer = new JCESigner(privateKey);
				}
				//用于解密的私钥
				decrypter = new JCEPrivateKeyDecrypter(privateKey);
			}else{
				// An extension object of another type throws ClassCastException here, which the
				// catch swallows, so the entry is dropped.
				NamedBitStringExtension bits = (NamedBitStringExtension)ext.getExtensionObject();

				//签名验签
				if(bits.isSet(0) || bits.isSet(1) || bits.isSet(5) || bits.isSet(6)){
					if(x509Cert.isInValidity()){
						signer = new JCESigner(privateKey);
					}
				}
				//用于加密解密
				if(bits.isSet(2) || bits.isSet(3)){
					decrypter = new JCEPrivateKeyDecrypter(privateKey);
				}
			}
			// An entry is kept only if it got a signer, a decrypter or both.
			if(signer==null && decrypter==null){
				return;
			}
			list.add(new X509CertificateAndPrivateKey(x509Cert,signer,decrypter));
		}catch(Exception e){
			//忽略异常
		}
	}

	
	public Iterator<X509CertificateAndPrivateKey> iterator(){
		return list.iterator();
	}

}
