/*
 * Presents a Java KeyStore, either read from a file or supplied already loaded, as a
 * GeneralDevice. Nothing is usable until verifyPwd succeeds. The first successful call loads the
 * store when needed and unlocks every private-key entry with the same password. It then caches the
 * aliases, keys and DER-encoded certificate chains in three parallel lists, and every later lookup
 * reads those lists. changePwd protects every key entry under a new password and, when a file name
 * is known, writes the store back. Key type and size come from the cached private keys, and EC
 * curves are recognised by comparing all their domain parameters against fixed constants.
 */
package net.belrerix.pki;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * 基于Java KeyStore的泛设备类
 */
public class KeyStoreDevice extends GeneralDevice
{
    /**
     * Device identifier returned by getId; the constructors set it and free nulls it.
     */
    private String id = null;
    /**
     * Password accepted by the first successful verifyPwd. Null means the device is still locked
     * and the cached lists are empty. Later verifyPwd and changePwd calls compare against this
     * value instead of reading the store again.
     */
    private String pwd = null;
    /**
     * Null until verifyPwd loads it from fileName, unless a constructor was given a loaded
     * KeyStore; changePwd modifies this object directly.
     */
    private KeyStore keystore = null;
    /**
     * Path that newKeyStore reads and, when not null, the file that changePwd rewrites with the
     * new password.
     */
    private String fileName = null;
    /**
     * Explicit name set through setTypeName; while null, getTypeName builds a name from the store
     * type.
     */
    private String typeName = null;
    /**
     * KeyStore type used when loading from fileName; stays null for the constructors that take a
     * ready KeyStore.
     */
    private String keystoreType = null;
    /**
     * Provider name for KeyStore.getInstance; null means the instance is looked up by type alone.
     */
    private String providerName = null;

    /**
     * The three lists are parallel: index i in names, privateKeys and certs describes the same
     * alias. Each certs element holds the DER bytes of that alias's chain, with the entry's own
     * certificate at index 0. It holds an empty array when the chain is missing or could not be
     * encoded, so the indexes never drift apart.
     */
    ArrayList<String> names = new ArrayList<String>();
    ArrayList<PrivateKey> privateKeys = new ArrayList<PrivateKey>();
    ArrayList<byte[][]> certs = new ArrayList<byte[][]>();

    /**
     * 使用文件作为KeyStore的设备类构造方法
     * @param id 设备id
     * @param fileName keystore文件全路径
     * @param keystoreType KeyStore类型，一般为JKS或PKCS12
     * @param providerName 读取KeyStore使用的Provider
     */
    public KeyStoreDevice(String id, String fileName, String keystoreType, String providerName)
    {
    	// Only records the settings. The file is not opened until the first verifyPwd, because
    	// loading needs the password.
    	this.id = id;
    	this.fileName = fileName;
    	this.keystoreType = keystoreType;
    	this.providerName = providerName;
    }

    /**
     * 使用文件作为KeyStore的设备类构造方法
     * @param id 设备id
     * @param fileName keystore文件全路径
     * @param keystoreType KeyStore类型，一般为JKS或PKCS12
     */
    public KeyStoreDevice(String id, String fileName, String keystoreType)
    {
	// Null provider, so newKeyStore calls KeyStore.getInstance with the type only.
	this(id, fileName, keystoreType, null);
    }

    /**
     * 使用默认类型文件作为KeyStore的设备类构造方法
     * @param id 设备id
     * @param fileName keystore文件全路径
     */
    public KeyStoreDevice(String id, String fileName)
    {
	// KeyStore.getDefaultType reads the keystore.type security property, so the file format
	// depends on the platform's configuration.
	this(id, fileName, KeyStore.getDefaultType(), null);
    }

    /**
     * 已有KeyStore对象的设备类构造方法
     * @param id 设备id
     * @param keystore keystore对象
     * @param fileName 修改密码时保存keystore的文件全路径，可为null
     */
    public KeyStoreDevice(String id, KeyStore keystore, String fileName)
    {
    	// The supplied store must already be loaded, because verifyPwd skips newKeyStore when
    	// keystore is non-null; keystoreType and providerName stay null.
    	this.id = id;
    	this.keystore = keystore;
    	this.fileName = fileName;
    }

    /**
     * 已有KeyStore对象的设备类构造方法
     * @param id 设备id
     * @param keystore keystore对象
     */
    public KeyStoreDevice(String id, KeyStore keystore)
    {
	// Without a file name, changePwd only updates the in-memory store.
	this(id, keystore, null);
    }

    /**
	 * 获取设备id
	 * @return 设备的唯一标识符
	 * @throws PkiException
	 */
    @Override
    public String getId() throws PkiException
    {
    	return this.id;
    }

    /**
	 * 对设备中的指定类型密码进行校验
	 * @param pwdType 标识符，取自{@link PwdType}
	 * @param pwd 要校验的密码
	 * @return true校验成功，false校验失败
	 * @throws PkiException
	 */
    @Override
    public boolean verifyPwd(int pwdType, String pwd) throws PkiException
    {
    	// Only password type 1 is handled; any other value throws rather than returning false.
    	if (pwdType != 1)
    		throw new UnsupportedException("unsupport pwd type "+pwdType);

    	// First successful verification loads and unlocks everything. After that this method only
    	// compares strings, so the store is read once per instance.
    	if (this.pwd == null)
    	{
    		// Char copy of the password for the KeyStore API; the finally block overwrites it with
    		// zeros whatever the outcome.
    		char[] thepwd = pwd.toCharArray();

		// Results go into temporary lists and replace the fields only after every entry was read.
		// A failure, such as UnrecoverableKeyException from a wrong key password, leaves pwd null
		// and the fields untouched.
		ArrayList<String> tnames = new ArrayList<String>();
		ArrayList<PrivateKey> tprivateKeys = new ArrayList<PrivateKey>();
		ArrayList<byte[][]> tcerts = new ArrayList<byte[][]>();

    		try
    		{
    			// A wrong store password can already fail inside KeyStore.load. It arrives as the
    			// PkiException from newKeyStore, which passes through the catch clauses below
    			// unchanged.
    			if (this.keystore == null)
    				this.keystore = newKeyStore(this.fileName, this.keystoreType, this.providerName, thepwd);
    			KeyStore tkeystore = this.keystore;
    			Enumeration<String> as = tkeystore.aliases();
    			while (as.hasMoreElements())
    			{
    				String alias = as.nextElement();
    				// Certificate-only entries are skipped. Key entries are unlocked with the same
    				// password that opened the store.
    				if (tkeystore.isKeyEntry(alias))
    				{
    					Key key = tkeystore.getKey(alias, thepwd);
    					// Key entries that are not private keys, such as secret keys, stay out of
    					// the cache; changePwd handles them separately.
    					if (key instanceof PrivateKey)
    					{
						java.security.cert.Certificate[] chain = tkeystore.getCertificateChain(alias);
						// A private key without a chain still gets a slot holding an empty array,
						// so the lists stay aligned.
						if ((chain != null) && (chain.length != 0))
						{
							try
							{
								byte[][] chain2 = new byte[chain.length][];
								for (int i = 0; i < chain.length; ++i)
								{
									// Index 0 is the entry's own certificate, which getKeyPairName
									// and getPrivateKey(Certificate) match against.
									chain2[i] = chain[i].getEncoded();
								}

								tcerts.add(chain2);
							}
							catch (CertificateEncodingException ee)
							{
								// If any certificate in the chain cannot be encoded, the whole
								// chain becomes an empty array rather than being stored in part.
								tcerts.add(new byte[0][]);
							}
						}
						else
						{
							tcerts.add(new byte[0][]);
						}

						tprivateKeys.add((PrivateKey)key);
						tnames.add(alias);
    					}
    				}
    			}
    		}
    		catch (NoSuchAlgorithmException e)
    		{
    			// Checked KeyStore exceptions are wrapped in PkiException; no field has changed at
    			// this point.
    			throw new PkiException(e);
    		}
    		catch (UnrecoverableKeyException e)
    		{
    			throw new PkiException(e);
    		}
    		catch (KeyStoreException e)
    		{
    			throw new PkiException(e);
    		}
    		finally
    		{
    			// Runs on success and failure alike, so the char copy does not outlive the call;
    			// the String argument itself cannot be cleared.
    			for (int i = 0; i < thepwd.length; ++i)
    			{
    				thepwd[i] = 0;
    			}
    		}

    		// Reached only when the loop finished without exception; from here on the device
    		// counts as unlocked.
    		this.pwd = pwd;

    		this.names = tnames;
    		this.certs = tcerts;
    		this.privateKeys = tprivateKeys;
    	}
    	else
    	{
    		// Later calls compare against the cached password and return false on a mismatch
    		// instead of throwing; the store is not consulted, and a null argument just yields
    		// false.
    		if (this.pwd.equals(pwd) == false)
    		{
    			return false;
    		}
    	}

    	return true;
    }

    /**
     * Creates a KeyStore of the given type, by provider name when one is given, and loads it from
     * the file with the password. Any failure, including a missing file, an unknown type or a
     * wrong password, is wrapped in PkiException.
     */
    private KeyStore newKeyStore(String fileName, String keystoreType, String providerName, char[] pwd) throws PkiException
    {
	try
	{
		KeyStore tks;
		if (providerName != null)
			tks = KeyStore.getInstance(keystoreType, providerName);
		else
			tks = KeyStore.getInstance(keystoreType);

		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(fileName);
			tks.load(fis, pwd);
			return tks;
		}
		finally
		{
			// The stream is closed whether load succeeds or throws.
			if (fis != null)
				fis.close();
		}
	}
	catch (Exception e)
	{
		throw new PkiException(e);
	}
    }

	/**
	 * 获取设备中的指定类型密码的剩余重试次数<br>
	 * 如果无法获取剩余次数，则返回-1
	 * @param pwdType 标识符，取自{@link PwdType}
	 * @return 剩余重试次数
	 * @throws PkiException
	 */
    @Override
    public int getPwdRetryNumber(int pwdType) throws PkiException
    {
    	// A KeyStore has no retry counter, so every password type gets -1, the documented
    	// "unknown" value.
    	return -1;
    }

	/**
	 * 修改设备指定类型的密码
	 * @param pwdType 标识符，取自{@link PwdType}
	 * @param oldPwd 当前的密码
	 * @param newPwd 要修改成的密码
	 * @return true修改成功，false修改失败
	 * @throws PkiException
	 */
    @Override
    public boolean changePwd(int pwdType, String oldPwd, String newPwd) throws PkiException
    {
    	// Same single supported password type as verifyPwd.
    	if (pwdType != 1)
    		throw new UnsupportedException("unsupport pwd type "+pwdType);

    	// A locked device is first unlocked with the old password, which also fills the cached
    	// lists that the rewrite below needs.
    	if (this.pwd == null)
    	{
    		if (!verifyPwd(pwdType, oldPwd))
    			return false;
    	}

    	// After a fresh unlock this always holds. On a device that was already unlocked it rejects
    	// a wrong old password without touching the store.
    	if (!this.pwd.equals(oldPwd))
    	{
    		return false;
    	}

    	// Both char copies are zeroed in the finally block.
    	char[] thepwd = newPwd.toCharArray();
    	char[] oldpwd = oldPwd.toCharArray();

    	try
    	{
    		// Key entries that are not cached (such as secret keys) are recovered with the old
    		// password and re-added under the new one.
    		ArrayList<String> others = new ArrayList<String>();
    		Enumeration<String> as = keystore.aliases();
    		while (as.hasMoreElements())
    		{
    			String alias = as.nextElement();
    			if (keystore.isKeyEntry(alias) && !names.contains(alias))
    				others.add(alias);
    		}
    		// Aliases are collected first and changed afterwards, so the store is not modified
    		// while its alias enumeration is being walked.
    		for (String alias : others)
    		{
    			Key key = keystore.getKey(alias, oldpwd);
    			keystore.setKeyEntry(alias, key, thepwd, keystore.getCertificateChain(alias));
    		}
    		// Cached private keys are added again from memory under the new password, with each
    		// chain rebuilt from the stored DER bytes by toCerts.
    		for (int i = 0; i < names.size(); ++i)
    		{
    		    java.security.cert.Certificate[] chain = toCerts(certs.get(i));
    			
		    	keystore.setKeyEntry(names.get(i), privateKeys.get(i), thepwd, chain);
    		}

    		// Without a file name only the in-memory KeyStore changes. With one, the file is
    		// overwritten and its store password becomes the new password too, keeping store and
    		// key passwords equal as verifyPwd expects.
    		if (this.fileName != null)
    		{
    			FileOutputStream fos = null;
    			try
    			{
    				fos = new FileOutputStream(this.fileName);
    				keystore.store(fos, thepwd);
    			}
    			finally
    			{
    				if (fos != null)
    					fos.close();
    			}
    		}

    		// The cached password changes only after every entry was rewritten and the file saved.
    		// An exception keeps the old password for later verifyPwd calls, while entries already
    		// rewritten in the KeyStore object stay rewritten.
    		this.pwd = newPwd;
    		return true;
    	}
    	catch (Exception e)
    	{
    		// Any exception, including I/O errors while saving, is wrapped in PkiException.
    		throw new PkiException(e);
    	}
    	finally
    	{
    		for (int i = 0; i < thepwd.length; ++i)
    		{
    			thepwd[i] = 0;
    		}
    		for (int i = 0; i < oldpwd.length; ++i)
    		{
    			oldpwd[i] = 0;
    		}
    	}
    }

    /**
     * Turns the stored DER chain back into certificate objects for setKeyEntry. An empty input
     * returns null, and so does any parse failure, in which case no part of the chain is returned.
     */
    private java.security.cert.Certificate[] toCerts(byte[][] encodeds)
    {
    	if (encodeds.length == 0)
    		return null;

    	try
    	{
    		java.security.cert.Certificate[] chain = new java.security.cert.Certificate[encodeds.length];
    		for (int i = 0; i < encodeds.length; ++i)
    		{
    			// Each element is parsed as X.509 in stored order, so index 0 remains the entry's
    			// own certificate.
    			CertificateFactory factory = CertificateFactory.getInstance("X.509");
    			java.security.cert.Certificate cert = factory.generateCertificate(new ByteArrayInputStream(encodeds[i]));
    			chain[i] = cert;
    		}

    		return chain;
    	}
    	catch (CertificateException e)
    	{
    		return null;
    	}
    }

	/**
	 * 使用解锁密钥<strong>解锁</strong>设备指定类型的密码
	 * @param pwdType 标识符，取自{@link PwdType}
	 * @param unlockPwd 解锁密钥
	 * @param newPwd 要设置的新密码
	 * @return true解锁成功，false解锁失败
	 * @throws PkiException
	 */
    @Override
    public boolean unlockPwd(int pwdType, String unlockPwd, String newPwd) throws PkiException
    {
    	// Unlocking with an unlock key is not supported here; the call always throws.
    	throw new UnsupportedException("unsupport unlock pwd");
    }

	/**
	 * 获取设备中保存的所有密钥对的名称
	 * @return 包含所有密钥对名称的List
	 * @throws PkiException
	 */
    @Override
    public List<String> getKeyPairNames() throws PkiException
    {
    	// Returns the internal list itself, not a copy. A caller sees free clear it, but not the
    	// new list that a later first verifyPwd installs; it is empty until the device is
    	// unlocked.
    	return this.names;
    }

	/**
	 * 获取设备中保存的指定证书的密钥对名称
	 * @param cert 数字证书对象
	 * @return 对应的密钥对名称
	 * @throws PkiException
	 */
    @Override
    public String getKeyPairName(Certificate cert) throws PkiException
    {
    	// Matches the certificate's DER bytes against index 0 of each cached chain, so only an
    	// entry's own certificate identifies it, not an issuer further up the chain. With several
    	// matches, the first alias in list order wins.
    	byte[] encoded = cert.derEncode();
    	for (int i = 0; i < this.certs.size(); ++i)
    	{
    		byte[][] chain = this.certs.get(i);
    		if ((chain.length > 0) && Arrays.equals(encoded, chain[0]))
    		{
    			return this.names.get(i);
    		}
    	}

    	// Also thrown while the device is locked, because the lists are then empty.
    	throw new NonExistentException("no match keypair");
    }

    /**
     * Linear search by exact alias. Returns null when the alias is absent; getKeyPairType and
     * getKeyPairBits turn that into NonExistentException.
     */
    private PrivateKey getKeyPair(String keyPairName)
    {
    	for (int i = 0; i < this.names.size(); ++i)
    	{
    		if (this.names.get(i).equals(keyPairName))
    		{
    			return this.privateKeys.get(i);
    		}
    	}

    	return null;
    }

	/**
	 * 获取指定密钥对的类型
	 * @param keyPairName 密钥对名称
	 * @return 密钥类型，返回值详见{@link KeyType}
	 * @throws PkiException
	 */
    @Override
    public int getKeyPairType(String keyPairName) throws PkiException
    {
    	PrivateKey key = getKeyPair(keyPairName);
    	if (key == null)
    		throw new NonExistentException("no such keypair");

    	// Classification uses the key's algorithm name, compared case-insensitively; EC keys also
    	// need their curve inspected.
    	String algorithm = key.getAlgorithm();
    	if (algorithm == null)
    	{
    		return KEYPAIR_TYPE_UNKNOWN;
    	}
    	else if (algorithm.equalsIgnoreCase("RSA"))
    		return KEYPAIR_TYPE_RSA;
    	else if (algorithm.equalsIgnoreCase("DSA"))
    		return KEYPAIR_TYPE_DSA;
    	else if (algorithm.equalsIgnoreCase("DH"))
    		return KEYPAIR_TYPE_DH;
    	else if (algorithm.equalsIgnoreCase("EC") ||
	    	 algorithm.equalsIgnoreCase("ECC"))
    	{
    		// An EC key that does not implement ECKey exposes no curve parameters, so it counts as
    		// unknown.
    		if (key instanceof ECKey)
    		{
    			return getKeyPairType(((ECKey)key).getParams());
    		}
    		else
    		{
    			return KEYPAIR_TYPE_UNKNOWN;
    		}
    	}
    	else
    	{
    		return KEYPAIR_TYPE_UNKNOWN;
    	}
    }

    /**
     * Tries each known curve in turn and returns the first match. A curve that matches none,
     * including any curve whose cofactor is not 1, yields KEYPAIR_TYPE_UNKNOWN.
     */
    private int getKeyPairType(ECParameterSpec params)
    {
	if (isSM2(params))
	{
		return KEYPAIR_TYPE_SM2;
	}
	else if (isP192(params))
	{
		return KEYPAIR_TYPE_P192;
	}
	else if (isP224(params))
	{
		return KEYPAIR_TYPE_P224;
	}
	else if (isP256(params))
	{
		return KEYPAIR_TYPE_P256;
	}
	else if (isP384(params))
	{
		return KEYPAIR_TYPE_P384;
	}
	else if (isP521(params))
	{
		return KEYPAIR_TYPE_P521;
	}
	else if (isWapi(params))
	{
		return KEYPAIR_TYPE_WAPI;
	}
	else
		return KEYPAIR_TYPE_UNKNOWN;
    }

    /**
     * Checks the cofactor for 1, then coefficients a and b, the field prime, the generator's x and
     * y, and the order, against the constants above. The first mismatch returns false, and a
     * non-prime field is rejected because only ECFieldFp is accepted.
     */
    private boolean isSM2(ECParameterSpec params)
    {
	final String p = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF";
	final String a = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC";
	final String b = "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93";
	final String order = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123";
	final String sx = "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7";
	final String sy = "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";

	if (params.getCofactor() != 1)
	        return false;
	 
	EllipticCurve curve = params.getCurve();
	if (curve.getA().equals(new BigInteger(a, 16)) == false)
	        return false;
	if (curve.getB().equals(new BigInteger(b, 16)) == false)
	        return false;
	ECField field = curve.getField();
	if (field instanceof ECFieldFp)
	{
	        BigInteger pp = ((ECFieldFp)field).getP();
	        if (pp.equals(new BigInteger(p, 16)) == false)
		        return false;
	}
	else
	{
	        return false;
	}
	 
	if (params.getGenerator().getAffineX().equals(new BigInteger(sx, 16)) == false)
	        return false;
	if (params.getGenerator().getAffineY().equals(new BigInteger(sy, 16)) == false)
	        return false;
	 
	if (params.getOrder().equals(new BigInteger(order, 16)) == false)
	        return false;

	return true;
    }

    /**
     * Same check sequence as isSM2, against this method's own constants.
     */
    private boolean isP192(ECParameterSpec params)
    {
	final String p = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFF";
	final String a = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC";
	final String b = "64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1";
	final String order = "FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831";
	final String sx = "188DA80EB03090F67CBF20EB43A18800F4FF0AFD82FF1012";
	final String sy = "07192B95FFC8DA78631011ED6B24CDD573F977A11E794811";

	if (params.getCofactor() != 1)
	        return false;
	 
	EllipticCurve curve = params.getCurve();
	if (curve.getA().equals(new BigInteger(a, 16)) == false)
	        return false;
	if (curve.getB().equals(new BigInteger(b, 16)) == false)
	        return false;
	ECField field = curve.getField();
	if (field instanceof ECFieldFp)
	{
	        BigInteger pp = ((ECFieldFp)field).getP();
	        if (pp.equals(new BigInteger(p, 16)) == false)
		        return false;
	}
	else
	{
	        return false;
	}
	 
	if (params.getGenerator().getAffineX().equals(new BigInteger(sx, 16)) == false)
	        return false;
	if (params.getGenerator().getAffineY().equals(new BigInteger(sy, 16)) == false)
	        return false;
	 
	if (params.getOrder().equals(new BigInteger(order, 16)) == false)
	        return false;

	return true;
    }

    /**
     * Same check sequence as isSM2, against this method's own constants.
     */
    private boolean isP224(ECParameterSpec params)
    {
	final String p = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000001";
	final String a = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFE";
	final String b = "B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4";
	final String order = "FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D";
	final String sx = "B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21";
	final String sy = "BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34";

	if (params.getCofactor() != 1)
	        return false;
	 
	EllipticCurve curve = params.getCurve();
	if (curve.getA().equals(new BigInteger(a, 16)) == false)
	        return false;
	if (curve.getB().equals(new BigInteger(b, 16)) == false)
	        return false;
	ECField field = curve.getField();
	if (field instanceof ECFieldFp)
	{
	        BigInteger pp = ((ECFieldFp)field).getP();
	        if (pp.equals(new BigInteger(p, 16)) == false)
		        return false;
	}
	else
	{
	        return false;
	}
	 
	if (params.getGenerator().getAffineX().equals(new BigInteger(sx, 16)) == false)
	        return false;
	if (params.getGenerator().getAffineY().equals(new BigInteger(sy, 16)) == false)
	        return false;
	 
	if (params.getOrder().equals(new BigInteger(order, 16)) == false)
	        return false;

	return true;
    }

    /**
     * Same check sequence as isSM2, against this method's own constants.
     */
    private boolean isP256(ECParameterSpec params)
    {
	final String p = "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF";
	final String a = "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC";
	final String b = "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B";
	final String order = "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551";
	final String sx = "6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296";
	final String sy = "4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5";

	if (params.getCofactor() != 1)
	        return false;
	 
	EllipticCurve curve = params.getCurve();
	if (curve.getA().equals(new BigInteger(a, 16)) == false)
	        return false;
	if (curve.getB().equals(new BigInteger(b, 16)) == false)
	        return false;
	ECField field = curve.getField();
	if (field instanceof ECFieldFp)
	{
	        BigInteger pp = ((ECFieldFp)field).getP();
	        if (pp.equals(new BigInteger(p, 16)) == false)
		        return false;
	}
	else
	{
	        return false;
	}
	 
	if (params.getGenerator().getAffineX().equals(new BigInteger(sx, 16)) == false)
	        return false;
	if (params.getGenerator().getAffineY().equals(new BigInteger(sy, 16)) == false)
	        return false;
	 
	if (params.getOrder().equals(new BigInteger(order, 16)) == false)
	        return false;

	return true;
    }

    /**
     * Same check sequence as isSM2, against this method's own constants.
     */
    private boolean isP384(ECParameterSpec params)
    {
	final String p = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFF";
	final String a = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFC";
	final String b = "B3312FA7E23EE7E4988E056BE3F82D19181D9C6EFE8141120314088F5013875AC656398D8A2ED19D2A85C8EDD3EC2AEF";
	final String order = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC7634D81F4372DDF581A0DB248B0A77AECEC196ACCC52973";
	final String sx = "AA87CA22BE8B05378EB1C71EF320AD746E1D3B628BA79B9859F741E082542A385502F25DBF55296C3A545E3872760AB7";
	final String sy = "3617DE4A96262C6F5D9E98BF9292DC29F8F41DBD289A147CE9DA3113B5F0B8C00A60B1CE1D7E819D7A431D7C90EA0E5F";

	if (params.getCofactor() != 1)
	        return false;
	 
	EllipticCurve curve = params.getCurve();
	if (curve.getA().equals(new BigInteger(a, 16)) == false)
	        return false;
	if (curve.getB().equals(new BigInteger(b, 16)) == false)
	        return false;
	ECField field = curve.getField();
	if (field instanceof ECFieldFp)
	{
	        BigInteger pp = ((ECFieldFp)field).getP();
	        if (pp.equals(new BigInteger(p, 16)) == false)
		        return false;
	}
	else
	{
	        return false;
	}
	 
	if (params.getGenerator().getAffineX().equals(new BigInteger(sx, 16)) == false)
	        return false;
	if (params.getGenerator().getAffineY().equals(new BigInteger(sy, 16)) == false)
	        return false;
	 
	if (params.getOrder().equals(new BigInteger(order, 16)) == false)
	        return false;

	return true;
    }

    /**
     * Same check sequence as isSM2. The leading zero digits in these constants do not affect the
     * comparison, because BigInteger parses "01FF" and "1FF" to the same value.
     */
    private boolean isP521(ECParameterSpec params)
    {
	final String p = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	final String a = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC";
	final String b = "0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00";
	final String order = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409";
	final String sx = "00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66";
	final String sy = "011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650";

	if (params.getCofactor() != 1)
	        return false;
	 
	EllipticCurve curve = params.getCurve();
	if (curve.getA().equals(new BigInteger(a, 16)) == false)
	        return false;
	if (curve.getB().equals(new BigInteger(b, 16)) == false)
	        return false;
	ECField field = curve.getField();
	if (field instanceof ECFieldFp)
	{
	        BigInteger pp = ((ECFieldFp)field).getP();
	        if (pp.equals(new BigInteger(p, 16)) == false)
		        return false;
	}
	else
	{
	        return false;
	}
	 
	if (params.getGenerator().getAffineX().equals(new BigInteger(sx, 16)) == false)
	        return false;
	if (params.getGenerator().getAffineY().equals(new BigInteger(sy, 16)) == false)
	        return false;
	 
	if (params.getOrder().equals(new BigInteger(order, 16)) == false)
	        return false;

	return true;
    }

    /**
     * Same check sequence as the other curve tests, against this method's constants.
     */
    private boolean isWapi(ECParameterSpec params)
    {
	final String p = "BDB6F4FE3E8B1D9E0DA8C0D46F4C318CEFE4AFE3B6B8551F";
        final String a = "BB8E5E8FBC115E139FE6A814FE48AAA6F0ADA1AA5DF91985";
        final String b = "1854BEBDC31B21B7AEFC80AB0ECD10D5B1B3308E6DBF11C1";
        final String order = "BDB6F4FE3E8B1D9E0DA8C0D40FC962195DFAE76F56564677";
        final String sx = "4AD5F7048DE709AD51236DE65E4D4B482C836DC6E4106640";
        final String sy = "02BB3A02D4AAADACAE24817A4CA3A1B014B5270432DB27D2";

	if (params.getCofactor() != 1)
	        return false;
	 
	EllipticCurve curve = params.getCurve();
	if (curve.getA().equals(new BigInteger(a, 16)) == false)
	        return false;
	if (curve.getB().equals(new BigInteger(b, 16)) == false)
	        return false;
	ECField field = curve.getField();
	if (field instanceof ECFieldFp)
	{
	        BigInteger pp = ((ECFieldFp)field).getP();
	        if (pp.equals(new BigInteger(p, 16)) == false)
		        return false;
	}
	else
	{
	        return false;
	}
	 
	if (params.getGenerator().getAffineX().equals(new BigInteger(sx, 16)) == false)
	        return false;
	if (params.getGenerator().getAffineY().equals(new BigInteger(sy, 16)) == false)
	        return false;
	 
	if (params.getOrder().equals(new BigInteger(order, 16)) == false)
	        return false;

	return true;
    }

	/**
	 * 获取指定密钥对的bit长度
	 * @param keyPairName 密钥对名称
	 * @return 密钥对长度
	 * @throws PkiException
	 */
    @Override
    public int getKeyPairBits(String keyPairName) throws PkiException
    {
    	// The size comes from the key's own parameters, not from its algorithm name.
    	PrivateKey key = getKeyPair(keyPairName);
    	if (key == null)
    		throw new NonExistentException("no such keypair");

    	if (key instanceof RSAKey)
    	{
    		// RSA: bit length of the modulus, so a 2048-bit modulus gives 2048.
    		return ((RSAKey)key).getModulus().bitLength();
    	}
    	else if (key instanceof ECKey)
    	{
    		// EC: field size in bits. For a prime field that is the bit length of p, so a 256-bit
    		// prime gives 256 whatever the private value is.
    		return ((ECKey)key).getParams().getCurve().getField().getFieldSize();
    	}
    	else if (key instanceof DSAKey)
    	{
    		// DSA: bit length of the prime p in the key's parameters.
    		return ((DSAKey)key).getParams().getP().bitLength();
    	}
    	else
    	{
    		// Any other kind of key, DH keys included, reports -1.
    		return -1;
    	}
    }

	/**
	 * 获取指定密钥对所有对应的证书
	 * @param keyPairName 密钥对名称
	 * @return 包含所有证书的List
	 * @throws PkiException
	 */
    @Override
    public List<Certificate> getCerts(String keyPairName) throws PkiException
    {
    	// Only the first certificate of the matching chain is returned, so the list has at most
    	// one element; an alias without a chain gives an empty list.
    	ArrayList<Certificate> result = new ArrayList<Certificate>();
    	for (int i = 0; i < this.names.size(); ++i)
    	{
    		if (this.names.get(i).equals(keyPairName))
    		{
    			byte[][] chain = this.certs.get(i);
    			if (chain.length == 0)
    				return result;

    			result.add(new Certificate(chain[0]));
    			return result;
    		}
    	}

    	// An unknown alias, or any alias while the device is locked, throws instead of returning
    	// an empty list.
    	throw new NonExistentException("no match keypair");
    }

	/**
	 * 获取设备中保存的所有证书
	 * @return 包含所有证书的List
	 * @throws PkiException
	 */
    @Override
    public List<Certificate> getCerts() throws PkiException
    {
    	ArrayList<Certificate> result = new ArrayList<Certificate>();

    	// Collects index 0 of every cached chain. Entries without a chain are skipped, and so are
    	// certificates the Certificate constructor rejects with PkiException, so the result can be
    	// shorter than the key list.
    	for (int i = 0; i < this.certs.size(); ++i)
    	{
    		byte[][] chain = this.certs.get(i);
    		if (chain.length <= 0)
    			continue;

    		try
    		{
    			result.add(new Certificate(chain[0]));
    		}
    		catch (PkiException e)
    		{
    		}
    	}
    	
    	return result;
    }

    /**
     * Package-level lookup by alias using the same search as getKeyPair; returns null when the
     * alias is absent.
     */
    PrivateKey getPrivateKey(String keyPairName)
    {
    	for (int i = 0; i < this.names.size(); ++i)
    	{
    		if (this.names.get(i).equals(keyPairName))
    			return this.privateKeys.get(i);
    	}

    	return null;
    }

    /**
     * Matches the DER bytes against index 0 of each chain as getKeyPairName does, but returns null
     * instead of throwing when nothing matches.
     */
    PrivateKey getPrivateKey(Certificate cert)
    {
    	byte[] encoded = cert.derEncode();
    	for (int i = 0; i < this.certs.size(); ++i)
    	{
    		byte[][] chain = this.certs.get(i);
    		if ((chain.length > 0) && Arrays.equals(chain[0], encoded))
    		{
    			return this.privateKeys.get(i);
    		}
    	}

    	return null;
    }

	/**
	 * 生成杂凑算法对象
	 * @return 杂凑算法对象
	 * @throws PkiException
	 */
    @Override
    public ISignHash getSignHashObject() throws PkiException
    {
    	// Each call creates a new object bound to this device instance.
    	return new SignFromKeyStore(this);
    }

	/**
	 * 建立用于对指定证书对应的密钥对进行数字签名的对象
	 * @param cert 数字证书对象
	 * @param signType 签名类型参数
	 * @param userData 用户数据，取决于签名算法
	 * @return 签名对象
	 * @throws PkiException
	 */
    @Override
    public Signature getSignatureObjectForSign(Certificate cert,
		                                      int signType,
	                                              Object userData) throws PkiException
    {
    	// Every Signature built here gets its own hash object from getSignHashObject.
    	ISignHash signHash = getSignHashObject();

    	return new Signature(signHash, cert, signType, userData);
    }

	/**
	 * 生成对数字信封进行解密的对象
	 * @return 解密对象
	 * @throws PkiException
	 */
    @Override
    public IEnvelopedDataDecryptKey getEnvelopedDataDecryptKeyObject() throws PkiException
    {
    	return new EnvelopedDataDecryptKeyFromKeyStore(this);
    }

	/**
	 * 生成对密钥对对象
	 * @param keyPairName 密钥对名称
	 * @return 密钥对对象
	 * @throws PkiException
	 */
    @Override
    public IPrivateKeyDecrypt getPrivateKeyDecryptObject(String keyPairName) throws PkiException
    {
    	// The alias is looked up here, so an unknown name fails with NonExistentException before
    	// any decrypt object is built.
    	PrivateKey key = getPrivateKey(keyPairName);
    	if (key == null)
    		throw new NonExistentException("no such keypair");

    	return new PrivateKeyDecryptFromKeyStore(key);
    }

	/**
	 * 释放设备类使用的资源
	 */
    @Override
    public void free()
    {
    	// Drops the password and the store reference and empties the lists. Afterwards every
    	// lookup behaves as on a locked device, and a new verifyPwd finds neither a file name nor
    	// a store to load.
    	this.id = null;
    	this.pwd = null;
    	this.keystore = null;
    	this.fileName = null;
    	this.typeName = null;
	this.keystoreType = null;
	this.providerName = null;
    	// The lists are cleared rather than replaced, so a list returned earlier by
    	// getKeyPairNames is emptied as well.
    	this.names.clear();
    	this.privateKeys.clear();
    	this.certs.clear();
    }

	/**
	 * 获取设备类型名称
	 * @return 设备类型名
	 * @throws PkiException
	 */
    @Override
    public String getTypeName() throws PkiException
    {
    	// An explicitly set name wins. Otherwise the loaded store's type is shown, or before
    	// loading the configured type, for example "KeyStore(PKCS12)"; with neither, the result is
    	// plain "KeyStore".
    	if (this.typeName != null)
    		return this.typeName;

    	if (this.keystore == null)
    		if (this.keystoreType != null)
    			return "KeyStore("+this.keystoreType+")";
    		else
    			return "KeyStore";
    	else
    		return "KeyStore("+this.keystore.getType()+")";
    }

	/**
	 * 设置设备类型名称
	 * @param typeName 设备类型名
	 * @throws PkiException
	 */
    @Override
    public void setTypeName(String typeName) throws PkiException
    {
    	// Setting null brings back the name that getTypeName derives.
    	this.typeName = typeName;
    }

	/**
	 * 设置验证口令UI回调函数
	 * @param obj 回调函数对象
	 */
    @Override
    public void setVerifyPwdUIObject(IVerifyPwd obj) throws PkiException
    {
    	// Password prompt callbacks are not supported; the call always throws.
    	throw new UnsupportedException("unsupport verify password callback");
    }
}
