/*
 * Streaming digest: call update repeatedly, then doFinal; dup copies the running state.
 */
package net.belrerix.pki.algorithm;

public interface Hash {
	public void update(byte[] data, int offset, int length);
	public byte[] doFinal();
	public void reset();
	public int getHashLength();
	public int getBlockLength();
	public Hash dup();
}
