/*
 * Holds returned bytes, their length and an error code.
 */
package net.belrerix.pki.haitai.otg;

public class ReturnData 
{
	public byte[] data = null;
	public int length = 0;
	public int errorCode = 0;
}
