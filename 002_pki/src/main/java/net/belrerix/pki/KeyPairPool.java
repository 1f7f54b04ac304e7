/*
 * Keeps a process-wide registry of key pair pools, one per device type, serial number, key
 * algorithm, label and password, and hands out cached key pairs from them. Each pool is a bounded
 * blocking queue of KeyPairProxy slots. The constructor loads the first min slots at once and
 * leaves the rest to load on first use. getKeyPair takes a slot, blocking or with a timeout, and
 * slots return to the queue through put. Pool sizes and key lifetime are read per device type from
 * system properties, with fallbacks when a property is absent or unreadable.
 */
package net.belrerix.pki;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 密钥对池
 * 按设备类型、设备序列号、密钥算法、密钥标签和密码缓存一组密钥对，
 * 初始化时先准备好min个密钥对，其余的在取用时再获取，多次取用时比逐个获取密钥对快
 */
public final class KeyPairPool {

	/**
	 * Holds idle proxies only; its capacity is max, so at most max key pairs exist per pool.
	 */
	private BlockingQueue<KeyPairProxy> queue;
	private int min;
	private int max;
	/**
	 * Milliseconds; KeyPairProxy reloads on every take when this is 0 and never expires the pair
	 * when it is negative.
	 */
	private long liveTime;
	
	/**
	 * Guarded by the class lock, since getInstance and free are the only users and both are static
	 * synchronized.
	 */
	private static ArrayList<KeyPairPoolInfo> list=new ArrayList<KeyPairPoolInfo>();
	
	/**
	 * deviceFlag is not part of the lookup key, so a later call that differs only in deviceFlag
	 * gets the pool built with the first flag.
	 */
	public static synchronized KeyPairPool getInstance(int deviceType,String deviceSn,int deviceFlag,int keyAlg,String keyLabel,String pwd) throws PkiException{
		for(int i=0;i<list.size();i++){
			KeyPairPoolInfo kp=list.get(i);
			if(kp.match(deviceType, deviceSn, keyAlg, keyLabel, pwd)){
				return kp.getPool();
			}
		}
		
		KeyPairPool pool=null;
		try{
			// If eager loading throws, nothing is registered, and the next call tries again from
			// scratch.
			pool=new KeyPairPool(deviceType,deviceSn,deviceFlag,keyAlg,keyLabel,pwd);
		}catch(InterruptedException e){
			throw new PkiException(e);
		}
		
		KeyPairPoolInfo kp=new KeyPairPoolInfo(deviceType,deviceSn,keyAlg,keyLabel,pwd,pool);
		list.add(kp);
		return pool;
	}
	
	/**
	 * Only proxies idle in the queue are freed; proxies currently taken out are left as they are.
	 */
	public static synchronized void free(KeyPairPool pool){
		for(int i=0;i<list.size();i++){
			if(list.get(i).getPool()==pool){
				for(KeyPairProxy proxy : pool.queue){
					proxy.free();
				}
				pool.queue.clear();
				list.remove(i);
				break;
			}
		}
	}
	
	private KeyPairPool(int deviceType,String deviceSn,int deviceFlag,int keyAlg,String keyLabel,String pwd) throws PkiException,InterruptedException{
		if(pwd==null || pwd.length()==0){
			throw new PkiException("no pwd");
		}
		getPoolNumber(deviceType);
		getLiveTime(deviceType);
		
		queue=new ArrayBlockingQueue<KeyPairProxy>(max);
		
		int i;
		// A failure to load any of these first min pairs aborts construction, so a bad password is
		// caught when the pool is created.
		for(i=0;i<min;i++){
			KeyPairProxy proxy=new KeyPairProxy(deviceType,deviceSn,deviceFlag,keyAlg,keyLabel,pwd,liveTime,this);
			proxy.getKeyPair();//may throw if the keypair cannot be obtained
			queue.put(proxy);
		}
		
		// Remaining max-min slots start empty and load their pair on first getKeyPair.
		for(;i<max;i++){
			KeyPairProxy proxy=new KeyPairProxy(deviceType,deviceSn,deviceFlag,keyAlg,keyLabel,pwd,liveTime,this);
			queue.put(proxy);
		}
	}
	
	/**
	 * Example: min property "0" becomes 1; min "5" with max "3" raises max to 5.
	 */
	private void getPoolNumber(int deviceType){
		min=getPoolMinNumber(deviceType);
		if(min<=0){
			min=1;
		}
		
		max=getPoolMaxNumber(deviceType);
		if(max<=0){
			max=10;
		}
		
		if(max<min){
			max=min;
		}
	}
	
	private int getPoolMinNumber(int deviceType){
		try{
			// Key is, e.g., net.belrerix.pki.keypairpool.min.103; a value that is not a number
			// falls back to 1 through the catch.
			StringBuilder sb=new StringBuilder("net.belrerix.pki.keypairpool.min.");
			sb.append(deviceType);
			String t=System.getProperty(sb.toString());
			if(t==null){
				return 1;
			}
			
			return Integer.valueOf(t);
		}catch(Throwable e){
			return 1;
		}
	}
	
	private int getPoolMaxNumber(int deviceType){
		try{
			StringBuilder sb=new StringBuilder("net.belrerix.pki.keypairpool.max.");
			sb.append(deviceType);
			String t=System.getProperty(sb.toString());
			if(t==null){
				return 10;
			}
			
			return Integer.valueOf(t);
		}catch(Throwable e){
			return 10;
		}
	}
	
	private void getLiveTime(int deviceType){
		StringBuilder sb;
		try{
			sb=new StringBuilder("net.belrerix.pki.keypairpool.livetime.");
			sb.append(deviceType);
			String t=System.getProperty(sb.toString());
			if(t==null){
				liveTime=getDefaultLiveTime(deviceType);
			}else{
				// The property is in seconds: "60" gives 60000 ms.
				liveTime=Long.valueOf(t)*1000;
			}
		}catch(Throwable e){
			liveTime=getDefaultLiveTime(deviceType);
		}
	}
	
	private long getDefaultLiveTime(int deviceType){
		if(deviceType == 103){
			return 20 * 60 * 1000;//20分钟
		}else if(deviceType == 102){
			return 200 * 60 * 1000;//200分钟
		}else if(deviceType == 0 || deviceType == 11){
			return -1;//不失效
		}else{
			return 20 * 60 * 1000;//20分钟
		}
	}
	
	public KeyPair getKeyPair() throws PkiException {
		KeyPairProxy proxy=null;
		try {
			// Blocks until some caller returns a proxy.
			proxy=queue.take();
		} catch (InterruptedException e) {
			throw new PkiException(e);
		}
		
		try{
			return proxy.getKeyPair();
		}catch(PkiException e){
			// The failed slot is emptied and requeued so the pool keeps its full capacity.
			proxy.free();
			put(proxy);
			throw e;
		}
	}
	
	public KeyPair getKeyPair(long timeout) throws PkiException,InterruptedException {
		// Returns null when no slot frees up within timeout milliseconds.
		KeyPairProxy proxy=queue.poll(timeout, TimeUnit.MILLISECONDS);
		if(proxy==null){
			return null;
		}
		
		try{
			return proxy.getKeyPair();
		}catch(PkiException e){
			proxy.free();
			put(proxy);
			throw e;
		}
	}
	
	void put(KeyPairProxy proxy){
		// Skips a proxy that is already queued, so returning it twice does not fill two slots.
		if(queue.contains(proxy)){
			return;
		}
		
		// Interrupts are swallowed and the put retried until the proxy is back in the queue.
		for(;;){
			try {
				queue.put(proxy);
				break;
			} catch (InterruptedException e) {
				
			}
		}
	}
}
