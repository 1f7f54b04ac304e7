package net.belrerix.pki;

import java.util.List;

/**
 * 可返回具体“常规设备”的工厂
 * 
 */
public abstract class GeneralDeviceFactory {

    /**
     * 获取系统支持的所有“常规设备”（加密卡、加密设备、USBKEY等）
     * 
     * @return 系统支持的所有“常规设备”列表
     */
    public abstract List<GeneralDevice> getAllDevices() throws PkiException;
}
