/*
 * Runs the Haitai OTG device driver under Robolectric over a HaikeyToken built from a serial, type
 * name, application name and retry count. Each device wraps the token in an OtgCosToken and is
 * updated before use. Checks cover the device id, type name, PIN retry count, closing on free, key
 * pair listing, and an error reply.
 */
package net.belrerix.pki.haitai.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Haitai driver against the token stand-in, on Robolectric's Android. */
@RunWith(RobolectricTestRunner.class)
public class HaikeyOtgDeviceTest {
	private final byte[] serial = { 0x48, 0x54, 0x00, 0x01, 0x02, 0x03, (byte) 0xA4, (byte) 0xF5 };

	private HaikeyOtgDevice device(HaikeyToken token) {
		// update must succeed before the device is asked anything about the token.
		HaikeyOtgDevice device = new HaikeyOtgDevice(new OtgCosToken(token, token.epIn, token.epOut, 0x5448, 259));
		assertTrue(device.update());
		return device;
	}

	@Test
	public void readsTokenInfoAndRetryCount() throws Exception {
		HaikeyToken token = new HaikeyToken(serial, "HaiKey", "BelrerixApp", 6);
		HaikeyOtgDevice device = device(token);
		// The id is the eight serial bytes in upper-case hex, followed by "::" and the application
		// name.
		assertEquals("485400010203A4F5::BelrerixApp", device.getId());
		assertEquals("HaiKey", device.getTypeName());
		assertEquals(6, device.getPwdRetryNumber(1));
		device.free();
		assertTrue(token.closed);
	}

	@Test
	public void keyPairWithoutCertificateIsListed() throws Exception {
		HaikeyToken token = new HaikeyToken(serial, "HaiKey", "BelrerixApp", 6);
		token.addSm2Container("Alice", null);
		// A container holding an SM2 key pair but no certificate is still listed, named with its
		// algorithm and a suffix.
		assertEquals(Collections.singletonList("Alice#SM2_256#S"), device(token).getKeyPairNames());
	}

	@Test
	public void errorReplyIsNoRetryCount() throws Exception {
		// the stand-in has no SO PIN and answers 6A82
		assertEquals(-1, device(new HaikeyToken(serial, "HaiKey", "BelrerixApp", 6)).getPwdRetryNumber(2));
	}
}
