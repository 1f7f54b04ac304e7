/*
 * Binds an identity to its SM9 signing private point and to the master key that issued it.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import net.belrerix.pki.algorithm.ecc.Point;

public class SignUserKey {

	private byte[] id;
	private Point privatekey;
	private SignMasterKey masterKey;

	/*
	 * userkeys each point in g1
	 */
	public SignUserKey(SignMasterKey masterKey, byte[] id, Point privatekey) {
		this.masterKey = masterKey;
		// Copies the identity so later changes to the caller's array do not alter this key.
		this.id = new byte[id.length];
		System.arraycopy(id, 0, this.id, 0, id.length);
		this.privatekey = privatekey;
	}

	public SignMasterKey getMasterKey() {
		return masterKey;
	}

	public byte[] getId() {
		return id;
	}

	public Point getPrivatekey() {
		return privatekey;
	}
}
