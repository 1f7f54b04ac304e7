/*
 * Collects CVRequest fields through chained setters and turns them into a CVRequest on build. Each
 * setter returns the same builder. The version starts at 1 and every other field starts null, so
 * an unset optional field is left out of the encoding. build first runs checkCompleteness, which
 * requires a query and rejects repeated extension OIDs, and then passes all fields to the
 * CVRequest constructor.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class CVRequestBuilder {
	private int cvRequestVersion = 1;
	private Query query;
	private GeneralNames requestorRef;
	private byte[] requestNonce;
	private GeneralName requestorName;
	private GeneralName responderName;
	private Extensions requestExtensions;
	private AlgorithmIdentifier signatureAlg;
	private String hashAlg;
	private String requestorText;
	
	/**
	 * Private; instances come only from getInstance, which returns a fresh builder on each call.
	 */
	private CVRequestBuilder() {}
	
	public static CVRequestBuilder getInstance() {
		return new CVRequestBuilder();
	}

	public CVRequestBuilder setCvRequestVersion(int cvRequestVersion)
			throws PkiException {
		if (cvRequestVersion < 0)
			throw new PkiException("cvRequestVersion is negative");
		this.cvRequestVersion = cvRequestVersion;
		return this;
	}

	public CVRequestBuilder setQuery(Query query) throws PkiException {
		if (query == null)
			throw new PkiException("query is null");
		this.query = query;
		return this;
	}

	/**
	 * Replaces any names gathered so far by addRequestorRef; passing null clears them.
	 */
	public CVRequestBuilder setRequestorRef(GeneralNames requestorRef)
			throws PkiException {
		this.requestorRef = requestorRef;
		return this;
	}

	/**
	 * Adds the certificate subject as a directory name and creates the GeneralNames on first use,
	 * so repeated calls accumulate names.
	 */
	public CVRequestBuilder addRequestorRef(X509Certificate cert)
	throws PkiException {
		GeneralName name = GeneralName.NewDirectoryName(cert.getSubject());
		if (requestorRef == null)
			requestorRef = new GeneralNames();
		requestorRef.add(name);
		return this;
	}

	public CVRequestBuilder setRequestNonce(byte[] requestNonce)
			throws PkiException {
		this.requestNonce = requestNonce;
		return this;
	}

	public CVRequestBuilder setRequestorName(GeneralName requestorName)
			throws PkiException {
		this.requestorName = requestorName;
		return this;
	}
	
	/**
	 * Uses the certificate subject as a directory name; a later call to either overload replaces
	 * it.
	 */
	public CVRequestBuilder setRequestorName(X509Certificate cert)
			throws PkiException {
		return setRequestorName(GeneralName.NewDirectoryName(cert.getSubject())); 
	}

	public CVRequestBuilder setResponderName(GeneralName responderName)
			throws PkiException {
		this.responderName = responderName;
		return this;
	}

	public CVRequestBuilder setResponderName(X509Certificate cert)
			throws PkiException {
		return setResponderName(GeneralName.NewDirectoryName(cert.getSubject())); 
	}

	public CVRequestBuilder	addRequestExtension(Extension ext)
			throws PkiException {
		if (ext == null)
			throw new PkiException("ext is null");
		// The Extensions object is created on the first add; duplicate OIDs are caught only later,
		// in build.
		if (requestExtensions == null)
			requestExtensions = new Extensions();
		requestExtensions.add(ext);
		return this;
	}

	public CVRequestBuilder setSignatureAlg(AlgorithmIdentifier signatureAlg)
			throws PkiException {
		this.signatureAlg = signatureAlg;
		return this;
	}

	public CVRequestBuilder setHashAlg(String hashAlg) throws PkiException {
		if (hashAlg != null)
			new ObjectIdentifier(hashAlg); //实际上检查了hashAlg的合法性
		// The field is assigned only if the check above did not throw, so a rejected string leaves
		// the previous value in place.
		this.hashAlg = hashAlg;
		return this;
	}

	public CVRequestBuilder setRequestorText(String requestorText)
			throws PkiException {
		this.requestorText = requestorText;
		return this;
	}
	
    private void checkCompleteness() throws PkiException {
    	if (cvRequestVersion < 0)
    		throw new PkiException("no cvRequestVersion");
     	if (query == null)
    		throw new PkiException("no query");
    	if (requestExtensions == null) {
    		return;
    	} else {
    		int size = requestExtensions.size();
    		if (size == 0)
    			return;
    		// Compares every pair of positions in both directions, so OIDs A, B, A throw at i=0,
    		// j=2; a single extension passes because i == j is skipped.
    		for (int i = 0; i < size; i++) {
        		String oid = requestExtensions.get(i).getOid();
        		for (int j = 0; j < size; j++) {
        			if (i == j)
        				continue;
        			if (oid.equals(requestExtensions.get(j).getOid()))
        				throw new PkiException("has duplicate extension"+ oid); 
        		}
    		}
    	}
    }
	
    public CVRequest build() throws PkiException {
    	checkCompleteness(); //检查组件完整性
    	return new CVRequest(cvRequestVersion, query, requestorRef,
				requestNonce, requestorName, responderName, requestExtensions,
				signatureAlg, hashAlg, requestorText);
    }
}
