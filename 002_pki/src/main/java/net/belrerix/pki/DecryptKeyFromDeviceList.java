/*
 * Tries each GeneralDevice's decrypt-key object in list order and returns the first non-null
 * result, keeping that object's decrypt certificate for getDecryptCertificate.
 */
package net.belrerix.pki;

import java.util.List;

class DecryptKeyFromDeviceList implements IEnvelopedDataDecryptKey, Freeable
{
	private List<GeneralDevice> devices;
	private Certificate cert;

	DecryptKeyFromDeviceList(List<GeneralDevice> devices)
	{
		this.devices = devices;
	}

	public void free()
	{
		if (cert != null)
		{
			cert.free();
		}
	}

	public byte[] decrypt(int matchType, byte[] matchData, int decryptMethod, Object encryptParam,
			byte[] encryptedData) throws PkiException
	{
		for (GeneralDevice genericDevice : devices)
		{
			IEnvelopedDataDecryptKey decryptKeyObject = genericDevice.getEnvelopedDataDecryptKeyObject();
			try
			{
				byte[] decryptData = decryptKeyObject.decrypt(matchType, matchData, decryptMethod, encryptParam,
						encryptedData);
				if (decryptData != null)
				{
					// The certificate is read before the finally frees the per-device object; an
					// exception from any device ends the loop.
					cert = decryptKeyObject.getDecryptCertificate();
					return decryptData;
				}
			}
			finally
			{
				if (decryptKeyObject instanceof Freeable)
				{
					((Freeable) decryptKeyObject).free();
				}
			}
		}
		
		return null;
	}

	public Certificate getDecryptCertificate() throws PkiException
	{
		if (cert == null)
		{
			return null;
		}
		
		return cert.dup();
	}
}
