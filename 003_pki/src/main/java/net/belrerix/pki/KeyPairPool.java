/*
 * Keeps a static registry of pools, so getInstance returns the existing pool for the same device
 * type, serial number, key pair type, label and password, and free force-frees a pool's pairs and
 * drops its entry. Each pool holds up to max KeyPair objects in an array, with a parallel isFree
 * array, and fills the first current slots. getKeyPair hands out the free pair with the oldest
 * recorded time, or creates one, and waits on the pool's monitor when all max are in use.
 * freeKeyPair marks a slot free and wakes one waiter. Before each handout, broken slots are
 * rebuilt and idle pairs older than liveTime are replaced.
 */
package net.belrerix.pki;

import java.util.ArrayList;

/**
 * 实现密钥对对象池<br/>
 * 使用密钥对对象池可以增加应用程序的并发操作性能。<br/>
 * 密钥对对象池对象为多线程访问提供了同步锁，多个线程可以并发访问密钥对，但任何时刻每个密钥对只会被一个线程使用。<br/>
 */
public final class KeyPairPool {
	/**
	 * Holds KeyPairPoolInfo entries and is guarded by the class lock taken by the static
	 * synchronized getInstance and free.
	 */
	private static ArrayList list = new ArrayList();

	private int deviceType;
	private String deviceSn;
	private int keypairType;
	private String keypairLabel;
	private String pwd;
	private int deviceFlag;
	/**
	 * After construction 1 <= min <= current <= max, and current counts the filled slots at the
	 * front of keypairs.
	 */
	private int min, current, max;
	/**
	 * Milliseconds an idle pair may live; a negative value turns expiry off.
	 */
	private long liveTime; 
	private KeyPair[] keypairs;
	/**
	 * isFree[i] tells whether keypairs[i] may be handed out; the two arrays share indexes.
	 */
	private boolean[] isFree;
	
	/**
	 * 获取或创建唯一的密钥对对象池实例<br/>
	 * @param deviceType 通信设备的类型
	 * @param deviceSn 通信设备的序列号，不能为null
	 * @param deviceFlag 通信设备的工作模式
	 * @param keypairType 非对称密钥对的类型
	 * @param keypairLabel 非对称密钥对的标识码，不能为null
	 * @param pwd 非对称密钥对的访问代码，不能为null或空串
	 * @return 返回一个密钥对对象池实例
	 * @throws PkiException 当密钥对对象创建发生错误时抛出该异常
	 */
	public static synchronized KeyPairPool getInstance(int deviceType, String deviceSn, int deviceFlag, int keypairType, String keypairLabel, String pwd) throws PkiException{
		for(int i=0; i<list.size(); i++){
			KeyPairPoolInfo info = (KeyPairPoolInfo)(list.get(i));
			// deviceFlag is not part of the match, so a later call with a different flag gets the
			// pool built with the first flag.
			if(info.match(deviceType, deviceSn, keypairType, keypairLabel, pwd))
				return info.getPool();
		}
		// If the constructor throws, nothing is registered and the next call tries again.
		KeyPairPool pool = new KeyPairPool(deviceType, deviceSn, deviceFlag, keypairType, keypairLabel, pwd);
		KeyPairPoolInfo info = new KeyPairPoolInfo(deviceType, deviceSn, keypairType, keypairLabel, pwd, pool);
		list.add(info);
		return pool;
	}
	/**
	 * 释放并清除密钥对对象池实例的所有对象<br/>
	 * 密钥对对象在创建时会向硬件设备分配资源，使用完后必须释放。
	 * @param pool 要释放的密钥对对象池实例
	 * @see {@link #getInstance}
	 */
	public static synchronized void free(KeyPairPool pool){
		for(int i=0; i<list.size(); i++){
			KeyPairPoolInfo info = (KeyPairPoolInfo)(list.get(i));
			// Compares by identity; a pool that is not registered is ignored.
			if(info.getPool() == pool){
				// Every allocated pair, idle or still held by callers, is force-freed and its slot cleared.
				synchronized(pool){
					for(int j=0; j<pool.keypairs.length; j++){
						if(pool.keypairs[j] != null){ //释放所有keypair，包括没有返回来的
							pool.keypairs[j].forceFree();
							pool.isFree[j] = true;
							pool.keypairs[j] = null;
						}
					}
				}
				list.remove(i);
				return;
			}
		}
	}
	
	private KeyPairPool(int deviceType, String deviceSn, int deviceFlag, int keypairType, String keypairLabel, String pwd) throws PkiException{
		// An empty password is rejected before any key pair is looked up.
		if(pwd == null || pwd.length() == 0){
			throw new PkiException("no pwd");
		}

		this.deviceType = deviceType;
		this.deviceSn = deviceSn;
		this.keypairType = keypairType;
		this.keypairLabel = keypairLabel;
		this.pwd = pwd;
		this.deviceFlag = deviceFlag;
		getPoolNumber(deviceType);
		getLiveTime(deviceType);
		keypairs = new KeyPair[max];
		// The min pairs are created up front; if any lookup fails, the constructor throws and no
		// pool is returned.
		for(int i=0; i<min; i++)
			keypairs[i] = newKeyPair();
		isFree = new boolean[max];
		for(int i=0; i<min; i++)
			isFree[i] = true;
		current = min;
	}
	private void getPoolNumber(int deviceType){
		// Example: min property "0" becomes 1; max unset gives 10; min 15 with max 10 raises max
		// to 15.
		min = getPoolMinNumber(deviceType);
		if(min <= 0)
			min = 1;
		max = getPoolMaxNumber(deviceType);
		if(max <= 0)
			max = 10;
		if(max < min)
			max = min;
	}
	
	private int getPoolMinNumber(int deviceType){
		try{
			// For device type 102 the key is "net.belrerix.pki.keypairpool.min.102"; a non-numeric
			// value lands in the catch and yields 1.
			String key = new StringBuffer("net.belrerix.pki.keypairpool.min.").append(deviceType).toString();
			String value = System.getProperty(key);
			if(value == null)
				return 1;
			return Integer.valueOf(value).intValue();
		}
		catch(Throwable e){
			return 1;
		}
	}
	private int getPoolMaxNumber(int deviceType){
		try{
			String key = new StringBuffer("net.belrerix.pki.keypairpool.max.").append(deviceType).toString();
			String value = System.getProperty(key);
			if(value == null)
				return 10;
			return Integer.valueOf(value).intValue();
		}
		catch(Throwable e){
			return 10;
		}
	}
	private void getLiveTime(int deviceType){
		try{
			String key = new StringBuffer("net.belrerix.pki.keypairpool.livetime.").append(deviceType).toString();
			String value = System.getProperty(key);
			if(value == null){
				liveTime = getDefaultLiveTime(deviceType);
				return;
			}
			// The property is given in seconds, so "60" gives 60000 ms; a negative value disables
			// expiry.
			liveTime = Long.valueOf(value).longValue() * 1000;
		}
		catch(Throwable e){
			liveTime = getDefaultLiveTime(deviceType);
		}
	}
	private long getDefaultLiveTime(int deviceType){
		if(deviceType == 103)
			return 1200000; //20分钟
		else if(deviceType == 102)
			return 12000000; //200分钟
		else
			return 1200000; //20分钟
	}
	
	private KeyPair newKeyPair() throws PkiException {
		KeyPair keypair = KeyPair.findKeyPair(deviceType, deviceSn, deviceFlag, pwd, keypairType, keypairLabel);

		if(keypair == null)
			throw new PkiException("no such keypair or bad pwd");

		// This time drives both oldest-first selection and expiry.
		keypair.updateTime(); //记录取出时间
		keypair.setPool(this);
		return keypair;
	}

	/**
	 * 从密钥对对象池获取一个密钥对对象<br/>
	 * 如果池中当时没有空闲的密钥对对象，线程将等待直到有空闲的密钥对对象
	 * @return 返回密钥对对象
	 * @throws PkiException 如果线程中断或密钥对对象创建发生错误时抛出该异常
	 * @see {@link #free}
	 */
	public synchronized KeyPair getKeyPair() throws PkiException {
		// The loop rechecks after every wake-up, and wait releases the monitor so that freeKeyPair
		// can run.
		while(true){
			KeyPair keypair = getKeyPairNoWait();
			if(keypair != null){
				return keypair;
			}
			try {
				wait();
			} catch (InterruptedException e) {
				throw new PkiException(new StringBuffer().append("wait fail :").append(e.getMessage()).toString());
			}
		}
	}
	private KeyPair getKeyPairNoWait() throws PkiException {
		//首先处理到期的密钥对对象
		updateExpiredKeyPair(); 

		//查找记录时间最早的空闲密钥对
		int pos = -1;
		// Example: free slots with times 500 and 300 give the slot with 300.
		long minTime = Long.MAX_VALUE;
		for(int i=0; i<current; i++){
			KeyPair keypair = keypairs[i];
			if(isFree[i] == false)
				continue;
			long time = keypair.getTime();
			if(minTime > time){
				minTime = time;		
				pos = i;
			}
		}

		//设置其为正在使用
		if(pos >= 0){ //找到
			isFree[pos] = false;
			return keypairs[pos];
		}

		//新建一个密钥对对象
		if(current < max){
			pos = current;
			keypairs[pos] = newKeyPair();
			isFree[pos] = false;
			current++;
			return keypairs[pos];
		}
		return null;
	}
	
	/**
	 * 释放一个密钥对对象<br/>
	 * 密钥对对象使用完毕后，必须要被返回密钥对对象池中，否则密钥操作资源会被耗尽
	 * @param keypair 要释放的密钥对对象
	 * @see {@link #getKeyPair}
	 */
	synchronized void freeKeyPair(KeyPair keypair){
		// Only a slot marked in use is flipped, so a second free of the same pair, or a pair not
		// in this pool, wakes no one.
		boolean notify = false;
		for(int i=0; i<current; i++){
			if(keypairs[i] == keypair){
				if(isFree[i] == false){
					isFree[i] = true;		
					notify = true;
					break;
				}
			}
		}
		if(notify)
			notify();
	}

	void updateExpiredKeyPair() throws PkiException {
		//更新句柄失效的密钥对对象
		for(int i=0; i<current; i++){
			KeyPair keypair = keypairs[i];
			// The rebuilt pair is marked free even if the old slot had been handed out.
			if(keypair == null || keypair.hKeyPair == 0){
				keypairs[i] = newKeyPair();
				isFree[i] = true;
			}
		}
		//释放过期密钥对对象
		if(liveTime < 0)
			return;
		long now = System.currentTimeMillis();
		for(int i=0; i<current; i++){
			KeyPair keypair = keypairs[i];
			if(isFree[i] == true){
				keypair = keypairs[i];
				// Example: liveTime 1200000, time 0 and now 1300000 give 1200000 < 1300000, so the
				// pair is replaced; only free slots are checked.
				if(keypair.getTime() + liveTime < now){
					keypair.forceFree();
					keypairs[i] = newKeyPair();
				}
			}
		}
	}
}
