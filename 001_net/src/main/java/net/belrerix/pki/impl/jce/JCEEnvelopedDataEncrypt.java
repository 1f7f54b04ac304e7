/*
 * Builds CMS enveloped data for the certificates passed to addCert, using a builder configured
 * once in the constructor with the algorithm code and JCE public-key, random and symmetric
 * components. Recipients must be added before encrypt, which applies the Q7 setting and the
 * content-info output form.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.JCEPublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedData;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedDataBuilder;
import net.belrerix.pki.global.IEnvelopedDataEncrypt;
import net.belrerix.pki.global.X509Certificate;

public final class JCEEnvelopedDataEncrypt implements IEnvelopedDataEncrypt {
	private EnvelopedDataBuilder builder;
	private boolean isContentInfo;

	private int certIdType;

	private boolean isQ7;

	JCEEnvelopedDataEncrypt(boolean isContentInfo,int certIdType,int encAlgo,boolean isQ7) throws PkiException {
		this.isContentInfo=isContentInfo;
		this.certIdType=certIdType;
		this.isQ7=isQ7;
		builder=new EnvelopedDataBuilder();
		builder.setEncryptAlgorithm(encAlgo);
		builder.setPublicKeyEncrypter(new JCEPublicKeyEncrypter());
		builder.setSecureRandomGenerator(JCESecureRandomGenerator.getInstance());
		builder.setSymEncrypter(new JCESymEncrypter());
	}

	@Override
	public void addCert(X509Certificate cert)
			throws PkiException {
		net.belrerix.pki.encoding.asn1.pki.X509Certificate x509Cert=new net.belrerix.pki.encoding.asn1.pki.X509Certificate(cert.derEncode());
		builder.addCert(x509Cert,certIdType);
		// Q7 needs every recipient to be SM2. One non-SM2 certificate turns it off for good, since
		// nothing sets it back to true.
		if(isQ7 && !x509Cert.isSM2()){
			/*q7 must all sm2 cert*/
			isQ7=false;
		}
	}

	@Override
	public byte[] encrypt(byte[] data, int offset, int len)
			throws PkiException {
		// setSM2Q7 is called only while Q7 is still on, so otherwise the builder keeps its own
		// setting.
		if(isQ7){
			builder.setSM2Q7(isQ7);
		}
		EnvelopedData env=builder.encypt(data,offset,len);
		return env.encode(isContentInfo);
	}
}
