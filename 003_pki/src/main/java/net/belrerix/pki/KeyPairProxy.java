/*
 * Opens a key pair lazily from a device, found by device type, serial, flag, key pair type, label
 * and password, and hands the same pair out until its live time runs out. getKeyPair asks
 * mustReNewKeyPair whether to renew and fetches a replacement through newKeyPair. The old pair is
 * freed only after the new one is found, so a failed lookup throws and leaves the current pair in
 * place.
 */
package net.belrerix.pki;

final class KeyPairProxy 
{
	private int deviceType;
	private String deviceSn;
    private int deviceFlag;
	private int keypairType;
	private String keypairLabel;
	private String pwd;
	private KeyPair keypair;
	private long liveTime;
	private KeyPairPool pool;
	
	KeyPairProxy(int deviceType,String deviceSn,int deviceFlag,int keypairType,String keypairLabel,String pwd,long liveTime,KeyPairPool pool)
	{
		this.deviceType = deviceType;
		this.deviceSn = deviceSn;
		this.deviceFlag = deviceFlag;
		this.keypairType = keypairType;
		this.keypairLabel = keypairLabel;
		this.pool = pool;
		this.pwd = pwd;
		this.liveTime = liveTime;
		this.keypair = null;
	}
	
	KeyPair getKeyPair() throws PkiException
	{
		if (mustReNewKeyPair())
		{
			KeyPair newKeypair = newKeyPair();			
			free();
			this.keypair = newKeypair;
		}
		return this.keypair;
	}
	
	/**
	 * liveTime 0 renews on every call, a negative value keeps the pair forever, and a positive
	 * value counts milliseconds from the pair's stored time: a pair stamped at 1000 with liveTime
	 * 500 is renewed once now passes 1500.
	 */
	private boolean mustReNewKeyPair()
	{
		if (this.keypair == null)
		{
			return true;
		}
		if (this.liveTime == 0)
		{
			return true;
		}
		if (this.liveTime < 0)
		{
			return false;
		}
		long now = System.currentTimeMillis();
		if (this.keypair.getTime()+this.liveTime < now)
		{
			return true;
		}
		return false;
	}
	
	private KeyPair newKeyPair() throws PkiException
	{
		KeyPair keypair = KeyPair.findKeyPair(this.deviceType,this.deviceSn,this.deviceFlag,this.pwd,this.keypairType,this.keypairLabel);
		if (keypair == null)
		{
			throw new PkiException("no such keypair or bad pwd");
		}
		// Links the pair to this proxy and its pool, and refreshes its time, before it is handed
		// back.
		keypair.setPool(this.pool,this);
		keypair.updateTime();
		return keypair;
	}
	
	void free()
	{
		if (this.keypair != null)
		{
			this.keypair.forceFree();
		}
		this.keypair = null;
	}
}
