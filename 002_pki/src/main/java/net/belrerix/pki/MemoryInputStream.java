/*
 * An InputStream over a native buffer reached only through its handle and Util calls. The
 * constructors duplicate an existing buffer, create one from a length and encoding, or copy
 * another stream into a new buffer. Reads, skip and available are delegated to Util, and free or
 * close releases the buffer.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;

@Deprecated
public class MemoryInputStream extends InputStream implements Freeable {
	/**
	 * Native buffer handle owned by this stream; 0 once freed.
	 */
	private long buffer = 0;

	/**
	 * Works on a duplicate, so the caller still owns buf and must free it.
	 */
	public MemoryInputStream(long buf) throws PkiException {
		buffer = Util.dupBuffer(buf);
		if (buffer == 0) {
			throw new PkiException("dupBuffer fail");
		}
	}

	MemoryInputStream(long len, int encoding) throws PkiException {
		buffer = Util.createBuffer(len, encoding);
		if (buffer == 0) {
			throw new PkiException("create buffer fail");
		}
	}

	public MemoryInputStream(InputStream orin) throws PkiException, IOException {
		if (orin instanceof MemoryInputStream) {
			// Duplicates the other stream's buffer, leaving that stream unread.
			buffer = Util.dupBuffer(((MemoryInputStream) orin).buffer());
			if (buffer == 0) {
				throw new PkiException("dupBuffer fail");
			}
		} else {
			byte[] data = new byte[8192];
			int rlen = 0;
			buffer = Util.newBuffer();
			if (buffer == 0) {
				throw new PkiException("alloc buffer fail");
			}
			try {
				// Copies the source in 8192-byte chunks until read returns -1.
				do {
					rlen = orin.read(data);
					if (rlen == -1) {
						// read finished
						break;
					}
					Util.writeDataToBuffer(buffer, data, 0, rlen);
				} while (true);
			} catch (PkiException ex) {
				// The new buffer is released before rethrowing, so a failed copy leaves no native
				// buffer behind.
				Util.freeBuffer(buffer);
				throw ex;
			} catch (IOException ex) {
				Util.freeBuffer(buffer);
				throw ex;
			}
		}
	}

	public void free() {
		if (buffer != 0) {
			Util.freeBuffer(buffer);
			buffer = 0;
		}
	}

	public int read() throws IOException {
		byte[] data = new byte[1];
		int rlen = Util.readDataFromBuffer(buffer, data, 0, 1);
		if (rlen == -1) {
			return -1;
		} else {
			// Masks to an unsigned value: byte -1 is returned as 255, which keeps it distinct from
			// the end-of-stream -1.
			return data[0] & 0xFF;
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// Only a negative len is checked here; off and array bounds are left to Util.
		if (len < 0) {
			throw new IndexOutOfBoundsException();
		}
		return Util.readDataFromBuffer(buffer, b, off, len);
	}

	public void close() {
		free();
	}

	public boolean markSupported() {
		return false;
	}

	public int available() throws IOException {
		return Util.getAvailableLengthFromBuffer(buffer);
	}

	public long skip(long n) throws IOException {
		if (n == 0) {
			return 0;
		} else if (n >= Integer.MAX_VALUE) {
			return 0;
		} else if (n <= Integer.MIN_VALUE) {
			return 0;
		} else {
			return Util.skipLengthFromBuffer(buffer, (int) n);
		}
	}

	/**
	 * Returns the raw handle; the stream still owns it and frees it on close.
	 */
	public long buffer() {
		return buffer;
	}

}
