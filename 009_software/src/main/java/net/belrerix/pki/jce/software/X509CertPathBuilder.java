/*
 * Builds a PKIX certification path with the library's own path builder, then checks it with
 * X509CertPathValidator. engineBuild loads every trust anchor certificate as a root. It splits the
 * cert store certificates into one target and intermediate candidates, asks the builder for
 * candidate chains and validates them in turn. Each chain is ordered root first. verify turns it
 * into a target-first CertPath without the root and validates it against a copy of the parameters
 * narrowed to the single matching anchor.
 */
package net.belrerix.pki.jce.software;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509CertificatePathBuilder;

/**
 * CertPathBuilder service provider implementation with no fields, so each call works only on its
 * parameters.
 */
public class X509CertPathBuilder extends CertPathBuilderSpi {

	/**
	 * Only PKIXBuilderParameters is accepted, and anchors, cert stores and a target selector must
	 * all be present; any library PkiException comes out as CertPathBuilderException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public CertPathBuilderResult engineBuild(CertPathParameters params)
			throws CertPathBuilderException,
			InvalidAlgorithmParameterException {
		
		if(!(params instanceof PKIXBuilderParameters))
			throw new InvalidAlgorithmParameterException("unsupport params");
		
		PKIXBuilderParameters builderParams = (PKIXBuilderParameters)params;
		
		Set<TrustAnchor> trustAnchors = builderParams.getTrustAnchors();
		if (null == trustAnchors)
			throw new CertPathBuilderException("no ta");
		
		List<CertStore> certStores = builderParams.getCertStores();
		if (null == certStores)
			throw new CertPathBuilderException("no cert to build");
		
		CertSelector selector = builderParams.getTargetCertConstraints();
		if(null == selector)
			throw new CertPathBuilderException("no TargetCertConstraints");
		
		try {
			X509CertificatePathBuilder builder = new X509CertificatePathBuilder();

			addRootCert(builder, trustAnchors);
			
			// 在证书库里找证书，不符合目标的都作为 CA 证书加到 builder 里，而符合目标证书的放在 list 中
			// Certificates from the stores that do not match the selector become intermediate
			// candidates. Exactly one target is required, so certs.get(0) below always exists.
			ArrayList<X509Certificate> certs = addCACert(builder, getAllCerts(certStores), selector);
			
			// 尝试构建证书链，可能构建出多条
			ArrayList<net.belrerix.pki.encoding.asn1.pki.X509Certificate[]> chains = builder.build(false, certs.get(0).getCert());
			if (chains.isEmpty())
				throw new CertPathBuilderException("build certpath fail,no cert path found");

			// 依次验证各条证书链，验证失败则尝试下一条
			// 但选最后一条不管怎样都要返回，这一条验证失败再返回错误
			for (int i = 0, size = chains.size() - 1; i < size; ++i) {
				// size is one less than the chain count, so a single chain skips this loop and
				// goes straight to the final verify call below.
				try {
					return verify(chains.get(i), builderParams, trustAnchors);
				}
				catch (CertPathBuilderException e) {
					// do nothing
				} catch (InvalidAlgorithmParameterException e) {
					// do nothing
				}
			}
			
			return verify(chains.get(chains.size() - 1), builderParams, trustAnchors);
		}
		catch (PkiException e) {
			throw new CertPathBuilderException("build certpath fail", e);
		}
	}
	
	/**
	 * Returns the anchor whose certificate has exactly the same DER bytes as cert. Anchors with no
	 * certificate or a failing encoding are skipped, and null means no anchor matched.
	 */
	private TrustAnchor getTrustAnchor(Set<TrustAnchor> trustAnchors, net.belrerix.pki.encoding.asn1.pki.X509Certificate cert) {
		byte[] derBytes = cert.derEncode();
		for (TrustAnchor trustAnchor : trustAnchors) {
			java.security.cert.X509Certificate taCert = trustAnchor.getTrustedCert();
			if (null == taCert)
				continue;
			byte[] taDERBytes;
			try {
				taDERBytes = taCert.getEncoded();
				if (null == taDERBytes)
					continue;
			} catch (CertificateEncodingException e) {
				continue;
			}
			if (Arrays.equals(derBytes, taDERBytes))
				return trustAnchor;
		}
		return null;
	}
	
	private PKIXParameters newPKIXParameters(
			PKIXBuilderParameters baseParams, 
			TrustAnchor taCert) throws InvalidAlgorithmParameterException{
		// The clone keeps the caller's cert stores, date, checkers and policy settings; only its
		// anchor set is replaced, so the caller's own anchor set is left as it was.
		PKIXParameters tmpParams = (PKIXParameters) baseParams.clone();
		final Set<TrustAnchor> taCerts = new HashSet<TrustAnchor>();
		taCerts.add(taCert);
		tmpParams.setTrustAnchors(taCerts);
		return tmpParams;
	}
	
	/**
	 * The chain runs from root at index 0 to target at the end. Walking down to index 1 yields a
	 * target-first list without the root, so [root, ca, ee] gives [ee, ca].
	 */
	private X509CertPath getX509CertPath(net.belrerix.pki.encoding.asn1.pki.X509Certificate[] certChain) throws PkiException {
		ArrayList<net.belrerix.pki.encoding.asn1.pki.X509Certificate> list = new ArrayList<net.belrerix.pki.encoding.asn1.pki.X509Certificate>();
		for (int i = certChain.length - 1; i >= 1; i--) {
			list.add(certChain[i]);
		}
		return new X509CertPath(list);
	}
	
	private PKIXCertPathBuilderResult verify(
			net.belrerix.pki.encoding.asn1.pki.X509Certificate[] certChain,
			PKIXBuilderParameters baseParams,
			Set<TrustAnchor> trustAnchors) throws CertPathBuilderException, InvalidAlgorithmParameterException {
		// A root that is not among the anchors gives an exception, so the retry loop in
		// engineBuild moves on to the next chain.
		TrustAnchor taCert = getTrustAnchor(trustAnchors, certChain[0]);
		if (null == taCert)
			throw new CertPathBuilderException("no trust anchor matches chain root");
		
		// With a single anchor, the validator checks the chain only against the root it was built
		// to.
		PKIXParameters tmpParams = newPKIXParameters(baseParams, taCert);
		X509CertPath path;
		try {
			path = getX509CertPath(certChain);
		} catch (PkiException e) {
			throw new CertPathBuilderException(e);
		}
		X509CertPathValidator validator = new X509CertPathValidator();
		try {
			return validator.engineValidate(path, tmpParams);
		} catch (CertPathValidatorException e) {
			throw new CertPathBuilderException("verify fail", e);
		}
	}
	
	/**
	 * Anchors given only as name and key carry no certificate and are skipped; if none has one,
	 * there is no root to build from.
	 */
	private void addRootCert(X509CertificatePathBuilder builder, Set<TrustAnchor> trustAnchors) throws PkiException, CertPathBuilderException {
		int count = 0;
		for (TrustAnchor trustAnchor : trustAnchors) {
			java.security.cert.X509Certificate cert = trustAnchor.getTrustedCert();
			if (null != cert) {
				++count;
				builder.addRootCert(X509Certificate.getX509CertFromJCECertificate(cert));
			}
		}
		if (0 == count)
			throw new CertPathBuilderException("no ta cert");
	}
	
	/**
	 * Collects certificates from all stores in list order; duplicates across stores are not
	 * removed here.
	 */
	private ArrayList<X509Certificate> getAllCerts(List<CertStore> certStores) throws PkiException {
		ArrayList<X509Certificate> allCerts = new ArrayList<>();
		for (CertStore cs : certStores) {
			addCertStore(allCerts, cs);
		}
		return allCerts;
	}
	
	private void addCertStore(ArrayList<X509Certificate> allCerts, CertStore certStore) throws PkiException {
        try {
			// A null selector asks the store for all its certificates. A store that throws
			// CertStoreException is skipped, but a certificate that fails conversion aborts the
			// whole build.
			Collection<? extends Certificate> certs = certStore.getCertificates(null);
			for (Certificate cert : certs) {
				X509Certificate pkiCert = X509Certificate.newFromJCECertificate(cert);
				allCerts.add(pkiCert);
			}
		} catch (CertStoreException e) {
			// 证书库读取失败时忽略该证书库
		}
	}
	
	// 有找到目标证书，则返回，如果目标证书是用 X509CertSelector 给出的，则可能没在本列表找到，此时使用其指定的证书
	private ArrayList<X509Certificate> addCACert(
			X509CertificatePathBuilder builder,
			ArrayList<X509Certificate> allCerts,
			CertSelector selector) throws PkiException, CertPathBuilderException {
		// Each store certificate either matches the target selector and goes to eeList, or is
		// offered to the builder as an intermediate; a certificate the builder rejects is dropped
		// silently.
		ArrayList<X509Certificate> eeList = new ArrayList<>();
		for (X509Certificate pkiCert : allCerts) {
			if (selector.match(pkiCert)) {
				addCertInList(eeList, pkiCert);
			}
			else {
				try {
					builder.addCACert(pkiCert.getCert());
				} catch (Exception e) {
					
				}
			}
		}
		if (eeList.isEmpty()) {
			// When no store certificate matches, an X509CertSelector that names one exact
			// certificate supplies the target itself; any other selector ends in an error.
			if (selector instanceof X509CertSelector) {
				java.security.cert.X509Certificate cert = ((X509CertSelector) selector).getCertificate();
				if (null != cert) {
					eeList.add(X509Certificate.newFromJCECertificate(cert));
					return eeList;
				}
			}
			throw new CertPathBuilderException("no ee cert match");
		}
		// Two different matching certificates make the target ambiguous, so the build stops rather
		// than picking one.
		if (eeList.size() > 1) {
			throw new CertPathBuilderException("to much ee cert match");
		}
		return eeList;
	}
	
	/**
	 * Adds cert unless an equal one is already present, so the same target found in two stores
	 * counts once and does not trip the ambiguity check.
	 */
	private void addCertInList(ArrayList<X509Certificate> certList, X509Certificate cert) {
		for (X509Certificate c : certList) {
			if (c.equals(cert))
				return ;
		}
		certList.add(cert);
	}
}
