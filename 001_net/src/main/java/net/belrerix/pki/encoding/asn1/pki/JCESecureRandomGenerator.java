package net.belrerix.pki.encoding.asn1.pki;

import java.security.SecureRandom;

import net.belrerix.pki.PkiException;

/**
 * A JCE-based secure random generator.
 */
public class JCESecureRandomGenerator implements SecureRandomGenerator {

    /**
     * The shared instance always holds the SecureRandom created by the no-argument constructor.
     * The other constructor stores whatever it is given, null included, and generate then throws
     * NullPointerException.
     */
    private SecureRandom rand;

    /**
     * Creates a JCE-based secure random generator.
     *
     * By default, it creates a new {@link java.security.SecureRandom} without
     * setting any seed, i.e., {@code new SecureRandom()}.
     */
    public JCESecureRandomGenerator() {
        rand = new SecureRandom();
    }

    /**
     * Creates a JCE-based secure random generator with a specific
     * {@link java.security.SecureRandom}.
     *
     * @param rand A specific {@link java.security.SecureRandom}.
     */
    public JCESecureRandomGenerator(SecureRandom rand) {
        this.rand = rand;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] generate(int length) throws PkiException {
        // Returns length bytes taken from generateSeed of the wrapped SecureRandom.
        return rand.generateSeed(length);
    }

    /**
     * Returns a JCE-based secure random generator with a default
     * {@link java.security.SecureRandom}.
     *
     * It's equivalent to a singleton.
     *
     * @return A JCE-based secure random generator with a default
     *         {@link java.security.SecureRandom}.
     */
    public static JCESecureRandomGenerator getInstance() {
        return JCESecureRandomGeneratorHolder.INSTANCE;
    }

    /**
     * The holder class is initialised on the first getInstance call, so the shared generator is
     * created lazily, and only once under JVM class-initialisation rules.
     */
    private static class JCESecureRandomGeneratorHolder {
        private static final JCESecureRandomGenerator INSTANCE = new JCESecureRandomGenerator();
    }

}
