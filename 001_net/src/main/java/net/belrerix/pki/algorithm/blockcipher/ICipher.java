/*
 * Declares single-block encryption and decryption between byte arrays at given offsets.
 */
package net.belrerix.pki.algorithm.blockcipher;

public interface ICipher {
	public void encrypt(byte[] in, int inOffset, byte[] out, int outOffset);
	public void decrypt(byte[] in, int inOffset, byte[] out, int outOffset);
	public int getBlockSize();
}
