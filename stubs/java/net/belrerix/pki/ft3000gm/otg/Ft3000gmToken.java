package net.belrerix.pki.ft3000gm.otg;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.algorithm.ecc.Point;

/**
 * Stand-in for an FT3000GM USB token (a device that is not here), for the tests only. It is the
 * UsbDeviceConnection the driver's OtgCosToken talks to: bulkTransfer takes the driver's 64-byte
 * packets (a 6-byte header of total length, block offset and block length, then up to 58 bytes),
 * runs each whole APDU and hands back its reply in packets of the same form.
 *
 * It holds a serial, a label, SM2 key-pair containers, a user PIN with its retry count, and the
 * files the driver reads: the 800-byte master file F0FF (serial, label, then eight 76-byte
 * container records) and the certificate files (2-byte length, then the certificate). It answers
 * SELECT (the reply ends with the file's size), READ BINARY, the PIN retry query 80 FC, GET
 * CHALLENGE, VERIFY (the last challenge encrypted with 3DES under MD5(PIN)) and the three-step SM2
 * signature 80/00 2A.
 */
public class Ft3000gmToken extends UsbDeviceConnection {
	public final UsbEndpoint epIn = new UsbEndpoint(0x81, 2, 64, 0);
	public final UsbEndpoint epOut = new UsbEndpoint(0x01, 2, 64, 0);
	/** The token's files by id. */
	public final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
	public final int maxRetries;
	public int userRetries;
	public boolean closed;
	/** The r and s of the last signature made. */
	public BigInteger lastR, lastS;

	private final byte[] master = new byte[800];
	private final byte[] pinKey;
	private final Map<Integer, ECCKeyPair> signKeys = new HashMap<Integer, ECCKeyPair>();
	private final SecureRandom random = new SecureRandom();
	private final ByteArrayOutputStream command = new ByteArrayOutputStream();
	private final ArrayDeque<byte[]> replies = new ArrayDeque<byte[]>();
	private byte[] current;
	private byte[] challenge;
	private byte[] tbs;

	public Ft3000gmToken(String serial, String label, String userPin, int retries) throws Exception {
		super(null);
		System.arraycopy(serial.getBytes("UTF-8"), 0, master, 0, serial.length());
		System.arraycopy(label.getBytes("UTF-8"), 0, master, 64, label.length());
		for (int i = 0; i < 8; i++) {
			Arrays.fill(master, 128 + 76 * i + 1, 128 + 76 * i + 12, (byte) 0xFF);
			master[128 + 76 * i] = 0;
		}
		files.put(0xF0FF, master);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(userPin.getBytes("UTF-8"));
		pinKey = Arrays.copyOf(md5, 24);
		System.arraycopy(md5, 0, pinKey, 16, 8);
		maxRetries = retries;
		userRetries = retries;
	}

	/**
	 * Puts an SM2 container with a new sign key pair into the first free record, with a sign
	 * certificate file when cert is not null; returns the record's index.
	 */
	public int addSm2Container(String label, byte[] cert) throws Exception {
		int i = 0;
		while (master[128 + 76 * i] != 0) {
			i++;
		}
		int rec = 128 + 76 * i;
		master[rec] = 33;
		master[rec + 1] = 0x40;
		master[rec + 2] = (byte) i;
		master[rec + 3] = (byte) (i + 1);
		master[rec + 4] = (byte) (i + 1);
		if (cert != null) {
			int fid = 0x3000 + i;
			master[rec + 5] = (byte) (fid >> 8);
			master[rec + 6] = (byte) fid;
			master[rec + 7] = (byte) (i + 1);
			byte[] file = new byte[2 + cert.length];
			file[0] = (byte) (cert.length >> 8);
			file[1] = (byte) cert.length;
			System.arraycopy(cert, 0, file, 2, cert.length);
			files.put(fid, file);
		}
		System.arraycopy(label.getBytes("UTF-8"), 0, master, rec + 12, label.length());
		signKeys.put(i + 1, ECCKeyPair.generateKeyPair(Curve.getSM2Curve()));
		return i;
	}

	@Override
	public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint == epIn) {
			byte[] packet = replies.poll();
			if (packet == null) {
				return -1;
			}
			System.arraycopy(packet, 0, buffer, 0, 64);
			return 64;
		}
		int total = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
		int blockLen = ((buffer[4] & 0xFF) << 8) | (buffer[5] & 0xFF);
		command.write(buffer, 6, blockLen);
		if (command.size() >= total) {
			byte[] reply = process(command.toByteArray());
			command.reset();
			for (int offset = 0; offset < reply.length; offset += 58) {
				int len = Math.min(58, reply.length - offset);
				byte[] packet = new byte[64];
				packet[0] = (byte) (reply.length >> 8);
				packet[1] = (byte) reply.length;
				packet[2] = (byte) (offset >> 8);
				packet[3] = (byte) offset;
				packet[5] = (byte) len;
				System.arraycopy(reply, offset, packet, 6, len);
				replies.add(packet);
			}
		}
		return length;
	}

	@Override
	public void close() {
		closed = true;
	}

	private byte[] process(byte[] apdu) {
		int ins = apdu[1] & 0xFF;
		int p1p2 = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
		try {
			if (ins == 0xA4) {
				int fid = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
				if (fid == 0x3F00 || fid == 0x1F01) {
					return sw(new byte[0], 0x9000);
				}
				current = files.get(fid);
				if (current == null) {
					return sw(new byte[0], 0x6A82);
				}
				return sw(new byte[] { 0x6F, 0x08, (byte) 0x83, 0x02, apdu[5], apdu[6], (byte) 0x80, 0x02,
						(byte) (current.length >> 8), (byte) current.length }, 0x9000);
			}
			if (ins == 0xB0) {
				int le = apdu.length == 5 ? apdu[4] & 0xFF : ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
				if (current == null) {
					return sw(new byte[0], 0x6986);
				}
				if (p1p2 + le > current.length) {
					return sw(new byte[0], 0x6B00);
				}
				return sw(Arrays.copyOfRange(current, p1p2, p1p2 + le), 0x9000);
			}
			if (ins == 0xFC && p1p2 == 0x040B) {
				return sw(new byte[] { (byte) ((maxRetries << 4) | userRetries) }, 0x9000);
			}
			if (ins == 0x84) {
				challenge = new byte[apdu[4] & 0xFF];
				random.nextBytes(challenge);
				return sw(challenge, 0x9000);
			}
			if (ins == 0x20) {
				if (userRetries == 0) {
					return sw(new byte[0], 0x6983);
				}
				if (matchesChallenge(pinKey, apdu)) {
					userRetries = maxRetries;
					return sw(new byte[0], 0x9000);
				}
				userRetries--;
				return sw(new byte[0], 0x63C0 | userRetries);
			}
			if (ins == 0x2A && p1p2 == 0x9042) {
				tbs = null;
				return sw(new byte[0], 0x9000);
			}
			if (ins == 0x2A && p1p2 == 0x9081) {
				tbs = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
				return sw(new byte[0], 0x9000);
			}
			if (ins == 0x2A && p1p2 == 0x9E00) {
				ECCKeyPair key = signKeys.get(apdu[6] & 0xFF);
				if (key == null || tbs == null) {
					return sw(new byte[0], 0x6A88);
				}
				return sw(signSM2(key, tbs), 0x9000);
			}
		} catch (Exception e) {
			return sw(new byte[0], 0x6F00);
		}
		return sw(new byte[0], 0x6D00);
	}

	/** True when the APDU's 8 data bytes are the last challenge encrypted with 3DES under key. */
	private boolean matchesChallenge(byte[] key, byte[] apdu) throws Exception {
		if (challenge == null || apdu.length < 13) {
			return false;
		}
		Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		byte[] expected = des.doFinal(Arrays.copyOf(challenge, 8));
		challenge = null;
		return Arrays.equals(expected, Arrays.copyOfRange(apdu, 5, 13));
	}

	/** SM2 signature of the value e, as r and s of 32 bytes each. */
	private byte[] signSM2(ECCKeyPair key, byte[] e) {
		ECCSignature signature = key.SM2SignHash(e);
		lastR = signature.getR();
		lastS = signature.getS();
		byte[] out = Arrays.copyOf(Point.unsignedBigIntegerEncode(256, lastR), 64);
		System.arraycopy(Point.unsignedBigIntegerEncode(256, lastS), 0, out, 32, 32);
		return out;
	}

	private static byte[] sw(byte[] data, int sw) {
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = (byte) (sw >> 8);
		out[data.length + 1] = (byte) sw;
		return out;
	}
}
