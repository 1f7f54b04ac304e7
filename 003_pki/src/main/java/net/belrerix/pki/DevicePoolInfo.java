/*
 * Pairs a device type, serial number and password with a DevicePool so that a lookup can find the
 * pool registered for those values.
 */
package net.belrerix.pki;

final class DevicePoolInfo {
	private int type;
	private String sn;
	private String pwd;
	private DevicePool pool;
	
	DevicePoolInfo(int type, String sn, String pwd, DevicePool pool){
		this.type = type;
		this.sn = sn;
		this.pool = pool;
		this.pwd = pwd;
	}
	
	/**
	 * Returns true only when all three values equal the stored ones, with strings compared by
	 * content.
	 */
	boolean match(int type, String sn, String pwd){
		if(this.type != type)
			return false;
		if(!this.sn.equals(sn))
			return false;
		if(!this.pwd.equals(pwd))
			return false;
		return true;
	}

	DevicePool getPool() {
		return pool;
	}
}
