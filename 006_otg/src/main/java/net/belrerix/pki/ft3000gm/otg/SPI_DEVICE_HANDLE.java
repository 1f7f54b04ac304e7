/*
 * Drives a PIN-protected card token through OtgCosToken: each operation builds command APDUs,
 * sends them with transmitApdu or sendApdu, and judges the answer by the trailing two-byte status
 * word, where 0x9000 is success, 0x6982 becomes -8 or AccessDeniedException and 0x63C0–0x63CF
 * becomes -5. GetDeviceInfo must run first: it selects the application DF, reads the 800-byte
 * master file, copies serial and label, decodes eight 76-byte container records into m_containers
 * and builds keypair handles from them. Key, certificate and data methods mostly keep one order:
 * DeviceLockDevice, selectDF, replay the cached user PIN through verifyPwd, issue card commands
 * that often rewrite master-file records, selectDF again, DeviceUnlockDevice. State shared across
 * calls is the login flag and PIN string set by verifyPwd, changePwd and unlockPwd, the keypair
 * table with its count, a reference count, and growable lists of hash and cipher handles.
 */
package net.belrerix.pki.ft3000gm.otg;

import java.util.Arrays;

import net.belrerix.pki.AccessDeniedException;
import net.belrerix.pki.Cipher;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;

/**
 * Instances are only usable after GetDeviceInfo: until then every slot of m_containers is null, so
 * any method that reads a container record throws NullPointerException.
 */
public class SPI_DEVICE_HANDLE {
	int m_deviceType;
	
	/**
	 * Serial number bytes, filled from master-file bytes 0 to 63 by GetDeviceInfo;
	 * DeviceGetSerialNumber cuts them at the first zero byte.
	 */
	public byte[]	m_sn= new byte[64];
	/**
	 * Device label, master-file bytes 64 to 127; DeviceGetLabel returns all 64 bytes, trailing
	 * zeros included.
	 */
	public byte[]	m_label = new byte[64];
	/**
	 * Reset to 1 by GetDeviceInfo, raised by one for each keypair found at load and for each
	 * DeviceGetKeypair, DeviceNewHash and DeviceNewCipher, and by two for each generated or
	 * imported keypair; DeviceDeleteKeypair lowers it by two and lifts it back to 1 if it reaches
	 * 0.
	 */
	public int	m_refCount = 0;
	/**
	 * 1 after a successful user (type 1) verify, change or unlock, 0 after a failed one; protected
	 * operations return -8 or throw AccessDeniedException while it is 0, before even replaying the
	 * PIN.
	 */
	public int	m_isLogin = 0;
	/**
	 * User PIN kept as a String after success so verifyPwd can be replayed before each protected
	 * command; it passes through the platform default charset both when stored and in getBytes, so
	 * a non-ASCII PIN depends on that charset staying the same.
	 */
	public String	m_pwd = "";
	/**
	 * One entry per card container, replaced wholesale by getAllContainerInfo; slot i matches
	 * container file CONTAINER_INDEX_START + i + 1 and master-file record offset 128 + i * 76.
	 */
	public Container[]	m_containers = new Container[8];
	/**
	 * Sixteen handle slots, two (signing and encryption) for each of the eight containers.
	 */
	private final int	KEYPAIR_COUNT_MAX = 16;
	/**
	 * getAllKeypairInfo stores each new handle at this index and getSignKeypair scans only the
	 * first m_keypairCount slots, while generate and import place handles in the first null slot.
	 */
	public int	m_keypairCount = 0;
	public SPI_KEYPAIR_HANDLE[] m_keypairs = new SPI_KEYPAIR_HANDLE[KEYPAIR_COUNT_MAX];
	/**
	 * Capacity of m_hashs; addHash allocates 64 on first use and grows by 64 whenever m_hashCount
	 * reaches it.
	 */
	public int	m_hashAllocCount = 0;
	public int	m_hashCount = 0;
	/**
	 * Open hash handles packed from index 0 up to m_hashCount; null until the first addHash, and
	 * set back to null by GetDeviceInfo.
	 */
	public SPI_HASH_HANDLE[] m_hashs = null;
	public int	m_cipherAllocCount = 0;
	public int	m_cipherCount = 0;
	/**
	 * Open cipher handles, kept by addCipher and removeCipher the same way as m_hashs: allocated
	 * lazily in blocks of 64 and packed from index 0.
	 */
	public SPI_CIPHER_HANDLE[] m_ciphers = null;
	/**
	 * Base for certificate file IDs: a container with short ID sid keeps its signing certificate
	 * at 0x3000 + 2*sid - 1 and its encryption certificate at 0x3000 + 2*sid, so container index 0
	 * (sid 1) uses 0x3001 and 0x3002.
	 */
	private int CERTIFICATE_INDEX_START = 0x3000;
	/**
	 * Base for container file IDs: index i lives in file 0x4000 + i + 1, so index 2 is file
	 * 0x4003.
	 */
	private int CONTAINER_INDEX_START = 0x4000;
	/**
	 * Short IDs of data files are this base plus their slot in the master file's data table, so
	 * slot 5 gets short ID 37.
	 */
	private int DATA_INDEX_START = 32;
	
	/**
	 * Size, 0x2800 = 10240 bytes, that createContainer asks the card to reserve for each container
	 * file.
	 */
	private int CONTAINER_LENGTH_MAX = 0x2800;
	
	/**
	 * Master file layout: bytes 0–63 serial, 64–127 label, 128–735 eight 76-byte container
	 * records, and the last 64 bytes, 736–799, a 16-entry table of 4-byte data-file entries.
	 */
	private int MASTER_FILE_ID = 0xF0FF;
	/**
	 * updateMasterFile, getDataIndex and getInvalidFileIndex return 0 unless the card reports
	 * exactly this size, since they locate the data table as size minus 64.
	 */
	private int MASTER_FILE_LEN = 800;
	/**
	 * One container record: 12 bytes of IDs and short IDs followed by a 64-byte label.
	 */
	private int CONTAINER_INFO_LENGTH = 76;
	
	/**
	 * Transport for every command; all traffic goes through OTGSend or OTGTransmitApdu with 2000
	 * as the last argument.
	 */
	private OtgCosToken otgCosToken = null;
	
	/**
	 * Only stores the transport; no card traffic happens until GetDeviceInfo or another method is
	 * called.
	 */
	public SPI_DEVICE_HANDLE(OtgCosToken otgCosToken) {
		this.otgCosToken = otgCosToken;
	}
	
	/**
	 * Writes the response data into out and returns the status word as an int, which is why
	 * importRSAKeyPair and importSM2KeyPair compare the result directly with 0x9000 and 0x6982.
	 */
	public int sendApdu(byte[] apduOrders, byte[] out, int len) {
       return otgCosToken.OTGSend(apduOrders, out, len, 2000);
   }
	
	/**
	 * Returns the whole response, data followed by the two status bytes; every caller treats null
	 * or fewer than two bytes as failure and reads the status from the last two bytes.
	 */
	public byte[] transmitApdu(byte[] apdu) {
		return otgCosToken.OTGTransmitApdu(apdu, 2000);
	}
	
	/**
	 * Select-by-file-ID command with the two-byte ID high byte first, so 0x3F00 becomes 00 A4 00
	 * 00 02 3F 00. The selected file becomes the target of later read and write commands, which is
	 * why getBinaryFileLength and hasFile leave it selected, and the raw response is returned so
	 * callers can pull the file size out of it.
	 */
	public byte[] selectFile(int fid) {
		byte[] apdu = new byte[7];
		apdu[0] = (byte) 0x00;
		apdu[1] = (byte) 0xA4;
		apdu[2] = (byte) 0x00;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x02;
		apdu[5] = (byte) (0xff & (fid>>8));
		apdu[6] = (byte) (0xff & fid);
		return transmitApdu(apdu);
	}
	
	/**
	 * 设备序列号
	 * @return 返回序列
	 */
	String DeviceGetSerialNumber() {
		// Returns null only when the buffer is missing or empty; otherwise the string stops at the
		// first zero byte, so the bytes A, B followed by zeros give AB, and a buffer with no zero
		// gives all 64 bytes.
		if ((m_sn == null) || (m_sn.length == 0)) {
			return null;
		}
		
		int i = 0;
		for (i = 0; i < m_sn.length; i++) {
			if (m_sn[i] == 0) {
				break;
			}
		}
		byte[] sn = new byte[i];
		System.arraycopy(m_sn, 0, sn, 0, i);
		// Decoded with the platform default charset.
		return new String(sn);
	}
	
	/**
	 * 设备标签
	 * @return
	 */
	String DeviceGetLabel() {
		if ((m_label == null) || (m_label.length == 0)) {
			return null;
		}
		// Unlike DeviceGetSerialNumber, the zero bytes after the label are not trimmed and end up
		// in the String.
		return new String(m_label);
	}
	
	/**
	 * 密钥对数
	 * @return 返回密钥对数量
	 */
	int DeviceGetKeypairCount() {
		return m_keypairCount;
	}
	
	/**
	 * 锁定设备
	 * @return 是否锁定成功
	 */
	int DeviceLockDevice() {
		// Returns 1 without touching the card, so every lock check in this class passes.
		return 1;
	}
	
	/**
	 * 解锁设备
	 * @return 是否解锁成功
	 */
	int DeviceUnlockDevice() {
		// Returns 1 and does nothing; callers do not check its result.
		return 1;
	}
	
	/**
	 * 获取密钥对
	 * @param index 密钥对索引值
	 * @return 返回获取到的SPI_KEYPAIR_HANDLE
	 */
	SPI_KEYPAIR_HANDLE DeviceGetKeypair(int index) {
		SPI_KEYPAIR_HANDLE hKeypair = null; 
		// index counts only non-null slots, not raw array positions: with slots A, null, B the
		// index 1 returns B.
		if ((index < 0) || (index >= m_keypairCount)) {
			return null;
		}
		
		if (DeviceLockDevice() != 1) {
			return null;
		}
		int count = 0;
		for (int i = 0; i < KEYPAIR_COUNT_MAX; i++) {
			if (m_keypairs[i] != null) {
				if (count == index) {
					hKeypair = m_keypairs[i];
					break;
				}
				count++;
			}
		}
		if (hKeypair == null) {
			DeviceUnlockDevice();
			return null;
		}
		// Each successful lookup raises m_refCount, even when the same handle is handed out again.
		this.m_refCount++;
		DeviceUnlockDevice();
		return hKeypair;
	}
	
	/**
	 * 生成随机数
	 * @param len 生成的随机数长度（单位：字节）
	 * @return 返回生成的随机数，随机数长度为len
	 */
	byte[] DeviceGenerateRandom(int len) {
		// Zero or negative lengths give an empty array without a card call; a card failure inside
		// generateRandom comes back as null, not as an empty array.
		if (len <= 0) {
			return new byte[0];
		}
		if (DeviceLockDevice() != 1) {
			return new byte[0];
		}
		byte[]rand = generateRandom(len);
		DeviceUnlockDevice();
		return rand;
	}
	
	/**
	 * 获取密码重试次数
	 * @param type 密码类型（1：用户密码；2：SO密码）
	 * @return 成功：返回密码剩余重试次数；失败：抛出PkiException
	 * @throws PkiException 
	 */
	int DeviceGetPwdRetryNum(int type)
		throws PkiException {
		// type 1 selects the user PIN and type 2 the SO PIN; anything else throws
		// UnsupportedException before any card traffic.
		if ((type != 1) && (type != 2)) {
			throw new UnsupportedException("pwd type error.");
		}
		byte[] out = null;
		byte[] apdu = new byte[5];
		// Command 80 FC 04 P2 01 with P2 0x0B for the user PIN; the branch below switches P2 to
		// 0x04 for the SO PIN, the same two values changePwd uses.
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0xFC;
		apdu[2] = (byte) 0x04;
		apdu[3] = (byte) 0x0B;
		apdu[4] = (byte) 0x01;
		
		if (type == 2) {
			apdu[3] = (byte) 0x04;
		}
		
		if (DeviceLockDevice() != 1) {
			throw new PkiException("fail");
		}
		
		out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			throw new PkiException("fail");
		}
		
		// Any status other than 0x9000 throws, so a locked or unknown PIN reports as a plain
		// PkiException.
		if ((out[out.length - 2] != (byte) 0x90) || (out[out.length - 1] != (byte) 0x00)) {
			throw new PkiException("fail");
		}
		// Only the low four bits of the first response byte are the count, so a first byte of 0x35
		// gives 5 retries.
		return (out[0]&0x0F);
	}
	
	/**
	 * 校验密码
	 * @param type 密码类型
	 * @param pwd 密码字节流
	 * @return 成功：1；失败：错误码
	 */
	int DeviceVerifyPwd(int type, byte[] pwd) {
		int rv = 0;
		// Returns -1 for an empty PIN, -2 for a bad type, 0 when the DF cannot be selected,
		// otherwise verifyPwd's result: 1, -5 for a rejected PIN with retries reported, or 0.
		if ((pwd == null) || (pwd.length == 0)) {
			return -1;
		}
		
		if ((type != 1) && (type != 2)) {
			return -2;
		}
		if (DeviceLockDevice() != 1) {
			return 0;
		}
		
		if (this.selectDF() != 1) {
			DeviceUnlockDevice();
			return 0;
		}
		
		rv = verifyPwd(type, pwd);
		
		// Reselects the application DF so the card is left in the same place after the PIN
		// exchange; the result is ignored.
		this.selectDF();
		DeviceUnlockDevice();
		return rv;
	}
	
	/**
	 * 修改密码
	 * @param type 密码类型
	 * @param oldpwd 旧密码
	 * @param newpwd 新密码
	 * @return 成功：1;失败：错误码
	 */
	int DeviceChangePwd(int type, byte[] oldpwd, byte[] newpwd) {
		// Same return codes as DeviceVerifyPwd; on success with type 1 the cached PIN becomes
		// newpwd, and a type 1 failure clears the login state.
		int rv = 0;
		if ((oldpwd == null) || (oldpwd.length == 0)) {
			return -1;
		}
		
		if ((newpwd == null) || (newpwd.length == 0)) {
			return -1;
		}
		
		if ((type != 1) && (type != 2)) {
			return -2;
		}
		
		if (DeviceLockDevice() != 1) {
			return 0;
		}
		
		if (this.selectDF() != 1) {
			DeviceUnlockDevice();
			return 0;
		}
		
		rv = changePwd(type, oldpwd, newpwd);
		
		this.selectDF();
		DeviceUnlockDevice();
		return rv;
	}
	
	/**
	 * so解锁用户密码
	 * @param type 密码类型
	 * @param sopwd SO密码
	 * @param newpwd 新密码
	 * @return 成功：1;失败：错误码
	 */
	int DeviceUnlockPwd(int type, byte[] sopwd, byte[] newpwd) {
		int rv = 0;
		if ((sopwd == null) || (sopwd.length == 0)) {
			return -1;
		}
		
		if ((newpwd == null) || (newpwd.length == 0)) {
			return -1;
		}
		
		// Only the user PIN can be reset; any other type returns -1.
		if (type != 1) {
			return -1;
		}
		
		if (DeviceLockDevice() != 1) {
			return 0;
		}
		
		if (this.selectDF() != 1) {
			return 0;
		}
		
		// unlockPwd clears the login state before sending the reset and sets it again, with newpwd
		// cached, only on success.
		rv = unlockPwd(sopwd, newpwd);
		
		this.selectDF();
		DeviceUnlockDevice();
		return rv;
	}
	
	/**
	 * ECC generation options; DeviceGenerateKeypair reads only m_temp and rejects any value above
	 * 0.
	 */
	class BELRERIX_PKI_GenECC_PARAM {
		int m_curve;
		int m_temp;
		byte[] m_reserve;
	}
	/**
	 * 创建密钥对
	 * @param algo 算法
	 * @param keybits 密钥长度
	 * @param param ECC密钥对参数。如果生成的密钥对算法不是ECC，这个参数忽略
	 * @param type 密钥对类型：加密、签名
	 * @param label 密钥对标签
	 * @param errorCode 错误码
	 * @return 成功：返回SPI_KEYPAIR_HANDLE
	 */
	SPI_KEYPAIR_HANDLE DeviceGenerateKeypair(int algo, int keybits, BELRERIX_PKI_GenECC_PARAM param,
			int type, byte[] label, int[] errorCode) {
		// Steps: validate and map the algorithm to a container type, find a free container slot by
		// label, select the DF, replay the user PIN, create the container file, generate the key
		// on the card, write the container record, then register a new handle. On failure it
		// returns null with errorCode[0] set to -1 for an empty label, -8 for missing or rejected
		// login, a card code from the container or key steps, or 0 otherwise.
		int container_type = 0;
		if ((label == null) || (label.length == 0)) {
			errorCode[0] = -1;
			return null;
		}
		
		// Only signing keypairs (type 2) are generated; encryption keypairs come from
		// DeviceImportKeypair, which needs this signing keypair to exist first.
		if (type != 2) {
			errorCode[0] = 0;
			return null;
		}
		
		// 1：RSA；4：ECC
		if (algo == 1) {
			// Container types: 17 for 1024-bit and 18 for 2048-bit algorithm 1, 33 for 256-bit
			// algorithm 4; GetKeypairInfo maps them back the same way.
			if (keybits == 1024) {
				container_type = 17;
			} else if (keybits == 2048) {
				container_type = 18;
			} else {
				errorCode[0] = 0;
				return null;
			}
		} else if (algo == 4) {
			if (param == null) {
				errorCode[0] = 0;
				return null;
			}
			if (param.m_temp > 0) {
				errorCode[0] = 0;
				return null;
			}
			if (keybits != 256) {
				errorCode[0] = 0;
				return null;
			}
			container_type = 33;
		} else {
			errorCode[0] = 0;
			return null;
		}
		
		if (DeviceLockDevice() != 1) {
			errorCode[0] = 0;
			return null;
		}
		// Fails with 0 when a used container already carries this label or all eight containers
		// are taken; otherwise the lowest free index.
		int index = getEmptyContainerPos(label);
		if (index == -1) {
			DeviceUnlockDevice();
			errorCode[0] = 0;
			return null;
		}
		
		//选择CSP应用DF
		if (selectDF() != 1) {
			DeviceUnlockDevice();
			errorCode[0] = 0;
			return null;
		}
		
		// Requires an earlier successful user PIN verify; that PIN is replayed right before the
		// container and key commands.
		if (this.m_isLogin == 0) {
			DeviceUnlockDevice();
			errorCode[0] = -8;
			return null;
		}
		
		int rv = verifyPwd(1, this.m_pwd.getBytes());
		if (rv != 1) {
			DeviceUnlockDevice();
			errorCode[0] = -8;
			return null;
		}
		
		// A -6 status (0x6985) from the create makes the code delete the container file at this
		// index and try once more; any other failure stops here.
		rv = createContainer(index, label);
		if (rv == -6) {
			rv = deleteContainer(index);
			if (rv != 1) {
				selectDF();
				DeviceUnlockDevice();
				errorCode[0] = rv;
				return null;
			}
			rv = createContainer(index, label);
		}
		
		if (rv != 1) {
			//选择CSP应用DF
			selectDF();
			DeviceUnlockDevice();
			errorCode[0] = rv;
			return null;
		}
		
		// The key lands in the signing key slot 2*(index+1) - 1; if generation fails the freshly
		// created container file is deleted again.
		rv = generateKeypair(index, keybits);
		if (rv != 1) {
			deleteContainer(index);
			selectDF();
			DeviceUnlockDevice();
			errorCode[0] = rv;
			return null;
		}
		
		SPI_KEYPAIR_HANDLE hKeypair = new SPI_KEYPAIR_HANDLE();
		if (hKeypair == null) {
			deleteContainer(index);
			selectDF();
			DeviceUnlockDevice();
			errorCode[0] = 0;
			return null;
		}
		
		// updateContainer only tests the key and certificate arguments against -1 and derives the
		// IDs from index itself, so this writes type, label and signing key ID 2*(index+1) - 1
		// into the record; index 0 with 2048 bits records type 18 and key ID 1.
		rv = updateContainer(index, container_type, label, (index +1) * 2 - 1, -1, -1, -1);
		if (rv != 1) {
			deleteContainer(index);
			//选择CSP应用DF
			selectDF();
			DeviceUnlockDevice();
			errorCode[0] = 0;
			return null;
		}
		
		// The handle keeps up to 64 label bytes, while updateContainer stores at most 63 in the
		// container record so a terminating zero remains.
		int len = label.length;
		if (len > 64) {
			len = 64;
		}
		System.arraycopy(label, 0, hKeypair.m_label, 0, len);
		hKeypair.m_index = index;
		hKeypair.m_keytype = type;
		hKeypair.m_algo = algo;
		hKeypair.m_bits = keybits;
		hKeypair.m_device = this;
		hKeypair.m_hasCert = 0;
		
		// First null slot wins; if all 16 are taken the method returns null with errorCode 0 after
		// the card key and container record have already been written.
		for (int i = 0; i < KEYPAIR_COUNT_MAX; i++) {
			if (m_keypairs[i] == null) {
				m_keypairs[i] = hKeypair;
				this.m_keypairCount++;
				// Counts twice, matching the two that DeviceDeleteKeypair subtracts.
				this.m_refCount += 2;
				//选择CSP应用DF
				selectDF();
				DeviceUnlockDevice();
				return hKeypair;
			}
		}
		//选择CSP应用DF
		selectDF();
		DeviceUnlockDevice();
		errorCode[0] = 0;
		return null;
	}
	
	/**
	 * 导入密钥对
	 * @param keyblob 私钥对数据
	 * @param type 密钥对类型
	 * @param label 密钥对标签
	 * @param errorCode 错误码
	 * @return 成功：SPI_KEYPAIR_HANDLE
	 */
	SPI_KEYPAIR_HANDLE DeviceImportKeypair(byte[] keyblob, int type, byte[] label,
			int[] errorCode) {
		// A blob must be longer than its 8-byte header. The header picks the format: _KEYPAIR
		// blobs are rewrapped by encKeyPairBlob and fed back into this method, SCAENCKP blobs are
		// parsed and imported directly, and anything else returns null with errorCode 0.
		if ((keyblob == null) || (keyblob.length <= 8)) {
			errorCode[0] = -1;
			return null;
		}
		
		// Only encryption keypairs (type 1) are imported; the key goes into the container of the
		// signing keypair with the same label.
		if (type != 1) {
			errorCode[0] = 0;
			return null;
		}
		
		if ((label == null) || (label.length == 0)) {
			errorCode[0] = -1;
			return null;
		}
		
		String head1 = "_KEYPAIR";
		byte[] headbytes1 = head1.getBytes();
		String head2 = "SCAENCKP";
		byte[] headbytes2 = head2.getBytes();
		if (compareBytes(headbytes1, 0, keyblob, 0, 8)) {
			SPI_KEYPAIR_HANDLE hSignKeypair;

			if (DeviceLockDevice() != 1) {
				errorCode[0] = 0;
				return null;
			}

			// Arrays.equals also compares lengths, so the label matches a stored m_label only when
			// it is the full 64 bytes, zero padded.
			hSignKeypair = getSignKeypair(label, 2);
			if (hSignKeypair == null) {
				DeviceUnlockDevice();
				errorCode[0] = 0;
				return null;
			}

			// 选择CSP应用DF
			if (selectDF() != 1) {
				DeviceUnlockDevice();
				errorCode[0] = 0;
				return null;
			}
			
			byte[] newblob = encKeyPairBlob(hSignKeypair, keyblob);
			DeviceUnlockDevice();
			
			if ((newblob == null) || (newblob.length == 0)) {
				errorCode[0] = 0;
				return null;
			}
			SPI_KEYPAIR_HANDLE spi_keypair_handle = DeviceImportKeypair(newblob, type, label,
					errorCode);
			return spi_keypair_handle;
		} else if (compareBytes(headbytes2, 0, keyblob, 0, 8)) {
			// SCAENCKP header: 8 magic bytes, then big-endian 4-byte version (must be 1) at offset
			// 8, algorithm (1 or 4) at 12 and body length at 16; the body starts at 20 and must
			// fill the rest exactly, so a 300-byte blob needs length 280.
			if (keyblob.length < 20) {
				errorCode[0] = 0;
				return null;
			}
			int version = decodeint(keyblob, 8);
			if (version != 1) {
				errorCode[0] = 0;
				return null;
			}
			int algo = decodeint(keyblob, 12);
			if ((algo != 1) && (algo != 4)) {
				errorCode[0] = 0;
				return null;
			}
			int len = decodeint(keyblob, 16);
			if ((len <= 0) || (len + 20 != keyblob.length)) {
				errorCode[0] = 0;
				return null;
			}
			
			SPI_KEYPAIR_HANDLE hSignKeypair;
			
			if (this.DeviceLockDevice() != 1) {
				errorCode[0] = 0;
				return null;
			}
			
			hSignKeypair = this.getSignKeypair(label, 2);
			if (hSignKeypair == null) {
				DeviceUnlockDevice();
				errorCode[0] = 0;
				return null;
			}
			
			if (this.selectDF() != 1) {
				this.DeviceUnlockDevice();
				errorCode[0] = 0;
				return null;
			}
			
			if (this.m_isLogin == 0) {
				DeviceUnlockDevice();
				errorCode[0] = -8;
				return null;
			}
			
			// The PIN replay comes after the signing keypair lookup and DF selection but before
			// any import command.
			int rv = this.verifyPwd(1, this.m_pwd.getBytes());
			if (rv != 1) {
				this.DeviceUnlockDevice();
				errorCode[0] = -8;
				return null;
			}

			// The 20-byte header is dropped; importRSAKeyPair and importSM2KeyPair parse only the
			// body.
			if (algo == 1) {
				byte[] temp = new byte[keyblob.length - 20];
				System.arraycopy(keyblob, 20, temp, 0, keyblob.length-20);
				rv = importRSAKeyPair(hSignKeypair, temp);
			} else {
				byte[] temp = new byte[keyblob.length - 20];
				System.arraycopy(keyblob, 20, temp, 0, keyblob.length-20);
				rv = importSM2KeyPair(hSignKeypair, temp);
			}
			// Reselects the DF whether or not the import succeeded.
			selectDF();
			if (rv != 1) {
				DeviceUnlockDevice();
				errorCode[0] = rv;
				return null;
			}
			
			SPI_KEYPAIR_HANDLE hEncKeypair = new SPI_KEYPAIR_HANDLE();
			if (hEncKeypair == null) {
				errorCode[0] = 0;
				return null;
			}
			// The encryption handle copies algorithm, container index, bit size and label from the
			// signing handle, since both keys share one container.
			hEncKeypair.m_algo = hSignKeypair.m_algo;
			hEncKeypair.m_index = hSignKeypair.m_index;
			hEncKeypair.m_bits = hSignKeypair.m_bits;
			hEncKeypair.m_keytype = 1;
			hEncKeypair.m_hasCert = 0;
			System.arraycopy(hSignKeypair.m_label, 0, hEncKeypair.m_label, 0, 64);
			hEncKeypair.m_device = this;
						
			int i = 0;
			// Here a full table is detected before the handle is stored, but the key is already on
			// the card at this point.
			for (i = 0; i < KEYPAIR_COUNT_MAX; i++) {
				if (m_keypairs[i] == null) {
					break;
				}
			}
			if (i >= KEYPAIR_COUNT_MAX) {
				DeviceUnlockDevice();
				errorCode[0] = 0;
				return null;
			}
			m_keypairs[i] = hEncKeypair;
			this.m_keypairCount++;
			this.m_refCount += 2;
			DeviceUnlockDevice();
			return hEncKeypair;
		}
		errorCode[0] = 0;
		return null;
	}
	
	/**
	 * 删除密钥对
	 * @param hKeypair
	 * @return 成功：1;失败：错误码
	 */
	int DeviceDeleteKeypair(SPI_KEYPAIR_HANDLE hKeypair) {
		int rv = 0;
		int type = 0;
		int cert_id = 0;
		SPI_DEVICE_HANDLE hDevice = hKeypair.m_device;
		if (hKeypair == null) {
			return 0;
		}
		if (hDevice == null) {
			return 0;
		}
		if (DeviceLockDevice() != 1) {
			return 0;
		}
		// type is the argument deleteRSAKeypair and deleteSM2Keypair expect: 0 for the encryption
		// key (keytype 1), 1 for the signing key. The certificate ID comes from the cached
		// container record.
		if (hKeypair.m_keytype == 1) {
			type = 0;
			cert_id = hDevice.m_containers[hKeypair.m_index].m_enc_certificate_id;
		} else {
			type = 1;
			cert_id = hDevice.m_containers[hKeypair.m_index].m_sign_certificate_id;
		}
		//2.选择CSP应用DF
		if (selectDF() != 1) {
			DeviceUnlockDevice();
			return 0;
		}
		
		//3.校验用户PIN
		if (hDevice.m_isLogin == 0) {
			DeviceUnlockDevice();
			return -8;
		}
		
		rv = verifyPwd(1, hDevice.m_pwd.getBytes());
		if (rv != 1) {
			DeviceUnlockDevice();
			return -8;
		}
		
		//4.删除证书
		if (hasFile(cert_id) == 1) {
			rv = deleteFile(cert_id);
			if (rv != 1) {
				selectDF();
				DeviceUnlockDevice();
				return rv;
			}
		}
		
		//5.删除密钥对
		if (hKeypair.m_bits == 256) {
			rv = deleteSM2Keypair(type, hKeypair.m_index);
		} else {
			rv = deleteRSAKeypair(type, hKeypair.m_index);
		}
		if (rv != 1) {
			selectDF();
			DeviceUnlockDevice();
			return rv;
		}
		
		//6.更新容器文件
		if (hKeypair.m_keytype == 1) {
			rv = updateContainerEx(hKeypair.m_index, -1, null, 
					-1, -1, -1, 
					0xFF, 0xFFFF, 0xFF);
		} else {
			rv = updateContainerEx(hKeypair.m_index, -1, null, 
					0xFF, 0xFFFF, 0xFF, 
					-1, -1, -1);
		}
		if (rv != 1) {
			selectDF();
			DeviceUnlockDevice();
			return rv;
		}
		
		//7. 删除容器
		if ((hDevice.m_containers[hKeypair.m_index].m_enc_keypair_id == 0xFF)
				&& (hDevice.m_containers[hKeypair.m_index].m_sign_keypair_id == 0xFF)) {
			byte[] containerinfo = new byte[CONTAINER_INFO_LENGTH];
			Arrays.fill(containerinfo, (byte)0x00);
			Arrays.fill(containerinfo, 1, 12, (byte)0xFF);
			
			rv = deleteFile(this.CONTAINER_INDEX_START + 1 + hKeypair.m_index);
			if (rv != 1) {
				selectDF();
				DeviceUnlockDevice();
				return rv;
			}
			hDevice.m_containers[hKeypair.m_index].m_type = 0;
			Arrays.fill(hDevice.m_containers[hKeypair.m_index].m_label, (byte)0);
			
			// Record offset in the master file, e.g. index 2 gives 128 + 2*76 = 280.
			int offset = 128 + hKeypair.m_index * CONTAINER_INFO_LENGTH;
			int[] len = new int[1];
			// Called for its side effect: selecting the master file so the following
			// writeBinaryFile lands there rather than in the last selected file.
			rv = getBinaryFileLength(this.MASTER_FILE_ID, len);
			if (rv != 1) {
				selectDF();
				DeviceUnlockDevice();
				return rv;
			}
			rv = writeBinaryFile(offset, containerinfo, CONTAINER_INFO_LENGTH); 
			if (rv != 1) {
				selectDF();
				DeviceUnlockDevice();
				return rv;
			}
		}
		
		//8. 更新设备内存
		selectDF();
		// Clears every slot holding this handle, then detaches the handle from the device so later
		// calls through its m_device see null.
		for (int i = 0; i < KEYPAIR_COUNT_MAX; i++) {
			if (hDevice.m_keypairs[i] == hKeypair) {
				hDevice.m_keypairs[i] = null;
			}
		}
		hDevice.m_keypairCount--;
		hDevice.m_refCount -= 2;
		hKeypair.m_device = null;
		// Both branches unlock the same way; a count of 0 is bumped back to 1.
		if (hDevice.m_refCount == 0) {
			hDevice.m_refCount = 1;
			DeviceUnlockDevice();
		} else {
			DeviceUnlockDevice();
		}
		return 1;
	}
	
	/**
	 * 判断是否支持算法
	 * @param algo 算法标识
	 * @param keyLen 密钥长度
	 * @param usage 密钥用法
	 * @param param 参数
	 * @return 如果支持，返回1；否则，返回0
	 */
	int DeviceIsSupportedAlgorithm2(int algo, int keyLen, int usage, Object param) {
		// Codes match what other methods accept: 28672 is the only hash DeviceNewHash allows and
		// is reported supported for any key size and usage; 768 and 4096 with usage 5 are the
		// codes DeviceSign expects for keypair algorithms 1 and 4.
		if (algo == 28672) {
			return 1;
		}
		
		if (algo == 768) {
			if (usage == 5) {
				return 1;
			}
		} else if (algo == 4096) {
			if (usage == 5) {
				return 1;
			}
		} else if ((algo == 48) || (algo == 16)) {
			if (usage == 2) {
				return 1;
			}
		} else if (algo == 64) {
			if (usage == 2) {
				if (param == null) {
					return 0;
				}
				Integer hashAlgoObj = (Integer)param;
				int hashAlgo = hashAlgoObj;
				if (hashAlgo != 28672) {
					return 0;
				}
				return 1;
			}
		} else if (algo == 1) {
			return 0;
		} else if (algo == 4) {
			return 0;
		} else if (algo == 50331648) {
			if (keyLen != 128) {
				return 0;
			}
			
			if ((usage == 1) || (usage == 2)) {
				return 1;
			} else if ((usage == 9) || (usage == 10)) {
				return 0;
			}	
		} else if (algo == 54525952) {
			if (keyLen != 128) {
				return 0;
			}
			
			if ((usage == 1) || (usage == 2)) {
				if (param == null) {
					return 0;
				}
				return 1;
			} else if ((usage == 9) || (usage == 10)) {
				return 0;
			}	
		} else if (algo == 62914560) {
			if (keyLen != 128) {
				return 0;
			}
			
			if ((usage == 1) || (usage == 2)) {
				return 1;
			} else if ((usage == 9) || (usage == 10)) {
				return 0;
			}	
		} else if (algo == 67108864) {
			if (keyLen != 128) {
				return 0;
			}
			
			if ((usage == 1) || (usage == 2)) {
				if (param == null) {
					return 0;
				}
				return 1;
			} else if ((usage == 9) || (usage == 10)) {
				return 0;
			}	
		} else if (algo == 75497472) {
			if (keyLen != 128) {
				return 0;
			}
			
			if ((usage == 1) || (usage == 2)) {
				return 1;
			} else if ((usage == 9) || (usage == 10)) {
				return 0;
			}	
		} else if (algo == 79691776) {
			if (keyLen != 128) {
				return 0;
			}
			
			if ((usage == 1) || (usage == 2)) {
				if (param == null) {
					return 0;
				}
				return 1;
			} else if ((usage == 9) || (usage == 10)) {
				return 0;
			}	
		}
		return 0;
	}
	
	/**
	 * 签名
	 * @param hKeypair 密钥对句柄
	 * @param algo 算法
	 * @param param 签名参数
	 * @param tbs 待签数据
	 * @return 成功：返回签名值
	 * @throws PkiException exception
	 */
	byte[] DeviceSign(SPI_KEYPAIR_HANDLE hKeypair, int algo, byte[] param, byte[] tbs) 
			throws PkiException {
		byte[] sign=null;
		SPI_DEVICE_HANDLE hDevice = hKeypair.m_device;
		if (hKeypair == null) {
			throw new PkiException("keypair is null.");
		}
		// Only signing keypairs can sign; tbs is passed to the card without local hashing.
		if (hKeypair.m_keytype != 2) {
			throw new PkiException("keypair type is not signature.");
		}
		
		if ((tbs == null) || (tbs.length == 0)) {
			throw new PkiException("data is null.");
		}
		
		if (DeviceLockDevice() != 1) {
			throw new PkiException("lock device fail.");
		}
		
		//2.选择CSP应用DF
		if (selectDF() != 1) {
			throw new PkiException("general fail.");
		}
		
		//3.校验用户PIN
		if (hDevice.m_isLogin ==0) {
			throw new AccessDeniedException("not verify pin.");
		}
		
		int rv = verifyPwd(1, hDevice.m_pwd.getBytes());
		if (rv != 1) {
			throw new AccessDeniedException("not verify pin.");
		}

		// The requested algorithm must match the keypair: 768 for algorithm-1 keys, 4096 for
		// algorithm-4 keys; other keypair algorithms return null after reselecting the DF.
		if (hKeypair.m_algo == 1) {
			if (algo != 768) {
				throw new PkiException("algothrim is incorrect.");
			}
			// signRSA and signSM2 throw on card errors, AccessDeniedException for status 0x6982
			// and PkiException for others.
			sign = signRSA(hKeypair.m_index, tbs);
		} else if (hKeypair.m_algo == 4) {
			if (algo != 4096) {
				throw new PkiException("algothrim is incorrect.");
			}
			sign = signSM2(hKeypair.m_index, tbs);
		} else {
			selectDF();
			DeviceUnlockDevice();
			return sign;
		}
		
		selectDF();
		DeviceUnlockDevice();
		
		return sign;
	}
	
	/**
	 * 私钥解密
	 * @param hKeypair 密钥对
	 * @param algo 解密算法
	 * @param param 解密参数
	 * @param cipher 密文
	 * @return 成功：返回解密后数据
	 * @throws PkiException 失败抛出异常
	 */
	byte[] DevicePrivateKeyDecrypt(SPI_KEYPAIR_HANDLE hKeypair, int algo, Object param, byte[] cipher)
			throws PkiException {
		int rv = 0;
		SPI_DEVICE_HANDLE hDevice = hKeypair.m_device;
		byte[] clear = null;
		if ((hKeypair == null) || (hDevice == null)) {
			throw new PkiException("Invalid paramer.");
		}
		
		//1. 判断cipher是否为空
		if ((cipher == null) || (cipher.length == 0)) {
			throw new PkiException("Invalid paramer.");
		}
		
		if (DeviceLockDevice() != 1) {
			throw new PkiException("general fail.");
		}
		
		//2.选择CSP应用DF
		if (selectDF() != 1) {
			throw new PkiException("general fail.");
		}
		
		//3.解密
		int kid = hDevice.m_containers[hKeypair.m_index].m_enc_keypair_id;
		if (hKeypair.m_keytype != 1) {
			kid = hDevice.m_containers[hKeypair.m_index].m_sign_keypair_id;
		}
		if (hKeypair.m_algo == 1) {
			if ((algo != 48)
					&& (algo != 16)) {
				throw new PkiException("Incorrect algothrim.");
			}
			
			// Ciphertext length must equal the modulus size in bytes, (bits + 7) / 8, so 2048 bits
			// needs exactly 256 bytes.
			if ((hKeypair.m_bits+7)/8 != cipher.length) {
				throw new PkiException("Cipher length is incorrect.");
			}
			
			//4.校验用户PIN
			if (hDevice.m_isLogin == 0) {
				throw new AccessDeniedException("not verify pin.");
			}

			rv = verifyPwd(1, hDevice.m_pwd.getBytes());
			if (rv != 1) {
				throw new AccessDeniedException("not verify pin.");
			}
			
			// algo 48 returns the card output as it is; 16 additionally has its padding removed
			// inside decryptRSA.
			clear = decryptRSA(algo, hKeypair.m_index, kid, cipher);
			//6. 重新进入CSP应用DF
			selectDF();
		} else {
			if (hKeypair.m_algo != 4) {
				throw new PkiException("keypair algothrim is incorrect.");
			}
			if (algo != 64) {
				throw new PkiException("Incorrect algothrim.");
			}
			
			//4.校验用户PIN
			if (hDevice.m_isLogin == 0) {
				throw new AccessDeniedException("not verify pin.");
			}
			rv = verifyPwd(1, hDevice.m_pwd.getBytes());
			if (rv != 1) {
				throw new AccessDeniedException("not verify pin.");
			}
			// The caller's ciphertext is first converted by Util.decodeSM2Cipher, and decryptSM2
			// then requires a result that starts with 0x04 and is 97 to 251 bytes long.
			clear = net.belrerix.pki.Util.decodeSM2Cipher(cipher);
			clear = decryptSM2(hKeypair.m_index, kid, clear);
			selectDF();
		}
		
		DeviceUnlockDevice();
		return clear;
	}
	
	/**
	 * 获取证书个数
	 * @param hKeypair 密钥对句柄
	 * @return 成功：返回证书数量
	 */
	int DeviceGetCertificateCount(SPI_KEYPAIR_HANDLE hKeypair) {
		if (hKeypair == null) {
			return -1;
		}
		// A keypair carries at most one certificate, so the count is 0 or 1.
		if (hKeypair.m_hasCert != 0) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * 获取证书
	 * @param hKeypair 密钥句柄
	 * @param index 索引
	 * @param errorCode 错误码
	 * @return 成功：返回获取到的证书
	 */
	byte[] DeviceGetCertificate(SPI_KEYPAIR_HANDLE hKeypair, int index, int[] errorCode) {
		int len = 0;
		int fileid = 0;
		SPI_DEVICE_HANDLE hDevice = hKeypair.m_device;
		if (hKeypair == null) {
			if (errorCode != null) {
				errorCode[0] = -2;
			}
			return new byte[0];
		}
		
		if (hDevice == null) {
			if (errorCode != null) {
				errorCode[0] = 0;
			}
			return new byte[0];
		}
		
		if (hKeypair.m_hasCert == 0) {
			if (errorCode != null) {
				errorCode[0] = 0;
			}
			return new byte[0];
		}
		
		// Only index 0 exists.
		if (index != 0)  {
			if (errorCode != null) {
				errorCode[0] = 0;
			}
			return new byte[0];
		}
		
		if (DeviceLockDevice() != 1) {
			if (errorCode != null) {
				errorCode[0] = 0;
			}
			return new byte[0];
		}
		//2.选择CSP应用DF
		if (selectDF() != 1) {
			DeviceUnlockDevice();
			if (errorCode != null) {
				errorCode[0] = 0;
			}
			return new byte[0];
		}
		
		// Signing keypairs read the container's signing certificate ID, all others its encryption
		// certificate ID.
		if (hKeypair.m_keytype == 2) {
			fileid = hDevice.m_containers[hKeypair.m_index].m_sign_certificate_id;
		} else {
			fileid = hDevice.m_containers[hKeypair.m_index].m_enc_certificate_id;
		}
		
		if (fileid == 0xFFF) {
			DeviceUnlockDevice();
			if (errorCode != null) {
				errorCode[0] = 0;
			}
			return new byte[0];
		}

		//选择证书文件并读取证书
		len = getCertificateLegnth(fileid);
		if (len == -1) {
			DeviceUnlockDevice();
			if (errorCode != null) {
				errorCode[0] = 0;
			}
			return new byte[0];
		}
		
		byte[] certblob = new byte[len];
		// A failed read returns an empty array but leaves errorCode untouched.
		if (readBinaryFile(2, certblob, len) != 1) {
			certblob = new byte[0];
		}
		DeviceUnlockDevice();
		return certblob;
	}
	
	/**
	 * 更新证书
	 * @param hKeypair 密钥对句柄
	 * @param certblob 证书
	 * @return 成功：1；失败：错误码
	 */
	int DeviceUpdateCertificate(SPI_KEYPAIR_HANDLE hKeypair, byte[] certblob) {
		int rv = 0;
		int usage = 0;
		int cert_id = 0;
		int cert_sid = 0;
		// Container short ID, one more than the container index.
		int container_sid = hKeypair.m_index + 1;
		SPI_DEVICE_HANDLE hDevice = hKeypair.m_device;
		if (hKeypair == null) {
			return 0;
		}
		if (hDevice == null) {
			return 0;
		}
		if (DeviceLockDevice() != 1) {
			return 0;
		}
		//2.选择CSP应用DF
		if (selectDF() != 1) {
			return 0;
		}
		//3.校验用户PIN
		if (hDevice.m_isLogin == 0) {
			DeviceUnlockDevice();
			return -8;
		}
		
		rv = verifyPwd(1, hDevice.m_pwd.getBytes());
		if (rv != 1) {
			DeviceUnlockDevice();
			return -8;
		}
		
		//先删除证书
		rv = deleteCertificate(hKeypair);
		if (rv != 1) {
			selectDF();
			DeviceUnlockDevice();
			return rv;
		}
		
		//创建证书文件
		if (hKeypair.m_algo == 1) {
			usage = 32;
		} else {
			usage = 16;
		}
		
		// Signing certificates use file 0x3000 + 2*sid - 1 with short ID 8 + sid, encryption ones
		// 0x3000 + 2*sid with short ID 16 + sid; container index 0 gives 0x3001 with 9 and 0x3002
		// with 17.
		if (hKeypair.m_keytype == 2) {
			usage |= 9;
			cert_id = this.CERTIFICATE_INDEX_START + 2 * container_sid - 1;
			cert_sid = 8 + container_sid;
			
		} else {

			usage |= 2;
			cert_id = this.CERTIFICATE_INDEX_START + 2 * container_sid;
			cert_sid = 16 + container_sid;
		}
		
		// The file is two bytes larger than the certificate to hold the length prefix.
		rv = createCertificateFile(cert_id, cert_sid, certblob.length+2);
		if (rv != 1) {
			selectDF();
			DeviceUnlockDevice();
			return rv;
		}
		
		// Big-endian length prefix, so a 1200-byte certificate starts with 04 B0;
		// DeviceGetCertificate reads it back through getCertificateLegnth.
		byte[] buf = new byte[certblob.length+2];
		buf[0] = (byte) (0xFF & (certblob.length >> 8));
		buf[1] = (byte) (0xFF & certblob.length);
		copyBytes(certblob, 0, buf, 2, certblob.length);
		
		// writeCertificate addresses the data by container file ID and usage, not by the
		// certificate file ID just created.
		rv = writeCertificate(this.CONTAINER_INDEX_START + container_sid, usage, buf);
		if (rv != 1) {
			selectDF();
			DeviceUnlockDevice();
			return 0;
		}
		
		// updateContainer derives the certificate ID and short ID from the index and uses cert_id
		// only as a not -1 flag.
		if (hKeypair.m_keytype == 2) {
			rv = updateContainer(hKeypair.m_index, -1, null, -1, cert_id, -1, -1);
		} else {
			rv = updateContainer(hKeypair.m_index, -1, null, -1, -1, -1, cert_id);
		}
		
		selectDF();
		if (rv != 1) {
			DeviceUnlockDevice();
			return rv;
		}
		hKeypair.m_hasCert = 1;
		
		DeviceUnlockDevice();
		return 1;
	}
	
	/**
	 * 删除证书
	 * @param hKeypair 密钥对句柄
	 * @param index 索引
	 * @return 成功：1;失败：错误码
	 */
	int DeviceDeleteCertificate(SPI_KEYPAIR_HANDLE hKeypair, int index) {
		SPI_DEVICE_HANDLE hDevice = hKeypair.m_device;
		if (hKeypair == null) {
			return 0;
		}
		if (hDevice == null) {
			return 0;
		}
		if (index != 0) {
			return 0;
		}
		
		// No certificate means nothing to delete: success without touching the card.
		if (hKeypair.m_hasCert == 0) {
			return 1;
		}
		
		if (DeviceLockDevice() != 1) {
			return 0;
		}
		
		//2.选择CSP应用DF
		if (selectDF() != 1) {
			DeviceUnlockDevice();
			return 0;
		}
		
		//3.校验用户PIN
		if (hDevice.m_isLogin == 0) {
			DeviceUnlockDevice();
			return -8;
		}
		
		int rv = verifyPwd(1, hDevice.m_pwd.getBytes()); 
		if (rv != 1)  {
			DeviceUnlockDevice();
			return -8;
		}
		
		rv = deleteCertificate(hKeypair);
		selectDF();
		DeviceUnlockDevice();
		return rv;

	}
	
	/**
	 * 创建杂凑
	 * @param algo 杂凑算法
	 * @return 成功：返回创建的hash
	 */
	SPI_HASH_HANDLE DeviceNewHash(int algo) {
		// Only hash code 28672 is accepted; newHash starts the on-card hash and addHash registers
		// the handle for later removal.
		if (algo != 28672) {
			return null;
		}
		if (DeviceLockDevice() != 1) {
			return null;
		}
		
		SPI_HASH_HANDLE hash = newHash(algo);
		if (hash == null) {
			DeviceUnlockDevice();
			return null;
		}
		//4. 添加杂凑句柄到设备信息中
		if (addHash(hash) == 0) {
			DeviceUnlockDevice();
			return null;
		}
		this.m_refCount++;
		DeviceUnlockDevice();
		return hash;
	}
	
	/**
	 * 更新杂凑数据
	 * @param hHash hash
	 * @param data 杂凑数据
	 * @return 成功：1;失败：错误码
	 */
	int DeviceHashUpdate(SPI_HASH_HANDLE hHash, byte[] data) {
		byte[] apdu = null;
		byte[] out = null; 
		SPI_DEVICE_HANDLE hDevice = hHash.m_device;
		if (hHash == null) {
			return -2;
		}
		if (hDevice == null) {
			return 0;
		}
		if (data == null) {
			return -1;
		}
		if (data.length == 0) {
			return 1;
		}
		if (DeviceLockDevice() != 1) {
			return 0;
		}
			
		// Data goes to the card in 1024-byte pieces with extended length (00 hi lo); the remainder
		// uses one Lc byte below 256, otherwise extended. 2500 bytes go out as 1024, 1024 and an
		// extended 452.
		int blockLen = 1024;
		int count = data.length / blockLen;
		int rem = data.length % blockLen;
		for (int i = 0; i < count; i++) {
			apdu = new byte[7 + blockLen];
			// CLA 0x10 sets the ISO 7816 command-chaining bit, so each update is a non-final link
			// and DeviceHashFinal closes the chain with CLA 0x00.
			apdu[0] = (byte) 0x10;
			apdu[1] = (byte) 0x2A;
			apdu[2] = (byte) 0x90;
			apdu[3] = (byte) 0x80;
			apdu[4] = (byte) 0x00;
			apdu[5] = (byte) (0xFF & (blockLen>>8));
			apdu[6] = (byte) (0xFF & blockLen);
			
			System.arraycopy(data, i*blockLen, apdu, 7, blockLen);
			out = transmitApdu(apdu);
			if ((out == null) || (out.length < 2)) {
				DeviceUnlockDevice();
				return 0;
			}
			if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
				DeviceUnlockDevice();
				return 0;
			}
		}
		
		if (rem > 0) {
			if (rem < 256) {
				apdu = new byte[5 + rem];
				apdu[0] = (byte) 0x10;
				apdu[1] = (byte) 0x2A;
				apdu[2] = (byte) 0x90;
				apdu[3] = (byte) 0x80;
				apdu[4] = (byte) (0xFF & rem);
				System.arraycopy(data, count*blockLen, apdu, 5, rem);
				
			} else {
				apdu = new byte[7 + rem];
				apdu[0] = (byte) 0x10;
				apdu[1] = (byte) 0x2A;
				apdu[2] = (byte) 0x90;
				apdu[3] = (byte) 0x80;
				apdu[4] = (byte) 0x00;
				apdu[5] = (byte) (0xFF & rem>>8);
				apdu[6] = (byte) (0xFF & rem);
				System.arraycopy(data, count*blockLen, apdu, 7, rem);
			}
			out = transmitApdu(apdu);
			if ((out == null) || (out.length < 2)) {
				DeviceUnlockDevice();
				return 0;
			}
			if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
				DeviceUnlockDevice();
				return 0;
			}
		}
		
		DeviceUnlockDevice();
		return 1;
	}
	
	/**
	 * 获取Hash的HASH值
	 * @param hHash hash
	 * @param errorcode 错误码
	 * @return 成功：返回该hash的HASH值
	 */
	byte[] DeviceHashFinal(SPI_HASH_HANDLE hHash, int[] errorcode) {
		SPI_DEVICE_HANDLE hDevice = hHash.m_device;
		byte[] out = null;
		if (hHash == null) {
			errorcode[0] = -2;
			return new byte[0];
		}
		if (hDevice == null) {
			errorcode[0] = 0;
			return new byte[0];
		}
		
		if (DeviceLockDevice() != 1) {
			errorcode[0] = 0;
			return new byte[0];
		}
		
		// Closing command with no data and Le 00; the card must return exactly 32 digest bytes
		// plus the status word.
		byte[] apdu = new byte[5];
		apdu[0] = (byte) 0x00;
		apdu[1] = (byte) 0x2A;
		apdu[2] = (byte) 0x90;
		apdu[3] = (byte) 0x80;
		apdu[4] = (byte) 0x00;
		out = transmitApdu(apdu);
		DeviceUnlockDevice();
		if ((out == null) || (out.length < 2)) {
			errorcode[0] = 0;
			return new byte[0];				
		}
		if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
			errorcode[0] = 0;
			return new byte[0];		
		}
		
		if ((out.length-2) != 32) {
			errorcode[0] = 0;
			return new byte[0];
		}
		
		byte[] hashvalue = new byte[32];
		System.arraycopy(out, 0, hashvalue, 0, 32);
		// errorcode 1 marks success; failures set 0, or -2 for a null handle.
		errorcode[0] = 1;
		return hashvalue;
		
	}
	
	/**
	 * 释放
	 * @param hHash hash
	 * @return 1
	 */
	int DeviceFreeHash(SPI_HASH_HANDLE hHash) {
		if (hHash != null) {
			SPI_DEVICE_HANDLE hDevice = hHash.m_device;
			// Only removes the handle from m_hashs; the reference count is not changed and no card
			// command is sent.
			removeHash(hHash);
		}

		return 1;
	}
	
	/**
	 * 创建算法
	 * @param enc 加解密标识
	 * @param algo 加解密算法
	 * @param key 加解密密钥
	 * @param param 加解密参数
	 * @return 成功：返回获取到的算法
	 */
	SPI_CIPHER_HANDLE DeviceNewCipher(int enc, int algo, byte[] key, byte[] param) {
		SPI_CIPHER_HANDLE hCipher = null;
		
		//1. 检查参数是否合法
		if (key == null) {
			return null;
		}
		// Keys must be exactly 16 bytes; checkCipherParam then requires a non-empty param for the
		// CBC codes.
		int keylen = key.length;
		if (keylen != 16) {
			return null;
		}
		if (checkCipherParam(algo, param) == 0) {
			return null;
		}
		
		//2. 锁定设备
		if (DeviceLockDevice() != 1) {
			return null;
		}
		
		hCipher = new SPI_CIPHER_HANDLE();
		if (hCipher == null) {
			DeviceUnlockDevice();
			return null;
		}
		hCipher.m_device = this;
		hCipher.m_enc = enc;
		// P1 is 0xFD for encryption and 0xFE for decryption; ecbEncrypt uses the same 0xFD.
		if (enc != 0) {
			hCipher.m_P1 = 0xFD;
		} else {
			hCipher.m_P1 = 0xFE;
		}
		// GetCipherAlgoID supplies the instruction byte; each of the six codes accepted by
		// checkCipherParam maps to 0x40, 0x42 or 0x44.
		hCipher.m_INS = GetCipherAlgoID(algo);
		copyBytes(key, 0, hCipher.m_key, 0, 16);
		hCipher.m_keylen = 16;
		hCipher.m_algo = algo;
		// CBC handles use CLA 0x80 and start from the first 16 bytes of param as IV; copyBytes
		// copies nothing, without error, if param is shorter than 16 bytes.
		if (isCBCMode(algo) == 1) {
			hCipher.m_CLA = 0x80;
			copyBytes(param, 0, hCipher.m_iv, 0, 16);
		} else {
			hCipher.m_CLA = 0x00;
		}
		
		if (addCipher(hCipher) == 0) {
			DeviceUnlockDevice();
			return null;
		}
		m_refCount++;
		DeviceUnlockDevice();
		return hCipher;
	}
	
	/**
	 * 获取算法ID
	 * @param algo	具体的算法
	 * @return		算法ID
	 */
	int GetCipherAlgoID(int algo) {
		// Codes come in pairs sharing one instruction byte; the second of each pair is the one
		// isCBCMode flags.
		int algoid = -1;
		if ((algo == 50331648) 
				|| (algo == 54525952)) {
			algoid = 0x40;
		} else if ((algo == 62914560) 
				|| (algo == 67108864)) {
			algoid = 0x42;
		} else if ((algo == 75497472) 
				|| (algo == 79691776)) {
			algoid = 0x44;
		} else {
			algoid = -1;
		}
		return algoid;
	}
	
	/**
	 * 加解密
	 * @param hCipher	算法句柄
	 * @param in		输入的明文/密文
	 * @param errorcode	错误码
	 * @return			成功：返回加密后密文/明文；失败：返回new byte[0];
	 */
	byte[] DeviceCipherUpdate(SPI_CIPHER_HANDLE hCipher, byte[] in, int[] errorcode) {
		//1. 检查hCipher是否合法
		if (in == null) {
			errorcode[0] = -2;
			return new byte[0];
		}
		
		// Input is processed in 1024-byte pieces, and the card must return exactly as many bytes
		// as it got, so the output is as long as the input and no padding is added or removed;
		// 2100 bytes go as 1024, 1024 and 52.
		int blocklen = 1024;
		int inlen = in.length;
		int count = inlen/blocklen;
		int rem = inlen % blocklen;
		
		// A null input is checked before the handle, but both report -2.
		if (hCipher == null) {
			errorcode[0] = -2;
			return new byte[0];
		}
		
		if (inlen == 0) {
			errorcode[0] = 1;
			return new byte[0];
		}
		
		//2. 锁定设备
		if (DeviceLockDevice() != 1) {
			errorcode[0] = 0;
			return new byte[0];
		}
		
		//3.调用cipherUpdate分块处理
		byte[] out = new byte[inlen];
		int i = 0;
		for (i = 0; i < count; i++) {
			byte[] temp = new byte[blocklen];
			copyBytes(in, i * blocklen, temp, 0, blocklen);
			byte[]result = cipherUpdate(hCipher, temp, errorcode);
			if ((result == null) || (result.length == 0)) {
				DeviceUnlockDevice();
				return new byte[0];
			}	
			// A failed or wrong-length piece aborts the whole call with an empty array; errorcode
			// keeps whatever cipherUpdate set, or its old value on a length mismatch.
			if (result.length != blocklen) {
				DeviceUnlockDevice();
				return new byte[0];
			}
			copyBytes(result, 0, out, i * blocklen, blocklen);
		}
		
		// After the loop i equals count, so i * blocklen is where the remainder starts.
		if (rem > 0) {
			byte[] temp = new byte[rem];
			copyBytes(in, i * blocklen, temp, 0, rem);
			byte[]result = cipherUpdate(hCipher, temp, errorcode);
			if ((result == null) || (result.length == 0)) {
				DeviceUnlockDevice();
				return new byte[0];
			}
			if (result.length != rem) {
				DeviceUnlockDevice();
				return new byte[0];
			}
			copyBytes(result, 0, out, i * blocklen, rem);
		}
		DeviceUnlockDevice();
		return out;
	}
	
	/**
	 * 释放算法
	 * @param hCipher	算法句柄
	 * @return	1
	 */
	int DeviceFreeCipher(SPI_CIPHER_HANDLE hCipher) {
		if (hCipher != null) {
			SPI_DEVICE_HANDLE hDevice = hCipher.m_device;
			removeCipher(hCipher);
		}
		return 1;
	}
		
	/**
	 * 创建数据文件
	 * @param dataId	文件ID
	 * @param mode		权限值
	 * @param length	文件长度
	 * @return			成功：1;失败：错误码
	 */
	int DeviceCreateData(int dataId, byte[] mode, int length) {
		// Data files live in the 0x8000–0xFFFF ID range: the low 15 bits of dataId are kept and
		// the top bit set, so dataId 5 becomes 0x8005.
		int fileId = 0x8000 | (0x7FFF & dataId);
		int[] readRight = new int[1];
		int[] writeRight = new int[1];
		int[] index = new int[1];
		
		if (dataId < 0) {
			return -1;
		}
		
		if (mode == null) {
			return -1;
		}
		
		if ((length < 0) || (length > 0xFFFF)) {
			return -1;
		}
		
		if (DeviceLockDevice() != 1) {
			return 0;
		}
		
		// 1. 选择父DF
		if (selectDF() != 1) {
			DeviceUnlockDevice();
			return 0;
		}
		
		// Finds a free slot in the master file's 16-entry data table; returns -6 when the table
		// already lists fileId.
		int rv = getInvalidFileIndex(fileId, index);
		if (rv != 1) {
			DeviceUnlockDevice();
			return rv;
		}
		
		//计算文件权限和文件安全状态id
		rv = getFileRight(mode, readRight, writeRight);
		if (rv != 1) {
			DeviceUnlockDevice();
			return 0;
		}
		
		//校验用户PIN
		if (m_isLogin == 0) {
			DeviceUnlockDevice();
			return -8;
		}
		rv = verifyPwd(1, this.m_pwd.getBytes());
		if (rv != 1) {
			DeviceUnlockDevice();
			return -8;
		}
		
		// Short ID 32 + slot, e.g. slot 3 gives 35.
		int fileSid = this.DATA_INDEX_START + index[0];
		rv = createData(fileId, fileSid, readRight[0], writeRight[0],  length);
		if (rv != 1) {
			selectDF();
			DeviceUnlockDevice();
			return rv;
		}
		
		// The table entry is written only after the file exists; if this write fails the file
		// stays on the card without a table entry.
		rv = updateMasterFile(fileId, fileSid, index[0]);
		selectDF();
		
		DeviceUnlockDevice();
		return rv;
	}
	 
	/**
	 * 读取数据文件
	 * @param dataId	文件ID
	 * @param offset	指定偏移量
	 * @param data		保存数据
	 * @param datalen	读取数据长度
	 * @param pretdatalen 输出参数，读取成功，返回实际读取的数据；存储pretdata指向的空间中。
	 * @return			成功：1;失败：错误码
	 */
	int DeviceReadDataEx(int dataId, int offset, byte[] data, int datalen, int[] pretdatalen) {
		// Same 0x8000 plus low-15-bit mapping as DeviceCreateData.
		int fid = 0x8000 | (0x7FFF & dataId);
		int rv = 0;
		int[] len = new int[1];
		
		if (dataId < 0) {
			return -1;
		}
		
		if (offset < 0) {
			return -1;
		}
		
		if (pretdatalen == null) {
			return -1;
		}
		
		if (DeviceLockDevice() != 1) {
			return 0;
		}
		
		//1. 选择文件
		if (selectDF() != 1) {
			DeviceUnlockDevice();
			return 0;
		}
		
		// Selects the data file and reads its size from the select response; the file stays
		// selected for readBinaryFile.
		rv = getBinaryFileLength(fid, len);
		if (rv != 1) {
			DeviceUnlockDevice();
			return rv;
		}
		
		if (offset > len[0]) {
			DeviceUnlockDevice();
			return 0;
		}
		
		// pretdatalen reports the bytes available after offset, not the count actually read: size
		// 100 and offset 30 give 70 even if datalen is 10.
		pretdatalen[0] = len[0] - offset;
		// A null data buffer is a size query and returns 1 with only pretdatalen filled.
		if (data == null) {
			DeviceUnlockDevice();
			return 1;
		}
		
		if (datalen < 0) {
			DeviceUnlockDevice();
			return 0;
		}
		
		if (datalen == 0) {
			pretdatalen[0] = 0;
			DeviceUnlockDevice();
			return 1;
		}
		
		// Reads past the end are clipped: size 100, offset 90, datalen 20 reads 10 bytes.
		if (offset + datalen > len[0]) {
			datalen = len[0] - offset;
		}
		
		rv = readBinaryFile(offset, data, datalen);
		// On 0x6982 (-8) the cached PIN is replayed once and the read retried; only in that case
		// is the DF reselected.
		if ((rv == -8) && (this.m_isLogin == 1) 
				&& (verifyPwd(1, m_pwd.getBytes()) == 1)) {
			rv = readBinaryFile(offset, data, datalen);
			selectDF();
		}
		
		DeviceUnlockDevice();
		
		return rv;
	}
	
	/**
	 * 写入数据文件
	 * @param dataId	文件ID
	 * @param offset	指定偏移量
	 * @param data		写入数据
	 * @param datalen	写入数据长度
	 * @return			成功：1;失败：错误码
	 */
	int DeviceWriteDataEx(int dataId, int offset, byte[] data, int datalen) {
		int fid = 0x8000 | (0x7FFF & dataId);
		int rv = 0;
		int[] len = new int[1];
		
		if (dataId < 0) {
			return -1;
		}
		
		if (offset < 0) {
			return -1;
		}
		
		if (datalen < 0) {
			return -1;
		}
		
		if (DeviceLockDevice() != 1) {
			return 0;
		}
		
		//1. 选择文件
		if (selectDF() != 1) {
			DeviceUnlockDevice();
			return 0;
		}
		
		//2. 检查写入数据是否越界
		rv = getBinaryFileLength(fid, len);
		if (rv != 1) {
			DeviceUnlockDevice();
			return rv;
		}
		
		// Writes must fit entirely and are not clipped: size 100, offset 90, datalen 20 returns 0.
		if (offset + datalen > len[0]) {
			DeviceUnlockDevice();
			return 0;
		}
		if (datalen == 0) {
			DeviceUnlockDevice();
			return 1;
		}
		
		rv = writeBinaryFile(offset, data, datalen);
		// Same single retry after a PIN replay as DeviceReadDataEx.
		if ((rv == -8) && (this.m_isLogin == 1) 
				&& (verifyPwd(1, m_pwd.getBytes()) == 1)) {
			rv = writeBinaryFile(offset, data, datalen);
			selectDF();
		}
		DeviceUnlockDevice();
		return rv;
	}
	
	/**
	 * 删除数据文件
	 * @param dataId	文件ID
	 * @return			成功：1;失败：错误码
	 */
	int DeviceDeleteData(int dataId) {
		int rv = 0;
		int[] index = new int[1];
		int fid = 0x8000 | (0x7FFF & dataId);
		if (dataId < 0) {
			return -1;
		}
		if (DeviceLockDevice() != 1) {
			return 0;
		}
		//1. 选择文件
		if (selectDF() != 1) {
			DeviceUnlockDevice();
			return 0;
		}
		
		// Finds the table slot listing this file; -7 if it is not listed.
		rv = getDataIndex(fid, index);
		if (rv != 1) {
			DeviceUnlockDevice();
			return rv;
		}
		
		//校验用户PIN
		if (m_isLogin == 0) {
			DeviceUnlockDevice();
			return -8;
		}
		
		rv = verifyPwd(1, m_pwd.getBytes());
		if (rv != 1) {
			DeviceUnlockDevice();
			return -8;
		}
		
		//2. 删除文件
		rv = deleteFile(fid);
		if (rv != 1) {
			selectDF();
			DeviceUnlockDevice();
			return rv;
		}
		
		//3. 更新文件信息列表
		rv = updateMasterFile(0, 0, index[0]);
		selectDF();
		DeviceUnlockDevice();
		return rv;
	}
	
	/**
	 * 选择主控文件、应用DF
	 * @return			成功：返回1；失败：返回-1
	 */
	public int selectDF() {
		// Goes through the master file 0x3F00 and then DF 0x1F01, so it works from any current
		// selection; each step must answer 0x9000.
		byte[] buf = selectFile(0x3F00);
		//判断主文件选择是否成功
		if ((buf == null) || (buf.length < 2)) {
			return -1;
		}
		if ((buf[buf.length - 2] != (byte) 0x90) || (buf[buf.length - 1] != (byte) 0x00)) {
			return -1;
		}
		
		//选择服务应用DF
		buf = selectFile(0x1F01);
		if ((buf == null) || (buf.length < 2)) {
			return -1;
		}
		if ((buf[buf.length - 2] != (byte) 0x90) || (buf[buf.length - 1] != (byte) 0x00)) {
			return -1;
		}
		
		return 1;
	}
	
	/**
	 * 读取二进制文件
	 * @param offset	偏移量		
	 * @param data		读取的数据数组
	 * @param len		读取最大长度
	 * @return			成功：返回1；失败：返回错误码
	 */
	public int readBinaryFile(int offset, byte[] data, int len) {
		// Reads from the currently selected file, so the caller must select it first. Full
		// 1024-byte chunks use extended Le (00 04 00); a tail of 256 or more uses extended Le, a
		// shorter one a single Le byte. 2500 bytes from offset 0 read 1024 at 0, 1024 at 1024 and
		// 452 at 2048.
		int blockLen = 1024;
		int count = len/blockLen;
		int remlen = len%blockLen;
		
		byte[] apdu1 = new byte[7];
		byte[] apdu2 = new byte[5];
		byte[] out = null;
		
		int pos = 0;
		apdu1[0] = (byte) 0x80;
		apdu1[1] = (byte) 0xB0;
		for (int i =0; i < count; i++) {
			// The offset goes in P1-P2 as a 16-bit big-endian value.
			apdu1[2] = (byte) (0xFF & (offset >> 8));
			apdu1[3] = (byte) (0xFF & offset);
			apdu1[4] = (byte) 0x00;
			apdu1[5] = (byte) (0xFF & (blockLen >> 8));
			apdu1[6] = (byte) (0xFF & blockLen);
			out = transmitApdu(apdu1);
			if (out == null) {
				return 0;
			}
			// Each response must carry exactly the requested number of bytes plus the status word.
			if (out.length != blockLen + 2) {
				return 0;
			}
			// 0x6982 maps to -8, which DeviceReadDataEx answers with a PIN replay, and 0x6985 to
			// -7.
			if ((out[out.length-2] == (byte) 0x69) && (out[out.length-1] == (byte) 0x82)) {
				return -8;
			} else if ((out[out.length-2] == (byte) 0x69) && (out[out.length-1] == (byte) 0x85)) {
				return -7;
			} else if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
				return 0;
			}
			
			System.arraycopy(out, 0, data, pos, out.length-2);
			offset += blockLen;
			pos += blockLen;
		}
		
		if (remlen > 0) {
			if (remlen >= 256) {
				apdu1[2] = (byte) (0xFF & (offset >> 8));
				apdu1[3] = (byte) (0xFF & offset);
				apdu1[4] = (byte) 0;
				apdu1[5] = (byte) (0xFF & (remlen >> 8));
				apdu1[6] = (byte) (0xFF & remlen);
				out = transmitApdu(apdu1);
			} else {
				apdu2[0] = (byte) 0x80;
				apdu2[1] = (byte) 0xB0;
				apdu2[2] = (byte) (0xFF & (offset >> 8));
				apdu2[3] = (byte) (0xFF & offset);
				apdu2[4] = (byte) (0xFF & remlen);
				out = transmitApdu(apdu2);
			}
			if (out == null) {
				return 0;
			}
			if (out.length != remlen + 2) {
				return 0;
			}
			if ((out[out.length-2] == (byte) 0x69) && (out[out.length-1] == (byte) 0x82)) {
				return -8;
			} else if ((out[out.length-2] == (byte) 0x69) && (out[out.length-1] == (byte) 0x85)) {
				return -7;
			} else if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
				return 0;
			}
			System.arraycopy(out, 0, data, pos, out.length-2);
		}
		return 1;
	}
	
	/**
	 * 写入数据到二进制文件
	 * @param offset	偏移量		
	 * @param data		写入的数据
	 * @param len		写入数据长度
	 * @return			成功：1;失败：错误码
	 */
	public int writeBinaryFile(int offset, byte[] data, int len) {
		int blockLen = 1024;
		int count = len / blockLen;
		int remlen = len % blockLen;
		byte[] apdu = null;
		byte[] out = null;
		// data中的读取位置，与文件偏移量offset分开计算
		int pos = 0;
		// Writes to the currently selected file with the same chunking as readBinaryFile:
		// 1024-byte pieces with extended Lc, then the remainder with extended Lc from 256 bytes up
		// or a single Lc byte below that.
		for (int i = 0; i < count; i++) {
			apdu = new byte[blockLen + 7];
			apdu[0] = (byte) 0x80;
			apdu[1] = (byte) 0xD6;
			apdu[2] = (byte) (0xFF & (offset >> 8));
			apdu[3] = (byte) (0xFF & offset);
			apdu[4] = (byte) 0;
			apdu[5] = (byte) (0xFF & (blockLen >> 8));
			apdu[6] = (byte) (0xFF & blockLen);
			System.arraycopy(data, pos, apdu, 7, blockLen);
			out = transmitApdu(apdu);
			if ((out == null) || (out.length < 2)) {
				return 0;
			}
			// Here 0x6982 maps to -8 and 0x6A82 to -7.
			if ((out[out.length-2] == (byte) 0x69) && (out[out.length-1] == (byte) 0x82)) {
			    return -8;
			} else if ((out[out.length-2] == (byte) 0x6A) && (out[out.length-1] == (byte) 0x82)) {
			    return -7;
			} else if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
			    return 0;
			}
			offset += blockLen;
			pos += blockLen;
		}
		
		if (remlen > 0) {
			if (remlen >= 256) {
				apdu = new byte[remlen + 7];
				apdu[0] = (byte) 0x80;
				apdu[1] = (byte) 0xD6;
				apdu[2] = (byte) (0xFF & (offset >> 8));
				apdu[3] = (byte) (0xFF & offset);
				apdu[4] = (byte) 0;
				apdu[5] = (byte) (0xFF & (remlen >> 8));
				apdu[6] = (byte) (0xFF & remlen);
				System.arraycopy(data, pos, apdu, 7, remlen);
			} else {
				apdu = new byte[remlen + 5];
				apdu[0] = (byte) 0x80;
				apdu[1] = (byte) 0xD6;
				apdu[2] = (byte) (0xFF & (offset >> 8));
				apdu[3] = (byte) (0xFF & offset);
				apdu[4] = (byte) (0xFF & remlen);
				System.arraycopy(data, pos, apdu, 5, remlen);
			}
			out = transmitApdu(apdu);
			if ((out == null) || (out.length < 2)) {
				return 0;
			}
			if ((out[out.length-2] == (byte) 0x69) && (out[out.length-1] == (byte) 0x82)) {
			    return -8;
			} else if ((out[out.length-2] == (byte) 0x6A) && (out[out.length-1] == (byte) 0x82)) {
					return -7;
			} else if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
			    return 0;
			}
			
		}
		return 1;
	}
	
	/**
	 * Decodes eight records of 76 bytes, so data must hold at least 608. Record layout: byte 0
	 * type, 1–2 container file ID, 3 container short ID, 4 signing key ID, 5–6 signing certificate
	 * ID, 7 its short ID, 8 encryption key ID, 9–10 encryption certificate ID, 11 its short ID,
	 * 12–75 label.
	 */
	public void getAllContainerInfo(byte[] data) {
		int i = 0;
		int blocklen = 76;
		for (i = 0; i < 8; i++) {
			// Fresh Container objects replace any held before, so references to the old ones stop
			// reflecting the card.
			m_containers[i] = new Container();
			m_containers[i].m_type = 0xFF & data[i*blocklen+0];
			// Two-byte IDs are big-endian; masking after the shift undoes the sign extension of
			// each byte.
			m_containers[i].m_container_id = ((data[i*blocklen+1]<<8)&0xFF00) | (data[i*blocklen+2]&0xFF);
			m_containers[i].m_container_sid = 0xFF & data[i*blocklen+3];
			m_containers[i].m_sign_keypair_id = 0xFF & data[i*blocklen+4];
			m_containers[i].m_sign_certificate_id = ((data[i*blocklen+5]<<8)&0xFF00) | (data[i*blocklen+6]&0xFF);
			m_containers[i].m_sign_certificate_sid = 0xFF & data[i*blocklen+7];
			m_containers[i].m_enc_keypair_id = 0xFF & data[i*blocklen+8];
			m_containers[i].m_enc_certificate_id = ((data[i*blocklen+9]<<8)&0xFF00) | (data[i*blocklen+10]&0xFF);
			m_containers[i].m_enc_certificate_sid = 0xFF & data[i*blocklen+11];
			System.arraycopy(data, i*blocklen+12, m_containers[i].m_label, 0, 64);			
		}
	}
	
	/**
	 * 获取密钥对信息
	 * @param container
	 * @param hSignKeypair
	 * @param hEncKeypair
	 */
	public void GetKeypairInfo(Container container, 
			SPI_KEYPAIR_HANDLE hSignKeypair, 
			SPI_KEYPAIR_HANDLE hEncKeypair) {
		int algo;
		int bits;
		
		if ((hSignKeypair == null) || (hEncKeypair == null)) {
			return;
		}
		
		// Type 0 marks an unused container and unknown types are skipped; either way the handles
		// keep m_bits 0, which getAllKeypairInfo reads as absent.
		if (container.m_type == 0) {
			return;
		} else if (container.m_type == 17) {
			algo = 1;
			bits = 1024;
		} else if (container.m_type == 18) {
			algo = 1;
			bits = 2048;
		} else if (container.m_type == 33) {
			algo = 4;
			bits = 256;
		} else {
			return;
		}
		
		// Key ID 0xFF means no key in that slot and certificate ID 0xFFFF means no certificate,
		// the markers DeviceDeleteKeypair and deleteCertificate write.
		if ((container.m_sign_keypair_id != 0xFF) && (hSignKeypair != null)) {
				hSignKeypair.m_algo = algo;
				hSignKeypair.m_bits = bits;
				hSignKeypair.m_keytype = 2;
				hSignKeypair.m_hasCert = 0;
				if (container.m_sign_certificate_id != 0xFFFF) {
					hSignKeypair.m_hasCert = 1;
				}
				System.arraycopy(container.m_label, 0, 
								hSignKeypair.m_label, 0, 64);
		}
		
		if ((container.m_enc_keypair_id != 0xFF) && (hEncKeypair != null)) {
				hEncKeypair.m_algo = algo;
				hEncKeypair.m_bits = bits;
				// The encryption handle gets keytype 2 here as well; getAllKeypairInfo overwrites
				// it with 1.
				hEncKeypair.m_keytype = 2;
				hEncKeypair.m_hasCert = 0;
				if (container.m_enc_certificate_id != 0xFFFF) {
					hEncKeypair.m_hasCert = 1;
				}
				System.arraycopy(container.m_label, 0, 
						hEncKeypair.m_label, 0, 64);

		}
	}
	
	/**
	 * 获取所有密钥对信息
	 */
	public void getAllKeypairInfo() {
		int i = 0;

		// For each container the signing handle is appended before the encryption handle, at
		// position m_keypairCount.
		for (i = 0; i < 8; i++) {
			SPI_KEYPAIR_HANDLE hSignKeypair = new SPI_KEYPAIR_HANDLE();
			SPI_KEYPAIR_HANDLE hEncKeypair = new SPI_KEYPAIR_HANDLE();
			
			GetKeypairInfo(m_containers[i], hSignKeypair, hEncKeypair);
			// A bit size of 0 means GetKeypairInfo found no key, and the handle is dropped.
			if (hSignKeypair.m_bits != 0) {
				hSignKeypair.m_keytype = 2;
				hSignKeypair.m_index = i;
				hSignKeypair.m_device = this;
				this.m_keypairs[this.m_keypairCount] = hSignKeypair;
				this.m_keypairCount++;
				this.m_refCount++;
			}
			if (hEncKeypair.m_bits != 0) {
				hEncKeypair.m_keytype = 1;
				hEncKeypair.m_index = i;
				hEncKeypair.m_device = this;
				this.m_keypairs[this.m_keypairCount] = hEncKeypair;
				this.m_keypairCount++;
				this.m_refCount++;
			}
		}
	}
	
	public int GetDeviceInfo() {
		byte[] out = null;
		// Order matters: the DF must be selected before the master file inside it, and the master
		// file must be read before container records and keypairs are rebuilt.
		int rv = selectDF();
		if (rv != 1) {
			return rv;
		}
		
		out = selectFile(this.MASTER_FILE_ID);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		if ((out[out.length-2] != (byte)0x90) || ((out[out.length-1] != (byte)0x00))) {
			return 0;
		}
		
		// All 800 bytes are read at once; readBinaryFile sends this as one extended-length read.
		byte[] data = new byte[MASTER_FILE_LEN];
		rv = readBinaryFile(0, data, MASTER_FILE_LEN);
		if (rv != 1) {
			return 0;
		}
		
		System.arraycopy(data, 0, this.m_sn, 0, 64);
		System.arraycopy(data, 64, this.m_label, 0, 64);
		// Resets session state: logged out, no cached keypairs, no hash or cipher lists.
		this.m_refCount = 1;
		this.m_keypairCount = 0;
		this.m_isLogin = 0;
		for (int i=0; i<8; i++) {
			this.m_keypairs[i] = null;
		}
		this.m_hashAllocCount = 0;
		this.m_hashCount = 0;
		this.m_hashs = null;
		this.m_cipherAllocCount = 0;
		this.m_cipherCount = 0;
		this.m_ciphers = null;
		
		// 608 = 8 containers × 76 bytes, starting at master-file offset 128.
		byte[] containerInfo = new byte[608];
		System.arraycopy(data, 128, containerInfo, 0, 608);
		getAllContainerInfo(containerInfo);
		getAllKeypairInfo();
		return 1;
	}
	
	/**
	 * Runs the library Cipher for algo with key and setPadding(1), encrypting when enc is
	 * non-zero. Any exception is printed and turned into an empty array, and the cipher is freed
	 * either way; callers check the output length, 8 bytes in verifyPwd and 24 in changePwd and
	 * unlockPwd.
	 */
	public byte[] DES_ECB(int enc, int algo, byte[] key, byte[] in) {
		Cipher cipher = new Cipher(algo);
		
	    try {
	        cipher.setKey(key);
	        cipher.setPadding(1);
	        
	        if (enc!=0){
	            cipher.init(true);
	        } else {
	            cipher.init(false);
	        }
	        
	        byte[] out = cipher.cipher(in);
	        return out;
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        cipher.free();
	    }
	    return new byte[0];
	}
	
	/**
	 * Digests data with Hash(4096) and returns the result, or an empty array when the library
	 * throws; verifyPwd and the PIN methods require 16 bytes back.
	 */
	public byte[] calculateHashMD5(byte[] data) {
		Hash hash = null;
		
		try {
            hash = new Hash(4096);
            hash.update(data, 0, data.length);
            byte[] md = hash.doFinal();
            return md;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            hash.free();
        }
        
        return new byte[0];
	}
	
	/**
	 * 初始化派生密钥-获得卡片随机数
	 * @return
	 */
	public int authMasterKeyDF() {
		// Authenticates to the DF: asks for an 8-byte card challenge (00 84 00 00 08), which must
		// come back as exactly 10 bytes with the status, encrypts it with DES_ECB and returns the
		// result with 00 82 01 00 08. Returns 1 only when both steps answer 0x9000.
		byte[] apdu = new byte[5];
		apdu[0] = (byte) 0x00;
		apdu[1] = (byte) 0x84;
		apdu[2] = (byte) 0x00;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x08;
		
		byte[] out = transmitApdu(apdu);
		if ((out == null) || (out.length != 10)) {
			return 0;
		}
		if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
			return 0;
		}
		//获取主密钥（占位值）
		byte[] rand = new byte[8];
		System.arraycopy(out, 0, rand, 0, 8);
		byte[] masterkey = new byte[24];
		masterkey[0] = (byte) 0x00;
		masterkey[1] = (byte) 0x00;
		masterkey[2] = (byte) 0x00;
		masterkey[3] = (byte) 0x00;
		masterkey[4] = (byte) 0x00;
		masterkey[5] = (byte) 0x00;
		masterkey[6] = (byte) 0x00;
		masterkey[7] = (byte) 0x00;
		masterkey[8] = (byte) 0x00;
		masterkey[9] = (byte) 0x00;
		masterkey[10] = (byte) 0x00;
		masterkey[11] = (byte) 0x00;
		masterkey[12] = (byte) 0x00;
		masterkey[13] = (byte) 0x00;
		masterkey[14] = (byte) 0x00;
		masterkey[15] = (byte) 0x00;
		masterkey[16] = (byte) 0x00;
		masterkey[17] = (byte) 0x00;
		masterkey[18] = (byte) 0x00;
		masterkey[19] = (byte) 0x00;
		masterkey[20] = (byte) 0x00;
		masterkey[21] = (byte) 0x00;
		masterkey[22] = (byte) 0x00;
		masterkey[23] = (byte) 0x00;

		// The 24-byte key buffer is wiped right after use, before the result is checked.
		byte[] data = DES_ECB(1, 12582912, masterkey, rand);
		Arrays.fill(masterkey, (byte)0);
		if (data.length == 0) {
			return 0;
		}
		//获取外部认证
		apdu = new byte[5 + data.length];
		apdu[0] = (byte) 0x00;
		apdu[1] = (byte) 0x82;
		apdu[2] = (byte) 0x01;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x08;
		System.arraycopy(data, 0, apdu, 5, data.length);
		out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
			return 0;
		}
		return 1;
	}
	
	/**
	 * RSA public key as big-endian modulus n and exponent e.
	 */
	private class PublicKeyRSAParams {
		public byte[] n = null;
		public byte[] e = null;
	}
	/**
	 * 读取RSA公钥
	 * @param mContainerIndex
	 * @param type
	 * @return
	 */
	public PublicKeyRSAParams readPublicKeyRSA(int mContainerIndex, int type) {
		int len = 0;
		int pos = 0;
		int sid = mContainerIndex + 1;
		int kid = 0;
		int usage = 0;
		PublicKeyRSAParams publicKeyRSAParams = null;
		
		// type 0 reads the encryption key (usage 0x2A, key ID 2*sid), anything else the signing
		// key (usage 0x29, key ID 2*sid - 1).
		if (type == 0) {
			usage = 0x2A;
			kid = sid*2;
		} else {
			usage = 0x29;
			kid = sid*2-1;
		}
		
		byte[] in = new byte[5];
		// CLA carries the container short ID in its low five bits, e.g. index 2 (sid 3) gives
		// 0x83.
		in[0] = (byte) (0x80|(0x1F&sid));
		in[1] = (byte) 0xE6;
		in[2] = (byte) (0xFF&usage);
		in[3] = (byte) (0xFF&kid);
		in[4] = (byte) 0x00;
		
		byte[] out = transmitApdu(in);
		if ((out == null) || (out.length < 2)) {
			return null;
		}
		if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
			return null;
		}

		// Response layout: tag 0x45, length byte, exponent bytes in reverse order, tag 0x4E, one
		// further byte, two-byte big-endian modulus length, modulus bytes in reverse order,
		// status.
		if (out[0] != (byte) 0x45) {
			return null;
		}
		len = out[1];
		pos = 2+len;
		if (out[pos] != (byte) 0x4E) {
			return null;
		}
		publicKeyRSAParams = new PublicKeyRSAParams();
		publicKeyRSAParams.e = new byte[len];
		// Reading backwards from the tag turns the card's order into big-endian: exponent bytes 01
		// 00 01 00 become 00 01 00 01.
		for (int i = 0; i < len; i++) {
			publicKeyRSAParams.e[i] = out[pos-1-i];
		}
		len = ((out[pos+2]<<8)&0xFF00)|(out[pos+3]&0xFF);
		publicKeyRSAParams.n = new byte[len];
		// pos now points just past the modulus, so reading back from pos - 1 reverses it the same
		// way.
		pos += len + 4;
		for (int i = 0; i < len; i++) {
			publicKeyRSAParams.n[i] = out[pos-1-i];
		}
		return publicKeyRSAParams;
	}
	
/**
 * SM2 public point as 32-byte x and y coordinates.
 */
private class PublicKeySM2Params {
	public byte[] x = null;
	public byte[] y = null;
}
	/**
	 * 读取SM2公钥
	 * @param mContainerIndex
	 * @param type
	 * @return
	 */
	public PublicKeySM2Params readPublicKeySM2(int mContainerIndex, int type) {
		int sid = mContainerIndex + 1;
		int kid = 0;
		int usage = 0;
		PublicKeySM2Params publicKeySM2Params = null;
		
		// Usage 0x1A and key ID 2*sid for the encryption key, 0x19 and 2*sid - 1 for the signing
		// key; otherwise the same request as readPublicKeyRSA.
		if (type == 0) {
			usage = 0x1A;
			kid = sid*2;
		} else {
			usage = 0x19;
			kid = sid*2-1;
		}
		
		byte[] in = new byte[5];
		in[0] = (byte) (0x80|(0x1F&sid));
		in[1] = (byte) 0xE6;
		in[2] = (byte) (0xFF&usage);
		in[3] = (byte) (0xFF&kid);
		in[4] = (byte) 0x00;
		
		byte[] out = transmitApdu(in);
		if ((out == null) || (out.length < 2)) {
			return null;
		}
		if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
			return null;
		}
		
		// The response must be exactly 64 bytes, x then y, plus the status.
		if (out.length != 66) {
			return null;
		}
		
		publicKeySM2Params = new PublicKeySM2Params();
		publicKeySM2Params.x = new byte[32];
		publicKeySM2Params.y = new byte[32];
		System.arraycopy(out, 0, publicKeySM2Params.x, 0, 32);
		System.arraycopy(out, 32, publicKeySM2Params.y, 0, 32);

		return publicKeySM2Params;
	}
	
	/**
	 * Selects fid, leaving it selected for later reads and writes, and takes the size from the two
	 * bytes just before the status word. length[0] stays -1 on failure; 0x6A82 returns -7, other
	 * errors 0.
	 */
	public int getBinaryFileLength(int fid, int[] length) {
		byte[] out = null;
		length[0] = -1;
		
		out = selectFile(fid);
		if ((out == null) || (out.length < 4)) {
			return 0;
		}

		if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
			if ((out[out.length-2] == (byte) 0x6A) && (out[out.length-1] == (byte) 0x82)) {
				return -7;
			}
			return 0;
		}
		
		length[0] = ((0xFF00&(out[out.length-4]<<8)) | (0xFF&(out[out.length-3])));
		return 1;
	}
	
	/**
	 * 根据容器标签找空容器位置
	 * @param label
	 * @return
	 */
	public int getEmptyContainerPos(byte[] label) {
		// Scans from index 7 down to 0 so the lowest free index is the one kept; with containers 0
		// and 3 free it returns 0. Returns -1 when a used container already has this label, or
		// when none is free.
		int index = -1;
		int len = label.length;
		byte[] temp =  new byte[64];
		
		for (int i = 7; i >=0; i--) {
			if (this.m_containers[i].m_type == 0) {
				index = i;
			} else {
				// The label is cut to 63 bytes and zero padded to 64, matching how updateContainer
				// stores it.
				if (len > 63) {
					len = 63;
				}
				System.arraycopy(label, 0, temp, 0, len);
				
				// 已存在同名容器
				if ((this.m_containers[i].m_label.length != 0)
						&& (Arrays.equals(this.m_containers[i].m_label, temp))) {
					return -1;
				}
			}
		}
		return index;
	}
	
	/**
	 * 创建容器
	 * @param index
	 * @param label
	 * @return
	 */
	public int createContainer(int index, byte[] label) {
		byte[] out = null; 
		int sid = index + 1;
		// Container file 0x4000 + sid.
		int fid = this.CONTAINER_INDEX_START + sid;
		byte[] data = new byte[64];
		Arrays.fill(data, (byte)0);
		int len = label.length;
		if (len > 64) {
			len = 64;
		}
		System.arraycopy(label, 0, data, 0, len);
		
		// Create command with Lc 0x53 (83 bytes): two-byte file ID, two-byte size 0x2800, a header
		// with the short ID at byte 11 of the APDU, eight 0x10 bytes, two zeros, then the 64-byte
		// zero-padded label.
		byte[] apdu = new byte[88];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0xE0;
		apdu[2] = (byte) 0x02;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x53;
		apdu[5] = (byte) (0xFF & (fid>>8));
		apdu[6] = (byte) (0xFF & fid);
		apdu[7] = (byte) (0xFF & (this.CONTAINER_LENGTH_MAX>>8));
		apdu[8] = (byte) (0xFF & this.CONTAINER_LENGTH_MAX);
		apdu[9] = (byte) 0x10;
		apdu[10] =  (byte) 0x00;
		apdu[11] = (byte) (0xFF & sid);
		apdu[12] = (byte) 0x10;
		apdu[13] = (byte) 0x31;
		for (int i = 14; i <= 21; i++) {
			apdu[i] = (byte) 0x10;
		}
		apdu[22] = (byte)0x00;
		apdu[23] = (byte)0x00;
		System.arraycopy(data, 0, apdu, 24, 64);
		
		out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		// 0x9000 gives 1, 0x6982 -8, 0x6985 -6 (which DeviceGenerateKeypair answers by deleting
		// and recreating the file), anything else 0.
		if ((out[out.length-2] == (byte) 0x90) && (out[out.length-1] == (byte) 0x00)) {
			return 1;
		} else if ((out[out.length-2] == (byte) 0x69) && (out[out.length-1] == (byte) 0x82)) {
		    return -8;
		} else if ((out[out.length-2] == (byte) 0x69) && (out[out.length-1] == (byte) 0x85)) {
		    return -6;
		}
		return 0;
	}
	
	/**
	 * 删除容器
	 * @param index
	 * @return
	 */
	public int deleteContainer(int index) {
		// Removes file 0x4000 + index + 1, with deleteFile's return codes.
		return deleteFile(this.CONTAINER_INDEX_START + index + 1);		
	}
	
	/**
	 * 删除文件
	 * @param fid
	 * @return
	 */
	public int deleteFile(int fid) {
		// Delete command 80 EE 02 00 02 with the two-byte file ID; results 1, -8 for 0x6982, -6
		// for 0x6985, else 0.
		byte[] apdu = new byte[7];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0xEE;
		apdu[2] = (byte) 0x02;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x02;
		apdu[5] = (byte)( 0xFF & (fid>>8));
		apdu[6] = (byte) (0xFF & fid);
		
		byte[] out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		if ((out[out.length-2] == (byte) 0x90) && (out[out.length-1] == (byte) 0x00)) {
			return 1;
		} else if ((out[out.length-2] == (byte) 0x69) && (out[out.length-1] == (byte) 0x82)) {
		    return -8;
		} else if ((out[out.length-2] == (byte) 0x69) && (out[out.length-1] == (byte) 0x85)) {
			return -6;
		}
		return 0;
	}
	
	/**
	 * 生成公私钥对
	 * @param index
	 * @param keybits
	 * @return
	 */
	public int generateKeypair(int index, int keybits) {
		byte[] out = null; 
		// The key always goes into the container's signing key slot, 2*sid - 1.
		int KID = (index+1) * 2 - 1;
		int USAGE;
		// Usage 0x19 for 256-bit keys, 0x29 for 1024 or 2048 bits; other sizes return 0 without a
		// card call.
		if (keybits == 256) {
			USAGE = 0x19;
		} else if ((keybits == 1024) || (keybits == 2048)) {
			USAGE = 0x29;
		} else {
			return 0;
		}
		byte[] apdu = new byte[16];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0xE2;
		apdu[2] = (byte) 0x00;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x06;
		// Data: big-endian key size, container short ID, key ID, usage, then fixed bytes; index 1
		// with 2048 bits starts 08 00 02 03 29.
		apdu[5] = (byte) (0xFF & (keybits>>8));
		apdu[6] = (byte) (0xFF & keybits);
		apdu[7] = (byte) (0xFF & (index+1));
		apdu[8] = (byte) (0xFF & KID);
		apdu[9] = (byte) (0xFF & USAGE);
		apdu[10] = (byte) 0x10;
		apdu[11] = (byte) 0x10;
		apdu[12] = (byte) 0x31;
		apdu[13] = (byte) 0x31;
		apdu[14] = (byte) 0xFF;
		apdu[15]  = (byte)0x31;
		
		out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		if ((out[out.length-2] == (byte) 0x90) && (out[out.length-1] == (byte) 0x00)) {
			return 1;
		} else if ((out[out.length-2] == (byte) 0x69) && (out[out.length-1] == (byte) 0x82)) {
		    return -8;
		}
		return 0;
	}
	
	/**
	 * 更新容器文件
	 * @param index
	 * @param container_type
	 * @param label
	 * @param sign_key_id
	 * @param sign_cert_id
	 * @param enc_key_id
	 * @param enc_cert_id
	 * @return
	 */
	public int updateContainer(int index, int container_type, byte[] label, int sign_key_id,
			int sign_cert_id, int enc_key_id, int enc_cert_id) {
		Integer len = new Integer(0);
		// Key and certificate IDs are always derived from index: signing key 2*sid - 1, encryption
		// key 2*sid, certificates 0x3000 plus those, short IDs 8 + sid and 16 + sid. The matching
		// arguments are only compared with -1, which means leave unchanged.
		int container_sid = index + 1;
		int signkeyid = container_sid * 2 - 1;
		int enckeyid = container_sid * 2;
		byte[] data = new byte[this.CONTAINER_INFO_LENGTH];
		
		m_containers[index].m_container_id = this.CONTAINER_INDEX_START + index + 1;
		m_containers[index].m_container_sid = index + 1;
		if (container_type != -1) {
			this.m_containers[index].m_type = container_type;
		}
		
		// A label replaces the stored one, cut to 63 bytes so at least one zero follows; null or
		// empty keeps the old label.
		if ((label != null) && (label.length > 0)) {
			len = label.length;
			if (len > 63) {
				len = 63;
			}
			Arrays.fill(m_containers[index].m_label, (byte)0);
			System.arraycopy(label, 0, m_containers[index].m_label, 0, len);
		}
		
		if (sign_key_id != -1) {
			this.m_containers[index].m_sign_keypair_id = signkeyid;
		}
		
		if (sign_cert_id != -1) {
			this.m_containers[index].m_sign_certificate_id = this.CERTIFICATE_INDEX_START + signkeyid;
			this.m_containers[index].m_sign_certificate_sid = 8 + container_sid;
		}
		
		if (enc_key_id != -1) {
			this.m_containers[index].m_enc_keypair_id = enckeyid;
		}
		
		if (enc_cert_id != -1) {
			this.m_containers[index].m_enc_certificate_id = this.CERTIFICATE_INDEX_START + enckeyid;
			this.m_containers[index].m_enc_certificate_sid = 16 + container_sid;
		}
		
		// Serialised in the record layout getAllContainerInfo reads.
		data[0] = (byte) (0xFF & this.m_containers[index].m_type);
		data[1] = (byte) (0xFF & (m_containers[index].m_container_id>>8));
		data[2] = (byte) (0xFF & this.m_containers[index].m_container_id);
		data[3] = (byte) (0xFF & this.m_containers[index].m_container_sid);
		data[4] = (byte) (0xFF & this.m_containers[index].m_sign_keypair_id);
		data[5] = (byte) (0xFF & (this.m_containers[index].m_sign_certificate_id>>8));
		data[6] = (byte) (0xFF & m_containers[index].m_sign_certificate_id);
		data[7] = (byte) (0xFF & m_containers[index].m_sign_certificate_sid);
		data[8] = (byte) (0xFF & m_containers[index].m_enc_keypair_id);
		data[9] = (byte) (0xFF & (m_containers[index].m_enc_certificate_id>>8));
		data[10] = (byte) (0xFF & m_containers[index].m_enc_certificate_id);
		data[11] = (byte) (0xFF & m_containers[index].m_enc_certificate_sid);
		System.arraycopy(m_containers[index].m_label, 0, data, 12, 64);
		
		// Record offset 128 + index*76, e.g. index 3 writes at 356.
		int offset = 128 + index * this.CONTAINER_INFO_LENGTH;
		// Selecting the master file here is what makes writeBinaryFile target it.
		int rv = getBinaryFileLength(this.MASTER_FILE_ID, new int[1]);
		if (rv != 1) {
			return rv;
		}
		
		return writeBinaryFile(offset, data, this.CONTAINER_INFO_LENGTH);
	}
	
	/**
	 * 通过密钥标签和密钥用法获取密钥对句柄
	 * @param label
	 * @param type
	 * @return
	 */
	public SPI_KEYPAIR_HANDLE getSignKeypair(byte[] label, int type) {
		// Linear scan of the first m_keypairCount slots for the given keytype and an identical
		// label array; null when none matches.
		for (int i =0; i < this.m_keypairCount; i++) {
			if ((this.m_keypairs[i].m_keytype == type) 
					&& (Arrays.equals(this.m_keypairs[i].m_label, label))) {
				return this.m_keypairs[i];
			}
		}
		return null;
	}
	
	public byte[] encKeyPairBlob(SPI_KEYPAIR_HANDLE hKeypair, byte[] keyblob) {
		
		return new byte[0];
	}
	
	/**
	 * Only the first code of each GetCipherAlgoID pair is accepted. With padding, n = 16 - len %
	 * 16 bytes of value n are appended, so 20 bytes gain twelve 0x0C bytes and 32 bytes a whole
	 * block of 0x10.
	 */
	public byte[] ecbEncrypt(int algo, int padding, byte[] key, byte[] clear) {
		byte[] newClear = null;
		int clearLen = clear.length;
		byte[] out = null;
		int INS;
		if (algo == 50331648) {
			INS = 0x40;
		} else if (algo == 62914560) {
			INS = 0x42;
		} else if (algo == 75497472) {
			INS = 0x44;
		} else {
			return new byte[0];
		}
		
		if (padding != 0) {
			int paddingLen = 16 - clearLen%16;
			newClear = new byte[clearLen + paddingLen];
			if (newClear == null) {
				return new byte[0];
			}
			Arrays.fill(newClear, (byte)paddingLen);
			System.arraycopy(clear, 0, newClear, 0, clear.length);
			clearLen += paddingLen;
			clear = newClear;
		}
		
		byte[] apdu = null;
		// APDU: P1 0xFD, P2 the number of 16-byte blocks, data the 16-byte key then input; Lc is
		// one byte while key plus input stays under 256, otherwise extended.
		if (clearLen+16 < 256) {
			apdu = new byte[21+clearLen];
			apdu[0] = (byte) 0x00;
			apdu[1] = (byte) (0xFF & INS);
			apdu[2] = (byte) 0xFD;
			apdu[3] = (byte) (0xFF & clearLen/16);
			apdu[4] = (byte) (0xFF & (clearLen + 16));
			System.arraycopy(key, 0, apdu, 5, 16);
			System.arraycopy(clear, 0, apdu, 21, clearLen);
			
		} else {
			apdu = new byte[23+clearLen];
			apdu[0] = (byte) 0x00;
			apdu[1] = (byte) (0xFF & INS);
			apdu[2] = (byte) 0xFD;
			apdu[3] = (byte) (0xFF & clearLen/16);
			apdu[4] = (byte) 0;
			apdu[5] = (byte) (0xFF & ((clearLen + 16)>>8));
			apdu[6] = (byte) (0xFF & (clearLen + 16));
			System.arraycopy(key, 0, apdu, 7, 16);
			System.arraycopy(clear, 0, apdu, 23, clearLen);
		}
		
		out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return new byte[0];
		}
		if ((out[out.length-2] == (byte) 0x90) 
				&& (out[out.length-1] == (byte) 0x00)) {
			byte[] cipher = new byte[out.length-2];
			System.arraycopy(out, 0, cipher, 0, out.length-2);
			return cipher;
		}
		return new byte[0];
	}
	
	public byte[] rsaPkcs1V1_5Encrypt(byte[] n, byte[] in) {
		return new byte[0];
	}
	
	/**
	 * Writes a SCAENCKP blob into encValue, which the caller must size: header, version 1,
	 * algorithm 1, body length filled in last, then modulus length and modulus, exponent length 3
	 * and 01 00 01, algo, key length and encrypted key, ciphertext length and ciphertext.
	 * importRSAKeyPair parses the body in this order.
	 */
	public int encodeEncRSAKeyPair(byte[] n, int algo, byte[] key, byte[] cipher, byte[] encValue, int[] encLen) {
		int pos = 0;
		String header = "SCAENCKP";
		byte[] headerBytes = header.getBytes();
		
		System.arraycopy(headerBytes, 0, encValue, 0, headerBytes.length);
		pos += headerBytes.length;
		
		byte[] buf = int2buf(1);	//version
		if (buf.length == 0) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, pos, buf.length);
		pos += 4;
		
		buf = int2buf(1);	//algo
		if (buf.length == 0) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, pos, buf.length);
		pos+=4;
		
		// Bytes 16–19 are skipped here and filled at the end with pos - 20, the value
		// DeviceImportKeypair checks against the blob size.
		pos += 4;	//预留len
		buf = int2buf(n.length);
		if (buf.length == 0) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, pos, buf.length);
		pos += 4;
		
		System.arraycopy(n, 0, encValue, pos, n.length);
		pos += n.length;
		
		int len = 3;
		buf = int2buf(len);
		if (buf.length == 0) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, pos, buf.length);
		pos += 4;
		
		encValue[pos] = 0x01;
		encValue[pos+1] = 0;
		encValue[pos+2] = 0x01;
		pos += len;
		
		buf = int2buf(algo);
		if (buf.length == 0) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, pos, buf.length);
		pos += 4;
		
		buf = int2buf(n.length);
		if (buf.length == 0) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, pos, buf.length);
		pos += 4;
		
		byte[] result = rsaPkcs1V1_5Encrypt(n, key);
		if ((result == null) || (result.length == 0)) {
			return 0;
		}
		System.arraycopy(result, 0, encValue, pos, result.length);
		pos += result.length;
		
		buf = int2buf(cipher.length);
		if (buf.length == 0) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, pos, buf.length);
		pos += 4;
		
		System.arraycopy(cipher, 0, encValue, pos, cipher.length);
		pos += cipher.length;
		
		encLen[0] = pos;
		len = pos-20;
		buf = int2buf(len);
		System.arraycopy(buf, 0, encValue, 16, buf.length);
		return 1;
	}
	
	public int sm2Encrypt(byte[] x2, byte[] y2, byte[] in, byte[] out, Integer outLen) {
		
		return 0;
	}
	
	/**
	 * SM2 counterpart of encodeEncRSAKeyPair: header, version 1, algorithm 4, body length filled
	 * last, curve 7, 0x04 plus x2 and y2, algo, length key.length + 97 and the encrypted key, 0x04
	 * plus x and y, ciphertext length and ciphertext; importSM2KeyPair reads this layout.
	 */
	public int encodeEncSM2KeyPair(byte[] x2, byte[] y2, int algo, byte[] key, byte[] x, byte[] y, byte[] cipher, 
			byte[] encValue, int[] encLen) {
		int pos = 0;
		String header = "SCAENCKP";
		byte[] headerBytes = header.getBytes();
		
		System.arraycopy(headerBytes, 0, encValue, 0, headerBytes.length);
		pos += headerBytes.length;
		byte[] buf = int2buf(1);
		if ((buf == null) || (buf.length == 0)) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, pos, buf.length);
		pos += buf.length;
		
		buf = int2buf(4);
		if ((buf == null) || (buf.length == 0)) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, pos, buf.length);
		pos += buf.length;
		
		pos += 4;
		
		buf = int2buf(7);
		if ((buf == null) || (buf.length == 0)) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, pos, buf.length);
		pos += buf.length;
		
		encValue[pos] = 0x04;
		pos++;
		
		int len = 32;
		System.arraycopy(x2, 0, encValue, pos, len);
		pos += len;
		
		System.arraycopy(y2, 0, encValue, pos, len);
		pos += len;
		
		buf = int2buf(algo);
		if ((buf == null) || (buf.length == 0)) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, pos, buf.length);
		pos += buf.length;
		
		// 97 = a 65-byte point plus 32 more bytes on top of the key, so a 16-byte key gives 113.
		len = key.length + 97;
		buf = int2buf(len);
		if ((buf == null) || (buf.length == 0)) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, pos, buf.length);
		pos += buf.length;
		
		byte[] result = new byte[len];
		Integer resultLen = new Integer(len);
		int rv = sm2Encrypt(x2, y2, key, result, resultLen);
		if (rv == 0) {
			return 0;
		}
		System.arraycopy(result, 0, encValue, pos, len);
		pos += len;
		
		encValue[pos] = 0x4;
		pos++;
		
		len = x.length;
		System.arraycopy(x, 0, encValue, pos, x.length);
		pos += len;
		
		len = y.length;
		System.arraycopy(y, 0, encValue, pos, y.length);
		pos += len;
		
		buf = int2buf(cipher.length);
		if ((buf == null) || (buf.length == 0)) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, pos, buf.length);
		pos += buf.length;
		
		System.arraycopy(cipher, 0, encValue, pos, cipher.length);
		pos += cipher.length;
		
		encLen[0] = pos;
		len = pos - 20;
		buf = int2buf(len);
		if ((buf == null) || (buf.length == 0)) {
			return 0;
		}
		System.arraycopy(buf, 0, encValue, 16, buf.length);
		return 1;
	}
	
	/**
	 * Big-endian 4-byte read at start; returns 0 for null, short or out-of-range input, which
	 * callers cannot tell from a stored 0. Bytes 00 00 01 18 give 280.
	 */
	public int decodeint(byte[] data, int start) {
		if ((data==null) || (data.length<4)) {
			return 0;
		}
		if (start + 4 > data.length) {
			return 0;
		}
		int i = (data[start]<<24)&0xFF000000 
				| (data[start+1]<<16)&0xFF0000
				| (data[start+2]<<8)&0xFF00
				| (data[start+3]&0xFF);
		return i;
	}
	
	/**
	 * Big-endian 4-byte encoding, e.g. 280 becomes 00 00 01 18; the result always has four bytes.
	 */
	public byte[] int2buf(int value) {
		int v = value;
		byte[] buf = new byte[4];
		buf[0] = (byte)(0xFF&(v>>24));
		buf[1] = (byte)(0xFF&(v>>16));
		buf[2] = (byte)(0xFF&(v>>8));
		buf[3] = (byte)(0xFF&(v));
		return buf;
	}
	
	/**
	 * Loads a wrapped session key into the container of hSignKeypair, then sets or resets the IV.
	 */
	public int setSessionKey(SPI_KEYPAIR_HANDLE hSignKeypair, int algo, byte[] encKey, byte[] param) {
		SPI_DEVICE_HANDLE hDevice = hSignKeypair.m_device;
		int container_sid = hSignKeypair.m_index + 1;
		int sign_kid = 2 * container_sid - 1;
		int rv = 0;
		byte[] out = null;
		byte usage;
		// Usage 0x12 for type-33 containers, 0x22 for the others.
		if (hDevice.m_containers[hSignKeypair.m_index].m_type == 33) {
			usage = (byte) 0x12;
		} else {
			usage = (byte) 0x22;
		}
		byte bAlgo;
		
		// CLA encodes the algorithm pair as 0x00, 0x80 or 0xC0; unlisted codes return 0 before any
		// card traffic.
		if ((algo == 62914560)
				|| (algo == 67108864)) {
			bAlgo = 0x00;
		} else if ((algo == 50331648)
				|| (algo == 54525952)) {
			bAlgo = (byte) 0x80;
		} else if ((algo == 75497472)
				|| (algo == 79691776)) {
			bAlgo = (byte) 0xC0;
		} else {
			return 0;
		}
		
		byte[] apdu = null;
		// Lc counts the container short ID and signing key ID placed before encKey; a 256-byte key
		// gives Lc 258, sent extended as 00 01 02.
		if ((encKey.length + 2) < 256) {
			apdu = new byte[7 + encKey.length];
			apdu[1] = (byte) 0xD0;
			apdu[2] = (byte) 0x00;
			apdu[3] = usage;
			apdu[4] = (byte) (0xFF & (encKey.length + 2));
			apdu[5] = (byte) (0xFF & container_sid);
			apdu[6] = (byte) (0xFF & sign_kid);
			System.arraycopy(encKey, 0, apdu, 7, encKey.length);
		
		} else {
			apdu = new byte[9 + encKey.length];
			apdu[1] = (byte) 0xD0;
			apdu[2] = (byte) 0x00;
			apdu[3] = usage;
			apdu[4] = 0;
			apdu[5] = (byte) (0xFF & ((encKey.length+2)>>8));
			apdu[6] = (byte) (0xFF & (encKey.length+2));
			apdu[7] = (byte) (0xFF & container_sid);
			apdu[8] = (byte) (0xFF & sign_kid);
			System.arraycopy(encKey, 0, apdu, 9, encKey.length);
		}
		// CLA is set after both branches so they share it.
		apdu[0] = bAlgo;
		
		out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)){
			return 0;
		}
		
		rv = ((0xFF&(out[out.length-2]))<<8) | (0xFF&out[out.length-1]);
		if (rv != 0x9000) {
			if (rv == 0x6982) {
				return -8;
			}
			return 0;
		}
		
		//设置向量
		if (isCBCMode(algo) == 1) {
			if (param.length < 16) {
				return 0;
			}
			apdu = new byte[21];
			apdu[0] = (byte) 0x80;
			apdu[1] = (byte) 0xD2;
			apdu[2] = (byte) 0x02;
			apdu[3] = (byte) 0x00;
			apdu[4] = (byte) 0x10;
			System.arraycopy(param, 0, apdu, 5, 16);
		} else {
			apdu = new byte[5];
			apdu[0] = (byte) 0x80;
			apdu[1] = (byte) 0xD2;
			apdu[2] = (byte) 0x01;
			apdu[3] = (byte) 0x00;
			apdu[4] = (byte) 0x00;
		}
		out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		if ((out[out.length-2] == (byte) 0x90) 
				&& (out[out.length-1] == (byte) 0x00)) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Parses the body of a SCAENCKP RSA blob and installs the encryption key in hKeypair's
	 * container. Order: modulus and exponent must equal the container's signing public key read
	 * from the card, then setSessionKey loads the wrapped key, the encrypted key material goes out
	 * with 80 D5, and the container record gains its encryption key ID.
	 */
	public int importRSAKeyPair(SPI_KEYPAIR_HANDLE hKeypair, byte[] keyblob) {
		int pos = 0;
		
		if (hKeypair == null) {
			return 0;
		}
		if ((keyblob == null) || (keyblob.length == 0)) {
			return 0;
		}
		
		byte[] in = new byte[2048];
		byte[] out = new byte[2048];
		int outLen = out.length;
		SPI_DEVICE_HANDLE hDevice = hKeypair.m_device;
		
		byte[] rsaKeyInfo = new byte[11];
		
		int keyblobLen = keyblob.length;
		if (keyblobLen < 20) {
			return 0;
		}
		int len = decodeint(keyblob, pos);
		pos += 4;
		
		PublicKeyRSAParams publicKeyRSAParams = hKeypair.m_device.readPublicKeyRSA(
				hKeypair.m_index, 1);
		if (publicKeyRSAParams == null) {
			return 0;
		}
		byte[] n = publicKeyRSAParams.n;
		if ((n == null) || (n.length == 0)) {
			return 0;
		}
		int nLen = n.length;
		
		byte[] e = publicKeyRSAParams.e;
		if ((e== null) || (e.length == 0)) {
			return 0;
		}
		int eLen = e.length;
		
		// The blob's modulus must have the card key's length and identical bytes.
		if (len != nLen) {
			return 0;
		}
		
		// Enough bytes must remain for the modulus plus at least 16 more.
		if ((keyblobLen -pos) < len + 16) {
			return 0;
		}
		byte[] temp = new byte[len];
		System.arraycopy(keyblob, pos, temp, 0, len);
		if (!Arrays.equals(temp, n)) {
			return 0;
		}
		pos += len;
		
		len = decodeint(keyblob, pos);
		pos += 4;
		// Exponent length must be 1 to 4; the card exponent is treated as 4 bytes whose leading 4
		// - len bytes must be zero, so card 00 01 00 01 with blob length 3 compares 01 00 01.
		if (len > 4) {
			return 0;
		}
		if (len <= 0) {
			return 0;
		}
		
		int i = 0;
		for (i = 0; i < 4 - len; i++) {
			if (e[i] != 0) {
				return 0;
			}
		}
		
		if ((keyblobLen - pos) < len + 12) {
			return 0;
		}
		
		byte[] e2 = new byte[len];
		System.arraycopy(e, i, e2, 0, len);
		byte[] temp3 = new byte[len];
		System.arraycopy(keyblob, pos, temp3, 0, len);
		if (!Arrays.equals(e2, temp3)) {
			return 0;
		}
		pos += len;
		
		int algo = decodeint(keyblob, pos);
		pos += 4;
		if ((keyblobLen - pos) < 8) {
			return 0;
		}
		
		int encKeyLen = decodeint(keyblob, pos);
		pos += 4;
		
		int encKeyPos = pos;
		if (encKeyLen <= 0) {
			return 0;
		}
		// Wrapped key length must equal the modulus length, e.g. 256 bytes for a 2048-bit key.
		if (encKeyLen != nLen) {
			return 0;
		}
		
		pos += encKeyLen;
		if ((keyblobLen - pos) < 4) {
			return 0;
		}
		int cipherLen = decodeint(keyblob, pos);
		pos += 4;
		int cipherPos = pos;
		if (cipherLen <= 0) {
			return 0;
		}
		
		// The ciphertext must reach exactly to the end of the blob.
		if ((keyblobLen - pos) != cipherLen) {
			return 0;
		}
		
		byte[] enckey = new byte[encKeyLen];
		System.arraycopy(keyblob, encKeyPos, enckey, 0, encKeyLen);
		//2. 调用setSessionKey设置会话密钥
		int rv = setSessionKey(hKeypair, algo, enckey, null);
		if (rv != 1) {
			return rv;
		}
		
		//rsaKeyInfo
		rsaKeyInfo[0] = (byte) (0xFF & (hKeypair.m_bits>>8));
		rsaKeyInfo[1] = (byte) (0xFF & hKeypair.m_bits);
		rsaKeyInfo[2] = (byte) (0xFF & (hKeypair.m_index+1));
		rsaKeyInfo[3] = (byte) (0xFF & (2*(hKeypair.m_index+1)));
		rsaKeyInfo[4] = (byte) 0x22;
		rsaKeyInfo[5] = (byte) 0x10;
		rsaKeyInfo[6] = (byte) 0x10;
		rsaKeyInfo[7] = (byte) 0x31;
		rsaKeyInfo[8] = (byte) 0x31;
		rsaKeyInfo[9] = (byte) 0xFF;
		rsaKeyInfo[10] = (byte) 0x31;
		
		in[0] = (byte) 0x80;
		in[1] = (byte) 0xD5;
		in[2] = (byte) 0x00;
		in[3] = (byte) 0x00;
		
		int inLen;
		// Lc covers the 11-byte key info plus ciphertext; from 256 up it is sent extended.
		if ((cipherLen+11) < 256) {
			in[4] = (byte) (0xFF & (cipherLen+11));
			System.arraycopy(rsaKeyInfo, 0, in, 5, 11);
			System.arraycopy(keyblob, cipherPos, in, 16, cipherLen);
			inLen = cipherLen+16;
		} else {
			in[4] = (byte) 0;
			in[5] = (byte) (0xFF & ((cipherLen+11)>>8));
			in[6] = (byte) (0xFF & (cipherLen+11));
			System.arraycopy(rsaKeyInfo, 0, in, 7, 11);
			System.arraycopy(keyblob, cipherPos, in, 18, cipherLen);
			inLen = cipherLen+18;
		}
		
		byte[] temp7 = new byte[inLen];
		System.arraycopy(in, 0, temp7, 0, inLen);
		// sendApdu returns the status word directly.
		rv = sendApdu(temp7, out, outLen);
		if (rv != 0x9000) {
			if (rv == 0x6982) {
				return -8;
			}
			return 0;
		}
		
		// Records encryption key ID 2*sid in the container record.
		rv = updateContainer(hKeypair.m_index, -1, null, -1, -1, 
				(hKeypair.m_index+1)*2, -1);
		if (rv != 1) {
			return rv;
		}
		return 1;
	}
	
	/**
	 * Parses the body of a SCAENCKP SM2 blob: curve 7, 0x04 and a point equal to the container's
	 * signing public key, algo, a wrapped key of at least 97 bytes, 0x04 and the new public point,
	 * then a length-prefixed private part of 32 to 64 bytes. setSessionKey loads the wrapped key
	 * and the key material goes out as one 144-byte 80 D8 command.
	 */
	public int importSM2KeyPair(SPI_KEYPAIR_HANDLE hKeypair, byte[] keyblob) {
		int pos = 0;
		
		if (hKeypair == null) {
			return 0;
		}
		if ((keyblob == null) || (keyblob.length == 0)) {
			return 0;
		}
		
		byte[] x = null;
		byte[] y = null;
		byte[] encKey = new byte[256];
		byte[] importData = new byte[128];
		byte[] in = new byte[2048];
		byte[] out = new byte[2048];
		int outLen = out.length;
		SPI_DEVICE_HANDLE hDevice = hKeypair.m_device;
		
		byte[] sm2KeyInfo = new byte[11];
		
		int keyblobLen = keyblob.length;
		if (keyblobLen < 16) {
			return 0;
		}

		int curve = decodeint(keyblob, pos);
		pos += 4;
		if (curve != 7) {
			return 0;
		}
		
		if (keyblob[pos] != (byte) 0x04) {
			return 0;
		}
		pos ++;
		if (keyblobLen < 76) {
			return 0;
		}

		PublicKeySM2Params publicKeySM2Params = hKeypair.m_device.readPublicKeySM2(
				hKeypair.m_index, 1);
		if (publicKeySM2Params == null) {
			return 0;
		}
		x = publicKeySM2Params.x;
		y = publicKeySM2Params.y;
		
		if (!compareBytes(keyblob, pos, x, 0, 32)) {
			return 0;
		}
		pos += 32;
		
		if (!compareBytes(keyblob, pos, y, 0, 32)) {
			return 0;
		}
		pos += 32;
		
		int algo = decodeint(keyblob, pos);
		pos += 4;
		if ((keyblobLen - pos) < 8) {
			return 0;
		}
		int encKeyLen = decodeint(keyblob, pos);
		pos += 4;
		
		int encKeyPos = pos;
		if (encKeyLen < (1 + 32 + 32 + 32)) {
			return 0;
		}
		
		if (keyblob[pos] != (byte) 0x04) {
			return 0;
		}
		
		// The wrapped key is reordered for the card: the first 65 bytes stay, the next 16 move to
		// positions 97–112 and the following 32 to 65–96, the same first-65, last-32, middle order
		// decryptSM2 uses.
		copyBytes(keyblob, pos, encKey, 0, 65);
		pos += 65;
		
		copyBytes(keyblob, pos, encKey, 65 + 32, 16);
		pos += 16;
		
		copyBytes(keyblob, pos, encKey, 65, 32);
		pos += 32;
		
		if ((keyblobLen - pos) < 65) {
			return 0;
		}
		if (keyblob[pos] != (byte) 0x04) {
			return 0;
		}
		pos++;
		
		// importData holds zeros in bytes 0–15, the private part in 16–63 and the new x and y in
		// 64–127.
		Arrays.fill(importData, (byte)0x00);
		copyBytes(keyblob, pos, importData, 64, 32 + 32);
		pos += 64;
		
		if ((keyblobLen - pos) < 4) {
			return 0;
		}
		// The private part's length must be non-zero, between 32 and 64, and exactly the rest of
		// the blob.
		int len = decodeint(keyblob, pos);
		if (len == 0) {
			return 0;
		}
		pos += 4;
		
		if ((keyblobLen - pos) != len) {
			return 0;
		}
		
		if ((len < 32) || (len > 64)) {
			return 0;
		}
		
		copyBytes(keyblob, pos, importData, 16, 48);
		pos += 48;
		
		//setSessionKey
		int rv = setSessionKey(hKeypair, algo, encKey, null);
		if (rv != 1) {
			return rv;
		}
		
		//sm2KeyInfo
		sm2KeyInfo[0] = (byte) (0xFF & (hKeypair.m_bits>>8));
		sm2KeyInfo[1] = (byte) (0xFF & hKeypair.m_bits);
		sm2KeyInfo[2] = (byte) (0xFF & (hKeypair.m_index+1));
		sm2KeyInfo[3] = (byte) (0xFF & (2*(hKeypair.m_index+1)));
		sm2KeyInfo[4] = (byte) 0x12;
		sm2KeyInfo[5] = (byte) 0x10;
		sm2KeyInfo[6] = (byte) 0x10;
		sm2KeyInfo[7] = (byte) 0x31;
		sm2KeyInfo[8] = (byte) 0x31;
		sm2KeyInfo[9] = (byte) 0xFF;
		sm2KeyInfo[10] = (byte) 0x31;
		
		in[0] = (byte) 0x80;
		in[1] = (byte) 0xD8;
		in[2] = (byte) 0x00;
		in[3] = (byte) 0x00;
		// Lc 139 = 11-byte key info + 128-byte importData; with the 5-byte header the command is
		// 144 bytes.
		in[4] = (byte) 139;
		
		copyBytes(sm2KeyInfo, 0, in, 5, 11);
		copyBytes(importData, 0, in, 16, 128);
		
		long inLen = 144L;
		byte[] temp = new byte[144];
		System.arraycopy(in, 0, temp, 0, 144);
		rv = sendApdu(temp, out, outLen);
		
		if (rv != 0x9000) {
			if (rv == 0x6982) {
				return -8;
			}
			return 0;
		}
		
		rv = updateContainer(hKeypair.m_index, -1, null, -1, -1, 
				(hKeypair.m_index+1)*2, -1);
		if (rv != 1) {
			return rv;
		}
		return 1;
	}
	
	/**
	 * Compares len bytes at the given offsets; any null, empty or out-of-range input gives false,
	 * the same as unequal.
	 */
	boolean compareBytes(byte[]cmp1, int start1, byte[]cmp2, int start2, int len) {
		if ((cmp1 == null) || (cmp2 == null)
				|| (cmp1.length == 0) || (cmp2.length == 0)) {
			return false;
		}
		
		if ((cmp1.length < len + start1) || (cmp2.length < len + start2)) {
			return false;
		}
		
		byte[] cmp1temp = new byte[len];
		System.arraycopy(cmp1, start1, cmp1temp, 0, len);
		
		byte[] cmp2temp = new byte[len];
		System.arraycopy(cmp2, start2, cmp2temp, 0, len);
		
		return Arrays.equals(cmp1temp, cmp2temp);
	}
	
	/**
	 * Copies len bytes, or nothing at all when an array is null, empty or too short; callers
	 * ignore the boolean.
	 */
	private boolean copyBytes(byte[] src, int srcStart, byte[] dest, int destStart, int len) {
		if ((src == null) || (src.length == 0) 
				|| (dest == null) || (dest.length == 0)) {
			return false;
		}
		
		if ((src.length  < srcStart + len) || (dest.length < destStart + len)) {
			return false;
		}
		for (int s = 0; s < len; s++) {
			dest[destStart + s] = src[srcStart + s];
		}
		return true;
	}
	
	/**
	 * Recognises the CBC member of each algorithm pair.
	 */
	public int isCBCMode(int algo) {
		if ((algo == 54525952)
				|| (algo == 67108864)
				|| (algo == 79691776)){
			return 1;
		}
		return 0;
		
	}
	
	/**
	 * Leaves fid selected when it exists.
	 */
	public int hasFile(int fid) {
		byte[] out = selectFile(fid);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		
		if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
			return 0;
		}
		return 1;
	}
	
	/**
	 * Sends an extended 84 D4 command with the 11-byte key info of the chosen key and a key body
	 * that is zero except its first four bytes, 01 00 01 00; type 0 picks the encryption key ID
	 * with usage 0x22, any other type the signing key ID with usage 0x29. Containers of types
	 * other than 17 and 18 return 1 without a card command.
	 */
	public int deleteRSAKeypair(int type, int index) {
		int kid;
		int usage;
		int container_sid = m_containers[index].m_container_sid;
		byte[] rsaKeyInfo = new byte[11];
		
		if (type == 0) {
			kid = this.m_containers[index].m_enc_keypair_id;
			usage = 0x22;
		} else {
			kid = m_containers[index].m_sign_keypair_id;
			usage = 0x29;
		}
		int keybits;
		int keyDataLen;
		// Key body size 580 bytes for type 17, 1156 for type 18.
		if (m_containers[index].m_type == 17) {
			keybits = 1024;
			keyDataLen = 580;
		} else if(m_containers[index].m_type == 18) {
			keybits = 2048;
			keyDataLen = 1156;
		} else {
			return 1;
		}
		rsaKeyInfo[0] = (byte) (0xFF & (keybits>>8));
		rsaKeyInfo[1] = (byte) (0xFF & keybits);
		rsaKeyInfo[2] = (byte) (0xFF & container_sid);
		rsaKeyInfo[3] = (byte) (0xFF & kid);
		rsaKeyInfo[4] = (byte) (0xFF & usage);
		rsaKeyInfo[5] = (byte) 0x10;
		rsaKeyInfo[6] = (byte) 0x10;
		rsaKeyInfo[7] = (byte) 0x31;
		rsaKeyInfo[8] = (byte) 0x31;
		rsaKeyInfo[9] = (byte) 0xFF;
		rsaKeyInfo[10] = (byte) 0x31;
		
		// Layout: 7-byte extended header, 11-byte key info, key body; for type 18 that is 1174
		// bytes with Lc 1167 (00 04 8F).
		byte[] apdu = new byte[18 + keyDataLen];
		Arrays.fill(apdu, (byte) 0);
		apdu[0] = (byte) 0x84;
		apdu[1] = (byte) 0xD4;
		apdu[2] = (byte) 0x00;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x00;
		apdu[5] = (byte) (0xFF & ((keyDataLen+11)>>8));
		apdu[6] = (byte) (0xFF & (keyDataLen+11));
		System.arraycopy(rsaKeyInfo, 0, apdu, 7, 11);
		apdu[18] = (byte) 0x01;
		apdu[19] = (byte) 0x00;
		apdu[20] = (byte) 0x01;
		apdu[21] = (byte) 0x00;
		byte[] out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		int rv = ((0xFF&(out[out.length-2]))<<8)
				| (0xFF&(out[out.length-1]));
		if (rv == 0x6982) {
			return -8;
		} else if (rv == 0x9000) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * SM2 counterpart: 84 D4 with Lc 0x6B (107) = 11-byte key info + 96 zero bytes; usage 0x12 for
	 * the encryption key (type 0), 0x19 for the signing key.
	 */
	public int deleteSM2Keypair(int type, int index) {
		int kid;
		int usage;
		int container_sid = m_containers[index].m_container_sid;
		int keybits = 256;
		byte[] sm2KeyInfo = new byte[11];
		if (type == 0) {
			kid = m_containers[index].m_enc_keypair_id;
			usage = 0x12;
		} else {
			kid = m_containers[index].m_sign_keypair_id;
			usage = 0x19;
		}
		
		sm2KeyInfo[0] = (byte)(0xFF &(keybits>>8));
		sm2KeyInfo[1] = (byte)(0xFF & keybits);
		sm2KeyInfo[2] = (byte)(0xFF & container_sid);
		sm2KeyInfo[3] = (byte)(0xFF & kid);
		sm2KeyInfo[4] = (byte)(0xFF & usage);
		sm2KeyInfo[5] = (byte) 0x10;
		sm2KeyInfo[6] = (byte) 0x10;
		sm2KeyInfo[7] = (byte) 0x31;
		sm2KeyInfo[8] = (byte) 0x31;
		sm2KeyInfo[9] = (byte) 0xFF;
		sm2KeyInfo[10] = (byte) 0x31;
		
		byte[] apdu = new byte[112];
		Arrays.fill(apdu, (byte)0);
		apdu[0] = (byte) 0x84;
		apdu[1] = (byte) 0xD4;
		apdu[2] = (byte) 0x00;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x6B;
		System.arraycopy(sm2KeyInfo, 0, apdu, 5, 11);
		byte[] out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		int rv = ((0xFF&(out[out.length-2]))<<8)
				| (0xFF&out[out.length-1]);
		if (rv == 0x6982) {
			return -8;
		} else if (rv == 0x9000) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Unlike updateContainer, stores the IDs exactly as passed, which is how callers write the
	 * 0xFF and 0xFFFF empty markers; -1 leaves a field unchanged, and a certificate short ID is
	 * written only together with its certificate ID.
	 */
	public int updateContainerEx(int index, int container_type, byte[] label, int sign_key_id,
			 int sign_cert_id, int sign_cert_sid,
			 int enc_key_id, int enc_cert_id, int enc_cert_sid) {
		Integer len = new Integer(0);
		
		m_containers[index].m_container_id = this.CONTAINER_INDEX_START + index + 1;
		m_containers[index].m_container_sid = index + 1;
		if (container_type != -1) {
			m_containers[index].m_type = container_type;
		}
		
		if ((label != null) && (label.length != 0)) {
			len = label.length;
			if (len > 63) {
				len = 63;
			}
			Arrays.fill(m_containers[index].m_label, (byte)0);
			System.arraycopy(label, 0, m_containers[index].m_label, 0, len);
		}
		
		if (sign_key_id != -1) {
			m_containers[index].m_sign_keypair_id = sign_key_id;
		}
		if (sign_cert_id != -1) {
			m_containers[index].m_sign_certificate_id = sign_cert_id;
			m_containers[index].m_sign_certificate_sid = sign_cert_sid;
		}
		if (enc_key_id != -1) {
			m_containers[index].m_enc_keypair_id = enc_key_id;
		}
		if (enc_cert_id != -1) {
			m_containers[index].m_enc_certificate_id = enc_cert_id;
			m_containers[index].m_enc_certificate_sid = enc_cert_sid;
		}
		
		byte[] data = new byte[this.CONTAINER_INFO_LENGTH];
		data[0] = (byte)(0xFF & m_containers[index].m_type);
		data[1] = (byte)(0xFF & (m_containers[index].m_container_id)>>8);
		data[2] = (byte)(0xFF & m_containers[index].m_container_id);
		data[3] = (byte)(0xFF & m_containers[index].m_container_sid);
		data[4] = (byte)(0xFF & m_containers[index].m_sign_keypair_id);
		data[5] = (byte)(0xFF & (m_containers[index].m_sign_certificate_id>>8));
		data[6] =  (byte)(0xFF & m_containers[index].m_sign_certificate_id);
		data[7] =  (byte)(0xFF & m_containers[index].m_sign_certificate_sid);
		data[8] =  (byte)(0xFF & m_containers[index].m_enc_keypair_id);
		data[9] =  (byte)(0xFF & (m_containers[index].m_enc_certificate_id>>8));
		data[10] = (byte)(0xFF & m_containers[index].m_enc_certificate_id);
		data[11] = (byte)(0xFF & m_containers[index].m_enc_certificate_sid);
		
		System.arraycopy(m_containers[index].m_label, 0, data, 12, 64);
		
		int offset = 128 + index * this.CONTAINER_INFO_LENGTH;
		int rv = getBinaryFileLength(this.MASTER_FILE_ID, new int[1]);
		if (rv != 1) {
			return rv;
		}
		
		rv = writeBinaryFile(offset, data, this.CONTAINER_INFO_LENGTH);
		
		return rv;
	}
	
	/**
	 * 16 is always supported; 64 only when param begins with the big-endian value 28672, and a
	 * null or short param decodes to 0 and is refused.
	 */
	public int isSupportPublicKeyAlgo(int algo, byte[] param) {
		if (algo == 16) {
			return 1;
		}
		
		if (algo == 64) {
			int hashAlgo = decodeint(param, 0);
			if (hashAlgo == 0) {
				return 0;
			}
			if (hashAlgo == 28672) {
				return 1;
			}
			return 0;
		}
		
		return 0;
	}
	
	/**
	 * Signs with the container's signing key: data 80, short ID, key ID, 0x21, then tbs, with Lc =
	 * tbs + 4. Returns the card data without the status word; 0x6982 throws AccessDeniedException
	 * and any other error PkiException.
	 */
	public byte[] signRSA(int index, byte[] tbs)
			throws PkiException {
		byte[] apdu = null;
		byte[] out = null;
		
		if (tbs.length < 256) {
			apdu = new byte[9 + tbs.length];
			apdu[0] = (byte) 0x00;
			apdu[1] = (byte) 0x2A;
			apdu[2] = (byte) 0x80;
			apdu[3] = (byte) 0x86;
			apdu[4] = (byte) (0xFF & (4 + tbs.length));
			apdu[5] = (byte) 0x80;
			apdu[6] =  (byte) (0xFF & m_containers[index].m_container_sid);
			apdu[7] =  (byte) (0xFF & m_containers[index].m_sign_keypair_id);
			apdu[8] = (byte) 0x21;
			System.arraycopy(tbs, 0, apdu, 9, tbs.length);
		} else {
			apdu = new byte[11 + tbs.length];
			apdu[0] = (byte) 0x00;
			apdu[1] = (byte) 0x2A;
			apdu[2] = (byte) 0x80;
			apdu[3] = (byte) 0x86;
			apdu[4] = (byte) 0x00;
			apdu[5] = (byte) (0xFF & ((4 + tbs.length)>>8));
			apdu[6] =  (byte) (0xFF & (4 + tbs.length));
			apdu[7] = (byte) 0x80;
			apdu[8] = (byte) (0xFF & m_containers[index].m_container_sid);
			apdu[9] = (byte) (0xFF & m_containers[index].m_sign_keypair_id);
			apdu[10] = (byte) 0x21;
			System.arraycopy(tbs, 0, apdu, 11, tbs.length);
		}
		
		out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			throw new PkiException("signature fail.");
		}
		if ((out[out.length - 2] == (byte) 0x69)
				&& (out[out.length - 1] == (byte) 0x82)) {
			throw new AccessDeniedException("permission denied.");
		}
		if ((out[out.length - 2] != (byte) 0x90)
				|| (out[out.length - 1] != (byte) 0x00)) {
			throw new PkiException("signature fail.");
		}
		byte[] buf = new byte[out.length - 2];
		System.arraycopy(out, 0, buf, 0, out.length - 2);
		return buf;
	}
	
	/**
	 * Builds a DER SEQUENCE of two INTEGERs from raw r and s; with 32-byte inputs the content
	 * stays under 128 bytes, so one length byte at buf[1] is enough. An r with its top bit set
	 * becomes 02 21 00 and 32 bytes, and an s with one leading zero byte becomes 02 1F and 31
	 * bytes.
	 */
	private byte[] encodeECCSignature(byte[] r, byte[] s) {
		// DER integers are minimal: leading zero bytes go, and one comes back only before a high bit
		r = new java.math.BigInteger(1, r).toByteArray();
		s = new java.math.BigInteger(1, s).toByteArray();
		int pos = 0;
		byte[] buf = new byte[128];
		buf[0] = 0x30;
		buf[2] = 0x02;
		if ((r[0] & 0x80) == 0) {
			buf[3] = (byte) (0xff & r.length);
			pos = 4;
		} else {
			buf[3] = (byte) (0xff & (r.length + 1));
			buf[4] = 0x00;
			pos = 5;
		}
		System.arraycopy(r, 0, buf, pos, r.length);
		pos += r.length;
		buf[pos] = 0x02;
		pos++;
		
		if ((s[0] & 0x80) == 0) {
			buf[pos] = (byte) (0xff & s.length);
			pos++;
		} else {
			buf[pos] = (byte) (0xff & (s.length + 1));
			pos++;
			buf[pos] = 0;
			pos++;
		}
		System.arraycopy(s, 0, buf, pos, s.length);
		pos += s.length;
		
		// The sequence length excludes the 30 tag and the length byte itself.
		buf[1] = (byte) (0xff & (pos-2));
		
		byte[] encode = new byte[pos];
		System.arraycopy(buf, 0, encode, 0, pos);
		return encode;
	}
	
	/**
	 * Three commands: 80 2A 90 42, the same one newHash sends but without its Le byte; 00 2A 90 81
	 * with tbs; and 00 2A 9E 00 with 42, container short ID, signing key ID and 0x11. The last
	 * answer must be 64 bytes, r then s, plus the status, and is returned DER encoded.
	 */
	public byte[] signSM2(int index, byte[] tbs) throws PkiException {
		byte[] out = null;
		byte[] apdu = new byte[4];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0x2A;
		apdu[2] = (byte) 0x90;
		apdu[3] = (byte) 0x42;
		out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			throw new PkiException("signatrue fail.");
		}
		if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
			throw new PkiException("signatrue fail.");
		}
		
		apdu = null;
		apdu = new byte[5 + tbs.length];
		apdu[0] = (byte) 0x00;
		apdu[1] = (byte) 0x2A;
		apdu[2] = (byte) 0x90;
		apdu[3] = (byte) 0x81;
		// A single Lc byte carries the length, so tbs has to fit one short APDU.
		apdu[4] = (byte) (0xFF & tbs.length);
		System.arraycopy(tbs, 0, apdu, 5, tbs.length);
		out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			throw new PkiException("signatrue fail.");
		}
		if ((out[out.length - 2] != (byte) 0x90)
				|| (out[out.length - 1] != (byte) 0x00)) {
			throw new PkiException("signatrue fail.");
		}
		apdu = null;
		apdu = new byte[9];
		apdu[0] = (byte) 0x00;
		apdu[1] = (byte) 0x2A;
		apdu[2] = (byte) 0x9E;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x04;
		apdu[5] = (byte) 0x42;
		apdu[6] = (byte) (0xFF & m_containers[index].m_container_sid);
		apdu[7] = (byte) (0xFF & m_containers[index].m_sign_keypair_id);
		apdu[8] = (byte) 0x11;
		
		out = transmitApdu(apdu);
		if ((out == null) || (out.length != 66)) {
			throw new PkiException("signatrue fail.");
		}
		if ((out[out.length - 2] == (byte) 0x69)
				&& (out[out.length - 1] == (byte) 0x82)) {
			throw new AccessDeniedException("permission denied");
		}
		if ((out[out.length - 2] != (byte) 0x90)
				|| (out[out.length - 1] != (byte) 0x00)) {
			throw new PkiException("signatrue fail.");
		}
		
		byte[] r = new byte[32];
		System.arraycopy(out, 0, r, 0, 32);
		byte[] s = new byte[32];
		System.arraycopy(out, 32, s, 0, 32);
		
		return encodeECCSignature(r, s);
	}
	
	/**
	 * Decrypts with key kid of the container at index: data 82, short ID, kid, 0x22, ciphertext,
	 * Lc = length + 4, extended from 256 up.
	 */
	public byte[] decryptRSA(int algo, int index, int kid, byte[] cipher) 
			throws PkiException {
		int Lc;
		byte[] apdu = null;
		byte[] out = null;
		byte[] clear = null;
		
		Lc = cipher.length + 4;
		

		if (Lc < 256) {
			apdu = new byte[9 + cipher.length];
			apdu[0] = (byte) 0x00;
			apdu[1] = (byte) 0x2A;
			apdu[2] = (byte) 0x80;
			apdu[3] = (byte) 0x86;
			apdu[4] = (byte) ((0xFF)&(Lc));
			apdu[5] = (byte) 0x82;
			apdu[6] =  (byte) (0xFF & m_containers[index].m_container_sid);
			apdu[7] =  (byte) (0xFF & kid);
			apdu[8] = (byte) 0x22;
			System.arraycopy(cipher, 0, apdu, 9, cipher.length);
		} else {
			apdu = new byte[11 + cipher.length];
			apdu[0] = (byte) 0x00;
			apdu[1] = (byte) 0x2A;
			apdu[2] = (byte) 0x80;
			apdu[3] = (byte) 0x86;
			apdu[4] = (byte) 0x00;
			apdu[5] = (byte) (0xFF & (Lc>>8));
			apdu[6] =  (byte) (0xFF & (Lc));
			apdu[7] = (byte) 0x82;
			apdu[8] = (byte) (0xFF & m_containers[index].m_container_sid);
			apdu[9] = (byte) (0xFF & kid);
			apdu[10] = (byte) 0x22;
			System.arraycopy(cipher, 0, apdu, 11, cipher.length);
		}
		
		out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			throw new PkiException("rsa decrypt fail.");
		}
		
		if ((out[out.length - 2] == (byte) 0x69) 
				&& (out[out.length - 1] == (byte) 0x82)) {
			throw new AccessDeniedException("Permission denied");
		}
		if ((out[out.length - 2] != (byte) 0x90) 
				|| (out[out.length - 1] != (byte) 0x00)) {
			throw new PkiException("rsa decrypt fail.");
		}
		
		// 48 returns the card output untouched.
		if (algo == 48) {
			clear = new byte[out.length - 2];
			System.arraycopy(out, 0, clear, 0, out.length-2);
			return clear;
		}
		
		int pos = 0;
		
		// 去除PKCS#1 v1.5填充
		if ((out.length < 4) || (out[0] != (byte) 00) || (out[1] != (byte) 02)) {
			throw new PkiException("rsa decrypt fail.");
		}
		pos += 2;
		// Skips nonzero padding bytes up to the zero separator, stopping before the status bytes;
		// no separator means failure. A response 00 02 r r r 00 41 42 90 00 yields 41 42.
		for (; (pos < out.length - 2) && (out[pos] != 0); pos++) {
		}
		if (pos >= out.length - 2) {
			throw new PkiException("rsa decrypt fail.");
		}
		
		
		pos++;
		clear = new byte[out.length - 2 - pos];
		System.arraycopy(out, pos, clear, 0, out.length-2-pos);
		return clear;
	}
	
	
	/**
	 * Accepts 97 to 251 bytes starting with 0x04; 251 keeps Lc = length + 4 within one byte.
	 */
	public byte[] decryptSM2(int index, int kid, byte[] cipher) throws PkiException {
		if (cipher.length < (32 + 32 + 32 + 1)) {
			throw new PkiException("cipher format error.");
		}
		
		if (cipher[0] != (byte) 0x04) {
			throw new PkiException("cipher format error.");
		}
		
		if ((cipher.length + 4) > 255) {
			throw new PkiException("cipher format error.");
		}
		
		
		byte[] apdu = new byte[9 + cipher.length];
		apdu[0] = (byte) 0x00;
		apdu[1] = (byte) 0x2A;
		apdu[2] = (byte) 0x80;
		apdu[3] = (byte) 0x86;
		apdu[4] = (byte) (0xFF & (4 + cipher.length));
		apdu[5] = (byte) 0x83;
		apdu[6] =  (byte) (0xFF & m_containers[index].m_container_sid);
		apdu[7] =  (byte) (0xFF & kid);
		apdu[8] = (byte) 0x12;
		// Reorders for the card: the first 65 bytes, then the last 32, then the middle; for 113
		// bytes that is 0–64, 81–112, 65–80.
		System.arraycopy(cipher, 0, apdu, 9, 65);
		System.arraycopy(cipher, cipher.length-32, apdu, 9+65, 32);
		System.arraycopy(cipher, 65, apdu, 9+65+32, cipher.length-65-32);
		
		byte[] out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			throw new PkiException("sm2 decrypt fail.");
		}
		
		if ((out[out.length - 2] == (byte) 0x69) 
				&& (out[out.length - 1] == (byte) 0x82)) {
			throw new AccessDeniedException("Permission denied");
		}
		
		if ((out[out.length - 2] != (byte) 0x90) 
				|| (out[out.length - 1] != (byte) 0x00)) {
			throw new PkiException("sm2 decrypt fail.");
		}
		
		byte[] clear = new byte[out.length - 2];
		System.arraycopy(out, 0, clear, 0, out.length-2);
		return clear;
	}
	
	/**
	 * Selects the certificate file and reads its 2-byte big-endian length prefix; returns -1 on
	 * failure and 0 for a 00 00 prefix, and the file stays selected.
	 */
	public int getCertificateLegnth(int fid) {
		byte[] out = selectFile(fid);
		if ((out == null) || (out.length < 4)) {
			return -1;
		}
		if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
			return -1;
		}
		
		if (out[0] != (byte) 0x6F && out[1] != (byte) 0x05) {
			return -1;
		}
		
		byte[] buf = new byte[2];
		int rv = readBinaryFile(0, buf, 2);
		if (rv != 1) {
			return -1;
		}
		if ((buf[0] == (byte) 0x00) && (buf[1] == (byte) 0x00)) {
			return 0;
		}
		
		return ((0xFF00&(buf[0]<<8)) | (0xFF&buf[1]));
	}
	
	/**
	 * Certificate file creation shaped like createContainer without the label: Lc 0x13 (19 bytes),
	 * header byte 0x08, the given size and short ID. Returns 1, -8 for 0x6982, else 0.
	 */
	public int createCertificateFile(int fid, int sid, int length) {
		byte[] apdu = new byte[24];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0xE0;
		apdu[2] = (byte) 0x02;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x13;
		apdu[5] = (byte) (0xFF & (fid>>8));
		apdu[6] = (byte) (0xFF & fid);
		apdu[7] = (byte) (0xFF & (length >> 8));
		apdu[8] = (byte) (0xFF & length);
		apdu[9] = (byte) 0x08;
		apdu[10] =  (byte) 0x00;
		apdu[11] = (byte) (0xFF & sid);
		apdu[12] = (byte) 0x10;
		apdu[13] = (byte) 0x31;
		for (int i = 14; i <= 21; i++) {
			apdu[i] = (byte) 0x10;
		}
		apdu[22] = (byte) 0x00;
		apdu[23] = (byte) 0x00;
		byte[] out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		if ((out[out.length - 2] == (byte) 0x69) 
				&& (out[out.length - 1] == (byte) 0x82)) {
			return -8;
		} else if ((out[out.length - 2] == (byte) 0x90) 
				&& (out[out.length - 1] == (byte) 0x00)) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Each chunk's data starts with the two-byte container file ID and the usage byte, so Lc is
	 * chunk + 3. Chunks are 1024 bytes with extended Lc; a tail below 253 bytes uses one Lc byte.
	 * 1202 bytes go as 1024 at offset 0 and 178 (Lc 181) at offset 1024.
	 */
	private int writeCertificate(int container_id, int usage, byte[] certblob) {
		byte[] apdu = null;
		byte[] out = null;
		int offset = 0;
		int blockLen = 1024;
		
		int count = certblob.length / blockLen;
		int remLen = certblob.length % blockLen;
		int i = 0;
		for (i = 0; i < count; i++) {
			apdu = new byte[10 + blockLen];
			apdu[0] = (byte) 0x00;
			apdu[1] = (byte) 0xD6;
			apdu[2] = (byte) (0x7F&(offset>>8));	//取消高位
			apdu[3] = (byte) (0xFF & offset);
			apdu[4] = (byte) (0x00);
			apdu[5] = (byte) (0xFF & ((blockLen + 3)>>8));
			apdu[6] = (byte) (0xFF & (blockLen + 3));
			apdu[7] = (byte) (0xFF & (container_id>>8));
			apdu[8] = (byte) (0xFF & container_id);
			apdu[9] = (byte) (0xFF & usage);
			System.arraycopy(certblob, i*blockLen, apdu, 10, blockLen);
			out = transmitApdu(apdu);
			if ((out == null) || (out.length < 2)) {
				return 0;
			}
			if ((out[out.length - 2] != (byte) 0x90)
					|| (out[out.length - 1] != (byte) 0x00)) {
				return 0;
			}
			offset += blockLen;
		}
		
		if (remLen > 0) {
			if ((remLen + 3) < 256) {
				apdu = new byte[8 + remLen];
				apdu[0] = (byte) 0x00;
				apdu[1] = (byte) 0xD6;
				apdu[2] = (byte) (0x7F&(offset>>8));
				apdu[3] = (byte) (0xFF & offset);
				apdu[4] = (byte) (0xFF & (remLen + 3));
				apdu[5] = (byte) (0xFF & (container_id>>8));
				apdu[6] = (byte) (0xFF & container_id);
				apdu[7] = (byte) (0xFF & usage);
				System.arraycopy(certblob, i*blockLen, apdu, 8, remLen);
				
			} else {
				apdu = new byte[10 + remLen];
				apdu[0] = (byte) 0x00;
				apdu[1] = (byte) 0xD6;
				apdu[2] = (byte) (0x7F&(offset>>8));
				apdu[3] = (byte) (0xFF & offset);
				apdu[4] = (byte) (0x00);
				apdu[5] = (byte) (0xFF & ((remLen + 3)>>8));
				apdu[6] = (byte) (0xFF & (remLen + 3));
				apdu[7] = (byte) (0xFF & (container_id>>8));
				apdu[8] = (byte) (0xFF & container_id);
				apdu[9] = (byte) (0xFF & usage);
				System.arraycopy(certblob, i*blockLen, apdu, 10, remLen);
			}
			out = transmitApdu(apdu);
			if ((out == null) || (out.length < 2)) {
				return 0;
			}
			if ((out[out.length - 2] != (byte) 0x90)
					|| (out[out.length - 1] != (byte) 0x00)) {
				return 0;
			}
		}
		return 1;
	}
	
	/**
	 * Starts the on-card hash with 80 2A 90 42 00 and returns a handle not yet registered;
	 * DeviceNewHash adds it to m_hashs.
	 */
	public SPI_HASH_HANDLE newHash(int algo) {
		SPI_HASH_HANDLE hash = null;
		byte[] out = null;
		byte[] apdu = new byte[5];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0x2A;
		apdu[2] = (byte) 0x90;
		apdu[3] = (byte) 0x42;
		apdu[4] = (byte) 0x00;
		
		out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return null;
		}
		if ((out[out.length-2] != (byte) 0x90) || (out[out.length-1] != (byte) 0x00)) {
			return null;
		}
		hash = new SPI_HASH_HANDLE();
		if (hash == null) {
			return null;
		}
		hash.m_algo = algo;
		hash.m_device = this;
		return hash;
	}
	
	/**
	 * Grows by 64 when full, copying the old entries, so the 65th handle triggers a resize to 128.
	 * Returns 1.
	 */
	public int addHash(SPI_HASH_HANDLE hash) {
		if (m_hashs == null) {
			m_hashAllocCount = 64;
			m_hashCount = 0;
			m_hashs = new SPI_HASH_HANDLE[m_hashAllocCount];
			if (m_hashs == null) {
				return 0;
			}
			for (int i = 0; i < m_hashAllocCount; i++) {
				m_hashs[i] = null;
			}
		}
		
		if (m_hashAllocCount == m_hashCount) {
			int newLen = m_hashAllocCount + 64;
			SPI_HASH_HANDLE[] hashs = new SPI_HASH_HANDLE[newLen];
			if ((hashs == null) || (hashs.length == 0)) {
				return 0;
			}
			int i = 0;
			for (i = 0; i < m_hashAllocCount; i++) {
				hashs[i] = m_hashs[i];
			}
			for (; i < newLen; i++) {
				hashs[i] = null;
			}
			m_hashs = hashs;
			m_hashAllocCount = newLen;
		}
		
		m_hashs[m_hashCount++] = hash;
		return 1;
	}
	
	/**
	 * Removes the first occurrence and shifts later entries down by one to keep the list packed.
	 */
	public void removeHash(SPI_HASH_HANDLE hash) {
		if (m_hashs == null) {
			return;
		}
		
		for (int i = 0; i < m_hashCount; i++) {
			if (m_hashs[i] == hash) {
				int j = i;
				for (; j < m_hashCount - 1; j++) {
					m_hashs[j] = m_hashs[j+1];
				}
				m_hashCount--;
				return;
			}
		}
	}
	
	/**
	 * Returns 1 for the three non-CBC codes with any param, 1 for the CBC codes only with a
	 * non-empty param, 0 otherwise.
	 */
	public int checkCipherParam(int algo, byte[] param) {
		if ((algo == 50331648) 
				|| (algo == 62914560) 
				|| (algo == 75497472)) {
			return 1;
		}
		
		if ((algo == 54525952)
				|| (algo == 67108864)
				|| (algo == 79691776)) {
			if ((param == null) || (param.length <= 0)) {
				return 0;
			}
			return 1;
		}
		return 0;
	}
	
	public int addCipher(SPI_CIPHER_HANDLE cipher) {
		if ((m_ciphers == null) || (m_ciphers.length == 0)) {
			m_cipherAllocCount = 64;
			m_cipherCount = 0;
			m_ciphers = new SPI_CIPHER_HANDLE[m_cipherAllocCount];
			if ((m_ciphers == null) || (m_ciphers.length == 0)) {
				return 0;
			}
			for (int i = 0; i < m_cipherAllocCount; i++) {
				m_ciphers[i] = null;
			}
		}
		
		if (m_cipherAllocCount == m_cipherCount) {
			int newLen = m_cipherAllocCount + 64;
			SPI_CIPHER_HANDLE[] ciphers = new SPI_CIPHER_HANDLE[newLen];
			if ((ciphers == null) || (ciphers.length == 0)) {
				return 0;
			}
			int i = 0;
			for (i = 0; i < m_cipherAllocCount; i++) {
				ciphers[i] = m_ciphers[i];
			}
			for (; i < newLen; i++) {
				ciphers[i] = null;
			}
			m_ciphers = ciphers;
			m_cipherAllocCount = newLen;
		}
		
		m_ciphers[m_cipherCount++] = cipher;
		return 1;
	}
	
	/**
	 * Sends one piece: P2 the number of whole 16-byte blocks (64 for 1024 bytes), data the 16-byte
	 * key then input, Lc = input + 16 in one byte below 256, otherwise extended. In CBC mode setIV
	 * loads the chained IV first.
	 */
	public byte[] cipherUpdate(SPI_CIPHER_HANDLE hCipher, byte[] data, int[] errorCode) {
		byte[] apdu = null;
		byte[] out = null;
		int count = data.length / 16;
		
		if (isCBCMode(hCipher.m_algo) == 1) {
			int rv = setIV(hCipher, count);
			if (rv != 1) {
				errorCode[0] = 0;
				return new byte[0];
			}
		}
		
		if ((data.length + 16) < 256) {
			apdu = new byte[21 + data.length];
			apdu[0] = (byte) (0xFF & hCipher.m_CLA);
			apdu[1] = (byte) (0xFF & hCipher.m_INS);
			apdu[2] = (byte) (0xFF & hCipher.m_P1);
			apdu[3] = (byte) (0xFF & count);
			apdu[4] = (byte) (0xFF & (data.length+16));
			System.arraycopy(hCipher.m_key, 0, apdu, 5, 16);
			System.arraycopy(data, 0, apdu, 21, data.length);
			
		} else {
			apdu = new byte[23 + data.length];
			apdu[0] = (byte) (0xFF & hCipher.m_CLA);
			apdu[1] = (byte) (0xFF & hCipher.m_INS);
			apdu[2] = (byte) (0xFF & hCipher.m_P1);
			apdu[3] = (byte) (0xFF & count);
			apdu[4] = (byte) 0x00;
			apdu[5] = (byte) (0xFF & ((data.length+16)>>8));
			apdu[6] = (byte) (0xFF & (data.length+16));
			System.arraycopy(hCipher.m_key, 0, apdu, 7, 16);
			System.arraycopy(data, 0, apdu, 23, data.length);
		}
		
		out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			errorCode[0] = 0;
			return new byte[0];
		}
		
		if ((out[out.length - 2] != (byte) 0x90)
				|| (out[out.length - 1] != (byte) 0x00)) {
			errorCode[0] = 0;
			return new byte[0];
		}
		
		byte[] cipher = new byte[out.length-2];
		System.arraycopy(out, 0, cipher, 0, out.length -2);
		
		// Chains the IV to the last ciphertext block, taken from the card output when encrypting
		// and from the input when decrypting; out.length - 18 equals data.length - 16 because
		// output and input have the same length.
		if (isCBCMode(hCipher.m_algo) == 1) {
			if (hCipher.m_enc != 0) {
				System.arraycopy(out, out.length - (16 + 2), hCipher.m_iv, 0, 16);
			} else {
				System.arraycopy(data, out.length - (16 + 2), hCipher.m_iv, 0, 16);
			}
		}
		
		return cipher;
	}
	
	/**
	 * IV command 80 INS 03 P2 10 with the block count in P2 and the 16-byte IV as data.
	 */
	public int setIV(SPI_CIPHER_HANDLE hCipher, int count) {
		byte[] apdu = new byte[21];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) (0xFF & hCipher.m_INS);
		apdu[2] = (byte) 0x03;
		apdu[3] = (byte) (0xFF & count);
		apdu[4] = (byte) 0x10;
		System.arraycopy(hCipher.m_iv, 0, apdu, 5, 16);
		byte[] out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		if ((out[out.length-2] != (byte) 0x90) || (out[out.length - 1] != (byte) 0x00)) {
			return 0;
		}
		return 1;
	}
	
	public void removeCipher(SPI_CIPHER_HANDLE cipher) {
		if (m_ciphers == null) {
			return;
		}
		
		for (int i = 0; i < m_cipherCount; i++) {
			if (m_ciphers[i] == cipher) {
				int j = i;
				for (; j < m_cipherCount -1; j++) {
					m_ciphers[j] = m_ciphers[j + 1];
				}
				m_cipherCount--;
				return;
			}
		}
	}
	
	/**
	 * mode[0] is a length from 2 to 4 counting itself; mode[1], mode[2] and mode[3] hold rights
	 * for anyone, user and SO, bit 0 read and bit 1 write. The first set bit in that order picks
	 * 0x10, 0x11 or 0x12, defaulting to 0x10, so 3, 0x00, 0x03 gives 0x11 for both.
	 */
	public int getFileRight(byte[] mode, int[] readRight, int[] writeRight) {
		int length = mode[0];
		int anyRigth = 0;
		int userRigth = 0;
		int soRigth = 0;
		if (length <= 1) {
			return 0;
		}
		
		anyRigth = mode[1];
		if (length > 2) {
			userRigth = mode[2];
		}
		if (length > 3) {
			soRigth = mode[3];
		}
		if (length > 4) {
			return 0;
		}
		
		if ((anyRigth & 0x01) != 0) {
			readRight[0] = 0x10;
		} else if((userRigth & 0x01) != 0) {
			readRight[0] = 0x11;
		} else if ((soRigth & 0x01) != 0) {
			readRight[0] = 0x12;
		} else {
			readRight[0] = 0x10;
		}
		
		if ((anyRigth & 0x02) != 0) {
			writeRight[0] = 0x10;
		} else if((userRigth & 0x02) != 0) {
			writeRight[0] = 0x11;
		} else if ((soRigth & 0x02) != 0) {
			writeRight[0] = 0x12;
		} else {
			writeRight[0] = 0x10;
		}
		return 1;
	}
	
	/**
	 * Data-file creation: Lc 0x13, file ID, size, short ID, then the read and write right bytes.
	 * Returns 1, -8 for 0x6982, -6 for 0x6985, else 0.
	 */
	public int createData(int fileId, int fileSid, int readRight, int writeRight, int length) {
		byte[] apdu = new byte[24];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0xE0;
		apdu[2] = (byte) 0x02;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x13;
		apdu[5] = (byte) (0xFF & (fileId>>8));
		apdu[6] = (byte) (0xFF & fileId);
		apdu[7] = (byte) (0xFF & (length>>8));
		apdu[8] = (byte) (0xFF & length);
		apdu[9] = (byte) 0x00;
		apdu[10] = (byte) 0x00;
		apdu[11] = (byte) (0xFF & fileSid);
		apdu[12] = (byte) (0xFF & readRight);
		apdu[13] = (byte) (0xFF & writeRight);
		for (int i = 14; i <= 21; i++) {
			apdu[i] = (byte) 0x10;
		}
		apdu[22] = (byte) 0x00;
		apdu[23] = (byte) 0x00;
		
		byte[] out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		if ((out[out.length-2] == (byte) 0x90) && (out[out.length-1] == (byte) 0x00)) {
			return 1;
		} else if ((out[out.length-2] == (byte)0x69) && (out[out.length-1] == (byte) 0x82)) {
			return -8;
		} else if ((out[out.length-2] == (byte) 0x69) && (out[out.length-1] == (byte) 0x85)) {
			return -6;
		}
		return 0;
	}

	/**
	 * Read-modify-write of the 64-byte data table at the end of the master file: entry index gets
	 * fid high, fid low, 0, fsid. Index 2, fid 0x8005, fsid 34 sets file bytes 744–747 to 80 05 00
	 * 22.
	 */
	public int updateMasterFile(int fid, int fsid, int index) {
		int[] len = new int[1];
		byte[] data = new byte[64];
		byte[] info = new byte[4];
		
		int rv = getBinaryFileLength(this.MASTER_FILE_ID, len);
		if (rv != 1) {
			return rv;
		}
		
		if (len[0] != this.MASTER_FILE_LEN) {
			return 0;
		}
		
		int offset = len[0] - (2 * 32);
		
		rv = readBinaryFile(offset, data, 2 * 32);
		if (rv != 1) {
			return 0;
		}
		
		info[0] = (byte)(0xff & (fid>>8));
		info[1] = (byte) (0xff & fid);
		info[2] = (byte)0x00;
		info[3] = (byte) (0xff & fsid);
		System.arraycopy(info, 0, data, index*4, 4);
		
		return writeBinaryFile(offset, data, 2 * 32);
	}
	
	/**
	 * Returns 1 with the slot whose first two bytes equal fid, or -7 when none does.
	 */
	public int getDataIndex(int fid, int[] index) {
		int[] len = new int[1];
		byte[] data = new byte[64];
		
		int rv = getBinaryFileLength(this.MASTER_FILE_ID, len);
		if (rv != 1) {
			return rv;
		}
		
		if (len[0] != this.MASTER_FILE_LEN) {
			return 0;
		}
		
		int offset = len[0] - (2 *32);
		rv = readBinaryFile(offset, data, 2 * 32);
		if (rv != 1) {
			return 0;
		}
		
		for (int i = 0; i < 16; i++) {
			if ((data[i*4] == (byte) (0xFF&(fid>>8))) && (data[i*4 + 1] == (byte)(0xFF&fid))) {
				index[0] = i;
				return 1;
			}
		}
		return -7;
	}
	
	/**
	 * Returns -6 if fid is already listed; otherwise 1 with index set to the last all-zero entry
	 * seen, so the highest free slot wins.
	 */
	public int getInvalidFileIndex(int fid, int[] index) {
		int offset = 0;
		byte[] data = new byte[64];
		int[] len = new int[1];
		
		int rv = getBinaryFileLength(this.MASTER_FILE_ID, len);
		if (rv != 1) {
			return rv;
		}
		
		if (len[0] != this.MASTER_FILE_LEN) {
			return 0;
		}
		
		offset = len[0] - (2 *32);
		rv = readBinaryFile(offset, data, 2 * 32);
		if (rv != 1) {
			return 0;
		}
		
		byte[] flag = new byte[4];
		Arrays.fill(flag, (byte)0);
		for (int i = 0; i < 16; i++) {
			byte[] temp = new byte[4];
			System.arraycopy(data, i*4, temp, 0, 4);
			if (Arrays.equals(temp, flag)) {
				index[0] = i;
			} else if ((data[i*4] == (byte) (0xFF&(fid>>8)))
					&& (data[i*4+1] == (byte) (0xFF&fid))) {
				return -6;
			}
		}
		
		return 1;
	}
	
	/**
	 * Requests 256 bytes per command (Le 00), or 8 when len is exactly 8. A remainder takes one
	 * more full request of which only the first rem bytes are kept, so 600 bytes use three
	 * requests and keep 256, 256 and 88. Returns null on any card error.
	 */
	byte[] generateRandom(int len) {
		byte[] apdu = null;
		byte[] out = null;
		byte[] result = new byte[len];
		int count = len / 256;
        int rem = len % 256;
        
        
		apdu = new byte[5];
		apdu[0] = (byte) 0x00;
		apdu[1] = (byte) 0x84;
		apdu[2] = (byte) 0x00;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x00;
		
		if (len == 8)
			apdu[4] = (byte) 0x08;


		
		int i = 0;
		for (i = 0; i < count; i++) {
			out = transmitApdu(apdu);
    	           
            if ((out == null) || (out.length < 2)) {
                return null;
            }
            
            if ((out[out.length - 2] != (byte) 0x90)
                    || (out[out.length - 1] != (byte) 0x00)) {
                return null;
            }
            
            if (out.length - 2 != 256) {
                return null;
            }
            
            System.arraycopy(out, 0, result, i*256, out.length - 2);
        }
        
        if (rem > 0) {
        	out = transmitApdu(apdu);
	           
            if ((out == null) || (out.length < 2)) {
                return null;
            }
            
            if ((out[out.length - 2] != (byte) 0x90)
                    || (out[out.length - 1] != (byte) 0x00)) {
                return null;
            }
            
            System.arraycopy(out, 0, result, i*256, rem);
        }
		return result;
	}
	
	/**
	 * PIN check: authenticate to the DF, derive a 24-byte key from the 16-byte digest of pwd
	 * (bytes 0–15, then 0–7 again), fetch 8 random bytes from the card, encrypt them and send the
	 * 8-byte result with 00 20 00 00 08 for the user PIN or 00 2C 02 00 08 otherwise.
	 */
	int verifyPwd(int type, byte[] pwd) {
		int rv = 0;
		//1. 初始化派生密钥-获得卡片随机数R
		if (this.authMasterKeyDF() != 1) {
			return 0;
		}
		
		//2. 计算密钥摘要MD5(PIN)
		byte[] md5 = calculateHashMD5(pwd);
		if ((md5 == null) || (md5.length != 16)) {
			return 0;
		}
		
		byte[] key = new byte[24];
		System.arraycopy(md5, 0, key, 0, 16);
		System.arraycopy(md5, 0, key, 16, 8);
		
		//3. 取8字节随机数T
		byte[] rand = generateRandom(8);
		if ((rand == null) || (rand.length == 0)) {
			return 0;
		}
		
		//4. 用MD5(PIN)加密T
		byte[] cipher = DES_ECB(1, 12582912, key, rand);
		if ((cipher == null) || (cipher.length != 8)) {
			return 0;
		}
		
		byte[] apdu = new byte[13];
		if (type == 1) {
			apdu[0] = (byte) 0x00;
			apdu[1] = (byte) 0x20;
			apdu[2] = (byte) 0x00;
			apdu[3] = (byte) 0x00;
			apdu[4] = (byte) 0x08;
		} else {
			apdu[0] = (byte) 0x00;
			apdu[1] = (byte) 0x2C;
			apdu[2] = (byte) 0x02;
			apdu[3] = (byte) 0x00;
			apdu[4] = (byte) 0x08;
		}
		System.arraycopy(cipher, 0, apdu, 5, cipher.length);
		
		byte[] out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		// On success with type 1 the PIN and login flag are cached for later replays; a type 1
		// failure clears both.
		rv = ((0xFF&(out[out.length-2]))<<8) | (0xFF&out[out.length-1]);
		if (rv == 0x9000) {
			if (type == 1) {
				this.m_isLogin = 1;
				this.m_pwd = new String(pwd);
			}
			return 1;
		}
		if (type == 1) {
			this.m_isLogin = 0;
			this.m_pwd = "";
		}
		// 0x63C0–0x63CF is the ISO 7816 status for a failed check with a retry count in the low
		// nibble; it maps to -5.
		if ((rv <= 0x63CF) && (rv >= 0x63C0)) {
			return -5;
		}
		return 0;
	}
	
	/**
	 * Same key derivation as verifyPwd but from the old PIN; the encrypted block is the 8 random
	 * bytes followed by the new PIN's 16-byte digest, 24 bytes in all, sent with 00 24 00 P2 18.
	 */
	int changePwd(int type, byte[] oldpwd, byte[] newpwd) {

		//2. 初始化派生密钥-获得卡片随机数R
		if (this.authMasterKeyDF() != 1) {
			return 0;
		}
		
		//3. 计算密钥摘要MD5(PIN)
		byte[] old_md5 = calculateHashMD5(oldpwd);
		if ((old_md5 == null) || (old_md5.length != 16)) {
			return 0;
		}
		
		//4. 计算新密钥摘要MD5(PIN)
		byte[] new_md5 = calculateHashMD5(newpwd);
		if ((new_md5 == null) || (new_md5.length != 16)) {
			return 0;
		}
		
		//5. 取8字节随机数T，并和new_md5进行数据堆
		byte[] rand = generateRandom(8);
		if ((rand == null) || (rand.length != 8)) {
			return 0;
		}
		
		//6. 用old_md5加密（T, new_md5）数据
		byte[] key = new byte[24];
		System.arraycopy(old_md5, 0, key, 0, 16);
		System.arraycopy(old_md5, 0, key, 16, 8);
		
		byte[] clear = new byte[24];
		System.arraycopy(rand, 0, clear, 0, 8);
		System.arraycopy(new_md5, 0, clear, 8, 16);
		byte[] cipher = DES_ECB(1, 12582912, key, clear);
		if ((cipher == null) || (cipher.length != 24)) {
			return 0;
		}
		
		//7.发送修改密码指令进行密码更新
		byte[] apdu = new byte[29];
		apdu[0] = (byte) 0x00;
		apdu[1] = (byte) 0x24;
		apdu[2] = (byte) 0x00;
		apdu[3] = (byte) 0x0B;
		apdu[4] = (byte) 0x18;
		// P2 0x0B for the user PIN, 0x04 for the SO PIN, matching DeviceGetPwdRetryNum.
		if (type == 2) {
			apdu[3] = (byte) 0x04;
		}
		System.arraycopy(cipher, 0, apdu, 5, cipher.length);
		
		byte[] out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		
		int rv = ((0xFF&(out[out.length-2]))<<8) 
				| (0xFF&out[out.length-1]);
		if (rv == 0x9000) {
			if (type == 1) {
				this.m_isLogin = 1;
				this.m_pwd = new String(newpwd);
			}
			return 1;
		}
		
		if (type == 1) {
			this.m_isLogin = 0;
			this.m_pwd = "";
		}
		if ((rv <= 0x63CF) && (rv >= 0x63C0)) {
			return -5;
		}
		return 0;
	}
	
	/**
	 * Same scheme as changePwd, but the key comes from the SO PIN and the command is 00 2C 00 00
	 * 18.
	 */
	int unlockPwd(byte[] sopwd, byte[] newpwd) {
		//2. 初始化派生密钥-获得卡片随机数R
		if (this.authMasterKeyDF() != 1) {
			return 0;
		}
		
		//3. 计算密钥摘要MD5(PIN)
		byte[] so_md5 = calculateHashMD5(sopwd);
		if ((so_md5 == null) || (so_md5.length != 16)) {
			return 0;
		}
		
		//4. 计算新密钥摘要MD5(PIN)
		byte[] new_md5 = calculateHashMD5(newpwd);
		if ((new_md5 == null) || (new_md5.length != 16)) {
			return 0;
		}
		
		//5. 取8字节随机数T，并和new_md5进行数据堆
		byte[] rand = generateRandom(8);
		if ((rand == null) || (rand.length != 8)) {
			return 0;
		}
		
		//6. 用so_md5加密（T, new_md5）数据
		byte[] key = new byte[24];
		System.arraycopy(so_md5, 0, key, 0, 16);
		System.arraycopy(so_md5, 0, key, 16, 8);
		
		byte[] clear = new byte[24];
		System.arraycopy(rand, 0, clear, 0, rand.length);
		System.arraycopy(new_md5, 0, clear, 8, new_md5.length);
		byte[] cipher = DES_ECB(1, 12582912, key, clear);
		if ((cipher == null) || (cipher.length != 24)) {
			return 0;
		}
		
		//7.发送解锁指令进行密码解锁
		byte[] apdu = new byte[29];
		apdu[0] = (byte) 0x00;
		apdu[1] = (byte) 0x2C;
		apdu[2] = (byte) 0x00;
		apdu[3] = (byte) 0x00;
		apdu[4] = (byte) 0x18;
		System.arraycopy(cipher, 0, apdu, 5, cipher.length);
		// Login state is cleared before the command, so a failed reset leaves the session logged
		// out.
		this.m_isLogin = 0;
		this.m_pwd = "";
		byte[] out = transmitApdu(apdu);
		if ((out == null) || (out.length < 2)) {
			return 0;
		}
		int rv = ((0xFF&(out[out.length-2]))<<8) 
				| (0xFF&out[out.length-1]);
		if (rv == 0x9000) {
			this.m_isLogin = 1;
			this.m_pwd = new String(newpwd);
			return 1;
		}
		
		if ((rv <= 0x63CF) && (rv >= 0x63C0)) {
			return -5;
		}
		return 0;
	}
	
	/*
	 * 删除证书
	 */
	int deleteCertificate(SPI_KEYPAIR_HANDLE hKeypair) {
		int cert_id;
		int rv = 0;
		int container_sid = hKeypair.m_index + 1;
		SPI_DEVICE_HANDLE hDevice = hKeypair.m_device;
		
		if (hKeypair.m_keytype == 2) {
			cert_id = this.CERTIFICATE_INDEX_START + 2 * container_sid - 1;
		} else {
			cert_id = this.CERTIFICATE_INDEX_START + 2 * container_sid;
		}
		//3. 删除已存在的证书文件
		if (hasFile(cert_id) == 1) {
			rv = deleteFile(cert_id);
			if (rv != 1) {
				return rv;
			}
		}
		
		//4. 更新容器文件
		if (hKeypair.m_keytype == 2) {
			rv = updateContainerEx(hKeypair.m_index, -1, null, -1, 0xFFFF, 0xFF, -1, -1, -1);
		} else {
			rv = updateContainerEx(hKeypair.m_index, -1, null, -1, -1, -1, -1, 0xFFFF, 0xFF);
		}
		if (rv != 1) {
			return rv;
		}
		
		hKeypair.m_hasCert = 0;
		
		return 1;
	}
	
	int DeviceFreeKeypair(SPI_KEYPAIR_HANDLE hKeypair) {
		if (hKeypair != null) {
			if (hKeypair.m_device == null) {
				hKeypair = null;
			}
		}
		return 1;
	}
	
	/**
	 * Label up to its first zero byte, then #RSA_ for algorithm 1 or #SM2_ otherwise, the bit
	 * size, and #S for signing or #E for any other keytype; label work with RSA 2048 signing gives
	 * work#RSA_2048#S.
	 */
	byte[] DeviceGetKeypairLabel(SPI_KEYPAIR_HANDLE hKeypair) {
		if ((hKeypair == null) || (hKeypair.m_label == null)
				|| (hKeypair.m_label.length == 0)) {
			return new byte[0];
		}
		int i = 0;
		for (i = 0; i < hKeypair.m_label.length; i++){
			if (hKeypair.m_label[i] == 0) {
				break;
			}
		}
		byte[] label = new byte[i];
		System.arraycopy(hKeypair.m_label, 0, label, 0, i);
		String keyLabel = new String(label);
		if (hKeypair.m_algo == 1) {
			keyLabel += "#RSA_" + hKeypair.m_bits;
		} else {
			keyLabel += "#SM2_" + hKeypair.m_bits;
		}
		
		if (hKeypair.m_keytype == 2) {
			keyLabel += "#S";
		} else {
			keyLabel += "#E";
		}
		return keyLabel.getBytes();
	}
	
	int DeviceGetKeypairType(SPI_KEYPAIR_HANDLE hKeypair) {
		if (hKeypair == null) {
			return -1;
		}
		return hKeypair.m_keytype;
	}
	
	int DeviceGetKeypairAlgorithm(SPI_KEYPAIR_HANDLE hKeypair) {
		if (hKeypair == null) {
			return -1;
		}
		return hKeypair.m_algo;
	}
	
	int DeviceGetKeypairBits(SPI_KEYPAIR_HANDLE hKeypair) {
		if (hKeypair == null) {
			return -1;
		}
		return hKeypair.m_bits;
	}
	
	SPI_PUBLICKEY_HANDLE DeviceGetPublicKeyFromKeypair(SPI_KEYPAIR_HANDLE hKeypair) {
		int rv = 0;
		byte[] publickey = null;  
		int publickeylen = 0;
		SPI_DEVICE_HANDLE hDevice = hKeypair.m_device;
		if (hKeypair == null) {
			return null;
		}
		
		if (hDevice == null) {
			return null;
		}
		
		// Maps keytype to the type argument of readPublicKeyRSA: 1 for signing, 0 for encryption.
		int type;
		if (hKeypair.m_keytype == 2) {
			type = 1;
		} else {
			type = 0;
		}
		
		if ((hDevice.m_containers[hKeypair.m_index].m_type == 17) 
				|| (hDevice.m_containers[hKeypair.m_index].m_type == 18)) {
			byte[] n = new byte[256];
			byte[] e = new byte[4];
			
			if (DeviceLockDevice() != 1) {
				return null;
			}
			
			if (selectDF() != 1) {
				DeviceUnlockDevice();
				return null;
			}
			
			PublicKeyRSAParams publicKeyRSAParams = readPublicKeyRSA(hKeypair.m_index, type);
			DeviceUnlockDevice();
			if (publicKeyRSAParams == null) {
				return null;
			}
			n = publicKeyRSAParams.n;
			e = publicKeyRSAParams.e;
			if (rv != 1) {
				return null;
			}
			
		} else if (hDevice.m_containers[hKeypair.m_index].m_type == 33) {
			byte[] x = new byte[32];
			byte[] y = new byte[32];
			
			if (DeviceLockDevice() != 1) {
				return null;
			}
			
			if (selectDF() != 1) {
				DeviceUnlockDevice();
				return null;
			}
			
			PublicKeySM2Params publicKeySM2Params = null;
			
			DeviceUnlockDevice();
			
			if (publicKeySM2Params == null) {
				return null;
			}
			x = publicKeySM2Params.x;
			y = publicKeySM2Params.y;
			if (rv != 1) {
				return null;
			}
		} else {
			return null;
		}
		
		SPI_PUBLICKEY_HANDLE hPubKey = new SPI_PUBLICKEY_HANDLE();
		if (hPubKey == null) {
			return null;
		}
		hPubKey.m_algo = hKeypair.m_algo;
		hPubKey.m_bits = hKeypair.m_bits;
		hPubKey.m_encodeLen = publickeylen;
		System.arraycopy(publickey, 0, hPubKey.m_encode, 0, publickeylen);
		
		return hPubKey;
	}
	
	byte[] DeviceExportPublicKey(SPI_PUBLICKEY_HANDLE hPublicKey, Integer pretkeybloblen) {
		int len = 0;
		byte[] keyblob = null;
		if (hPublicKey == null) {
			return new byte[0];
		}
		
		// pretkeybloblen is unboxed for this test, so null throws NullPointerException; any
		// non-zero value passes and the copy length comes from m_encodeLen.
		if (pretkeybloblen == 0) {
			return new byte[0];
		}
		
		len = hPublicKey.m_encodeLen;
		keyblob = new byte[len];
		
		System.arraycopy(hPublicKey.m_encode, 0, keyblob, 0, len);
		return keyblob;
	}
	
	int DeviceGetPublicKeyBits(SPI_PUBLICKEY_HANDLE hPublicKey) {
		if (hPublicKey == null) {
			return -1;
		}
		return hPublicKey.m_bits;
	}
	
	int DeviceGetPublicKeyAlgorithm(SPI_PUBLICKEY_HANDLE hPublicKey) {
		if (hPublicKey == null) {
			return -1;
		}
		return hPublicKey.m_algo;
	}
	
	int DeviceFreePublicKey(SPI_PUBLICKEY_HANDLE hPublicKey) {
		return 1;
	}
}
