/*
 * Builds a list of certificate entries from one or more devices. For each key pair name it fetches
 * the certificates and pairs each one with a device-backed signer and private-key decrypter. An
 * entry is kept only if the certificate's key usage still allows at least one of them. A
 * PkiException at any level drops only the affected key pair or certificate, never the whole
 * construction. Each source Certificate is freed right after it is processed, because the entry
 * keeps its own DER copy and the signer keeps its own dup. free releases the signers and
 * decrypters of every entry and empties the list.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;

public class GeneralDeviceList implements Iterable<X509CertificateAndPrivateKey>, Freeable{
	private ArrayList<X509CertificateAndPrivateKey> list = new ArrayList<X509CertificateAndPrivateKey>();
	
	public GeneralDeviceList(GeneralDevice device){
		addDevice(device);
	}
	
	public GeneralDeviceList(List<GeneralDevice> devices){
		for(GeneralDevice device:devices)
			addDevice(device);
	}
	
	//忽略异常，对于异常，就是对应项不可用
	private void addDevice(GeneralDevice device){
		try {
			for(String name:device.getKeyPairNames()){
				try{
					List<Certificate> certs = device.getCerts(name);
					for(Certificate cert:certs){
						try{
							// A fresh signer and decrypter are built for each certificate, so two
							// certificates under one name get two independent decrypters. Either
							// one is null if its constructor threw.
							addCert(cert,getSigner(device,cert),getPrivateKeyDecrypter(device,name));
						}finally{
							cert.free();
						}
					}
					certs.clear();
					certs = null;
				}catch(PkiException e1){
					//忽略
				}
			}
		} catch (PkiException e) {}
	}
	
	private Signable getSigner(GeneralDevice device,Certificate cert){
		try{
			return new GeneralDeviceSigner(device,cert);
		}catch(PkiException e){
			return null;
		}
	}
	
	private PrivateKeyDecrypter getPrivateKeyDecrypter(GeneralDevice device,String name){
		try{
			return new GeneralDevicePrivateKeyDecrypter(device,name);
		}catch(PkiException e){
			return null;
		}
	}
	
	private void addCert(Certificate cert,Signable signer,PrivateKeyDecrypter pkd){
		try{
			int keyUsage = cert.getKeyUsage();
			//签名相关的密钥用法
			if((keyUsage&0x63)!=0){
				if(!cert.isInValidity())//有效期问题，不再引用此签名对象
				{
					// The signer is released as soon as it is rejected, so no device object
					// outlives the decision.
					if(signer instanceof Freeable)
						((Freeable)signer).free();
					signer = null;
				}
			}else{
				if(signer instanceof Freeable)
					((Freeable)signer).free();
				signer = null;
			}
			//加密相关的密钥用法
			if((keyUsage&0xc)==0)
			{
				if(pkd instanceof Freeable)
					((Freeable)pkd).free();
				pkd = null;
			}
			// An expired certificate with encryption usage still yields an entry, with a null
			// signer and a live decrypter.
			if(signer==null && pkd==null)
				return;
			// The entry wraps a re-encoded copy, which stays usable after addDevice frees the
			// source cert.
			X509Certificate sigCert = new X509Certificate(cert.derEncode());
			X509CertificateAndPrivateKey item = new X509CertificateAndPrivateKey(sigCert,signer,pkd);
			list.add(item);
		}catch(PkiException e){
			//忽略
		}
	}
	
	@Override
	public void free() {
		for(int i=0;i<list.size();i++){
			X509CertificateAndPrivateKey item = list.get(i);
			Signable _signer = item.getSigner();
			if(_signer!=null && _signer instanceof Freeable)
				((Freeable)_signer).free();
			PrivateKeyDecrypter _pkd = item.getPrivateKeyDecrypter();
			if(_pkd!=null && _pkd instanceof Freeable)
				((Freeable)_pkd).free();
		}
		list.clear();
	}

	@Override
	public Iterator<X509CertificateAndPrivateKey> iterator() {
		return list.iterator();
	}

}
