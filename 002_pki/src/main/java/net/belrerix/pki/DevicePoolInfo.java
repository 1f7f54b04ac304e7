/*
 * Records the device type, serial number and PIN a DevicePool was built for, so
 * DevicePool.getInstance can find it by exact match.
 */
package net.belrerix.pki;

final class DevicePoolInfo
{
	private int type;
	private String sn;
	private String pwd;
	private DevicePool pool;

	DevicePoolInfo( int type, String sn, String pwd, DevicePool pool )
	{
		this.type = type;
		this.sn = sn;
		this.pool = pool;
		this.pwd = pwd;
	}
	
	boolean match( int type, String sn, String pwd )
	{
		if( this.type == type && this.sn.equals(sn) && this.pwd.equals(pwd) )
		{
			return true;
		}
		
		return false;
	}
	
	DevicePool getPool()
	{
		return pool;
	}
}
