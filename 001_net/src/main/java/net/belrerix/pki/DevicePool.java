/*
 * Keeps a process-wide registry of device pools, each keyed by device type, serial number and
 * password, and returns the same pool for matching keys; the flag is not part of the key. Each
 * pool opens min devices when it is built, opens more on demand up to max, and lends the free
 * device with the oldest timestamp. A caller of getDevice blocks on the pool monitor until
 * freeDevice marks a slot free and notifies. Before each loan, missing or closed devices are
 * reopened and free devices older than the live time are replaced. Pool sizes and live time come
 * from system properties per device type.
 */
package net.belrerix.pki;

import java.util.ArrayList;

/**
 * 设备池类，通过它的getDevice方法得到一个{@link net.belrerix.pki.Device Device}对象。
 * <br>此类为高级类 。
 * <br>此类的方法同步于{@link net.belrerix.pki.DevicePool DevicePool}类的实例对象。
 * @see Device
 */
/*
设备池的功能描述：
1.对应一个确定的设备类型，一个确定的设备序列号，一个确定的设备管理员密码的一个设备池。
2.可以配置此类设备池中设备数量的最大值和最小值。
3.最小值意味着此类设备池被创建后就马上创建好这么多个设备。
3.最大值意味着此类设备池最多包含这么多个设备，在需要时可以临时再产生
4.一个设备被创建后的存活时间有定。
5.当没有空闲设备可用时，调用者可以等待一个空闲设备。
*/
public final class DevicePool {
	
	/**
	 * Holds DevicePoolInfo entries; it is read and changed only inside the static synchronized
	 * getInstance and free, so the class lock guards it.
	 */
	private static ArrayList list = new ArrayList();
	
	private int type;
	private String sn;
	private int flag;
	private String pwd;
	private int min;
	private int max;
	/**
	 * Number of slots in use; it starts at min and grows by one per on-demand open, never past
	 * max.
	 */
	private int current;
	/**
	 * Negative disables expiry; the system property is given in seconds and multiplied by 1000.
	 */
	private long liveTime;//ms
	/**
	 * devices and isFree are parallel arrays of length max; only indexes below current are ever
	 * read.
	 */
	private Device[] devices;
	private boolean[] isFree;
	
	/**
	 * Linear search; the first entry whose type, serial number and password match wins, whatever
	 * flag was passed.
	 */
	public static synchronized DevicePool getInstance(int deviceType, String sn, int flag, String userpin) throws PkiException {
		for(int i=0;i<list.size();i++) {
			DevicePoolInfo info = (DevicePoolInfo)list.get(i);
			if(info.match(deviceType, sn, userpin)) {
				return info.getPool();
			}
		}
		
		DevicePool pool = new DevicePool(deviceType, sn, flag, userpin);
		DevicePoolInfo info = new DevicePoolInfo(deviceType, sn, userpin, pool);
		list.add(info);
		return pool;
	}
	
	//强制释放池中被占用的设备，并把此设备池从列表中移除。
	public static synchronized void free(DevicePool pool) {
		for(int i=0;i<list.size();i++) {
			DevicePoolInfo info = (DevicePoolInfo)list.get(i);
			if(info.getPool() == pool) {
				// Only borrowed slots are force-freed and nulled; free slots keep their devices.
				for(int j=0;j<pool.devices.length;j++) {
					if(!pool.isFree[j] && pool.devices[j] != null) {
						pool.devices[j].forceFree();
						pool.isFree[j] = true;
						pool.devices[j] = null;
					}
				}
				
				// Removing by index is safe here because the method returns right after.
				list.remove(i);
				return;
			}
		}
	}
	
	/**
	 * Opening the first min devices here means a missing device or wrong password fails pool
	 * creation instead of the first getDevice call.
	 */
	private DevicePool(int deviceType, String sn, int flag, String pwd) throws PkiException {
		if(pwd==null || pwd.length()==0)
			throw new PkiException("no pwd");
		this.type = deviceType;
		this.sn = sn;
		this.flag = flag;
		this.pwd = pwd;
		
		getPoolNumber(deviceType);
		getLiveTime(deviceType);
		
		devices = new Device[max];
		for(int i=0;i<min;i++) {
			devices[i] = newDevice();
		}
		isFree = new boolean[max];
		for(int i=0;i<min;i++) {
			isFree[i] = true;
		}
		current = min;
	}
	
	/**
	 * Example: min property -3 gives 1; max 0 gives 5; min 8 with max 5 raises max to 8.
	 */
	private void getPoolNumber(int deviceType) {
		min = getPoolMinNumber(deviceType);
		if(min <= 0)
			min = 1;
		max = getPoolMaxNumber(deviceType);
		if(max<=0)
			max = 5;
		if(max<min)
			max = min;
	}
	
	private int getPoolMinNumber(int deviceType) {
		try {
			String key = new StringBuffer("net.belrerix.pki.devicepool.min.").append(deviceType).toString();
			String value = System.getProperty(key);
			if(value == null)
				return 1;
			return Integer.valueOf(value).intValue();
		}
		catch(Throwable t) {
			return 1;
		}
	}
	
	private int getPoolMaxNumber(int deviceType) {
		try {
			String key = new StringBuffer("net.belrerix.pki.devicepool.max.").append(deviceType).toString();
			String value = System.getProperty(key);
			if(value == null)
				return 5;
			return Integer.valueOf(value).intValue();
		}
		catch(Throwable t) {
			return 5;
		}
	}
	
	private void getLiveTime(int deviceType) {
		try {
			String key = new StringBuffer("net.belrerix.pki.devicepool.livetime.").append(deviceType).toString();
			String value = System.getProperty(key);
			if(value == null) {
				liveTime = getDefaultLiveTime(deviceType);
				return;
			}
			// Example: property "30" gives 30000 ms.
			liveTime = Long.valueOf(value).longValue() * 1000;
		}
		catch(Throwable t) {
			liveTime = getDefaultLiveTime(deviceType);
		}
	}
	
	private long getDefaultLiveTime(int deviceType) {
		// Types 103 and any other type get 20 minutes (1,200,000 ms); type 102 gets 200 minutes
		// (12,000,000 ms).
		if(deviceType == 103) {
			return 1000 * 60 * 20;
		}
		else if(deviceType == 102) {
			return 1000 * 60 * 200;
		}
		else {
			return 1000 * 60 * 20;
		}
	}
	
	private Device newDevice() throws PkiException {
		Device device = Device.findDevice(type, sn, flag);
		if(device == null) {
			throw new PkiException("no such device");
		}
		if(!device.verifyPwd(1, pwd)) {
			throw new PkiException("bad pwd");
		}
		// Stamping the time starts the age used for expiry and for the oldest-first choice.
		device.updateTime();
		device.setPool(this);
		return device;
	}
	
	public synchronized Device getDevice() throws PkiException {
		while(true) {
			Device device = getDeviceNoWait();
			if(device != null) {
				return device;
			}
			try {
				// wait releases the monitor; the loop re-checks because a woken thread must
				// compete again for the freed slot.
				wait();
			}
			catch(InterruptedException e) {
				throw new PkiException(new StringBuffer("wait fail :").append(e.getMessage()).toString());
			}
		}
	}
	
	//如果当前没有可用设备，马上返回null
	private Device getDeviceNoWait() throws PkiException {
		updateExpiredDevice();
	
		long minTime = Long.MAX_VALUE;
		int pos = -1;
		Device device;
		long time;
		// Picks the free slot with the smallest getTime; if none is free and current < max, opens
		// a new device in slot current.
		for(int i=0;i<current;i++) {
			device = devices[i];
			if(isFree[i]) {
				time = device.getTime();
				if(minTime > time) {
					minTime = time;
					pos = i;
				}
			}
		}
		if(pos >= 0) {
			isFree[pos] = false;
			return devices[pos];
		}
		if(current < max) {
			pos = current;
			devices[pos] = newDevice();
			isFree[pos] = false;
			current++;
			return devices[pos];
		}
		return null;
	}
	
	synchronized void freeDevice(Device device) {
		boolean notify = false;
		for(int i=0;i<current;i++) {
			if(devices[i] == device) {
				// Only a borrowed slot is freed, so freeing the same device twice notifies once;
				// one notify matches one freed slot.
				if(!isFree[i]) {
					isFree[i] = true;
					notify = true;
					break;
				}
			}
		}
		if(notify) {
			notify();
		}
	}
	
	/**
	 * Not synchronized itself; getDeviceNoWait calls it while holding the pool monitor.
	 */
	void updateExpiredDevice() throws PkiException {
		Device device;
		for(int i=0;i<current;i++) {
			device = devices[i];
			if(device == null || device.hDevice == 0) {
				devices[i] = newDevice();
				isFree[i] = true;
			}
		}
		
		if(liveTime < 0)
			return;
		long now = System.currentTimeMillis();
		for(int i=0;i<current;i++) {
			device = devices[i];
			// Borrowed devices are left alone even when old. Example: liveTime 1,200,000 and a
			// stamp at t means replacement once now exceeds t + 1,200,000.
			if(isFree[i] && (device.getTime() + liveTime < now) ) {
				device.forceFree();
				devices[i] = newDevice();
			}
		}
	}
}
