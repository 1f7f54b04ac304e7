/*
 * Implements a key factory service whose public-key generation first tries to build an ECPublicKey
 * from the bytes of an X509EncodedKeySpec. Every other request, and any X.509 spec whose
 * construction fails, is passed to an EC KeyFactory from the SunEC provider, looked up once in the
 * constructor and kept in a field. If that lookup failed, the field stays null and each such
 * request throws instead.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PublicKeyFactory extends KeyFactorySpi
{
	
	private final Logger logger= LoggerFactory.getLogger( PublicKeyFactory.class );
	
    // Fallback factory for key specs not handled here; null if SunEC is unavailable
    KeyFactory factory = null;
    
    // Constructor
    public PublicKeyFactory() {
    	// Either lookup failure is only logged, so construction still completes; the later methods
    	// check the field for null instead.
    	try {
    		// Sun Elliptic Curve (EC) Key Factory 
			factory = KeyFactory.getInstance("EC", "SunEC");
		} catch (NoSuchAlgorithmException e) {
			logger.warn("SunEC no EC",e);				
		} catch (NoSuchProviderException e) {
			logger.warn("no SunEC",e);					
		}
    	
        logger.debug("new PublicKeyFactory");
    }

    // Final
    @Override
	protected final PublicKey engineGeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException {
    	
        // 针对 java.security.spec.X509EncodedKeySpec
        if (keySpec instanceof X509EncodedKeySpec) {
            final X509EncodedKeySpec x509Spec = (X509EncodedKeySpec) keySpec;
            final byte[] encode = x509Spec.getEncoded(); 
            try {
				// Any exception here is printed rather than rethrown, so control falls through to
				// the SunEC delegate below, which may still accept the same spec.
				return new ECPublicKey(encode);
			} catch (Exception e) {
		        e.printStackTrace();				
			}
        }

        // Reached for non-X.509 specs and after a failed ECPublicKey construction.
        if( factory != null )
        	return factory.generatePublic(keySpec);
        
        // 不支持的其他密钥抛出异常
        throw new InvalidKeySpecException("not support engineGeneratePublic");
    }

    // Final
    @Override
    protected final PrivateKey engineGeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException {
        // Private keys are never built locally; they depend entirely on the delegate.
        if( factory != null )
        	return factory.generatePrivate(keySpec);
        
        // 不支持的其他密钥抛出异常
        throw new InvalidKeySpecException("not support engineGeneratePrivate");
    }

	@SuppressWarnings("hiding")
	@Override
    protected final <T extends KeySpec> T engineGetKeySpec(Key key,
            Class<T> keySpec) throws InvalidKeySpecException {
        if( factory != null )
        	return factory.getKeySpec(key, keySpec);
        
        // 不支持的其他密钥抛出异常
        throw new InvalidKeySpecException("not support engineGetKeySpec");
    }

    @Override
    protected final Key engineTranslateKey(Key key) throws InvalidKeyException {
        if( factory != null )
        	return factory.translateKey(key);
        
        // 不支持的其他密钥抛出异常
        throw new InvalidKeyException("not support engineTranslateKey");
    }

}
