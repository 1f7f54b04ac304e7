/*
 * Checked PkiException subtype that EncryptMasterKey.generateUserKeyPair throws when the master
 * private key plus the identity hash reduces to zero mod N, leaving no inverse to derive a user
 * key from.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import net.belrerix.pki.PkiException;

public class CannotGenerateSM9UserKeypairException extends PkiException
{
    private static final long serialVersionUID = 181363072238822868L;

    public CannotGenerateSM9UserKeypairException(String message)
    {
        super(message);
    }

    public CannotGenerateSM9UserKeypairException()
    {
        super();
    }

    public CannotGenerateSM9UserKeypairException(Throwable cause)
    {
        super(cause);
    }

    public CannotGenerateSM9UserKeypairException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
