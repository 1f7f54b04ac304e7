/*
 * Exchanges APDUs with a token over an Android USB bulk connection. HaikeyTransimtApdu frames the
 * APDU and writes it in 64-byte packets through HaikeySend. HaikeyReceive then reads 64-byte
 * packets, rebuilds the frame from its length header and checks its XOR byte. ResetToken writes
 * one 0xA0 packet and reads one packet back, and free closes the connection.
 */
package net.belrerix.pki.haitai.otg;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;

/**
 * 海泰万用SDK
 */
public class OtgCosToken
{
	public int vid = 0; //vendor ID
	public int pid = 0; //product ID
	
	/**
	 * 构造函数
	 * @param usbDeviceConnection 已经连接上的设备
	 * @param epIn 输入通道
	 * @param epOut 输出通道
	 * @param _vid vendor ID
	 * @param _pid product ID
	 */
	public OtgCosToken( UsbDeviceConnection usbDeviceConnection, UsbEndpoint epIn, UsbEndpoint epOut, int _vid, int _pid )
	{
		this.usbDeviceConnection = usbDeviceConnection;
		this.epIn = epIn;
		this.epOut = epOut;
		this.vid = _vid;
		this.pid = _pid;
	}
	
	/**
	 * 关闭USB连接
	 */
	public void free()
	{
		if ( null != usbDeviceConnection ){
			usbDeviceConnection.close();
		}
	}
	
	/**
	 * 向key发送数据，并获得返回数据
	 * @param apdu 要发送的APDU
	 * @param timeout 超时毫秒数
	 * @return 返回数据，失败时为null
	 */
	public byte[] HaikeyTransimtApdu( byte[] apdu, int timeout )
	{
		int rv = HaikeySend( apdu, timeout );
		if ( 0 != rv ){
			return null;
		}
		return HaikeyReceive( timeout );
	}
	
	private UsbEndpoint 		epIn = null;
	private UsbEndpoint 		epOut = null;
	private UsbDeviceConnection usbDeviceConnection = null;
	
	private final byte HaikeyXor( final byte[] data, int len )
	{
		byte bResult = 0x00;
		for( int i=0; i<len; ++i )
		{
			bResult ^= data[i];
		}
		return bResult;
	}
	
	// 帧格式: 0xA1, 两字节长度(apdu长度+1), apdu, 校验字节; 按64字节分块发送
	private final int HaikeySend( byte[] apdu, int timeout )
	{
		// Example: a 5-byte APDU gives a 9-byte frame made of A1 00 06, the five APDU bytes, and
		// then the XOR of those five bytes.
		byte[] apduBuf = new byte[ apdu.length + 4 ];
		apduBuf[0] = (byte) 0xA1;
        apduBuf[1] = (byte) (((apdu.length + 1) >> 8) & 0xFF);
        apduBuf[2] = (byte) ((apdu.length + 1) & 0xFF);
        System.arraycopy( apdu, 0, apduBuf, 3, apdu.length );
        apduBuf[apduBuf.length - 1] = HaikeyXor(apdu, apdu.length);   
        
        int  nOnceBufSize = 64;
        byte[] bytes = new byte[ nOnceBufSize ];     
        for ( int sum = 0, len = 0; apduBuf.length > sum; sum += nOnceBufSize )
        {
        	// The last chunk may be shorter than 64 bytes; the zeroed buffer pads it, so every
        	// transfer writes a full 64 bytes.
        	len = (apduBuf.length - sum < nOnceBufSize) ? (apduBuf.length - sum) : nOnceBufSize;
            Arrays.fill( bytes, (byte)0 );
            System.arraycopy( apduBuf, sum, bytes, 0, len ); 
            
            int rv = usbDeviceConnection.bulkTransfer( epOut, bytes, 64, timeout );
            // Sending stops at the first failed chunk and returns the negative bulkTransfer
            // result; 0 means every chunk was written.
            if ( rv < 0 ){
                return rv;
            } 
        }
		return 0;
	}
	
	private final byte[] HaikeyReceive( int timeout )
	{
		int nOnceBufSize = 64;
        byte[] bytes = new byte[ nOnceBufSize ];
        
        int rv = usbDeviceConnection.bulkTransfer( epIn, bytes, 64, timeout );
        if ( rv < 0 ){
             return null;
        }
        // Bytes 1 and 2 hold a big-endian count of payload plus check byte; adding 3 for the
        // header gives the whole frame size, so 00 06 gives 9.
        int  receiveBufLen = ( ( bytes[1] << 8 ) & 0x0000FF00) | ( bytes[2] & 0x000000FF );
        receiveBufLen += 3;
        // A length field of 0 leaves no room for a check byte, so null is returned.
        if ( receiveBufLen < 4 ){
          return null;           
        }
        byte[] receiveBuf = new byte[ receiveBufLen ];
        
        int sum = 0;
        int len = ( receiveBufLen < nOnceBufSize ) ? receiveBufLen : nOnceBufSize;
        System.arraycopy( bytes, 0, receiveBuf, 0, len );
        sum += len;
        // Each further packet adds at most the bytes still missing, and any failed read returns
        // null.
        for ( ; receiveBufLen > sum; sum += len )
        {		
			Arrays.fill( bytes, (byte)0 );	
			rv = usbDeviceConnection.bulkTransfer( epIn, bytes, 64, timeout );
            if ( rv < 0 ){
                return null;
            }
			len = (receiveBufLen-sum < nOnceBufSize) ? (receiveBufLen-sum) : nOnceBufSize;
			System.arraycopy( bytes, 0, receiveBuf, sum, len );
        }
        
		// This check covers every byte except the last, header included.
		byte bCheck = HaikeyXor(receiveBuf, receiveBuf.length - 1);   
		if( bCheck != receiveBuf[receiveBuf.length - 1] )
		{   
		     return null;
		}
		// Drops the 3-byte header and the check byte, so a 9-byte frame yields 5 bytes.
		byte[] result = new byte[ receiveBuf.length - 4 ];
		System.arraycopy( receiveBuf, 3, result, 0, receiveBuf.length - 4 );
		return result;
	}
	
	/**
	 * Returns 1 only when both the write and the read succeed, otherwise 0.
	 */
	public int ResetToken( int timeout )
	{
		byte[] data = new byte[64];
        Arrays.fill(data, (byte)0x00);
		
		data[0] = (byte) 0xA0;
		int rv = usbDeviceConnection.bulkTransfer(epOut, data, 64, timeout);
		if ( rv < 0 ){
          return 0;
        }
		
		Arrays.fill( data, (byte)0x00 );
		data[0] = (byte) 0xA1;
		rv = usbDeviceConnection.bulkTransfer( epIn, data, 64, timeout );
		if( rv < 0 ){
          return 0;
        }
		
		return 1;
	}
}
