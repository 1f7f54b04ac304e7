/*
 * Enumerates devices through native calls and keeps them as Java Device objects. Each constructor
 * asks the native layer for a temporary set handle, chosen by one type, by a type array, or by USB
 * vid and pid. A handle of 0 raises JniException. Otherwise init copies each reachable device into
 * the list, and the set handle is freed at once, so only the Device objects stay owned here. free
 * releases every held Device, while get hands out duplicates. The static getDeviceInfo maps type
 * codes to UTF-8 display names and may add a software entry.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备集合
 * 
 */
public final class DeviceSet implements Freeable {

	/**
	 * Holds the Device objects this set owns; the list is raw, so every read casts to Device.
	 */
	private ArrayList list;
	private final Logger logger;

	private native static long newDeviceSet(int type, int flag);

	private native static long newDeviceSetByTypeArray(int[] types, int flag);

	private native static void freeDeviceSet(long handle);

	private native static int getDeviceCount(long handle);

	private native static long getDevice(long handle, int index);

	private native static long newUsbDeviceSet(int vid, int pid, int flag);

	private native static int[] getAllDeviceType();

	private native static byte[] getDeviceDisplayName(int type);

	private native static boolean isServerType(int type);

	static {
		// Runs once when the class loads, so the native library is in place before any native
		// method above is called.
		Util.loadJNI();
	}

	/**
	 * 构造方法,构造一个对应于type的DeviceSet
	 * 
	 * @param type
	 *            设备类型
	 * @param flag
	 *            标志
	 * @throws PkiException
	 *             当没找到设备时抛出异常
	 */
	public DeviceSet(int type, int flag) throws PkiException {
		list = new ArrayList();
		logger = LoggerFactory.getLogger(DeviceSet.class);
		logger.debug("Enter DeviceSet(int type,int flag),type={},flag={}",
				new Integer(type), new Integer(flag));
		long handle = newDeviceSet(type, flag);
		if (handle == 0) {
			logger.error("newDeviceSet Fail,Return null");
			logger.debug("Leave DeviceSet(int type,int flag)");
			throw new JniException("DeviceSet is null");
		}
		// The device handles are read from the set handle, so init must run before freeDeviceSet
		// releases it.
		init(handle);
		freeDeviceSet(handle);
		logger.debug("Leave DeviceSet(int type,int flag)");
	}

	/**
	 * 构造方法,构造一个对应于types的DeviceSet
	 * 
	 * @param types
	 *            设备类型数组
	 * @param flag
	 *            标志
	 * @throws PkiException
	 *             当没找到设备时抛出异常
	 */
	public DeviceSet(int[] types, int flag) throws PkiException {
		list = new ArrayList();
		logger = LoggerFactory.getLogger(DeviceSet.class);
		logger.debug(
				"Enter DeviceSet(int[] types,int flag),types count={},flag={}",
				new Integer(types == null ? 0 : types.length), new Integer(flag));
		// A null or empty array is rejected here with PkiException, before any native call is
		// made.
		if (types == null || types.length == 0) {
			logger.error("no types");
			logger.debug("Leave DeviceSet(int[] types,int flag)");
			throw new PkiException("no types");
		}
		long handle = newDeviceSetByTypeArray(types, flag);
		if (handle == 0) {
			logger.error("newDeviceSetByTypeArray Fail,Return null");
			logger.debug("Leave DeviceSet(int[] types,int flag)");
			throw new JniException("DeviceSet is null");
		}
		init(handle);
		freeDeviceSet(handle);
		logger.debug("Leave DeviceSet(int[] types,int flag)");
	}

	/**
	 * 构造方法,构造一个满足vid和pid的DeviceSet
	 * 
	 * @param vid
	 *            USB设备的vid
	 * @param pid
	 *            USB设备的pid
	 * @param flag
	 *            标志
	 * @throws PkiException
	 *             当没找到设备时抛出异常
	 */
	public DeviceSet(int vid, int pid, int flag) throws PkiException {
		list = new ArrayList();
		logger = LoggerFactory.getLogger(DeviceSet.class);
		logger.debug(
				"Enter DeviceSet(int vid,int pid,int flag),vid={},pid={},flag={}",
				new Object[] { new Integer(vid), new Integer(pid),
						new Integer(flag) });
		long handle = newUsbDeviceSet(vid, pid, flag);
		if (handle == 0) {
			logger.error("newDeviceSet Fail,Return null");
			logger.debug("Leave DeviceSet(int vid,int pid,int flag)");
			throw new JniException("DeviceSet is null");
		}
		init(handle);
		freeDeviceSet(handle);
		logger.debug("Leave DeviceSet(int vid,int pid,int flag)");
	}

	/**
	 * Walks indexes 0 to count-1 and skips zero device handles; if wrapping a handle in a Device
	 * throws, that handle is freed and skipped rather than aborting the whole set. Example: count
	 * 3 with index 1 returning 0 leaves two devices in the list.
	 */
	private void init(long handle) throws PkiException {
		int count = getDeviceCount(handle);
		for (int i = 0; i < count; i++) {
			long deviceHandle = getDevice(handle, i);
			if (deviceHandle != 0) {
				Device device = null;
				try {
					device = new Device(deviceHandle);
				} catch (PkiException e) {
					Device.freeDevice(deviceHandle);
					continue;
				}
				list.add(device);
			}
		}
	}

	/**
	 * 销毁该DeviceSet.
	 * 
	 */
	@Override
	public void free() {
		logger.debug("Enter free()");
		// Frees each device and then clears the list, so a second call to free finds nothing to
		// release.
		for (int i = 0; i < list.size(); i++) {
			Device device = (Device) list.get(i);
			device.free();
		}
		list.clear();
		logger.debug("Leave free()");
	}

	/**
	 * 得到DeviceSet中Device的个数
	 * 
	 * @return Device的个数
	 */
	public int count() {
		logger.debug("Enter count()");
		int count = list.size();
		logger.debug("Leave count(),count={}", new Integer(count));
		return count;
	}

	/**
	 * 返回Device集合的第index个Device对象
	 * 
	 * @param index
	 *            指定序号
	 * @return device Index即序号对应的Device对象设备类型
	 */
	public Device get(int index) {
		logger.debug("Enter get(int index),index={}", new Integer(index));
		// Out-of-range indexes return null instead of throwing; after free() every index is out of
		// range.
		if (index < 0 || index >= list.size()) {
			logger.debug("Leave get(int index),index out of range,return null");
			return null;
		}

		Device device = (Device) list.get(index);
		try {
			// Returns a duplicate, so the list's own Device stays in the set for free() to
			// release; a failed dup yields null.
			device = device.dup();
		} catch (PkiException e) {
			logger.warn("Leave get(int index),return null", e);
			return null;
		}

		// The check avoids calling getType and getSerialNumber when debug output is off.
		if (logger.isDebugEnabled()) {
			logger
					.debug("Leave get(int index),device type={},sn={}",
							new Integer(device.getType()), device
									.getSerialNumber());
		}

		return device;
	}

	/**
	 * 得到设备列表
	 * 
	 * @param onlyServerDevice
	 *            是否只是服务器端的设备名称
	 * @return Map
	 */

	public static Map getDeviceInfo(boolean onlyServerDevice)
			throws PkiException {
		Logger logger = LoggerFactory.getLogger(DeviceSet.class);
		logger.debug("Enter getDeviceInfo(boolean onlyServer),"
				+ "onlyServer={}", new Boolean(onlyServerDevice));
		int[] iDev = getAllDeviceType();
		Map mapdevType = new HashMap();
		// A null or empty type array still returns a map, which holds at most the software entry.
		if (iDev == null) {
			addPseudoDevice(mapdevType);
			logger.warn("getAllDeviceType Fail,return null");
			logger.debug("Leave getDeviceInfo(boolean onlyServer)");
			return mapdevType;
		} else if (iDev.length == 0) {
			addPseudoDevice(mapdevType);
			logger.warn("getAllDeviceType Fail,return empty int[]");
			logger.debug("Leave getDeviceInfo(boolean onlyServer)");
			return mapdevType;
		}
		for (int i = 0; i < iDev.length; i++) {
			// When onlyServerDevice is true, types for which isServerType is false are left out of
			// the map.
			if (onlyServerDevice && !isServerType(iDev[i])) {
				continue;
			}
			byte[] bDeviceName = getDeviceDisplayName(iDev[i]);
			try {
				// UTF-8 is a charset every Java platform must support, so the catch branch is not
				// expected to run.
				String strDeviceName = new String(bDeviceName, "UTF-8");
				logger.debug("type={},name={}", new Integer(iDev[i]),
						strDeviceName);
				mapdevType.put(new Integer(iDev[i]), strDeviceName);
			} catch (UnsupportedEncodingException e) {
				logger.error(
						"getDeviceInfo(boolean onlyServer) throw exception",
						e);
				logger.debug("Leave getDeviceInfo(boolean onlyServer)");
				throw new PkiException("Bad DisplayName int Type(" + iDev[i]
						+ ")");
			}
		}
		// The software entry uses key 0, so it replaces any name already stored for type 0.
		addPseudoDevice(mapdevType);
		logger.debug("Leave getDeviceInfo(boolean onlyServer)");
		return mapdevType;
	}

	/**
	 * 获得已经安装的所有设备Id以及设备名
	 * 
	 * @return Map
	 * @exception PkiException
	 *                获取设备列表失败时抛出
	 */
	public static Map getDeviceInfo() throws PkiException {
		// The no-argument form lists server-side devices only.
		return getDeviceInfo(true);
	}

	/**
	 * Puts key 0 mapped to "Software" only when the system property equals "true", ignoring case;
	 * any exception while reading it is swallowed and leaves the map unchanged.
	 */
	private static void addPseudoDevice(Map mapdevType) {
		try {
			String str = System
					.getProperty("net.belrerix.pki.usesoftewaredevice");
			if (str == null)
				return;
			if (str.equalsIgnoreCase("true")) {
				mapdevType.put(new Integer(0), "Software");
			}
		} catch (Exception e) {
		}
	}
}
