/*
 * Keeps a reusable set of logged-in key pairs, each located through KeyPair.findKeyPair with one
 * device, serial, type, label and password. Pools are registered in a static list and shared
 * through getInstance. Each pool creates min pairs up front and grows on demand up to max.
 * getKeyPair lends out the free pair with the oldest timestamp, creates a new one if room remains,
 * or otherwise waits. A borrower's final KeyPair.free calls freeKeyPair, which marks the slot free
 * and wakes a waiter. Before each lend, free pairs that have been idle longer than liveTime are
 * replaced.
 */
package net.belrerix.pki;

import java.util.ArrayList;

/**
 * <h3>密钥对池</h3><br/>
 * 密钥对池允许创建一个随时可用的密钥池,当应用希望仅登录一次反复使用密钥时,该功能有用<br/>
 * 主要方法:<br/>
 * <br/><b>public static KeyPairPool getInstance(int deviceType,String deviceSn,int deviceFlag,int keypairType,String keypairLabel,String pwd) throws PkiException;</b><br/>
 *        创建密钥对池或者返回已经存在的密钥对池<br/>
 * <br/><b>public static void free(KeyPairPool pool)</b><br/>
 * 		  释放密钥对池中所有密钥对<br/>
 * <br/><b>public KeyPair getKeyPair() throws PkiException</b><br/>
 * 		  从密钥对池获取一个密钥对,如果池中没有空闲密钥对且少于Pool限定的最大值,
 * 		  则创建他，否则阻塞该调用,直到某个线程释放一个密钥对<br/><br/>
 * 池参数通过Java运行期属性指定,属性值指定为池最小值,最大值,以及密钥使用有效期(秒),
 * 如不指定最小值,默认为1,最大值默认为10,使用有效期默认为:<br/>
 * 设备类型102: 200分钟<br/>
 * 其他设备类型: 20分钟<br/>
 * 属性名称为:net.belrerix.pki.keypairpool.min.[设备类型], net.belrerix.pki.keypairpool.max.[设备类型],net.belrerix.pki.keypairpool.livetime.[设备类型]<br/>
 * 密钥池参数属性名称是固定的,不依赖公钥库配置的参数
 */
public final class KeyPairPool {

	private int deviceType;
	private String deviceSn;
	private int keypairType;
	private String keypairLabel;
	private String pwd;
	private int deviceFlag;
	/**
	 * Slots 0 to current-1 hold created pairs, and current grows from min up to max without
	 * shrinking; isFree[i] marks slot i available to lend.
	 */
	private int min;
	private int current;
	private int max;
	/**
	 * Idle limit in milliseconds; a negative value disables expiry. Example: a property value of
	 * 600 gives 600000.
	 */
	private long liveTime;
	private KeyPair[] keypairs;
	private boolean[] isFree;

	/**
	 * Registry of KeyPairPoolInfo entries, guarded by the class lock of the static synchronized
	 * methods.
	 */
	private static ArrayList list = new ArrayList();

	private KeyPairPool(int deviceType, String deviceSn, int deviceFlag,
			int keypairType, String keypairLabel, String pwd)
			throws PkiException {
		if (pwd == null || pwd.length() == 0) {
			throw new PkiException("no pwd");
		}
		this.deviceType = deviceType;
		this.deviceSn = deviceSn;
		this.keypairType = keypairType;
		this.keypairLabel = keypairLabel;
		this.pwd = pwd;
		this.deviceFlag = deviceFlag;

		int i;
		// Limits must be read before the arrays are sized by max. The first min slots are filled
		// eagerly, and any failed lookup aborts construction with PkiException.
		getPoolNumber(deviceType);
		getLiveTime(deviceType);

		keypairs = new KeyPair[max];
		for (i = 0; i < min; i++) {
			keypairs[i] = newKeyPair();
		}
		isFree = new boolean[max];
		for (i = 0; i < min; i++) {
			isFree[i] = true;
		}
		current = min;

	}

	/**
	 * Example: a min property of 0 gives 1, and a max of 3 with min 5 gives max 5. Non-numeric
	 * values fall back to the defaults through the caught exceptions.
	 */
	private void getPoolNumber(int deviceType) {
		min = getPoolMinNumber(deviceType);
		if (min <= 0) {
			min = 1;
		}
		max = getPoolMaxNumber(deviceType);
		if (max <= 0) {
			max = 10;
		}
		if (max < min) {
			max = min;
		}
	}

	private int getPoolMinNumber(int deviceType) {
		try {
			String key = new StringBuffer(
					"net.belrerix.pki.keypairpool.min.").append(deviceType).toString();
			String value = System.getProperty(key);
			if (value == null) {
				return 1;
			}
			return Integer.valueOf(value);
		} catch (Throwable e) {
			return 1;
		}
	}

	private int getPoolMaxNumber(int deviceType) {
		try {
			String key = new StringBuffer(
					"net.belrerix.pki.keypairpool.max.").append(deviceType).toString();
			String value = System.getProperty(key);
			if (value == null) {
				return 10;
			}
			return Integer.valueOf(value);
		} catch (Throwable e) {
			return 10;
		}
	}

	private void getLiveTime(int deviceType) {
		try {
			String key = new StringBuffer(
					"net.belrerix.pki.keypairpool.livetime.").append(deviceType).toString();
			String value = System.getProperty(key);
			if (value == null) {
				liveTime = getDefaultLiveTime(deviceType);
			} else {
				liveTime = Long.valueOf(value) * 1000;
			}
		} catch (Throwable e) {
			liveTime = getDefaultLiveTime(deviceType);
		}
	}

	private long getDefaultLiveTime(int deviceType) {
		if (deviceType == 103) {
			return 20 * 60 * 1000;
		} else if (deviceType == 102) {
			return 200 * 60 * 1000;
		}
		return 20 * 60 * 1000;
	}

	private KeyPair newKeyPair() throws PkiException {
		KeyPair keypair = KeyPair.findKeyPair(deviceType, deviceSn, deviceFlag,
				pwd, keypairType, keypairLabel);
		if (keypair == null) {
			throw new PkiException("no such keypair or bad pwd");
		}
		keypair.updateTime();
		keypair.setPool(this);
		return keypair;
	}

	/**
	 * 创建密钥对池或者返回已经存在的密钥对池<br/>
	 */
	public static synchronized KeyPairPool getInstance(int deviceType,
			String deviceSn, int deviceFlag, int keypairType,
			String keypairLabel, String pwd) throws PkiException {
		int i;
		for (i = 0; i < list.size(); i++) {
			KeyPairPoolInfo info = (KeyPairPoolInfo) list.get(i);
			// deviceFlag is not passed to match, so requests differing only in flag receive the
			// same existing pool.
			if (info.match(deviceType, deviceSn, keypairType, keypairLabel, pwd)) {
				return info.getPool();
			}
		}
		KeyPairPool pool = new KeyPairPool(deviceType, deviceSn, deviceFlag,
				keypairType, keypairLabel, pwd);
		KeyPairPoolInfo info = new KeyPairPoolInfo(deviceType, deviceSn,
				keypairType, keypairLabel, pwd, pool);
		list.add(info);
		return pool;
	}

	
	/**
	 * 释放密钥对池中所有密钥对<br/>
	 */
	public static synchronized void free(KeyPairPool pool) {
		int i, j;
		for (i = 0; i < list.size(); i++) {
			KeyPairPoolInfo info = (KeyPairPoolInfo) list.get(i);
			if (info.getPool() == pool) {
				// Releases every created pair's handle, even if it is lent out, then drops the
				// pool from the registry, so a later getInstance builds a new pool.
				synchronized (pool) {
					for (j = 0; j < pool.keypairs.length; j++) {
						// 未创建的位置为null
						if (pool.keypairs[j] != null) {
							pool.keypairs[j].forceFree();
							pool.isFree[j] = true;
							pool.keypairs[j] = null;
						}
					}
				}
				list.remove(i);
				break;
			}
		}
	}

	/**
	 * 从密钥对池获取一个密钥对,如果池中没有空闲密钥对且少于Pool限定的最大值,则创建他，否则阻塞该调用,直到某个线程释放一个密钥对<br/>
	 */
	public synchronized KeyPair getKeyPair() throws PkiException {
		KeyPair keypair;
		// Loops because a wakeup only means some slot was freed; wait releases the pool lock so
		// freeKeyPair can run. An interruption becomes PkiException.
		while (true) {
			keypair = getKeyPairNoWait();
			if (keypair != null) {
				return keypair;
			}
			try {
				wait();
			} catch (InterruptedException e) {
				throw new PkiException("wait fail :" + e.getMessage());
			}
		}
	}

	private KeyPair getKeyPairNoWait() throws PkiException {
		updateExpiredKeyPair();

		int pos = -1;
		int i;
		// Chooses the free slot with the smallest time; example: free slots with times 500 and 300
		// give the one with 300. If none is free and current < max, a new pair fills slot current.
		long minTime = Long.MAX_VALUE;
		long time;
		KeyPair keypair;
		for (i = 0; i < current; i++) {
			keypair = keypairs[i];
			if (isFree[i] == true) {
				time = keypair.getTime();
				if (minTime > time) {
					minTime = time;
					pos = i;
				}
			}
		}
		if (pos >= 0) {
			isFree[pos] = false;
			return keypairs[pos];
		}
		if (current < max) {
			pos = current;
			keypairs[pos] = newKeyPair();
			isFree[pos] = false;
			current++;
			return keypairs[pos];
		}
		return null;
	}

	synchronized void freeKeyPair(KeyPair keypair) {
		int i;
		boolean notify = false;
		// Matches by identity and only a lent-out slot, so a second free or a pair from another
		// pool changes nothing and wakes no waiter.
		for (i = 0; i < current; i++) {
			if (keypairs[i] == keypair && isFree[i] == false) {
				isFree[i] = true;
				notify = true;
				break;
			}
		}
		if (notify) {
			notify();
		}
	}

	void updateExpiredKeyPair() throws PkiException {
		int i;
		KeyPair keypair;
		// Refills slots whose pair is null or whose handle was released, marking them free.
		for (i = 0; i < current; i++) {
			keypair = keypairs[i];
			if (keypair == null || keypair.hKeyPair == 0) {
				keypairs[i] = newKeyPair();
				isFree[i] = true;
			}
		}
		if (liveTime < 0) {
			return;
		}
		long now = System.currentTimeMillis();
		// Only free pairs expire; example: liveTime 1200000, last use at t, now t+1200001 gives a
		// new pair with a fresh time, and the slot stays free.
		for (i = 0; i < current; i++) {
			keypair = keypairs[i];
			if (isFree[i] && keypair.getTime() + liveTime < now) {
				keypair.forceFree();
				keypairs[i] = newKeyPair();
			}
		}
	}

}
