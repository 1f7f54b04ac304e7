package net.belrerix.pki;

/**
 * 常规设备的持久化数据接口
 * 
 */
public interface IPersistentData {

    /**
     * 创建数据
     * 
     * @param fileID 文件名ID
     * @param desc 描述
     * @param size 长度
     * 
     * @throws PkiException 创建数据出错时将抛出异常
     */
    public void createData(int fileID, String desc, int size) throws PkiException;

    /**
     * 写入数据，数据从offset开始写入
     * 
     * @param fileID 文件名ID
     * @param offset 写入数据距文件头的偏移量
     * @param buffer 用户写入缓冲区
     * 
     * @throws PkiException 写入数据出错时将抛出异常
     */
    public void writeData(int fileID, int offset, byte[] buffer) throws PkiException;

    /**
     * 读取数据
     * 
     * @param fileID 文件名ID
     * @param offset 读取数据距文件头的偏移量
     * @param buffer 接收数据的缓冲区
     * @param bufferOffset 接收数据缓冲区起始位置
     * @param length 读取数据的长度
     * @return 实际读取数据的长度
     * @throws PkiException 读取数据出错时将抛出异常
     */
    public int readData(int fileID, int offset, byte[] buffer, int bufferOffset, int length) throws PkiException;

    /**
     * 删除数据
     * 
     * @param fileID 文件名ID
     * @throws PkiException
     */
    public void deleteData(int fileID) throws PkiException;

    /**
     * 获取该文件的总长度
     * 
     * @param fileID 文件名ID
     * @return 该文件的总长度
     * @throws PkiException
     */
    public int getDataLength(int fileID) throws PkiException;
}
