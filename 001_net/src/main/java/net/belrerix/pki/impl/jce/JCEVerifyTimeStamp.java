/*
 * Verifies an RFC 3161 time-stamp token against the data it covers and then exposes the TSTInfo
 * fields. verifyTimeToken checks the token as attached SignedData through JCESignedDataVerify. It
 * requires a single signer whose certificate carries the time-stamping extended key usage, parses
 * the content as TSTInfo, and compares its message imprint with a fresh hash of the data. tstInfo
 * and signCert are stored only after every check passes, so until then the getters throw, or
 * return null for getTsaCert.
 */
package net.belrerix.pki.impl.jce;

import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.pki.tsp.Accuracy;
import net.belrerix.pki.encoding.asn1.pki.tsp.MessageImprint;
import net.belrerix.pki.encoding.asn1.pki.tsp.TSTInfo;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.IVerifyTimeStamp;
import net.belrerix.pki.global.X509Certificate;

public class JCEVerifyTimeStamp implements IVerifyTimeStamp {
	private JCEPki pki;
	private TSTInfo tstInfo;
	private X509Certificate signCert;
	
	JCEVerifyTimeStamp(JCEPki pki) {
		this.pki = pki;
	}
	
	public void verifyTimeToken(byte[] data, int dataStartPos, int dataLen, byte[] timeToken, int timeTokenStartPos, int timeTokenLen) throws PkiException {
		SignedDataVerifyInfo verifyInfo = new SignedDataVerifyInfo(null, Boolean.TRUE, Boolean.TRUE, null, 1);
		JCESignedDataVerify verifyObj = new JCESignedDataVerify(pki, verifyInfo);
		byte[] content = verifyObj.verify(timeToken, timeTokenStartPos, timeTokenLen);
		// Every signer's signature is checked before this count test, so a token with several
		// signers is verified fully and then rejected.
		if (verifyObj.getSignerCount() != 1) {
			throw new PkiException("too much signerinfo");
		}
		X509Certificate signCert = verifyObj.getSignCert();
		this.checkTimeStampCert(signCert);
		
		TSTInfo tstInfo = new TSTInfo(content);
		
		MessageImprint messageImprint = tstInfo.getMessageImprint();
		// The hash algorithm comes from the token itself; a null hash object is treated as
		// failure.
		IHash hashObj = pki.getHashObject(messageImprint.getHashAlgorithm().getOid());
		if (hashObj == null) {
			throw new PkiException("create hash object fail");
		}
		hashObj.update(data, dataStartPos, dataLen);
		byte[] hashValue = hashObj.doFinal();
		// The digest must equal the imprint byte for byte, so a length difference also fails.
		if (!Arrays.equals(hashValue, messageImprint.getHashedMessage())) {
			throw new PkiException("hash value mismatch");
		}
		// Assigned last, so a failed call leaves the results of an earlier successful call in
		// place.
		this.tstInfo = tstInfo;
		this.signCert = signCert;
	}
	
	/**
	 * Requires the time-stamping extended key usage OID among the certificate's extended key
	 * usages; a certificate without the extension fails with its own message.
	 */
	void checkTimeStampCert(X509Certificate signCert) throws PkiException {
		String[] extKus = signCert.getExtKeyUsage();
		if (extKus == null) {
			throw new PkiException("timestamp cert not extkeyusage extension");			
		}
		
		boolean findExtKu = false;
		for(int i = 0; i < extKus.length; ++i) {
			if (extKus[i].equals("1.3.6.1.5.5.7.3.8")) {
				findExtKu = true;
				break;
			}
		}
		
		if (!findExtKu) {
			throw new PkiException("timestamp cert not timstamping extkeyusage");
		}
	}

	public Date getTime() throws PkiException {
		if (tstInfo == null) {
			throw new PkiException("not call verifyTimeToken");
		}
		return tstInfo.getTime();
	}

	public String getPolicy() throws PkiException {
		if (tstInfo == null) {
			throw new PkiException("not call verifyTimeToken");
		}
		return tstInfo.getPolicy();
	}

	public String getSerialNumber() throws PkiException {
		if (tstInfo == null) {
			throw new PkiException("not call verifyTimeToken");
		}
		// The serial number bytes are returned as a hex string through Hex.encode.
		return Hex.encode(true, tstInfo.getSerialNumber());
	}

	public X509Certificate getTsaCert() throws PkiException {
		return signCert;
	}

	/**
	 * Returns -1 when the token has no accuracy field; the millis and micros getters follow the
	 * same rule.
	 */
	public int getAccuracySeconds() throws PkiException {
		if (tstInfo == null) {
			throw new PkiException("not call verifyTimeToken");
		}
		Accuracy accuracy = tstInfo.getAccuracy();
		if (accuracy == null) {
			return -1;
		}
		return accuracy.getSeconds();
	}

	public int getAccuracyMillis() throws PkiException {
		if (tstInfo == null) {
			throw new PkiException("not call verifyTimeToken");
		}
		Accuracy accuracy = tstInfo.getAccuracy();
		if (accuracy == null) {
			return -1;
		}
		return accuracy.getMillis();
	}

	public int getAccuracyMicros() throws PkiException {
		if (tstInfo == null) {
			throw new PkiException("not call verifyTimeToken");
		}
		Accuracy accuracy = tstInfo.getAccuracy();
		if (accuracy == null) {
			return -1;
		}
		return accuracy.getMicros();
	}
}
