package net.belrerix.pki;

/**
 * 格式化设备的接口
 * 
 */
public interface IFormatDevice {

    /**
     * 设备状态—正常
     */
    public final static int DEVICE_STATE_NORMAL = 0;

    /**
     * 设备状态—未初始化
     */
    public final static int DEVICE_STATE_UNINITIALIZED = 1;

    /**
     * 设备状态—其他状态
     */
    public final static int DEVICE_STATE_OTHER = 2;

    /**
     * 格式化设备
     * 
     * @param newSystemPwd 新系统密码
     * @param systemRetry 系统密码重试次数
     * @param newUserPwd 用户密码
     * @param userRetry 用户密码重试次数
     */
    public void format(String newSystemPwd, int systemRetry, String newUserPwd, int userRetry) throws PkiException;

    /**
     * 获取设备状态
     * 
     * @return 设备状态，可以是以下状态值：<br>
     * {@link #DEVICE_STATE_NORMAL}<br>
     * {@link #DEVICE_STATE_UNINITIALIZED}<br>
     * {@link #DEVICE_STATE_OTHER}
     */
    public int getState() throws PkiException;
}
