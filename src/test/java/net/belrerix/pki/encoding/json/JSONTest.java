/*
 * Decodes JSON text that has whitespace, escapes, an exponent number, literals and an empty
 * object, then checks the normalized form. Keys are sorted with no whitespace, -2.5e3 becomes
 * -2.5E+3, é stays raw, and the newline and quote stay escaped. Re-encoding must normalize the
 * same, and a trailing comma makes decode return null.
 */
package net.belrerix.pki.encoding.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class JSONTest {

	@Test
	public void decodeEncodeAndNormalize() {
		String text = " { \"b\" : [1, -2.5e3, true, null], \"a\" : \"x\\u00e9\\n\\\"\", \"c\" : {} } ";
		JSONObject obj = (JSONObject) JSON.decode(text);
		assertEquals("x\u00e9\n\"", ((JSONString) obj.getValue("a")).getString());
		assertEquals(4, ((JSONArray) obj.getValue("b")).size());
		String normalized = "{\"a\":\"x\u00e9\\n\\\"\",\"b\":[1,-2.5E+3,true,null],\"c\":{}}";
		assertEquals(normalized, new String(obj.normalize(), StandardCharsets.UTF_8));
		JSON again = JSON.decode(obj.encode());
		assertEquals(normalized, new String(again.normalize(), StandardCharsets.UTF_8));
		assertNull(JSON.decode("{\"a\":1,}"));
	}
}
