/*
 * Adapts the device's enveloped-data decryption to IEnvelopedDataDecryptKey and keeps the
 * certificate reported by the most recent decrypt, so getDecryptCertificate reflects only the last
 * call.
 */
package net.belrerix.pki.ft3000gm.otg;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.IEnvelopedDataDecryptKey;
import net.belrerix.pki.PkiException;

public class FT3000GMEnvelopedDataDecryptKey implements IEnvelopedDataDecryptKey{

	private Certificate cert = null;
	private Ft3000gmOtgDevice device = null;
	
	public FT3000GMEnvelopedDataDecryptKey(Ft3000gmOtgDevice device)
	{
		this.device = device;
	}
	@Override
	public byte[] decrypt(int riType, byte[] riValue, int algorithm,
			Object param, byte[] keyData) throws PkiException {
		
		// A null device yields an empty array instead of an exception.
		if (device == null) {
			return new byte[] {};
		}
		// The device fills certCode with the certificate as text; it is parsed only when
		// non-empty, so cert stays null before the first successful report.
		StringBuffer certCode = new StringBuffer();
		byte[] md = device.decrypt(riType, riValue, algorithm, param, keyData, certCode);
		try
		{
			if(certCode != null && certCode.length() != 0)
				cert = new Certificate(certCode.toString());
		}catch (Exception e) {			
			// A parse failure is only printed, so the decrypted bytes are still returned and cert
			// keeps its earlier value.
			e.printStackTrace();
		}
		return md;
	}

	@Override
	public Certificate getDecryptCertificate() throws PkiException {
		return cert;
	}
	
}
