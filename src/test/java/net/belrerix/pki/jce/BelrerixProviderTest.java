/*
 * Registers BelrerixProvider with JCA and checks its service table without creating any SPI. Three
 * services must map to the expected class names. Every service must name a public, concrete
 * subclass of its type's SPI with a public no-argument constructor. The total of 96 makes the test
 * fail whenever a service is added or removed without updating it.
 */
package net.belrerix.pki.jce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Modifier;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The SPIs need the native library, which is not here: the test checks only what JCA does before
 * it creates an SPI, without initializing the classes.
 */
public class BelrerixProviderTest {

	@Test
	public void registersLoadableSpisByStandardNames() throws Exception {
		// If a provider of this name is already installed, addProvider leaves it in place and
		// getProvider returns that earlier instance.
		Security.addProvider(new BelrerixProvider());
		Provider provider = Security.getProvider(BelrerixProvider.NAME);
		assertEquals("net.belrerix.pki.jce.DigestBase$SHA512_224", provider.getService("MessageDigest", "SHA-512/224").getClassName());
		assertEquals("net.belrerix.pki.jce.RSACipher$OAEPWithSHA256AndMGF1Padding",
				provider.getService("Cipher", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding").getClassName());
		assertEquals("net.belrerix.pki.jce.KeyStoreFromDevice$DEVICE", provider.getService("KeyStore", "device").getClassName());

		// Maps each service type to the SPI base class JCA requires. A type missing here makes
		// spis.get return null, so the assertion below throws a NullPointerException instead of
		// failing with the service's name.
		Map<String, Class<?>> spis = new HashMap<String, Class<?>>();
		spis.put("MessageDigest", java.security.MessageDigestSpi.class);
		spis.put("Mac", javax.crypto.MacSpi.class);
		spis.put("Signature", java.security.SignatureSpi.class);
		spis.put("Cipher", javax.crypto.CipherSpi.class);
		spis.put("KeyPairGenerator", java.security.KeyPairGeneratorSpi.class);
		spis.put("KeyFactory", java.security.KeyFactorySpi.class);
		spis.put("KeyAgreement", javax.crypto.KeyAgreementSpi.class);
		spis.put("AlgorithmParameters", java.security.AlgorithmParametersSpi.class);
		spis.put("KeyStore", java.security.KeyStoreSpi.class);
		int count = 0;
		for (Provider.Service service : provider.getServices()) {
			String what = service.getType() + "." + service.getAlgorithm();
			// With false, the class is loaded without running its static initializers, and the
			// reflection calls below do not initialize it either.
			Class<?> cls = Class.forName(service.getClassName(), false, getClass().getClassLoader());
			assertTrue(what, spis.get(service.getType()).isAssignableFrom(cls));
			assertTrue(what, Modifier.isPublic(cls.getModifiers()) && !Modifier.isAbstract(cls.getModifiers()));
			// JCA creates SPIs through this constructor. When there is none, getConstructor throws
			// NoSuchMethodException, and the test ends in an error rather than an assertion
			// message.
			assertTrue(what, Modifier.isPublic(cls.getConstructor().getModifiers()));
			count++;
		}
		assertEquals(96, count);
	}
}
