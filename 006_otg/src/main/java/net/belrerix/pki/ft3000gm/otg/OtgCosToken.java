/*
 * Exchanges commands and replies with a USB token over a pair of bulk endpoints on an open
 * UsbDeviceConnection. Outgoing data is cut into 64-byte packets, each a 6-byte header (total
 * length, block offset, block length, each big-endian 16-bit) followed by up to 58 data bytes.
 * Replies are reassembled in the same framing until the total length announced in the first packet
 * is reached. OTGTransmitApdu returns the raw reply, OTGSend copies it into a caller buffer and
 * returns the trailing status word, and free closes the connection.
 */
package net.belrerix.pki.ft3000gm.otg;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public class OtgCosToken {
	private UsbEndpoint epIn = null;
	private UsbEndpoint epOut = null;
	private UsbDeviceConnection usbDeviceConnection = null;
	public OtgCosToken(UsbDeviceConnection usbDeviceConnection, UsbEndpoint epIn, UsbEndpoint epOut) {
		this.usbDeviceConnection = usbDeviceConnection;
		this.epIn = epIn;
		this.epOut = epOut;
	}
	
	/**
	 * Nothing here reopens the connection, so after free the token can no longer transfer data.
	 */
	public void free() {
		if (this.usbDeviceConnection != null) {
			this.usbDeviceConnection.close();
		}
	}
	/**
	 * Returns null if sending fails or the reply cannot be read or reassembled; a timeout of 0
	 * becomes 5000 ms for receiving, while sends always use 5000 ms.
	 */
	public byte[] OTGTransmitApdu(byte[] inData, int timeout) {
		int rv = 0;
		if (timeout == 0) {
			timeout = 5000;
		}
		rv =  send(inData);
		if (rv != 0)
			return null;
		return  receive2(timeout);
	}
	/**
	 * Returns the status word, a negative bulkTransfer result, or -1 for a missing output buffer,
	 * a failed send, bad framing or a reply shorter than two bytes.
	 */
	public int OTGSend(byte[] inData, byte[] outData, int outLen, int timeout) {
		int rv = 0;
		if (timeout == 0) {
			timeout = 5000;
		}
		if (outData == null || outLen == 0)
			return -1;
		rv =  send(inData);
		if (rv != 0) {
			return -1;
		}
		// receive rejects any reply announcing more than 2048 bytes; the caller's outLen is only
		// checked for zero above.
		Integer len = new Integer(2048);
		rv = receive(outData, len, timeout);
		if (rv < 0) {
			return rv;
		}
		if (rv < 2) {
			return -1;
		}
		// status word is read from the last two bytes of the received reply
		int nsw = 0;
		// Masking with 0xFF00 removes the sign extension of the byte, so a reply ending 0x90 0x00
		// yields 0x9000 rather than a negative value.
		nsw = (outData[rv - 2] << 8) & 0xFF00;
		nsw |= outData[rv - 2 + 1] & 0xFF;
		return nsw;
	}
	/**
	 * Reused by every send: bytes 0–1 keep the total length for the whole message while bytes 2–5
	 * are rewritten per packet.
	 */
	private byte[] header = new byte[6];
	private final int send(byte[] in) {
		int offset = 0;
		int blockSize = 58;
		int i = 0;
		int rv = 0;
		// Example: 130 bytes give ss=2 full blocks at offsets 0 and 58 and ll=14 bytes at offset
		// 116; empty input sends no packet and still returns 0.
		int ss = in.length/ blockSize;
		int ll = in.length% blockSize;
		int dataLenH = in.length ;
		
		// Only the low 16 bits of the length and offsets are sent, so values above 65535 wrap.
		header[i++] = (byte)(0xff & (dataLenH>>8));
		header[i++] = (byte)(0xff & dataLenH);
		// The final short block leaves bytes from the previous packet after its data; its
		// block-length field tells how many bytes count.
		byte[] buffer = new byte[64];
		for (int s=0; s< ss; s++) {
			i=2;
			header[i++] = (byte)(0xff & (offset>>8));
			header[i++] = (byte)(0xff & offset);
			header[i++] = (byte)(0xff & (blockSize>>8));
			header[i++] = (byte)(0xff & blockSize);
			System.arraycopy(header, 0, buffer, 0, header.length);
			System.arraycopy(in, offset, buffer, header.length, blockSize);
			offset += blockSize;
			rv = usbDeviceConnection.bulkTransfer(epOut, buffer, buffer.length, 5000);
			// A negative bulkTransfer result stops the message midway and is returned unchanged.
			if (rv < 0) {
				return rv;
			}
		}
		if (ll > 0) {
			i=2;
			header[i++] = (byte)(0xff & (offset>>8));
			header[i++] = (byte)(0xff & offset);
			header[i++] = (byte)(0xff & (ll>>8));
			header[i++] = (byte)(0xff & ll);
			System.arraycopy(header, 0, buffer, 0, header.length);
			System.arraycopy(in, offset, buffer, header.length, ll);
			rv = usbDeviceConnection.bulkTransfer(epOut, buffer, buffer.length, 5000);
			if (rv < 0) {
				return rv;
			}
		}
		return 0;	
	}
	/**
	 * Reads the total size from bytes 0–1 of the first packet, then appends each packet's payload
	 * from byte 6 in arrival order, without reading the offset bytes, until that size is filled;
	 * returns null on any transfer error, zero size or out-of-range block.
	 */
	private final byte[] receive2(int timeOut) {
		byte buffer[] = new byte[64];
		int len = 0;
		int offset = 0;	
		int rv = 0;
		rv = usbDeviceConnection.bulkTransfer(epIn, buffer, 64, timeOut);
		if (rv < 0) {
			return null;
		}
		int packSize = ((buffer[0]<<8)&0xFF00) | (buffer[1]&0xFF);
		if (packSize <= 0)
            return null;
		byte[] out = new byte[packSize];
        len = ((buffer[4] << 8) & 0xFF00) | ((int) buffer[5] & 0xFF);
        if (!isBlockInRange(buffer, len, offset, packSize))
            return null;
        System.arraycopy(buffer, 6, out, offset, len);
        offset += len;
        while(offset < packSize){            
        	rv = usbDeviceConnection.bulkTransfer(epIn, buffer, 64, timeOut); 
            if (rv < 0){
            	return null;
            }
            len = ((buffer[4]<<8)&0xFF00)|(buffer[5]&0xFF);
            if (!isBlockInRange(buffer, len, offset, packSize))
                return null;
            System.arraycopy(buffer, 6, out, offset, len);
            offset += len;
        }
        
		return out;		
	}
	/**
	 * Reassembles the reply like receive2 into a temporary array, then copies it into out and
	 * returns packSize, or a negative code on failure.
	 */
	private final int receive(byte[] out, Integer outLen, int timeOut) {
		byte buffer[] = new byte[64];
		int len = 0;
		int offset = 0;	
		int rv = 0;
		rv = usbDeviceConnection.bulkTransfer(epIn, buffer, 64, timeOut);
		if (rv < 0) {
			return rv;
		}
		int packSize = ((buffer[0]<<8)&0xFF00) | (buffer[1]&0xFF);
		if (packSize <= 0)
            return -1;
		byte[] outData = new byte[packSize];
        len = ((buffer[4] << 8)&0xFF) | ((int) buffer[5] & 0xFF);
        if (!isBlockInRange(buffer, len, offset, packSize))
            return -1;
        System.arraycopy(buffer, 6, outData, offset, len);
        offset += len;
        while(offset < packSize){            
        	rv = usbDeviceConnection.bulkTransfer(epIn, buffer, 64, timeOut); 
            if (rv < 0){
            	return rv;
            }
            len = ((buffer[4]<<8)&0xFF00)|(buffer[5]&0xFF);
            if (!isBlockInRange(buffer, len, offset, packSize))
                return -1;
            System.arraycopy(buffer, 6, outData, offset, len);
            offset += len;
        }  
        // These checks run only after the whole reply is read, so an oversized reply is still
        // drained from the endpoint before -1 is returned.
        if (outLen < packSize || out == null || out.length < packSize) {
        	return -1;
        }
        // This only rebinds the local parameter; the caller learns the length from the return
        // value.
        outLen = packSize;
        System.arraycopy(outData, 0, out, 0, outLen);        
		return packSize;		
	}
	/**
	 * Accepts a block only if it fits the 58 payload bytes after the header and the space left in
	 * the output, e.g. len 20 at offset 120 of a 130-byte reply fails since 20 > 10.
	 */
	private static boolean isBlockInRange(byte[] buffer, int len, int offset, int packSize) {
		return len >= 0 && len <= buffer.length - 6 && len <= packSize - offset;
	}
}
