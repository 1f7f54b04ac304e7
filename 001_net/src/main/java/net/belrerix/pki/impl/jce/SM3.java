/*
 * Exposes the SM3 hash from the algorithm package through IHash by delegating update and doFinal.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.global.IHash;

public final class SM3 implements IHash {

	private net.belrerix.pki.algorithm.SM3 sm3 = new net.belrerix.pki.algorithm.SM3();

	SM3() {
	}
	
	public void update(byte[] data, int startPos, int dataLen) {
		sm3.update(data, startPos, dataLen);
	}

	public byte[] doFinal() {
		return sm3.doFinal();
	}

}
