/*
 * Runs a symmetric cipher over a byte range, encrypting or decrypting according to enc, with the
 * algorithm and its parameters taken from an AlgorithmIdentifier. cipher first picks a device
 * cipher id from the OID and checks the key length where a size is fixed. It reads the IV, the RC2
 * parameters or an RC4 salt from the parameters. It then creates a Cipher on the held device, sets
 * key, IV, padding and RC2 effective bits, initialises it and runs it once. Each Cipher is freed
 * after its call; the device is freed only by free.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Arrays;

import net.belrerix.pki.Cipher;
import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.Unknown;

public final class BelrerixSymEncrypter implements SymEncrypter, Freeable {

	private Device device;
	
	public BelrerixSymEncrypter() throws PkiException {
		this.device = Device.getPseudoDevice();
		if(this.device == null) {
			throw new PkiException("get software device fail");
		}
	}

	public BelrerixSymEncrypter(Device device) throws PkiException {
		this.device = device.dup();
		if(this.device == null) {
			throw new PkiException("device dup fail");
		}
	}

	public byte[] cipher(
		boolean enc, 
		byte[] key, 
		AlgorithmIdentifier algo, 
		byte[] data,
		int offset,
		int length) throws PkiException {
		String algoOid = algo.getOid();
		byte[] iv = null;
		int algoId = 0;
		int bits = 0;
		// Set only when an RC4 salt makes key point to a new buffer built here; that buffer is
		// wiped in finally, and the caller's array is never zeroed.
		boolean hasRC4Salt = false;
		if(algoOid.equals("1.3.14.3.2.7")) { // desCBC
			algoId = 8388608;
			iv = getIV(algo);
		}
		else if(algoOid.equals("1.2.840.113549.3.7")) { // des3CBC
			if(key.length != 24) {
				throw new PkiException("3des's key length must be 24");
			}
			algoId = 16777216;
			iv = getIV(algo);
		}
		else if(algoOid.equals("2.16.840.1.101.3.4.1.2")) { // aes128CBC
			if(key.length != 16) {
				throw new PkiException("aes-128's key length must be 16");
			}
			algoId = 41943040;
			iv = getIV(algo);
		}	
		else if(algoOid.equals("2.16.840.1.101.3.4.1.22")) { // aes192CBC
			if(key.length != 24) {
				throw new PkiException("aes-192's key length must be 24");
			}
			// AES-192 and AES-256 reuse the AES-128 device id; these branches differ only in the
			// key length they require.
			algoId = 41943040;
			iv = getIV(algo);
		}
		else if(algoOid.equals("2.16.840.1.101.3.4.1.42")) { // aes256CBC
			if(key.length != 32) {
				throw new PkiException("aes-256's key length must be 32");
			}
			algoId = 41943040;
			iv = getIV(algo);
		}
		else if(algoOid.equals("1.2.840.113549.3.2")) { // rc2CBC
			algoId = 33554432;
			ASN1Object param = algo.getParam();
			if(param == null) {
				throw new PkiException("no rc2 algorithm param");
			}
			// The parameter is converted to the RC2CBCParameter shape, which supplies the IV and
			// the effective key bits later passed to setEffectiveKeyBits.
			RC2CBCParameter rc2Param = new RC2CBCParameter(
					(Sequence)param.to(RC2CBCParameter.getASN1Type()));
			bits = rc2Param.getEffectiveKeyBits();
			iv = rc2Param.getIV();
		}
		else if(algoOid.equals("1.2.840.113549.3.4")) {
			algoId = 25165824;
			ASN1Object param = algo.getParam();
			// Accepts three shapes: a [4] tag holding an octet string salt, a bare octet string
			// salt, or NULL. A [5] tag is accepted and ignored, and anything else throws.
			if(param instanceof Unknown) {
				Unknown any = (Unknown)param;
				// rc4Salt ::= [4] EXPLICIT OCTET STRING
				// rc4RandomSelection ::= [5] NULL
				if(any.getTagNumber() == 4) {
					// rc4 salt
					byte[] salt = ((OctetString)param.to(
							OctetStringType.getInstance())).getValue();
					// The salt goes after the key: a 5-byte key with an 11-byte salt becomes a
					// 16-byte key, with bytes 0 to 4 from the key and 5 to 15 from the salt.
					byte[] newKey = new byte[key.length+salt.length];
					System.arraycopy(key, 0, newKey, 0, key.length);
					System.arraycopy(salt, 0, newKey, key.length, salt.length);
					key = newKey;
					hasRC4Salt = true;
				} 
				else if (any.getTagNumber() == 5) {
					// rc4RandomSelection
					// ignore
				} 
				else {
					throw new PkiException("bad rc4 algorithm param");
				}
			}
			else if(param instanceof OctetString) {
				// rc4 salt
				byte[] salt = ((OctetString)param).getValue();
				byte[] newKey = new byte[key.length+salt.length];
				System.arraycopy(key, 0, newKey, 0, key.length);
				System.arraycopy(salt, 0, newKey, key.length, salt.length);
				key = newKey;
				hasRC4Salt = true;
			}
			else if (param instanceof Null){
				// ignore
			}
			else {
				throw new PkiException("bad rc4 algorithm param");
			}
		}
		else if(algoOid.equals("1.3.6.1.4.1.18760.8.1")) {
			algoId = 67108864;
			iv = getIV(algo);
		}
		else if(algoOid.equals("1.3.6.1.4.1.18760.8.2")) {
			algoId = 54525952;
			iv = getIV(algo);
		}
		else if(algoOid.equals("1.3.6.1.4.1.18760.8.3")) {
			algoId = 79691776;
			iv = getIV(algo);
		}
		else {
			throw new PkiException("unknown algorithm");
		}
		Cipher cipher = null;
		try {
			cipher = this.device.newCipher(algoId);
			cipher.setKey(key);
			if(algoId == 25165824) {
				// rc4 is a stream cipher: no iv, no padding
			}
			else {
				cipher.setIV(iv);
			    cipher.setPadding(2);
			}
			if(algoId == 33554432) {
				cipher.setEffectiveKeyBits(bits);
			}
			cipher.init(enc);
			return cipher.cipher(data, offset, length);
		}
		finally {
			if(cipher != null) {
				cipher.free();
			}
			// Zeroes the salted buffer even when the cipher call throws.
			if(hasRC4Salt) {
				Arrays.fill(key, (byte)0);
			}
		}
	}
	

	/**
	 * Accepts a parameter that is already an OctetString, or an Unknown that converts to one; a
	 * null parameter fails both instanceof tests and throws.
	 */
	private byte[] getIV(AlgorithmIdentifier algo) throws PkiException {
		ASN1Object param = algo.getParam();
		if(param instanceof OctetString) {
			return ((OctetString)param).getValue();
		}
		else if(param instanceof Unknown) {
			return ((OctetString)param.to(
					OctetStringType.getInstance())).getValue();
		}
		else {
			throw new PkiException("bad algorithm param");
		}
	}

	public void free() {
		this.device.free();
	}

}
