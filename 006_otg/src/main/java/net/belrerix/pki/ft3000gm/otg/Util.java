/*
 * Computes a hash with Hash.computeHash and turns any exception into an empty array, so a
 * zero-length result marks failure.
 */
package net.belrerix.pki.ft3000gm.otg;

import net.belrerix.pki.Hash;

public class Util {

	public static byte[] hash(int algorithm, byte[] plainText)
	{
		try {
			return Hash.computeHash(algorithm, plainText);
		}catch (Exception e) {
		}
		return new byte[]{};
	}
}
