/*
 * Drives a smart-card token over an OTG link. It builds ISO 7816 style command APDUs, sends them
 * through an OtgCosToken and reads the two status bytes at the end of each response.
 * GetDeviceInfomation must run first: it resets the token, reads its capability flags, serial
 * number and label, scans the container bitmask, and loads public keys and certificates into
 * keypair handles that the getters then serve from memory. PIN operations turn the password into a
 * six-byte code and keep the last good user password in m_pin. Every signing or decryption call
 * replays m_pin before selecting the key directory and sending the private-key command, then
 * resets the token.
 */
package net.belrerix.pki.haitai.otg;

import android.util.Log;

import java.util.Arrays;

import net.belrerix.pki.Cipher;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * Holds the cached state for one token: up to eight containers, two keypair slots per container
 * (slot 2*i for signing, 2*i+1 for encryption), the user PIN status, and the algorithm support
 * flags set by GetSupportAlgo.
 */
public class SPI_DEVICE_HANDLE {
	//WOSA文件ID
	private int CSP_BASE_CONTAINER = 0x7F20; 
	/**
	 * Per-container file IDs are base + container index (0..7), so container 3's signing private
	 * key is file 0x7F33 and its encryption certificate is file 0x7F83.
	 */
	private int CSP_BASE_PRI_S = 0x7F30; 
	private int CSP_BASE_PUB_S = 0x7F40; 
	private int CSP_BASE_CERT_S = 0x7F50; 
	private int CSP_BASE_PRI_E = 0x7F60;
	private int CSP_BASE_PUB_E = 0x7F70; 
	private int CSP_BASE_CERT_E = 0x7F80; 
	private int MF_ID =  0x3f00;
	private int LABEL_ID =  0x6F03;
	private int DF_ID =  0x6F04; 
	private int PIN_MANAGE_ID =  0x6F08;
	private byte SO_PIN = 0x6D;  
	private byte USER_PIN = 0x2A;
	private int CSP_ID =  0x7F02; 
	/**
	 * Only byte 0 of this 40-byte file is used; its eight bits mark which containers exist.
	 */
	private int CSP_FILE_LEN =  40; 
	private int INDEXDATAFILE = 0x0F78;
	/**
	 * Size of both the on-card index file and the in-memory m_dataFileIndexInfo buffer;
	 * GetDataFileIndexInfo moves exactly this many bytes in either direction.
	 */
	private int INDEXDATAFILESIZE = 1280; 
	private int FILE_BASE_ID = 0x0F80;
	//数据文件索引信息
	
	private byte m_dataFileIndexInfo[] = new byte[INDEXDATAFILESIZE];
	//用户PIN是否校验成功
	private  int m_isverifypin = 0;
	// 用户PIN（用户未校验时为空串）
	private  String m_pin = "";
	// 设备序列号
	private  String m_sn = "";
	// 设备标签
	private  String m_label = "";
	// 设备句柄的引用计数
	private  int m_refCount = 0;
	// 容器状态
	private  byte m_state = 0;
	// 容器
	private  Container m_containers[] = new Container[8];
	// 密钥对数量
	private  int m_keypairCount = 0;
	// 密钥对句柄
	private  SPI_KEYPAIR_HANDLE m_keypairs[] = new SPI_KEYPAIR_HANDLE[16];
	//芯片是否支持SSF33算法
	private  int m_hasSSF33 = 0;
	//芯片是否支持SM1算法
	private  int m_hasSM1 = 0;
	//芯片是否支持SM2算法
	private  int m_hasSM2 = 0;
	//芯片是否支持SM3算法
	private  int m_hasSM3 = 0;
	//芯片是否支持SM4算法
	private  int m_hasSM4 = 0;
	//芯片是否支持RSA1024算法
	private  int m_hasRSA1024 = 0;
	//芯片是否支持RSA2048算法
	private  int m_hasRSA2048 = 0;
	
	/**
	 * Transport used by every APDU; when it is null, transmitApdu returns null and each command
	 * reports failure through its usual 0 or null path.
	 */
	private OtgCosToken m_otgCosToken = null;
	public SPI_DEVICE_HANDLE(OtgCosToken otgCosToken){
		m_otgCosToken = otgCosToken;
	}
	
	//发送APDU
	private final byte[] transmitApdu(byte[] apdu) {
		// The 2000 passed below is the same value ResetDevice hands to ResetToken; every response
		// is expected to end with the status bytes SW1 SW2.
		if( m_otgCosToken == null ){
			return null;
		}
		return m_otgCosToken.HaikeyTransimtApdu(apdu, 2000);
	}

	// 选择目录
	private final int SelectDF(int fid)
	{
		// ISO 7816-4 SELECT with P1=00 and a two-byte big-endian file ID, e.g. fid 0x6F04 gives
		// data bytes 6F 04; returns 1 only on status 9000 and 0 otherwise, including when there is
		// no response.
		byte[] apdu = new byte[7];
		apdu[0] = 0x00;
		apdu[1] = (byte)0xA4;
		apdu[2] = 0x00;
		apdu[3] = 0x00;
		apdu[4] = 0x02;
		apdu[5] = (byte)((fid >> 8) & 0xFF);
		apdu[6] = (byte)(fid & 0xFF);
		
		byte[] out = transmitApdu(apdu);
		if (out == null || out.length < 2)
			return 0;			
		
		if(out[out.length - 2] == (byte)0x90 && out[out.length - 1] == 0x00){
			return 1;
		}

		return 0;
	}
	
	// 选择文件
	private final ReturnData SelectEF(int fid) {
		ReturnData RV = new ReturnData();
		
		byte[] apdu = new byte[7];
		apdu[0] = 0x00;
		apdu[1] = (byte)0xA4;
		apdu[2] = (byte)0x02;
		apdu[3] = 0x00;
		apdu[4] = 0x02;
		apdu[5] = (byte)((fid >> 8) & 0xFF);
		apdu[6] = (byte)(fid & 0xFF);

		byte[] out = transmitApdu(apdu);
		if (out == null || out.length < 2) {
			RV.errorCode = 0;
			return RV;
		}
		// 取状态码
		int rv = ((out[out.length - 2] << 8) & 0xFF00)
				| (out[out.length - 1] & 0xFF);
		// The status word is rebuilt as an unsigned 16-bit value, e.g. trailing bytes 6A 82 give
		// 0x6A82.
		if (rv == (0x6A82 & 0xFFFF)) {
			RV.errorCode = -7;
			return RV;
		}
		if (rv != (0x9000 & 0xFFFF)) {
			RV.errorCode = 0;
			return RV;
		}
		// A successful reply must carry at least seven bytes of file information before the status
		// word, because the checks below read fixed positions counted from the end of the
		// response.
		if (out.length < 9) {
			RV.errorCode = 0;
			return RV;
		}

		// 检查文件ID
		if (out[out.length - 7] != (byte) (fid >> 8 & 0xFF)
				|| out[out.length - 6] != (byte) (fid & 0xFF)) {
			RV.errorCode = 0;
			return RV;
		}

		RV.errorCode = 1;
		// The file size comes from the two bytes just before the last data byte, e.g. ... 01 40 xx
		// 90 00 gives 0x0140 = 320 bytes; callers pass this straight to ReadBinaryFile as the read
		// length.
		RV.length = ((out[out.length - 4] << 8) & 0xFF00)
				| (out[out.length - 3] & 0xFF);
		return RV;
	}

	// 创建透明文件
	private final int CreateBinaryFile(int fid, int flen, byte fileType,
			byte readRight, byte writeRight)
	{
		// Proprietary create command with an eight-byte data field: file ID, file type, a zero
		// byte, read and write access bytes, and a big-endian length. Returns 1 on 9000, -6 on
		// 6A80, -8 on 6982, else 0.
		byte apdu[] = new byte[13];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0xE0;
		apdu[2] = (byte)0x00;
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)0x08;
		apdu[5] = (byte)((fid >> 8) & 0xFF);
		apdu[6] = (byte)(fid & 0xFF);
		apdu[7] = fileType;
		apdu[8] = (byte)0x00;
		apdu[9] = readRight;
		apdu[10] = writeRight;
		apdu[11] = (byte)((flen >> 8) & 0xFF);
		apdu[12]  = (byte)(flen & 0xFF);

		byte[] out = transmitApdu(apdu);
		if (out == null || out.length < 2)
			return 0;

		// 取状态码
		int rv = ((out[out.length - 2] << 8) & 0xFF00)
				| (out[out.length - 1] & 0xFF);

		if (rv == (0x6A80 & 0xFFFF))
			return -6;
		// 安全状态不满足
		if (rv == (0x6982 & 0xFFFF))
			return -8;
		if (rv != (0x9000 & 0xFFFF))
			return 0;

		return 1;
	}

	// 读取文件
	private final ReturnData ReadBinaryFile(int offset, int len)
	{
		// Reads len bytes from the currently selected file starting at offset, so SelectEF must
		// come first. errorCode is 1 with data, -8 when access is denied, or 0 on any other
		// failure.
		ReturnData RV = new ReturnData();

		byte data[] = new byte[len];

		// Example: len 600 gives count 2 and rem 102, so reads go to offsets 0, 249 and 498; each
		// offset is split into P1 (high byte) and P2 (low byte).
		int blocklen = 249; // 支持多大的分块要看具体的USBKEY，这里考虑得最小，是249
		int count = len / blocklen;
		int rem = len % blocklen;

		byte apdu[] = new byte[5];
		apdu[0] = (byte)0x00;
		apdu[1] = (byte)0xB0;

		int i = 0;
		for (i = 0; i < count; i++) {
			apdu[2] = (byte) (0xFF & (offset >> 8));
			apdu[3] = (byte) (0xFF & (offset));
			apdu[4] = (byte) (0xFF & blocklen);

			byte[] out = transmitApdu(apdu);
			// Each full block must return exactly blocklen data bytes plus the status word; a
			// short reply counts as failure and is not partly copied.
			if (out == null || out.length != blocklen + 2) {
				RV.errorCode = 0;
				return RV;
			}

			// 取状态码
			int rv = ((out[out.length - 2] << 8) & 0xFF00)
					| (out[out.length - 1] & 0xFF);
			// 安全状态不满足
			if (rv == (0x6982 & 0xFFFF)) {
				RV.errorCode = -8;
				return RV;
			}
			if (rv != (0x9000 & 0xFFFF)) {
				RV.errorCode = 0;
				return RV;
			}

			// 取数据
			System.arraycopy(out, 0, data, i * blocklen, out.length - 2);

			// After the loop i equals count, so the remainder block below lands at i * blocklen in
			// the data buffer.
			offset += blocklen;
		}

		// 读取剩余部分数据
		if (rem > 0) {

			apdu[2] = (byte) (0xFF & (offset >> 8));
			apdu[3] = (byte) (0xFF & (offset));
			apdu[4] = (byte) (0xFF & rem);

			byte[] out = transmitApdu(apdu);
			if (out == null || out.length != rem + 2) {
				RV.errorCode = 0;
				return RV;
			}

			// 取状态码
			int rv = ((out[out.length - 2] << 8) & 0xFF00)
					| (out[out.length - 1] & 0xFF);
			// 安全状态不满足
			if (rv == (0x6982 & 0xFFFF)) {
				RV.errorCode = -8;
				return RV;
			}
			if (rv != (0x9000 & 0xFFFF)) {
				RV.errorCode = 0;
				return RV;
			}

			// 取数据
			System.arraycopy(out, 0, data, i * blocklen, out.length - 2);
		}

		// The copy gives the caller exactly len bytes; when len is 0 no command is sent and an
		// empty array comes back with errorCode 1.
		RV.data = new byte[len];
		System.arraycopy(data, 0, RV.data, 0, len);
		RV.errorCode = 1;
		return RV;
	}

	// 写二进制文件
	private int WriteBinaryFile(int offset, byte[] data)
	{
		// Writes data to the currently selected file in 249-byte UPDATE BINARY chunks from offset,
		// mirroring ReadBinaryFile. Returns 1 on success, -8 for 6982, -7 for 6A82, 0 otherwise. A
		// failure partway leaves the earlier chunks already written.
		byte[] apdu = null;

		int blocklen = 249; // 支持多大的分块要看具体的USBKEY，这里考虑得最小，是249

		// Example: 1280 bytes give five full 249-byte chunks (1245 bytes) and a 35-byte remainder.
		int count = data.length / blocklen;
		int rem = data.length % blocklen;
		int i = 0;

		for (i = 0; i < count; i++) {
			apdu = new byte[5 + blocklen];
			apdu[0] = (byte) (0x00 & 0xFF);
			apdu[1] = (byte) (0xD6 & 0xFF);
			apdu[2] = (byte) (0xFF & (offset >> 8));
			apdu[3] = (byte) (0xFF & (offset));
			apdu[4] = (byte) (0xFF & blocklen);

			System.arraycopy(data, i * blocklen, apdu, 5, blocklen);

			byte[] out = transmitApdu(apdu);
			if (out == null || out.length < 2)
				return 0;

			// 取状态码
			int rv = ((out[out.length - 2] << 8) & 0xFF00)
					| (out[out.length - 1] & 0xFF);
			// 安全状态不满足
			if (rv == (0x6982 & 0xFFFF))
				return -8;
			if (rv == (0x6A82 & 0xFFFF))
				return -7;
			if (rv != (0x9000 & 0xFFFF))
				return 0;

			offset += blocklen;
		}

		// 写入剩余的数据
		if (rem > 0) {
			apdu = new byte[5 + rem];

			apdu[0] = (byte) (0x00 & 0xFF);
			apdu[1] = (byte) (0xD6 & 0xFF);
			apdu[2] = (byte) (0xFF & (offset >> 8));
			apdu[3] = (byte) (0xFF & (offset));
			apdu[4] = (byte) (0xFF & rem);

			System.arraycopy(data, i * blocklen, apdu, 5, rem);

			byte[] out = transmitApdu(apdu);
			if (out == null || out.length < 2)
				return 0;

			// 取状态码
			int rv = ((out[out.length - 2] << 8) & 0xFF00)
					| (out[out.length - 1] & 0xFF);
			// 安全状态不满足
			if (rv == (0x6982 & 0xFFFF))
				return -8;
			if (rv == (0x6A82 & 0xFFFF))
				return -7;
			if (rv != (0x9000 & 0xFFFF))
				return 0;
		}

		return 1;
	}

	// 将字节数组的前len个字节转换为大写十六进制字符串
	private final String byteArray2HexString(byte[] data,int len)
	{
		// len is clamped to the array length; each byte becomes two uppercase hex digits, e.g.
		// {0x0A, 0xFF} gives "0AFF".
		if(len > data.length)len = data.length;
		
		String HexStr = new String("");
		for(int i = 0;i<len;i++)
		{
			int value = data[i]&0xFF;
			String hex = Integer.toHexString(value).toUpperCase();
			if(hex.length() == 1){
				HexStr += "0";
				HexStr += hex;
			}
			else
			{
				HexStr += hex;
			}
		}
		return HexStr;
	}

	/**
	 * Turns the data bytes of a proprietary 80 CA 00 01 query into hex; returns an empty string
	 * when no response arrives. When pid is 259, it appends "::" plus the bytes before the first
	 * zero in file 0x089B under directory 0x6F19. Any failure on that path returns the bare hex
	 * serial.
	 */
	private String GetDeviceSN() {
		String SN = "";
		
		byte[] apdu = new byte[5];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0xCA;
		apdu[2] = (byte)0x00;
		apdu[3] = (byte)0x01;
		apdu[4] = (byte) 0x08;

		byte[] out = transmitApdu(apdu);
		
		if (out == null || out.length < 2)
			return new String(SN);		
		
		SN = byteArray2HexString(out,out.length - 2);
		
		if( SN.length()==0){
			return SN;
		}
		
		//以下逻辑为获取应用名称，附加在序列号之后
		if( m_otgCosToken.pid == 259 ){
			if(SelectDF(0x6f19) != 1){
				return SN;
			}	
			ReturnData RV;       //表示文件数据句柄
		    RV = SelectEF(0x089b);
		    if (RV.errorCode != 1) {
		    	return SN;
		    }

		    ReturnData RV2;       //表示文件数据句柄

		    RV2 = ReadBinaryFile(0, RV.length);

		    if (RV2.errorCode != 1) {
		    	return SN;
		    }
		    int pos=0;
		    // The scan stops at the first zero byte; the bytes before it become a String in the
		    // platform default charset.
		    while(RV2.data[pos]!=(byte)0x00){
		    	pos++;
		    }
		    byte strhaitai[] = new byte[pos];
		    System.arraycopy(RV2.data, 0, strhaitai, 0, pos);
		    SN += "::";
		    SN += (new String(strhaitai));
		}
		
		return SN;		
	}

	// 读取容器状态
	private final int GetDeviceContainers() {
		// Container metadata lives under DF_ID; the first byte of the CSP_ID file is a bitmask
		// where bit i marks container i as present.
		if (SelectDF(DF_ID) != 1)
			return 0;

		ReturnData RV; // 表示文件数据句柄
		RV = SelectEF(CSP_ID);
		if (RV.errorCode != 1)
			return 0;

		ReturnData RV2; // 表示文件数据句柄
		RV2 = ReadBinaryFile(0, CSP_FILE_LEN);
		if (RV2.errorCode != 1)
			return 0;
		m_state = RV2.data[0];

		// Each of the eight slots gets a fresh Container. Absent containers are stored without
		// setting m_valid, so after a successful scan GetKeypairs can test every entry.
		for (int i = 0; i < 8; ++i) {
			Container container = new Container();

			// 位置为1表示容器存在
			if ((m_state & (byte) (1 << i)) != 0) {
				// Example: m_state 0x05 marks containers 0 and 2, whose type and label come from
				// files 0x7F20 and 0x7F22. A failure on any present container aborts the whole
				// scan with 0.
				container.m_valid = 1;
				container.m_index = i;
				if (GetContainerLabel(container) != 1) {
					return 0;
				}
			}
			m_containers[i] = container;
		}

		return 1;
	}

	// 四字节小端编码
	private final int LittleEndianEncode(byte buf[], int offset) {
		// Reads four bytes at offset as a little-endian int, e.g. 20 00 00 00 gives 32. Each byte
		// is masked after shifting so sign extension cannot leak into the higher bytes.
		return (0xFF000000 & ((buf[3 + offset] << 24))
				| (0x00FF0000 & (buf[2 + offset] << 16))
				| (0x0000FF00 & (buf[1 + offset] << 8)) | (0x000000FF & (buf[offset])));
	}

	// 四字节大端编码
	private final int BiggerEndianEncode(byte buf[], int offset) {
		// Same as the little-endian reader but most significant byte first, e.g. 00 00 01 00 gives
		// 256.
		return (0xFF000000 & ((buf[offset] << 24))
				| (0x00FF0000 & (buf[1 + offset] << 16))
				| (0x0000FF00 & (buf[2 + offset] << 8)) | (0x000000FF & (buf[3 + offset])));
	}

	// 四字节小端解码
	private final byte[] LittleEndianDecode(int num) {
		// Inverse of LittleEndianEncode: 256 becomes 00 01 00 00.
		byte[] buf = new byte[4];
		buf[0] = (byte) (0x000000FF & (num));
		buf[1] = (byte) (0x000000FF & (num >> 8));
		buf[2] = (byte) (0x000000FF & (num >> 16));
		buf[3] = (byte) (0x000000FF & (num >> 24));
		return buf;
	}

	// 四字节大端解码
	private final byte[] BiggerEndianDecode(int num) {
		// Inverse of BiggerEndianEncode: 256 becomes 00 00 01 00; the key encoders use it for
		// their length fields.
		byte[] buf = new byte[4];
		buf[3] = (byte) (0x000000FF & (num));
		buf[2] = (byte) (0x000000FF & (num >> 8));
		buf[1] = (byte) (0x000000FF & (num >> 16));
		buf[0] = (byte) (0x000000FF & (num >> 24));
		return buf;
	}

	// 读取容器标签，将其标签值设置到容器结构的m_label成员中
	private final int GetContainerLabel(Container con) {
		// A container file holds a four-byte little-endian type at offset 0, a four-byte
		// little-endian label length at offset 20, and the label bytes from offset 24. The label
		// is copied into the existing m_label array.
		int fid = con.m_index + CSP_BASE_CONTAINER;
		ReturnData RV;
		RV = SelectEF(fid);
		if (RV.errorCode != 1)
			return 0;

		ReturnData RV2;
		RV2 = ReadBinaryFile(0,RV.length);
		if (RV2.errorCode != 1) {
			return 0;
		}

		// m_type 0 later selects algorithm 0x01 in GetKeypairs; any other value selects 0x04.
		con.m_type = LittleEndianEncode(RV2.data, 0);

		int label_len = LittleEndianEncode(RV2.data, 20); // 标签长度
		System.arraycopy(RV2.data,24,con.m_label,0,label_len); // 标签
		return 1;
	}

	// 编码RSA公钥，格式如下： "_PUBKEY_" + 算法标识(四字节大端,值为1) +
	// 后续数据长度(四字节) + 模数长度(四字节) + 密钥模数(N) + 密钥指数长度(四字节) + 密钥指数(E)
	private final byte[] EncodeRSAPubKey(byte[] m, byte[] e)
	{
		// Fixed-size scratch buffer. The 16-byte header holds the tag, algorithm 1 and the total
		// length; the total length at offset 12 is written last, once the exponent size is known.
		byte[] buf = new byte[2048];
		int pos = 0;
		System.arraycopy(new String("_PUBKEY_").getBytes(),0,buf,pos,8);
		pos += 8;

		byte[] algo = BiggerEndianDecode(0x01);
		System.arraycopy(algo,0,buf,pos,4);
		pos += 4;

		pos = 16;
		byte[] mlen = BiggerEndianDecode(m.length);
		System.arraycopy(mlen,0,buf,pos,4);
		pos += 4;

		System.arraycopy(m,0,buf,pos,m.length);
		pos += m.length;

		// A leading zero byte on the exponent is dropped: for e = 00 01 00 01 the length field
		// becomes 3 and bytes 01 00 01 are copied.
		if(e[0] == 0x00)
		{
			byte[] elen = BiggerEndianDecode(e.length - 1);
			System.arraycopy(elen, 0,buf,pos,4);
			pos += 4;

			System.arraycopy(e,1,buf,pos,e.length - 1);
			pos += e.length - 1;				
		}
		else
		{
			byte[] elen = BiggerEndianDecode(e.length);
			System.arraycopy(elen,0,buf,pos,4);
			pos += 4;

			System.arraycopy(e,0,buf,pos,e.length);
			pos += e.length;
		}

		// Example: a 128-byte modulus with a 4-byte exponent that has no leading zero ends at pos
		// 16+4+128+4+4 = 156, so the length field holds 140 and 156 bytes are returned.
		byte[] len = BiggerEndianDecode(pos - 16);
		System.arraycopy(len,0,buf,12,4);
		
		byte[] encode = new byte[pos];
		System.arraycopy(buf,0,encode,0,pos);
		return encode;
	}

	// 获取RSA公钥数据
	private final byte[] GetPublicKeyRSA(int fid)
	{
		// Reads the whole public-key file selected by fid; returns null when selecting or reading
		// fails.
		ReturnData RV;
		RV = SelectEF(fid);
		if (RV.errorCode != 1)
			return null;

		ReturnData RV2;
		RV2 = ReadBinaryFile(0,RV.length);
		if (RV2.errorCode != 1) {
			return null;
		}

		byte[] N;
		byte[] E;
		// File size decides the layout. Above 256 bytes, the modulus is the first 256 bytes and
		// the exponent the next 4. Otherwise the modulus is 128 bytes at offset 11 and the
		// exponent 4 bytes at offset 142.
		if( RV2.data.length > 256){
			N = new byte[256];
			E = new byte[4];
			System.arraycopy(RV2.data,0,N,0,256);
			System.arraycopy(RV2.data,256,E,0,4);
			return EncodeRSAPubKey(N,E);
		}else{
			N = new byte[128];
			E = new byte[4];
			System.arraycopy(RV2.data,11,N,0,128);
			System.arraycopy(RV2.data,142,E,0,4);
			return EncodeRSAPubKey(N,E);
		}
	}

	// 编码ECC公钥 ，格式如下 ： "_PUBKEY_" + "\x00\x00\x00\x04" + 密钥长度(四字节) +
	// 曲线类型(四字节) + "\x04" + 密钥数据(X||Y)
	private final byte[] EncodeECCPubKey(byte[] x, byte[] y, int curve)
	{
		// Output length is 8 + 12 + 1 + |X| + |Y|. For two 32-byte coordinates that is 85 bytes,
		// and the length field at offset 12 is 65, counting the 0x04 prefix.
		byte[] encode = new byte[8+12+1+x.length+y.length];
		System.arraycopy("_PUBKEY_".getBytes(),0,encode,0,8);

		byte[] algo = BiggerEndianDecode(0x04);
		System.arraycopy(algo,0,encode,8,4);

		byte[] length = BiggerEndianDecode(x.length+y.length+1);
		System.arraycopy(length,0,encode,12,4);

		byte[] cur = BiggerEndianDecode(curve);
		System.arraycopy(cur,0,encode,16,4);

		// Offset 20 holds the uncompressed-point marker 0x04, followed by X and then Y.
		encode[20] = 0x04;
		System.arraycopy(x,0,encode,21,x.length);
		System.arraycopy(y,0,encode,21+x.length,y.length);

		return encode;
	}

	// 获取SM2公钥数据
	private final byte[] GetPublicKeySM2(int fid)
	{
		// The key file must start with 0x04 followed by a 32-byte X and a 32-byte Y; any other
		// first byte returns null.
		ReturnData RV; // 表示文件数据句柄
		RV = SelectEF(fid);
		if (RV.errorCode != 1)
			return null;

		ReturnData RV2;
		RV2 = ReadBinaryFile(0,RV.length);
		if (RV2.errorCode != 1) {
			return null;
		}

		if (RV2.data[0] != 0x04) {
			return null;
		}

		byte[] X = new byte[32];
		byte[] Y = new byte[32];
		System.arraycopy(RV2.data,1,X,0,32);
		System.arraycopy(RV2.data,33,Y,0,32);

		// The curve value 7 is copied unchanged into the encoded header.
		return EncodeECCPubKey(X, Y, 7);
	}

	// 获取证书
	private  byte[] GetCertificate(int fid)
	{
		// Returns the raw bytes of the certificate file, or null if it cannot be selected or read;
		// callers treat null as no certificate.
		ReturnData RV; // 表示文件数据句柄
		RV = SelectEF(fid);
		if (RV.errorCode != 1) {
			return null;
		}

		ReturnData RV2;
		RV2 = ReadBinaryFile(0,RV.length);
		if (RV2.errorCode != 1) {
			return null;
		}

		return RV2.data;
	}

	// 获取签名密钥对
	private SPI_KEYPAIR_HANDLE GetSignKeypair(int algo, int index)
	{
		// Signing keypairs get keytype 2 and read from the _S file bases. A missing or unreadable
		// public key drops the whole keypair (null), while a missing certificate only leaves
		// m_cert null.
		SPI_KEYPAIR_HANDLE hKeypair = new SPI_KEYPAIR_HANDLE(this);
		hKeypair.m_index = index;
		hKeypair.m_algo = algo;
		hKeypair.m_keytype = 2;

		if (algo == 0x01) {
			
			hKeypair.m_pubKey = GetPublicKeyRSA(CSP_BASE_PUB_S + index);
			
			if (hKeypair.m_pubKey == null) {
				return null;
			}
			// Bit size is inferred from the encoded key length: a 128-byte modulus encodes to at
			// most 156 bytes (1024), and a 256-byte modulus encodes to 283 or 284 bytes (2048).
			hKeypair.m_bits = 1024;
			if(hKeypair.m_pubKey.length > 256){
				hKeypair.m_bits = 2048;
			}
		} else {
			
			hKeypair.m_pubKey = GetPublicKeySM2(CSP_BASE_PUB_S + index);
			
			if (hKeypair.m_pubKey == null) {
				return null;
			}
			hKeypair.m_bits = 256;
		}

		hKeypair.m_cert = GetCertificate(CSP_BASE_CERT_S + index);
		return hKeypair;
	}

	// 获取加密密钥对
	private SPI_KEYPAIR_HANDLE GetEncKeypair(int algo, int index) {
		// Same as GetSignKeypair but with keytype 1 and the _E file bases.
		SPI_KEYPAIR_HANDLE hKeypair = new SPI_KEYPAIR_HANDLE(this);
		hKeypair.m_index = index;
		hKeypair.m_algo = algo;
		hKeypair.m_keytype = 1;

		if (algo == 0x01) {
			hKeypair.m_pubKey = GetPublicKeyRSA(CSP_BASE_PUB_E + index);
			
			if (hKeypair.m_pubKey == null) {
				return null;
			}
			hKeypair.m_bits = 1024;
			if(hKeypair.m_pubKey.length > 256){
			 hKeypair.m_bits = 2048;
			}
		} else {
			hKeypair.m_pubKey = GetPublicKeySM2(CSP_BASE_PUB_E + index);
			if (hKeypair.m_pubKey == null) {
				return null;
			}
			hKeypair.m_bits = 256;
		}

		hKeypair.m_cert = GetCertificate(CSP_BASE_CERT_E + index);
		return hKeypair;
	}

	// 枚举密钥对
	private int GetKeypairs()
	{
		// Reads m_containers as filled by GetDeviceContainers. Keypairs sit at fixed positions 2*i
		// and 2*i+1, and m_keypairCount counts only the non-null ones, so the array can have gaps.
		for (int i = 0; i < 8; ++i) {
			if (m_containers[i].m_valid == 0) // 容器不存在
			{
				continue;
			}

			int algo = (m_containers[i].m_type == 0) ? 0x01 : 0x04;

			m_keypairs[i * 2] = GetSignKeypair(algo, i); // 加载签名密钥对
			if (m_keypairs[i * 2] != null) {
				m_keypairCount++;
			}

			m_keypairs[i * 2 + 1] = GetEncKeypair(algo, i); // 加载加密密钥
			if (m_keypairs[i * 2 + 1] != null) {
				m_keypairCount++;
			}			
		}
				
		return 1;
	}

	// Get Label
	private String GetDeviceLabel(){
		// MF_ID is selected again because earlier steps, such as the lookup in GetDeviceSN, can
		// leave another directory current.
		if (SelectDF(MF_ID) != 1)
			return null;

		ReturnData RV; // 表示文件数据句柄

		RV = SelectEF(LABEL_ID);
		if (RV.errorCode != 1) {
			return null;
		}
		ReturnData RV2; // 表示文件数据句柄

		RV2 = ReadBinaryFile(0,RV.length);
		if (RV2.errorCode != 1) {
			return null;
		}

		// The label file starts with a two-byte big-endian length, e.g. 00 05 followed by five
		// label bytes; only those bytes become the String.
		int labelLen = ((RV2.data[0] << 8) & 0xff00)|(RV2.data[1] & 0xff);
		byte[] label = new byte[labelLen];
		Arrays.fill(label, (byte) 0);
		System.arraycopy(RV2.data, 2, label, 0, labelLen);
		return (new String(label));
	}
	
	/**
	 * Queries two proprietary capability bytes (P2 06, then P2 1D) and sets the m_has* flags from
	 * their bits. Failed queries leave the flags unchanged, and the method always returns 1.
	 */
	private int GetSupportAlgo() {

		byte[] apdu = new byte[5];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0xCA;
		apdu[2] = (byte)0x00;
		apdu[3] = (byte)0x06;
		apdu[4] = (byte) 0x01;

		byte[] out = transmitApdu(apdu);
		
		// Needs at least one data byte before the status word; bits 0x10 and 0x20 of the first
		// byte set the two RSA flags.
		if (out != null && out.length > 2
				&& out[out.length - 2] == (byte)0x90 && out[out.length - 1] == 0x00) {
			if((out[0]&0x10) != 0){
				m_hasRSA1024 = 1;
			}
			
			if((out[0]&0x20) != 0){
				m_hasRSA2048 = 1;
			}
		}
		
		// The same APDU buffer is reused with only P2 changed; bits 0x01 to 0x10 of this reply set
		// the other five flags in order.
		apdu[3] = (byte)0x1D;
		out = transmitApdu(apdu);
		if (out != null && out.length > 2
				&& out[out.length - 2] == (byte)0x90 && out[out.length - 1] == 0x00) {
			if((out[0]&0x01) != 0){
				m_hasSSF33 = 1;
			}
			
			if((out[0]&0x02) != 0){
				m_hasSM1 = 1;
			}
			
			if((out[0]&0x04) != 0){
				m_hasSM2 = 1;
			}
			
			if((out[0]&0x08) != 0){
				m_hasSM3 = 1;
			}
			
			if((out[0]&0x10) != 0){
				m_hasSM4 = 1;
			}
		}
		
		return 1;
	}
	
    /**
     * Returns whatever ResetToken returns; callers in this class ignore the result.
     */
    private int ResetDevice(){
    	return m_otgCosToken.ResetToken(2*1000);
    }
    
    //获取数据文件信息
    private int GetDataFileIndexInfo()
	{
		// The index file lives under directory 0x6F19. If it cannot be selected, it is created
		// with size INDEXDATAFILESIZE and filled with the current contents of m_dataFileIndexInfo,
		// and 1 is returned without reading it back.
		if (SelectDF(0x6F19) != 1)
			return 0;
		
		ReturnData RV;
		RV = SelectEF(INDEXDATAFILE);
		if (RV.errorCode != 1) {
				if (CreateBinaryFile(INDEXDATAFILE, INDEXDATAFILESIZE, (byte)0x00,(byte)0x0F, (byte)0x0F) != 1)
					return 0;
				
				if (WriteBinaryFile(0, m_dataFileIndexInfo) != 1)
					return 0;
				
				return 1;
		}
		
		// An existing file is read in full and copied over the in-memory buffer.
		RV = ReadBinaryFile(0,INDEXDATAFILESIZE);
		if (RV.errorCode != 1) {
			return 0;
		}
		
		System.arraycopy(RV.data, 0, m_dataFileIndexInfo, 0, RV.data.length);
		return 1;
	}

	/**
	 * Returns the digest from Hash.computeHash with identifier 4096, or null if the library
	 * throws; PinCode stops on that null.
	 */
	private byte[] CalculateHashMD5(byte[] data)
	{
		try {
			return Hash.computeHash(4096, data);
		} catch (Exception e) {

			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * enc 0 decrypts and any other value encrypts. algo, key and padding mode 1 go to the library
	 * Cipher, and any exception yields null.
	 */
	private byte[] DES_ECB(int enc, int algo, byte[] key, byte[] data, int offset, int length) {
		byte out[] = null;

		try {
			Cipher hCipher = new Cipher(algo);
			hCipher.setKey(key);
			hCipher.setPadding(1);
			hCipher.init(((enc == 0) ? false : true));

			out = hCipher.cipher(data, offset, length);
			hCipher.free();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return out;
	}
	
	/**
	 * Turns the password into a six-byte code by scanning the hash for bytes whose two nibbles are
	 * both decimal digits: 0x37 is kept, 0x3A or 0xA1 is skipped. If one digest yields too few,
	 * the digest is hashed again and the scan continues, keeping the bytes already found.
	 */
	private byte[] PinCode(String pwd) 
	{
		byte[] PinCode = new byte[6];
		
		byte[] RawPin = pwd.getBytes();
		int pos = 0;
		while(true)
		{
			byte hash[] = CalculateHashMD5(RawPin);
			if(hash == null)
				return null;

			for(int i=0;i < hash.length;i++)
			{
				if((hash[i] &0x0F) < 0 || (hash[i] &0x0F) > 9)
					continue;

				if((hash[i] &0xF0) >> 4 < 0 || (hash[i] &0xF0) >> 4 > 9)
					continue;

				PinCode[pos++] = hash[i];

				if(pos == PinCode.length)
					return PinCode;
			}

			// Later rounds hash the previous digest, not the password, so the result depends only
			// on the password.
			RawPin = hash.clone();
		}		
	}
	
	/**
	 * Builds a 24-byte key from two card replies and encrypts the 8-byte clear PIN block with
	 * DES_ECB in encrypt mode. Returns null if either reply is not exactly 8 data bytes plus 9000.
	 */
	private byte[] PinEnc(byte[] pinClear) {
		byte[] key = new byte[24];
		
		// 发送APDU获取8个字节的密钥因子
		byte[] out;

		byte[] apdu = new byte[5];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0xCA;
		apdu[2] = (byte)0x00;
		apdu[3] = (byte)0x01;
		apdu[4] = (byte)0x08;
		
		out = transmitApdu(apdu);
		if (out == null || out.length != 10)
			return null;
		
		// 取状态码，检查状态码是否正确
		if(out[out.length - 2] != (byte)0x90 || out[out.length - 1] != 0x00)
			return null;
		// Bytes 8..15 of the key come from the same 80 CA 00 01 query that GetDeviceSN uses.
		System.arraycopy(out,0,key,8,8);
		
		apdu = new byte[5];
		apdu[0] = (byte)0x00;
		apdu[1] = (byte)0x84;
		apdu[2] = (byte)0x00;
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)0x08;
		
		out = transmitApdu(apdu);
		if (out == null || out.length != 10)
			return null;
		
		// 取状态码，检查状态码是否正确
		if(out[out.length - 2] != (byte)0x90 || out[out.length - 1] != 0x00)
			return null;
		// Bytes 0..7 and 16..23 both come from the ISO GET CHALLENGE (00 84) reply. The key is
		// therefore C || D || C, where C is the challenge and D is the first query's data.
		System.arraycopy(out,0,key,0,8);
		System.arraycopy(out,0,key,16,8);
		
		return DES_ECB(1,0xC00000,key,pinClear, 0, pinClear.length);
	}
	
	/**
	 * Sends the 8-byte encrypted PIN with class 0x84. If the card answers 6E00 (class not
	 * supported), it retries with ISO VERIFY carrying the first 6 clear bytes. Returns 1 on 9000,
	 * -5 on 63C0..63CF, else 0.
	 */
	private int VerifyPin(int type, byte[] pinCipher, byte[] pinClear) {
		byte[] out = null;
		
		// 发送APDU执行密文PIN校验
		byte[] apdu = new byte[13];
		apdu[0] = (byte)0x84;
		apdu[1] = (byte)0x20;
		apdu[2] = (byte)0x00;
		
		if(type == 1)
			apdu[3] = USER_PIN;
		else
			apdu[3] = SO_PIN;
		apdu[4] = (byte)0x08;
		System.arraycopy(pinCipher,0,apdu,5,8);
		
		out = transmitApdu(apdu);
		if (out == null || out.length < 2)
			return 0;
		
		// 不支持密文校验时改用明文PIN校验
		if(out[out.length - 2] == (byte)0x6E && out[out.length - 1] == 0x00){
			// The retry reuses the PIN reference byte from the first APDU's P2, so the same PIN is
			// verified in clear form.
			byte[] apdu2 = new byte[11];
			apdu2[0] = (byte)0x00;
			apdu2[1] = (byte)0x20;
			apdu2[2] = (byte)0x00;
			apdu2[3] = apdu[3];
			apdu2[4] = (byte)0x06;
			System.arraycopy(pinClear,0,apdu2,5,6);
			
			out = transmitApdu(apdu2);
			if (out == null || out.length < 2)
				return 0;
		}
		
		//取状态码
        int rv = ((out[out.length - 2] << 8) & 0xFF00) | (out[out.length - 1] & 0xFF);
        // rv comes from whichever response came last, so the fallback reply replaces the 6E00.
        if(rv == (0x9000 & 0xFFFF))
        {
        	return 1;
        }
        else if(rv >= (0x63C0 & 0xFFFF) && rv <= (0x63CF & 0xFFFF))
        {
        	return -5;
        }

		return 0;
	}
	
	// PIN校验
	private int VerifyPwd(int type, String pwd) {
		// MF is selected before verifying, and PinEnc's two queries in between are sent under this
		// selection.
		if (SelectDF(MF_ID) != 1)
			return 0;

		byte[] pinRaw = PinCode(pwd);
		if (pinRaw == null || pinRaw.length != 6) {
			return 0;
		}

		// The six code bytes are padded with two zero bytes to make one 8-byte block for
		// encryption.
		byte[] pinClear = new byte[8];
		Arrays.fill(pinClear, (byte) 0);
		System.arraycopy(pinRaw, 0, pinClear, 0, pinRaw.length);

		byte[] pinCipher = PinEnc(pinClear);
		if (pinCipher == null) {
			return 0;
		}

		int rv = VerifyPin(type, pinCipher, pinClear);
		// Only the user PIN (type 1) updates the cached state. A failed user verification clears
		// m_pin, so later signing or decryption throws until the next success.
		if (type == 1) {
			if (rv == 1) {
				m_isverifypin = 1;
				m_pin = pwd; // 记下当前的pin
			} else {
				m_isverifypin = 0;
				m_pin = "";
			}
		}

		return rv;
	}

	// 改变PIN
	private int ChangePin(int type, byte[] oldpin, byte[] newpin) {
		// 发送APDU执行修改PIN操作
		byte[] apdu = new byte[18];

		// The old and new codes are sent in clear, six bytes each, separated by 0xFF, giving the
		// 13-byte (0x0D) data field. Results follow VerifyPin: 1, -5 or 0.
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0x5E;
		apdu[2] = (byte) 0x01;
		if (type == 1)
			apdu[3] = USER_PIN;
		else
			apdu[3] = SO_PIN;
		apdu[4] = (byte) 0x0D;
		System.arraycopy(oldpin, 0, apdu, 5, 6);
		apdu[11] = (byte) 0xFF;
		System.arraycopy(newpin, 0, apdu, 12, 6);

		byte[] out = transmitApdu(apdu);
		if (out == null || out.length < 2)
			return 0;

		// 取状态码
		int rv = ((out[out.length - 2] << 8) & 0xFF00)
				| (out[out.length - 1] & 0xFF);

		// 修改PIN成功
		if (rv == (0x9000 & 0xFFFF)) {
			return 1;
		}
		// 还剩余机会
		else if (rv >= ((0x63C0) & 0xFFFF) && rv <= ((0x63CF) & 0xFFFF)) {
			return -5;
		}

		return 0;
	}

	// 修改PIN
	private int ChangePwd(int type, String oldpwd, String newpwd) {
		byte[] oldpin = PinCode(oldpwd);
		if (oldpin == null || oldpin.length != 6)
			return 0;

		byte[] newpin = PinCode(newpwd);
		if (newpin == null || newpin.length != 6) {
			return 0;
		}
		int rv = ChangePin(type, oldpin, newpin);
		if (type == 1) {
			if (rv == 1) {
				m_isverifypin = 1;
				m_pin = newpwd; // 记下当前的pin
			} else {
				m_isverifypin = 0;
				m_pin = "";
			}
		}

		return rv;
	}

	// 获取用户PIN的最大重试次数
	private int GetUserPinMaxTryCount()
	{
		// Needs the current directory to contain PIN_MANAGE_ID; in UnlockPwd it runs after
		// VerifyPwd, which selected MF. Returns byte 2 of the file unsigned, or -1 on failure.
		ReturnData RV; // 表示文件数据句柄

		RV = SelectEF(PIN_MANAGE_ID);
		if (RV.errorCode != 1) {
			return -1;
		}

		ReturnData RV2;
		RV2 = ReadBinaryFile(0,RV.length);
		if (RV2.errorCode != 1) {
			return -1;
		}

		return RV2.data[2] & 0xFF;
	}

	// 解锁PIN
	private int UnlockPin(String newpwd) {
		// 获取PIN的最大重试次数
		int count = GetUserPinMaxTryCount();

		// newpwd  设置新密码
		byte[] newpin = PinCode(newpwd);
		if (newpin == null || newpin.length != 6) {
			return 0;
		}
		// Proprietary command that rewrites the user PIN entry; byte 8 is a retry setting that
		// defaults to 0xAA.
		byte[] apdu = new byte[17];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0xD4;
		apdu[2] = (byte) 0x00;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x0C;
		apdu[5] = USER_PIN;
		apdu[6] = (byte) 0x8A;
		apdu[7] = (byte) 0x01;
		apdu[8] = (byte) (0xAA & 0xFF); // 重试上限
		apdu[9] = (byte) 0x0F;
		apdu[10] = (byte) (0x3F & 0xFF);

		// 根据先前的重试次数调整新的设置
		if (count >= 1 && count <= 0xF) // 调整
		{
			// When the stored count is 1..15 it is copied into both nibbles, e.g. 5 becomes 0x55;
			// -1 and values outside that range keep 0xAA.
			int counthex = 0;
			counthex = count | (count << 4);
			apdu[8] = (byte) (0xFF & counthex);
		}

		// The six-byte code fills bytes 11..16, the end of the 17-byte APDU.
		System.arraycopy(newpin, 0, apdu, 11, newpin.length); // 配置新PIN

		byte[] out = transmitApdu(apdu);

		if (out != null && out.length >= 2
				&& out[out.length - 2] == (byte) 0x90
				&& out[out.length - 1] == (byte) 0x00) {
			return 1;
		}
		return 0;
	}

	private int UnlockPwd(String sopwd, String newpwd) {
		// The SO password (type 2) must verify first. If it fails, its -5 or 0 is passed back
		// unchanged and the user PIN cache is left alone.
		int rv = VerifyPwd(2, sopwd);
		if (rv != 1)
			return rv;

		rv = UnlockPin(newpwd);

		// A successful unlock marks the new password as verified, so signing can proceed without a
		// separate VerifyPwd.
		if (rv == 1) {
			m_isverifypin = 1;
			m_pin = newpwd; // 记下当前的pin
		} else {
			m_isverifypin = 0;
			m_pin = "";
		}

		return rv;
	}

	
	/**
	 * 获取Otg Key的基本信息
	 * @return 1表示获取成功，0表示获取失败
	 */
	public int GetDeviceInfomation() 
	{
		// Order matters: reset, select MF, capabilities, serial, label, container scan, then
		// keypairs (which read m_containers), then the index file. A failure in the serial, label
		// or container step returns 0; the capability, keypair and index steps ignore their
		// results.
		ResetDevice();
		
		if (SelectDF(MF_ID) != 1)
			return 0;
		
		//获取算法芯片支持的算法
		GetSupportAlgo();

		// 获取Token的SN
		m_sn = GetDeviceSN();
		if (m_sn == null || m_sn.length() == 0) {
			return 0;
		}

		// 获取token的label
		m_label = GetDeviceLabel();
		if (m_label == null || m_label.length() == 0) {
			return 0;
		}

		// 获取容器状态
		if (GetDeviceContainers() != 1) {
			return 0;
		}

		// 枚举密钥对
		GetKeypairs();
		
		//获取数据文件信息
		GetDataFileIndexInfo();
		// Keypair handles and the count from GetKeypairs stay cached in this object, and the
		// keypair getters below read only these cached values.
		return 1;
	}

	/**
	 * 修改Otg Key的标签，存入Otg Key中
	 * @param label 标签
	 * @throws PkiException 标签过长时抛出异常
	 * @return 1表示成功，0表示失败
	 */
	public int SetDeviceLabel(String label) throws PkiException {
		// Uses the platform default charset. The whole label file is rewritten, so the bytes after
		// the label become zero.
		byte[] labelBytes = label.getBytes();
		int len = labelBytes.length;

		// 选择MF
		if (SelectDF(MF_ID) != 1)
			return 0;

		ReturnData RV; // 表示文件数据句柄

		RV = SelectEF(LABEL_ID);
		if (RV.errorCode != 1) { // 无法选择
			return 0;
		}

		// Two bytes are kept for the length prefix, e.g. a 34-byte file allows at most 32 label
		// bytes.
		if (len > RV.length - 2) {
			throw new PkiException("the label's length is too long.");
		}

		byte[] buf = new byte[RV.length];
		buf[0] = (byte)((len >> 8) & 0xFF);
		buf[1] = (byte)(len & 0xFF);
		System.arraycopy(labelBytes, 0, buf, 2, len);

		return WriteBinaryFile(0, buf);
	}

	/**
	 * 获取设备的序列号
	 * @return 设备的序列号
	 */
	public String DeviceGetSerialNumber() {
		return m_sn;
	}

	/**
	 * 获取设备标签
	 * @return 设备标签
	 */
	public String DeviceGetLabel() {
		return m_label;
	}

	/**
	 * 获取密码剩余重试次数
	 * @param type 1表示用户口令，2表示管理员口令
	 * @throws PkiException 获取失败或口令类型错误将抛出异常
	 * @return 剩余重试次数，-1表示获取失败
	 */
	public int DeviceGetPwdRetryNum(int type) throws PkiException {
		// Reads the remaining tries through 80 CA with P1 set to the PIN reference byte; type 1 or
		// 2 picks the user or SO reference. Returns the first data byte unsigned, or -1 on a bad
		// reply.
		if (SelectDF(MF_ID) != 1) {
			throw new PkiException("get password retry number fail.");
		}

		byte[] apdu = new byte[5];
		apdu[0] = (byte)0x80;
		apdu[1] = (byte)0xCA;
		if (type == 1)
		{
			apdu[2] = USER_PIN;
		}
		else if(type == 2)
		{
			apdu[2] = SO_PIN;
		}
		else
		{
			throw new PkiException("the password type error.");
		}
		apdu[3] = (byte)0x00;
		apdu[4] = (byte)0x01;       
		byte[] out = transmitApdu(apdu);
		if (out == null || out.length < 3 || out[out.length - 2] != (byte)0x90 || out[out.length - 1] != 0x00)
			return -1;		
		
		int rv = out[0] & 0xFF;
		return rv;
	}

	/**
	 * 校验密码
	 * @param type 1表示用户密码，2表示管理员密码
	 * @param pwd 口令值
	 * @throws PkiException 口令类型错误将抛出异常
	 * @return 1表示成功，0表示失败, -5表示口令错误
	 */
	public int DeviceVerifyPwd(int type, String pwd) throws PkiException {
		if (type != 1 && type != 2) {
			throw new PkiException("password type error");
		}
		
		// The device is reset after every verify, change or unlock call; the cached m_pin lets
		// later operations verify again after the reset.
		int rv = VerifyPwd(type, pwd);
		ResetDevice();
		return rv;
	}
	
	/**
	 * 修改口令，type为1且修改成功时记下新口令作为已校验的口令
	 * @param type 1表示用户密码，2表示管理员密码
	 * @param oldpwd 旧口令值
	 * @param newpwd 新口令值
	 * @throws PkiException 如果type不是1,2
	 * @return 1表示成功，0表示失败，-5表示旧口令错误
	 */
	public int DeviceChangePwd(int type, String oldpwd, String newpwd) throws PkiException {
		if (type != 1 && type != 2) {
			throw new PkiException("password type error");
		}
		
		// Same pattern as DeviceVerifyPwd; a failed change of the user PIN clears the cached
		// password.
		int rv = ChangePwd(type, oldpwd, newpwd);
		ResetDevice();
		return rv;
	}
	
	/**
	 * 解锁用户口令，解锁成功时记下新口令作为已校验的口令
	 * @param type 必须为1
	 * @param sopwd 管理员口令
	 * @param newpwd 新口令
	 * @throws PkiException type不为1时抛出异常
	 * @return 1表示解锁成功，0表示失败，-5表示管理员口令错误
	 */
	public int DeviceUnlockPwd(int type, String sopwd, String newpwd) throws PkiException {
		if (type != 1) {
			throw new PkiException("password type error.");
		}
		// Only the user PIN can be unlocked; the SO password is checked inside UnlockPwd.
		int rv = UnlockPwd(sopwd, newpwd);
		ResetDevice();
		return rv;
	}
	 
	/**
	 * 获取设备的密钥对的个数
	 * @return 密钥对的个数
	 */
	public int DeviceGetKeypairCount() {
		return m_keypairCount;
	}

	/**
	 * 获取指定的密钥对, 用于表示设备里的密钥对
	 * @param index 获取的位置
	 * @return 返回密钥对句柄, 返回null表示获取失败
	 */
	public SPI_KEYPAIR_HANDLE DeviceGetKeypair(int index) {
		if (index < 0 || index >= m_keypairCount) {
			return null;
		}

		// index counts only the non-null slots in order: with slots 0, 4 and 5 filled, index 1
		// returns slot 4 and index 2 returns slot 5.
		int count = 0;
		for (int i = 0; i < 16; i++) {
			if (m_keypairs[i] == null) {
				continue;
			}
			if (count == index) {
				return m_keypairs[i];
			}
			count++;
		}

		return null;
	}
	
	/**
	 * Returns the bytes before the first zero, or the whole array if there is none, as a String in
	 * the platform default charset.
	 */
	private final String bianryArray2String(byte[] binary){
		int i=0;
		for(i = 0;i<binary.length;i++){
			if(binary[i] == 0x00){
				break;
			}
		}
		byte[] label = new byte[i];
		System.arraycopy(binary, 0, label, 0, i);
		return new String(label);
	}

	/**
	 * 获取密钥对标签
	 * @param hKeypair 要获取密钥对句柄
	 * @return 密钥对标签
	 */
	public String DeviceGetKeypairLabel(SPI_KEYPAIR_HANDLE hKeypair) {

		if(hKeypair.m_device == null)
			return null;

		// The label comes from the container at the keypair's index, reached through the keypair's
		// own device object.
		String label = bianryArray2String(hKeypair.m_device.m_containers[hKeypair.m_index].m_label);
		
		// Example: container label "abc" with a 1024-bit RSA signing key gives "abc#RSA_1024#S";
		// any algorithm other than 1 is tagged SM2.
		if (hKeypair.m_algo == 1) {
			label = label+"#RSA_"+ hKeypair.m_bits;
		} else  {
			label = label+"#SM2_"+ hKeypair.m_bits;
		}
		
		if (hKeypair.m_keytype == 2) {
			label += "#S";
		} else {
			label += "#E";
		}
		
		return label;
	}

	/**
	 * 获取密钥对类型
	 * @param hKeypair 要获取密钥对句柄
	 * @return 1表示加密密钥，2表示签名密钥, 小于零表示失败
	 */
	public int DeviceGetKeypairType(SPI_KEYPAIR_HANDLE hKeypair) {
		if(hKeypair == null){ 
			return -1;
		}
		return hKeypair.m_keytype;
	}

	/**
	 * 获取密钥对算法
	 * @param hKeypair 要获取密钥对句柄
	 * @return 算法标识, 小于零表示失败
	 */
	public int DeviceGetKeypairAlgorithm(SPI_KEYPAIR_HANDLE hKeypair) {
		if(hKeypair == null){ 
			return -1;
		}
		return hKeypair.m_algo;
	}

	/**
	 * 获取密钥对长度
	 * @param hKeypair 要获取密钥对句柄
	 * @return 密钥对长度, 小于零表示失败
	 */
	public int DeviceGetKeypairBits(SPI_KEYPAIR_HANDLE hKeypair) {
		if(hKeypair == null){ 
			return -1;
		}
		return hKeypair.m_bits;
	}

	/**
	 * 获取密钥对公钥的编码数据
	 * @param hKeypair 要获取密钥对句柄
	 * @return 密钥的编码数据
	 */
	public byte[] DeviceExportPublicKey(SPI_KEYPAIR_HANDLE hKeypair){
		if(hKeypair == null){ 
			return null;
		}
		return hKeypair.m_pubKey;
	}

	/**
	 * 获取密钥对的证书个数
	 * @return 数量
	 */
	public int DeviceGetCertificateCount(SPI_KEYPAIR_HANDLE hKeypair) {
		if(hKeypair == null){ 
			return -1;
		}
		// A keypair holds at most one certificate, so the count is 0 or 1.
		return hKeypair.m_cert == null ? 0 : 1;
	}

	/**
	 * 获取指定的证书
	 * @param hKeypair, 要获取的密钥句柄
	 * @param index 获取的位置
	 * @return 表示获取到的证书数据
	 */
	public byte[] DeviceExportCertificate(SPI_KEYPAIR_HANDLE hKeypair, int index) {
		// Only index 0 is valid, matching the 0-or-1 certificate count.
		if (index != 0)
			return null;

		int count = DeviceGetCertificateCount(hKeypair);
		if (count <= 0)
			return null;
		return hKeypair.m_cert;
	}

	/**
	 * Sends the input to this keypair's private-key file (signing or encryption base + index).
	 * 1024-bit keys use a short APDU with Lc 0x80; other sizes use class 0x90 with extended length
	 * 00 01 00, i.e. 256 bytes. The status word is stripped, and for algo 0x10 PKCS#1 type 2
	 * padding is removed too.
	 */
	private byte[] DecryptRSA(SPI_KEYPAIR_HANDLE hKeypair, int algo, byte[] tbs) throws PkiException
	{
		int fid;
		if (hKeypair.m_keytype == 2) {
			fid = CSP_BASE_PRI_S + hKeypair.m_index; // 签名密钥
		} else {
			fid = CSP_BASE_PRI_E + hKeypair.m_index; // 加密密钥
		}

		byte[] apdu = null;
		if(hKeypair.m_bits == 1024){
		    apdu = new byte[tbs.length + 5];
			apdu[0] = (byte) 0x80;
			apdu[1] = (byte) 0xc6;
			apdu[2] = (byte) (0xFF & (fid >> 8));
			apdu[3] = (byte) (0xFF & fid);
			apdu[4] = (byte) 0x80;
			System.arraycopy(tbs, 0, apdu, 5, tbs.length);
		}else{
		    apdu = new byte[tbs.length + 7];
    		apdu[0] = (byte) 0x90;
    		apdu[1] = (byte) 0xc6;
    		apdu[2] = (byte) (0xFF & (fid >> 8));
    		apdu[3] = (byte) (0xFF & fid);
    		apdu[4] = 0x00;
    		apdu[5] = 0x01;
    		apdu[6] = 0x00;
    		System.arraycopy(tbs, 0, apdu, 7, tbs.length);
		}
		
		byte[] out = transmitApdu(apdu);
		if (out == null || out.length < 2)
			return null;
		
		if(out[out.length - 2] == (byte)0x90 && out[out.length - 1] == 0x00){
			if(algo == 0x10){
				int pos = 0;
				// Example: reply 00 02 5A 7C 00 41 42 90 00 yields 41 42. If no zero byte follows
				// the padding, null is returned; a reply that does not start with 00 02 is
				// returned whole.
				if(out[0] == 0x00 && out[1] == 0x02){ //包含RSA数据格式
					pos += 2;
					while(pos < out.length - 2 && out[pos] != 0x00){
						pos++;
					}
					if (pos >= out.length - 2)
						return null;
					pos++;
				}
				
				byte[] data = new byte[out.length - pos - 2];
				System.arraycopy(out, pos, data, 0, out.length - pos - 2);
				return data;
			}else{
				byte[] data = new byte[out.length - 2];
				System.arraycopy(out, 0, data, 0, out.length - 2);
				return data;
			}
		}

		return null;
	}

	private byte[] encodeECCSignature(byte[] r, byte[] s)
	{
		// DER integers are minimal: leading zero bytes go, and one comes back only before a high bit
		r = new java.math.BigInteger(1, r).toByteArray();
		// Example: a 32-byte r starting 0x8F becomes 33 bytes 00 8F ..., while one starting 0x00
		// 0x12 shrinks to 31 bytes.
		s = new java.math.BigInteger(1, s).toByteArray();
		int pos = 0;
		byte[] buf = new byte[128];

		// 0x30
		buf[0] = 0x30;
		buf[2] = 0x02;

		// r[0] is sign-extended, so the mask is zero exactly when the first byte is 0x00..0x7F.
		if((r[0] & 0xFFFFFF80) == 0){ 
			buf[3] = (byte)(0xFF & (r.length));
			pos = 4;
		}else{
			buf[3] = (byte)(0xFF & (r.length+1));
			buf[4] = 0x00;
			pos = 5;
		}
		
		System.arraycopy(r,0,buf,pos,r.length);
		pos += r.length;
		buf[pos++] = 0x02;
		
		if((s[0] & 0xFFFFFF80) == 0){
			buf[pos++] = (byte)(0xFF & (s.length));
		}else{
			buf[pos++] = (byte)(0xFF & (s.length+1));
			buf[pos++] = 0x00;
		}
		System.arraycopy(s,0,buf,pos,s.length);
		pos += s.length;
		
		// The SEQUENCE length is filled in last. Two 33-byte integers give 2 + 35 + 35 = 72 bytes
		// in all and a length byte of 70, which fits the single-byte short form.
		buf[1] = (byte) (0xFF & (pos - 2));

		byte[] encode = new byte[pos];
		System.arraycopy(buf,0,encode,0,pos);

		return encode;
	}

	/**
	 * Sends tbs to the container's signing private key with a one-byte Lc. The first 64 bytes of
	 * the reply are split into 32-byte r and s and DER-encoded.
	 */
	private byte[] SignSM2(SPI_KEYPAIR_HANDLE hKeypair, byte[] tbs)
	{
		int fid = hKeypair.m_index  + CSP_BASE_PRI_S;
		byte[] apdu = new byte[5+tbs.length];
		apdu[0] = (byte) 0xE0;
		apdu[1] = (byte) 0x03;
		apdu[2] = (byte)(0xFF & (fid >> 8));
		apdu[3] = (byte)(0xFF & (fid));
		apdu[4] = (byte)(0xFF & (tbs.length));
		System.arraycopy(tbs,0,apdu,5,tbs.length);

		byte[] out = transmitApdu(apdu);
		if (out == null || out.length < 2)
			return null;
		
		if(out[out.length - 2] != (byte)0x90 || out[out.length - 1] != 0x00){
			return null;
		}
		
		byte[] r = new byte[32];
		byte[] s = new byte[32];
		System.arraycopy(out, 0, r, 0, 32);
		System.arraycopy(out, 32, s, 0, 32);

		return encodeECCSignature(r,s);
	}
	
	/**	
	 * 私钥签名运算(RSA_SIGN)或解密运算(RSA_PRIVATE_KEY_DECRYPT),目前不支持SM2的加密运算
	 * @param hKeypair 签名密钥对
	 * @param algo 签名算法， 暂时只支持的签名算法为ALG_RSA或ALG_SM2
	 * @param tbs 待签名数据
	 * @return 签名成功返回签名值，否则返回null表示签名失败 
	 * @throws PkiException 
	 */
	public byte[] DeviceSign(SPI_KEYPAIR_HANDLE hKeypair, int algo, byte[] tbs) throws PkiException 
	{

		// Only signing keypairs (keytype 2) are accepted; other keypairs return null without
		// touching the card.
		if (hKeypair.m_keytype != 2) {
			return null;
		}
		
		//先校验口令
		if (hKeypair.m_device.m_isverifypin == 0) {
			throw new PkiException("not verify password.");
		}
		
		// The cached user password is verified again before each operation because the PIN calls
		// reset the token afterward; a failure throws instead of returning null.
		int rv = VerifyPwd(1, hKeypair.m_device.m_pin);
		if (rv != 1) {
			throw new PkiException("not verify password.");
		}
		
		rv = SelectDF(DF_ID);
		if (rv != 1) {
			ResetDevice();
			return null;
		}
		
		// 0x300 requires an RSA keypair and goes to DecryptRSA, which for any algo other than 0x10
		// returns the card output as is. 0x1000 requires m_algo 0x04. Every path after the
		// directory select resets the device before returning.
		if (algo == 0x300)
		{
			if ( hKeypair.m_algo != 0x01 )
			{
				ResetDevice();
				return null;
			}

			byte[] data = DecryptRSA(hKeypair,algo,tbs);
			ResetDevice();
			return data;
		}
		else if (algo == 0x1000)
		{
			if (hKeypair.m_algo != 0x04) {
				ResetDevice();
				return null;
			}
			
			byte[] data = SignSM2(hKeypair, tbs);
			ResetDevice();
			return data;
		}
	
		throw new PkiException("algorithm error.");
	}
	
	/**
	 * Like SignSM2 but with instruction 06 and the private key file chosen by keytype; failures
	 * return an empty array rather than null.
	 */
	byte[] DecryptSM2(SPI_KEYPAIR_HANDLE hKeypair, byte[] tbs)
	{
		int fid = 0;
		if (hKeypair.m_keytype == 2) {
			fid = CSP_BASE_PRI_S + hKeypair.m_index; // 签名密钥
		} else {
			fid = CSP_BASE_PRI_E + hKeypair.m_index; // 加密密钥
		}
		
		byte[] apdu = new byte[5+tbs.length];
		apdu[0] = (byte) 0xE0;
		apdu[1] = (byte) 0x06;
		apdu[2] = (byte)(0xFF & (fid >> 8));
		apdu[3] = (byte)(0xFF & (fid));
		apdu[4] = (byte)(0xFF & (tbs.length));
		System.arraycopy(tbs,0,apdu,5,tbs.length);
		
		byte[] out = transmitApdu(apdu);
		if (out == null || out.length < 2)
			return new byte[0];
		
		if(out[out.length - 2] != (byte)0x90 || out[out.length - 1] != 0x00){
			return new byte[0];
		}
		
		byte[] data = new byte[out.length-2];
		System.arraycopy(out, 0, data,0,out.length-2);
		return data;
	}

	/**
	 * 私钥解密运算
	 * @param hKeypair 解密密钥句柄
	 * @param algo 0x10或0x30表示RSA解密，0x40表示SM2解密
	 * @param tbs 待解密数据 
	 * @return 解密成功返回明文，失败返回null或空数组
	 * @throws PkiException 密钥类型错误、未校验口令或算法错误抛出异常
	 */
	public byte[] DevicePrivateKeyDecrypt(SPI_KEYPAIR_HANDLE hKeypair, int algo, byte[] tbs) throws PkiException {
		if (hKeypair == null) {
			return null;
		}

		Log.e("++++++++","++++++++++++++++++++++++");
		Log.e("++++++++","++++++++++++++++++++++++");
		
		// Only encryption keypairs (keytype 1) are accepted, and the cached user PIN is verified
		// again as in DeviceSign.
		if (hKeypair.m_keytype != 1) {
			throw new PkiException("keypair type error.");
		}
		
		// check pin
		if (hKeypair.m_device.m_isverifypin == 0) {
			throw new PkiException("not verify password.");
		}
		
		int rv = VerifyPwd(1, hKeypair.m_device.m_pin);
		if (rv != 1) {
			throw new PkiException("not verify password.");
		}
		
		rv = SelectDF(DF_ID);
		if (rv != 1) {
			ResetDevice();
			Log.e("++++++++","SelectDF Fail ");
			return new byte[0];
		}
		
		// 0x10 strips PKCS#1 type 2 padding in DecryptRSA while 0x30 returns the raw output; both
		// reset the device afterward.
		if (algo == 0x10 || algo == 0x30) {
			
			byte[] data = DecryptRSA(hKeypair,algo,tbs);
			ResetDevice();
			return data;
			
		} else if (algo == 0x40) {
			// The ciphertext is converted by Util.decodeSM2Cipher before sending, and DecryptSM2
			// carries its length in a single Lc byte.
			byte[] cipher = Util.decodeSM2Cipher(tbs);
			byte[] data = DecryptSM2(hKeypair,cipher);
			ResetDevice();
			return data;
		}
		
		throw new PkiException("algorithm error.");
	}
}
