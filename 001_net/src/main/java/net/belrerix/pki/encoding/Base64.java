package net.belrerix.pki.encoding;

import net.belrerix.pki.PkiException;

/**
 * Base64 and PEM in pure Java. The native streaming codec is net.belrerix.pki.Base64.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return encode(true, false, 0, null, data, 0, data.length);
	}

	public static String encode(boolean lineBreaks, int lineLen, String separator, byte[] data, int off, int len) {
		return encode(true, lineBreaks, lineLen, separator, data, off, len);
	}

	public static String encode(boolean padding, boolean lineBreaks, int lineLen, String separator, byte[] data,
			int off, int len) {
		return wrap(toText(java.util.Base64.getEncoder(), padding, data, off, len), lineBreaks, lineLen, separator);
	}

	public static byte[] decode(boolean allowCrLf, String data) throws PkiException {
		return fromText(java.util.Base64.getDecoder(), allowCrLf, data);
	}

	public static String pemEncode(String label, byte[] data) {
		return "-----BEGIN " + label + "-----\r\n" + encode(true, 64, "\r\n", data, 0, data.length)
				+ "\r\n-----END " + label + "-----\r\n";
	}

	public static byte[] pemDecode(String label, String pem) throws PkiException {
		String begin = "-----BEGIN " + label + "-----";
		String end = "-----END " + label + "-----";
		int start = pem.indexOf(begin);
		int stop = pem.indexOf(end);
		if (start < 0 || stop < start) {
			throw new PkiException("不是" + label + "的PEM编码");
		}
		return decode(true, pem.substring(start + begin.length(), stop).trim());
	}

	static String toText(java.util.Base64.Encoder encoder, boolean padding, byte[] data, int off, int len) {
		byte[] part = java.util.Arrays.copyOfRange(data, off, off + len);
		return (padding ? encoder : encoder.withoutPadding()).encodeToString(part);
	}

	static String wrap(String text, boolean lineBreaks, int lineLen, String separator) {
		if (!lineBreaks || lineLen <= 0 || text.length() <= lineLen) {
			return text;
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i += lineLen) {
			if (i > 0) {
				out.append(separator);
			}
			out.append(text, i, Math.min(text.length(), i + lineLen));
		}
		return out.toString();
	}

	static byte[] fromText(java.util.Base64.Decoder decoder, boolean allowCrLf, String data) throws PkiException {
		if (allowCrLf) {
			data = data.replace("\r", "").replace("\n", "");
		}
		try {
			return decoder.decode(data);
		} catch (IllegalArgumentException e) {
			throw new PkiException("Base64解码失败", e);
		}
	}
}
