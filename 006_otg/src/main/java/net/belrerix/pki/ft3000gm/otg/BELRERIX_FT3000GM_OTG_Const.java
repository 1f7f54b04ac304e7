/*
 * Holds the numeric constants for this token package: storage index bases and size limits as
 * longs, algorithm and usage codes as ints, and status codes where 1 is success, 0 is failure and
 * negative values name specific errors.
 */
package net.belrerix.pki.ft3000gm.otg;

public class BELRERIX_FT3000GM_OTG_Const {

	public static final long CERTIFICATE_INDEX_START = 0x3000; 
	public static final long CONTAINER_INDEX_START = 0x4000; 
	public static final long DATA_INDEX_START = 0x20; 
	
	/**
	 * Evaluates to 10240, since 1024*10 is computed in int arithmetic and then widened to long.
	 */
	public static final long CONTAINER_LENGTH_MAX = 1024*10; 
	public static final long MASTER_FILE_ID = 0xF0FF; 
	public static final long MASTER_FILE_LEN = 800; 
	public static final long CONTAINER_INFO_LENGTH = 76; 
	
	
	public static final int BELRERIX_PKI_ALGORITHM_RSA_RAW_SIGN = 0x300;
	public static final int BELRERIX_PKI_USAGE_SIGN = 0x05;
	public static final int BELRERIX_PKI_ALGORITHM_SM2_SIGN = 0x1000;
	public static final int BELRERIX_PKI_USAGE_DECRYPT = 0x02;
	public static final int BELRERIX_PKI_ALGORITHM_SM3 = 0x7000;
	
	/**
	 * Key-pair generation codes run from 1 to 4 and overlap with usage codes such as USAGE_ENCRYPT
	 * (1) and USAGE_DECRYPT (2), so a bare value has to be read together with the group it came
	 * from.
	 */
	public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_RSA = 0x01;
	public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_DSA = 0x02;
	public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_DH = 0x03;
	public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_ECC = 0x04;
	
	public static final int BELRERIX_PKI_USAGE_GENKEYPAIR = 0x07;
	public static final int BELRERIX_PKI_USAGE_ENCRYPT = 0X01;
	public static final int BELRERIX_PKI_USAGE_IMPORTKEY_FOR_ENCRYPT= 0X09;
	public static final int BELRERIX_PKI_USAGE_IMPORTKEY_FOR_DECRYPT= 0X0A;
	public static final int BELRERIX_PKI_USAGE_IMPORTKEYPAIR = 0X0B;
	
	public static final int BELRERIX_PKI_SUCCESS = 1;
	public static final int BELRERIX_PKI_FAIL = 0;
	/**
	 * INVALIDARG and UNSUPPORTED_RETRY_NUMBER both equal -1, so a result compared against these
	 * two cannot tell them apart.
	 */
	public static final int BELRERIX_PKI_INVALIDARG = -1;
	public static final int BELRERIX_PKI_UNSUPPORTED_RETRY_NUMBER  = -1;//! 提供的重试次数数超出限制（进行LOGIN时）
	public static final int BELRERIX_PKI_INVALIDHANDLE = -2;//! 句柄无效
	public static final int BELRERIX_PKI_PWD_ERROR = -5;//! 密码错误
	public static final int BELRERIX_PKI_EXISIT = -6;//! 资源已存在
	public static final int BELRERIX_PKI_NOTEXISIT = -7;//! 资源不存在
	public static final int BELRERIX_PKI_ACCESSDENIED = -8;//! 资源访问被拒绝。
	public static final int BELRERIX_PKI_DATATOOLONG = -21;//! 输入数据过长，无法处理
}
