/*
 * Wraps a native signed-and-enveloped message object, identified by the long handle in
 * hSignedAndEnvelopedData, which every public method passes to a matching static native call.
 * Building a message means configuring the cipher, recipient certificates, content-info flag and
 * clear text, then calling signAndEncrypt. Reading one means adding certificates or stores,
 * calling decryptAndVerify, and then querying the same handle for the decryption and signer
 * certificates. Sign and decrypt-key callbacks are registered with native code and also kept in
 * fields, so native failures can be replaced by the callback's own message. free releases the
 * handle once, and finalize calls it as a fallback.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignedAndEnvelopedData implements Freeable {
	/**
	 * Native handle, where 0 means none exists or it was already freed; methods other than free
	 * pass it to native code without checking it.
	 */
	private long hSignedAndEnvelopedData = 0;
	/**
	 * Kept alongside the native registration so signAndEncrypt can ask it for an error message
	 * when it implements IGetErrorMessage.
	 */
	private ISignHash signHashObj = null;
	/**
	 * Kept so decryptAndVerify can ask it for an error message on decryption key failures when it
	 * implements IGetErrorMessage.
	 */
	private IEnvelopedDataDecryptKey decryptKeyObj = null;
	/**
	 * Cipher codes handed unchanged to the native setEncAlgorithm.
	 */
	public static final int AES128CBC = 1;
	public static final int AES192CBC = 2;
	public static final int AES256CBC = 3;
	public static final int SM4CBC = 4;
	/**
	 * Values for the includeCertOption argument of signAndEncrypt; the two-argument overload uses
	 * INCLUDE_CERT_OPTION_SELF.
	 */
	public static final int INCLUDE_CERT_OPTION_NONE = 1;
	public static final int INCLUDE_CERT_OPTION_SELF = 2;

	private final Logger logger = LoggerFactory.getLogger(SignedAndEnvelopedData.class);

	private static native long newSignedAndEnvelopedData(boolean enc);

	private static native void freeSignedAndEnvelopedData(long hSignedAndEnvelopedData);

	private static native void setEncAlgorithm(long hSignedAndEnvelopedData, int algo);

	private static native void addEncCert(long hSignedAndEnvelopedData, long hCert);

	private static native void setUseContentInfo(long hSignedAndEnvelopedData, int useContentInfo);

	private static native void setClearText(long hSignedAndEnvelopedData, byte[] clearText, int offset, int length);

	private static native byte[] signAndEncrypt(long hSignedAndEnvelopedData, int signAlgo, long hSignCert,
												int includeCertOption) throws PkiException;

	private static native void addStore(long hSignedAndEnvelopedData, long hStore);

	private static native byte[] decryptAndVerify(long hSignedAndEnvelopedData, int bVerifyValidity, byte[] encode,
												  int offset, int length) throws PkiException;

	private static native void addCert(long hSignedAndEnvelopedData, long hCert);

	private static native boolean isContentInfo(long hSignedAndEnvelopedData);

	private static native long getDecryptCert(long hSignedAndEnvelopedData);

	private static native int getSignerInfoCount(long hSignedAndEnvelopedData);

	private static native long getSignCert(long hSignedAndEnvelopedData, int index);

	private static native void setSignCallback(long hSignedAndEnvelopedData, ISignHash signHashObj);

	private static native void setDecryptKeyCallback(long hSignedAndEnvelopedData,
													 IEnvelopedDataDecryptKey decryptKeyObj);

	/**
	 * A zero handle from native creation becomes a PkiException, so a constructed object holds a
	 * nonzero handle until free is called.
	 */
	public SignedAndEnvelopedData(boolean enc) throws PkiException {
		logger.debug("Enter SignedAndEnvelopedData(boolean enc),enc={}", enc);
		hSignedAndEnvelopedData = newSignedAndEnvelopedData(enc);
		if (hSignedAndEnvelopedData == 0) {
			throw new PkiException("New SignedAndEnvelopedData Fail");
		}
		logger.debug("Leave SignedAndEnvelopedData(boolean enc),hSignedAndEnvelopedData={}",
				hSignedAndEnvelopedData);
	}

	public void setEncAlgorithm(int algo) throws PkiException {
		logger.debug("Enter setEncAlgorithm(int algo),hSignedAndEnvelopedData={},algo={}",
				hSignedAndEnvelopedData, algo);
		setEncAlgorithm(hSignedAndEnvelopedData, algo);
		logger.debug("Leave setEncAlgorithm(int algo)");
	}

	/**
	 * Adds a recipient certificate by its native handle, and rejects null with a PkiException
	 * instead of passing it on.
	 */
	public void addEncCert(Certificate cert) throws PkiException {
		logger.debug("Enter addEncCert(Certificate cert),hSignedAndEnvelopedData={}",
				hSignedAndEnvelopedData);
		if (cert != null) {
			cert.log(logger);
			addEncCert(hSignedAndEnvelopedData, cert.hCert);
			logger.debug("Leave addEncCert(Certificate cert)");
			return;
		}
		logger.debug("Leave addEncCert(Certificate cert) fail,cert is null");
		throw new PkiException("cert is null");
	}

	public void setUseContentInfo(boolean useContentInfo) throws PkiException {
		logger.debug("Enter setUseContentInfo(boolean value),hSignedAndEnvelopedData={},value={}",
				hSignedAndEnvelopedData, useContentInfo);
		// The native side takes an int flag, so true becomes 1 and false becomes 0.
		setUseContentInfo(hSignedAndEnvelopedData, useContentInfo ? 1 : 0);
		logger.debug("Leave setUseContentInfo(boolean value)");
	}

	public void setClearText(byte[] clearText, int offset, int length) throws PkiException {
		logger.debug("Enter setClearText(byte[] data,int offset,int length),hSignedAndEnvelopedData={},offset={},length={}",
				hSignedAndEnvelopedData, offset, length);
		setClearText(hSignedAndEnvelopedData, clearText, offset, length);
		logger.debug("Leave setClearText(byte[] data,int offset,int length)");
	}

	public void setClearText(byte[] clearText) throws PkiException {
		// Whole-array form; a null array throws NullPointerException here before native code is
		// reached.
		setClearText(clearText, 0, clearText.length);
	}

	/**
	 * Rejects a null signCert before any native work; otherwise the native call signs and encrypts
	 * what was set through setClearText and returns the encoding.
	 */
	public byte[] signAndEncrypt(int signAlgo, Certificate signCert, int includeCertOption)
			throws PkiException {
		logger.debug("Enter signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption),hSignedAndEnvelopedData={},signAlgo={},includeCertOption={}",
				hSignedAndEnvelopedData, signAlgo, includeCertOption);
		if (signCert != null) {
			signCert.log(logger);
			byte ret[] = null;
			try {
				ret = signAndEncrypt(hSignedAndEnvelopedData, signAlgo, signCert.hCert,
						includeCertOption);
			} catch (PkiException e) {
				logger.error("signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption) throw exception", e);
				/*
				 * on native error -171, use the message supplied by the sign callback
				 * if it provides one
				 */
				if (Util.getLastError() == -171 && signHashObj instanceof IGetErrorMessage) {
					String errMsg;
					IGetErrorMessage msg = (IGetErrorMessage) signHashObj;
					errMsg = msg.getErrorMessage();
					logger.error("errMsg:" + errMsg);
					logger.debug("Leave signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption)");
					// The replacement exception carries only the callback's text, so the original
					// native exception survives only in the error log written above.
					throw new PkiException(errMsg);
				}
				logger.debug("Leave signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption)");
				// Any other error code, or a callback without IGetErrorMessage, propagates the
				// native exception unchanged.
				throw e;
			}
			logger.debug("Leave signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption)");
			return ret;
		}
		logger.debug("Leave signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption) fail,signCert is null");
		throw new PkiException("signCert is null");
	}

	public byte[] signAndEncrypt(int signAlgo, Certificate signCert) throws PkiException {
		return signAndEncrypt(signAlgo, signCert, INCLUDE_CERT_OPTION_SELF);
	}

	public void addStore(CertStore store) throws PkiException {
		logger.debug("Enter addStore(CertStore store),hSignedAndEnvelopedData={}",
				hSignedAndEnvelopedData);
		// Unlike addCert there is no null check, so a null store throws NullPointerException on
		// store.hStore.
		addStore(hSignedAndEnvelopedData, store.hStore);
		logger.debug("Leave addStore(CertStore store)");
	}

	/**
	 * verifyValidity crosses to native code as 1 or 0, and the decrypted content is returned.
	 */
	public byte[] decryptAndVerify(boolean verifyValidity, byte[] encode, int offset, int length)
			throws PkiException {
		logger.debug("Enter decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length),hSignedAndEnvelopedData={},offset={},length={}",
				hSignedAndEnvelopedData, offset, length);
		byte[] ret = null;
		try {
			ret = decryptAndVerify(hSignedAndEnvelopedData, verifyValidity ? 1 : 0, encode, offset, length);
		} catch (PkiException e) {
			logger.error("decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length) throw exception", e);
			String errMsg = null;
			int errNo;
			errNo = Util.getLastError();
			// -148 and -149 are decryption key failures reported by the native layer
			if (errNo == -148 ||
					errNo == -149) {
				// For both codes the callback's message takes precedence; without it, only -149
				// gets the fixed text, while -148 falls through and the original exception is
				// rethrown.
				if (decryptKeyObj instanceof IGetErrorMessage) {
					IGetErrorMessage msg = (IGetErrorMessage) decryptKeyObj;
					errMsg = msg.getErrorMessage();
					logger.error("errMsg:" + errMsg);
					logger.debug("Leave decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length)");
					throw new PkiException(errMsg);
				} else if (errNo == -149) {
					errMsg = "decrypt cert not found";
					logger.error(errMsg);
					logger.debug("Leave decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length)");
					throw new PkiException(errMsg);
				}
			}
			logger.debug("Leave decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length)");
			// Every other error code rethrows the native exception as is.
			throw e;
		}
		logger.debug("Leave decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length)");
		return ret;
	}

	public byte[] decryptAndVerify(boolean verifyValidity, byte[] encode) throws PkiException {
		return decryptAndVerify(verifyValidity, encode, 0, encode.length);
	}

	public void addCert(Certificate cert) throws PkiException {
		logger.debug("Enter addCert(Certificate cert),hSignedAndEnvelopedData={}",
				hSignedAndEnvelopedData);
		if (cert != null) {
			cert.log(logger);
			// Only the native handle is passed; this object keeps no reference to the Java
			// Certificate.
			addCert(hSignedAndEnvelopedData, cert.hCert);
			logger.debug("Leave addCert(Certificate cert)");
			return;
		}
		logger.debug("Leave addCert(Certificate cert) fail,cert is null");
		throw new PkiException("cert is null");
	}

	public boolean isContentInfo() throws PkiException {
		logger.debug("Enter isContentInfo(),hSignedAndEnvelopedData={}", hSignedAndEnvelopedData);
		boolean ret = isContentInfo(hSignedAndEnvelopedData);
		logger.debug("Leave isContentInfo(),return {}", ret);
		return ret;
	}

	public Certificate getDecryptCert() throws PkiException {
		logger.debug("Enter getDecryptCert(),hSignedAndEnvelopedData={}", hSignedAndEnvelopedData);
		Certificate ret = null;
		// A zero handle means no decryption certificate is available and maps to null rather than
		// an exception; otherwise a new Certificate wraps the returned handle.
		long hCert = getDecryptCert(hSignedAndEnvelopedData);
		if (hCert != 0) {
			ret = new Certificate(hCert);
		} else {
			logger.debug("Leave getDecryptCert(),return null");
			return null;
		}
		logger.debug("Leave getDecryptCert()");
		ret.log(logger);
		return ret;
	}

	public int getSignerInfoCount() {
		logger.debug("Enter getSignerInfoCount(),hSignedAndEnvelopedData={}",
				hSignedAndEnvelopedData);
		int ret = getSignerInfoCount(hSignedAndEnvelopedData);
		logger.debug("Leave getSignerInfoCount()，return {}", ret);
		return ret;
	}

	public Certificate getSignCert(int index) throws PkiException {
		logger.debug("Enter getSignCert(int index),hSignedAndEnvelopedData={},index={}",
				hSignedAndEnvelopedData, index);
		Certificate ret = null;
		// index is not range-checked here; a zero handle from native code yields null.
		long hCert = getSignCert(hSignedAndEnvelopedData, index);
		if (hCert != 0) {
			ret = new Certificate(hCert);
		} else {
			logger.debug("Leave getSignCert(int index),return null");
			return null;
		}
		logger.debug("Leave getSignCert(int index)");
		ret.log(logger);
		return ret;
	}

	public void setSignHashObject(ISignHash signHashObj) throws PkiException {
		logger.debug("Enter setSignHashObject(ISignHash signHashObj),hSignedAndEnvelopedData={}",
				hSignedAndEnvelopedData);
		// Registers with native code first and stores the field second, so if registration throws,
		// the field still holds the previous callback.
		setSignCallback(hSignedAndEnvelopedData, signHashObj);
		this.signHashObj = signHashObj;
		logger.debug("Leave setSignHashObject(ISignHash signHashObj)");
	}

	public void setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj) throws PkiException {
		logger.debug("Enter setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj),hSignedAndEnvelopedData={}",
				hSignedAndEnvelopedData);
		// Same order as setSignHashObject, so a failed registration leaves decryptKeyObj
		// unchanged.
		setDecryptKeyCallback(hSignedAndEnvelopedData, decryptKeyObj);
		this.decryptKeyObj = decryptKeyObj;
		logger.debug("Leave setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj)");
	}

	public void free() {
		logger.debug("Enter free()");
		// Zeroing the handle after the native free makes later calls, including the one from
		// finalize, skip the native free.
		if (hSignedAndEnvelopedData != 0) {
			logger.debug("hSignedAndEnvelopedData={}", hSignedAndEnvelopedData);
			freeSignedAndEnvelopedData(hSignedAndEnvelopedData);
			hSignedAndEnvelopedData = 0;
		}
		logger.debug("Leave free()");
	}

	static {
		// Loads the native library when the class initializes, before any native method here can
		// run.
		Util.loadJNI();
	}

	/**
	 * Fallback release for objects collected without an explicit free; super.finalize runs even if
	 * free throws.
	 */
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}
}
