/*
 * Wraps a CRL parsed by the package's ASN.1 layer as a java.security.cert.X509CRL. The constructor
 * copies the issuer, dates, to-be-signed bytes, signature algorithm, extension OID sets, extension
 * values and revoked entries into fields once, and most getters return those fields. Signature
 * checking goes to X509Certificate.verify with an algorithm name derived from the signature OID. A
 * static helper turns any JCE CRL back into the ASN.1 form by re-parsing its encoding.
 */
package net.belrerix.pki.jce.software;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.CRLEntries;
import net.belrerix.pki.encoding.asn1.pki.CRLEntry;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;

final class X509CRL extends java.security.cert.X509CRL {
	private net.belrerix.pki.encoding.asn1.pki.X509CRL crl;
	private int version;
	private X500Principal issuer;
	private Date thisUpdate;
	private Date nextUpdate;
	private byte[] signature;
	private byte[] tbs;
	private String signAlgoOid;
	private byte[] signAlgoParam;
	private Set<String> criticalExtensionOIDs;
	private Set<String> nonCriticalExtensionOIDs;
	private Map<String, byte[]> extValueMap;
	private boolean hasUnsupportedCriticalExt;
	/**
	 * Revoked entries wrapped as X509CRLEntry, or null when the CRL carries no entry list.
	 * getRevokedCertificates passes that null on unchanged, and the lookup methods treat it as
	 * "not revoked".
	 */
	private HashSet<java.security.cert.X509CRLEntry> crlEntrySet;

	static net.belrerix.pki.encoding.asn1.pki.X509CRL getX509CRLFromJCECRL(
			java.security.cert.X509CRL x509crl) throws PkiException {
		// Instances of this class already hold the parsed form, so they skip the encode-and-parse
		// round trip that CRLs from other providers need.
		if (x509crl instanceof X509CRL) {
			return ((X509CRL) x509crl).getCRL();
		}
		byte[] crlEncode;
		try {
			crlEncode = x509crl.getEncoded();
		} catch (CRLException e) {
			throw new PkiException("crl encode fail", e);
		}
		if (crlEncode == null) {
			throw new PkiException("no crl encode");
		}
		return new net.belrerix.pki.encoding.asn1.pki.X509CRL(crlEncode);
	}

	X509CRL(net.belrerix.pki.encoding.asn1.pki.X509CRL crl) throws PkiException {
		init(crl);
	}

	private void init(net.belrerix.pki.encoding.asn1.pki.X509CRL crl)
			throws PkiException {
		this.crl = crl;
		// The parsed value is offset by one to give the JCE version number, so a raw value of 1 is
		// reported as version 2.
		version = crl.getVersion() + 1;
		issuer = new X500Principal(crl.getIssuer().getASN1Object().encode());
		thisUpdate = crl.getThisUpdate();
		nextUpdate = crl.getNextUpdate();
		tbs = crl.getTbs();
		try {
			// A signature that cannot be read is stored as null so that construction still
			// succeeds; getSignature tries the read again later.
			signature = crl.getSignature();
		} catch (PkiException e) {
			signature = null;
		}
		AlgorithmIdentifier signAlgo = crl.getSignatureAlgorithmIdentifier();
		signAlgoOid = signAlgo.getOid();
		if (!signAlgo.hasParam()) {
			signAlgoParam = null;
		} else {
			signAlgoParam = signAlgo.getParam().encode();
		}

		Extensions exts = crl.getExtensions();
		criticalExtensionOIDs = X509Certificate.getExtensionOIDs(exts, true);
		nonCriticalExtensionOIDs = X509Certificate.getExtensionOIDs(exts,
				false);
		extValueMap = X509Certificate.getExtensionValue(exts);
		hasUnsupportedCriticalExt = hasUnsupportedCriticalExtension(exts);

		CRLEntries crlEntries = crl.getCRLEntries();
		crlEntrySet = getCRLEntryList(crlEntries);
	}

	private HashSet<java.security.cert.X509CRLEntry> getCRLEntryList(
			CRLEntries crlEntries) throws PkiException {
		if (crlEntries == null) {
			return null;
		}
		HashSet<java.security.cert.X509CRLEntry> ret = new HashSet<java.security.cert.X509CRLEntry>();
		int count = crlEntries.size();
		for (int i = 0; i < count; ++i) {
			CRLEntry crlEntry = crlEntries.get(i);
			// Entries go into a HashSet, so two entries with identical encodings collapse into
			// one: X509CRLEntry.equals compares encodings and its hashCode uses the serial number.
			X509CRLEntry entry = new X509CRLEntry(crlEntry);
			ret.add(entry);
		}
		return ret;
	}

	/**
	 * Returns true at the first critical extension whose OID is outside the four accepted ones.
	 * Non-critical extensions of any OID are ignored, and a CRL with no extensions gives false.
	 */
	private boolean hasUnsupportedCriticalExtension(Extensions exts)
			throws PkiException {
		if (exts == null) {
			return false;
		}
		int count = exts.size();
		for (int i = 0; i < count; ++i) {
			Extension ext = exts.get(i);
			String oid = ext.getOid();
			boolean critical = ext.isCritical();
			if (critical == false) {
				continue;
			}
			// AuthorityKeyIdentifier, CRLNumber, DeltaCRLIndicator, IssuingDistributionPoint
			if (oid.equals("2.5.29.35")
					|| oid.equals("2.5.29.20")
					|| oid.equals("2.5.29.27")
					|| oid.equals("2.5.29.28")) {
				continue;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return hasUnsupportedCriticalExt;
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return criticalExtensionOIDs;
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return nonCriticalExtensionOIDs;
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return extValueMap.get(oid);
	}

	@Override
	public byte[] getEncoded() throws CRLException {
		return crl.derEncode();
	}

	@Override
	public void verify(PublicKey key) throws CRLException,
			NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		verify(key, (String) null);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CRLException,
			NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		// The OID is turned into an algorithm name before the stored to-be-signed bytes are
		// checked against the stored signature with the given key.
		X509Certificate.verify(X509Certificate
				.getDefaultSignatureAlgorithmName(signAlgoOid), tbs, signature,
				key, sigProvider);
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public Principal getIssuerDN() {
		return issuer;
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return issuer;
	}

	@Override
	public Date getThisUpdate() {
		return thisUpdate;
	}

	@Override
	public Date getNextUpdate() {
		return nextUpdate;
	}

	@Override
	public java.security.cert.X509CRLEntry getRevokedCertificate(
			BigInteger serialNumber) {
		// Lookup is a linear scan comparing serial numbers with BigInteger.equals, so its cost
		// grows with the number of entries.
		if (crlEntrySet == null) {
			return null;
		}
		for (java.security.cert.X509CRLEntry entry : crlEntrySet) {
			if (entry.getSerialNumber().equals(serialNumber)) {
				return entry;
			}
		}
		return null;
	}

	@Override
	public Set<? extends java.security.cert.X509CRLEntry> getRevokedCertificates() {
		return crlEntrySet;
	}

	@Override
	public byte[] getTBSCertList() throws CRLException {
		return tbs;
	}

	@Override
	public byte[] getSignature() {
		// The read is repeated only when it failed at construction. A second failure is rethrown
		// unchecked because this JCE method declares no checked exception.
		if (signature == null) {
			try {
				signature = crl.getSignature();
			} catch (PkiException e) {
				throw new RuntimeException(e);
			}
		}
		return signature;
	}

	@Override
	public String getSigAlgName() {
		return X509Certificate.getDefaultSignatureAlgorithmName(signAlgoOid);
	}

	@Override
	public String getSigAlgOID() {
		return signAlgoOid;
	}

	@Override
	public byte[] getSigAlgParams() {
		return signAlgoParam;
	}

	@Override
	public String toString() {
		return crl.pemEncode();
	}

	/**
	 * Answers false whenever the certificate is not X.509, the CRL or any of its entries has an
	 * unsupported critical extension, or there are no entries. Only after all those checks does it
	 * match the certificate's serial number against the entries.
	 */
	@Override
	public boolean isRevoked(Certificate cert) {
		if (!(cert instanceof java.security.cert.X509Certificate)) {
			return false;
		}
		if (hasUnsupportedCriticalExt) {
			return false;
		}
		if (crlEntrySet == null) {
			return false;
		}
		for (java.security.cert.X509CRLEntry entry : crlEntrySet) {
			if (entry.hasUnsupportedCriticalExtension()) {
				return false;
			}
		}
		BigInteger serialNumber = ((java.security.cert.X509Certificate) cert)
				.getSerialNumber();
		for (java.security.cert.X509CRLEntry entry : crlEntrySet) {
			if (entry.getSerialNumber().equals(serialNumber)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return thisUpdate.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Equality compares DER encodings byte for byte, so it also holds against CRL objects from
		// other providers that have the same encoding. An encoding failure gives false.
		if (!(o instanceof java.security.cert.X509CRL)) {
			return false;
		}
		try {
			return Arrays.equals(getEncoded(),
					((java.security.cert.X509CRL) o).getEncoded());
		} catch (CRLException e) {
			return false;
		}
	}

	net.belrerix.pki.encoding.asn1.pki.X509CRL getCRL() {
		return crl;
	}
}
