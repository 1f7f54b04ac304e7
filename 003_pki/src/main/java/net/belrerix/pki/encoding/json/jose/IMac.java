/*
 * Declares computing a message authentication code over da with key for mac_algo.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

public interface IMac {
	byte[] mac(String mac_algo,byte[] da,byte[] key) throws PkiException;
}
