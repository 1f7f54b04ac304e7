/*
 * A registry entry linking a KeyPairPool to the device type, serial number, key pair type, label
 * and password it was created for.
 */
package net.belrerix.pki;

final class KeyPairPoolInfo {
	private int deviceType;
	private String deviceSn;
	private int keypairType;
	private String keypairLabel;
	private String pwd;
	private KeyPairPool pool;
	
	KeyPairPoolInfo(int deviceType, String deviceSn, int keypairType, String keypairLabel, String pwd, KeyPairPool pool){
		this.deviceType = deviceType;
		this.deviceSn = deviceSn;
		this.keypairType = keypairType;
		this.keypairLabel = keypairLabel;
		this.pool = pool;
		this.pwd = pwd;
	}
	
	/**
	 * All five values must equal the stored ones before a pool is reused; deviceFlag is not
	 * stored, so it plays no part in the lookup.
	 */
	boolean match(int deviceType, String deviceSn, int keypairType, String keypairLabel, String pwd){
		if(this.deviceType != deviceType)
			return false;
		if(!this.deviceSn.equals(deviceSn))
			return false;
		if(this.keypairType != keypairType)
			return false;
		if(!this.keypairLabel.equals(keypairLabel))
			return false;
		if(!this.pwd.equals(pwd))
			return false;
		return true;
	}

	KeyPairPool getPool() {
		return pool;
	}
}
