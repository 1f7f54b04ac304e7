/*
 * Forwards ISignHash signing of already-hashed data to the device, passing certificate, algorithm
 * and parameter through unchanged; unlike the two decrypt adapters it does not check for a null
 * device.
 */
package net.belrerix.pki.ft3000gm.otg;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.ISignHash;
import net.belrerix.pki.PkiException;

public class FT3000GMSignHash implements ISignHash{

	private Ft3000gmOtgDevice device;
	
	FT3000GMSignHash(Ft3000gmOtgDevice device){
		this.device = device;
	}
	
	@Override
	public byte[] sign(Certificate certInfo, int algorithm, Object param,
			byte[] hashedData) throws PkiException {
		return device.sign(certInfo, algorithm, param, hashedData);
	}

	
}
