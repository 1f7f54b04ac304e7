/*
 * Drives a native certificate verifier. A handle created in the constructor collects trust
 * anchors, CA certificates, CRLs, OCSP responses, options, policy parameters, a verification time
 * and ignored extension OIDs, and verify() then checks one certificate against all of them.
 * verify() combines the native result code and status into one of the public status constants, and
 * for revoked results it decodes the revocation time that getRevokeInfo() later returns. After a
 * verify, getCertPath, getPublicKey and the two policy-set getters read their results from the
 * same handle. free(), or finalization, releases the handle and sets it to 0.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 证书验证对象
 *
 */
public final class CertVerify implements Freeable
{
    /**
     * Native verifier handle; it is nonzero from a successful constructor until free() sets it to
     * 0.
     */
    private long hCertVerify = 0;
    /**
     * Decoded revocation time; verify() assigns it only when the result is STATUS_REVOKED or
     * STATUS_CA_REVOKED.
     */
    private Date revtime;
    private int reason;

    /**
     * Written by the native verify call; the Java code only resets verifyreturn and reads both
     * afterward.
     */
    private byte[] revtimevalue;
    private int verifyreturn;

    private final Logger logger;

    /**
     * 使用X509 V1的证书
     */
    public static final int OPTION_USEV1CERT = 0x01;
    /**
     * 使用所有的下级CA证书，无论时候是它所属的证书的签发证书
     */
    public static final int OPTION_USEALLCACERT = 0x02;
    /**
     * 忽略所有关键性扩展项
     */
    public static final int OPTION_IGNOREALLEXT = 0x04;
    /**
     * 将结束实体证书作为吊销信息加入搜索列表CRL状态信息。将以CA证书自动作为吊销信息提供者加入搜索列表。
     */
    public static final int OPTION_VERIFYEEREVOKE = 0x08;
    /**
     * 验证下级证书时将此下级证书作为吊销信息提供者加入搜索列表。
     * 它对应于无证书实体（OCSP客户端）。此选项不能用于终端实体证书。
     */
    public static final int OPTION_VERIFYCAREVOKE = 0x10;
    /**
     * 使用AIA或SIA扩展项联机下级CA证书
     */
    public static final int OPTION_ONLINE_GETCACERT = 0x20;
    /**
     * 使用CDP和AIA或SIA扩展项联机获吊销消息
     */
    public static final int OPTION_ONLINE_GETREVOKEINFO = 0x40;

    /**
     * 证书状态未吊销
     */
    public static final int CERT_STATUS_UNREVOKED = 1;
    /**
     * 证书状态不确定
     */
    public static final int STATUS_UNDETERMINED = -1;
    /**
     * 证书已吊销
     */
    public static final int STATUS_REVOKED = 0;
    /**
     * 证书上级CA已吊销
     */
    public static final int STATUS_CA_REVOKED = -2;

    /**
     * 证书验证代码没有返回E_SUCCESS
     */
    public static final int STATUS_OTHER_ERROR = -1000;
    /**
     * 构建证书链失败
     */
    public static final int STATUS_BULID_CERTPATH_FAIL = -1001;
    /**
     * 证书链验证失败
     */
    public static final int STATUS_VERIFY_CERTPATH_FAIL = -1002;
    /**
     * 证书超出有效期
     */
    public static final int STATUS_NOT_IN_VALIDITY = -1003;
    /**
     * 没找到根证书
     */
    public static final int STATUS_NO_ROOTCERT = -1004;
    /**
     * 没有得到最新的吊销信息
     */
    public static final int STATUS_NO_REVOKE_INFO = -1005;
    /**
     * 没有得到最新的证书吊销信息
     */
    public static final int STATUS_NO_CA_REVOKE_INFO = -1006;


    static
    {
        // Must complete before any native method is used; a missing library makes class
        // initialization fail with UnsatisfiedLinkError.
        System.loadLibrary("BelrerixJCrypto");
    }
    
    /**
     * Returns 0 when no verifier could be created, which the constructor turns into PkiException.
     */
    private static native long newCertVerify( );
    
    private static native void freeCertVerify( long hCertVerify );
    
    private static native void addRootCert( long hCertVerify, long hCert );
    
    private static native void addCACert( long hCertVerify, long hCert );
    
    private static native void addCRL( long hCertVerify, byte[] crl, int offset, int len );
    
    private static native void addOCSP( long hCertVerify, byte[] ocsp, int offset, int len, long hOCSPCert );
    
    private static native void setOption( long hCertVerify, int options );
    
    private static native void setParam( long hCertVerify, byte[] param );
    
    private static native void setVerifyTime( long hCertVerify, byte[] time );
    
    private static native void addIgnoreExtension( long hCertVerify, byte[] oid );
    
    /**
     * Unlike the other natives, this is an instance method, so the native side receives this
     * object and can reach its fields.
     */
    private native int verify( long hCertVerify, long hCert);
    
    private static native long[] getCertPath( long hCertVerify );
    
    private static native long getPublicKey( long hCertVerify, int type );
    
    private static native byte[][] getAuthPolicySet( long hCertVerify );
    
    private static native byte[][] getUserPolicySet( long hCertVerify );

    /**
     * Static and shared across instances, as in CertStore; it is filled once on first
     * construction.
     */
    static Class loggerClass;    

    /**
     * 创建证书验证实例
     */
    public CertVerify() throws PkiException
    {
        if ( loggerClass == null ) {
            try {
                loggerClass = Class.forName( "net.belrerix.pki.CertVerify" );
            }
            catch ( ClassNotFoundException e ) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
        }

        logger = LoggerFactory.getLogger( loggerClass );

        logger.debug( "Enter CertVerify()" );

        hCertVerify = newCertVerify();

        if ( hCertVerify == 0 ) {
            logger.error( "Leave CertVerify() fail,newCertVerify return 0" );
            throw new PkiException("newCertVerify fail");
        }

        logger.debug( "Leave CertVerify(),hCertVerify={}", new Long(hCertVerify) );
    }

    public void free()
    {
        logger.debug( "Enter free()" );
        // Zeroing the handle after freeing means that a second free(), including the one made by
        // finalize(), does nothing.
        if ( hCertVerify != 0 ) {
            logger.debug("hCertVerify={}", new Long(hCertVerify));
            freeCertVerify( hCertVerify );
            hCertVerify = 0;
        }
        logger.debug( "Leave free()" );
    }

    protected void finalize() throws Throwable
    {
        try {
            synchronized ( this ) {
                free();
            }
        }
        finally {
            // Runs in the finally block, so the superclass finalizer still runs if free() throws.
            super.finalize();
        }
    }

    /**
     * 添加可信根证书。将证书保存在内部的一个信任锚列表中，不检查重复。
     */
    public void addRootCert( Certificate cert ) throws PkiException
    {
        logger.debug( "Enter addRootCert(Certificate cert),hCertVerify={}", new Long(hCertVerify) );
        // Null is rejected before hCert is read; only the certificate's handle is passed to the
        // native trust list, not the object itself.
        if ( cert == null ) {
            logger.error( "Leave addRootCert(Certificate cert) fail,cert is null" );
            throw new PkiException("addRootCert fail,cert is null");
        }

        // Guards the per-certificate dump so that it only runs when debug logging is on.
        if ( logger.isDebugEnabled() ) cert.log( logger );

        addRootCert( hCertVerify, cert.hCert );
        
        logger.debug( "Leave addRootCert(Certificate cert),hCert={}", new Long(cert.hCert) );
    }

    /**
     * 添加CA证书。将证书保存在内部的一个辅助的证书列表中，不检查重复。
     */
    public void addCACert( Certificate cert ) throws PkiException
    {
        logger.debug( "Enter addCACert(Certificate cert),hCertVerify={}", new Long(hCertVerify) );
        if ( cert == null ) {
           logger.error( "Leave addCACert(Certificate cert) fail,cert is null" );
            throw new PkiException("addCACert fail,cert is null");
        }

        if ( logger.isDebugEnabled() ) cert.log( logger );

        addCACert( hCertVerify, cert.hCert );
        
        logger.debug( "Leave addCACert(Certificate cert),hCert={}", new Long(cert.hCert) );
    }

    /**
     * 添加CRL证书吊销列表
     * @param crl CRL数据
     * @param offset CRL数据偏移
     * @param len CRL数据长度
     */
    public void addCRL( byte[] crl, int offset, int len ) throws PkiException
    {
        // offset and len go to the native layer unchecked, so the caller must keep offset + len
        // within crl.length.
        logger.debug( "Enter addCRL(byte[] crl,int offset,int len),hCertVerify={},offset={},len={}", new Object[] { new Long(hCertVerify), new Integer(offset), new Integer(len) } );

        addCRL( hCertVerify, crl, offset, len );
        
        logger.debug( "Leave addCRL(byte[] crl,int offset,int len)" );
    }

    /**
     * 添加CRL证书吊销列表
     * @param crl CRL数据
     */
    public void addCRL( byte[] crl ) throws PkiException
    {
        // Uses the whole array; a null crl throws NullPointerException on crl.length.
        addCRL( crl, 0, crl.length );
    }

    /**
     * 添加OCSP应答信息
     * @param ocsp OCSP数据
     * @param offset OCSP数据偏移
     * @param len OCSP数据长度
     * @param ocspcert 签发OCSP应答信息的证书，必须为有效证书，用来验证OCSP应答信息
     */
    public void addOCSP( byte[] ocsp, int offset, int len, Certificate ocspcert ) throws PkiException
    {
        logger.debug( "addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert),hCertVerify={},offset={},len={}", new Object[] { new Long(hCertVerify), new Integer(offset), new Integer(len) } );

        // A null ocspcert is passed as handle 0, which is how the overloads without a certificate
        // reach the native call.
        if ( ocspcert == null ) addOCSP( hCertVerify, ocsp, offset, len, 0 );
        else {
            if ( logger.isDebugEnabled() ) ocspcert.log( logger );
            logger.debug( "ocspCert hCert={}", new Long(ocspcert.hCert) );
            addOCSP( hCertVerify, ocsp, offset, len, ocspcert.hCert );
        }

        logger.debug( "addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert)" );
    }

    /**
     * 添加OCSP应答数据。OCSP应答本身带有CA证书。
     * @param ocsp OCSP数据
     * @param offset OCSP数据偏移
     * @param len OCSP数据长度
     */
    public void addOCSP( byte[] ocsp, int offset, int len ) throws PkiException
    {
        addOCSP( ocsp, offset, len, null );
    }

    /**
     * 添加OCSP应答数据。OCSP应答信息没有证书。
     * @param ocsp OCSP数据
     * @param ocspcert 签发OCSP应答信息的证书，必须为有效证书，用来验证OCSP应答信息
     */
    public void addOCSP( byte[] ocsp, Certificate ocspcert ) throws PkiException
    {
        addOCSP( ocsp, 0, ocsp.length, ocspcert );
    }

    /**
     * 添加OCSP应答数据。
     * @param ocsp OCSP数据
     */
    public void addOCSP( byte[] ocsp ) throws PkiException
    {
        addOCSP( ocsp, 0, ocsp.length, null );
    }

    /**
     * 设置验证选项。
     * @param option 验证选项，如 OPTION_USEV1CERT 等。
     */
    public void setOption( int option ) throws PkiException
    {
        // The flags are distinct bits from 0x01 to 0x40 and can be OR-ed together. For example,
        // OPTION_USEV1CERT | OPTION_ONLINE_GETREVOKEINFO is 0x41, which is passed unchanged to the
        // native verifier.
        logger.debug( "Enter setOption(int option),hCertVerify={},option={}", new Long(hCertVerify), new Integer(option) );

        setOption( hCertVerify, option );
        
        logger.debug( "Leave setOption(int option)" );
    }

    /**
     * 设置验证的其他参数。指定使用的验证策略
     * @param param 参数
     */
    public void setParam( String param ) throws PkiException
    {
        logger.debug( "Enter setParam(String param),hCertVerify={},param={}", new Long(hCertVerify), param );
    
        byte[] octs;
    
        try {
            // A null param throws NullPointerException here, and the catch does not handle it
            // because it only takes UnsupportedEncodingException.
            octs = param.getBytes( "UTF-8" );
        }
        catch( UnsupportedEncodingException x ) {
            logger.debug( "Leave setParam(String param) fail" );
            throw new PkiException("param encode utf-8 fail");
        }
        setParam( hCertVerify, octs );
        
        logger.debug( "Leave setParam(String param)" );
    }

    /**
     * 设置验证时间。验证基于该时间（或之前）的数据
     * @param time 验证时间
     */
    public void setVerifyTime( Date time ) throws PkiException
    {
        logger.debug( "Enter setVerifyTime(Date time),hCertVerify={},time={}", new Long(hCertVerify), time );
        
        // Util converts the Date to encoded UTC time bytes before the native call; a null time's
        // handling is left to Util.
        byte[] t = Util.EncodeUTCTime( time );

        setVerifyTime( hCertVerify, t );
        
        logger.debug( "Leave setVerifyTime(Date time)" );
    }

    /**
     * 设置忽略扩展项OID。
     * @param oid 扩展项OID
     */
    public void addIgnoreExtension( String oid ) throws PkiException
    {
        logger.debug( "Enter addIgnoreExtension(String oid),hCertVerify={},oid={}", new Long(hCertVerify), oid );
    
        byte[] b;
    
        try {
            // "ASCII" is a supported charset name, and characters outside it are replaced rather
            // than raising an error, so the catch only guards the charset lookup itself.
            b = oid.getBytes( "ASCII" );
        }
        catch( UnsupportedEncodingException x ) {
            logger.debug( "Leave addIgnoreExtension(String oid) fail,bad oid" );
            throw new PkiException("oid encode ascii fail");
        }
    
        addIgnoreExtension( hCertVerify, b );
        
        logger.debug( "Leave addIgnoreExtension(String oid)" );
    }

    /**
     * 验证证书
     * @param cert 待验证的证书
     * @return 证书验证状态。
     */
    public int verify( Certificate cert ) throws PkiException
    {
        logger.debug( "Enter verify(Certificate cert),hCertVerify={}", new Long(hCertVerify) );

        // Reset before each call; if the native side leaves it untouched, getCertStatus maps -1 to
        // STATUS_OTHER_ERROR instead of reusing an earlier result.
        verifyreturn = -1;
        if ( cert == null ) {
            logger.error( "Leave verify(Certificate cert) fail,cert is null" );
            throw new PkiException("verify fail,cert is null");
        }
        
        if ( logger.isDebugEnabled() ) cert.log( logger );
    
        // the native call fills verifyreturn, revtimevalue and reason
        int status = verify( hCertVerify, cert.hCert );

        logger.debug( "verify finish,return value={},status={}", new Integer(verifyreturn), new Integer(status) );

        // The native status survives only when verifyreturn is 1; any other code replaces it with
        // an error constant.
        status = getCertStatus( verifyreturn, status );

        // revtime is updated only for revoked states and otherwise keeps its earlier value, so
        // getRevokeInfo reflects the latest revoked result.
        if ( status == STATUS_REVOKED || status == STATUS_CA_REVOKED ) {
            revtime = Util.UTCTimeDecode(revtimevalue);

            logger.debug("Revoked Time: {},Reason: {}", revtime, new Integer(reason) );
        }

        logger.debug( "Leave verify(Certificate cert),hCert={},return {}", new Long(cert.hCert), new Integer(status) );
        return status;
    }

    /**
     * When ret is 1, the native status is returned unchanged; six specific codes map to the -1001
     * to -1006 constants, and anything else gives STATUS_OTHER_ERROR. For example, ret -14 returns
     * STATUS_NOT_IN_VALIDITY (-1003) whatever status holds, and ret -5 returns -1000.
     */
    private int getCertStatus( int ret, int status )
    {
        if ( ret == 1 ) return status;
        if ( ret == -12 ) return STATUS_BULID_CERTPATH_FAIL;
        if ( ret == -13 ) return STATUS_VERIFY_CERTPATH_FAIL;
        if ( ret == -14 ) return STATUS_NOT_IN_VALIDITY;
        if ( ret == -28 ) return STATUS_NO_ROOTCERT;
        if ( ret == -29 ) return STATUS_NO_REVOKE_INFO;
        if ( ret == -30 ) return STATUS_NO_CA_REVOKE_INFO;

        return STATUS_OTHER_ERROR;
    }
    
    /**
     * 如果验证证书被吊销，则调用此方法可得到证书被吊销时的信息
     * @return 返回对应证书的吊销信息<code>RevokeInfo</code>
     */
    public RevokeInfo getRevokeInfo()
    {
        logger.debug( "Enter getRevokeInfo(),hCertVerify={}", new Long(hCertVerify) );

        // Built from the fields left by earlier calls; before any verify() call, revtime is null
        // and reason is 0.
        RevokeInfo revinfo = new RevokeInfo( revtime, reason );

        logger.debug( "Leave getRevokeInfo()" );
        return revinfo;
    }

    /**
     * 可调用此方法得到用于验证的证书链。
     * @return 返回用于验证的证书链对象<code>Certificate</code>的数组
     */
    public Certificate[] getCertPath() throws PkiException
    {
        logger.debug( "Enter getCertPath(),hCertVerify={}", new Long(hCertVerify) );
    
        // The native side returns raw certificate handles, and each one is then owned by the
        // Certificate that wraps it.
        long[] path = getCertPath( hCertVerify );
    
        if ( path == null ) {
            logger.debug( "Leave getCertPath(),return null" );
            return null;
        }
    
        Certificate[] array = new Certificate[path.length];
    
        try {
            for( int i = 0; i < path.length; ++i ) {
                try {
                    array[i] = new Certificate( path[i] );
                }
                catch( Exception e ) {
                    // On a wrap failure at index i, wrappers 0 to i-1 are freed and the handles
                    // after i are released directly. For example, with four handles and a failure
                    // at i = 2, array[0] and array[1] are freed and path[3] is released; the
                    // rethrow reaches the outer catch, which returns null.
                    int count = i;
                    for( i = 0; i < count; ++i ) array[i].free();
    
                    for( i = count + 1; i < path.length; ++i )
                        Certificate.freeCert( path[i] );
    
                    throw e;
                }
        
                array[i].log( logger );
            }

            logger.debug( "Leave getCertPath()" );
            return array;
        }
        catch( Exception e ) {
            logger.warn( "getCertPath() catch exception", e );
            logger.debug( "Leave getCertPath(),return null" );
            return null;
        }
    }

    /**
     * 可调用此方法得到用于验证的证书链最终下级证书的公钥。
     * @param purpose 需要得到公钥的用途，可以取值为
     * <code>PublicKey.SIGNATURE,PublicKey.KEY_ENCIPHERMENT,PublicKey.NONREPUDIATION,PublicKey.PRIVATE</code>
     * <code>PublicKey.KEY_AGREEMENT</code>,使用内部公钥时可以指定<code>PublicKey.PRIVATE</code>。
     * @return 返回证书链最终下级证书的公钥
     */
    public PublicKey getPublicKey( int purpose ) throws PkiException
    {
        logger.debug( "Enter getPublicKey(int purpose),hCertVerify={},purpose={}", new Long(hCertVerify), new Integer(purpose) );
        
        // purpose is passed through as the key type, and a 0 handle means no key was produced.
        long key = getPublicKey( hCertVerify, purpose );
    
        if ( key == 0 ) {
            logger.debug( "Leave getPublicKey(int purpose),return null" );
            return null;
        }
    
        try {
            PublicKey pubkey = new PublicKey( key );
        
            logger.debug( "Leave getPublicKey(int purpose),hPublicKey={}", new Long(key) );
            return pubkey;
        }
        catch( Exception e ) {
            logger.warn( "getPublicKey(int purpose) catch exception", e );
            logger.debug( "Leave getPublicKey(int purpose),return null" );
            // The wrapper never took ownership of the handle, so the raw key handle is released
            // here before returning null.
            PublicKey.freePublicKey( key );
            return null;
        }
    }

    /**
     * 可调用此方法获取用于验证的证书链证书策略标识符（只有OID，没有限定信息）集合。
     * @return 返回验证得到的证书策略标识符（只有OID，没有限定信息）数组
     */
    public String[] getAuthPolicySet() throws PkiException
    {
        logger.debug( "Enter getAuthPolicySet(),hCertVerify={}", new Long(hCertVerify) );
        
        byte[][] policySet = getAuthPolicySet( hCertVerify );
    
        // A null from the native call means there is no policy set and is passed on as null, which
        // is distinct from an empty array.
        if ( policySet == null ) {
            logger.debug( "Leave getAuthPolicySet(),return null" );
            return null;
        }
    
        String[] array = getPolicySet( policySet );
    
        logger.debug( "Leave getAuthPolicySet()" );
        return array;
    }

    /**
     * Decodes each OID byte array as UTF-8 and keeps the order. UTF-8 is always available in Java,
     * so the PkiException path is not expected to run, and an empty outer array gives an empty
     * String array.
     */
    private String[] getPolicySet( byte[][] byteSet ) throws PkiException
    {
        String[] array = new String[byteSet.length];
    
        for( int i = 0; i < byteSet.length; ++i ) {
            try {
                array[i] = new String( byteSet[i], "UTF-8" );
            }
            catch( UnsupportedEncodingException x ) {
                logger.error( "PolictSet {i} oid bad encode", new Integer(i), x );
                throw new PkiException( "bad policy set oid" );
            }
        }
    
        return array;
    }

    /**
     * 可调用此方法获取用于验证的证书链用户证书策略标识符（只有OID，没有限定信息）集合。
     * @return 返回验证得到的证书策略标识符（只有OID，没有限定信息）数组
     */
    public String[] getUserPolicySet() throws PkiException
    {
        logger.debug( "Enter getUserPolicySet(),hCertVerify={}", new Long(hCertVerify) );
        
        byte[][] policySet = getUserPolicySet( hCertVerify );
    
        // Same null handling as getAuthPolicySet; only the native source of the byte arrays
        // differs.
        if ( policySet == null ) {
            logger.debug( "Leave getUserPolicySet(),return null" );
            return null;
        }
    
        String[] array = getPolicySet( policySet );
    
        logger.debug( "Leave getUserPolicySet()" );
        return array;
    }
}
