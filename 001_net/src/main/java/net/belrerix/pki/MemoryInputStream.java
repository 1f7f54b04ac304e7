/*
 * Exposes a native memory buffer as a Java InputStream. Every read, skip and available call is
 * delegated to Util against the buffer handle and consumes data from it. The handle comes from
 * duplicating another buffer, wrapping raw native data, or draining an arbitrary InputStream in
 * 8192-byte chunks. free and close release the handle and zero it, so repeated calls do nothing.
 * buffer() exposes the handle without handing over ownership.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;

/**
 * 内存输入流类，数据放在内存里
 */
public class MemoryInputStream extends InputStream implements Freeable {

    /**
     * Native buffer handle owned by this stream; it is 0 after free.
     */
    private long buffer = 0;

    /**
     * 构造函数
     *
     * @param buffer 数据
     * @throws PkiException 当调用失败时抛出此异常
     */
    public MemoryInputStream(long buffer) throws PkiException {
        this.buffer = Util.dupBuffer(buffer);
        if (this.buffer == 0) {
            throw new PkiException("dupBuffer fail");
        }
    }

    /** 用原生数据及其长度创建缓冲区 */
    MemoryInputStream(long data, int length) throws PkiException {
        this.buffer = Util.createBuffer(data, length);
        if (this.buffer == 0) {
            throw new PkiException("create buffer fail");
        }
    }

    /**
     * 构造函数
     *
     * @param hInputStream 输入流
     * @throws PkiException 当调用失败时抛出此异常
     * @throws IOException  当调用失败时抛出此异常
     */
    public MemoryInputStream(InputStream hInputStream) throws PkiException,
            IOException {
        // Another MemoryInputStream is copied at the native level with dupBuffer instead of being
        // read byte by byte.
        if (hInputStream instanceof MemoryInputStream) {
            MemoryInputStream hMemoryInputStream = (MemoryInputStream) hInputStream;
            this.buffer = Util.dupBuffer(hMemoryInputStream.buffer());
            if (this.buffer == 0) {
                throw new PkiException("dupBuffer fail");
            }
        } else {

            byte[] data = new byte[8192];
            this.buffer = Util.newBuffer();
            if (this.buffer == 0) {
                throw new PkiException("alloc buffer fail");
            }
            try {
                // Reads until end of stream. A read that returns 0 appends nothing and loops
                // again.
                for (; ; ) {
                    int length;
                    length = hInputStream.read(data);
                    if (length == -1) {
                        break;
                    }
                    Util.writeDataToBuffer(this.buffer, data, 0, length);
                }
            } catch (PkiException e) {
                // Frees the partly filled buffer before rethrowing, so a failed constructor does
                // not leak native memory.
                Util.freeBuffer(this.buffer);
                throw e;
            } catch (IOException e) {
                Util.freeBuffer(this.buffer);
                throw e;
            }
        }
    }

    public void free() {
        if (this.buffer != 0) {
            Util.freeBuffer(this.buffer);
            this.buffer = 0;
        }
    }

    /**
     * 读字符函数
     *
     * @return 读到的字符的ASCII值
     * @throws IOException 当调用失败时抛出此异常
     */
    public int read() throws IOException {
        byte[] data = new byte[1];
        int length = Util.readDataFromBuffer(this.buffer, data, 0, 1);
        if (length == -1) {
            return -1;
        }
        // Masking keeps a 0xFF byte as 255 instead of -1, which callers would take for end of
        // stream.
        return data[0] & 0xff;
    }

    /**
     * 读字符数组函数
     *
     * @param b      读到的字符将放在此数组里
     * @param off    偏移量
     * @param len    长度
     * @return 读到的字符个数
     * @throws IOException 当调用失败时抛出此异常
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (len < 0)
            throw new IndexOutOfBoundsException();
        return Util.readDataFromBuffer(this.buffer, b, off, len);
    }

    /**
     * 关闭输入流
     * @throws IOException 当调用失败时抛出此异常
     */
    public void close() throws IOException {
        free();
    }

    /**
     * 返回可读数据长度,但子类可能调用没有阻塞的read()或skip(long)访问的字节数
     * @return 长度 (字节)
     * @throws IOException 当调用失败时抛出此异常
     */
    public int available() throws IOException {
        return Util.getAvailableLengthFromBuffer(this.buffer);
    }

    /**
     * 跳跃
     * @param n 跳跃长度 (字节)
     * @return 实际跳跃的长度  (字节)
     * @throws IOException 当调用失败时抛出此异常
     */
    public long skip(long n) throws IOException {
        // Counts outside the int range return 0 without skipping; for example, skip(3000000000L)
        // returns 0. This guarantees the cast below never truncates.
        if (n == 0L)
            return 0L;
        if (n >= (long) Integer.MAX_VALUE)
            return 0L;
        if (n <= (long) Integer.MIN_VALUE)
            return 0L;
        return Util.skipLengthFromBuffer(this.buffer, (int) n);
    }

    public long buffer() {
        return this.buffer;
    }

    /**
     * 是否支持标记
     * @return 如果支持标记返加true否则返加false
     */
    public boolean markSupported() {
        // With mark unsupported, InputStream's inherited reset throws IOException.
        return false;
    }
}
