/*
 * Enumerates local devices through a native device-set handle, wraps each device handle in a
 * Device held in list, and releases the set handle before the constructor returns. The three
 * constructors differ only in how the native set is selected: one type, an array of types, or USB
 * vendor and product IDs. get hands out a duplicate of a stored device, while free releases the
 * stored devices themselves. The static getDeviceInfo maps type codes to UTF-8 display names,
 * optionally only server types, and can add a software entry driven by a system property.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备锁集合类，可以获得本机上所有指定类型的设备。
 * <br>
 * 参见{@link Device Device} 。
 */
public final class DeviceSet implements Freeable {
	/**
	 * Devices owned by this set; filled once by init and emptied by free.
	 */
	private ArrayList list = new ArrayList();
	private final Logger logger;

	static {
		// Runs when the class is initialized, so the native methods below are bound before any
		// constructor or getDeviceInfo call.
		System.loadLibrary("BelrerixJCrypto");
	}

	/**
	 * Each handle-returning native is treated as failed when it returns 0.
	 */
	private static native long newDeviceSet(int devtype,int flag);
	private static native long newDeviceSetByTypeArray(int[] dtypes,int flag);
	private static native void freeDeviceSet(long hDeviceSet);
	private static native int getDeviceCount(long hDeviceSet);
	private static native long getDevice(long hDeviceSet,int index);
	private static native long newUsbDeviceSet(int vid,int pid,int flag);

	/**
	 * May return null or an empty array; getDeviceInfo handles both by returning only the optional
	 * software entry.
	 */
	private static native int[] getAllDeviceType();//获取所有支持的设备类型的列表
	private static native byte[] getDeviceDisplayName(int devType);//获取指定类型的设备的显示名称
	private static native boolean isServerType(int devType);

	/**
	 * Cached lazily by the constructors and getDeviceInfo and used only to obtain the logger.
	 */
	static Class deviceSetClass;

	/**
	根据设备类型和标志(参见{@link net.belrerix.pki.Device Device类}锁型定义)来遍历本机，以便获得指定类型的锁设备集合。
	@param type 要获取的设备类型。仅当为指定类型的设备时，才把设备句柄将包括在内。<br>
	 参见{@link net.belrerix.pki.Device 设备锁型} 。
	@param flag 锁型。定义生成的设备的属性和操作模式。此参数可取下列值或将它们组合使用(参见{@link net.belrerix.pki.Device Device类})：<br>
		{@link net.belrerix.pki.Device#NOMOL_DEVICE Device.NOMOL_DEVICE}：普通设备<br>
		{@link net.belrerix.pki.Device#JIT_DEVICE Device.JIT_DEVICE}：即时设备<br>
		{@link net.belrerix.pki.Device#HOST_SERVER_DEVICE Device.HOST_SERVER_DEVICE}：本地服务器设备，存储于本地HOST，所有PC都可以使用<br>
		{@link net.belrerix.pki.Device#HOST_CLIENT_DEVICE Device.HOST_CLIENT_DEVICE}：本地客户端设备，存储于本地HOST，仅存放设备的PC可以使用<br>
		{@link net.belrerix.pki.Device#USB_SERVER_DEVICE Device.USB_SERVER_DEVICE}：本地服务器设备，存储于锁中<br>
		{@link net.belrerix.pki.Device#USB_CLIENT_DEVICE Device.USB_CLIENT_DEVICE}：本地客户端设备，存储于锁中<br>
		{@link net.belrerix.pki.Device#NET_SERVER_DEVICE Device.NET_SERVER_DEVICE}：网络服务器设备<br>
		如果是软件设备，则轮询所有软件类型的设备<br>
		默认取值为 Device.NOMOL_DEVICE|Device.HOST_SERVER_DEVICE<br>
	@exception PkiException 创建设备锁集合对象失败，有关详细信息，请参考错误信息。
	 */
	public DeviceSet(int type, int flag) throws PkiException {
		Class c;
		if( (c=deviceSetClass)==null ) {
			try {
				c = deviceSetClass = Class.forName("net.belrerix.pki.DeviceSet");
			}
			catch( ClassNotFoundException e ) {
				// ClassNotFoundException is turned into an Error, not a PkiException, so callers
				// catching PkiException will not see it.
				throw new NoClassDefFoundError( e.getMessage() );
			}
		}
		logger = LoggerFactory.getLogger(c);
		logger.debug("Enter DeviceSet(int type,int flag),type={},flag={}",new Integer(type),new Integer(flag) );
		long hDeviceSet = newDeviceSet(type, flag);
		if(hDeviceSet == 0) {
		        logger.error("newDeviceSet Fail,Return null");
		        logger.debug("Leave DeviceSet(int type,int flag)");
		    	throw new JniException("DeviceSet is null");
		}
		// init must run before freeDeviceSet because it reads device handles out of the set;
		// afterwards only those per-device handles are kept.
		init(hDeviceSet);
		freeDeviceSet(hDeviceSet);
		logger.debug("Leave DeviceSet(int type,int flag)");
	}

	/**
	根据设备类型和标志(参见{@link net.belrerix.pki.Device Device类}锁型定义)来遍历本机，以便获得指定类型的锁设备集合。
	@param types 要获取的设备类型的列表。
	@param flag 锁型。定义生成的设备的属性和操作模式。此参数可取下列值或将它们组合使用(参见{@link net.belrerix.pki.Device Device类})：<br>
		{@link net.belrerix.pki.DeviceAccessor#SOFTWARE_COMPATIBLE DeviceAccessor.SOFTWARE_COMPATIBLE}：如果找不到指定类型的硬设备，就用软件模拟<br>
		{@link net.belrerix.pki.Device#NOMOL_DEVICE Device.NOMOL_DEVICE}：普通设备<br>
		{@link net.belrerix.pki.Device#JIT_DEVICE Device.JIT_DEVICE}：即时设备<br>
		{@link net.belrerix.pki.Device#HOST_SERVER_DEVICE Device.HOST_SERVER_DEVICE}：本地服务器设备，存储于本地HOST，所有PC都可以使用<br>
		{@link net.belrerix.pki.Device#HOST_CLIENT_DEVICE Device.HOST_CLIENT_DEVICE}：本地客户端设备，存储于本地HOST，仅存放设备的PC可以使用<br>
		{@link net.belrerix.pki.Device#USB_SERVER_DEVICE Device.USB_SERVER_DEVICE}：本地服务器设备，存储于锁中<br>
		{@link net.belrerix.pki.Device#USB_CLIENT_DEVICE Device.USB_CLIENT_DEVICE}：本地客户端设备，存储于锁中<br>
		{@link net.belrerix.pki.Device#NET_SERVER_DEVICE Device.NET_SERVER_DEVICE}：网络服务器设备<br>
		如果是软件设备，则轮询所有软件类型的设备<br>
		默认取值为 Device.NOMOL_DEVICE|Device.HOST_SERVER_DEVICE<br>
	@exception PkiException 创建设备锁集合对象失败，有关详细信息，请参考错误信息。
	*/
	public DeviceSet(int[] types, int flag) throws PkiException {
		Class c;
		if( (c=deviceSetClass)==null ) {
			try {
				c = deviceSetClass = Class.forName("net.belrerix.pki.DeviceSet");
			}
			catch( ClassNotFoundException e ) {
				throw new NoClassDefFoundError( e.getMessage() );
			}
		}
		logger = LoggerFactory.getLogger(c);
		logger.debug("Enter DeviceSet(int[] types,int flag),types count={},flag={}",new Integer(types == null ? 0 : types.length),new Integer(flag) );
		// A null or empty array is rejected before the native call; the debug line above already
		// reports a null array as count 0.
		if(types == null || types.length == 0) {
		    logger.error("no types");
		        logger.debug("Leave DeviceSet(int[] types,int flag)");
			throw new PkiException("no types");
		}
		long hDeviceSet = newDeviceSetByTypeArray(types, flag);
		if(hDeviceSet == 0) {
		        logger.error("newDeviceSetByTypeArray Fail,Return null");
		        logger.debug("Leave DeviceSet(int[] types,int flag)");
		    	throw new JniException("DeviceSet is null");
		}
		init(hDeviceSet);
		freeDeviceSet(hDeviceSet);
		logger.debug("Leave DeviceSet(int[] types,int flag)");
	}

	/**
	获取本机上所有指定类型的设备，内部始终当做USB_SERVER_DEVICE来打开设备。
	@param vid 目标设备USB设备的VID。默认取值为0,0表示任意取值。
	@param pid 目标设备USB设备的PID。默认取值为0,0表示任意取值。
	@param flag 与设备操作相关的选项。默认取值为{@link net.belrerix.pki.Session#NO_SELECT_FILE Session.NO_SELECT_FILE}。

	@exception PkiException 获取设备失败，有关详细信息，请参考错误信息。
	*/
	public DeviceSet(int vid, int pid, int flag) throws PkiException {
		Class c;
		if( (c=deviceSetClass)==null ) {
			try {
				c = deviceSetClass = Class.forName("net.belrerix.pki.DeviceSet");
			}
			catch( ClassNotFoundException e ) {
				throw new NoClassDefFoundError( e.getMessage() );
			}
		}
		logger = LoggerFactory.getLogger(c);
		// Three placeholder arguments are passed as an Object[] to the logger's array overload.
		logger.debug("Enter DeviceSet(int vid,int pid,int flag),vid={},pid={},flag={}",new Object[]{new Integer(vid),new Integer(pid),new Integer(flag)} );
		long hDeviceSet = newUsbDeviceSet(vid, pid, flag);
		if(hDeviceSet == 0) {
		        logger.error("newDeviceSet Fail,Return null");
		        logger.debug("Leave DeviceSet(int vid,int pid,int flag)");
		    	throw new JniException("DeviceSet is null");
		}
		init(hDeviceSet);
		freeDeviceSet(hDeviceSet);
		logger.debug("Leave DeviceSet(int vid,int pid,int flag)");
	}

	/**
	 * Handles of 0 are skipped, and a handle whose Device constructor throws is released with
	 * Device.freeDevice and skipped, so list can be shorter than count. Example: count 3 with a 0
	 * handle at index 1 yields two devices at indexes 0 and 1.
	 */
	private void init(long hDeviceSet) throws PkiException {
		int count = getDeviceCount(hDeviceSet);
		long hDevice = 0;
		Device device = null;
		for(int i=0;i<count;i++) {
			hDevice = getDevice(hDeviceSet, i);
			if(hDevice != 0) {
				try {
				    device = new Device(hDevice);
				}
				catch(PkiException e) {
				    Device.freeDevice(hDevice);
				    continue;
				}
				list.add(device);
			}
		}
	}

	/**
	关闭句柄，释放有关资源。
	*/
	public void free() {
		logger.debug("Enter free()");
		Device device = null;
		for(int i=0;i<list.size();i++) {
			device = (Device)list.get(i);
			device.free();
		}
		// Clearing after freeing makes count() return 0, and a later free call finds nothing left
		// to release.
		list.clear();
		logger.debug("Leave free()");
	}

	/**
	返回获取的设备个数。
	 */
	public int count() {
		logger.debug("Enter count()");
		// Counts only devices kept by init, not the native count.
		int count = list.size();
		logger.debug("Leave count(),count={}",new Integer(count));
		return count;
	}

	/**
	返回指定位置的设备。
	@param index 要返回的设备在DeviceSet的位置。
	@return 指定位置的设备。
	 */
	public Device get(int index) {
		logger.debug("Enter get(int index),index={}",new Integer(index));
		// An out-of-range index returns null instead of throwing.
		if(index>=0 && index<list.size()) {
			Device device = null;

			try {
				// The caller receives a duplicate, not the stored Device; a PkiException from dup
				// is logged as a warning and turned into null.
				device = ((Device)list.get(index)).dup();
			}
			catch(PkiException e) {
				logger.warn("Leave get(int index),return null",e);
				return null;
			}
			// The guard avoids calling getType and getSerialNumber when debug logging is off.
			if(logger.isDebugEnabled())
				logger.debug("Leave get(int index),device type={},sn={}",new Integer(device.getType()),device.getSerialNumber());
			return device;
		}
		else {
			logger.debug("Leave get(int index),index out of range,return null");
			return null;
		}
	}

	/**
	返回能生成的设备类型和设备显示名称
	@param onlyServer 如果为true，则只返回服务器类型的设备。若系统属性“net.belrerix.pki.usesoftewaredevice”的值为“true”，就在返回的Map中添加软件设备（类型0，名称“Software”）。
 	@return 设备名称列表<br>
 	Map:<br>
		Key -- 设备锁型，参见{@link net.belrerix.pki.Device Device类}中"更多锁型定义"<br>
		Value -- 设备显示名称<br>
	@exception PkiException 返回设备信息失败，有关详细信息，请参考错误信息。
	*/
	public static Map getDeviceInfo(boolean onlyServer) throws PkiException {
		Class c;
		if( (c=deviceSetClass)==null ) {
			try {
				c = deviceSetClass = Class.forName("net.belrerix.pki.DeviceSet");
			}
			catch( ClassNotFoundException e ) {
				throw new NoClassDefFoundError( e.getMessage() );
			}
		}
		Logger logger = LoggerFactory.getLogger(c);
		
		logger.debug("Enter getDeviceInfo(boolean onlyServer),onlyServer={}",new Boolean(onlyServer) );
		int[] type = getAllDeviceType();

		Map map = new HashMap();
		if(type == null) {
		        addPseudoDevice(map);
		        logger.warn("getAllDeviceType Fail,return null");
		        logger.debug("Leave getDeviceInfo(boolean onlyServer)");

			return map;
		}
		if(type.length == 0) {
		        addPseudoDevice(map);
		        logger.warn("getAllDeviceType Fail,return empty int[]");
		        logger.debug("Leave getDeviceInfo(boolean onlyServer)");
			return map;
		}
		byte[] name = null;
		for(int i=0;i<type.length;i++) {
		        // With onlyServer false every type is listed; with true only types for which
		        // isServerType returns true.
		        if(!onlyServer || isServerType(type[i])) {
		                name = getDeviceDisplayName(type[i]);
		                try {
		                        // UTF-8 is a charset every Java platform must support, so the
		                        // catch only rewraps the checked exception as a PkiException that
		                        // names the type.
		                        String s = new String(name, "UTF-8");
					logger.debug("type={},name={}",new Integer(type[i]),s);
		                        // Keys are Integer type codes; a type reported twice keeps the
		                        // last name.
		                        map.put(new Integer(type[i]), s);
		                }
		                catch(UnsupportedEncodingException e) {
		                	logger.error("getDeviceInfo(boolean onlyServer) throw exception", e);
		                        logger.debug("Leave getDeviceInfo(boolean onlyServer)");
		                        throw new PkiException(new StringBuffer("Bad DisplayName int Type(").append(type[i]).append(")").toString());
		                }
		        }
		}
		// The software entry is added last, so it replaces any name the native list gave for key
		// 0.
		addPseudoDevice(map);
		logger.debug("Leave getDeviceInfo(boolean onlyServer)");
		return map;
	}

	/**
	返回能生成的设备类型和设备显示名称
	@return 设备名称列表<br>
		Map:<br>
			Key -- 设备锁型，参见{@link net.belrerix.pki.Device Device类}中"更多锁型定义"<br>
			Value -- 设备显示名称<br>
	@exception PkiException 返回设备信息失败，有关详细信息，请参考错误信息。
	*/
	public static Map getDeviceInfo() throws PkiException {
		// Defaults to server types only.
		return getDeviceInfo(true);
	}

	/**
	 * Adds key 0 with "Software" only when the property equals "true", ignoring case; if the
	 * property is absent or reading it throws, the map is left unchanged.
	 */
	private static void addPseudoDevice(Map map) {
		try {
			String key = "net.belrerix.pki.usesoftewaredevice";
			String value = System.getProperty(key);
			if(value == null)
				return;
			if(value.equalsIgnoreCase("true")) {
				map.put(new Integer(0), "Software");
			}
		}
		catch(Exception e) {
		}
	}

}
