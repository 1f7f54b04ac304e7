/*
 * Checks rules that later PKI work relies on, mostly by building a value, passing it through DER
 * and reading it back: PSS and OAEP parameters taken from decoded algorithm identifiers, depth
 * limits of directory-name constraints, additions made to decoded Attributes, Extensions and RDN
 * sets, and a truncated SHA-512 lookup in JCEHasher. Keys and certificates come from StubCerts and
 * PkiTestSupport, and no test depends on another.
 */
package net.belrerix.pki.encoding.asn1.pki;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;

import org.junit.Test;

import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.stubs.StubCerts;

/** Rules the PKI jobs rest on: parameters decoded from DER, name constraints, revocation. */
public class PkiRulesTest {
	private static final String PSS = "1.2.840.113549.1.1.10";
	private static final String OAEP = "1.2.840.113549.1.1.7";
	private static final String SHA256 = "2.16.840.1.101.3.4.2.1";

	@Test
	public void pssAndOaepParametersDecodedFromDer() throws Exception {
		KeyPair key = StubCerts.newKeyPair();
		// The PSS identifier carries SHA-256 in both hash positions and 32 as its last argument,
		// and it becomes the signature algorithm of a certificate issued by StubCerts with the
		// key's private half.
		AlgorithmIdentifier pss = new AlgorithmIdentifier(PSS, new RSASSAPSSParams(SHA256, SHA256, 32).getASN1Object());
		X509Certificate cert = StubCerts.issue(null, new JCESigner(PkiTestSupport.keyInfo(key)), pss, "CN=PSS",
				PkiTestSupport.spki(key), null);
		// Read back from DER, the parameters of the ANY field arrive undecoded.
		X509Certificate parsed = new X509Certificate(cert.derEncode());
		// The signature is checked against the certificate's own subject key, which is the key
		// that signed it.
		assertTrue(parsed.verifySignature(new JCEVerifier(), parsed.getSubjectPublicKeyInfo().getPublicKey()));

		// Encoding and decoding the OAEP identifier again leaves its parameters undecoded, as in
		// the PSS case, so the encrypter and the decrypter both have to parse them.
		AlgorithmIdentifier oaep = AlgorithmIdentifier.decode(new AlgorithmIdentifier(OAEP,
				new RSAESOAEPParams(SHA256, SHA256, new byte[] { 1 }).getASN1Object()).getASN1Object().encode());
		byte[] secret = "secret".getBytes("UTF-8");
		byte[] cipher = new JCEPublicKeyEncrypter().encrypt(parsed.getSubjectPublicKeyInfo().getPublicKey(), oaep,
				secret, 0, secret.length);
		assertArrayEquals(secret, new JCEPrivateKeyDecrypter(PkiTestSupport.keyInfo(key)).decrypt(oaep, cipher, 0,
				cipher.length));
	}

	/**
	 * Builds a GeneralSubtree whose base is the directory name dn, with minimum and maximum
	 * wrapped in the tagged types that ASN1TypeManager holds for those fields, added in base,
	 * minimum, maximum order.
	 */
	private static GeneralSubtree directorySubtree(String dn, int min, int max) throws Exception {
		ASN1TypeManager m = ASN1TypeManager.getInstance();
		Sequence seq = new Sequence((SequenceType) m.get("GeneralSubtree"));
		seq.add(GeneralName.NewDirectoryName(StubCerts.name(dn)).getASN1Object());
		seq.add(new TaggedValue((TaggedType) m.get("GeneralSubtree.minimum"), new net.belrerix.pki.encoding.asn1.Integer(min)));
		seq.add(new TaggedValue((TaggedType) m.get("GeneralSubtree.maximum"), new net.belrerix.pki.encoding.asn1.Integer(max)));
		return new GeneralSubtree(seq);
	}

	@Test
	public void directoryNameConstraintDepth() throws Exception {
		// The checker's own example: a constraint of 2 RDNs with minimum 1 needs at least 3 RDNs,
		// and maximum m allows no more than 2 + m.
		GeneralSubtree[] subtrees = { directorySubtree("O=Test,C=CN", 1, 2) };
		DirectoryNameConstraintsChecker checker = DirectoryNameConstraintsChecker.getInstance();
		// Traced with base O=Test,C=CN, minimum 1 and maximum 2: the base itself has 2 RDNs, one
		// short of 3; names with 3 and 4 RDNs pass; 5 RDNs exceed 2 + 2 = 4; a name outside the
		// base fails at any depth.
		assertFalse(checker.check(true, subtrees, null, StubCerts.name("O=Test,C=CN")));
		assertTrue(checker.check(true, subtrees, null, StubCerts.name("CN=User,O=Test,C=CN")));
		assertTrue(checker.check(true, subtrees, null, StubCerts.name("CN=User,OU=Unit,O=Test,C=CN")));
		assertFalse(checker.check(true, subtrees, null, StubCerts.name("CN=User,OU=A,OU=B,O=Test,C=CN")));
		assertFalse(checker.check(true, subtrees, null, StubCerts.name("CN=User,O=Other,C=CN")));
	}

	@Test
	public void attributesWithTwoEntriesDecode() throws Exception {
		Attributes attrs = new Attributes();
		attrs.add(new Attribute(Attribute.CONTENT_TYPE, new ObjectIdentifier("1.2.840.113549.1.7.1")));
		attrs.add(new Attribute(Attribute.MESSAGE_DIGEST, new OctetString(new byte[] { 1 })));
		assertEquals(2, Attributes.decode(attrs.getASN1Object().encode()).size());
	}

	@Test
	public void extensionAddedToDecodedExtensionsIsEncoded() throws Exception {
		Extensions exts = new Extensions();
		exts.add(new Extension(Extension.KEYUSAGE_OID, true, new byte[] { 3, 2, 1, 6 }));
		exts = Extensions.decode(exts.getASN1Object().encode());
		// The extension is added to an object produced by decode, so a count of 2 after decoding
		// again shows the addition reached the encoding and not just the object.
		exts.add(new Extension(Extension.BASIC_CONSTRAINTS_OID, true, new byte[] { 0x30, 0 }));
		assertEquals(2, Extensions.decode(exts.getASN1Object().encode()).size());
	}

	@Test
	public void attributeAddedToDecodedRdnIsEncoded() throws Exception {
		RelativeDistinguishedName rdn = RelativeDistinguishedName.decode(new RelativeDistinguishedName(
				new AttributeTypeAndValue("2.5.4.3", new UTF8String("a"))).getASN1Object().encode());
		// The same rule for a RelativeDistinguishedName: a value added after decode shows up in
		// the next encoding.
		rdn.add(new AttributeTypeAndValue("2.5.4.11", new UTF8String("b")));
		assertEquals(2, RelativeDistinguishedName.decode(rdn.getASN1Object().encode()).size());
	}

	@Test
	public void jceHasherFindsTheTruncatedSha512Digests() throws Exception {
		byte[] abc = "abc".getBytes("UTF-8");
		// BigInteger with signum 1 reads the digest as unsigned, and toString(16) prints lowercase
		// with no leading zeros; the expected 56 hex digits are 28 bytes, and since they start
		// with 4 no zero was dropped.
		assertEquals("4634270f707b6a54daae7530460842e20e37ed265ceee9a43e8924aa", new BigInteger(1,
				new JCEHasher().hash(new AlgorithmIdentifier("2.16.840.1.101.3.4.2.5", null), abc, 0, 3)).toString(16));
	}
}
