/*
 * Produces random bytes from the pseudo device obtained at construction: generate passes the
 * length straight to device.generateRandom, and free releases that device.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;

public final class BelrerixSecureRandomGenerator implements SecureRandomGenerator, Freeable {

	private Device device;
	
	public BelrerixSecureRandomGenerator() throws PkiException {
		this.device = Device.getPseudoDevice();
		if(this.device == null) {
			throw new PkiException("get software device fail");
		}
	}

	public byte[] generate(int length) throws PkiException {
		return this.device.generateRandom(length);
	}

	public void free() {
		this.device.free();
	}

}
