/*
 * Encrypts and decrypts with a CBC cipher plus a MAC tag over the ciphertext, for the content
 * algorithms A128CBC-HS256, A192CBC-HS384, A256CBC-HS512 and SM4CBC-HSM3. Both directions split
 * one combined key into a MAC part (the leading bytes) and a cipher part (the rest). They then MAC
 * the concatenation aad, iv, ciphertext and the 64-bit big-endian bit length of aad, and keep only
 * the leading bytes of the MAC as the tag. The cipher and MAC work is delegated to the injected
 * ICbcCipher and IMac. encrypt stores its tag in the instance, so getTag must be called after
 * encrypt and before the next encrypt on the same object.
 */
package net.belrerix.pki.encoding.json.jose;

import java.security.MessageDigest;
import java.util.Arrays;

import net.belrerix.pki.PkiException;

public class CbcHmac {
	private IMac mac = null;
	private ICbcCipher cbc = null;
	/**
	 * Tag from the most recent encrypt call. It is null until encrypt succeeds once and is
	 * replaced by each later call; decrypt never changes it.
	 */
	private byte tag[];
	
	public CbcHmac(ICbcCipher  cbc,
				   IMac mac) {
		this.cbc = cbc;
		this.mac = mac;
		
	}
	
	public byte[] encrypt(String algo,byte[] key,byte[] iv,byte[] aad,byte[] clear,int offset,int length) throws PkiException {
		if(key == null)
			throw new PkiException("key is null");
		int ENC_KEY_LEN = getEncKeyLenFromCEKAlgo(algo);
		// The MAC key length is whatever is left after the cipher part. For example, A128CBC-HS256
		// with a 32-byte key gives 16 and 16, while a 48-byte key gives 32 and is rejected.
		int MAC_KEY_LEN = key.length - ENC_KEY_LEN;
		if(MAC_KEY_LEN != getMacKeyLenFromCEKAlgo(algo))
			throw new PkiException("bad key length");
		
		if(iv == null)
			throw new PkiException("iv is null");
		if(iv.length != getIVLenFromCEKAlgo(algo))
			throw new PkiException("bad iv length");
		
		int aadLen = 0;
		byte[] ENC_KEY = new byte[ENC_KEY_LEN];
		byte[] MAC_KEY = new byte[MAC_KEY_LEN];
		
		try{
			// The first MAC_KEY_LEN bytes feed the MAC and the following ENC_KEY_LEN bytes feed
			// the cipher; decrypt uses the same split, so both must change together.
			System.arraycopy(key, 0, MAC_KEY, 0, MAC_KEY_LEN);
			System.arraycopy(key, MAC_KEY_LEN, ENC_KEY, 0, ENC_KEY_LEN);
			aadLen = (aad == null ? 0 : aad.length );
			byte[] E = cbc.cipher(true, algo, ENC_KEY, iv, clear, offset, length);
			// Bit length of aad as eight big-endian bytes. For example, 20 bytes of aad gives 160,
			// encoded as 00 00 00 00 00 00 00 A0.
			byte[] AL = encodeint8be(aadLen * 8L);
			// The MAC input is aad, iv, ciphertext and length block back to back; each copy below
			// starts where the earlier pieces end.
			byte[] totalMacInput = new byte[aadLen + iv.length + E.length + AL.length];
			if(aad != null)
				System.arraycopy(aad, 0, totalMacInput, 0, aad.length);
			System.arraycopy(iv, 0, totalMacInput, aadLen, iv.length);
			System.arraycopy(E, 0, totalMacInput, aadLen + iv.length, E.length);
			System.arraycopy(AL, 0, totalMacInput, aadLen + iv.length + E.length, AL.length);
		
			byte[] macTag = mac.mac(getMacAlgoName(algo), totalMacInput, MAC_KEY);
			// Only the leading bytes of the MAC output become the tag, for example the first 16
			// for A128CBC-HS256.
			int trueMacLen = getMacLengthFromCEKAlgo(algo);
			tag = new byte[trueMacLen];
			System.arraycopy(macTag,0,tag,0,trueMacLen);
			return E;
		}finally{
			Arrays.fill(ENC_KEY, (byte)0);
			Arrays.fill(MAC_KEY, (byte)0);
		}
	}
	
	/**
	 * clear must not be null, because clear.length is read before any check runs.
	 */
	public byte[] encrypt(String algo,byte[] key,byte[] iv,byte[] aad,byte[] clear) throws PkiException{
		return encrypt(algo,key,iv,aad,clear,0,clear.length);
	}
	
	public byte[] getTag() throws PkiException {
		return tag;
	}
	
	private int getEncKeyLenFromCEKAlgo(String algo) throws PkiException {
		if(algo.equals("A128CBC-HS256")){
			return 16;
		}else if(algo.equals("A192CBC-HS384")){
			return 24;
		}else if(algo.equals("A256CBC-HS512")){
			return 32;
		}else if(algo.equals("SM4CBC-HSM3")){
			return 16;
		}else{
			throw new PkiException("no support Cek algo "+algo);
		}
	}
	
	private int getMacKeyLenFromCEKAlgo(String algo) throws PkiException {
		if(algo.equals("A128CBC-HS256")){
			return 16;
		}else if(algo.equals("A192CBC-HS384")){
			return 24;
		}else if(algo.equals("A256CBC-HS512")){
			return 32;
		}else if(algo.equals("SM4CBC-HSM3")){
			return 16;
		}else{
			throw new PkiException("no support Cek algo "+algo);
		}
	}
	
	private int getMacLengthFromCEKAlgo(String algo) throws PkiException {
		if(algo.equals("A128CBC-HS256")){
			return 16;
		}else if(algo.equals("A192CBC-HS384")){
			return 24;
		}else if(algo.equals("A256CBC-HS512")){
			return 32;
		}else if(algo.equals("SM4CBC-HSM3")){
			return 16;
		}else{
			throw new PkiException("no support Cek algo "+algo);
		}
	}
	
	/**
	 * Returns 16 for every name, even unsupported ones; callers reach it only after
	 * getEncKeyLenFromCEKAlgo has already rejected those.
	 */
	private int getIVLenFromCEKAlgo(String algo) throws PkiException {
		//normal only 16
		return 16;
	}
	
	/**
	 * Writes value as eight bytes, most significant byte first.
	 */
	private byte[] encodeint8be(long value) {
		byte[] AL = new byte[8];
		AL[0] = (byte)((value >>> 56) & 0xff);
		AL[1] = (byte)((value >>> 48) & 0xff);
		AL[2] = (byte)((value >>> 40) & 0xff);
		AL[3] = (byte)((value >>> 32) & 0xff);
		AL[4] = (byte)((value >>> 24) & 0xff);
		AL[5] = (byte)((value >>> 16) & 0xff);
		AL[6] = (byte)((value >>> 8) & 0xff);
		AL[7] = (byte)(value & 0xff);	
		return AL;
	}
	
	private String getMacAlgoName(String algo) throws PkiException {
		if(algo.equals("A128CBC-HS256")){
			return "HS256";
		}else if(algo.equals("A192CBC-HS384")){
			return "HS384";
		}else if(algo.equals("A256CBC-HS512")){
			return "HS512";
		}else if(algo.equals("SM4CBC-HSM3")){
			return "HSM3";
		}else{
			throw new PkiException("no support Cek algo "+algo);
		}
	}
	
	/**
	 * Checks key, iv and tag lengths the same way encrypt does, then recomputes the tag over
	 * cipher[offset, offset+length). It decrypts that same range only when the recomputed tag
	 * equals the given one, so a mismatch throws before any plaintext is produced.
	 */
	public byte[] decrypt(String algo,byte[] key,byte[] iv,byte[] aad,byte[] cipher,int offset,int length,byte[] tag) throws PkiException {
		if(key == null)
			throw new PkiException("key is null");
		int ENC_KEY_LEN = getEncKeyLenFromCEKAlgo(algo);
		int MAC_KEY_LEN = key.length - ENC_KEY_LEN;
		if(MAC_KEY_LEN != getMacKeyLenFromCEKAlgo(algo))
			throw new PkiException("bad key length");
		
		if(iv == null)
			throw new PkiException("iv is null");
		if(iv.length != getIVLenFromCEKAlgo(algo))
			throw new PkiException("bad iv length");
		
		if(tag == null)
			throw new PkiException("tag is null");
		int trueMacLen = getMacLengthFromCEKAlgo(algo);
		if(tag.length != trueMacLen)
			throw new PkiException("bad tag length");
		
		int aadLen = 0;
		byte[] ENC_KEY = new byte[ENC_KEY_LEN];
		byte[] MAC_KEY = new byte[MAC_KEY_LEN];
		try {
			System.arraycopy(key, 0, MAC_KEY, 0, MAC_KEY_LEN);
			System.arraycopy(key, MAC_KEY_LEN, ENC_KEY, 0, ENC_KEY_LEN);
			aadLen = (aad == null ? 0 : aad.length );
			byte[] AL = encodeint8be(aadLen * 8L);
			byte[] totalMacInput = new byte[aadLen + iv.length + length + AL.length];
			if(aad != null)
				System.arraycopy(aad, 0, totalMacInput, 0, aad.length);
			System.arraycopy(iv, 0, totalMacInput, aadLen, iv.length);
			System.arraycopy(cipher, offset, totalMacInput, aadLen + iv.length, length);
			System.arraycopy(AL, 0, totalMacInput, aadLen + iv.length + length, AL.length);
		
			byte[] macTag = mac.mac(getMacAlgoName(algo), totalMacInput, MAC_KEY);
			byte[] outTag = new byte[trueMacLen];
			System.arraycopy(macTag,0,outTag,0,trueMacLen);
			if(!MessageDigest.isEqual(outTag, tag))
				throw new PkiException("decryptContentByCBCHMac fail,authenticated tag fail");
			return cbc.cipher(false, algo, ENC_KEY, iv, cipher, offset, length);
		}finally {
			Arrays.fill(ENC_KEY, (byte)0);
			Arrays.fill(MAC_KEY, (byte)0);
		}
	}
	
	public byte[] decrypt(String algo,byte[] key,byte[] iv,byte[] aad,byte[] cipher,byte[] tag) throws PkiException {
		return decrypt(algo,key,iv,aad,cipher,0,cipher.length,tag);
	}

	
}
