/*
 * An OutputStream that appends to a native buffer through Util. toInputStream hands the written
 * content to a new MemoryInputStream and then releases this stream's own buffer.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.OutputStream;

@Deprecated
public class MemoryOutputStream extends OutputStream implements Freeable {
	private long buffer = 0;

	/**
	 * Takes ownership of buf as is, without copying or a zero check; free will release it.
	 */
	MemoryOutputStream(long buf) throws PkiException {
		buffer = buf;
	}

	public MemoryOutputStream() throws PkiException {
		buffer = Util.newBuffer();
		if (buffer == 0) {
			throw new PkiException("new buffer fail");
		}
	}

	public void free() {
		if (buffer != 0) {
			Util.freeBuffer(buffer);
			buffer = 0;
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		try {
			Util.writeDataToBuffer(buffer, b, off, len);
		} catch (PkiException e) {
			// Any buffer write failure reaches the caller as an IOException.
			throw new IOException("writeDataToBuffer fail");
		}
	}

	public void write(int b) throws IOException {
		byte[] data = new byte[1];
		// Keeps the low 8 bits as a signed byte: 200 becomes 200 - 256 = -56.
		int b1 = b & 0x0FF;
		if (b1 > 127) {
			data[0] = (byte) (b1 - 256);
		} else {
			data[0] = (byte) b1;
		}
		write(data, 0, 1);
	}

	public void flush() throws IOException {
		// 数据直接写入缓冲区，无需刷新
	}

	public void close() {
		free();
	}

	public long buffer() {
		return buffer;
	}
	
	public MemoryInputStream toInputStream() throws PkiException {
		// The input stream works on a duplicate, so freeing this stream's buffer afterwards is
		// needed to avoid keeping two copies; buffer becomes 0 after that.
		MemoryInputStream rtn = new MemoryInputStream(buffer);
		Util.freeBuffer(buffer);
		buffer = 0;
		return rtn;
	}
}
