package net.belrerix.pki.encoding;

import net.belrerix.pki.PkiException;

/**
 * Base64url (RFC 4648 section 5) in pure Java.
 */
public final class Base64Url {

	private Base64Url() {
	}

	public static String encode(boolean padding, boolean lineBreaks, int lineLen, String separator, byte[] data,
			int off, int len) {
		return Base64.wrap(Base64.toText(java.util.Base64.getUrlEncoder(), padding, data, off, len), lineBreaks,
				lineLen, separator);
	}

	/**
	 * @param padding   true when the text must carry its padding
	 * @param allowCrLf true when line breaks are skipped
	 */
	public static byte[] decode(boolean padding, boolean allowCrLf, String data) throws PkiException {
		if (padding && data.replace("\r", "").replace("\n", "").length() % 4 != 0) {
			throw new PkiException("Base64Url长度错误");
		}
		return Base64.fromText(java.util.Base64.getUrlDecoder(), allowCrLf, data);
	}
}
