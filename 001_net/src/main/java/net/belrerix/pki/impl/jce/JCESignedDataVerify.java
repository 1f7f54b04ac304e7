/*
 * Verifies an attached CMS SignedData block and returns its encapsulated content. verify parses
 * the block and rejects detached or signerless data. It enforces the optional ContentInfo wrapping
 * rule and checks every signer's signature using the certificates collected by addCert. It then
 * applies the algorithm and signing-certificate-attribute policy of SignedDataVerifyInfo to each
 * SignerInfo, and checks certificate validity at the first signer's timestamp time when one
 * exists. signedData and tsaTime are kept so getSignCert, attachSignatureTimeStamp and
 * getSignatureTimeStampTime work afterwards; before verify they return null or throw.
 */
package net.belrerix.pki.impl.jce;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.Unknown;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignerInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.SigningCertificateV2;
import net.belrerix.pki.global.ISignedDataVerify;

public class JCESignedDataVerify implements ISignedDataVerify {
	
	/**
	 * Passed to the timestamp helpers and used to wrap the certificate returned by getSignCert.
	 */
	private JCEPki pki;
	/**
	 * Policy for verify: a null isContentInfo, or a null or empty acceptableAlgos, skips that
	 * check.
	 */
	private SignedDataVerifyInfo info;
	/**
	 * Handed to signedData.verify as a fresh iterator for every signer, so certificates must be
	 * added before verify.
	 */
	private ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
	/**
	 * Assigned at the start of verify before any check, so after a failed verify it still holds
	 * the rejected block.
	 */
	private SignedData signedData;
	/**
	 * Null means no timestamp time, in which case checkValidity falls back to the current time;
	 * attachSignatureTimeStamp replaces it.
	 */
	private Date tsaTime = null;
		
	JCESignedDataVerify(JCEPki pki, SignedDataVerifyInfo info) {
		this.info = info;
		this.pki = pki;
	}
	
	//增加证书
	public void addCert(net.belrerix.pki.global.X509Certificate cert) throws PkiException {
		// Converted through its DER encoding into the ASN.1 certificate type that
		// signedData.verify consumes.
		certs.add(new X509Certificate(cert.derEncode()));
	}
	
	//验证签名，返回签名原文
	public byte[] verify(byte[] signedDataBlock, int startPos, int dataLen)
			throws PkiException {
		// Only dataLen bytes starting at startPos are parsed.
		signedData = new SignedData(signedDataBlock, startPos, dataLen);
		if (signedData.isDetached()) {
			throw new PkiException("signeddata is detached");
		}
		
		int signerCount = signedData.getSignerInfoCount();
		if (signerCount == 0) {
			throw new PkiException("no signerinfo");
		}
		
		// Three states: null accepts either form, TRUE requires a ContentInfo wrapper, FALSE
		// requires a bare SignedData.
		if (info.isContentInfo != null){
			if (signedData.isContentInfo()){
				if (!info.isContentInfo){
					throw new PkiException("signeddata break contentinfo constraint");	
				}
			}
			else{
				if (info.isContentInfo){
					throw new PkiException("signeddata break contentinfo constraint");	
				}
			}
		}
		
		// One hasher and one verifier are shared by all signers.
		JCEHasher hash = new JCEHasher();
		JCEVerifier verify = new JCEVerifier();
				
		// Every signer must pass; the first failing index is reported and later signers are not
		// tried.
		for (int i = 0; i < signerCount; ++i) {
			if (signedData.verify(i, verify, hash, certs.iterator()) != true) {
				throw new PkiException("verify signerinfo #" + i + " fail");
			}
		}
		
		// Policy checks run only after all signatures have verified, and the first violation
		// throws.
		ArrayList<SignerInfo> signerInfos = signedData.getSignerInfos();
		for(int i = 0; i < signerInfos.size(); ++i) {
			matchSignerInfo(signerInfos.get(i), info);
		}
		
		// Only the first SignerInfo's timestamp is consulted.
		tsaTime = JCESignedDataDetachedVerify.verifySignatureTimeStamp(pki, signedData.getSignerInfos().get(0));
		checkValidity(tsaTime);
		return signedData.getEncapContentInfo().getTbs();
	}
	
	/**
	 * Checks the first signer certificate at t, or now when t is null, and each further signer
	 * certificate at the current time. For example, a first certificate that expired after its
	 * timestamp time still passes, while signer #1's certificate must be valid now.
	 */
	private void checkValidity(Date t) throws PkiException{
		Date now = new Date();
		if (t == null){//如果没有时间戳，用当前系统时间
			t = now;
		}
		
		int signerCount = signedData.getSignerInfoCount();
		X509Certificate x509Cert = signedData.getSignCert(0);
		if (!isInValidity(x509Cert, t)){
			throw new PkiException("sign cert not in validity");
		}

		for (int i = 1; i < signerCount; ++i) {
			x509Cert = signedData.getSignCert(i);
			if (!isInValidity(x509Cert, now)){
				throw new PkiException("sign cert not in validity");
			}
		}
	}
	
	/**
	 * Bounds are inclusive: t equal to notBefore or notAfter is valid, since only strictly before
	 * or after fails.
	 */
	private boolean isInValidity(X509Certificate x509Cert, Date t) throws PkiException{
		if (t.before(x509Cert.getNotBefore())
				|| t.after(x509Cert.getNotAfter())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Applies the policy to one SignerInfo and throws on the first violation. Checks run in this
	 * order: signature algorithm; then, when hasSigningCertAttribute is FALSE, a ban on both
	 * attribute versions, otherwise the hash algorithm of whichever versions are present; finally,
	 * when TRUE, presence of at least one version.
	 */
	static void matchSignerInfo(SignerInfo signerInfo, SignedDataVerifyInfo verifyInfo)
			throws PkiException {
		//算法匹配
		if ((verifyInfo.acceptableAlgos != null)
				&& (verifyInfo.acceptableAlgos.length > 0)) {
			AlgorithmIdentifier signAlgo = signerInfo
					.getTrueSignatureAlgorithm();
			if (!matchSignatureAlgo(signAlgo, verifyInfo.acceptableAlgos)) {
				throw new PkiException("unsupport sign algo "
						+ signAlgo.getOid());
			}
		}

		//signingcert属性匹配
		if ((verifyInfo.hasSigningCertAttribute != null)
				&& (verifyInfo.hasSigningCertAttribute != true)) {
			if (hasSigningCertAttribute(signerInfo)) {
				throw new PkiException("has signingcert attribute");
			}
			if (hasSigningCertAttributeV2(signerInfo)) {
				throw new PkiException("has signingcertv2 attribute");
			}
		} else {
			// 哈希算法匹配
			if ((verifyInfo.acceptableSigningCertHashAlgo != null)
					&& (verifyInfo.acceptableSigningCertHashAlgo.length > 0)) {
				// Example: with an acceptable list of {16384}, a v1 attribute fails, because it is
				// checked as 8192, the code getCryptoHashAlgo gives for OID 1.3.14.3.2.26.
				if (hasSigningCertAttribute(signerInfo)) {
					// signingcert attribute always uses SHA-1
					if (!matchSigningCertHashAlgo(
							8192,
							verifyInfo.acceptableSigningCertHashAlgo)) {
						throw new PkiException(
								"signingcert attribute unacceptable");
					}
				}
				// The v2 hash code comes from the attribute's first certificate entry; an
				// attribute that cannot be read yields -1, which is always rejected.
				if (hasSigningCertAttributeV2(signerInfo)) {
					if (!matchSigningCertHashAlgo(
							getSigningCertV2HashAlgo(signerInfo),
							verifyInfo.acceptableSigningCertHashAlgo)) {
						throw new PkiException(
								"signingcertv2 attribute unacceptable");
					}
				}
			}
		}
		
		//有sigingcert属性限制，必须出现
		if ((verifyInfo.hasSigningCertAttribute != null)
				&& (verifyInfo.hasSigningCertAttribute == true)) {
			if ((hasSigningCertAttribute(signerInfo) != true) && (hasSigningCertAttributeV2(signerInfo) != true)) {
				throw new PkiException("no signingcert attribute and signingcertv2 attribute");
			}
		}
	}
	
	/**
	 * Maps the AlgorithmIdentifier to JCEPki's integer code; an unknown algorithm (-1) never
	 * matches, even when -1 appears in the list.
	 */
	static boolean matchSignatureAlgo(AlgorithmIdentifier signAlgo,
			int[] acceptableAlgos) throws PkiException {
		int signAlgoId = JCEPki.getCryptoSignatureAlgo(signAlgo);
		if (signAlgoId == -1) {
			return false;
		}
		for (int i = 0; i < acceptableAlgos.length; ++i) {
			if (acceptableAlgos[i] == signAlgoId) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Searches only the signed attributes, for the v1 signing-certificate OID; a SignerInfo
	 * without signed attributes gives false.
	 */
	static boolean hasSigningCertAttribute(SignerInfo signerInfo)
			throws PkiException {
		Attributes attrs = signerInfo.getSignedAttrs();
		if (attrs == null) {
			return false;
		}

		for (int i = 0; i < attrs.size(); ++i) {
			if (attrs.get(i).getType()
					.equals("1.2.840.113549.1.9.16.2.12")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same search as hasSigningCertAttribute, for the v2 OID.
	 */
	static boolean hasSigningCertAttributeV2(SignerInfo signerInfo)
			throws PkiException {
		Attributes attrs = signerInfo.getSignedAttrs();
		if (attrs == null) {
			return false;
		}
		for (int i = 0; i < attrs.size(); ++i) {
			if (attrs.get(i).getType()
					.equals("1.2.840.113549.1.9.16.2.47")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear membership test; -1 is rejected up front so it cannot match a -1 entry.
	 */
	static boolean matchSigningCertHashAlgo(int hashAlgo, int[] acceptableAlgos)
			throws PkiException {
		if (hashAlgo == -1) {
			return false;
		}
		for (int i = 0; i < acceptableAlgos.length; ++i) {
			if (acceptableAlgos[i] == hashAlgo) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the first v2 attribute found, whose value set must hold exactly one element. That
	 * element is decoded from Unknown through the registered SigningCertificateV2 type, or used
	 * directly when it is already a Sequence. Only the first certificate entry's hash algorithm is
	 * mapped; any other shape, or no attribute, gives -1.
	 */
	static int getSigningCertV2HashAlgo(SignerInfo signerInfo) throws PkiException {
		Attributes attrs = signerInfo.getSignedAttrs();
		if (attrs == null) {
			return -1;
		}
		for (int i = 0; i < attrs.size(); ++i) {
			Attribute attr = attrs.get(i);
			if (attr.getType().equals("1.2.840.113549.1.9.16.2.47")) {
				SetOf value = attr.getValue();
				if (value.size() != 1) {
					return -1;
				}

				ASN1Object obj = value.get(0);

				Sequence seq = null;
				if (obj instanceof Unknown) {
					seq = (Sequence) ((Unknown) obj).to(ASN1TypeManager
							.getInstance().get("SigningCertificateV2"));
				}
				else if(obj instanceof Sequence) {
					seq = (Sequence)obj;
				}
				else {
					return -1;
				}

				SigningCertificateV2 signingCertV2 = new SigningCertificateV2(
						seq);
				return getCryptoHashAlgo(signingCertV2.getCerts().get(0)
						.getHashAlgorithm());
			}
		}
		return -1;
	}

	/**
	 * Maps a hash OID to the integer code compared against acceptableSigningCertHashAlgo; any OID
	 * not listed gives -1.
	 */
	static int getCryptoHashAlgo(AlgorithmIdentifier hashAlgo)
			throws PkiException {
		String oid = hashAlgo.getOid(); 
		if (oid.equals("1.3.14.3.2.26")) {
			return 8192;
		} else if (oid.equals("2.16.840.1.101.3.4.2.4")) {
			return 12288;
		} else if (oid.equals("2.16.840.1.101.3.4.2.1")) {
			return 16384;
		} else if (oid.equals("2.16.840.1.101.3.4.2.2")) {
			return 20480;
		} else if (oid.equals("2.16.840.1.101.3.4.2.3")) {
			return 24576;
		} else if (oid.equals("2.16.840.1.101.3.4.2.5")) {
			return 32768;
		} else if (oid.equals("2.16.840.1.101.3.4.2.6")) {
			return 36864;
		} else if (oid.equals("2.16.840.1.101.3.4.2.7")) {
			return 40960;
		} else if (oid.equals("2.16.840.1.101.3.4.2.8")) {
			return 45056;
		} else if (oid.equals("2.16.840.1.101.3.4.2.9")) {
			return 49152;
		} else if (oid.equals("2.16.840.1.101.3.4.2.10")) {
			return 53248;
		} else if (oid.equals("1.2.156.10197.1.401")) {
			return 28672;
		} else {
			return -1;
		}
	}
	
	/**
	 * Returns -1 until verify has parsed a block.
	 */
	int getSignerCount() throws PkiException {
		if (signedData == null) {
			return -1;
		}
		return signedData.getSignerInfoCount();
	}

	/**
	 * Wraps the first signer's certificate as a JCEX509Certificate; returns null before verify or
	 * when signer 0 has no certificate.
	 */
	public net.belrerix.pki.global.X509Certificate getSignCert()
			throws PkiException {
		if (signedData == null) {
			return null;
		}

		X509Certificate x509Cert = signedData.getSignCert(0);
		if (x509Cert == null) {
			return null;
		}

		return new JCEX509Certificate(pki, x509Cert.derEncode());
	}
	
	/**
	 * Adds a signature timestamp and returns the re-encoded block, keeping the ContentInfo
	 * wrapping it was parsed with; tsaTime is updated.
	 */
	public byte[] attachSignatureTimeStamp() throws PkiException{
		if (signedData == null) {
			throw new PkiException("must verify first");
		}
		
		tsaTime = JCESignedDataDetachedSign.attachSignatureTimeStamp(pki, signedData);
		return signedData.encode(signedData.isContentInfo());
	}
	
	public Date getSignatureTimeStampTime() throws PkiException{
		return tsaTime;
	}
}
