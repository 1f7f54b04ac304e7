/*
 * Stores a keypair's index, algorithm, key type, bit size, public key, certificate and owning
 * device handle.
 */
package net.belrerix.pki.haitai.otg;

public class SPI_KEYPAIR_HANDLE {

	public SPI_KEYPAIR_HANDLE( SPI_DEVICE_HANDLE _device  )
	{
		m_device = _device;
	}
	
	int m_index = 0;
	int m_algo = 0;
	int m_keytype = 0;
	int m_bits = 0;
	byte[] m_pubKey = null;
	byte[] m_cert = null;
	SPI_DEVICE_HANDLE m_device = null;
}
