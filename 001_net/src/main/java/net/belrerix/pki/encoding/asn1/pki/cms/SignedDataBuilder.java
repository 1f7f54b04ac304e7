/*
 * Collects signers, certificates, CRLs, OCSP responses and content settings through setters, then
 * assembles a CMS SignedData. sign() does the signing itself, while setSignatureValue() takes an
 * externally computed signature and needs exactly one signer. Each build derives the encapsulated
 * content info, then the signer infos, the deduplicated digest algorithms, the version, and the
 * certificate and revocation sets. Building changes shared state: the SM2 flag can rewrite
 * contentType, and signing certificates are appended to the certificate list. All setters should
 * therefore run before a build.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;

/**
 * 
 *  PKCS#7的SignedData构建类<br/>
 *
 */
public class SignedDataBuilder {
	
	private ArrayList<Signer> signers;
	
	private boolean isDetached;
	
	private boolean includeSignCert;
	
	private ArrayList<X509Certificate> certs;
	
	private ArrayList<X509CRL> crls;
	
	private ArrayList<OCSPResponse> ocsps;
	
	private String contentType;
	
	private boolean usePKCS7;
	
	private byte[] tbs;
	
	private ASN1Object content;
	
	private Hashable hasher;
	
	/**
	 * Requested SM2 mode; sign() narrows it to false unless every certificate in certs reports
	 * isSM2(), and it then drives the content type, version and signer encoding.
	 */
	private boolean isQ7;
	
	/**
	 * Defaults: attached content, signing certificates included, default data content type, and no
	 * PKCS#7 content or SM2 mode.
	 */
	public SignedDataBuilder() {
		signers = new ArrayList<Signer>();
		isDetached = false;
		includeSignCert = true;
		certs = new ArrayList<X509Certificate>();
		crls = new ArrayList<X509CRL>();
		ocsps = new ArrayList<OCSPResponse>();
		contentType = "1.2.840.113549.1.7.1";
		usePKCS7 = false;
		isQ7 = false;
	}

	public void setDetached(boolean isDetached) {
		this.isDetached = isDetached;
	}

	/**
	 * 设置是否包含签名证书
	 * @param includeSignCert
	 */
	public void setIncludeSignCert(boolean includeSignCert) {
		this.includeSignCert = includeSignCert;
	}

	/**
	 * <p>
	 * 添加PKIX X.509公钥证书
	 */
	public void addX509PublicKeyCertificate(X509Certificate certificate)
			throws PkiException {
		certs.add(certificate);
	}
	
	/**
	 * <p>
	 * 添加PKIX X.509证书撤销列表（CRL）
	 */
	public void addCRL(X509CRL crl) throws PkiException {
		crls.add(crl);
	}

	/**
	 * 添加Ocsp
	 */
	public void addOCSP(OCSPResponse ocsp) throws PkiException {
		ocsps.add(ocsp);
	}

	/**
	 * <p>
	 * 添加签名者
	 */
	public void addSigner(Signer signer) throws PkiException {
		signers.add(signer);
	}

	/**
	 * <p>
	 * 设置内容类型
	 * 
	 * @param contentType Oid
	 */
	public void setContentType(String contentType) throws PkiException {
		// The constructed ObjectIdentifier is discarded; it serves only as a syntax check, so a
		// string it rejects throws before contentType is changed.
		new ObjectIdentifier(contentType);
		this.contentType = contentType;
	}

	/**
	 * 设置被签名内容
	 * 
	 * @param tbs 被签名内容
	 *        <p>
	 *        截取部分缓存时调用{@link #setContent(byte[], int, int)}
	 *        <p>   
	 *        被签名内容为ASN1对象时调用{@link #setContentObject(ASN1Object)}
	 *        
	 */
	public void setContent(byte[] tbs) throws PkiException {
		// The array reference is stored as given, so later changes by the caller show up in what
		// gets signed.
		this.tbs = tbs;
	}

	public void setContent(byte[] tbs, int offset, int length)
			throws PkiException {
		// Copies only the slice, e.g. offset 4 and length 10 keep bytes 4 to 13 of the caller's
		// buffer.
		this.tbs = new byte[length];
		System.arraycopy(tbs, offset, this.tbs, 0, length);
	}

	/**
	 * <p>设置ASN1对象形式的被签名内容
	 */
	public void setContentObject(ASN1Object content) throws PkiException {
		this.content = content;
	}

	/**
	 * <p>被签名内容为PKCS#7时，请置该参数为true
	 */
	public void setUsePKCS7(boolean usePKCS7) {
		this.usePKCS7 = usePKCS7;
	}

	public void setSM2Q7(boolean isQ7) {
		this.isQ7 = isQ7;
	}

	/**
	 * 对被签名内容的 hash值进行计算
	 * @param hasher
	 */
	public void setHasher(Hashable hasher) {
		this.hasher = hasher;
	}

	/**
	 * 创建SignedData对象
	 * 
	 */
	public SignedData sign() throws PkiException {
		checkCompleteness();
		// Only certificates added before this line are checked; signer certificates are appended
		// later, and an empty list keeps the flag as requested.
		isQ7 = isQ7 && isAllSm2Cert();
		// Must run before signing because it may replace contentType, and the signers then sign
		// with the replaced value.
		EncapsulatedContentInfo econtentInfo = getEncapsulatedContentInfo();
		SignerInfos sInfos = new SignerInfos();
		int version = getVersion();
		int nsigner;
		if ((nsigner = signers.size()) > 0) {
			byte[] content = getTbs();
			for (int i = 0; i < nsigner; ++i) {
				sInfos
						.add(signers.get(i).sign(contentType, content, hasher, isQ7));
			}
		}
		AlgorithmIdentifiers dgstIdentifiers = getDigestAlgorithmIdentifiers(sInfos);
		// hasX509PublicKeyCert prevents duplicates, including on a repeated build, since the added
		// certificates stay in certs.
		if (includeSignCert) {
			for (int i = 0; i < nsigner; ++i) {
				X509Certificate cert = signers.get(i).getCert();
				if (!hasX509PublicKeyCert(cert)) {
					addX509PublicKeyCertificate(cert);
				}
			}
		}
		CertificateSet chos_certs = toCerts();
		RevocationInfoChoices chos_crls = toCrls();
		return new SignedData(version, dgstIdentifiers, econtentInfo,
				chos_certs, chos_crls, sInfos,isQ7);
	}
	
	/**
	 * Unlike sign(), this skips checkCompleteness and uses isQ7 exactly as set, without the
	 * all-SM2 certificate check.
	 */
	public SignedData setSignatureValue(byte[] firstValue,byte[] secondValue) throws PkiException{
		EncapsulatedContentInfo econtentInfo = getEncapsulatedContentInfo();
		SignerInfos sInfos = new SignerInfos();
		int version = getVersion();
		int nsigner = signers.size();
		if (nsigner != 1) {
			throw new PkiException("signer count must be one");
		}
		sInfos.add(signers.get(0).setSignatureValue(isQ7,contentType,firstValue,secondValue));
		AlgorithmIdentifiers dgstIdentifiers = getDigestAlgorithmIdentifiers(sInfos);
		if (includeSignCert) {
			for (int i = 0; i < nsigner; ++i) {
				X509Certificate cert = signers.get(i).getCert();
				if (!hasX509PublicKeyCert(cert)) {
					addX509PublicKeyCertificate(cert);
				}
			}
		}
		CertificateSet chos_certs = toCerts();
		RevocationInfoChoices chos_crls = toCrls();
		return new SignedData(version, dgstIdentifiers, econtentInfo,
				chos_certs, chos_crls, sInfos,isQ7);
	}
	
	/**
	 * <p>使用外部计算的签名值构建SignedData，要求只有一个签名者
	 * @param signature 签名值
	 * @return SignedData
	 * @throws PkiException
	 */
	public SignedData setSignatureValue(byte[] signature) throws PkiException{
		EncapsulatedContentInfo econtentInfo = getEncapsulatedContentInfo();
		SignerInfos sInfos = new SignerInfos();
		int version = getVersion();
		int nsigner = signers.size();
		if (nsigner != 1) {
			throw new PkiException("signer count must be one");
		}
		sInfos
				.add(signers.get(0).setSignatureValue(isQ7, signature));
		AlgorithmIdentifiers dgstIdentifiers = getDigestAlgorithmIdentifiers(sInfos);
		if (includeSignCert) {
			for (int i = 0; i < nsigner; ++i) {
				X509Certificate cert = signers.get(i).getCert();
				if (!hasX509PublicKeyCert(cert)) {
					addX509PublicKeyCertificate(cert);
				}
			}
		}
		CertificateSet chos_certs = toCerts();
		RevocationInfoChoices chos_crls = toCrls();
		return new SignedData(version, dgstIdentifiers, econtentInfo,
				chos_certs, chos_crls, sInfos,isQ7);
	}
	
	private RevocationInfoChoices toCrls() throws PkiException {
		int ncrl, nocsp;
		ncrl = crls.size();
		nocsp = ocsps.size();
		// Returns null when there are neither CRLs nor OCSP responses, so the SignedData gets no
		// revocation set; otherwise CRLs come first, then OCSP responses wrapped as other
		// revocation info.
		if (ncrl > 0 || nocsp > 0) {
			RevocationInfoChoices res = new RevocationInfoChoices();
			for (int i = 0; i < ncrl - 0; ++i) {
				res.add(new RevocationInfoChoice(crls.get(i)));
			}
			for (int i = 0; i < nocsp - 0; ++i) {
				res.add(new RevocationInfoChoice(OtherRevocationInfoFormat.NewOCSPResponse(ocsps.get(i))));
			}
			return res;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null for an empty list, so the certificate set is left out rather than encoded
	 * empty.
	 */
	private CertificateSet toCerts() throws PkiException {
		int ncerts = certs.size();
		if (ncerts > 0) {
			CertificateSet res = new CertificateSet();
			for (int i = 0; i < ncerts - 0; ++i) {
				res.add(new CertificateChoices(certs.get(i)));
			}
			return res;
		} else {
			return null;
		}
	}

	private boolean hasX509PublicKeyCert(X509Certificate cert)
			throws PkiException {
		for (int i = 0; i < certs.size(); ++i) {
			// Matches by equals, so whether two separately parsed copies of one certificate count
			// as the same depends on X509Certificate.equals.
			if (certs.get(i).equals(cert)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the first identifier for each digest OID in signer order; for example, signers using
	 * OIDs A, A and B yield two entries, A then B.
	 */
	private AlgorithmIdentifiers getDigestAlgorithmIdentifiers(SignerInfos infos)
			throws PkiException {
		AlgorithmIdentifiers res = new AlgorithmIdentifiers();
		for (int i = 0; i < infos.size(); ++i) {
			AlgorithmIdentifier algo = infos.get(i).getDigestAlgorithm();
			if (!hasDigestAlgorithmIdentifier(res, algo)) {
				res.add(algo);
			}
		}
		return res;
	}

	private boolean hasDigestAlgorithmIdentifier(AlgorithmIdentifiers ids,
			AlgorithmIdentifier id) throws PkiException {
		for (int i = 0; i < ids.size(); ++i) {
			// Compares only OIDs, so two identifiers with the same OID but different parameters
			// count as one.
			if (ids.get(i).getOid().equals(id.getOid())) {
				return true;
			}
		}
		return false;
	}

	private byte[] getTbs() throws PkiException {
		// A content object takes precedence over raw bytes whenever both are set.
		if (content != null) {
			if (usePKCS7) {
				// PKCS#7 content is signed as the output of its type's encodeContent rather than
				// the full encode().
				return content.getASN1Type().encodeContent(content);
			} else {
				return content.encode();
			}
		} else {
			return tbs;
		}
	}
	
	private void checkCompleteness() throws PkiException {
		// Without signers, at least one certificate or CRL must be present; OCSP responses alone
		// do not satisfy this.
		if (signers.size() == 0) {
			if (certs.size() == 0 && crls.size() == 0 ) {
				throw new PkiException("no certs and crls");
			}
		} else {
			if (tbs == null) {
				if (content == null) {
					throw new PkiException("no content");
				}
			}
			for (int i = 0; i < signers.size(); i++) {
				// A hasher is required as soon as any signer has a signed attribute for the
				// current content type.
				if (signers.get(i).hasSignedAttribute(contentType)) {
					if (hasher == null) {
						throw new PkiException("no hasher");
					}
				}
			}
		}
	}

	private EncapsulatedContentInfo getEncapsulatedContentInfo()
			throws PkiException {
		// SM2 signing replaces the PKCS#7 data type with the SM2 data type
		if(true==isQ7 && contentType.equals("1.2.840.113549.1.7.1")) {
			contentType = "1.2.156.10197.6.1.4.2.1";
		}
		// Detached output carries only the content type, although the signers still sign the bytes
		// from getTbs().
		if (isDetached) {
			EncapsulatedContentInfo res = new EncapsulatedContentInfo(
					contentType);
			return res;
		} else {
			if (content != null) {
				if (usePKCS7) {
					return new EncapsulatedContentInfo(contentType, content);
				} else {
					return new EncapsulatedContentInfo(contentType, content
							.encode());
				}
			} else {
				return new EncapsulatedContentInfo(contentType, tbs);
			}
		}
	}

	/**
	 * The first match wins: SM2 mode gives 1, any OCSP gives 5, a version-3 signer gives 3, PKCS#7
	 * content gives 1, a non-default content type gives 3, and the rest gives 1. For example, no
	 * OCSP, signers of version 1 and a custom content type trace to 3.
	 */
	private int getVersion() throws PkiException {
		if(true==isQ7) return 1;
		if (ocsps.size() > 0) {
			return 5;
		} else {
			for (int i = 0; i < signers.size(); i++) {
				if (signers.get(i).getVersion() == 3) {
					return 3;
				}
			}
		}
		if (usePKCS7) {
			return 1;
		} else {
			if (!contentType.equals("1.2.840.113549.1.7.1")) {
				return 3;
			} else {
				return 1;
			}
		}
	}
	
	/**
	 * Returns true for an empty list, so SM2 mode survives when no certificates were added.
	 */
	private boolean isAllSm2Cert() {
		for(int i=0 ; i<certs.size(); i++){
			if(false == certs.get(i).isSM2()) return false;
		}
		return true;
	}
}
