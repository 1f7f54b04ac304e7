/*
 * Encrypts or decrypts a whole buffer in one call, using a JCE Cipher chosen from the algorithm
 * OID of an AlgorithmIdentifier. cipher maps each supported OID to a transformation string, a key
 * algorithm name and, where the mode needs them, parameters: an IV read by getIV for the CBC
 * algorithms, effective key bits and an IV for RC2, and an optional salt appended to the key for
 * RC4. The ECB and RC4 cases have no parameter spec, so their Cipher is initialised with the key
 * alone. Each JCE checked exception is rethrown as a PkiException carrying the original message.
 * The only state is an optional provider name fixed at construction.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.Unknown;

/**
 * 用JCE实现的对称加密算法
 * 
 *
 */
public final class JCESymEncrypter implements SymEncrypter
{
	/**
	 * Null means Cipher.getInstance picks a provider by the usual JCA preference order.
	 */
	private String cipherProvider = null;

	public JCESymEncrypter()
	{

	}

	public JCESymEncrypter(String providerName)
	{
		cipherProvider = providerName;
	}

	/**
	 * @param encrypt
	 *            true表示加密，false表示解密
	 */
	@Override
	public byte[] cipher(boolean encrypt, byte[] keyBytes,
			AlgorithmIdentifier algo, byte[] data, int off, int len)
			throws PkiException
	{
		String algoOid = algo.getOid();
		String jceAlgorithm = null;
		String keyAlgName = null;
		byte[] iv = null;
		int keyLength = 0;
		// Set only when the RC4 key was rebuilt with a salt, so finally wipes that copy and never
		// the caller's array.
		boolean rc4HasKeySalt = false;
		AlgorithmParameterSpec paramSpec = null;
		if (algoOid.equals("1.3.14.3.2.7"))
		{ // DES-CBC
			jceAlgorithm = "DES/CBC/PKCS5Padding";
			keyAlgName = "DES";
			iv = getIV(algo);
			paramSpec = new IvParameterSpec(iv);
		}
		else if (algoOid.equals("1.2.840.113549.3.7"))
		{ // DES-EDE3-CBC
			// Key lengths are checked here only for 3DES and the three AES variants; for example,
			// a 16-byte key with the AES-192 OID fails. DES, RC2, RC4 and the SM1, SSF33 and SM4
			// cases have no length check here.
			if (keyBytes.length != 24)
			{
				throw new PkiException("3des's key length must be 24");
			}
			jceAlgorithm = "DESede/CBC/PKCS5Padding";
			keyAlgName = "DESede";
			iv = getIV(algo);
			paramSpec = new IvParameterSpec(iv);
		}
		else if (algoOid.equals("2.16.840.1.101.3.4.1.2"))
		{ // aes-128
			if (keyBytes.length != 16)
			{
				throw new PkiException("aes-128's key length must be 16");
			}
			jceAlgorithm = "AES/CBC/PKCS5Padding";
			keyAlgName = "AES";
			iv = getIV(algo);
			paramSpec = new IvParameterSpec(iv);
		}
		else if (algoOid.equals("2.16.840.1.101.3.4.1.22"))
		{ // aes-192
			if (keyBytes.length != 24)
			{
				throw new PkiException("aes-192's key length must be 24");
			}
			jceAlgorithm = "AES/CBC/PKCS5Padding";
			keyAlgName = "AES";
			iv = getIV(algo);
			paramSpec = new IvParameterSpec(iv);
		}
		else if (algoOid.equals("2.16.840.1.101.3.4.1.42"))
		{ // aes-256
			if (keyBytes.length != 32)
			{
				throw new PkiException("aes-256's key length must be 32");
			}
			jceAlgorithm = "AES/CBC/PKCS5Padding";
			keyAlgName = "AES";
			iv = getIV(algo);
			paramSpec = new IvParameterSpec(iv);
		}
		else if (algoOid.equals("1.2.840.113549.3.2"))
		{ // RC2-CBC
			jceAlgorithm = "RC2/CBC/PKCS5Padding";
			keyAlgName = "RC2";
			ASN1Object param = algo.getParam();
			if (param == null) /* rc2 need a param */
				throw new PkiException("no rc2 algorithm param");
			// The parameter is decoded as an RC2-CBC parameter sequence giving effective key bits
			// and an IV; for example, 40 effective bits and an 8-byte IV yield
			// RC2ParameterSpec(40, iv).
			RC2CBCParameter para = new RC2CBCParameter(
					(Sequence) param.to(RC2CBCParameter.getASN1Type()));
			keyLength = para.getEffectiveKeyBits();
			iv = para.getIV();
			paramSpec = new RC2ParameterSpec(keyLength, iv);
		}
		else if (algoOid.equals("1.2.840.113549.3.4"))
		{ // RC4
			jceAlgorithm = "RC4";
			keyAlgName = "RC4";
			ASN1Object param = algo.getParam();
			// A parameter still in raw form is sorted by its universal tag: 4 (OCTET STRING)
			// carries a salt, 5 (NULL) means no salt, and any other tag is rejected.
			if (param instanceof Unknown)
			{
				Unknown any = (Unknown) param;
				if (any.getTagNumber() == 4)
				{
					byte[] salt = ((OctetString) param
							.to(OctetStringType.getInstance())).getValue();
					// The salt goes after the key; for example, a 16-byte key and a 5-byte salt
					// give a 21-byte RC4 key.
					byte[] newkey = new byte[keyBytes.length + salt.length];
					System.arraycopy(keyBytes, 0, newkey, 0, keyBytes.length);
					System.arraycopy(salt, 0, newkey, keyBytes.length,
							salt.length);
					keyBytes = newkey;
					rc4HasKeySalt = true;
				}
				else if (any.getTagNumber() != 5)
				{
					throw new PkiException("bad rc4 algorithm param");
				}
			}
			else if (param instanceof OctetString)
			{
				byte[] salt = ((OctetString) param).getValue();
				byte[] newkey = new byte[keyBytes.length + salt.length];
				System.arraycopy(keyBytes, 0, newkey, 0, keyBytes.length);
				System.arraycopy(salt, 0, newkey, keyBytes.length, salt.length);
				keyBytes = newkey;
				rc4HasKeySalt = true;
			}
			else if (param instanceof Null)
			{
				// no salt
			}
			else
			{
				// A missing parameter also ends here, because instanceof is false for null.
				throw new PkiException("bad rc4 algorithm param");
			}
		}
		else if (algoOid.equals("1.3.6.1.4.1.18760.8.1"))
		{ // sm1/cbc/pkcs-5
			jceAlgorithm = "SM1/CBC/PKCS5Padding";
			keyAlgName = "SM1";
			iv = getIV(algo);
			paramSpec = new IvParameterSpec(iv);
		}
		else if (algoOid.equals("1.3.6.1.4.1.18760.8.2"))
		{ // ssf 33/cbc/pkcs-5
			jceAlgorithm = "SSF33/CBC/PKCS5Padding";
			keyAlgName = "SSF33";
			iv = getIV(algo);
			paramSpec = new IvParameterSpec(iv);
		}
		else if (algoOid.equals("1.3.6.1.4.1.18760.8.3")
				|| algoOid.equals("1.2.156.10197.1.104.1"))
		{ // sm 4/cbc/pkcs-5
			jceAlgorithm = "SM4/CBC/PKCS5Padding";
			keyAlgName = "SM4";
			iv = getIV(algo);
			paramSpec = new IvParameterSpec(iv);
		}
		else if (algoOid.equals("1.2.156.10197.1.102"))
		{ // sm 1/ecb/nopadding
			// The ECB cases take no IV and use NoPadding, so on both encrypt and decrypt the input
			// length must be a whole number of cipher blocks.
			jceAlgorithm = "SM1/ECB/NoPadding";
			keyAlgName = "SM1";
		}
		else if (algoOid.equals("1.2.156.10197.1.103"))
		{ // ssf33 ecb/nopadding
			jceAlgorithm = "SSF33/ECB/NoPadding";
			keyAlgName = "SSF33";
		}
		else if (algoOid.equals("1.2.156.10197.1.104"))
		{ // sm4 ecb/nopadding
			jceAlgorithm = "SM4/ECB/NoPadding";
			keyAlgName = "SM4";
		}
		else
		{
			throw new PkiException("unknown algorithm");
		}

		try
		{
			Cipher cp;
			if (cipherProvider != null)
			{
				cp = Cipher.getInstance(jceAlgorithm, cipherProvider);
			}
			else
			{
				cp = Cipher.getInstance(jceAlgorithm);
			}

			if (encrypt)
			{
				// A null paramSpec means the ECB or RC4 path, which is initialised without
				// parameters.
				if (paramSpec == null)
					cp.init(Cipher.ENCRYPT_MODE,
							new SecretKeySpec(keyBytes, keyAlgName));
				else
					cp.init(Cipher.ENCRYPT_MODE,
							new SecretKeySpec(keyBytes, keyAlgName), paramSpec);
			}
			else
			{
				if (paramSpec == null)
					cp.init(Cipher.DECRYPT_MODE,
							new SecretKeySpec(keyBytes, keyAlgName));
				else
					cp.init(Cipher.DECRYPT_MODE,
							new SecretKeySpec(keyBytes, keyAlgName), paramSpec);
			}

			// The whole range data[off, off+len) is processed by a single doFinal, so the PKCS5
			// modes add padding on encrypt and check and strip it on decrypt.
			return cp.doFinal(data, off, len);
		} catch (NoSuchAlgorithmException e)
		{// NoSuchAlgorithmException
			throw new PkiException("NoSuchAlgorithmException: "
					+ e.getMessage());
		} catch (InvalidKeyException f)
		{// InvalidKeyException
			throw new PkiException("InvalidKeyException: " + f.getMessage());
		} catch (NoSuchPaddingException g)
		{// NoSuchPaddingException
			throw new PkiException("NoSuchPaddingException: " + g.getMessage());
		} catch (IllegalBlockSizeException h)
		{// IllegalBlockSizeException
			throw new PkiException("IllegalBlockSizeException: "
					+ h.getMessage());
		} catch (BadPaddingException i)
		{// BadPaddingException
			throw new PkiException("BadPaddingException: " + i.getMessage());
		} catch (NoSuchProviderException j)
		{// Provider
			throw new PkiException("NoSuchProviderException: " + j.getMessage());
		} catch (InvalidAlgorithmParameterException k)
		{// Param
			throw new PkiException("InvalidAlgorithmParameterException: "
					+ k.getMessage());
		} finally
		{
			// Runs after success and after every failure, so the salted key copy does not outlive
			// the call.
			if (rc4HasKeySalt)
			{
				Arrays.fill(keyBytes, (byte) 0);
			}
		}
	}

	/**
	 * Returns the IV from the algorithm parameter: an already decoded OctetString is used
	 * directly, a raw parameter is converted to an OctetString, and anything else, including a
	 * missing parameter, is rejected.
	 */
	private byte[] getIV(AlgorithmIdentifier algo) throws PkiException
	{
		ASN1Object param = algo.getParam();
		if(param instanceof OctetString)
		{
			return ((OctetString)param).getValue();
		}
		else if(!(param instanceof Unknown))
		{
			throw new PkiException("bad algorithm param");
		}
		return ((OctetString) param.to(OctetStringType.getInstance()))
						.getValue();
	}
}
