/*
 * Adapts one parsed CRL entry to java.security.cert.X509CRLEntry. The constructor reads the serial
 * number, revocation date, encoding and extension data once, reusing X509Certificate's helpers for
 * the extension OID sets and value map, and the getters return those stored values. X509CRL builds
 * one of these per revoked entry and relies on its serial number and its
 * hasUnsupportedCriticalExtension result.
 */
package net.belrerix.pki.jce.software;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.CRLEntry;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;

public class X509CRLEntry extends java.security.cert.X509CRLEntry {
	private BigInteger sn;
	private Date revocationDate;
	private byte[] encode;
	private Set<String> criticalExtensionOIDs;
	private Set<String> nonCriticalExtensionOIDs;
	private Map<String, byte[]> extValueMap;
	private boolean hasUnsupportedCriticalExt;

	private boolean hasExt;

	X509CRLEntry(CRLEntry entry) throws PkiException {
		// The serial bytes are read as a signed big-endian number, so bytes 01 00 give 256.
		sn = new BigInteger(entry.getSerialNumber());
		revocationDate = entry.getRevocationDate();
		encode = entry.getASN1Object().encode();

		Extensions exts = entry.getExtensions();
		// Records only whether an extension list object was returned, not how many extensions it
		// holds.
		if (exts == null) {
			hasExt = false;
		} else {
			hasExt = true;
		}

		criticalExtensionOIDs = X509Certificate.getExtensionOIDs(exts, true);
		nonCriticalExtensionOIDs = X509Certificate.getExtensionOIDs(exts,
				false);
		extValueMap = X509Certificate.getExtensionValue(exts);
		hasUnsupportedCriticalExt = hasUnsupportedCriticalExtension(exts);

	}

	/**
	 * Any critical extension outside the two accepted OIDs makes this true at once. Non-critical
	 * extensions, and a missing list, give false.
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
			// InvalidityDate, ReasonCode
			if (oid.equals("2.5.29.24")
					|| oid.equals("2.5.29.21")) {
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
		return encode;
	}

	@Override
	public BigInteger getSerialNumber() {
		return sn;
	}

	@Override
	public Date getRevocationDate() {
		return revocationDate;
	}

	@Override
	public boolean hasExtensions() {
		return hasExt;
	}

	@Override
	public String toString() {
		// The text form joins the decimal serial and the revocation date's toString with a colon,
		// e.g. "256:" followed by the date.
		return sn.toString() + ":" + revocationDate.toString();
	}

	@Override
	public int hashCode() {
		// Hashing on the serial stays consistent with equals, since equal encodings contain equal
		// serials.
		return sn.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof java.security.cert.X509CRLEntry)) {
			return false;
		}
		try {
			return Arrays.equals(getEncoded(),
					((java.security.cert.X509CRLEntry) o).getEncoded());
		} catch (Exception e) {
			return false;
		}
	}
}
