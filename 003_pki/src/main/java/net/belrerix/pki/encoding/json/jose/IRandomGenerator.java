/*
 * Declares a source that returns len random bytes on each call.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

public interface IRandomGenerator {
	public byte[] generate(int len) throws PkiException;
}
