/*
 * Builds a mask of the requested length by hashing the seed followed by a 4-byte big-endian
 * counter for each block, counting from 0, and joining the digests. The final digest is cut to
 * fit.
 */
package net.belrerix.pki.algorithm.rsa;

import net.belrerix.pki.algorithm.Hash;

/**
 * mask generation function 1
 *
 */
public class MGF1 implements IMGF {
	private Hash hashObject;
	
	/**
	 * Constructs of MGF1
	 * @param hashObject Hash object
	 */
	public MGF1(Hash hashObject){
		this.hashObject = hashObject;
	}

	@Override
	public byte[] mgf(byte[] seed, int length) {
		byte[] mask = new byte[length];
		int hashLen = hashObject.getHashLength();
		// Ceiling division, so 50 bytes with a 20-byte hash needs 3 blocks.
		int count = (length + hashLen - 1) / hashLen;
		byte[] counter = new byte[4];
		for(int i = 0; i < count; i ++){
			// The hash object is reused for every block, so earlier input must be cleared first.
			hashObject.reset();
			hashObject.update(seed, 0, seed.length);
			int2Buf(i, counter);
			hashObject.update(counter, 0, counter.length);
			byte[] hashValue = hashObject.doFinal();
			if(i == (count - 1)){
				// In the 50-byte example the last block copies only 50 - 2*20 = 10 bytes.
				System.arraycopy(hashValue, 0, mask, i * hashLen, mask.length - i * hashLen);
			}else{
				System.arraycopy(hashValue, 0, mask, i * hashLen, hashLen);
			}
		}
		return mask;
	}
	
	/**
	 * Writes the value into the four bytes most significant first.
	 */
	private void int2Buf(int value, byte[] buf){
		int ch = (value >>> 24) & 0xff;
		if(ch > 0x7f){
			ch = ch - 256;
		}
		buf[0] = (byte)ch;
		
		ch = (value >>> 16) & 0xff;
		if(ch > 0x7f){
			ch = ch - 256;
		}
		buf[1] = (byte)ch;
		
		ch = (value >>> 8) & 0xff;
		if(ch > 0x7f){
			ch = ch - 256;
		}
		buf[2] = (byte)ch;
		
		ch = value & 0xff;
		if(ch > 0x7f){
			ch = ch - 256;
		}
		buf[3] = (byte)ch;
	}
}
