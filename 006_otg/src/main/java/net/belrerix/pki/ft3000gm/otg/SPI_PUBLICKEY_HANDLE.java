/*
 * Carries a public key's algorithm, bit size and encoding, with m_encodeLen marking how many of
 * the 1024 preallocated bytes hold data.
 */
package net.belrerix.pki.ft3000gm.otg;

public class SPI_PUBLICKEY_HANDLE {
	public int 	m_algo;
	public int 	m_bits;
	public byte [] 	m_encode = new byte[1024];
	public int 	m_encodeLen;
	
	public SPI_PUBLICKEY_HANDLE() {
		m_algo = 0;
		m_bits = 0;
		m_encodeLen = 0;
	}
}
