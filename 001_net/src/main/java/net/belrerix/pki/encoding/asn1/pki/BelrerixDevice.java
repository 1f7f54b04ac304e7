/*
 * Collects every certificate on a device that can sign or decrypt, and pairs it with a signer and
 * a decrypter built on its key pair. init walks the key pairs and addKeyPair walks each pair's
 * certificates, making a fresh signer and decrypter for each one. addCert drops whichever of the
 * two the certificate's key usage or validity rules out, then stores a DER-rebuilt X509Certificate
 * with what remains. The native key pairs and certificates are freed right after use, and free
 * releases the stored signers and decrypters.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.Iterator;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;

/**
 * 此类是NETCA加密设备的抽象类
 * 可遍历设备中的证书及对应的私钥操作对象
 */
public final class BelrerixDevice implements Iterable<X509CertificateAndPrivateKey>,Freeable {

	private void init(Device device) throws PkiException{
		int count = device.getKeyPairCount();
		KeyPair kp = null;
		for(int i=0; i<count; i++) {
			kp = device.getKeyPair(i);
			if(kp == null)
				continue;
			try {
				addKeyPair(kp);
			}finally {
				// Runs in finally, so the key pair is freed even when addKeyPair throws; the
				// signer and decrypter for each of its certificates have already been built by
				// then.
				kp.free();
			}
		}
	}

	private void addKeyPair(KeyPair keyPair){
		try {
			int count = keyPair.getCertificateCount();

			Certificate cert = null;
			for (int i=0; i<count; i++) {
				try {
					// Reset before each fetch so that, if getCertificate throws, the finally block
					// does not free the previous iteration's certificate a second time.
					cert = null;
					cert = keyPair.getCertificate(i);
					if(cert == null)
						continue;

					// A new signer and decrypter are made for each certificate and handed to
					// addCert, which frees any it does not keep.
					Signable signer = new BelrerixSigner(keyPair);
					PrivateKeyDecrypter decrypter = new BelrerixPrivateKeyDecrypter(keyPair);
					addCert(cert,signer,decrypter);

				}finally{
					if(cert != null)
						cert.free();
				}
			}
		} catch (PkiException e) {
		}
	}

	/**
	 * The signer is kept only when the key usage shares a bit with 0x63 and the certificate is in
	 * its validity period; the decrypter only when it shares a bit with 0xc. Example: ku = 0x08
	 * gives 0x08 & 0x63 = 0, so the signer is freed, and 0x08 & 0xc = 8, so the decrypter is kept.
	 */
	private void addCert(Certificate cert,Signable signer,PrivateKeyDecrypter decrypter){
		try {
			int ku = cert.getKeyUsage();
			//签名类密钥用法
			if((ku & 0x63) != 0){
				//并且在有效期内
				if(!cert.isInValidity()){
					if(signer instanceof Freeable)
						((Freeable)signer).free();
					signer = null;
				}
			}else{
				if(signer instanceof Freeable)
					((Freeable)signer).free();
				signer = null;
			}
			//加密类密钥用法
			if((ku & 0xc) == 0){
				if(decrypter instanceof Freeable)
					((Freeable)decrypter).free();
				decrypter = null;
			}
			//如果两对象都为null，则直接返回
			if(signer == null && decrypter == null)return;

			// Re-encoded from the native certificate's DER here, because the caller frees that
			// certificate as soon as this method returns.
			X509Certificate x509 = new X509Certificate(cert.derEncode());
			X509CertificateAndPrivateKey certAndPrivateKey = new X509CertificateAndPrivateKey(x509,signer,decrypter);
			list.add(certAndPrivateKey);

		} catch (PkiException e) {
		}
	}

	private ArrayList<X509CertificateAndPrivateKey> list = new ArrayList<X509CertificateAndPrivateKey>();

	@Override
    public Iterator<X509CertificateAndPrivateKey> iterator() {
		return list.iterator();
	}
	/**
	 * 构造函数，创建一个NetcaDevice对象
	 */
	public BelrerixDevice(Device device){
		try {
			init(device);
		} catch (PkiException e) {
		}
	}

	/**
	 * 构造函数
	 * @param type 设备类型
	 * @param matchString 匹配串
	 * @param level 权限等级
	 * @param password 密码
	 * @throws PkiException PkiException
	 */
	public BelrerixDevice(int type,String matchString,int level,String password) throws PkiException {
		// With a null password, verification is skipped; a wrong password throws before any entry
		// is read. The device found here is freed in finally once init has built the entries.
		Device device = null;
		try {
			device = Device.findDevice(type,matchString,level);
			if(device==null)
				throw new PkiException("no such device");
			if(password!=null){
				if(!device.verifyPwd(1,password))
					throw new PkiException("bad pwd");
			}
			try{
				init(device);
			}catch(PkiException e){

			}
		}finally{
			if(device != null)
				device.free();
		}
	}

   @Override
   public void free() {
		X509CertificateAndPrivateKey certAndPrivateKey = null;
		// Frees every Freeable signer and decrypter, then clears the list, so a second call does
		// nothing and any later iterator is empty.
		for(int i=0; i<list.size(); i++) {
			certAndPrivateKey = list.get(i);
			Signable signer = certAndPrivateKey.getSigner();

			if((signer != null) && (signer instanceof Freeable))
				((Freeable)signer).free();

			PrivateKeyDecrypter decrypter = certAndPrivateKey.getPrivateKeyDecrypter();
			if((decrypter != null) && (decrypter instanceof Freeable))
				((Freeable)decrypter).free();
		}
		list.clear();
	}
}
