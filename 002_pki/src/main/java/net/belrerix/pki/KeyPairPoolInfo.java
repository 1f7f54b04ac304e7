/*
 * Registry entry tying a KeyPairPool to the identity it was built for, used by getInstance to find
 * an existing pool.
 */
package net.belrerix.pki;

final class KeyPairPoolInfo{
	
	private int deviceType;
	private String deviceSn;
	private int keyAlg;
	private String keyLabel;
	private String pwd;
	private KeyPairPool pool;
	
	KeyPairPoolInfo(int deviceType,String deviceSn,int keyAlg,String keyLabel,String pwd,KeyPairPool pool){
		this.deviceType=deviceType;
		this.deviceSn=deviceSn;
		this.keyAlg=keyAlg;
		this.keyLabel=keyLabel;
		this.pool=pool;
		this.pwd=pwd;
	}
	
	/**
	 * Compares with equals on the stored strings; the stored pwd is non-empty because the pool
	 * constructor rejects an empty one.
	 */
	boolean match(int deviceType,String deviceSn,int keyAlg,String keyLabel,String pwd){
		if(this.deviceType==deviceType
				&& this.deviceSn.equals(deviceSn)
				&& this.keyAlg==keyAlg
				&& this.keyLabel.equals(keyLabel)
				&& this.pwd.equals(pwd)){
			return true;
		}
		
		return false;
	}
	
	KeyPairPool getPool(){
		return pool;
	}
}
