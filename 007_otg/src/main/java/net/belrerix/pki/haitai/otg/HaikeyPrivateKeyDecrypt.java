/*
 * Adapts the generic private-key decrypt interface to a Haikey OTG device, passing the keypair
 * name given at construction, the option and the input slice to the device.
 */
package net.belrerix.pki.haitai.otg;

import net.belrerix.pki.IPrivateKeyDecrypt;
import net.belrerix.pki.PkiException;

public class HaikeyPrivateKeyDecrypt implements IPrivateKeyDecrypt{

	public HaikeyPrivateKeyDecrypt( HaikeyOtgDevice _device, String _pubkeyHash )
	{
		m_device = _device;
		m_keypairName = _pubkeyHash;
	}
	
	@Override
	public byte[] decrypt( int option, Object optionVal, byte[] m, int offset, int len )
			throws PkiException 
	{	
		if ( ( null == m_device ) || ( null == m_keypairName ) ){
			throw new PkiException( "not initialize." );
		}
		
		// Only the bytes from offset to offset+len are sent to the device.
		byte[] tbs = new byte[ len ];
		System.arraycopy( m, offset, tbs, 0, len );
		
		return m_device.decrypt( m_keypairName, option, tbs );
	}
	
	private HaikeyOtgDevice m_device = null;
	private String m_keypairName = null;
}
