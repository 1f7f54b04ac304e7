/*
 * Verifies a timestamp token against the data it covers and keeps the resulting native TimeStamp
 * for later queries. Every getter throws PkiException until verifyTimeToken has succeeded at least
 * once. A later successful call replaces and frees the previous result.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.TimeStamp;
import net.belrerix.pki.global.IVerifyTimeStamp;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixVerifyTimeStamp implements IVerifyTimeStamp, Freeable {
	/**
	 * Null until the first successful verifyTimeToken; it is never cleared afterwards.
	 */
	private TimeStamp timeStamp;

	public void free() {
		// Checked for null because free may run on an instance that never verified a token.
		if (null != timeStamp) {
			timeStamp.free();
		}
	}

	public void verifyTimeToken(byte[] tbs, int tbsOffset, int tbsLen, byte[] token, int tokenOffset, int tokenLen)
			throws PkiException {
		TimeStamp newTimeStamp = TimeStamp.verifyTimeStamp(tbs, tbsOffset, tbsLen, token, tokenOffset, tokenLen);
		// The new result is obtained before the old one is freed, so a failed verification leaves
		// the previously verified timestamp in place.
		if (null == newTimeStamp) {
			throw new PkiException("TimeStamp.verifyTimeStamp fail");
		}
		if (null != timeStamp) {
			timeStamp.free();
		}
		timeStamp = newTimeStamp;

	}

	public Date getTime() throws PkiException {
		if (null == timeStamp) {
			throw new PkiException("not verifyTimeToken");
		}
		return timeStamp.getTime();
	}

	public String getPolicy() throws PkiException {
		if (null == timeStamp) {
			throw new PkiException("not verifyTimeToken");
		}
		return timeStamp.getPolicy();
	}

	public String getSerialNumber() throws PkiException {
		if (null == timeStamp) {
			throw new PkiException("not verifyTimeToken");
		}
		return timeStamp.getSerialNumber();
	}

	public X509Certificate getTsaCert() throws PkiException {
		if (null == timeStamp) {
			throw new PkiException("not verifyTimeToken");
		}
		// Returns null when the native timestamp yields no TSA certificate; otherwise the wrapper
		// clones it and the native copy is freed.
		Certificate cert = timeStamp.getTsaCertificate();
		if (cert == null) {
			return null;
		} else {
			try {
				return new BelrerixX509Certificate(cert);
			} finally {
				cert.free();
			}
		}
	}

	public int getAccuracySeconds() throws PkiException {
		if (null == timeStamp) {
			throw new PkiException("not verifyTimeToken");
		}
		return timeStamp.getAccuracySeconds();
	}

	public int getAccuracyMillis() throws PkiException {
		if (null == timeStamp) {
			throw new PkiException("not verifyTimeToken");
		}
		return timeStamp.getAccuracyMillis();
	}

	public int getAccuracyMicros() throws PkiException {
		if (null == timeStamp) {
			throw new PkiException("not verifyTimeToken");
		}
		return timeStamp.getAccuracyMicros();
	}

}
