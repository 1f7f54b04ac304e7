/*
 * Adapts a HaikeyOtgDevice to IEnvelopedDataDecryptKey. decrypt hands the recipient identifier and
 * encrypted key to the device. On a non-empty result it builds the certificate from text the
 * device wrote into a buffer, which getDecryptCertificate returns.
 */
package net.belrerix.pki.haitai.otg;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.IEnvelopedDataDecryptKey;
import net.belrerix.pki.PkiException;

public class HaikeyEnvlopedDataDecryptKey implements IEnvelopedDataDecryptKey 
{
	public HaikeyEnvlopedDataDecryptKey(HaikeyOtgDevice device)
	{
		m_device = device;
	}
	HaikeyOtgDevice m_device = null;
	Certificate m_cert = null;
	@Override
	public byte[] decrypt(int ridType, byte[] ridEncode, int keyEncryptAlgo, Object pAlgoParams, byte[] kek)
			throws PkiException 
	{
		if(m_device == null) return new byte[0];
		StringBuffer certblob = new StringBuffer();
		byte[] clear = m_device.decrypt2(ridType,ridEncode,keyEncryptAlgo, kek, certblob);
		// Failure gives an empty array rather than an exception and leaves m_cert unchanged.
		if (clear == null || clear.length == 0) return new byte[0] ;
		m_cert = new Certificate(certblob.toString());
		return clear;
	}

	@Override
	public Certificate getDecryptCertificate() throws PkiException 
	{
		// Null until a decrypt succeeds.
		return m_cert;
	}
	
}
