/*
 * Decrypts an envelope's encrypted key with a private key held by a KeyStoreDevice, whose certs,
 * names and privateKeys lists share indices. decrypt finds the first entry whose certificate
 * matches the recipient type and id, records that entry's name and decrypts with the key at the
 * same index. getDecryptCertificate then rebuilds the certificate for the recorded name.
 */
package net.belrerix.pki;

import java.security.PrivateKey;

class EnvelopedDataDecryptKeyFromKeyStore implements
		IEnvelopedDataDecryptKey {

	EnvelopedDataDecryptKeyFromKeyStore(KeyStoreDevice device) {
		this.device = device;
	}

	public byte[] decrypt(int type, byte[] id, int keySpec, Object encryptAlgo,
			byte[] encrypedKey) throws PkiException {
		// 遍历证书列表查找匹配的证书
		int i;
		for (i = 0; i < device.certs.size(); i++) {
			byte[][] tmp = device.certs.get(i);
			// Entries with no certificates are skipped, and an unparsable certificate moves on to
			// the next entry.
			if (tmp.length == 0)
				continue;
			Certificate cert = null;
			try {
				cert = new Certificate(tmp[0]);
				if (cert.match(type, id))
					break;
			} catch (PkiException e) {
				continue;
			} finally {
				if (cert != null)
					cert.free();
			}
		}
		// No match gives null, and name keeps the value from any earlier successful call.
		if (i == device.certs.size())
			return null;

		name = device.names.get(i);
		PrivateKey key = device.privateKeys.get(i);

		IPrivateKeyDecrypt pkd = new PrivateKeyDecryptFromKeyStore(key);

		byte[] retBytes;
		// 算法为64（SM2）时，需先转换SM2密文格式再解密
		if (keySpec == KeyPair.SM2_ENC) {
			// SM2 ciphertext is converted to another format by Util before decryption.
			byte[] cipher = Util.decodeSM2Cipher(encrypedKey);
			retBytes = pkd.decrypt(keySpec, encryptAlgo, cipher, 0,
					cipher.length);
		} else {
			retBytes = pkd.decrypt(keySpec, encryptAlgo, encrypedKey, 0,
					encrypedKey.length);
		}

		return retBytes;
	}

	public Certificate getDecryptCertificate() throws PkiException {
		if (name == null)
			return null;
		for (int i = 0; i < device.names.size(); i++) {
			if (name.equals(device.names.get(i))) {
				byte[][] tmp = device.certs.get(i);
				if (tmp.length == 0)
					return null;
				return new Certificate(tmp[0]);
			}
		}
		return null;
	}

	private KeyStoreDevice device;
	private String name;
}
