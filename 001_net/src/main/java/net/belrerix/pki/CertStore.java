/*
 * Wraps a native certificate store handle, obtained by opening a named system store, opening a
 * memory store, or parsing PFX or p7c bytes. It forwards counting, reading, adding, deleting and
 * p7c export to the native library loaded in the static block. Each instance holds one handle in
 * hStore, where nonzero means open, and close() or free() releases it and resets it to 0. The
 * public constructor throws when the native open fails, while loadPfx and loadP7c report failure
 * by returning null. Every path that builds a logger first fills the shared static loggerClass.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 证书库，用来访问本地证书库，加载PFX证书库，创建内存证书库
 *
 */
public final class CertStore implements Freeable
{
    /**
     * Native store handle; 0 means no store is open. It is package-visible, set only through
     * init() and reset to 0 by close().
     */
    long hStore = 0;

    /**
     * 当前用户证书库
     */
    public static final int CURRENT_USER = 0;
    /**
     * 本机证书库
     */
    public static final int LOCAL_MACHINE = 1;
    /**
     * 个人证书库
     */
    public static final String MY = "my";
    /**
     * 其它人证书库
     */
    public static final String OTHERS = "others";
    /**
     * 中级证书库
     */
    public static final String CA = "ca";
    /**
     * 根证书库
     */
    public static final String ROOT = "root";

    static
    {
        // Must complete before any native method below is called; if the library cannot be found,
        // class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("BelrerixJCrypto");
    }

    /**
     * Takes the store name as UTF-8 bytes and returns 0 on failure, which the public constructor
     * turns into a JniException.
     */
    private static native long openStore( int location, byte[] storeName );

    private static native int getStoreCertCount( long hStore );

    private static native void closeStore( long hStore );

    private static native long getStoreCert( long hStore, int index );

    private static native void addStoreCert( long hStore, long hCert );

    private static native void deleteStoreCert( long hStore, long hCert );

    private static native long loadPfx( byte[] pfx, byte[] password );

    private static native long loadP7cStroe( byte[] p7c );

    private static native byte[] exportP7c( long hStore );


    private final Logger logger;

    /**
     * Shared by every instance and by the static loaders; it is filled lazily on first use so that
     * each logger is keyed to this class.
     */
    static Class loggerClass;

    /**
     * 创建一个CertStore对象，用来访问本地证书库，具体请参见<code>CURRENT_USER</code>
     * <code>LOCAL_MACHINE</code>及<code>MY,CA,ROOT,OTHERS</code>。访问结束后必须调用<code>close()</code>方法。
     * 
     * @param location 证书库的位置
     * @param storeName 证书库的名字
     * @exception PkiException 错误原因请参照{@link net.belrerix.pki.PkiException PkiException}说明
     */
    public CertStore( int location, String storeName ) throws PkiException
    {
        // The class looks itself up by name; it is already loaded at this point, so the checked
        // exception is only rethrown as NoClassDefFoundError.
        if ( loggerClass == null ) {
            try {
                loggerClass = Class.forName( "net.belrerix.pki.CertStore" );
            }
            catch ( ClassNotFoundException e ) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
        }

        logger = LoggerFactory.getLogger( loggerClass );

        logger.debug( "Enter CertStore(int type,String name),type={},name={}", new Integer(location), storeName );

        byte[] name;

        try {
            // A null storeName throws NullPointerException here, and catch (Exception) turns that
            // into the same PkiException as an encoding failure.
            name = storeName.getBytes( "UTF-8" );
        }
        catch( Exception e ) {
            logger.error( "CertStore(int type,String name) throw exception", e );
            logger.debug( "Leave CertStore(int type,String name)" );
            throw new PkiException( "Bad name Encode" );
        }

        long hstore = openStore( location, name );

        // A zero handle means the native open failed; hStore has not been set yet, so there is
        // nothing to close before throwing.
        if ( hstore == 0 ) {
            logger.debug( "Leave CertStore(int type,String name),openStore return null" );
            throw new JniException( "Open Store Fail" );
        }

        init( hstore );

        logger.debug( "Leave CertStore(int type,String name),hStore={}", new Long(hstore) );
    }

    /**
     * Adopts a handle that loadPfx or loadP7c has already checked to be nonzero, so it does no
     * validation of its own.
     */
    private CertStore( long hstore )
    {
        if ( loggerClass == null ) {
            try {
                loggerClass = Class.forName( "net.belrerix.pki.CertStore" );
            }
            catch ( ClassNotFoundException e ) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
        }

        logger = LoggerFactory.getLogger( loggerClass );

        init( hstore );
    }

    private void init( long hstore )
    {
        hStore = hstore;
    }

    /**
     * 创建临时内存使用的证书库
     */
    public static CertStore createMemoryStore() throws PkiException
    {
        // Passes location 2, which is neither CURRENT_USER nor LOCAL_MACHINE, with an empty name
        // through the public constructor, so a failed open throws exactly as it does for a named
        // store.
        return new CertStore( 2, "" );
    }

    /**
     * 关闭证书库，设置成不可用状态，内部的证书及相关列表并未删除。
     */
    public void close()
    {
        logger.debug( "Enter close()" );
        // Resetting hStore to 0 makes a repeated close() do nothing, and free() relies on that.
        if ( hStore != 0 ) {
            logger.debug( "hStore={}", new Long(hStore) );
            closeStore( hStore );
            hStore = 0;
        }
        logger.debug( "Leave close()" );
    }

    /**
     * 返回证书库证书个数
     * 
     * @return 证书个数
     */
    public int getCertificateCount()
    {
        // hStore is passed without a check, so after close() the native call receives 0.
        int count = getStoreCertCount( hStore );

        logger.debug( "Enter getCertificateCount(),hStore={}", new Long(hStore) );
        logger.debug( "Leave getCertificateCount(),return {}", new Integer(count) );
        return count;
    }

    /**
     * 返回证书库指定索引的证书
     */
    public Certificate getCertificate( int index )
    {
        logger.debug( "Enter getCertificate(int index),hStore={},index={}", new Long(hStore), new Integer(index) );

        // Null is returned both when the native lookup yields no handle and when wrapping the
        // handle in a Certificate throws.
        long cert = getStoreCert( hStore, index );

        if ( cert == 0 ) {
            logger.debug( "Leave getCertificate(int index),return null" );
            return null;
        }

        try {
            Certificate c = new Certificate( cert );
            logger.debug( "Leave getCertificate(int index),hCert={}", new Long(cert) );
            return c;
        }
        catch( Exception e ) {
            logger.debug( "getCertificate(int index) catch exception", e );
            logger.debug( "Leave getCertificate(int index),return null" );
            return null;
        }
    }

    /**
     * 添加证书到证书库中
     */
    public void addCertificate( Certificate cert ) throws PkiException
    {
        // cert.hCert is read in this log line before the native call, so a null cert fails with
        // NullPointerException.
        logger.debug( "Enter addCertificate(Certificate cert),hStore={},hCert={}", new Long(hStore), new Long(cert.hCert) );

        addStoreCert( hStore, cert.hCert );

        logger.debug( "Leave addCertificate(Certificate cert)" );
    }

    /**
     * 从证书库中删除证书
     */
    public void deleteCertificate( Certificate cert ) throws PkiException
    {
        logger.debug( "Enter deleteCertificate(Certificate cert),hStore={},hCert={}", new Long(hStore), new Long(cert.hCert) );

        deleteStoreCert( hStore, cert.hCert );

        logger.debug( "Leave deleteCertificate(Certificate cert)" );
    }

    /**
     * 导出证书库为p7c数据
     * @return p7c数据
     */
    public byte[] exportP7c() throws PkiException
    {
        logger.debug( "Enter exportP7c(),hStore={}", new Long(hStore) );

        byte[] data = exportP7c( hStore );

        logger.debug( "Leave exportP7c()" );
        return data;
    }

    /**
     * 加载PFX格式数据中的证书库
     * @param data PFX格式的数据
     * @param password 访问证书库的密码，如果为null表示不使用密码访问证书库
     * @return 证书库对象
     */
    public static CertStore loadPfx( byte[] data, String password )
    {
        if ( loggerClass == null ) {
            try {
                loggerClass = Class.forName( "net.belrerix.pki.CertStore" );
            }
            catch ( ClassNotFoundException e ) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
        }

        Logger logger = LoggerFactory.getLogger( loggerClass );

        // Only whether a password was given is logged, never its value; null and empty are
        // reported separately because they reach the native loader as different inputs.
        if ( logger.isDebugEnabled() ) {
            if ( password == null )
                logger.debug( "Enter loadPfx(byte[]data,String pwd),no pwd" );
            else if ( password.length() == 0 ) {
                logger.debug( "Enter loadPfx(byte[]data,String pwd),pwd is empty" );
            } else {
                logger.debug( "Enter loadPfx(byte[]data,String pwd),has pwd" );
            }
        }

        byte[] pwd;

        // null becomes a null byte array, meaning no password, while "" becomes a zero-length
        // array, so the native loader sees two distinct cases.
        if ( password == null ) pwd = null;
        else {
            try {
                pwd = password.getBytes( "UTF-8" );
            }
            catch( Exception e ) {
                logger.error( "loadPfx(byte[]data,String pwd) throw exception", e );
                logger.debug( "Leave loadPfx(byte[]data,String pwd),return null" );
                return null;
            }
        }

        // Unlike the public constructor, a failed load here returns null instead of throwing.
        long hstore = loadPfx( data, pwd );

        if ( hstore == 0 ) {
            logger.debug( "Leave loadPfx(byte[]data,String pwd),return null" );
            return null;
        }

        try {
            CertStore cs = new CertStore( hstore );

            logger.debug( "Leave loadPfx(byte[]data,String pwd),hStore={}", new Long(hstore) );
            return cs;
        }
        catch( Exception e ) {
            logger.error( "loadPfx(byte[]data,String pwd) throw exception", e );
            logger.debug( "Leave loadPfx(byte[]data,String pwd),return null" );
            // The new handle has no owning object yet, so it is closed here to release the native
            // store before returning null.
            closeStore( hstore );
            return null;
        }
    }

    /**
     * 加载p7c格式数据中的证书库
     * @param data p7c格式的数据
     * @return 证书库对象
     */
    public static CertStore loadP7c( byte[] data )
    {
        if ( loggerClass == null ) {
            try {
                loggerClass = Class.forName( "net.belrerix.pki.CertStore" );
            }
            catch ( ClassNotFoundException e ) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
        }

        Logger logger = LoggerFactory.getLogger( loggerClass );

        // data.length is read for logging, so null data throws NullPointerException before the
        // native parse starts.
        logger.debug( "Enter loadP7c(byte[]data),data length={}", new Integer(data.length) );

        long hstore = loadP7cStroe( data );

        if ( hstore == 0 ) {
            logger.debug( "Leave loadP7c(byte[]data),return null" );
            return null;
        }

        try {
            CertStore cs = new CertStore( hstore );

            logger.debug( "Leave loadP7c(byte[]data),hStore={}", new Long(hstore) );
            return cs;
        }
        catch( Exception e ) {
            logger.error( "loadP7c(byte[]data) throw exception", e );
            logger.debug( "Leave loadP7c(byte[]data),return null" );
            closeStore( hstore );
            return null;
        }
    }

    public void free()
    {
        // Satisfies Freeable by closing the store; once hStore is 0, repeated calls have no
        // effect.
        close();
    }
}
