/*
 * Wraps a native enveloped-data handle that encrypts content for recipient certificates and
 * decrypts it with certificates, certificate stores, a password or a key. Each public method logs
 * entry and exit and forwards the handle to a static native function from the BelrerixJCrypto
 * library, either in one shot or as separate Init, Update and Final steps. The handle, a reference
 * count, clones of pooled decrypt certificates and a duplicated pooled device are shared state,
 * and all of them are released only when the count reaches zero. After decryption, the certificate
 * reported as used is matched by DER encoding against the stored clones to refresh their key pair,
 * and the held device is refreshed after encryption or decryption completes.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances can be shared through addRef, so every holder must call free once before the native
 * handle is released.
 */
public final class EnvelopedData implements Freeable {
	/**
	 * Native handle passed to every native call; zero means no handle, and free resets it to zero
	 * after releasing it.
	 */
	long hEnvelopedData=0;
    /**
     * Holds clones of decrypt certificates whose key pair is pooled; updateKeyPairTime searches
     * them and free releases each one.
     */
    private ArrayList certList=new ArrayList();
    /**
     * Duplicate of a pooled device given to setDevice, or null; refreshed after encryption and
     * decryption and released by free.
     */
    private Device device=null;
    /**
     * Starts at 1 for the creating owner; each addRef adds one holder that must also call free.
     */
    private AtomicInteger refCount=new AtomicInteger(1);

	/**
	 * Algorithm identifiers for setEncryptAlgorithm and the values getEncryptAlgorithm can return.
	 */
	public final static int DESCBC=1;
	public final static int RC2CBC=2;
	public final static int TDESCBC=3;
	public final static int AES128CBC=4;
	public final static int AES192CBC=5;
	public final static int AES256CBC=6;
    public final static int SSF33CBC=7;
    public final static int SM1CBC=8;
    public final static int SMS4CBC=9;
    /**
     * Shares the value 9 with SMS4CBC, so both names select the same algorithm.
     */
    public final static int SM4CBC=9;
	public final static int RC4=10;
    /**
     * Attribute identifiers for the atrrId argument of setIntegerAttribute.
     */
    public final static int ATTRIBUTE_ENC_ALGORITHM=1;
    public final static int ATTRIBUTE_HAS_CONTENT_INFO=2;
    public final static int ATTRIBUTE_USE_SM2_Q7=3;
    public final static int ATTRIBUTE_USE_RFC3278=5;
    public final static int ATTRIBUTE_USE_UKM=6;

	/**
	 * The q2q argument receives the public constructor's enc flag unchanged.
	 */
	private static native long	newEnvelopedData(boolean q2q);
	static native void	freeEnvelopedData(long hEnvelopedData);
	private static native void	setEncryptAlgorithm(long hEnvelopedData,int algo);
	private static native int		getEncryptAlgorithm(long hEnvelopedData);
	private static native void	addCertificate(long hEnvelopedData,long hCert,boolean useKeyId);
	private static native void setNoContentInfo(long hEnvelopedData);
	private static native byte[]	encrypt(long hEnvelopedData,byte[] data,int offset,int length);
	private static native byte[]	encryptInit(long hEnvelopedData);
	private static native byte[]	encryptUpdate(long hEnvelopedData,byte[] data,int offset,int length);
	private static native byte[]	encryptFinal(long hEnvelopedData);
	private static native void	addDecryptCertificate(long hEnvelopedData,long hCert);
	private static native void	addStore(long hEnvelopedData,long hStore);
	private static native byte[]	decrypt(long hEnvelopedData,byte[] env,int offset,int length);
	private static native void	decryptInit(long hEnvelopedData);
	private static native byte[]	decryptUpdate(long hEnvelopedData,byte[] env,int offset,int length);
	private static native void	decryptFinal(long hEnvelopedData);
	private static native boolean setPwd(long hEnvelopedData,byte[] pwd);
	private static native long getDecryptCertificate(long hEnvelopedData);
	private static native boolean isContentInfo(long hEnvelopedData);
    private static native void	setDevice(long hEnvelopedData,long hDevice);
    private static native void	setKey(long hEnvelopedData,byte[] key);
    private static native long encryptToStream(long hEnvelopedData,long hStream);
    private static native void setIntegerAttribute(long hEnvelopedData,int atrrId, int value);
	static {
		System.loadLibrary("BelrerixJCrypto");
	}

    private final Logger logger;
    {
        logger= LoggerFactory.getLogger(EnvelopedData.class);
    }

	/**
	 * A zero handle from the native allocator is turned into a JniException, so a constructed
	 * object never holds a zero handle.
	 */
	public EnvelopedData(boolean enc) throws PkiException {
        logger.debug("Enter EnvelopedData (boolean enc),enc={}",new Boolean(enc));
		hEnvelopedData=newEnvelopedData(enc);
        if(hEnvelopedData==0){
            logger.debug("Leave EnvelopedData (boolean enc),newEnvelopedData return 0");
            throw new JniException("New EnvelopedData Fail");
        }
        logger.debug("Leave EnvelopedData (boolean enc),hEnvelopedData={}",new Long(hEnvelopedData));
	}

	/**
	 * Adopts an existing handle without checking it for zero; this object frees it when its count
	 * falls to zero.
	 */
	EnvelopedData(long hpkcs7) {
		hEnvelopedData=hpkcs7;
	}

	public void free(){
        logger.debug("Enter free()");
        // Example: count 1, addRef makes 2, the first free leaves 1 and returns early, and the
        // second free reaches 0 and releases everything.
        int c=refCount.decrementAndGet();
        logger.debug("refCount={}",new Integer(c));
        if(c!=0){
            logger.debug("Leave free()");
            return;
        }
		// The zero check skips the native free when no handle is held.
		if(hEnvelopedData!=0){
            logger.debug("hEnvelopedData={}",new Long(hEnvelopedData));
			freeEnvelopedData(hEnvelopedData);
            hEnvelopedData=0;
		}
        for(int i=0;i<certList.size();i++){
            Certificate cert=(Certificate)certList.get(i);
            cert.free();
        }
        certList.clear();
        if(device!=null){
            device.free();
            device=null;
        }
        logger.debug("Leave free()");
    }

    void addRef(){
        refCount.addAndGet(1);
    }

	public void setEncryptAlgorithm(int algo) throws PkiException {
        logger.debug("Enter setEncryptAlgorithm(int algo),hEnvelopedData={},algo={}",new Long(hEnvelopedData),new Integer(algo));
		setEncryptAlgorithm(hEnvelopedData,algo);
        logger.debug("Leave setEncryptAlgorithm(int algo)");
	}

	public int getEncryptAlgorithm() {
        logger.debug("Enter getEncryptAlgorithm(),hEnvelopedData={}",new Long(hEnvelopedData));
		int algo=getEncryptAlgorithm(hEnvelopedData);
        logger.debug("Leave getEncryptAlgorithm(),return {}",new Integer(algo));
        return algo;
	}

    /**
     * Only the certificate's handle goes to the native side; no copy is kept in certList, unlike
     * addDecryptCertificate.
     */
    public void addCertificate(Certificate cert,boolean useKeyId) throws PkiException {
        logger.debug("Enter addCertificate(Certificate cert,boolean useKeyId),hEnvelopedData={},useKeyId={}",new Long(hEnvelopedData),new Boolean(useKeyId));
        if(cert!=null){
            cert.log(logger);
        }
        addCertificate(hEnvelopedData,cert.hCert,useKeyId);
        logger.debug("Leave addCertificate(Certificate cert,boolean useKeyId),hCert={}",new Long(cert.hCert));
    }

    public void setNoContentInfo() throws PkiException {
        logger.debug("Enter setNoContentInfo(),hEnvelopedData={}",new Long(hEnvelopedData));
        setNoContentInfo(hEnvelopedData);
        logger.debug("Leave setNoContentInfo()");
    }

    public byte[] encrypt(byte[] data) throws PkiException {
        // Covers the whole array, so a 16-byte array is passed as offset 0 and length 16.
        return encrypt(data,0,data.length);
    }

    public byte[] encrypt(byte[] data,int offset,int length) throws PkiException {
        logger.debug("Enter encrypt(byte[] data,int offset,int length),hEnvelopedData={},offset={},length={}",new Object[]{new Long(hEnvelopedData),new Integer(offset),new Integer(length)});
        byte[] env=encrypt(hEnvelopedData,data,offset,length);
        // The device time is refreshed only after the native call returns; if it throws, this step
        // is skipped.
        if(device!=null){
            device.updateTime();
        }
        logger.debug("Leave encrypt(byte[] data,int offset,int length)");
        return env;
    }

    /**
     * The input is wrapped in a MemoryInputStream whose native buffer goes to the encryptor, and
     * the returned native result buffer is wrapped in a new MemoryInputStream.
     */
    public InputStream encryptToStream(InputStream stream) throws PkiException,IOException {
        logger.debug("Enter encryptToStream(InputStream stream),hEnvelopedData={}",new Long(hEnvelopedData));
        MemoryInputStream mem=new MemoryInputStream(stream);
        long buffer=0;
        try{
            // If the native call throws, buffer stays 0, so the finally block frees nothing but
            // still closes the input wrapper.
            buffer=encryptToStream(hEnvelopedData, mem.buffer());
            InputStream ret=new MemoryInputStream(buffer);
            logger.debug("Leave encryptToStream(InputStream stream)");
            return ret;
        }finally {
            if(buffer!=0) {
                Util.freeBuffer(buffer);
            }
            mem.close();
        }
    }

	/**
	 * Begins streamed encryption and returns any output the native start step produces;
	 * encryptUpdate and encryptFinal continue on the same handle.
	 */
	public byte[] encryptInit() throws PkiException {
        logger.debug("Enter encryptInit(),hEnvelopedData={}",new Long(hEnvelopedData));
		byte[] env=encryptInit(hEnvelopedData);
        logger.debug("Leave encryptInit()");
        return env;
	}

	public byte[] encryptUpdate(byte[] data) throws PkiException {
        return encryptUpdate(data,0,data.length);
	}

    public byte[] encryptUpdate(byte[] data,int offset,int length) throws PkiException {
        logger.debug("Enter encryptUpdate(byte[] data,int offset,int length),hEnvelopedData={},offset={},length={}",new Object[]{new Long(hEnvelopedData),new Integer(offset),new Integer(length)});
        byte[] env=encryptUpdate(hEnvelopedData,data,offset,length);
        logger.debug("Leave encryptUpdate(byte[] data,int offset,int length)");
        return env;
    }

	/**
	 * Unlike encryptUpdate, this final step refreshes the held device's time.
	 */
	public byte[] encryptFinal() throws PkiException {
        logger.debug("Enter encryptFinal(),hEnvelopedData={}",new Long(hEnvelopedData));
		byte[] env=encryptFinal(hEnvelopedData);
        if(device!=null){
            device.updateTime();
        }
        logger.debug("Leave encryptFinal()");
        return env;
	}

	public void addDecryptCertificate(Certificate cert) throws PkiException {
        logger.debug("Enter addDecryptCertificate(Certificate cert),hEnvelopedData={}",new Long(hEnvelopedData));
        if(cert!=null){
            cert.log(logger);
        }
		addDecryptCertificate(hEnvelopedData,cert.hCert);
        // A clone is kept only for a pooled key pair; if cloning fails, the exception is dropped
        // and the certificate is simply not tracked for key pair refresh.
        if(cert.keypair!=null&&cert.keypair.isInPool()){
            try{
                certList.add(cert.clone());
            }catch (CloneNotSupportedException e) {
            }
        }
        logger.debug("Leave addDecryptCertificate(Certificate cert),hCert={}",new Long(cert.hCert));
	}

	public void addStore(CertStore store) throws PkiException {
        logger.debug("Enter addStore(CertStore store),hEnvelopedData={},hStore={}",new Long(hEnvelopedData),new Long(store.hStore));
		// Passes only the store handle, so the store is not kept or freed by this object.
		addStore(hEnvelopedData,store.hStore);
        logger.debug("Leave addStore(CertStore store)");
	}

	public byte[] decrypt(byte[] env) throws PkiException {
        return decrypt(env,0,env.length);
    }

	public byte[] decrypt(byte[] env,int offset,int length) throws PkiException {
        logger.debug("Enter decrypt(byte[] env,int offset,int length),hEnvelopedData={},offset={},length={}",new Object[]{new Long(hEnvelopedData),new Integer(offset),new Integer(length)});
        byte[] clear=decrypt(hEnvelopedData,env,offset,length);
        // Runs only after a successful native decrypt, so the used certificate's key pair and the
        // held device are refreshed only on success.
        updateKeyPairTime();
        if(device!=null){
            device.updateTime();
        }
        logger.debug("Leave decrypt(byte[] env,int offset,int length)");
        return clear;
	}

	/**
	 * Starts streamed decryption; decryptUpdate returns clear data piece by piece and decryptFinal
	 * finishes and refreshes usage times.
	 */
	public void decryptInit() throws PkiException {
        logger.debug("Enter decryptInit(),hEnvelopedData={}",new Long(hEnvelopedData));
		decryptInit(hEnvelopedData);
        logger.debug("Leave decryptInit()");
	}

	public byte[] decryptUpdate(byte[] env) throws PkiException {
        return decryptUpdate(env,0,env.length);
	}

    public byte[] decryptUpdate(byte[] env,int offset,int length) throws PkiException {
        logger.debug("Enter decryptUpdate(byte[] env,int offset,int length),hEnvelopedData={},offset={},length={}",new Object[]{new Long(hEnvelopedData),new Integer(offset),new Integer(length)});
        byte[] clear=decryptUpdate(hEnvelopedData,env,offset,length);
        logger.debug("Leave decryptUpdate(byte[] env,int offset,int length)");
        return clear;
    }

	public void decryptFinal() throws PkiException {
        logger.debug("Enter decryptFinal(),hEnvelopedData={}",new Long(hEnvelopedData));
		decryptFinal(hEnvelopedData);
        updateKeyPairTime();
        if(device!=null){
            device.updateTime();
        }
        logger.debug("Leave decryptFinal()");
	}

	/**
	 * The password is encoded as UTF-8, so "abc" becomes 3 bytes; an encoding exception is logged
	 * and reported as false instead of thrown.
	 */
	public boolean setPwd(String pwd) {
        logger.debug("Enter setPwd(String pwd),hEnvelopedData={}",new Long(hEnvelopedData));
		byte[] octs=null;
		try{
			octs=pwd.getBytes("UTF-8");
		}catch (Exception e) {
            logger.warn("setPwd(String pwd) catch exception",e);
            logger.debug("Leave setPwd(String pwd),return false");
            return false;
		}
        boolean b=setPwd(hEnvelopedData,octs);
        logger.debug("Leave setPwd(String pwd),return {}",new Boolean(b));
        return b;
	}

    public void setKey(byte[] key) throws PkiException {
        logger.debug("Enter void setKey(byte[] key),hEnvelopedData={}",new Long(hEnvelopedData));
        setKey(hEnvelopedData,key);
        logger.debug("Leave void setKey(byte[] key)");
    }

	/**
	 * The native side gets the device handle; a pooled device is also duplicated and kept, and any
	 * previously held duplicate is freed first so that at most one is held.
	 */
	public void setDevice(Device device) throws PkiException {
        logger.debug("Enter setDevice(Device device),hEnvelopedData={}",new Long(hEnvelopedData));
        if(device!=null){
            device.log(logger,true);
        }
        setDevice(hEnvelopedData,device.hDevice);
        if(device.isInPool()){
            if(this.device!=null){
                this.device.free();
            }
            this.device=device.dup();
        }
        logger.debug("Leave setDevice(Device device),hDevice={}",new Long(device.hDevice));
    }

    public Certificate getDecryptCertificate() {
        logger.debug("Enter getDecryptCertificate(),hEnvelopedData={}",new Long(hEnvelopedData));
        // A zero handle means no decrypt certificate is known and yields null; the caller owns any
        // returned Certificate and must free it.
        long hCert=getDecryptCertificate(hEnvelopedData);
        if(hCert==0){
            logger.debug("Leave getDecryptCertificate(),return null");
            return null;
        }
        try{
            Certificate cert=new Certificate(hCert);
            logger.debug("Leave getDecryptCertificate(),hCert={}",new Long(hCert));
            if(cert!=null){
                cert.log(logger);
            }
            return cert;
        }catch (Exception e) {
            logger.warn("getDecryptCertificate() catch exception",e);
            logger.debug("Leave getDecryptCertificate(),return null");
        }
        return null;
    }

    public boolean isContentInfo() {
        logger.debug("Enter isContentInfo(),hEnvelopedData={}",new Long(hEnvelopedData));
        boolean b=isContentInfo(hEnvelopedData);
        logger.debug("Leave isContentInfo(),return {}",new Boolean(b));
        return b;
    }

    // refreshes the pooled key pair of whichever stored certificate was used for decryption
    private void updateKeyPairTime() {
        try{
            // With no stored clones there is nothing to refresh, so the native query is skipped.
            if(certList.size()==0){
                return;
            }
            Certificate cert=null;
            cert=getDecryptCertificate();
            if(cert==null){
                return;
            }
            // The encoding is copied before cert is freed, so the bytes compared below stay usable
            // after the free.
            byte[] certEncode=(byte[])cert.derEncode().clone();
            cert.free();
            cert=null;
            // Every stored clone is checked, so duplicate entries with the same encoding all have
            // their key pair refreshed.
            for(int i=0;i<certList.size();i++){
                Certificate cert2=(Certificate)certList.get(i);
                byte[] certEncode2=cert2.derEncode();
                if(Arrays.equals(certEncode,certEncode2)){
                    cert2.keypair.updateTime();
                }
            }
        }catch (Throwable t) {
            // Any Throwable, checked exceptions included, leaves unchanged even though this method
            // declares none.
            throw sneakyThrow(t);
        }
    }

    /**
     * atrrId takes one of the ATTRIBUTE_ constants; the value is handed to the native side without
     * checks.
     */
    public void setIntegerAttribute(int atrrId,int value) throws PkiException {
        logger.debug("Enter setIntegerAttribute(int atrrId,int value),atrrId={},value={}",new Integer(atrrId),new Integer(value));
        setIntegerAttribute(hEnvelopedData,atrrId,value);
        logger.debug("Leave setNoContentInfo(int atrrId,int value)");
    }

    // rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is unchecked and T is inferred at the call site, so the throwable propagates as
        // is; the declared return type only lets callers write throw before the call.
        throw (T)t;
    }
}
