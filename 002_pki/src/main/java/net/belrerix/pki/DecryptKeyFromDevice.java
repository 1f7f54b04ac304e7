/*
 * Decrypts enveloped-data key material with a private key held on a hardware device, choosing the
 * key by matching certificates against the caller's match criteria. The public decrypt locks the
 * device and tries its key pairs and their certificates, then the device's otherCerts. It stops at
 * the first certificate that matches and whose key pair decrypts, and copies that certificate into
 * decryptCert. The duplicated device and decryptCert are released by free.
 */
package net.belrerix.pki;

class DecryptKeyFromDevice implements IEnvelopedDataDecryptKey,Freeable
{
	private Device device = null;
	private Certificate decryptCert = null;

	DecryptKeyFromDevice( Device device ) throws PkiException
	{
		// Keeps its own duplicate so free() can release it without touching the caller's Device.
		this.device = device.dup();
	}

	public byte[] decrypt( int matchType , byte[] matchData , int decryptMethod , Object encryptParam , byte[] encryptedData ) throws PkiException
	{
		// The lock is held for the whole search; a failing unlock is ignored so it cannot hide the
		// result or the first error.
		device.lock();
	
		try
		{
			// A PkiException from the search yields null; any other exception, including errors
			// raised after a certificate matched, is rethrown as PkiException.
			try
			{
				byte[] rt =  decrypt( device , matchType , matchData , decryptMethod , encryptParam , encryptedData );
				if( rt != null )
				{
					return rt;
				}
			}
			catch( PkiException e )
			{
			}
			catch( Exception e )
			{
				throw new PkiException( e.getMessage() );
			}
		}
		finally
		{
			try
			{
				device.unlock();
			}
			catch( PkiException ignore )
			{
			}
		}
		
		return null;
	}
	
	private byte[] decrypt( Device device , int matchType , byte[] matchData , int decryptMethod , Object encryptParam , byte[] encryptedData ) throws Exception
	{
		int count;
		
		// A PkiException while listing key pairs or certificates ends the search with null instead
		// of trying further entries.
		try
		{
			//获取设备内的密钥对个数
			count = device.getKeyPairCount();

			//在设备内的密钥对中查找
			for( int i = 0; i < count; i++ )
			{
				KeyPair keyPair = device.getKeyPair( i );
				if( keyPair != null )
				{
					try
					{
						byte[] rt = decrypt( device , keyPair , matchType , matchData , decryptMethod , encryptParam , encryptedData );
						if( rt != null )
						{
							return rt;
						}
					}
					finally
					{
						if( keyPair != null )
						{
							keyPair.free( );
						}
					}
				}
			}
			
			// Certificates not reached through a key pair are tried second, each with the key pair
			// the device finds for it; only that key pair is freed here.
			for( Certificate cert : device.otherCerts )
			{
				KeyPair keyPair = device.getKeyPair(cert);
				if( keyPair != null )
				{
					try
					{
						byte[] rt = decrypt( device , keyPair , cert , matchType , matchData , decryptMethod , encryptParam , encryptedData );
						if( rt != null )
						{
							try
							{
								decryptCert = cert.dup();
								return rt;
							}
							catch( PkiException e )
							{
								throw new Exception( e.getMessage() );
							}
						}
					}
					finally
					{
						keyPair.free();
					}
				}
			}
		}
		catch( PkiException ignore )
		{
		}
		
		return null;
	}
	
	private byte[] decrypt( Device device , KeyPair keyPair , int matchType , byte[] matchData , int decryptMethod , Object encryptParam , byte[] encryptedData ) throws Exception
	{
		int count;
		
		try
		{
			//获取此密钥对上的证书个数
			count = keyPair.getCertificateCount( );

			//在密钥对上的所有证书中查找解密证书
			for (int j = 0; j < count; j++)
			{
				Certificate cert = keyPair.getCertificate(j);
				if (cert != null)
				{
					try
					{
						// Failures after a certificate has matched are plain Exceptions, so they
						// pass the PkiException catch below and abort the search rather than
						// moving on.
						byte[] rt = decrypt(device, keyPair, cert, matchType, matchData, decryptMethod, 
								encryptParam, encryptedData);
						if (rt != null)
						{
							try
							{
								decryptCert = cert.dup();
							}
							catch (PkiException e)
							{
								throw new Exception(e.getMessage());
							}
							return rt;
						}
					}
					finally
					{
						if (cert != null)
						{
							cert.free();
						}
					}
				}
			}
		}
		catch( PkiException ignore )
		{
		}
		
		return null;
	}

	/**
	 * Returns null when the certificate does not match; otherwise forces a user PIN check, then
	 * decrypts by decryptMethod, turning each PkiException into Exception.
	 */
	private byte[] decrypt( Device device , KeyPair keyPair , Certificate cert , int matchType ,  byte[] matchData , int decryptMethod , Object encryptParam , byte[] encryptedData ) throws Exception
	{
		//匹配条件
		if( cert.match( matchType , matchData) == false )
		{
			return null;
		}
		
		try
		{
			//强制验证用户密码
			device.forceVerifyUserPwd(  "数字信封解密");
			
			//执行公钥解密
			if( decryptMethod == 64 )
			{
				return keyPair.decrypt( decryptMethod , Util.decodeSM2Cipher(encryptedData) );//私钥解密SM2加密后数据
			}
			else if( decryptMethod == 16 )
			{
				return keyPair.decrypt( decryptMethod , encryptedData );//私钥解密RSA加密后数据
			}
			else if( decryptMethod == 32 )
			{
				return keyPair.rsaOaepDecrypt( (RSAOAEPParam)encryptParam , encryptedData);//私钥解密RSA-OAEP加密后数据
			}
			else if( decryptMethod == 805306368 || decryptMethod == 1610612736 )
			{
				// 密钥协商：ECDH或ECCDH
				byte[] tmpPubkey = (byte[])encryptParam;
				// For key agreement, encryptParam holds the peer public key bytes, wrapped on this
				// key pair's curve and imported into the device.
				byte[] keyeInfo = Util.newSubjectPublicKeyInfoEncode(keyPair.getECCCurve(), tmpPubkey );
				PublicKey fPubKey = device.importSubjectPublicKeyInfo( keyeInfo );
				
				if( fPubKey == null )
				{
					throw new Exception( "keyagreement fail,import public key fail" );
				}
				
				try
				{
					// The first key-agreement value selects ecDH, the other ecCDH; the imported
					// key is freed either way.
					if( decryptMethod == 805306368 )
					{
						return keyPair.ecDH( fPubKey );
					}
					return keyPair.ecCDH( fPubKey );
				}
				finally
				{
					fPubKey.free();
				}
			}

			throw new Exception( "unknown public key encrypt algo " + decryptMethod );
		}
		catch( PkiException e )
		{
			throw new Exception( e.getMessage() );
		}
	}
	
	/**
	 * Returns a copy the caller must free, or null until a decrypt has succeeded.
	 */
	public Certificate getDecryptCertificate() throws PkiException
	{
		if( decryptCert == null )
		{
			return null;
		}
		
		return decryptCert.dup();
	}
	
	public void free()
	{
		device.free();
		
		if (decryptCert != null)
		{
			decryptCert.free();
		}
	}
}
