/*
 * Decrypts CMS enveloped data with one certificate and private key after checking optional
 * constraints: a required content-info form and a list of acceptable content-encryption algorithm
 * codes. The parsed envelope is kept in a field so getDecryptCert can report the matching
 * certificate, so decrypt must run first on the same instance.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedData;
import net.belrerix.pki.global.IEnvelopedDataDecrypt;
import net.belrerix.pki.global.X509Certificate;

public final class JCEEnvelopedDataDecrypt implements IEnvelopedDataDecrypt {
	EnvelopedData env;
	JCEPki pki;
	private X509CertificateAndPrivateKey certAndPrivKey;
	private int[] acceptableAlgos;
	private Boolean isContentInfo;
	JCEEnvelopedDataDecrypt(JCEPki pki,X509CertificateAndPrivateKey certAndPrivKey,Boolean isContentInfo,int[] acceptableAlgos) {
		this.certAndPrivKey = certAndPrivKey;
		this.acceptableAlgos=acceptableAlgos;
		this.isContentInfo=isContentInfo;
		this.pki=pki;
	}

	@Override
	public byte[] decrypt(byte[] data, int offset, int len) throws PkiException {
		env = new EnvelopedData(data, offset, len);
		// A null constraint skips this check. Otherwise the envelope's form must equal it, so true
		// rejects bare enveloped data and false rejects ContentInfo-wrapped input.
		if(isContentInfo!=null){
			if(env.isContentInfo()){
				if(!isContentInfo.booleanValue()){
					throw new PkiException("envelopeddata break contentinfo constraint");
				}
			}else{
				if(isContentInfo.booleanValue()){
					throw new PkiException("envelopeddata break contentinfo constraint");
				}
			}
		}
		// A null or empty list accepts any algorithm. Otherwise an OID outside the mapping, which
		// gives -1, is rejected before the list is searched.
		if(acceptableAlgos!=null && acceptableAlgos.length>0){
			/*check algo*/
			int algo=getAlgo(env.getEncryptedContentInfo().getContentEncryptionAlgorithm());//-1 unacceptable algo
			if(algo==-1){
				throw new PkiException("unacceptable enc algo");
			}
			if(!isAcceptableAlgo(acceptableAlgos,algo)){
				throw new PkiException("unacceptable enc algo");
			}
		}
		env.setSymEncrypter(new JCESymEncrypter());
		env.setCertAndPrivKey(certAndPrivKey);
		return env.decrypt();
	}

	@Override
	public X509Certificate getDecryptCert()
			throws PkiException {
		net.belrerix.pki.encoding.asn1.pki.X509Certificate x509Cert=env.getDecryptCert();
		if(x509Cert==null) {
			return null;
		}
		return new JCEX509Certificate(pki,x509Cert.derEncode());
	}
	/**
	 * Maps the content-encryption OID to the same codes 1 to 7 that the JSON mapping produces, so
	 * configured codes compare directly. Unrecognised OIDs give -1.
	 */
	private int getAlgo(AlgorithmIdentifier algo){
		String oid=algo.getOid();
		if(oid.equals("2.16.840.1.101.3.4.1.2")){
			return 2;
		}else if(oid.equals("2.16.840.1.101.3.4.1.22")){
			return 3;
		}else if(oid.equals("2.16.840.1.101.3.4.1.42")){
			return 4;
		}else if(oid.equals("1.2.840.113549.3.7")){
			return 1;
		}else if(oid.equals("1.3.6.1.4.1.18760.8.1")){
			return 5;
		}else if(oid.equals("1.3.6.1.4.1.18760.8.3")){
			return 7;
		}else if(oid.equals("1.3.6.1.4.1.18760.8.2")){
			return 6;
		}
		return -1;
	}
	private boolean isAcceptableAlgo(int[] acceptableAlgos,int algo){
		for (int i = 0; i < acceptableAlgos.length; i++) {
			if(acceptableAlgos[i]==algo){
				return true;
			}
		}
		return false;
	}

}
