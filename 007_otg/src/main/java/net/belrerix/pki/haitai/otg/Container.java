/*
 * Mutable container record; a new one is invalid, with index -1 and an empty 64-byte label.
 */
package net.belrerix.pki.haitai.otg;

public class Container
{
	int m_valid;
	int m_type;
	int m_index;
	byte[] m_label;

	public Container()
	{
		m_valid = 0;
		m_type = 0;
		m_index = -1;
		m_label = new byte[64];
	}
}
