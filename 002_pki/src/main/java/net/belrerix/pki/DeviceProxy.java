/*
 * Holds one pool slot and its connected Device, reconnecting when the Device is absent or older
 * than liveTime.
 */
package net.belrerix.pki;

final class DeviceProxy
{
	private int type;
	private String sn;
	private String pwd;
	private int flag;
	private long liveTime;
	private DevicePool pool;

	private Device device;

	DeviceProxy( int type, String sn, int flag, String pwd, long liveTime, DevicePool pool )
	{
		this.type = type;
		this.sn = sn;
		this.flag = flag;
		this.pool = pool;
		this.pwd = pwd;
		this.liveTime = liveTime;
		device = null;
	}

	Device getDevice() throws PkiException
	{
		// The new Device is built before the old one is freed, so a failed reconnect throws and
		// leaves the old Device in place.
		if( mustReNewDevice() )
		{
			// 新建Device对象
			Device temp = newDevice();
			// 释放老的Device对象
			free();
			// 使用新的Device对象
			device = temp;
		}
		return device;
	}

	private boolean mustReNewDevice()
	{
		if( device == null )
		{
			// 第一次创建
			return true;
		}
		if( liveTime == 0 )
		{
			// 每次都要新建
			return true;
		}
		if( liveTime < 0 )
		{
			// 永远不要新建
			return false;
		}
		
		long now = System.currentTimeMillis();
		// Example: liveTime 1200000 and a Device stamped at T renew once now passes T + 1200000.
		if( device.getTime() + liveTime < now )
		{
			return true;
		}
		
		return false;
	}

	private Device newDevice() throws PkiException
	{
		Device d = Device.findDevice( type, sn, flag );
		if( d == null )
		{
			throw new PkiException("no such device");
		}
		if( d.verifyPwd( 1, pwd ) == false )
		{
			d.forceFree();
			throw new PkiException("bad pwd");
		}

		// Ties the Device to this pool and proxy; the stamp starts its liveTime window.
		d.setPool( pool, this );
		d.updateTime();
		return d;
	}
	
	void free()
	{
		if( device != null )
		{
			device.forceFree();
		}
		device = null;
	}
}
