/*
 * Contract for a mask generation function: mgf expands a seed into exactly maskLen bytes.
 */
package net.belrerix.pki.algorithm.rsa;

public interface IMGF {
	public byte[] mgf(byte[] mgfSeed, int maskLen);
}
