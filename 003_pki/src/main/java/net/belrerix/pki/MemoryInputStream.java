/*
 * Exposes a native memory buffer, held as a long handle, through the InputStream interface. Each
 * constructor leaves the object with a buffer of its own. That buffer is a duplicate of a given
 * handle, one built from a native pointer and a length, or one filled by copying another stream in
 * 8192-byte chunks. Reads, available and skip call the matching Util buffer functions. free and
 * close release the buffer and set the handle to zero.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;

@Deprecated
public class MemoryInputStream extends InputStream implements Freeable
{
	private long buffer = 0;
	
	/**
	 * 执行bio句柄复制成一个InputStream
	 * @param buffer 用于初始化的bio句柄
	 * @throws PkiException
	 */
	public MemoryInputStream(long buffer) throws PkiException
	{
		// The handle is duplicated rather than adopted, so the caller still owns the handle it
		// passed and must free it.
		this.buffer = Util.dupBuffer(buffer);
		if (this.buffer == 0)
		{
			throw new PkiException("dupBuffer fail");
		}
	}
	
	MemoryInputStream(long data,int length) throws PkiException
	{
		this.buffer = Util.createBuffer(data,length);
		if (this.buffer == 0)
		{
			throw new PkiException("create buffer fail");
		}
	}
	
	public MemoryInputStream(InputStream in) throws PkiException,IOException
	{
		// A source that is already a MemoryInputStream is copied by duplicating its buffer instead
		// of reading through it.
		if (in instanceof MemoryInputStream)
		{
			MemoryInputStream min = (MemoryInputStream)in;
			this.buffer = Util.dupBuffer(min.buffer());
			if (this.buffer == 0)
			{
				throw new PkiException("dupBuffer fail");
			}
			return;
		}
		byte[] temp = new byte[8192];
		this.buffer = Util.newBuffer();		
		if (this.buffer == 0)
		{
			throw new PkiException("alloc buffer fail");
		}
		try 
		{
			int len = -1;
			while ((len = in.read(temp)) != -1)
			{
				Util.writeDataToBuffer(this.buffer,temp,0,len);
			}
		} 
		catch (PkiException e) 
		{
			Util.freeBuffer(this.buffer);
			throw e;
		}
		catch (IOException e)
		{
			Util.freeBuffer(this.buffer);
			throw e;
		}
	}	

	public void free() 
	{
		if (this.buffer != 0)
		{
			Util.freeBuffer(this.buffer);
			this.buffer = 0;
		}
	}

	public int read() throws IOException 
	{
		byte[] data = new byte[1];
		int len = Util.readDataFromBuffer(this.buffer,data,0,1);
		if (len == -1)
		{
			return -1;
		}
		else
		{
			// Masking gives a value from 0 to 255, so the byte 0xFF returns 255 and does not look
			// like end of stream.
			return data[0] & 0xff;
		}
	}

	public int read(byte[] b, int offset,int length) throws IOException 
	{
		// Only a negative length is rejected here; offset and array bounds are left to the native
		// read.
		if (length < 0)
		{
			throw new IndexOutOfBoundsException();
		}
		return Util.readDataFromBuffer(this.buffer,b,offset,length);
	}

	public void close() 
	{
		free();
	}

	public int available() throws IOException 
	{
		return Util.getAvailableLengthFromBuffer(this.buffer);
	}

	public long skip(long n) throws IOException 
	{
		// The native skip takes an int, so counts outside the int range return 0 and skip nothing.
		// For example, skip(3000000000L) skips no bytes.
		if (n == 0)
		{
			return 0;
		}
		else if (n >= Integer.MAX_VALUE)
		{
			return 0;
		}
		else if (n <= Integer.MIN_VALUE)
		{
			return 0;
		}
		else
		{
			return Util.skipLengthFromBuffer(this.buffer,(int)n);
		}
	}
	
	public long buffer()
	{
		return this.buffer;
	}
	
	public boolean markSupported()
	{
		return false;
	}
}
