/*
 * Derives a key with PBKDF2 from PKCS #5, reading salt, iteration count, optional key length and
 * PRF from the algorithm parameters. The PRF OID gives both the block length hLen and the hash OID
 * passed to a SoftwareHmac built on the hasher. Each block runs F over the salt plus a block
 * counter, and the blocks are joined into a key of the requested length.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Sequence;

public final class Pkcs5PBKDF2 implements IKDF {
	private Hashable hasher;
	
	/**
	 * Defaults to JCEHasher as the hash behind the HMAC.
	 */
	public Pkcs5PBKDF2() {
		hasher = new JCEHasher();
	}
	
	public Pkcs5PBKDF2(Hashable hasher) {
		this.hasher = hasher;
	}
	
	//DK = T1 || T2 || ... || Tl, Ti = F(Password, Salt, c, i)
	@Override
	public byte[] kdf(AlgorithmIdentifier algo, byte[] key, byte[] data,int length) throws PkiException {
		// Only this algorithm OID is handled; any other throws.
		if(algo.getOid().equals("1.2.840.113549.1.5.12")) {
			ASN1Object param = algo.getParam();
			if(param == null) {
				throw new PkiException("PBKDF2 no param");
			}
			PBKDF2Params kdfParam = new  PBKDF2Params((Sequence)param.to(PBKDF2Params.getASN1Type()));
			byte[] salt = kdfParam.getSalt();
			if(salt == null) {
				throw new PkiException("PBKDF2 param no salt value");
			}
			
			int iterationCount = kdfParam.getIterationCount();
			
			// A key length in the parameters must equal the requested length, or the derivation is
			// refused.
			if(kdfParam.hasKeyLength()) {
				if(kdfParam.getKeyLength() != length) {
					throw new PkiException("keyLength mismatch");
				}
			}
			
			AlgorithmIdentifier prf = kdfParam.getPrf();
			int hLen = getHmacLength(prf.getOid());
			if(hLen == -1) {
				throw new PkiException("unsupport prf:"+prf.getOid());
			}
			
			// l is length divided by hLen, rounded up. With length 40 and hLen 32, l = 2 and the
			// last block keeps r = 40 - 32 = 8 bytes.
			int l; 
			if(length <= 0){
				throw new PkiException("bad length:"+length);
			}
			else if(length % hLen == 0){
				l = length / hLen;
			}
			else{
				l = length / hLen + 1;
			}
			//Tl为长度 r=dkLen-(l-1)*hLen的前缀
			int r = length - (l - 1) * hLen;
			byte[] DK = new byte[length];
			byte[] FOut,prfIn;
			SoftwareHmac hmacObj = new SoftwareHmac(hasher);
			int pos,i,j;
			
			// Cannot be null here, because getHmacLength accepted the OID and both lookups list
			// the same twelve OIDs.
			String hashAlgo = getHashAlgoFromHmac(prf.getOid());
			
			//Password, Salt || INT (i)    i从 1 至 l
			//这里是 key
			//这里是 salt || INT (i)
			prfIn = new byte[salt.length + 4];
			// The salt is copied once; only the trailing four counter bytes change per block.
			for(i = 0; i < salt.length; i++) {
				prfIn[i] = salt[i];
			}
			
			pos = 0;
			for(i = 0; i < l; i++){
				// Block numbers start at 1 and are written big-endian after the salt.
				encode4Be(prfIn,salt.length, i+1);
				
				FOut = F(hmacObj,hashAlgo,key,iterationCount,prfIn);
				
				// Only the last block is truncated to r bytes. pos then passes the end of DK, but
				// the loop stops there.
				if(i == l-1) {
					for(j = 0; j < r; j++) DK[pos+j] = FOut[j];
				}
				else{
					for(j = 0; j < hLen; j++) DK[pos+j] = FOut[j];
				}
				
				pos+=hLen;
			}
		
			return DK;
		}
		else {
			throw new PkiException("unsupport algo:"+algo.getOid());
		}
	}
	
	/**
	 * Turns 0..255 into the same bit pattern as a signed byte, e.g. 200 becomes -56.
	 */
	private byte ubyte2int(int value){
		if(value >= 128) return (byte)(value-256);
		return (byte)value;
	}
	
	private void encode4Be(byte[] data,int pos, int value){
		data[pos+0] = ubyte2int(value >> 24 & 0xff);
		data[pos+1] = ubyte2int(value >> 16 & 0xff);
		data[pos+2] = ubyte2int(value >> 8 & 0xff);
		data[pos+3] = ubyte2int(value & 0xff);
	}
	
	//F (Password, Salt, c, i) = U1 \xor U2 \xor ... \xor Uc
	private byte[] F(IHmac hmacObj,String hashAlgo,byte[] key,int count,byte[] data) throws PkiException{
		byte[] U,outData;
		int i;
		U = data;
		outData = null;

		//U1 = Prf(P, S || INT (i))
		for(i = 0; i < count; i++) {
			U = hmacObj.hmac(hashAlgo, key, U, 0, U.length);
			
			if(i == 0) {
				outData = U;
			}
			else {
				xor(outData,U);
			}
		}
		
		return outData;
	}
	
	/**
	 * a sets the length, so b must be at least as long.
	 */
	private void xor(byte[] a, byte[] b) {
		for(int i = 0; i < a.length; i++) {
			a[i] = (byte) (a[i] ^ b[i]);
		}
	}

	/**
	 * Maps an HMAC OID to the OID of its hash for SoftwareHmac, or null when it is unknown.
	 */
	private String getHashAlgoFromHmac(String hmacAlgo) {
		if(hmacAlgo.equals("1.2.840.113549.2.7")) return "1.3.14.3.2.26";
		if(hmacAlgo.equals("1.2.840.113549.2.8")) return "2.16.840.1.101.3.4.2.4";
		if(hmacAlgo.equals("1.2.840.113549.2.9")) return "2.16.840.1.101.3.4.2.1";
		if(hmacAlgo.equals("1.2.840.113549.2.10")) return "2.16.840.1.101.3.4.2.2";
		if(hmacAlgo.equals("1.2.840.113549.2.11")) return "2.16.840.1.101.3.4.2.3";
		
		if(hmacAlgo.equals("1.2.840.113549.2.12")) return "2.16.840.1.101.3.4.2.5";
		if(hmacAlgo.equals("1.2.840.113549.2.13")) return "2.16.840.1.101.3.4.2.6";
		
		if(hmacAlgo.equals("2.16.840.1.101.3.4.2.13")) return "2.16.840.1.101.3.4.2.7";
		if(hmacAlgo.equals("2.16.840.1.101.3.4.2.14")) return "2.16.840.1.101.3.4.2.8";
		if(hmacAlgo.equals("2.16.840.1.101.3.4.2.15")) return "2.16.840.1.101.3.4.2.9";
		if(hmacAlgo.equals("2.16.840.1.101.3.4.2.16")) return "2.16.840.1.101.3.4.2.10";
		if(hmacAlgo.equals("1.2.156.10197.1.401.3.1")) return "1.2.156.10197.1.401";
		
		return null;
	}
	
	/**
	 * Output length in bytes of each HMAC, or -1 when it is unknown.
	 */
	private int getHmacLength(String hmacAlgo) {
		if(hmacAlgo.equals("1.2.840.113549.2.7")) return 20;
		if(hmacAlgo.equals("1.2.840.113549.2.8")) return 28;
		if(hmacAlgo.equals("1.2.840.113549.2.9")) return 32;
		if(hmacAlgo.equals("1.2.840.113549.2.10")) return 48;
		if(hmacAlgo.equals("1.2.840.113549.2.11")) return 64;
		
		if(hmacAlgo.equals("1.2.840.113549.2.12")) return 28;
		if(hmacAlgo.equals("1.2.840.113549.2.13")) return 32;
		
		if(hmacAlgo.equals("2.16.840.1.101.3.4.2.13")) return 28;
		if(hmacAlgo.equals("2.16.840.1.101.3.4.2.14")) return 32;
		if(hmacAlgo.equals("2.16.840.1.101.3.4.2.15")) return 48;
		if(hmacAlgo.equals("2.16.840.1.101.3.4.2.16")) return 64;
		if(hmacAlgo.equals("1.2.156.10197.1.401.3.1")) return 32;
		
		return -1;
	}

}
