/*
 * Mirrors one HID transfer unit: an id byte, then total length, block offset and block length as
 * high/low byte pairs, then a 58-byte payload, the same 6-byte header plus 58-byte block layout
 * that OtgCosToken.send writes.
 */
package net.belrerix.pki.ft3000gm.otg;

/**
 * HID通信包
 *
 */
public class BELRERIX_HID_PACK {
    public byte id;					//! HID文件路径包标识符
    public byte uc0PacketSizeH;		//! 整包长度H
    public byte uc1PacketSizeL;		//! 整包长度L
    public byte uc2BlockOffsetH;	//! 块偏移H
    public byte uc3BlockOffsetL;	//! 块偏移L
    public byte uc4BlockSizeH;		//! 块长度H
    public byte uc5BlockSizeL;		//! 块长度L
    public byte []uc6Buffer;		//! 文件路径内容
    
    public BELRERIX_HID_PACK() {
    	id = 0;
    	uc0PacketSizeH = 0;
    	uc1PacketSizeL = 0;
    	uc2BlockOffsetH = 0;
    	uc3BlockOffsetL = 0;
    	uc4BlockSizeH = 0;
    	uc5BlockSizeL = 0;
    	uc6Buffer = new byte[58];
    }
}
