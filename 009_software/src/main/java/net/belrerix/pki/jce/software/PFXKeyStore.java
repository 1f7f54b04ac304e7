/*
 * Serves certificates and private keys through the JCE KeyStore API in one of two modes, chosen by
 * engineLoad. A null stream switches to a writable in-memory mode, where engineSetKeyEntry appends
 * entries to memoryList. A non-null stream is read fully, decoded as a PKCS#12 PFX and decrypted
 * with the password, giving a read-only list of certificate and private-key pairs. In read mode an
 * alias is not stored: it is recomputed as the hex of the SHA-256 hash of the certificate's DER
 * encoding on every lookup. Both lists start null, so engineLoad must run before any lookup, and
 * every lookup branches on trueKeyStore first.
 */
package net.belrerix.pki.jce.software;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SHA256;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.pkcs12.PFX;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKeyInfo;

//KeyStore.getInstance时需要参数type类型
public class PFXKeyStore extends KeyStoreSpi{
	
	/**
	 * Password given to the last successful stream load; engineGetKey compares every request
	 * against it.
	 */
	private String pwd = null;
	/**
	 * Pairs from the decoded PFX, in PFX order; stays null until a stream load succeeds.
	 */
	private ArrayList<X509CertificateAndPrivateKeyInfo> certAndPrivKeyList = null;
	/**
	 * Time of the last successful stream load; it is returned for every alias.
	 */
	private Date date = null;
	
	/**
	 * One writable-mode entry; the password and chain arrays are kept exactly as the caller passed
	 * them.
	 */
	final class MemoryKeyEntry{
		String alias;
		Key key;
		char[] password;
		Certificate[] chain;
	}
	private boolean trueKeyStore = true;//true表示可读，false表示可写
	/**
	 * Created only by engineLoad with a null stream, so it exists only in writable mode.
	 */
	private ArrayList<MemoryKeyEntry> memoryList;
	
	/**
	 * Two pairs holding the same certificate produce the same alias, and each lookup then returns
	 * the first of them.
	 */
	private static String getAlias(X509CertificateAndPrivateKeyInfo certAndPrivKey){
		byte[] certData = certAndPrivKey.getCert().derEncode();
		byte[] hash = SHA256.hash(certData);
		return Hex.encode(true, hash);
	}
	
	/**
	 * A conversion failure yields null, so an alias that engineContainsAlias reports can still
	 * have no certificate.
	 */
	private static Certificate getCert(X509CertificateAndPrivateKeyInfo certAndPrivKey){
		try {
			return new X509Certificate(certAndPrivKey.getCert());
		} catch (PkiException e) {
			return null;
		}
	}
	
	/**
	 * Tries an RSA conversion first and an EC conversion second; if both throw PkiException, the
	 * key is reported as unrecoverable.
	 */
	private static PrivateKey getPrivateKey(X509CertificateAndPrivateKeyInfo certAndPrivKey) throws UnrecoverableKeyException{
		PrivateKeyInfo privKeyInfo = certAndPrivKey.getPrivateKey();
		try {
			return new RSAPrivateKey(privKeyInfo.getRSAPrivateKey());
		} catch (PkiException e) {
			//不是RSA私钥，尝试ECC
		}
		try {
			return new ECPrivateKey(privKeyInfo.getECCKeyPair());
		} catch (PkiException e) {
		}
		throw new UnrecoverableKeyException("unsupport private key");
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		// In writable mode, an alias found in memory must match that entry's password exactly, and
		// a mismatch throws. An alias that is not found returns null.
		if(trueKeyStore == false){
			for(MemoryKeyEntry memEntry: memoryList) {
				if(alias.equals(memEntry.alias)) {
					if(Arrays.equals(password, memEntry.password)) {
						return memEntry.key;
					}
					throw new UnrecoverableKeyException("bad password");
				}
			}
			return null;
		}
		//不用判断pwd==null
		if(password == null) {
			// A null password is accepted only when the store was loaded without a password.
			if(pwd != null) {
				throw new UnrecoverableKeyException("no password");
			}
		}else if(new String(password).equals(pwd) == false) {
			throw new UnrecoverableKeyException("bad password");
		}
		// One password unlocks every entry; the key is rebuilt from the PFX on each call.
		for(X509CertificateAndPrivateKeyInfo certAndPrivKey : certAndPrivKeyList) {
			if(getAlias(certAndPrivKey).equals(alias)) {
				return getPrivateKey(certAndPrivKey);
			}
		}
		return null;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		if(trueKeyStore == false){
			for(MemoryKeyEntry memEntry: memoryList) {
				if(alias.equals(memEntry.alias)) {
					return memEntry.chain;
				}
			}
			return null;
		}
		// Read mode returns a one-element chain holding only the entry's own certificate.
		Certificate cert = engineGetCertificate(alias);
		if(cert == null) {
			return null;
		}
		Certificate[] ret = new Certificate[]{cert};
		return ret;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		if(alias == null) {
			return null;
		}
		if(trueKeyStore == false){
			for(MemoryKeyEntry memEntry: memoryList) {
				if(alias.equals(memEntry.alias)) {
					//chain可能是一个空数组
					if(memEntry.chain == null || memEntry.chain.length == 0) {
						return null;
					}
					return memEntry.chain[0];
				}
			}
			return null;
		}
		for(X509CertificateAndPrivateKeyInfo certAndPrivKey : certAndPrivKeyList) {
			if(getAlias(certAndPrivKey).equals(alias)) {
				return getCert(certAndPrivKey);
			}
		}
		return null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		// The same load time is returned for any alias, including unknown ones, and null before a
		// stream load.
		return date;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		if(trueKeyStore == true){
			throw new KeyStoreException("unsupport SetKeyEntry");
		}
		// Entries are appended, not replaced: with a repeated alias, lookups find the first entry
		// added, and engineSize counts both.
		MemoryKeyEntry e = new MemoryKeyEntry();
		e.alias = alias;
		e.key = key;
		e.password = password;
		e.chain = chain;
		memoryList.add(e);
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] arg1, Certificate[] arg2) throws KeyStoreException {
		if(trueKeyStore == true){
			throw new KeyStoreException("unsupport SetKeyEntry");
		}
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		// Certificate-only entries are refused in both modes.
		throw new KeyStoreException("unsupport SetCertificateEntry");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if(trueKeyStore == true){
			throw new KeyStoreException("unsupport DeleteEntry");
		}
		int count = memoryList.size();
		for(int i = 0; i < count; i++) {
			MemoryKeyEntry e = memoryList.get(i);
			// Every entry with this alias is removed. The i-- and count-- keep the index on the
			// element that shifts into the freed slot; for example, deleting "a" from [a, b, a]
			// removes index 0, rechecks index 0 (b), then removes index 1.
			if(e.alias.equals(alias)) {
				memoryList.remove(i);
				i--;
				count--;
			}
		}
	}

	@Override
	public Enumeration<String> engineAliases() {
		if(trueKeyStore == false){
			// Iterates memoryList directly, so adding or deleting entries while the enumeration is
			// used makes the ArrayList iterator throw.
			final Iterator<MemoryKeyEntry> i = memoryList.iterator();
			return new Enumeration<String>() {
				@Override
				public boolean hasMoreElements() {
					return i.hasNext();
				}

				@Override
				public String nextElement() {
					MemoryKeyEntry e = i.next();
					return e.alias;
				}
				
			};
		}
		// Read mode first collects every alias into a new list, so the enumeration holds the
		// aliases computed at this call.
		ArrayList<String> aliasList = new ArrayList<String>();
		for(X509CertificateAndPrivateKeyInfo certAndPrivKey : certAndPrivKeyList) {
			String alias = getAlias(certAndPrivKey);
			aliasList.add(alias);
		}
		final Iterator<String> i = aliasList.iterator();
		return new Enumeration<String>(){
			public boolean hasMoreElements() {
				return i.hasNext();
			}

			public String nextElement() {
				return i.next();
			}
			
		};
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		if(alias == null) {
			return false;
		}
		if(trueKeyStore == false){
			for(MemoryKeyEntry memEntry: memoryList) {
				if(alias.equals(memEntry.alias)) {
					return true;
				}
			}
			return false;
		}
		for(X509CertificateAndPrivateKeyInfo certAndPrivKey : certAndPrivKeyList) {
			if(getAlias(certAndPrivKey).equals(alias)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int engineSize() {
		if(trueKeyStore == true){
			// Counts PFX pairs, so duplicate certificates count once each.
			return certAndPrivKeyList.size();
		}
		return memoryList.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		if(alias == null) {
			return false;
		}
		// Every known alias is reported as a key entry, which fits engineIsCertificateEntry always
		// returning false.
		if(this.engineContainsAlias(alias)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		if(cert == null) {
			return null;
		}
		if(trueKeyStore == false){
			byte[] encoded;
			try {
				encoded = cert.getEncoded();
			} catch (CertificateEncodingException e) {
				return null;
			}
			// Compares the given encoding only with the first certificate of each chain. An
			// encoding failure on a stored certificate ends the search with null instead of
			// skipping that entry.
			for(MemoryKeyEntry memEntry: memoryList) {
				//chain可能是一个空数组
				if(memEntry.chain == null || memEntry.chain.length == 0) {
					continue;
				}
				Certificate tempCert = memEntry.chain[0];
				byte[] temp;
				try {
					temp = tempCert.getEncoded();
				} catch (CertificateEncodingException e) {
					return null;
				}
				if(Arrays.equals(encoded, temp)) {
					return memEntry.alias;
				}
			}
			return null;
		}
		byte[] encoded;
		try {
			encoded = cert.getEncoded();
		} catch (CertificateEncodingException e1) {
			return null;
		}
		if(encoded == null) {
			return null;
		}
		// Matches on the exact DER bytes of each PFX certificate and returns the alias derived
		// from those same bytes.
		for(X509CertificateAndPrivateKeyInfo certAndPrivKey : certAndPrivKeyList) {
			if(Arrays.equals(certAndPrivKey.getCert().derEncode(), encoded)) {
				return getAlias(certAndPrivKey);
			}
		}
		return null;
	}

	@Override
	public void engineStore(OutputStream arg0, char[] arg1) throws IOException, NoSuchAlgorithmException, CertificateException {
		// Writing the store out is refused in both modes.
		throw new IOException("unsupport Store");
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		//keyStoreSpi获取以及初始化的过程中用到了load，也就是调用时不传递InputStream或password，这里做特殊处理
		if(stream == null) {
			trueKeyStore = false;
			memoryList = new ArrayList<MemoryKeyEntry>();
			return;
		}
		// The whole stream is buffered in memory before decoding, and the stream is left open for
		// the caller to close.
		byte[] data = readFullStream(stream);
		String pass = null;
		if(password != null) {
			pass = new String(password);
		}
		//PFX.decode和decrypt可能抛异常
		PFX pfx;
		try {
			pfx = PFX.decode(data);
		} catch (PkiException e) {
			throw new IOException("not pfx", e);
		}
		try {
			pfx.decrypt(pass);
		} catch (PkiException e) {
			throw new IOException("bad pfx pwd", e);
		}
		// The fields change only after both decode and decrypt succeed, so a failed load leaves
		// the earlier list, date and password in place.
		certAndPrivKeyList = pfx.getCertAndPrivateKeyInfoList();
		date = new Date();
		// The load password becomes the one that engineGetKey requires for every entry.
		pwd = pass;
	}
	
	/**
	 * Reads in 8192-byte chunks until read returns -1 and returns all bytes read.
	 */
	private byte[] readFullStream(InputStream stream) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for(;;) {
			int count = stream.read(buf);
			if(count == -1) {
				break;
			}
			bos.write(buf, 0, count);
		}
		byte[] data = bos.toByteArray();
		return data;
	}
}
