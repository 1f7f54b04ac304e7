/*
 * Integer codes used across the package for key usages, algorithm and curve identifiers, result
 * codes, key-pair types and PIN kinds. The same value appears in different groups: 1 is the
 * encrypt usage, the RSA algorithm, the encrypt key-pair type and the user PIN. So a number only
 * has meaning next to the group of the constant it is compared with.
 */
package net.belrerix.pki.haitai.otg;

public class CONSTANTS 
{
	/**
	 * Usage codes are not contiguous (encrypt 1, decrypt 2, sign 5, key generation 7), so they
	 * cannot stand in for array positions.
	 */
	public static final int BELRERIX_PKI_USAGE_SIGN = 5;
	public static final int BELRERIX_PKI_USAGE_DECRYPT = 2;
    /**
     * These algorithm identifiers are wide hex values (0x300, 0x1000, 0x7000), unlike the small
     * key-generation codes 1 to 4 that follow.
     */
    public static final int BELRERIX_PKI_ALGORITHM_RSA_RAW_SIGN = 0x00000300;
    public static final int BELRERIX_PKI_ALGORITHM_SM2_SIGN = 0x00001000;
    public static final int BELRERIX_PKI_ALGORITHM_SM3 = 0x00007000;
    public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_RSA = 1;
    public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_DSA = 2;
    public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_DH = 3;
    public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_ECC = 4;
    public static final int BELRERIX_PKI_USAGE_GENKEYPAIR = 7;
    public static final int BELRERIX_PKI_USAGE_ENCRYPT = 1;
    public static final int BELRERIX_PKI_USAGE_IMPORTKEY_FOR_ENCRYPT = 9;
    public static final int BELRERIX_PKI_USAGE_IMPORTKEY_FOR_DECRYPT = 10;
    public static final int BELRERIX_PKI_USAGE_IMPORTKEYPAIR = 0x0B;
    /**
     * Success is 1, plain failure is 0, and negative values name specific errors. INVALIDARG and
     * UNSUPPORTED_RETRY_NUMBER are both -1, so a -1 result cannot tell them apart.
     */
    public static final int BELRERIX_PKI_SUCCESS = 1;
    public static final int BELRERIX_PKI_FAIL = 0;
    public static final int BELRERIX_PKI_INVALIDARG = -1;
    public static final int BELRERIX_PKI_UNSUPPORTED_RETRY_NUMBER = -1;
    public static final int BELRERIX_PKI_INVALIDHANDLE = -2;
    public static final int BELRERIX_PKI_PWD_ERROR = -5;
    public static final int BELRERIX_PKI_EXISIT = -6;
    public static final int BELRERIX_PKI_NOTEXISIT = -7;
    public static final int BELRERIX_PKI_ACCESSDENIED = -8;
    public static final int BELRERIX_PKI_DATATOOLONG = -21;
    
    /**
     * RSA and ECC reuse the GENKEYPAIR values 1 and 4, so either constant matches the same code.
     */
    public static final int BELRERIX_PKI_ALGORITHM_RSA = 1;
    public static final int BELRERIX_PKI_ECC_CURVE_SM2 = 7;
    
    public static final int BELRERIX_PKI_ALGORITHM_ECC = 4;

    public static final int BELRERIX_PKI_KEYPAIRTYPE_ENCRYPT = 1;
    public static final int BELRERIX_PKI_KEYPAIRTYPE_SIGNATURE = 2;
    public static final int BELRERIX_PKI_KEYPAIRTYPE_KEYAGREEMENT = 3;
    
    public static final int BELRERIX_PKI_USER_PWD= 1;
    public static final int BELRERIX_PKI_SO_PWD= 2;
}
