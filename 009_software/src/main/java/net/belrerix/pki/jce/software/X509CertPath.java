/*
 * Represents an ordered X.509 certificate chain for the JCE CertPath API. It is built either from
 * the package's parsed certificates or from any JCE certificates converted through
 * X509Certificate. It can be encoded as a PkiPath structure, which is the default, or as a PKCS7
 * signed-data object that carries only the certificates. Both encodings are produced by unwrapping
 * each stored certificate back to its parsed form.
 */
package net.belrerix.pki.jce.software;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.PkiPath;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedDataBuilder;

public class X509CertPath extends CertPath {
	private ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();

	private static String[] encodings = {"PkiPath", "PKCS7"};
	
	X509CertPath(ArrayList<net.belrerix.pki.encoding.asn1.pki.X509Certificate> list) throws PkiException {
		super("X.509");
		for(net.belrerix.pki.encoding.asn1.pki.X509Certificate elem : list) {
			certs.add(new X509Certificate(elem));
		}
	}
	
	X509CertPath(List<? extends Certificate> list) throws PkiException {
        super("X.509");
        for(Certificate elem : list) {
        	certs.add(X509Certificate.newFromJCECertificate(elem));
        }
    }
	
	@Override
	public Iterator<String> getEncodings() {
		// A clone is wrapped, so the shared static array is never exposed; the order lists PkiPath
		// first, matching the default encoding.
		return Arrays.asList(encodings.clone()).iterator();
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return getEncoded("PkiPath");
	}

	@Override
	public byte[] getEncoded(String encoding) throws CertificateEncodingException {
		// Encoding names match without regard to case, so "pkcs7" works; a null name throws
		// NullPointerException.
		if(encoding.equalsIgnoreCase("PkiPath")) {
			return this.getPkiPathEncoded();
		}
		else if(encoding.equalsIgnoreCase("PKCS7")) {
			return this.getPkcs7Encoded();
		}
		else {
			throw new CertificateEncodingException("unknown encoding: " + encoding);
		}
	}

	private byte[] getPkiPathEncoded() throws CertificateEncodingException {
    	ArrayList<net.belrerix.pki.encoding.asn1.pki.X509Certificate> certlist = new ArrayList<net.belrerix.pki.encoding.asn1.pki.X509Certificate>();
    	for(X509Certificate item : certs) {
    		certlist.add(item.getCert());
    	}
    	PkiPath pp = null;
		try {
			pp = new PkiPath(certlist);
	    	return pp.getASN1Object().encode();
		} 
		catch (PkiException e) {
			throw new CertificateEncodingException(e);
		} 
    }
	
	private byte[] getPkcs7Encoded() throws CertificateEncodingException {
		try {
			SignedDataBuilder builder = new SignedDataBuilder();
			
			for(X509Certificate item : certs) {
				builder.addX509PublicKeyCertificate(item.getCert());
			}
			
			// This method adds no signer, only certificates, and sets the content to detached, so
			// the output carries the chain as its certificates.
			builder.setDetached(true);
			
			return builder.sign().encode(true);
			
		} 
		catch (PkiException e) {
			throw new CertificateEncodingException(e);
		} 
    }

	@Override
	public List<? extends Certificate> getCertificates() {
		// Returns the backing list itself, in the order the constructor received the certificates.
		return certs;
	}

}
