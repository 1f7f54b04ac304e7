/*
 * Wraps its own clone of a native device handle to offer password checks, certificate listing,
 * installation and deletion, and key pair generation with a PEM certificate request. Listing and
 * deletion hold the device lock while they walk every key pair and each of its certificates,
 * freeing each native object once it has been read. Request creation picks a signature algorithm
 * from the optional name-to-algorithm map, falling back to built-in defaults. It then generates a
 * key pair under a random label and signs the request with it. pwdType is shared state: failed
 * password calls set it and getPwdRetryNumber reads it.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.CertReq;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.global.Device;
import net.belrerix.pki.global.X509Certificate;

/**
 * 提供密码设备的口令管理、证书管理和密钥对生成功能
 */
public class BelrerixDevice extends Device implements Cloneable, Freeable {

	private net.belrerix.pki.Device device = null;
	/**
	 * Which password getPwdRetryNumber asks about: 1 after a failed verify or change, 2 after a
	 * failed unlock; the public constructors leave it at 0.
	 */
	private int pwdType;
	/**
	 * Optional map from key type names such as "RSA" or "SM2" to signature algorithm codes; names
	 * are matched ignoring case, and null means only the built-in defaults apply.
	 */
	private Map<String, Integer> signAlgoMap = null;

	public BelrerixDevice(net.belrerix.pki.Device device) throws PkiException {
		try {
			// The device is cloned, so this object holds its own handle and free() releases that
			// copy, not the caller's.
			this.device = (net.belrerix.pki.Device) device.clone();
		} catch (CloneNotSupportedException e) {
			throw new PkiException("clone device fail");
		}
	}

	public BelrerixDevice(net.belrerix.pki.Device device, Map<String, Integer> signAlgoMap) throws PkiException {
		try {
			this.device = (net.belrerix.pki.Device) device.clone();
			this.signAlgoMap = signAlgoMap;
		} catch (CloneNotSupportedException e) {
			throw new PkiException("clone device fail");
		}
	}

	/**
	 * Used by clone() so that pwdType is carried over; unlike the public constructors it lets
	 * CloneNotSupportedException escape.
	 */
	BelrerixDevice(net.belrerix.pki.Device device, int pwdType, Map<String, Integer> signAlgoMap) throws CloneNotSupportedException {
		this.device = (net.belrerix.pki.Device) device.clone();
		this.pwdType = pwdType;
		this.signAlgoMap = signAlgoMap;
	}

	public String getId() throws PkiException {
		int type = device.getType();
		String sn = device.getSerialNumber();
		// For example type 3 with serial "A1" gives "3#A1".
		return (type + "#" + sn);
	}

	// 校验用户口令
	public boolean verifyPwd(String pwd) throws PkiException {
		// Always checks password type 1; on failure pwdType is set so that a following
		// getPwdRetryNumber reports the retries left for that password.
		if (device.verifyPwd(1, pwd) == false) {
			pwdType = 1;
			return false;
		}
		return true;
	}

	public int getPwdRetryNumber() throws PkiException {
		return device.getPwdRetryNumber(pwdType, true);
	}

	public boolean changePwd(String oldPwd, String newPwd) throws PkiException {
		if (device.changePwd(1, oldPwd, newPwd) == false) {
			pwdType = 1;
			return false;
		}
		return true;
	}

	public boolean unlockPwd(String soPwd, String newPwd) throws PkiException {
		if (device.unlockPwd(1, soPwd, newPwd) == false) {
			// A failed unlock sets pwdType to 2, while failed verify and change calls set 1.
			pwdType = 2;
			return false;
		}
		return true;
	}

	// 得到该密码设备所有的证书
	public List<X509Certificate> getAllCertificates() throws PkiException {
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		// The lock is held across the count and every getKeyPair(i) call, and the finally releases
		// it even if a read throws.
		device.lock();
		try {
			int keypairCount = device.getKeyPairCount();
			KeyPair keypair = null;
			for (int i = 0; i < keypairCount; i++) {
				keypair = device.getKeyPair(i);
				try {
					// The finally frees each key pair after its certificates are wrapped, also
					// when wrapping throws; null entries are skipped.
					addCertInKeyPair(list, keypair);
				} finally {
					if (keypair != null) {
						keypair.free();
					}
				}
			}
			return list;
		} finally {
			device.unlock();
		}
	}

	/**
	 * Null key pairs are ignored; each certificate is wrapped and then freed, and null
	 * certificates are skipped.
	 */
	private void addCertInKeyPair(List<X509Certificate> list, KeyPair keypair) throws PkiException {
		if (keypair == null) {
			return;
		}
		int count = keypair.getCertificateCount();
		Certificate cert = null;
		for (int i = 0; i < count; i++) {
			cert = keypair.getCertificate(i);
			try {
				addCert(list, cert);
			} finally {
				if (cert != null) {
					cert.free();
				}
			}
		}
	}

	private void addCert(List<X509Certificate> list, Certificate cert) throws PkiException {
		if (cert == null) {
			return;
		}
		// Passes this device into the wrapper, so wrapped certificates are tied to this
		// BelrerixDevice.
		list.add(new BelrerixX509Certificate(cert, signAlgoMap, this));
	}

	public String createCertificationRequest(int keypairType, int keybits, String subject) throws PkiException {
		// The algorithm is resolved before any key is generated, so an unknown type fails without
		// creating a key pair on the device.
		int signAlgo = getSignatureAlgorithm(keypairType);
		if (signAlgo == -1) {
			throw new PkiException("bad keypairType:" + keypairType);
		}

		KeyPair keypair = null;
		// createKeyPair throws instead of returning null, so keypair is non-null from here on.
		keypair = createKeyPair(keypairType, keybits);

		CertReq req = null;
		byte[] reqEncode = null;
		try {
			req = new CertReq();
			req.setSubject(true, subject);
			reqEncode = req.sign(keypair, signAlgo);
			req.free();
			req = null;

			// On success the key pair is only freed, not deleted, so it stays stored on the device
			// under its random label.
			keypair.free();
			keypair = null;
		} catch (PkiException e) {
			// On failure the freshly generated key pair is deleted from the device before its
			// handle is freed, so a failed request leaves no stray key behind.
			if (keypair != null) {
				keypair.delete();
				keypair.free();
			}
			if (req != null) {
				req.free();
			}
			throw e;
		}
		return Base64.pemEncode("NEW CERTIFICATE REQUEST", reqEncode);
	}

	private KeyPair createKeyPair(int keypairType, int keybits) throws PkiException {
		// Every branch passes 2 as the second argument and the random label as the third; only the
		// RSA branch uses keybits, and the ECC branches ignore it.
		String label = generateKeyPairLabel();
		KeyPair keypair;
		if (keypairType == 1) {
			// RSA
			keypair = device.generateRSAKeyPair(keybits, 2, label);
			if (keypair == null) {
				throw new PkiException("create rsa keypair fail");
			}
		} else if (keypairType == 2) {
			// SM2
			keypair = device.generateECCKeyPair(7, 2, label);
			if (keypair == null) {
				throw new PkiException("create sm2 keypair fail");
			}
		} else if (keypairType == 10) {
			// ECC P-224
			keypair = device.generateECCKeyPair(2, 2, label);
			if (keypair == null) {
				throw new PkiException("create P-224 keypair fail");
			}
		} else if (keypairType == 3) {
			// ECC P-256
			keypair = device.generateECCKeyPair(3, 2, label);
			if (keypair == null) {
				throw new PkiException("create P-256 keypair fail");
			}
		} else if (keypairType == 4) {
			// ECC P-384
			keypair = device.generateECCKeyPair(4, 2, label);
			if (keypair == null) {
				throw new PkiException("create P-384 keypair fail");
			}
		} else if (keypairType == 5) {
			// ECC P-521
			keypair = device.generateECCKeyPair(5, 2, label);
			if (keypair == null) {
				throw new PkiException("create P-521 keypair fail");
			}
		} else {
			throw new PkiException("unsupport create keypair,bad keypair type");
		}
		return keypair;
	}

	private String generateKeyPairLabel() throws PkiException {
		// 16 random bytes hex-encode to 32 characters.
		byte[] rand = device.generateRandom(16);
		String str = Hex.encode(true, rand);
		char[] hexChs = str.toCharArray();
		// The 32 characters are split 8-4-4-4-12 with dashes inserted, giving 36 characters in the
		// UUID text layout.
		char[] label = new char[36];
		label[0] = hexChs[0];
		label[1] = hexChs[1];
		label[2] = hexChs[2];
		label[3] = hexChs[3];
		label[4] = hexChs[4];
		label[5] = hexChs[5];
		label[6] = hexChs[6];
		label[7] = hexChs[7];
		label[8] = '-';
		label[9] = hexChs[8];
		label[10] = hexChs[9];
		label[11] = hexChs[10];
		label[12] = hexChs[11];
		label[13] = '-';
		label[14] = hexChs[12];
		label[15] = hexChs[13];
		label[16] = hexChs[14];
		label[17] = hexChs[15];
		label[18] = '-';
		label[19] = hexChs[16];
		label[20] = hexChs[17];
		label[21] = hexChs[18];
		label[22] = hexChs[19];
		label[23] = '-';
		label[24] = hexChs[20];
		label[25] = hexChs[21];
		label[26] = hexChs[22];
		label[27] = hexChs[23];
		label[28] = hexChs[24];
		label[29] = hexChs[25];
		label[30] = hexChs[26];
		label[31] = hexChs[27];
		label[32] = hexChs[28];
		label[33] = hexChs[29];
		label[34] = hexChs[30];
		label[35] = hexChs[31];
		return new String(label);
	}

	private int getSignatureAlgorithm(int keypairType) {
		// A map entry wins over the defaults below; for example with the map {"rsa": 7}, type 1
		// gives 7 instead of 4.
		int algo = getSignatureAlgorithm(signAlgoMap, keypairType);
		if (algo != -1) {
			return algo;
		}

		// Defaults used when the map has no usable entry; the ECC types 10, 3, 4 and 5 all share
		// 18.
		if (keypairType == 1) {
			return 4;
		} else if (keypairType == 2) {
			return 25;
		} else if (keypairType == 10) {
			return 18;
		} else if (keypairType == 3) {
			return 18;
		} else if (keypairType == 4) {
			return 18;
		} else if (keypairType == 5) {
			return 18;
		} else if (keypairType == 9) {
			return 13;
		}

		// -1 marks an unsupported type, which createCertificationRequest turns into an exception.
		return -1;
	}

	private int getSignatureAlgorithm(Map<String, Integer> signAlgoMap, int keypairType) {
		if (signAlgoMap == null) {
			return -1;
		}

		String name = getKeypairTypeName(keypairType);
		if (name == null) {
			return -1;
		}

		// Keys are scanned one by one because matching ignores case; entries with a null value are
		// skipped, and when several keys differ only in case the first one reached by iteration
		// wins.
		for (String key : signAlgoMap.keySet()) {
			if (name.equalsIgnoreCase(key)) {
				Integer value = signAlgoMap.get(key);
				if (value != null) {
					return value;
				}
			}
		}

		return -1;
	}

	/**
	 * Maps the numeric key type to the name looked up in signAlgoMap; unknown types give null,
	 * which makes the map lookup return -1.
	 */
	private String getKeypairTypeName(int keypairType) {
		if (keypairType == 1) {
			return "RSA";
		} else if (keypairType == 2) {
			return "SM2";
		} else if (keypairType == 10) {
			return "ECC_P224";
		} else if (keypairType == 3) {
			return "ECC_P256";
		} else if (keypairType == 4) {
			return "ECC_P384";
		} else if (keypairType == 5) {
			return "ECC_P521";
		} else if (keypairType == 9) {
			return "DSA";
		}
		return null;
	}

	// 把一个证书放入密码设备
	public void installCert(X509Certificate cert) throws PkiException {
		device.installCert(cert.derEncode());
	}

	/**
	 * @param encKeypairType
	 *            加密密钥保护格式，可取值：none（不保护）,3（遵循P11-3格式）,06(遵循P11-2格式)
	 */
	public void installCert(X509Certificate encCert, X509Certificate signCert, String encKeypairType, byte[] encKeypair)
			throws PkiException {
		// An unrecognised format string is rejected before the device is touched.
		int type = getEncKeypairType(encKeypairType);
		if (type == -1) {
			throw new PkiException("bad encKeypairType " + encKeypairType);
		}
		// Either certificate may be null, in which case null is passed on instead of DER bytes.
		device.installCert(encCert != null ? encCert.derEncode() : null, signCert != null ? signCert.derEncode() : null,
				type, encKeypair);
	}

	private int getEncKeypairType(String encKeypairType) {
		// "3" and "06" must match exactly, while "puhua", "gdkm" and "none" ignore case; for
		// example "NONE" gives 0 but "6" gives -1.
		if (encKeypairType.equals("3")) {
			return 1;
		} else if (encKeypairType.equals("06")) {
			return 2;
		} else if (encKeypairType.equalsIgnoreCase("puhua")) {
			return 3;
		} else if (encKeypairType.equalsIgnoreCase("gdkm")) {
			return 4;
		} else if (encKeypairType.equalsIgnoreCase("none")) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * @param encKeypairType
	 *            加密密钥保护格式，可取值：none（不保护）,3（遵循P11-3格式）,06(遵循P11-2格式)
	 */
	public void installEncCert(X509Certificate encCert, String encKeypairType, byte[] encKeypair) throws PkiException {
		int type = getEncKeypairType(encKeypairType);
		if (type == -1) {
			throw new PkiException("bad encKeypairType " + encKeypairType);
		}
		device.installEncCert(encCert != null ? encCert.derEncode() : null, type, encKeypair);
	}

	public void free() {
		device.free();
	}

	@Override
	public BelrerixDevice clone() throws CloneNotSupportedException {
		// The copy gets its own cloned device handle and the same pwdType, but shares the
		// signAlgoMap reference with this object.
		return new BelrerixDevice(device, pwdType, signAlgoMap);
	}

	public void deleteCert(X509Certificate cert) throws PkiException {
		// The target is identified by comparing DER encodings byte for byte.
		byte[] certEncode = cert.derEncode();
		device.lock();
		try {
			int keypairCount = device.getKeyPairCount();
			KeyPair keypair = null;
			for (int i = 0; i < keypairCount; i++) {
				keypair = device.getKeyPair(i);
				try {
					// Only the first key pair holding a matching certificate is deleted, key and
					// all; the inner finally still frees its handle and the outer one unlocks the
					// device. If nothing matches, the method returns without error.
					if (deleteCertInKeyPair(keypair, certEncode)) {
						keypair.delete();
						return;
					}
				} finally {
					if (keypair != null) {
						keypair.free();
					}
				}
			}
		} finally {
			device.unlock();
		}
	}

	/**
	 * Returns true only when a certificate equal to certEncode is found; a match inside a key pair
	 * that holds more than one certificate throws instead, so deleteCert never deletes a key pair
	 * that still carries other certificates.
	 */
	private boolean deleteCertInKeyPair(KeyPair keypair, byte[] certEncode) throws PkiException {
		if (keypair == null) {
			return false;
		}
		int count = keypair.getCertificateCount();
		Certificate cert = null;
		for (int i = 0; i < count; i++) {
			cert = keypair.getCertificate(i);
			try {
				if (cert == null) {
					continue;
				}
				byte[] certEncode2 = cert.derEncode();
				if (!Arrays.equals(certEncode2, certEncode)) {
					continue;
				}
				if (count != 1) {
					throw new PkiException("keypair has too much cert");
				}
				return true;
			} finally {
				if (cert != null) {
					cert.free();
				}
			}
		}
		return false;
	}
}
