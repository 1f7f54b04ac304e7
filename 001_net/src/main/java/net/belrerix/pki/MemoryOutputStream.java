package net.belrerix.pki;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 内存输出流类，数据放在内存里
 */
public class MemoryOutputStream extends OutputStream implements Freeable {

    private long buffer = 0;

    /**
     * Takes ownership of an existing buffer with no zero check; free() or toInputStream will
     * release it.
     */
    MemoryOutputStream(long buffer) throws PkiException {
        this.buffer = buffer;
    }

    /**
     * 构造函数
     *
     * @throws PkiException 当调用失败时抛出此异常
     */
    public MemoryOutputStream() throws PkiException {
        this.buffer = Util.newBuffer();
        if (this.buffer == 0) {
            throw new PkiException("new buffer fail");
        }
    }

    @Override
    public void free() {
        if (this.buffer != 0) {
            Util.freeBuffer(this.buffer);
            this.buffer = 0;
        }
    }

    /**
     * 将字节数组中的某一部份写入此输出流
     *
     * @param b      待写的字节数组
     * @param off    偏移量
     * @param len    长度
     * @throws IOException 当调用失败时抛出此异常
     */
    public void write(byte b[], int off, int len) throws IOException {
        try {
            Util.writeDataToBuffer(this.buffer, b, off, len);
        } catch (PkiException e) {
            // The native failure is rethrown as an IOException to match the OutputStream contract,
            // and the original cause is not attached.
            throw new IOException("writeDataToBuffer fail");
        }
    }

    /** 将一个字节写入此输出流
     * @param b 待写的字节
     * @throws IOException 当调用失败时抛出此异常
     */
    public void write(int b) throws IOException {
        byte[] data = new byte[1];
        // Only the low 8 bits are written, as OutputStream requires. For example, 0x1FF writes
        // 0xFF.
        b &= 0xff;
        data[0] = (byte) b;
        this.write(data, 0, 1);
    }

    /** 把所有缓冲区数据强制写入流中
     * @throws IOException 当调用失败时抛出此异常
     */
    public void flush() throws IOException {
    }

    /** 关闭输出流
     * @throws IOException 当调用失败时抛出此异常
     */
    public void close() throws IOException {
        free();
    }

    public long buffer() {
        return this.buffer;
    }

    /**
     * 转换成输入流 此函数的作用是从内存输出流自动转换为内存输入流
     * @return 内存输入流对象
     * @throws PkiException 调用失败抛出此异常
     */
    public MemoryInputStream toInputStream() throws PkiException {
        // The input stream gets its own duplicate, and then this stream's buffer is freed. Any
        // later write here will pass handle zero.
        MemoryInputStream ret = null;
        ret = new MemoryInputStream(this.buffer);
        Util.freeBuffer(this.buffer);
        this.buffer = 0;
        return ret;
    }
}
