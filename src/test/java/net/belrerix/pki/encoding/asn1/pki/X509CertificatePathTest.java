/*
 * Builds a root, a name-constrained intermediate and end-entity certificates, then assembles paths
 * with X509CertificatePathBuilder and checks them with X509CertificatePathValidator. Revocation
 * comes from CRLs added by hand, from CRLs fetched over HTTP, or from an OCSP responder. Other
 * tests reuse one validator across several paths and check that results from one run do not leak
 * into the next. Two tests drive PolicyTree directly, and one records the OCSP request a validator
 * sends. Every test that uses root or inter must call makeCAs first, because the constructor
 * creates only keys.
 */
package net.belrerix.pki.encoding.asn1.pki;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

import net.belrerix.pki.RevokeInfoSource;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.stubs.FileServer;
import net.belrerix.pki.stubs.OcspResponder;
import net.belrerix.pki.stubs.StubCerts;

/** Paths built offline and from AIA, validated with policies, name constraints, CRLs and OCSP. */
public class X509CertificatePathTest {
	/**
	 * Every certificate below the root carries this policy, and each validator asks for it as the
	 * user's initial policy set.
	 */
	private static final String POLICY = "1.2.3.4.5";

	/**
	 * JUnit makes a new instance for each test method, so each test gets fresh keys. The
	 * end-entity certificates all share the EC key eeKey.
	 */
	private final KeyPair rootKey, interKey, eeKey;
	private final JCESigner rootSigner, interSigner;
	private X509Certificate root, inter;

	public X509CertificatePathTest() throws Exception {
		rootKey = StubCerts.newKeyPair();
		interKey = StubCerts.newKeyPair();
		eeKey = PkiTestSupport.ec();
		rootSigner = new JCESigner(PkiTestSupport.keyInfo(rootKey));
		interSigner = new JCESigner(PkiTestSupport.keyInfo(interKey));
	}

	/**
	 * Adds a non-critical certificatePolicies extension holding POLICY to the given set and
	 * returns that same set.
	 */
	private static Extensions policies(Extensions exts) throws Exception {
		CertificatePolicies cp = new CertificatePolicies();
		cp.add(new PolicyInformation(POLICY));
		exts.add(new Extension("2.5.29.32", false, new CertificatePoliciesExtension(cp)));
		return exts;
	}

	/** Root and intermediate; the intermediate permits only names under O=Test and has a CRL at rootCrlUrl. */
	private void makeCAs(String rootCrlUrl) throws Exception {
		root = PkiTestSupport.issue(null, rootSigner, PkiTestSupport.SHA256_RSA, "CN=Root,O=Test",
				PkiTestSupport.spki(rootKey), PkiTestSupport.caExtensions());
		Extensions exts = policies(PkiTestSupport.caExtensions());
		ArrayList<GeneralSubtree> permitted = new ArrayList<GeneralSubtree>();
		// The GeneralSubtree is assembled from the ASN.1 type registry and given only its base
		// name, with no minimum or maximum.
		net.belrerix.pki.encoding.asn1.Sequence subtree = new net.belrerix.pki.encoding.asn1.Sequence((SequenceType) ASN1TypeManager.getInstance().get("GeneralSubtree"));
		// Subjects such as CN=User,O=Test fall under this subtree, and CN=User,O=Elsewhere does
		// not, as the tests show.
		subtree.add(GeneralName.NewDirectoryName(StubCerts.name("O=Test")).getASN1Object());
		net.belrerix.pki.encoding.asn1.SequenceOf subtrees = new net.belrerix.pki.encoding.asn1.SequenceOf((SequenceOfType) ASN1TypeManager.getInstance().get("GeneralSubtrees"));
		subtrees.add(subtree);
		// The constraint is critical and has only permitted subtrees; the excluded subtrees are
		// null.
		exts.add(new Extension("2.5.29.30", true, new NameConstraintsExtension(new GeneralSubtrees(subtrees), null)));
		// When rootCrlUrl is null, no distribution point is added.
		PkiTestSupport.addUrls(exts, rootCrlUrl, null, null);
		inter = PkiTestSupport.issue(root, rootSigner, PkiTestSupport.SHA256_RSA, "CN=Inter,O=Test",
				PkiTestSupport.spki(interKey), exts);
	}

	/**
	 * Every end entity is signed by the intermediate over the shared EC key and carries POLICY.
	 * Each URL is added only when it is not null.
	 */
	private X509Certificate endEntity(String dn, String crlUrl, String ocspUrl, String caIssuersUrl) throws Exception {
		Extensions exts = PkiTestSupport.addUrls(policies(new Extensions()), crlUrl, ocspUrl, caIssuersUrl);
		return PkiTestSupport.issue(inter, interSigner, PkiTestSupport.SHA256_RSA, dn, PkiTestSupport.spki(eeKey), exts);
	}

	/**
	 * Because the initial policy set is not empty, verify also checks the policy chain.
	 */
	private X509CertificatePathValidator validator(int level) throws Exception {
		X509CertificatePathValidator v = new X509CertificatePathValidator();
		v.setVerifyLevel(level);
		v.setUserInitialPolicySet(new String[] { POLICY });
		return v;
	}

	@Test
	public void offlinePathWithCRLs() throws Exception {
		makeCAs(null);
		X509Certificate ee = endEntity("CN=User,O=Test", null, null, null);
		X509Certificate other = endEntity("CN=Other,O=Test", null, null, null);
		// The revocation time is cut to whole seconds so that it survives the CRL encoding and
		// compares equal later.
		Date when = new Date((System.currentTimeMillis() - 7200 * 1000) / 1000 * 1000);

		X509CertificatePathBuilder builder = new X509CertificatePathBuilder();
		builder.addRootCert(root);
		builder.addCACert(inter);
		// With one root and one CA there is exactly one path, ordered root first and ending with
		// the end entity.
		ArrayList<X509Certificate[]> paths = builder.build(ee);
		assertEquals(1, paths.size());
		X509Certificate[] path = paths.get(0);
		assertArrayEquals(new X509Certificate[] { root, inter, ee }, path);

		X509CertificatePathValidator v = validator(X509CertificatePathValidator.VERIFY_LEVEL_VERIFY_CERTPATH_REVOKE);
		// Each issuer gets a CRL at this level, so the intermediate and the end entity both have
		// revocation data. The root's CRL is empty, and the intermediate's lists only the other
		// certificate.
		v.addCRL(PkiTestSupport.crl(root, rootSigner, 1, -1));
		v.addCRL(PkiTestSupport.crl(inter, interSigner, 1, -1, PkiTestSupport.entry(other, when, X509CRL.KEY_COMPROMISE)));
		v.verify(path);
		// The policy tree's first child under the root node holds POLICY.
		assertEquals(POLICY, v.getPolicyTree().getChildren().next().getValidPolicy());
		// Index 2 is the end entity. Its source is a CRL, as the catch block below confirms by
		// parsing it as one; the OCSP test gets type 2.
		assertEquals(1, v.getRevokeInfoSource(2)[0].getType());

		try {
			v.verify(new X509Certificate[] { root, inter, other });
			fail();
		} catch (CertStatusRevokedException e) {
			// Index 2 in the path is the revoked end entity.
			assertEquals(2, v.getRevokedCertIndex());
			assertEquals(when, v.getRevokeInfo().getTime());
			RevokeInfoSource src = v.getRevokeInfoSource(2)[0];
			assertEquals(1, src.getType());
			// The recorded source bytes parse back into the intermediate's CRL, which still
			// reports the certificate as revoked.
			assertEquals(X509CRL.REVOKED, new X509CRL(src.getEncoded()).getCertStatus(other));
		}

		// A subject outside the intermediate's name constraints fails.
		X509Certificate outside = endEntity("CN=User,O=Elsewhere", null, null, null);
		try {
			// No revocation is checked at this level, so the only possible failure is the name
			// constraint.
			validator(X509CertificatePathValidator.VERIFY_LEVEL_NO_REVOKE).verify(new X509Certificate[] { root, inter, outside });
			fail();
		} catch (NameConstraintsException e) {
		}
	}

	@Test
	public void onlinePathCRLAndOCSP() throws Exception {
		// Port 0 lets the server choose a free port, and getUrl builds URLs on that port.
		FileServer files = new FileServer(0);
		files.start();
		OcspResponder ocsp = null;
		try {
			// The URLs are fixed into the certificates before any content exists; the files are
			// put in place before the first fetch.
			makeCAs(files.getUrl("root.crl"));
			// The responder answers as the intermediate and signs with its key.
			ocsp = new OcspResponder(0, inter, interKey.getPrivate());
			ocsp.start();
			X509Certificate ee = endEntity("CN=User,O=Test", files.getUrl("inter.crl"), ocsp.getUrl(), files.getUrl("inter.cer"));
			files.put("inter.cer", inter.derEncode());
			files.put("root.crl", PkiTestSupport.crl(root, rootSigner, 1, -1).derEncode());
			files.put("inter.crl", PkiTestSupport.crl(inter, interSigner, 1, -1).derEncode());

			X509CertificatePathBuilder builder = new X509CertificatePathBuilder();
			builder.addRootCert(root);
			// The intermediate is known only from its caIssuers URL. An offline build finds no
			// path; build(true, ee) downloads the intermediate and completes the path.
			assertEquals(0, builder.build(ee).size());
			X509Certificate[] path = builder.build(true, ee).get(0);
			assertArrayEquals(new X509Certificate[] { root, inter, ee }, path);

			X509CertificatePathValidator v = validator(X509CertificatePathValidator.VERIFY_LEVEL_VERIFY_CERTPATH_REVOKE);
			// The validator downloads both CRLs from the certificates' distribution points. Both
			// are empty, so verify passes.
			v.setOption(X509CertificatePathValidator.VERIFY_OPTION_ONLINE_GETCRL);
			v.verify(path);

			Date when = new Date((System.currentTimeMillis() - 3600 * 1000) / 1000 * 1000);
			// Once this is set, the responder answers revoked for the end entity's serial.
			ocsp.revoke(new BigInteger(ee.getSerialNumber()), when, X509CRL.KEY_COMPROMISE);
			v = validator(X509CertificatePathValidator.VERIFY_LEVEL_VERIFY_EECERT_REVOKE);
			v.setOption(X509CertificatePathValidator.VERIFY_OPTION_ONLINE_GETOCSP);
			try {
				v.verify(path);
				fail();
			} catch (CertStatusRevokedException e) {
				assertEquals(when, v.getRevokeInfo().getTime());
				// Type 2 marks the OCSP answer as the source; the CRL tests get 1.
				assertEquals(2, v.getRevokeInfoSource(2)[0].getType());
			}
		} finally {
			// Both servers are stopped even after a failed assertion. ocsp stays null if its
			// constructor threw.
			files.stop();
			if (ocsp != null)
				ocsp.stop();
		}
	}

	@Test
	public void deltaCRLsAndRevocationInfoPerCertificate() throws Exception {
		makeCAs(null);
		X509Certificate a = endEntity("CN=A,O=Test", null, null, null);
		X509Certificate b = endEntity("CN=B,O=Test", null, null, null);
		X509Certificate c = endEntity("CN=C,O=Test", null, null, null);
		// d2 falls one minute after d1, so each certificate's reported date shows which CRL
		// revoked it.
		Date d1 = new Date((System.currentTimeMillis() - 7200 * 1000) / 1000 * 1000);
		Date d2 = new Date(d1.getTime() + 60 * 1000);
		X509CRL rootCrl = PkiTestSupport.crl(root, rootSigner, 1, -1);
		X509CRL base = PkiTestSupport.crl(inter, interSigner, 1, -1, PkiTestSupport.entry(a, d1, X509CRL.KEY_COMPROMISE));
		// The delta names base CRL 1 and revokes only b; a appears only on the base, and c appears
		// on neither.
		X509CRL delta = PkiTestSupport.crl(inter, interSigner, 2, 1, PkiTestSupport.entry(b, d2, X509CRL.KEY_COMPROMISE));

		// Each revoked certificate is reported with its own date, whatever was asked before.
		X509CertificatePathValidator v = validator(X509CertificatePathValidator.VERIFY_LEVEL_VERIFY_EECERT_REVOKE);
		v.addCRL(rootCrl);
		v.addCRL(base);
		v.addCRL(delta);
		try {
			// b is on the delta alone, so the validator has to combine the delta with the base to
			// find it.
			v.verify(new X509Certificate[] { root, inter, b });
			fail();
		} catch (CertStatusRevokedException e) {
			assertEquals(d2, v.getRevokeInfo().getTime());
		}
		try {
			v.verify(new X509Certificate[] { root, inter, a });
			fail();
		} catch (CertStatusRevokedException e) {
			assertEquals(d1, v.getRevokeInfo().getTime());
		}
		v.setMaxPathLength(-1);
		// c appears on no CRL, so verify passes and must leave no revoke info from the earlier
		// failures.
		v.verify(new X509Certificate[] { root, inter, c });
		assertNull(v.getRevokeInfo());

		// A delta CRL whose signature fails is dropped; the base CRL alone still answers.
		JCESigner forger = new JCESigner(PkiTestSupport.keyInfo(StubCerts.newKeyPair()));
		v = validator(X509CertificatePathValidator.VERIFY_LEVEL_VERIFY_EECERT_REVOKE);
		v.setVerifyCacheImplement(NormalVerifyCertCache.getInstance());
		v.addCRL(base);
		// The forged delta names the intermediate's CRL but is signed by an unrelated key. If it
		// were used, c would be revoked at d2 and verify would throw.
		v.addCRL(PkiTestSupport.crl(inter, forger, 2, 1, PkiTestSupport.entry(c, d2, X509CRL.KEY_COMPROMISE)));
		v.verify(new X509Certificate[] { root, inter, c });
	}

	@Test
	public void validatorReusedWithoutMaxPathLength() throws Exception {
		// The same validator verifies one path three times; whatever state a run leaves must not
		// make the next run fail.
		makeCAs(null);
		X509Certificate[] path = { root, inter, endEntity("CN=User,O=Test", null, null, null) };
		X509CertificatePathValidator v = validator(X509CertificatePathValidator.VERIFY_LEVEL_NO_REVOKE);
		v.verify(path);
		v.verify(path);
		v.verify(path);
	}

	@Test
	public void nameConstraintsOfAnEarlierPathDoNotCarryOver() throws Exception {
		makeCAs(null);
		X509CertificatePathValidator v = validator(X509CertificatePathValidator.VERIFY_LEVEL_NO_REVOKE);
		// This run applies the intermediate's O=Test constraint.
		v.verify(new X509Certificate[] { root, inter, endEntity("CN=User,O=Test", null, null, null) });
		// This second CA sits under the root, has no name constraints and reuses the
		// intermediate's key, so interSigner can sign the end entity below it.
		X509Certificate other = PkiTestSupport.issue(root, rootSigner, PkiTestSupport.SHA256_RSA, "CN=Other,O=Elsewhere",
				PkiTestSupport.spki(interKey), policies(PkiTestSupport.caExtensions()));
		X509Certificate ee = PkiTestSupport.issue(other, interSigner, PkiTestSupport.SHA256_RSA, "CN=User,O=Elsewhere",
				PkiTestSupport.spki(eeKey), policies(new Extensions()));
		// The O=Elsewhere path has to pass because the earlier path's constraint belongs only to
		// that run.
		v.verify(new X509Certificate[] { root, other, ee });
	}

	@Test
	public void policyMappedWhereOnlyAnyPolicyHoldsIt() throws Exception {
		PolicyTree tree = new PolicyTree();
		CertificatePolicies cp = new CertificatePolicies();
		cp.add(new PolicyInformation("1.2.3.1"));
		cp.add(new PolicyInformation("2.5.29.32.0"));
		assertTrue(tree.procCertificatePolicies(false, cp, false));
		PolicyMappingsExtension pm = new PolicyMappingsExtension();
		pm.add(new PolicyMapping("1.2.3.1", "1.2.3.11"));
		pm.add(new PolicyMapping("1.2.3.2", "1.2.3.12"));
		tree.procPolicyMappings(pm);
		cp = new CertificatePolicies();
		cp.add(new PolicyInformation("1.2.3.12"));
		// The next certificate asserts the mapped policy 1.2.3.12.
		assertTrue(tree.procCertificatePolicies(false, cp, false));
		tree.intersection(new String[] { "1.2.3.2" });
		assertEquals(1, tree.valid_policy_node_set.size());
	}

	@Test
	public void inhibitedMappingDropsTheIssuerPolicy() throws Exception {
		PolicyTree tree = new PolicyTree();
		CertificatePolicies cp = new CertificatePolicies();
		cp.add(new PolicyInformation("1.2.3.1"));
		cp.add(new PolicyInformation("1.2.3.2"));
		assertTrue(tree.procCertificatePolicies(false, cp, false));
		PolicyMappingsExtension pm = new PolicyMappingsExtension();
		pm.add(new PolicyMapping("1.2.3.1", "1.2.3.11"));
		assertTrue(tree.procLastPolicyMappings(pm));
		assertEquals(1, tree.getPolicySet().size());
	}

	@Test
	public void extensionProcessorGetsTheEndCertificateIndex() throws Exception {
		makeCAs(null);
		Extensions exts = policies(new Extensions());
		// The extension is critical and unknown, so the path only passes if a registered processor
		// claims it.
		exts.add(new Extension("1.2.3.4.6", true, new byte[] { 5, 0 }));
		X509Certificate ee = PkiTestSupport.issue(inter, interSigner, PkiTestSupport.SHA256_RSA, "CN=Ext,O=Test",
				PkiTestSupport.spki(eeKey), exts);
		// A one-element array lets the anonymous class write its result back to the test.
		final int[] seen = { -1 };
		X509CertificatePathValidator v = validator(X509CertificatePathValidator.VERIFY_LEVEL_NO_REVOKE);
		v.addExtensionProcessor(new IProcessExtension() {
			public boolean canProcess(String oid) {
				return oid.equals("1.2.3.4.6");
			}

			public void process(Extension ext, X509Certificate[] certPath, int index) {
				seen[0] = index;
				// The processor is called for the last certificate in the path.
				assertSame(certPath[index], certPath[certPath.length - 1]);
			}
		});
		v.verify(new X509Certificate[] { root, inter, ee });
		// The processor must receive index 2, the end entity in a three-certificate path.
		assertEquals(2, seen[0]);
	}

	@Test
	public void ocspRequestHashFollowsTheSignatureHash() throws Exception {
		// The signer and the verifier both map this OID to the JCA name SHA3-512withRSA, so the
		// certificate can be signed and checked.
		final String sha3_512WithRSA = "2.16.840.1.101.3.4.3.16";
		makeCAs(null);
		OcspResponder ocsp = new OcspResponder(0, inter, interKey.getPrivate());
		ocsp.start();
		try {
			JCESigner sha3Signer = new JCESigner(PkiTestSupport.keyInfo(interKey));
			sha3Signer.addSignatureAlgorithmAlias(sha3_512WithRSA, "SHA3-512withRSA");
			X509Certificate ee = PkiTestSupport.issue(inter, sha3Signer, sha3_512WithRSA, "CN=SHA3,O=Test",
					PkiTestSupport.spki(eeKey), PkiTestSupport.addUrls(policies(new Extensions()), null, ocsp.getUrl(), null));
			JCEVerifier verifier = new JCEVerifier();
			verifier.addSignatureAlgorithmAlias(sha3_512WithRSA, "SHA3-512withRSA");
			// Collects the body of each POST so the OCSP request can be decoded afterwards.
			final java.util.List<byte[]> requests = new ArrayList<byte[]>();
			X509CertificatePathValidator v = validator(X509CertificatePathValidator.VERIFY_LEVEL_VERIFY_EECERT_REVOKE);
			v.setVerifier(verifier);
			v.setOption(X509CertificatePathValidator.VERIFY_OPTION_ONLINE_GETOCSP);
			// This wrapper sends every call on to SimpleHttp and only records the POST bodies.
			v.setHttpImplement(new IHttp() {
				private final SimpleHttp http = new SimpleHttp();

				public byte[] postData(String url, String contentType, byte[] data, int offset, int length)
						throws net.belrerix.pki.PkiException, java.io.IOException {
					// Only the range from offset to offset plus length is the request, so just
					// that slice is copied.
					requests.add(java.util.Arrays.copyOfRange(data, offset, offset + length));
					return http.postData(url, contentType, data, offset, length);
				}

				public byte[] getData(String url) throws net.belrerix.pki.PkiException, java.io.IOException {
					return http.getData(url);
				}

				public String getRespContentType() throws net.belrerix.pki.PkiException {
					return http.getRespContentType();
				}
			});
			v.verify(new X509Certificate[] { root, inter, ee });
			// There is exactly one OCSP request, for the end entity.
			assertEquals(1, requests.size());
			// The CertID hash in the request must be this OID, which follows the certificate's
			// SHA3-512 signature rather than a fixed default.
			assertEquals("2.16.840.1.101.3.4.2.10", net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPRequest.decode(requests.get(0))
					.getRequestList().get(0).getReqCert().getHashAlgorithm().getOid());
		} finally {
			ocsp.stop();
		}
	}
}
