package net.belrerix.pki.haitai.otg;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;

/**
 * Stand-in for a Haitai USB token (a device that is not here), for the tests only. It is the
 * UsbDeviceConnection the driver's OtgCosToken talks to: bulkTransfer takes the frames
 * `A1 lenH lenL apdu xor(apdu)` in 64-byte packets and the reset packet `A0`, and answers each
 * APDU with a frame `A1 lenH lenL reply xor(frame)`.
 *
 * It holds a serial (8 bytes), a label, an application name, SM2 key-pair containers and the
 * user PIN's retry count (the SO PIN is not set up), as the files the driver reads: label 6F03,
 * application name 089B, container states 7F02, container records 7F20+i (type, label length at
 * 20, label at 24), SM2 public keys 7F40+i (04 X Y), sign certificates 7F50+i and the data index
 * 0F78. It answers SELECT (DF with P1 00, EF with P1 02), READ BINARY and GET DATA 80 CA (serial,
 * supported algorithms, PIN retry counts).
 */
public class HaikeyToken extends UsbDeviceConnection {
	public final UsbEndpoint epIn = new UsbEndpoint(0x81, 2, 64, 0);
	public final UsbEndpoint epOut = new UsbEndpoint(0x01, 2, 64, 0);
	/** The token's files by id. */
	public final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
	public int userRetries;
	public boolean closed;

	private final byte[] serial;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private final ArrayDeque<byte[]> replies = new ArrayDeque<byte[]>();
	private byte[] current;

	public HaikeyToken(byte[] serial, String label, String appName, int retries) throws Exception {
		super(null);
		this.serial = serial;
		byte[] labelFile = new byte[64];
		labelFile[1] = (byte) label.length();
		System.arraycopy(label.getBytes("UTF-8"), 0, labelFile, 2, label.length());
		files.put(0x6F03, labelFile);
		files.put(0x089B, Arrays.copyOf(appName.getBytes("UTF-8"), 32));
		files.put(0x7F02, new byte[40]);
		files.put(0x0F78, new byte[1280]);
		userRetries = retries;
	}

	/**
	 * Puts an SM2 container with a new sign key pair into the first free slot, with a sign
	 * certificate file when cert is not null; returns the slot.
	 */
	public int addSm2Container(String label, byte[] cert) throws Exception {
		byte[] state = files.get(0x7F02);
		int i = 0;
		while ((state[0] & (1 << i)) != 0) {
			i++;
		}
		state[0] |= 1 << i;
		byte[] record = new byte[88];
		record[0] = 1;
		record[20] = (byte) label.length();
		System.arraycopy(label.getBytes("UTF-8"), 0, record, 24, label.length());
		files.put(0x7F20 + i, record);
		files.put(0x7F40 + i, ECCKeyPair.generateKeyPair(Curve.getSM2Curve()).getPublicKey().encode());
		if (cert != null) {
			files.put(0x7F50 + i, cert);
		}
		return i;
	}

	/**
	 * The timeout is ignored: an IN read with nothing queued gives -1 at once, where Android waits
	 * up to timeout ms. It always copies and returns 64 bytes whatever length is, where Android
	 * moves at most length.
	 */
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
		if (frame.size() == 0 && buffer[0] == (byte) 0xA0) {
			current = null;
			reply(new byte[0]);
			return length;
		}
		frame.write(buffer, 0, length);
		byte[] in = frame.toByteArray();
		int total = (((in[1] & 0xFF) << 8) | (in[2] & 0xFF)) + 3;
		if (in.length >= total) {
			frame.reset();
			byte[] apdu = Arrays.copyOfRange(in, 3, total - 1);
			reply(xor(apdu, apdu.length) == in[total - 1] ? process(apdu) : sw(new byte[0], 0x6A80));
		}
		return length;
	}

	/**
	 * Only sets closed, and transfers still work afterwards, unlike Android, where close releases
	 * the connection.
	 */
	@Override
	public void close() {
		closed = true;
	}

	private void reply(byte[] data) {
		byte[] out = new byte[data.length + 4];
		out[0] = (byte) 0xA1;
		out[1] = (byte) ((data.length + 1) >> 8);
		out[2] = (byte) (data.length + 1);
		System.arraycopy(data, 0, out, 3, data.length);
		out[out.length - 1] = xor(out, out.length - 1);
		for (int sum = 0; sum < out.length; sum += 64) {
			replies.add(Arrays.copyOf(Arrays.copyOfRange(out, sum, Math.min(out.length, sum + 64)), 64));
		}
	}

	private byte[] process(byte[] apdu) {
		int ins = apdu[1] & 0xFF;
		int p1p2 = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
		if (ins == 0xA4) {
			int fid = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
			if (apdu[2] == 0) {
				return sw(new byte[0], fid == 0x3F00 || fid == 0x6F04 || fid == 0x6F19 ? 0x9000 : 0x6A82);
			}
			current = files.get(fid);
			if (current == null) {
				return sw(new byte[0], 0x6A82);
			}
			return sw(new byte[] { 0x01, 0x0F, apdu[5], apdu[6], 0x0F, (byte) (current.length >> 8), (byte) current.length }, 0x9000);
		}
		if (ins == 0xB0) {
			int le = apdu[4] & 0xFF;
			if (current == null) {
				return sw(new byte[0], 0x6986);
			}
			if (p1p2 + le > current.length) {
				return sw(new byte[0], 0x6B00);
			}
			return sw(Arrays.copyOfRange(current, p1p2, p1p2 + le), 0x9000);
		}
		if (ins == 0xCA && p1p2 == 0x0001) {
			return sw(serial, 0x9000);
		}
		if (ins == 0xCA && p1p2 == 0x0006) {
			return sw(new byte[] { 0x30 }, 0x9000);
		}
		if (ins == 0xCA && p1p2 == 0x001D) {
			return sw(new byte[] { 0x1F }, 0x9000);
		}
		if (ins == 0xCA && p1p2 == 0x2A00) {
			return sw(new byte[] { (byte) userRetries }, 0x9000);
		}
		if (ins == 0xCA && p1p2 == 0x6D00) {
			return sw(new byte[0], 0x6A82);
		}
		return sw(new byte[0], 0x6D00);
	}

	private static byte xor(byte[] data, int len) {
		byte b = 0;
		for (int i = 0; i < len; i++) {
			b ^= data[i];
		}
		return b;
	}

	private static byte[] sw(byte[] data, int sw) {
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = (byte) (sw >> 8);
		out[data.length + 1] = (byte) sw;
		return out;
	}
}
