package net.belrerix.pki;

/**
 * 验证设备密码时的回调接口
 * 
 * @see GeneralDevice#setVerifyPwdUIObject(IVerifyPwd)
 * 
 */
public interface IVerifyPwd {

    /**
     * 验证密码
     * 
     * @param device 常规设备对象
     * @param ein 设备密码类型
     * @param keyName 密钥名
     * @return 验证结果
     */
    public int verifyPwd(GeneralDevice device, int ein, String keyName) throws PkiException;

    /**
     * 获取输入的密码
     * 
     * @return 密码
     */
    public String getPwd() throws PkiException;

}
