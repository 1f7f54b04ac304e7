/*
 * Maps a JSON object onto an annotated bean and back. The bean has a renamed required field, hex
 * and Base64 byte arrays, a typed list of nested beans, a date string, an unsigned byte, and a
 * transient field that is left out of the output.
 */
package net.belrerix.pki.encoding.json.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import net.belrerix.pki.encoding.json.JSON;

public class JSONSerializationTest {

	@Serializable
	public static class Key {
		@Name("kid")
		@Required
		public String id;
		@Hex
		public byte[] thumbprint;
	}

	@Serializable
	public static class Holder {
		public int version;
		public Date notAfter;
		@Base64
		public byte[] blob;
		@ListValueType(Key.class)
		public List<Key> keys;
		@Unsigned
		public byte flags;
		@Transient
		public String cache = "not written";
	}

	@Test
	public void annotatedBeanParsesAndEncodesBack() throws Exception {
		String text = "{\"version\":2,\"notAfter\":\"20300102030405Z\",\"blob\":\"AQID\","
				+ "\"keys\":[{\"kid\":\"k1\",\"thumbprint\":\"0AFF\"}],\"flags\":200}";
		Holder h = JSONSerialization.parse(JSON.decode(text), Holder.class);
		assertEquals(2, h.version);
		// "20300102030405Z" is read as UTC, which gives exactly these epoch milliseconds.
		assertEquals(1893553445000L, h.notAfter.getTime());
		assertArrayEquals(new byte[] { 1, 2, 3 }, h.blob);
		assertEquals("k1", h.keys.get(0).id);
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, h.keys.get(0).thumbprint);
		// 200 does not fit a signed byte. @Unsigned stores it as (byte) 200, which is -56, and
		// writes it back as 200.
		assertEquals((byte) 200, h.flags);
		// Normalized forms ignore key order and whitespace, so the encoded bean must hold exactly
		// the input's members, with cache left out.
		assertEquals(new String(JSON.decode(text).normalize(), StandardCharsets.UTF_8),
				new String(JSONSerialization.encode(h).normalize(), StandardCharsets.UTF_8));
	}
}
