/*
 * Collects written bytes in a native memory buffer and can hand the contents on as a
 * MemoryInputStream. The package-private constructor adopts an existing handle, and the public one
 * allocates a new buffer. toInputStream duplicates the buffer into the new stream and then frees
 * its own, leaving this stream with a zero handle.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.OutputStream;

@Deprecated
public class MemoryOutputStream extends OutputStream implements Freeable
{
	private long buffer = 0;
	
	MemoryOutputStream(long buffer) throws PkiException
	{
		this.buffer = buffer;
	}

	public MemoryOutputStream() throws PkiException
    {
    	this.buffer = Util.newBuffer();
    	if (this.buffer == 0)
		{
			throw new PkiException("new buffer fail");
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
	
	public void write(byte[] b,int offset,int length) throws IOException
	{
		try 
		{
			Util.writeDataToBuffer(this.buffer,b,offset,length);
		} 
		catch (PkiException e) 
		{
			// A native write failure is reported as an IOException to fit the OutputStream
			// contract; the PkiException is not attached as its cause.
			throw new IOException("writeDataToBuffer fail");
		}
	}
	
	public void write(int b) throws IOException 
	{
		byte[] data = new byte[1];
		int value = b & 0xff;
		// Maps 0..255 onto a signed byte. For example, 200 becomes 200 - 256 = -56, the same bits
		// a plain (byte) cast would give.
		if (value > 127)
		{
			data[0] = (byte)(value-256);
		}
		else
		{
			data[0] = (byte)value;
		}
		write(data,0,1);
	}

	public void flush() throws IOException
	{
		
	}
	
	public void close()
	{
		free();
	}

	public long buffer()
	{
		return this.buffer;
	}
	
	public MemoryInputStream toInputStream() throws PkiException
	{
		MemoryInputStream min = new MemoryInputStream(this.buffer);
		Util.freeBuffer(this.buffer);
		this.buffer = 0;
		return min;
	}
}
