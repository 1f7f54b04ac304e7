package net.belrerix.pki.encoding.asn1.pki;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;

import net.belrerix.pki.jce.software.SoftwareProvider;
import net.belrerix.pki.stubs.StubCerts;

/** Makes EC keys, certificates, CRLs and extensions for the PKI tests; RSA keys, names and the issuing come from StubCerts. */
final class PkiTestSupport {
	/**
	 * Signature algorithm OIDs for StubCerts.issue. SHA256_RSA suits the RSA keys from StubCerts;
	 * SHA256_ECDSA suits keys from ec().
	 */
	static final String SHA256_RSA = "1.2.840.113549.1.1.11";
	static final String SHA256_ECDSA = "1.2.840.10045.4.3.2";
	static final String SM3_SM2 = "1.2.156.10197.1.501";
	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000. The L keeps products such as 7 * DAY
	 * in long arithmetic.
	 */
	static final long DAY = 24L * 3600 * 1000;

	static {
		// SHA256withRSAandMGF1 (RSASSA-PSS) comes from the software provider.
		if (Security.getProvider(SoftwareProvider.NAME) == null)
			Security.addProvider(new SoftwareProvider());
	}

	/**
	 * A fresh 256-bit EC pair on each call. Only the size is given, so the provider picks the
	 * curve.
	 */
	static KeyPair ec() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		return g.generateKeyPair();
	}

	static PrivateKeyInfo keyInfo(KeyPair kp) throws Exception {
		// A JCE private key's encoding is PKCS#8, which PrivateKeyInfo decodes.
		return PrivateKeyInfo.decode(kp.getPrivate().getEncoded());
	}

	static SubjectPublicKeyInfo spki(KeyPair kp) throws Exception {
		// A JCE public key's encoding is the DER SubjectPublicKeyInfo.
		return new SubjectPublicKeyInfo(kp.getPublic().getEncoded());
	}

	/** Issues a certificate; issuer null means self-signed. */
	static X509Certificate issue(X509Certificate issuer, Signable signer, String signAlgoOid, String dn,
			SubjectPublicKeyInfo pub, Extensions exts) throws Exception {
		return StubCerts.issue(issuer, signer, AlgorithmIdentifier.CreateAlgorithmIdentifier(signAlgoOid), dn, pub, exts);
	}

	/** CA extensions: basicConstraints cA, keyUsage digitalSignature (OCSP replies), keyCertSign and cRLSign. */
	static Extensions caExtensions() throws Exception {
		Extensions exts = new Extensions();
		exts.add(new Extension("2.5.29.19", true, new byte[] { 0x30, 0x03, 0x01, 0x01, (byte) 0xff }));
		exts.add(new Extension("2.5.29.15", true, new byte[] { 0x03, 0x02, 0x01, (byte) 0x86 }));
		return exts;
	}

	/** Adds crlDistributionPoints (when crlUrl is not null) and AIA with OCSP and caIssuers URLs (when not null). */
	static Extensions addUrls(Extensions exts, String crlUrl, String ocspUrl, String caIssuersUrl) throws Exception {
		// Each URL is optional; with all three null, exts comes back unchanged.
		if (crlUrl != null) {
			GeneralNames gns = new GeneralNames();
			gns.add(GeneralName.NewURI(crlUrl));
			CRLDistributionPointsExtension crldp = new CRLDistributionPointsExtension();
			crldp.add(new DistributionPoint(DistributionPointName.NewFullName(gns), null, null));
			exts.add(new Extension("2.5.29.31", false, crldp));
		}
		// One AIA extension carries both access methods, OCSP first, so AIA is added at most once.
		if (ocspUrl != null || caIssuersUrl != null) {
			InfoAccessExtension aia = new InfoAccessExtension();
			if (ocspUrl != null)
				aia.add(new AccessDescription("1.3.6.1.5.5.7.48.1", GeneralName.NewURI(ocspUrl)));
			if (caIssuersUrl != null)
				aia.add(new AccessDescription("1.3.6.1.5.5.7.48.2", GeneralName.NewURI(caIssuersUrl)));
			exts.add(new Extension("1.3.6.1.5.5.7.1.1", false, aia));
		}
		return exts;
	}

	/** A CRL entry for cert, with a reasonCode extension when reason is not negative. */
	static CRLEntry entry(X509Certificate cert, java.util.Date date, int reason) throws Exception {
		Extensions exts = null;
		// A negative reason leaves the entry with no extensions at all, rather than an empty
		// Extensions.
		if (reason >= 0) {
			exts = new Extensions();
			exts.add(new Extension("2.5.29.21", false, new EnumeratedExtension(reason)));
		}
		return new CRLEntry(cert.getSerialNumber(), date, exts);
	}

	/** Signs a v2 CRL with CRL number crlNumber; a delta CRL when baseNumber is not negative. */
	static X509CRL crl(X509Certificate ca, Signable signer, long crlNumber, long baseNumber, CRLEntry... entries)
			throws Exception {
		X509CRLBuilder b = new X509CRLBuilder(ca);
		long now = System.currentTimeMillis();
		// thisUpdate a day back and nextUpdate a week ahead keep the CRL current during any run,
		// even with small clock differences.
		b.setThisUpdate(new Date(now - DAY));
		b.setNextUpdate(new Date(now + 7 * DAY));
		// With no entries, the revoked list stays unset instead of being encoded empty.
		if (entries.length > 0) {
			CRLEntries list = new CRLEntries();
			for (CRLEntry e : entries)
				list.add(e);
			b.setCRLEntries(list);
		}
		Extensions exts = new Extensions();
		// Every CA here gets the same fixed key identifier.
		exts.add(new Extension("2.5.29.35", false, new AuthorityKeyIdentifierExtension(new byte[] { 1, 2, 3, 4 }, null, null)));
		exts.add(new Extension("2.5.29.20", false, new IntegerExtension(crlNumber)));
		if (baseNumber >= 0)
			exts.add(new Extension("2.5.29.27", true, new IntegerExtension(baseNumber)));
		b.setExtensions(exts);
		// Always SHA256_RSA, so signer must hold an RSA key.
		return b.sign(signer, AlgorithmIdentifier.CreateAlgorithmIdentifier(SHA256_RSA));
	}
}
