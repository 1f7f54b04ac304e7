/*
 * Wraps a native public-key handle from the BelrerixJCrypto library, reading its bit size and
 * algorithm once at construction. Export, encryption and SM2 Z computation pass the handle to
 * native code, and free releases it.
 */
package net.belrerix.pki;

public class PublicKey implements Cloneable{
	static{
		System.loadLibrary("BelrerixJCrypto");
	}

	/**
	 * Native handle, where 0 means no key or already freed; package code can read it directly.
	 */
	long hPublicKey = 0;
	private int bits = 0;
	private int algo = 0;
	
	
	private static final native byte[] export(long hPublicKey);
	static final native void freePublicKey(long hPublicKey) ;
	private static final native int getPublicKeyBits(long hPublicKey);
	private static final native int getPublicKeyAlgo(long hPublicKey);
	private static final native long dupPublicKey(long hPublicKey);
	private static final native byte[] encrypt(long hPublicKey , int algo , byte[] clear , int offset , int length) ;
	static final native byte[] ComputeSM2Z(long hPublicKey, int hashAlgo, byte[] id);
	
	/**
	 * The object takes ownership of p, and bits and algo are read only here, so they are never
	 * refreshed.
	 */
	PublicKey(long p) throws PkiException{
		hPublicKey = p;
		
		bits = getPublicKeyBits(p);
		algo = getPublicKeyAlgo(p);
	}
	
	/**
	 * Zeroing the handle after release makes a second free call do nothing.
	 */
	public void free(){
		if(hPublicKey!=0){
			freePublicKey(hPublicKey) ;
			hPublicKey = 0;
		}
	}
	
	public byte[] export(){
		return export(hPublicKey);
	}
	
	public int getBits(){
		return bits;
	}
	
	public int getAlgorithm(){
		return algo;
	}
	
	public Object clone(){
		// The clone gets its own duplicated handle, so freeing one copy leaves the other usable.
		long p = dupPublicKey(hPublicKey);
		if(p==0)return null;
		try {
			return new PublicKey(p);
		} catch (Exception e) {
			// If the constructor throws, the duplicate is freed here so its native memory does not
			// leak.
			freePublicKey(p);
			return null;
		}
	}
	
	public byte[] encrypt(int algo , byte[] clear) throws PkiException{
		// Encrypts the whole array, from offset 0 for clear.length bytes.
		return encrypt(algo, clear, 0, clear.length);
	}
	
	public byte[] encrypt(int algo , byte[] clear , int offset , int length) throws PkiException{
		return encrypt(hPublicKey , algo , clear , offset , length);
	}
	
	public byte[] ComputeSM2Z(int hashAlgo, byte[] id) throws PkiException{
		return ComputeSM2Z(hPublicKey, hashAlgo, id);
	}
	
	public byte[] ComputeSM2Z(int hashAlgo) throws PkiException{
		// The default ID is the 16 ASCII characters "1234567812345678".
		byte[]id = new byte[16] ;
		id[0] = '1';
		id[1] = '2';
		id[2] = '3';
		id[3] = '4';
		id[4] = '5';
		id[5] = '6';
		id[6] = '7';
		id[7] = '8';
		id[8] = '1';
		id[9] = '2';
		id[10] = '3';
		id[11] = '4';
		id[12] = '5';
		id[13] = '6';
		id[14] = '7';
		id[15] = '8';
		return ComputeSM2Z(hashAlgo, id);
	}
}
