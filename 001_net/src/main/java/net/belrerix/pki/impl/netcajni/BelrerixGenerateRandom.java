/*
 * Produces random bytes from the native pseudo device, which is obtained once at construction and
 * released by free().
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IGenerateRandom;

public class BelrerixGenerateRandom implements IGenerateRandom, Freeable {

	private Device device = null;

	public BelrerixGenerateRandom() throws PkiException {
		device = Device.getPseudoDevice();
		if (device == null) {
			throw new PkiException("Device.getPseudoDevice fail");
		}
	}

	@Override
	public void free() {
		device.free();
	}

	@Override
	public byte[] generateRandom(int length) throws PkiException {
		// Zero and negative lengths are rejected before the native call.
		if (length <= 0) {
			throw new PkiException("bad random length");
		}
		return device.generateRandom(length);
	}
}
