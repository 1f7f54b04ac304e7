/*
 * Declares one method that returns an error message as a string.
 */
package net.belrerix.pki;

/**
 * 获取错误消息的接口
 * 
 */
public interface IGetErrorMessage {

    public String getErrorMessage();

}
