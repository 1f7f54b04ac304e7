/*
 * Binds a device to one key-pair name so that each decrypt call is forwarded to the device with
 * that name; a null device yields an empty array rather than an exception.
 */
package net.belrerix.pki.ft3000gm.otg;

import net.belrerix.pki.IPrivateKeyDecrypt;
import net.belrerix.pki.PkiException;

public class FT3000GMPrivateKeyDecrypt implements IPrivateKeyDecrypt{

	private Ft3000gmOtgDevice device = null;
	private String keypairName = null;
	
	public FT3000GMPrivateKeyDecrypt(Ft3000gmOtgDevice device,String keypairName) {
		this.device = device;
		this.keypairName = keypairName;
	}
	
	@Override
	public byte[] decrypt(int algorithm, Object param, byte[] dataIn,
			int offset, int length) throws PkiException {
		if (device == null) {
			return new byte[] {};
		}
		return device.decrypt(keypairName,algorithm, param, dataIn, offset, length);
	}

}
