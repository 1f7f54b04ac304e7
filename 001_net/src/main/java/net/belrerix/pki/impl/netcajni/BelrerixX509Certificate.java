/*
 * Adapts a native Certificate to the global X509Certificate type. Each instance owns one native
 * certificate, either cloned from a given object or parsed from bytes, a string or a JDK
 * certificate. Each instance may also hold a signing-algorithm map and a device that is resolved
 * lazily. Sign, verify, encrypt and decrypt objects are all built from that native certificate.
 * Most attribute getters read a numeric attribute id and turn NonExistentException into null. free
 * releases the certificate and any device.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;
import java.util.Map;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;
import net.belrerix.pki.global.Device;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.IPrivateKeyDecrypt;
import net.belrerix.pki.global.IPublicKeyEncrypt;
import net.belrerix.pki.global.ISign;
import net.belrerix.pki.global.IVerify;
import net.belrerix.pki.global.RevokeInfo;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixX509Certificate extends X509Certificate implements Freeable {
	private net.belrerix.pki.Certificate cert;
	/**
	 * Passed to BelrerixPki.initSign before each sign object is created and to any BelrerixDevice;
	 * it may be null, and dup shares it by reference.
	 */
	private Map<String, Integer> signAlgoMap;
	/**
	 * Null until getDevice resolves one or dup clones an existing one.
	 */
	private BelrerixDevice device;

	public BelrerixX509Certificate(net.belrerix.pki.Certificate cert) throws PkiException {
		signAlgoMap = null;
		device = null;
		try {
			// The clone lets the caller free its own native certificate independently of this
			// wrapper.
			this.cert = (Certificate) cert.clone();
		} catch (CloneNotSupportedException e) {
			throw new PkiException("clone cert fail");
		}
	}

	/**
	 * If cloning fails, whatever was already cloned is freed before the PkiException is thrown.
	 * The map is shared rather than copied.
	 */
	BelrerixX509Certificate(Certificate cert, Map<String, Integer> signAlgoMap, BelrerixDevice device) throws PkiException {

		try {
			this.cert = (Certificate) cert.clone();

			if (null != device) {
				this.device = device.clone();
			}

			this.signAlgoMap = signAlgoMap;
		} catch (CloneNotSupportedException e) {
			if (null != this.cert) {
				this.cert.free();
			}
			if (null != this.device) {
				this.device.free();
			}
			throw new PkiException("clone cert fail");
		}
	}

	void setSignAlgoMap(Map<String, Integer> signAlgoMap) {
		this.signAlgoMap = signAlgoMap;
	}

	public BelrerixX509Certificate(java.security.cert.X509Certificate cert) throws PkiException {
		this.signAlgoMap = null;
		this.device = null;
		this.cert = new net.belrerix.pki.Certificate(cert);
	}

	/**
	 * These parsing constructors leave signAlgoMap and device at their default null.
	 */
	public BelrerixX509Certificate(byte[] certData) throws PkiException {
		cert = new net.belrerix.pki.Certificate(certData);
	}
	
	public BelrerixX509Certificate(byte[] certData,int offset,int len) throws PkiException {
		cert = new net.belrerix.pki.Certificate(certData,offset,len);
	}
	
	public BelrerixX509Certificate(String certData) throws PkiException {
		cert = new net.belrerix.pki.Certificate(certData);
	}

	/**
	 * Throws rather than returning null when no matching certificate exists; the result holds a
	 * clone, so the native lookup result is freed in finally.
	 */
	public static BelrerixX509Certificate getUserCert(int storeType, String keyChain) throws PkiException {
		net.belrerix.pki.Certificate cert = net.belrerix.pki.Certificate.getUserCert(storeType, keyChain);
		if (null == cert) {
			throw new PkiException("no such cert");
		} else {
			try {
				return new BelrerixX509Certificate(cert);
			} finally {
				cert.free();
			}
		}
	}

	public void free() {
		cert.free();
		if (null != device) {
			device.free();
		}

	}

	public ISign newSignObject() throws PkiException {
		net.belrerix.pki.Signature signObj = null;
		try {
			// initSign runs before the native signer is requested; any exception, including one
			// from initSign, is wrapped as PkiException after freeing a signer already obtained.
			BelrerixPki.initSign(signAlgoMap);
			signObj = cert.getSignObject();
			if (null == signObj) {
				throw new PkiException("getSignObject fail");
			} else {
				return new BelrerixSign(signObj);
			}
		} catch (Exception e) {
			if (null != signObj) {
				signObj.free();
			}
			throw new PkiException(e);
		}
	}

	public IVerify newVerifyObject() throws PkiException {
		// A null native verifier becomes an exception; if wrapping fails, the native verifier is
		// freed before rethrowing.
		net.belrerix.pki.Signature verifyObj = cert.getVerifyObject();
		if (null == verifyObj) {
			throw new PkiException("getVerifyObject fail");
		} else {
			try {
				return new BelrerixVerify(verifyObj);
			} catch (Exception e) {
				verifyObj.free();
				throw new PkiException(e);
			}
		}
	}

	public IPrivateKeyDecrypt newPrivateKeyDecryptObject() throws PkiException {
		return new BelrerixX509CertificateDecrypt(cert);
	}

	public IPublicKeyEncrypt newPublicKeyEncryptObject() throws PkiException {
		 BelrerixX509CertificateEncrypt encrypt = new BelrerixX509CertificateEncrypt(cert);
		 return encrypt;
	}

	public net.belrerix.pki.Certificate getCertificateObject() {
		return cert;
	}

	public byte[] derEncode() throws PkiException {
		return cert.derEncode();
	}

	/**
	 * Returns nothing: success only shows that a key pair could be obtained with pwd, and that key
	 * pair is freed at once.
	 */
	public void getPrivateKey(String pwd) throws PkiException {
		net.belrerix.pki.KeyPair keypair = cert.getKeyPair(pwd);
		if (null == keypair) {
			throw new PkiException("getPrivateKey fail");
		}
		keypair.free();
	}

	public String getSubject() throws PkiException {
		return cert.getAttribute(50);
	}

	public String getIssuer() throws PkiException {
		return cert.getAttribute(48);
	}

	public String getSerialNumber() throws PkiException {
		return cert.getSerialNumber();
	}

	public Date getValidityStart() throws PkiException {
		return cert.getValidityStart();
	}

	public Date getValidityEnd() throws PkiException {
		return cert.getValidityEnd();
	}

	public int getKeyUsage() throws PkiException {
		return cert.getKeyUsage();
	}

	public int getPublicKeyBits() throws PkiException {
		return cert.getPublicKeyBits();
	}

	// maps the native public key algorithm (and curve for EC keys) to the global key type
	public int getPublicKeyType() throws PkiException {
		int algo = cert.getPublicKeyAlgorithm();
		if (algo == 1) {
			return 1;
		} else if (algo == 3) {
			return 8;
		} else if (algo == 2) {
			return 9;
		} else if (algo == 17) {
			return 7;
		} else if (algo == 33) {
			return 6;
		} else if (algo == 4 || algo == 20 || algo == 36) {
			// The curve attribute is read only for native algorithms 4, 20 and 36. For example,
			// algorithm 4 with curve 7 gives 2, while algorithm 20 with curve 7 falls through to
			// -1, as does any curve not listed.
			int curve = (int) cert.getIntegerAttribute(43);

			if (curve == 7) {
				if (algo == 4) {
					return 2;
				}
			} else if (curve == 3) {
				return 3;
			} else if (curve == 4) {

				return 4;
			} else if (curve == 5) {

				return 5;
			} else if (curve == 2) {

				return 10;
			}

		}

		// Returned for any native algorithm or curve combination not matched above.
		return -1;
	}

	public String getStringExtension(String oid) throws PkiException {
		// An absent extension yields null instead of an exception; other PkiExceptions still
		// propagate.
		try {
			return cert.getStringExtension(oid);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String[] getExtKeyUsage() throws PkiException {
		try {
			return cert.getMultipleValueAttribute(62);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public byte[] getSubjectPublicKeyIdentifier() throws PkiException {
		try {
			// The attribute is returned as hex text and decoded to raw bytes; if it is absent,
			// null is returned.
			return Util.HexDecode(cert.getAttribute(66));
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String getIssuerC() throws PkiException {
		try {
			return cert.getAttribute(10);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String getIssuerST() throws PkiException {
		try {
			return cert.getAttribute(37);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String getIssuerL() throws PkiException {
		try {
			return cert.getAttribute(38);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String getIssuerO() throws PkiException {
		try {
			return cert.getAttribute(11);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String[] getIssuerOU() throws PkiException {
		try {
			return cert.getMultipleValueAttribute(12);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String[] getIssuerCN() throws PkiException {
		try {
			return cert.getMultipleValueAttribute(13);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String getC() throws PkiException {
		try {
			return cert.getAttribute(17);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String getST() throws PkiException {
		try {
			return cert.getAttribute(39);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String getL() throws PkiException {
		try {
			return cert.getAttribute(40);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String getO() throws PkiException {
		try {
			return cert.getAttribute(18);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String[] getOU() throws PkiException {
		try {
			return cert.getMultipleValueAttribute(19);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String[] getCN() throws PkiException {
		try {
			return cert.getMultipleValueAttribute(20);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String[] getEmail() throws PkiException {
		try {
			return cert.getMultipleValueAttribute(21);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String[] getDNS() throws PkiException {
		try {
			return cert.getMultipleValueAttribute(60);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public String getUPN() throws PkiException {
		try {
			return cert.getAttribute(36);
		} catch (NonExistentException e) {
			return null;
		}
	}

	public int getCertClass() throws PkiException {
		// Native class 11 is reported as 0; every other value passes through unchanged.
		int certClass = cert.getCertClass();
		if (11 == certClass) {
			return 0;
		} else {
			return certClass;
		}
	}

	public int verify(int opFlag) throws PkiException {
		return cert.verify(opFlag);
	}

	public RevokeInfo getRevokeInfo() throws PkiException {
		// A null native result becomes an exception, so callers get either a RevokeInfo or a
		// PkiException, never null.
		net.belrerix.pki.RevokeInfo info = cert.getRevokeInfo();
		if (null == info) {
			throw new PkiException("not call verify or cert not revoked");
		} else {
			return new RevokeInfo(info.getTime(), info.getReason());
		}
	}

	public X509Certificate[] buildCertPath() throws PkiException {
		net.belrerix.pki.Certificate[] certs = cert.buildCertPath();
		if (null == certs) {
			throw new PkiException("build cert fail");
		}
		// Each native path entry is wrapped as a clone, and all native entries are freed in
		// finally whether or not wrapping succeeds.
		try {
			X509Certificate[] x509Certs = new X509Certificate[certs.length];
			for (int i = 0; i < certs.length; i++) {
				x509Certs[i] = new BelrerixX509Certificate(certs[i]);
			}
			return x509Certs;
		} finally {

			for (int i = 0; i < certs.length; i++) {
				certs[i].free();
			}
		}

	}
	
	@Override
	public String pemEncode() throws PkiException {

		return cert.pemEncode();
	}

	@Override
	public byte[] computeThumbprint(String hashAlgo) throws PkiException {
		// The thumbprint is the digest of the DER encoding with the named algorithm; the hash
		// object is freed in finally even when hashing fails.
		byte[] der = this.derEncode();
		IHash iHash = null;
		try {
			iHash = new BelrerixHash(hashAlgo);
			iHash.update(der, 0, der.length);
			return iHash.doFinal();
		} finally {
			if (iHash instanceof Freeable) {
				((Freeable) iHash).free();
			}
		}
		
	}

	@Override
	public String[] getIP() throws PkiException {
		try {
			return cert.getMultipleValueAttribute(59);
		} catch (NonExistentException e) {
			return null;
		}
	}

	@Override
	public BelrerixX509Certificate dup() throws PkiException {
		// The copy clones the native certificate and any resolved device but shares signAlgoMap.
		return new BelrerixX509Certificate(cert, signAlgoMap, device);
	}

	@Override
	public Device getDevice() throws PkiException {
		// The result is cached after the first success; when no key pair or device is found,
		// device stays null and the next call searches again.
		if (null == device) {
			net.belrerix.pki.Device deviceObj = null;
			net.belrerix.pki.KeyPair keypair = null;
			try {
				int keyUsage = cert.getKeyUsage();
				boolean inValidity = cert.isInValidity();
				int purpose = getPurposeFromKeyUsage(keyUsage, inValidity);
				// The purpose bits come from getPurposeFromKeyUsage; null key pairs and devices
				// are tolerated rather than thrown.
				keypair = cert.getKeyPair(0, purpose, null);
				if (null != keypair) {
					deviceObj = keypair.getDevice();
					if (null != deviceObj) {
						device = new BelrerixDevice(deviceObj, this.signAlgoMap);
					} else {
						device = null;
					}
				} else {
					device = null;
				}
			} finally {
				// The native device and key pair are freed here, so BelrerixDevice must keep its own
				// reference.
				if (null != deviceObj) {
					deviceObj.free();
				}
				if (null != keypair) {
					keypair.free();
				}
			}

		}
		return device;
	}

	// signing is only requested while the certificate is within its validity period
	private int getPurposeFromKeyUsage(int keyUsage, boolean inValidity) {
		int purpose = 0;
		// Example: keyUsage 0x18 gives 1 | 4 = 5. keyUsage 0x21 gives 2 inside the validity period
		// and 0 outside it, since 0x21 & 0x63 is non-zero but 0x21 & 0xc and 0x21 & 0x10 are zero.
		if ((keyUsage & 0x63) != 0) {
			if (inValidity) {
				purpose |= 2;
			}
		}
		if ((keyUsage & 0xc) != 0) {
			purpose |= 1;
		}
		if ((keyUsage & 0x10) != 0) {
			purpose |= 4;
		}
		return purpose;
	}
}
