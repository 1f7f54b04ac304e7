/*
 * Wraps a native master key handle and derives user keys, session keys, signature checks and
 * encryption from it. Each factory (generateKeyPair, the import methods, dup) gets a handle from
 * native code and wraps it through init, which caches the type and hid. If wrapping fails, the
 * handle is freed and the factory throws or returns null. free releases the handle at most once
 * and zeroes it, and finalize calls free as a fallback. Overloads without a hashAlgo argument pass
 * the fixed code 28672.
 */
package net.belrerix.pki;

public final class SM9MasterKey implements Freeable {

	private final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SM9MasterKey.class);

    static {
        // Runs at class initialization, so it precedes every native call made by this class.
        Util.loadJNI();
        
    }

	/**
	 * Native handle; 0 means no key, either never set or already freed. It is package-visible,
	 * unlike the cached fields below.
	 */
	long hSM9MasterKey = 0;

	private int type;
	private int hid;

	// JNI functions
	static native void freeSM9MasterKey(long hSM9MasterKey);

	private static native long dupSM9MasterKey(long hSM9MasterKey);

	private static native int getSM9MasterKeyType(long hSM9MasterKey);

	private static native int getSM9MasterHid(long hSM9MasterKey);

	private static native byte[] exportKeypair(long hSM9MasterKey);

	private static native byte[] exportPublicKey(long hSM9MasterKey);

	private static native long generateKeypair(int type, int hid);

	private static native long importKeypair(byte[] data, int offset, int length);

	private static native long importPublickey(byte[] data, int offset,int length);

	private static native long generateUserKey(long hSM9MasterKey,int hashAlgo, byte[] id);

	private static native boolean verify(long hSM9MasterKey,byte[] id,int hashAlgo, byte[] data, int offset, int length, byte[] sig); 
	
	private static native boolean verifyHash(long hSM9MasterKey,byte[] id, long hHash, byte[] sig);

	private static native byte[] generateSessionKey(long hSM9MasterKey, byte[] id,int hashAlgo,int keyLen);

	// interface
	SM9MasterKey(long hSM9MasterKey) throws PkiException {
		init(hSM9MasterKey);
	}
	
	/**
	 * Queries type and hid once and caches them, so getType and getHid return these values without
	 * a native call, even after free.
	 */
	private void init(long hSM9MasterKey) throws PkiException {
		logger.debug("init(long hSM9MasterKey),hSM9MasterKey={}", new Long(
				hSM9MasterKey));
		this.hSM9MasterKey = hSM9MasterKey;
		this.type = getSM9MasterKeyType(hSM9MasterKey);
		this.hid = getSM9MasterHid(hSM9MasterKey);
	}

	public void free() {
		logger.debug("Enter free()");
		// This guard makes free idempotent: a second call, or finalize after an explicit free,
		// skips the native release because the handle is already 0.
		if (this.hSM9MasterKey != 0) {
			logger.debug("hSM9MasterKey={}", new Long(this.hSM9MasterKey));
			freeSM9MasterKey(this.hSM9MasterKey);
			this.hSM9MasterKey = 0;
		}
		logger.debug("Leave free()");
	}

	public SM9MasterKey dup() throws PkiException {
		logger.debug("Enter dup(),hSM9MasterKey={}", new Long(
				this.hSM9MasterKey));
		// The returned object holds its own separate handle, so the original and the copy must
		// each be freed.
		long dupSM9MasterKey = dupSM9MasterKey(hSM9MasterKey);
		if (dupSM9MasterKey == 0) {
			logger.error("Leave dup(),dupSM9MasterKey return null");
			throw new PkiException("dupSM9MasterKey fail");
		}
		try {
			SM9MasterKey kp = new SM9MasterKey(dupSM9MasterKey);
			logger.debug("Leave dup(),new hSM9MasterKey={}", new Long(
					dupSM9MasterKey));
			return kp;
		} catch (PkiException x) {
			logger.error("dup() catch exception", x);
			// Releases the copied handle before rethrowing, so a failed init does not leave it
			// without an owner.
			freeSM9MasterKey(dupSM9MasterKey);
			throw x;
		}
	}

	public static SM9MasterKey generateKeyPair(int type, int hid) {
		logger.debug("Enter generateKeyPair(int type,int hid)");
		long generateKeypair = generateKeypair(type, hid);
		// Unlike dup and the import methods, failure here yields null instead of a PkiException,
		// both for a 0 handle and for a failed init.
		if (generateKeypair == 0) {
			logger.debug("Leave generateKeyPair(int type,int hid)");
			return null;
		}
		try {
			SM9MasterKey kp = new SM9MasterKey(generateKeypair);
			logger.debug("Leave generateKeyPair(int type,int hid),new hSM9MasterKey={}",
					new Long(generateKeypair));
			return kp;
		} catch (PkiException x) {
			logger.error("generateKeyPair(int type,int hid) catch exception", x);
			freeSM9MasterKey(generateKeypair);
			return null;
		}
	}
	
	public int getType() {
		logger.debug("Enter getType(),hSM9MasterKey={}",
				new Long(this.hSM9MasterKey));
		logger.debug("Leave getType(),return {}",new Integer(this.type));
		return this.type;
	}

	public int getHid() {
		logger.debug("Enter getHid(),hSM9MasterKey={}",
				new Long(this.hSM9MasterKey));
		logger.debug("Leave getHid(),return {}",new Integer(this.hid));
		return this.hid;
	}

	public byte[] exportKeypair() throws PkiException {
		logger.debug("Enter exportKeypair()");
		byte[] exportKeypair = exportKeypair(this.hSM9MasterKey);
		logger.debug("Leave exportKeypair()");
		return exportKeypair;
	}

	public byte[] exportPublicKey() throws PkiException {
		logger.debug("Enter exportPublicKey()");
		byte[] exportPublicKey = exportPublicKey(this.hSM9MasterKey);
		logger.debug("Leave exportPublicKey()");
		return exportPublicKey;
	}

	/**
	 * Reads only its arguments, not this key's handle; the result is a new, independent key.
	 */
	public SM9MasterKey importKeyPair(byte[] data, int offset, int length)
			throws PkiException {
		logger.debug(
				"Enter importKeyPair(byte[] data,int offset,int length),offset={},length={}",
				new Integer(offset), new Integer(length));
		long hSm9MasterKey = importKeypair(data, offset, length);
		if (hSm9MasterKey == 0) {
			logger.debug("Leave importKeyPair(byte[] data,int offset ,int length)");
			throw new PkiException("Bad SM9MasterKey Encode");
		}
		try {
			SM9MasterKey km = new SM9MasterKey(hSm9MasterKey);
			logger.debug(
					"Leave importKeyPair(byte[] data,int offset ,int length),new hSM9MasterKey={}",
					new Long(hSm9MasterKey));
			return km;
		} catch (PkiException x) {
			logger.error(
					"importKeyPair(byte[] data,int offset ,int length) catch exception",
					x);
			freeSM9MasterKey(hSm9MasterKey);
			throw x;
		}
	}

	public static SM9MasterKey importKeyPair(byte[] data) throws PkiException {
		logger.debug("Enter importKeyPair(byte[] data)");
		// data.length is read before the native call, so a null array throws NullPointerException
		// here.
		long hSm9MasterKey = importKeypair(data, 0, data.length);
		if (hSm9MasterKey == 0) {
			logger.debug("Leave importKeyPair(byte[] data)");
			throw new PkiException("Bad SM9MasterKey Encode");
		}
		try {
			SM9MasterKey km = new SM9MasterKey(hSm9MasterKey);
			logger.debug(
					"Leave importKeyPair(byte[] data,int offset ,int length),new hSM9MasterKey={}",
					new Long(hSm9MasterKey));
			return km;
		} catch (PkiException x) {
			logger.error(
					"importKeyPair(byte[] data,int offset ,int length) catch exception",
					x);
			freeSM9MasterKey(hSm9MasterKey);
			throw x;
		}
	}

	public static SM9MasterKey importPublicKey(byte[] data, int offset,
			int length) throws PkiException {
		logger.debug(
				"Enter importPublicKey(byte[] data,int offset,int length),offset={},length={}",
				new Integer(offset), new Integer(length));
		// Same wrap-and-free-on-failure steps as importKeyPair, but through the native public key
		// importer.
		long hSm9MasterKey = importPublickey(data, offset, length);
		if (hSm9MasterKey == 0) {
			logger.debug("Leave importPublicKey(byte[] data,int offset ,int length)");
			throw new PkiException("Bad SM9MasterKey Encode");
		}
		try {
			SM9MasterKey km = new SM9MasterKey(hSm9MasterKey);
			logger.debug(
					"Leave importPublicKey(byte[] data,int offset ,int length),new hSM9MasterKey={}",
					new Long(hSm9MasterKey));
			return km;
		} catch (PkiException x) {
			logger.error(
					"importPublicKey(byte[] data,int offset ,int length) catch exception",
					x);
			freeSM9MasterKey(hSm9MasterKey);
			throw x;
		}
	}

	public static SM9MasterKey importPublicKey(byte[] data) throws PkiException {
		logger.debug("Enter importPublicKey(byte[] data)");
		long hSm9MasterKey = importPublickey(data, 0, data.length);
		if (hSm9MasterKey == 0) {
			logger.debug("Leave importPublicKey(byte[] data)");
			throw new PkiException("Bad SM9MasterKey Encode");
		}
		try {
			SM9MasterKey km = new SM9MasterKey(hSm9MasterKey);
			logger.debug(
					"Leave importPublicKey(byte[] data,int offset ,int length),new hSM9MasterKey={}",
					new Long(hSm9MasterKey));
			return km;
		} catch (PkiException x) {
			logger.error(
					"importPublicKey(byte[] data,int offset ,int length) catch exception",
					x);
			freeSM9MasterKey(hSm9MasterKey);
			throw x;
		}
	}

	public static Hash createHashObjectForVerify(int algo) {
		logger.debug("Enter createHashObjectForVerify(int algo),algo={}",
				new Integer(algo));
		// Declared outside the try so the catch block can free a Hash that was created before
		// update failed.
		Hash hash = null;
		try {
			hash = new Hash(algo);
			logger.debug("Leave createHashObjectForVerify(int algo)");
			// This overload feeds the same prefix byte as the no-argument version; only the hash
			// algorithm differs.
			byte[] bs = new byte[1];
			// A single 0x2 byte is fed before any caller data, so the returned Hash already holds
			// this prefix when the caller adds the message.
			bs[0] = 0x2;
			hash.update(bs);
			return hash;
		} catch (Exception x) {
			if (hash != null)
				hash.free();
			logger.warn("createHashObjectForVerify(int algo) catch exception", x);
			logger.debug("Leave createHashObjectForVerify(int algo),return null");
			return null;
		}
	}

	public static Hash createHashObjectForVerify() {
		logger.debug("Enter createHashObjectForVerify()");
		Hash hash = null;
		try {
			hash = new Hash(28672);
			byte[] b = new byte[1];
			b[0] = 0x2;
			hash.update(b);
			logger.debug("Leave createHashObjectForVerify()");
			return hash;
		} catch (Exception x) {
			if (hash != null)
				hash.free();
			logger.warn("createHashObjectForVerify() catch exception", x);
			logger.debug("Leave createHashObjectForVerify(),return null");
			return null;
		}
	}

	public SM9UserKey generateUserKey(int hashAlgo, byte[] id) {
		logger.debug("Enter generateUserKey(int hashAlgo, byte[]id)");
		long hSm9UserKey = generateUserKey(this.hSM9MasterKey, hashAlgo, id);
		if (hSm9UserKey == 0) {
			logger.debug("Leave generateUserKey(int hashAlgo, byte[]id)");
			return null;
		}
		try {
			SM9UserKey km = new SM9UserKey(hSm9UserKey);
			logger.debug("Leave generateUserKey(int hashAlgo, byte[]id),hSm9UserKey={}",
					new Long(hSm9UserKey));
			return km;
		} catch (PkiException x) {
			logger.warn("generateUserKey(int hashAlgo, byte[]id) catch exception", x);
			logger.debug("Leave generateUserKey(int hashAlgo, byte[]id),return null");
			// Released through SM9UserKey's native free, because no SM9UserKey object took
			// ownership of the handle.
			SM9UserKey.freeSM9UserKey(hSm9UserKey);
			return null;
		}
	}
	
	public SM9UserKey generateUserKey( byte[]id) {
		logger.debug("Enter generateUserKey( byte[]id)");
		long hSm9UserKey = generateUserKey(this.hSM9MasterKey, 28672, id);
		if (hSm9UserKey == 0) {
			logger.debug("Leave generateUserKey(byte[]id)");
			return null;
		}
		try {
			SM9UserKey km = new SM9UserKey(hSm9UserKey);
			logger.debug("Leave generateUserKey(byte[]id),hSm9UserKey={}",
					new Long(hSm9UserKey));
			return km;
		} catch (PkiException x) {
			logger.warn("generateUserKey(byte[]id) catch exception", x);
			logger.debug("Leave generateUserKey( byte[]id),return null");
			SM9UserKey.freeSM9UserKey(hSm9UserKey);
			return null;
		}
	}

	public byte[] generateSessionKey(byte[] id, int hashAlgo,
			 int keyLen, byte[] key) {
		logger.debug("Enter generateSessionKey(byte[] id, int hashAlgo, int keyLen,byte[] sessionKey)");
		// The first keyLen bytes of the native result go into the caller's key array and the rest
		// is returned. For keyLen 32 and a 97-byte result, key gets bytes 0-31, and a 65-byte
		// array holding bytes 32-96 comes back. key must hold at least keyLen bytes, or arraycopy
		// throws.
		byte[] res = generateSessionKey(this.hSM9MasterKey, id, hashAlgo, keyLen);
		System.arraycopy(res, 0, key, 0, keyLen);
		byte[] res1 = new byte[res.length - keyLen];
		System.arraycopy(res, keyLen, res1, 0, res1.length);
		logger.debug("Leave GenerateSessionKey(byte[] id, int hashAlgo, int keyLen,byte[] sessionKey)");
		return res1;
	}
	
	public byte[] generateSessionKey(byte[] id, 
			 int keyLen, byte[] key) {
		logger.debug("Enter generateSessionKey(byte[] id, int keyLen,byte[] sessionKey)");
		// Same split as the overload above, with hash algorithm 28672.
		byte[] res = generateSessionKey(this.hSM9MasterKey, id, 28672,keyLen);
		logger.debug("Leave generateSessionKey(byte[] id, int keyLen,byte[] sessionKey)");
		System.arraycopy(res, 0, key, 0, keyLen);
		byte[] res1 = new byte[res.length - keyLen];
		System.arraycopy(res, keyLen, res1, 0, res1.length);
		return res1;
	}

	/**
	 * Checks the signature over data[offset, offset+length) for id through the native verifier;
	 * the shorter overloads pass 28672 or the whole array.
	 */
	public boolean verify(byte[] id,int hashAlgo, byte[] data,
			int offset, int length, byte[] signature) {
		return verify(this.hSM9MasterKey, id, hashAlgo, data, offset, length, signature);
	}
	
	public boolean verify(byte[] id ,byte[] data,
			int offset, int length, byte[] signature) {
		return verify(this.hSM9MasterKey, id, 28672, data, offset, length, signature);
	}

	public boolean verify(byte[] id,int hashAlgo, byte[] data,
			 byte[] signature) {
		return verify(this.hSM9MasterKey, id, hashAlgo, data, 0, data.length, signature);
	}
	
	public boolean verify(byte[] id ,byte[] data, byte[] signature) {
		return verify(this.hSM9MasterKey, id, 28672, data, 0, data.length, signature);
	}
	
	public boolean verify(byte[] id, Hash hash ,byte[] signature){
		// Passes only the native handle of hash, not its bytes, so hash must not be freed before
		// this call.
		return verifyHash(this.hSM9MasterKey, id, hash.hHash, signature);
	}

	public byte[] encrypt(byte[] id,int hashAlgo,byte[] data,
			int maclen)
			 {
		logger.debug("Enter encrypt(byte[] id,int hashAlgo, byte[] data, int macKeyLen)");
		// Session key of data.length + maclen bytes: the first data.length bytes are XORed with
		// the data, and the last maclen bytes are fed to the hash.
		byte[] key = new byte[data.length+maclen];
		byte[] keyandC1 =generateSessionKey(id,hashAlgo, data.length+maclen,key);
		try {
			Hash  md =null;
			try{
		    md = new Hash(hashAlgo);
			// The output layout is C1 (the rest of the session key result), then the hash value,
			// then the ciphertext. For 16 data bytes, maclen 32, a 32-byte hash and a 65-byte C1,
			// res is 113 bytes: C1 at 0-64, hash at 65-96, ciphertext at 97-112.
			byte[] res = new byte[keyandC1.length + data.length + md.getHashLength()];
			System.arraycopy(keyandC1, 0, res, 0, keyandC1.length);
			for (int i = 0; i < data.length; i++) {
				// The ciphertext fills the tail of res, ending at its last byte.
				res[res.length - data.length + i] = (byte) (key[i] ^ data[i]);
			}
			// The hash input is the ciphertext followed by the maclen bytes of key after the XOR
			// part, so changing either the order or the slice changes the value stored in res.
			md.update(res, res.length - data.length, data.length);
			md.update(key, data.length, maclen);
			System.arraycopy(md.doFinal(), 0, res, keyandC1.length, md.getHashLength());
			return res;
			}
			finally{
				// Frees the native hash whether doFinal succeeds or throws.
				if (md != null)
					md.free();
			}
		} catch (PkiException x) {
			// A PkiException from the hash work becomes a null return; the session key step runs
			// outside this try, so its failures propagate.
			logger.warn("createHashObjectForVerify() catch exception", x);
			logger.debug("Leave encrypt(byte[] id,int hashAlgo, byte[] data, int macKeyLen)");
			return null;
		}
	}
	
	public byte[] encrypt(byte[] id,byte[] data,
			int maclen) {
		logger.debug("Enter encrypt(byte[] id,int hashAlgo, byte[] data, int macKeyLen)");
		// Same construction as the overload above, with hash algorithm 28672 for both the session
		// key and the hash.
		byte[] key = new byte[data.length + maclen];
		byte[] keyandC1 = generateSessionKey(id,28672,
				data.length + maclen, key);
		try {
			Hash md = null;
			try {
				md = new Hash(28672);
				byte[] res = new byte[keyandC1.length + data.length
						+ md.getHashLength()];
				System.arraycopy(keyandC1, 0, res, 0, keyandC1.length);
				for (int i = 0; i < data.length; i++) {
					res[res.length - data.length + i] = (byte) (key[i] ^ data[i]);
				}
				md.update(res, res.length - data.length, data.length);
				md.update(key, data.length, maclen);
				System.arraycopy(md.doFinal(), 0, res, keyandC1.length,
						md.getHashLength());
				return res;
			} finally {
				if (md != null)
					md.free();
			}
		} catch (PkiException x) {
			logger.warn("createHashObjectForVerify() catch exception", x);
			logger.debug("Leave encrypt(byte[] id,int hashAlgo, byte[] data, int macKeyLen)");
			return null;
		}
	}

	/**
	 * Frees under this object's lock, so it does not interleave with a synchronized block on the
	 * same object; super.finalize still runs if free throws.
	 */
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				this.free();
			}
		} finally {
			super.finalize();
		}
	}
}
