/*
 * Holds one cipher operation's settings for a device handle: algorithm, key length, m_enc, 16-byte
 * key and IV buffers, and CLA, INS and P1 values, all zero or null until set.
 */
package net.belrerix.pki.ft3000gm.otg;

public class SPI_CIPHER_HANDLE {
	public SPI_DEVICE_HANDLE m_device;
    public int m_algo;
    public int m_keylen;
    public int m_enc;
    public byte []m_key;
    public byte []m_iv;
    public int m_CLA;
    public int m_INS;
    public int m_P1;
    
    public SPI_CIPHER_HANDLE() {
    	m_device = null;
        m_algo = 0;
        m_keylen = 0;
        m_enc = 0;
        m_key = new byte[16];
        m_iv = new byte[16];
        m_CLA = 0;
        m_INS = 0;
        m_P1 = 0;
    }
}
