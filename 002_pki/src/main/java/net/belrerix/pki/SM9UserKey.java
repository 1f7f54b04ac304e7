/*
 * Wraps a native SM9 user key handle. An instance comes either from importing an encoded key pair
 * or from a handle supplied by package code, and the key id is read once when it is built.
 * Signing, session-key decryption, export and the hid and type queries all pass the stored handle
 * to native methods. decrypt builds on decryptSessionKey to check a MAC and XOR the payload. The
 * handle is valid until free zeroes it, and finalize calls free if the owner never did.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SM9UserKey
 * <p>An SM9 user key pair backed by a native handle.
 */
public final class SM9UserKey implements Freeable
{
	/**
	 * Loads the native library before any native method of this class can run.
	 */
	static
	{
		Util.loadJNI();
	}
	private static final Logger logger = LoggerFactory.getLogger(SM9UserKey.class);
	static native void freeSM9UserKey(long hSM9UserKey);
	private static native byte[] getSM9UserKeyId(long hSM9UserKey);
	private static native byte[] export(long hSM9UserKey);
	/**
	 * Returns 0 when the bytes cannot be imported; importUserKeyPair turns that into an exception.
	 */
	private static native long importUserKeypair(byte[] abKeyPair,int offset,int length);
	private static native long getMasterKey(long hSM9UserKey);
    private static native byte[] sign(long hSM9UserKey,int bitHashAlgo,byte[] indata, int offset,int length);
    private static native byte[] signHash(long m_hSM9UserKey,long m_hHash);
    private static native byte[] decryptSessionKey(long hSM9UserKey,int alg,int len,byte[] enc);

	//open or import use only
	SM9UserKey(long hSM9UserKey) throws PkiException
	{
		// The handle is handed over to this object; if init throws, the caller still owns it and
		// must free it, as importUserKeyPair does.
		init(hSM9UserKey);
	}
	private void init(long hSM9UserKey) throws PkiException
	{
		logger.debug("init(long hSM9UserKey),hSM9MasterKey={}",new Long(hSM9UserKey));
		this.hSM9UserKey = hSM9UserKey;
        // The id is fetched once and cached, so getId needs no native call and still returns it
        // after free.
        this.id = getSM9UserKeyId(hSM9UserKey);
	}

	/**
	 * Package-private; zero marks an absent or freed handle, which free checks so that a second
	 * call does nothing.
	 */
	long hSM9UserKey  = 0;
	private byte[] id = null;
	/**
	 * free the SM9UserKey instance
	 */
	public void free()
	{
		logger.debug("Enter free()");
		if(hSM9UserKey != 0)
		{
			logger.debug("hSM9UserKey={}",new Long(hSM9UserKey));
			freeSM9UserKey(hSM9UserKey);
			hSM9UserKey = 0;
		}
		logger.debug("Leave free()");
	}
	
    public byte [] getId()
    {
    	logger.debug("Enter getId(),hSM9UserKey={}",new Long(hSM9UserKey));
    	logger.debug("Leave getId()");
        return this.id;
    }
    public int getHid()
    {
    	logger.debug("Enter getHid(),hSM9UserKey={}",new Long(hSM9UserKey));
    	// Yields a master-key handle or 0; a zero is reported as -1 rather than thrown.
    	long mh =  getMasterKey(hSM9UserKey);
    	if(mh == 0)
    	{
    		logger.error("Leave  getHid()");
    		return -1;
    	}
    	try{
    		// The handle is wrapped so SM9MasterKey can read the hid; if wrapping throws, the raw
    		// handle is freed here and -1 is returned.
    		SM9MasterKey smk = new SM9MasterKey(mh);
    		logger.debug("Leave getHid(),new hSM9MasterKey={}",new Long(mh));
    		return smk.getHid();
    	}catch (PkiException e) {
    		logger.error("getHid() catch exception",e);
    		SM9MasterKey.freeSM9MasterKey(mh);
    		return -1;
        }
    }
    public int getType()
    {
    	logger.debug("Enter getType(),hSM9UserKey={}",new Long(hSM9UserKey));
	    long mh =  getMasterKey(hSM9UserKey);
	    if (mh == 0)
	    {
    		logger.error("Leave  getType()");
		    return -1;
	    }
	    try{
		    // Same pattern as getHid: -1 means either no master key or a failed wrap.
		    SM9MasterKey smk = new SM9MasterKey(mh);
    		logger.debug("Leave getType(),new hSM9MasterKey={}",new Long(mh));
		    return smk.getType();
	    }catch (PkiException e) {
    		logger.error("getType() catch exception",e);
		    SM9MasterKey.freeSM9MasterKey(mh);
		    return -1;
	    }
    }
    public byte[] export() throws PkiException
    {
    	logger.debug("Enter export()");
    	byte[] keyPairEncode;
        keyPairEncode = export(hSM9UserKey);
    	logger.debug("Leave export()");
        return keyPairEncode;
    }
    
    /**
     * import SM9UserKey KeyPair
     *@param abKeyPair SM9UserKey KeyPair encode
     *@param offset the start position of abKeyPair used
     *@param length the length of abKeyPair used
     *@return the SM9UserKey object use to encrypt or sign
     *@exception PkiException error occurs
     */
    public static SM9UserKey importUserKeyPair(byte[] abKeyPair,int offset,int length) throws PkiException
    {
    	long hUserKey;
    	logger.debug("Enter importUserKeyPair(byte[] data,int offset,int length),offset={},length={}",new Integer(offset),new Integer(length));
        // A zero handle means the bytes from offset to offset + length were not a usable key pair.
        hUserKey = importUserKeypair(abKeyPair,offset,length);
    	if(hUserKey == 0)
    	{
    		logger.debug("Leave importUserKeyPair(byte[] data,int offset ,int length)");
    		throw new PkiException("Bad SM9UserKey Encode");
    	}
    	try{
        	// If the constructor fails while reading the id, the handle is freed before
        	// rethrowing, since no object owns it yet.
        	SM9UserKey sUK = new SM9UserKey(hUserKey);
        	logger.debug("Leave importKeyPair(byte[] data,int offset ,int length),new hSM9UserKey={}",new Long(hUserKey));
        	return sUK;
        }catch (PkiException e) {
        	logger.error("importKeyPair(byte[] data,int offset ,int length) catch exception",e);
            SM9UserKey.freeSM9UserKey(hUserKey);
            throw e;
        }
    }
    
    /**
     * create Hash object for signHash SM9UserKey has. If error occur, will return null
     * @param algo the hash algorithm
     */
    public static Hash createHashObjectForSign(int algo)
    {
    	logger.debug("Enter createHashObjectForSign(int algo),algo={}",new Integer(algo));
    	Hash hash = null;
    	try{
	    	hash = new Hash(algo);
	    	logger.debug("Leave createHashObjectForSign(int algo)");
	        // A single 0x2 byte is hashed first, ahead of whatever the caller adds, and the result
	        // is meant for sign(Hash); the caller receives the Hash and frees it.
	        byte[] prefix = new byte[1];
	        prefix[0] = 0x2;       		
	        hash.update(prefix);
	        return hash;
    	}catch(Exception e){
	        // A Hash that was built but whose update failed is freed, and null is returned instead
	        // of an exception.
	        if(hash != null){
	        	hash.free();
	        }
    		logger.warn("createHashObjectForSign(int algo) catch exception",e);
    		logger.debug("Leave createHashObjectForSign(int algo),return null");
    		return null;
    	}
    }

    /**
     * create Hash object for signHash SM9UserKey has, with the default hash algorithm. If error occur, will return null
     *
     */
    public static Hash createHashObjectForSign()
    {
    	Hash hash = null;
    	logger.debug("Enter createHashObjectForSign()");
    	try{
	    	// Same as createHashObjectForSign(int) with 28672, the code the other default
	    	// overloads also pass.
	    	hash = new Hash(28672);
			byte[] prefix = new byte[1];
			prefix[0] = 0x2;       		
			hash.update(prefix);
			logger.debug("Leave createHashObjectForSign()");
			return hash;
		}catch(Exception e){
	        if(hash != null){
	        	hash.free();
	        }
			logger.warn("createHashObjectForSign() catch exception",e);
    		logger.debug("Leave createHashObjectForSign(),return null");
			return null;
		}
    }

    /**
     * decrypt SM9 Key
     * @param alg the Hash algorithm
     * @param keylen the length for use
     * @param enc the cipher Key
     * @return the decrypted key for use
     */
	public byte[] decryptSessionKey(int alg, int keylen, byte[] enc) 
	{
    	logger.debug("Enter decryptSessionKey(int hashAlgo, int keyLen,byte[] encKey)");
        byte[] output = decryptSessionKey(hSM9UserKey,alg,keylen,enc);
        logger.debug("Leave decryptSessionKey(byte[] id, int hashAlgo, int keyLen,byte[] encKey)");
		return output;
	}

    /**
     * decrypt SM9 Key with the default hash algorithm
     * @param keylen the length for use
     * @param enc the cipher key
     * @return the decrypted key for use
     */
	public byte[] decryptSessionKey(int keylen, byte[] enc) 
	{
    	logger.debug("Enter decryptSessionKey(int keyLen,byte[] encKey)");
        byte[] output = decryptSessionKey(hSM9UserKey,28672,keylen,enc);
        logger.debug("Leave decryptSessionKey(int keyLen,byte[] encKey)");
		return output;
	}

    /**
     * sign
     */
    public byte[] sign(int bitHashAlgo,byte[] indata, int offset,int length)
    {
    	return sign(hSM9UserKey,bitHashAlgo,indata,offset, length);
    }

    /**
     * sign with the default hash algorithm
     */
    public byte[] sign(byte[] indata, int offset,int length)
    {
    	return sign(hSM9UserKey,28672,indata,offset, length);
    }

    /**
     * sign
     */
    public byte[] sign(int bitHashAlgo,byte[] indata)
    {
    	// A null indata throws NullPointerException here, before any native call.
    	return sign(hSM9UserKey,bitHashAlgo,indata,0, indata.length);
    }

    /**
     * sign with the default hash algorithm
     */
    public byte[] sign(byte[] indata)
    {
    	return sign(hSM9UserKey,28672,indata,0, indata.length);
    }

    /**
     * sign hash
     */
    public byte[] sign(Hash phHash)
    {
    	// Signs the state already held by the native hash, so phHash should come from
    	// createHashObjectForSign and carry the leading 0x2 byte.
    	return signHash(hSM9UserKey,phHash.hHash);
    }

    /**
     *  decrypt raw data
     */
    public byte[] decrypt(int hashAlgo,byte[] cipher,int symKeyAlg)
    {
    	logger.debug("Enter decrypt(int hashAlgo, byte[] cipher,int macKeyLen)");
    	Hash hash = null;
    	try{
			hash = new Hash(hashAlgo);
			// The cipher is laid out as 65 leading bytes, then a MAC as long as the hash output,
			// then the payload; with a 32-byte hash and a 107-byte cipher, plainLen = 107 - 32 -
			// 65 = 10.
			int plainLen = cipher.length - hash.getHashLength() - 65;
			if(plainLen < 0)
				return null;
			byte[] plain = new byte[plainLen];
			
			byte[] x = new byte[65];
			System.arraycopy(cipher, 0, x, 0, x.length);
			// The leading 65 bytes give plainLen + symKeyAlg key-stream bytes; with plainLen 10
			// and symKeyAlg 16 that is 26 bytes: 10 mask the payload and 16 go into the MAC.
			byte[] keyStream = decryptSessionKey(plainLen + symKeyAlg,x);
			// The MAC covers the payload and then the key-stream tail, in that order; swapping the
			// two updates changes every result.
			hash.update(cipher, cipher.length - plainLen, plainLen);
			hash.update(keyStream, plainLen, symKeyAlg);
			byte[] mac = hash.doFinal();
			
			// MAC byte i is compared with cipher[65 + i]; any mismatch throws, and the catch turns
			// that into null, so no payload is returned from a cipher that fails the check.
			for(int i = 0; i < mac.length; i++){
				if(mac[i] != cipher[65 + i]){
					throw new PkiException("decrypt fail,mac mismatch");
				}
			}
			for(int i = 0; i < plainLen; i++){
				// Recovers the payload by XOR with the first plainLen key-stream bytes.
				plain[i] = (byte) (keyStream[i] ^ cipher[cipher.length - plainLen + i]);
			}
			return plain;
    	}catch(Exception e){
    		logger.warn("decrypt(int hashAlgo, byte[] cipher,int macKeyLen)catch exception",e);
    		logger.debug("Leave decrypt(int hashAlgo, byte[] cipher,int macKeyLen)");
    		return null;
    	}
    	finally{
    		// The hash is freed on every path, including the early null return.
    		if(hash != null)
    			hash.free();
    	}
    }

    /**
     * decrypt raw data
     */
    public byte[] decrypt(byte[] cipher,int symKeyAlg)
    {
    	logger.debug("Enter decrypt(int hashAlgo, byte[] cipher,int macKeyLen)");
    	return decrypt(28672,cipher, symKeyAlg);
    }

    protected void finalize() throws Throwable
    {// have the lock
        try{
			// Frees the native handle if the owner never called free; after an explicit free the
			// handle is zero and this does nothing.
			synchronized (this)
			{
        		free();
			}
        }
		finally
		{
		    super.finalize();
		}
	}
}
