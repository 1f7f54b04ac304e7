/*
 * Describes one key pair on a device by index, key type, algorithm, bit size, a 64-byte label
 * buffer and an m_hasCert flag, all zero or null until filled in.
 */
package net.belrerix.pki.ft3000gm.otg;

public class SPI_KEYPAIR_HANDLE {
    public int m_index;		//index 1-200
    public int m_keytype;
    public int m_algo;
    public int m_bits;
    public byte [] m_label = new byte[64];
    public int m_hasCert;
    public SPI_DEVICE_HANDLE m_device;
    public SPI_KEYPAIR_HANDLE() {
    	m_index = 0;
	   	m_keytype = 0;		//0-sign 1-enc
	   	m_algo = 0;
	   	m_bits = 0;			//1024, 2048
	   	m_hasCert = 0;
	   	m_device = null;
	}
}
