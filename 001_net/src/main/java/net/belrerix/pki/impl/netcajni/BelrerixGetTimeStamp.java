/*
 * Requests a time stamp token for the given data and keeps the resulting native TimeStamp so that
 * its fields can be read afterwards. getToken must come first: every accessor throws PkiException
 * while no token has been obtained. Each new getToken replaces and frees the previous TimeStamp,
 * so the accessors describe the latest token.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.TimeStamp;
import net.belrerix.pki.global.IGetTimeStamp;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixGetTimeStamp implements IGetTimeStamp, Freeable {

	/**
	 * Null until the first successful getToken; held by this object and released by free().
	 */
	private TimeStamp timeStamp = null;

	public void free() {
		if (timeStamp != null) {
			timeStamp.free();
		}
	}

	/**
	 * @param data
	 *            待获得时间戳的数据
	 * @return 时间戳响应数据
	 */
	public byte[] getToken(byte[] data, int offset, int length) throws PkiException {
		TimeStamp newTimeStamp = TimeStamp.getTimeStamp(data, offset, length);
		if (newTimeStamp == null) {
			throw new PkiException("TimeStamp.getTimeStamp fail");
		}
		// The old time stamp is freed only after the new one has been obtained, so a failed
		// request leaves the previous result readable.
		if (timeStamp != null) {
			timeStamp.free();
		}
		timeStamp = newTimeStamp;
		return timeStamp.getToken();
	}

	/**
	 * @return 时间
	 */
	public Date getTime() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		return timeStamp.getTime();
	}

	/**
	 * @return 来源的策略号
	 */
	public String getPolicy() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		return timeStamp.getPolicy();
	}

	/**
	 * @return 产生时间戳的证书，如果返回null，表示时间戳数据中不带证书
	 */
	public X509Certificate getTsaCert() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		Certificate cert = timeStamp.getTsaCertificate();
		if (cert == null) {
			return null;
		}
		try {
			// The native certificate is freed after wrapping, while the TimeStamp itself stays
			// alive.
			return new BelrerixX509Certificate(cert);
		} finally {
			cert.free();
		}
	}

	/**
	 * @return 对时间的精度，以秒为单位，如果未定义，则返回0
	 */
	public int getAccuracySeconds() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		return timeStamp.getAccuracySeconds();
	}

	/**
	 * @return 对时间的精度，以毫秒为单位，如果未定义，则返回0
	 */
	public int getAccuracyMillis() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		return timeStamp.getAccuracyMillis();
	}

	/**
	 * @return 对时间的精度，以微秒为单位，如果未定义，则返回0
	 */
	public int getAccuracyMicros() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		return timeStamp.getAccuracyMicros();
	}

	/**
	 * @return 该时间戳的顺序号，每一条记录的该值各不相同
	 */
	public String getSerialNumber() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		return timeStamp.getSerialNumber();
	}
}
