/*
 * Obtains a signed timestamp token for a block of data from one of several configured timestamp
 * servers. The public getToken shuffles the server list with secure random bytes and tries each
 * server in turn. Each attempt hashes the data, posts a DER-encoded request over HTTP(S), checks
 * the reply's status and verifies the signed token against the request. A fully verified attempt
 * leaves the token, the parsed token info and the signer certificate in fields. The time, policy,
 * serial and accuracy getters read that state, so getToken must succeed before they are called.
 */
package net.belrerix.pki.impl.jce;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.tsp.Accuracy;
import net.belrerix.pki.encoding.asn1.pki.tsp.MessageImprint;
import net.belrerix.pki.encoding.asn1.pki.tsp.TSTInfo;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampReq;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampReqBuilder;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampResp;
import net.belrerix.pki.global.IGetTimeStamp;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.X509Certificate;

public class JCEGetTimeStamp implements IGetTimeStamp {
	/**
	 * Supplies the hash objects for the request and is passed to the signed-data verifier.
	 */
	private JCEPki pki;
	private ArrayList<TimeStampInfo> infos;
	/**
	 * Parsed content of the token being verified; the getters throw while this is still null.
	 */
	private TSTInfo tstInfo;
	private X509Certificate signCert;
	private byte []token;

	JCEGetTimeStamp(JCEPki pki, ArrayList<TimeStampInfo> infos) {
		this.pki = pki;
		this.infos = infos;
	}

	@Override
	public byte [] getToken(byte []data, int offset, int length) throws PkiException {
		// Random order spreads requests across the configured servers instead of always trying the
		// first one first.
		TimeStampInfo []timestampInfos = getRandomArray(infos);
		for(int i = 0; i < timestampInfos.length; i++) {
			// The first attempt that passes every check wins; an empty list or all failures reach
			// the throw below.
			if (getToken(timestampInfos[i], data, offset, length) == true)
				return token;
		}
		throw new PkiException("get tiemstamp fail");
	}

	/**
	 * Fisher-Yates shuffle of the indexes: step i swaps slot i with a random slot in [i, count-1],
	 * so each slot is filled once. Lists of size 0 or 1 return early.
	 */
	private TimeStampInfo[] getRandomArray(ArrayList<TimeStampInfo> list) {
		int count = list.size();
		TimeStampInfo []infos = new TimeStampInfo[count];
		if (count == 0) {
			return infos;
		} else if (count == 1) {
			infos[0] = list.get(0);
			return infos;
		}
		
		int []indexArray = new int[count];
		for(int i = 0; i < count; i++)
			indexArray[i] = i;
		
		for(int i = 0; i < count; i++) {
			// Example with count 3 at i = 1: getRandomValue(2) gives 0 or 1, so the swap partner
			// is slot 1 or 2.
			int index = getRandomValue(count - i) + i;
			int temp = indexArray[i];
			indexArray[i] = indexArray[index];
			indexArray[index] = temp;
		}
		
		for(int i = 0; i < count; i++) {
			infos[i] = list.get(indexArray[i]);
		}
		
		return infos;
	}

	/**
	 * Builds an unsigned 32-bit value from four random bytes, least significant first, and returns
	 * it modulo count. For bytes 05 00 00 00 and count 3, value is 5 and the result is 2.
	 */
	private int getRandomValue(int count) {
		if (count <= 1)
			return 0;

		byte []buf;
		try {
			buf = JCESecureRandomGenerator.getInstance().generate(4);
		} catch (PkiException e) {
			// If random generation fails, the last index in range is used, so the shuffle still
			// completes.
			return count - 1;
		}
		
		long value;
		value = getByteValue(buf[0]);
		value |= getByteValue(buf[1]) << 8;
		value |= getByteValue(buf[2]) << 16;
		// The long cast keeps a top byte of 0x80 or more from making the int shift negative and
		// sign-extending, which would give a negative remainder.
		value |= ((long)getByteValue(buf[3])) << 24;
		
		value %= count;
		return (int)value;
	}
	
	/**
	 * Converts a signed byte to 0..255. For example, -1 becomes 255.
	 */
	private int getByteValue(byte b) {
		if (b < 0)
			return b + 256;
		else
			return b;
	}

	@Override
	public Date getTime() throws PkiException {
		if (tstInfo == null)
			throw new PkiException("not call getToken");
		
		return tstInfo.getTime();
	}

	@Override
	public String getPolicy() throws PkiException {
		if (tstInfo == null)
			throw new PkiException("not call getToken");
		
		return tstInfo.getPolicy();
	}

	@Override
	public String getSerialNumber() throws PkiException {
		if (tstInfo == null)
			throw new PkiException("not call getToken");
		
		return Hex.encode(true, tstInfo.getSerialNumber());
	}

	@Override
	public X509Certificate getTsaCert() throws PkiException {
		// 如果未调用getToken,则返回null
		return this.signCert;
	}

	@Override
	public int getAccuracySeconds() throws PkiException {
		if (tstInfo == null)
			throw new PkiException("not call getToken");
		
		// Accuracy is optional in the token, so -1 means the server did not report it.
		Accuracy accuracy = tstInfo.getAccuracy();
		if (accuracy == null)
			return -1;
		
		return accuracy.getSeconds();
	}

	@Override
	public int getAccuracyMillis() throws PkiException {
		if (tstInfo == null)
			throw new PkiException("not call getToken");
		
		Accuracy accuracy = tstInfo.getAccuracy();
		if (accuracy == null)
			return -1;
		
		return accuracy.getMillis();
	}

	@Override
	public int getAccuracyMicros() throws PkiException {
		if (tstInfo == null)
			throw new PkiException("not call getToken");
		
		Accuracy accuracy = tstInfo.getAccuracy();
		if (accuracy == null)
			return -1;
		
		return accuracy.getMicros();
	}
	
	/**
	 * Performs one full request-and-verify attempt against a single server. Every exception is
	 * turned into false, so the caller simply moves on to the next server.
	 */
	private boolean getToken(TimeStampInfo info, byte []data, int offset, int length) {		
		try {
			AlgorithmIdentifier hashAlgo = getHashAlgoFromCrypto(info.hashAlgo);
			// An unknown hash code skips this server without any network traffic.
			if (hashAlgo == null)
				return false;

			IHash hash = pki.getHashObject(hashAlgo.getOid());
			hash.update(data, offset, length);
			byte []hashValue = hash.doFinal();

			TimeStampReq req = createTimeStampReq(hashAlgo, hashValue, info);
			
			byte []reqEncode = req.derEncode();

			byte []respEncode = HttpGetData(
					info.url, 
					"application/timestamp-query", 
					"application/timestamp-reply", 
					reqEncode);

			// Status 0 means granted and 1 means granted with modifications; any other status
			// means no usable token.
			TimeStampResp resp = new TimeStampResp(respEncode);
			
			// 0: granted, 1: grantedWithMods
			int status = resp.getStatus().getStatus();
			if (status != 0 && status != 1)
				return false;
			
			byte []token = resp.getTimeStampToken();
			if (token == null)
				return false;
			
			// Only this check commits the token to the field that the public getToken returns.
			if (verifyTimestamp(info, req, token)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private boolean verifyTimestamp(TimeStampInfo info, TimeStampReq req,
			byte[] token) throws PkiException {
		// Requires signed attributes with a message digest and exactly one signer. The signature
		// and signing-cert hash algorithms are limited to the ones this server's settings accept.
		SignedDataVerifyInfo veifyInfo =
			new SignedDataVerifyInfo(
				info.acceptableTimeStampSignAlgo,
				true,	// 必须包含signAttr
				true,	// 必须包含MessageDigest
				info.acceptableSigningCertHashAlgo,
				1);	// 必须包含1个签名者

		JCESignedDataVerify verifyObj = new JCESignedDataVerify(pki, veifyInfo);
		// Returns the signed content, which is parsed below as the token info.
		byte []tbs = verifyObj.verify(token, 0, token.length);
		if (verifyObj.getSignerCount() != 1)
			return false;
		
		tstInfo = new TSTInfo(tbs);
		
		MessageImprint respHashValue = tstInfo.getMessageImprint();
		
		// The response must carry the same hash algorithm and hash value that were sent, or the
		// token covers other data.
		if (!matchMessageImprint(req.getMessageImprint(), respHashValue))
			return false;
		
		// The nonce must match the one generated for this request, so a reply meant for a
		// different request is rejected.
		if (!Arrays.equals(req.getNonce().toByteArray(), tstInfo.getNonce()))
			return false;
		
		String policy = tstInfo.getPolicy();
		// If the request named a policy, the token must carry exactly that policy.
		if ((req.getReqPolicy() != null) && (!policy.equals(req.getReqPolicy())))
			return false;
		
		// A null or empty acceptable-policy list lets any policy through.
		if (info.acceptablePolicy != null && info.acceptablePolicy.length > 0) {
			boolean accepted = false;
			for(int i = 0; i < info.acceptablePolicy.length; i++) {
				if (policy.equals(info.acceptablePolicy[i])) {
					accepted = true;
					break;
				}
			}
			if (accepted == false)
				return false;
		}
		
		signCert = verifyObj.getSignCert();
		
		// When a TSA certificate is configured as Base64 DER, the signer must match it byte for
		// byte. A decode failure also rejects the token.
		if (info.tsaCert != null) {
			try {
				byte []certEncode = Base64.decode(true, info.tsaCert);
				if (Arrays.equals(certEncode, signCert.derEncode()) == false)
					return false;
			} catch (Exception e) {
				return false;
			}
		}
		
		// Reached only after every check passes.
		this.token = token;
		return true;
	}

	private boolean matchMessageImprint(MessageImprint req, MessageImprint resp) {
		try {
			if (!req.getHashAlgorithm().getOid().equals(resp.getHashAlgorithm().getOid()))
				return false;
			
			return Arrays.equals(req.getHashedMessage(), resp.getHashedMessage());
		} catch (PkiException e) {
			return false;
		}
	}

	private TimeStampReq createTimeStampReq(AlgorithmIdentifier hashAlgo, byte []hashValue, TimeStampInfo info) throws PkiException {
		TimeStampReqBuilder builder = new TimeStampReqBuilder();
		
		MessageImprint messageImprint = new MessageImprint(hashAlgo, hashValue);

		builder.setCertReq(info.includeTsaCert);
		builder.setMessageImprint(messageImprint);
		if (info.reqPolicy != null)
			builder.setReqPolicy(info.reqPolicy);
		// A fresh nonce from the secure random generator is set on each request; verifyTimestamp
		// later compares it with the response.
		builder.setNonce(JCESecureRandomGenerator.getInstance());

		return builder.build();
	}
	
	/**
	 * Maps the numeric hash codes used in TimeStampInfo to algorithm identifiers by OID. Any code
	 * not listed returns null, and the attempt for that server is skipped.
	 */
	static AlgorithmIdentifier getHashAlgoFromCrypto(int hashAlgo) throws PkiException {
		if (hashAlgo == 8192)
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		else if (hashAlgo == 12288)
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.4");
		else if (hashAlgo == 16384)
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
		else if (hashAlgo == 20480)
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.2");
		else if (hashAlgo == 24576)
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.3");
		else if (hashAlgo == 32768)
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.5");
		else if (hashAlgo == 36864)
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.6");
		else if (hashAlgo == 40960)
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.7");
		else if (hashAlgo == 49152)
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.9");
		else if (hashAlgo == 53248)
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.10");
		else
			return null;
	}
	
	/**
	 * POSTs the request body and returns the response body. The call needs HTTP 200, a
	 * Content-Type exactly equal to respContentType, and a nonzero Content-Length.
	 */
	private byte [] HttpGetData(String httpurl, String reqContentType,
			String respContentType, byte[] req) throws PkiException {
		if (isHttp(httpurl) == false)
			throw new PkiException("unsupport url:" + httpurl);

		HttpURLConnection connection = null;
		try {
			// 创建远程url连接对象
			URL url = new URL(httpurl);
			// 通过远程url连接对象打开一个连接，强转成httpURLConnection类
			connection = (HttpURLConnection) url.openConnection();
			// 设置连接主机的发送方式
			connection.setRequestMethod("POST");
			// 发送指定参数
			connection.setRequestProperty("Content-Type", reqContentType);
			// HttpURLConnection refuses getOutputStream unless output is enabled first.
			connection.setDoOutput(true); // 必须设置true
			connection.connect();
			OutputStream outputStream = connection.getOutputStream();
			BufferedOutputStream bufferedOut = new BufferedOutputStream(
					outputStream);
			bufferedOut.write(req);
			bufferedOut.flush(); // 刷新此缓冲的输出流。
			outputStream.close(); // 关闭输出流。

			int status = connection.getResponseCode();
			// 检查返回值,若为HTTP_OK,表示连接成功
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String contentType = connection.getHeaderField("Content-Type");
				if (contentType == null)
					throw new PkiException("no content type");

				// Exact string equality means a header with extra parameters after the media type
				// is rejected.
				if (contentType.equals(respContentType) == false)
					throw new PkiException("respContentType mismatch");

				String nLenStr = connection.getHeaderField("Content-Length");
				if (nLenStr == null)
					throw new PkiException("no content length");

				// A non-numeric length throws NumberFormatException, which is wrapped as "get data
				// fail" below.
				int nLen = Integer.parseInt(nLenStr);
				if (nLen == 0)
					throw new PkiException("content length is zero?");

				byte[] result = new byte[nLen];
				BufferedInputStream in = new BufferedInputStream(
						connection.getInputStream());

				int b;
				// Reads at most nLen bytes and also stops at end of stream.
				for (int i = 0; (i < nLen) && (-1 != (b = in.read())); i++) {
					result[i] = (byte) b;
				}
				in.close();

				return result;
			} else {
				throw new PkiException("bad resp status " + status);
			}
		} catch (PkiException e) {
			// Our own errors pass through unchanged, while I/O and other failures are wrapped so
			// callers see only PkiException.
			throw e;
		} catch (Exception e) {
			throw new PkiException("get data fail", e);
		} finally {
			// 释放资源
			if (connection != null)
				connection.disconnect();
		}
	}

	private boolean isHttp(String url) {
		String head = url.substring(0, 7);

		if (head.equalsIgnoreCase("http://"))
			return true;

		head = url.substring(0, 8);
		if (head.equalsIgnoreCase("https://"))
			return true;

		return false;
	}
}
