package quatevik.helper.utils;

import java.io.IOException;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class Base64Util {

	/**
	 * Uses the JDK-internal sun.misc encoder, which can break lines in long output.
	 */
	public static String encode(byte[] sIndata){

		BASE64Encoder encoder = new BASE64Encoder();
		String strEncode = encoder.encode(sIndata);
		return strEncode;
	}

	/**
	 * decodeBuffer reports malformed input through IOException, so callers have to handle that
	 * checked exception.
	 */
	public static byte[] decode(String strBase64) throws IOException {
		byte[] decodedData = null;

		BASE64Decoder decoder = new BASE64Decoder();
		decodedData = decoder.decodeBuffer(strBase64);
		return decodedData;
	}
}
