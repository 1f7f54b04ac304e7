/*
 * Adds no padding bytes and holds nothing back for removal, so data given to ECB must already fill
 * whole blocks.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

/**
 * 无填充
 * 
 *
 */
public class NoPadding implements IPadding
{

	@Override
	public byte[] padding(long length)
	{
		return new byte[0];
	}

	@Override
	public int needRemovePaddingLength()
	{
		return 0;
	}

	@Override
	public int getPaddingLength(byte[] data, int offset)
	{
		return 0;
	}

}
