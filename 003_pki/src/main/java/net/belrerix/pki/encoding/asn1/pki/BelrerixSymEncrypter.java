/*
 * Runs symmetric encryption or decryption through a Device cipher chosen by the identifier's OID.
 * cipher maps the OID to an algorithm code, checks the key length where required, and gathers that
 * algorithm's extra input. This input is an IV from getIV, the effective key bits and IV from
 * RC2CBCParameter, or an RC4 salt appended to the key. It then configures a Cipher, runs it over
 * the data slice and frees it in a finally block; the Device is held by the instance and released
 * by free.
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

public final class BelrerixSymEncrypter 
implements SymEncrypter,Freeable{
	private Device device;
	
	public BelrerixSymEncrypter() throws PkiException{
		this.device = Device.getPseudoDevice();
		if(this.device == null){
			throw new PkiException("get software device fail");
		}
	}
	
	public BelrerixSymEncrypter(Device device) throws PkiException{
		this.device = device.dup();
		if(this.device == null){
			throw new PkiException("device dup fail");
		}
	}
	
	@Override
	public byte[] cipher(boolean enc,byte[] key,AlgorithmIdentifier encAlgo,byte[] data,
						 int offset,int len) throws PkiException {
		String algoOid = encAlgo.getOid();
		
		byte[] iv = null;
		int algo = 0;
		int bits = 0;
		
		boolean hasRC4Salt = false;
		if(algoOid.equals("1.3.14.3.2.7")){
			algo = 8388608;
			iv = getIV(encAlgo);
		}
		else if(algoOid.equals("1.2.840.113549.3.7")){
			// Key lengths are checked only in the 3DES and AES branches; the three AES OIDs share
			// code 41943040 and differ only in the required length, so a 16-byte key under the
			// AES-256 OID is rejected.
			if(key.length != 24){
				throw new PkiException("3des's key length must be 24");
			}
			algo = 16777216;
			iv = getIV(encAlgo);
		}
		else if(algoOid.equals("2.16.840.1.101.3.4.1.2")){
			if(key.length != 16){
				throw new PkiException("aes-128's key length must be 16");
			}
			algo = 41943040;
			iv = getIV(encAlgo);
		}
		else if(algoOid.equals("2.16.840.1.101.3.4.1.22")){
			if(key.length != 24){
				throw new PkiException("aes-192's key length must be 24");
			}
			algo = 41943040;
			iv = getIV(encAlgo);
		}
		else if(algoOid.equals("2.16.840.1.101.3.4.1.42")){
			if(key.length != 32){
				throw new PkiException("aes-256's key length must be 32");
			}
			algo = 41943040;
			iv = getIV(encAlgo);
		}
		else if(algoOid.equals("1.2.840.113549.3.2")){
			algo = 33554432;
			
			ASN1Object param = encAlgo.getParam();
			if(param == null){
				throw new PkiException("no rc2 algorithm param");
			}
			
			RC2CBCParameter rc2Param = new RC2CBCParameter((Sequence) param.to(RC2CBCParameter.getASN1Type()));
			
			bits = rc2Param.getEffectiveKeyBits();
			
			iv = rc2Param.getIV();
		}
		else if(algoOid.equals("1.2.840.113549.3.4")){
			algo = 25165824;
			
			// an optional salt is appended to the RC4 key
			ASN1Object param = encAlgo.getParam();
			// An undecoded parameter is judged by its tag: tag 4 (octet string) is converted and
			// appended as salt, tag 5 (null) means no salt, and any other tag fails.
			if(param instanceof net.belrerix.pki.encoding.asn1.Unknown){
				net.belrerix.pki.encoding.asn1.Unknown any = (net.belrerix.pki.encoding.asn1.Unknown)param;
				if(any.getTagNumber() == 4){
					byte[] salt = ((OctetString)param.to(OctetStringType.getInstance())).getValue();
					
					// Salting builds a new array, e.g. a 5-byte key and an 11-byte salt give a
					// 16-byte key, leaving the caller's key array unchanged.
					byte[] newKey = new byte[key.length+salt.length];
					System.arraycopy(key, 0, newKey, 0, key.length);
					System.arraycopy(salt, 0, newKey, key.length, salt.length);
					
					key = newKey;
					hasRC4Salt = true;
				}
				else if(any.getTagNumber() != 5){
					throw new PkiException("bad rc4 algorithm param");
				}
			}
			else if(param instanceof OctetString){
				byte[] salt = ((OctetString)param).getValue();
				
				byte[] newKey = new byte[key.length+salt.length];
				System.arraycopy(key, 0, newKey, 0, key.length);
				System.arraycopy(salt, 0, newKey, key.length, salt.length);
				
				key = newKey;
				hasRC4Salt = true;
			}
			else if(!(param instanceof Null)){
				throw new PkiException("bad rc4 algorithm param");
			}
		}
		else if(algoOid.equals("1.3.6.1.4.1.18760.8.1")){
			algo = 67108864;
			iv = getIV(encAlgo);
		}
		else if(algoOid.equals("1.3.6.1.4.1.18760.8.2")){
			algo = 54525952;
			iv = getIV(encAlgo);
		}
		else if(algoOid.equals("1.3.6.1.4.1.18760.8.3") || algoOid.equals("1.2.156.10197.1.104.1")){
			algo = 79691776;
			iv = getIV(encAlgo);
		}
		else if(algoOid.equals("1.2.156.10197.1.102")){
			// These three codes take no IV, so their branches skip getIV.
			algo = 62914560;
		}
		else if(algoOid.equals("1.2.156.10197.1.103")){
			algo = 50331648;
		}
		else if(algoOid.equals("1.2.156.10197.1.104")){
			algo = 75497472;
		}
		else{
			throw new PkiException("unknown algorithm");
		}
		
		// Declared null before try so finally frees only a cipher that was actually created.
		Cipher cipher = null;
		try{
			cipher = device.newCipher(algo);
		
			cipher.setKey(key);
			// RC4 and the algorithms above without an IV get neither IV nor padding
			if(algo != 25165824 &&
			   algo != 62914560 &&
			   algo != 50331648 &&
			   algo != 75497472){
				// IV and padding mode 2 are set together, only for codes outside the no-IV list.
				cipher.setIV(iv);
				cipher.setPadding(2);
			}
			// Effective key bits apply only to the RC2 code and come from its decoded parameters.
			if(algo == 33554432){
				cipher.setEffectiveKeyBits(bits);
			}
			cipher.init(enc);
			
			return cipher.cipher(data, offset, len);
		}
		finally{
			if(cipher != null){
				cipher.free();
			}
			// Only the salted key is wiped because it is a local copy; wiping an unsalted key
			// would zero the caller's array.
			if(hasRC4Salt){
				Arrays.fill(key, (byte)0);
			}
		}
	}
	
	/**
	 * The IV may be a decoded octet string or an undecoded value converted to one; any other
	 * parameter, including null, throws before a cipher is created.
	 */
	private byte[] getIV(AlgorithmIdentifier encAlgo) throws PkiException{
		ASN1Object param = encAlgo.getParam();
		if(param instanceof OctetString){
			return ((OctetString)param).getValue();
		}
		if(param instanceof net.belrerix.pki.encoding.asn1.Unknown){
			return ((OctetString)param.to(OctetStringType.getInstance())).getValue();
		}
		throw new PkiException("bad algorithm param");
	}
	
	@Override
	public void free() {
		device.free();
	}
	
}
