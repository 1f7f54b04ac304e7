/*
 * Presents a Java KeyStore, loaded from a file or passed in, as a password-protected key device.
 * The first successful verifyPwd call loads the store if needed and caches each private-key alias
 * in three parallel lists: the aliases, the private keys, and the DER-encoded certificate chains.
 * Every later lookup works from those cached lists, not from the store, so the query methods and
 * the signing and decryption helper objects return nothing useful until verifyPwd has succeeded.
 * changePwd writes the cached entries back under a new password and saves to the file when a file
 * name is known. free clears the state.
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
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class KeyStoreDevice extends GeneralDevice{

	/**
	 * Device identifier as given to the constructor, and returned unchanged by getId.
	 */
	private String id = null;
	/**
	 * Null until the first successful verifyPwd, and then the accepted password; a non-null value
	 * is what marks the device as unlocked for later calls.
	 */
	private String pwd = null;
	/**
	 * Either supplied by a constructor or created and loaded lazily by verifyPwd when still null.
	 */
	private KeyStore keystore = null;
	private String fileName = null;
	/**
	 * Optional display name set by setTypeName; when non-null it overrides the name that
	 * getTypeName derives from the store type.
	 */
	private String typeName = null;
	private String keystoreType = null;
	private String providerName = null;
	/**
	 * names, privateKeys and certs are parallel: index i in each refers to the same key-entry
	 * alias, so any code that adds or removes an element must do so in all three.
	 */
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<PrivateKey> privateKeys = new ArrayList<PrivateKey>();
	/**
	 * Each element holds the DER encodings of one alias's certificate chain, with index 0 being
	 * that alias's own certificate; an empty array stands for "no usable chain" and keeps the
	 * indexes aligned.
	 */
	ArrayList<byte[][]> certs = new ArrayList<byte[][]>();
	
	/**
	 * 根据java.security.KeyStore生成设备对象
	 * @param id	设备ID
	 * @param keystoreFileName	文件名，也可以为null
	 * @param keystoreType	java.security.KeyStore的type，也可以填null
	 * @param providerName	java.security.KeyStore的provider，也可以填null
	 */
	public KeyStoreDevice(String id, String keystoreFileName, String keystoreType, String providerName) {
		super();
		this.id = id;
		this.fileName = keystoreFileName;
		this.keystoreType = keystoreType;
		this.providerName = providerName;
	}
	/**
	 * 根据java.security.KeyStore生成设备对象
	 * @param id	设备ID
	 * @param keystoreFileName	文件名，也可以为null
	 * @param keystoreType	java.security.KeyStore的Type
	 */
	public KeyStoreDevice(String id, String keystoreFileName, String keystoreType) {
		this(id, keystoreFileName, keystoreType, null);
	}
	/**
	 * 根据java.security.KeyStore生成设备对象，keystoreType为系统默认值
	 * @param id	设备ID
	 * @param keystoreFileName	文件名，也可以为null
	 */
	public KeyStoreDevice(String id, String keystoreFileName) {
		// Uses the platform default KeyStore type and no explicit provider.
		this(id, keystoreFileName, KeyStore.getDefaultType(), null);
	}
	/**
	 * 根据KeyStore对象生成设备对象
	 * @param id	设备ID
	 * @param keystore	java.security.KeyStore对象
	 * @param keystoreFileName	文件名，可以为null
	 */
	public KeyStoreDevice(String id, KeyStore keystore, String keystoreFileName) {
		// With a ready KeyStore, keystoreType and providerName stay null; they are not needed
		// because verifyPwd only creates a store when keystore is null. fileName is then used only
		// by changePwd to save.
		super();
		this.id = id;
		this.keystore = keystore;
		this.fileName = keystoreFileName;
	}
	/**
	 * 根据KeyStore对象生成设备对象
	 * @param id	设备ID
	 * @param keystore	java.security.KeyStore对象
	 */
	public KeyStoreDevice(String id, KeyStore keystore) {
		this(id, keystore, null);
	}

	/**
	 * 获取设备ID
	 */
	public String getId() throws PkiException {
		return this.id;
	}

	/**
	 * 验证密码
	 * @param type 密码类型，KeyStore设备仅支持用户密码类型
	 * @param pwd 待验证的密码
	 * @return 返回true成功，false失败
	 * @throws PkiException	pwdType输入不正确，或验证密码时函数内部发生错误
	 */
	public boolean verifyPwd(int type, String pwd) throws PkiException {
		
		// 如果不是用户密码，则不支持
		if( type != 1)
			throw new UnsupportedException("unsupport pwd type " + type);
		
		// First verification: the results are collected in local lists and copied into the fields
		// only after the whole scan succeeds, so an exception leaves the device locked and a later
		// call can retry from scratch.
		if(this.pwd == null) {
			int i;
			char[] pwdCharArray = pwd.toCharArray();
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<PrivateKey> privateKeys = new ArrayList<PrivateKey>();
			ArrayList<byte[][]> certList = new ArrayList<byte[][]>();
			
			try {
				// The password is used to load the store only when none was supplied; for a
				// supplied store it is used only to recover keys.
				if(this.keystore == null) {
					this.keystore = this.newKeyStore(this.fileName, this.keystoreType, this.providerName, pwdCharArray);
				}
				
				Enumeration<String> aliases = this.keystore.aliases();
				while(aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					
					// 如果不是密钥对，则忽略
					if(!this.keystore.isKeyEntry(alias)) {
						continue;
					}
					
					// Every key is recovered with the store password, so one entry protected by a
					// different password raises UnrecoverableKeyException and aborts the whole
					// verification.
					Key key = this.keystore.getKey(alias, pwdCharArray);
					// 如果key不是私钥，则忽略
					if(!(key instanceof PrivateKey)) {
						continue;
					}
					
					java.security.cert.Certificate[] certs = this.keystore.getCertificateChain(alias);
					// A key with no chain still gets an entry, an empty array, so that certList
					// stays index-aligned with names and privateKeys.
					if(certs == null || certs.length == 0) {
						certList.add(new byte[0][]);
					}
					else {
						try {
							byte[][] certEncodeArray = new byte[certs.length][];
							for(i = 0; i < certs.length; i++) {
								certEncodeArray[i] = certs[i].getEncoded();
							}
							certList.add(certEncodeArray);
						}
						catch(CertificateEncodingException e) {
							certList.add(new byte[0][]);
						}
					}
					
					// Added only after the certificate entry, so the three lists always grow
					// together; aliases skipped above add to none of them.
					privateKeys.add((PrivateKey)key);
					names.add(alias);
				}
			}
			catch(NoSuchAlgorithmException e) {
				throw new PkiException(e);
			}
			catch(UnrecoverableKeyException e) {
				throw new PkiException(e);
			}
			catch(KeyStoreException e) {
				throw new PkiException(e);
			}
			finally {
				// Wipes only the char copy; the String argument is still kept in this.pwd
				// afterwards.
				for(i = 0; i < pwdCharArray.length; i++) {
					pwdCharArray[i] = 0;
				}
			}

			// A wrong password does not reach this point: it surfaces as an exception from loading
			// the file or from getKey. For example, a bad password on a file makes load fail
			// inside newKeyStore, which throws PkiException, so reaching here means success.
			this.pwd = pwd;
			this.names = names;
			this.certs = certList;
			this.privateKeys = privateKeys;

			return true;	// 首次验证密码必定成功
		}
		else {
			// 如果已经验证过密码，直接比较即可
			if(this.pwd.equals(pwd)) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Uses the named provider when one is given. With a null file name the stream stays null, and
	 * KeyStore.load(null, pwd) initialises an empty store instead of reading one. Every failure,
	 * including I/O and a bad password, is wrapped in PkiException.
	 */
	private KeyStore newKeyStore(String keystoreFileName, String keystoreType, String providerName, char[] pwd) throws PkiException {
		try {
			KeyStore keystore;
			if(providerName != null)
				keystore = KeyStore.getInstance(keystoreType, providerName);
			else
				keystore = KeyStore.getInstance(keystoreType);
			
			FileInputStream fIn = null;
			try {
				if(keystoreFileName != null)
					fIn = new FileInputStream(keystoreFileName);
				keystore.load(fIn, pwd);
			}
			finally {
				// Closes the file even when load throws, before the exception is wrapped below.
				if(fIn != null)
					fIn.close();
			}
	
			return keystore;			
		}
		catch (Exception e) {
			throw new PkiException(e);
		}
	}
	
	/**
	 * 获取密码的剩余重试次数
	 * @param type 密码类型，KeyStore设备仅支持用户密码类型
	 * @return 返回剩余次数
	 */
	public int getPwdRetryNumber(int type) throws PkiException {
		// The store has no retry counter, so the count is reported as unknown.
		return -1;	// 返回-1，代表还剩多少次未知
	}

	/**
	 * 修改密码
	 * @param type 密码类型，KeyStore设备仅支持用户密码类型
	 * @param oldPwd 旧密码
	 * @param newPwd 新密码
	 * @return 返回true成功，false失败
	 * @throws PkiException	pwdType输入不正确，或修改密码时函数内部出现错误
	 */
	public boolean changePwd(int type, String oldPwd, String newPwd) throws PkiException {
		int i;
		
		// 如果不是用户密码，则不支持
		if( type != 1)
			throw new UnsupportedException("unsupport pwd type " + type);
		
		// 如果还未验证过密码，则先验证
		if(this.pwd == null) {
			// verifyPwd either returns true or throws, so after this call this.pwd equals oldPwd
			// and the check below passes.
			if(!this.verifyPwd(type, oldPwd)) {
				return false;
			}
		}
		
		// On an already unlocked device a wrong old password gives false with the store untouched.
		if(!this.pwd.equals(oldPwd)) {
			return false;
		}
		
		char[] password = newPwd.toCharArray();
		char[] oldPassword = oldPwd.toCharArray();
		try {
			// Re-stores each cached key under the new password. The chain is rebuilt from the
			// cached DER bytes via toCerts, which gives null when there are no bytes or they
			// cannot be parsed.
			for(i = 0; i < this.names.size(); i++) {
				java.security.cert.Certificate[] certChain = this.toCerts(this.certs.get(i));
				this.keystore.setKeyEntry(this.names.get(i), this.privateKeys.get(i), password, certChain);
			}
			// Copies the aliases into a list first, so the loop walks a fixed snapshot while
			// entries are being rewritten.
			List<String> aliases = Collections.list(this.keystore.aliases());
			for(String alias : aliases) {
				// Key entries that verifyPwd did not cache, such as keys that are not private
				// keys, are recovered with the old password and re-protected with the new one, so
				// the whole store ends up under a single password.
				if(this.keystore.isKeyEntry(alias) && !this.names.contains(alias)) {
					Key key = this.keystore.getKey(alias, oldPassword);
					this.keystore.setKeyEntry(alias, key, password, this.keystore.getCertificateChain(alias));
				}
			}
			
			// Saves only when a file name is known; the new password becomes the store's integrity
			// password. Without a file name the change lives only in memory.
			if(this.fileName != null) {
				FileOutputStream fOut = null;
				try {
					fOut = new FileOutputStream(this.fileName);
					this.keystore.store(fOut, password);
				}
				finally {
					if(fOut != null)
						fOut.close();
				}
			}			
		}
		catch(Exception e) {
			throw new PkiException(e);
		}
		finally {
			// Wipes both char copies whether or not the update succeeded.
			for(i = 0; i < password.length; i++)
				password[i] = 0;
			for(i = 0; i < oldPassword.length; i++)
				oldPassword[i] = 0;
		}
		
		// Reached only after every entry was rewritten and saved; on any exception the cached
		// password stays the old one.
		this.pwd = newPwd;
		
		return true;
	}
	
	/**
	 * An empty array maps to null, meaning no chain. Each element is parsed as X.509, and if any
	 * single element fails the whole result is null rather than a partial chain.
	 */
	private java.security.cert.Certificate[] toCerts(byte[][] certEncodeArray) {
		if(certEncodeArray.length == 0)
			return null;
		
		try {
			java.security.cert.Certificate[] certs = new java.security.cert.Certificate[certEncodeArray.length];
			for(int i = 0; i < certEncodeArray.length; i++) {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				certs[i] = cf.generateCertificate(new ByteArrayInputStream(certEncodeArray[i]));
			}
			return certs;
		}
		catch(CertificateException e) {
			return null;
		}		
	}
	
	/**
	 * 解锁密码。KeyStore设备不支持此操作
	 * @throws PkiException 总是抛出
	 */
	public boolean unlockPwd(int type, String soPwd, String newPwd) throws PkiException {
		// KeyStore不支持解锁密码的功能
		throw new UnsupportedException("unsupport unlock pwd");
	}

	/**
	 * 获取所有的密钥对名称。
	 * 本实现返回java.security.KeyStore中的别名
	 * @return 返回密钥对名称列表
	 */
	public List<String> getKeyPairNames() throws PkiException {
		// Aliases in the store's enumeration order, or an empty list before verifyPwd; this is the
		// field itself, not a copy.
		return this.names;
	}

	/**
	 * 获取和证书相匹配的密钥对名称
	 * @param cert 用于匹配的证书
	 * @return 返回密钥对名称
	 * @throws PkiException 未找到相应的密钥对
	 */
	public String getKeyPairName(Certificate cert) throws PkiException {
		// Compares the certificate's DER bytes with element 0 of each cached chain; the first
		// alias in list order that matches wins, so duplicate certificates resolve to the earliest
		// alias.
		byte[] certEncode = cert.derEncode();
		
		for(int i = 0; i < this.certs.size(); i++) {
			byte[][] certEncodeArray = this.certs.get(i);
			if(certEncodeArray.length > 0 && Arrays.equals(certEncode, certEncodeArray[0])) {
				return this.names.get(i);
			}
		}
		
		throw new NonExistentException("no match keypair");
	}

	/**
	 * Linear search over the cached aliases; gives null for an unknown name or before verifyPwd.
	 */
	private PrivateKey getKeyPair(String keypairName) {
		// 由于KeyStore不弹出密码界面，所以只能是私钥已经读取出来了，所以这里应该不会出现PkiException异常
		for(int i = 0; i < this.names.size(); i++) {
			if(this.names.get(i).equals(keypairName)) {
				return this.privateKeys.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * 获取密钥对类型
	 * @param keypairName 密钥对名称
	 * @return 返回密钥对类型
	 * @throws PkiException keypairName找不到相应的密钥对，或函数内部发生错误
	 */
	public int getKeyPairType(String keypairName) throws PkiException {
		PrivateKey privateKey = this.getKeyPair(keypairName);
		if(privateKey == null) {
			throw new NonExistentException("no such keypair");
		}
		
		// Maps the key's algorithm name, ignoring case, to a keypair type constant; unrecognised
		// names fall through to UNKNOWN.
		String algo = privateKey.getAlgorithm();
		if(algo == null) {	// 没有该值，则不支持
			return KEYPAIR_TYPE_UNKNOWN;
		}
		
		if(algo.equalsIgnoreCase("RSA")) {
			return KEYPAIR_TYPE_RSA;
		}
		if(algo.equalsIgnoreCase("DSA")) {
			return KEYPAIR_TYPE_DSA;
		}
		if(algo.equalsIgnoreCase("DH")) {
			return KEYPAIR_TYPE_DH;
		}
		// Both "EC" and "ECC" lead to the curve check, which needs the key to expose its domain
		// parameters through ECKey.
		if(algo.equalsIgnoreCase("EC") || algo.equalsIgnoreCase("ECC")) {
			if(privateKey instanceof ECKey) {
				return getKeyPairType(((ECKey)privateKey).getParams());	// 根据椭圆曲线参数判定
			}
			else {
				// 既是ECC算法，却还不是ECKey类型，不支持
				return KEYPAIR_TYPE_UNKNOWN;
			}
		}
		
		return KEYPAIR_TYPE_UNKNOWN;
	}
	
	/**
	 * The curve tests run in this order and the first one returning true decides the type; a curve
	 * matching none of them is UNKNOWN.
	 */
	private int getKeyPairType(ECParameterSpec ec) {
		if(this.isSM2(ec)) {
			return KEYPAIR_TYPE_SM2;
		}
		else if(this.isP192(ec)) {
			return KEYPAIR_TYPE_P192;
		}
		else if(this.isP224(ec)) {
			return KEYPAIR_TYPE_P224;
		}
		else if(this.isP256(ec)) {
			return KEYPAIR_TYPE_P256;
		}
		else if(this.isP384(ec)) {
			return KEYPAIR_TYPE_P384;
		}
		else if(this.isP521(ec)) {
			return KEYPAIR_TYPE_P521;
		}
		else if(this.isWapi(ec)) {
			return KEYPAIR_TYPE_WAPI;
		}
		else {	// 不支持的椭圆曲线参数
			return KEYPAIR_TYPE_UNKNOWN;
		}
	}
	
	/**
	 * Compares the cofactor first because it is a plain int, then a, b, the field prime, the
	 * generator's x and y, and last the order; any mismatch returns false at once. The hex
	 * constants are parsed base 16 on every call.
	 */
	private boolean isSM2(ECParameterSpec ec) {
		final String p = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF";
		final String a = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC";
		final String b = "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93";
		final String n = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123";
		final String x = "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7";
		final String y = "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";
		
		// 首先，判断cofactor
		if(ec.getCofactor() != 1) {
			return false;
		}
		
		EllipticCurve curve = ec.getCurve();
		
		// 第二，判断a
		if(!curve.getA().equals(new BigInteger(a, 16))) {
			return false;
		}

		// 第三，判断b
		if(!curve.getB().equals(new BigInteger(b, 16))) {
			return false;
		}
		
		// 第四，判断p
		ECField field = curve.getField();
		// A field that is not a prime field, for example ECFieldF2m, can never match, so it is
		// rejected before the cast.
		if(!(field instanceof ECFieldFp)) {
			return false;
		}
		ECFieldFp fp = (ECFieldFp)field;
		if(!fp.getP().equals(new BigInteger(p, 16))) {
			return false;
		}
				
		// 第五，判断x
		if(!ec.getGenerator().getAffineX().equals(new BigInteger(x, 16))) {
			return false;
		}

		// 第六，判断y
		if(!ec.getGenerator().getAffineY().equals(new BigInteger(y, 16))) {
			return false;
		}
		
		// 最后，判断n
		if(!ec.getOrder().equals(new BigInteger(n, 16))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same sequence of checks as isSM2, against this method's constants.
	 */
	private boolean isP192(ECParameterSpec ec) {
		final String p = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFF";
		final String a = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC";
		final String b = "64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1";
		final String n = "FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831";
		final String x = "188DA80EB03090F67CBF20EB43A18800F4FF0AFD82FF1012";
		final String y = "07192B95FFC8DA78631011ED6B24CDD573F977A11E794811";
		
		// 首先，判断cofactor
		if(ec.getCofactor() != 1) {
			return false;
		}
		
		EllipticCurve curve = ec.getCurve();
		
		// 第二，判断a
		if(!curve.getA().equals(new BigInteger(a, 16))) {
			return false;
		}

		// 第三，判断b
		if(!curve.getB().equals(new BigInteger(b, 16))) {
			return false;
		}
		
		// 第四，判断p
		ECField field = curve.getField();
		if(!(field instanceof ECFieldFp)) {
			return false;
		}
		ECFieldFp fp = (ECFieldFp)field;
		if(!fp.getP().equals(new BigInteger(p, 16))) {
			return false;
		}
				
		// 第五，判断x
		if(!ec.getGenerator().getAffineX().equals(new BigInteger(x, 16))) {
			return false;
		}

		// 第六，判断y
		if(!ec.getGenerator().getAffineY().equals(new BigInteger(y, 16))) {
			return false;
		}
		
		// 最后，判断n
		if(!ec.getOrder().equals(new BigInteger(n, 16))) {
			return false;
		}
		
		return true;
	}

	/**
	 * Same sequence of checks as isSM2, against this method's constants.
	 */
	private boolean isP224(ECParameterSpec ec) {
		final String p = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000001";
		final String a = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFE";
		final String b = "B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4";
		final String n = "FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D";
		final String x = "B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21";
		final String y = "BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34";
		
		// 首先，判断cofactor
		if(ec.getCofactor() != 1) {
			return false;
		}
		
		EllipticCurve curve = ec.getCurve();
		
		// 第二，判断a
		if(!curve.getA().equals(new BigInteger(a, 16))) {
			return false;
		}

		// 第三，判断b
		if(!curve.getB().equals(new BigInteger(b, 16))) {
			return false;
		}
		
		// 第四，判断p
		ECField field = curve.getField();
		if(!(field instanceof ECFieldFp)) {
			return false;
		}
		ECFieldFp fp = (ECFieldFp)field;
		if(!fp.getP().equals(new BigInteger(p, 16))) {
			return false;
		}
				
		// 第五，判断x
		if(!ec.getGenerator().getAffineX().equals(new BigInteger(x, 16))) {
			return false;
		}

		// 第六，判断y
		if(!ec.getGenerator().getAffineY().equals(new BigInteger(y, 16))) {
			return false;
		}
		
		// 最后，判断n
		if(!ec.getOrder().equals(new BigInteger(n, 16))) {
			return false;
		}
		
		return true;
	}

	/**
	 * Same sequence of checks as isSM2, against this method's constants.
	 */
	private boolean isP256(ECParameterSpec ec) {
		final String p = "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF";
		final String a = "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC";
		final String b = "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B";
		final String n = "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551";
		final String x = "6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296";
		final String y = "4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5";
		
		// 首先，判断cofactor
		if(ec.getCofactor() != 1) {
			return false;
		}
		
		EllipticCurve curve = ec.getCurve();
		
		// 第二，判断a
		if(!curve.getA().equals(new BigInteger(a, 16))) {
			return false;
		}

		// 第三，判断b
		if(!curve.getB().equals(new BigInteger(b, 16))) {
			return false;
		}
		
		// 第四，判断p
		ECField field = curve.getField();
		if(!(field instanceof ECFieldFp)) {
			return false;
		}
		ECFieldFp fp = (ECFieldFp)field;
		if(!fp.getP().equals(new BigInteger(p, 16))) {
			return false;
		}
				
		// 第五，判断x
		if(!ec.getGenerator().getAffineX().equals(new BigInteger(x, 16))) {
			return false;
		}

		// 第六，判断y
		if(!ec.getGenerator().getAffineY().equals(new BigInteger(y, 16))) {
			return false;
		}
		
		// 最后，判断n
		if(!ec.getOrder().equals(new BigInteger(n, 16))) {
			return false;
		}
		
		return true;
	}

	/**
	 * Same sequence of checks as isSM2, against this method's constants.
	 */
	private boolean isP384(ECParameterSpec ec) {
		final String p = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFF";
		final String a = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFC";
		final String b = "B3312FA7E23EE7E4988E056BE3F82D19181D9C6EFE8141120314088F5013875AC656398D8A2ED19D2A85C8EDD3EC2AEF";
		final String n = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC7634D81F4372DDF581A0DB248B0A77AECEC196ACCC52973";
		final String x = "AA87CA22BE8B05378EB1C71EF320AD746E1D3B628BA79B9859F741E082542A385502F25DBF55296C3A545E3872760AB7";
		final String y = "3617DE4A96262C6F5D9E98BF9292DC29F8F41DBD289A147CE9DA3113B5F0B8C00A60B1CE1D7E819D7A431D7C90EA0E5F";
		
		// 首先，判断cofactor
		if(ec.getCofactor() != 1) {
			return false;
		}
		
		EllipticCurve curve = ec.getCurve();
		
		// 第二，判断a
		if(!curve.getA().equals(new BigInteger(a, 16))) {
			return false;
		}

		// 第三，判断b
		if(!curve.getB().equals(new BigInteger(b, 16))) {
			return false;
		}
		
		// 第四，判断p
		ECField field = curve.getField();
		if(!(field instanceof ECFieldFp)) {
			return false;
		}
		ECFieldFp fp = (ECFieldFp)field;
		if(!fp.getP().equals(new BigInteger(p, 16))) {
			return false;
		}
				
		// 第五，判断x
		if(!ec.getGenerator().getAffineX().equals(new BigInteger(x, 16))) {
			return false;
		}

		// 第六，判断y
		if(!ec.getGenerator().getAffineY().equals(new BigInteger(y, 16))) {
			return false;
		}
		
		// 最后，判断n
		if(!ec.getOrder().equals(new BigInteger(n, 16))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same sequence of checks as isSM2. The leading "01" and "00" digits in these constants do not
	 * change the parsed BigInteger values, so they compare equal to the curve parameters as usual.
	 */
	private boolean isP521(ECParameterSpec ec) {
		final String p = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		final String a = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC";
		final String b = "0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00";
		final String n = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409";
		final String x = "00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66";
		final String y = "011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650";
		
		// 首先，判断cofactor
		if(ec.getCofactor() != 1) {
			return false;
		}
		
		EllipticCurve curve = ec.getCurve();
		
		// 第二，判断a
		if(!curve.getA().equals(new BigInteger(a, 16))) {
			return false;
		}

		// 第三，判断b
		if(!curve.getB().equals(new BigInteger(b, 16))) {
			return false;
		}
		
		// 第四，判断p
		ECField field = curve.getField();
		if(!(field instanceof ECFieldFp)) {
			return false;
		}
		ECFieldFp fp = (ECFieldFp)field;
		if(!fp.getP().equals(new BigInteger(p, 16))) {
			return false;
		}
				
		// 第五，判断x
		if(!ec.getGenerator().getAffineX().equals(new BigInteger(x, 16))) {
			return false;
		}

		// 第六，判断y
		if(!ec.getGenerator().getAffineY().equals(new BigInteger(y, 16))) {
			return false;
		}
		
		// 最后，判断n
		if(!ec.getOrder().equals(new BigInteger(n, 16))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same sequence of checks as isSM2, against this method's constants.
	 */
	private boolean isWapi(ECParameterSpec ec) {
		final String p = "BDB6F4FE3E8B1D9E0DA8C0D46F4C318CEFE4AFE3B6B8551F";
		final String a = "BB8E5E8FBC115E139FE6A814FE48AAA6F0ADA1AA5DF91985";
		final String b = "1854BEBDC31B21B7AEFC80AB0ECD10D5B1B3308E6DBF11C1";
		final String n = "BDB6F4FE3E8B1D9E0DA8C0D40FC962195DFAE76F56564677";
		final String x = "4AD5F7048DE709AD51236DE65E4D4B482C836DC6E4106640";
		final String y = "02BB3A02D4AAADACAE24817A4CA3A1B014B5270432DB27D2";
		
		// 首先，判断cofactor
		if(ec.getCofactor() != 1) {
			return false;
		}
		
		EllipticCurve curve = ec.getCurve();
		
		// 第二，判断a
		if(!curve.getA().equals(new BigInteger(a, 16))) {
			return false;
		}

		// 第三，判断b
		if(!curve.getB().equals(new BigInteger(b, 16))) {
			return false;
		}
		
		// 第四，判断p
		ECField field = curve.getField();
		if(!(field instanceof ECFieldFp)) {
			return false;
		}
		ECFieldFp fp = (ECFieldFp)field;
		if(!fp.getP().equals(new BigInteger(p, 16))) {
			return false;
		}
				
		// 第五，判断x
		if(!ec.getGenerator().getAffineX().equals(new BigInteger(x, 16))) {
			return false;
		}

		// 第六，判断y
		if(!ec.getGenerator().getAffineY().equals(new BigInteger(y, 16))) {
			return false;
		}
		
		// 最后，判断n
		if(!ec.getOrder().equals(new BigInteger(n, 16))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 获取密钥对长度
	 * @param keypairName 密钥对名称
	 * @return 返回密钥长度
	 * @throws PkiException 找不到相应的密钥对
	 */
	public int getKeyPairBits(String keypairName) throws PkiException {
		PrivateKey privateKey = this.getKeyPair(keypairName);
		if(privateKey == null) {
			throw new NonExistentException("no such keypair");
		}
		
		// RSA size is the bit length of the modulus, for example 2048 for a 2048-bit modulus; DSA
		// uses the bit length of p; any other key type gives -1.
		if(privateKey instanceof RSAKey) {
			return ((RSAKey)privateKey).getModulus().bitLength();
		}
		else if(privateKey instanceof ECKey) {
			// For a prime field the field size is the bit length of p; for example, the
			// 64-hex-digit prime in isP256, whose top digit is F, gives 256.
			return ((ECKey)privateKey).getParams().getCurve().getField().getFieldSize();
		}
		else if(privateKey instanceof DSAKey) {
			return ((DSAKey)privateKey).getParams().getP().bitLength();
		}
		else {
			return -1;
		}
	}

	/**
	 * 根据密钥对名称，获取密钥对的证书
	 * @param keypairName 密钥对名称
	 * @return 返回证书列表，只有1张或0张
	 * @throws PkiException 没有找到名称为keypairName的密钥对
	 */
	public List<Certificate> getCerts(String keypairName) throws PkiException {
		ArrayList<Certificate> retCerts = new ArrayList<Certificate>();
		
		// Returns at most one certificate, element 0 of the chain. A parse failure in the
		// Certificate constructor propagates here, unlike in getCerts(), and an unknown name
		// throws.
		for(int i = 0; i < this.names.size(); i++) {
			if(this.names.get(i).equals(keypairName)) {
				byte[][] certEncodeArray = this.certs.get(i);
				if(certEncodeArray.length == 0) {
					return retCerts;	// 密钥对与证书可以不存在
				}
				retCerts.add(new Certificate(certEncodeArray[0]));
				return retCerts;
			}
		}
		
		throw new NonExistentException("no match keypair");
	}
	
	/**
	 * 获取设备里的所有证书，包括交换证书和签名证书
	 * @return 返回所有证书列表
	 * @throws PkiException	函数内部发生错误
	 */
	public List<Certificate> getCerts() throws PkiException {
		ArrayList<Certificate> retCerts = new ArrayList<Certificate>();
		
		// Walks every cached chain, skipping empty ones and any whose first certificate fails to
		// parse, so the result can be shorter than the alias list.
		for(int i = 0; i < this.certs.size(); i++) {
			byte[][] certEncodeArray = this.certs.get(i);
			if(certEncodeArray.length == 0) {
				continue;	// 密钥对与证书可以不存在
			}
			try {
				Certificate cert = new Certificate(certEncodeArray[0]);
				retCerts.add(cert);
			}
			catch(PkiException e) {
				continue;	// 无效的证书，则忽略
			}
		}

		return retCerts;
	}

	/**
	 * 根据密钥对名称，获取对应的私钥
	 * @param keypairName 密钥对名称
	 * @return 返回私钥
	 * @throws NullPointerException 找不到相应的密钥对
	 */
	PrivateKey getPrivateKey(String keypairName) {
		// Package-level lookup used by the signing and decryption helpers. The throw null at the
		// end raises NullPointerException when the name is not cached.
		for(int i = 0; i < this.names.size(); i++) {
			if(this.names.get(i).equals(keypairName)) {
				return this.privateKeys.get(i);
			}
		}
		throw null;	// 未找到相应的密钥对，内部错误
	}
	
	/**
	 * 根据证书，获取对应的私钥
	 * @param cert 证书
	 * @return 返回私钥
	 * @throws NullPointerException 找不到相应的私钥
	 */
	PrivateKey getPrivateKey(Certificate cert) {
		// Matches on the first chain element's DER bytes, as getKeyPairName does; with no match,
		// throw null raises NullPointerException.
		byte[] certEncode = cert.derEncode();
		
		for(int i = 0; i < this.certs.size(); i++) {
			byte[][] certEncodeArray = this.certs.get(i);
			if(certEncodeArray.length > 0 && Arrays.equals(certEncodeArray[0], certEncode)) {
				return this.privateKeys.get(i);
			}
		}
		throw null;	// 未找到相应的私钥，内部错误
	}
	
	/**
	 * 获取ISignHash对象
	 * @return 返回ISignHash对象
	 * @throws PkiException 获取签名对象时发生错误
	 */	
	public ISignHash getSignHashObject() throws PkiException {
		// The signer receives this device and so reads the keys that verifyPwd cached; called
		// before verification it has no keys to use.
		return new SignFromKeyStore(this);
	}

	/**
	 * 获取用于签名的Signature对象
	 * @param cert 签名证书
	 * @param algo 签名算法
	 * @param param 签名算法参数
	 * @return 返回Signature对象
	 */	
	public Signature getSignatureObjectForSign(Certificate cert, int algo, Object param) throws PkiException {
		// Builds the signing object for the given certificate, algorithm and parameter on top of a
		// fresh ISignHash from this device.
		ISignHash signHashObj = this.getSignHashObject();
		return new Signature(signHashObj, cert, algo, param);
	}
	
	/**
	 * 获取IEnvelopedDataDecryptKey对象
	 * @return 返回IEnvelopedDataDecryptKey对象
	 * @throws PkiException 获取对象时发生错误
	 */
	public IEnvelopedDataDecryptKey getEnvelopedDataDecryptKeyObject() throws PkiException {
		// Gives the helper this device, so decryption draws on the same cached keys.
		return new EnvelopedDataDecryptKeyFromKeyStore(this);
	}

	/**
	 * 获取某个密钥对对应的IPrivateKeyDecrypt对象
	 * @return 返回IPrivateKeyDecrypt对象
	 * @throws PkiException 没有找到名称为keypairName的密钥对
	 */	
	public IPrivateKeyDecrypt getPrivateKeyDecryptObject(String keypairName) throws PkiException {
		// getKeyPair returns null for an unknown name.
		PrivateKey privateKey = this.getKeyPair(keypairName);
		if(privateKey == null)
			throw new NonExistentException("no such keypair");
			
		// The helper is given only the key itself, so it does not depend on this device after
		// creation.
		return new PrivateKeyDecryptFromKeyStore(privateKey);
	}

	/**
	 * 释放资源。
	 * 注意：一旦调用该方法后，无法再调用，否则结果不可预料
	 */
	public void free() {
		// The lists are cleared in place rather than replaced, so a list previously returned by
		// getKeyPairNames is emptied as well.
		this.id = null;
		this.pwd = null;
		this.keystore = null;
		this.fileName = null;
		this.typeName = null;
		this.keystoreType = null;
		this.providerName = null;
		this.names.clear();
		this.privateKeys.clear();
		this.certs.clear();
	}

	/**
	 * 获取设备类型名称，如果未设置过，则根据KeyStore的类型生成
	 * @return 返回设备类型名称
	 */
	public String getTypeName() throws PkiException {
		// A name set with setTypeName wins. Otherwise the loaded store's real type is used, for
		// example "KeyStore(PKCS12)", and before loading the configured type is used, or the bare
		// "KeyStore" when none was configured.
		if(this.typeName != null)
			return this.typeName;
		if(this.keystore == null) {
			if(this.keystoreType != null) {
				return "KeyStore(" + this.keystoreType + ")";
			}
			return "KeyStore";
		}
		
		// 将KeyStore的类型返回
		return "KeyStore(" + this.keystore.getType() + ")";
	}
	
	/**
	 * 设置设备类型名称
	 * @param name 设备名称，可以为null。注意：该值仅保存在本地，而不是KeyStore本身，所以，每次程序运行后，都需要重新设置，否则使用自动生成的名称
	 */
 	public void setTypeName(String name) throws PkiException {
		// A null name restores the automatically derived name in getTypeName.
		this.typeName = name;
	}
	
	/**
	 * KeyStore设备不支持，本类用户仍可直接调用verifyPwd函数进行身份认证，或者本类调用者自行弹出密码输入框等该回调所实现的功能
	 * @param verifyPwdObj IVerifyPwd对象
	 * @throws PkiException 总是抛出
	 */
	public void setVerifyPwdUIObject(IVerifyPwd verifyPwdObj) throws PkiException {
		// 由于KeyStore不弹出密码界面，所以不需要该功能
		throw new UnsupportedException("unsupport verify password callback");
	}

}
