package quatevik.helper.utils;

import java.io.IOException;

public class Base64Util {

	/**
	 * Uses the MIME encoder, which breaks long output into lines.
	 */
	public static String encode(byte[] sIndata){

		java.util.Base64.Encoder encoder = java.util.Base64.getMimeEncoder(76, new byte[] {'\n'});
		String strEncode = encoder.encodeToString(sIndata);
		return strEncode;
	}

	/**
	 * Malformed input is reported through IOException, so callers have to handle that
	 * checked exception.
	 */
	public static byte[] decode(String strBase64) throws IOException {
		byte[] decodedData = null;

		java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
		try {
			decodedData = decoder.decode(strBase64);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
		return decodedData;
	}
}
