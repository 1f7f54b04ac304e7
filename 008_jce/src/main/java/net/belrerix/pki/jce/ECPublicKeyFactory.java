/*
 * Provides the EC KeyFactory engine. X.509-encoded public keys are first turned into this
 * package's ECPublicKey. Everything else, including public specs that fail to parse, is handed to
 * the SunEC provider's EC KeyFactory. When SunEC or its EC support is missing, that delegate stays
 * null and every request not served locally throws.
 */
package net.belrerix.pki.jce;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;

public final class ECPublicKeyFactory extends KeyFactorySpi {
	private final Logger logger = LoggerFactory.getLogger(ECPublicKeyFactory.class);
	/**
	 * Null when SunEC is unavailable; each engine method then throws instead of delegating.
	 */
	KeyFactory factory = null;

	public ECPublicKeyFactory() {
		try {
			// Lookup failures are only logged, so the factory can still serve X.509 public keys
			// without SunEC.
			factory = KeyFactory.getInstance("EC", "SunEC");
		} catch (NoSuchAlgorithmException e) {
			logger.warn("SunEC no EC", e);
		} catch (NoSuchProviderException e) {
			logger.warn("no SunEC", e);
		}

		logger.debug("new PublicKeyFactory");
	}

	protected final PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		logger.debug("engineGeneratePublic(KeySpec keySpec),keySpec={}", keySpec);
		if (keySpec instanceof X509EncodedKeySpec) {
			X509EncodedKeySpec x509Spec = (X509EncodedKeySpec) keySpec;
			byte[] encode = x509Spec.getEncoded();
			try {
				return new ECPublicKey(encode);
			} catch (Exception e) {
				logger.debug("bad encode", e);
			}
		}
		if (factory != null) {
			return factory.generatePublic(keySpec);
		}

		throw new InvalidKeySpecException("not support engineGeneratePublic");
	}

	/**
	 * Private keys are never built locally; this works only when SunEC is available.
	 */
	protected final PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		logger.debug("engineGeneratePrivate(KeySpec keySpec),keySpec={}", keySpec);
		if (factory != null) {
			return factory.generatePrivate(keySpec);
		}

		throw new InvalidKeySpecException("not support engineGeneratePrivate");
	}

	protected final <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		logger.debug("engineGetKeySpec(Key key, Class<T> keySpec),key={},keySpec={}", key, keySpec);
		if (factory != null) {
			return factory.getKeySpec(key, keySpec);
		}
		throw new InvalidKeySpecException("not support engineGetKeySpec");
	}

	protected final Key engineTranslateKey(Key key) throws InvalidKeyException {
		logger.debug("engineTranslateKey(Key key),key={}", key);
		if (factory != null) {
			return factory.translateKey(key);
		}
		throw new InvalidKeyException("not support engineTranslateKey");
	}
}
