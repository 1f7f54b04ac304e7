/*
 * Checks the FT3000GM driver classes against an Ft3000gmToken test token, which a real OtgCosToken
 * wraps through the token's own endpoints so that driver APDUs reach its files and counters. Most
 * tests build an SPI_DEVICE_HANDLE, which must answer GetDeviceInfo with 1 before anything else.
 * Some tests subclass the handle to stub PIN checks, ciphers or single APDU instructions. Each
 * test then drives one driver call and inspects either what the token recorded (retry counts, last
 * r and s, files) or the APDUs the stub captured. The data-file tests edit the token's 0xF0FF file
 * directly to lay out a slot table of 4-byte entries starting at offset 736.
 */
package net.belrerix.pki.ft3000gm.otg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.ECCSignature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The FT3000GM driver against the token stand-in, on Robolectric's Android. */
@RunWith(RobolectricTestRunner.class)
public class Ft3000gmOtgDeviceTest {

	/**
	 * Every test that uses this helper depends on GetDeviceInfo having run, so asserting 1 here
	 * makes a setup failure show at once instead of as an odd error in the call under test.
	 */
	private SPI_DEVICE_HANDLE handle(Ft3000gmToken token) {
		SPI_DEVICE_HANDLE handle = new SPI_DEVICE_HANDLE(new OtgCosToken(token, token.epIn, token.epOut));
		assertEquals(1, handle.GetDeviceInfo());
		return handle;
	}

	/**
	 * A handle whose PIN check passes; it keeps the file-create APDU it sends in create[0] and the
	 * last file write in create[1], and takes file deletes.
	 */
	private SPI_DEVICE_HANDLE creatingHandle(Ft3000gmToken token, final byte[][] create) {
		// The subclass passes every other APDU to the same token, so reads of the master file
		// still see what the test put into token.files.
		SPI_DEVICE_HANDLE handle = new SPI_DEVICE_HANDLE(new OtgCosToken(token, token.epIn, token.epOut)) {
			@Override
			int verifyPwd(int type, byte[] pwd) {
				return 1;
			}

			@Override
			public byte[] transmitApdu(byte[] apdu) {
				// Only these three instruction bytes are intercepted; anything else goes through
				// super to the token unchanged.
				if (apdu[1] != (byte) 0xE0 && apdu[1] != (byte) 0xD6 && apdu[1] != (byte) 0xEE) {
					return super.transmitApdu(apdu);
				}
				// Deletes (0xEE) are acknowledged but not kept. A create lands in create[0], and
				// each write overwrites create[1], so after several writes only the last one
				// remains.
				if (apdu[1] != (byte) 0xEE) {
					create[apdu[1] == (byte) 0xE0 ? 0 : 1] = apdu;
				}
				// The success status 90 00 lets the driver carry on as if the token had done the
				// work.
				return new byte[] { (byte) 0x90, 0x00 };
			}
		};
		assertEquals(1, handle.GetDeviceInfo());
		// Marks the handle as logged in without any verify exchange; handle() does not set this
		// flag, which keyPairGenerationGivesTheErrorCode relies on.
		handle.m_isLogin = 1;
		return handle;
	}

	@Test
	public void readsTokenInfoAndRetryCount() throws Exception {
		Ft3000gmToken token = new Ft3000gmToken("FT3K0123456789", "BELRERIX", "123456", 10);
		token.addSm2Container("Alice", null);
		// Set before update() so that the device reads 7 rather than the starting count.
		token.userRetries = 7;
		Ft3000gmOtgDevice device = new Ft3000gmOtgDevice(new OtgCosToken(token, token.epIn, token.epOut));
		assertTrue(device.update());
		assertEquals("FT3K0123456789", device.getId());
		assertEquals(7, device.getPwdRetryNumber(1));
		assertEquals(Collections.singletonList("Alice#SM2_256#S"), device.getKeyPairNames());
		// free() must release the transport; the token's closed flag records that its connection
		// was closed.
		device.free();
		assertTrue(token.closed);
	}

	@Test
	public void failedPinCipherSendsNoVerify() throws Exception {
		Ft3000gmToken token = new Ft3000gmToken("FT3K0123456789", "BELRERIX", "123456", 10);
		// authMasterKeyDF is forced to 1 and MD5 comes from the JDK, so the only failing step
		// inside verifyPwd is DES_ECB returning an empty array.
		SPI_DEVICE_HANDLE handle = new SPI_DEVICE_HANDLE(new OtgCosToken(token, token.epIn, token.epOut)) {
			@Override
			public int authMasterKeyDF() {
				return 1;
			}

			@Override
			public byte[] calculateHashMD5(byte[] data) {
				try {
					return MessageDigest.getInstance("MD5").digest(data);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public byte[] DES_ECB(int enc, int algo, byte[] key, byte[] in) {
				return new byte[0]; // what DES_ECB gives when the cipher fails
			}
		};
		// verifyPwd returns 0 and the token's user retry count stays at 10, which shows that no
		// verify command reached it.
		assertEquals(0, handle.verifyPwd(1, "123456".getBytes()));
		assertEquals(10, token.userRetries);
	}

	/**
	 * Each pass changes the first two hash bytes, so every signature differs. At about 1 in 128,
	 * the chance of missing a short r or s in 5000 tries is about (127/128)^5000, which is close
	 * to zero.
	 */
	@Test
	public void sm2SignatureIsMinimalDer() throws Exception {
		Ft3000gmToken token = new Ft3000gmToken("FT3K0123456789", "BELRERIX", "123456", 10);
		token.addSm2Container("Alice", null);
		SPI_DEVICE_HANDLE handle = handle(token);
		byte[] hash = new byte[32];
		// About one signature in 128 has an r or s with a leading zero byte.
		for (int i = 0; i < 5000; i++) {
			hash[0] = (byte) i;
			hash[1] = (byte) (i >> 8);
			byte[] der = handle.signSM2(0, hash);
			ECCSignature signature = ECCSignature.parse(der);
			// Parsing and re-encoding must give back the very same bytes, so a DER INTEGER kept
			// with a redundant leading zero, or padded to 32 bytes, fails here.
			assertArrayEquals(der, signature.encode());
			assertEquals(token.lastR, signature.getR());
			assertEquals(token.lastS, signature.getS());
			// A bit length of at most 248 means the top byte of the 32-byte value is zero, for
			// example an r below 2^248. Once such a case has passed the checks above, the test
			// ends.
			if (token.lastR.bitLength() <= 248 || token.lastS.bitLength() <= 248) {
				return;
			}
		}
		fail("no signature with a short r or s");
	}

	@Test
	public void sendApduGivesTheReplysStatusWord() throws Exception {
		Ft3000gmToken token = new Ft3000gmToken("FT3K0123456789", "BELRERIX", "123456", 10);
		byte[] out = new byte[2048];
		// sendApdu hands back the reply's two status bytes as one int, 0x9000 for this command.
		assertEquals(0x9000, handle(token).sendApdu(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xF0, (byte) 0xFF }, out, out.length));
	}

	@Test
	public void rsaBlockWithoutPaddingIsRefused() throws Exception {
		Ft3000gmToken token = new Ft3000gmToken("FT3K0123456789", "BELRERIX", "123456", 10);
		token.addSm2Container("Alice", null);
		SPI_DEVICE_HANDLE handle = new SPI_DEVICE_HANDLE(new OtgCosToken(token, token.epIn, token.epOut)) {
			@Override
			public byte[] transmitApdu(byte[] apdu) {
				// Only instruction 0x2A is replaced; the rest, including the GetDeviceInfo
				// traffic, goes to the token.
				if (apdu[1] != 0x2A) {
					return super.transmitApdu(apdu);
				}
				// what the token gives for a ciphertext made for another key
				byte[] block = new byte[130];
				// The reply is 128 bytes of filler followed by status 90 00 at offsets 128 and
				// 129: a full 1024-bit block with a good status but no PKCS#1 structure.
				Arrays.fill(block, (byte) 0x5A);
				block[128] = (byte) 0x90;
				block[129] = 0x00;
				return block;
			}
		};
		assertEquals(1, handle.GetDeviceInfo());
		try {
			// decryptRSA has to throw PkiException rather than return the block's bytes.
			handle.decryptRSA(16, 0, 1, new byte[128]);
			fail("a block without PKCS#1 padding was decrypted");
		} catch (PkiException e) {
			// expected
		}
	}

	@Test
	public void failedCertificateReadGivesNoCertificate() throws Exception {
		Ft3000gmToken token = new Ft3000gmToken("FT3K0123456789", "BELRERIX", "123456", 10);
		// addSm2Container returns the index from which the container's file id, 0x3000 + index, is
		// built.
		int index = token.addSm2Container("Alice", new byte[300]);
		// the file's length field says 300 bytes, but the file ends early
		token.files.put(0x3000 + index, Arrays.copyOf(token.files.get(0x3000 + index), 200));
		SPI_DEVICE_HANDLE handle = handle(token);
		// A short read yields an empty array, not a truncated certificate or an exception.
		assertEquals(0, handle.DeviceGetCertificate(handle.DeviceGetKeypair(0), 0, null).length);
	}

	@Test
	public void readsDataFile() throws Exception {
		Ft3000gmToken token = new Ft3000gmToken("FT3K0123456789", "BELRERIX", "123456", 10);
		// Data file 1 is read from file id 0x8001 in the token.
		token.files.put(0x8001, new byte[] { 1, 2, 3, 4, 5 });
		byte[] data = new byte[5];
		// Mode 0 copies the content into data; the call returns 1 on success.
		assertEquals(1, handle(token).DeviceReadDataEx(1, 0, data, 5, new int[1]));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, data);
	}

	@Test
	public void givesDataFileLength() throws Exception {
		Ft3000gmToken token = new Ft3000gmToken("FT3K0123456789", "BELRERIX", "123456", 10);
		token.files.put(0x8001, new byte[5]);
		int[] length = new int[1];
		// Mode 1 asks for the length only, so no buffer is given; with 5 stored bytes the reported
		// length is 4.
		assertEquals(1, handle(token).DeviceReadDataEx(1, 1, null, 0, length));
		assertEquals(4, length[0]);
	}

	@Test
	public void dataFileGetsTheRequestedRights() throws Exception {
		Ft3000gmToken token = new Ft3000gmToken("FT3K0123456789", "BELRERIX", "123456", 10);
		byte[][] create = new byte[2][];
		// Rights {3,0,3} and size 16 make the driver send a create APDU, whose bytes at offsets 12
		// and 13 are then checked.
		assertEquals(1, creatingHandle(token, create).DeviceCreateData(1, new byte[] { 3, 0, 3 }, 16));
		assertEquals(0x11, create[0][12]);
		assertEquals(0x11, create[0][13]);
	}

	@Test
	public void dataFileTakesTheFreeSlot() throws Exception {
		Ft3000gmToken token = new Ft3000gmToken("FT3K0123456789", "BELRERIX", "123456", 10);
		byte[] master = token.files.get(0xF0FF);
		// Each entry is 4 bytes: 0x80 marks it as used and the next byte holds the data file
		// number. Filling entries at 736, 740, up to 792 leaves the sixteenth entry free.
		for (int i = 0; i < 15; i++) { // data files 2 to 16 in every slot but the last
			master[736 + 4 * i] = (byte) 0x80;
			master[737 + 4 * i] = (byte) (2 + i);
		}
		byte[][] create = new byte[2][];
		SPI_DEVICE_HANDLE handle = creatingHandle(token, create);
		// Data file 2 already has a slot, so creating it again gives -6.
		assertEquals(-6, handle.DeviceCreateData(2, new byte[] { 3, 0, 3 }, 16));
		assertEquals(1, handle.DeviceCreateData(1, new byte[] { 3, 0, 3 }, 16));
		// Data file 1 takes slot 15, and offset 11 of the create APDU carries 32 plus the slot
		// index: 32 + 15 = 47.
		assertEquals(32 + 15, create[0][11]);
	}

	@Test
	public void deletingDataFileClearsItsOwnSlot() throws Exception {
		Ft3000gmToken token = new Ft3000gmToken("FT3K0123456789", "BELRERIX", "123456", 10);
		byte[] master = token.files.get(0xF0FF);
		master[736] = (byte) 0x80; // data file 1 in slot 0, data file 5 in slot 3
		master[737] = 1;
		// Slot 3 starts at 736 + 3 * 4 = 748.
		master[748] = (byte) 0x80;
		master[749] = 5;
		byte[][] write = new byte[2][];
		assertEquals(1, creatingHandle(token, write).DeviceDeleteData(5));
		// The last write copies the table from slot 0 onward after a five-byte header. Offset 5 is
		// slot 0's marker, which stays 0x80, and offset 5 + 12 is slot 3's marker, which is now 0.
		assertEquals((byte) 0x80, write[1][5]);
		assertEquals(0, write[1][5 + 12]);
	}

	@Test
	public void keyPairGenerationGivesTheErrorCode() throws Exception {
		SPI_DEVICE_HANDLE handle = handle(new Ft3000gmToken("FT3K0123456789", "BELRERIX", "123456", 10));
		int[] error = new int[1];
		// not logged in
		assertNull(handle.DeviceGenerateKeypair(4, 256, handle.new BELRERIX_PKI_GenECC_PARAM(), 2, "Bob".getBytes(), error));
		// handle() never sets m_isLogin, so generation returns null and writes -8 into error[0]
		// instead of throwing.
		assertEquals(-8, error[0]);
	}
}
