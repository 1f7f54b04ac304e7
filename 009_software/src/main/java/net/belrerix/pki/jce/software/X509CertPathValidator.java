/*
 * Validates a target-first CertPath against PKIX parameters with the library's
 * X509CertificatePathValidator. engineValidate first rejects critical policy qualifiers when
 * asked. It then tries each anchor that carries a certificate: it builds a root-first array with
 * the anchor prepended, configures a fresh validator through newValidator and runs verify. verify
 * turns validator failures into CertPathValidatorException messages that give positions in the
 * caller's CertPath. On success it returns a PKIXCertPathBuilderResult, which X509CertPathBuilder
 * can hand back unchanged.
 */
package net.belrerix.pki.jce.software;

import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRLSelector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfo;
import net.belrerix.pki.encoding.asn1.pki.CertStatusRevokedException;
import net.belrerix.pki.encoding.asn1.pki.CertStatusUndeterminedException;
import net.belrerix.pki.encoding.asn1.pki.CertificatePolicies;
import net.belrerix.pki.encoding.asn1.pki.CertificatePoliciesExtension;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.NoRevokeInfoException;
import net.belrerix.pki.encoding.asn1.pki.X509CertificatePathValidator;

public class X509CertPathValidator extends CertPathValidatorSpi {

	/**
	 * Any PKIXParameters is accepted; PKIXBuilderParameters only adds the path-length limit in
	 * newValidator.
	 */
	@Override
	public PKIXCertPathBuilderResult engineValidate(CertPath certPath,
			CertPathParameters params) throws CertPathValidatorException,
			InvalidAlgorithmParameterException {
		
		if (!(params instanceof PKIXParameters))
			throw new InvalidAlgorithmParameterException("unsupport params");

		PKIXParameters pkixParams = (PKIXParameters) params;
		
		Set<TrustAnchor> trustAnchors = pkixParams.getTrustAnchors();
		if (null == trustAnchors)
			throw new CertPathValidatorException("no ta");
		
		List<? extends Certificate> certs = certPath.getCertificates();
		// The qualifier check depends only on the path's certificates, so it runs once before any
		// anchor is tried.
		checkPolicyQualifiers(certs, pkixParams);
		
		// 只提取 TrustedCert 不为 null 的 TA
		ArrayList<TrustAnchor> trustAnchors2 = new ArrayList<TrustAnchor>();
		for (TrustAnchor ta : trustAnchors) {
			if (null != ta.getTrustedCert())
				trustAnchors2.add(ta);
		}
		if (trustAnchors2.isEmpty())
			throw new CertPathValidatorException("no ta cert");
		
		// The loop stops one short so the last anchor gets the final attempt below, where a
		// PkiException is wrapped instead of swallowed; with one anchor the loop body never runs.
		int size = trustAnchors2.size();
		// 依次用各个 TA 验证，最后一个 TA 验证失败时才返回错误
		for (int i = 0, count = size - 1; i < count; ++i) {
			try {
				// A PkiException here covers both a certificate that fails to convert and an
				// anchor with name constraints, which newValidator refuses; either way the next
				// anchor is tried.
				TrustAnchor taCert = trustAnchors2.get(i);
				net.belrerix.pki.encoding.asn1.pki.X509Certificate[] chain = getCerts(taCert.getTrustedCert(), certs);
				X509CertificatePathValidator validator = newValidator(pkixParams, taCert.getNameConstraints(), certs);
				return verify(validator, chain, taCert, certPath);
			}
			catch (PkiException e) {
				// do nothing
			} catch(CertPathValidatorException e) {
				// 证书已吊销则直接返回错误，其他错误继续尝试下一个 TA
				if (e.getCause() instanceof CertStatusRevokedException)
					throw e;
			}
		}
		try {
			TrustAnchor taCert = trustAnchors2.get(size - 1);
			net.belrerix.pki.encoding.asn1.pki.X509Certificate[] chain = getCerts(taCert.getTrustedCert(), certs);
			X509CertificatePathValidator validator = newValidator(pkixParams, taCert.getNameConstraints(), certs);
			return verify(validator, chain, taCert, certPath);
		} catch (PkiException e) {
			throw new CertPathValidatorException(e);
		}
	}
	
	/**
	 * Converts the key the validator reports, through its SubjectPublicKeyInfo, into a JCE
	 * PublicKey for the result.
	 */
	private PublicKey getPublicKey(X509CertificatePathValidator validator) throws PkiException {
		return X509Certificate.getPublicKey(validator.getPublicKey().toSubjectPublicKeyInfo());
	}
	
	/**
	 * Maps CRL reason codes 0 to 6 to their standard names; any other code, such as 8, is printed
	 * as its number.
	 */
	private String getReasonString(int reason) {
		String reasonString;
		if(0 == reason) reasonString = "unspecified";
		else if(1 == reason) reasonString = "keyCompromise";
		else if(2 == reason) reasonString = "cACompromise";
		else if(3 == reason) reasonString = "affiliationChanged";
		else if(4 == reason) reasonString = "superseded";
		else if(5 == reason) reasonString = "cessationOfOperation";
		else if(6 == reason) reasonString = "certificateHold";
		else reasonString = reason + "";
		return reasonString;
	}
	
	/**
	 * The validator counts positions in chain, where index 0 is the anchor; chain.length minus
	 * that index minus one gives the position in certPath. With two path certificates chain has
	 * three entries, so chain index 1 becomes cert 1 and chain index 2, the target, becomes cert
	 * 0.
	 */
	private PKIXCertPathBuilderResult verify(
			X509CertificatePathValidator validator,
			net.belrerix.pki.encoding.asn1.pki.X509Certificate[] chain,
			TrustAnchor taCert,
			CertPath certPath) throws CertPathValidatorException {
		try {
			validator.verify(chain);
		}
		catch (NoRevokeInfoException e) {
			try {
				throw new CertPathValidatorException(
						"cert " + (chain.length - validator.getNoRevokeInfoCertIndex() - 1) + " no revoke info", e);
			} catch (PkiException e1) {
				// If the failing index cannot be read, the original validation exception is
				// wrapped without a position.
				throw new CertPathValidatorException(e);
			}
		} catch (CertStatusRevokedException e) {
			try {
				// The message adds revocation time and reason, and the CertStatusRevokedException
				// stays the cause, which engineValidate checks to stop trying further anchors.
				RevokeInfo revokeInfo = validator.getRevokeInfo();
				throw new CertPathValidatorException(
						"cert " + (chain.length - validator.getRevokedCertIndex() - 1) + " revoked" +
						",revoked time:" + revokeInfo.getTime().toString() + 
						",revoked reason:" + getReasonString(revokeInfo.getReason()), e);
			} catch (PkiException e1) {
				throw new CertPathValidatorException(e);
			}
			
		} catch (CertStatusUndeterminedException e) {
			try {
				throw new CertPathValidatorException(
						"cert " + (chain.length - validator.getUndeterminerCertIndex() - 1) + " status Undetermined", e);
			} catch (PkiException e1) {
				throw new CertPathValidatorException(e);
			}
		} catch (PkiException e) {
			throw new CertPathValidatorException(e);
		}
		PublicKey publicKey;
		try {
			publicKey = getPublicKey(validator);
		} catch (PkiException e) {
			throw new CertPathValidatorException("get public key fail", e);
		}
		return new PKIXCertPathBuilderResult(certPath, taCert, validator.getPolicyTree(), publicKey);
	}
	
	/**
	 * The array has one slot more than the path: index 0 holds the anchor certificate and the path
	 * is copied in reverse, so [ee, ca] becomes [anchor, ca, ee].
	 */
	private net.belrerix.pki.encoding.asn1.pki.X509Certificate[] getCerts(java.security.cert.X509Certificate taCert, List<? extends Certificate> certs) throws PkiException {
		net.belrerix.pki.encoding.asn1.pki.X509Certificate[] array = new net.belrerix.pki.encoding.asn1.pki.X509Certificate[certs.size() + 1];
		array[0] = X509Certificate.getX509CertFromJCECertificate(taCert);
		for (int i = array.length - 2, j = 0; i >= 0; --i, ++j) {
			array[j + 1] = X509Certificate.getX509CertFromJCECertificate(certs.get(i));
		}
		return array;
	}
	
	private void checkPolicyQualifiers(
			List<? extends Certificate> certs, PKIXParameters pkixParams) throws CertPathValidatorException {
		// 若设为 true，则拒绝在关键的证书策略扩展中包含策略限定符的证书
		if (pkixParams.getPolicyQualifiersRejected()) {
			try {
				// One offending certificate rejects the whole path; a certificate that cannot be
				// converted also fails, as a wrapped PkiException.
				for (Certificate cert : certs) {
					if (hasCriticalPolicyqualifiers(X509Certificate.getX509CertFromJCECertificate(cert))) {
						throw new CertPathValidatorException(
							"include policy qualifiers in a certificate policies extension that is marked critical are rejected");
					}
				}
			}catch (PkiException e) {
				throw new CertPathValidatorException("checkPolicyQualifiers fail", e);
			}
		}
	}
	
	/**
	 * True only when the certificate policies extension is present, marked critical and holds at
	 * least one policy with qualifiers; no extensions, no policies extension or a non-critical one
	 * give false.
	 */
	private boolean hasCriticalPolicyqualifiers(net.belrerix.pki.encoding.asn1.pki.X509Certificate cert) throws PkiException {
		Extensions exts = cert.getExtensions();
		if (null == exts)
			return false;
		Extension ext = exts.get("2.5.29.32");
		if (null == ext)
			return false;
		if (false == ext.isCritical())
			return false;
		CertificatePoliciesExtension policyExt = (CertificatePoliciesExtension) ext.getExtensionObject();
		CertificatePolicies policies = policyExt.getCertificatePolicies();
		for (int i = 0, size = policies.size(); i < size; ++i ) {
			if (policies.get(i).getPolicyQualifiers() != null)
				return true;
		}
		return false;
	}

	/**
	 * Non-null name constraints make this throw, so engineValidate skips that anchor, or fails if
	 * it is the last one.
	 */
	X509CertificatePathValidator newValidator(PKIXParameters params, byte[] nameConstraints, List<? extends Certificate> certs) throws PkiException {
		if (null != nameConstraints)
			throw new PkiException("unsupport nameConstraints");
		
		X509CertificatePathValidator validator = new X509CertificatePathValidator();
		Date date = params.getDate();
		if (null != date)
			validator.setCheckTime(date);
		
        Set<String> initialPolicies = params.getInitialPolicies();
        // A null or empty initial policy set leaves the validator's policy set untouched.
        if (initialPolicies != null && !initialPolicies.isEmpty()) {
        	String[] policyOIDs = initialPolicies.toArray(new String[0]);
        	validator.setUserInitialPolicySet(policyOIDs);
        }
        validator.setInitialAnyPolicyInhibit(params.isAnyPolicyInhibited());
        validator.setInitialExplicitPolicy(params.isExplicitPolicyRequired());
        validator.setInitialPolicyMappingInhibit(params.isPolicyMappingInhibited());
        
        List<PKIXCertPathChecker> checkers = params.getCertPathCheckers();
        if (null != checkers) {
        	for (PKIXCertPathChecker checker : checkers) {
				validator.addExtensionProcessor(new PKIXCertPathCheckerAdaptor(checker));
			}
        }
        
		if (params instanceof PKIXBuilderParameters) {
			// PKIXBuilderParameters uses -1 for no limit, so only a value of zero or more is
			// passed on.
			int maxPathLength = ((PKIXBuilderParameters) params).getMaxPathLength();
			if (maxPathLength >= 0)
				validator.setMaxPathLength(maxPathLength);
		}
		
        // With revocation off, level 0 is set and the method returns before RevocationConfig is
        // read or any CRL is loaded.
        if (!params.isRevocationEnabled()) {
        	validator.setVerifyLevel(0);
        	return validator;
        }
		
		// When revocation is on, the level and option come from RevocationConfig, not from the
		// parameters.
		RevocationConfig revocationConfig = RevocationConfig.getConfig();
		validator.setVerifyLevel(revocationConfig.getVerifyLevel());
		validator.setOption(revocationConfig.getVerifyOption());
		
        List<CertStore> certStores = params.getCertStores();
        if (null != certStores) {
        	addCRL(validator, certStores, certs);
        }

		return validator;
	}
	
	private void addCRL(
			X509CertificatePathValidator validator,
			List<CertStore> certStores,
			List<? extends Certificate> certs) throws PkiException {
		for (CertStore cs : certStores) {
			addCRL(validator, cs, certs);
		}
	}
	
	private void addCRL(
			X509CertificatePathValidator validator,
			CertStore certStore,
			List<? extends Certificate> certs) throws PkiException {
		Collection<? extends CRL> crls;
		try {
			// The selector lists the issuer of every X509 certificate in the path, so the store
			// returns only CRLs from those issuers; a store that throws or returns null
			// contributes nothing.
			X509CRLSelector selector = new X509CRLSelector();
        	for (Certificate cert : certs) {
        		if (cert instanceof java.security.cert.X509Certificate) {
        			selector.addIssuer(((java.security.cert.X509Certificate) cert).getIssuerX500Principal());
        		}
        	}
        	crls = certStore.getCRLs(selector);
		} catch (CertStoreException e) {
			return;
		}
    	if (null == crls)
    		return;
    	for (CRL crl : crls) {
			addCRL(validator, crl);
		}
	}
	
	private void addCRL(X509CertificatePathValidator validator, CRL crl) throws PkiException {
		// CRLs that are not X509CRL are ignored; a failure converting an X509CRL propagates as
		// PkiException out of newValidator.
		if (!(crl instanceof java.security.cert.X509CRL))
			return;
		validator.addCRL(X509CRL.getX509CRLFromJCECRL((java.security.cert.X509CRL)crl));
	}
}
