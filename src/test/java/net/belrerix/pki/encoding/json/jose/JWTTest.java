/*
 * Nests a signed JWT inside an encrypted JWT and decodes it back. The inner JWT holds an ES256
 * signature over issuer, audience and expiry claims; the outer one uses RSA-OAEP-256 key
 * encryption with A256GCM content encryption. Decoding needs the cipher, key unwrap and the
 * recipient's private key. After decrypt, the inner JWT is taken out, given a verifier, checked
 * against the signing certificate, and its claims are compared with the originals.
 */
package net.belrerix.pki.encoding.json.jose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.util.Date;

import org.junit.Test;

import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWECipher;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEKeyUnwrap;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEKeyWrap;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEPublicKeyEncrypter;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWSSigner;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWSVerifier;

public class JWTTest {
	@Test
	public void signedJwtNestedInEncryptedJwtDecodesWithItsClaims() throws Exception {
		KeyPair signKeys = JoseKeys.ec("1.2.840.10045.3.1.7");
		X509Certificate signCert = JoseKeys.cert("signer", signKeys, 0);
		KeyPair encKeys = JoseKeys.rsa();
		X509Certificate encCert = JoseKeys.cert("recipient", encKeys, 2);
		// Expiry is cut to whole seconds first, because JWT times are carried in seconds and a
		// millisecond part would make the final equality fail.
		Date exp = new Date((System.currentTimeMillis() / 1000 + 3600) * 1000);

		JWTClaimsSet claims = new JWTClaimsSet();
		claims.setIssuerClaim("joe");
		claims.setAudienceClaim(new String[] { "a", "b" });
		claims.setExpirationTimeClaim(exp);
		// Type 1 builds the signed JWT, and type 2 builds the encrypted one wrapping it.
		JWT signed = JWTBuilder.getInstance(1).setClaimsSet(claims)
				.setSignCert(JWS.CERTID_TYPE_X5T_S256, "ES256", signCert, new JCEJWSSigner(signKeys.getPrivate())).sign();
		JWT encrypted = JWTBuilder.getInstance(2).setNestedJWTObject(signed).setContentEncAlgo("A256GCM")
				.setSymEncrypter(new JCEJWECipher()).setPublicKeyEncrypter(new JCEJWEPublicKeyEncrypter())
				.setKeyWrapImplement(new JCEJWEKeyWrap()).setEncryptCert(0, "RSA-OAEP-256", encCert).encrypt();

		JWT jwt = JWT.decode(encrypted.encode()).setSymEncrypter(new JCEJWECipher())
				.setKeyUnWrapImplement(new JCEJWEKeyUnwrap())
				.setX509CertificateAndPrivateKey(new JWEX509CertificateAndPrivateKey(encCert,
						new JCEJWEPrivateKeyDecrypter(encKeys.getPrivate())));
		// decrypt runs first, so that the nested object is there for isNested and
		// getNestedJWTObject to read.
		jwt.decrypt();
		assertTrue(jwt.isNested());
		JWT inner = jwt.getNestedJWTObject().setVerifyImplement(new JCEJWSVerifier());
		assertTrue(inner.verifySignature(signCert));
		assertEquals("joe", inner.getClaimsSet().getIssuerClaim());
		assertArrayEquals(new String[] { "a", "b" }, inner.getClaimsSet().getAudienceClaim());
		assertEquals(exp, inner.getClaimsSet().getExpirationTimeClaim());
	}
}
