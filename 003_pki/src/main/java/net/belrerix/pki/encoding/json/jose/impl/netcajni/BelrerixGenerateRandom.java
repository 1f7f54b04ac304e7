/*
 * Supplies random bytes from a device. The default constructor uses the pseudo device, and the
 * other keeps the result of dup on the caller's device. free releases whichever device is held, so
 * generate must not be called after it.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.jose.IRandomGenerator;

public class BelrerixGenerateRandom implements IRandomGenerator ,Freeable{
	Device device = null;
	public BelrerixGenerateRandom() {
		device = Device.getPseudoDevice();
	}
	public BelrerixGenerateRandom(Device device) throws PkiException {
		this.device = device.dup();
	}
	
	@Override
	public byte[] generate(int length) throws PkiException {
		return device.generateRandom(length);
	}
	public void free(){
		device.free();
	}
}
