/*
 * Signs a precomputed hash by forwarding the certificate, algorithm ID and hash to the device;
 * param is not forwarded.
 */
package net.belrerix.pki.haitai.otg;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.ISignHash;
import net.belrerix.pki.PkiException;

public class HaikeySignHash implements ISignHash{
	HaikeySignHash( HaikeyOtgDevice _device )
	{
		device = _device;
	}
	
	@Override
	public byte[] sign( Certificate cert, int algoID, Object param, byte[] hash )
			        throws PkiException 
	{
		// Without a device, an empty signature is returned rather than an exception.
		if ( null == device ){
			return new byte[ 0 ];
		}
		return device.signhash( cert, algoID, hash );
	}

	private HaikeyOtgDevice device;
}
