package net.belrerix.pki.algorithm.rsa;

import java.math.BigInteger;
import java.security.SecureRandom;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

/**
 * RSA private key.
 * 
 * This class can be initialized from any combination that contains the modulus can privateExponent
 * 
 */
public class RSAPrivateKey {
	/**
	 * Either all five CRT fields are set or none are. check() rejects a mix, and rsadp only takes
	 * the CRT path when all five are non-null.
	 */
	private BigInteger modulus, publicExponent, privateExponent;
	private BigInteger prime1, prime2, exponent1, exponent2, coefficient;
	public static final int SHA1 = 1;
	public static final int SHA224 = 2;
	public static final int SHA256 = 3;
	public static final int SHA384 = 4;
	public static final int SHA512 = 5;
	public static final int SM3 = 6;
	private boolean isCheck;
	/**
	 * More complete constructs of RSA private key
	 * 
	 * @param modulus Modulus
	 * @param publicExponent Public exponent
	 * @param privateExponent Private exponent
	 * @param prime1 A prime number
	 * @param prime2 Another prime number
	 * @param exponent1 First factor's CRT exponent
	 * @param exponent2 Second factor's CRT exponent
	 * @param coefficient The CRT coefficient, q-1 mod p.
	 */
	public RSAPrivateKey(BigInteger modulus, BigInteger publicExponent,	BigInteger privateExponent, BigInteger prime1, BigInteger prime2, BigInteger exponent1, BigInteger exponent2, BigInteger coefficient) {
		this.modulus = modulus;
		this.publicExponent = publicExponent;
		this.privateExponent = privateExponent;
		this.prime1 = prime1;
		this.prime2 = prime2;
		this.exponent1 = exponent1;
		this.exponent2 = exponent2;
		this.coefficient = coefficient;
	}
	/**
	 * Constructs of RSA private key
	 * @param modulus Modulus
	 * @param privateExponent Private exponent
	 */
	public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) {
		this.modulus = modulus;
		this.publicExponent = null;
		this.privateExponent = privateExponent;
		this.prime1 = null;
		this.prime2 = null;
		this.exponent1 = null;
		this.exponent2 = null;
		this.coefficient = null;
	}
	
	/**
	 * Parse a RSA private key from a RSAPrivateKey structure form PKCS#1
	 * @param data RSAPrivateKey structure encode
	 * @return RSAPrivateKey object
	 */
	static public RSAPrivateKey Parse(byte[] data){
		try{
			// Returns null when decoding fails or when any PkiException is thrown while reading
			// the fields.
			ASN1Object asnObj = ASN1Object.decode(data, (SequenceType)ASN1TypeManager.getInstance().get("RSAPrivateKey"));
			if(asnObj == null){
				return null;
			}
			Sequence seq = (Sequence)asnObj;
			net.belrerix.pki.encoding.asn1.pki.RSAPrivateKey rsa = new net.belrerix.pki.encoding.asn1.pki.RSAPrivateKey(seq);
			return new RSAPrivateKey(rsa.getModulus(), rsa.getPublicExponent(), rsa.getPrivateExponent(), rsa.getPrime1(), rsa.getPrime2(), rsa.getExponent1(), rsa.getExponent2(), rsa.getCoefficient()); 
		}catch(PkiException e){
			return null;
		}
	}
	
	/**
	 * Generates RSA key pair
	 * Note: the parameter pubExp need 3 &#8804; pubExp &lt; 2 ^ (bits - 1).
	 * @param bits Key length
	 * @param pubExp Specified public exponent. If it pass null, (2^16) + 1 is used.
	 * @return RSA key object
	 */
	static public RSAPrivateKey generateKeyPair(int bits, BigInteger pubExp){
		return generateKeyPair(bits, pubExp, null);
	}
	
	/**
	 * Generates RSA key pair
	 * Note: the parameter pubExp need 3 &#8804; pubExp &lt; 2 ^ (bits - 1).
	 * @param bits Key length.
	 * @param pubExp Specified public exponent. If it pass null, (2^16) + 1 is used.  
	 * @param sr Source of random bits
	 * @return RSA key object
	 */
	static public RSAPrivateKey generateKeyPair(int bits, BigInteger pubExp, SecureRandom sr){
		if(bits < 512){
			return null;
		}
		
		if(pubExp == null){
			pubExp = BigInteger.valueOf(65537);
		}else{
			if(pubExp.compareTo(BigInteger.valueOf(3)) < 0){
				return null;
			}
			if(pubExp.bitLength() >= bits){
				return null;
			}
		}
		
		// The first prime gets the extra bit when bits is odd. For bits = 2049, pLen = 1025 and
		// qLen = 1024.
		int pLen = (bits + 1) / 2;
		int qLen = bits - pLen;
		BigInteger p = null;
		BigInteger q = null;
		BigInteger modulus = null;
		BigInteger sub;
		if (sr == null) {
			sr = new SecureRandom();
		}
		while(true){
			p = BigInteger.probablePrime(pLen, sr);
			q = BigInteger.probablePrime(qLen, sr);
			modulus = p.multiply(q);
			// Two primes of pLen and qLen bits can multiply to bits - 1 bits, so the loop redraws
			// both until the modulus has exactly the requested length.
			if (modulus.bitLength() != bits)
				continue;
			sub = p.subtract(q).abs();
			// Rejects primes that are too close together. For bits = 2048, |p - q| must be longer
			// than 924 bits.
			if (sub.bitLength() <= (bits / 2) - 100)
				continue;
			
			BigInteger p_1 = p.subtract(BigInteger.ONE);
			BigInteger q_1 = q.subtract(BigInteger.ONE);
			// e must be coprime to both p - 1 and q - 1. Otherwise it has no inverse and the
			// modInverse call below would throw.
			BigInteger gcd = p_1.gcd(pubExp);
			if(!gcd.equals(BigInteger.ONE)){
				continue;
			}
			
			gcd = q_1.gcd(pubExp);
			if(!gcd.equals(BigInteger.ONE)){
				continue;
			}
			
			gcd = p_1.gcd(q_1);
			// Uses lcm(p - 1, q - 1) rather than (p - 1)(q - 1), so d is the smallest valid
			// exponent. check() accepts either form.
			BigInteger phi = p_1.multiply(q_1).divide(gcd);
			BigInteger privateExponent = pubExp.modInverse(phi);
			
			// Retries when d is shorter than half the key length, for example under 1024 bits for
			// a 2048-bit key.
			if(privateExponent.bitLength() < bits / 2){
				continue;
			}
			
			BigInteger dP1 = privateExponent.mod(p_1);
			BigInteger dQ1 = privateExponent.mod(q_1);
			BigInteger invQ = q.modInverse(p);
			RSAPrivateKey rsa = new RSAPrivateKey(modulus, pubExp, privateExponent, p, q, dP1, dQ1, invQ);
			// Marks a freshly generated key as already verified, so check() returns true without
			// running its tests.
			rsa.isCheck = true;
			return rsa;
		}
		
	}
	/**
	 * Generates RSA key pair with (2^16) + 1 public exponent
	 * @param bits Key length
	 * @return RSA key object
	 */
	public static RSAPrivateKey generateKeyPair(int bits) {
		return generateKeyPair(bits, null);
	}
	
	/**
	 * If this private key haven't public exponent then return null.
	 * @return RSA public key object
	 */
	public RSAPublicKey getPublicKey(){
		if(publicExponent == null){
			return null;
		}
		return new RSAPublicKey(this.modulus, this.publicExponent);
	}
	/**
	 * Get modulus
	 * @return BigInteger
	 */
	public BigInteger getModulus() {
		return modulus;
	}
	/**
	 * Get public exponent
	 * @return BigInteger
	 */
	public BigInteger getPublicExponent() {
		return publicExponent;
	}
	/**
	 * Get private exponent
	 * @return Biginteger
	 */
	public BigInteger getPrivateExponent() {
		return privateExponent;
	}
	/**
	 * Get first prime of this key
	 * @return BigInteger
	 */
	public BigInteger getPrime1(){
		return prime1;
	}
	/**
	 * Get second prime of this key
	 * @return BigInteger
	 */
	public BigInteger getPrime2(){
		return prime2;
	}
	
	/**
	 * Get First factor's CRT exponent
	 * @return BigInteger
	 */
	public BigInteger getExponent1() {
		return exponent1;
	}
	
	/**
	 * Get Second factor's CRT exponent
	 * @return BigInteger
	 */
	public BigInteger getExponent2() {
		return exponent2;
	}
	
	/**
	 * Get CRT coeffieient
	 * @return BigInteger
	 */
	public BigInteger getCoefficient() {
		return coefficient;
	}
	/**
	 * Get RSA key length
	 * @return key length
	 */
	public int getBits() {
		return this.modulus.bitLength();
	}
	/**
	 * PKCS#1 V2.1 stardard core primitive decryption
	 * @param c Data to post decrypt.
	 * @return Clear data 
	 */
	public byte[] rsadp(byte[] c){
		BigInteger cBn = new BigInteger(1, c);
		// Input must be below the modulus. Leading zero bytes are ignored because the value is
		// parsed as unsigned.
		if(cBn.compareTo(modulus) >= 0){
			return null;
		}
		BigInteger m = null;
		// CRT path (Garner): m = m2 + q * ((m1 - m2) * qInv mod p). BigInteger.mod always returns
		// a non-negative value, so a negative m1 - m2 is handled.
		if((prime1 != null) && (prime2 != null) && (exponent1 != null) && (exponent2 != null) && (coefficient != null)){ 
			BigInteger m1 = cBn.modPow(exponent1, prime1);
			BigInteger m2 = cBn.modPow(exponent2, prime2);
			BigInteger h = m1.subtract(m2);
			h = h.multiply(coefficient);
			h = h.mod(prime1);
			BigInteger qh = h.multiply(prime2);
			m = m2.add(qh);
			if(m.compareTo(modulus) > 0){
				m = m.mod(modulus);
			}
		}else{
			if(privateExponent == null){
				return null;
			}
			m = cBn.modPow(privateExponent, modulus);
		}
		// The decryption callers read fixed positions (m[0], m[1]), so the result is encoded
		// against the key bit length.
		return RSAPublicKey.unsignedBigIntegerEncode(getBits(), m);
	}
	/**
	 * Signature primitive
	 * @param m Message to sign
	 * @return Siganture
	 */
	public byte[] rsasp1(byte[] m) {
		return this.rsadp(m);
	}
	/**
	 * PKCS#1 V1.5 stardard encrypt scheme
	 * @param c The ciphertext to decrypt
	 * @return The clear data, or null if failed to decrypt the ciphertext.
	 */
	public byte[] rsaes_pkcs1_v1_5_decrypt(byte[] c){
		int k = (getBits() + 7) / 8;
		// The ciphertext must be exactly k bytes. For a 2048-bit key that is 256 bytes.
		if(c.length != k){
			return null;
		}
		/*错误判断后置*/
		byte[] m = rsadp(c);
		if(m == null){
			return null;
		}
		// Every check only sets hasError and the scan keeps running, so a bad header and bad
		// padding take the same path to the null result.
		boolean hasError = false;
		if(m[0] != 0){
			hasError = true;
		}
		if(m[1] != 2){
			hasError = true;
		}
		int length = -1;
		for(int i = 2; i < m.length; i ++){
			if((m[i] == 0) && (length < 0) && (!hasError)){
				// A zero separator before index 10 means fewer than 8 padding bytes, which is
				// rejected.
				if(i < 10){
					hasError = true;
				}else if(length < 0){
					// Length counts the bytes after the first zero separator. With k = 128 and the
					// separator at index 10, the length is 117.
					length = m.length - 1 - i;
				}
			}
		}
		if(hasError){
			return null;
		}
		if(length < 0){
			return null;
		}
		byte[] retValue = new byte[length];
		for(int i = 0; i < length; i ++){
			retValue[i] = m[m.length - length + i];
		}
		return retValue;
	}
	
	/**
	 * PKCS#1 V2.1 stardard encrypt scheme
	 * @param c The ciphertext to decrypt
	 * @param L The Label. Generally should a NULL.
	 * @param hashOject Use the specified #Hash# object.
	 * @param maskFunction Use the specified mask generation function.
	 * @return The clear data, or null if failed to decrypt the ciphertext.
	 */
	public byte[] rsaes_oaep_decrypt(byte[] c, byte[] L, Hash hashOject, IMGF maskFunction){
		int k = (getBits() + 7) / 8;
		if(c.length != k){
			return null;
		}
		byte[] m = rsadp(c);
		if(m == null){
			return null;
		}
		if(L == null){
			L = new byte[0];
		}
		int hLen = hashOject.getHashLength();
		// The block needs room for two hashes plus two bytes. With a 32-byte hash, k must be at
		// least 66.
		if(k < (2 * hLen + 2)){
			return null;
		}
		hashOject.reset();
		hashOject.update(L, 0, L.length);
		byte[] lHash = hashOject.doFinal();
		
		boolean hasError = false;
		if(m[0] != 0x00){
			hasError = true;
		}
		
		byte[] maskedSeed = new byte[hLen];
		for(int i = 0; i < maskedSeed.length; i ++){
			maskedSeed[i] = m[i + 1];
		}
		
		byte[] maskedDB = new byte[k - hLen - 1];
		for(int i = 0; i < maskedDB.length; i ++){
			maskedDB[i] = m[i + 1 + hLen];
		}
		
		byte[] seedMask = maskFunction.mgf(maskedDB, hLen);
		// A null mask is replaced with zeros so the remaining steps still run, and hasError alone
		// decides the result.
		if(seedMask == null){
			hasError = true;
			seedMask = new byte[hLen];
		}
		byte[] seed = new byte[hLen];
		for(int i = 0; i < hLen; i ++){
			seed[i] = (byte)(maskedSeed[i] ^ seedMask[i]);
		}
		
		byte[] dbMask = maskFunction.mgf(seed, k - hLen - 1);
		if(dbMask == null){
			hasError = true;
			dbMask = new byte[k - hLen - 1];
		}
		byte[] DB = new byte[k - hLen - 1];
		for(int i = 0; i < k - hLen - 1; i ++){
			DB[i] = (byte)(maskedDB[i] ^ dbMask[i]);
		}
		
		// The first hLen bytes of DB must equal the hash of the label. An empty label is hashed
		// when L is null.
		for(int i = 0; i < hLen; i ++){
			if(DB[i] != lHash[i]){
				hasError = true;
			}
		}
		
		int length = -1;
		// After the label hash, DB may hold only zero bytes and then a single 0x01. Any other byte
		// before the 0x01 sets the error. Once the 0x01 is found, every later byte is message.
		for(int i = hLen; i < DB.length; i ++){
			if(DB[i] == 0x00){
				continue;
			}
			if((DB[i] == 0x01) || (length >= 0)){
				if(length < 0){
					if(hasError){
						continue;
					}else{
						length = DB.length - i - 1;
					}
				}
				continue;
			}else{
				hasError = true;
			}
		}
		
		if(hasError){
			return null;
		}
		
		if(length < 0){
			return null;
		}
		
		byte[] retValue = new byte[length];
		for(int i = 0; i < length; i ++){
			retValue[i] = DB[i + DB.length - length];
		}
		return retValue;
	}
	
	/**
	 * PKCS#1 V2.1 stardard encrypt scheme
	 * @param c The ciphertext to decrypt
	 * @param L The Label. Generally should a NULL.
	 * @param hashOject Use the specified #Hash# object.
	 * @return The clear data, or null if failed to decrypt the ciphertext.
	 */
	public byte[] rsaes_oaep_decrypt(byte[] c, byte[] L, Hash hashOject){
		return rsaes_oaep_decrypt(c, L, hashOject, new MGF1(hashOject));
	}
	/**
	 * PKCS#1 V2.1 stardard encrypt scheme
	 * @param c The ciphertext to decrypt
	 * @param hashOject Use the specified #Hash# object.
	 * @return The clear data, or null if failed to decrypt the ciphertext.
	 */
	public byte[] rsaes_oaep_decrypt(byte[] c, Hash hashOject){
		return rsaes_oaep_decrypt(c, new byte[0], hashOject, new MGF1(hashOject));
	}
	/**
	 * PKCS#1 v2.1 standard signature algorithm
	 * @param mHash Message summary, note: The summary must be generated by the corresponding hashObject
	 * @param sLen Salt length
	 * @param hashObject Hash object used in the encoding
	 * @param maskFunction Use the maskFunction to generate mask
	 * @param randObject Use the specified #SecureRandomGenerator# object to generate salt
	 * @return Signature
	 */
	public byte[] rsassa_pss_sign(byte[] mHash, int sLen, Hash hashObject, IMGF maskFunction, SecureRandomGenerator randObject) {
		// The encoded message is one bit shorter than the modulus. For a 2048-bit key, emBits =
		// 2047 and emLen = 256.
		int emBits = this.getBits() - 1;
		int emLen = (emBits + 7) / 8;
		int hLen = hashObject.getHashLength();
		// The block must hold the hash, the salt, the 0x01 separator and the trailer byte.
		if(emLen < (hLen + sLen + 2)){
			return null;
		}
		// mHash must already be a digest of the same hash object, so only its length is checked
		// here.
		if(mHash.length != hLen){
			return null;
		}
		if(randObject == null){
			randObject = JCESecureRandomGenerator.getInstance();
		}
		byte[] salt = null;
		try{
			salt = randObject.generate(sLen);
		}catch(PkiException e){
			return null;
		}
		byte[] zero = new byte[8];
		for(int i = 0; i < 8; i  ++){
			zero[i] = 0;
		}
		// Hashes eight zero bytes, then mHash, then the salt, in that order. The verifying side
		// rebuilds the same input.
		hashObject.reset();
		hashObject.update(zero, 0, zero.length);
		hashObject.update(mHash, 0, mHash.length);
		hashObject.update(salt, 0, salt.length);
		byte[] H = hashObject.doFinal();
		byte[] DB = new byte[emLen - hLen - 1];
		for(int i = 0; i < emLen - sLen - hLen - 2; i ++){
			DB[i] = 0;
		}
		// DB is laid out as zero padding, then 0x01, then the salt at the very end.
		DB[emLen - sLen - hLen - 2] = 0x01;
		for(int i = 0; i < sLen; i ++){
			DB[i + DB.length - sLen] = salt[i];
		}
		byte[] dbMask = maskFunction.mgf(H, emLen - hLen - 1);
		for(int i = 0; i < DB.length; i ++){
			DB[i] ^= dbMask[i];
		}
		
		
		
		int bits = 8 * emLen - emBits;
		// Clears the top bits of EM that lie above emBits, which keeps EM below the modulus. For
		// 2048 bits, bits = 1 and the mask is 0x7F. When emBits is a multiple of 8, the mask is
		// 0xFF and nothing is cleared.
		int value = (1 << (8 - bits)) - 1;
		DB[0] = (byte) (DB[0] & value);
		byte[] EM = new byte[emLen];
		for(int i = 0; i < DB.length; i  ++){
			EM[i] = DB[i];
		}
		for(int i = 0; i < hLen; i ++){
			EM[DB.length + i] = H[i];
		}
		// Fixed trailer byte that the verifying side checks.
		EM[EM.length - 1] = (byte)-68;
		return rsasp1(EM);
	}
	/**
	 * PKCS#1 v2.1 standard signature algorithm
	 * @param mHash Message summary, note: The summary must be generated by the corresponding hashObject
	 * @param sLen Salt length
	 * @param hashObject Hash object used in the encoding
	 * @param randObject Use the specified #SecureRandomGenerator# object to generate salt
	 * @return Signature
	 */
	public byte[] rsassa_pss_sign(byte[] mHash, int sLen, Hash hashObject, SecureRandomGenerator randObject) {
		return rsassa_pss_sign(mHash, sLen, hashObject, new MGF1(hashObject), randObject);
	}
	/**
	 * PKCS#1 v2.1 standard signature algorithm
	 * @param mHash Message summary, note: The summary must be generated by the corresponding hashObject
	 * @param sLen Salt length
	 * @param hashObject Hash object used in the encoding
	 * @return Signature
	 */
	public byte[] rsassa_pss_sign(byte[] mHash, int sLen, Hash hashObject) {
		return rsassa_pss_sign(mHash, sLen, hashObject, new MGF1(hashObject), null);
	}
	/**
	 * PKCS#1 V1.5 stardard signature scheme
	 * @param mHash Message summary. Note: the mHash must contain the digestInfo header
	 * @return Signature
	 */
	public byte[] rsassa_pkcs_v1_5_sign(byte[] mHash) {
		int emLen = (getBits() + 7) / 8;
		int hLen = mHash.length;
		// The padding must hold at least 8 0xFF bytes plus three fixed bytes.
		if(emLen < (hLen + 11)){
			return null;
		}
		byte[] EM = new byte[emLen];
		EM[0] = 0;
		EM[1] = 1;
		// For a 256-byte key and a 51-byte input, 202 0xFF bytes are written between 00 01 and the
		// 00 separator.
		for(int i = 0; i < emLen - hLen - 3; i ++){
			EM[2 + i] = (byte)-1;
		}
		EM[emLen - hLen - 1] = 0;
		for(int i = 0; i < hLen; i ++){
			EM[EM.length - hLen + i] = mHash[i];
		}
		return rsasp1(EM);
	}
	/**
	 * PKCS#1 V1.5 stardard signature scheme
	 * @param hashAlgo Digest type
	 * @param mHash Message summary.
	 * @return Signature
	 */
	public byte[] rsassa_pkcs_v1_5_sign(int hashAlgo, byte[] mHash) {
		byte[] tbs = encodeDigestInfo(hashAlgo, mHash);
		if(tbs == null){
			return null;
		}
		return rsassa_pkcs_v1_5_sign(tbs);
	}
	
	/**
	 * Prepends a fixed prefix per algorithm constant. Returns null for an unknown constant or when
	 * mHash has the wrong length for that algorithm, for example anything but 32 bytes for SHA256
	 * or SM3.
	 */
	static byte[] encodeDigestInfo(int digestAlgo, byte[] mHash){
		byte[] header;
		if(digestAlgo == SHA1){
			if(mHash.length != 20){
				return null;
			}
			header = new byte[]{(byte)0x30, 0x21, (byte)0x30, 0x09, (byte)0x06, 0x05, (byte)0x2B, 0x0E, 0x03, 0x02,0x1A , 0x05, 0x00, 0x04, 0x14}; 
		}else if(digestAlgo == SHA224){
			if(mHash.length != 28){
				return null;
			}
			header = new byte[]{(byte)0x30, 0x2D, (byte)0x30, 0x0D, (byte)0x06, 0x09, 0x60, (byte)0x86,0x48 , 0x01, 0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1C};
		}else if(digestAlgo == SHA256){
			if(mHash.length != 32){
				return null;
			}
			header = new byte[]{0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86,0x48 , 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
		}else if(digestAlgo == SHA384){
			if(mHash.length != 48){
				return null;
			}
			header = new byte[]{0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86,0x48 , 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30};
		}else if(digestAlgo == SHA512){
			if(mHash.length != 64){
				return null;
			}
			header = new byte[]{0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86,0x48 , 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40};
		}else if(digestAlgo == SM3){
			if(mHash.length != 32){
				return null;
			}
			header = new byte[]{0x30, 0x30, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte)0x81,0x1C , (byte)0xCF, 0x55, 0x01, (byte)0x83, 0x11, 0x05, 0x00, 0x04, 0x20};
		}else{
			return null;
		}
		byte[] digestInfo = new byte[header.length + mHash.length];
		System.arraycopy(header, 0, digestInfo, 0, header.length);
		System.arraycopy(mHash, 0, digestInfo, header.length, mHash.length);
		return digestInfo;
	}
	/**
	 * Check the key's correct
	 * @return true correct, false incorrect
	 */
	public boolean check(){
		// The result is cached. Once a key passes, or was generated here, later calls return true
		// without testing again.
		if(isCheck){
			return true;
		}
		if(modulus == null){
			return false;
		}
		if(publicExponent == null){
			return false;
		}
		if(modulus.signum() <= 0){
			return false;
		}
		if(publicExponent.signum() <= 0){
			return false;
		}
		
		if(modulus.compareTo(publicExponent) <= 0){
			return false;
		}
		
		if(privateExponent != null){
			if(modulus.compareTo(privateExponent) <= 0){
				return false;
			}
		}
		
		if((prime1 != null) && (prime2 != null) && (exponent1 != null) && (exponent2 != null) && (coefficient != null)){
		}else if((prime1 == null) && (prime2 == null) && (exponent1 == null) && (exponent2 == null) && (coefficient == null)){
		}else{
			return false;
		}
		
		int mLen = (this.modulus.bitLength() + 7) / 8;
		// Rejects moduli shorter than 64 bytes, which means anything up to 504 bits.
		if(mLen < 64){
			return false;
		}
		byte[] data = new byte[mLen];
		
		if(prime1 != null){
			if(!prime1.isProbablePrime(100)){
				return false;
			}
			if(!prime2.isProbablePrime(100)){
				return false;
			}
			
			BigInteger n = prime1.multiply(prime2);
			if(!n.equals(this.modulus)){
				return false;
			}
			
			if(this.privateExponent != null){
				BigInteger p_1 = prime1.subtract(BigInteger.ONE);
				BigInteger q_1 = prime2.subtract(BigInteger.ONE);
				BigInteger phi = p_1.multiply(q_1);
				if(!this.publicExponent.gcd(phi).equals(BigInteger.ONE)){
					return false;
				}
				// d is accepted if it is the inverse of e modulo (p - 1)(q - 1) or modulo lcm(p -
				// 1, q - 1). generateKeyPair produces the lcm form.
				BigInteger d = this.publicExponent.modInverse(phi);
				if(!d.equals(privateExponent)){
					phi = phi.divide(p_1.gcd(q_1));
					d = this.publicExponent.modInverse(phi);
					if(!d.equals(privateExponent)){
						return false;
					}
				}
			}
		}
		
		// Test block 00 01 ... 01. The leading zero keeps it below the modulus, and it must
		// round-trip through the public and private operations.
		data[0] = 0;
		data[1] = 1;
		data[data.length - 1] = 1;
		
		byte[] cipher = null;
		byte[] m = null;
		
		// getPublicKey cannot return null here because publicExponent was checked above.
		cipher = getPublicKey().rsaep(data);
		if(cipher == null){
			return false;
		}
		
		m = this.rsadp(cipher);
		if(m == null){
			return false;
		}
		
		for(int i = 0; i < data.length; i ++){
			if(data[i] != m[i]){
				return false;
			}
		}
		this.isCheck = true;
		return true;
	}
	/**
	 * Encode the private key to RSAPrivateKey structure
	 * @return Encode
	 */
	public byte[] encode() {
		// Only a full key with all CRT fields can be encoded. The version field is written as 0.
		if(publicExponent == null){
			return null;
		}
		if(privateExponent == null){
			return null;
		}
		if(prime1 == null){
			return null;
		}
		if(prime2 == null){
			return null;
		}
		if(exponent1 == null){
			return null;
		}
		if(exponent2 == null){
			return null;
		}
		if(coefficient == null){
			return null;
		}
		try{
			Sequence seq = new Sequence((SequenceType)ASN1TypeManager.getInstance().get("RSAPrivateKey"));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(0L));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(modulus));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(publicExponent));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(privateExponent));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(prime1));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(prime2));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(exponent1));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(exponent2));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(coefficient));
			return seq.encode();
		}catch(ASN1Exception e){
			return null;
		}
	}
	
	/**
	 * Get the encode of private key in PrivateKeyInfo structure.
	 * @return Encode
	 */
	public byte[] getPrivateKeyInfoEncode(){
		try{
			byte[] privateKey = this.encode();
			if(privateKey == null){
				return null;
			}
			int version = 0;
			AlgorithmIdentifier privateKeyAlgorithm = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.1");
			PrivateKeyInfo info = new PrivateKeyInfo(version, privateKeyAlgorithm, privateKey, null);
			return info.getASN1Object().encode();
		}catch(PkiException e){
			return null;
		}
	}
}
