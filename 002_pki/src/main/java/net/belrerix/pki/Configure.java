package net.belrerix.pki;

import java.io.UnsupportedEncodingException;

/**
 * 配置类。<br>
 * 获取和设置证书自动选择条件，以及证书过滤条件等。
 */
public final class Configure
{
	/**
	 * Loads the native library before any native method of this class can run; without it the
	 * first call fails with UnsatisfiedLinkError.
	 */
	static
	{
		Util.loadJNI();
	}

	/**
	 * Not instantiable; every member is static and works on SDK-wide state.
	 */
	private Configure()
	{
	}

	private static native byte[] getConfigureByteArray();

	/**
	 * 获取配置串的内容。<br>
	 * 调用该方法之前必须先调用{@link #setConfigure(String)}方法设置配置串的内容，否则返回结果将不正确。
	 * 
	 * @return 配置串的内容，"UTF-8"编码
	 * @see #setConfigure
	 */
	public static String getConfigure() throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Configure.class);

		logger.debug("Enter getConfigure()");

		byte[] configArray = getConfigureByteArray();

		try
		{
			// UTF-8 is a charset every JVM must support, so this catch only maps the checked
			// exception to PkiException.
			String config = new String(configArray, "UTF-8");
			logger.debug("Leave getConfigure() success,return {}", config);
			return config;
		}
		catch (UnsupportedEncodingException e)
		{
			logger.debug("Leave getConfigure() throw exception", e);
			throw new PkiException("config not utf-8");
		}
	}

	private static native void setConfigure(byte[] config);

	/**
	 * 重新设置配置串的内容。
	 * 
	 * @param config 配置串内容，"UTF-8"编码
	 */
	public static void setConfigure(String config) throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Configure.class);

		logger.debug("Enter setConfigure(String config),config={}", config);
		byte[] temp = null;

		try
		{
			// Unlike the policy and condition setters, null is not accepted here: getBytes on null
			// throws NullPointerException.
			temp = config.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.debug("Leave setConfigure(String config) throw exception", e);
			throw new PkiException("config not utf-8");
		}

		// Overload resolution picks the private native byte[] version; the String version is not
		// called again.
		setConfigure(temp);
		logger.debug("Leave setConfigure(String config) success");
	}

	/**
	 * 将内存中所有配置恢复到SDK初始状态。<br>
	 * SDK启动时配置串是自带的初始内容，用户修改配置之后，可能要返回SDK初始状态，此时可调用此方法。
	 */
	public static native void reset() throws PkiException;

	private static native void setSelectCertPolicy(byte[] policy);

	/**
	 * 设置证书自动选择条件，待签名证书、待加密证书和待解密证书使用相同的证书自动选择条件。<br>
	 * SDK启动时证书自动选择条件初始为空串，调用该方法设置证书自动选择条件后，凡动态选择证书的函数，SDK将首先按此条件自动选择证书。<br>
	 * 如需在修改了证书自动选择条件后回到SDK默认的初始状态，可调用此方法传入null值。<br>
	 * 
	 * @param policy 证书自动选择条件，"UTF-8"编码
	 */
	public static void setSelectCertPolicy(String policy) throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Configure.class);

		logger.debug("Enter setSelectCertPolicy(String policy),policy={}", policy);
		byte[] temp = null;

		try
		{
			// A null policy leaves temp null, and that null is passed on; the Javadoc gives null
			// as the way back to the initial empty policy.
			if (policy != null)
			{
				temp = policy.getBytes("UTF-8");
			}
		}
		catch (UnsupportedEncodingException e)
		{
			logger.debug("Leave setSelectCertPolicy(String policy) throw exception", e);
			throw new PkiException("policy not utf-8");
		}

		setSelectCertPolicy(temp);
		logger.debug("Leave setSelectCertPolicy(String policy) success");
	}

	private static native byte[] getSelectCertPolicyByteArray();

	/**
	 * 获取证书自动选择条件。<br>
	 * 调用该方法之前，必须先调用{@link #setSelectCertPolicy(String)}方法设置证书自动选择条件，<br>
	 * 否则该方法将返回空串。 
	 * 
	 * @return 证书自动选择条件，"UTF-8"编码
	 */
	public static String getSelectCertPolicy() throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Configure.class);

		logger.debug("Enter getSelectCertPolicy()");

		byte[] policyArray = getSelectCertPolicyByteArray();

		try
		{
			String policy = new String(policyArray, "UTF-8");
			logger.debug("Leave getSelectCertPolicy() success,return {}", policy);
			return policy;
		}
		catch (UnsupportedEncodingException e)
		{
			logger.debug("Leave getSelectCertPolicy() throw exception", e);
			throw new PkiException("policy not utf-8");
		}
	}

	private static native void setFilterCertCondition(byte[] condition);

	/**
	 * 设置证书过滤条件。<br>
	 * SDK启动时证书过滤开关是关闭的（SDK自带初始证书过滤条件，但开关是关闭的），
	 * 调用该方法设置证书过滤条件，是否使用该证书过滤条件需要设置证书过滤开关；<br>
	 * 含有where类型证书扩展条件的证书均是无效证书；<br>
	 * 如需在修改了证书过滤条件后回到SDK默认的初始状态，可调用此方法传入null值。
	 * 
	 * @param condition 证书过滤条件，"UTF-8"编码
	 */
	public static void setFilterCertCondition(String condition) throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Configure.class);

		logger.debug("Enter setFilterCertCondition(String condition),condition={}", condition);
		byte[] temp = null;

		try
		{
			// As with the policy, null is passed through as a null array to restore the built-in
			// condition.
			if (condition != null)
			{
				temp = condition.getBytes("UTF-8");
			}
		}
		catch (UnsupportedEncodingException e)
		{
			logger.debug("Leave setFilterCertCondition(String condition) throw exception", e);
			throw new PkiException("condition not utf-8");
		}

		setFilterCertCondition(temp);
		logger.debug("Leave setFilterCertCondition(String condition) success");
	}

	private static native byte[] getFilterCertConditionByteArray();

	/**
	 * 获取证书过滤条件。<br>
	 * 调用该方法之前，必须先调用{@link #setFilterCertCondition(String)}方法设置证书过滤条件，否则该方法将返回空串。
	 *
	 * @return 证书过滤条件，"UTF-8"编码
	 */
	public static String getFilterCertCondition() throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Configure.class);

		logger.debug("Enter getFilterCertCondition()");

		byte[] conditionArray = getFilterCertConditionByteArray();

		try
		{
			String condition = new String(conditionArray, "UTF-8");
			logger.debug("Leave getFilterCertCondition() success,return {}", condition);
			return condition;
		}
		catch (UnsupportedEncodingException e)
		{
			logger.debug("Leave getFilterCertCondition() throw exception", e);
			throw new PkiException("condition not utf-8");
		}
	}

	private static native void setSignAlgorithm(byte[] type, int algo);

	/**
	 * 根据证书的扩展信息里的设备类型和硬件序列号设置签名算法。<br>
	 * 如果经常使用同一个证书进行签名，则调用该方法设置签名算法，SDK创建签名串时，不必每次都自动识别数字证书请求串或证书的密钥算法，从而可以节省计算量和时间。
	 * 
	 * @param type 设备类型
	 * @param algo 算法标识 
	 * <table border="1" cellpadding="0" cellspacing="0" width="80%">
	 * <tr>
	 * <td width="45%">RSA</td>
	 * <td width="10%">SGD_SHA1_RSA</td>
	 * <td width="45%">0x00010000</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>RSA</td>
	 * <td>SGD_SHA256_RSA</td>
	 * <td>0x00010001</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>SM2</td>
	 * <td>SGD_SM2_1</td>
	 * <td>0x00020200</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>SM2</td>
	 * <td>SGD_SHA1_SM2</td>
	 * <td>0x00020201</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>SM2</td>
	 * <td>SGD_SHA256_SM2</td>
	 * <td>0x00020202</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>ECC</td>
	 * <td>SGD_SHA1_ECC</td>
	 * <td>0x00020101</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>ECC</td>
	 * <td>SGD_P256_ECC</td>
	 * <td>0x00020102</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>ECC</td>
	 * <td>SGD_P384_ECC</td>
	 * <td>0x00020103</td>
	 * </tr> 
	 * </table> 
	 */
	public static void setSignAlgorithm(String type, int algo) throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Configure.class);

		logger.debug("Enter setSignAlgorithm(String type,int algo),type={},algo={}", type, algo);

		byte[] typeTemp = null;

		try
		{
			// type must be non-null; only the type string is re-encoded, and algo goes to native
			// unchanged.
			typeTemp = type.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.debug("Leave setSignAlgorithm(String type,int algo) throw exception", e);
			throw new PkiException("type not utf-8");
		}

		setSignAlgorithm(typeTemp, algo);
		logger.debug("Leave setSignAlgorithm(String type,int algo) success");
	}

	private static native void setPublicKeyEncryptAlgorithm(byte[] type, int algo);
	
	/**
	 * 根据证书的扩展信息里的设备类型和硬件序列号设置公钥加密算法。<br>
	 * 
	 * 如果经常使用同一个证书进行加密，则调用该方法设置加密算法，SDK加密时，不必每次都自动识别数字证书的密钥算法，从而可以节省计算量和时间。
	 * 
	 * @param type 设备类型
	 * @param algo 算法标识
	 * <table border="1" cellpadding="0" cellspacing="0" width="80%">
	 * <tr>
	 * <td width="40%">RSA</td>
	 * <td width="10%">RSA</td>
	 * <td width="50%">0x00010002</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>RSA</td>
	 * <td>RSA_OAEP_PADDING</td>
	 * <td>0x00010003</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>SM2</td>
	 * <td>SGD_SM2_3</td>
	 * <td>0x00020400</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>SM2</td>
	 * <td>DH</td>
	 * <td>0x20000000</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>ECC</td>
	 * <td>ECDH</td>
	 * <td>0x30000000</td>
	 * </tr>
	 * <tr>
	 * <td>ECC</td>
	 * <td>ECCDH</td>
	 * <td>0x30000001</td>
	 * </tr>
	 * </table>
	 */
	public static void setPublicKeyEncryptAlgorithm(String type, int algo)
			throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(Configure.class);

		logger.debug("Enter setPublicKeyEncryptAlgorithm(String type,int algo),type={},algo={}", type, algo);

		byte[] typeTemp = null;

		try
		{
			// Same contract as setSignAlgorithm: non-null type, algo passed as given.
			typeTemp = type.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.debug("Leave setPublicKeyEncryptAlgorithm(String type,int algo) throw exception", e);
			throw new PkiException("type not utf-8");
		}

		setPublicKeyEncryptAlgorithm(typeTemp, algo);
		logger.debug("Leave setPublicKeyEncryptAlgorithm(String type,int algo) success");
	}

	/**
     * 设置PIN码缓存策略。<br>
     * SDK启动时，PIN码缓存策略是{@link ConstValue#PN_CANCEL_OPERATION}。<br>
     * 如果访问硬件时，当次操作不需要校验PIN码，则设置PIN码缓存策略不影响多线程并发访问硬件。
     * 
     * @param option PIN码缓存策略
     * <table border="1" cellpadding="0" cellspacing="0" width="100%">
     * <tr>
     * <td width="20%">{@link ConstValue#PN_CANCEL_OPERATION}</td>
     * <td width="60%">每次需要PIN码时都提示用户输入，用户点击"取消"时结束操作，返回用户取消错误。
     * 可接口调用时设置不同的选项（参阅相关函数说明）。
     * </td>
     * </tr>
     * <tr>
     * <td>{@link ConstValue#PN_CACHE_ONCE}</td>
     * <td>首次使用硬件时，提示用户输入PIN码，使用正确值后缓存住PIN码。
     * 如果访问硬件时，当次操作不涉及私钥或可信根证书等需要校验PIN码时，PIN码不缓存，仍使用BASIC缓存。
     * 使用缓存的PIN码校验不正确时再次提示用户输入，用户点击"取消"时结束操作，表示用户不想继续使用硬件，返回用户取消错误。
     * 该策略直接忽略接口调用时设置的不同的选项。
     * </td>
     * </tr>
     * <tr>
     * <td>{@link ConstValue#PN_CACHE_BASIC}</td>
     * <td>首次需要PIN码时，提示用户输入，用户点击"取消"时结束操作，返回用户取消错误。
     * 以后的操作都使用缓存的PIN码，当多线程并发访问硬件时，其中的某一次操作使用的PIN码校验不正确，
     * 则当次操作立即返回密码错误，此后的所有操作都返回密码被锁定。
     * 可接口调用时设置不同的选项（参阅相关函数说明），一旦当次操作被设置为不采用缓存的PIN码时，
     * 则以后的所有操作都需要用户输入PIN码。
     * </td>
     * </tr>
     * <tr>
     * <td>{@link ConstValue#PN_CACHE_BASIC_RETRY}</td>
     * <td>首次需要PIN码时，提示用户输入，用户点击"取消"时结束操作，返回用户取消错误。
     * 以后的操作都使用缓存的PIN码，当多线程并发访问硬件时，其中某一次操作使用的PIN码校验不正确时，
     * 立即重新提示用户输入，多次返回并发操作者都不会出现密码被锁错误。
     * 可接口调用时设置不同的选项（参阅相关函数说明），一旦当次操作被设置为不采用缓存的PIN码时，
     * 则以后的所有操作都需要用户输入PIN码。
     * </td>
     * </tr>
     * </table>
     */
    public static native void setPwdCacheOption( int option ) throws PkiException;  
    
    /**
     * 获取PIN码缓存策略。
     * 
     * @return PIN码缓存策略
     * @see #setPwdCacheOption
     */
    public static native int getPwdCacheOption() throws PkiException;
    
    /**
     * 设置创建数字签名信封时，是否包含签名证书。<br>
     * SDK启动时，默认创建数字签名信封时包含签名证书。
     * 
     * @param option 创建数字签名信封时，是否包含签名证书
     * <table border="1" cellpadding="0" cellspacing="0" width="100%">
     * <tr>
     * <td width="40%">{@link ConstValue#NO_INCLUDE_CERT}</td>
     * <td width="60%">创建数字签名信封时，不包含签名证书
     * </td>
     * </tr>
     * <tr>
     * <td>其他数值</td>
     * <td>创建数字签名信封时，包含签名证书
     * </td>
     * </tr>
     * </table>
     */
    public static native void setSignedDataIncludeCertOption( int option ) throws PkiException;
    
    /**
     * 获取创建数字签名信封时，是否包含签名证书。
     * 
     * @return 是否包含签名证书
     * @see #setSignedDataIncludeCertOption
     */
    public static native int getSignedDataIncludeCertOption() throws PkiException;
};
