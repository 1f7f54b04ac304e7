/*
 * Wraps one OTG token as a GeneralDevice and maps each device operation onto an SPI_DEVICE_HANDLE
 * call, treating a return code of 1 as success. update() must run first: it builds the handle, and
 * most other methods throw or return null while the handle is missing. getKeyPairNames() reads
 * every key pair's label and first certificate into a label-keyed cache, which the lookup, signing
 * and decrypt2 paths then search. signhash() checks that the certificate is in its validity period
 * and finds its key pair through that cache. For the algorithm codes 1 to 6 it pads the hash into
 * a fixed block before the device signs it; for code 25 it sends the raw hash.
 */
package net.belrerix.pki.haitai.otg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.IEnvelopedDataDecryptKey;
import net.belrerix.pki.IPrivateKeyDecrypt;
import net.belrerix.pki.ISignHash;
import net.belrerix.pki.IVerifyPwd;
import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;

public class HaikeyOtgDevice extends GeneralDevice {
	
	/**
	 * Token given at construction; each update() builds a new handle from it, and free() releases
	 * it.
	 */
	private OtgCosToken otgCosToken;
	/**
	 * Stays null until update() runs, which is how the public methods tell whether a device is
	 * connected.
	 */
	private SPI_DEVICE_HANDLE spi_device_handle;
	
	public HaikeyOtgDevice(OtgCosToken otgCosToken) {
		this.otgCosToken = otgCosToken;
	}

	/**
	 * Replaces any earlier handle on each call, so the cached key pairs in m_keypairNames are not
	 * refreshed by it.
	 */
	public boolean update() {
		spi_device_handle = new SPI_DEVICE_HANDLE(otgCosToken);
		int rv = spi_device_handle.GetDeviceInfomation();
		// The device reports success as 1; any other code yields false, but the new handle is
		// kept.
		if (rv != 1) return false;
		return true;
	}

	/**
	 * Returns null instead of throwing when update() has not run, unlike the password and label
	 * methods below.
	 */
	public String getId() throws PkiException {
		if (spi_device_handle == null) return null;
		return spi_device_handle.DeviceGetSerialNumber();
	}

	public String getTypeName() throws PkiException {
		if (spi_device_handle == null) return null;
		return spi_device_handle.DeviceGetLabel();
	}

	public void setTypeName(String typeName) throws PkiException {
		if (spi_device_handle == null) throw new PkiException("not connect device.");
		if (spi_device_handle.SetDeviceLabel(typeName) != 1) throw new PkiException("set device label fail.");
	}

	public boolean verifyPwd(int pwdType, String pwd) throws PkiException {
		if (spi_device_handle == null) throw new PkiException("not connect device.");
		// Only a return of 1 counts as a correct password; every other code, including retry-limit
		// results, becomes false.
		if (spi_device_handle.DeviceVerifyPwd(pwdType, pwd) == 1) return true;
		return false;
	}

	public int getPwdRetryNumber(int type) throws PkiException {
		if (spi_device_handle == null) throw new PkiException("not connect device.");
		// The device's value is passed through unchecked, so callers must interpret negative or
		// error codes themselves.
		return spi_device_handle.DeviceGetPwdRetryNum(type);
	}

	public boolean changePwd(int type, String oldpwd, String newpwd) throws PkiException {
		if (spi_device_handle == null) throw new PkiException("not connect device.");
		int rv = spi_device_handle.DeviceChangePwd(type, oldpwd, newpwd);
		if (rv == 1) return true;
		return false;
	}

	public boolean unlockPwd(int type, String sopwd, String newpwd) throws PkiException {
		if (spi_device_handle == null) throw new PkiException("not connect device.");
		int rv = spi_device_handle.DeviceUnlockPwd(type, sopwd, newpwd);
		if (rv == 1) return true;
		return false;
	}
	
	/**
	 * Maps each key pair label to its first exported certificate, or to null when none could be
	 * exported. It is filled only by getKeyPairNames() and is never cleared.
	 */
	private HashMap<String, Certificate> m_keypairNames = new HashMap<String, Certificate>();
	public List<String> getKeyPairNames() throws PkiException {
		if (spi_device_handle == null) throw new PkiException("not connect device.");
		List<String> keypairNames = new ArrayList<String>();
		int count = spi_device_handle.DeviceGetKeypairCount();
		// A zero or negative count returns an empty list and leaves the cache as it was.
		if (count <= 0) return keypairNames;
		for (int i=0; i<count; i++) {
			SPI_KEYPAIR_HANDLE hKeypair = spi_device_handle.DeviceGetKeypair(i);
			if (hKeypair == null) continue;
			String label = spi_device_handle.DeviceGetKeypairLabel(hKeypair);
			// Certificate slot 0 is exported before the label check, so a pair without a label is
			// still read but skipped.
			byte[] certblob = spi_device_handle.DeviceExportCertificate(hKeypair, 0);
			if (label == null) continue;
			keypairNames.add(label);
			// Two pairs with the same label both appear in the returned list, but the cache keeps
			// only the certificate of the later one.
			m_keypairNames.put(label, certblob == null ? null : new Certificate(certblob));
		}
		return keypairNames;
	}

	/**
	 * Certificates match when their DER encodings are equal byte for byte; a null on either side
	 * never matches.
	 */
	private final boolean isEqualCertificate(Certificate first, Certificate second) {
		if (first == null || second == null) return false;
		return isEqualByteArray(first.derEncode(), second.derEncode());
	}
	
	/**
	 * Plain element-by-element comparison that exits at the first difference; arrays of different
	 * lengths are rejected before the loop.
	 */
	private final boolean isEqualByteArray(byte [] first, byte [] second) {
		if (first.length != second.length) return false;
		for (int i=0; i<first.length; i++) {
			if (first[i] != second[i]) return false;
		}
		return true;
	}
	
	/**
	 * The cache is filled only when it is empty, so pairs added to the device after the first fill
	 * are not seen here.
	 */
	public String getKeyPairName(Certificate cert) throws PkiException {
		if (m_keypairNames.size() == 0) getKeyPairNames();
		if (m_keypairNames.size() == 0) throw new NonExistentException("not find keypair.");
		// HashMap order is unspecified, so if two labels hold equal certificates, which label is
		// returned is not defined.
		Iterator iterator = m_keypairNames.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			Certificate cert2 = (Certificate)entry.getValue();
			if (cert2 == null) continue;
			if (isEqualCertificate(cert, cert2))
				return (String)entry.getKey();
		}
		throw new NonExistentException("not find keypair.");
	}

	
	/**
	 * Uses the cache only to confirm that the name exists; the type itself comes from the text of
	 * the name.
	 */
	public int getKeyPairType(String keypairName) throws PkiException {
		if (keypairName == null) throw new PkiException("keypair name error.");
		if (m_keypairNames.size() == 0) getKeyPairNames();
		if (m_keypairNames.size() == 0) throw new NonExistentException("not find keypair.");
		Iterator iterator = m_keypairNames.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			String label = (String)entry.getKey();
			if (label.equals(keypairName)) {
				// the key type is encoded in the label
				if (keypairName.lastIndexOf("#RSA_") != -1) return KEYPAIR_TYPE_RSA;
				if (keypairName.lastIndexOf("#SM2_") != -1) return KEYPAIR_TYPE_SM2;
				return KEYPAIR_TYPE_UNKNOWN;
			}
		}
		throw new NonExistentException("not find keypair.");
	}

	
	public int getKeyPairBits(String keypairName) throws PkiException {
		if (keypairName == null) throw new PkiException("keypair name error.");
		if (m_keypairNames.size() == 0) getKeyPairNames();
		if (m_keypairNames.size() == 0) throw new NonExistentException("not find keypair.");
		Iterator iterator = m_keypairNames.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			String label = (String)entry.getKey();
			if (label.equals(keypairName)) {
				// Only exact markers count: "#RSA_2048#" gives 2048 and "#SM2_256#" gives 256, but
				// a marker such as "#RSA_4096#" falls through to -1.
				if (keypairName.lastIndexOf("#RSA_1024#") != -1) return 1024;
				if (keypairName.lastIndexOf("#RSA_2048#") != -1) return 2048;
				if (keypairName.lastIndexOf("#SM2_256#") != -1) return 256;
				return -1;
			}
		}
		throw new NonExistentException("not find keypair.");
	}

	
	/**
	 * Returns a one-element list for a known label, because the cache stores one certificate per
	 * label.
	 */
	public List<Certificate> getCerts(String keypairName) throws PkiException {
		List<Certificate> certlist = new ArrayList<Certificate>();
		if (keypairName == null) throw new PkiException("keypair name error.");
		if (m_keypairNames.size() == 0) getKeyPairNames();
		if (m_keypairNames.size() == 0) throw new NonExistentException("not find keypair.");
		Iterator iterator = m_keypairNames.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			String label = (String)entry.getKey();
			if (label.equals(keypairName)) {
				// The element is null when the pair had no exportable certificate, so callers may
				// receive a list holding only null.
				certlist.add((Certificate)entry.getValue());
				return certlist;
			}
		}
		throw new NonExistentException("not find keypair.");
	}

	public ISignHash getSignHashObject() throws PkiException  {
		return new HaikeySignHash(this);
	}

	
	public Signature getSignatureObjectForSign(Certificate cert, int flag, Object param) throws PkiException {
		ISignHash signHashObj = getSignHashObject();
		return new Signature(signHashObj, cert, flag, param);
	}

	
	public IEnvelopedDataDecryptKey getEnvelopedDataDecryptKeyObject() throws PkiException {
		return new HaikeyEnvlopedDataDecryptKey(this);
	}

	
	public IPrivateKeyDecrypt getPrivateKeyDecryptObject(String keypairName) throws PkiException {
		return new HaikeyPrivateKeyDecrypt(this, keypairName);
	}

	
	/**
	 * When set, decrypt() asks this callback to check the PIN first; when null, decryption goes
	 * ahead without a PIN step.
	 */
	IVerifyPwd iVerifyPwd = null;
	public void setVerifyPwdUIObject(IVerifyPwd iVerifyPwd) throws PkiException {
		this.iVerifyPwd = iVerifyPwd;
	}

	public void free() {
		otgCosToken.free();
	}
	
	/**
	 * Searches the device live rather than the cache, so it needs a handle from update() and
	 * returns the first pair whose label equals the name, or null.
	 */
	private SPI_KEYPAIR_HANDLE getKeypairHandle(String keypairName) {
		int count = spi_device_handle.DeviceGetKeypairCount();
		if (count > 0) {
			for (int i=0; i<count; i++) {
				SPI_KEYPAIR_HANDLE hKeypair = spi_device_handle.DeviceGetKeypair(i);
				if (hKeypair == null) continue;
				String label = spi_device_handle.DeviceGetKeypairLabel(hKeypair);
				if (label == null) continue;
				if (label.equals(keypairName)) return hKeypair;
			}
		}
		return null;
	}
	
	public byte[] decrypt(String keypairName, int flag, byte[] tbs) throws PkiException {
		SPI_KEYPAIR_HANDLE hKeypair = getKeypairHandle(keypairName);
		if (hKeypair == null) throw new PkiException("not find keypair.");
		
		// The callback receives this device, password type 1 and the password it supplies itself;
		// any result other than 1 stops the decryption.
		if (iVerifyPwd != null) {
			if (iVerifyPwd.verifyPwd(this, 1, iVerifyPwd.getPwd()) != 1)
				throw new PkiException("verify pin error");
		}
		
		return spi_device_handle.DevicePrivateKeyDecrypt(hKeypair, flag, tbs);
	}
	
	/**
	 * Only searches the cache, so getKeyPairNames() or a lookup that fills the cache must have run
	 * before it. With no matching certificate, keypairName stays null and decrypt() throws "not
	 * find keypair.".
	 */
	public byte[] decrypt2(int ridType, byte[] ridEncode, int flag, byte[] tbs, StringBuffer certblob) throws PkiException {
		Certificate decryptCert = null;
		String keypairName = null;
		Iterator iterator = m_keypairNames.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			Certificate cert = (Certificate)entry.getValue();
			if (cert == null) continue;
			if (cert.match(ridType, ridEncode)) {
				decryptCert = cert;
				keypairName = (String)entry.getKey();
				break;
			}
		}
		
		// The matched certificate is only needed after a non-empty result, so it is appended to
		// certblob as PEM only on success.
		byte[] clear = decrypt(keypairName, flag, tbs);
		if (clear == null || clear.length == 0) return clear;
		
		certblob.append(decryptCert.pemEncode());
		return clear;
	}
	
	/**
	 * The validity check comes first, so an expired certificate is rejected before the algorithm
	 * code is read or the device is queried.
	 */
	public byte[] signhash(Certificate cert, int signalgo, byte[] hashValue) throws PkiException {
		if (!cert.isInValidity()) throw new PkiException("cert not in validity");
		int deviceSignalgo = 0;
		if (signalgo == 1 || signalgo == 2
				|| signalgo == 3 || signalgo == 4
				|| signalgo == 5 || signalgo == 6) {
			// RSA PKCS#1 v1.5
			deviceSignalgo = 768;
		} 
		else if (signalgo == 25) {
			// SM2
			deviceSignalgo = 4096;
		}
		else {
			throw new PkiException("signature algorithm error.");
		}
		
		// Throws NonExistentException when no cached certificate matches, before any device handle
		// is looked up.
		String keypairName = getKeyPairName(cert);
		SPI_KEYPAIR_HANDLE hKeypair = getKeypairHandle(keypairName);
		if (hKeypair == null) throw new PkiException("not find keypair.");
		
		if (deviceSignalgo == 768) {
			// A hash whose length does not fit the chosen algorithm makes encodedigestinfo return
			// null, and signhash then returns null without signing.
			byte[] digestinfo = encodedigestinfo(signalgo, hashValue);
			if (digestinfo == null) return null;
			// The block length is the key size in bytes, for example 2048 bits / 8 = 256.
			byte[] encode = encodepkcs1_1_5_sign(digestinfo, hKeypair.m_bits/8);
			return spi_device_handle.DeviceSign(hKeypair, deviceSignalgo, encode);
		}
		else {
			// For code 25 the hash goes to the device unchanged, with no prefix or padding.
			return spi_device_handle.DeviceSign(hKeypair, deviceSignalgo, hashValue);
		}
	}
	
	
	/**
	 * Each branch checks the hash length, writes a fixed prefix and copies the hash after it. The
	 * array size is the prefix length plus the hash length, and an unlisted code or a wrong length
	 * gives null.
	 */
	private final byte [] encodedigestinfo(int signalgo, byte[] hash) {

		// An 18-byte prefix plus a 16-byte hash makes the 34-byte array.
		if (signalgo == 1) {
			if (hash.length != 16) return null;
			byte [] md5Ecnode = new byte[34];
			md5Ecnode[0] = 0x30;md5Ecnode[1] = 0x20;md5Ecnode[2] = 0x30;md5Ecnode[3] = 0x0c;md5Ecnode[4] = 0x06;md5Ecnode[5] = 0x08;
			md5Ecnode[6] = 0x2a;md5Ecnode[7] = (byte) 0x86;md5Ecnode[8] = 0x48;md5Ecnode[9] = (byte) 0x86;md5Ecnode[10] = (byte) 0xf7;md5Ecnode[11] = 0x0d;
			md5Ecnode[12] = 0x02;md5Ecnode[13] = 0x05;md5Ecnode[14] = 0x05;md5Ecnode[15] = 0x00;md5Ecnode[16] = 0x04;md5Ecnode[17] = 0x10;
			System.arraycopy(hash, 0, md5Ecnode , 18, hash.length);
            return md5Ecnode;
		}
		else if (signalgo == 2) {
			// A 15-byte prefix plus a 20-byte hash gives 35 bytes.
			if (hash.length != 20) return null;
			byte [] sha1Encode = new byte[35];
			sha1Encode[0] = 0x30;sha1Encode[1] = 0x21;sha1Encode[2] = 0x30;sha1Encode[3] = 0x09;sha1Encode[4] = 0x06;sha1Encode[5] = 0x05;
			sha1Encode[6] = 0x2b;sha1Encode[7] = 0x0e;sha1Encode[8] = 0x03;sha1Encode[9] = 0x02;sha1Encode[10] = 0x1a;sha1Encode[11] = 0x05;
			sha1Encode[12] = 0x00;sha1Encode[13] = 0x04;sha1Encode[14] = 0x14;
			System.arraycopy(hash, 0, sha1Encode , 15, hash.length);
            return sha1Encode;
		}
		else if (signalgo == 3) {
			if (hash.length != 28) return null;
			byte [] sha224Encode = new byte[47];
			sha224Encode[0] = 0x30;sha224Encode[1] = 0x2d;sha224Encode[2] = 0x30;sha224Encode[3] = 0x0d;sha224Encode[4] = 0x06;
			sha224Encode[5] = 0x09;sha224Encode[6] = 0x60;sha224Encode[7] = (byte) 0x86;sha224Encode[8] = 0x48;sha224Encode[9] = 0x01;sha224Encode[10] = 0x65;
			sha224Encode[11] = 0x03;sha224Encode[12] = 0x04;sha224Encode[13] = 0x02;sha224Encode[14] = 0x04;sha224Encode[15] = 0x05;sha224Encode[16] = 0x00;
			sha224Encode[17] = 0x04;sha224Encode[18] = 0x1c;
			System.arraycopy(hash, 0, sha224Encode , 19, hash.length);
            return sha224Encode;
		}
		else if (signalgo == 4) {
			// A 19-byte prefix plus a 32-byte hash gives 51 bytes; codes 3, 5, 6 and 34 to 39 use
			// the same 19-byte layout.
			if (hash.length != 32) return null;
			byte [] sha256Encode = new byte[51];
			sha256Encode[0] = 0x30;sha256Encode[1] = 0x31;sha256Encode[2] = 0x30;sha256Encode[3] = 0x0d;sha256Encode[4] = 0x06;
			sha256Encode[5] = 0x09;sha256Encode[6] = 0x60;sha256Encode[7] = (byte) 0x86;sha256Encode[8] = 0x48;sha256Encode[9] = 0x01;sha256Encode[10] = 0x65;
			sha256Encode[11] = 0x03;sha256Encode[12] = 0x04;sha256Encode[13] = 0x02;sha256Encode[14] = 0x01;sha256Encode[15] = 0x05;sha256Encode[16] = 0x00;
			sha256Encode[17] = 0x04;sha256Encode[18] = 0x20;
			System.arraycopy(hash, 0, sha256Encode , 19, hash.length);
            return sha256Encode;
		}
		else if (signalgo == 5) {
			if (hash.length != 48) return null;
			byte [] sha384Encode = new byte[67];
			sha384Encode[0] = 0x30;sha384Encode[1] = 0x41;sha384Encode[2] = 0x30;sha384Encode[3] = 0x0d;sha384Encode[4] = 0x06;
			sha384Encode[5] = 0x09;sha384Encode[6] = 0x60;sha384Encode[7] = (byte) 0x86;sha384Encode[8] = 0x48;sha384Encode[9] = 0x01;sha384Encode[10] = 0x65;
			sha384Encode[11] = 0x03;sha384Encode[12] = 0x04;sha384Encode[13] = 0x02;sha384Encode[14] = 0x02;sha384Encode[15] = 0x05;sha384Encode[16] = 0x00;
			sha384Encode[17] = 0x04;sha384Encode[18] = 0x30;
			System.arraycopy(hash, 0, sha384Encode , 19, hash.length);
            return sha384Encode;
		}
		else if (signalgo == 6) {
			if (hash.length != 64) return null;
			byte [] sha512Encode = new byte[83];
			sha512Encode[0] = 0x30;sha512Encode[1] = 0x51;sha512Encode[2] = 0x30;sha512Encode[3] = 0x0d;sha512Encode[4] = 0x06;
			sha512Encode[5] = 0x09;sha512Encode[6] = 0x60;sha512Encode[7] = (byte) 0x86;sha512Encode[8] = 0x48;sha512Encode[9] = 0x01;sha512Encode[10] = 0x65;
			sha512Encode[11] = 0x03;sha512Encode[12] = 0x04;sha512Encode[13] = 0x02;sha512Encode[14] = 0x03;sha512Encode[15] = 0x05;sha512Encode[16] = 0x00;
			sha512Encode[17] = 0x04;sha512Encode[18] = 0x40;
			System.arraycopy(hash, 0, sha512Encode , 19, hash.length);
            return sha512Encode;
		}
		else if (signalgo == 34) {
			if (hash.length != 28) return null;
			byte [] sha512_244Encode = new byte[47];
			sha512_244Encode[0] = 0x30;sha512_244Encode[1] = 0x2d;sha512_244Encode[2] = 0x30;sha512_244Encode[3] = 0x0d;sha512_244Encode[4] = 0x06;
			sha512_244Encode[5] = 0x09;sha512_244Encode[6] = 0x60;sha512_244Encode[7] = (byte) 0x86;sha512_244Encode[8] = 0x48;sha512_244Encode[9] = 0x01;sha512_244Encode[10] = 0x65;
			sha512_244Encode[11] = 0x03;sha512_244Encode[12] = 0x04;sha512_244Encode[13] = 0x02;sha512_244Encode[14] = 0x05;sha512_244Encode[15] = 0x05;sha512_244Encode[16] = 0x00;
			sha512_244Encode[17] = 0x04;sha512_244Encode[18] = 0x1c;
			System.arraycopy(hash, 0, sha512_244Encode , 19, hash.length);
            return sha512_244Encode;
		}
		else if (signalgo == 35) {
			if (hash.length != 32) return null;
			byte [] sha512_256Encode = new byte[51];
			sha512_256Encode[0] = 0x30;sha512_256Encode[1] = 0x31;sha512_256Encode[2] = 0x30;sha512_256Encode[3] = 0x0d;sha512_256Encode[4] = 0x06;
			sha512_256Encode[5] = 0x09;sha512_256Encode[6] = 0x60;sha512_256Encode[7] = (byte) 0x86;sha512_256Encode[8] = 0x48;sha512_256Encode[9] = 0x01;sha512_256Encode[10] = 0x65;
			sha512_256Encode[11] = 0x03;sha512_256Encode[12] = 0x04;sha512_256Encode[13] = 0x02;sha512_256Encode[14] = 0x06;sha512_256Encode[15] = 0x05;sha512_256Encode[16] = 0x00;
			sha512_256Encode[17] = 0x04;sha512_256Encode[18] = 0x20;
			System.arraycopy(hash, 0, sha512_256Encode , 19, hash.length);
            return sha512_256Encode;
		}
		else if (signalgo == 31) {
			if (hash.length != 32) return null;
			byte [] sm3Encode = new byte[50];
			sm3Encode[0] = 0x30;sm3Encode[1] = 0x30;sm3Encode[2] = 0x30;sm3Encode[3] = 0x0c;sm3Encode[4] = 0x06;sm3Encode[5] = 0x08;
			sm3Encode[6] = 0x2a;sm3Encode[7] = (byte) 0x81;sm3Encode[8] = 0x1c;sm3Encode[9] = (byte) 0xcf;sm3Encode[10] = 0x55;sm3Encode[11] = 0x01;
			sm3Encode[12] = (byte) 0x83;sm3Encode[13] = 0x11;sm3Encode[14] = 0x05;sm3Encode[15] = 0x00;sm3Encode[16] = 0x04;sm3Encode[17] = 0x20;
			System.arraycopy(hash, 0, sm3Encode , 18, hash.length);
            return sm3Encode;
		}
		else if (signalgo == 36) {
			if (hash.length != 28) return null;
			byte [] sha3_224Encode = new byte[47];
			sha3_224Encode[0] = 0x30;sha3_224Encode[1] = 0x2d;sha3_224Encode[2] = 0x30;sha3_224Encode[3] = 0x0d;sha3_224Encode[4] = 0x06;
			sha3_224Encode[5] = 0x09;sha3_224Encode[6] = 0x60;sha3_224Encode[7] = (byte) 0x86;sha3_224Encode[8] = 0x48;sha3_224Encode[9] = 0x01;sha3_224Encode[10] = 0x65;
			sha3_224Encode[11] = 0x03;sha3_224Encode[12] = 0x04;sha3_224Encode[13] = 0x02;sha3_224Encode[14] = 0x07;sha3_224Encode[15] = 0x05;sha3_224Encode[16] = 0x00;
			sha3_224Encode[17] = 0x04;sha3_224Encode[18] = 0x1c;
			System.arraycopy(hash, 0, sha3_224Encode , 19, hash.length);
            return sha3_224Encode;
		}
		else if (signalgo == 37) {
			if (hash.length != 32) return null;
			byte [] sha3_256Encode = new byte[51];
			sha3_256Encode[0] = 0x30;sha3_256Encode[1] = 0x31;sha3_256Encode[2] = 0x30;sha3_256Encode[3] = 0x0d;sha3_256Encode[4] = 0x06;
			sha3_256Encode[5] = 0x09;sha3_256Encode[6] = 0x60;sha3_256Encode[7] = (byte) 0x86;sha3_256Encode[8] = 0x48;sha3_256Encode[9] = 0x01;sha3_256Encode[10] = 0x65;
			sha3_256Encode[11] = 0x03;sha3_256Encode[12] = 0x04;sha3_256Encode[13] = 0x02;sha3_256Encode[14] = 0x08;sha3_256Encode[15] = 0x05;sha3_256Encode[16] = 0x00;
			sha3_256Encode[17] = 0x04;sha3_256Encode[18] = 0x20;
			System.arraycopy(hash, 0, sha3_256Encode , 19, hash.length);
            return sha3_256Encode;
		}
		else if (signalgo == 38) {
			if (hash.length != 48) return null;
			byte [] sha3_384 = new byte[67];
			sha3_384[0] = 0x30;sha3_384[1] = 0x41;sha3_384[2] = 0x30;sha3_384[3] = 0x0d;sha3_384[4] = 0x06;
			sha3_384[5] = 0x09;sha3_384[6] = 0x60;sha3_384[7] = (byte) 0x86;sha3_384[8] = 0x48;sha3_384[9] = 0x01;sha3_384[10] = 0x65;
			sha3_384[11] = 0x03;sha3_384[12] = 0x04;sha3_384[13] = 0x02;sha3_384[14] = 0x09;sha3_384[15] = 0x05;sha3_384[16] = 0x00;
			sha3_384[17] = 0x04;sha3_384[18] = 0x30;
			System.arraycopy(hash, 0, sha3_384 , 19, hash.length);
            return sha3_384;
		}
		else if (signalgo == 39) {
			if (hash.length != 64) return null;
			byte [] sha3_512 = new byte[83];
			sha3_512[0] = 0x30;sha3_512[1] = 0x51;sha3_512[2] = 0x30;sha3_512[3] = 0x0d;sha3_512[4] = 0x06;
			sha3_512[5] = 0x09;sha3_512[6] = 0x60;sha3_512[7] = (byte) 0x86;sha3_512[8] = 0x48;sha3_512[9] = 0x01;sha3_512[10] = 0x65;
			sha3_512[11] = 0x03;sha3_512[12] = 0x04;sha3_512[13] = 0x02;sha3_512[14] = 0x0a;sha3_512[15] = 0x05;sha3_512[16] = 0x00;
			sha3_512[17] = 0x04;sha3_512[18] = 0x40;
			System.arraycopy(hash, 0, sha3_512 , 19, hash.length);
            return sha3_512;
		}
		// Codes 31 and 34 to 39 are handled here, but signhash only passes codes 1 to 6 to this
		// method.
		return null;
	}
	
	/**
	 * Builds the block 0x00, 0x01, a run of 0xff bytes, 0x00 and then the digestinfo, filling
	 * exactly len bytes.
	 */
	private final byte [] encodepkcs1_1_5_sign(byte[] digestinfo, int len) {
		byte [] encode = new byte[len];
		
		// Eleven bytes are reserved for the three fixed bytes and at least eight 0xff bytes. For
		// example, 51 bytes of digestinfo need len of at least 62.
		if (digestinfo.length + 11 > len) return null;
		Arrays.fill(encode, (byte) 0xff);
		encode[0] = 0;
		encode[1] = 1;
		// For len 256 and 51 bytes of digestinfo, index 204 becomes the 0x00 separator and indices
		// 2 to 203 keep 202 bytes of 0xff.
		encode[len-digestinfo.length-1] = 0;
		System.arraycopy(digestinfo, 0, encode , len-digestinfo.length, digestinfo.length);
		return encode;
	}

	
}
