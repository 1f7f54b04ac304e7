package net.belrerix.pki.stubs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.BasicConstraintsExtension;
import net.belrerix.pki.encoding.asn1.pki.ExtKeyUsageExtension;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X500Name;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedDataBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.Signer;

/**
 * Test helper for the server stand-ins in this folder (not part of the library): makes RSA keys
 * and issues certificates with the library's own X509CertificateBuilder, signed SHA256withRSA, and
 * signs the stand-ins' replies in a CMS SignedData.
 */
public final class StubCerts {

	public static final String SHA256_OID = "2.16.840.1.101.3.4.2.1";
	public static final String SHA256_WITH_RSA_OID = "1.2.840.113549.1.1.11";

	private static long nextSerial = System.currentTimeMillis();

	private StubCerts() {
	}

	public static KeyPair newKeyPair() {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			return kpg.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static AlgorithmIdentifier signAlgorithm() throws PkiException {
		return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(SHA256_WITH_RSA_OID);
	}

	public static AlgorithmIdentifier hashAlgorithm() throws PkiException {
		return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(SHA256_OID);
	}

	/** A name from its RFC 2253 string, e.g. "CN=Test CA,O=Test". */
	public static X500Name name(String dn) throws PkiException {
		return X500Name.decode(new X500Principal(dn).getEncoded());
	}

	/** A self-signed CA certificate (basicConstraints cA, keyCertSign and cRLSign). */
	public static X509Certificate newCa(String dn, KeyPair keys) throws PkiException {
		Extensions exts = new Extensions();
		exts.add(new Extension("2.5.29.19", true, new BasicConstraintsExtension(true, -1)));
		exts.add(new Extension("2.5.29.15", true, keyUsage(0, 5, 6)));
		return issue(null, keys.getPrivate(), dn, keys, exts);
	}

	/**
	 * An end-entity certificate for keys, issued by issuer (null: self-signed with keys), with
	 * digitalSignature and the given extended key usages (critical).
	 */
	public static X509Certificate newEndEntity(X509Certificate issuer, PrivateKey issuerKey, String dn,
			KeyPair keys, String... extKeyUsages) throws PkiException {
		Extensions exts = new Extensions();
		exts.add(new Extension("2.5.29.15", true, keyUsage(0, 1)));
		if (extKeyUsages.length > 0) {
			ExtKeyUsageExtension eku = new ExtKeyUsageExtension();
			for (String oid : extKeyUsages) {
				eku.add(oid);
			}
			exts.add(new Extension("2.5.29.37", true, eku));
		}
		return issue(issuer, issuer == null ? keys.getPrivate() : issuerKey, dn, keys, exts);
	}

	/** Issues a certificate valid from an hour ago for a year, with the given extensions. */
	public static X509Certificate issue(X509Certificate issuer, PrivateKey issuerKey, String dn, KeyPair keys,
			Extensions exts) throws PkiException {
		return issue(issuer, new JCESigner(issuerKey), signAlgorithm(), dn,
				SubjectPublicKeyInfo.decode(keys.getPublic().getEncoded()), exts);
	}

	/**
	 * Issues a certificate for publicKey valid from an hour ago for a year, signed by signer with
	 * signAlgo (issuer null: self-signed).
	 */
	public static X509Certificate issue(X509Certificate issuer, Signable signer, AlgorithmIdentifier signAlgo,
			String dn, SubjectPublicKeyInfo publicKey, Extensions exts) throws PkiException {
		X509CertificateBuilder builder = issuer == null ? new X509CertificateBuilder()
				: new X509CertificateBuilder(issuer);
		builder.setSerialNumber(BigInteger.valueOf(serial()).toByteArray());
		long now = System.currentTimeMillis();
		builder.setNotBefore(new Date(now - 3600000L));
		builder.setNotAfter(new Date(now + 365L * 86400000L));
		builder.setSubject(name(dn));
		builder.setSubjectPublicKeyInfo(publicKey);
		if (exts != null) {
			builder.setExtensions(exts);
		}
		return builder.sign(signer, signAlgo);
	}

	/**
	 * content in a SignedData signed SHA256withRSA by key under cert, with a SigningCertificateV2
	 * attribute; cert itself included when includeCert.
	 */
	public static SignedData signedData(X509Certificate cert, PrivateKey key, String contentType, byte[] content,
			boolean includeCert) throws PkiException {
		JCEHasher hasher = new JCEHasher();
		Signer signer = new Signer(cert, new JCESigner(key));
		signer.setSignatureAlgorithm(signAlgorithm());
		signer.setSigningCertificateV2Attribute(hashAlgorithm(), cert, hasher, false);
		SignedDataBuilder builder = new SignedDataBuilder();
		builder.setContentType(contentType);
		builder.setContent(content);
		builder.setIncludeSignCert(includeCert);
		builder.addSigner(signer);
		builder.setHasher(hasher);
		return builder.sign();
	}

	private static synchronized long serial() {
		return nextSerial++;
	}

	private static NamedBitStringExtension keyUsage(int... bits) throws PkiException {
		boolean[] set = new boolean[9];
		for (int bit : bits) {
			set[bit] = true;
		}
		int len = 0;
		for (int i = 0; i < set.length; i++) {
			if (set[i]) {
				len = i + 1;
			}
		}
		boolean[] used = new boolean[len];
		System.arraycopy(set, 0, used, 0, len);
		return new NamedBitStringExtension(used);
	}
}
