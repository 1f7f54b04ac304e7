/*
 * One pool slot holding at most one KeyPair, which it loads lazily through KeyPair.findKeyPair and
 * reloads once liveTime has passed.
 */
package net.belrerix.pki;

final class KeyPairProxy{
	private int deviceType;
	private String deviceSn;
	private int deviceFlag;
	private int keyAlg;
	private String keyLabel;
	private String pwd;
	private long liveTime;
	private KeyPairPool pool;
	private KeyPair keypair;
	
	KeyPairProxy(int deviceType,String deviceSn,int deviceFlag,int keyAlg,String keyLabel,String pwd,long liveTime,KeyPairPool pool){
		this.deviceType=deviceType;
		this.deviceSn=deviceSn;
		this.deviceFlag=deviceFlag;
		this.keyAlg=keyAlg;
		this.keyLabel=keyLabel;
		this.pool=pool;
		this.pwd=pwd;
		this.liveTime=liveTime;
		keypair=null;
	}
	
	KeyPair getKeyPair() throws PkiException{
		if(mustReNewKeyPair()){
			// The new pair is fetched before the old one is freed, so a failed fetch leaves the
			// old pair in place.
			KeyPair kp=newKeyPair();
			free();//释放旧的密钥对
			keypair=kp;
		}
		
		return keypair;
	}
	
	/**
	 * Example: with liveTime 1200000, a pair stamped at time t is renewed once the current time
	 * passes t + 1200000 ms.
	 */
	private boolean mustReNewKeyPair(){
		if(keypair==null){
			return true;
		}
		
		if(liveTime == 0){
			return true;
		}else if(liveTime <0){
			return false;
		}
		
		long now=System.currentTimeMillis();
		if(keypair.getTime() + liveTime < now){
			return true;
		}
		
		return false;
	}
	
	private KeyPair newKeyPair() throws PkiException{
		KeyPair kp=KeyPair.findKeyPair(deviceType, deviceSn, deviceFlag, pwd, keyAlg, keyLabel);
		if(kp==null){
			throw new PkiException("no such keypair or bad pwd");
		}
		
		// Links the pair back to its pool and this slot, and stamps the time that mustReNewKeyPair
		// later reads with getTime.
		kp.setPool(pool, this);
		kp.updateTime();
		
		return kp;
	}
	
	void free(){
		if(keypair!=null){
			keypair.forceFree();
		}
		keypair=null;
	}
}
